/*
 * Describes one note row built from the note_item layout. The row has a bullet image, a text view
 * that positions it, title and content texts, and a divider, with a foreground layout lying over a
 * delete background and label. Three bindable variables feed it: a content string, a Note and a
 * TropoNotesController. The subclass implements their setters and maps the values onto the views,
 * while this class stores them and returns them from the getters. Every inflate and bind overload
 * resolves to R.layout.note_item, using the default binding component when none is passed.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.database.Note;

public abstract class NoteItemBinding extends ViewDataBinding {
  public final ImageView bullet;

  @NonNull
  public final TextView bulletPositioner;

  @NonNull
  public final TextView contentView;

  @NonNull
  public final View deleteBackground;

  @NonNull
  public final TextView deleteLabel;

  @NonNull
  public final View divider2;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ConstraintLayout viewForeground;

  /**
   * Kept apart from the Note; it sets the content view's text and, together with the note's color,
   * decides the bullet's color.
   */
  @Bindable
  protected String mContent;

  /**
   * Supplies the bullet color, the url placed on the row's root tag, and the title text.
   */
  @Bindable
  protected Note mData;

  /**
   * Supplies the row's click handling and, through its mod's fonts, the fonts for the title,
   * content and bullet positioner; null leaves these unset.
   */
  @Bindable
  @Nullable
  protected TropoNotesController mHandler;

  protected NoteItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView bullet, TextView bulletPositioner, TextView contentView, View deleteBackground,
      TextView deleteLabel, View divider2, TextView titleView, ConstraintLayout viewForeground) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bullet = bullet;
    this.bulletPositioner = bulletPositioner;
    this.contentView = contentView;
    this.deleteBackground = deleteBackground;
    this.deleteLabel = deleteLabel;
    this.divider2 = divider2;
    this.titleView = titleView;
    this.viewForeground = viewForeground;
  }

  /**
   * Each setter implementation must mark its variable dirty and request a rebind; storing the
   * field alone would not refresh the views.
   */
  public abstract void setContent(@Nullable String content);

  @Nullable
  public String getContent() {
    return mContent;
  }

  public abstract void setData(@Nullable Note data);

  @Nullable
  public Note getData() {
    return mData;
  }

  public abstract void setHandler(@Nullable TropoNotesController handler);

  @Nullable
  public TropoNotesController getHandler() {
    return mHandler;
  }

  @NonNull
  public static NoteItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NoteItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Attaches the inflated row to root only when attachToRoot is true; root may be null.
    return ViewDataBinding.<NoteItemBinding>inflateInternal(inflater, R.layout.note_item, root, attachToRoot, component);
  }

  @NonNull
  public static NoteItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NoteItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates the row with no parent, so the caller must add the returned root view to a
    // container.
    return ViewDataBinding.<NoteItemBinding>inflateInternal(inflater, R.layout.note_item, null, false, component);
  }

  @NonNull
  public static NoteItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static NoteItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, so the cast holds only for a view inflated from
    // note_item.
    return (NoteItemBinding)bind(component, view, R.layout.note_item);
  }
}
