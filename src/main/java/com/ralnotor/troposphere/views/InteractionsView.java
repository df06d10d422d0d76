/*
 * Builds the drug interaction screen from an inflated layout styled through Config addresses: a
 * search field, a list of chosen drugs ending in a result row, and an HtmlView. setResponse must
 * run before setData, because setData reads the response's saved state. setData splits the
 * response into three FastVectors, builds the InxSearch and restores saved drugs. Picking a
 * suggestion adds a drug to InxAdapter, which keeps the list sorted and starts an InxCountTask
 * whose count fills the result row. Tapping that row hands a SearchInteractions URL to the
 * controller, and saveState writes selections or the scroll offset back to the response.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.controllers.InteractionsController;
import com.ralnotor.troposphere.core.controllers.InteractionsController.InteractionViewType;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.proto.Drug;
import com.ralnotor.troposphere.utils.proto.InxSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.telvono.JSONObject;

/**
 * Acts as the DrugProvider for the search field, giving it the drug count and drugs that are
 * parsed on demand from the response.
 */
public class InteractionsView implements InteractionsTextView.DrugProvider {

    private final InteractionsController controller;
    private final IndicatorContainer view;
    private final View focusFixer;
    private String baseUrl;
    private final InteractionsTextView textView;
    private final HtmlView htmlView;
    private final Button clearAllButton;
    private final InxAdapter mAdapter;
    /**
     * Each delete button carries its Drug as a tag, set when its row is bound, so removing by tag
     * drops exactly that row's drug.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            mAdapter.remove(v.getTag());

        }
    };
    /**
     * Cache of parsed drugs keyed by their position in the drugs vector, filled lazily by getDrug.
     */
    private final SparseArray<Drug> drugArray = new SparseArray<Drug>();
    /**
     * Stays null until setData runs, and getDrugCount reads it directly.
     */
    private FastVector drugs;
    /**
     * Once set, it marks the data as loaded, and setData returns early on later calls so the
     * response is parsed only once.
     */
    private InxSearch inxSearch;
    /**
     * Chooses what saveState stores. DRUGS also reveals list_parent in setData, while any other
     * type reveals the HtmlView in setViewType.
     */
    private InteractionViewType viewType;
    private CacheResponse baseResponse;

    public InteractionsView(InteractionsController controller) {

        this.controller = controller;

        // The parent is passed with attachToRoot false, so layout params are resolved without
        // adding the view; callers attach it through getView. The indicator stays up until setData
        // hides it.
        view = (IndicatorContainer) TroposphereActivity.getActivity().getLayoutInflater()
                .inflate(R.layout.interactions, controller.getParentView(), false);
        view.showIndicator();

        htmlView = view.findViewById(R.id.html);
        htmlView.setController(controller);

        ListView listView = view.findViewById(R.id.drugs);
        mAdapter = new InxAdapter();
        listView.setAdapter(mAdapter);

        clearAllButton = view.findViewById(R.id.result_button);
        clearAllButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        focusFixer = view.findViewById(R.id.focusFixer);

        clearAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The notification is posted before the list is emptied, and clearing the adapter
                // also brings the instructions back.
                NotificationCenter.postNotification("interactions.clear");
                mAdapter.clear();

            }
        });


        TextView instructionTitle = view.findViewById(R.id.title);
        instructionTitle.setText(Config.getString(controller.getAddress("lang.label.instructions")));
        Font labelFont = new Font(Config.opt(
                controller.getAddress("find_interactions_view.instructions_label.android_font"),
                (JSONObject) null), false);
        labelFont.setFont(instructionTitle);


        Font resultInfoFont = new Font(Config.opt(
                controller.getAddress("find_interactions_view.clear_all_label.android_font"),
                (JSONObject) null), false);
        resultInfoFont.setFont(clearAllButton);
        clearAllButton.setBackgroundColor(Config.getColor(this.controller
                .getAddress("find_interactions_view.item_background_color")));
        clearAllButton.setText(Config.getString(this.controller.getAddress("lang.label.clear_all")));


        view.setBackgroundColor(Config.getColor(controller
                .getAddress("find_interactions_view.background_color")));


        int separatorColor = Config.getColor(controller
                .getAddress("find_interactions_view.separator_color"));
        // Rows are split by a one dp line in the configured separator color.
        listView.setDivider(new ColorDrawable(separatorColor));
        listView.setDividerHeight(Utils.dp2px(1));

        TextView instructionDescription = view.findViewById(R.id.description);
        instructionDescription.setText(Config.getString(controller
                .getAddress("lang.text.instructions")));
        Font contentFont = new Font(Config.opt(
                controller.getAddress("find_interactions_view.instructions_content.android_font"),
                (JSONObject) null), false);
        contentFont.setFont(instructionDescription);


        View searchParent = view.findViewById(R.id.search_parent);
        searchParent.setBackgroundColor(Config.getColor(controller.getAddress("search_bar_background_color")));


        textView = view.findViewById(R.id.searchView);
        Font drugNameFont = new Font(Config.opt(
                controller.getAddress("search_drugs_view.drug_name_label.android_font"),
                (JSONObject) null), false);
        textView.setFont(drugNameFont);
        textView.setItemBackgroundColor(Config.getColor(controller
                .getAddress("search_drugs_view.item_background_color")));

        textView.setHint(Config.getString(controller.getAddress("lang.label.add_drugs")));

        // Starts with the instructions visible and the drug list and clear-all button hidden; the
        // first added drug swaps them.
        showInstructions();

        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // addDrug ignores duplicates and anything past 100 drugs, but the notification is
                // posted with the drug name either way.
                Drug drug = (Drug) parent.getItemAtPosition(position);
                mAdapter.addDrug(drug);

                NotificationCenter.postNotification("interactions.add_drug", "interaction_drug", drug.getName());

                // After the pick, completion is blocked before the field is emptied, focus moves
                // to the focusFixer view, and the soft keyboard is closed using the field's window
                // token.
                textView.setBlockCompletion(true);
                textView.setText("");
                focusFixer.requestFocus();

                InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // the row after the drugs is the result row
                if (position == mAdapter.drugs.size())
                    search();
            }
        });



    }

    public void setResponse(CacheResponse response){

        // The response's state map holds the saved drugs and scroll offset. Dropping the fragment
        // from its URL lets search append its own "#SearchInteractions" fragment.
        baseResponse = response;
        baseUrl = Utils.removeFragment(response.getURL());

    }

    @Override
    public int getDrugCount() {

        return drugs.getCount();
    }

    /**
     * With no drugs it returns without navigating. The adapter keeps names sorted without regard
     * to case, so for "ACE" and "b+c" the URL ends in "#SearchInteractions?names=" plus the
     * encoded "ACE|b+c". The notification carries "ACE + b_c", where plus signs in names become
     * underscores so they cannot be confused with the " + " separator.
     */
    private void search() {

        int count = mAdapter.getDrugCount();

        if (count == 0)
            return;

        StringBuilder url = new StringBuilder("#");

        url.append("SearchInteractions").append("?names=");

        StringBuilder statDrugNames = new StringBuilder();
        StringBuilder jumpDrugNames = new StringBuilder();

        // The flag inserts a separator before every name except the first.
        boolean separator = false;
        for (int i = 0; i < count; i++) {

            if (separator) {
                jumpDrugNames.append('|');
                statDrugNames.append(" + ");

            } else
                separator = true;

            String code = mAdapter.getDrugName(i);
            jumpDrugNames.append(code);
            code = code.replace('+', '_');
            statDrugNames.append(code);
        }
        url.append(Utils.encode(jumpDrugNames.toString()));
        NotificationCenter.postNotification("interactions.find_interactions", "interaction_drug_list", statDrugNames.toString());

        controller.processUrl(baseUrl + url.toString());
    }

    public void setData(final CacheResponse response) {

        if (inxSearch != null)
            return;

        // The three vectors sit back to back in the response, each starting where the previous
        // ones end. If drugs spans 400 units and groups 120, the interactions vector starts at
        // 520.
        drugs = new FastVector(response, 0);

        FastVector groups = new FastVector(response, drugs.getLength());

        FastVector interactions = new FastVector(response, drugs.getLength() + groups.getLength());

        // The field gets its provider only now, once drugs exists, because getDrugCount reads that
        // vector.
        textView.setDrugProvider(this);

        view.hideIndicator();

        inxSearch = new InxSearch(drugs, groups, interactions, this);

        // Saved values are drug positions that getDrug turns back into drugs. Each addDrug starts
        // a count task and cancels the previous one, so only the last count is shown.
        int[] savedDrugs = (int[]) baseResponse.state.get("drugs");
        if (savedDrugs != null){
            for (int drugId : savedDrugs)
                mAdapter.addDrug(getDrug(drugId));
        }

        if (viewType == InteractionViewType.DRUGS)
            view.findViewById(R.id.list_parent).setVisibility(View.VISIBLE);
    }

    public InxSearch getInxSearch() {

        return inxSearch;
    }

    private void showInstructions() {

        view.findViewById(R.id.instructions).setVisibility(View.VISIBLE);
        view.findViewById(R.id.drugs).setVisibility(View.GONE);
        clearAllButton.setVisibility(View.GONE);
    }

    private void hideInstructions() {

        view.findViewById(R.id.instructions).setVisibility(View.GONE);
        view.findViewById(R.id.drugs).setVisibility(View.VISIBLE);
        clearAllButton.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the entry at the given position on first use and records the position as the drug's
     * id, which saveState stores and setData feeds back here. Repeat lookups return the same
     * cached object, so contains and remove-by-tag match it. If parsing throws IOException,
     * nothing is cached and null is returned.
     */
    @Override
    public Drug getDrug(int position) {

        Drug drug = drugArray.get(position);
        if (drug == null) {
            try {
                drug = Drug.parseFrom(drugs.getEntry(position));
                drug.setId(position);
                drugArray.put(position, drug);
            } catch (IOException e) {}
        }
        return drug;
    }

    public View getView() {

        return view;
    }

    public HtmlView getHtmlView() {

        return htmlView;
    }

    public void setViewType(InteractionViewType viewType) {

        this.viewType = viewType;
        // DRUGS leaves the HtmlView as it is; its list is revealed in setData once data exists.
        if (viewType != InteractionViewType.DRUGS)
            htmlView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing until both a response and a view type are set. DRUGS stores the selected drug
     * ids, none when the list was cleared. Other types store the HTML scroll offset, and only
     * when it is above zero.
     */
    public void saveState() {

        if (baseResponse == null || viewType == null)
            return;

        switch (viewType) {

            case DRUGS:

                if (mAdapter != null) {
                    int count = mAdapter.getDrugCount();
                    int[] drugs = new int[count];
                    for (int i = 0; i < count; i++)
                        drugs[i] = mAdapter.getDrugId(i);
                    // The ids are vector positions assigned by getDrug, so setData can restore
                    // them through getDrug.
                    baseResponse.state.put("drugs", drugs);
                }

                break;

            default:

                int scrollPosition = htmlView.getScrollY();
                // A zero offset leaves any earlier stored value in place.
                if (scrollPosition > 0)
                    baseResponse.state.put("html_scroll", scrollPosition);

                break;
        }
    }

    /**
     * Rows are the sorted drugs plus one trailing result row. count is what the ListView sees: it
     * equals the drug count while a new count is pending after an add, and the drug count plus one
     * once a result or a removal shows the row.
     */
    private class InxAdapter extends BaseAdapter implements Comparator<Drug> {

        private final ArrayList<Drug> drugs = new ArrayList<Drug>();
        /**
         * This may trail drugs.size() on purpose, to hide the result row while a count is pending.
         */
        private int count;
        private boolean inxEnabled;
        /**
         * Text for the result row. Its enabled state is inxEnabled.
         */
        private String inxCount;
        private InxCountTask inxCountTask;
        /**
         * Stamp of the latest count request; results carrying an older stamp are ignored.
         */
        private long timestamp;
        private final Font tradeFont;
        private final int backgroundColor;

        public InxAdapter() {

            tradeFont = new Font(Config.opt(
                    InteractionsView.this.controller
                            .getAddress("find_interactions_view.trade_name_label.android_font"),
                    (JSONObject) null), false);
            backgroundColor = Config.getColor(InteractionsView.this.controller
                    .getAddress("find_interactions_view.item_background_color"));

        }

        @Override
        public int getCount() {

            return count;
        }

        public int getDrugCount() {

            return drugs == null ? 0 : drugs.size();
        }

        /**
         * Returns true only when the drug was added, which needs fewer than 100 drugs and no equal
         * drug already in the list. When the list is empty the instructions are hidden first.
         * After sorting, count excludes the result row until refreshCount's task reports back.
         */
        public boolean addDrug(Drug drug) {

            if (drugs.size() == 0)
                InteractionsView.this.hideInstructions();

            if (drugs.size() < 100 && !drugs.contains(drug)) {

                drugs.add(drug);
                Collections.sort(drugs, this);
                notifyDataSetChanged();
                count = drugs.size();
                refreshCount();
                return true;
            }
            return false;
        }

        public String getDrugName(int index) {

            return drugs.get(index).getName();
        }

        public void clear() {

            drugs.clear();
            count = 0;
            notifyDataSetChanged();
            InteractionsView.this.showInstructions();
        }

        /**
         * Unlike addDrug, a removal keeps the result row visible with its previous text while a
         * fresh count runs. Emptying the list instead sets the no-results text, disables the row
         * and shows the instructions again.
         */
        public void remove(Object drug) {

            drugs.remove(drug);
            if (drugs.size() == 0) {
                InteractionsView.this.showInstructions();
            }
            count = drugs.size();
            if (count > 0) {
                count++;
                refreshCount();
            } else {
                inxCount = Config.getString(InteractionsView.this.controller
                        .getAddress("lang.label.no_results"));
                inxEnabled = false;
            }
            notifyDataSetChanged();
        }

        /**
         * Stamps a new request with the current time and cancels any running task. Because
         * AsyncTask skips onPostExecute for a cancelled task, only the newest one normally
         * reports. The task gets an array snapshot, so it never touches the live list off the UI
         * thread.
         */
        private void refreshCount() {

            timestamp = System.currentTimeMillis();

            if (inxCountTask != null)
                inxCountTask.cancel(true);

            inxCountTask = new InxCountTask();
            inxCountTask.setTimestamp(timestamp);

            Drug[] drugArray = new Drug[drugs.size()];
            drugs.toArray(drugArray);

            inxCountTask.execute(drugArray);

        }

        @Override
        public Object getItem(int position) {

            return drugs.get(position);
        }

        public int getDrugId(int i) {

            return drugs.get(i).getId();
        }

        @Override
        public long getItemId(int position) {

            // The result row gets Integer.MAX_VALUE, which stays clear of drug ids because those
            // are vector positions. This keeps the ids stable, as hasStableIds promises.
            return position < drugs.size() ? drugs.get(position).getId() : Integer.MAX_VALUE;
        }

        @Override
        public int getViewTypeCount() {

            // Type 0 is a drug row and type 1 is the result row. ListView recycles each type
            // separately, so the casts in getView always see their own kind of view.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            return position < drugs.size() ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {

            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            // Drug rows are always enabled, and the result row only when the last count was
            // nonzero.
            return position < drugs.size() ? true : inxEnabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The result row is built in code once per recycled view; its text and enabled state
            // are refreshed on every bind.
            if (getItemViewType(position) == 1){
                if (convertView == null) {
                    int padding = Utils.dp2px(10);
                    
                    convertView = new TextView(TroposphereActivity.getActivity());
                    convertView.setPadding(padding, padding, padding, padding);
                    Font font = new Font(Config.opt(
                            InteractionsView.this.controller
                                    .getAddress("find_interactions_view.result_info.android_font"),
                            (JSONObject) null), false);
                    font.setFont((TextView) convertView);
                    convertView.setBackgroundColor(Config.getColor(InteractionsView.this.controller
                            .getAddress("find_interactions_view.result_info.background_color")));

                    TextView textView = (TextView) convertView;
                    Drawable drawable = InteractionsView.this.controller
                            .getDrawable("resultIcon");
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
                convertView.setEnabled(inxEnabled);
                TextView textView = (TextView) convertView;
                textView.setText(inxCount);
            } else {
                if (convertView == null) {
                    convertView = TroposphereActivity.getActivity().getLayoutInflater()
                            .inflate(R.layout.interactions_item, parent, false);

                    // The holder is kept in the view's tag so recycled rows skip findViewById.
                    ViewHolder holder = new ViewHolder(convertView);

                    convertView.setTag(holder);
                    convertView.setBackgroundColor(backgroundColor);
                }

                ViewHolder holder = (ViewHolder) convertView.getTag();
                Drug drug = drugs.get(position);

                String tradeName = drug.getName();

                // Tagging the delete button with the drug is what lets deleteClickListener know
                // which drug to remove.
                holder.delete.setTag(drug);
                holder.tradeName.setText(tradeName);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {

            return true;
        }

        @Override
        public int compare(Drug lhs, Drug rhs) {

            // Orders drugs by name without regard to case, which sets both the row order and the
            // name order in search URLs.
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }

        public void setInxCount(Integer result, long timestamp) {

            // ignore results of outdated count tasks
            if (timestamp == this.timestamp) {
                inxCountTask = null;

                // The format receives the count and a plural suffix: a result of 1 passes (1, ""),
                // and a result of 3 passes (3, "s").
                if (result == 0) {
                    inxCount = Config.getString(InteractionsView.this.controller
                            .getAddress("lang.label.no_results"));
                    inxEnabled = false;
                } else {
                    String format = Config.getString(InteractionsView.this.controller
                            .getAddress("lang.label.view_interactions"));

                    inxCount = String.format(format, result, result == 1 ? "" : "s");

                    inxEnabled = true;
                }

                // Adds the result row back after the drug rows.
                count = drugs == null ? 0 : drugs.size() + 1;
                notifyDataSetChanged();

            }
        }


        private class ViewHolder {
            public TextView tradeName;
            public ImageButton delete;
            public ViewHolder(View view) {

                tradeName = view.findViewById(R.id.trade_name);
                tradeFont.setFont(tradeName);

                delete = view.findViewById(R.id.delete);
                delete.setImageDrawable(InteractionsView.this.controller.getDrawable("deleteIcon"));
                delete.setOnClickListener(deleteClickListener);
            }

        }
    }


    /**
     * Counts interactions for a snapshot of the chosen drugs off the UI thread and reports the
     * result to the adapter together with the stamp it was started with.
     */
    private class InxCountTask extends AsyncTask<Drug, Void, Integer> {

        private long timestamp;

        public void setTimestamp(long timestamp) {

            this.timestamp = timestamp;
        }

        @Override
        protected Integer doInBackground(Drug... params) {

            int result;
            try {
                // An IOException is logged and treated as zero, so the row shows the no-results
                // text.
                result = inxSearch.getInteractionCount(params);
            } catch (IOException e) {
                Logger.error("Bad inx", e);
                result = 0;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Runs on the UI thread, so the adapter can update and notify its list directly.
            mAdapter.setInxCount(result, timestamp);
        }
    }
}
