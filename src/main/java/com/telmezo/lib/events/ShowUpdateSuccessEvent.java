/*
 * Posted after a show sync, with the new Show that DataManager now holds.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.Show;

public class ShowUpdateSuccessEvent {

  private final Show _show;

  public ShowUpdateSuccessEvent(Show show) { _show = show; }

  public Show getShow() { return _show; }
}
