package com.telmezo.custom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.standin.ApiStandIn;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts the API stand-in, puts the episodes' streams on the host, and creates the launcher's activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  protected final ApiStandIn standIn = new ApiStandIn();
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  @Before
  public void startHost() throws Exception {
    standIn.start();
    HttpsURLConnection.setDefaultSSLSocketFactory(ApiStandIn.ssl.getSocketFactory());
    for (int id = 1; id <= 3; id++) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApiStandIn.BASE + "streams/" + id + ".mp3"), new ShadowMediaPlayer.MediaInfo(600000, 100));
    }
    Context app = RuntimeEnvironment.getApplication();
    controller = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
    activity = controller.get();
  }

  @After
  public void stopHost() {
    controller.pause().stop().destroy();
    standIn.stop();
  }

  protected void launch() {
    controller.start().postCreate(null).resume().visible();
  }

  /** Runs the main looper, the clock and drawing until the condition holds. */
  protected void waitFor(BooleanSupplier condition) {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      View decor = activity.getWindow().getDecorView();
      decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
      LockSupport.parkNanos(10000000);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  protected void signIn(String email) {
    UserManager users = Managers.getManager(UserManager.class);
    users.login(email, email.split("@")[0] + "-secret", user -> { }, error -> { });
    waitFor(users::isUserLogged);
  }

  protected LoginActivity submit(LoginActivity login, String email, String password) {
    ((EditText) login.findViewById(R.id.login_email)).setText(email);
    ((EditText) login.findViewById(R.id.login_password)).setText(password);
    ShadowToast.reset();
    login.findViewById(R.id.login_button).performClick();
    waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
    return login;
  }

  protected LoginActivity login(Intent intent) {
    return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
  }

  protected <T extends View> T view(int id) {
    return (T) activity.findViewById(id);
  }

  protected boolean isShown(int id) {
    return view(id).getVisibility() == View.VISIBLE;
  }

  protected void playEpisode(int position) {
    ListView episodes = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame).getView();
    waitFor(() -> episodes.getCount() > position);
    episodes.performItemClick(episodes.getChildAt(position), position, 0);
  }
}
