/*
 * Holds typed references to the three views of the dialog_image layout: a background view, a close
 * button and a TouchImageView. Callers reach these views through the fields instead of looking
 * them up by id. Each inflate overload ends in ViewDataBinding.inflateInternal with
 * R.layout.dialog_image, and the bind overloads wrap a view already inflated from that layout.
 * Overloads without a component argument pass DataBindingUtil.getDefaultComponent(). No variables
 * are declared, so after inflating, a caller wires listeners or content onto the exposed fields
 * itself.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.views.TouchImageView;

public abstract class DialogImageBinding extends ViewDataBinding {
  @NonNull
  public final View background;

  @NonNull
  public final AppCompatImageButton close;

  @NonNull
  public final TouchImageView image;

  protected DialogImageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View background, AppCompatImageButton close, TouchImageView image) {
    // The superclass must record the binding component, root and local field count first; the view
    // fields are final, so each is assigned exactly once after that.
    super(_bindingComponent, _root, _localFieldCount);
    this.background = background;
    this.close = close;
    this.image = image;
  }

  @NonNull
  public static DialogImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.dialog_image into root and attaches the result only when
    // attachToRoot is true; with a null root the layout is inflated without a parent's layout
    // parameters.
    return ViewDataBinding.<DialogImageBinding>inflateInternal(inflater, R.layout.dialog_image, root, attachToRoot, component);
  }

  @NonNull
  public static DialogImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Passes a null root and false, so the returned root view is detached, and the caller must add
    // it to a container.
    return ViewDataBinding.<DialogImageBinding>inflateInternal(inflater, R.layout.dialog_image, null, false, component);
  }

  @NonNull
  public static DialogImageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogImageBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects which binding class is built for the view, so the cast holds only for
    // a view inflated from dialog_image.
    return (DialogImageBinding)bind(component, view, R.layout.dialog_image);
  }
}
