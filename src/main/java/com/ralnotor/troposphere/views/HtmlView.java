/*
 * Wraps WebView with JavaScript enabled and a WebViewClient that never lets the WebView follow a
 * link itself. Loading status flows through an IndicatorContainer, found either through
 * setIndicator or, with setHasIndicator(true), by walking up the parents; callers show the spinner
 * and onPageFinished hides it. The controller comes from the Context or from setController, and
 * must be set before any link reaches processUrl. The setters return this so they can be chained.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.troposphere.core.Controller;

/**
 * The web view of every screen. Tapped links go to the jump target, if it takes them, else to the
 * controller's processUrl. When a page has loaded, the indicator is hidden, the scroll to restore
 * is applied and the render listener is told.
 */
public class HtmlView extends WebView {

    /** Takes over links tapped in the view; true when it took the link. */
    public interface JumpTarget {
        boolean jumpToUrl(String url);
    }

    public interface RenderListener {
        void renderCompleted();
    }

    private Controller controller;
    private JumpTarget jumpTarget;
    private RenderListener renderListener;
    private IndicatorContainer indicator;
    /**
     * Only matters while no explicit indicator is set.
     */
    private boolean hasIndicator;
    private boolean scrollEnabled = true;
    /**
     * Zero means no pending restore; a positive offset is applied once, on the next
     * onPageFinished.
     */
    private int scrollToRestore;

    public HtmlView(Context context) {
        super(context);
        init(context);
    }

    public HtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        // Views built by a controller have it as their Context.
        if (context instanceof Controller) {
            controller = (Controller) context;
        }
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (jumpTarget == null || !jumpTarget.jumpToUrl(url)) {
                    controller.processUrl(url);
                }
                // Returning true means the WebView never loads the URL itself, whichever handler
                // took it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideIndicator();
                // The offset is cleared once it is used, so only the next finished load scrolls.
                if (scrollToRestore > 0) {
                    scrollTo(0, scrollToRestore);
                    scrollToRestore = 0;
                }
                if (renderListener != null) {
                    renderListener.renderCompleted();
                }
            }
        });
    }

    public HtmlView setController(Controller controller) {
        this.controller = controller;
        return this;
    }

    public HtmlView setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        setVerticalScrollBarEnabled(enabled);
        setHorizontalScrollBarEnabled(enabled);
        return this;
    }

    /** With an indicator, the nearest IndicatorContainer around this view is shown while loading. */
    public HtmlView setHasIndicator(boolean hasIndicator) {
        this.hasIndicator = hasIndicator;
        return this;
    }

    /** The container whose indicator this view shows and hides, whatever setHasIndicator says. */
    public void setIndicator(IndicatorContainer indicator) {
        this.indicator = indicator;
    }

    public HtmlView showIndicator() {
        IndicatorContainer container = getIndicator();
        if (container != null) {
            container.showIndicator();
        }
        return this;
    }

    public HtmlView hideIndicator() {
        IndicatorContainer container = getIndicator();
        if (container != null) {
            container.hideIndicator();
        }
        return this;
    }

    private IndicatorContainer getIndicator() {
        // The search runs on every call rather than being cached, so it finds whichever container
        // wraps the view at that time; a view that is not yet attached finds none.
        if (indicator == null && hasIndicator) {
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof IndicatorContainer) {
                    return (IndicatorContainer) parent;
                }
            }
        }
        // When no container is found, or hasIndicator is false, this is the explicit indicator,
        // possibly null, which both callers check.
        return indicator;
    }

    /** The vertical offset to scroll to once the next page has loaded; 0 restores nothing. */
    public void setScrollToRestore(int scroll) {
        scrollToRestore = scroll;
    }

    public void setJumpTarget(JumpTarget jumpTarget) {
        this.jumpTarget = jumpTarget;
    }

    public void setRenderListener(RenderListener renderListener) {
        this.renderListener = renderListener;
    }

    /** Adds the ad slot to the page; position (top or bottom) is where an ad service would place it. */
    public void addAd(AdContainer ad, String position) {
        addView(ad);
    }

    public void setLayerType(int layerType) {
        // A null Paint means the layer uses no custom paint.
        setLayerType(layerType, null);
    }

    public void loadDataWithBaseUrl(String baseUrl, String html) {
        // The HTML is passed as UTF-8 text/html with no history URL; relative links resolve
        // against baseUrl.
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    /** True while nothing is loaded, or the blank page that clearView leaves. */
    public boolean isBlank() {
        // getUrl is null until the first load, so a fresh view counts as blank.
        return getUrl() == null || getUrl().equals("about:blank");
    }

    public void disableZoom() {
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
    }

    /** A view that may not scroll drops drags, so taps still reach the page. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With scrolling off, move events are consumed here and never reach the WebView, so it
        // cannot scroll; && binds before ||, so every other event, and every event while scrolling
        // is on, goes to super.
        return !scrollEnabled && event.getAction() == MotionEvent.ACTION_MOVE || super.onTouchEvent(event);
    }
}
