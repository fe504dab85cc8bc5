/*
 * Event for a message deletion step. The message is the same object that EpisodeManager updated,
 * and SENDING means the delete is in progress.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent.State;

public class EpisodeMessageDeleteStateChangeEvent {

  private final State _state;
  private final EpisodeMessage _message;

  public EpisodeMessageDeleteStateChangeEvent(State state, EpisodeMessage message) {
    _state = state;
    _message = message;
  }

  public State getState() { return _state; }

  public EpisodeMessage getMessage() { return _message; }
}
