/*
 * Fetches "episodes/<id>/events" through ApiManager every 2 s for each episode that has listeners,
 * and hands each event to that episode's listeners. addListener starts one self-rescheduling chain
 * per episode on a main-looper Handler. Each round sends the previous reply's "last" as since, and
 * a failed request is retried after 2 s with the same since. Ban and sban events always reach
 * listeners; other events reach them only while setCanReadMessages has marked the episode
 * readable.
 */
package com.telmezo.lib.realtime;

import android.os.Handler;
import android.os.Looper;

import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Polls an episode's events while it has listeners. */
public class EpisodeRealtimeManager {

  private final ApiManager _apiManager;
  private final Handler _handler = new Handler(Looper.getMainLooper());
  /**
   * Lists are created on the first addListener and never taken out of the map, so _poll looks an
   * episode up without a null check.
   */
  private final Map<Integer, List<EpisodeRealtimeListenerBase>> _listeners = new HashMap<>();
  private final Set<Integer> _polling = new HashSet<>();
  private final Set<Integer> _readable = new HashSet<>();

  public EpisodeRealtimeManager(ApiManager apiManager) { _apiManager = apiManager; }

  public void addListener(int episodeId, EpisodeRealtimeListenerBase listener) {
    _listeners.computeIfAbsent(episodeId, id -> new ArrayList<>()).add(listener);
    // add is false while a chain for this episode runs, so a second listener starts no second
    // chain.
    if (_polling.add(episodeId)) {
      _poll(episodeId, null);
    }
  }

  public void removeListener(int episodeId, EpisodeRealtimeListenerBase listener) {
    // Polling stops only when a later round finds the list empty, up to 2 s after this. An episode
    // never listened to gives a no-op.
    _listeners.getOrDefault(episodeId, new ArrayList<>()).remove(listener);
  }

  public void setCanReadMessages(int episodeId, boolean canRead) {
    if (canRead) {
      _readable.add(episodeId);
    } else {
      _readable.remove(episodeId);
    }
  }

  private void _poll(int episodeId, Integer since) {
    if (_listeners.get(episodeId).isEmpty()) {
      _polling.remove(episodeId);
      return;
    }
    _apiManager.request("GET", "episodes/" + episodeId + "/events" + (since == null ? "" : "?since=" + since), null, result -> {
      JSONArray events = ((JSONObject) result).optJSONArray("events");
      for (int i = 0; i < events.length(); i++) {
        JSONObject event = events.optJSONObject(i);
        User user = new User(event.optJSONObject("user"));
        // Iterating over a copy lets a callback add or remove listeners without a
        // ConcurrentModificationException.
        for (EpisodeRealtimeListenerBase listener : new ArrayList<>(_listeners.get(episodeId))) {
          if (event.optString("type").equals("ban")) {
            listener.onUserBanned(user);
          } else if (event.optString("type").equals("sban")) {
            listener.onUserSbanned(user);
          } else if (_readable.contains(episodeId)) {
            listener.onMessageReceived(new EpisodeMessage(event.optJSONObject("message"), EpisodeMessage.Status.SEND_SUCCESS));
          }
        }
      }
      // optInt gives 0 when "last" is missing.
      _handler.postDelayed(() -> _poll(episodeId, ((JSONObject) result).optInt("last")), 2000);
    }, error -> _handler.postDelayed(() -> _poll(episodeId, since), 2000));
  }
}
