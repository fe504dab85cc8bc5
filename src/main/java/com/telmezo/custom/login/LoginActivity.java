/*
 * Login screen reached from BaseFragment.ensureLogin. A click reads the email and password fields,
 * refuses empty input with a toast, and otherwise asks UserManager to log in.
 */
package com.telmezo.custom.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.StringUtil;

public class LoginActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);
    findViewById(R.id.login_button).setOnClickListener(view -> {
      String email = ((EditText) findViewById(R.id.login_email)).getText().toString();
      String password = ((EditText) findViewById(R.id.login_password)).getText().toString();

      if (StringUtil.isEmpty(email) || StringUtil.isEmpty(password)) {
        NotificationsHelper.showNotification(this, getString(R.string.login_empty));
        return;
      }
      // On success RESULT_OK is set and the activity closes, which returns control to the
      // fragment's onActivityResult; on failure the message is shown and the form stays open for
      // another try.
      Managers.getManager(UserManager.class).login(email, password, user -> {
        setResult(RESULT_OK);
        finish();
      }, message -> NotificationsHelper.showNotification(this, message));
    });
  }
}
