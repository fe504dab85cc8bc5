/*
 * Read-only view of an episode's JSON; missing keys give 0 or an empty string.
 */
package com.telmezo.lib.api.resources;

import org.json.JSONObject;

public class Episode extends ApiResource {

  public Episode(JSONObject data) { super(data); }
  public int getEpisodeId() { return _data.optInt("id"); }

  public int getUserId() { return _data.optInt("user_id"); }
  public String getTitle() { return _data.optString("title"); }
  public String getStreamUrl() { return _data.optString("stream_url"); }

  /**
   * ArrayAdapter displays this value, so lists show the title.
   */
  @Override
  public String toString() { return getTitle(); }
}
