/*
 * Fills the navigation drawer header with a title and login and logout text buttons, each of which
 * carries its target URL as a view tag. On login-state notifications, and after resources
 * download, onHaymarketLoginChange reads the Environment to show the user's email and the one
 * button that fits. A click hands the tagged URL to the navigation manager.
 */
package com.ralnotor.troposphere.core.controllers;

import com.google.android.material.navigation.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

@TroposphereController
public class HaymarketHeaderViewController extends BrandHeaderViewController implements
        View.OnClickListener{
    private TextView loginButton;
    private TextView logoutButton;
    private TextView titleView;
    public HaymarketHeaderViewController(NavigationManager navManager) {
        super(navManager);
    }

    @Override
    protected void createView() {
        // When the layout has no NavigationView, no view is created, and onHaymarketLoginChange
        // skips all of its work because view stays null.
        NavigationView navigationView = manager.getLayoutManager().getNavigationView();
        if(navigationView != null) {
            view = navigationView.inflateHeaderView(R.layout.haymarket_basement_menu_header_view);
            titleView = (TextView)view.findViewById(R.id.title);
            loginButton = (TextView)view.findViewById(R.id.login);
            loginButton.setOnClickListener(this);
            loginButton.setText(Config.getString(getAddress("lang.label.login")));
            logoutButton = (TextView)view.findViewById(R.id.logout);
            logoutButton.setText(Config.getString(getAddress("lang.label.logout")));
            logoutButton.setOnClickListener(this);
        }
    }

    @Override
    protected void init() throws Exception {
        super.init();
        NotificationCenter.bind(this);
    }

    @NotificationMethod(messages={"haymarket.login", "haymarket.registration", "haymarket.logout",
            "haymarket.user_data_updated"})
    public void onHaymarketLoginChange() {
        if(view != null) {
            Environment env = Environment.getInstance();
            String loginUrl = env.optString("login_url", null);
            loginButton.setTag(loginUrl);
            // The logout target is the login URL with a "#Logout" fragment. When there is no login
            // URL, both tags are null and neither button is shown.
            logoutButton.setTag(loginUrl == null ? null : loginUrl + "#Logout");
            boolean isLoggedIn = env.optBoolean("is_logged_in");
            // A signed-in user sees their email and only the logout button; a signed-out user sees
            // an empty title and only the login button.
            if (isLoggedIn) {
                titleView.setText(env.optString("user_email"));
                loginButton.setVisibility(View.GONE);
                logoutButton.setVisibility(loginUrl != null ? View.VISIBLE : View.GONE);
            } else {
                titleView.setText("");
                loginButton.setVisibility(loginUrl != null ? View.VISIBLE : View.GONE);
                logoutButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        onHaymarketLoginChange();
    }

    @Override
    public void onClick(View v) {
        // A button whose tag is null, because no login URL is set, ignores the click.
        String url = (String)v.getTag();
        if(url != null) {
            manager.handleUrl(url);
        }
    }
}
