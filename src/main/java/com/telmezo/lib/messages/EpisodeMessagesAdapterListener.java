/*
 * Callbacks for delete, ban and retry clicks on a message, each given the EpisodeMessage
 * concerned.
 */
package com.telmezo.lib.messages;

import com.telmezo.lib.api.resources.EpisodeMessage;

public interface EpisodeMessagesAdapterListener {

  void onDeleteClick(EpisodeMessage message);

  void onBanClick(EpisodeMessage message);

  void onRetryClick(EpisodeMessage message);
}
