/*
 * Wraps a callback so that both outcomes are posted to the main looper, whichever thread reports
 * them; the handler is bound to the main looper at construction.
 */
package com.telmezo.lib.async;

import android.os.Handler;
import android.os.Looper;

public class AsyncCallbackMainThread<T, E> extends AsyncCallbackBase<T, E> {

  private final AsyncCallbackBase<T, E> _callback;
  private final Handler _handler = new Handler(Looper.getMainLooper());

  public AsyncCallbackMainThread(AsyncCallbackBase<T, E> callback) { _callback = callback; }

  @Override
  public void onSuccess(T result) { _handler.post(() -> _callback.onSuccess(result)); }

  @Override
  public void onFailure(E error) { _handler.post(() -> _callback.onFailure(error)); }
}
