/*
 * Robolectric tests that drive MainActivity from the package's launch intent against ApiStandIn's
 * local HTTP and HTTPS servers. They check screens, menus, chat and HockeyApp traffic. Each test
 * gets a fresh ApiStandIn and an activity that has only been created; launch finishes the
 * lifecycle, so some tests look at the state before it. Time passes only inside waitFor, so
 * network replies and the 2 s polling of EpisodeRealtimeManager happen there. Chat helpers read
 * rows through the chat ListView's adapter rather than its on-screen children.
 */
package com.telmezo.custom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.telmezo.custom.chat.ChatMessagesAdapter;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.lib.api.resources.EpisodeMessage.Status;
import com.telmezo.lib.api.resources.UserApplication;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.standin.ApiStandIn;

import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONObject;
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

import de.greenrobot.event.EventBus;

/** The app from its launcher, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /**
   * JUnit makes a new instance per test, so every test starts from the three messages the
   * ApiStandIn constructor adds, with no bans.
   */
  private final ApiStandIn standIn = new ApiStandIn();
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void startHost() throws Exception {
    standIn.start();
    // Must come after start, which creates ApiStandIn.ssl on first use. HTTPS connections then
    // trust its generated localhost certificate, which the HockeyApp requests to port 18443 need.
    HttpsURLConnection.setDefaultSSLSocketFactory(ApiStandIn.ssl.getSocketFactory());
    for (int id = 1; id <= 3; id++) {
      // Registers media for the stream URLs of episodes 1 to 3, each 600000 ms long with a 100 ms
      // preparation delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApiStandIn.BASE + "streams/" + id + ".mp3"), new ShadowMediaPlayer.MediaInfo(600000, 100));
    }
    Context app = RuntimeEnvironment.getApplication();
    // Only create runs here, so tests see the activity before start and resume until they call
    // launch.
    controller = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
    activity = controller.get();
  }

  @After
  public void stopHost() {
    controller.pause().stop().destroy();
    standIn.stop();
  }

  private void launch() {
    controller.start().postCreate(null).resume().visible();
  }

  private void waitFor(BooleanSupplier condition) {
    // At most 200 rounds, which is 20 s of looper time and at least 2 s of real time, so one 2 s
    // poll takes about 20 rounds. Each round runs due main-thread work, draws the window into a
    // 480x800 bitmap, then sleeps 10 ms so server and network threads can progress.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
      LockSupport.parkNanos(10000000);
    }
    // Checks once more after the loop, so a condition met in the last round still passes.
    assertTrue("timed out", condition.getAsBoolean());
  }

  private void signIn(String email) {
    UserManager users = Managers.getManager(UserManager.class);
    // Logging out first makes isUserLogged turn true only from this login's reply, not from an
    // earlier user.
    users.logout();
    users.login(email, email.split("@")[0] + "-secret", user -> { }, error -> { });
    waitFor(users::isUserLogged);
  }

  private LoginActivity submit(LoginActivity login, String email, String password) {
    ((EditText) login.findViewById(R.id.login_email)).setText(email);
    ((EditText) login.findViewById(R.id.login_password)).setText(password);
    // Clearing toasts keeps an earlier toast from ending the wait below at once.
    ShadowToast.reset();
    login.findViewById(R.id.login_button).performClick();
    // A successful login finishes the screen; a refused one shows a toast, which callers then
    // read.
    waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
    return login;
  }

  private LoginActivity login(Intent intent) {
    return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
  }

  private <T extends View> T view(int id) {
    // Unchecked cast: T comes from the caller's target type, and a mismatch surfaces as a
    // ClassCastException at the call site.
    return (T) activity.findViewById(id);
  }

  private boolean isShown(int id) {
    return view(id).getVisibility() == View.VISIBLE;
  }

  private void playEpisode(int position) {
    // Assumes the fragment in main_frame has a ListView as its root view.
    ListView episodes = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame).getView();
    waitFor(() -> episodes.getCount() > position);
    // getChildAt indexes the shown rows, which match positions only while the list is scrolled to
    // its top.
    episodes.performItemClick(episodes.getChildAt(position), position, 0);
  }

  @Test
  public void startShowsTheShowAndOneActionBarState() {
    // Before launch the title is the one set at create; after launch the show title from GET
    // shows/1 replaces it.
    TextView title = view(R.id.actionbar_main_title);
    assertEquals("Telmezo Show", title.getText().toString());
    launch();
    ListView episodes = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame).getView();
    waitFor(() -> title.getText().toString().equals("Evening Stories") && episodes.getCount() == 3);
    activity.setActionBarState(MainActivity.ActionBarState.REFRESH);
    assertTrue(isShown(R.id.actionbar_refresh) && !isShown(R.id.actionbar_normal));
    activity.setActionBarState(MainActivity.ActionBarState.NORMAL);
    assertTrue(isShown(R.id.actionbar_normal) && !isShown(R.id.actionbar_refresh));
    System.out.println("Screen: " + title.getText() + ", episodes: " + episodes.getItemAtPosition(0) + ", " + episodes.getItemAtPosition(1) + ", " + episodes.getItemAtPosition(2));
  }

  @Test
  public void pickingAnEpisodeOpensThePlayerAndBackClosesIt() {
    launch();
    DrawerLayout drawer = view(R.id.main_layout);
    // The player drawer stays locked closed until an episode is picked.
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
    // The first back press only closes the drawer; the second finishes the activity.
    activity.onBackPressed();
    waitFor(() -> !drawer.isDrawerOpen(Gravity.RIGHT));
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  private String lastAnalytics() {
    // Throws IndexOutOfBoundsException if nothing has been logged under the Analytics tag yet.
    return ShadowLog.getLogsForTag("Analytics").get(ShadowLog.getLogsForTag("Analytics").size() - 1).msg;
  }

  private Menu menu() {
    // A new menu on every call, so visibility always reflects the activity's current state.
    Menu menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  private String shownItems() {
    String shown = "";
    for (int i = 0; i < menu().size(); i++) {
      // Joins visible titles with ";", giving "Log in;Help;" when signed out.
      shown += menu().getItem(i).isVisible() ? menu().getItem(i).getTitle() + ";" : "";
    }
    return shown;
  }

  private void select(int id) {
    activity.onOptionsItemSelected(menu().findItem(id));
  }

  @Test
  public void theMenuFollowsSignInRefreshAndLogout() {
    launch();
    waitFor(() -> shownItems().equals("Log in;Help;"));
    select(R.id.menu_login);
    // The empty password is refused by a toast. The "wrong" password reaches the server, and its
    // 401 body becomes the toast.
    LoginActivity login = submit(login(shadowOf(activity).getNextStartedActivity()), "ann@show.test", "");
    assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast());
    submit(login, "ann@show.test", "wrong");
    assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
    submit(login, "ann@show.test", "ann-secret");
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    // Refresh shows for Ann, who is the show's author in ApiStandIn's reply; Ben's menu at the end
    // lacks it.
    waitFor(() -> shownItems().equals("Refresh;Log out;Help;"));
    select(R.id.menu_refresh);
    // launch made the first GET /shows/1, so a count of 2 means Refresh fetched again.
    waitFor(() -> standIn.requests.stream().filter("GET /shows/1"::equals).count() == 2);
    select(R.id.menu_logout);
    assertFalse(Managers.getManager(UserManager.class).isUserLogged());
    assertEquals("Log in;Help;", shownItems());
    signIn("ben@show.test");
    waitFor(() -> shownItems().equals("Log out;Help;"));
  }

  @Test
  public void helpOpensAnEmailToTheHelpAddress() {
    // Before launch no app data has loaded, so help has no address; after launch GET apps/1
    // supplies it.
    select(R.id.menu_help);
    waitFor(() -> "This app has no help address".equals(ShadowToast.getTextOfLatestToast()));
    launch();
    waitFor(() -> menu().findItem(R.id.menu_help).isVisible());
    select(R.id.menu_help);
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    // The started intent carries the email intent in EXTRA_INTENT, as a chooser does, and a mailto
    // URI's scheme-specific part is the address.
    Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("help@show.test", email.getData().getSchemeSpecificPart());
  }

  @Test
  public void hockeyAppChecksForUpdatesAndSendsCrashes() {
    launch();
    waitFor(() -> standIn.requests.stream().anyMatch(request -> request.startsWith("GET /api/2/apps/0f3c")));
    // The test expects that, with this preference set, an exception the SDK saved is uploaded once
    // the activity passes through start and resume again.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("always_send_crash_reports", true).commit();
    ExceptionHandler.saveException(new IllegalStateException("boom"), Thread.currentThread(), null);
    controller.pause().stop().start().resume();
    waitFor(() -> standIn.crashReports.size() == 1);
    assertTrue(standIn.crashReports.get(0).contains("IllegalStateException: boom"));
  }

  private ChatMessagesAdapter adapter() {
    return (ChatMessagesAdapter) ((ListView) view(R.id.chat_messages_view)).getAdapter();
  }

  private void openChat(int position, int count) {
    launch();
    playEpisode(position);
    waitFor(() -> adapter() != null && adapter().getCount() == count);
  }

  private View item(int position, int id) {
    // A null convertView builds a fresh row on each call, so a row shows the adapter's current
    // data and its clicks go to the adapter's listeners.
    return adapter().getView(position, null, view(R.id.chat_messages_view)).findViewById(id);
  }

  private String text(int position) {
    return ((TextView) item(position, R.id.chat_item_message_text)).getText().toString();
  }

  private int statusIcon(int position) {
    return shadowOf(((ImageView) item(position, R.id.chat_item_status)).getDrawable()).getCreatedFromResId();
  }

  private Status status(int position) {
    return adapter().getItem(position).getMetadata("status", Status.class);
  }

  private boolean tinted(int position, int color) {
    return new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY).equals(item(position, R.id.chat_item_baloon).getBackground().getColorFilter());
  }

  private void send(String text) {
    EditText field = view(R.id.chat_send_message);
    field.setText(text);
    field.onEditorAction(EditorInfo.IME_ACTION_SEND);
  }

  private void clickAction(int position, int id) {
    adapter().getView(position, null, view(R.id.chat_messages_view)).performLongClick();
    // This reads a second fresh row, so the adapter itself must keep the actions visible, not the
    // clicked view.
    assertEquals(View.VISIBLE, item(position, R.id.chat_item_actions).getVisibility());
    item(position, id).performClick();
  }

  @Test
  public void messagesLoadNewestFirstWithOwnOnesTintedByTheApp() throws Exception {
    signIn("ann@show.test");
    openChat(0, 2);
    // Newest first. Ann's own message is tinted with skin_selection_color from GET apps/1, others
    // with a fixed grey.
    assertEquals("Thanks for listening", text(0));
    assertTrue(tinted(0, 0xffc8e6c9));
    // The :smile: shortname in the seeded message arrives as an emoji.
    assertEquals("Great start \uD83D\uDE04", text(1));
    assertEquals("Ben Listener", ((TextView) item(1, R.id.chat_item_author_name)).getText().toString());
    assertTrue(tinted(1, 0xffebebeb));
    // -16711936 is 0xff00ff00 as a signed int. The assertion follows with no waitFor, so the
    // retint happens while the event is posted.
    EventBus.getDefault().post(new UserApplicationUpdateSuccessEvent(new UserApplication(new JSONObject("{\"skin_selection_color\":-16711936}"))));
    assertTrue(tinted(0, 0xff00ff00));
  }

  @Test
  public void scrollingToTheEndLoadsTheNextPageAndNoneShowsTheEmptyView() {
    // 25 more messages plus "Second!" give episode 2 26 messages, and the first page holds 20.
    for (int i = 0; i < 25; i++) {
      standIn.addMessage(2, 2, "Message " + i);
    }
    openChat(1, 20);
    ((ListView) view(R.id.chat_messages_view)).setSelection(19);
    // Selecting row 19, the last of the first page, loads the other 6, with the oldest, "Second!",
    // last.
    waitFor(() -> adapter().getCount() == 26);
    assertEquals("Second!", adapter().getItem(25).getText());
    playEpisode(2);
    // Episode 3 has no messages, so the empty view shows.
    waitFor(() -> isShown(R.id.chat_empty_view) && adapter().getCount() == 0);
  }

  @Test
  public void sendingShowsTheMessageAtOnceThenSettlesOrCanBeRetried() throws Exception {
    signIn("ben@show.test");
    openChat(0, 2);
    // Empty text is not sent and adds no row.
    send("");
    assertEquals(2, adapter().getCount());
    send(":smile: hi");
    assertEquals("\uD83D\uDE04 hi", text(0));
    // The row appears at once with a spinner, before the server answers.
    assertEquals(R.drawable.spinner_white, statusIcon(0));
    waitFor(() -> status(0) == Status.SEND_SUCCESS);
    assertEquals(View.GONE, item(0, R.id.chat_item_status).getVisibility());
    // With the servers stopped the post fails, and the row stays with an error icon.
    standIn.stop();
    send("retry me");
    waitFor(() -> status(0) == Status.SEND_FAILURE);
    assertEquals(R.drawable.chat_icon_error, statusIcon(0));
    standIn.start();
    clickAction(0, R.id.chat_item_retry_button);
    // The retry succeeds after the restart; the count of 4 covers both sent messages.
    waitFor(() -> status(0) == Status.SEND_SUCCESS && adapter().getCount() == 4);
  }

  @Test
  public void aSignedOutSenderLogsInFirst() {
    openChat(0, 2);
    send("after login");
    // Sending while signed out starts LoginActivity for a result, which the test plays back by
    // hand after logging in.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    submit(login(request.intent), "ben@show.test", "ben-secret");
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    // The held message is then sent, adding a third row.
    waitFor(() -> adapter().getCount() == 3 && status(0) == Status.SEND_SUCCESS);
    assertEquals("after login", adapter().getItem(0).getText());
  }

  @Test
  public void deletingAMessageRemovesItOrShowsTheFailure() throws Exception {
    signIn("ann@show.test");
    openChat(0, 2);
    standIn.stop();
    // ApiStandIn lets an episode's owner delete any message there, so Ann may delete Ben's
    // message. With the servers stopped the row goes to DELETING, then DELETE_FAILURE.
    clickAction(1, R.id.chat_item_delete_button);
    assertEquals(Status.DELETING, status(1));
    waitFor(() -> status(1) == Status.DELETE_FAILURE);
    assertEquals(R.drawable.chat_icon_error, statusIcon(1));
    standIn.start();
    clickAction(1, R.id.chat_item_delete_button);
    waitFor(() -> adapter().getCount() == 1);
    assertEquals("Thanks for listening", text(0));
  }


  @Test
  public void anUnverifiedUserIsSentToVerifyThroughTheDigest() {
    signIn("una@show.test");
    openChat(0, 2);
    assertTrue(isShown(R.id.chat_send_unverified) && !isShown(R.id.chat_send_message));
    view(R.id.chat_send_unverified).performClick();
    Intent browser = shadowOf(activity).getNextStartedActivity();
    // ApiStandIn's tokens start with "token-<user id>-", and Una is user 3.
    assertTrue(browser.getDataString().startsWith(ApiStandIn.BASE + "login/digest?token=token-3-"));
    assertEquals(ApiStandIn.BASE + "account/verify", browser.getData().getQueryParameter("redirect"));
  }


  @Test
  public void anUnloadedPlayerStopsTheChat() {
    ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(600000, 100);
    // Replaces episode 1's media with one that fails 3000 ms in, after which the chat adapter must
    // go away.
    media.scheduleErrorAtOffset(3000, 1, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApiStandIn.BASE + "streams/1.mp3"), media);
    openChat(0, 2);
    waitFor(() -> adapter() == null);
  }

  @Test
  public void newMessagesAndBansArriveLiveAndABannedSenderLosesTheInput() {
    signIn("ann@show.test");
    openChat(0, 2);
    // Ben's message arrives through polling, not through a reload.
    standIn.addMessage(1, 2, "Live hello");
    waitFor(() -> adapter().getCount() == 3);
    assertEquals("Live hello", adapter().getItem(0).getText());
    standIn.setBanned(1, 2, true);
    // Banning Ben on episode 1 removes his messages and leaves Ann's; her input stays because she
    // isn't banned.
    waitFor(() -> adapter().getCount() == 1);
    assertTrue(isShown(R.id.chat_send_message));
    signIn("ben@show.test");
    send("am I banned?");
    // Ben's post is refused with a 401, so the banned notice shows and no row is added.
    waitFor(() -> isShown(R.id.chat_send_banned) && !isShown(R.id.chat_send_message) && adapter().getCount() == 1);
    standIn.setBanned(1, 2, false);
    // Unbanning adds an sban event, which brings the input back.
    waitFor(() -> isShown(R.id.chat_send_message));
    playEpisode(1);
    waitFor(() -> adapter().getCount() == 1 && adapter().getItem(0).getText().equals("Second!"));
    standIn.setBanned(1, 2, true);
    int requests = standIn.requests.size();
    // More than four further requests allow several 2 s polling rounds, and a ban on episode 1
    // must not take the input away on episode 2.
    waitFor(() -> standIn.requests.size() > requests + 4);
    assertTrue(isShown(R.id.chat_send_message));
  }
}
