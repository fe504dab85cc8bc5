package com.telmezo.custom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.*;
import android.widget.*;

import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.robolectric.shadows.*;

public class MainActivityTest extends AppTest {

  @Test
  public void startShowsTheShow() {
    TextView title = view(R.id.actionbar_main_title);
    assertEquals("Telmezo Show", title.getText().toString());
    launch();
    ListView episodes = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame).getView();
    waitFor(() -> title.getText().toString().equals("Evening Stories") && episodes.getCount() == 3);
    System.out.println("Screen: " + title.getText() + ", episodes: " + episodes.getItemAtPosition(0) + ", " + episodes.getItemAtPosition(1) + ", " + episodes.getItemAtPosition(2));
  }

  @Test
  public void pickingAnEpisodeOpensThePlayer() {
    launch();
    DrawerLayout drawer = view(R.id.main_layout);
    assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.RIGHT));
    assertFalse(isShown(R.id.actionbar_button_player_open));
    playEpisode(0);
    waitFor(() -> drawer.isDrawerOpen(Gravity.RIGHT) && ((TextView) view(R.id.player_title)).getText().toString().equals("Pilot"));
    assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.RIGHT));
    assertEquals("/player", lastAnalytics());
    view(R.id.actionbar_button_player_close).performClick();
    waitFor(() -> !drawer.isDrawerOpen(Gravity.RIGHT) && isShown(R.id.actionbar_button_player_open));
    assertEquals("/show", lastAnalytics());
    view(R.id.actionbar_button_player_open).performClick();
    waitFor(() -> drawer.isDrawerOpen(Gravity.RIGHT) && isShown(R.id.actionbar_button_player_close));
  }

  private String lastAnalytics() {
    return ShadowLog.getLogsForTag("Analytics").get(ShadowLog.getLogsForTag("Analytics").size() - 1).msg;
  }

  @Test
  public void backClosesThePlayerThenLeaves() {
    launch();
    playEpisode(0);
    DrawerLayout drawer = view(R.id.main_layout);
    waitFor(() -> drawer.isDrawerOpen(Gravity.RIGHT));
    activity.onBackPressed();
    waitFor(() -> !drawer.isDrawerOpen(Gravity.RIGHT));
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void theActionBarShowsOneStateAtATime() {
    launch();
    activity.setActionBarState(MainActivity.ActionBarState.REFRESH);
    assertTrue(isShown(R.id.actionbar_refresh) && !isShown(R.id.actionbar_normal));
    activity.setActionBarState(MainActivity.ActionBarState.NORMAL);
    assertTrue(isShown(R.id.actionbar_normal) && !isShown(R.id.actionbar_refresh));
  }

  private Menu menu() {
    Menu menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  private String shownItems() {
    String shown = "";
    for (int i = 0; i < menu().size(); i++) {
      shown += menu().getItem(i).isVisible() ? menu().getItem(i).getTitle() + ";" : "";
    }
    return shown;
  }

  private void select(int id) {
    activity.onOptionsItemSelected(menu().findItem(id));
  }

  private LoginActivity openLogin() {
    select(R.id.menu_login);
    return login(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void loginSignsInAndTheMenuOffersTheAuthorRefresh() {
    launch();
    waitFor(() -> shownItems().equals("Log in;Help;"));
    LoginActivity login = submit(openLogin(), "ann@show.test", "ann-secret");
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    waitFor(() -> shownItems().equals("Refresh;Log out;Help;"));
    select(R.id.menu_refresh);
    waitFor(() -> standIn.requests.stream().filter("GET /shows/1"::equals).count() == 2);
  }

  @Test
  public void loginRefusesAWrongPasswordOrAnEmptyField() {
    launch();
    LoginActivity login = submit(openLogin(), "ann@show.test", "");
    assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast());
    submit(login, "ann@show.test", "wrong");
    assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
    assertFalse(login.isFinishing());
  }

  @Test
  public void refreshIsOnlyForTheAuthorAndLogoutSignsOut() {
    launch();
    signIn("ben@show.test");
    waitFor(() -> shownItems().equals("Log out;Help;"));
    select(R.id.menu_logout);
    assertFalse(Managers.getManager(UserManager.class).isUserLogged());
    assertEquals("Log in;Help;", shownItems());
  }

  @Test
  public void helpOpensAnEmailToTheHelpAddress() {
    select(R.id.menu_help);
    waitFor(() -> "This app has no help address".equals(ShadowToast.getTextOfLatestToast()));
    launch();
    waitFor(() -> menu().findItem(R.id.menu_help).isVisible());
    select(R.id.menu_help);
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("help@show.test", email.getData().getSchemeSpecificPart());
  }

  @Test
  public void hockeyAppChecksForUpdatesAndSendsCrashes() {
    launch();
    waitFor(() -> standIn.requests.stream().anyMatch(request -> request.startsWith("GET /api/2/apps/0f3c2a9b8d7e6f5a4b3c2d1e0f9a8b7c?")));
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("always_send_crash_reports", true).commit();
    ExceptionHandler.saveException(new IllegalStateException("boom"), Thread.currentThread(), null);
    controller.pause().stop().start().resume();
    waitFor(() -> standIn.crashReports.size() == 1);
    assertTrue(standIn.crashReports.get(0).contains("IllegalStateException: boom"));
  }
}
