/*
 * Wraps the reload-file dialog layout so its encoding Spinner and file-path TextView can be used
 * as typed fields. Both inflate methods build the view tree and then hand it to bind, and bind can
 * also be called on a root that was inflated elsewhere. bind looks up each required child by id
 * and throws if one is absent, so a returned instance never holds a null field.
 */
package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvero.myedit.R;

public final class DialogReloadFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner spinnerEncoding;

  @NonNull
  public final TextView tvFilePath;

  private DialogReloadFileBinding(@NonNull LinearLayout rootView, @NonNull Spinner spinnerEncoding,
      @NonNull TextView tvFilePath) {
    this.rootView = rootView;
    this.spinnerEncoding = spinnerEncoding;
    this.tvFilePath = tvFilePath;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReloadFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReloadFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching: with true, inflate would return the parent rather
    // than the new root, and bind would then search the wrong view. The parent still supplies the
    // layout params, and the view is added by hand below.
    View root = inflater.inflate(R.layout.dialog_reload_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReloadFileBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view so it can be reported.
    int id;
    missingId: {
      id = R.id.spinner_encoding;
      Spinner spinnerEncoding = ViewBindings.findChildViewById(rootView, id);
      if (spinnerEncoding == null) {
        break missingId;
      }

      id = R.id.tv_file_path;
      TextView tvFilePath = ViewBindings.findChildViewById(rootView, id);
      if (tvFilePath == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new DialogReloadFileBinding((LinearLayout) rootView, spinnerEncoding, tvFilePath);
    }
    // Only a failed lookup reaches this line, so the resource name lookup costs nothing on the
    // normal path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
