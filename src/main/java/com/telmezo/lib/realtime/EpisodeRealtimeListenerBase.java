/*
 * Realtime episode callbacks with empty bodies, so a subclass overrides only what it needs;
 * EpisodeRealtimeManager calls them for ban, sban and message events.
 */
package com.telmezo.lib.realtime;

import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;

public abstract class EpisodeRealtimeListenerBase {

  public void onUserBanned(User user) {
  }

  public void onUserSbanned(User user) {
  }

  public void onMessageReceived(EpisodeMessage message) {
  }
}
