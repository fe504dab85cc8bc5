/*
 * Stand-in for the show's API server, which can't be had here: the JDK's HTTP server on localhost,
 * its data in memory, seeded at start, every answer computed from it. It also stands in for
 * HockeyApp's update check and crash upload, over HTTPS (the SDK speaks only that) with a
 * certificate that keytool makes. Alone: java stubs/server/com/telmezo/standin/ApiStandIn.java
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
  private final Map<String, String> _tokens = new HashMap<>();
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

  private synchronized void _handle(HttpExchange exchange) {
    String path = exchange.getRequestURI().getPath().substring(1), query = exchange.getRequestURI().getRawQuery(), reply;
    int code = 200;
    try {
      requests.add(exchange.getRequestMethod() + " /" + path + (query == null ? "" : "?" + query));
      Map<String, String> params = new HashMap<>();
      for (String pair : (query + "&" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).split("&")) {
        params.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=?", ""), "UTF-8"));
      }
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String user = auth == null ? null : _tokens.get(auth.substring(6)), id = path.replaceAll("^\\w+/?(\\d*).*", "$1");
      List<String> items = new ArrayList<>();

      switch (exchange.getRequestMethod() + " " + path.replaceAll("^api/2/apps/\\w+", "hockeyapp").replaceAll("/\\d+", "/#")) {
        case "GET apps/#":
          reply = "{\"help_email\":\"help@show.test\",\"skin_selection_color\":" + 0xffc8e6c9 + "}";
          break;
        case "GET shows/#":
          for (String[] episode : EPISODES) {
            items.add(String.format("{\"id\":%s,\"title\":\"%s\",\"user_id\":%s,\"stream_url\":\"%sstreams/%1$s.mp3\"}", episode[0], episode[1], episode[2], BASE));
          }
          reply = String.format("{\"id\":%s,\"title\":\"Evening Stories\",\"author\":%s,\"episodes\":%s}", id, _user("1"), items);
          break;
        case "POST login":
          code = 401;
          reply = "Wrong email or password";
          for (String[] candidate : USERS) {
            if (candidate[1].equals(params.get("email")) && candidate[2].equals(params.get("password"))) {
              String token = "token-" + candidate[0] + "-" + System.nanoTime();
              _tokens.put(token, candidate[0]);
              code = 200;
              reply = String.format("{\"token\":\"%s\",\"user\":%s}", token, _user(candidate[0]));
            }
          }
          break;
        case "GET me":
          code = user == null ? 401 : 200;
          reply = user == null ? "Not signed in" : _user(user);
          break;
        case "GET episodes/#/messages": // newest first, older than "before"
          for (int i = _messages.size() - 1; i >= 0 && items.size() < Integer.parseInt(params.get("limit")); i--) {
            String[] message = _messages.get(i);
            if (message[1].equals(id) && i + 1 < Integer.parseInt(params.getOrDefault("before", "999999")) && message[5].isEmpty()) {
              items.add(_message(message));
            }
          }
          reply = items.toString();
          break;
        case "POST episodes/#/messages":
          code = user == null || _bans.contains(id + ":" + user) ? 401 : 200;
          reply = code == 401 ? "Not allowed to post here" : _message(addMessage(Integer.parseInt(id), Integer.parseInt(user), params.get("text")));
          break;
        case "DELETE messages/#": // by its author or the episode's owner
          String[] message = _messages.get(Integer.parseInt(id) - 1);
          code = message[2].equals(user) || EPISODES[Integer.parseInt(message[1]) - 1][2].equals(user) ? 200 : 403;
          message[5] = code == 200 ? "deleted" : message[5];
          reply = code == 200 ? "{}" : "Not allowed to delete this message";
          break;
        case "GET episodes/#/events": // those since "since", or none on the first call
          for (String[] event : _events.subList(Integer.parseInt(params.getOrDefault("since", "" + _events.size())), _events.size())) {
            if (event[0].equals(id)) {
              items.add(String.format("{\"type\":\"%s\",\"user\":%s,\"message\":%s}", event[1], _user(event[2]),
                event[3] == null ? null : _message(_messages.get(Integer.parseInt(event[3]) - 1))));
            }
          }
          reply = String.format("{\"last\":%d,\"events\":%s}", _events.size(), items);
          break;
        case "POST episodes/#/bans":
          setBanned(Integer.parseInt(id), Integer.parseInt(params.get("user_id")), Boolean.parseBoolean(params.get("banned")));
          reply = "{}";
          break;
        case "GET hockeyapp": // the one latest version
          reply = "[{\"version\":\"1\",\"shortversion\":\"1.0\",\"title\":\"Evening Stories\",\"timestamp\":1785542400}]";
          break;
        case "POST hockeyapp/crashes/":
          crashReports.add(params.get("raw"));
          reply = "{}";
          break;
        default:
          code = 404;
          reply = "Not found";
      }
    } catch (Exception e) {
      code = 500;
      reply = e.toString();
    }
    try {
      byte[] bytes = reply.getBytes("UTF-8");
      exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    } catch (Exception e) {
      e.printStackTrace();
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
