package com.telmezo.lib.formatters;

import android.content.Context;
import android.text.format.DateUtils;

public class DateTimeFormatter {

  /** As "5 minutes ago". */
  public static CharSequence formatTimeAgo(Context context, long time) {
    return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
  }
}
