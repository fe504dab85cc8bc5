package com.telmezo.custom.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.telmezo.custom.AppTest;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.lib.api.resources.EpisodeMessage.Status;
import com.telmezo.lib.api.resources.UserApplication;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.standin.ApiStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import de.greenrobot.event.EventBus;

public class ChatFragmentTest extends AppTest {

  private ChatMessagesAdapter adapter() {
    return (ChatMessagesAdapter) ((ListView) view(R.id.chat_messages_view)).getAdapter();
  }

  private void openChat(int position, int count) {
    launch();
    playEpisode(position);
    waitFor(() -> adapter() != null && adapter().getCount() == count);
  }

  private View item(int position, int id) {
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
    assertEquals(View.VISIBLE, item(position, R.id.chat_item_actions).getVisibility());
    item(position, id).performClick();
  }

  @Test
  public void messagesLoadNewestFirstWithOwnOnesTintedByTheApp() throws Exception {
    signIn("ann@show.test");
    openChat(0, 2);
    assertEquals("Thanks for listening", text(0));
    assertTrue(tinted(0, 0xffc8e6c9));
    assertEquals("Great start \uD83D\uDE04", text(1));
    assertEquals("Ben Listener", ((TextView) item(1, R.id.chat_item_author_name)).getText().toString());
    assertTrue(tinted(1, 0xffebebeb));
    EventBus.getDefault().post(new UserApplicationUpdateSuccessEvent(new UserApplication(new JSONObject("{\"skin_selection_color\":-16711936}"))));
    assertTrue(tinted(0, 0xff00ff00));
  }

  @Test
  public void scrollingToTheEndLoadsTheNextPageAndNoneShowsTheEmptyView() {
    for (int i = 0; i < 25; i++) {
      standIn.addMessage(2, 2, "Message " + i);
    }
    openChat(1, 20);
    ((ListView) view(R.id.chat_messages_view)).setSelection(19);
    waitFor(() -> adapter().getCount() == 26);
    assertEquals("Second!", adapter().getItem(25).getText());
    playEpisode(2);
    waitFor(() -> isShown(R.id.chat_empty_view) && adapter().getCount() == 0);
  }

  @Test
  public void sendingShowsTheMessageAtOnceThenSettlesOrCanBeRetried() throws Exception {
    signIn("ben@show.test");
    openChat(0, 2);
    send("");
    assertEquals(2, adapter().getCount());
    send(":smile: hi");
    assertEquals("\uD83D\uDE04 hi", text(0));
    assertEquals(R.drawable.spinner_white, statusIcon(0));
    waitFor(() -> status(0) == Status.SEND_SUCCESS);
    assertEquals(View.GONE, item(0, R.id.chat_item_status).getVisibility());
    standIn.stop();
    send("retry me");
    waitFor(() -> status(0) == Status.SEND_FAILURE);
    assertEquals(R.drawable.chat_icon_error, statusIcon(0));
    standIn.start();
    clickAction(0, R.id.chat_item_retry_button);
    waitFor(() -> status(0) == Status.SEND_SUCCESS && adapter().getCount() == 4);
  }

  @Test
  public void aSignedOutSenderLogsInFirst() {
    openChat(0, 2);
    send("after login");
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    submit(login(request.intent), "ben@show.test", "ben-secret");
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    waitFor(() -> adapter().getCount() == 3 && status(0) == Status.SEND_SUCCESS);
    assertEquals("after login", adapter().getItem(0).getText());
  }

  @Test
  public void deletingAMessageRemovesItOrShowsTheFailure() throws Exception {
    signIn("ann@show.test");
    openChat(0, 2);
    standIn.stop();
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
  public void aBannedSenderLosesTheInputUntilUnbanned() {
    signIn("ben@show.test");
    openChat(0, 2);
    standIn.setBanned(1, 2, true);
    send("am I banned?");
    waitFor(() -> isShown(R.id.chat_send_banned) && adapter().getCount() == 1);
    assertFalse(isShown(R.id.chat_send_message));
    standIn.setBanned(1, 2, false);
    waitFor(() -> isShown(R.id.chat_send_message));
  }


  @Test
  public void anUnverifiedUserIsSentToVerifyThroughTheDigest() {
    signIn("una@show.test");
    openChat(0, 2);
    assertTrue(isShown(R.id.chat_send_unverified) && !isShown(R.id.chat_send_message));
    view(R.id.chat_send_unverified).performClick();
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertTrue(browser.getDataString().startsWith(ApiStandIn.BASE + "login/digest?token=token-3-"));
    assertEquals(ApiStandIn.BASE + "account/verify", browser.getData().getQueryParameter("redirect"));
  }


  @Test
  public void anUnloadedPlayerStopsTheChat() {
    ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(600000, 100);
    media.scheduleErrorAtOffset(3000, 1, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApiStandIn.BASE + "streams/1.mp3"), media);
    openChat(0, 2);
    waitFor(() -> adapter() == null);
  }

  @Test
  public void newMessagesAndBansOfOthersArriveLive() {
    signIn("ann@show.test");
    openChat(0, 2);
    standIn.addMessage(1, 2, "Live hello");
    waitFor(() -> adapter().getCount() == 3);
    assertEquals("Live hello", adapter().getItem(0).getText());
    standIn.setBanned(1, 2, true);
    waitFor(() -> adapter().getCount() == 1);
    assertTrue(isShown(R.id.chat_send_message));
  }
}
