/*
 * Binds the view_blur_control layout to typed fields. inflate creates the tree and hands it to
 * bind, which looks up the blur EditText, the BlurSeekBar and the label TextView under the root,
 * in that order, and wraps them with the root. The first view not found stops the lookups and ends
 * in an exception naming it.
 */
package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvero.myedit.R;
import com.dalvero.myedit.custom.BlurSeekBar;

public final class ViewBlurControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etBlur;

  @NonNull
  public final BlurSeekBar seekbarBlur;

  @NonNull
  public final TextView tvLabel;

  private ViewBlurControlBinding(@NonNull LinearLayout rootView, @NonNull EditText etBlur,
      @NonNull BlurSeekBar seekbarBlur, @NonNull TextView tvLabel) {
    this.rootView = rootView;
    this.etBlur = etBlur;
    this.seekbarBlur = seekbarBlur;
    this.tvLabel = tvLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBlurControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBlurControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand rather than by the inflater, so a true attachToParent with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.view_blur_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBlurControlBinding bind(@NonNull View rootView) {
    // id holds the first view that could not be found
    int id;
    missingId: {
      id = R.id.et_blur;
      EditText etBlur = ViewBindings.findChildViewById(rootView, id);
      if (etBlur == null) {
        break missingId;
      }

      id = R.id.seekbar_blur;
      BlurSeekBar seekbarBlur = ViewBindings.findChildViewById(rootView, id);
      if (seekbarBlur == null) {
        // Lookups run in order, so when et_blur exists but seekbar_blur does not, id holds
        // R.id.seekbar_blur and tv_label is never searched.
        break missingId;
      }

      id = R.id.tv_label;
      TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLabel == null) {
        break missingId;
      }

      // This cast requires the layout's root to be a LinearLayout.
      return new ViewBlurControlBinding((LinearLayout) rootView, etBlur, seekbarBlur, tvLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
