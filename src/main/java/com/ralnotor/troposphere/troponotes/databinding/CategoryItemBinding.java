/*
 * Holds the title view and the two variables that its generated subclass binds: mData supplies the
 * text, and mHandler the controller whose mod fonts style it.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.model.Category;

/** Binding of R.layout.category_item: the header row of a category in the notes list. */
public abstract class CategoryItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView title;

  @Bindable
  protected Category mData;

  @Bindable
  protected TropoNotesController mHandler;

  /**
   * _localFieldCount is the number of observable fields the subclass tracks;
   * CategoryItemBindingImpl passes 0.
   */
  protected CategoryItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
  }
}
