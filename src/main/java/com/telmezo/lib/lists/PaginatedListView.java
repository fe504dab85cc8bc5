/*
 * List that asks its adapter for more rows when scrolled to the end, provided the adapter
 * implements PageLoader.
 */
package com.telmezo.lib.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class PaginatedListView extends ListView implements AbsListView.OnScrollListener {

  public interface PageLoader {
    void loadNextPage();
  }

  public PaginatedListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The view is its own scroll listener; setting another one replaces it and stops paging.
    setOnScrollListener(this);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Fires on every scroll callback while the last row is shown, e.g. first 15 + visible 5 >=
    // total 20, so loaders must ignore repeats; an empty list never fires, so the first page is
    // loaded elsewhere.
    if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && getAdapter() instanceof PageLoader) {
      ((PageLoader) getAdapter()).loadNextPage();
    }
  }
}
