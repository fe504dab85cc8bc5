/*
 * App settings from the API; the help email is null when absent.
 */
package com.telmezo.lib.api.resources;

import org.json.JSONObject;

public class UserApplication extends ApiResource {

  public UserApplication(JSONObject data) { super(data); }
  public String getHelpEmail() { return _data.optString("help_email", null); }
  /**
   * The given ARGB value is returned when the key is absent.
   */
  public int getSkinSelectionColor() { return _data.optInt("skin_selection_color", 0xffbbdefb); }
}
