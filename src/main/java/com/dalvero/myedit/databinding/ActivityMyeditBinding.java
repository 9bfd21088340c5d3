/*
 * Wraps the inflated activity_myedit layout, a FrameLayout root holding a toolbar, a background
 * image view, a coordinator layout and a separate container frame, in typed non-null fields. Both
 * inflate overloads end in bind, which looks up each child by ID in a fixed order. It then either
 * builds the holder or throws a NullPointerException naming the first missing ID, so no
 * half-filled binding is ever returned.
 */
package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.dalvero.myedit.R;
import com.dalvero.myedit.custom.BackgroundImageView;

public final class ActivityMyeditBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BackgroundImageView backgroundView;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  /**
   * A child found by its own ID, separate from frameLayout, which is the root.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  /**
   * Same object as rootView and as getRoot's result, assigned from the cast root in bind.
   */
  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityMyeditBinding(@NonNull FrameLayout rootView,
      @NonNull BackgroundImageView backgroundView, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull FrameLayout fragmentContainer, @NonNull FrameLayout frameLayout,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.backgroundView = backgroundView;
    this.coordinatorLayout = coordinatorLayout;
    this.fragmentContainer = fragmentContainer;
    this.frameLayout = frameLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyeditBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller places the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyeditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent given here is not attached by inflate; it is added by hand below, and it must not
    // be null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_myedit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyeditBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still set to the ID just tried, which the lines after
    // the block turn into the message.
    missingId: {
      id = R.id.background_view;
      BackgroundImageView backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      CoordinatorLayout coordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after the first three
      // lookups have succeeded.
      FrameLayout frameLayout = (FrameLayout) rootView;

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMyeditBinding((FrameLayout) rootView, backgroundView, coordinatorLayout,
          fragmentContainer, frameLayout, toolbar);
    }
    // Runs only after a break, e.g. if the layout lacks a toolbar, the message ends with the
    // toolbar ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
