/*
 * Builds and shows the app's alert dialogs on a RoundCornerAlertBuilder and passes the user's
 * answer to a ResultCallback2 or to Runnables; it also maps a theme number to drawable resource
 * ids. Many show methods first return early when the context is an Activity that ActivityUtil
 * reports destroyed. They then set a title and a message or an inflated layout, attach one shared
 * click listener to the buttons, and often add a cancel listener so that back also reports an
 * answer. The class keeps no dialog or field: each call builds a new dialog, and state lives only
 * in locals captured by the listeners. The many short public methods near the end only forward to
 * the main ones, so a change to a main dialog reaches every name that calls it.
 */
package app.dialog;

import settings.AppSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.custom.SingleLinePermitEditText;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;

import app.archive.dialog.CheckBoxDialog;
import dialog.ResultCallback2;
import prefs.AppPrefs;

/**
 * Declared abstract and given no fields, so callers use only its static methods; none of them
 * keeps a reference to a dialog after showing it.
 */
public abstract class DialogHelper2 {
    /**
     * All building and result reporting is left to a new CreateFolderDialog; the visibles array
     * and the callback are handed to it as received.
     */
    public static void showMultiInputDialog(
            final Context context,
            String title,
            String label1, String defaultValue1, String label2,
            boolean[] visibles, final ResultCallback2 callback) {
        CreateFolderDialog createFolderDialog = new CreateFolderDialog();
        createFolderDialog.show(context, title, label1, defaultValue1, label2, visibles, callback);
    }

    /**
     * Folder (path) input dialog. The callback receives the entered name and path, or null.
     */
    public static void showFolderInputDialog(final Context context, String labelstr,
                                             final String tag1, String defaultValue1,
                                             final String tag2, String defaultValue2,
                                             final ResultCallback2 callback) {
        // No dialog is shown for a destroyed Activity, and the callback is not run, so in that
        // case the caller gets no answer at all.
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Twelve dp is converted to pixels once, and the same value feeds every child's margins.
        // For example, a result of 36 px gives left 36, top 36, right 18 and bottom 0.
        int margin = (int) ScreenUtil.convertDpToPixel(context, 12);
        // One MarginLayoutParams serves as a template: each child below gets its own
        // LinearLayout.LayoutParams built from it, so the views share values but not a params
        // object.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        params.setMargins(margin, margin, margin / 2, 0);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        builder.setTitle(labelstr);
        // rets lists the views whose text the OK handler returns, in order: index 0 is the name
        // field and index 1 is the path view. Adding another view to it lengthens the callback's
        // array.
        final ArrayList<TextView> rets = new ArrayList<>();

        TextView hintTv1 = new TextView(context);
        hintTv1.setText(tag1);
        hintTv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        hintTv1.setLayoutParams(new LinearLayout.LayoutParams(params));
        linearLayout.addView(hintTv1);

        //arg0 : Edittext
        final AppCompatEditText edit1 = new AppCompatEditText(context);
        // The whole default name is selected, so the first keystroke replaces it rather than
        // appending to it.
        if (defaultValue1 != null) {
            edit1.setText(defaultValue1);
            edit1.setSelection(0, defaultValue1.length());
        }
        edit1.setSingleLine(true);
        edit1.setLayoutParams(new LinearLayout.LayoutParams(params));
        rets.add(edit1);
        linearLayout.addView(edit1);

        TextView hintTv2 = new TextView(context);
        hintTv2.setText(tag2);
        hintTv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        hintTv2.setLayoutParams(new LinearLayout.LayoutParams(params));
        linearLayout.addView(hintTv2);

        // The path is shown in a plain TextView, so the user cannot type it. It comes only from
        // defaultValue2 or from the folder picker opened by the button below.
        final TextView edit2 = new TextView(context);
        if (defaultValue2 != null)
            edit2.setText(defaultValue2);
        edit2.setSingleLine(true);
        edit2.setLayoutParams(new LinearLayout.LayoutParams(params));
        rets.add(edit2);
        linearLayout.addView(edit2);

        Button button = new Button(context);
        button.setText(context.getString(R.string.fav_sel_folder));
        button.setLayoutParams(new LinearLayout.LayoutParams(params));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dfolder = edit2.getText().toString();
                // getText().toString() gives a String, so in practice only the empty check
                // applies. An empty path makes the picker start at the external storage directory.
                if (dfolder == null || dfolder.length() == 0) {
                    dfolder = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                // Opens the folder picker with dfolder as the starting folder and File("/") as its
                // root; the picked path comes back through the nested callback as a String array.
                CmdBrowserDialog.createDialogWithRoot(
                        context,
                        context.getString(R.string.fav_select_folder),
                        dfolder,
                        4,
                        "",
                        new File("/"), false, new ResultCallback2() {
                            // The generic entry casts the data to String[] and forwards it to the
                            // typed overload below; data of any other type would throw
                            // ClassCastException here.
                            @Override
                            public void run(Object data) {
                                run((String[]) data);
                            }

                            public void run(String[] result) {
                                // On a pick, the path goes into the path view. If the name field
                                // is still empty and the path exists, the name field is filled
                                // with the path's last component: picking /sdcard/Music fills it
                                // with Music. A name the user already typed is kept.
                                if (result != null && result.length >= 1) {
                                    edit2.setText(result[0]);
                                    String folderName = edit1.getText().toString();
                                    if (TextUtils.isEmpty(folderName)) {
                                        File file = new File(result[0]);
                                        if (file.exists()) {
                                            edit1.setText(file.getName());
                                        }
                                    }
                                }
                            }
                        });
            }
        });
        linearLayout.addView(button);

        builder.setView(linearLayout);

        // OK returns the current text of each rets view in order, for example {"Music",
        // "/sdcard/Music"}; the Cancel button returns null instead.
        DialogInterface.OnClickListener diaListener = new DialogInterface.OnClickListener() {//OK, Cancel button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    String[] outs = new String[rets.size()];
                    for (int i = 0; i < outs.length; i++) {
                        outs[i] = rets.get(i).getText().toString();
                    }
                    callback.run(outs);
                } else {
                    callback.run(null);
                }
                // The view references are dropped once the answer is sent; the cancel listener
                // below does the same after reporting null.
                rets.clear();
            }
        };

        builder.setPositiveButton(R.string.ok, diaListener);
        builder.setNegativeButton(R.string.cancel, diaListener);
        // Back reports null just as the Cancel button does, so every way of closing the dialog
        // without OK gives the caller null.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
                rets.clear();
            }
        });
        // getInfoIcon(2) under a light theme and getInfoIcon(0) otherwise; most dialogs below pick
        // their icon the same way.
        int infoIcon = DialogHelper2.getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? DialogHelper2.getInfoIcon(2) : infoIcon);

        builder.create().show();
    }

    /**
     * The sort dialog without the folder-only options: it forwards with supportFolderSort and the
     * three folder settings all false, so the callback receives the five-element result array.
     */
    public static void showSortDialog(final Context context, String labelstr, String popupMessage,
                                      final int sortType, String[] sortTypeCaptions,
                                      boolean[] sortTypesSupported, final boolean separateEnabled,
                                      final boolean directoryIsFirst, final boolean sortAscending,
                                      final boolean naturalSortEnabled, final ResultCallback2 callback) {
        showSortOptionsDialog(context, labelstr, popupMessage, sortType, sortTypeCaptions, sortTypesSupported,
                separateEnabled, directoryIsFirst, sortAscending,
                naturalSortEnabled, false, false, false, false, callback);
    }

    /**
     * Builds the sort dialog from file_browser_sort_dialog. It has one radio per sort type and
     * boxes for separate, folders first and natural sort. When supportFolderSort is set, it also
     * offers a folder-only name sort with its own direction and natural option. The positive and
     * negative buttons stand for ascending and descending, and the callback gets an Integer array,
     * described at the button handler, or null on cancel.
     */
    public static void showSortOptionsDialog(final Context context, String labelstr, String popupMessage,
                                             final int sortType, String[] sortTypeCaptions,
                                             boolean[] sortTypesSupported, final boolean separateEnabled,
                                             final boolean directoryIsFirst, final boolean sortAscending,
                                             final boolean naturalSortEnabled, final boolean supportFolderSort,
                                             final boolean folderSortEnabled, final boolean folderSortAscending,
                                             boolean folderNaturalSortEnabled,
                                             final ResultCallback2 callback) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the builder's setView attaches the tree to the dialog further
        // down.
        final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.file_browser_sort_dialog, null, false);

        final CheckBox separateChk = (CheckBox) viewGroup.findViewById(R.id.separateChck);
        separateChk.setChecked(separateEnabled);
        final CheckBox directoryFirstChk = (CheckBox) viewGroup.findViewById(R.id.folderUpChk);
        directoryFirstChk.setChecked(directoryIsFirst);
        final CheckBox naturalSortChk = (CheckBox) viewGroup.findViewById(R.id.naturalSortChk);
        naturalSortChk.setChecked(naturalSortEnabled);

        // These folder-only controls are looked up even without folder support; the visibility
        // steps further down then keep them hidden.
        final CheckBox folderSortEnabledChk = (CheckBox) viewGroup.findViewById(R.id.folderSortEnableChk);
        final ViewGroup folderOnlySortOptLayout = (ViewGroup) viewGroup.findViewById(R.id.folderOnlySortOptLayout);
        final RadioGroup sortFolderRg = (RadioGroup) viewGroup.findViewById(R.id.sortFolderRG);
        final RadioButton byNameFolderAscRadio = (RadioButton) viewGroup.findViewById(R.id.byNameFolderAscRadio);
        final RadioButton byNameFolderDescRadio = (RadioButton) viewGroup.findViewById(R.id.byNameFolderDescRadio);
        final CheckBox folderNaturalSortChk = (CheckBox) viewGroup.findViewById(R.id.naturalFolderSortChk);
        final View folderTopLineView = viewGroup.findViewById(R.id.folderSortLayoutTopLine);

        byNameFolderAscRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.ascending) + ")");
        byNameFolderDescRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.descending) + ")");
        // Ascending is the starting folder direction; the saved direction replaces it further down
        // only when supportFolderSort is set.
        sortFolderRg.check(byNameFolderAscRadio.getId());

        // One listener drives the enable and visibility rules for the five sort radios and the two
        // check boxes that get it. It also runs during setup through performClick, so the initial
        // enabled state of the option boxes comes from here.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof RadioButton) {
                    RadioButton radioClicked = (RadioButton) v;
                    // The default sort disables all three option boxes and clears and hides the
                    // folder-only controls, since none of those options applies to it.
                    if (v.getId() == R.id.byDefaultRadio) {
                        if (radioClicked.isChecked()) {
                            separateChk.setEnabled(false);
                            directoryFirstChk.setEnabled(false);
                            naturalSortChk.setEnabled(false);
                            if (supportFolderSort) {
                                folderSortEnabledChk.setChecked(false);
                                folderSortEnabledChk.setVisibility(View.GONE);
                                folderOnlySortOptLayout.setVisibility(View.GONE);
                                folderTopLineView.setVisibility(View.VISIBLE);
                            }
                            // the default sort closes the dialog right away
                            if (radioClicked.getTag() != null && radioClicked.getTag() instanceof WeakReference) {
                                // The tag is set only after show() at the end of the method.
                                // During the setup performClick the tag is null, so the dialog
                                // stays open; a later click by the user finds the shown dialog
                                // through the WeakReference.
                                WeakReference<AlertDialog> wref = (WeakReference<AlertDialog>) radioClicked.getTag();
                                if (wref != null && wref.get() != null) {
                                    final Button button = wref.get().getButton(Dialog.BUTTON_POSITIVE);
                                    if (button != null) {
                                        // After 300 ms the positive button is clicked in code. The
                                        // default sort is then reported with direction 1 and the
                                        // dialog closes as on an ascending press; a failure is
                                        // only logged.
                                        button.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    button.performClick();
                                                } catch (Exception e) {
                                                    LogUtil.e(e);
                                                }
                                            }
                                        }, 300L);
                                        return;
                                    }
                                }
                            }
                        }
                    } else if (v.getId() == R.id.byTypeRadio) {
                        // The type sort allows folders first only; separate and natural sort are
                        // disabled. The folder-only box is shown only while separate is still
                        // checked.
                        if (radioClicked.isChecked()) {
                            separateChk.setEnabled(false);
                            directoryFirstChk.setEnabled(true);
                            naturalSortChk.setEnabled(false);
                            if (supportFolderSort) {
                                if (separateChk.isChecked()) {
                                    folderSortEnabledChk.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else {
                        // Name, date and size enable separate. When separate is checked, folders
                        // first is enabled and the folder-only box is shown. Natural sort is
                        // enabled only for the name radio and disabled for date and size.
                        if (radioClicked.isChecked()) {
                            separateChk.setEnabled(true);
                            if (separateChk.isChecked()) {
                                directoryFirstChk.setEnabled(true);
                                if (supportFolderSort) {
                                    if (separateChk.isChecked()) {
                                        folderSortEnabledChk.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            if (v.getId() == R.id.byNameRadio)
                                naturalSortChk.setEnabled(true);
                            else
                                naturalSortChk.setEnabled(false);
                        }
                    }
                } else if (v instanceof CheckBox) {
                    CheckBox chkBox = (CheckBox) v;
                    // Unchecking separate also clears and disables folders first, and clears and
                    // hides the folder-only options, so no setting that depends on separate stays
                    // on without it.
                    if (chkBox.getId() == R.id.separateChck) {
                        if (chkBox.isChecked()) {
                            directoryFirstChk.setEnabled(true);
                            if (supportFolderSort) {
                                folderSortEnabledChk.setVisibility(View.VISIBLE);
                            }
                        } else {
                            directoryFirstChk.setChecked(false);
                            directoryFirstChk.setEnabled(false);
                            if (supportFolderSort) {
                                folderSortEnabledChk.setChecked(false);
                                folderSortEnabledChk.setVisibility(View.GONE);
                                folderOnlySortOptLayout.setVisibility(View.GONE);
                                folderTopLineView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (chkBox.getId() == R.id.folderSortEnableChk) {
                        if (chkBox.isChecked()) {
                            folderOnlySortOptLayout.setVisibility(View.VISIBLE);
                            folderTopLineView.setVisibility(View.GONE);
                        } else {
                            folderOnlySortOptLayout.setVisibility(View.GONE);
                            folderTopLineView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        // Only separate and the folder-only box get the listener; folders first and natural sort
        // are plain boxes whose checked state is read when the dialog closes. Their initial
        // enabled state follows separate here, and the sort radio clicked below may change it
        // again.
        separateChk.setOnClickListener(listener);
        if (separateChk.isChecked())
            directoryFirstChk.setEnabled(true);
        else
            directoryFirstChk.setEnabled(false);

        // Setting this listener fires nothing by itself; the folder-only layout is shown or hidden
        // only by the explicit restore steps below or by later clicks.
        folderSortEnabledChk.setOnClickListener(listener);

        RadioGroup group = (RadioGroup) viewGroup.findViewById(R.id.sortRG);

        // sortTypeCaptions and sortTypesSupported are read at indexes 0 to 4 in the order default,
        // name, date, size, type, so both arrays need at least five entries; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        RadioButton byDefault = (RadioButton) viewGroup.findViewById(R.id.byDefaultRadio);
        byDefault.setText(sortTypeCaptions[0]);
        byDefault.setOnClickListener(listener);
        if (!sortTypesSupported[0])
            byDefault.setVisibility(View.GONE);

        RadioButton byName = (RadioButton) viewGroup.findViewById(R.id.byNameRadio);
        byName.setText(sortTypeCaptions[1]);
        byName.setOnClickListener(listener);
        if (!sortTypesSupported[1])
            byName.setVisibility(View.GONE);

        RadioButton byDate = (RadioButton) viewGroup.findViewById(R.id.byDateRadio);
        byDate.setText(sortTypeCaptions[2]);
        byDate.setOnClickListener(listener);
        if (!sortTypesSupported[2])
            byDate.setVisibility(View.GONE);

        RadioButton bySize = (RadioButton) viewGroup.findViewById(R.id.bySizeRadio);
        bySize.setText(sortTypeCaptions[3]);
        bySize.setOnClickListener(listener);
        if (!sortTypesSupported[3])
            bySize.setVisibility(View.GONE);

        RadioButton byType = (RadioButton) viewGroup.findViewById(R.id.byTypeRadio);
        byType.setText(sortTypeCaptions[4]);
        byType.setOnClickListener(listener);
        if (!sortTypesSupported[4])
            byType.setVisibility(View.GONE);

        // The direction text labels only the radio for the current sort. For example, sortType 33
        // with sortAscending false shows the date caption followed by the descending string in
        // parentheses.
        String direction = "";
        if (sortAscending)
            direction = context.getString(R.string.ascending);
        else
            direction = context.getString(R.string.descending);
        // sort types: 32 name, 33 date, 34 size, 35 type, 36 default
        switch (sortType) {
            // performClick both checks a radio and runs the listener above, so the option boxes
            // start in the state that sort type needs. The default sort (36) gets no direction
            // suffix, and a sortType outside 32 to 36 clicks no radio.
            case 32:
                byName.setText(sortTypeCaptions[1] + "(" + direction + ")");
                byName.performClick();
                break;
            case 33:
                byDate.setText(sortTypeCaptions[2] + "(" + direction + ")");
                byDate.performClick();
                break;
            case 34:
                bySize.setText(sortTypeCaptions[3] + "(" + direction + ")");
                bySize.performClick();
                break;
            case 35:
                byType.setText(sortTypeCaptions[4] + "(" + direction + ")");
                byType.performClick();
                break;
            case 36:
                byDefault.performClick();
                break;

        }
        // With folder support, the saved folder settings are restored after the radio clicks and
        // override whatever those clicks set. For the default sort (36), the folder-only box stays
        // hidden and unchecked whatever folderSortEnabled says.
        if (supportFolderSort) {
            if (sortType != 36) {
                folderSortEnabledChk.setVisibility(View.VISIBLE);
                if (folderSortEnabled) {
                    folderSortEnabledChk.setChecked(true);
                    folderOnlySortOptLayout.setVisibility(View.VISIBLE);
                    folderTopLineView.setVisibility(View.GONE);
                } else {
                    folderSortEnabledChk.setChecked(false);
                    folderOnlySortOptLayout.setVisibility(View.GONE);
                    folderTopLineView.setVisibility(View.VISIBLE);
                }
            } else {
                folderSortEnabledChk.setVisibility(View.GONE);
                folderSortEnabledChk.setChecked(false);
                folderOnlySortOptLayout.setVisibility(View.GONE);
                folderTopLineView.setVisibility(View.VISIBLE);
            }
            folderNaturalSortChk.setChecked(folderNaturalSortEnabled);
            if (folderSortAscending)
                sortFolderRg.check(byNameFolderAscRadio.getId());
            else
                sortFolderRg.check(byNameFolderDescRadio.getId());
        } else {
            // Without folder support, the folder-only controls are hidden again here, whatever
            // state the radio click above gave them.
            folderSortEnabledChk.setVisibility(View.GONE);
            folderOnlySortOptLayout.setVisibility(View.GONE);
            folderTopLineView.setVisibility(View.VISIBLE);
        }

        // No cancelable setting is made on the builder, so back closes the dialog and runs the
        // cancel listener set below.
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        builder.setTitle(labelstr);
        builder.setView(viewGroup);

        // positive button sorts ascending, negative button descending
        DialogInterface.OnClickListener diaListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons read the boxes the same way and report each as 1 for checked or 0
                // for unchecked.
                int separate = separateChk.isChecked() ? 1 : 0;
                int directoryFirst = directoryFirstChk.isChecked() ? 1 : 0;
                int naturalSort = naturalSortChk.isChecked() ? 1 : 0;

                int sort_direction;
                // A hidden folder-only box counts as off even if it was left checked, which
                // happens, for example, after the default sort hid it.
                boolean folderSortEnabled = (folderSortEnabledChk.getVisibility() == View.VISIBLE && folderSortEnabledChk.isChecked());
                // Folder direction is 1 when the ascending folder radio is checked and 0 for
                // descending.
                if (sortFolderRg.getCheckedRadioButtonId() == byNameFolderAscRadio.getId())
                    sort_direction = 1;
                else
                    sort_direction = 0;
                boolean naturalFolderSort = folderNaturalSortChk.isChecked() ? true : false;

                // Maps the checked radio back to the sort codes 32 to 36; when no radio is
                // checked, newSType stays 0.
                int newSType = 0;
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.byNameRadio:
                        newSType = 32;
                        break;
                    case R.id.byDateRadio:
                        newSType = 33;
                        break;
                    case R.id.bySizeRadio:
                        newSType = 34;
                        break;
                    case R.id.byTypeRadio:
                        newSType = 35;
                        break;
                    case R.id.byDefaultRadio:
                        newSType = 36;
                        break;
                }

                // The result array holds sort type, 1 for the ascending button or 0 for the
                // descending one, separate, folders first and natural sort. With supportFolderSort
                // it adds folder-only on, folder direction and folder natural sort. For example,
                // name sort pressed ascending, with separate and folders first checked, natural
                // off and no folder support, gives {32, 1, 1, 1, 0}.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (supportFolderSort)
                        callback.run(new Integer[]{newSType, 1, separate, directoryFirst, naturalSort, folderSortEnabled ? 1 : 0, sort_direction, naturalFolderSort ? 1 : 0});
                    else
                        callback.run(new Integer[]{newSType, 1, separate, directoryFirst, naturalSort});
                } else {
                    if (supportFolderSort)
                        callback.run(new Integer[]{newSType, 0, separate, directoryFirst, naturalSort, folderSortEnabled ? 1 : 0, sort_direction, naturalFolderSort ? 1 : 0});
                    else
                        callback.run(new Integer[]{newSType, 0, separate, directoryFirst, naturalSort});
                }
            }
        };

        builder.setPositiveButton(R.string.ascending, diaListener);
        builder.setNegativeButton(R.string.descending, diaListener);
        // Back reports null rather than an array, so callers must check for null before indexing
        // the result.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);

        // The dialog is kept in a local here, rather than shown straight from the builder, so the
        // default radio can be given a reference to it below.
        AlertDialog launchAlertD = builder.create();
        launchAlertD.show();
        // Stored after show(), once getButton can find the positive button. The WeakReference
        // keeps the radio's tag from holding the dialog reachable on its own.
        byDefault.setTag(new WeakReference<AlertDialog>(launchAlertD));
    }

    /**
     * The title is set only when it is neither null nor empty. Cancel has no listener, so closing
     * without a pick runs nothing.
     */
    public static void showSingleChoiceDialog(Context context, CharSequence title, final String[] items, int checkedItem, final ResultCallback2 listener) {
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        if (title != null && title.length() != 0)
            builder.setTitle(title);
        builder.setNegativeButton(R.string.cancel, null);
        // A tap on an item reports its index to the listener and then cancels the dialog, so one
        // tap both chooses and closes. listener must not be null.
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                listener.run(item);
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * No callback is involved: OK only closes the dialog, and a destroyed Activity gets no dialog
     * at all.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        // A null or empty title falls back to the app_name string from a different R class than
        // the rest of this file.
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(TextUtils.isEmpty(title) ? context.getString(com.dalvero.myedit.R.string.app_name) : title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        builder.show();
    }

    /**
     * setCancelable(false) blocks back, so OK is the only way out. The callback, when given, runs
     * then with null.
     */
    public static void showNotCancelableDialog(Context context, String title, String message, final ResultCallback2 callback) {
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.run(null);
                        }
                    }

                });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        builder.create().show();
    }

    /**
     * OK runs okCallback. With no negative button, cancelCallback runs only when the dialog is
     * cancelled, for example by back. Either callback may be null.
     */
    public static void showConfirmDialogWithCancel(Context context, String title, String message, final ResultCallback2 okCallback, final ResultCallback2 cancelCallback) {
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (okCallback != null) {
                            okCallback.run(null);
                        }
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cancelCallback != null)
                            cancelCallback.run(null);
                    }
                });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        builder.create().show();
    }

    /**
     * Returns without showing when the Activity is destroyed; the message then never appears and
     * nothing is reported.
     */
    public static void showErrorDialog(Context context, String title, String message) {
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        // show() throws BadTokenException when the window token is no longer valid. It is caught
        // and only logged, so the error message is then not shown.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            LogUtil.e(e);
        }
    }

    /**
     * The title and message come from resource ids. The same callback runs with null on OK and on
     * cancel, so the caller cannot tell which one closed the dialog.
     */
    public static void showResourceMessageDialog(Context context, int titleRid, int messageRid, final ResultCallback2 okCallbackcallback) {
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(titleRid)
                .setMessage(messageRid)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (okCallbackcallback != null) {
                            okCallbackcallback.run(null);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (okCallbackcallback != null)
                            okCallbackcallback.run(null);
                    }
                });
        // Unlike most dialogs here, this one uses the alert icon: gray under a light theme, the
        // platform alert icon otherwise.
        if (ThemeUtil.isUsingLightTheme(context)) {
            builder.setIcon(getAlertIcon(2));
        } else {
            builder.setIcon(getAlertIcon(0));
        }
        builder.show();
    }

    /**
     * The button texts are supplied by the caller. The negative button and back both run
     * negativeCallback, and a null callback is skipped.
     */
    public static void showPositiveNegativeDialog(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback) {
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(title)
                .setMessage(text);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (positiveCallback != null) {
                        positiveCallback.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    if (negativeCallback != null) {
                        negativeCallback.run();
                    }
                }
            }
        };
        builder.setPositiveButton(positiveBtnName, listener);
        builder.setNegativeButton(cancelBtnName, listener);
        // The cancel listener reuses negativeCallback, so back and the negative button cannot be
        // told apart.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (negativeCallback != null) {
                    negativeCallback.run();
                }
            }
        });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        builder.show();
    }

    /**
     * Three buttons, each running its own Runnable when not null. The cancel listener only
     * dismisses, so back runs none of the three callbacks.
     */
    public static void showNeutralDialog(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback, String neutralBtnName, final Runnable neutralCallback) {
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(title)
                .setMessage(text);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (positiveCallback != null) {
                        positiveCallback.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    if (negativeCallback != null) {
                        negativeCallback.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEUTRAL) {
                    if (neutralCallback != null) {
                        neutralCallback.run();
                    }
                }
            }
        };
        builder.setPositiveButton(positiveBtnName, listener);
        builder.setNegativeButton(cancelBtnName, listener);
        builder.setNeutralButton(neutralBtnName, listener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        builder.show();
    }

    /**
     * Unlike showNeutralDialog, back runs a separate cancelCallback, so four outcomes can be told
     * apart: positive, negative, neutral and cancelled.
     */
    public static void showThreeButtonDialog(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback, String neutralBtnName, final Runnable neutralCallback, final Runnable cancelCallback) {
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(title)
                .setMessage(text);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (positiveCallback != null) {
                        positiveCallback.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    if (negativeCallback != null) {
                        negativeCallback.run();
                    }
                    return;
                } else if (which == AlertDialog.BUTTON_NEUTRAL) {
                    if (neutralCallback != null) {
                        neutralCallback.run();
                    }
                }
            }
        };
        builder.setPositiveButton(positiveBtnName, listener);
        builder.setNegativeButton(cancelBtnName, listener);
        builder.setNeutralButton(neutralBtnName, listener);
        // cancelCallback runs only on cancellation, for example by back, and never on a button
        // press.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelCallback != null) {
                    cancelCallback.run();
                }
            }
        });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        builder.show();
    }

    /**
     * cancelable decides whether back closes the dialog, and outside taps never close it. When
     * back does close it, no callback runs, because the cancel listener is empty.
     */
    public static void showCancelableDialog(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback, boolean cancelable) {
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(title)
                .setMessage(text);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (positiveCallback != null) {
                        positiveCallback.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    if (negativeCallback != null) {
                        negativeCallback.run();
                    }
                }
            }
        };
        builder.setPositiveButton(positiveBtnName, listener);
        builder.setNegativeButton(cancelBtnName, listener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        // Both flags are set on the created dialog rather than the builder, so the outside-tap
        // rule is fixed to false whatever cancelable is.
        AlertDialog mAlert = builder.create();
        mAlert.setCancelable(cancelable);
        mAlert.setCanceledOnTouchOutside(false);
        mAlert.show();
    }

    /**
     * A cancelable OK/Cancel confirm: it forwards with cancelable true and reports true or false.
     */
    public static void showYesNoDialog(Context context, String title, CharSequence text, final ResultCallback2 callback) {
        showBooleanConfirmDialog(context, title, text, true, callback);
    }

    /**
     * OK reports Boolean true; Cancel and back report false. callback must not be null, because
     * every path calls it without a check.
     */
    public static void showBooleanConfirmDialog(Context context, String title, CharSequence text, boolean cancelable, final ResultCallback2 callback) {
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(title)
                .setMessage(text);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    callback.run(true);
                } else {
                    callback.run(false);
                }
            }
        };
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(false);
            }
        });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        // A failing show() is caught and only logged. Outside taps are turned off only when
        // cancelable is false, and only after show(); back still cancels either way, because
        // setCancelable is never called.
        Dialog dialog = builder.create();
        try {
            dialog.show();
            if (!cancelable)
                dialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Passes every argument straight to CheckBoxDialog.show, which builds the dialog and reports
     * the result itself.
     */
    public static void showOptionsDialog(Context context, String title, String description, String checkboxString, boolean[] initialValues, boolean cancelable, final ResultCallback2 callback) {
        CheckBoxDialog.show(context, title, description, checkboxString, initialValues, cancelable, callback);
    }

    /**
     * Gives the same answers as showBooleanConfirmDialog with cancelable true, except that an
     * outside tap never closes this dialog.
     */
    public static void showYesNoPromptDialog(Context context, String title, CharSequence text, final ResultCallback2 callback) {
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context)
                .setTitle(title)
                .setMessage(text);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    callback.run(true);
                } else {
                    callback.run(false);
                }
            }
        };
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(false);
            }
        });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        // show() returns the created dialog, and setCanceledOnTouchOutside is applied to it
        // immediately.
        builder.show().setCanceledOnTouchOutside(false);
    }

    /**
     * A theme value of 2 or more picks the gray drawable, and any lower value, negatives included,
     * picks the platform alert icon. Callers in this file pass 2 under a light theme and 0
     * otherwise.
     */
    public static int getAlertIcon(int theme) {
        if (theme >= 2) {
            return R.drawable.ic_dialog_alert_gray;
        }
        return android.R.drawable.ic_dialog_alert;
    }

    /**
     * Uses the same rule as getAlertIcon: 2 or more gives the gray info drawable, and anything
     * lower gives the platform info icon.
     */
    public static int getInfoIcon(int theme) {
        if (theme >= 2) {
            return R.drawable.ic_dialog_info_gray;
        }
        return android.R.drawable.ic_dialog_info;
    }

    /**
     * Follows the same theme rule as the icon methods above: 2 or more selects the black variant,
     * and anything lower selects the white one.
     */
    public static int getSdCardIcon(int theme) {
        if (theme >= 2)
            return R.drawable.ic_sd_storage_black_24dp;
        else
            return R.drawable.ic_sd_storage_white_24dp;
    }

    /**
     * The 48 px SD card drawable, chosen by the same rule: black for 2 or more, white otherwise.
     */
    public static int getSdCardIcon48(int theme) {
        if (theme >= 2)
            return R.drawable.ic_sd_storage_black_24dp_48px;
        else
            return R.drawable.ic_sd_storage_white_24dp_48px;
    }

    /**
     * The gray cancel-filter drawable for 2 or more, the plain one otherwise.
     */
    public static int getCancelFilterIcon(int theme) {
        if (theme >= 2)
            return R.drawable.new_file_copy_filter_cancel_gray_32;
        else
            return R.drawable.new_file_copy_filter_cancel_32;
    }

    /**
     * The gray filter drawable for 2 or more, the plain one otherwise.
     */
    public static int getFilterIcon(int theme) {
        if (theme >= 2)
            return R.drawable.new_file_copy_filter_gray_32;
        else
            return R.drawable.new_file_copy_filter_32;
    }

    /**
     * The light folder drawable for 2 or more, the plain white one otherwise.
     */
    public static int getFolderIcon(int theme) {
        if (theme >= 2)
            return R.drawable.new_file_copy_folder_white_64_light;
        else
            return R.drawable.new_file_copy_folder_white_64;
    }

    /**
     * The 72 px phone drawable, black for 2 or more and white otherwise.
     */
    public static int getPhoneIcon(int theme) {
        if (theme >= 2)
            return R.drawable.ic_phone_android_black_24dp_72;
        else
            return R.drawable.ic_phone_android_white_24dp_72;
    }

    /**
     * The 48 px phone drawable under the same rule; the aliases further down use the 72 px one
     * instead.
     */
    public static int getPhoneSmallIcon(int theme) {
        if (theme >= 2)
            return R.drawable.ic_phone_android_black_24dp_48px;
        else
            return R.drawable.ic_phone_android_white_24dp_48px;
    }

    /**
     * The black search drawable for 2 or more, the white one otherwise.
     */
    public static int getSearchIcon(int theme) {
        if (theme >= 2)
            return R.drawable.new_file_copy_search_black_32;
        else
            return R.drawable.new_file_copy_search_white_32;
    }

    /**
     * The black data usage drawable for 2 or more, the white one otherwise.
     */
    public static int getDataUsageIcon(int theme) {
        if (theme >= 2)
            return R.drawable.ic_data_usage_black_24dp;
        else
            return R.drawable.ic_data_usage_white_24dp;
    }

    /**
     * The black USB drawable for 2 or more, the white one otherwise.
     */
    public static int getUsbIcon(int theme) {
        if (theme >= 2)
            return R.drawable.ic_usb_black_24dp;
        else
            return R.drawable.ic_usb_white_24dp;
    }

    /**
     * A plain password prompt: it forwards with addShowPassword false, so the field is multi-line
     * and no show-password box appears.
     */
    public static void showPasswordDialog(final Context context, String title, String message, String initialPassword, String subExplainMessage, final ResultCallback2 callback) {
        showPasswordPromptDialog(context, title, message, initialPassword, subExplainMessage, false, callback);
    }

    /**
     * The whole body sits in a try, so any failure while building or showing the dialog is only
     * logged; the callback then never runs.
     */
    public static void showPasswordPromptDialog(final Context context, String title, final String message, String initialPassword, String subExplainMessage, final boolean addShowPassword, final ResultCallback2 callback) {
        try {
            // A finishing Activity gets no dialog. The same check repeats just before create()
            // further down.
            if (context instanceof Activity) {
                Activity _act = (Activity) context;
                if (_act == null || _act.isFinishing()) return;
            }
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt_password, null);

            AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
            builder.setTitle(title);

            final TextView tv1 = (TextView) view.findViewById(R.id.tv1);
            final TextView tv2 = (TextView) view.findViewById(R.id.tv2);
            final AppCompatEditText et = (AppCompatEditText) view.findViewById(R.id.edit);
            final AppCompatCheckBox showpwdChkbx = (AppCompatCheckBox) view.findViewById(R.id.showPasswordChkbx);
            final TextView subExplainTw = view.findViewById(R.id.subExplainTextView);

            tv1.setText(message);
            // The initial password is selected now and again 100 ms later, after the dialog has
            // been shown, so typing replaces it.
            if (initialPassword != null) {
                et.setText(initialPassword);
                et.setSelection(0, initialPassword.length());
                et.postDelayed(() -> {
                    et.setSelection(0, initialPassword.length());
                }, 100L);
            }
            // With the show-password option the field becomes single-line, and a message with a
            // line break after its first character is split. The text before the first newline
            // goes to tv1 and the rest to tv2, so "Enter password\nfor a.zip" fills both views. If
            // either trimmed part is empty, tv1 keeps the whole message.
            if (addShowPassword) {
                et.setSingleLine(true);
                try {
                    int index = message.indexOf('\n');
                    if (index > 0) {
                        String strFirst = message.substring(0, index).trim();
                        String strSecond = message.substring(index + 1).trim();
                        if (!TextUtils.isEmpty(strFirst) && !TextUtils.isEmpty(strSecond)) {
                            tv1.setText(strFirst);
                            tv2.setText(strSecond);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.e(ex);
                }
                showpwdChkbx.setText(R.string.show_password);
                // The starting visibility comes from the shared AppSettings.showPassword flag; the
                // password variation hides the typed characters.
                showpwdChkbx.setChecked(AppSettings.getInstance().showPassword);
                showpwdChkbx.setVisibility(View.VISIBLE);
                if (AppSettings.getInstance().showPassword) {
                    showpwdChkbx.setChecked(true);
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                } else {
                    showpwdChkbx.setChecked(false);
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                }
                // Toggling the box changes AppSettings.showPassword at once, but the flag is
                // written to preferences only on OK. The cursor is put back at the end of the text
                // after each input type change.
                showpwdChkbx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettings.getInstance().showPassword = showpwdChkbx.isChecked();
                        if (AppSettings.getInstance().showPassword) {
                            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            et.setSelection(et.getText().length());
                        } else {
                            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            et.setSelection(et.getText().length());
                        }
                    }
                });
            } else {
                // Without the option the field accepts any number of lines.
                et.setSingleLine(false);
                et.setMaxLines(Integer.MAX_VALUE);
            }
            // The sub-explanation view is shown only for a non-empty message; otherwise it keeps
            // its state from the layout.
            if (!TextUtils.isEmpty(subExplainMessage)) {
                subExplainTw.setText(subExplainMessage);
                subExplainTw.setVisibility(View.VISIBLE);
            }

            builder.setView(view);

            // OK returns the typed text, an empty string if nothing was typed, while Cancel and
            // back return null. The show-password choice is saved under pref_show_password_key
            // only on OK, and only when the box was offered.
            DialogInterface.OnClickListener diaListener = new DialogInterface.OnClickListener() {//OK, Cancel button
                public void onClick(DialogInterface dialog, int which) {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        if (addShowPassword) {
                            AppPrefs.setBooleanPref(context, "pref_show_password_key", AppSettings.getInstance().showPassword);
                        }
                        callback.run(et.getText().toString());
                    } else {
                        callback.run(null);
                    }
                }
            };

            builder.setPositiveButton(R.string.ok, diaListener);
            builder.setNegativeButton(R.string.cancel, diaListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.run(null);
                }
            });
            int iconId = getInfoIcon(0);
            builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
            // If the Activity started finishing while the view was built, no dialog is created or
            // shown, and the callback never runs.
            if (context instanceof Activity) {
                Activity _act = (Activity) context;
                if (_act == null || _act.isFinishing()) return;
            }
            AlertDialog dialog = builder.create();
            // The keyboard's Done action clicks the positive button, so Done acts like OK.
            // Returning false leaves the system's own handling of the action in place.
            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (btn != null) {
                                btn.performClick();
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                    return false;
                }
            });
            // Outside taps do not close the dialog; back still cancels it and reports null.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // Three hundred ms after show(), the field takes focus and the soft keyboard is
            // requested. SHOW_IMPLICIT marks the request as implicit, so the system may decline
            // it.
            et.postDelayed(new Runnable() {
                @Override
                public void run() {
                    et.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 300L);
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
    }

    /**
     * A single-line input under a description. OK returns the text, Cancel and back return null,
     * and okCallbackcallback must not be null.
     */
    public static void showInputDialog(final Context context, String message, String description, String value, final ResultCallback2 okCallbackcallback) {
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt_input, null);
        final TextView tv = (TextView) view.findViewById(R.id.tv_explain);
        final SingleLinePermitEditText et = (SingleLinePermitEditText) view.findViewById(R.id.et_input);
        tv.setText(description);
        // A given value is selected whole, so typing replaces it.
        if (value != null) {
            et.setText(value);
            et.setSelection(0, value.length());
        }
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        builder.setTitle(message);
        builder.setView(view);
        DialogInterface.OnClickListener diaListener = new DialogInterface.OnClickListener() {//OK, Cancel button
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    okCallbackcallback.run(et.getText().toString());
                } else {
                    okCallbackcallback.run(null);
                }
            }
        };

        builder.setPositiveButton(R.string.ok, diaListener);
        builder.setNegativeButton(R.string.cancel, diaListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                okCallbackcallback.run(null);
            }
        });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        // The dialog is created before the Done listener so that the listener can reach its
        // positive button. getButton finds the button once the dialog has been shown, which
        // happens before any Done press.
        final AlertDialog dialog = builder.create();
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (btn != null) {
                            btn.performClick();
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                return false;
            }
        });
        dialog.show();

        // Requests focus and the soft keyboard 300 ms after show(), in the same way as the
        // password prompt.
        et.postDelayed(new Runnable() {
            @Override
            public void run() {
                et.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300L);
    }

    /**
     * Uses the layout's own four buttons instead of dialog buttons, so each click handler reports
     * and then dismisses the dialog itself. okCallbackcallback gets a one-element comment array on
     * save and null on cancel or back, while copy and select each get Boolean.TRUE. None of the
     * three callbacks may be null.
     */
    public static void showBookmarkDialog(final Context context, String message, String lineCaption, String lineNumber, String comment, String hint, final ResultCallback2 okCallbackcallback, final ResultCallback2 copyCallbackcallback, final ResultCallback2 selAreaCallbackcallback) {
        if (context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        View view = LayoutInflater.from(context).inflate(R.layout.text_bookmark_add, null);
        final TextView lineCapTw = view.findViewById(R.id.lineCaptionTv);
        final TextView lineNumTw = view.findViewById(R.id.lineNumTv);
        final TextView commentTw = view.findViewById(R.id.commentTv);
        final AppCompatEditText et = view.findViewById(R.id.commentEd);
        et.setHint(hint);
        final Button closeBtn = view.findViewById(R.id.okBtn);
        final Button cancelBtn = view.findViewById(R.id.cancelBtn);
        final Button copyAreaBtn = view.findViewById(R.id.copyBtn);
        final Button selAreaBtn = view.findViewById(R.id.selectBtn);
        lineCapTw.setText(lineCaption);
        lineNumTw.setText(lineNumber);
        commentTw.setText(comment);
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        builder.setTitle(message);
        builder.setView(view);
        // Back reports null through the save callback, the same as the layout's cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                okCallbackcallback.run(null);
            }
        });
        int iconId = getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? getInfoIcon(2) : iconId);
        // The button listeners are attached after show(). The buttons already exist from
        // inflation, so clicks reach these handlers.
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = et.getText().toString();
                if (TextUtils.isEmpty(comment)) {
                    comment = et.getHint().toString();
                }
                okCallbackcallback.run(new String[]{comment});
                alertDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okCallbackcallback.run(null);
                alertDialog.dismiss();
            }
        });
        // Copy and select report only Boolean.TRUE, not the comment, so any typed comment is
        // dropped on those two paths.
        copyAreaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCallbackcallback.run(Boolean.TRUE);
                alertDialog.dismiss();
            }
        });
        selAreaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selAreaCallbackcallback.run(Boolean.TRUE);
                alertDialog.dismiss();
            }
        });

    }

    // The same dialogs and icons under the names other screens call them by.

    public static void showConfirmDialog(Context context, String title, CharSequence text, final ResultCallback2 callback) {
        // A cancelable OK/Cancel confirm that reports true or false.
        showYesNoDialog(context, title, text, callback);
    }

    /**
     * Two named buttons; the negative button and back both run negativeCallback.
     */
    public static void showConfirmDialog(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback) {
        showPositiveNegativeDialog(context, title, text, positiveBtnName, positiveCallback, cancelBtnName, negativeCallback);
    }

    /**
     * Outside taps never close this dialog; back closes it only when cancelable is true, and then
     * runs no callback.
     */
    public static void showConfirmDialog(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback, boolean cancelable) {
        showCancelableDialog(context, title, text, positiveBtnName, positiveCallback, cancelBtnName, negativeCallback, cancelable);
    }

    /**
     * Same dialog and answers as showConfirmDialog with a ResultCallback2.
     */
    public static void showConfirm(Context context, String title, CharSequence text, final ResultCallback2 callback) {
        showYesNoDialog(context, title, text, callback);
    }

    /**
     * Same as the eight-argument showConfirmDialog.
     */
    public static void showConfirm(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback, boolean cancelable) {
        showCancelableDialog(context, title, text, positiveBtnName, positiveCallback, cancelBtnName, negativeCallback, cancelable);
    }

    /**
     * The text is a CharSequence set as the message, so styled text passes through unchanged to
     * the yes/no confirm.
     */
    public static void showSpannedConfirm(Context context, String title, CharSequence text, final ResultCallback2 callback) {
        showYesNoDialog(context, title, text, callback);
    }

    /**
     * Another name for the cancelable yes/no confirm.
     */
    public static void askConfirm(Context context, String title, CharSequence text, final ResultCallback2 callback) {
        showYesNoDialog(context, title, text, callback);
    }

    /**
     * Another name for showPositiveNegativeDialog.
     */
    public static void showOkCancelDialog(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback) {
        showPositiveNegativeDialog(context, title, text, positiveBtnName, positiveCallback, cancelBtnName, negativeCallback);
    }

    /**
     * Another name for showCancelableDialog.
     */
    public static void showChoiceDialog(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback, boolean cancelable) {
        showCancelableDialog(context, title, text, positiveBtnName, positiveCallback, cancelBtnName, negativeCallback, cancelable);
    }

    /**
     * Goes to the overload with cancelCallback, so back runs its own Runnable.
     */
    public static void showYesNoCancelDialog(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback, String neutralBtnName, final Runnable neutralCallback, final Runnable cancelCallback) {
        showThreeButtonDialog(context, title, text, positiveBtnName, positiveCallback, cancelBtnName, negativeCallback, neutralBtnName, neutralCallback, cancelCallback);
    }

    /**
     * This overload has no cancelCallback and goes to showNeutralDialog, where back runs no
     * callback; the ten-argument showThreeButtonDialog above is the one with a cancel callback.
     */
    public static void showThreeButtonDialog(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback, String neutralBtnName, final Runnable neutralCallback) {
        showNeutralDialog(context, title, text, positiveBtnName, positiveCallback, cancelBtnName, negativeCallback, neutralBtnName, neutralCallback);
    }

    /**
     * The same three-button dialog without a cancel callback.
     */
    public static void showThreeButton(Context context, String title, CharSequence text, String positiveBtnName, final Runnable positiveCallback, String cancelBtnName, final Runnable negativeCallback, String neutralBtnName, final Runnable neutralCallback) {
        showNeutralDialog(context, title, text, positiveBtnName, positiveCallback, cancelBtnName, negativeCallback, neutralBtnName, neutralCallback);
    }

    /**
     * The boolean checked is passed in CheckBoxDialog's cancelable position, and checkResult
     * serves as its initial values.
     */
    public static void showConfirmWithCheckDialog(Context context, String title, String message, String checkboxString, boolean[] checkResult, boolean checked, final ResultCallback2 callback) {
        showOptionsDialog(context, title, message, checkboxString, checkResult, checked, callback);
    }

    /**
     * Same argument mapping as showConfirmWithCheckDialog: checked becomes cancelable.
     */
    public static void showOptionConfirm(Context context, String title, String message, String checkboxString, boolean[] checkResult, boolean checked, final ResultCallback2 callback) {
        showOptionsDialog(context, title, message, checkboxString, checkResult, checked, callback);
    }

    /**
     * OK-only message with the app-name title fallback.
     */
    public static void showMessage(Context context, String title, String message) {
        showMessageDialog(context, title, message);
    }

    /**
     * Another name for the three-argument showMessageDialog.
     */
    public static void showNoticeDialog(Context context, String title, String message) {
        showMessageDialog(context, title, message);
    }

    /**
     * The non-cancelable notice; the callback, when given, runs with null on OK.
     */
    public static void showNotice(Context context, String title, String message, final ResultCallback2 callback) {
        showNotCancelableDialog(context, title, message, callback);
    }

    /**
     * Takes resource ids; the callback runs with null on both OK and cancel.
     */
    public static void showNotice(Context context, int titleRid, int messageRid, final ResultCallback2 callback) {
        showResourceMessageDialog(context, titleRid, messageRid, callback);
    }

    /**
     * The warning line (for example the characters a name may not hold) is shown under the message.
     */
    public static void showInput(Context context, String title, String message, String value, String warning, final ResultCallback2 callback) {
        String description = message;
        // A non-empty warning is added on its own line below a non-empty message, replaces an
        // empty or null message, and is ignored when empty. For example, "Name" and "No / allowed"
        // give "Name\nNo / allowed".
        if (warning != null && warning.length() > 0) {
            description = (message != null && message.length() > 0) ? message + "\n" + warning : warning;
        }
        showInputDialog(context, title, description, value, callback);
    }

    /**
     * Another name for showInput, with the same warning joining.
     */
    public static void showRenameDialog(Context context, String title, String message, String value, String warning, final ResultCallback2 callback) {
        showInput(context, title, message, value, warning, callback);
    }

    /**
     * Another name for getInfoIcon.
     */
    public static int getDialogIcon(int theme) {
        return getInfoIcon(theme);
    }

    /**
     * Filter on shows the cancel-filter drawable, and filter off shows the plain filter drawable
     * below.
     */
    public static int getFilterOnIcon(int theme) {
        return getCancelFilterIcon(theme);
    }

    /**
     * Maps to getFilterIcon under the same theme rule.
     */
    public static int getFilterOffIcon(int theme) {
        return getFilterIcon(theme);
    }

    /**
     * The root and its Res alias both use the folder drawable.
     */
    public static int getRootIcon(int theme) {
        return getFolderIcon(theme);
    }

    public static int getRootIconRes(int theme) {
        return getFolderIcon(theme);
    }

    /**
     * The internal storage names below all map to the 72 px phone drawable.
     */
    public static int getInternalSdIcon(int theme) {
        return getPhoneIcon(theme);
    }

    public static int getInnerStorageIcon(int theme) {
        return getPhoneIcon(theme);
    }

    public static int getInternalStorageIcon(int theme) {
        return getPhoneIcon(theme);
    }

    public static int getStorageIcon(int theme) {
        return getPhoneIcon(theme);
    }

    public static int getStorageIconRes(int theme) {
        return getPhoneIcon(theme);
    }

    /**
     * The external storage names below all map to the 24 dp SD card drawable, not the 48 px one.
     */
    public static int getExternalSdIcon(int theme) {
        return getSdCardIcon(theme);
    }

    public static int getExternalStorageIcon(int theme) {
        return getSdCardIcon(theme);
    }

    public static int getSdcardIcon(int theme) {
        return getSdCardIcon(theme);
    }

    public static int getSdCardIconRes(int theme) {
        return getSdCardIcon(theme);
    }

    /**
     * OTG storage uses the USB drawable.
     */
    public static int getOtgStorageIcon(int theme) {
        return getUsbIcon(theme);
    }

    /**
     * The overload with a warning; here the second argument is the title, as it is in the
     * five-argument form.
     */
    public static void showInputDialog(Context context, String title, String message, String value, String warning, final ResultCallback2 callback) {
        showInput(context, title, message, value, warning, callback);
    }

    /**
     * A message that only OK closes; the callback, if any, runs then.
     */
    public static void showMessageDialog(Context context, String title, String message, final ResultCallback2 callback) {
        // Routes to the non-cancelable dialog, unlike the three-argument showMessageDialog, whose
        // OK runs nothing.
        showNotCancelableDialog(context, title, message, callback);
    }

    /**
     * A message with a negative and a positive button (e.g. close / retry); back runs
     * cancelCallback. Returns the dialog shown, or null when the activity is gone.
     */
    public static Dialog showRetryDialog(Context context, String title, CharSequence text, String negativeBtnName, final Runnable negativeCallback, String positiveBtnName, final Runnable positiveCallback, final Runnable cancelCallback) {
        // Returns null without showing anything when the Activity is destroyed, so callers must
        // check the result before using it.
        if (context instanceof Activity && ActivityUtil.isActivityDestroyed((Activity) context)) {
            return null;
        }
        // No icon is set, unlike most dialogs in this class.
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context).setTitle(title).setMessage(text);
        // Each button has its own listener that skips a null callback; back runs cancelCallback
        // instead.
        builder.setPositiveButton(positiveBtnName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveCallback != null) positiveCallback.run();
            }
        });
        builder.setNegativeButton(negativeBtnName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeCallback != null) negativeCallback.run();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelCallback != null) cancelCallback.run();
            }
        });
        // builder.show() creates and shows the dialog in one step and returns the AlertDialog, so
        // the caller can dismiss it later.
        return builder.show();
    }
}
