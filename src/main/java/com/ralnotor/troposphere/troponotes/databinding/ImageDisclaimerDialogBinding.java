/*
 * Gives direct access to the accept and cancel buttons and the info text of the
 * image_disclaimer_dialog layout. No bindable variables are declared, so callers inflate or bind
 * it and then attach their own listeners and text. Every inflate overload ends in inflateInternal
 * with R.layout.image_disclaimer_dialog, and overloads without a component use
 * DataBindingUtil.getDefaultComponent(). bind wraps a view already inflated from that layout.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.R;

public abstract class ImageDisclaimerDialogBinding extends ViewDataBinding {
  @NonNull
  public final Button accept;

  @NonNull
  public final Button cancel;

  @NonNull
  public final TextView info;

  protected ImageDisclaimerDialogBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button accept, Button cancel, TextView info) {
    // The superclass records the component, root and local field count first; each final view
    // field is then assigned once.
    super(_bindingComponent, _root, _localFieldCount);
    this.accept = accept;
    this.cancel = cancel;
    this.info = info;
  }

  @NonNull
  public static ImageDisclaimerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ImageDisclaimerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Attaches the inflated layout to root only when attachToRoot is true; a null root yields a
    // view without parent layout parameters.
    return ViewDataBinding.<ImageDisclaimerDialogBinding>inflateInternal(inflater, R.layout.image_disclaimer_dialog, root, attachToRoot, component);
  }

  @NonNull
  public static ImageDisclaimerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ImageDisclaimerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller must place the returned root view
    // into a container.
    return ViewDataBinding.<ImageDisclaimerDialogBinding>inflateInternal(inflater, R.layout.image_disclaimer_dialog, null, false, component);
  }

  @NonNull
  public static ImageDisclaimerDialogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ImageDisclaimerDialogBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class for the view, so the cast holds only for a view
    // inflated from image_disclaimer_dialog.
    return (ImageDisclaimerDialogBinding)bind(component, view, R.layout.image_disclaimer_dialog);
  }
}
