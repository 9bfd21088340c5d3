/*
 * Routes requests to open a text file to one of two editors: the module's own MyEditActivity or a
 * separately installed legacy editor. If the legacy editor is absent, MyEditActivity always opens.
 * Otherwise the choice stored under PREF_TEXT_EDITOR_CHOICE decides, and the ASK state shows a
 * dialog whose "always" button saves the pick and whose "once" button does not. The String and
 * short overloads all funnel into the File, boolean version. Separate methods hand a file to any
 * app that handles ACTION_EDIT for plain text.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.dalvero.myedit.MyEditActivity;

import java.io.File;

import org.dalvero.zipperplus7v2.R;

import prefs.AppPrefs;

public class AbcEditTextUtil {
    /**
     * The preference holds one of the three CHOICE_ strings below; getEditorChoice maps null or
     * empty to CHOICE_ASK.
     */
    public static final String PREF_TEXT_EDITOR_CHOICE = "pref_text_editor_choice";
    public static final String CHOICE_ASK = "ASK";
    public static final String CHOICE_NEW = "NEW";
    public static final String CHOICE_LEGACY = "LEGACY";

    /** Extra intent key: suppress Abc Edit advertisements */
    static final String EXTRA_NO_ADVERTISE = "extra_no_advertise";
    
    /*open text file */
    public static void openTextEditor(Context ctx) {
        // A null file opens the chosen editor with no document.
        openTextEditor(ctx, (File) null, false);
    }
    
    /*open text file */
    public static void openTextEditor(Context ctx, boolean finishCurrentActivity) {
        openTextEditor(ctx, (File) null, finishCurrentActivity);
    }
    
    /*open text file */
    public static void openTextEditor(Context ctx, String filepath) {
        openTextEditor(ctx, filepath, false);
    }
    
    /*open text file */
    public static void openTextEditor(Context ctx, String filepath, boolean finishCurrentActivity) {
        // A usable path is wrapped in a File, and a failure while opening is logged; otherwise the
        // editor opens with no file.
        if (StringUtils.isNotNull(filepath)) {
            try {
                openTextEditor(ctx, new File(filepath), finishCurrentActivity);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } else {
            openTextEditor(ctx, (File) null, finishCurrentActivity);
        }
    }
    
    /*open text file */
    public static void openTextEditor(Context ctx, File textFile) {
        openTextEditor(ctx, textFile, false);
    }

    public static boolean isInstalledAbcEditor(Context ctx) {
        // The two checks are joined with OR, so either one alone counts as installed.
        return Util.findPackage(ctx, "joa.zipper.editor")
                || Util.isAppInstalled(ctx, "joa.zipper.editor");
    }

    /**
     * Launch the legacy Abc Text Editor (joa.zipper.editor).
     */
    public static void launchAbcEditor(Context ctx, File textFile) {
        // A null context returns without doing anything; later failures are logged rather than
        // thrown.
        if (ctx == null) return;
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            // The explicit component targets the legacy editor's Main activity directly instead of
            // letting the system resolve the VIEW action.
            intent.setComponent(new ComponentName("joa.zipper.editor", "joa.zipper.editor.Main"));
            // hide ads
            intent.putExtra(EXTRA_NO_ADVERTISE, true);

            // The data URI is set only for a file that exists; otherwise the editor opens empty.
            if (textFile != null && textFile.exists()) {
                // The URI comes from Urix.fromFile, which also receives the intent.
                intent.setData(Uri.parse(Urix.fromFile(textFile, intent).toString()));
            }
            ctx.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Launch the module's own MyEditActivity (new implementation).
     */
    public static void launchMyEditActivity(Context ctx, File textFile) {
        if (ctx == null) return;
        try {
            Intent intent;
            // An existing file goes through MyEditActivity's createIntent with its absolute path,
            // "AUTO_DETECT" and false; a missing or null file gets a plain launch intent.
            if (textFile != null && textFile.exists()) {
                intent = MyEditActivity.Companion.createIntent(
                        ctx, textFile.getAbsolutePath(), "AUTO_DETECT", false);
            } else {
                intent = new Intent(ctx, MyEditActivity.class);
            }
            ctx.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public static String getEditorChoice(Context ctx) {
        if (ctx == null) return CHOICE_ASK;
        String choice = AppPrefs.getStringOr(ctx, PREF_TEXT_EDITOR_CHOICE, CHOICE_ASK);
        // A missing or empty value reads as CHOICE_ASK; any other unrecognised string is returned
        // as is and also ends in the dialog branch of openTextEditor.
        return (choice == null || choice.isEmpty()) ? CHOICE_ASK : choice;
    }

    public static void setEditorChoice(Context ctx, String choice) {
        if (ctx == null) return;
        // The value is stored without checking that it is one of the CHOICE_ constants.
        AppPrefs.setStringPref(ctx, PREF_TEXT_EDITOR_CHOICE, choice);
    }

    /**
     * Non-blocking dialog: "Use once" vs "Always".
     * Selection is a simple question, doesn't ask if AbcEdit is installed.
     */
    private static void showSelectedEditorDialog(Context ctx, File textFile, boolean finishCurrentActivity) {
        if (ctx == null) return;
        try {
            // Sizes are in dp converted to pixels; at a density of 2.0 this gives 44 px horizontal
            // padding, 24 px vertical padding and 16 px spacing. setTextSize(float) takes the 14.5
            // as sp.
            float density = ctx.getResources().getDisplayMetrics().density;
            int paddingH = (int)(22 * density);
            int paddingV = (int)(12 * density);
            int spacing = (int)(8 * density);
            float textSize = 14.5f;

            LinearLayout container = new LinearLayout(ctx);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(paddingH, paddingV, paddingH, spacing);

            AppCompatTextView msgView = new AppCompatTextView(ctx);
            msgView.setText(R.string.msg_ask_use_new_editor);
            msgView.setTextSize(textSize);
            container.addView(msgView);

            RadioGroup radioGroup = new RadioGroup(ctx);
            radioGroup.setOrientation(RadioGroup.VERTICAL);
            radioGroup.setPadding(0, spacing, 0, 0);

            RadioButton rbNew = new AppCompatRadioButton(ctx);
            rbNew.setText(R.string.btn_use_new_editor);
            // The new editor is preselected, so confirming without touching the radio group picks
            // MyEditActivity.
            rbNew.setChecked(true);
            radioGroup.addView(rbNew);

            RadioButton rbLegacy = new AppCompatRadioButton(ctx);
            rbLegacy.setText(R.string.btn_use_legacy_editor);
            radioGroup.addView(rbLegacy);

            container.addView(radioGroup);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.fun_text_editor);
            builder.setView(container);
            // "Always" saves the selected choice before launching, so later calls skip the dialog;
            // the activity finishes after the launch when requested.
            builder.setPositiveButton(R.string.activity_resolver_use_always,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (rbNew.isChecked()) {
                                setEditorChoice(ctx, CHOICE_NEW);
                                launchMyEditActivity(ctx, textFile);
                            } else {
                                setEditorChoice(ctx, CHOICE_LEGACY);
                                launchAbcEditor(ctx, textFile);
                            }
                            if (finishCurrentActivity && ctx instanceof Activity) {
                                ((Activity) ctx).finish();
                            }
                        }
                    });
            // "Once" launches the selected editor without saving anything, so the dialog appears
            // again on the next call.
            builder.setNegativeButton(R.string.activity_resolver_use_once,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (rbNew.isChecked()) {
                                launchMyEditActivity(ctx, textFile);
                            } else {
                                launchAbcEditor(ctx, textFile);
                            }
                            if (finishCurrentActivity && ctx instanceof Activity) {
                                ((Activity) ctx).finish();
                            }
                        }
                    });
            // show does not block, so this method returns before the user picks; finishing the
            // caller happens only inside the button handlers.
            builder.show();
        } catch (Exception e) {
            // If building or showing the dialog throws, the code falls back to the new editor and
            // still honours finishCurrentActivity.
            LogUtil.e(e);
            // Fallback
            launchMyEditActivity(ctx, textFile);
            if (finishCurrentActivity && ctx instanceof Activity) {
                ((Activity) ctx).finish();
            }
        }
    }

    /**
     * Open the text editor in the context of the caller.
     * - If AbcEdit is not installed: open MyEditActivity directly.
     * - If AbcEdit is installed and preference is CHOICE_NEW: open MyEditActivity.
     * - If AbcEdit is installed and preference is CHOICE_LEGACY: open AbcEdit.
     * - Otherwise: show selection dialog.
     */
    public static void openTextEditor(Context ctx, File textFile, boolean finishCurrentActivity) {
        // The check order is installation first, then the stored choice, then the dialog.
        boolean isInstalled = isInstalledAbcEditor(ctx);

        if (!isInstalled) {
            // AbcEdit not installed — use our own editor
            launchMyEditActivity(ctx, textFile);
            if (finishCurrentActivity && ctx instanceof Activity) {
                ((Activity) ctx).finish();
            }
            return;
        }

        // AbcEdit is installed — respect stored preference
        String editorChoice = getEditorChoice(ctx);
        // In the two stored-choice branches the caller is finished right after the launch; in the
        // dialog branch finishing waits for a button press.
        if (CHOICE_NEW.equals(editorChoice)) {
            launchMyEditActivity(ctx, textFile);
            if (finishCurrentActivity && ctx instanceof Activity) {
                ((Activity) ctx).finish();
            }
        } else if (CHOICE_LEGACY.equals(editorChoice)) {
            launchAbcEditor(ctx, textFile);
            if (finishCurrentActivity && ctx instanceof Activity) {
                ((Activity) ctx).finish();
            }
        } else {
            // CHOICE_ASK — show the simple selection dialog
            showSelectedEditorDialog(ctx, textFile, finishCurrentActivity);
        }
    }

    /* open text file with an external editor app */
    public static void openTextFileByIntent(Context ctx, String filepath) {
        try {
            // A path that fails StringUtils.isNotNull does nothing at all.
            if (StringUtils.isNotNull(filepath)) {
                openTextFileByIntent(ctx, new File(filepath));
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public static void launchMyEditActivity(Context ctx, String filepath) {
        // A path that fails StringUtils.isNotNull opens MyEditActivity with no file.
        if (StringUtils.isNotNull(filepath)) {
            launchMyEditActivity(ctx, new File(filepath));
        } else {
            launchMyEditActivity(ctx, (File) null);
        }
    }

    /* open text file with an external editor app */
    public static void openTextFileByIntent(Context ctx, File textFile) {
        try {
            // ACTION_EDIT with the "text/plain" type lets the system pick any app that edits plain
            // text; a launch failure, such as no matching app, is caught and logged.
            Intent intent = new Intent(Intent.ACTION_EDIT);
            Uri uri = Urix.fromFile(textFile, intent);
            intent.setDataAndType(uri, "text/plain");
            
            ctx.startActivity(intent);
            
        } catch(Exception e) {
            LogUtil.e( e);
        }
    }
}
