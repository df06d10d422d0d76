/*
 * Builds the query form as plain views inside an IndicatorContainer whose spinner shows from
 * construction. The selection lives in the selected set: processUrl seeds it from the URL, taps
 * toggle it, and every change rebuilds the criteria list and passes the set to model.query.
 * Nothing is listed until setQueryModel has posted the model, and resourcesDownloaded adds the
 * images. Each entry point ends in showCriteria, which redraws from the current state, so these
 * calls may arrive in any order.
 */
package com.ralnotor.troposphere.views;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.controllers.IddxQueryController;
import com.ralnotor.troposphere.models.IddxQueryModel;
import com.ralnotor.troposphere.utils.Utils;

import java.util.LinkedHashSet;

import org.telvono.JSONObject;

/**
 * The differential-diagnosis query form: a title bar, the criteria grouped by category (tapping
 * one selects or deselects it) and the diseases matching the selection (tapping one opens it).
 * The URL gives the title ("title") and the criteria selected at first ("criteria", ids joined
 * by commas). The panes stand side by side on tablets.
 */
public class IddxQueryView {
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private final IddxQueryController controller;
    private final IndicatorContainer view;
    private final TextView titleBar;
    private final LinearLayout panes;
    private final LinearLayout criteriaList;
    private final ListView results;
    /**
     * Keeps the ids unique and in the order they were selected; this set is what model.query
     * receives.
     */
    private final LinkedHashSet<Integer> selected = new LinkedHashSet<Integer>();
    private String title;
    private JSONObject criteriaNames;
    private IddxQueryModel model;
    private Drawable selectedIcon;
    private boolean resourcesLoaded;

    public IddxQueryView(final IddxQueryController controller) {
        this.controller = controller;
        view = new IndicatorContainer(controller);
        view.setBackgroundColor(Color.WHITE);
        LinearLayout column = new LinearLayout(controller);
        column.setOrientation(LinearLayout.VERTICAL);
        titleBar = new TextView(controller);
        titleBar.setTypeface(Typeface.DEFAULT_BOLD);
        titleBar.setTextSize(18);
        int padding = Utils.dp2px(12);
        titleBar.setPadding(padding, padding, padding, padding);
        column.addView(titleBar);
        panes = new LinearLayout(controller);
        // On tablets the two panes sit side by side; elsewhere the results stack under the
        // criteria. Both panes get MATCH_PARENT with weight 1, which splits the space evenly.
        panes.setOrientation(Utils.isTablet() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        ScrollView criteriaPane = new ScrollView(controller);
        criteriaList = new LinearLayout(controller);
        criteriaList.setOrientation(LinearLayout.VERTICAL);
        criteriaPane.addView(criteriaList);
        panes.addView(criteriaPane, new LinearLayout.LayoutParams(MATCH, MATCH, 1));
        results = new ListView(controller);
        results.setBackgroundColor(0xfff4f8fc);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The row id from the model's adapter is taken as the disease id.
                controller.jumpToDisease((int) id);
            }
        });
        panes.addView(results, new LinearLayout.LayoutParams(MATCH, MATCH, 1));
        column.addView(panes, new LinearLayout.LayoutParams(MATCH, 0, 1));
        view.addView(column);
        view.showIndicator();
    }

    public IndicatorContainer getView() {
        return view;
    }

    public void processUrl(String url) {
        title = Utils.decodeParamFromUrl(url, "title");
        titleBar.setText(title);
        String criteria = Utils.decodeParamFromUrl(url, "criteria");
        selected.clear();
        // A null criteria parameter selects nothing. Otherwise ids are split on commas and
        // trimmed, so "3, 7" selects 3 and 7; a part that is not an integer throws
        // NumberFormatException.
        for (String id : criteria == null ? new String[0] : criteria.split(",")) {
            selected.add(Integer.valueOf(id.trim()));
        }
        showCriteria();
    }

    public String getTitle() {
        return title;
    }

    /** The page's "criteria_names": the label of each criteria category. */
    public void setCriteriaNames(JSONObject resources) {
        criteriaNames = resources.optJSONObject("criteria_names");
    }

    /** The images are fetched for the first page only; the view keeps them. */
    public boolean shouldLoadResources() {
        return !resourcesLoaded;
    }

    public void resourcesDownloaded() {
        resourcesLoaded = true;
        titleBar.setBackground(controller.getDrawable("background"));
        selectedIcon = controller.getDrawable("search_criteria.criteria_selected_icon");
        if (Utils.isTablet()) {
            panes.getChildAt(0).setBackground(controller.getDrawable("tablet_pane_background.left"));
            results.setBackground(controller.getDrawable("tablet_pane_background.right"));
        }
        // Rebuilding puts the selected icon on rows drawn before it was loaded.
        showCriteria();
    }

    /** Called off the main thread; the form shows the model's criteria and results on it. */
    public void setQueryModel(final IddxQueryModel model) {
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                // The model is assigned inside the posted runnable, so showCriteria reads it on
                // the handler's thread together with the views.
                IddxQueryView.this.model = model;
                results.setAdapter(model.getAdapter());
                showCriteria();
            }
        });
    }

    /** Lists the criteria under their category labels and queries the selection. */
    private void showCriteria() {
        // Every call discards all rows and recreates them; with no model yet, the list stays
        // empty.
        criteriaList.removeAllViews();
        if (model == null) {
            return;
        }
        String category = null;
        // Each criterion is read as id, category and label at indexes 0, 1 and 2. A header is
        // added whenever the category differs from the previous row's, so criteria must arrive
        // grouped by category: categories A, A, B give headers A and B, while A, B, A would give
        // header A twice.
        for (Object[] criterion : model.getCriteria()) {
            if (!criterion[1].equals(category)) {
                category = (String) criterion[1];
                // Uses the label from criteria_names when one exists, else the raw category name.
                TextView header = row(criteriaNames == null ? category : criteriaNames.optString(category, category));
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setBackgroundColor(0xffe0e0e0);
            }
            final Integer id = (Integer) criterion[0];
            final TextView row = row((String) criterion[2]);
            if (selected.contains(id)) {
                // Before resourcesDownloaded the icon is null, so a selected row shows only its
                // highlight colour.
                row.setCompoundDrawablesWithIntrinsicBounds(null, null, selectedIcon, null);
                row.setBackgroundColor(0xffd0e4ff);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns false when the id was absent, so one tap adds the id and the
                    // next tap removes it.
                    if (!selected.remove(id)) {
                        selected.add(id);
                    }
                    showCriteria();
                }
            });
        }
        // The query runs on every rebuild with the current selection, including rebuilds caused
        // only by new resources.
        model.query(selected);
    }

    private TextView row(String text) {
        TextView row = new TextView(controller);
        int padding = Utils.dp2px(12);
        row.setPadding(padding, padding, padding, padding);
        row.setTextColor(Color.BLACK);
        row.setText(text);
        criteriaList.addView(row);
        return row;
    }
}
