/*
 * Base activity that adds the options menu for login, logout, data refresh and help, and keeps
 * that menu in step with the user's state. It fetches the user and data managers in onCreate. It
 * registers itself with the default EventBus only between onStart and onStop, so the
 * onEventMainThread handlers here and in subclasses receive events only while the activity is
 * started. Sign-in, sign-out and application update events invalidate the menu, which makes
 * onPrepareOptionsMenu recompute which items are visible from the managers.
 */
package com.telmezo.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_33289.R;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.lib.async.AsyncCallbackBase;
import com.telmezo.lib.async.AsyncCallbackMainThread;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

public abstract class MenuActivity extends BaseActivity {

    /**
     * Private members
     */
    private UserManager _userManager;
    private DataManager _dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get service managers
        _userManager = Managers.getManager(UserManager.class);
        _dataManager = Managers.getManager(DataManager.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering `this` also covers subclass handlers; the unregister in onStop must stay
        // paired with this call.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.layout.menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Login item
        MenuItem loginItem = menu.findItem(R.id.menu_login);
        // Login and logout are opposites, so exactly one of them is shown.
        loginItem.setVisible(!_userManager.isUserLogged());

        // Logout item
        MenuItem logoutItem = menu.findItem(R.id.menu_logout);
        logoutItem.setVisible(_userManager.isUserLogged());

        // Refresh item
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // Shown only to a logged-in user whose id equals the show author's id. The null check on
        // the author runs before getUserId is called, and && stops at the first false term.
        refreshItem.setVisible(_userManager.isUserLogged() && _dataManager.getShow().getAuthor() != null && _userManager.getUser().getUserId() == _dataManager.getShow().getAuthor().getUserId());

        // Help item
        MenuItem helpItem = menu.findItem(R.id.menu_help);
        // Help appears only when the app has a help email to write to.
        helpItem.setVisible(_dataManager.getApp().getHelpEmail() != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle click on the menu items
        if (item.getItemId() == R.id.menu_login) {
            _onMenuItemLoginClick();
        } else if (item.getItemId() == R.id.menu_logout) {
            _onMenuItemLogoutClick();
        } else if (item.getItemId() == R.id.menu_help) {
            _onMenuItemHelpClick();
        } else if (item.getItemId() == R.id.menu_refresh) {
            _onMenuItemRefreshClick();
        } else {
            // Delegate to super
            return super.onOptionsItemSelected(item);
        }

        // Handled items return true; unknown ids are passed to the superclass.
        return true;
    }

    // --------------------------- Click event handlers

    protected void _onMenuItemLoginClick() {
        // Start activity
        startActivity(new Intent(this, LoginActivity.class));
    }

    protected void _onMenuItemLogoutClick() {
        Managers.getManager(UserManager.class).logout();
    }

    protected void _onMenuItemHelpClick() {
        CustomAppSupportManager supportManager = Managers.getManager(CustomAppSupportManager.class);

        // Create the support email intent
        supportManager.createSupportEmailIntent(new AsyncCallbackMainThread<Intent, String>(new AsyncCallbackBase<Intent, String>() {
            @Override
            public void onSuccess(Intent intent) {
                // Start activity
                startActivity(Intent.createChooser(intent, getString(R.string.support_title)));
            }

            @Override
            public void onFailure(String e) {
                // A failure message is shown as a notification.
                NotificationsHelper.showNotification(getApplicationContext(), e);
            }
        }));
    }

    protected void _onMenuItemRefreshClick() {
        // The true flag is used only for this explicit user refresh, while onStart in MainActivity
        // syncs with false.
        Managers.getManager(DataManager.class).syncData(true);
    }

    // -------------------------------------------------------------------------

    public void onEventMainThread(UserSignInSuccessEvent event) {
        // Refresh the menu items
        supportInvalidateOptionsMenu();
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu rerun, so the login, logout and refresh
     * items change with the signed-in state.
     */
    public void onEventMainThread(UserSignOutEvent event) {
        // Refresh the menu items
        supportInvalidateOptionsMenu();
    }

    /**
     * An application update can change the help email, so the menu is rebuilt.
     */
    public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
        // Refresh the menu items
        supportInvalidateOptionsMenu();
    }
}
