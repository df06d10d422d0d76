/*
 * Declares handles to the notes screen's views and its single bindable controller. The static
 * methods inflate R.layout.tropo_notes or bind to a view already inflated from it. The
 * four-argument inflate and two-argument bind take an explicit component, and the other overloads
 * pass DataBindingUtil's default. The concrete subclass supplies setController, which stores the
 * controller and schedules a rebind. getController returns the last value, possibly null.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;

/**
 * Ten views are exposed. Some of them, the guidelines, the notes RecyclerView and the divider,
 * receive no bound values and are reached only through these fields.
 */
public abstract class TropoNotesBinding extends ViewDataBinding {
  @NonNull
  public final View divider;

  @NonNull
  public final TextView emptyListSubtitle;

  @NonNull
  public final TextView emptyListTitle;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final Guideline guideline4;

  @NonNull
  public final MaterialCardView listParent;

  @NonNull
  public final RecyclerView notes;

  @NonNull
  public final AppCompatSpinner options;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @Bindable
  protected TropoNotesController mController;

  /**
   * _localFieldCount sizes the observer slots the subclass uses. The views arrive already found
   * and never change afterwards.
   */
  protected TropoNotesBinding(Object _bindingComponent, View _root, int _localFieldCount, View divider,
      TextView emptyListSubtitle, TextView emptyListTitle, Guideline guideline3, Guideline guideline4,
      MaterialCardView listParent, RecyclerView notes, AppCompatSpinner options, TextView textView3,
      TextView textView4) {
    super(_bindingComponent, _root, _localFieldCount);
    this.divider = divider;
    this.emptyListSubtitle = emptyListSubtitle;
    this.emptyListTitle = emptyListTitle;
    this.guideline3 = guideline3;
    this.guideline4 = guideline4;
    this.listParent = listParent;
    this.notes = notes;
    this.options = options;
    this.textView3 = textView3;
    this.textView4 = textView4;
  }

  public abstract void setController(@Nullable TropoNotesController controller);

  @Nullable
  public TropoNotesController getController() {
    return mController;
  }

  @NonNull
  public static TropoNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TropoNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true, the inflated root is added to root at once. Either way, the returned
    // binding wraps the same inflated tree.
    return ViewDataBinding.<TropoNotesBinding>inflateInternal(inflater, R.layout.tropo_notes, root, attachToRoot, component);
  }

  @NonNull
  public static TropoNotesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TropoNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and no attach, no parent layout params are applied to the root.
    return ViewDataBinding.<TropoNotesBinding>inflateInternal(inflater, R.layout.tropo_notes, null, false, component);
  }

  public static TropoNotesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TropoNotesBinding bind(@NonNull View view, @Nullable Object component) {
    // This works only on the root view of a tropo_notes layout. The cast fails if the view belongs
    // to any other layout's binding.
    return (TropoNotesBinding)bind(component, view, R.layout.tropo_notes);
  }
}
