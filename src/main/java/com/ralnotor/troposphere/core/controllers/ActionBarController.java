/*
 * Builds the options menu from the configured buttons, keeps each item's title and visibility in
 * step with actions and page changes, and adds an optional search field. init registers the
 * controller on the activity and invalidates the menu, after which createOptionsMenu creates the
 * items and records them by name. handleAction and handleJump then change the shown and badges
 * state and call update, which changes only items already created. The search item's expand and
 * collapse listeners attach and detach one container on the main frame around the provider's
 * startSearch and endSearch.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.HashMap;
import java.util.HashSet;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * The activity's action bar. Each of the config's buttons is a text item whose tap handles its url
 * as a tapped link; a hidden one shows after show_button names it, until another page is shown.
 * While the search_provider type is registered, a search item hosts that provider.
 */
@TroposphereController
public class ActionBarController extends Controller {

    /**
     * Each element is an object read for name, title, url and the optional hidden flag; its name
     * is the key in every map below.
     */
    @ConfigArray(path = "buttons")
    private JSONArray buttons;

    @ConfigString(path = "search_provider", isOptional = true, nullIfMissing = true)
    private String searchProvider;

    @ConfigString(path = "lang.label.search", isOptional = true)
    private String searchLabel;

    /**
     * Menu items by button name, filled by createOptionsMenu; until then update finds nothing and
     * changes no item.
     */
    private final HashMap<String, MenuItem> items = new HashMap<String, MenuItem>();
    /** The hidden buttons show_button has shown since the last page. */
    private final HashSet<String> shown = new HashSet<String>();
    /**
     * Badge text by button name; handleJump never clears it, so a badge lasts across pages until
     * set_badge changes it.
     */
    private final HashMap<String, String> badges = new HashMap<String, String>();
    /**
     * Stays null when no provider is available, which handleJump checks before collapsing.
     */
    private MenuItem searchItem;

    public ActionBarController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() {
        // Registered first, then the options menu is invalidated so Android builds it again.
        getActivity().actionBar = this;
        getActivity().invalidateOptionsMenu();
    }

    /** Fills the activity's options menu. */
    public boolean createOptionsMenu(Menu menu) {
        // Each item is recorded before update runs, because update only changes items it finds in
        // items; two buttons with the same name leave the later one's item in the map.
        for (final JSONObject button : buttons.toJSONList()) {
            MenuItem item = menu.add(button.getString("title"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(tapped -> {
                // The url is resolved against Config.getURL() at tap time, so a relative address
                // works.
                processUrl(Utils.realUrl(button.getString("url"), Config.getURL()));
                return true;
            });
            items.put(button.getString("name"), item);
            update(button);
        }
        // searchProvider is null when the config omits it; when getProvider also returns null, no
        // search item is added.
        SearchManager.SearchProvider provider = searchProvider == null ? null : SearchManager.getInstance().getProvider(searchProvider);
        if (provider != null) {
            addSearchItem(menu, provider);
        }
        return true;
    }

    private void addSearchItem(Menu menu, final SearchManager.SearchProvider provider) {
        final EditText field = new EditText(getActivity().getSupportActionBar().getThemedContext());
        field.setSingleLine();
        field.setImeOptions(provider.getImeOptions());
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit sends the whole current text to the provider.
                provider.textChanged(s.toString());
            }
        });
        // Any editor action, such as the keyboard's search key, runs the search on the current
        // text and consumes the event.
        field.setOnEditorActionListener((view, actionId, event) -> {
            provider.search(field.getText().toString());
            return true;
        });
        // One container serves every expansion; collapse removes it from its parent so the next
        // expand can add it again, as a view cannot have two parents.
        final FrameLayout container = new FrameLayout(getActivity());
        searchItem = menu.add(searchLabel).setActionView(field);
        // COLLAPSE_ACTION_VIEW keeps the item collapsed until tapped, then expands it into the
        // field and fires the listener below.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ((ViewGroup) getActivity().findViewById(R.id.main_frame)).addView(container);
                provider.startSearch(container, null, field);
                field.requestFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                provider.endSearch();
                LayoutManager.clearParentView(container);
                return true;
            }
        });
    }

    /** Shows the button's title and badge, when its item exists. */
    private void update(JSONObject button) {
        String name = button.getString("name");
        MenuItem item = items.get(name);
        if (item != null) {
            String badge = badges.get(name);
            // A badge "3" on a button titled "Inbox" gives "Inbox 3"; a null or empty badge leaves
            // the plain title.
            item.setTitle(TextUtils.isEmpty(badge) ? button.getString("title") : button.getString("title") + " " + badge);
            // Visible when the button is not flagged hidden, or when show_button has put its name
            // in shown.
            item.setVisible(!button.optBoolean("hidden") || shown.contains(name));
        }
    }

    /** A new page hides the shown buttons again and closes the search. */
    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);
        for (JSONObject button : buttons.toJSONList()) {
            // remove returns true only for names that were shown, so only those items are updated
            // back to hidden.
            if (shown.remove(button.getString("name"))) {
                update(button);
            }
        }
        // Collapsing fires onMenuItemActionCollapse, which ends the search and detaches its
        // container.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        return false;
    }

    /** show_button {name} and set_badge {name, text}; an unknown action or name answers NOT_FOUND. */
    @Override
    public void handleAction(String action, JSONObject params, Object sessionTag, NavigationManager.ActionRequestListener listener) {
        JSONObject button = null;
        for (JSONObject each : buttons.toJSONList()) {
            // Keeps the last button whose name matches; with no match button stays null and the
            // action answers NOT_FOUND.
            button = each.getString("name").equals(params.optString("name")) ? each : button;
        }
        // A known button with an unknown action also falls through to NOT_FOUND and changes
        // nothing.
        if (button != null && action.equals("show_button")) {
            shown.add(button.getString("name"));
        } else if (button != null && action.equals("set_badge")) {
            badges.put(button.getString("name"), params.optString("text"));
        } else {
            CacheResponse.NOT_FOUND.notifyListener(listener);
            return;
        }
        update(button);
        CacheResponse.OK.notifyListener(listener);
    }
}
