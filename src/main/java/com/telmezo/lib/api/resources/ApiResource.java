/*
 * Wraps one JSON object from the API; subclasses read their fields from it.
 */
package com.telmezo.lib.api.resources;

import org.json.JSONObject;

public class ApiResource {

  protected JSONObject _data;

  public ApiResource(JSONObject data) { _data = data; }
  public JSONObject getData() { return _data; }
  /**
   * Replaces the whole object, as EpisodeManager does with the server's copy after a send.
   */
  public void setData(JSONObject data) { _data = data; }
}
