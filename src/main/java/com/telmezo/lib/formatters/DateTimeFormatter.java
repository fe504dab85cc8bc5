/*
 * Formats a time relative to the current moment, in units no finer than a minute.
 */
package com.telmezo.lib.formatters;

import android.content.Context;
import android.text.format.DateUtils;

public class DateTimeFormatter {

  public static CharSequence formatTimeAgo(Context context, long time) {
    return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
  }
}
