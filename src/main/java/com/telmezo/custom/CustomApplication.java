/*
 * Wires the app's services once, at process start. The config is loaded first because the API base
 * URL comes from it and CustomAppConfig.getCurrent depends on that load. The managers are then
 * built in dependency order and registered in Managers before the image loader starts with default
 * settings.
 */
package com.telmezo.custom;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.user.UserManager;

public class CustomApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();

    CustomAppConfig config = CustomAppConfig.load(this);
    ApiManager apiManager = new ApiManager(config.getApiBaseUrl());
    UserManager userManager = new UserManager(apiManager);
    DataManager dataManager = new DataManager(apiManager, config);

    // Each instance is stored under its exact runtime class, so later lookups by class find these
    // objects; two managers of one class would keep only the last.
    Managers.setManagers(
      apiManager,
      userManager,
      dataManager,
      new PlayerManager(),
      new EpisodeManager(apiManager, userManager),
      new EpisodeRealtimeManager(apiManager),
      new CustomAppSupportManager(this)
    );

    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
  }
}
