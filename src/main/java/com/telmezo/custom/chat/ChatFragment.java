/*
 * Shows the live chat for whichever episode the player has loaded and lets the signed-in user
 * send, retry and delete messages. Player loading events drive the lifecycle: a LOADED event tears
 * down the previous stream, records the new episode and ownership, then builds a fresh
 * ChatMessagesAdapter and subscribes to realtime updates, while UNLOADED tears everything down.
 * Send and delete state events from the event bus patch the adapter in place, and realtime ban
 * callbacks remove messages by author. _updateSendMessageUI picks which of the text field, the
 * banned notice or the unverified notice is visible, and runs on every stream change and user
 * event.
 */
package com.telmezo.custom.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.events.EpisodeMessageDeleteStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.events.UserUpdateSuccessEvent;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.messages.EpisodeMessagesAdapterListener;
import com.telmezo.lib.realtime.EpisodeRealtimeListenerBase;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.share.OpenExternalLinksOnClick;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.StringUtil;

import de.greenrobot.event.EventBus;

/**
 * The event bus calls the public onEventMainThread methods only between the register call in
 * onActivityCreated and the unregister call in onDestroyView.
 */
public class ChatFragment extends BaseFragment {

  private EditText _textField;
  private TextView _bannedText;
  private TextView _unverifiedText;
  private View _emptyView;
  private Integer _episodeId;
  private PaginatedListView _messagesList;
  private ChatMessagesAdapter _messagesAdapter;
  /**
   * True only while the signed-in user owns the loaded episode; it is passed to the adapter and to
   * sendMessage.
   */
  private boolean _canModify;
  /**
   * Reset to false on every episode change and set again only by a ban callback or an unauthorized
   * send failure.
   */
  private boolean _banned;
  private DataManager _dataManager;
  private UserManager _userManager;
  private EpisodeRealtimeManager _realtimeManager;
  private EpisodeManager _episodeManager;
  private PlayerManager _playerManager;
  /**
   * One instance for the fragment's lifetime, so removeListener gets the same object that
   * addListener was given.
   */
  private MessagesRealtimeListener _realtimeListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    _userManager = Managers.getManager(UserManager.class);
    _dataManager = Managers.getManager(DataManager.class);
    _realtimeManager = Managers.getManager(EpisodeRealtimeManager.class);
    _episodeManager = Managers.getManager(EpisodeManager.class);
    _playerManager = Managers.getManager(PlayerManager.class);
    // Created here rather than per stream so every episode's add and remove calls share the same
    // listener.
    _realtimeListener = new MessagesRealtimeListener();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflating view
    View frame = inflater.inflate(R.layout.chat, container, false);

    _textField = frame.findViewById(R.id.chat_send_message);
    _bannedText = frame.findViewById(R.id.chat_send_banned);
    _unverifiedText = frame.findViewById(R.id.chat_send_unverified);
    _emptyView = frame.findViewById(R.id.chat_empty_view);
    _messagesList = frame.findViewById(R.id.chat_messages_view);

    // Touches on the list close any open message action menus; the list keeps handling them
    // because the handler returns false.
    _messagesList.setOnTouchListener(new MessagesListHandler());
    _messagesList.setEmptyView(_emptyView);

    // Setup listeners for the message input field
    _registerInputListener();

    return frame;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Keep in sync with player manager
    onEventMainThread(new PlayerLoadingChangeEvent(_playerManager.getLoadingState(), _playerManager.getCurrentEpisode()));

    // Register event handler
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroyView() {
    // Unregister handler
    EventBus.getDefault().unregister(this);
    // Release resources
    _stopMessagesStream();
    // Call superclass method
    super.onDestroyView();
  }

  @Override
  public String getAnalyticsViewName() {
    return "/chat";
  }

  @Override
  protected void onEnsureLoginResult(int type, Bundle payload, boolean result, User user) {
    // The request code 1 matches the ensureLogin call in SendChatMessageListener, and the text
    // travels in the payload under "message_to_send".
    switch (type) {
      // Send message to chat
      case 1:
        // The message is sent and the field cleared only when login succeeded; on failure the
        // typed text stays in the field.
        if (result) {
          _episodeManager.sendMessage(_episodeId, payload.getString("message_to_send"), _canModify);
          _textField.setText("");
        }
        break;
    }
  }

  private void _registerInputListener() {
    SendChatMessageListener sendMessageListener = new SendChatMessageListener();
    _textField.setOnEditorActionListener(sendMessageListener);
    _textField.setOnFocusChangeListener(sendMessageListener);

    _unverifiedText.setOnClickListener(OpenExternalLinksOnClick.openUrlWithAuthentication(
        Managers.getManager(ApiManager.class).getRouteBuilder().buildAccountVerificationUrl(),
        Managers.getManager(ApiManager.class).getRouteBuilder().buildLoginDigestUrl(), getActivity()));
  }

  public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
    // Bail out if the fragment is not shown
    if (getView() == null) {
      return;
    }

    // Update adapter skin selection color
    if (_messagesAdapter != null) {
      _messagesAdapter.setSelectedColor(event.getApp().getSkinSelectionColor());
    }
  }

  public void onEventMainThread(PlayerLoadingChangeEvent event) {
    // Bail out if the fragment is not shown
    if (getView() == null) {
      return;
    }

    // Any other state leaves the current stream and episode untouched.
    switch (event.getState()) {
      case LOADED:
        User user = _userManager.getUser();

        // The old stream must stop before _episodeId changes, because _stopMessagesStream removes
        // the realtime listener under the old id.
        _stopMessagesStream();
        _episodeId = event.getEpisode().getEpisodeId();
        // For example, a signed-in user 7 loading an episode whose owner is 7 gets _canModify
        // true; a signed-out user always gets false.
        _canModify = user != null && user.getUserId() == event.getEpisode().getUserId();
        _banned = false;

        // Starts only after _episodeId is set, because the adapter constructor takes an int and
        // the realtime calls are keyed on this id.
        _startMessagesStream();
        break;

      case UNLOADED:
        _stopMessagesStream();
        _episodeId = null;
        _canModify = false;
        _banned = false;
        break;
    }
  }

  public void onEventMainThread(EpisodeMessageSendStateChangeEvent event) {
    // Events that arrive before a stream exists or after the view is gone are dropped.
    if (getView() == null || _messagesAdapter == null) {
      return;
    }

    EpisodeMessage message = event.getMessage();

    switch (event.getState()) {
      case SENDING:
        // A message in SENDING state is new, so it goes to index 0 and the list scrolls to its
        // position; SUCCESS and FAILURE replace the copy already in the adapter.
        _messagesAdapter.add(0, message);
        _messagesList.smoothScrollToPosition(_messagesAdapter.getPosition(message));
        break;
      case SUCCESS:
      case FAILURE:
        _messagesAdapter.update(message);
        break;
    }

    // Handle banned case
    if (_userManager.getUser() != null
        && event.getState() == EpisodeMessageSendStateChangeEvent.State.FAILURE
        && event.getError() != null && event.getError().isUnauthorized()) {
      _onUserBanned(_userManager.getUser().getUserId());
    }
  }

  public void onEventMainThread(EpisodeMessageDeleteStateChangeEvent event) {
    if (getView() == null || _messagesAdapter == null) {
      return;
    }

    EpisodeMessage message = event.getMessage();

    // A pending or failed delete only redraws the item with its new status, and only a successful
    // delete removes it.
    switch (event.getState()) {
      case SENDING:
      case FAILURE:
        _messagesAdapter.update(message);
        break;
      case SUCCESS:
        _messagesAdapter.remove(message);
        break;
    }
  }

  /**
   * Checks run in priority order: banned wins over unverified, and a signed-out user (null) gets
   * the text field, since sending then goes through ensureLogin.
   */
  protected void _updateSendMessageUI() {
    if (_banned) {
      _bannedText.setVisibility(View.VISIBLE);
      _unverifiedText.setVisibility(View.GONE);
      _textField.setVisibility(View.GONE);
    } else if (_userManager.getUser()!= null && !_userManager.getUser().isVerified()) {
      _bannedText.setVisibility(View.GONE);
      _unverifiedText.setVisibility(View.VISIBLE);
      _textField.setVisibility(View.GONE);
    } else {
      _bannedText.setVisibility(View.GONE);
      _unverifiedText.setVisibility(View.GONE);
      _textField.setVisibility(View.VISIBLE);
    }
  }

  protected void _startMessagesStream() {
    // The send UI is refreshed first so the _banned value reset by the LOADED handler takes effect
    // before messages load.
    _updateSendMessageUI();

    // Each stream gets a new adapter, so no message from the previous episode can remain.
    _messagesAdapter = new ChatMessagesAdapter(_episodeId, _canModify, _dataManager.getApp().getSkinSelectionColor());
    _messagesList.setAdapter(_messagesAdapter);
    _messagesAdapter.setEpisodeMessagesListener(new MessagesItemHandler());
    _messagesAdapter.loadFirstPage();

    // Subscribe to realtime updates
    _realtimeManager.addListener(_episodeId, _realtimeListener);
    _realtimeManager.setCanReadMessages(_episodeId, true);
  }

  protected void _stopMessagesStream() {
    _updateSendMessageUI();

    // The adapter is detached from the list and its listener cleared before release, so a released
    // adapter receives no more clicks.
    if (_messagesAdapter != null) {
      _messagesList.setAdapter(null);
      _messagesAdapter.setEpisodeMessagesListener(null);
      _messagesAdapter.release();
      _messagesAdapter = null;
    }

    // Unsubscribe to realtime updates if was identified
    if (_episodeId != null) {
      _realtimeManager.removeListener(_episodeId, _realtimeListener);
    }
  }

  /**
   * Messages by the banned author are removed for every user id, but the input is locked only when
   * the id is the signed-in user's own.
   */
  private void _onUserBanned(int userId) {
    _messagesAdapter.removeByAuthorId(userId);

    if (_userManager.getUser() != null && _userManager.getUser().getUserId() == userId) {
      _banned = true;
      _updateSendMessageUI();
    }
  }

  /**
   * Clears the banned flag and restores the input only when the id is the signed-in user's own;
   * messages removed earlier are not restored.
   */
  private void _onUserSbanned(int userId) {
    if (_userManager.getUser() != null && _userManager.getUser().getUserId() == userId) {
      _banned = false;
      _updateSendMessageUI();
    }
  }

  public void onEventMainThread(UserSignInSuccessEvent event) {
    _updateSendMessageUI();
  }

  public void onEventMainThread(UserSignOutEvent event) {
    _updateSendMessageUI();
  }

  public void onEventMainThread(UserUpdateSuccessEvent event) {
    _updateSendMessageUI();
  }

  private class SendChatMessageListener implements View.OnFocusChangeListener, TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Only the keyboard's send action is handled; other actions return false so the field keeps
      // its default behaviour.
      if (actionId == EditorInfo.IME_ACTION_SEND) {
        String message = v.getText().toString();

        // Empty text is not consumed, so nothing is sent and the event falls through.
        if (!StringUtil.isEmpty(message)) {
          Bundle payload = new Bundle();
          payload.putString("message_to_send", message);

          // Sending waits for onEnsureLoginResult, which reads the text back from this payload.
          ensureLogin(1, payload);

          return true;
        }
      }

      return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

  }

  private class MessagesListHandler implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // Dismiss all other menus
        if (_messagesAdapter != null) {
          _messagesAdapter.closeActions();
        }
      }

      return false;
    }
  }

  private class MessagesItemHandler implements EpisodeMessagesAdapterListener {

    @Override
    public void onDeleteClick(EpisodeMessage message) {
      _episodeManager.deleteMessage(message);
    }

    @Override
    public void onBanClick(EpisodeMessage message) {
    }

    @Override
    public void onRetryClick(EpisodeMessage message) {
      _episodeManager.sendMessage(message);
    }

  }

  private final class MessagesRealtimeListener extends EpisodeRealtimeListenerBase {

    @Override
    public void onUserBanned(User user) {
      _onUserBanned(user.getUserId());
    }

    @Override
    public void onUserSbanned(User user) {
      _onUserSbanned(user.getUserId());
    }

  }


}
