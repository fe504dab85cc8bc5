/*
 * Runs the main screen: a content frame holding a root fragment and a right-side drawer holding
 * the player fragment, under a custom action bar whose title and open/close buttons track show and
 * player state. The flag _playerVisible is the shared state. Button clicks set it through
 * _openPlayer/_closePlayer, which also move the drawer. Drawer callbacks and a sync posted in
 * onStart set it through _onPlayerOpened/_onPlayerClosed, which only follow the drawer. Either
 * path refreshes the buttons, the player's visibility hint and analytics tracking, while player
 * loading events lock or unlock the drawer. Back presses go to the open player first, then to the
 * content fragment, then to default handling.
 */
package com.telmezo.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.player.PlayerFragment;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.custom.show.ShowFragment;
import com.telmezo.lib.audio.player.LoadingState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.support.HockeyAppService;
import com.telmezo.lib.user.UserManager;

public class MainActivity extends MenuActivity {
    
    /**
     * Chooses which of the two action bar views setActionBarState shows: NORMAL shows the normal
     * view, REFRESH shows the refresh view, and the other is set to GONE.
     */
    public static enum ActionBarState { 
        NORMAL, 
        REFRESH 
    }
    
    /**
     * Private members
     */    
    private DrawerLayout _drawerLayout;
    /**
     * Lives in the right drawer, and _getCurrentlyVisibleFragment returns it while _playerVisible
     * is true.
     */
    private PlayerFragment _playerFragment;
    private HockeyAppService _hockeyApp;
    private PlayerManager _playerManager;
    
    // Player state
    private boolean _playerVisible = false;
    
    /**
     * Private members with action bar
     */
    private View _actionBarNormal;
    /**
     * These action bar views stay null until onCreateActionBar has run, which is why
     * setActionBarState checks for null first.
     */
    private View _actionBarRefresh;
    private ImageButton _actionBarPlayerOpenButton;
    private ImageButton _actionBarPlayerCloseButton;
    private TextView _actionBarTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("onCreate");
        // Set layout
        setContentView(R.layout.activity_main);
        
        // Get player manager
        _playerManager = Managers.getManager(PlayerManager.class);
        
        // Configure hockey app
        CustomAppConfig appConfig = CustomAppConfig.getCurrent();
        // Crash reporting and update checks are each switched on by the current app config;
        // updates are checked once here, crashes on every onStart.
        _hockeyApp = new HockeyAppService(
            this, 
            appConfig, 
            appConfig.isHockeyAppCrashEnabled(), 
            appConfig.isHockeyAppUpdateEnabled()
        );
        _hockeyApp.checkForUpdates();
        
        // Get reference to drawer layout
        _drawerLayout = findViewById(R.id.main_layout);
        // Keeps _playerVisible in step when the user opens or closes the drawer by swiping rather
        // than with the action bar buttons.
        _drawerLayout.setDrawerListener(new DrawerChangeListener());
        
        // Initialize drawer fragment
        _playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.main_drawer);
        
        // After recreation the fragment manager restores the player fragment itself, so a new one
        // is added only when none is found; adding one anyway would stack a second player in the
        // drawer.
        if(_playerFragment == null) {
            _playerFragment = new PlayerFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_drawer, _playerFragment).commit();
        }
        
        // Initialize main content
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        
        // A fragment already in the main frame means restored state, so it is kept and only
        // tracking is refreshed; on a first start ShowFragment becomes the root content.
        if(currentFragment != null) {
            // Update analytics
            updateAnalyticsTracking();
        } 
        else {
            // Open default fragment
            _switchRootContent(new ShowFragment());
        }
    }

    @Override
    protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {
        super.onCreateActionBar(actionBar, savedInstanceState);
        
        actionBar.setCustomView(R.layout.actionbar_main);
        
        // All five views come from the custom view inflated just above, so later calls such as
        // _updatePlayerButton depend on these ids existing in that layout.
        _actionBarNormal = actionBar.getCustomView().findViewById(R.id.actionbar_normal);
        _actionBarRefresh = actionBar.getCustomView().findViewById(R.id.actionbar_refresh);
        _actionBarPlayerCloseButton = actionBar.getCustomView().findViewById(R.id.actionbar_button_player_close);
        _actionBarPlayerOpenButton = actionBar.getCustomView().findViewById(R.id.actionbar_button_player_open);
        _actionBarTitle = actionBar.getCustomView().findViewById(R.id.actionbar_main_title);
        
        _actionBarPlayerCloseButton.setOnClickListener(new PlayerCloseButtonListener());
        _actionBarPlayerOpenButton.setOnClickListener(new PlayerOpenButtonListener());
        // Starts with the store app name; a ShowUpdateSuccessEvent later replaces it with the
        // show's title.
        _actionBarTitle.setText(CustomAppConfig.getCurrent().getStoreAppName());
    }

    @Override
    protected BaseFragment _getCurrentlyVisibleFragment() {
        // The cast assumes the main frame always holds a BaseFragment; the result is null if the
        // frame is empty.
        if (_playerVisible) {
            return _playerFragment;
        }
        else {
            return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame);
        }
    }
    
    @Override
    protected void onStart() {
        // Events are not received while stopped (the base class unregisters in onStop), so a
        // loading event is built from the player manager's current state to bring the buttons and
        // lock up to date. If that state is LOADING, this also opens the drawer. The drawer sync
        // is posted to run later on the UI thread, and then sets _playerVisible from the drawer's
        // actual open state.
        super.onStart();

        // Sync user signin state against server
        Managers.getManager(UserManager.class).syncUser(false);
        
        // Sync user data against server
        Managers.getManager(DataManager.class).syncData(false);
        
        // Trigger an event to proper render player according to the current state
        onEventMainThread(new PlayerLoadingChangeEvent(_playerManager.getLoadingState(), _playerManager.getCurrentEpisode()));
        
        // Update lock state
        _updatePlayerLockState();
        
        // Sync the player state with the drawer state
        _drawerLayout.post(new DeferredDrawerSyncState());
        
        // Check for crash reports
        _hockeyApp.checkForCrashes();
    }

    @Override
    public void onBackPressed() {
        // Close the player if it's visible
        if (_playerVisible) {
            // First, ensure the player manages it by itself (e.g. fullscreen)
            if (_playerFragment != null && _playerFragment.onBackPressed()) {
                // The player consumed the back press itself, e.g. to leave fullscreen.
                return;
            }
            // Then, close player
            else {
                // Otherwise back just closes the drawer and the content underneath is left as it
                // was.
                _closePlayer();
                return;
            }
        }
        
        // Then, let the current content manages it (if doesn't handle it,
        // an automatic backstack popup is performed by super.onBackPressed()
        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame);
        
        // A null frame or an unhandled press falls through to the default back handling, which
        // pops the back stack or leaves the activity.
        if (currentFragment == null || !currentFragment.onBackPressed()) {
            super.onBackPressed();
        }        
    }
    
    public void setActionBarState(ActionBarState state) {
        // Calls made before the action bar views exist are ignored.
        if (_actionBarNormal != null && _actionBarRefresh != null) {
            _actionBarNormal.setVisibility(state == ActionBarState.NORMAL ? View.VISIBLE : View.GONE);
            _actionBarRefresh.setVisibility(state == ActionBarState.REFRESH ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * The flag and UI are updated before the drawer animates; when it finishes, onDrawerOpened
     * runs the same updates again through _onPlayerOpened.
     */
    protected void _openPlayer() {
        _playerVisible = true;
        _updatePlayerButton();
        _onPlayerVisibilityChange();
        _drawerLayout.openDrawer(Gravity.RIGHT);
    }
    
    protected void _closePlayer() {
        _playerVisible = false;
        _updatePlayerButton();
        _onPlayerVisibilityChange();
        _drawerLayout.closeDrawer(Gravity.RIGHT);
    }
    
    /**
     * Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack, so the
     * new fragment becomes the root and back cannot return to older screens.
     * executePendingTransactions commits the replacement at once, so updateAnalyticsTracking sees
     * the new fragment.
     */
    private void _switchRootContent(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.main_frame, fragment).commit();
        fragmentManager.executePendingTransactions();
        updateAnalyticsTracking();
    }

    private void _updatePlayerLockState() {
        // The drawer can be swiped only once something is loaded; while UNLOADED it is locked
        // closed.
        if (_playerManager.getLoadingState() != LoadingState.UNLOADED) {
            _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
        }
        else {
            _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }        
    }
    
    /**
     * While the player is hidden, the open button appears only if a state other than UNLOADED is
     * reported, since there is nothing to open otherwise.
     */
    private void _updatePlayerButton() {
        if (_playerVisible) {
            _actionBarPlayerOpenButton.setVisibility(View.GONE);
            _actionBarPlayerCloseButton.setVisibility(View.VISIBLE);
        }
        else {
            _actionBarPlayerOpenButton.setVisibility(_playerManager.getLoadingState() == LoadingState.UNLOADED ? View.GONE : View.VISIBLE);
            _actionBarPlayerCloseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Called after the drawer has already moved, so unlike _openPlayer it does not touch the
     * drawer again.
     */
    private void _onPlayerOpened() {
        _playerVisible = true;
        _updatePlayerButton();
        _onPlayerVisibilityChange();
    }
    
    private void _onPlayerClosed() {
        _playerVisible = false;
        _updatePlayerButton();
        _onPlayerVisibilityChange();
    }
    
    /**
     * Performs all the required tasks after the player visibility changes
     * (opened / closed)
     */
    protected void _onPlayerVisibilityChange() {
        // Tells the player fragment whether it is currently shown to the user.
        if (_playerFragment != null) {
            _playerFragment.setUserVisibleHint(_playerVisible);            
        }
        
        // Update the analytics tracking
        updateAnalyticsTracking();
    }
    
    /**
     * Example: a LOADING event shows the open button, unlocks the drawer, then opens the player.
     * Any other state only refreshes the button and lock.
     */
    public void onEventMainThread(PlayerLoadingChangeEvent event) {
        // Update player button
        _updatePlayerButton();
        
        // Update lock state
        _updatePlayerLockState();
        
        // Automatically expand the player when an episode is loading
        if (event.getState() == LoadingState.LOADING) {
            _openPlayer();
        }        
    }
    
    /**
     * Replaces the title with the title of the show that was just updated.
     */
    public void onEventMainThread(ShowUpdateSuccessEvent event) {
        _actionBarTitle.setText(event.getShow().getTitle());
    }
    
    /**
     * Listener fired when the player close button is clicked
     */
    private class PlayerCloseButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            _closePlayer();
        }
    }
    
    /**
     * Listener fired when the player open button is clicked
     */
    private class PlayerOpenButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            _openPlayer();
        }
    }
    
    /**
     * Drawer layout change listener
     */
    private class DrawerChangeListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(View drawer, float slideOffset) {
            // Nothing to do here
        }

        @Override
        public void onDrawerOpened(View drawer) {
            _onPlayerOpened();
        }

        @Override
        public void onDrawerClosed(View drawer) {
            _onPlayerClosed();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // Nothing to do here
        }
    }
    
    /**
     * Drawer async sync state
     */
    private class DeferredDrawerSyncState implements Runnable {
        @Override
        public void run() {
            // Sets _playerVisible from the drawer's real open state rather than from the flag kept
            // before the activity stopped.
            if (_drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                _onPlayerOpened();
            }
            else {
                _onPlayerClosed();
            }
        }
    }
}
