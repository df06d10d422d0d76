/*
 * Stacks three screens in one white frame: the form web view, a vertical column holding the
 * provider navbar over the provider list, and the credit type web view. show makes exactly one of
 * them visible and records which sub-view is up, and canGoBack and goBack use that record. Every
 * web view gets the controller directly, so links in any of them go to its processUrl.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.core.controllers.MyCmeBankController;
import com.ralnotor.troposphere.utils.Utils;

/**
 * The certificate upload form and its two sub-views: the provider list under its own navbar, and
 * the credit types. One shows at a time; goBack returns from a sub-view to the form.
 */
public class MyCmeBankView extends FrameLayout {
    private final MyCmeBankController controller;
    private final HtmlView formHtml;
    private final HtmlView providerNavbar;
    private final HtmlView providerHtml;
    private final HtmlView creditTypeHtml;
    private final LinearLayout providerView;
    private View subView;

    public MyCmeBankView(Context context, MyCmeBankController controller) {
        super(context);
        this.controller = controller;
        setBackgroundColor(Color.WHITE);
        formHtml = addHtml(this);
        providerView = new LinearLayout(context);
        providerView.setOrientation(LinearLayout.VERTICAL);
        addView(providerView);
        providerNavbar = addHtml(providerView);
        // The navbar has a fixed 44dp height and cannot scroll, so drags do not move it while taps
        // still work.
        providerNavbar.setScrollEnabled(false);
        providerNavbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(44)));
        providerHtml = addHtml(providerView);
        // Height 0 with weight 1 lets the provider list fill the column below the navbar.
        providerHtml.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        creditTypeHtml = addHtml(this);
        // The view starts on the form, with no sub-view recorded.
        show(null);
    }

    private HtmlView addHtml(ViewGroup parent) {
        HtmlView html = new HtmlView(getContext());
        html.setController(controller);
        parent.addView(html);
        return html;
    }

    public HtmlView getFormHtml() {
        return formHtml;
    }

    public HtmlView getProviderNavbar() {
        return providerNavbar;
    }

    public HtmlView getProviderHtml() {
        return providerHtml;
    }

    public HtmlView getCreditTypeHtml() {
        return creditTypeHtml;
    }

    public void showCreditTypeView() {
        show(creditTypeHtml);
    }

    public void showProviderView() {
        show(providerView);
    }

    /** True while a sub-view shows. */
    public boolean canGoBack() {
        return subView != null;
    }

    public void goBack() {
        show(null);
    }

    private void show(View sub) {
        subView = sub;
        // A null sub shows the form; otherwise only the view passed in shows, and the callers pass
        // only providerView or creditTypeHtml.
        formHtml.setVisibility(sub == null ? VISIBLE : GONE);
        providerView.setVisibility(sub == providerView ? VISIBLE : GONE);
        creditTypeHtml.setVisibility(sub == creditTypeHtml ? VISIBLE : GONE);
    }
}
