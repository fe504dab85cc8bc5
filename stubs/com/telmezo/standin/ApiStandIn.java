/*
 * Stand-in for the show's API server, which can't be had: the JDK's HTTP server, data in memory.
 * Also HockeyApp's update check and crash upload, over HTTPS (all the SDK speaks).
 */
package com.telmezo.standin;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.*;

public class ApiStandIn {

  public static final String BASE = "http://localhost:18089/";
  /** id, email, password, full name, verified */
  private static final String[][] USERS = {{"1", "ann@show.test", "ann-secret", "Ann Author", "true"},
    {"2", "ben@show.test", "ben-secret", "Ben Listener", "true"}, {"3", "una@show.test", "una-secret", "Una Unverified", "false"}};
  /** id, title, owner's user id */
  private static final String[][] EPISODES = {{"1", "Pilot", "1"}, {"2", "The Second Take", "1"}, {"3", "Listener Mail", "2"}};
  public static SSLContext ssl;

  /** Each request seen, as "GET /path?query", and each crash report uploaded. */
  public final List<String> requests = new CopyOnWriteArrayList<>(), crashReports = new CopyOnWriteArrayList<>();
  private final List<String[]> _messages = new ArrayList<>(); // id, episode, user, text, time, "deleted"
  private final List<String[]> _events = new ArrayList<>(); // episode, type, user, message id
  private final Set<String> _bans = new HashSet<>();
  private HttpServer[] _servers;

  public static void main(String[] args) throws Exception {
    new ApiStandIn().start();
  }

  public ApiStandIn() {
    addMessage(1, 2, "Great start :smile:");
    addMessage(1, 1, "Thanks for listening");
    addMessage(2, 2, "Second!");
  }

  public void start() throws Exception {
    if (ssl == null) {
      File keys = File.createTempFile("standin", ".p12");
      keys.delete();
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost", "-keystore", keys.getPath(), "-storepass", "standin").inheritIO().start().waitFor();
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(new FileInputStream(keys), "standin".toCharArray());
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
      keyManagers.init(store, "standin".toCharArray());
      TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("SunX509");
      trustManagers.init(store);
      ssl = SSLContext.getInstance("TLS");
      ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    }
    HttpsServer hockeyApp = HttpsServer.create(new InetSocketAddress("localhost", 18443), 0);
    hockeyApp.setHttpsConfigurator(new HttpsConfigurator(ssl));
    _servers = new HttpServer[] {HttpServer.create(new InetSocketAddress("localhost", 18089), 0), hockeyApp};
    for (HttpServer server : _servers) {
      server.createContext("/", this::_handle);
      server.start();
    }
  }

  public void stop() {
    for (HttpServer server : _servers) {
      server.stop(0);
    }
  }

  /** A message posted by a user, as another device would. */
  public synchronized String[] addMessage(int episode, int user, String text) {
    String[] message = {"" + (_messages.size() + 1), "" + episode, "" + user, text, "" + System.currentTimeMillis(), ""};
    _messages.add(message);
    _events.add(new String[] {message[1], "message", message[2], message[0]});
    return message;
  }

  /** Bans or unbans a user on an episode, as the show's own tools would. */
  public synchronized void setBanned(int episode, int user, boolean banned) {
    if (banned ? _bans.add(episode + ":" + user) : _bans.remove(episode + ":" + user)) {
      _events.add(new String[] {"" + episode, banned ? "ban" : "sban", "" + user, null});
    }
  }

  private synchronized void _handle(HttpExchange exchange) throws IOException {
    String reply;
    try {
      reply = _answer(exchange);
    } catch (Exception e) {
      reply = "500 " + e;
    }
    byte[] body = reply.substring(4).getBytes("UTF-8");
    exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /** The status, a space and the body. */
  private String _answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(1), query = exchange.getRequestURI().getRawQuery();
    requests.add(exchange.getRequestMethod() + " /" + path + (query == null ? "" : "?" + query));
    Map<String, String> params = new HashMap<>();
    for (String pair : (query + "&" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).split("&")) {
      params.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=?", ""), "UTF-8"));
    }
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String user = auth == null ? null : auth.replaceAll("Token token-(\\d)-.*", "$1"), id = path.replaceAll("^\\w+/?(\\d*).*", "$1");
    List<String> items = new ArrayList<>();

    switch (exchange.getRequestMethod() + " " + path.replaceAll("^api/2/apps/\\w+", "hockeyapp").replaceAll("/\\d+", "/#")) {
      case "GET apps/#":
        return "200 {\"help_email\":\"help@show.test\",\"skin_selection_color\":" + 0xffc8e6c9 + "}";
      case "GET shows/#":
        for (String[] episode : EPISODES) {
          items.add(String.format("{\"id\":%s,\"title\":\"%s\",\"user_id\":%s,\"stream_url\":\"%sstreams/%1$s.mp3\"}", episode[0], episode[1], episode[2], BASE));
        }
        return String.format("200 {\"id\":%s,\"title\":\"Evening Stories\",\"author\":%s,\"episodes\":%s}", id, _user("1"), items);
      case "POST login":
        for (String[] candidate : USERS) {
          if (candidate[1].equals(params.get("email")) && candidate[2].equals(params.get("password"))) {
            return String.format("200 {\"token\":\"token-%s-%d\",\"user\":%s}", candidate[0], System.nanoTime(), _user(candidate[0]));
          }
        }
        return "401 Wrong email or password";
      case "GET me":
        return user == null ? "401 Not signed in" : "200 " + _user(user);
      case "GET episodes/#/messages":
        for (int i = _messages.size() - 1; i >= 0 && items.size() < Integer.parseInt(params.get("limit")); i--) {
          String[] message = _messages.get(i);
          if (message[1].equals(id) && i + 1 < Integer.parseInt(params.getOrDefault("before", "999999")) && message[5].isEmpty()) {
            items.add(_message(message));
          }
        }
        return "200 " + items;
      case "POST episodes/#/messages":
        if (user == null || _bans.contains(id + ":" + user)) {
          return "401 Not allowed to post here";
        }
        return "200 " + _message(addMessage(Integer.parseInt(id), Integer.parseInt(user), params.get("text")));
      case "DELETE messages/#":
        String[] message = _messages.get(Integer.parseInt(id) - 1);
        if (!message[2].equals(user) && !EPISODES[Integer.parseInt(message[1]) - 1][2].equals(user)) {
          return "403 Not allowed to delete this message";
        }
        message[5] = "deleted";
        return "200 {}";
      case "GET episodes/#/events":
        for (String[] event : _events.subList(Integer.parseInt(params.getOrDefault("since", "" + _events.size())), _events.size())) {
          if (event[0].equals(id)) {
            items.add(String.format("{\"type\":\"%s\",\"user\":%s,\"message\":%s}", event[1], _user(event[2]),
              event[3] == null ? null : _message(_messages.get(Integer.parseInt(event[3]) - 1))));
          }
        }
        return String.format("200 {\"last\":%d,\"events\":%s}", _events.size(), items);
      case "GET hockeyapp":
        // Every update check gets this one fixed release, whatever the app id or installed
        // version, while HockeyApp's service lists the app's uploaded releases.
        return "200 [{\"version\":\"1\",\"shortversion\":\"1.0\",\"title\":\"Evening Stories\",\"timestamp\":1785542400}]";
      case "POST hockeyapp/crashes/":
        // Only the raw crash text is kept and other fields of the upload are dropped, while
        // HockeyApp stores the whole report.
        crashReports.add(params.get("raw"));
        return "201 {}";
      default:
        return "404 Not found";
    }
  }

  private String _user(String id) {
    String[] user = USERS[Integer.parseInt(id) - 1];
    return String.format("{\"id\":%s,\"fullname\":\"%s\",\"verified\":%s}", user[0], user[3], user[4]);
  }

  private String _message(String[] message) {
    return String.format("{\"id\":%s,\"episode_id\":%s,\"text\":\"%s\",\"created_at\":%s,\"author\":%s}",
      message[0], message[1], message[3].replace("\\", "\\\\").replace("\"", "\\\""), message[4], _user(message[2]));
  }
}
