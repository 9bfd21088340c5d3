/*
 * Wraps the inflated activity_settings layout, a LinearLayout root, in one non-null field per
 * control: colour preview views, buttons, row layouts, two seek bars, an encoding spinner, eight
 * switches, a toolbar and three text views. Callers inflate the layout or pass an existing root to
 * bind. Either way, bind looks up all 36 children by ID in alphabetical field order and builds the
 * holder in one constructor call. If any lookup fails, it stops there and throws a
 * NullPointerException naming that ID, so a caller never receives a partly filled binding.
 */
package com.dalvero.myedit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.dalvero.myedit.R;
import com.dalvero.myedit.custom.BackgroundImageView;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The LinearLayout at the top of the tree, cast from bind's argument in its final constructor
   * call; unlike the other fields, it is not found by ID and has no null check.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a plain View, so callers can use only View methods on it, such as
   * setBackgroundColor, unless they cast; the same holds for the other four preview fields.
   */
  @NonNull
  public final View backgroundColorPreview;

  /**
   * First of nine Button fields; each lookup result is assigned to Button, so the view under that
   * ID must be a Button or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final Button btnChooseBackgroundColor;

  @NonNull
  public final Button btnChooseBackgroundImage;

  @NonNull
  public final Button btnChooseFont;

  @NonNull
  public final Button btnChooseFontColor;

  @NonNull
  public final Button btnChooseLineDividerColor;

  @NonNull
  public final Button btnChooseLineNumberBackgroundColor;

  @NonNull
  public final Button btnChooseLineNumberColor;

  @NonNull
  public final Button btnRemoveBackgroundImage;

  @NonNull
  public final Button btnResetSettings;

  /**
   * Plain View like backgroundColorPreview; the binding sets no colour on it, so anything it shows
   * comes from the layout or from caller code.
   */
  @NonNull
  public final View fontColorPreview;

  /**
   * The only field of this package's BackgroundImageView type in this binding; the binding just
   * holds the reference and calls nothing on it.
   */
  @NonNull
  public final BackgroundImageView imageBackgroundPreview;

  /**
   * First of six LinearLayout fields; being typed as LinearLayout, they give callers
   * layout-specific methods without a cast.
   */
  @NonNull
  public final LinearLayout layoutAutoBackup;

  @NonNull
  public final LinearLayout layoutBackgroundColor;

  @NonNull
  public final LinearLayout layoutBackgroundImagePreview;

  @NonNull
  public final LinearLayout layoutBackupInterval;

  @NonNull
  public final LinearLayout layoutLineDividerColor;

  @NonNull
  public final LinearLayout layoutLineNumberBackgroundColor;

  /**
   * Three more plain View previews follow, again without widget-specific methods.
   */
  @NonNull
  public final View lineDividerColorPreview;

  @NonNull
  public final View lineNumberBackgroundColorPreview;

  @NonNull
  public final View lineNumberColorPreview;

  /**
   * The binding reads and sets neither progress nor range on either seek bar; those come from the
   * inflated layout until a caller changes them.
   */
  @NonNull
  public final SeekBar seekbarBackupInterval;

  @NonNull
  public final SeekBar seekbarFontSize;

  /**
   * No adapter or selection listener is attached here; any such setup is left to the caller.
   */
  @NonNull
  public final Spinner spinnerDefaultEncoding;

  /**
   * First of eight SwitchMaterial fields; the binding reads no checked state and adds no
   * listeners, so each switch starts in whatever state inflation gives it.
   */
  @NonNull
  public final SwitchMaterial switchAutoBackup;

  @NonNull
  public final SwitchMaterial switchCreateBackup;

  @NonNull
  public final SwitchMaterial switchLineNumber;

  @NonNull
  public final SwitchMaterial switchPinchZoom;

  @NonNull
  public final SwitchMaterial switchReadOnly;

  @NonNull
  public final SwitchMaterial switchSnowEffect;

  @NonNull
  public final SwitchMaterial switchUseBackgroundImage;

  @NonNull
  public final SwitchMaterial switchWordWrap;

  /**
   * Uses the same ID name as the toolbar in the other two bindings; the lookup is limited to this
   * root's subtree, so only the toolbar inside this layout is found.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * First of three TextView fields; like every field here they are final, so pointing the binding
   * at a new tree needs a fresh bind call.
   */
  @NonNull
  public final TextView tvBackupInterval;

  @NonNull
  public final TextView tvCurrentFont;

  @NonNull
  public final TextView tvFontSize;

  /**
   * Takes the root plus all 36 children in field order; private, so the only way in is bind, after
   * each child has passed its null check.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull View backgroundColorPreview, @NonNull Button btnChooseBackgroundColor,
      @NonNull Button btnChooseBackgroundImage, @NonNull Button btnChooseFont,
      @NonNull Button btnChooseFontColor, @NonNull Button btnChooseLineDividerColor,
      @NonNull Button btnChooseLineNumberBackgroundColor, @NonNull Button btnChooseLineNumberColor,
      @NonNull Button btnRemoveBackgroundImage, @NonNull Button btnResetSettings,
      @NonNull View fontColorPreview, @NonNull BackgroundImageView imageBackgroundPreview,
      @NonNull LinearLayout layoutAutoBackup, @NonNull LinearLayout layoutBackgroundColor,
      @NonNull LinearLayout layoutBackgroundImagePreview, @NonNull LinearLayout layoutBackupInterval,
      @NonNull LinearLayout layoutLineDividerColor,
      @NonNull LinearLayout layoutLineNumberBackgroundColor, @NonNull View lineDividerColorPreview,
      @NonNull View lineNumberBackgroundColorPreview, @NonNull View lineNumberColorPreview,
      @NonNull SeekBar seekbarBackupInterval, @NonNull SeekBar seekbarFontSize,
      @NonNull Spinner spinnerDefaultEncoding, @NonNull SwitchMaterial switchAutoBackup,
      @NonNull SwitchMaterial switchCreateBackup, @NonNull SwitchMaterial switchLineNumber,
      @NonNull SwitchMaterial switchPinchZoom, @NonNull SwitchMaterial switchReadOnly,
      @NonNull SwitchMaterial switchSnowEffect, @NonNull SwitchMaterial switchUseBackgroundImage,
      @NonNull SwitchMaterial switchWordWrap, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvBackupInterval, @NonNull TextView tvCurrentFont,
      @NonNull TextView tvFontSize) {
    this.rootView = rootView;
    this.backgroundColorPreview = backgroundColorPreview;
    this.btnChooseBackgroundColor = btnChooseBackgroundColor;
    this.btnChooseBackgroundImage = btnChooseBackgroundImage;
    this.btnChooseFont = btnChooseFont;
    this.btnChooseFontColor = btnChooseFontColor;
    this.btnChooseLineDividerColor = btnChooseLineDividerColor;
    this.btnChooseLineNumberBackgroundColor = btnChooseLineNumberBackgroundColor;
    this.btnChooseLineNumberColor = btnChooseLineNumberColor;
    this.btnRemoveBackgroundImage = btnRemoveBackgroundImage;
    this.btnResetSettings = btnResetSettings;
    this.fontColorPreview = fontColorPreview;
    this.imageBackgroundPreview = imageBackgroundPreview;
    this.layoutAutoBackup = layoutAutoBackup;
    this.layoutBackgroundColor = layoutBackgroundColor;
    this.layoutBackgroundImagePreview = layoutBackgroundImagePreview;
    this.layoutBackupInterval = layoutBackupInterval;
    this.layoutLineDividerColor = layoutLineDividerColor;
    this.layoutLineNumberBackgroundColor = layoutLineNumberBackgroundColor;
    this.lineDividerColorPreview = lineDividerColorPreview;
    this.lineNumberBackgroundColorPreview = lineNumberBackgroundColorPreview;
    this.lineNumberColorPreview = lineNumberColorPreview;
    this.seekbarBackupInterval = seekbarBackupInterval;
    this.seekbarFontSize = seekbarFontSize;
    this.spinnerDefaultEncoding = spinnerDefaultEncoding;
    this.switchAutoBackup = switchAutoBackup;
    this.switchCreateBackup = switchCreateBackup;
    this.switchLineNumber = switchLineNumber;
    this.switchPinchZoom = switchPinchZoom;
    this.switchReadOnly = switchReadOnly;
    this.switchSnowEffect = switchSnowEffect;
    this.switchUseBackgroundImage = switchUseBackgroundImage;
    this.switchWordWrap = switchWordWrap;
    this.toolbar = toolbar;
    this.tvBackupInterval = tvBackupInterval;
    this.tvCurrentFont = tvCurrentFont;
    this.tvFontSize = tvFontSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Narrows ViewBinding's return type to LinearLayout, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches; when attachToParent is true, the view is added to parent
    // just below, so parent must be non-null then.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a layout missing a required view throws after the parent
    // already holds the new tree.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // All 36 lookups run inside this labeled block; each null result breaks out with id still
    // holding the ID just tried, and success returns from within, so the lines after the block run
    // only on failure.
    missingId: {
      id = R.id.background_color_preview;
      // findChildViewById searches the views below rootView, not rootView itself, so these views
      // need not be direct children of the root.
      View backgroundColorPreview = ViewBindings.findChildViewById(rootView, id);
      if (backgroundColorPreview == null) {
        break missingId;
      }

      id = R.id.btn_choose_background_color;
      Button btnChooseBackgroundColor = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseBackgroundColor == null) {
        break missingId;
      }

      id = R.id.btn_choose_background_image;
      Button btnChooseBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseBackgroundImage == null) {
        break missingId;
      }

      id = R.id.btn_choose_font;
      Button btnChooseFont = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseFont == null) {
        break missingId;
      }

      id = R.id.btn_choose_font_color;
      Button btnChooseFontColor = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseFontColor == null) {
        break missingId;
      }

      id = R.id.btn_choose_line_divider_color;
      Button btnChooseLineDividerColor = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseLineDividerColor == null) {
        break missingId;
      }

      id = R.id.btn_choose_line_number_background_color;
      Button btnChooseLineNumberBackgroundColor = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseLineNumberBackgroundColor == null) {
        break missingId;
      }

      id = R.id.btn_choose_line_number_color;
      Button btnChooseLineNumberColor = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseLineNumberColor == null) {
        break missingId;
      }

      id = R.id.btn_remove_background_image;
      Button btnRemoveBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveBackgroundImage == null) {
        break missingId;
      }

      id = R.id.btn_reset_settings;
      Button btnResetSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnResetSettings == null) {
        break missingId;
      }

      id = R.id.font_color_preview;
      View fontColorPreview = ViewBindings.findChildViewById(rootView, id);
      if (fontColorPreview == null) {
        break missingId;
      }

      id = R.id.image_background_preview;
      // A view under this ID that is not a BackgroundImageView fails with ClassCastException on
      // this assignment instead of taking the null path.
      BackgroundImageView imageBackgroundPreview = ViewBindings.findChildViewById(rootView, id);
      if (imageBackgroundPreview == null) {
        break missingId;
      }

      id = R.id.layout_auto_backup;
      LinearLayout layoutAutoBackup = ViewBindings.findChildViewById(rootView, id);
      if (layoutAutoBackup == null) {
        break missingId;
      }

      id = R.id.layout_background_color;
      LinearLayout layoutBackgroundColor = ViewBindings.findChildViewById(rootView, id);
      if (layoutBackgroundColor == null) {
        break missingId;
      }

      id = R.id.layout_background_image_preview;
      LinearLayout layoutBackgroundImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (layoutBackgroundImagePreview == null) {
        break missingId;
      }

      id = R.id.layout_backup_interval;
      LinearLayout layoutBackupInterval = ViewBindings.findChildViewById(rootView, id);
      if (layoutBackupInterval == null) {
        break missingId;
      }

      id = R.id.layout_line_divider_color;
      LinearLayout layoutLineDividerColor = ViewBindings.findChildViewById(rootView, id);
      if (layoutLineDividerColor == null) {
        break missingId;
      }

      id = R.id.layout_line_number_background_color;
      LinearLayout layoutLineNumberBackgroundColor = ViewBindings.findChildViewById(rootView, id);
      if (layoutLineNumberBackgroundColor == null) {
        break missingId;
      }

      id = R.id.line_divider_color_preview;
      View lineDividerColorPreview = ViewBindings.findChildViewById(rootView, id);
      if (lineDividerColorPreview == null) {
        break missingId;
      }

      id = R.id.line_number_background_color_preview;
      View lineNumberBackgroundColorPreview = ViewBindings.findChildViewById(rootView, id);
      if (lineNumberBackgroundColorPreview == null) {
        break missingId;
      }

      id = R.id.line_number_color_preview;
      View lineNumberColorPreview = ViewBindings.findChildViewById(rootView, id);
      if (lineNumberColorPreview == null) {
        break missingId;
      }

      id = R.id.seekbar_backup_interval;
      SeekBar seekbarBackupInterval = ViewBindings.findChildViewById(rootView, id);
      if (seekbarBackupInterval == null) {
        break missingId;
      }

      id = R.id.seekbar_font_size;
      SeekBar seekbarFontSize = ViewBindings.findChildViewById(rootView, id);
      if (seekbarFontSize == null) {
        break missingId;
      }

      id = R.id.spinner_default_encoding;
      Spinner spinnerDefaultEncoding = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDefaultEncoding == null) {
        break missingId;
      }

      // Order decides the message: if both switch_auto_backup and toolbar were absent, the break
      // here fires first, and only switch_auto_backup is named.
      id = R.id.switch_auto_backup;
      SwitchMaterial switchAutoBackup = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoBackup == null) {
        break missingId;
      }

      id = R.id.switch_create_backup;
      SwitchMaterial switchCreateBackup = ViewBindings.findChildViewById(rootView, id);
      if (switchCreateBackup == null) {
        break missingId;
      }

      id = R.id.switch_line_number;
      SwitchMaterial switchLineNumber = ViewBindings.findChildViewById(rootView, id);
      if (switchLineNumber == null) {
        break missingId;
      }

      id = R.id.switch_pinch_zoom;
      SwitchMaterial switchPinchZoom = ViewBindings.findChildViewById(rootView, id);
      if (switchPinchZoom == null) {
        break missingId;
      }

      id = R.id.switch_read_only;
      SwitchMaterial switchReadOnly = ViewBindings.findChildViewById(rootView, id);
      if (switchReadOnly == null) {
        break missingId;
      }

      id = R.id.switch_snow_effect;
      SwitchMaterial switchSnowEffect = ViewBindings.findChildViewById(rootView, id);
      if (switchSnowEffect == null) {
        break missingId;
      }

      id = R.id.switch_use_background_image;
      SwitchMaterial switchUseBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (switchUseBackgroundImage == null) {
        break missingId;
      }

      id = R.id.switch_word_wrap;
      SwitchMaterial switchWordWrap = ViewBindings.findChildViewById(rootView, id);
      if (switchWordWrap == null) {
        break missingId;
      }

      // Checked in its alphabetical place after the switches, so a missing toolbar is reported
      // only when every earlier view was found.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_backup_interval;
      TextView tvBackupInterval = ViewBindings.findChildViewById(rootView, id);
      if (tvBackupInterval == null) {
        break missingId;
      }

      id = R.id.tv_current_font;
      TextView tvCurrentFont = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentFont == null) {
        break missingId;
      }

      id = R.id.tv_font_size;
      TextView tvFontSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSize == null) {
        break missingId;
      }

      // Reached only when all 36 lookups succeeded; the cast to LinearLayout happens here, so a
      // root of another type throws ClassCastException only after every child lookup.
      return new ActivitySettingsBinding((LinearLayout) rootView, backgroundColorPreview,
          btnChooseBackgroundColor, btnChooseBackgroundImage, btnChooseFont, btnChooseFontColor,
          btnChooseLineDividerColor, btnChooseLineNumberBackgroundColor, btnChooseLineNumberColor,
          btnRemoveBackgroundImage, btnResetSettings, fontColorPreview, imageBackgroundPreview,
          layoutAutoBackup, layoutBackgroundColor, layoutBackgroundImagePreview,
          layoutBackupInterval, layoutLineDividerColor, layoutLineNumberBackgroundColor,
          lineDividerColorPreview, lineNumberBackgroundColorPreview, lineNumberColorPreview,
          seekbarBackupInterval, seekbarFontSize, spinnerDefaultEncoding, switchAutoBackup,
          switchCreateBackup, switchLineNumber, switchPinchZoom, switchReadOnly, switchSnowEffect,
          switchUseBackgroundImage, switchWordWrap, toolbar, tvBackupInterval, tvCurrentFont,
          tvFontSize);
    }
    // getResourceName turns the saved numeric ID into its resource name, so the message names the
    // view rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException carrying the concatenated name, the same type the
    // other two bindings throw for a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
