/*
 * Shows text to the user as a long-duration toast on the given context.
 */
package com.telmezo.custom.helpers;

import android.content.Context;
import android.widget.Toast;

public class NotificationsHelper {

  public static void showNotification(Context context, String text) { Toast.makeText(context, text, Toast.LENGTH_LONG).show(); }
}
