/*
 * Lists the show's episodes by title and starts playback of a tapped one through PlayerManager.
 * The list is filled from DataManager when the view is made, and refilled on every
 * ShowUpdateSuccessEvent while the view exists.
 */
package com.telmezo.custom.show;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.data.DataManager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

public class ShowFragment extends BaseFragment {

  private ArrayAdapter<Episode> _adapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ListView list = new ListView(getActivity());
    // With this layout, ArrayAdapter shows each item's toString, which Episode returns as its
    // title.
    _adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    list.setAdapter(_adapter);
    list.setOnItemClickListener((parent, view, position, id) -> Managers.getManager(PlayerManager.class).play(_adapter.getItem(position)));

    // Fills the list from whatever show DataManager holds now, which is empty before the first
    // sync, and then listens for the synced one.
    _showEpisodes();
    EventBus.getDefault().register(this);
    return list;
  }

  @Override
  public void onDestroyView() {
    EventBus.getDefault().unregister(this);
    super.onDestroyView();
  }

  @Override
  public String getAnalyticsViewName() { return "/show"; }

  public void onEventMainThread(ShowUpdateSuccessEvent event) {
    _showEpisodes();
  }

  private void _showEpisodes() {
    // Clearing first makes each refresh a full replacement, so episodes dropped from the show
    // vanish instead of staying beside the new ones.
    _adapter.clear();
    _adapter.addAll(Managers.getManager(DataManager.class).getShow().getEpisodes());
  }
}
