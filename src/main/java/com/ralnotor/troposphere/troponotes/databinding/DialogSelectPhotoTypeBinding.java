/*
 * Exposes the views of the dialog_select_photo_type layout and one bindable PhotoHandler variable.
 * The views are two buttons, each paired with an icon and a label, plus a heading text view. The
 * concrete subclass implements setHandler and turns the handler into click listeners on the two
 * buttons; this class only keeps the handler in mHandler and returns it from getHandler. Inflate
 * and bind overloads all resolve to R.layout.dialog_select_photo_type and use the default binding
 * component when none is given. A caller inflates the binding and then calls setHandler so that
 * the buttons respond to clicks.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.photo.PhotoHandler;

public abstract class DialogSelectPhotoTypeBinding extends ViewDataBinding {
  @NonNull
  public final Button chooseImage;

  @NonNull
  public final ImageView chooseImageIcon;

  @NonNull
  public final TextView chooseImageLabel;

  @NonNull
  public final Button takePhoto;

  @NonNull
  public final ImageView takePhotoIcon;

  @NonNull
  public final TextView takePhotoLabel;

  @NonNull
  public final TextView textView;

  /**
   * Written only through setHandler, which also marks it dirty so the next binding pass rewires
   * both buttons; null is allowed and leaves both buttons without click listeners.
   */
  @Bindable
  protected PhotoHandler mHandler;

  protected DialogSelectPhotoTypeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button chooseImage, ImageView chooseImageIcon, TextView chooseImageLabel, Button takePhoto,
      ImageView takePhotoIcon, TextView takePhotoLabel, TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.chooseImage = chooseImage;
    this.chooseImageIcon = chooseImageIcon;
    this.chooseImageLabel = chooseImageLabel;
    this.takePhoto = takePhoto;
    this.takePhotoIcon = takePhotoIcon;
    this.takePhotoLabel = takePhotoLabel;
    this.textView = textView;
  }

  /**
   * Implementations must store the handler and also schedule a rebind; assigning mHandler alone
   * would leave the buttons' listeners unchanged.
   */
  public abstract void setHandler(@Nullable PhotoHandler handler);

  @Nullable
  public PhotoHandler getHandler() {
    return mHandler;
  }

  @NonNull
  public static DialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the dialog layout into root and attaches it only when attachToRoot is true; root
    // may be null.
    return ViewDataBinding.<DialogSelectPhotoTypeBinding>inflateInternal(inflater, R.layout.dialog_select_photo_type, root, attachToRoot, component);
  }

  @NonNull
  public static DialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the returned root view has no layout parameters from a container
    // until the caller adds it.
    return ViewDataBinding.<DialogSelectPhotoTypeBinding>inflateInternal(inflater, R.layout.dialog_select_photo_type, null, false, component);
  }

  @NonNull
  public static DialogSelectPhotoTypeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogSelectPhotoTypeBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id picks the binding class for the view, so the cast is valid only for a view
    // inflated from dialog_select_photo_type.
    return (DialogSelectPhotoTypeBinding)bind(component, view, R.layout.dialog_select_photo_type);
  }
}
