/*
 * User record read from JSON; the id and the verified flag default to 0 and false.
 */
package com.telmezo.lib.api.resources;

import org.json.JSONObject;

public class User extends ApiResource {

  public User(JSONObject data) { super(data); }
  public int getUserId() { return _data.optInt("id"); }
  public boolean isVerified() { return _data.optBoolean("verified"); }
}
