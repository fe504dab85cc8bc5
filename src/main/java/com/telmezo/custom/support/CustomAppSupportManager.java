/*
 * Builds a mailto intent to the app's help address, with the store app name as the subject. It
 * reads the address from DataManager's current app record; when the key is absent, the callback
 * gets a failure message instead. Both outcomes are reported synchronously, on the caller's
 * thread.
 */
package com.telmezo.custom.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.lib.async.AsyncCallbackBase;
import com.telmezo.lib.managers.Managers;

public class CustomAppSupportManager {

  private final Context _context;

  public CustomAppSupportManager(Context context) { _context = context; }

  public void createSupportEmailIntent(AsyncCallbackBase<Intent, String> callback) {
    String email = Managers.getManager(DataManager.class).getApp().getHelpEmail();
    if (email == null) {
      callback.onFailure(_context.getString(R.string.support_no_email));
    } else {
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
      callback.onSuccess(intent.putExtra(Intent.EXTRA_SUBJECT, CustomAppConfig.getCurrent().getStoreAppName()));
    }
  }
}
