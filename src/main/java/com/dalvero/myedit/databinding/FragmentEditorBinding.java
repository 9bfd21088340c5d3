/*
 * Binds the editor fragment layout to fourteen typed fields under a ConstraintLayout root. The
 * fields cover the MyCodeEditor, an EditorToolbar, a ProgressBar, and a group of search and
 * replace widgets: two EditTexts, three LinearLayouts, two Buttons and four ImageButtons. The
 * inflate methods produce the view tree and delegate to bind. bind alone constructs instances: it
 * resolves every id in a fixed order and throws on the first missing one. The fields are final and
 * set once, so a binding keeps pointing at the same views for as long as it is held.
 */
package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvero.myedit.R;
import com.dalvero.myedit.custom.MyCodeEditor;
import com.dalvero.myedit.editor.EditorToolbar;

public final class FragmentEditorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnReplaceAll;

  @NonNull
  public final Button btnReplaceCurrent;

  @NonNull
  public final ImageButton btnSearchClose;

  @NonNull
  public final ImageButton btnSearchNext;

  @NonNull
  public final ImageButton btnSearchPrev;

  @NonNull
  public final ImageButton cbFindReplace;

  /**
   * Typed as the custom MyCodeEditor, so callers get that class's methods directly from the
   * binding without casting the view.
   */
  @NonNull
  public final MyCodeEditor editor;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout replaceArea;

  @NonNull
  public final EditText replaceInput;

  @NonNull
  public final LinearLayout searchArea;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final EditText searchInput;

  /**
   * Resolved as an EditorToolbar view, not as a nested binding object, so it is reached through
   * its own class rather than through separate button fields here.
   */
  @NonNull
  public final EditorToolbar toolbar;

  private FragmentEditorBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnReplaceAll,
      @NonNull Button btnReplaceCurrent, @NonNull ImageButton btnSearchClose,
      @NonNull ImageButton btnSearchNext, @NonNull ImageButton btnSearchPrev,
      @NonNull ImageButton cbFindReplace, @NonNull MyCodeEditor editor,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout replaceArea,
      @NonNull EditText replaceInput, @NonNull LinearLayout searchArea,
      @NonNull LinearLayout searchBar, @NonNull EditText searchInput,
      @NonNull EditorToolbar toolbar) {
    this.rootView = rootView;
    this.btnReplaceAll = btnReplaceAll;
    this.btnReplaceCurrent = btnReplaceCurrent;
    this.btnSearchClose = btnSearchClose;
    this.btnSearchNext = btnSearchNext;
    this.btnSearchPrev = btnSearchPrev;
    this.cbFindReplace = cbFindReplace;
    this.editor = editor;
    this.progressBar = progressBar;
    this.replaceArea = replaceArea;
    this.replaceInput = replaceInput;
    this.searchArea = searchArea;
    this.searchBar = searchBar;
    this.searchInput = searchInput;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false because true would return the parent rather than the
    // ConstraintLayout that bind casts. Attaching is instead done by the addView call below, so
    // the parent still receives the new root when asked.
    View root = inflater.inflate(R.layout.fragment_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditorBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view so it can be reported.
    int id;
    // Lookups follow field order and set id first, so the reported id is the first one missing.
    // For example, if everything through search_bar resolves but search_input does not, the block
    // exits with id equal to R.id.search_input and the later toolbar lookup never runs.
    missingId: {
      id = R.id.btn_replace_all;
      Button btnReplaceAll = ViewBindings.findChildViewById(rootView, id);
      if (btnReplaceAll == null) {
        break missingId;
      }

      id = R.id.btn_replace_current;
      Button btnReplaceCurrent = ViewBindings.findChildViewById(rootView, id);
      if (btnReplaceCurrent == null) {
        break missingId;
      }

      id = R.id.btn_search_close;
      ImageButton btnSearchClose = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchClose == null) {
        break missingId;
      }

      id = R.id.btn_search_next;
      ImageButton btnSearchNext = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchNext == null) {
        break missingId;
      }

      id = R.id.btn_search_prev;
      ImageButton btnSearchPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchPrev == null) {
        break missingId;
      }

      id = R.id.cb_find_replace;
      ImageButton cbFindReplace = ViewBindings.findChildViewById(rootView, id);
      if (cbFindReplace == null) {
        break missingId;
      }

      id = R.id.editor;
      MyCodeEditor editor = ViewBindings.findChildViewById(rootView, id);
      if (editor == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.replace_area;
      LinearLayout replaceArea = ViewBindings.findChildViewById(rootView, id);
      if (replaceArea == null) {
        break missingId;
      }

      id = R.id.replace_input;
      EditText replaceInput = ViewBindings.findChildViewById(rootView, id);
      if (replaceInput == null) {
        break missingId;
      }

      id = R.id.search_area;
      LinearLayout searchArea = ViewBindings.findChildViewById(rootView, id);
      if (searchArea == null) {
        break missingId;
      }

      id = R.id.search_bar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.toolbar;
      EditorToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a ConstraintLayout; any other root type
      // throws ClassCastException.
      return new FragmentEditorBinding((ConstraintLayout) rootView, btnReplaceAll,
          btnReplaceCurrent, btnSearchClose, btnSearchNext, btnSearchPrev, cbFindReplace, editor,
          progressBar, replaceArea, replaceInput, searchArea, searchBar, searchInput, toolbar);
    }
    // Runs only after a failed lookup; it turns the numeric id into its full resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
