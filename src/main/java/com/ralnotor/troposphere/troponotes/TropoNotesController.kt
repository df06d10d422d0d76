/*
 * Manages per-page notes and a list of every saved note. init creates the Notes store and list
 * adapter and observes the notes LiveData, so later changes reach onChanged, which refills the
 * list and switches between the empty-state texts and the list. createView binds the layout and
 * styles the list card from mod settings. For each page, handleMetadata either clears the notes UI
 * when the page does not enable notes, or records baseUrl and metadata and loads that page's note
 * into a bottom bar. saveNote, showBottomBar and cancelDownloadingResources rely on that shared
 * baseUrl and metadata, and handleAction answers get_note, show, hide and expand requests through
 * the given listener.
 */
package com.ralnotor.troposphere.troponotes

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.databinding.ObservableBoolean
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.shape.CornerFamily
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.troponotes.database.Note
import com.ralnotor.troposphere.troponotes.database.Notes
import com.ralnotor.troposphere.troponotes.databinding.TropoNotesBinding
import com.ralnotor.troposphere.troponotes.model.NotesAdapter
import com.ralnotor.troposphere.troponotes.model.SortingAdapter
import com.ralnotor.troposphere.troponotes.model.SortingItem
import com.ralnotor.troposphere.troponotes.ui.SwipeToDeleteHelper
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.hideKeyboard
import com.ralnotor.troposphere.utils.setResponse
import org.telvono.JSONObject

/**
 * The controller is its own LifecycleOwner, borrowing the activity's lifecycle, and its own
 * Observer of the notes list, so the list observation follows the activity's lifecycle.
 */
@TroposphereController(mimeType = "application/x-tropo-notes+json", preferences = "notes")
class TropoNotesController(navigationManager: NavigationManager)
  : ModController<View, Mod>(navigationManager),
  SwipeToDeleteHelper.SwipeToDeleteListener, LifecycleOwner,
  Observer<List<Note>> {

  lateinit var notes: Notes
  /**
   * Set by refreshEditState: false on a phone in landscape, true otherwise.
   */
  val editEnabled = ObservableBoolean(true)
  /**
   * These three values change together: the empty title and subtitle are visible exactly when the
   * list is hidden.
   */
  val emptyListTitleVisibility = MutableLiveData<Int>()
  val emptyListSubtitleVisibility = MutableLiveData<Int>()
  val notesListVisibility = MutableLiveData<Int>()
  override fun getLifecycle(): Lifecycle {
    return activity.lifecycle
  }

  private var viewBinding: TropoNotesBinding? = null
  private lateinit var adapter: NotesAdapter
  /**
   * True when the page URL's fragment is "Note", which onNoteClick adds, so the bar opens straight
   * into editing.
   */
  private var autoOpenEditView = false
  private var notesView: NotesView? = null

  override fun init() {
    notes = Notes(this)
    // The adapter must exist before getNotes, whose callback fills it.
    adapter = NotesAdapter(mod.categories)
    notes.getNotes {
      // Fills the list from the current value first; observe then sends later changes to
      // onChanged.
      adapter.setNotesList(it.value)
      it.observe(this, this)
    }

    // Starts in the empty state until onChanged reports a non-empty list.
    emptyListTitleVisibility.postValue(View.VISIBLE)
    emptyListSubtitleVisibility.postValue(View.VISIBLE)
    notesListVisibility.postValue(View.GONE)
  }


  override fun createView() {
    view = inflate(R.layout.tropo_notes)
    viewBinding = TropoNotesBinding.bind(view).also {
      it.controller = this
      it.lifecycleOwner = this
      it.options.adapter = SortingAdapter(this)
      if (LayoutManager.isDarkModeActive()) {
        it.options.setPopupBackgroundDrawable(ColorDrawable(0xFF696969.toInt()))
      } else {
        it.options.setPopupBackgroundDrawable(ColorDrawable(Color.WHITE))
      }
      // Drag directions are 0 and only left swipes are handled; a swipe ends in onSwiped, which
      // deletes the note.
      val itemTouchHelper =
        ItemTouchHelper(
          SwipeToDeleteHelper(
            0, ItemTouchHelper.LEFT, this
          )
        )
      itemTouchHelper.attachToRecyclerView(it.notes)
      it.notes.adapter = adapter
      it.divider.visibility = if (mod.notesList.dividerEnabled) View.VISIBLE else View.GONE
      val cornerRadius = mod.notesList.cornerRadius.toFloat()
      val margin = mod.notesList.margin
      // The cast requires listParent to sit in a parent whose layout params support margins.
      val params = it.listParent.layoutParams as ViewGroup.MarginLayoutParams
      params.setMargins(
        Utils.dp2px(margin.left),
        Utils.dp2px(margin.top),
        Utils.dp2px(margin.right),
        Utils.dp2px(margin.bottom),
      )
      it.listParent.layoutParams = params
      it.listParent.setCardBackgroundColor(mod.notesList.backgroundColor)
      if (mod.notesList.shadowEnabled) {
        it.listParent.cardElevation = Utils.dp2px(4).toFloat()
      } else {
        it.listParent.cardElevation = 0f
      }
      // Only the top corners are rounded and the bottom ones are square, so the card meets the
      // bottom edge flush.
      it.listParent.shapeAppearanceModel = it.listParent.shapeAppearanceModel.toBuilder()
        .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
        .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)
        .setBottomRightCornerSize(0f)
        .setBottomLeftCornerSize(0f).build()
    }
  }

  override fun handleMetadata(md: JSONObject?, url: String) {
    super.handleMetadata(md, url)
    // In modal mode the base handling still runs, but the notes bar is left as it is.
    if (manager.layoutManager.isModalMode) {
      return
    }
    // Stops pending note work for the previous page before this one is handled.
    notes.cancel()
    if (notesBlocked(md)) {
      manager.layoutManager.clearNotes()
      notesView = null
    } else {
      // Example: url "X/page#Note" with mod.baseUrl "X/" loses its fragment and every occurrence
      // of the base URL, becoming "page".
      baseUrl = formatUrl(url)
      autoOpenEditView = Utils.getFragment(url) == "Note"
      metadata = md
      // Captured locally so the callback checks the URL this request was made for, not a later
      // one.
      val formattedUrl = baseUrl!!
      notes.getNote(formattedUrl) { note ->
        showBottomBar(formattedUrl, note?.toJson())
      }
    }
  }

  private fun notesBlocked(md: JSONObject?) : Boolean {
    // Null metadata, a missing key or false all block notes; only an explicit true enables them.
    return md?.searchBoolean("notes.enabled") != true
  }

  private fun showBottomBar(url: String, note: JSONObject? = null) {
    // The page may have changed while the note was loading
    if (url != baseUrl) return

    // A new NotesView is built for every page; a positive minimum height is reserved as bottom
    // overdraw so page content stays reachable above the bar.
    notesView = NotesView(this).also {
      it.show(note, autoOpenEditView)
      it.category = metadata?.searchString("category", null)
      if (it.animator.minHeight > 0) {
        manager.layoutManager.setBottomOverdraw(it.animator.minHeight)
      }
    }
    activity.setBackHandler {
      onBackPressed()
    }
  }

  override fun handleAction(
    action: String?,
    parameters: JSONObject,
    tag: Any?,
    listener: NavigationManager.ActionRequestListener?
  ) {

    // Each handled action returns early; any other action falls through to NOT_FOUND.
    when (action) {
      "get_note" -> {
        val filename = formatUrl(parameters.getString("url"))
        notes.getNote(filename, listener, mod.colors)
        return
      }
      "show" -> {
        // notesView is read when the posted block runs; if it is null, or if show reports false,
        // the listener gets FORBIDDEN.
        post {
          notesView?.show {
            if (it) {
              listener.setResponse(CacheResponse.OK)
            } else {
              listener.setResponse(CacheResponse.FORBIDDEN)
            }
          } ?: listener.setResponse(CacheResponse.FORBIDDEN)
        }
        return
      }
      "hide" -> {
        post {
          notesView?.hide {
            if (it) {
              listener.setResponse(CacheResponse.OK)
            } else {
              listener.setResponse(CacheResponse.FORBIDDEN)
            }
          } ?: listener.setResponse(CacheResponse.FORBIDDEN)
        }
        return
      }
      "expand" -> {
        post {
          // A local copy allows the smart cast that the mutable property would not permit.
          val currentView = notesView
          if (currentView == null) {
            listener.setResponse(CacheResponse.FORBIDDEN)
          } else {
            currentView.expand()
            listener.setResponse(CacheResponse.OK)
          }
        }
        return
      }
    }
    CacheResponse.NOT_FOUND.notifyListener(listener)
  }

  fun collapse() {
    notesView?.collapse()
  }

  private fun formatUrl(url: String): String {
    return Utils.removeFragment(Utils.realUrl(url))
      .replace(mod.baseUrl, "")
  }

  override fun cancelDownloadingResources() {
    // Clearing baseUrl makes any pending showBottomBar callback fail its URL check and return.
    closeEditView()
    baseUrl = null
    notes.clearImages()
    super.cancelDownloadingResources()
  }

  private fun onBackPressed() {
    // When expanded, back closes the notes view instead of navigating back in history.
    if (isExpanded) {
      notesView?.close()
    } else {
      processUrl("http://troposphere/history/back")
    }
  }

  fun closeEditView(v: View? = null) {
    notesView?.close()
  }

  fun saveNote(noteJSON: JSONObject) {
    // baseUrl and title are asserted non-null, so this must run after handleMetadata has set
    // baseUrl and metadata with a title.
    val title = metadata.optString("title")
    val content = noteJSON.optString("content")
    val category: String? = noteJSON.optString("category")
    // Empty content deletes the page's note instead of storing a blank one.
    if (TextUtils.isEmpty(content)) {
      notes.deleteNote(baseUrl!!)
    } else {
      // The null default makes a missing color null rather than an empty string.
      val color: String? = noteJSON.optString("color", null)
      notes.addNote(baseUrl!!, title!!, color, content, category)
    }
  }

  fun onNoteClick(v: View) {
    // The view's tag holds the note URL, which is made absolute and given the "Note" fragment so
    // the page opens in edit view.
    val realUrl = Utils.realUrl(v.tag.toString(), mod.baseUrl)
    val uri = Uri.parse(realUrl).buildUpon().fragment("Note").build()
    processUrl(uri.toString())
  }

  fun onSortingMethodChanged(parent: AdapterView<*>, view: Any?, position: Int, id: Long) {
    // The sort item is taken from the spinner's current selection; position and id are not used.
    val sortingItem = parent.selectedItem as SortingItem
    (viewBinding?.notes?.adapter as NotesAdapter?)?.filterByItemType(sortingItem)
  }

  override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
    (viewBinding?.notes?.adapter as NotesAdapter?)?.let {
      // The swipe position indexes the adapter's current, possibly filtered, items.
      val note = it.getItem(position) as Note
      notes.deleteNote(note.url)
    }
  }

  override fun onChanged(value: List<Note>) {
    adapter.setNotesList(value)
    if (value.isEmpty()) {
      emptyListTitleVisibility.value = View.VISIBLE
      emptyListSubtitleVisibility.value = View.VISIBLE
      notesListVisibility.value = View.GONE
    } else {
      emptyListTitleVisibility.value = View.GONE
      emptyListSubtitleVisibility.value = View.GONE
      notesListVisibility.value = View.VISIBLE
    }
  }

  @NotificationMethod("app.orientation_changed")
  fun refreshEditState() {
    // Editing is enabled on tablets in any orientation and on phones only in portrait.
    editEnabled.set(Utils.isTablet() || !LayoutManager.isLandscape())
    notesView?.onOrientationChanged()
    if (!(editEnabled.get())) {
      // The keyboard is hidden when editing is turned off, so it does not stay open over a
      // disabled editor.
      notesView?.binding?.editText?.hideKeyboard()
    }
  }

  @NotificationMethod("app.color_scheme_updated")
  fun refresh() {
    refreshMod()
  }

  fun isImagePermissionGranted(): Boolean {
    // Read from the controller's preferences, defaulting to false when never set.
    return prefs().getBoolean(PREF_IMAGE_PERMISSION_GRANTED, false)
  }

  fun setImagePermissionGranted(granted: Boolean) {
    with(prefs().edit()) {
      putBoolean(PREF_IMAGE_PERMISSION_GRANTED, granted)
      // apply saves asynchronously, without waiting for the write to finish.
      apply()
    }
  }

  companion object {
    private const val PREF_IMAGE_PERMISSION_GRANTED = "image_permission_granted"
  }
}
