/*
 * Callback with one success and one failure method, typed by result and error.
 */
package com.telmezo.lib.async;

public abstract class AsyncCallbackBase<T, E> {

  public abstract void onSuccess(T result);

  public abstract void onFailure(E error);
}
