/*
 * Registers HockeyApp crash reporting and update checks for an activity, each only when its
 * constructor flag is set. Both use the server URL and app id from CustomAppConfig and pass no
 * listener. The two calls are independent and may come in either order.
 */
package com.telmezo.lib.support;

import android.app.Activity;

import com.telmezo.custom.config.CustomAppConfig;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class HockeyAppService {

  private final Activity _activity;
  private final CustomAppConfig _config;
  private final boolean _crashEnabled;
  private final boolean _updateEnabled;

  public HockeyAppService(Activity activity, CustomAppConfig config, boolean crashEnabled, boolean updateEnabled) {
    _activity = activity;
    _config = config;
    _crashEnabled = crashEnabled;
    _updateEnabled = updateEnabled;
  }

  public void checkForCrashes() {
    if (_crashEnabled) {
      CrashManager.register(_activity, _config.getHockeyAppServerUrl(), _config.getHockeyAppId(), null);
    }
  }

  public void checkForUpdates() {
    if (_updateEnabled) {
      UpdateManager.register(_activity, _config.getHockeyAppServerUrl(), _config.getHockeyAppId(), null, true);
    }
  }
}
