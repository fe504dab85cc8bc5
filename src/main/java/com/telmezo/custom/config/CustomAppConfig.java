/*
 * Read-only access to build settings kept in Android resources. load wraps the Context's Resources
 * and keeps the instance in a static field, so code without a Context can use getCurrent. Each
 * getter reads its resource again on every call.
 */
package com.telmezo.custom.config;

import android.content.Context;
import android.content.res.Resources;

import com.telmezo.custom.prod.app_33289.R;

public class CustomAppConfig {

  private static CustomAppConfig _current;

  private final Resources _resources;

  private CustomAppConfig(Resources resources) { _resources = resources; }
  /**
   * Assigns the static field and returns that same instance, so a second call replaces what
   * getCurrent returns.
   */
  public static CustomAppConfig load(Context context) { return _current = new CustomAppConfig(context.getResources()); }
  /**
   * Returns null until load has run; CustomApplication calls load first in onCreate.
   */
  public static CustomAppConfig getCurrent() { return _current; }
  public String getStoreAppName() { return _resources.getString(R.string.config_store_app_name); }
  public int getAppId() { return _resources.getInteger(R.integer.config_app_id); }
  public int getShowId() { return _resources.getInteger(R.integer.config_show_id); }
  public String getApiBaseUrl() { return _resources.getString(R.string.config_api_base_url); }
  public String getHockeyAppId() { return _resources.getString(R.string.config_hockeyapp_id); }
  public String getHockeyAppServerUrl() { return _resources.getString(R.string.config_hockeyapp_server_url); }
  public boolean isHockeyAppCrashEnabled() { return _resources.getBoolean(R.bool.config_hockeyapp_crash_enabled); }
  public boolean isHockeyAppUpdateEnabled() { return _resources.getBoolean(R.bool.config_hockeyapp_update_enabled); }
}
