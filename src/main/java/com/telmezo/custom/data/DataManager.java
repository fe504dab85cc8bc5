/*
 * Holds the app and show records fetched from the API. syncData issues two independent GET
 * requests built from the configured ids. Each success replaces its field and posts an update
 * event on the EventBus, and each failure is ignored so the previous value stays.
 */
package com.telmezo.custom.data;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.api.resources.UserApplication;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class DataManager {

  private final ApiManager _apiManager;
  private final CustomAppConfig _config;
  /**
   * Both start as wrappers around empty JSON, so the getters never return null before the first
   * sync, and an empty show yields no episodes.
   */
  private UserApplication _app = new UserApplication(new JSONObject());
  private Show _show = new Show(new JSONObject());

  public DataManager(ApiManager apiManager, CustomAppConfig config) {
    _apiManager = apiManager;
    _config = config;
  }

  public UserApplication getApp() { return _app; }
  public Show getShow() { return _show; }

  public void syncData(boolean force) {
    // ApiManager runs this callback on the main thread, so the field swap and the event happen
    // there; with app id 7 the path is "apps/7".
    _apiManager.request("GET", "apps/" + _config.getAppId(), null, result -> {
      _app = new UserApplication((JSONObject) result);
      EventBus.getDefault().post(new UserApplicationUpdateSuccessEvent(_app));
    }, error -> { });
    _apiManager.request("GET", "shows/" + _config.getShowId(), null, result -> {
      _show = new Show((JSONObject) result);
      EventBus.getDefault().post(new ShowUpdateSuccessEvent(_show));
    }, error -> { });
  }
}
