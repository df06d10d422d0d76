/*
 * Declares the views and the three bindable variables (item, bulletMargin, controller) for one
 * sorting row, plus the static ways to create the binding. The inflate overloads inflate
 * R.layout.sorting_item, and the bind overloads attach to a view already inflated from that
 * layout. Both paths go through ViewDataBinding. The concrete subclass implements the abstract
 * setters. Each getter returns the last stored value, which may be null.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.model.SortingItem;

/**
 * The setters are abstract here. The subclass stores each value, marks it dirty and schedules a
 * rebind, while this base holds only the views and the last values.
 */
public abstract class SortingItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView arrow;

  @NonNull
  public final ImageView bullet;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView text;

  @Bindable
  protected SortingItem mItem;

  @Bindable
  protected Integer mBulletMargin;

  @Bindable
  protected TropoNotesController mController;

  /**
   * _localFieldCount is the number of observer slots the subclass uses. The four views arrive
   * already located and stay fixed for the life of the binding.
   */
  protected SortingItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView arrow, ImageView bullet, View divider, TextView text) {
    super(_bindingComponent, _root, _localFieldCount);
    this.arrow = arrow;
    this.bullet = bullet;
    this.divider = divider;
    this.text = text;
  }

  public abstract void setItem(@Nullable SortingItem item);

  @Nullable
  public SortingItem getItem() {
    return mItem;
  }

  public abstract void setBulletMargin(@Nullable Integer bulletMargin);

  @Nullable
  public Integer getBulletMargin() {
    return mBulletMargin;
  }

  public abstract void setController(@Nullable TropoNotesController controller);

  @Nullable
  public TropoNotesController getController() {
    return mController;
  }

  @NonNull
  public static SortingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component. With attachToRoot false, the caller must add the
    // returned root to a parent itself.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SortingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SortingItemBinding>inflateInternal(inflater, R.layout.sorting_item, root, attachToRoot, component);
  }

  @NonNull
  public static SortingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SortingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent given, no parent layout params are applied and the root is not attached
    // anywhere.
    return ViewDataBinding.<SortingItemBinding>inflateInternal(inflater, R.layout.sorting_item, null, false, component);
  }

  public static SortingItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SortingItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when view is the root of a sorting_item layout. A view from any other
    // layout yields a different binding type.
    return (SortingItemBinding)bind(component, view, R.layout.sorting_item);
  }
}
