/*
 * Player screen that shows the current episode's title and hosts a ChatFragment as a child. The
 * title follows PlayerManager through PlayerLoadingChangeEvent, which is received from the
 * EventBus between onCreateView and onDestroyView.
 */
package com.telmezo.custom.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.chat.ChatFragment;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

public class PlayerFragment extends BaseFragment {

  private TextView _title;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View frame = inflater.inflate(R.layout.player, container, false);
    _title = frame.findViewById(R.id.player_title);

    PlayerManager playerManager = Managers.getManager(PlayerManager.class);
    // Applies the current state directly before registering, so the title is right even if no
    // event arrives later; it must run after _title is found, because the handler writes to it.
    onEventMainThread(new PlayerLoadingChangeEvent(playerManager.getLoadingState(), playerManager.getCurrentEpisode()));
    EventBus.getDefault().register(this);

    // After recreation the restored child is already attached, so a new ChatFragment is added only
    // when none is found, and two copies never appear.
    if (getChildFragmentManager().findFragmentById(R.id.player_chat) == null) {
      getChildFragmentManager().beginTransaction().replace(R.id.player_chat, new ChatFragment()).commit();
    }
    return frame;
  }

  @Override
  public void onDestroyView() {
    EventBus.getDefault().unregister(this);
    super.onDestroyView();
  }

  @Override
  public String getAnalyticsViewName() { return "/player"; }

  public void onEventMainThread(PlayerLoadingChangeEvent event) {
    // A null episode, as after an unload, clears the title.
    _title.setText(event.getEpisode() == null ? null : event.getEpisode().getTitle());
  }
}
