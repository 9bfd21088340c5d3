/*
 * Builds the archive-creation dialog, which has a name field, charset, archive type, compression
 * level, split size, password and background options, and delivers the choices to a callback as an
 * eight-element string array. The callback gets null on cancel or when the split size is too
 * small. show forwards to showDetailed with every optional section enabled. showDetailed inflates
 * one layout and sets visibility from its flags and from the type spinner's listener. It reads
 * widget state only when OK is pressed, and the OK handler also writes type, charset, compression
 * levels and the show-password choice into the shared AppSettings singleton and into stored
 * preferences.
 */
package app.archive.dialog;

import app.norlario.AsciiInputFilter;
import settings.AppSettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import prefs.AppPrefs;
import app.dialog.DialogHelper2;
import dialog.ResultCallback2;

public abstract class CreateZipDialog {

  /**
   * @param textHintMsg        explain message
   * @param footerMsg1         subexplain message
   * @param zipListTitle       Title msg for zip format zip encoding option spinner
   * @param zipEncodilngList   spinner entries list
   * @param choosedEncoding    current selected encoding
   * @param archiveType        archive type name
   * @param zipCompress_level_int  compress level of zip
   * @param callback           receives the dialog result, or null if cancelled
   */
  public static void show(final Context context, final File src,
                           String dialogTitle, String textHintMsg,
                           String textSubmsg, String footerMsg1, String zipListTitle,
                           ArrayList zipEncodilngList, String choosedEncoding,
                           String archiveType, int zipCompress_level_int,
                           boolean background,
                           final ResultCallback2 callback) {
    // Every section flag is passed as true, but showDetailed still hides type selection when
    // AppSettings.archiveTypeEnabled is false.
    showDetailed(context, src,
        dialogTitle, textHintMsg, textSubmsg, footerMsg1, zipListTitle,
        zipEncodilngList, choosedEncoding, archiveType, zipCompress_level_int, background,
        true, // type select visible
        true, // allow split
        true, // compress level select visible
        true, // allow backgound
        true, // allow password
        callback);
  }

  /**
   * Preconditions: zipEncodilngList must hold Strings, and choosedEncoding must be non-null when
   * that list has entries. archiveType must be non-null when type selection stays visible. On OK
   * the callback receives [0] name, [1] charset, [2] password or "", [3] split bytes or "", [4]
   * type, [5] compression level, [6] background flag, [7] "false".
   */
  public static void showDetailed(final Context context, final File src,
                                  String dialogTitle, String textHintMsg,
                                  String textSubmsg, String footerMsg1, String zipListTitle,
                                  ArrayList zipEncodilngList, String choosedEncoding,
                                  String archiveType, int zipCompress_level_int,
                                  boolean background,
                                  boolean showTypeSelection,
                                  boolean showSplitSelection,
                                  boolean showCompressLevelSelection,
                                  boolean showBackground,
                                  boolean showPassword,
                                  final ResultCallback2 callback) {

    // inflate view
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.createzip_dialog, null, false);

    AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
    builder.setTitle(dialogTitle);

    TextView explainTv = (TextView) root.findViewById(R.id.explainTv);
    final AppCompatEditText inputEt = (AppCompatEditText) root.findViewById(R.id.inputEt);
    final TextView extensionTv = (TextView) root.findViewById(R.id.archiveExt);
    TextView subExplainTv = (TextView) root.findViewById(R.id.subexplainTv);
    final TextView listTv = (TextView) root.findViewById(R.id.listTv);
    final TextView charsetTv = (TextView) root.findViewById(R.id.charsetTv);
    final Spinner listSpinner = (Spinner) root.findViewById(R.id.spinner);
    final CheckBox splitArchiveChk = (CheckBox) root.findViewById(R.id.splitArchiveChk);
    final ViewGroup splitArchiveSizeLayout = (ViewGroup) root.findViewById(R.id.splitArchiveSizeLayout);
    final AppCompatEditText sizeEt = (AppCompatEditText) root.findViewById(R.id.sizeEt);
    final Spinner sizeUnitSpn = (Spinner) root.findViewById(R.id.sizeUnitSpn);
    final ViewGroup passwordLayout = (ViewGroup) root.findViewById(R.id.passwordLayout);
    final CheckBox passwordChk = (CheckBox) root.findViewById(R.id.passwordChk);
    final AppCompatEditText passwordEt = (AppCompatEditText) root.findViewById(R.id.passwordEt);
    final Spinner typeSpinner = (Spinner) root.findViewById(R.id.typeSpinner);
    final TextView compressLevelTv = (TextView) root.findViewById(R.id.compressLevelTv);
    final Spinner compressLevelSpn = (Spinner) root.findViewById(R.id.compressLevelSpn);
    final CheckBox backGroundChkbx = (CheckBox) root.findViewById(R.id.backGroundChkbx);
    final CheckBox showPasswordChkbx = (CheckBox) root.findViewById(R.id.showPasswordChkbx);

    explainTv.setText(textHintMsg);
    subExplainTv.setText(footerMsg1);

    listTv.setText(zipListTitle);

    // ArrayAdapter keeps the list it is given by reference, so entries added after construction
    // still appear in the spinner.
    final ArrayList<String> zipEncodingList = new ArrayList<String>();
    final ArrayAdapter<String> listSpinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, zipEncodingList);
    listSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    zipEncodingList.addAll(zipEncodilngList);

    listSpinner.setAdapter(listSpinnerAdapter);

    // The first entry that contains choosedEncoding as a substring is selected, so a label such as
    // "Western (ISO-8859-1)" matches "ISO-8859-1". With no match, position 0 is kept.
    int pos = 0;
    for (int i = 0; i < zipEncodilngList.size(); i++) {
      String e = (String) zipEncodilngList.get(i);
      if (e.contains(choosedEncoding)) {
        pos = i;
        break;
      }
    }
    // choosed
    listSpinner.setSelection(pos);

    // The whole suggested name is preselected so that typing replaces it.
    if (textSubmsg != null) {
      inputEt.setText(textSubmsg);
      inputEt.setSelection(0, textSubmsg.length());
    }

    compressLevelSpn.setPrompt(context.getString(R.string.compress_level));

    final ArrayAdapter<CharSequence> compressLevelAdapter = ArrayAdapter.createFromResource(
        context, R.array.compress_level,
        android.R.layout.simple_spinner_item);
    // Both level adapters are built up front so the type listener can swap between them without
    // reloading resources.
    final ArrayAdapter<CharSequence> sevenZipCompressLevelAdapter = ArrayAdapter.createFromResource(
        context, R.array.sevenzip_compress_level,
        android.R.layout.simple_spinner_item);
    compressLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    sevenZipCompressLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    compressLevelSpn.setAdapter(compressLevelAdapter);

    // The spinner position is the level plus one: level -1 maps to position 0 and level 5 to
    // position 6. The OK handler subtracts 1 again.
    compressLevelSpn.setSelection(zipCompress_level_int + 1);

    ArrayAdapter<CharSequence> sizeUnitAdapter = ArrayAdapter.createFromResource(context, R.array.split_archive_unit, android.R.layout.simple_spinner_item);
    sizeUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    sizeUnitSpn.setAdapter(sizeUnitAdapter);

    // The global switch overrides the caller's flag, and the rest of the method and the OK handler
    // see the overridden value.
    if (!AppSettings.archiveTypeEnabled)
      showTypeSelection = false;

    if (showTypeSelection) {
      ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(context,
          R.array.archive_type,
          android.R.layout.simple_spinner_item);
      typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      typeSpinner.setAdapter(typeAdapter);

      // Matching is case-insensitive, and an unknown archiveType leaves the first entry selected.
      int sct = 0;
      for (int i = 0; i < typeAdapter.getCount(); i++) {
        String str = (String) typeAdapter.getItem(i);
        if (str.equalsIgnoreCase(archiveType)) {
          sct = i;
          break;
        }
      }
      typeSpinner.setSelection(sct);
      // These final copies exist so the anonymous listener can capture values that are reassigned
      // or non-final above.
      final Spinner compressLevelSpnRef = compressLevelSpn;
      final boolean showSplitSelection2 = showSplitSelection;
      final boolean showPassword2 = showPassword;
      typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
          try {
            String type = (String) typeSpinner.getAdapter().getItem(position);

            // Both zip types show charset and zip compression levels and allow only ASCII
            // passwords. Every type switch clears the password; the zip types untick split.
            if (type.equalsIgnoreCase("zip") || type.equalsIgnoreCase("fast-zip")) {
              extensionTv.setText(".zip");
              listSpinner.setVisibility(View.VISIBLE);
              charsetTv.setVisibility(View.VISIBLE);
              compressLevelTv.setVisibility(View.VISIBLE);
              compressLevelSpnRef.setVisibility(View.VISIBLE);
              compressLevelSpnRef.setAdapter(compressLevelAdapter);
              // Each switch back to a zip type restores the caller's level and discards any level
              // the user picked earlier.
              compressLevelSpnRef.setSelection(zipCompress_level_int + 1);
              passwordEt.setText("");
              passwordEt.setFilters(new InputFilter[]{new AsciiInputFilter()});

              passwordEt.setVisibility(View.VISIBLE);
              // fast-zip disables the split checkbox, and plain zip re-enables it. Both untick it
              // so that no split size is read on OK.
              if (type.equalsIgnoreCase("fast-zip")) {
                splitArchiveChk.setChecked(false);
                splitArchiveChk.setEnabled(false);
              } else {
                splitArchiveChk.setChecked(false);
                splitArchiveChk.setEnabled(true);
              }
              // Sections are shown again only when the caller allowed them, so switching away from
              // jar never reveals a section the flags hid.
              if (showSplitSelection2) {
                splitArchiveChk.setVisibility(View.VISIBLE);
                splitArchiveSizeLayout.setVisibility(View.VISIBLE);
              }
              if (showPassword2) {
                passwordLayout.setVisibility(View.VISIBLE);
                showPasswordChkbx.setVisibility(View.VISIBLE);
              }
            } else if (type.equalsIgnoreCase("jar")) {
              // jar hides charset, level, password and split. The password text is cleared, so a
              // password box left ticked yields an empty password.
              extensionTv.setText(".jar");
              listSpinner.setVisibility(View.GONE);
              charsetTv.setVisibility(View.GONE);
              compressLevelTv.setVisibility(View.GONE);
              compressLevelSpnRef.setVisibility(View.GONE);
              passwordEt.setText("");
              passwordEt.setFilters(new InputFilter[]{});
              passwordEt.setVisibility(View.GONE);
              splitArchiveSizeLayout.setVisibility(View.GONE);
              splitArchiveChk.setChecked(false);
              splitArchiveChk.setVisibility(View.GONE);

              passwordLayout.setVisibility(View.GONE);
              showPasswordChkbx.setVisibility(View.GONE);
            } else {
              // Any type other than zip, fast-zip or jar is treated as 7z. The 7z level list is
              // swapped in, and position 2 is selected.
              extensionTv.setText(".7z");
              listSpinner.setVisibility(View.GONE);
              charsetTv.setVisibility(View.GONE);
              compressLevelTv.setVisibility(View.VISIBLE);
              compressLevelSpnRef.setVisibility(View.VISIBLE);
              compressLevelSpnRef.setAdapter(sevenZipCompressLevelAdapter);
              compressLevelSpnRef.setSelection(2);
              passwordEt.setText("");
              passwordEt.setFilters(new InputFilter[]{}); // unlimited input

              passwordEt.setVisibility(View.VISIBLE);
              if (showSplitSelection2) {
                splitArchiveChk.setVisibility(View.VISIBLE);
                splitArchiveSizeLayout.setVisibility(View.VISIBLE);
              }
              if (showPassword2) {
                passwordLayout.setVisibility(View.VISIBLE);
                showPasswordChkbx.setVisibility(View.VISIBLE);
              }
            }
          } catch (Exception e) {
            // A failure here is only logged, which can leave the widgets partly switched.
            LogUtil.e(e);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });

      // This sets the extension and password filter before the user touches the spinner. Only
      // "zip" gets the zip setup here, and any value other than zip or jar takes the 7z branch.
      if (archiveType.equalsIgnoreCase("zip")) {
        extensionTv.setText(".zip");
        passwordEt.setFilters(new InputFilter[]{new AsciiInputFilter()});
      } else if (archiveType.equalsIgnoreCase("jar")) {
        extensionTv.setText(".jar");
        passwordEt.setFilters(new InputFilter[]{});
        passwordEt.setVisibility(View.GONE);
      } else {
        extensionTv.setText(".7z");
        passwordEt.setFilters(new InputFilter[]{}); // unlimited input
      }
      typeSpinner.setVisibility(View.VISIBLE);
    } else {
      // Without type selection the password keeps the same ASCII filter used for zip.
      typeSpinner.setVisibility(View.GONE);
      passwordEt.setFilters(new InputFilter[]{new AsciiInputFilter()});
    }
    if (showSplitSelection) {
      splitArchiveChk.setVisibility(View.VISIBLE);
    } else {
      splitArchiveChk.setVisibility(View.GONE);
      splitArchiveSizeLayout.setVisibility(View.GONE);
    }

    if (showBackground) {
      backGroundChkbx.setChecked(background);
      backGroundChkbx.setVisibility(View.VISIBLE);
    } else {
      backGroundChkbx.setVisibility(View.GONE);
    }

    // The initial show-password state comes from the shared setting, which also decides whether
    // the password is masked.
    if (showPassword) {
      passwordLayout.setVisibility(View.VISIBLE);
      showPasswordChkbx.setVisibility(View.VISIBLE);

      if (AppSettings.getInstance().showPassword) {
        showPasswordChkbx.setChecked(true);
        passwordEt.setInputType(InputType.TYPE_CLASS_TEXT);
      } else {
        showPasswordChkbx.setChecked(false);
        passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      }
    } else {
      passwordLayout.setVisibility(View.GONE);
      showPasswordChkbx.setVisibility(View.GONE);
    }

    // The split-size inputs and the password controls start disabled, and only their checkbox
    // click listeners enable them.
    sizeEt.setEnabled(false);
    sizeUnitSpn.setEnabled(false);
    sizeUnitSpn.setClickable(false);

    passwordEt.setEnabled(false);
    passwordEt.setPrivateImeOptions("defaultInputmode=english;");

    showPasswordChkbx.setEnabled(false);
    // This reapplies the stored show-password state even when the password section is hidden.
    showPasswordChkbx.setChecked(AppSettings.getInstance().showPassword);

    final CheckBox splitChk = splitArchiveChk;
    final AppCompatEditText sizeEtRef = sizeEt;
    // Ticking split enables the size field and unit spinner, and unticking disables them again.
    // The typed size stays but is ignored on OK.
    splitArchiveChk.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        boolean checked = splitChk.isChecked();
        sizeEtRef.setEnabled(checked);
        sizeUnitSpn.setEnabled(checked);
        sizeUnitSpn.setClickable(checked);
      }
    });
    final boolean showTypeSelection2 = showTypeSelection;
    final AppCompatEditText passwordEtCopy = passwordEt;
    final CheckBox showPasswordCopy = showPasswordChkbx;
    final Spinner typeSpinnerCopy = typeSpinner;
    // Ticking the password box enables the field and the show toggle and reapplies masking from
    // the shared setting. The cursor then moves to the end of the text.
    passwordChk.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        boolean checked = passwordChk.isChecked();
        passwordEtCopy.setEnabled(checked);
        showPasswordCopy.setEnabled(checked);

        if (checked) {
          if (AppSettings.getInstance().showPassword) {
            showPasswordCopy.setChecked(true);
            passwordEtCopy.setInputType(InputType.TYPE_CLASS_TEXT);
            passwordEtCopy.setSelection(passwordEtCopy.getText().length());
          } else {
            showPasswordCopy.setChecked(false);
            passwordEtCopy.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEtCopy.setSelection(passwordEtCopy.getText().length());
          }

          // The hint toast appears when no type spinner is shown or the selected type is exactly
          // "zip". fast-zip does not show it.
          if (!showTypeSelection2 || "zip".equalsIgnoreCase((String) typeSpinnerCopy.getSelectedItem())) {
            ToastUtil.show(context,
                context.getString(R.string.msg_in_zip_permit_number_alphabet),
                Toast.LENGTH_SHORT);
          }
        }
      }
    });
    showPasswordChkbx.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The shared setting changes at once, even if the dialog is later cancelled. It is written
        // to preferences only on OK.
        AppSettings.getInstance().showPassword = showPasswordCopy.isChecked();

        if (AppSettings.getInstance().showPassword) {
          passwordEtCopy.setInputType(InputType.TYPE_CLASS_TEXT);
          passwordEtCopy.setSelection(passwordEtCopy.getText().length());
        } else {
          passwordEtCopy.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          passwordEtCopy.setSelection(passwordEtCopy.getText().length());
        }
      }
    });

    // background work is only possible when the service is available
    if (UnZipServiceManager.getInstance() != null) {
      backGroundChkbx.setEnabled(true);
    } else {
      backGroundChkbx.setEnabled(false);
      // It is unticked as well, so a disabled box can never report true in the result.
      backGroundChkbx.setChecked(false);
    }

    builder.setView(root);

    final CheckBox backgroundCopy = backGroundChkbx;
    final boolean showTypeSelection3 = showTypeSelection;
    final Spinner compressLevelCopy = compressLevelSpn;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
          // Slot 7 is always "false". Slots 2 and 3 use "" to mean no password and no split.
          String[] resultStrs = new String[8];
          resultStrs[0] = inputEt.getText().toString();

          // encoding charset
          resultStrs[1] = ZipPreference.extractInsideParentheses((String) listSpinner.getSelectedItem());

          // password
          resultStrs[2] = (passwordChk.isChecked()) ? passwordEtCopy.getText().toString() : "";

          // Unit position 0 means KB and 1 means MB. For example, 5 with MB gives 5 * 1024 * 1024
          // = 5242880 bytes. An empty or non-numeric size is logged and leaves split at 0, which
          // means no split.
          long split = 0;
          if (splitChk.isChecked()) {
            try {
              int size = Integer.parseInt(sizeEtRef.getText().toString().trim());
              int sizeUnit = sizeUnitSpn.getSelectedItemPosition();
              if (sizeUnit == 0) {
                // The 1024L literal keeps the product in long, so a size such as 4096 MB
                // (4294967296 bytes) does not overflow int.
                split = 1024L * size;
              } else if (sizeUnit == 1) {
                split = 1024L * 1024 * size;
              }

              if (split > 0) {
                // Sizes below 102400 bytes (for example 99 KB) show a message and pass null to
                // the callback.
                if (split < 100 * 1024) {
                  ToastUtil.show(context,
                      context.getString(R.string.msg_small_split_size),
                      Toast.LENGTH_SHORT);
                  // The dialog still closes after the button press, so the entered values are not
                  // kept.
                  callback.run(null);
                  return;
                }
              }
            } catch (Exception e) {
              LogUtil.e(e);
            }
          }
          // Zero or negative sizes, including an unknown unit position, report "" (no split).
          resultStrs[3] = (split <= 0) ? "" : String.valueOf(split);

          // archive type
          if (showTypeSelection3) {
            // The chosen type becomes the global default and is saved under "pref_archive_type".
            resultStrs[4] = (String) typeSpinnerCopy.getSelectedItem();
            AppSettings.getInstance().archiveType = resultStrs[4];
            // save preference
            AppPrefs.setStringPref(context, "pref_archive_type", AppSettings.getInstance().archiveType);
          } else {
            // Without a type spinner, the type already stored in AppSettings is reported.
            resultStrs[4] = AppSettings.getInstance().archiveType;
          }

          // This checks the global type, which was just updated when the type spinner is shown.
          // Only "zip" and "fast-zip" take this branch; jar uses the 7z branch.
          if (AppSettings.getInstance().archiveType.equalsIgnoreCase("zip")
              || AppSettings.getInstance().archiveType.equalsIgnoreCase("fast-zip")) {
            // Charset and zip level are stored globally and persisted only for zip types. Spinner
            // position 6 becomes level 5.
            AppSettings.getInstance().zipEncoding = resultStrs[1];
            AppPrefs.getInstance().setZipEncoding(context, AppSettings.getInstance().zipEncoding);


            // zip compression level
            AppSettings.getInstance().compressLevel = compressLevelCopy.getSelectedItemPosition() - 1;
            resultStrs[5] = String.valueOf(AppSettings.getInstance().compressLevel);
            // save preference
            AppPrefs.setStringPref(context, "pref_compress_level_key", String.valueOf(AppSettings.getInstance().compressLevel));
          } else {
            // 7z compression level
            Integer l;
            try {
              // The 7z level is the numeric entry at the spinner's position in the values array.
              // If parsing or indexing fails, 3 is reported and sevenZipCompressLevel keeps its
              // old value.
              String[] entryValues = context.getResources().getStringArray(R.array.sevenzip_compress_level_values);
              l = Integer.parseInt(entryValues[compressLevelCopy.getSelectedItemPosition()]);
              AppSettings.getInstance().sevenZipCompressLevel = l;
            } catch (Exception e) {
              LogUtil.e(e);
              l = 3;
            }
            resultStrs[5] = String.valueOf(l);
          }

          // Both flags are passed as the strings "true" or "false".
          resultStrs[6] = String.valueOf(backgroundCopy.isChecked());
          resultStrs[7] = String.valueOf(false);

          // save preference
          AppPrefs.setBooleanPref(context, "pref_show_password_key", showPasswordCopy.isChecked());

          callback.run(resultStrs);
        } else {
          callback.run(null);
        }
      }
    };
    builder.setPositiveButton(R.string.ok, clickListener);
    builder.setNegativeButton(R.string.cancel, clickListener);

    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // A back-key or outside-touch cancel reports null, the same as the Cancel button.
        callback.run(null);
      }
    });

    // Variant 2 of the info icon replaces variant 0 under a light theme.
    int iconId = DialogHelper2.getInfoIcon(0);
    if (ThemeUtil.isUsingLightTheme(context)) {
      iconId = DialogHelper2.getInfoIcon(2);
    }
    builder.setIcon(iconId);

    Dialog dialog = builder.create();
    dialog.show();
  }
}
