/*
 * Keeps the signed-in user in memory and the token in ApiManager, and posts each change on the
 * default EventBus. login stores both, posts UserSignInSuccessEvent, then calls onSuccess; on
 * failure only the error message reaches onFailure. syncUser refetches "me" while signed in and
 * logs out on an unauthorized answer.
 */
package com.telmezo.lib.user;

import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.events.UserUpdateSuccessEvent;

import org.json.JSONObject;

import java.util.function.Consumer;

import de.greenrobot.event.EventBus;

public class UserManager {

  private final ApiManager _apiManager;
  private User _user;

  public UserManager(ApiManager apiManager) { _apiManager = apiManager; }
  /**
   * Checks the user object only, not the token.
   */
  public boolean isUserLogged() { return _user != null; }
  public User getUser() { return _user; }

  public void login(String email, String password, Consumer<User> onSuccess, Consumer<String> onFailure) {
    _apiManager.request("POST", "login", ApiManager.form("email", email, "password", password), result -> {
      // Token and user are set before the event and onSuccess, so anything they trigger already
      // sees the signed-in state.
      _apiManager.setToken(((JSONObject) result).optString("token"));
      _user = new User(((JSONObject) result).optJSONObject("user"));
      EventBus.getDefault().post(new UserSignInSuccessEvent());
      onSuccess.accept(_user);
    }, error -> onFailure.accept(error.getMessage()));
  }

  public void logout() {
    _user = null;
    _apiManager.setToken(null);
    EventBus.getDefault().post(new UserSignOutEvent());
  }

  public void syncUser(boolean force) {
    if (_user != null) {
      _apiManager.request("GET", "me", null, result -> {
        _user = new User((JSONObject) result);
        EventBus.getDefault().post(new UserUpdateSuccessEvent());
      }, error -> {
        // Other failures keep the cached user.
        if (error.isUnauthorized()) {
          logout();
        }
      });
    }
  }
}
