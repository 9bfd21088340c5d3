/*
 * Shows a dialog for entering text and choosing its font and direction, then reports the choice
 * through a ResultCallback2. show inflates the layout and wires the tab icons and arrow buttons to
 * onClick. It fills the font spinner from the sorted keys of the given name-to-path map and
 * applies the selected font file to the preview field. OK packs the input text, direction flag,
 * font path and preview text into a four-element array, while Cancel and cancelling pass null.
 * Each of these three close handlers runs dismissAndClear, so the caller's font map is empty after
 * the dialog closes.
 */
package app.paint2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;

import app.dialog.DialogHelper2;
import dialog.ResultCallback2;

public class PaintTextDialog implements View.OnClickListener {
    // Dialog
    private AlertDialog dialog;
    private ResultCallback2 callback;
    /**
     * Maps font display name to font file path. The spinner, the preview and the OK result all
     * read it, and it is cleared when the dialog closes.
     */
    private HashMap fontPaths;

    // dialog view
    private TextView leftButton, rightButton;
    private ImageView inputTabIcon, settingTabIcon;
    private ViewSwitcher tabSwitcher;
    private EditText inputEdit;
    private Spinner fontSpinner;
    private RadioGroup directionGroup;
    private EditText fontPreview;

    /**
     * currentFontPath preselects the spinner entry whose mapped path equals it, and free_angle
     * picks the radio button. text seeds the preview field, not the input field, which starts
     * empty.
     */
    @SuppressWarnings("unchecked")
    public void show(Context context, String currentFontPath, boolean free_angle, String text, HashMap fontPaths,
            final ResultCallback2 callback) {
        this.callback = callback;
        this.fontPaths = fontPaths;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup dlgView = (ViewGroup) inflater.inflate(R.layout.paint_text_dialog, null, false);

        inputTabIcon = (ImageView) dlgView.findViewById(R.id.textInputIv);
        settingTabIcon = (ImageView) dlgView.findViewById(R.id.textSettingIv);
        tabSwitcher = (ViewSwitcher) dlgView.findViewById(R.id.textSwitcher);
        inputEdit = (EditText) dlgView.findViewById(R.id.inputEdit);
        fontSpinner = (Spinner) dlgView.findViewById(R.id.fontSpinner);
        leftButton = (TextView) dlgView.findViewById(R.id.leftBtn);
        rightButton = (TextView) dlgView.findViewById(R.id.rightBtn);
        directionGroup = (RadioGroup) dlgView.findViewById(R.id.directionRG);
        fontPreview = (EditText) dlgView.findViewById(R.id.fontPreviewTv);

        inputTabIcon.setOnClickListener(this);
        settingTabIcon.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // The input tab (ViewSwitcher child 0) starts active; the higher-alpha shade marks
        // whichever tab is shown, and onClick swaps the two shades.
        inputTabIcon.setBackgroundColor(Color.parseColor("#80000000"));
        settingTabIcon.setBackgroundColor(Color.parseColor("#20000000"));

        // Any selection change reloads the preview typeface, including changes the arrow buttons
        // make through setSelection.
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
                applyFontPreview();
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {
            }
        });

        // With no fonts supplied the spinner gets no adapter and stays empty, so its count is zero
        // and the arrow buttons do nothing.
        if (this.fontPaths != null && this.fontPaths.size() > 0) {
            ArrayList<String> list = new ArrayList<String>();
            String name;
            Set keys = this.fontPaths.keySet();
            if (keys != null && keys.size() > 0) {
                Iterator iter = keys.iterator();
                while (iter.hasNext()) {
                    name = (String) iter.next();
                    list.add(name);
                }
            }
            // Sorting gives the spinner a stable order that selectIdx and the arrow buttons depend
            // on; for example, keys {Serif, Arial} become [Arial, Serif].
            Collections.sort(list);

            // -1 means no entry matched, and the spinner is left at its default position.
            int selectIdx = -1;
            if (!TextUtils.isEmpty(currentFontPath)) {
                for (int i = 0; i < list.size(); i++) {
                    name = list.get(i);
                    String fpath = (String) this.fontPaths.get(name);
                    // The match is on the file path, not the name; if two names share a path, the
                    // first in sorted order is selected.
                    if (fpath.equals(currentFontPath)) {
                        selectIdx = i;
                        break;
                    }
                }
            }

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_dropdown_item, list);
            fontSpinner.setAdapter(spinnerAdapter);
            if (selectIdx >= 0) {
                fontSpinner.setSelection(selectIdx);
            }
            // Applies the typeface for the initial selection directly.
            applyFontPreview();
        }

        // free angle
        if (free_angle) {
            directionGroup.check(R.id.freeRadio);
        } else {
            directionGroup.check(R.id.horizontalRadio);
        }

        fontPreview.setText(text);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        builder.setView(dlgView);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Result layout: [0] trimmed input text, [1] "1" for free angle or "0" otherwise,
                // [2] the selected font's path or null, [3] the preview text as edited.
                String[] result = new String[4];
                result[0] = inputEdit.getText().toString().trim();
                if (directionGroup.getCheckedRadioButtonId() == R.id.freeRadio) {
                    result[1] = "1";
                } else {
                    result[1] = "0";
                }

                result[2] = null;

                if (PaintTextDialog.this.fontPaths != null) {
                    try {
                        // With an empty spinner getSelectedItem gives null, so the lookup yields
                        // null; any exception is logged and leaves result[2] null.
                        result[2] = (String) PaintTextDialog.this.fontPaths.get(fontSpinner.getSelectedItem());
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    // The map is emptied after its path is read and before the callback runs.
                    PaintTextDialog.this.fontPaths.clear();
                }
                result[3] = fontPreview.getText().toString();

                // The callback runs while the dialog is still showing; dismissAndClear follows it.
                callback.run(result);
                dismissAndClear();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.run(null);
                dismissAndClear();
            }
        });
        // Cancelling the dialog, for example with the back key, reports null just as the Cancel
        // button does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
                dismissAndClear();
            }
        });
        // Icon variant 2 replaces variant 0 when the light theme is in use.
        int icon_res_id = DialogHelper2.getInfoIcon(0);
        if (ThemeUtil.isUsingLightTheme(context)) {
            icon_res_id = DialogHelper2.getInfoIcon(2);
        }
        builder.setIcon(icon_res_id);

        // builder.show creates and displays the dialog; the reference is kept so that
        // dismissAndClear can close it.
        dialog = builder.show();
        // The soft keyboard is forced visible only if the input field actually took focus.
        if (inputEdit.requestFocus()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    /**
     * Looks up the selected name's path and loads it as a Typeface only if it names an existing
     * regular file. An empty or missing path leaves the previous typeface in place, and load
     * failures are logged and ignored.
     */
    private void applyFontPreview() {
        try {
            String fpath = (String) fontPaths.get(fontSpinner.getSelectedItem());
            if (!TextUtils.isEmpty(fpath)) {
                File fontFile = new File(fpath);
                if (fontFile.exists() && fontFile.isFile()) {
                    Typeface tf = Typeface.createFromFile(fontFile.getAbsolutePath());
                    fontPreview.setTypeface(tf);
                }
            }
        }  catch (Exception e) {
            LogUtil.e(e);
        }

    }
    /**
     * A second call skips the dismiss, because the dialog reference is set to null after the
     * first.
     */
    private void dismissAndClear() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (fontPaths != null) {
            fontPaths.clear();
        }
    }

    /**
     * The tab icons switch the ViewSwitcher child and swap the shades only when the tab actually
     * changes. The left and right buttons step the font selection by one and stop at the ends
     * without wrapping; for example, with 3 fonts at index 2, right does nothing and left selects
     * index 1.
     */
    @Override
    public void onClick(View v) {

        if (inputTabIcon == v) {
            if (tabSwitcher.getDisplayedChild() != 0) {
                tabSwitcher.setDisplayedChild(0);
                inputTabIcon.setBackgroundColor(Color.parseColor("#80000000"));
                settingTabIcon.setBackgroundColor(Color.parseColor("#20000000"));
            }
        } else if (settingTabIcon == v) {
            if (tabSwitcher.getDisplayedChild() != 1) {
                tabSwitcher.setDisplayedChild(1);
                settingTabIcon.setBackgroundColor(Color.parseColor("#80000000"));
                inputTabIcon.setBackgroundColor(Color.parseColor("#20000000"));
            }
        } else if (leftButton == v) {
            if (fontSpinner.getCount() > 0) {
                int sidx = fontSpinner.getSelectedItemPosition();
                if (sidx != Spinner.INVALID_POSITION) {
                    if (sidx > 0) {
                        fontSpinner.setSelection(sidx - 1);
                    }
                }
            }
        } else if (rightButton == v) {
            if (fontSpinner.getCount() > 0) {
                int sidx = fontSpinner.getSelectedItemPosition();
                if (sidx != Spinner.INVALID_POSITION) {
                    if (sidx >= 0 && sidx < fontSpinner.getCount() - 1) {
                        fontSpinner.setSelection(sidx + 1);
                    }
                }
            }
        }
    }
}
