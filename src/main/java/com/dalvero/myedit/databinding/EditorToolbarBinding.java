/*
 * Binds the editor toolbar layout, whose root is a HorizontalScrollView, to sixteen typed button
 * fields: fourteen ImageButtons and two AutoRepeatImageButtons. inflate builds the view tree and
 * passes it to bind. bind is the only path to the private constructor. It looks up all sixteen
 * children by id in a fixed order and throws on the first one it cannot find. As a result, every
 * field of a returned binding refers to a view from the inflated layout, and no caller needs null
 * checks before using a button.
 */
package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvero.myedit.R;
import com.dalvero.myedit.editor.AutoRepeatImageButton;

public final class EditorToolbarBinding implements ViewBinding {
  @NonNull
  private final HorizontalScrollView rootView;

  @NonNull
  public final ImageButton btnCopy;

  /**
   * Held as AutoRepeatImageButton rather than ImageButton, like btnCursorRight, so callers reach
   * that subclass's own members without a cast. bind requests the same type when it looks the view
   * up.
   */
  @NonNull
  public final AutoRepeatImageButton btnCursorLeft;

  @NonNull
  public final AutoRepeatImageButton btnCursorRight;

  @NonNull
  public final ImageButton btnCut;

  @NonNull
  public final ImageButton btnGotoEnd;

  @NonNull
  public final ImageButton btnGotoLineEnd;

  @NonNull
  public final ImageButton btnGotoLineStart;

  @NonNull
  public final ImageButton btnGotoStart;

  @NonNull
  public final ImageButton btnInsertTab;

  @NonNull
  public final ImageButton btnOpen;

  @NonNull
  public final ImageButton btnPaste;

  @NonNull
  public final ImageButton btnRedo;

  @NonNull
  public final ImageButton btnSave;

  @NonNull
  public final ImageButton btnSaveAs;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final ImageButton btnUndo;

  private EditorToolbarBinding(@NonNull HorizontalScrollView rootView, @NonNull ImageButton btnCopy,
      @NonNull AutoRepeatImageButton btnCursorLeft,
      @NonNull AutoRepeatImageButton btnCursorRight, @NonNull ImageButton btnCut,
      @NonNull ImageButton btnGotoEnd, @NonNull ImageButton btnGotoLineEnd,
      @NonNull ImageButton btnGotoLineStart, @NonNull ImageButton btnGotoStart,
      @NonNull ImageButton btnInsertTab, @NonNull ImageButton btnOpen,
      @NonNull ImageButton btnPaste, @NonNull ImageButton btnRedo, @NonNull ImageButton btnSave,
      @NonNull ImageButton btnSaveAs, @NonNull ImageButton btnSearch,
      @NonNull ImageButton btnUndo) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnCursorLeft = btnCursorLeft;
    this.btnCursorRight = btnCursorRight;
    this.btnCut = btnCut;
    this.btnGotoEnd = btnGotoEnd;
    this.btnGotoLineEnd = btnGotoLineEnd;
    this.btnGotoLineStart = btnGotoLineStart;
    this.btnGotoStart = btnGotoStart;
    this.btnInsertTab = btnInsertTab;
    this.btnOpen = btnOpen;
    this.btnPaste = btnPaste;
    this.btnRedo = btnRedo;
    this.btnSave = btnSave;
    this.btnSaveAs = btnSaveAs;
    this.btnSearch = btnSearch;
    this.btnUndo = btnUndo;
  }

  @Override
  @NonNull
  public HorizontalScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static EditorToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without any parent layout params and stays detached
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditorToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false in every case, because true would make inflate return the
    // parent instead of the scroll view that bind needs. When attachToParent is set, the root is
    // added to the parent by the explicit addView call below.
    View root = inflater.inflate(R.layout.editor_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditorToolbarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view so it can be reported.
    int id;
    // Each step assigns id before searching, so at a break id holds the id whose lookup just
    // failed. For example, if the first eleven lookups succeed and btn_redo is absent, the block
    // exits with id equal to R.id.btn_redo, and the exception below names that resource.
    missingId: {
      id = R.id.btn_copy;
      ImageButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_cursor_left;
      AutoRepeatImageButton btnCursorLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnCursorLeft == null) {
        break missingId;
      }

      id = R.id.btn_cursor_right;
      AutoRepeatImageButton btnCursorRight = ViewBindings.findChildViewById(rootView, id);
      if (btnCursorRight == null) {
        break missingId;
      }

      id = R.id.btn_cut;
      ImageButton btnCut = ViewBindings.findChildViewById(rootView, id);
      if (btnCut == null) {
        break missingId;
      }

      id = R.id.btn_goto_end;
      ImageButton btnGotoEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnGotoEnd == null) {
        break missingId;
      }

      id = R.id.btn_goto_line_end;
      ImageButton btnGotoLineEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnGotoLineEnd == null) {
        break missingId;
      }

      id = R.id.btn_goto_line_start;
      ImageButton btnGotoLineStart = ViewBindings.findChildViewById(rootView, id);
      if (btnGotoLineStart == null) {
        break missingId;
      }

      id = R.id.btn_goto_start;
      ImageButton btnGotoStart = ViewBindings.findChildViewById(rootView, id);
      if (btnGotoStart == null) {
        break missingId;
      }

      id = R.id.btn_insert_tab;
      ImageButton btnInsertTab = ViewBindings.findChildViewById(rootView, id);
      if (btnInsertTab == null) {
        break missingId;
      }

      id = R.id.btn_open;
      ImageButton btnOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnOpen == null) {
        break missingId;
      }

      id = R.id.btn_paste;
      ImageButton btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      id = R.id.btn_redo;
      ImageButton btnRedo = ViewBindings.findChildViewById(rootView, id);
      if (btnRedo == null) {
        break missingId;
      }

      id = R.id.btn_save;
      ImageButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_save_as;
      ImageButton btnSaveAs = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAs == null) {
        break missingId;
      }

      id = R.id.btn_search;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btn_undo;
      ImageButton btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a HorizontalScrollView; a different root
      // type throws ClassCastException instead of the missing-view error.
      return new EditorToolbarBinding((HorizontalScrollView) rootView, btnCopy, btnCursorLeft,
          btnCursorRight, btnCut, btnGotoEnd, btnGotoLineEnd, btnGotoLineStart, btnGotoStart,
          btnInsertTab, btnOpen, btnPaste, btnRedo, btnSave, btnSaveAs, btnSearch, btnUndo);
    }
    // getResourceName converts the numeric id into its full resource name so the message is
    // readable. The lookup only runs once a view is already known to be missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
