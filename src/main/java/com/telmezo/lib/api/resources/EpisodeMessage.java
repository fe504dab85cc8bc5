/*
 * Chat message wrapping its JSON plus a client-side metadata map. The map holds UI state such as
 * "status" and "actionsVisible", and it is kept when setData swaps in new JSON.
 */
package com.telmezo.lib.api.resources;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EpisodeMessage extends ApiResource {

  public enum Status { SENDING, SEND_SUCCESS, SEND_FAILURE, DELETING, DELETE_SUCCESS, DELETE_FAILURE }

  private final Map<String, Object> _metadata = new HashMap<>();

  public EpisodeMessage(JSONObject data, Status status) {
    super(data);
    setMetadata("status", status);
  }

  public int getMessageId() { return _data.optInt("id"); }
  public int getEpisodeId() { return _data.optInt("episode_id"); }
  public String getText() { return _data.optString("text"); }
  public int getAuthorId() { return _data.optJSONObject("author").optInt("id"); }
  public String getAuthorFullname() { return _data.optJSONObject("author").optString("fullname"); }
  /**
   * Unlike the full name, returns null rather than an empty string when no image URL is present.
   */
  public String getAuthorImageUrl() { return _data.optJSONObject("author").optString("image_url", null); }
  /**
   * created_at is read as epoch milliseconds; when absent, the result is the epoch itself.
   */
  public Date getCreatedAt() { return new Date(_data.optLong("created_at")); }
  /**
   * Gives null for a missing key and throws ClassCastException if the stored value is of another
   * type.
   */
  public <T> T getMetadata(String key, Class<T> type) { return type.cast(_metadata.get(key)); }

  public <T> T getMetadata(String key, Class<T> type, T defaultValue) {
    T value = getMetadata(key, type);
    return value == null ? defaultValue : value;
  }

  public void setMetadata(String key, Object value) { _metadata.put(key, value); }
}
