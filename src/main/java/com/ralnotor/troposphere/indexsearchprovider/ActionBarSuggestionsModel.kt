/*
 * Turns a packed search index into rows for an action-bar suggestion list, and also answers full
 * searches. Filtering produces one of two results. An IntArray of entry indexes is shown as plain
 * rows; for an empty query, a JSONArray of recently viewed pages is shown under a header row.
 * setResults switches between these modes, and every row method branches on recentlyViewedData.
 * Styling comes from Mod observers registered at construction, and getView reads those values when
 * it inflates a row.
 */
package com.ralnotor.troposphere.indexsearchprovider

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.cache.observe
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.models.FastVector
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.html.Html
import com.ralnotor.troposphere.utils.onIO
import com.ralnotor.troposphere.utils.setResponse
import org.telvono.JSONArray
import org.telvono.JSONObject

class ActionBarSuggestionsModel(private val context: TroposphereActivity, data: CacheResponse, private val itemTypes: SparseArray<Drawable>, private val defaultType: Int, mod: Mod, val resultListener: ResultListener) : BaseAdapter(), Filterable {

    private var itemHeight: Int? = null
    private var mLastQuery: String? = null
    /**
     * Indexes into jsons for the current index-search hits; null while history is shown or before
     * any result arrives.
     */
    private var table: IntArray? = null
    /**
     * Rows reported to the list: the table size in index mode, or the history length plus one for
     * the header.
     */
    private var count: Int = 0
    var itemBackgroundColor = Color.WHITE
    private var filter: SuggestionFilter? = null
    private val jsons = FastVector(data, 0)
    /**
     * Built over the same data and given jsons.length as its second argument, so it depends on
     * jsons being initialized first, which declaration order guarantees.
     */
    private val words = FastVector(data, jsons.length)

    private lateinit var itemFont: Font
    private lateinit var headerFont: Font
    private var itemBackground: Int = 0
    private var headerBackground: Int = 0
    private var headerHeight: Int = 0
    /**
     * Header text for the recently viewed section, read once when the adapter is constructed.
     */
    private val recentlyViewed: String = Config.getString(Config.getPath("IndexSearchProvider", "lang.label.last_viewed"))
    private var recentlyViewedData: JSONArray? = null

    init {
        words.calculateIntSize(jsons.count)
        count = 0
        // Each observer copies a Mod value into a plain field, and the !! throws if a callback
        // delivers null. getView needs headerFont, itemFont and itemHeight assigned before it
        // inflates a row.
        mod.headerBackground.observe {
            this.headerBackground = it!!
        }
        mod.headerHeight.observe {
            this.headerHeight = it!!
        }
        mod.headerFont.observe {
            this.headerFont = it!!
        }

        mod.itemBackground.observe {
            this.itemBackground = it!!
        }
        mod.itemHeight.observe {
            this.itemHeight = it!!
        }
        mod.itemFont.observe {
            this.itemFont = it!!
        }
    }

    override fun getItem(position: Int): Any? {
        when (getItemViewType(position)) {
            // Header rows yield null; every other row returns its label parsed as HTML.
            VIEW_TYPE_HEADER -> return null
            else -> return Html.fromHtml(getLabel(position))
        }
    }

    fun getUrl(index: Int): String? {

        when (getItemViewType(index)) {
            VIEW_TYPE_HEADER -> return null
            else -> {
                // In index mode the row goes through table to a jsons entry, with the label in "l"
                // and the URL in "u". In history mode the header is skipped, so row 2 reads
                // history entry 1. Either branch posts the label before returning the URL.
                return if (recentlyViewedData == null) {
                    val entry = Utils.jsonString2map(jsons.getString(table!![index]))
                    NotificationCenter.postNotification("search.select_item", "item_name", Html.fromHtml(entry.getString("l")).toString())
                    entry.getString("u")
                } else {
                    val json = recentlyViewedData!!.getJSONObject(index - 1)
                    NotificationCenter.postNotification("search.recently_viewed.select_item", "item_name", json.getString("title"))
                    json.getString("url")
                }
            }
        }
    }

    private fun getLabel(position: Int): String {
        if (recentlyViewedData == null) {
            return Utils.jsonString2map(jsons.getString(table!![position])).getString("l")
        } else
            return recentlyViewedData!!.getJSONObject(position - 1).getString("title")
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun isEnabled(position: Int): Boolean {
        // Header rows cannot be selected.
        return getItemViewType(position) != VIEW_TYPE_HEADER
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val titleView: TextView
        val holder: ViewHolder
        var view: View? = convertView
        // Styling is applied only at inflation, and recycled views keep it. This relies on
        // getViewTypeCount keeping header views and item views in separate pools.
        if (view == null) {
            view = context.layoutInflater.inflate(R.layout.index_suggestion_item, parent, false)
            // Touching a suggestion hides the soft keyboard
            view.setOnTouchListener { _, _ ->
                val imm = context
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(context.window.decorView
                        .windowToken, 0)
                // Returning false leaves the touch unconsumed, so the list still handles the
                // click.
                false
            }
            holder = ViewHolder(view)
            view.tag = holder
            val padding = Utils.dp2px(5)
            titleView = holder.title
            titleView.compoundDrawablePadding = padding
            titleView.setPadding(padding, padding, padding, padding)
            titleView.gravity = Gravity.CENTER_VERTICAL
            titleView.isSingleLine = false
            val background: Int
            val font: Font
            when (getItemViewType(position)) {

                VIEW_TYPE_HEADER -> {
                    // Headers get a fixed height, while items only get a minimum, so multi-line
                    // labels can grow.
                    titleView.layoutParams.height = headerHeight
                    background = headerBackground
                    font = headerFont
                }
                else -> {
                    titleView.minHeight = itemHeight!!
                    background = itemBackground
                    font = itemFont
                }
            }
            font.setFont(titleView)
            view.setBackgroundColor(background)

        } else {
            holder = view.tag as ViewHolder
            titleView = holder.title
        }
        if (recentlyViewedData == null) {
            val entry = JSONObject(jsons.getString(table!![position]))
            titleView.text = Html.fromHtml(entry.getString("l"))
            // Entries without "t" fall back to defaultType; a type missing from itemTypes yields a
            // null drawable, so the row has no icon.
            val type = entry.optInt("t", defaultType)
            titleView.setCompoundDrawablesWithIntrinsicBounds(itemTypes.get(type), null, null, null)
        } else {
            when (position) {
                0 -> titleView.text = recentlyViewed
                else -> {
                    titleView.text = Html.fromHtml(recentlyViewedData!!.getJSONObject(position - 1).getString("title"))
                }
            }
            // Clears any icon a recycled view may still carry from index mode.
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        // Runs on every bind and replaces the inflate-time background, headers included; the
        // default is white.
        if (view != null)
            view.setBackgroundColor(itemBackgroundColor)
        return view!!
    }

    private fun setResults(query: CharSequence, results: Any?) {
        // Both modes are cleared first so that a stale table or history never pairs with the new
        // count. For example, a 3-entry history gives count 4 with position 0 as the header, and
        // IntArray [7, 12] gives count 2, with position 1 reading jsons entry 12. A null result or
        // any other type leaves count at 0.
        count = 0
        table = null
        recentlyViewedData = null
        mLastQuery = query.toString()
        if (results != null) {
            when (results) {
                is JSONArray -> {
                    recentlyViewedData = results
                    count = results.length() + 1
                }
                is IntArray -> {
                    table = results
                    count = results.size
                }
            }
        }
        // The listener hears about the new result before the list is told to redraw.
        resultListener.onNewResults(count > 0, query.toString())
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        if (filter == null)
            // Created on first request and reused afterwards, always over words.
            filter = SuggestionFilter(words)
        return filter!!
    }

    fun search(query: String, listener: NavigationManager.ActionRequestListener?) {
        // Runs off the main thread and replies through the listener with status 200 and a JSON
        // array of the matching jsons entries; an empty query replies with an empty array.
        onIO {
            val json = JSONArray()
            if (query.length > 0) {
                val results = words.find_in_index(query)!!
                val hits = ArrayList<JSONObject>(results.size)
                for (index in results) {
                    hits.add(JSONObject(jsons.getString(index)))
                }
                json.addAll(hits)
            }

            listener.setResponse(CacheResponse("search", json.bytes, 200))
        }
    }

    override fun getCount(): Int {

        return count
    }

    override fun getItemViewType(position: Int): Int {
        if (recentlyViewedData != null)
            // Only position 0 is a header, and only in history mode.
            return if (position <= 0) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
        else
            return VIEW_TYPE_ITEM
    }

    override fun getViewTypeCount(): Int {
        // Must match the distinct values getItemViewType returns so recycling never mixes header
        // and item styling.
        return 2
    }

    private inner class SuggestionFilter(private val vector: FastVector) : Filter() {
        /**
         * Android runs this on a worker thread and publishResults on the UI thread, so setResults
         * changes adapter state only on the UI thread.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            if (constraint.toString().length == 0) {
                val response = WebCache.getInstance().get("http://localstorage/user/history/recently_viewed.json")
                // A non-200 response leaves values null, so setResults shows no rows and reports
                // no results.
                if (response.statusCode == 200)
                    Utils.json2list(response.stringValue).apply {
                        results.values = this
                        results.count = this.length()
                    }
            } else {
                vector.find_in_index(constraint.toString()).apply {
                    results.values = this
                    results.count = this.size

                }
            }
            return results
        }

        override fun publishResults(constraint: CharSequence,
                                    results: FilterResults) {
            setResults(constraint, results.values)
        }
    }

    private class ViewHolder(view: View) {
        /**
         * Caches the title lookup so rebinding a recycled row skips findViewById.
         */
        var title: TextView = view.findViewById(R.id.title)!!
    }

    companion object {
        private val VIEW_TYPE_ITEM = 0
        private val VIEW_TYPE_HEADER = 1
    }
}
