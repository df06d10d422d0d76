/*
 * Shows HTML and plain-text responses in a web view wrapped in a loading indicator. Each jump
 * first saves the scroll position of the previous page into that page's state map, then, for a
 * supported content type, takes the new response's state, restores the scroll saved there, shows
 * the indicator and loads the data. Other content types are left unhandled, so handleJump returns
 * false for them.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.HashMap;

import org.telvono.JSONObject;

@TroposphereController
public class HtmlController extends BaseController<FrameLoadingIndicator> {
    private HtmlView htmlView;
    private HashMap<String, Object> state;

    public HtmlController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void createView() {
        view = inflate(R.layout.simple_html);
        htmlView = (HtmlView) view.findViewById(R.id.html);
    }

    @Override
    public boolean handleJump(CacheResponse jumpResponse) {
        // Stays false for error responses and for unsupported content types.
        boolean handled = false;
        super.handleJump(jumpResponse);
        if (!isErrorResponse(jumpResponse)) {
            // Must run before state is replaced below, since it writes the scroll position into
            // the previous page's state.
            savePosition();
            String contentType = jumpResponse.getContentType();
            // The pattern must match the whole lowercased type; parameters such as a charset are
            // left out first.
            if (contentType.toLowerCase().split(";")[0].trim().matches("((text/html)|(text/plain)|(application/xhtml[+]xml)|(application/xhtml))")) {
                state = jumpResponse.state;
                checkView();
                // The scroll position is restored from "html.scroll" in the response state, where
                // savePosition stored it on an earlier visit.
                Integer scroll = (Integer) Utils.getFromMap("html.scroll", state);
                if (scroll != null) {
                    htmlView.setScrollToRestore(scroll);
                }
                view.showIndicator();

                String html = new String(jumpResponse.getData());
                loadData(jumpResponse.getLocation(), htmlView, html);
                manager.getLayoutManager().setMainView(view);

                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // The web view is destroyed here, so the next jump inflates a new view.
        destroyView(view);
        view = null;
        htmlView = null;
    }

    private void savePosition() {
        // Writes the web view's vertical scroll offset to "scroll" under "html" in the state map,
        // creating that object if needed, and then drops the map so the position is saved only
        // once per page.
        if (state != null) {
            HtmlView html = htmlView;
            if (html != null) {
                JSONObject htmlState = (JSONObject) state.get("html");
                if (htmlState == null) {
                    htmlState = new JSONObject();
                    state.put("html", htmlState);
                }
                htmlState.put("scroll", html.getScrollY());
            }
            state = null;
        }
    }
}
