package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
 * Typed references for dialog_file_save_as: folder list, file name and extension, encoding and buttons.
 */
public final class DialogFileSaveAsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCurrentPath;

  @NonNull
  public final ImageButton btnHome;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText etFileName;

  @NonNull
  public final EditText etFileExtension;

  @NonNull
  public final Spinner spinnerEncoding;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSave;

  private DialogFileSaveAsBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCurrentPath, @NonNull ImageButton btnHome, @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerView, @NonNull EditText etFileName, @NonNull EditText etFileExtension, @NonNull Spinner spinnerEncoding, @NonNull Button btnCancel, @NonNull Button btnSave) {
    this.rootView = rootView;
    this.tvCurrentPath = tvCurrentPath;
    this.btnHome = btnHome;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.etFileName = etFileName;
    this.etFileExtension = etFileExtension;
    this.spinnerEncoding = spinnerEncoding;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFileSaveAsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFileSaveAsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_file_save_as, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFileSaveAsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_current_path;
      TextView tvCurrentPath = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPath == null) {
        break missingId;
      }

      id = R.id.btn_home;
      ImageButton btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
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

      id = R.id.et_file_name;
      EditText etFileName = ViewBindings.findChildViewById(rootView, id);
      if (etFileName == null) {
        break missingId;
      }

      id = R.id.et_file_extension;
      EditText etFileExtension = ViewBindings.findChildViewById(rootView, id);
      if (etFileExtension == null) {
        break missingId;
      }

      id = R.id.spinner_encoding;
      Spinner spinnerEncoding = ViewBindings.findChildViewById(rootView, id);
      if (spinnerEncoding == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      return new DialogFileSaveAsBinding((LinearLayout) rootView, tvCurrentPath, btnHome, progressBar, recyclerView, etFileName, etFileExtension, spinnerEncoding, btnCancel, btnSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
