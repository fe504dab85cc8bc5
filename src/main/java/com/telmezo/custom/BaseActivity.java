/*
 * Base for the app's activities. onCreate hides the action bar title, enables a custom bar view
 * and then hands the bar to subclasses. updateAnalyticsTracking asks the subclass for its visible
 * fragment and logs that fragment's view name.
 */
package com.telmezo.custom;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public abstract class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    // Runs after both display flags are set, so an override starts from a bar with the title
    // hidden and the custom view enabled.
    onCreateActionBar(actionBar, savedInstanceState);
  }

  protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {
  }

  protected abstract BaseFragment _getCurrentlyVisibleFragment();

  /** Records the visible fragment's view name. This log line stands in for the analytics service. */
  public void updateAnalyticsTracking() {
    BaseFragment fragment = _getCurrentlyVisibleFragment();
    if (fragment != null) {
      Log.i("Analytics", fragment.getAnalyticsViewName());
    }
  }
}
