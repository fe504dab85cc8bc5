/*
 * List adapter for one episode's chat, newest first. loadFirstPage subscribes to realtime messages
 * and fetches the first page; PaginatedListView then calls loadNextPage at the end of the list to
 * append older pages. Subclasses supply view types, layouts, ids and binding. The base supplies
 * click handlers that find a row's message through a position tag set in getView. Delete and retry
 * rights come from each message's status metadata and the current user.
 */
package com.telmezo.lib.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.EpisodeMessage.Status;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.realtime.EpisodeRealtimeListenerBase;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.user.UserManager;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public abstract class EpisodeMessagesAdapter extends BaseAdapter implements PaginatedListView.PageLoader {

  private static final int PAGE_SIZE = 20;

  private final int _episodeId;
  private final boolean _canModify;
  private final List<EpisodeMessage> _messages = new ArrayList<>();
  /**
   * Resolved when the adapter is built, so Managers must be filled first.
   */
  private final UserManager _userManager = Managers.getManager(UserManager.class);
  private final EpisodeRealtimeManager _realtimeManager = Managers.getManager(EpisodeRealtimeManager.class);
  private final EpisodeRealtimeListenerBase _realtimeListener = new EpisodeRealtimeListenerBase() {
    // Other users' new messages go to the top. The user's own come through the send flow.
    @Override
    public void onMessageReceived(EpisodeMessage message) {
      if (!_isMine(message)) {
        add(0, message);
      }
    }
  };
  private EpisodeMessagesAdapterListener _listener;
  /**
   * _loading prevents overlapping requests, and _hasMore stops paging after a short page or after
   * release.
   */
  private boolean _loading, _hasMore = true;

  /**
   * The listener must be set through setEpisodeMessagesListener before these handlers fire.
   */
  protected final View.OnClickListener DELETE_CLICK_HANDLER = view -> _listener.onDeleteClick(_getMessage(view));
  protected final View.OnClickListener RETRY_CLICK_HANDLER = view -> _listener.onRetryClick(_getMessage(view));
  protected final View.OnClickListener CLOSE_ACTIONS_HANDLER = view -> closeActions();

  protected final View.OnLongClickListener OPEN_ACTIONS_HANDLER = view -> {
    // Closing all first means at most one message shows actions at a time; returning true consumes
    // the long click.
    closeActions();
    _getMessage(view).setMetadata("actionsVisible", true);
    notifyDataSetChanged();
    return true;
  };

  public EpisodeMessagesAdapter(int episodeId, boolean canModify) {
    _episodeId = episodeId;
    _canModify = canModify;
  }

  public void setEpisodeMessagesListener(EpisodeMessagesAdapterListener listener) { _listener = listener; }

  public void loadFirstPage() {
    // The realtime listener stays registered until release removes it.
    _realtimeManager.addListener(_episodeId, _realtimeListener);
    loadNextPage();
  }

  @Override
  public void loadNextPage() {
    if (_loading || !_hasMore) {
      return;
    }
    _loading = true;
    // The last entry is the oldest one loaded, so its id asks for older messages; e.g. with
    // episode 7 and last id 500 the path is "episodes/7/messages?limit=20&before=500".
    String before = _messages.isEmpty() ? "" : "&before=" + _messages.get(_messages.size() - 1).getMessageId();
    // ApiManager delivers both outcomes on the main thread, the same thread as the other list
    // changes; on error only _loading resets, so the next scroll to the end tries again.
    Managers.getManager(ApiManager.class).request("GET", "episodes/" + _episodeId + "/messages?limit=" + PAGE_SIZE + before, null, result -> {
      JSONArray page = (JSONArray) result;
      _loading = false;
      // A page shorter than 20 entries, e.g. 13, means no older messages remain.
      _hasMore = page.length() == PAGE_SIZE;
      for (int i = 0; i < page.length(); i++) {
        // Server messages enter as already sent, so they can be deleted but not retried.
        _messages.add(new EpisodeMessage(page.optJSONObject(i), Status.SEND_SUCCESS));
      }
      notifyDataSetChanged();
    }, error -> _loading = false);
  }

  public void add(int index, EpisodeMessage message) {
    // EpisodeMessage keeps Object identity for equals, so this removes the same instance, and a
    // re-added message moves rather than appearing twice.
    _messages.remove(message);
    _messages.add(index, message);
    notifyDataSetChanged();
  }

  public int getPosition(EpisodeMessage message) { return _messages.indexOf(message); }
  /**
   * Messages change in place through their data and metadata, so a redraw is enough.
   */
  public void update(EpisodeMessage message) { notifyDataSetChanged(); }

  public void remove(EpisodeMessage message) {
    _messages.remove(message);
    notifyDataSetChanged();
  }

  public void removeByAuthorId(int authorId) {
    _messages.removeIf(message -> message.getAuthorId() == authorId);
    notifyDataSetChanged();
  }

  public void closeActions() {
    for (EpisodeMessage message : _messages) {
      message.setMetadata("actionsVisible", false);
    }
    notifyDataSetChanged();
  }

  public void release() {
    // Set before clearing, so scroll callbacks cannot start another page once the list is emptied.
    _hasMore = false;
    _realtimeManager.removeListener(_episodeId, _realtimeListener);
    _messages.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() { return _messages.size(); }

  @Override
  public EpisodeMessage getItem(int position) { return _messages.get(position); }

  @Override
  public long getItemId(int position) { return _getItemId(getItem(position)); }

  @Override
  public int getViewTypeCount() { return _getItemTypeCount(); }

  @Override
  public int getItemViewType(int position) { return _getItemType(getItem(position)); }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    EpisodeMessage message = getItem(position);
    // A recycled view is reused as given; getItemViewType keeps it matched to the layout that
    // _getResource chooses.
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(_getResource(message), parent, false);
    }
    // The click handlers read this tag to find the message, so it is reset on every bind.
    view.setTag(R.id.list_view_position, position);
    _hydrateView(message, view);
    return view;
  }

  protected abstract int _getItemTypeCount();

  protected abstract int _getItemType(EpisodeMessage message);

  protected abstract int _getResource(EpisodeMessage message);

  protected abstract long _getItemId(EpisodeMessage message);

  protected abstract void _hydrateView(EpisodeMessage message, View view);

  protected boolean _isMine(EpisodeMessage message) {
    User user = _userManager.getUser();
    // False when no user is logged in.
    return user != null && user.getUserId() == message.getAuthorId();
  }

  protected boolean _canDelete(EpisodeMessage message) {
    Status status = message.getMetadata("status", Status.class);
    // A message can be deleted once sent, or after a failed delete, by its author or when the
    // adapter was built with canModify.
    return (status == Status.SEND_SUCCESS || status == Status.DELETE_FAILURE) && (_isMine(message) || _canModify);
  }

  /**
   * Only the author's own failed sends can be retried.
   */
  protected boolean _canRetry(EpisodeMessage message) { return _isMine(message) && message.getMetadata("status", Status.class) == Status.SEND_FAILURE; }
  protected <T> T _getViewElementById(View view, int id, Class<T> type) { return type.cast(view.findViewById(id)); }
  /**
   * The clicked view must carry the position tag that getView sets on the row view.
   */
  private EpisodeMessage _getMessage(View view) { return getItem((Integer) view.getTag(R.id.list_view_position)); }
}
