/*
 * Shows a subtitle file beside a converted copy and saves the result next to the original.
 * onCreate takes the file and its format from the launch intent and loads it into the left pane
 * with ReadSubtitleTask. The convert button confirms the chosen charset, format and time shift;
 * convertFile then parses the source, writes the cues to a temporary cache file and reads that
 * file back into the right pane. The converted flag links these steps: it turns true only once a
 * conversion result is shown, sync edits and charset changes clear it, and saving needs it set.
 */
package org.lordevia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.lordevia.SubtitleFormat.SubtitleType;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import app.subtitles.FormatCallback;
import app.subtitles.SamiFormat;
import app.subtitles.SrtFormat;
import app.subtitles.VttFormat;

public class SubTitleActivity extends MyAppCompatActivity implements View.OnClickListener {
    private ConstraintLayout rootLayout;
    private EditText syncEdit;
    private UserInteractSpinner leftCharsetSpinner;
    private UserInteractSpinner rightCharsetSpinner;
    private Spinner subtitleTypeSpinner;
    private TextView leftTextView;
    private TextView rightSubTitleView;
    private ScrollView leftScrollView;
    private ScrollView rightScrollView;
    private ImageView leftExpandIcon;
    private ImageView rightExpandIcon;
    private ImageView arrowIcon;
    private Button convertButton;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Set only in convertFile's read-back callback; cleared at the start of each conversion, by
     * sync edits and by charset changes. saveConvertedFile refuses to write while it is false.
     */
    private boolean converted = false;

    /**
     * sourceFile, sourceType and charsetName are set together in loadSubtitle's callback, so they
     * stay null until the first read completes; the left charset listener and showConvertConfirm
     * return early while sourceFile is null.
     */
    private File sourceFile;
    private SubtitleType sourceType;
    private String charsetName;
    /**
     * Scratch file in the cache directory that receives each conversion; onCreate creates it only
     * to get a unique name and deletes it right away, and onDestroy deletes it again.
     */
    private File tempFile;

    private void setClickListeners() {
        convertButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        leftExpandIcon.setOnClickListener(this);
        rightExpandIcon.setOnClickListener(this);
    }

    private void addSyncTextWatcher() {
        syncEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the time shift makes the right pane stale, so saving needs another
                // convert.
                converted = false;
            }
        });
    }

    /**
     * Only the reading format gets the time shift, so cue times are moved while parsing and the
     * writer just emits them. The right pane is filled asynchronously: the method returns once the
     * read task is started, and converted becomes true only when that task delivers the text. If
     * parse returns false nothing is written and the pane stays empty.
     */
    private void convertFile(File f, File outFile, String srcCharset, String dstCharset, SubtitleType srcType, SubtitleType dstType, long syncTimeMillis) throws IOException {
        // Clearing the old output and the flag first means a result from an earlier conversion
        // cannot be shown or saved if this one stops partway.
        converted = false;
        outFile.delete();
        rightSubTitleView.setText("");

        SubtitleFormat r = null;
        SubtitleFormat w = null;
        switch (srcType) {
            case SMI:
                r = new SamiFormat(syncTimeMillis);
                break;
            case SRT:
                r = new SrtFormat(syncTimeMillis);
                break;
            case VTT:
                r = new VttFormat(syncTimeMillis);
                break;
        }
        switch (dstType) {
            case SMI:
                w = new SamiFormat();
                break;
            case SRT:
                w = new SrtFormat();
                break;
            case VTT:
                w = new VttFormat();
                break;
        }
        if (r.parse(new FileInputStream(f), srcCharset)) {
            w.write(dstCharset, outFile, r.getCues());
            // Reading back in the target charset shows exactly the text the writer produced.
            if (outFile.exists()) {
                new ReadSubtitleTask(outFile, dstCharset, new FormatCallback() {
                    @Override
                    public void onResult(Object obj) {
                        String result = (String) obj;
                        applyResult(result);
                    }

                    public void applyResult(String result) {
                        converted = true;
                        rightSubTitleView.setText(result);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Both charset spinners display the labels of R.array.CharcterSet, while code takes the entry
     * at the same position in R.array.CharcterSet_values, so the two arrays must keep the same
     * order and length.
     */
    private void setupSpinners() {
        ArrayAdapter<CharSequence> leftCharset = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.CharcterSet));
        leftCharset.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leftCharsetSpinner.setOnItemSelectedListener(new UserInteractSpinner.ItemSelectListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

            @Override
            public void onUserItemSelected(AdapterView<?> parent, View view, int position, long id, boolean userInteract) {
                // Selection events can arrive before any file has been loaded; there is nothing to
                // reload then.
                if (sourceFile == null || sourceType == null) {
                    return;
                }
                String[] values = getResources().getStringArray(R.array.CharcterSet_values);
                String charset = values[position];
                // Changing the source charset re-reads the original in that charset for the left
                // pane; this runs for programmatic selections too, since userInteract is not
                // checked here.
                loadSubtitle(charset, sourceFile, sourceType);
                converted = false;
            }
        });
        leftCharsetSpinner.setAdapter(leftCharset);

        ArrayAdapter<CharSequence> rightCharset = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.CharcterSet));
        rightCharset.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rightCharsetSpinner.setOnItemSelectedListener(new UserInteractSpinner.ItemSelectListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

            @Override
            public void onUserItemSelected(AdapterView<?> parent, View view, int position, long id, boolean userInteract) {
                // Only a touch-driven change clears the flag; loadSubtitle picks the matching
                // charset with selectItem, which reports false, so loading a file leaves the flag
                // alone.
                if (userInteract) {
                    converted = false;
                }
            }
        });
        rightCharsetSpinner.setAdapter(rightCharset);

        // Items are the enum names in declaration order, so a position equals the enum's code (SMI
        // 0, SRT 1, VTT 2). SubtitleType.fromCode(position) turns a selection back into a type.
        SubtitleType[] typs = SubtitleType.values();
        String[] items = new String[typs.length];
        for (int i = 0; i < typs.length; i++) {
            items[i] = typs[i].name();
        }
        ArrayAdapter<CharSequence> extAdapt = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, items);
        extAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subtitleTypeSpinner.setAdapter(extAdapt);
    }

    /**
     * Builds a message that lists only what would change, colors each change line blue, and asks
     * before converting. If charsets, format and sync field all leave the file unchanged, it only
     * shows a toast.
     */
    private void showConvertConfirm() {
        if (sourceFile == null) {
            return;
        }
        String[] values = getResources().getStringArray(R.array.CharcterSet_values);
        final String srcCharset = values[leftCharsetSpinner.getSelectedItemPosition()];
        final String dstCharset = values[rightCharsetSpinner.getSelectedItemPosition()];
        boolean confirm = false;

        // Each pair holds the start and end offsets of one appended line, taken just before and
        // after appending, so the spans match the same text once it is copied into the builder
        // below.
        ArrayList<Pair<Integer, Integer>> spanList = new ArrayList<Pair<Integer, Integer>>();
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.subtitle_confirm_convert) + "\n");

        if (!srcCharset.equals(dstCharset)) {
            confirm = true;
            int st = sb.length();
            sb.append(String.format("%s -> %s\n", srcCharset, dstCharset));
            int et = sb.length();
            spanList.add(new Pair<Integer, Integer>(st, et));
        }
        final SubtitleType srcType = sourceType;
        final SubtitleType dstType = SubtitleType.fromCode(subtitleTypeSpinner.getSelectedItemPosition());
        if (srcType != dstType) {
            confirm = true;
            int st = sb.length();
            sb.append(String.format("%s -> %s\n", srcType.name(), dstType.name()));
            int et = sb.length();
            spanList.add(new Pair<Integer, Integer>(st, et));
        }
        float sync = 0.0f;
        // Any non-empty sync text counts as a change, even "0".
        if (syncEdit.getText().length() > 0) {
            confirm = true;
            try {
                sync = Float.parseFloat(syncEdit.getText().toString());
            } catch (NumberFormatException e) {
                LogUtil.e(e);
                ToastUtil.show(this, R.string.subtitle_sync_invalid, Toast.LENGTH_SHORT);
                // An unparsable shift aborts before any dialog is shown.
                return;
            }
            String syncString = null;
            // Positive values get an explicit plus sign for display: "1.5" shows as "+1.5", "-2"
            // as "-2.0".
            if (sync > 0) {
                syncString = "+" + sync;
            } else {
                syncString = String.valueOf(sync);
            }
            int st = sb.length();
            sb.append(String.format(getString(R.string.subtitle_sync_speed) + "\n", syncString));
            int et = sb.length();
            spanList.add(new Pair<Integer, Integer>(st, et));
        }
        // Seconds to milliseconds, truncated toward zero: 1.5 gives 1500, -0.25 gives -250.
        final long syncTimeInMillis = (long) (sync * 1000.0f);

        SpannableStringBuilder builder = new SpannableStringBuilder(sb.toString());
        for (Pair<Integer, Integer> pair : spanList) {
            builder.setSpan(new ForegroundColorSpan(Color.BLUE), pair.first, pair.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (confirm) {
            new AlertDialog.Builder(this).setMessage(builder).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // sourceFile and tempFile are read when OK is pressed, while the charsets,
                        // formats and shift were captured when the dialog was built.
                        convertFile(sourceFile, tempFile, srcCharset, dstCharset, srcType, dstType, syncTimeInMillis);
                    } catch (Exception e) {
                        LogUtil.e(e);
                        if (e.getMessage() != null)
                            ToastUtil.show(SubTitleActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        } else {
            ToastUtil.show(this, R.string.subtitle_no_change, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns true only when the text was written; the caller then finishes the activity. With a
     * format change the output keeps the base name and gets the new extension beside the original,
     * e.g. movie.smi becomes movie.srt, and the original stays. With the same format the original
     * is first renamed to base.bak, replacing an older backup, and the text is written at the
     * original path.
     */
    private boolean saveConvertedFile() throws IOException {
        if (!converted) {
            ToastUtil.show(this, R.string.subtitle_click_convert_button, Toast.LENGTH_SHORT);
            return false;
        }
        File outFile = sourceFile;
        SubtitleType srcType = sourceType;
        SubtitleType dstType = SubtitleType.fromCode(subtitleTypeSpinner.getSelectedItemPosition());
        if (srcType != dstType) {
            String[] tvs = splitFileName(sourceFile.getName());
            String newname = tvs[0] + ".";
            switch (dstType) {
                case SMI:
                    newname += "smi";
                    break;
                case SRT:
                    newname += "srt";
                    break;
                case VTT:
                    newname += "vtt";
                    break;
                default:
                    return false;
            }
            outFile = new File(sourceFile.getParentFile(), newname);
        } else {
            String newname = splitFileName(sourceFile.getName())[0] + ".bak";
            File f = new File(sourceFile.getParentFile(), newname);
            if (f.exists()) {
                if (!FileMgr.deleteFile(this, f)) {
                    return false;
                }
            }
            if (!FileMgr.rename(this, sourceFile, f.getName())) {
                return false;
            }
        }

        // The bytes come from the right pane's text encoded in the selected target charset, not
        // from the temporary file, so line breaks are the "\n" the read task produced.
        String[] values = getResources().getStringArray(R.array.CharcterSet_values);
        final String dstCharset = values[rightCharsetSpinner.getSelectedItemPosition()];
        OutputStream os = FileMgr.getOutputStreamForFileCopy(this, outFile);
        os.write(rightSubTitleView.getText().toString().getBytes(dstCharset));
        os.close();

        ToastUtil.show(this, String.format("%s\n%s", getString(R.string.convert_completed), outFile.getName()));
        return true;
    }

    /**
     * Reads a whole text file on a background thread while a progress dialog is shown, then hands
     * the text to the callback. Used both to load the source and to read back a conversion result.
     */
    class ReadSubtitleTask extends CommonTask2 {
        private File f;
        private String charsetName;
        private FormatCallback callback;
        private ProgressDialog progressDialog;

        ReadSubtitleTask(File f, String charsetName, FormatCallback callback) {
            this.f = f;
            this.charsetName = charsetName;
            this.callback = callback;
        }

        /**
         * Each line is appended with "\n", so CRLF files come out with LF line ends and non-empty
         * text always ends with a newline. On an I/O error or unknown charset name the error is
         * logged and whatever was read so far is returned, possibly an empty string.
         */
        protected String readFile(Void... arg0) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), charsetName));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        LogUtil.e(e);
                    }
                }
            }
            return sb.toString();
        }

        /**
         * The dialog is dismissed before the callback runs; a failure to dismiss is logged and
         * does not stop the callback.
         */
        protected void deliverResult(String result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            callback.onResult(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return readFile((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }

        /**
         * Shows the dialog before the background read starts, so it exists by the time
         * deliverResult dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SubTitleActivity.this);
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.show();
        }
    }

    /**
     * Reads f in the given charset and, once the text arrives, records it as the current source,
     * sets both charset spinners and the format spinner to match, and shows the text on the left.
     * A missing file is ignored.
     */
    private void loadSubtitle(String charsetName, final File f, final SubtitleType type) {
        if (!f.exists()) {
            return;
        }
        new ReadSubtitleTask(f, charsetName, new FormatCallback() {
            @Override
            public void onResult(Object obj) {
                String result = (String) obj;
                applyLoaded(result);
            }

            public void applyLoaded(String result) {
                // Source state changes only when the read task delivers, so a pending load does
                // not change what convert or save use.
                sourceType = type;
                sourceFile = f;
                SubTitleActivity.this.charsetName = charsetName;
                int count = leftCharsetSpinner.getAdapter().getCount();
                for (int i = 0; i < count; i++) {
                    String v = leftCharsetSpinner.getAdapter().getItem(i).toString();
                    // Matches a case-insensitive substring of the displayed label and takes the
                    // first hit; e.g. "UTF-8" selects the first label containing "utf-8". If no
                    // label matches, the selection stays as it was.
                    if (v.toLowerCase().contains(charsetName.toLowerCase())) {
                        // selectItem marks the change as programmatic for the listeners.
                        leftCharsetSpinner.selectItem(i, false);
                        break;
                    }
                }
                count = rightCharsetSpinner.getAdapter().getCount();
                for (int i = 0; i < count; i++) {
                    String v = rightCharsetSpinner.getAdapter().getItem(i).toString();
                    if (v.toLowerCase().contains(charsetName.toLowerCase())) {
                        rightCharsetSpinner.selectItem(i, false);
                        break;
                    }
                }
                count = subtitleTypeSpinner.getAdapter().getCount();
                for (int i = 0; i < count; i++) {
                    String v = subtitleTypeSpinner.getAdapter().getItem(i).toString();
                    if (type.name().equals(v)) {
                        subtitleTypeSpinner.setSelection(i);
                        break;
                    }
                }
                leftTextView.setText(result);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Splits at the last dot into base name and extension. With no dot, or with the dot first or
     * last, the whole name is the base and the extension is empty. "movie.en.srt" gives
     * {"movie.en", "srt"}, ".srt" gives {".srt", ""}, "movie." gives {"movie.", ""}.
     */
    private String[] splitFileName(String fileName) {
        String[] tv = {fileName, ""};
        int dotidx = fileName.lastIndexOf('.');
        if (dotidx > 0 && dotidx < (fileName.length() - 1)) {
            tv[0] = fileName.substring(0, dotidx);
            tv[1] = fileName.substring(dotidx + 1);
        }
        return tv;
    }

    @Override
    public void onClick(View v) {
        if (v == convertButton) {
            showConvertConfirm();
        } else if (v == saveButton) {
            try {
                // The activity closes only after a successful save; a refusal or an exception
                // keeps it open.
                if (saveConvertedFile()) {
                    this.finish();
                }
            } catch (Exception e) {
                LogUtil.e(e);
                if (e.getMessage() != null)
                    ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } else if (v == cancelButton) {
            this.finish();
        } else if (v == leftExpandIcon) {
            // Switches between showing only the left pane (right pane, its icon and the arrow
            // hidden) and showing both panes; the icon image shows which state is active. The
            // right icon below does the same for the right pane.
            if (rightScrollView.getVisibility() == View.VISIBLE) {
                rightScrollView.setVisibility(View.GONE);
                rightExpandIcon.setVisibility(View.GONE);
                arrowIcon.setVisibility(View.GONE);
                leftExpandIcon.setImageResource(R.drawable.ic_arrow_collapse_all_black_72);
            } else {
                rightScrollView.setVisibility(View.VISIBLE);
                rightExpandIcon.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.VISIBLE);
                leftExpandIcon.setImageResource(R.drawable.ic_arrow_expand_all_black_72);
            }
        } else if (v == rightExpandIcon) {
            if (leftScrollView.getVisibility() == View.VISIBLE) {
                leftScrollView.setVisibility(View.GONE);
                leftExpandIcon.setVisibility(View.GONE);
                arrowIcon.setVisibility(View.GONE);
                rightExpandIcon.setImageResource(R.drawable.ic_arrow_collapse_all_black_72);
            } else {
                leftScrollView.setVisibility(View.VISIBLE);
                leftExpandIcon.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.VISIBLE);
                rightExpandIcon.setImageResource(R.drawable.ic_arrow_expand_all_black_72);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subtitle_activity);
        rootLayout = (ConstraintLayout) findViewById(R.id.constraintLayout);
        syncEdit = (EditText) findViewById(R.id.syncEd);
        convertButton = (Button) findViewById(R.id.convertBtn);
        saveButton = (Button) findViewById(R.id.saveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        leftCharsetSpinner = (UserInteractSpinner) findViewById(R.id.leftCharsetSpn);
        rightCharsetSpinner = (UserInteractSpinner) findViewById(R.id.rightCharsetSpn);
        leftTextView = (TextView) findViewById(R.id.leftSubTitleTv);
        rightSubTitleView = (TextView) findViewById(R.id.rightSubTitleTv);
        subtitleTypeSpinner = (Spinner) findViewById(R.id.subtitleTypeSpn);
        leftExpandIcon = (ImageView) findViewById(R.id.leftExpandIv);
        rightExpandIcon = (ImageView) findViewById(R.id.rightExpandIv);
        leftScrollView = (ScrollView) findViewById(R.id.leftSubTitleSv);
        rightScrollView = (ScrollView) findViewById(R.id.rightSubTitleSv);
        arrowIcon = (ImageView) findViewById(R.id.arrowIv);

        try {
            // createTempFile reserves a unique name; the file is removed right away so it exists
            // only after a conversion has written it.
            tempFile = File.createTempFile("subtitle", "cnv", getCacheDir());
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (IOException e) {
            LogUtil.e(e);
            if (e.getMessage() != null) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
                finish();
            }
            return;
        }
        syncEdit.setPrivateImeOptions("defaultInputmode=numeric");
        addSyncTextWatcher();
        setClickListeners();
        setupSpinners();

        Intent intent = getIntent();
        File f = null;
        SubtitleType type = null;
        String filepath;
        if (intent != null && intent.hasExtra("file_path")
                && StringUtils.isNotNull(filepath = intent.getStringExtra("file_path"))) {
            f = new File(filepath);
            if (f.exists()) {
                String[] tv = splitFileName(f.getName());
                // The format comes from the extension, case-insensitively; any other extension
                // leaves type null and the activity finishes below.
                switch (tv[1].toUpperCase()) {
                    case "SMI":
                        type = SubtitleType.SMI;
                        break;
                    case "SRT":
                        type = SubtitleType.SRT;
                        break;
                    case "VTT":
                        type = SubtitleType.VTT;
                        break;
                }
            }
        }
        if (type == null || f == null) {
            finish();
            return;
        }
        getSupportActionBar().setTitle(f.getName());
        // Ellipsizing the title in the middle keeps the extension of long file names visible; this
        // relies on the toolbar's first child being the title TextView.
        Toolbar toolbar = (Toolbar) findViewById(com.dalvero.myedit.R.id.action_bar);
        TextView tv = (TextView) toolbar.getChildAt(0);
        if (tv != null) {
            tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }
        // The first load assumes UTF-8; picking another source charset reloads the left pane.
        loadSubtitle("UTF-8", f, type);
        ToastUtil.show(this, getString(R.string.msg_it_is_beta_function));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the last conversion output, if any, from the cache directory.
        if(tempFile.exists()){
            tempFile.delete();
        }
    }
}
