/*
 * Builds a one-row search bar in code: a search icon, a single-line AutoCompleteTextView that
 * takes the remaining width, and a close icon. The host wires behaviour through the setters, which
 * mostly forward to the query field. The close icon calls setQuery with an empty text, and the
 * search icon reveals and focuses a hidden query. The close icon's visibility follows the query's
 * visibility and text only when updateCloseButton runs, so a caller that changes either should
 * call it afterwards.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A search field: a search icon, the query field (an AutoCompleteTextView, so it shows the
 * suggestions of its model) and a close button that clears the query while it has text. Iconified,
 * only the icon shows until it is tapped.
 */
public class SearchView extends LinearLayout {
    private final ImageView icon;
    private final AutoCompleteTextView query;
    private final ImageView close;
    private TextWatcher queryListener;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // query is assigned before the icon's click lambda is created, because the lambda reads
        // this final field and Java rejects reading it before assignment.
        query = new AutoCompleteTextView(context);
        query.setSingleLine();
        query.setBackground(null);
        icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.ic_menu_search);
        icon.setOnClickListener(v -> {
            query.setVisibility(VISIBLE);
            query.requestFocus();
        });
        close = new ImageView(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(v -> setQuery("", false));
        addView(icon);
        // Width 0 with weight 1 makes the query fill whatever width the two icons leave.
        addView(query, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(close);
        // Starts with the close icon hidden, because the new query is visible but empty.
        updateCloseButton();
    }

    /**
     * The bound requires both interfaces because AutoCompleteTextView's adapter must filter the
     * suggestions as the user types.
     */
    public <T extends ListAdapter & Filterable> void setSuggestionsModel(T model) {
        query.setAdapter(model);
    }

    public void setIconifiedByDefault(boolean iconified) {
        query.setVisibility(iconified ? GONE : VISIBLE);
        updateCloseButton();
    }

    public void setImeOptions(int imeOptions) {
        query.setImeOptions(imeOptions);
    }

    public void setOnQueryTextFocusChangeListener(OnFocusChangeListener listener) {
        query.setOnFocusChangeListener(listener);
    }

    /** Replaces the listener set before, if any. */
    public void setOnQueryTextChangeListener(TextWatcher listener) {
        // Removing the previous watcher first keeps at most one watcher installed through this
        // method; watchers added directly through getQueryTextView are left alone.
        query.removeTextChangedListener(queryListener);
        query.addTextChangedListener(queryListener = listener);
    }

    public AutoCompleteTextView getQueryTextView() {
        return query;
    }

    public void setQueryHint(CharSequence hint) {
        query.setHint(hint);
    }

    public CharSequence getQuery() {
        return query.getText();
    }

    /** Sets the text with the cursor at its end; submit sends it as the search action. */
    public void setQuery(CharSequence text, boolean submit) {
        query.setText(text);
        query.setSelection(query.length());
        if (submit) {
            // Submitting goes through onEditorAction, so the editor action listener on the query
            // sees it as if the search key had been pressed.
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
    }

    public void updateCloseButton() {
        // The close icon shows only when the query is visible and non-empty, so an iconified bar
        // with leftover text still hides it.
        close.setVisibility(query.getVisibility() == VISIBLE && !TextUtils.isEmpty(query.getText()) ? VISIBLE : GONE);
    }

    /** The colour of the text and icons; the hint shows it at half strength. */
    public void setContentColor(int color) {
        query.setTextColor(color);
        // Only the alpha is halved: opaque black 0xFF000000 gives a hint alpha of 255 / 2 = 127.
        query.setHintTextColor(Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color)));
        icon.setColorFilter(color);
        close.setColorFilter(color);
    }
}
