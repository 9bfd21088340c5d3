package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvero.myedit.R;

/**
 * Typed references for fragment_local_file_font_list: recent font files, file chooser, font list and empty state.
 */
public final class FragmentLocalFileFontListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner spinnerRecentFiles;

  @NonNull
  public final Button btnApplyRecentFile;

  @NonNull
  public final Button btnSelectFontFile;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewLocalFonts;

  @NonNull
  public final LinearLayout layoutEmptyState;

  private FragmentLocalFileFontListBinding(@NonNull LinearLayout rootView, @NonNull Spinner spinnerRecentFiles, @NonNull Button btnApplyRecentFile, @NonNull Button btnSelectFontFile, @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerViewLocalFonts, @NonNull LinearLayout layoutEmptyState) {
    this.rootView = rootView;
    this.spinnerRecentFiles = spinnerRecentFiles;
    this.btnApplyRecentFile = btnApplyRecentFile;
    this.btnSelectFontFile = btnSelectFontFile;
    this.progressBar = progressBar;
    this.recyclerViewLocalFonts = recyclerViewLocalFonts;
    this.layoutEmptyState = layoutEmptyState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLocalFileFontListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLocalFileFontListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_local_file_font_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLocalFileFontListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.spinner_recent_files;
      Spinner spinnerRecentFiles = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRecentFiles == null) {
        break missingId;
      }

      id = R.id.btn_apply_recent_file;
      Button btnApplyRecentFile = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyRecentFile == null) {
        break missingId;
      }

      id = R.id.btn_select_font_file;
      Button btnSelectFontFile = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectFontFile == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view_local_fonts;
      RecyclerView recyclerViewLocalFonts = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewLocalFonts == null) {
        break missingId;
      }

      id = R.id.layout_empty_state;
      LinearLayout layoutEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyState == null) {
        break missingId;
      }

      return new FragmentLocalFileFontListBinding((LinearLayout) rootView, spinnerRecentFiles, btnApplyRecentFile, btnSelectFontFile, progressBar, recyclerViewLocalFonts, layoutEmptyState);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
