/*
 * Boots the app asynchronously: onCreate sets a NavigationManager as the default back handler and
 * asks WebCache for the config, and the config, drawer and first page are set up only when that
 * answer arrives. Until then navigation has not started and actionBar and drawerToggle stay null,
 * so the menu callbacks check for null. Lifecycle callbacks turn into notifications and two flags,
 * started and foreground. Other code plugs in through per-code registries for hardware keys and
 * activity results and through replaceable back handlers.
 */
package com.ralnotor.troposphere;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.ActionBarController;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.HardwareKeyListener;
import com.ralnotor.troposphere.models.DrawerMenu;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.telvono.JSONObject;

/**
 * The app's one activity. It loads the config JSON from Defines.INITIAL_URL (or from the system
 * property troposphere.initial_url when set), then NavigationManager creates the controllers and
 * opens the first page. It posts the app.* lifecycle notifications and routes back, hardware keys
 * and activity results to the handlers registered for them.
 */
public class TroposphereActivity extends AppCompatActivity {
    /** Posts to the main thread. */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /** The running activity; getActivity() returns the same. */
    public static TroposphereActivity context;
    /** The drawer's toggle, once a drawer menu is built. */
    public ActionBarDrawerToggle drawerToggle;
    /** The controller that fills the options menu, once it is created. */
    public ActionBarController actionBar;

    private NavigationManager navigationManager;
    private BackHandler backHandler;
    private BackHandler modalBackHandler;
    /**
     * One listener per key code; registering again for the same code replaces the previous
     * listener.
     */
    private final SparseArray<HardwareKeyListener> keyListeners = new SparseArray<HardwareKeyListener>();
    /**
     * One handler per request code; a handler stays registered after it has run, until
     * clearResultHandler removes it.
     */
    private final SparseArray<ActivityResultHandler> resultHandlers = new SparseArray<ActivityResultHandler>();
    private boolean started;
    private boolean foreground;
    private boolean prestitialAllowed = true;
    /**
     * The last orientation seen, so a configuration change that keeps the orientation posts
     * nothing.
     */
    private int orientation;

    public static TroposphereActivity getActivity() {
        return context;
    }

    public NavigationManager getNavigationManager() {
        return navigationManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so getActivity() returns this activity to everything that runs from here on.
        context = this;
        setContentView(R.layout.activity_troposphere);
        // Seeds the value that onConfigurationChanged compares against.
        orientation = getResources().getConfiguration().orientation;
        navigationManager = new NavigationManager(this);
        // The navigation manager takes back presses until setBackHandler installs another handler.
        backHandler = navigationManager;
        // A system property set for the process overrides the built-in start URL, and the same url
        // is passed to Config.setConfig as the config's source.
        final String url = System.getProperty("troposphere.initial_url", Defines.INITIAL_URL);
        // Both callbacks of this adapter run on the main thread, because CacheRequest.deliver
        // posts them there.
        WebCache.getInstance().get(new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                // This has to come first: createDrawerMenu reads basement_menu from this config.
                Config.setConfig(response.getResources(), url);
                createDrawerMenu();
                navigationManager.start();
                // Posted only after navigation has started, and never when the config fails to
                // load.
                NotificationCenter.postNotification("app.launch");
            }

            @Override
            public void requestFailed(CacheResponse response) {
                // On failure navigation never starts; the error handler shows the failed response
                // instead.
                navigationManager.getErrorHandler().showError(response);
            }
        }));
    }

    /**
     * Builds the drawer from the config's basement_menu, when it has one: the toggle in the action
     * bar opens it, and the menu answers its items' taps and the basementmenu actions.
     */
    private void createDrawerMenu() {
        JSONObject menu = Config.getJSONObject("basement_menu");
        // Without a basement_menu block the drawer is left as the layout has it and drawerToggle
        // stays null, so onOptionsItemSelected falls through to the superclass.
        if (menu == null) {
            return;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigation = navigationManager.getLayoutManager().getNavigationView();
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        // The toggle has to listen to the drawer so its icon follows opening and closing;
        // syncState then matches the icon to the drawer's current state.
        drawer.addDrawerListener(drawerToggle);
        // Unlocked, the drawer can also be opened by a swipe as well as by the toggle.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // Shows the home button that the toggle turns into the drawer icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();
        navigation.setNavigationItemSelectedListener(new DrawerMenu(menu, navigationManager, drawer, navigation));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the config has arrived actionBar is null, and returning false shows no options
        // menu.
        return actionBar != null && actionBar.createOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes a tap on the home button to open or close the drawer; any item it
        // does not take goes to the superclass, and so does every item when no drawer exists.
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first onStart belongs to the launch itself, so only later starts post
        // launch_from_background.
        if (started) {
            NotificationCenter.postNotification("app.launch_from_background");
        }
        started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isFinishing tells the activity being finished apart from it only being hidden, for
        // example by the home button.
        NotificationCenter.postNotification(isFinishing() ? "app.exit" : "app.exit_to_background");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change of orientation posts; other configuration changes are ignored.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            NotificationCenter.postNotification("app.orientation_changed");
        }
    }

    /** The modal back handler takes back while a modal is shown, the back handler otherwise. */
    @Override
    public void onBackPressed() {
        // A modal back handler alone is not enough, because the layout must also report modal
        // mode, so a handler left over after its modal closes does not take the press.
        if (modalBackHandler != null && navigationManager.getLayoutManager().isModalMode()) {
            modalBackHandler.backPressed();
        } else {
            backHandler.backPressed();
        }
    }

    public void setBackHandler(BackHandler handler) {
        // onBackPressed calls the handler without a null check, so a non-null handler is expected
        // here.
        backHandler = handler;
    }

    /** The back handler while the current modal is shown; cleared when it closes. */
    public void setModalBackHandler(BackHandler handler) {
        modalBackHandler = handler;
    }

    public void registerHardwareKeyListener(int keyCode, HardwareKeyListener listener) {
        keyListeners.put(keyCode, listener);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        HardwareKeyListener listener = keyListeners.get(keyCode);
        // Keys without a listener keep their default behaviour through the superclass.
        if (listener == null) {
            return super.onKeyUp(keyCode, event);
        }
        listener.onHardwareKey(keyCode);
        // Returning true marks the key as handled.
        return true;
    }

    public void addActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        resultHandlers.put(requestCode, handler);
    }

    public void clearResultHandler(int requestCode) {
        resultHandlers.remove(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultHandler handler = resultHandlers.get(requestCode);
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** True between onResume and onPause. */
    public boolean isForeground() {
        return foreground;
    }

    /** False keeps an interstitial from showing when the app returns from what it opens now. */
    public void setPrestitialAllowed(boolean allowed) {
        prestitialAllowed = allowed;
    }
}
