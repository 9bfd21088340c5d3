/*
 * Binds the view_opacity_control layout to typed fields. inflate produces the tree, and bind
 * resolves the opacity EditText, the GradientSeekBar and the label TextView beneath the root. It
 * returns a holder whose final fields keep those views, and any missing view aborts binding with a
 * NullPointerException.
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
import com.dalvero.myedit.custom.GradientSeekBar;

public final class ViewOpacityControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etOpacity;

  @NonNull
  public final GradientSeekBar seekbarOpacity;

  @NonNull
  public final TextView tvLabel;

  private ViewOpacityControlBinding(@NonNull LinearLayout rootView, @NonNull EditText etOpacity,
      @NonNull GradientSeekBar seekbarOpacity, @NonNull TextView tvLabel) {
    this.rootView = rootView;
    this.etOpacity = etOpacity;
    this.seekbarOpacity = seekbarOpacity;
    this.tvLabel = tvLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOpacityControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached tree with no parent to build layout params from; the caller must add
    // getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOpacityControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_opacity_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOpacityControlBinding bind(@NonNull View rootView) {
    // id holds the first view that could not be found
    int id;
    missingId: {
      id = R.id.et_opacity;
      EditText etOpacity = ViewBindings.findChildViewById(rootView, id);
      if (etOpacity == null) {
        break missingId;
      }

      id = R.id.seekbar_opacity;
      GradientSeekBar seekbarOpacity = ViewBindings.findChildViewById(rootView, id);
      if (seekbarOpacity == null) {
        break missingId;
      }

      id = R.id.tv_label;
      TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLabel == null) {
        // Reaching here means one of the three lookups failed; id was set just before that lookup,
        // so it names exactly the missing view.
        break missingId;
      }

      return new ViewOpacityControlBinding((LinearLayout) rootView, etOpacity, seekbarOpacity,
          tvLabel);
    }
    // getResourceName converts the numeric id into its readable resource name, one ending in
    // id/et_opacity for instance, so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
