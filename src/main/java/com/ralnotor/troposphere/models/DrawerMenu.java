package com.ralnotor.troposphere.models;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.BackgroundUpdateView;
import com.ralnotor.troposphere.views.BadgeText;

import java.util.HashMap;
import java.util.TreeSet;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * Drawer menu.
 */
public class DrawerMenu implements 
	WebCache.AsyncRequestListener,
	NavigationView.OnNavigationItemSelectedListener,
	ActionHandler {
	
    /**
     * Tag of the icon cache requests, used to cancel them.
     */
	public static final String TAG = "DrawerMenu";

	private BadgeDrawerArrowDrawable badgeDrawable;
	private NavigationView navigationView;
	private final DrawerLayout drawerLayout;
	private BackgroundUpdateView backgroundUpdateView;
	private final NavigationManager navigationManager;
	private int iconCount;          // icon count, using for check is all icon images are cached.
	private HashMap<String, Drawable> icons;
	private JSONArray items;

	public DrawerMenu(JSONObject menuConfig,
					  NavigationManager navigationManager,
					  DrawerLayout drawerLayout,
					  NavigationView navigationView) {
		items = menuConfig.getJSONArray("items");

		icons = new HashMap<>();
		this.navigationManager = navigationManager;
		this.drawerLayout = drawerLayout;
		this.navigationView = navigationView;

		TroposphereActivity activity = navigationManager.activity;
		badgeDrawable = new BadgeDrawerArrowDrawable(activity);

		addBackgroundUpdateView(navigationView);

		// This binding makes buildDrawer run again on "app.color_scheme_updated", and that run
		// requests the images again.
		NotificationCenter.bind(this);
		navigationManager.addActionHandler("basementmenu", this);
		
		buildDrawer();
	}

	@NotificationMethod("app.color_scheme_updated")
	public void buildDrawer() {
		int color;
		ColorStateList colors;

		colors = getItemTextColor();
		navigationView.setItemTextColor(colors);
		navigationView.setItemIconTintList(colors);
		navigationView.setItemBackground(getItemBackground());
		color = Config.optColor("basement_menu.background_color", "#FFFFFF");
		navigationView.setBackgroundColor(color);

		getImages();
	}

	private void addBackgroundUpdateView(NavigationView navigationView) {
		JSONObject backgroundUpdate = (JSONObject) Config.opt("basement_menu.background_update");
		if (backgroundUpdate == null) return;

		int height;         // height of background update view
		View view;          // children of navigation view
		FrameLayout.LayoutParams layoutParams;
		
		height = Utils.dp2px(50);

		view = navigationView.findViewById(R.id.design_navigation_view);
		
		layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
		// The bottom margin equals the bar height so the bar does not cover the last menu items.
		layoutParams.bottomMargin = height;
		
		view.setLayoutParams(layoutParams);
		
		layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				height
		);
		
		layoutParams.gravity = Gravity.BOTTOM;
		backgroundUpdateView = new BackgroundUpdateView(navigationView.getContext());

		navigationView.addView(backgroundUpdateView, layoutParams);
	}

	private Drawable getItemBackground() {
		StateListDrawable background;
		int selection;
		int back;           // background color
	
		background = new StateListDrawable();
	
		back = Config.optColor("basement_menu.background_color", "#FFFFFF");
		selection = Config.optColor("basement_menu.item.background_color_selected", "#696969");
		
		// The order matters here too: the wildcard must be added last or it would hide the
		// selected color.
		background.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(selection));
		background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selection));
		background.addState(StateSet.WILD_CARD, new ColorDrawable(back));
	
		return background;
	}

	private ColorStateList getItemTextColor() {
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_checked},
				new int[]{android.R.attr.state_pressed},
				StateSet.WILD_CARD
		};
		int normal, selection;
		int[] colors;

		normal = Config.optColor("basement_menu.item.font.color", "#696969");

		selection = Config.optColor("basement_menu.item.font.color_selected", "#ffffff");

		// This array runs parallel to states: checked, pressed, then any other state.
		colors = new int[] {selection, selection, normal};

		return new ColorStateList(states, colors);
	}

	private void setSelectedItemId(int itemId) {
		navigationView.setCheckedItem(itemId);
	}

	/**
	 * start requests on item images in background.
	 */
	public void refresh() {
		getImages();
	}

	/**
	 * Requests the icon images of the menu items, then creates the icons.
	 */
	private void getImages() {
		TreeSet<String> urls;
		JSONObject item;
		int size;
		String url;

		urls = new TreeSet<>();
		size = items.size();
		
		for (int i = 0; i < size; i++) {
			item = items.getJSONObject(i);
			
			// get url image
			url = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
			// If it exists, add it to list.
			if (url != null) urls.add(url);
			// get url image selected
			url = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
			// add in list urls
			if (url != null) urls.add(url);
		}
		
		// With no icon URLs nothing will call back, so the menu must be built here.
		if (urls.isEmpty()) {
			createIcons();
			return;
		}

		// The TreeSet drops repeated URLs, so each image is requested once and the count matches
		// the number of callbacks.
		iconCount = urls.size();

		icons = new HashMap<>(iconCount);
		
		WebCache cache = WebCache.getInstance();
		
		for (String iconUrl : urls) {
			// get image
			CacheRequest request = new CacheRequest(iconUrl, this);
			// load image in background
			cache.get(request).setTag(TAG);
		}

	}

	@Override
	public void requestFinished(CacheResponse response) {
		// Each distinct URL counts once, and a failure counts too, so the menu is built even when
		// some icons do not load. For example, two items using icons a and b, with a also as a
		// selected icon, give a count of 2.
		if (--iconCount <= 0)
			createIcons();
	}

	@Override
	public void requestFailed(CacheResponse response) {
		if (--iconCount <= 0)
			createIcons();
	}

	@Override
	public void processResponse(CacheResponse response) {
		// get and save loaded image and save by it url
		icons.put(response.getURL(), Utils.getDrawable(response));
	}

	/**
	 * Create icons from item images, and set to item.
	 */
	private void createIcons() {
		JSONObject item, badge;
		Menu menu;
		BadgeText badgeText;
		MenuItem menuItem;
		View badgeView;         // view for draw badge text
		LayoutInflater inflater;
		String menuItemLabel;   // label of menu item
		SubMenu subMenu = null;
		StateListDrawable stateListDrawable;
		
		Drawable icon, selectedIcon;
		String url;
		int size;

		if (backgroundUpdateView != null) backgroundUpdateView.refreshView();
		size = items.size();
		menu = navigationView.getMenu();
		
		// The menu is rebuilt from scratch on every call, so clearing it here avoids duplicate
		// entries.
		menu.clear();

		inflater = LayoutInflater.from(navigationView.getContext());
		// get badge config
		badge = (JSONObject) Config.opt("basement_menu.badge");
			
		for (int i = 0; i < size; i++) {

			item = items.getJSONObject(i);
			
			// try get url
			url = Utils.getAlternativeResourceUrl(item.opt("jump_url"));
			// if url not exists is group of menu items
			if (url == null) {
				menuItemLabel = item.getString("label");
				subMenu = menu.addSubMenu(menuItemLabel);
				continue;
			}
			
			// get icon
			url = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
			icon = null;
			// if exists load icon in icon variable
			if (url != null) icon = icons.get(url);
			// load icon selected
			url = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
			// if exists
			if (url != null) {
				// get icon selected
				selectedIcon = icons.get(url);
				if (selectedIcon != null) {
					stateListDrawable = new StateListDrawable();

					// A StateListDrawable uses the first state that matches, so checked and
					// pressed must come before the wildcard. The wildcard falls back to the normal
					// icon, which may be null.
					stateListDrawable.addState(new int[]{android.R.attr.state_checked}, selectedIcon);
					stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedIcon);
					// any other state uses the normal icon
					stateListDrawable.addState(StateSet.WILD_CARD, icon);

					icon = stateListDrawable;
				}
			}

			// for create group if subMenu is exists
			if (subMenu == null) {
				menuItem = menu
					.add(
						1,    // group id
						i,
						Menu.NONE,    // order
						item.getString("label"))		// item label
					.setIcon(icon);
			}
			else {
			// add item in the group of menu depending on sub menu
				menuItem = subMenu
					.add(
						1,    // group id
						i,
						Menu.NONE,    // order
						item.getString("label"))		// item label
					.setIcon(icon);
			}
			
			// set custom action view
			badgeView = inflater.inflate(R.layout.drawer_item_badge, null);
			badgeText = badgeView.findViewById(R.id.badgeText);
			// set badge config
			badgeText.setBadgeConfig(badge);
			// set custom actionview
			menuItem.setActionView(badgeView);
			// set badgetext.
			updateBadge(i, item);
			// item is checkable
			menuItem.setCheckable(true);
		}

		// set all group items as checkable items.
		menu.setGroupCheckable(1, true, true);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		JSONObject item;
			
		drawerLayout.closeDrawers();
		// set item as selected item
		menuItem.setChecked(true);
		// get selected item data from items array.
		item = items.getJSONObject(menuItem.getItemId());
		// set item jump url as current jump url
		navigationManager.handleUrl(Utils.getAlternativeResourceUrl(item.get("jump_url")));
		// post selected item label.
		NotificationCenter.postNotification(
			"basement_menu.select_item",
			new Object[]{"item_label", item.getString("label")}
		);
		
		return true;
	}

	/**
	 * highlights the argument channel in the menu.
	 * @param message carries the channel name
	 */
	@NotificationMethod(messages = "history.channel_changed")
	public void onHistoryChannelChange(NotificationCenter.AppMessage message) {
		String channelName; // channel name to select
		int size;

		channelName = (String) message.extra.get("channel");

		size = items == null ? 0 : items.length();
		// loop by all items
		for (int i = 0; i < size; i++) {
			// if item[i] name is need name of channel select the item as current.
			if (items
				.getJSONObject(i)
				.optString("name")
				.equals(channelName)
			) {
				// Only the first item with a matching name is checked. If no name matches, the
				// current selection stays as it is.
				setSelectedItemId(i);
				break;
			}
		}
	}

	@Override
	public void handleAction(String action, JSONObject jsAction,
							 Object params, final NavigationManager.ActionRequestListener listener) {
		switch (action) {
			case "reload":
				// Pending icon requests are cancelled before the list and the icons are replaced.
				WebCache.getInstance().cancelAll(TAG);
				items = Config.getAsMap().searchJSONArray("basement_menu.items");
				icons.clear();
				// run in ui thread
				drawerLayout.post(() -> {
					getImages();
					// The listener is notified once the icon requests have started, not when the
					// menu has been rebuilt.
					CacheResponse.OK.notifyListener(listener);
				});
				break;

			case "set_badge":
				// run in ui thread
				drawerLayout.post(() -> {
					// get channel name
					String name = jsAction.getString("name");
					// get badge text
					String text = jsAction.optString("text", null);

					setBadge(name, text);
					CacheResponse.OK.notifyListener(listener);
				});
				break;

			default:
				// Unknown actions are answered with NOT_FOUND so the caller still gets a reply.
				CacheResponse.NOT_FOUND.notifyListener(listener);
				break;
		}
	}

	/**
	 * set text to current view badge text.
	 * the method run in ui thread.
	 * @param name name of the item
	 * @param text text to set
	 */
	private void setBadge(String name, String text) {
		int size;
		JSONObject item;

		size = items == null ? 0 : items.length();

		for (int i = 0; i < size; i++) {
			item = items.getJSONObject(i);
			if (item.optString("name").equals(name)) {
				// The text is stored on the item, so a later rebuild through createIcons shows it
				// again. When the menu has not been built yet, the text is only stored.
				item.put("badge", text);
				// if badge menu not contains items - stop method
				if (navigationView.getMenu().size() == 0) return;
				
				updateBadge(i, item);
				break;
			}
		}
	}

	/**
	 * Set text view on the view action view of item in menu at the position $position.
	 * @param position of menu item
	 * @param item menu item data
	 */
	private void updateBadge(int position, JSONObject item) {
		BadgeText badgeText;
		ActionBarDrawerToggle drawerToggle;
		String badge;            // badge text

		// get badge text view from menu item action view
		badgeText = navigationView
			.getMenu()
			.findItem(position)
			.getActionView()
			.findViewById(R.id.badgeText);
		badge = item.optString("badge", null);
		badgeText.setBadge(badge);
		// set badge data on current drawer toggle;
		drawerToggle = navigationManager.activity.drawerToggle;
		if (drawerToggle != null) {
			drawerToggle.setDrawerArrowDrawable(badgeDrawable);
			badgeDrawable.setText(badge);
		}
	}

	@Override
	public void onCancel() { }

}
