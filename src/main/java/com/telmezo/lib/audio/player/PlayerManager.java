/*
 * Plays one episode stream at a time. play releases any old MediaPlayer, starts an asynchronous
 * prepare, and moves from LOADING to LOADED once playback starts; an IO or player error unloads.
 * Every state change is stored and posted as a PlayerLoadingChangeEvent with the current episode.
 */
package com.telmezo.lib.audio.player;

import android.media.MediaPlayer;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;

import java.io.IOException;

import de.greenrobot.event.EventBus;

public class PlayerManager {

  private MediaPlayer _mediaPlayer;
  private Episode _currentEpisode;
  private LoadingState _loadingState = LoadingState.UNLOADED;

  public LoadingState getLoadingState() { return _loadingState; }
  public Episode getCurrentEpisode() { return _currentEpisode; }

  public void play(Episode episode) {
    if (_mediaPlayer != null) {
      _mediaPlayer.release();
    }
    _mediaPlayer = new MediaPlayer();
    _currentEpisode = episode;
    _setLoadingState(LoadingState.LOADING);
    _mediaPlayer.setOnPreparedListener(player -> {
      player.start();
      _setLoadingState(LoadingState.LOADED);
    });
    // Returning true from _unload tells MediaPlayer the error is handled, so its completion
    // listener is not also called.
    _mediaPlayer.setOnErrorListener((player, what, extra) -> _unload());
    try {
      _mediaPlayer.setDataSource(episode.getStreamUrl());
      _mediaPlayer.prepareAsync();
    } catch (IOException e) {
      _unload();
    }
  }

  private boolean _unload() {
    _mediaPlayer.release();
    _mediaPlayer = null;
    // Cleared before the event is posted, so UNLOADED carries a null episode.
    _currentEpisode = null;
    _setLoadingState(LoadingState.UNLOADED);
    return true;
  }

  private void _setLoadingState(LoadingState state) {
    _loadingState = state;
    EventBus.getDefault().post(new PlayerLoadingChangeEvent(state, _currentEpisode));
  }
}
