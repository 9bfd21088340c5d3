package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvero.myedit.R;
import com.dalvero.myedit.custom.BackgroundImageView;
import com.dalvero.myedit.custom.BlurControlView;
import com.dalvero.myedit.custom.OpacityControlView;

/**
 * Typed references for dialog_background_image_opacity: preview, opacity and blur controls, buttons.
 */
public final class DialogBackgroundImageOpacityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BackgroundImageView previewImage;

  @NonNull
  public final OpacityControlView opacityControl;

  @NonNull
  public final BlurControlView blurControl;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnOk;

  private DialogBackgroundImageOpacityBinding(@NonNull LinearLayout rootView, @NonNull BackgroundImageView previewImage, @NonNull OpacityControlView opacityControl, @NonNull BlurControlView blurControl, @NonNull Button btnCancel, @NonNull Button btnOk) {
    this.rootView = rootView;
    this.previewImage = previewImage;
    this.opacityControl = opacityControl;
    this.blurControl = blurControl;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBackgroundImageOpacityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBackgroundImageOpacityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_background_image_opacity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBackgroundImageOpacityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.preview_image;
      BackgroundImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.opacity_control;
      OpacityControlView opacityControl = ViewBindings.findChildViewById(rootView, id);
      if (opacityControl == null) {
        break missingId;
      }

      id = R.id.blur_control;
      BlurControlView blurControl = ViewBindings.findChildViewById(rootView, id);
      if (blurControl == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      Button btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      return new DialogBackgroundImageOpacityBinding((LinearLayout) rootView, previewImage, opacityControl, blurControl, btnCancel, btnOk);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
