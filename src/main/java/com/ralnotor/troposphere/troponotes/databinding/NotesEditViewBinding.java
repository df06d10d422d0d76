/*
 * Ties the notes_edit_view layout to typed view references and four data-binding variables: a
 * controller, a keyboard flag, a JSON note and a NotesView. Each static inflate and bind overload
 * ends in a ViewDataBinding call for R.layout.notes_edit_view, using the default binding component
 * when the caller passes none. The constructor receives every view already resolved and keeps each
 * in a public final field, so callers reach widgets without lookups. The variable setters are
 * abstract, and each getter returns its protected field, which holds null until something assigns
 * it.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.NotesView;
import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.ui.NoteEditLayout;
import com.ralnotor.troposphere.troponotes.ui.NoteEditText;
import com.ralnotor.troposphere.troponotes.ui.NoteScrollView;

import org.telvono.JSONObject;

public abstract class NotesEditViewBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton addPhoto;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final View bg;

  @NonNull
  public final ImageView bullet;

  /**
   * A nested binding for the colour chooser layout rather than a plain view, so its own widgets
   * are reached through this object.
   */
  @NonNull
  public final ColorChooserBinding colorChooserLayout;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView done;

  @NonNull
  public final NoteEditText editText;

  @NonNull
  public final View gestureHandler;

  /**
   * Layout-only guide with no content; kept as a reference like the other views.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final ImageButton keyboard;

  @NonNull
  public final NoteScrollView noteBackground;

  @NonNull
  public final NoteEditLayout noteEditLayout;

  @NonNull
  public final View overlay;

  @NonNull
  public final ImageButton selectColor;

  @NonNull
  public final ImageButton share;

  @NonNull
  public final TextView textShort;

  @NonNull
  public final TextView title;

  @Bindable
  protected TropoNotesController mController;

  /**
   * An observable wrapper rather than a boolean, so the flag can change without replacing the
   * reference, and the reference itself may still be null.
   */
  @Bindable
  protected ObservableBoolean mHasKeyboard;

  @Bindable
  protected JSONObject mNote;

  @Bindable
  protected NotesView mView;

  /**
   * The local field count and the views are handed over already found; the super call must come
   * first, after which each view is stored once and never reassigned.
   */
  protected NotesEditViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton addPhoto, ImageView arrow, View bg, ImageView bullet,
      ColorChooserBinding colorChooserLayout, View divider, TextView done, NoteEditText editText,
      View gestureHandler, Guideline guideline, Guideline guideline2, ImageButton keyboard,
      NoteScrollView noteBackground, NoteEditLayout noteEditLayout, View overlay,
      ImageButton selectColor, ImageButton share, TextView textShort, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addPhoto = addPhoto;
    this.arrow = arrow;
    this.bg = bg;
    this.bullet = bullet;
    this.colorChooserLayout = colorChooserLayout;
    this.divider = divider;
    this.done = done;
    this.editText = editText;
    this.gestureHandler = gestureHandler;
    this.guideline = guideline;
    this.guideline2 = guideline2;
    this.keyboard = keyboard;
    this.noteBackground = noteBackground;
    this.noteEditLayout = noteEditLayout;
    this.overlay = overlay;
    this.selectColor = selectColor;
    this.share = share;
    this.textShort = textShort;
    this.title = title;
  }

  /**
   * Abstract, so the concrete binding decides how a new controller is stored and applied.
   */
  public abstract void setController(@Nullable TropoNotesController controller);

  @Nullable
  public TropoNotesController getController() {
    return mController;
  }

  public abstract void setHasKeyboard(@Nullable ObservableBoolean hasKeyboard);

  @Nullable
  public ObservableBoolean getHasKeyboard() {
    return mHasKeyboard;
  }

  public abstract void setNote(@Nullable JSONObject note);

  @Nullable
  public JSONObject getNote() {
    return mNote;
  }

  public abstract void setView(@Nullable NotesView view);

  @Nullable
  public NotesView getView() {
    return mView;
  }

  @NonNull
  public static NotesEditViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the component-taking overload with the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static NotesEditViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The root view group and attach flag are passed through unchanged, so the root supplies
    // layout parameters and optionally becomes the parent.
    return ViewDataBinding.<NotesEditViewBinding>inflateInternal(inflater, R.layout.notes_edit_view, root, attachToRoot, component);
  }

  @NonNull
  public static NotesEditViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Same delegation as above, for callers with no parent view group.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static NotesEditViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null root and false yields a root view with no parent; the caller must add it
    // somewhere.
    return ViewDataBinding.<NotesEditViewBinding>inflateInternal(inflater, R.layout.notes_edit_view, null, false, component);
  }

  public static NotesEditViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static NotesEditViewBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of a notes_edit_view layout, since the general bind call is told
    // that layout id and its result is cast to this type.
    return (NotesEditViewBinding)bind(component, view, R.layout.notes_edit_view);
  }
}
