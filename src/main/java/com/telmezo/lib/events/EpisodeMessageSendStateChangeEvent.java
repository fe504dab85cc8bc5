/*
 * Event for a message send step, carrying the message object being sent. The error is set only for
 * FAILURE and is null for SENDING and SUCCESS.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.resources.EpisodeMessage;

public class EpisodeMessageSendStateChangeEvent {

  public enum State { SENDING, SUCCESS, FAILURE }

  private final State _state;
  private final EpisodeMessage _message;
  private final ApiError _error;

  public EpisodeMessageSendStateChangeEvent(State state, EpisodeMessage message, ApiError error) {
    _state = state;
    _message = message;
    _error = error;
  }

  public State getState() { return _state; }

  public EpisodeMessage getMessage() { return _message; }

  public ApiError getError() { return _error; }
}
