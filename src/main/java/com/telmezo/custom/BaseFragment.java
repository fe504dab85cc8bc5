/*
 * Base for the app's fragments: each has an analytics view name, a back-press hook that returns
 * false when unhandled, and a login gate. ensureLogin either reports the current user at once or
 * starts LoginActivity, and onActivityResult then reports the outcome through onEnsureLoginResult.
 */
package com.telmezo.custom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telmezo.custom.login.LoginActivity;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

public abstract class BaseFragment extends Fragment {

  private static final int LOGIN_REQUEST = 1;

  private int _loginType;
  private Bundle _loginPayload;

  public abstract String getAnalyticsViewName();

  public boolean onBackPressed() { return false; }

  protected void ensureLogin(int type, Bundle payload) {
    UserManager userManager = Managers.getManager(UserManager.class);
    if (userManager.isUserLogged()) {
      onEnsureLoginResult(type, payload, true, userManager.getUser());
      return;
    }
    // The type and payload are held in fields until the result arrives, so a second call before
    // then overwrites the first request's values.
    _loginType = type;
    _loginPayload = payload;
    startActivityForResult(new Intent(getActivity(), LoginActivity.class), LOGIN_REQUEST);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == LOGIN_REQUEST) {
      UserManager userManager = Managers.getManager(UserManager.class);
      // The result code is not checked; success is judged by asking UserManager again, so leaving
      // the login screen without logging in yields false.
      onEnsureLoginResult(_loginType, _loginPayload, userManager.isUserLogged(), userManager.getUser());
    }
  }

  protected void onEnsureLoginResult(int type, Bundle payload, boolean result, User user) {
  }
}
