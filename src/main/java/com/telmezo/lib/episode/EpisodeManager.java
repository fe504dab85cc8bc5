/*
 * Sends and deletes episode chat messages through the API. Each step stores a status in the
 * message's metadata and posts an event carrying that same message object, so lists holding it see
 * the change in place. Sends move from SENDING to SEND_SUCCESS or SEND_FAILURE; deletes move from
 * DELETING to DELETE_SUCCESS or DELETE_FAILURE.
 */
package com.telmezo.lib.episode;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.EpisodeMessage.Status;
import com.telmezo.lib.events.EpisodeMessageDeleteStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent.State;
import com.telmezo.lib.user.UserManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

public class EpisodeManager {

  private final ApiManager _apiManager;
  private final UserManager _userManager;

  public EpisodeManager(ApiManager apiManager, UserManager userManager) {
    _apiManager = apiManager;
    _userManager = userManager;
  }

  /**
   * Builds a local message before the server has one. The time comes from the device clock in
   * milliseconds and the author is the logged-in user's JSON, so a user must be logged in.
   */
  public void sendMessage(int episodeId, String text, boolean canModify) {
    Map<String, Object> data = new HashMap<>();
    data.put("episode_id", episodeId);
    data.put("text", text);
    data.put("created_at", System.currentTimeMillis());
    data.put("author", _userManager.getUser().getData());
    sendMessage(new EpisodeMessage(new JSONObject(data), Status.SENDING));
  }

  /**
   * Also serves as the retry path: passing a failed message again resends it as the same object.
   */
  public void sendMessage(EpisodeMessage message) {
    _setSendState(message, Status.SENDING, State.SENDING, null);
    // Only the text is sent, form-encoded; the server's reply replaces the local JSON and gives
    // the message its id and server fields.
    _apiManager.request("POST", "episodes/" + message.getEpisodeId() + "/messages", ApiManager.form("text", message.getText()), result -> {
      message.setData((JSONObject) result);
      _setSendState(message, Status.SEND_SUCCESS, State.SUCCESS, null);
    }, error -> _setSendState(message, Status.SEND_FAILURE, State.FAILURE, error));
  }

  public void deleteMessage(EpisodeMessage message) {
    // Deletion reuses the send event's State, with SENDING meaning in progress; no ApiError is
    // passed on for a failed delete.
    _setDeleteState(message, Status.DELETING, State.SENDING);
    _apiManager.request("DELETE", "messages/" + message.getMessageId(), null,
      result -> _setDeleteState(message, Status.DELETE_SUCCESS, State.SUCCESS),
      error -> _setDeleteState(message, Status.DELETE_FAILURE, State.FAILURE));
  }

  /**
   * The status is written before posting, so subscribers read the new value from the message.
   */
  private void _setSendState(EpisodeMessage message, Status status, State state, ApiError error) {
    message.setMetadata("status", status);
    EventBus.getDefault().post(new EpisodeMessageSendStateChangeEvent(state, message, error));
  }

  private void _setDeleteState(EpisodeMessage message, Status status, State state) {
    message.setMetadata("status", status);
    EventBus.getDefault().post(new EpisodeMessageDeleteStateChangeEvent(state, message));
  }
}
