package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvero.myedit.R;

/**
 * Typed references for dialog_file_explorer, the open-file dialog: current folder, file list, encoding and close button.
 */
public final class DialogFileExplorerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCurrentPath;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout encodingSelectLayout;

  @NonNull
  public final Spinner spinnerEncoding;

  @NonNull
  public final Button btnClose;

  private DialogFileExplorerBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCurrentPath, @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerView, @NonNull LinearLayout encodingSelectLayout, @NonNull Spinner spinnerEncoding, @NonNull Button btnClose) {
    this.rootView = rootView;
    this.tvCurrentPath = tvCurrentPath;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.encodingSelectLayout = encodingSelectLayout;
    this.spinnerEncoding = spinnerEncoding;
    this.btnClose = btnClose;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFileExplorerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFileExplorerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_file_explorer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFileExplorerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_current_path;
      TextView tvCurrentPath = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPath == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.encoding_select_layout;
      LinearLayout encodingSelectLayout = ViewBindings.findChildViewById(rootView, id);
      if (encodingSelectLayout == null) {
        break missingId;
      }

      id = R.id.spinner_encoding;
      Spinner spinnerEncoding = ViewBindings.findChildViewById(rootView, id);
      if (spinnerEncoding == null) {
        break missingId;
      }

      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      return new DialogFileExplorerBinding((LinearLayout) rootView, tvCurrentPath, progressBar, recyclerView, encodingSelectLayout, spinnerEncoding, btnClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
