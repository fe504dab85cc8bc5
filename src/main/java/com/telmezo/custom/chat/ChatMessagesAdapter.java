/*
 * Renders episode chat messages as balloons, with a different layout and tint for the signed-in
 * user's own messages. The base adapter inflates views, and this class fills each one from the
 * message's fields and its "status" and "actionsVisible" metadata. Delete and retry buttons appear
 * only when the base class allows them, and a long press opens them. Pending, failed or
 * action-open messages are drawn at reduced opacity.
 */
package com.telmezo.custom.chat;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.emojione.Emojione;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.formatters.DateTimeFormatter;
import com.telmezo.lib.messages.EpisodeMessagesAdapter;
import com.telmezo.lib.util.ViewUtil;

public class ChatMessagesAdapter extends EpisodeMessagesAdapter {
  /**
   * Others' balloons are multiplied with this fixed colour; the user's own balloons use
   * _selectionColor.
   */
  private int _normalColor = 0xffebebeb;
  private int _selectionColor;

  public ChatMessagesAdapter(int episodeId, boolean canModify, int selectionColor) {
    super(episodeId, canModify);
    _selectionColor = selectionColor;
  }

  /**
   * Redraws every visible row so the new tint applies right away.
   */
  public void setSelectedColor(int color) {
    _selectionColor = color;
    notifyDataSetChanged();
  }

  @Override
  protected int _getItemTypeCount() {
    // Must equal the number of distinct values _getItemType can return, here two, so recycled
    // views are never handed to the wrong layout.
    return MessageType.values().length;
  }

  @Override
  protected int _getItemType(EpisodeMessage message) {
    // The ordinal keys view recycling: MINE is 0 and OTHERS is 1, matching the two layouts chosen
    // in _getResource.
    return _isMine(message) ? MessageType.MINE.ordinal() : MessageType.OTHERS.ordinal();
  }

  @Override
  protected int _getResource(EpisodeMessage message) {
    return _isMine(message) ? R.layout.chat_item_mine : R.layout.chat_item_others;
  }

  @Override
  protected long _getItemId(EpisodeMessage message) {
    return message.getMessageId();
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  protected void _hydrateView(EpisodeMessage message, View view) {
    // Extract view elements
    View baloonView = _getViewElementById(view, R.id.chat_item_baloon, View.class);
    View arrowView = _getViewElementById(view, R.id.chat_item_baloon_arrow, View.class);
    View actionsView = _getViewElementById(view, R.id.chat_item_actions, View.class);
    ImageView authorImage = _getViewElementById(view, R.id.chat_item_author_image, ImageView.class);
    TextView authorName = _getViewElementById(view, R.id.chat_item_author_name, TextView.class);
    TextView messageText = _getViewElementById(view, R.id.chat_item_message_text, TextView.class);
    TextView messageTimestamp = _getViewElementById(view, R.id.chat_item_message_time, TextView.class);
    ImageView statusImage = _getViewElementById(view, R.id.chat_item_status, ImageView.class);
    Button deleteButton = _getViewElementById(view, R.id.chat_item_delete_button, Button.class);
    Button retryButton = _getViewElementById(view, R.id.chat_item_retry_button, Button.class);

    // Store the list position
    deleteButton.setTag(R.id.list_view_position, view.getTag(R.id.list_view_position));
    retryButton.setTag(R.id.list_view_position, view.getTag(R.id.list_view_position));

    // Apply data
    authorName.setText(message.getAuthorFullname());
    messageText.setText(Emojione.shortnameToUnicode(message.getText(), true));
    messageTimestamp.setText(DateTimeFormatter.formatTimeAgo(view.getContext(), message.getCreatedAt().getTime()));

    // Load the avatar
    authorImage.setImageResource(R.drawable.common_user_placeholder);

    if (message.getAuthorImageUrl() != null) {
      ImageLoader.getInstance().displayImage(message.getAuthorImageUrl(), authorImage);
    }

    // Background
    int colorFilter = _isMine(message) ? _selectionColor : _normalColor;
    // MULTIPLY mixes the tint with the balloon background, and the arrow gets the same colour so
    // the two pieces match.
    baloonView.getBackground().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
    arrowView.getBackground().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);

    // Handle close/open message actions
    boolean canDelete = _canDelete(message);
    boolean canRetry = _canRetry(message);
    boolean enableActions = canDelete || canRetry;
    // The actions panel opens only when an action exists and the message's "actionsVisible" flag
    // is set; the flag defaults to false.
    boolean showActions = enableActions && message.getMetadata("actionsVisible", Boolean.class, false);

    deleteButton.setOnClickListener(canDelete ? DELETE_CLICK_HANDLER : null);
    deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);
    retryButton.setOnClickListener(canRetry ? RETRY_CLICK_HANDLER : null);
    retryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
    actionsView.setVisibility(showActions ? View.VISIBLE : View.GONE);

    // Rows with no available action get no long-press handler, while a plain click on the row or
    // panel always closes the actions.
    view.setOnLongClickListener(enableActions ? OPEN_ACTIONS_HANDLER : null);
    view.setOnClickListener(CLOSE_ACTIONS_HANDLER);
    actionsView.setOnClickListener(CLOSE_ACTIONS_HANDLER);

    // Handle status
    boolean fullBaloon = !showActions;

    switch (message.getMetadata("status", EpisodeMessage.Status.class)) {
      case SENDING:
      case DELETING:
        fullBaloon = false;
        statusImage.setImageResource(R.drawable.spinner_white);
        statusImage.setVisibility(View.VISIBLE);
        break;

      case SEND_FAILURE:
        fullBaloon = false;
        statusImage.setImageResource(R.drawable.chat_icon_error);
        statusImage.setVisibility(View.VISIBLE);
        break;

      case SEND_SUCCESS:
      case DELETE_SUCCESS:
        statusImage.setImageResource(0);
        statusImage.setVisibility(View.GONE);
        break;

      // A failed delete shows the error icon but, unlike a failed send, leaves the balloon at full
      // opacity.
      case DELETE_FAILURE:
        statusImage.setImageResource(R.drawable.chat_icon_error);
        statusImage.setVisibility(View.VISIBLE);
        break;
    }

    // Update view alpha
    ViewUtil.applyAlphaToView(baloonView, fullBaloon ? 1.0f: 0.25f);
    ViewUtil.applyAlphaToView(arrowView, fullBaloon ? 1.0f: 0.25f);
  }

  private enum MessageType {
    MINE,
    OTHERS
  }

}
