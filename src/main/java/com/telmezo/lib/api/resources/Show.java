/*
 * Show record whose author and episode list are read from its JSON.
 */
package com.telmezo.lib.api.resources;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Show extends ApiResource {

  public Show(JSONObject data) { super(data); }
  public String getTitle() { return _data.optString("title"); }

  public User getAuthor() {
    JSONObject author = _data.optJSONObject("author");
    return author == null ? null : new User(author);
  }

  /**
   * Builds a new list on each call, empty when there is no "episodes" array, so callers may modify
   * it freely.
   */
  public List<Episode> getEpisodes() {
    List<Episode> episodes = new ArrayList<>();
    JSONArray items = _data.optJSONArray("episodes");
    for (int i = 0; items != null && i < items.length(); i++) {
      episodes.add(new Episode(items.optJSONObject(i)));
    }
    return episodes;
  }
}
