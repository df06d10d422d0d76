/*
 * Holds the swatch views, one per mod colour, and the NotesView that the generated subclass reads
 * the selected colour from and sends taps to.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.NotesView;

/** Binding of R.layout.color_chooser: the six colour swatches of a note. */
public abstract class ColorChooserBinding extends ViewDataBinding {
  @NonNull
  public final ImageView[] swatches;

  @Bindable
  protected NotesView mView;

  protected ColorChooserBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView[] swatches) {
    super(_bindingComponent, _root, _localFieldCount);
    this.swatches = swatches;
  }

  /**
   * Implemented by ColorChooserBindingImpl, which also flags the view for rebinding.
   */
  public abstract void setView(@Nullable NotesView view);

  @Nullable
  public NotesView getView() {
    return mView;
  }
}
