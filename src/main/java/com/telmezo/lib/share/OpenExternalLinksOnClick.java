/*
 * Builds click listeners that open digestUrl in a viewer with the current API token and the target
 * url as "token" and "redirect" query parameters.
 */
package com.telmezo.lib.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.managers.Managers;

public class OpenExternalLinksOnClick {

  public static View.OnClickListener openUrlWithAuthentication(String url, String digestUrl, Activity activity) {
    return view -> {
      // The token is read at click time, not when the listener is made.
      Uri uri = Uri.parse(digestUrl).buildUpon()
        .appendQueryParameter("token", Managers.getManager(ApiManager.class).getToken())
        .appendQueryParameter("redirect", url)
        .build();
      activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    };
  }
}
