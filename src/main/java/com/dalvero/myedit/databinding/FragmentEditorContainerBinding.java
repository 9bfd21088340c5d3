/*
 * Binds the editor container layout to five typed fields under a ConstraintLayout root: a
 * BackgroundImageView, a PostItView, a SnowfallView from the snowfall library, a LockableTabLayout
 * and a ViewPager2. inflate builds the tree and passes it to bind. bind finds each child by id and
 * either returns a complete binding or throws, naming the first id it could not find.
 */
package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.jetradarmobile.snowfall.SnowfallView;
import com.dalvero.myedit.R;
import com.dalvero.myedit.custom.BackgroundImageView;
import com.dalvero.myedit.custom.PostItView;
import com.dalvero.myedit.editor.LockableTabLayout;

public final class FragmentEditorContainerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BackgroundImageView backgroundView;

  @NonNull
  public final PostItView postItView;

  @NonNull
  public final SnowfallView snowfallView;

  /**
   * Held as LockableTabLayout rather than a plain tab layout, so callers reach its own members
   * without casting; bind requests this same type.
   */
  @NonNull
  public final LockableTabLayout tabLayout;

  @NonNull
  public final ViewPager2 viewPager;

  private FragmentEditorContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull BackgroundImageView backgroundView, @NonNull PostItView postItView,
      @NonNull SnowfallView snowfallView, @NonNull LockableTabLayout tabLayout,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.backgroundView = backgroundView;
    this.postItView = postItView;
    this.snowfallView = snowfallView;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditorContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditorContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the container root and not the
    // parent. Attachment, when requested, is done by the explicit addView call below.
    View root = inflater.inflate(R.layout.fragment_editor_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditorContainerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view so it can be reported.
    int id;
    // Lookups run in field order, with id assigned before each search. For example, if
    // background_view and postItView resolve but snowfallView does not, the block exits with id
    // equal to R.id.snowfallView, and tabLayout and viewPager are never searched.
    missingId: {
      id = R.id.background_view;
      BackgroundImageView backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      id = R.id.postItView;
      PostItView postItView = ViewBindings.findChildViewById(rootView, id);
      if (postItView == null) {
        break missingId;
      }

      id = R.id.snowfallView;
      SnowfallView snowfallView = ViewBindings.findChildViewById(rootView, id);
      if (snowfallView == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      LockableTabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; a different root type throws ClassCastException
      // here instead of the missing-view exception.
      return new FragmentEditorContainerBinding((ConstraintLayout) rootView, backgroundView,
          postItView, snowfallView, tabLayout, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
