/*
 * Exception for a failed API call, carrying the HTTP status or 0.
 */
package com.telmezo.lib.api;

public class ApiError extends Exception {

  private final int _code;

  public ApiError(int code, String message) {
    super(message);
    _code = code;
  }

  public boolean isUnauthorized() { return _code == 401; }
}
