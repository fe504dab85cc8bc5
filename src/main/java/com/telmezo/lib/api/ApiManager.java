/*
 * Sends HTTP requests to the API and delivers parsed JSON on the main thread. request captures the
 * current token, runs the call on a cached thread pool, and posts either onSuccess or onFailure
 * through a main-looper Handler. Callers can therefore touch views and shared state from the
 * callbacks. RouteBuilder forms full URLs from the same base.
 */
package com.telmezo.lib.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONTokener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class ApiManager {

  private final String _baseUrl;
  private final Executor _executor = Executors.newCachedThreadPool();
  private final Handler _handler = new Handler(Looper.getMainLooper());
  private String _token;

  public ApiManager(String baseUrl) { _baseUrl = baseUrl; }
  public String getToken() { return _token; }
  public void setToken(String token) { _token = token; }
  public RouteBuilder getRouteBuilder() { return new RouteBuilder(); }

  /**
   * Arguments alternate key and value and are percent-encoded, e.g. form("text", "a b") gives
   * "text=a%20b"; an odd count throws.
   */
  public static String form(String... pairs) {
    Uri.Builder builder = new Uri.Builder();
    for (int i = 0; i < pairs.length; i += 2) {
      builder.appendQueryParameter(pairs[i], pairs[i + 1]);
    }
    return builder.build().getEncodedQuery();
  }

  public void request(String method, String path, String body, Consumer<Object> onSuccess, Consumer<ApiError> onFailure) {
    // Read before queuing, so a token set afterwards does not change this request.
    String token = _token;
    _executor.execute(() -> {
      try {
        // The path is appended with no separator, so the base URL must end in a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(_baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
          connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (body != null) {
          connection.setDoOutput(true);
          connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        int code = connection.getResponseCode();
        // Statuses below 400 are parsed as JSON, which may be an object, an array or a bare value;
        // others become an ApiError holding the body text.
        InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter reads the whole stream as one token; an empty body throws here and is
        // reported through the catch.
        String text = new Scanner(stream, "UTF-8").useDelimiter("\\A").next();
        Object reply = code < 400 ? new JSONTokener(text).nextValue() : new ApiError(code, text);
        _handler.post(() -> {
          if (reply instanceof ApiError) {
            onFailure.accept((ApiError) reply);
          } else {
            onSuccess.accept(reply);
          }
        });
      } catch (Exception e) {
        // Network, stream and parsing errors all arrive as code 0, with the exception text as the
        // message.
        _handler.post(() -> onFailure.accept(new ApiError(0, e.toString())));
      }
    });
  }

  public class RouteBuilder {

    public String buildAccountVerificationUrl() { return _baseUrl + "account/verify"; }

    public String buildLoginDigestUrl() { return _baseUrl + "login/digest"; }
  }
}
