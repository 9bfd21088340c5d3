/*
 * Shows a file as rows of address, hex bytes and printable characters, and keeps the user's edits
 * as an offset-to-byte map laid over the unchanged file until a save writes them. The list adapter
 * reads each visible row straight from the open random-access file, then overlays modifiedBytes
 * and colours edited bytes, bytes past the file end and the current selection. Edits enter through
 * editBytes, which also pushes an undo action, and undoEdit reverts a range; both refresh the row
 * count and the starred title. Background tasks search the file on disk, write the edits into the
 * file or a copy, save or load the edit map as a text batch file, and list recently edited files.
 * The adapter, undo stack and scale detector are created only on the list's first global layout,
 * so several paths depend on that having happened.
 */
package org.test.flashtest.editor.hex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import filter.DecimalInputFilter;
import filter.HexInputFilter;
import filter.HexLengthInputFilter;

import fileio.FallbackRandomAccessFile;
import fileio.SafeFileWriter;

import app.undo.HexEditAction;
import app.undo.UndoStack;

import model.FileItem;

import app.dialog.DialogHelper2;

import dialog.ResultCallback2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.editor.hex.control.HeaderListView;
import org.test.flashtest.editor.hex.ui.HexFileOpenDialog;
import org.test.flashtest.editor.hex.ui.HexFileSaveDialog;
import org.test.flashtest.editor.hex.ui.HexHistoryDialog;
import org.test.flashtest.editor.hex.ui.HexInputEditDialog;
import org.test.flashtest.util.CommonPreferenceUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.CustomKeyListener;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.SimplePopupWindow;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

public class HexEditorActivity extends MyAppCompatActivity implements View.OnClickListener, ObservableScrollViewCallbacks
{
    /**
     * Log tag that the adapter's tap handling uses when it reports the hex pair it picked.
     */
    private final String tag = "HexViewerActivity";

    private HeaderListView listView;
    private HexAdapter adapter;
    private ProgressBar progressBar;
    private TextView addrTextView;
    private TextView sampleHexView;
    /**
     * title and lastTitle are both set to the same value by setTitle, which then pushes it to the
     * action bar.
     */
    private CharSequence title;
    private CharSequence lastTitle;
    private Toolbar toolbar;

    /**
     * Path of the open file. openFile replaces it; the save tasks, the search, the history entry
     * and the title all read it.
     */
    private String filePath;
    /**
     * Created in the first global layout callback; dispatchTouchEvent catches the
     * NullPointerException raised by touches that arrive before then.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Length captured when a file is opened. getCount and readBytes use this value rather than
     * asking hexFile, whose length can change while a save writes in the background.
     */
    private long fileLength = 0;
    /**
     * Random-access view of the open file. openFile, SaveFileTask2 and onDestroy close it and
     * replace it or clear it.
     */
    private FallbackRandomAccessFile hexFile;
    private DetailFileTask detailFileTask;

    private ViewGroup searchArea;
    private EditText inputEdit;
    private TextView searchFoundText;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView findButton;
    private CheckBox hexSearchCheckBox;
    private SearchTask searchTask;
    private ImageView closeButton;
    private ImageView undoButton;
    private ImageView searchIconButton;
    private ImageView goButton;
    private ImageView saveButton;
    private ImageView saveAsButton;
    private HexInputEditDialog inputEditDialog;
    /**
     * Pending edits keyed by absolute file offset. Keys may lie past fileLength, which is how
     * bytes get appended. The map is cleared only by openFile; the save and batch tasks read it on
     * their background threads.
     */
    public HashMap<Long, Byte> modifiedBytes = new HashMap<Long, Byte>();
    /**
     * Created in the first global layout callback, together with the adapter, so it is null before
     * the list has been laid out.
     */
    private UndoStack undoManager;

    /**
     * One hex-only filter shared by the search box and the move-to-address dialog.
     */
    private HexInputFilter hexInputFilter;
    private SaveFileTask2 saveFileTask;
    private HistoryTask historyTask;
    private SaveBatchTask saveBatchTask;
    private ApplyBatchTask applyBatchTask;
    /**
     * Last folder picked in a save dialog; used as the start folder when the open file's parent
     * folder no longer exists.
     */
    private File saveDir;

    private LayoutInflater inflater;

    private Typeface hexTypeface;

    /**
     * Text size of the row that last scheduled the ellipsis check in getView. Setting it to 0
     * makes the next getView schedule the check again.
     */
    private float lastTextSize;

    /**
     * Asks the details task to stop but keeps the reference; loadFileDetails overwrites it with
     * the next task.
     */
    private void stopDetailTask()
    {
        if (detailFileTask != null)
        {
            detailFileTask.stopTask();
        }
    }

    /**
     * Clears the field after stopping, so the previous and next buttons do nothing until a new
     * search starts.
     */
    private void stopSearchTask()
    {
        if (searchTask != null)
        {
            searchTask.stopTask();
            searchTask = null;
        }
    }

    /**
     * Finds how many bytes per row fit across the screen, at most 16, and hands the number to the
     * adapter. Each byte costs the width of "BB " in the hex column plus "B" in the character
     * column. The loop stops at the first count whose total width reaches the space left after the
     * address and margin, so columnCount is the number of bytes that fitted; if even one byte does
     * not fit, it is 0.
     */
    private void updateColumnCount()
    {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int columnCount = 0;
        if (sampleHexView == null)
        {
            // A detached row is inflated once and cached only for measuring. Pinch zoom changes
            // its text size, and getView copies that size to every visible row.
            LinearLayout lineLayout = (LinearLayout)inflater.inflate(R.layout.hexeditor_item_line, null, false);
            sampleHexView = (TextView)lineLayout.findViewById(R.id.hexTv);
            addrTextView = (TextView)lineLayout.findViewById(R.id.addrTv);
            sampleHexView.setTypeface(hexTypeface);
            addrTextView.setTypeface(hexTypeface);
        }

        // Eight characters match the eight-digit "%08X" address that getView prints.
        int addrWidth = (int) addrTextView.getPaint().measureText("BBBBBBBB");
        float margin = ScreenUtil.convertDpToPixel(this, 14.0f);
        float hexContentWidth = width - addrWidth - margin;

        StringBuilder sb = new StringBuilder();
        StringBuilder asc = new StringBuilder();
        for (; columnCount < 16; columnCount++)
        {
            sb.append("BB ");
            asc.append("B");
            int textWidth = (int) sampleHexView.getPaint().measureText(sb.toString()) + (int) sampleHexView.getPaint().measureText(asc.toString());
            if (textWidth >= hexContentWidth)
            {
                break;
            }
        }

        // Before the first layout the adapter does not exist, so the computed count is simply
        // dropped.
        if (adapter != null)
        {
            adapter.setColumnCount(columnCount);
        }
    }


    /**
     * Asks before an in-place save and adds a "no changes" line when the edit map is empty. OK
     * saves into the open file's own path without copying, which takes the backup path of
     * SaveFileTask2, and passes no follow-up action, so the file is reopened afterwards.
     */
    private void confirmSave()
    {
        File f = new File(filePath);
        String msg = (modifiedBytes.size() == 0 ? getString(R.string.msg_no_change_content) + "\n" : "");
        msg += getString(R.string.msg_do_you_save_file) + "\n\"" + f.getName() + "\"";
        DialogHelper2.showOkCancelDialog(this, getString(R.string.confirmation), msg, getString(R.string.ok),
                new Runnable() {
                    @Override
                    public void run()
                    {
                        File f = new File(filePath);
                        saveFile(false, f, null);
                    }
                }, getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public void run()
                    {

                    }
                }
        );
    }


    /**
     * Turns pinch gestures into a new hex text size on the cached sample row, then recomputes how
     * many columns fit.
     */
    class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float hexTextSize = sampleHexView.getTextSize();
            // Each event may shrink the text by at most 20 percent, and the result is clamped to
            // 20 to 100 pixels. Example: 30 px with a factor of 0.5 gives 30 × 0.8 = 24 px; 90 px
            // with a factor of 1.5 gives 135, clamped to 100.
            float ratio = detector.getScaleFactor();
            if (ratio < 0.8f)
            {
                ratio = 0.8f;
            }
            hexTextSize *= ratio;
            if (hexTextSize < 20)
            {
                hexTextSize = 20;
            }
            else if (hexTextSize > 100)
            {
                hexTextSize = 100;
            }
            if (sampleHexView != null)
            {
                sampleHexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hexTextSize);
            }
            lastTextSize = 0; //force update
            // getView reads the sample's size for each row, so the new size shows after the
            // adapter redraws.
            updateColumnCount();
            return true;
        }

    }

    /**
     * Finds the highest offset in use, the largest edited offset or the file length, and turns it
     * into a row count for adjustExtraRows. Example: a 100-byte file with an edit at offset 150
     * and 16 columns gives 150 / 16 = 9 by integer division.
     */
    private void updateLineCount()
    {
        long maxLength = 0;
        try
        {
            // Failure while walking the keys is only logged, and maxLength keeps what it had
            // gathered up to that point.
            Set<Long> keys = modifiedBytes.keySet();
            for (long l : keys)
            {
                maxLength = Math.max(maxLength, l);
            }
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }
        maxLength = Math.max(maxLength, getFileLength());
        int lineCount = (int) (maxLength / adapter.getColumnCount());
        adapter.adjustExtraRows(lineCount);
    }



    /**
     * Called once from the first layout callback; the list also reports scroll direction back to
     * this activity so the action bar can hide and show.
     */
    private void initAdapter()
    {
        adapter = new HexAdapter();
        listView.setAdapter(adapter);
        listView.setScrollViewCallbacks(this);
    }

    /**
     * Progress dialog for ApplyBatchTask. It holds the task through a weak reference, so the
     * dialog does not keep the task alive. Both the Cancel button and the back key cancel the task
     * with dismissDialog false, because the dialog is already closing.
     */
    private AlertDialog showApplyingDialog(final WeakReference<ApplyBatchTask> task, String msg)
    {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.hexeditor_saving_dlg, null);
        TextView message = (TextView) dialogView.findViewById(R.id.messageTv);
        message.setText(msg);
        return new RoundCornerAlertBuilder(this).setTitle(getString(com.dalvero.myedit.R.string.save))
                .setView(dialogView).setNegativeButton(getString(R.string.cancel)
                        , new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                if (task.get() != null)
                                {
                                    task.get().cancelTask(false);
                                }
                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (task.get() != null)
                                {
                                    task.get().cancelTask(false);
                                }
                            }
                        }
                )
                .show();
    }

    /**
     * Same dialog as showApplyingDialog, for SaveBatchTask, with its own message text.
     */
    private AlertDialog showSavingDialog(final WeakReference<SaveBatchTask> task, String msg)
    {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.hexeditor_saving_dlg, null);
        TextView message = (TextView) dialogView.findViewById(R.id.messageTv);
        message.setText(msg);
        return new RoundCornerAlertBuilder(this).setTitle(getString(com.dalvero.myedit.R.string.save))
                .setView(dialogView).setNegativeButton(getString(R.string.cancel)
                        , new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                if (task.get() != null)
                                {
                                    task.get().cancelTask(false);
                                }
                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (task.get() != null)
                                {
                                    task.get().cancelTask(false);
                                }
                            }
                        }
                )
                .show();
    }


    /**
     * Records the path in the "hex_edit_history" preferences with the value
     * "first,length,timestamp". HistoryTask sorts by the third field. Each caller in this class
     * passes 0 and 0 for the first two. An empty path is ignored.
     */
    private void saveEditHistory(String pathname, int firstCharIndex, int selLength)
    {
        if (TextUtils.isEmpty(pathname))
        {
            return;
        }

        SharedPreferences pref = getSharedPreferences("hex_edit_history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String value = String.format("%d,%d,%d", firstCharIndex, selLength, System.currentTimeMillis());
        editor.putString(pathname, value);
        editor.apply();
    }

    /**
     * Stops any earlier details task before starting a new one for the same kind of request; a
     * missing file only shows a notice.
     */
    private void showFileDetails(File file)
    {
        if (file.exists())
        {
            stopDetailTask();
            loadFileDetails(file);
        }
        else
        {
            DialogHelper2.showNoticeDialog(this, getString(R.string.notice_caption), getString(R.string.msg_file_not_exist));
        }
    }

    private void showHistoryDialog(File[] list)
    {
        HexHistoryDialog dlg = new HexHistoryDialog();
        dlg.show(this, list);
    }

    /**
     * Progress dialog for SaveFileTask2. Its message view keeps the layout's own text, and it
     * cancels through a weak reference like the other progress dialogs.
     */
    private AlertDialog showSaveFileDialog(final WeakReference<SaveFileTask2> task)
    {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.hexeditor_saving_dlg, null);

        return new RoundCornerAlertBuilder(this).setTitle(getString(com.dalvero.myedit.R.string.save))
                .setView(dialogView).setNegativeButton(getString(R.string.cancel)
                        , new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                if (task.get() != null)
                                {
                                    task.get().cancelTask(false);
                                }
                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (task.get() != null)
                                {
                                    task.get().cancelTask(false);
                                }
                            }
                        }
                )
                .show();
    }

    /**
     * Only one edit dialog can exist; a second tap is ignored while inputEditDialog is set. Cancel
     * and dismiss both clear the field and redraw the list, so bytes changed from the dialog
     * appear at once.
     */
    private void showEditDialog(int offset)
    {
        if (inputEditDialog != null)
        {
            return;
        }

        inputEditDialog = new HexInputEditDialog(this, offset);
        inputEditDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        inputEditDialog = null;
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        );
        inputEditDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        inputEditDialog = null;
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        );
        inputEditDialog.setTitle(R.string.edit);
        inputEditDialog.show();
    }

    /**
     * Scrolls to a row number typed by the user. The range shown, 1 to getCount(), includes the
     * blank extra rows after the end of the file. Fewer than two rows means there is nothing to
     * move to, so no dialog appears.
     */
    private void showGotoLineDialog()
    {
        if (adapter == null || adapter.getCount() <= 1)
        {
            return;
        }

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.text_gotoline_dialog, (ViewGroup) findViewById(R.id.layout_root));

        final EditText lineEdit = (EditText) dialogView.findViewById(R.id.gotoLine_edit);
        lineEdit.setKeyListener(CustomKeyListener.getInstance());

        String msg = String.format(getString(R.string.gotoLine_msg), 1, adapter.getCount());
        TextView textView = (TextView) dialogView.findViewById(R.id.gotoLine_text);
        textView.setText(msg);

        new RoundCornerAlertBuilder(this).setTitle(getString(R.string.gotoLine_title)).setView(dialogView)
                .setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        String lineNoStr = lineEdit.getText().toString().trim();
                        if (lineNoStr.length() == 0)
                        {
                            return;
                        }
                        try
                        {
                            // User rows count from 1 and list positions from 0.
                            // setSelectionFromTop puts the row 40 pixels below the top of the
                            // list.
                            int gotoLine = Integer.parseInt(lineNoStr) - 1;
                            if (gotoLine >= 0 && adapter != null && gotoLine < adapter.getCount())
                            {
                                listView.setSelectionFromTop(gotoLine, 40);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            LogUtil.e(e);
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }
        ).show();
    }

    /**
     * Selects the single byte at an address the user types, in hex or decimal, within 0 to
     * fileLength - 1. It starts in hex mode with the shared filter, which has no length limit.
     * Switching the radio button installs a filter limited to the number of digits in the file
     * length. Example: a 4096-byte file is 0x1000, which allows 4 hex digits, and "4096", which
     * allows 4 decimal digits.
     */
    private void showMoveToAddressDialog()
    {
        if (adapter == null || adapter.getCount() <= 1)
        {
            return;
        }

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.hex_moveto_address_dialog, (ViewGroup) findViewById(R.id.layout_root));
        String msg = String.format(getString(R.string.moveto_address_msg), "0", Long.toHexString(getFileLength() - 1));
        final TextView msgTextView = (TextView) dialogView.findViewById(R.id.movetoAddr_text);
        msgTextView.setText(msg);

        final EditText addressEdit = (EditText) dialogView.findViewById(R.id.movetoAddr_edit);
        addressEdit.setFilters(new InputFilter[]{hexInputFilter});

        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.inputtypeRg);
        radioGroup.check(R.id.hexRadio);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                long len = getFileLength();
                if (checkedId == R.id.hexRadio)
                {
                    int digitCount = Long.toHexString(len).length();
                    addressEdit.setFilters(new InputFilter[]{new HexLengthInputFilter(digitCount)});
                    String msg = String.format(getString(R.string.moveto_address_msg), "0", Long.toHexString(len - 1));
                    msgTextView.setText(msg);
                }
                else if (checkedId == R.id.decRadio)
                {
                    int digitCount = String.valueOf(len).length();
                    addressEdit.setFilters(new InputFilter[]{new DecimalInputFilter(digitCount)});
                    String msg = String.format(getString(R.string.moveto_address_msg), "0", String.valueOf(len - 1));
                    msgTextView.setText(msg);
                }
            }
        });

        new RoundCornerAlertBuilder(this).setTitle(getString(R.string.moveto_address)).setView(dialogView)
                .setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        String addrStr = addressEdit.getText().toString().trim();
                        if (addrStr.length() == 0)
                        {
                            return;
                        }
                        try
                        {
                            long len = getFileLength();
                            if (radioGroup.getCheckedRadioButtonId() == R.id.hexRadio)
                            {
                                // An address outside 0 to len - 1 is ignored silently. A value too
                                // large for a long raises NumberFormatException, whose message is
                                // shown as a toast.
                                long addr = Long.parseLong(addrStr, 16);
                                if (addr >= 0 && addr < len)
                                {
                                    // start and end are equal, so the selection covers exactly one
                                    // byte; adapter.setSelection also scrolls the list when that
                                    // row is off screen.
                                    ByteRange range = new ByteRange(addr, addr);
                                    setSelection(range);
                                }
                            }
                            else
                            {
                                long addr = Long.parseLong(addrStr);
                                if (addr >= 0 && addr < len)
                                {
                                    ByteRange range = new ByteRange(addr, addr);
                                    setSelection(range);
                                }
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            LogUtil.e(e);
                            if (e.getMessage() != null)
                            {
                                ToastUtil.show(HexEditorActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }
        ).show();
    }

    /**
     * Shows or hides the keyboard for the search box; hiding uses the box's window token.
     */
    private void toggleSoftInput(boolean show)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (show)
        {
            imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        }
    }

    /**
     * Toasts are posted to the UI thread because SaveFileTask2 calls this from its background
     * step; nothing is shown once the activity is finishing.
     */
    private void showToast(final String msg, final int duration)
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (isFinishing())
                {
                    return;
                }
                ToastUtil.show(HexEditorActivity.this, msg, duration);
            }
        });
    }

    /**
     * A running batch save is cancelled before the new one starts, so only the newest one reports
     * its result.
     */
    private void saveBatchFile(File dest)
    {
        if (saveBatchTask != null)
        {
            saveBatchTask.cancelTask(false);
        }
        saveBatchTask = new SaveBatchTask(dest.getAbsolutePath());
        saveBatchTask.startTask(new Void[]{null});
    }


    private void loadFileDetails(File file)
    {
        detailFileTask = new DetailFileTask(this, new FileItem(file));
        detailFileTask.startTask(new Void[]{null});
    }

    /**
     * Save As: the open file is first copied to dest and the edits are then written into dest; no
     * backup is made.
     */
    private void overwriteFile(File dest)
    {
        saveFile(true, dest, null);
    }

    /**
     * Cancelling the previous save only sets its flag, and its background step stops at the next
     * point where it checks that flag. afterSaveAction replaces the reopen that would otherwise
     * follow a successful save.
     */
    private void saveFile(boolean copyFile, File dest, Runnable afterSaveAction)
    {
        if (saveFileTask != null)
        {
            saveFileTask.cancelTask(false);
        }
        saveFileTask = new SaveFileTask2(copyFile, dest.getAbsolutePath(), afterSaveAction);
        saveFileTask.startTask(new Void[]{null});
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
    {

    }

    /**
     * Hides the action bar when the list scrolls up and shows it again when it scrolls down.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState)
    {
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            if (scrollState == ScrollState.UP)
            {
                if (ab.isShowing())
                {
                    ab.hide();
                }
            }
            else if (scrollState == ScrollState.DOWN)
            {
                if (!ab.isShowing())
                {
                    ab.show();
                }
            }
        }
    }

    @Override
    public void onDownMotionEvent()
    {
    }

    /**
     * Every touch goes to the pinch detector before normal dispatch, so zoom works over the list
     * rows too. Before the first layout the detector is null; the exception is caught and the
     * event is reported as not handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        try
        {
            scaleDetector.onTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }
        catch (NullPointerException e)
        {
            LogUtil.e(e);
            return false;
        }
    }

    /**
     * Caches the three text views of a row so that recycled rows skip findViewById.
     */
    class ViewHolder
    {
        TextView addrView;
        TextView hexView;
        TextView asciiView;

        ViewHolder(View v)
        {
            addrView = (TextView) v.findViewById(R.id.addrTv);
            hexView = (TextView) v.findViewById(R.id.hexTv);
            asciiView = (TextView) v.findViewById(R.id.asciiTv);
        }

    }

    /**
     * Returns true when there are edits and a Yes/No/Cancel dialog is shown; the caller must then
     * not go on, because the dialog runs the action itself. Yes saves in place and runs the action
     * only after a successful save; No runs it without saving; Cancel does nothing. With no edits
     * it returns false and the caller goes on directly.
     */
    public boolean confirmDiscardChanges(final Runnable afterConfirmAction)
    {
        boolean burnChanges = false;
        if (modifiedBytes.size() > 0)
        {
            File f = new File(filePath);
            String msg = getString(R.string.msg_do_you_save_file) + "\n(" + f.getName() + ")";
            DialogHelper2.showYesNoCancelDialog(this, getString(R.string.confirmation), msg, getString(R.string.Yes), new Runnable() {
                                @Override
                                public void run()
                                {
                                    File f = new File(filePath);
                                    saveFile(false, f, afterConfirmAction);
                                }
                            }, getString(R.string.No), new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (afterConfirmAction != null)
                                    {
                                        afterConfirmAction.run();
                                    }
                                }
                            }, getString(R.string.cancel), new Runnable() {
                                @Override
                                public void run()
                                {

                                }
                            }
                            , new Runnable() {
                                @Override
                                public void run()
                                {

                                }
                            }
            );
            burnChanges = true;
        }
        return burnChanges;
    }

    public long getFileLength()
    {
        return fileLength;
    }

    /**
     * Switches to another file. The old file is closed first, then the new one is opened, its
     * length is taken, undo history and edits are dropped, the selection is cleared and the list
     * goes back to the top. On failure the message is shown as a toast, while filePath and the
     * title already hold the new path.
     */
    public void openFile(String pathname)
    {
        try
        {
            if (hexFile != null)
            {
                hexFile.close();
            }
        }
        catch (Exception e1)
        {
            LogUtil.e(e1);
        }
        try
        {
            filePath = pathname;
            File f = new File(filePath);
            setTitle(f.getName());
            hexFile = new FallbackRandomAccessFile(ImageViewerApp.getInstance(), f);
            fileLength = hexFile.getLength();
            undoManager.clear();
            modifiedBytes.clear();
            // Restores the default extra rows and clears the selection before the redraw.
            adapter.resetPosition(true);
            listView.setSelection(0);
        }
        catch (Exception e)
        {
            LogUtil.e(e);
            if (e.getMessage() != null)
            {
                showToast(e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Fills bytes with count bytes from offset and returns count. Bytes past the end of the file,
     * or not returned by one read, become 0, and edits may then be laid on top. Example: a 10-byte
     * file read at offset 8 with count 4 gives 2 real bytes and 2 zeros, and returns 4. An
     * IOException returns 0, with the buffer possibly partly filled.
     */
    public int readBytes(long offset, byte[] bytes, int count, boolean applyModifiedBytes)
    {
        try
        {
            int filledCount = 0;
            if (offset >= fileLength)
            {
                for (int i = 0; i < count; i++)
                {
                    bytes[i] = 0;
                }
                filledCount = count;
            }
            else
            {
                hexFile.seek(offset);
                filledCount = hexFile.read(bytes, 0, count);
                if (filledCount < 0)
                {
                    filledCount = 0;
                }
                if (count > filledCount)
                {
                    for (int i = filledCount; i < count; i++)
                    {
                        bytes[i] = 0;
                    }
                    filledCount = count;
                }
            }

            if (applyModifiedBytes)
            {
                for (int i = 0; i < filledCount; i++)
                {
                    // i + offset is a long, so the key is boxed as Long and matches the map's
                    // keys; an int key would never be found.
                    Byte b = modifiedBytes.get(i + offset);
                    if (b != null)
                    {
                        bytes[i] = b;
                    }
                }
            }
            return filledCount;
        }
        catch (IOException e)
        {
            LogUtil.e(e);
        }
        return 0;
    }

    /**
     * Reads a batch file into batchBytes in the background and merges it into the edit map on the
     * UI thread. Lines before the marker line are skipped. After the marker, each line is
     * "offset:value" in decimal, with the value as a signed byte, the format SaveBatchTask writes.
     */
    class ApplyBatchTask extends CommonTask<Void, Void, Void>
    {
        /**
         * This flag is the task's own cancel signal, checked between lines; cancelTask sets it
         * together with the platform cancel.
         */
        private boolean cancelled = false;
        private AlertDialog progressDialog = null;
        private boolean failed = false;
        private String errorMessage = "";

        boolean magicFound = false;
        private String filePath;
        private HashMap<Long, Byte> batchBytes = new HashMap<Long, Byte>();

        public ApplyBatchTask(String filePath)
        {
            this.filePath = filePath;
        }

        public void cancelTask(boolean dismissDialog)
        {
            if (!cancelled)
            {
                cancel(false);
                cancelled = true;
                if (dismissDialog && progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = showApplyingDialog(new WeakReference<ApplyBatchTask>(this), getString(R.string.applying));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            BufferedReader reader = null;
            try
            {
                if (cancelled)
                {
                    return null;
                }

                File f = new File(filePath);
                if (cancelled)
                {
                    return null;
                }

                // dest is the same path as f; the reader opens it as text.
                File dest = new File(f.getAbsolutePath());
                reader = new BufferedReader(new FileReader(dest));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (cancelled)
                    {
                        return null;
                    }

                    line = line.trim();
                    if (!magicFound)
                    {
                        if ("batch_file_magic_code".equals(line))
                        {
                            magicFound = true;
                        }
                        continue;
                    }

                    int delimiterIdx = line.indexOf(':');
                    // The colon must have text on both sides. Example: ":5", "12:" and "abc" are
                    // skipped, while "12:5" gives offset 12.
                    if (delimiterIdx <= 0 || delimiterIdx >= line.length() - 1)
                    {
                        continue;
                    }
                    String offsetStr = line.substring(0, delimiterIdx);
                    if (!TextUtils.isEmpty(offsetStr))
                    {
                        // Values must fit a signed byte, -128 to 127. Example: "12:200" throws
                        // NumberFormatException, and the whole task fails through the catch below.
                        long offset = Long.parseLong(offsetStr);
                        byte b = Byte.parseByte(line.substring(delimiterIdx + 1));
                        batchBytes.put(offset, b);
                    }
                }
                // The finally block closes the reader again, which has no effect on a reader that
                // is already closed.
                reader.close();

                if (!magicFound)
                {
                    errorMessage = getString(R.string.msg_not_batch_file);
                    failed = true;
                }
            }
            catch (Exception e)
            {
                LogUtil.e(e);
                failed = true;
                if (e.getMessage() != null)
                {
                    errorMessage = e.getMessage();
                }
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        LogUtil.e(e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Entries parsed before a failure are merged here too, before the failure and cancel
            // checks below.
            modifiedBytes.putAll(batchBytes);

            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (!cancelled && !isCancelled())
            {
                if (failed && !TextUtils.isEmpty(errorMessage))
                {
                    ToastUtil.show(HexEditorActivity.this, errorMessage, Toast.LENGTH_SHORT);
                }
                else
                {
                    // A file holding only the marker still counts as success and shows the success
                    // toast.
                    if (magicFound)
                    {
                        if (adapter != null)
                        {
                            updateLineCount();
                            adapter.notifyDataSetChanged();
                        }
                        if (modifiedBytes.size() > 0)
                        {
                            setTitle("*" + new File(HexEditorActivity.this.filePath).getName());
                        }
                        ToastUtil.show(HexEditorActivity.this, getString(R.string.succeed_to_apply_batch_file), Toast.LENGTH_SHORT);
                    }

                }
            }
        }

    }

    /**
     * Writes the edit map to disk in one of two ways. With copyOnSave, used by Save As, the open
     * file is copied to targetPath and the edits are written into that copy. Otherwise the open
     * file is renamed to a free ".bak" name, copied back to targetPath, and the edits are written
     * there. On success the target is opened, which clears edits and undo, unless an
     * afterSaveAction was given.
     */
    class SaveFileTask2 extends CommonTask<Void, Void, Void>
    {
        /**
         * Same cancel and result fields as the other tasks; each background step checks cancelled
         * before it goes on.
         */
        private boolean cancelled = false;
        private AlertDialog progressDialog = null;
        private boolean failed = false;
        private String errorMessage = "";
        private boolean copyOnSave; //copy current file to target file and save the file
        private String targetPath;
        private Runnable afterSaveAction;
        /**
         * The backup is made only for in-place saves, that is when copyOnSave is false.
         */
        private boolean makeBackup = false;

        public SaveFileTask2(boolean copyOnSave, String targetPath, Runnable afterSaveAction)
        {
            this.copyOnSave = copyOnSave;
            this.targetPath = targetPath;
            this.afterSaveAction = afterSaveAction;
            if (!copyOnSave)
            {
                makeBackup = true;
            }
        }

        /**
         * Copies one file in 4 KB chunks through LollipopFileUtils, which opens the output stream
         * for the destination. A folder as target receives a file with the source's name. Missing,
         * non-file or unreadable sources throw before anything is opened. The finally step always
         * reopens hexFile on the activity's filePath, whether the copy succeeded or not.
         */
        private void copyFile(String sourcePath, String targetPath) throws IOException
        {
            File sfile = new File(sourcePath);
            File dfile = new File(targetPath);
            if (!sfile.exists())
            {
                throw new IOException("FileCopy: no such source file: " + sourcePath);
            }
            if (!sfile.isFile())
            {
                throw new IOException("FileCopy: can't copy directory: " + sourcePath);
            }
            if (!sfile.canRead())
            {
                throw new IOException("FileCopy: source file is unreadable: " + sourcePath);
            }
            if (dfile.isDirectory())
            {
                dfile = new File(dfile, sfile.getName());
            }
            OutputStream out = null;
            FileInputStream in = null;
            try
            {
                out = LollipopFileUtils.getOutputStreamForFileCopy(ImageViewerApp.getInstance(), dfile);
                in = new FileInputStream(sfile);

                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1)
                {
                    out.write(buf, 0, len);
                }
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        LogUtil.e(e);
                    }
                }
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException e)
                    {
                        LogUtil.e(e);
                    }
                }
                reopenFile();
            }
        }

        /**
         * Opens hexFile on the activity's filePath, not on targetPath; a failure is only logged
         * and leaves hexFile closed.
         */
        private void reopenFile()
        {
            if (hexFile != null)
            {
                try
                {
                    hexFile.close();
                }
                catch (Exception e2)
                {
                    LogUtil.e(e2);
                }
            }
            try
            {
                File f = new File(filePath);
                hexFile = new FallbackRandomAccessFile(ImageViewerApp.getInstance(), f);
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
        }

        public void cancelTask(boolean dismissDialog)
        {
            if (!cancelled)
            {
                cancel(false);
                cancelled = true;
                if (dismissDialog && progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = showSaveFileDialog(new WeakReference<SaveFileTask2>(this));
            // Records the open file in history before the dialog's work starts.
            saveEditHistory(filePath, 0, 0);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // The file is closed before it is copied or renamed; each early return below
                // reopens it.
                if (hexFile != null)
                {
                    hexFile.close();
                }
            }
            catch (Exception e1)
            {
                LogUtil.e(e1);
            }
            try
            {
                if (copyOnSave)
                {
                    copyFile(filePath, targetPath);
                }

                if (cancelled)
                {
                    reopenFile();
                    return null;
                }

                // Picks the first free name from base + ".bak", then base + "1.bak" up to base +
                // "9.bak", where base is the name up to its last dot. Example: "data.bin" tries
                // "data.bak", then "data1.bak". A name with no dot, or only a leading dot, keeps
                // the whole name. After ten names that all exist, bakFile holds the last one
                // tried.
                if (makeBackup)
                {
                    File bakFileTemp = new File(filePath);
                    String bakName = bakFileTemp.getName();
                    int dotIdx = bakName.lastIndexOf('.');
                    String baseName;
                    File bakFile = null;

                    int baksuCounter = 0;
                    while (baksuCounter < 10)
                    {
                        if (dotIdx > 0)
                        {
                            baseName = bakName.substring(0, dotIdx);
                        }
                        else
                        {
                            baseName = bakName;
                        }
                        if (baksuCounter > 0)
                        {
                            baseName += String.valueOf(baksuCounter) + ".bak";
                        }
                        else
                        {
                            baseName += ".bak";
                        }
                        bakFile = new File(bakFileTemp.getParent(), baseName);
                        if (!bakFile.exists())
                        {
                            break;
                        }
                        baksuCounter++;
                    }

                    if (cancelled)
                    {
                        reopenFile();
                        return null;
                    }

                    // Renames the open file itself to the backup name. If that fails, the task
                    // stops with an error, and the file is reopened under its old name.
                    if (!LollipopFileUtils.rename(ImageViewerApp.getInstance(), bakFileTemp.getParentFile(), bakFileTemp.getName(), bakFile.getName()))
                    {
                        failed = true;
                        errorMessage = getString(R.string.msg_failed_to_create_backup_file);
                        reopenFile();
                        return null;
                    }
                    String msg = String.format(getString(R.string.msg_succeed_create_backup_file), bakFile.getName());
                    showToast(msg, Toast.LENGTH_SHORT);

                    if (cancelled)
                    {
                        // Even when cancelled after the rename, the backup is copied back so the
                        // original path holds the data again before returning.
                        copyFile(bakFile.getAbsolutePath(), targetPath);
                        return null;
                    }

                    // The shown callers pass the open file's own path as targetPath, so this puts
                    // the unchanged content back under the original name.
                    copyFile(bakFile.getAbsolutePath(), targetPath);
                }

                if (cancelled)
                {
                    return null;
                }

                // copyFile's finally left hexFile open on filePath; it is closed and reopened on
                // the target, which receives the edits.
                if (hexFile != null)
                {
                    hexFile.close();
                }
                File dest = new File(targetPath);
                hexFile = new FallbackRandomAccessFile(ImageViewerApp.getInstance(), dest);
                // Stays all zeros; it is the filler written when an edit lies past the current end
                // of the target.
                byte[] buff = new byte[128];

                Iterator<Long> itr = modifiedBytes.keySet().iterator();
                while (itr.hasNext())
                {
                    if (cancelled)
                    {
                        return null;
                    }

                    Long offset = itr.next();
                    long off = offset;
                    byte b = modifiedBytes.get(offset);
                    // An edit past the end of the target first has zeros appended up to its
                    // offset. Example: length 100 and an edit at 130 give one 30-byte zero write,
                    // then the byte at 130. HashMap order is not sorted, so each later edit fills
                    // only the gap still left.
                    int restLength = (int) (off - hexFile.getLength());
                    if (restLength > 0)
                    {
                        hexFile.seek(hexFile.getLength());
                    }
                    while (restLength > 0)
                    {
                        int requestLen = Math.min(buff.length, restLength);
                        hexFile.write(buff, 0, requestLen);
                        restLength -= requestLen;
                    }
                    hexFile.seek(off);
                    hexFile.writeByte(b);
                }
            }
            catch (Exception e)
            {
                LogUtil.e(e);
                failed = true;
                if (e.getMessage() != null)
                {
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (!cancelled && !isCancelled())
            {
                if (failed && !TextUtils.isEmpty(errorMessage))
                {
                    ToastUtil.show(HexEditorActivity.this, errorMessage, Toast.LENGTH_SHORT);
                }
                else
                {
                    // With an afterSaveAction the target is not reopened, so edits and undo
                    // history stay as they were.
                    if (afterSaveAction != null)
                    {
                        afterSaveAction.run();
                    }
                    else
                    {
                        // openFile reloads the length, clears the edits and undo stack, and leaves
                        // the title without the star.
                        openFile(targetPath);
                    }
                }
            }
        }

    }

    /**
     * Saves the edit map as a text batch file that ApplyBatchTask can read back. The first line is
     * the marker, and each edit follows on its own line as decimal "offset:value", with the value
     * as a signed byte. Example: offset 4096 set to 0xFF becomes "4096:-1".
     */
    class SaveBatchTask extends CommonTask<Void, Void, Void>
    {
        private boolean cancelled = false;
        private AlertDialog progressDialog = null;
        private boolean failed = false;
        private String errorMessage = "";
        private String filePath;

        public SaveBatchTask(String filePath)
        {
            this.filePath = filePath;
        }

        public void cancelTask(boolean dismissDialog)
        {
            if (!cancelled)
            {
                cancel(false);
                cancelled = true;
                if (dismissDialog && progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = showSavingDialog(new WeakReference<SaveBatchTask>(this), getString(R.string.saving));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                if (cancelled)
                {
                    return null;
                }

                File f = new File(filePath);
                if (cancelled)
                {
                    return null;
                }

                File dest = new File(f.getAbsolutePath());
                SafeFileWriter writer = new SafeFileWriter(ImageViewerApp.getInstance(), dest);
                writer.write("batch_file_magic_code");
                writer.write("\n");
                Iterator<Long> itr = modifiedBytes.keySet().iterator();
                // A cancel ends the loop early, but the writer is still closed, so the file keeps
                // the lines written so far.
                while (itr.hasNext() && !cancelled)
                {
                    Long offset = itr.next();
                    long off = offset;
                    byte b = modifiedBytes.get(offset);
                    writer.write(String.valueOf(off) + ':' + String.valueOf(b) + '\n');
                }
                writer.close();
            }
            catch (Exception e)
            {
                LogUtil.e(e);
                failed = true;
                if (e.getMessage() != null)
                {
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (!cancelled && !isCancelled())
            {
                if (failed && !TextUtils.isEmpty(errorMessage))
                {
                    ToastUtil.show(HexEditorActivity.this, errorMessage, Toast.LENGTH_SHORT);
                }
                else
                {
                    ToastUtil.show(HexEditorActivity.this, getString(R.string.succeed_to_save_batch_file), Toast.LENGTH_SHORT);
                }
            }
        }

    }

    /**
     * Builds the recent-files list from the "hex_edit_history" preferences in the background and
     * shows it on the UI thread when there is at least one entry.
     */
    class HistoryTask extends CommonTask<Void, Void, Void>
    {
        boolean cancelled = false;
        File[] historyFiles = null;

        public HistoryTask()
        {
        }

        public void stopTask()
        {
            if (!cancelled)
            {
                cancel(false);
                cancelled = true;
            }
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Keeps string values with at least three comma-separated fields whose file still exists,
         * sorts them newest first by the third field, and returns at most 20 of them. Entries
         * beyond the first 20 are removed from the preferences. Entries whose file is gone are
         * left out of the list but stay stored.
         */
        private File[] loadHistory()
        {
            // Local holder pairing the stored path with its timestamp for sorting.
            class HistoryEntry
            {
                String path;
                long timestamp;
            }

            SharedPreferences pref = getSharedPreferences("hex_edit_history", Context.MODE_PRIVATE);
            ArrayList<HistoryEntry> list = new ArrayList<HistoryEntry>();
            list.removeAll(list);

            Map<String, ?> m = pref.getAll();
            for (Map.Entry<String, ?> e : m.entrySet())
            {
                if (cancelled)
                {
                    return null;
                }

                Object v = e.getValue();
                if (v instanceof String)
                {
                    String s = (String) v;
                    String[] values = s.split(",");
                    // saveEditHistory writes three fields, and the third one is the timestamp.
                    if (values.length >= 3)
                    {
                        try
                        {
                            HistoryEntry entry = new HistoryEntry();
                            entry.path = e.getKey();
                            // A timestamp that is not a number throws; that entry alone is
                            // skipped.
                            entry.timestamp = Long.parseLong(values[2]);
                            File f = new File(entry.path);
                            if (f.exists())
                            {
                                list.add(entry);
                            }
                        }
                        catch (Exception ex)
                        {
                            LogUtil.e(ex);
                        }
                    }
                }
            }

            if (list.size() == 0)
            {
                return null;
            }

            // sort descending
            Collections.sort(list, new Comparator<HistoryEntry>() {
                @Override
                public int compare(HistoryEntry lhs, HistoryEntry rhs)
                {
                    if (lhs.timestamp < rhs.timestamp)
                    {
                        return 1;
                    }
                    else if (lhs.timestamp > rhs.timestamp)
                    {
                        return -1;
                    }
                    else
                    {
                        return 0;
                    }
                }
            });

            if (cancelled)
            {
                return null;
            }

            // Example: 25 valid entries give an array of the 20 newest, and the 5 oldest keys are
            // removed from the preferences.
            int maxCount = 20;
            int listSize = list.size();
            if (listSize > maxCount)
            {
                listSize = maxCount;
            }
            File[] array = new File[listSize];
            int count = list.size();
            SharedPreferences.Editor editor = pref.edit();
            for (int i = 0; i < count; i++)
            {
                if (i < listSize)
                {
                    array[i] = new File(list.get(i).path);
                }
                else
                {
                    editor.remove(list.get(i).path);
                }
            }
            // apply() writes the removals without blocking this background thread.
            editor.apply();

            return array;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (cancelled)
            {
                return null;
            }

            historyFiles = loadHistory();
            if (cancelled)
            {
                historyFiles = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // A stopped task shows nothing, even when loading had already finished.
            if (cancelled || isCancelled())
            {
                return;
            }

            if (historyFiles != null && historyFiles.length > 0)
            {
                showHistoryDialog(historyFiles);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Builds each list row from the file and the edit map, and handles taps on the hex column. The
     * adapter is its own Runnable: getView posts it after the text size changes, to check whether
     * the row text was cut off. Touch records the tapped character, and click turns that character
     * into a byte offset for the edit dialog.
     */
    class HexAdapter extends BaseAdapter implements View.OnTouchListener, View.OnClickListener, Runnable
    {
        /**
         * Shared between getView calls and reset at the start of each one, so no row reuses
         * another row's spans.
         */
        private Spannable hexSpannable;
        private Spannable asciiSpannable;
        private TextView lastTextView;
        private long lineStartOffset;
        private final int matchColor = Color.BLUE;
        private final int lightTextColor = Color.WHITE;
        private final int highlightColor = Color.YELLOW;
        private final int darkTextColor = Color.BLACK;

        /**
         * Starts at 16 until updateColumnCount measures the screen; run() can lower it further.
         */
        private int columnCountValue = 16;
        private int bytesRead = 0;

        /**
         * Allocated once with 16 bytes. updateColumnCount never sets more than 16 columns and
         * run() only lowers the count, so the buffer always holds a full row.
         */
        private byte[] rowBuffer;

        /**
         * Inclusive absolute offsets of the selected bytes, -1 when nothing is selected.
         */
        private long selectionStart = -1;
        private long selectionEnd = -1;
        /**
         * Row and column of each selection end, recomputed from the offsets whenever the column
         * count may have changed.
         */
        private int selStartLine = -1;
        private int selEndLine = -1;
        private int selStartCol = -1;
        private int selEndCol = -1;
        private boolean hasSelection = false;

        /**
         * Blank rows kept after the end of the file, so bytes can be appended past the end and
         * shown.
         */
        private final int maxExtraRows = 20;
        private int extraRows = maxExtraRows;
        /**
         * Runs of edited columns in the current row, as (first, end-exclusive) pairs.
         */
        private ArrayList<Point> matchRanges = new ArrayList<Point>();

        /**
         * Set when the column count or extra rows change; the next getCount consumes it and
         * requests a redraw.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);

        /**
         * Where the last press landed in the hex text, set on ACTION_DOWN and reset by onClick in
         * every case.
         */
        int touchLine = -1;
        int touchOffset = -1;

        public HexAdapter()
        {
            rowBuffer = new byte[columnCountValue];
        }

        /**
         * Keeps the blank rows past the highest used row at 20 or more. delta counts rows after
         * the file's real lines minus the used line count. Below 20 the extra rows grow by 20;
         * above 20 they shrink until delta is 20. Example: 100 bytes at 16 columns is 7 lines;
         * with 20 extra rows and lineCount 9, delta 18 raises extraRows to 40.
         */
        public void adjustExtraRows(int lineCount)
        {
            try
            {
                // The line count here comes from hexFile's current length, while getCount uses
                // fileLength.
                int lines = (int) (hexFile.getLength() / columnCountValue) + (hexFile.getLength() % columnCountValue > 0 ? 1 : 0);
                int newExDelta = lines + extraRows - lineCount;
                if (newExDelta < 20)
                {
                    extraRows += 20;
                }
                else if (newExDelta > 20)
                {
                    extraRows -= (newExDelta - 20);
                }
                markDirty(true);
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
        }

        public int getColumnCount()
        {
            return columnCountValue;
        }

        public void resetPosition(boolean requestRedraw)
        {
            extraRows = maxExtraRows;
            selectionStart = -1;
            selectionEnd = -1;
            if (requestRedraw)
            {
                notifyDataSetChanged();
            }
        }

        /**
         * Marks the adapter dirty as well as notifying, so the following getCount redraws once
         * more with the new count.
         */
        public void setColumnCount(int columnNum)
        {
            this.columnCountValue = columnNum;
            markDirty(true);
            notifyDataSetChanged();
        }

        /**
         * Rows are ceil(length / columns) plus the blank extra rows. Example: 100 bytes at 16
         * columns give 7 + 20 = 27. The length is fileLength, set on the UI thread when a file opens:
         * a save closes and reopens hexFile in the background, so its length would change the count
         * without a notify. Selection line and column are recomputed here because the
         * column count may have changed since setSelection.
         */
        @Override
        public int getCount()
        {
            try
            {
                if (dirty.get())
                {
                    dirty.set(false);
                    notifyDataSetChanged();
                }
                int c = (int) (fileLength / columnCountValue);
                boolean l = fileLength % columnCountValue > 0;
                c += l ? 1 : 0;

                if (selectionStart >= 0 && selectionEnd >= 0)
                {
                    selStartLine = (int) (selectionStart / columnCountValue);
                    selStartCol = (int) (selectionStart % columnCountValue);
                    selEndLine = (int) (selectionEnd / columnCountValue);
                    selEndCol = (int) (selectionEnd % columnCountValue);
                }
                return c + extraRows;
            }
            catch (Exception e)
            {
                LogUtil.e(e);
                return 0;
            }
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Renders one row: it reads columnCountValue bytes at position × columns, lays edits over
         * them, prints the address, hex and character columns, and colours the selection, edited
         * runs and bytes past the end. Exceptions are logged and the view is returned with
         * whatever text it already had.
         */
        @Override
        public View getView(int position, View rowView, ViewGroup parent)
        {
            ViewHolder holder;
            matchRanges.clear();
            hexSpannable = null;
            if (rowView == null)
            {
                LinearLayout lineLayout = (LinearLayout) inflater.inflate(R.layout.hexeditor_item_line, parent, false);
                rowView = lineLayout;
                holder = new ViewHolder(rowView);
                try
                {
                    holder.addrView.setTypeface(hexTypeface);
                    holder.hexView.setTypeface(hexTypeface);
                    holder.asciiView.setTypeface(hexTypeface);
                }
                catch (Exception e)
                {
                    LogUtil.e(e);
                }
                rowView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)rowView.getTag();
            }

            // The position stored on the hex view is what onClick uses to find the row's offset.
            holder.hexView.setTag(Integer.valueOf(position));
            holder.hexView.setOnTouchListener(HexAdapter.this);
            holder.hexView.setOnClickListener(HexAdapter.this);
            if (sampleHexView != null)
            {
                float textSize = sampleHexView.getTextSize();
                holder.hexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            // When the size differs from the last one seen, any pending check is removed and run()
            // is posted 100 ms later on this row, after its layout exists. lastTextSize is then
            // updated, so rows with the same size schedule nothing more.
            if (lastTextSize != holder.hexView.getTextSize())
            {
                if (lastTextView != null)
                {
                    lastTextView.removeCallbacks(HexAdapter.this);
                }
                lastTextView = holder.hexView;
                lastTextView.removeCallbacks(HexAdapter.this);
                holder.hexView.postDelayed(HexAdapter.this, 100);
                lastTextSize = holder.hexView.getTextSize();
            }

            LogUtil.d("hex", "" + holder.hexView.getWidth());

            // Casting before multiplying keeps the row offset in long arithmetic. Example: 16
            // columns at row 200,000,000 is 3,200,000,000, which does not fit an int.
            lineStartOffset = (long) columnCountValue * position;
            try
            {
                // column from which the row holds no file data, -1 when the whole row was read
                int transGood;
                // A row entirely past the end of the file shows zeros, and transGood 0 greys the
                // whole row.
                if (lineStartOffset >= fileLength)
                {
                    for (int i = 0; i < rowBuffer.length; i++)
                    {
                        rowBuffer[i] = 0;
                    }
                    bytesRead = columnCountValue;
                    transGood = 0;
                }
                else
                {
                    hexFile.seek(lineStartOffset);
                    bytesRead = hexFile.read(rowBuffer, 0, columnCountValue);
                    if (columnCountValue > bytesRead)
                    {
                        if (bytesRead < 0)
                        {
                            bytesRead = 0;
                        }
                        // Short read at the end of the file: the rest of the row is padded with
                        // zeros, and transGood marks where the grey part starts.
                        transGood = bytesRead;
                        for (int i = transGood; i < rowBuffer.length; i++)
                        {
                            rowBuffer[i] = 0;
                        }
                        bytesRead = columnCountValue;
                    }
                    else
                    {
                        transGood = -1;
                    }
                }

                if (bytesRead > 0)
                {
                    // Collects runs of consecutive edited columns while copying edits into the
                    // buffer. Example: edits at columns 2, 3 and 5 give runs (2,4) and (5,6).
                    int modifiedStart = -1;
                    for (int i = 0; i < bytesRead; i++)
                    {
                        long offset = lineStartOffset + i;
                        Byte b = modifiedBytes.get(offset);
                        if (b != null)
                        {
                            rowBuffer[i] = b;
                            if (modifiedStart == -1)
                            {
                                modifiedStart = i;
                            }
                        }
                        else
                        {
                            if (modifiedStart >= 0)
                            {
                                Point transRange = new Point(modifiedStart, i);
                                matchRanges.add(transRange);
                            }
                            modifiedStart = -1;
                        }
                    }
                    if (modifiedStart >= 0)
                    {
                        Point transRange = new Point(modifiedStart, bytesRead);
                        matchRanges.add(transRange);
                    }

                    // Eight upper-case hex digits; offsets above 0xFFFFFFFF print more digits, and
                    // the address column grows.
                    String addr = String.format("%08X", lineStartOffset);
                    holder.addrView.setText(addr);

                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < bytesRead; i++)
                    {
                        // Formatter shows a negative byte as its unsigned value, so -1 prints as
                        // "FF".
                        String b = String.format("%02X", rowBuffer[i]);
                        sb.append(b);
                        if (i < bytesRead - 1)
                        {
                            sb.append(" ");
                        }
                    }
                    for (int i = 0; i < columnCountValue - bytesRead; i++)
                    {
                        if (i == 0)
                        {
                            sb.append(" ");
                        }
                        sb.append("  ");
                        if (i < columnCountValue - bytesRead - 1)
                        {
                            sb.append(" ");
                        }
                    }
                    hasSelection = false;
                    // Selection colouring takes precedence over the gray and edited colouring on
                    // every line of the selection. The hex span ends at endCol * 3 + 2 to
                    // cover both digits of the last byte. Example: columns 1 to 3 cover chars 3 to
                    // 11.
                    if (selStartLine <= position && position <= selEndLine)
                    {
                        hexSpannable = new SpannableString(sb.toString());
                        if (selStartLine == selEndLine)
                        {
                            // Each byte takes three characters, "XX ", so column c starts at
                            // character 3c.
                            int s = selStartCol * 3;
                            int e = selEndCol * 3;
                            hexSpannable.setSpan(new BackgroundColorSpan(matchColor), s, e + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            hexSpannable.setSpan(new ForegroundColorSpan(lightTextColor), s, e + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        else if (selEndLine != position)
                        {
                            // On the first line of a selection across several lines, the span runs
                            // from the start column to the end of the row; on middle lines it
                            // covers the whole row.
                            int s = (selStartLine == position) ? selStartCol * 3 : 0;
                            int e = (columnCountValue - 1) * 3;
                            hexSpannable.setSpan(new BackgroundColorSpan(matchColor), s, e + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            hexSpannable.setSpan(new ForegroundColorSpan(lightTextColor), s, e + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        else if (selEndLine == position)
                        {
                            int s = 0;
                            int e = selEndCol * 3;
                            hexSpannable.setSpan(new BackgroundColorSpan(matchColor), s, e + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            hexSpannable.setSpan(new ForegroundColorSpan(lightTextColor), s, e + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        hasSelection = true;
                    }
                    else
                    {
                        // Rows outside the selection grey the columns past the end of the file.
                        // Example: transGood 5 at 16 columns greys characters 15 to 47.
                        if (transGood >= 0)
                        {
                            hexSpannable = new SpannableString(sb.toString());
                            hexSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), transGood * 3, (columnCountValue - 1) * 3 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (matchRanges.size() > 0)
                        {
                            if (hexSpannable == null)
                            {
                                hexSpannable = new SpannableString(sb.toString());
                            }
                            for (int i = 0; i < matchRanges.size(); i++)
                            {
                                Point p = matchRanges.get(i);
                                // The span ends one character before the space after the run's
                                // last byte. Example: run (2,4) covers characters 6 to 10, "XX
                                // XX".
                                hexSpannable.setSpan(new ForegroundColorSpan(highlightColor), p.x * 3, p.y * 3 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }

                    if (hasSelection)
                    {
                        holder.hexView.setText(hexSpannable);
                    }
                    else
                    {
                        if (hexSpannable != null)
                        {
                            holder.hexView.setText(hexSpannable);
                        }
                        else
                        {
                            holder.hexView.setText(sb.toString());
                        }
                    }

                    sb.delete(0, sb.length());
                    for (int i = 0; i < bytesRead; i++)
                    {
                        // Casting a negative byte gives a char of 0xFF80 or more, so only bytes
                        // 0x20 to 0x7E print as themselves and every other byte shows as ".".
                        char c = (char) rowBuffer[i];
                        if (c >= 0x20 && c <= 0x7E)
                        {
                            sb.append(c);
                        }
                        else
                        {
                            sb.append(".");
                        }
                    }
                    for (int i = 0; i < columnCountValue - bytesRead; i++)
                    {
                        sb.append(" ");
                    }
                    if (hasSelection)
                    {
                        // The character column uses one character per byte, so its spans use the
                        // columns directly, with end + 1 as the exclusive end.
                        asciiSpannable = new SpannableString(sb.toString());
                        if (selStartLine == selEndLine)
                        {
                            int s = selStartCol;
                            int e = selEndCol;
                            asciiSpannable.setSpan(new BackgroundColorSpan(highlightColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            asciiSpannable.setSpan(new ForegroundColorSpan(darkTextColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        else if (selEndLine != position)
                        {
                            int s = (selStartLine == position) ? selStartCol : 0;
                            // The exclusive end is the column count, so the span reaches the last
                            // column of the row.
                            int e = columnCountValue;
                            asciiSpannable.setSpan(new BackgroundColorSpan(highlightColor), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            asciiSpannable.setSpan(new ForegroundColorSpan(darkTextColor), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        else if (selEndLine == position)
                        {
                            int s = 0;
                            int e = selEndCol;
                            asciiSpannable.setSpan(new BackgroundColorSpan(highlightColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            asciiSpannable.setSpan(new ForegroundColorSpan(darkTextColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        holder.asciiView.setText(asciiSpannable);
                    }
                    else
                    {
                        holder.asciiView.setText(sb.toString());
                    }
                }
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
            return rowView;
        }

        public void markDirty(boolean dirtyValue)
        {
            dirty.set(dirtyValue);
        }

        /**
         * Stores the inclusive byte range and derives its rows and columns at once. Example: start
         * 40 at 16 columns is row 2, column 8. When the first row is off screen, the list scrolls
         * 100 ms later so that row sits 40 pixels below the top. Negative offsets clear the
         * selection.
         */
        public void setSelection(long first, long end)
        {
            selectionStart = first;
            selectionEnd = end;
            if (first >= 0 && end >= 0)
            {
                selStartLine = (int) (first / columnCountValue);
                selStartCol = (int) (first % columnCountValue);
                selEndLine = (int) (end / columnCountValue);
                selEndCol = (int) (end % columnCountValue);
                int lastVisLine = listView.getLastVisiblePosition();
                int firstVisLine = listView.getFirstVisiblePosition();
                if (selStartLine > lastVisLine || selStartLine < firstVisLine)
                {
                    Runnable r = new Runnable() {
                        @Override
                        public void run()
                        {
                            listView.setSelectionFromTop(selStartLine, 40);
                        }
                    };
                    listView.postDelayed(r, 100);
                }
            }
            else
            {
                selStartLine = -1;
                selEndLine = -1;
                selStartCol = -1;
                selEndCol = -1;
            }
        }

        /**
         * Turns the character under the last press into the two-digit byte around it, then opens
         * the edit dialog for that byte's offset. Example: in "0A 1B 2C" a press on index 4, the
         * 'B', is followed by a space, so the pair is indexes 3 and 4, "1B", and the byte is
         * column 3 / 3 = 1. With no recorded press, nothing happens.
         */
        @Override
        public void onClick(View v)
        {
            Object tag = v.getTag();
            if (tag == null || !(tag instanceof Integer))
            {
                return;
            }

            try
            {
                if (touchLine < 0 || touchOffset < 0)
                {
                    return;
                }
                TextView tv = (TextView)v;
                int pos = (Integer) tag;
                long row = pos * columnCountValue; //row offset
                String line = tv.getText().toString();
                String hexbyte = "";
                int index = touchOffset;
                // A press beyond the last character is moved onto the last character.
                if (index > 0 && index >= line.length())
                {
                    index = line.length() - 1;
                }
                if (index >= 0 && index < line.length())
                {
                    char c = line.charAt(index);
                    if (c != ' ')
                    {
                        int pairIndex;
                        if (index == 0)
                        {
                            pairIndex = index + 1;
                        }
                        else if (index != line.length() - 1)
                        {
                            pairIndex = index + 1;
                            if (line.charAt(pairIndex) == ' ')
                            {
                                pairIndex = index;
                                index--;
                            }
                        }
                        else
                        {
                            pairIndex = index;
                            index--;
                        }
                        hexbyte = "" + line.charAt(index) + line.charAt(pairIndex);
                        LogUtil.d(HexEditorActivity.this.tag, hexbyte);
                    }
                    else
                    {
                        // touched a space: move to the nearest digit first
                        char nextC;
                        if (index == 0)
                        {
                            index = index + 1;
                            nextC = line.charAt(index);
                        }
                        else if (index == line.length() - 1)
                        {
                            // A space at the very end pairs with the digit before it.
                            nextC = line.charAt(index - 1);
                            index = index - 1;
                        }
                        else
                        {
                            // Between bytes, a space prefers the digit after it, so a press on the
                            // gap after "0A" picks the next byte.
                            if (line.charAt(index + 1) != ' ')
                            {
                                nextC = line.charAt(index + 1);
                                index = index + 1;
                            }
                            else
                            {
                                nextC = line.charAt(index - 1);
                                index = index - 1;
                            }
                        }
                        if (nextC != ' ')
                        {
                            int pairIndex;
                            if (index == 0)
                            {
                                pairIndex = index + 1;
                            }
                            else if (index != line.length() - 1)
                            {
                                pairIndex = index + 1;
                                if (line.charAt(pairIndex) == ' ')
                                {
                                    pairIndex = index;
                                    index--;
                                }
                            }
                            else
                            {
                                pairIndex = index;
                                index--;
                            }
                            hexbyte = "" + line.charAt(index) + line.charAt(pairIndex);
                            LogUtil.d(HexEditorActivity.this.tag, hexbyte);
                        }
                    }
                }
                else
                {
                    LogUtil.d(HexEditorActivity.this.tag, "out of range");
                }

                // Only a full two-digit pair opens the editor; presses on blank padding give
                // nothing.
                if (hexbyte.trim().length() == 2)
                {
                    // index / 3 is the column, because each byte starts on a multiple of three
                    // characters.
                    int offset = (int) (row + index / 3);
                    showEditDialog(offset);
                }
            }
            finally
            {
                touchLine = -1;
                touchOffset = -1;
            }

        }

        /**
         * Converts the press into a line and character offset inside the text layout, correcting
         * for padding and scroll. It returns false so the normal click still fires and reaches
         * onClick.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                TextView tv = (TextView) v;
                Layout layout = tv.getLayout();
                if (layout != null)
                {
                    int clickX = (int) event.getX();
                    int clickY = (int) event.getY();
                    clickX -= tv.getTotalPaddingLeft();
                    clickY -= tv.getTotalPaddingTop();
                    clickX += tv.getScrollX();
                    clickY += tv.getScrollY();
                    touchLine = layout.getLineForVertical(clickY);
                    touchOffset = layout.getOffsetForHorizontal(touchLine, clickX);
                    LogUtil.v("index", "" + touchOffset);
                }
            }
            return false;
        }

        /**
         * Runs after a row has been laid out. If the row's last line reports ellipsized
         * characters, the text did not fit, so one column is dropped and the list redrawn.
         * Resetting lastTextSize makes the next getView post this check again, and this repeats
         * until a row fits.
         */
        @Override
        public void run()
        {
            try
            {
                if (lastTextView != null)
                {
                    Layout layout = lastTextView.getLayout();
                    if (layout != null)
                    {
                        int lineNum = layout.getLineCount();
                        if (lineNum > 0 && layout.getEllipsisCount(lineNum - 1) > 0)
                        {
                            LogUtil.d("" + lineNum);
                            if (columnCountValue > 0)
                            {
                                lastTextSize = 0;
                                columnCountValue--;
                                markDirty(true);
                                notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
        }

    }

    /**
     * Inclusive byte range: start and end are both part of the match or selection.
     */
    class ByteRange
    {
        public long start;
        public long end;

        public ByteRange(long start, long end)
        {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Searches the file on disk for a byte pattern, so unsaved edits are not searched. Each match
     * is published at once, the first one is selected, and prev/next then step through the list
     * with wraparound. Matches sit in a Vector because the background scan adds them while the UI
     * thread reads them.
     */
    private class SearchTask extends CommonTask<String, Void, Void>
    {
        private boolean cancelled;
        private Vector<ByteRange> matches = new Vector<ByteRange>();
        /**
         * Index of the match now selected, -1 until the first match is published.
         */
        private int currentMatch = -1;
        private boolean hexMode;

        public SearchTask(boolean hexMode)
        {
            this.hexMode = hexMode;
        }

        /**
         * Hex mode drops spaces and reads two digits per byte. Example: "0A 1b" gives 0x0A, 0x1B.
         * Text mode uses the platform's default encoding. The whole file is memory-mapped and
         * scanned one byte at a time.
         */
        private void searchFile(File f, String pattnernStr)
        {
            byte[] pattern;
            if (hexMode)
            {
                String temp = StringUtils.replaceAll(pattnernStr, " ", "");
                pattern = new byte[temp.length() / 2];
                int count = 0;
                for (int i = 0; i < temp.length(); )
                {
                    byte b = (byte)(Integer.valueOf(temp.substring(i, i + 2), 16).intValue());
                    pattern[count] = b;
                    count++;
                    i += 2;
                }
            }
            else
            {
                pattern = pattnernStr.getBytes();
            }

            FileInputStream input = null;
            FileChannel channel = null;
            try
            {
                input = new FileInputStream(f);
                channel = input.getChannel();
                // FileChannel.map rejects sizes above Integer.MAX_VALUE; that exception ends the
                // search through the catch below with the matches found so far, which is none.
                MappedByteBuffer buff = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                int patIdx = 0;
                long matchStart = 0;
                long bufOffset = 0;
                while (buff.hasRemaining() && !cancelled)
                {
                    byte b = buff.get();
                    // After a partial match fails, the scan rewinds to the byte after matchStart
                    // and bufOffset follows it, so matches that start inside a failed attempt are
                    // still found. Example: "aab" in "aaab" fails at index 2, restarts at 1 and
                    // matches bytes 1 to 3.
                    if (pattern[patIdx] == b)
                    {
                        if (patIdx == 0)
                        {
                            matchStart = bufOffset;
                        }
                        if (patIdx == pattern.length - 1)
                        {
                            matches.add(new ByteRange(matchStart, matchStart + pattern.length - 1));
                            publishProgress(new Void[]{null});
                            // Setting patIdx to -1 makes the following increment 0, so scanning
                            // resumes after the match and overlapping matches are not reported.
                            // Example: "aa" in "aaa" yields only bytes 0 to 1.
                            patIdx = -1;
                        }
                        patIdx++;
                    }
                    else
                    {
                        if (patIdx > 0)
                        {
                            buff.position((int) matchStart + 1);
                            bufOffset = matchStart;
                        }
                        patIdx = 0;
                    }
                    bufOffset++;
                }
                channel.close();
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
            finally
            {
                try
                {
                    if (channel != null)
                    {
                        channel.close();
                    }
                }
                catch (IOException e2)
                {
                }
                try
                {
                    if (input != null)
                    {
                        input.close();
                    }
                }
                catch (IOException e2)
                {
                }
            }
        }

        /**
         * params[0] is the file path and params[1] the pattern. A missing file ends with no
         * matches. Exceptions and OutOfMemoryError are both caught, so the task still finishes
         * normally and hides the progress bar.
         */
        protected Void searchInBackground(String... params)
        {
            if (cancelled)
            {
                cancel(true);
                return null;
            }

            String filepath = params[0];
            String toFind = params[1];
            File f = new File(filepath);
            if (!f.exists())
            {
                return null;
            }
            try
            {

                searchFile(f, toFind);
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
            catch (OutOfMemoryError e)
            {
                LogUtil.e(e);
            }

            if (cancelled)
            {
                cancel(true);
            }

            return null;
        }


        public ByteRange getMatch(int index)
        {
            if (index < 0 || index >= matches.size())
            {
                return null;
            }
            return matches.get(index);
        }

        public int getMatchCount()
        {
            return matches.size();
        }

        @Override
        protected Void doInBackground(String... params)
        {

            return searchInBackground(params);
        }

        /**
         * Steps forward with wraparound; with fewer than two matches there is nowhere else to go.
         */
        public void nextMatch()
        {
            if (getMatchCount() < 2)
            {
                return;
            }
            if (currentMatch + 1 >= getMatchCount())
            {
                currentMatch = 0;
            }
            else
            {
                currentMatch++;
            }
            ByteRange match = getMatch(currentMatch);
            if (match != null)
            {
                setSelection(match);
            }
            updateSearchStatus();
        }

        /**
         * Steps backward; from the first match it goes to the last.
         */
        public void previousMatch()
        {
            if (getMatchCount() < 2)
            {
                return;
            }
            if (currentMatch - 1 < 0)
            {
                currentMatch = getMatchCount() - 1;
            }
            else
            {
                currentMatch--;
            }
            ByteRange match = getMatch(currentMatch);
            if (match != null)
            {
                setSelection(match);
            }
            updateSearchStatus();
        }

        /**
         * The status string gets the count, the 1-based current match, and the count again.
         */
        private void updateSearchStatus()
        {
            int count = getMatchCount();
            String found = String.format(getString(R.string.searchFound), count, currentMatch + 1, count);
            searchFoundText.setText(found);
        }

        /**
         * Selects the first match as soon as it is published, while the scan goes on; later
         * matches only update the status.
         */
        protected void onSearchProgress(Void... nothing)
        {
            if (!cancelled)
            {
                if (currentMatch == -1 && getMatchCount() > 0)
                {
                    currentMatch = 0;
                    ByteRange match = getMatch(0);
                    if (match != null)
                    {
                        setSelection(match);
                    }
                }
                updateSearchStatus();
            }
        }

        protected void onPostExecute(Void result)
        {
            if (!cancelled && !isCancelled())
            {
                if (currentMatch == -1 && getMatchCount() > 0)
                {
                    currentMatch = 0;
                }
                updateSearchStatus();
            }
            // The progress bar is hidden even after a stop, while the status text is updated only
            // when not stopped.
            progressBar.setVisibility(View.GONE);
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            currentMatch = -1;
            progressBar.setVisibility(View.VISIBLE);
            // Any earlier selection is cleared before the new search starts.
            setSelection(null);
        }

        /**
         * Only sets the flag; the scan loop checks it before each byte.
         */
        public void stopTask()
        {
            cancelled = true;
        }

        @Override
        protected void onProgressUpdate(Void... nothing)
        {
            onSearchProgress(nothing);
        }

    }

    /**
     * Back first closes an open search bar and its selection. With edits it asks to save and
     * finishes from the dialog; with no edits it falls through to the default back action.
     */
    @Override
    public void onBackPressed()
    {
        if (searchArea.isShown())
        {
            stopSearchTask();
            searchArea.setVisibility(View.GONE);
            setSelection(null);
            return;
        }
        if (!confirmDiscardChanges(new Runnable() {
            @Override
            public void run()
            {
                finish();
            }
        }))
        {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches every control by comparing the view with the stored references.
     */
    @Override
    public void onClick(View v)
    {
        if (hexSearchCheckBox == v)
        {
            // Switching the mode clears the box, so text typed under one filter is never searched
            // under the other.
            if (hexSearchCheckBox.isChecked())
            {
                inputEdit.setText("");
                inputEdit.setFilters(new InputFilter[]{hexInputFilter});
            }
            else
            {
                inputEdit.setText("");
                inputEdit.setFilters(new InputFilter[]{});
            }
        }
        else if (prevButton == v)
        {
            if (searchTask != null)
            {
                searchTask.previousMatch();
            }
        }
        else if (nextButton == v)
        {
            if (searchTask != null)
            {
                searchTask.nextMatch();
            }
        }
        else if (findButton == v)
        {
            toggleSoftInput(false);
            stopSearchTask();

            boolean isValid = false;
            // Text needs at least 2 characters. Hex needs at least 4 after trimming; spaces are
            // removed and an odd last digit is dropped. Example: "0A 1B 2" becomes "0A1B", and "
            // 0A " trims to 2 characters and is rejected.
            String toFind = inputEdit.getText().toString();
            if (toFind.length() >= 2)
            {
                isValid = true;
            }
            if (isValid && hexSearchCheckBox.isChecked())
            {
                toFind = toFind.trim();
                if (toFind.length() >= 4)
                {
                    toFind = StringUtils.replaceAll(toFind, " ", "");
                    if (toFind.length() % 2 != 0)
                    {
                        toFind = toFind.substring(0, toFind.length() - 1);
                    }
                }
                else
                {
                    isValid = false;
                }
            }

            if (!isValid)
            {
                ToastUtil.show(this, getString(R.string.search_msg_enter_over_twochar), Toast.LENGTH_LONG);
                return;
            }

            try
            {
                File f = new File(filePath);
                if (f.exists())
                {
                    // The search mode is the checkbox state at the moment Find is pressed.
                    searchTask = new SearchTask(hexSearchCheckBox.isChecked());
                    searchTask.startTask(f.getAbsolutePath(), toFind);
                }
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
        }
        else if (closeButton == v)
        {
            if (modifiedBytes.size() > 0)
            {
                confirmDiscardChanges(new Runnable() {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                });
            }
            else
            {
                finish();
            }
        }
        else if (undoButton == v)
        {
            // The undo stack decides what is restored; the redraw makes the result visible.
            undoManager.undo();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else if (searchIconButton == v)
        {
            searchArea.setVisibility(View.VISIBLE);
            inputEdit.requestFocus();
            toggleSoftInput(true);
        }
        else if (goButton == v)
        {
            showMoveToAddressDialog();
        }
        else if (saveButton == v)
        {
            confirmSave();
        }
        else if (saveAsButton == v)
        {
            // Save As starts in the open file's folder, or in the last chosen folder, falling back
            // to a Temp folder on external storage. The suggested name is "untitled.dat". An
            // existing target needs confirmation before overwriteFile copies the file and writes
            // the edits.
            File startDir = new File(filePath).getParentFile();
            if (!startDir.exists())
            {
                if (saveDir == null || !saveDir.exists())
                {
                    saveDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
                    if (!saveDir.exists())
                    {
                        saveDir.mkdirs();
                    }
                }
                startDir = saveDir;
            }

            File f2 = new File(startDir, "untitled.dat");
            HexFileSaveDialog.createAndShow(HexEditorActivity.this, getString(R.string.menu_file_saveas), f2.getAbsolutePath()
                    , 14, getString(com.dalvero.myedit.R.string.save), true, new ResultCallback2<String[]>() {
                        @Override
                        public void run(String[] files)
                        {
                            if (files == null || files.length != 1)
                            {
                                return;
                            }
                            try
                            {
                                final File f = new File(files[0]);
                                if (f.getParentFile() != null && f.getParentFile().isDirectory())
                                {
                                    // The chosen folder becomes the start folder for the next save
                                    // dialog.
                                    saveDir = f.getParentFile();
                                }
                                if (f.exists())
                                {
                                    DialogHelper2.askConfirm(HexEditorActivity.this, HexEditorActivity.this.getString(R.string.confirm),
                                            HexEditorActivity.this.getString(R.string.recyclebin_move_type_when_exist),
                                            new ResultCallback2<Boolean>() {
                                                @Override
                                                public void run(final Boolean removeEntry)
                                                {
                                                    if (removeEntry == null || !removeEntry)
                                                    {
                                                        return;
                                                    }
                                                    if (isFinishing())
                                                    {
                                                        return;
                                                    }
                                                    overwriteFile(f);
                                                }
                                            });
                                }
                                else
                                {
                                    overwriteFile(f);
                                }

                            }
                            catch (Exception e)
                            {
                                LogUtil.e(e);
                            }
                        }
                    });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The cached sample row is dropped, so a fresh one is measured against the new screen width.
     * It comes from the layout, so the pinch-zoomed size is not kept. lastTextSize 0 makes the
     * rows check for ellipsis again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        sampleHexView = null;
        lastTextSize = 0;
        updateColumnCount();

        Util.changeLanguage(this);
    }

    /**
     * Reads the "filepath" extra and opens the file at once; without a path, or if opening fails,
     * the activity finishes. When the folder is not writable, the storage access flow is started
     * before finishing. The adapter, column count, pinch detector and undo stack wait for the
     * list's first global layout; that listener removes itself, so it runs once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hexeditor);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.image_resize_menu);


        setSupportActionBar(toolbar);

        listView = (HeaderListView) findViewById(R.id.hexList);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        searchArea = (ViewGroup) findViewById(R.id.searchKeyArea);
        inputEdit = (EditText) findViewById(R.id.inputEdit);
        searchFoundText = (TextView) findViewById(R.id.searchFound);

        prevButton = (ImageView) findViewById(R.id.navPrvBtn);
        nextButton = (ImageView) findViewById(R.id.navNextBtn);
        findButton = (ImageView) findViewById(R.id.searchBtn);
        hexSearchCheckBox = (CheckBox) findViewById(R.id.hexSearchChk);
        closeButton = (ImageView) findViewById(R.id.closeIv);
        undoButton = (ImageView) findViewById(R.id.undoIv);
        searchIconButton = (ImageView) findViewById(R.id.searchIv);
        goButton = (ImageView) findViewById(R.id.goIv);
        saveButton = (ImageView) findViewById(R.id.saveIv);
        saveAsButton = (ImageView) findViewById(R.id.saveAsIv);
        searchArea.setVisibility(View.GONE);


        inputEdit.setFocusable(true);
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    findButton.performClick();
                    return true;
                }
                return false;
            }
        });

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        findButton.setOnClickListener(this);
        hexSearchCheckBox.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        searchIconButton.setOnClickListener(this);
        goButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        saveAsButton.setOnClickListener(this);

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("filepath"))
        {
            filePath = intent.getStringExtra("filepath");
        }
        if (TextUtils.isEmpty(filePath))
        {
            finish();
            return;
        }
        File f = null;
        try
        {
            f = new File(filePath);
            setTitle(f.getName());
            hexFile = new FallbackRandomAccessFile(this, f);
            fileLength = hexFile.getLength();
        }
        catch (Exception e)
        {
            LogUtil.e(e);
            if (e.getMessage() != null)
            {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
            if (!LollipopFileUtils.isWritableNormalOrSaf(this, f.getParentFile()))
            {
                LollipopFileMgr.startLollipopFileAct(this, f);
            }
            finish();
            return;
        }

        hexInputFilter = new HexInputFilter();

        try
        {
            // If the font cannot be loaded, hexTypeface stays null and the views keep their
            // default typeface.
            hexTypeface = Typeface.createFromAsset(getAssets(), "fonts/hexdisplay.ttf");
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }

        {
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    try
                    {
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        initAdapter();
                        updateColumnCount();
                        scaleDetector = new ScaleGestureDetector(HexEditorActivity.this, new PinchZoomListener());

                        undoManager = new UndoStack();
                        try
                        {
                            // The pinch-zoom hint is shown once; the preference flag stops it from
                            // appearing again.
                            if (!CommonPreferenceUtil.getSharedPrefValue("pinch_pinchzoom_on_hexeditor"))
                            {
                                SimplePopupWindow.showPopupWindow(HexEditorActivity.this, getString(R.string.ph_ed_support_pinch_zoom), R.drawable.ic_pinch_zoom_96, true);
                                CommonPreferenceUtil.putSharedPrefValue("pinch_pinchzoom_on_hexeditor", true);
                            }
                        }
                        catch (Exception e)
                        {
                            LogUtil.e(e);
                        }

                    }
                    catch (Exception e)
                    {
                        LogUtil.e(e);
                    }
                }
            });

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hexeditor_menu, menu);
        return true;
    }

    /**
     * Hides the keyboard, stops the search, closes the file and dismisses the edit dialog, then
     * cancels the remaining tasks with dismissDialog true so their progress dialogs close with the
     * activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        toggleSoftInput(false);
        stopSearchTask();

        if (hexFile != null)
        {
            try
            {
                hexFile.close();
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
            hexFile = null;
        }

        if (inputEditDialog != null)
        {
            inputEditDialog.dismiss();
            inputEditDialog = null;
        }

        if (saveFileTask != null)
        {
            saveFileTask.cancelTask(true);
        }

        if (historyTask != null)
        {
            historyTask.stopTask();
        }

        if (saveBatchTask != null)
        {
            saveBatchTask.cancelTask(true);
        }

        if (applyBatchTask != null)
        {
            applyBatchTask.cancelTask(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {

            case R.id.menu_gotoline:
            {
                showGotoLineDialog();
            }
            break;
            case R.id.menu_search:
            {
                searchArea.setVisibility(View.VISIBLE);
                inputEdit.requestFocus();
                toggleSoftInput(true);
            }
            break;
            case R.id.menu_file_details:
            {
                File f = new File(filePath);
                showFileDetails(f);
            }
            break;
            case R.id.menu_history:
            {
                // A history request stops the previous one first, so only the newest one can show
                // its dialog.
                if (historyTask != null)
                {
                    historyTask.stopTask();
                }
                historyTask = new HistoryTask();
                historyTask.startTask(new Void[]{null});
            }
            break;
            case R.id.menu_file_opens:
            {
                // Opening another file runs through confirmDiscardChanges: it runs now when there
                // are no edits, after a successful save on Yes, or at once on No.
                final Runnable r = new Runnable() {
                    @Override
                    public void run()
                    {
                        File startDir = new File(filePath).getParentFile();
                        if (!startDir.exists())
                        {
                            startDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
                            if (!startDir.exists())
                            {
                                startDir.mkdirs();
                            }
                        }
                        HexFileOpenDialog.create(HexEditorActivity.this, getString(R.string.file_opens), startDir.getAbsolutePath()
                                , 14, null, null
                                , new ResultCallback2<String[]>() {
                                    @Override
                                    public void run(String[] files)
                                    {
                                        if (files == null || files.length != 1)
                                        {
                                            return;
                                        }
                                        try
                                        {
                                            File f = new File(files[0]);
                                            if (f.exists() && f.isFile())
                                            {
                                                // The file being left is recorded in history before
                                                // it is replaced.
                                                saveEditHistory(filePath, 0, 0);
                                                openFile(f.getAbsolutePath());
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            LogUtil.e(e);
                                        }
                                    }
                                });
                    }
                };
                if (!confirmDiscardChanges(r))
                {
                    r.run();
                }
            }
            break;
            case R.id.menu_apply_batch:
            {
                File startDir = new File(filePath).getParentFile();
                if (!startDir.exists())
                {
                    startDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
                    if (!startDir.exists())
                    {
                        startDir.mkdirs();
                    }
                }
                // Filter names and extension values are passed as two lists matched by index.
                ArrayList<String> nameList = new ArrayList<String>();
                ArrayList<String> valueList = new ArrayList<String>();
                nameList.add("All Files(*.*)");
                nameList.add("Bat (*.bat)");
                valueList.add("");
                valueList.add(".bat");

                HexFileOpenDialog.create(HexEditorActivity.this, getString(R.string.open_batch_file), startDir.getAbsolutePath()
                        , 14, nameList, valueList
                        , new ResultCallback2<String[]>() {
                            @Override
                            public void run(String[] files)
                            {
                                if (files == null || files.length != 1)
                                {
                                    return;
                                }
                                try
                                {
                                    File f = new File(files[0]);
                                    if (f.exists() && f.isFile())
                                    {
                                        if (applyBatchTask != null)
                                        {
                                            applyBatchTask.cancelTask(true);
                                        }
                                        applyBatchTask = new ApplyBatchTask(f.getAbsolutePath());
                                        applyBatchTask.startTask(new Void[]{null});
                                    }
                                }
                                catch (Exception e)
                                {
                                    LogUtil.e(e);
                                }
                            }
                        });
            }
            break;
            // The batch file defaults to the open file's name plus ".bat", for example
            // "data.bin.bat", in the same folder or the last chosen one.
            case R.id.menu_create_batch:
            {
                File f = new File(filePath);
                String newName = f.getName() + ".bat";
                File startDir = f.getParentFile();
                if (!startDir.exists())
                {
                    if (saveDir == null || !saveDir.exists())
                    {
                        saveDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
                        if (!saveDir.exists())
                        {
                            saveDir.mkdirs();
                        }
                    }
                    startDir = saveDir;
                }
                File f2 = new File(startDir, newName);
                HexFileSaveDialog.createAndShow(HexEditorActivity.this, getString(R.string.save_batch_file), f2.getAbsolutePath()
                        , 14, getString(com.dalvero.myedit.R.string.save), true, new ResultCallback2<String[]>() {
                            @Override
                            public void run(String[] files)
                            {
                                if (files == null || files.length != 1)
                                {
                                    return;
                                }
                                try
                                {
                                    final File f = new File(files[0]);
                                    if (f.getParentFile() != null && f.getParentFile().isDirectory())
                                    {
                                        saveDir = f.getParentFile();
                                    }
                                    if (f.exists())
                                    {
                                        DialogHelper2.askConfirm(HexEditorActivity.this, HexEditorActivity.this.getString(R.string.confirm)
                                                , HexEditorActivity.this.getString(R.string.recyclebin_move_type_when_exist)
                                                , new ResultCallback2<Boolean>() {
                                                    @Override
                                                    public void run(final Boolean removeEntry)
                                                    {
                                                        if (removeEntry == null || !removeEntry)
                                                        {
                                                            return;
                                                        }
                                                        if (isFinishing())
                                                        {
                                                            return;
                                                        }
                                                        saveBatchFile(f);
                                                    }
                                                });
                                    }
                                    else
                                    {
                                        saveBatchFile(f);
                                    }
                                }
                                catch (Exception e)
                                {
                                    LogUtil.e(e);
                                }
                            }
                        });
            }
            break;
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Every pause updates the open file's timestamp in history.
        saveEditHistory(filePath, 0, 0);
    }

    /**
     * Puts back the bytes recorded before an edit, compared against the unedited file. A byte
     * equal to the file's own byte is removed from the map rather than stored, and a byte past the
     * end of the file is removed too. Any other byte is stored as an edit. Example: file byte
     * 0x41, edited to 0x42 then 0x43; undoing the second stores 0x42, and undoing the first
     * removes the entry.
     */
    public void undoEdit(long offset, byte[] beforeBytes, int beforeBytesLength)
    {
        if (adapter == null)
        {
            return;
        }
        byte[] existBytes = null;
        int existBytesLength = 0;
        if (beforeBytesLength > 0)
        {
            existBytes = new byte[beforeBytesLength];
            // Reading without edits gives the file's own bytes, or zeros past its end, for the
            // comparison.
            existBytesLength = readBytes(offset, existBytes, beforeBytesLength, false);
        }
        for (int i = 0; i < beforeBytes.length; i++)
        {
            if (existBytesLength > i && existBytes[i] == beforeBytes[i])
            {
                modifiedBytes.remove(offset + i);
            }
            else
            {
                long off = offset + i;
                if (off >= fileLength)
                {
                    modifiedBytes.remove(off);
                }
                else
                {
                    modifiedBytes.put(off, beforeBytes[i]);
                }
            }
        }

        updateLineCount();

        if (modifiedBytes.size() > 0)
        {
            setTitle("*" + new File(filePath).getName());
        }
        else
        {
            setTitle(new File(filePath).getName());
        }
        // The list scrolls to the row of the first restored byte, 100 pixels below the top.
        int line = (int) (offset / adapter.getColumnCount());
        if (line >= 0)
        {
            listView.setSelectionFromTop(line, 100);
        }
        ToastUtil.show(this, getString(com.dalvero.myedit.R.string.undo), Toast.LENGTH_SHORT);
    }

    /**
     * Null clears the selection; either way the list redraws.
     */
    public void setSelection(ByteRange range)
    {
        if (adapter != null)
        {
            if (range != null)
            {
                adapter.setSelection(range.start, range.end);
            }
            else
            {
                adapter.setSelection(-1, -1);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the new bytes in the edit map and pushes an undo action. The before-image is read
     * with edits applied, so an undo goes back to the previous edited state rather than to the
     * file. Example: editing a byte already changed to 0x42 records 0x42, not the file's value.
     */
    public void editBytes(long offset, byte[] newBytes, int newByteLen)
    {
        byte[] oldBytes = new byte[newByteLen];
        int oldByteLen = readBytes(offset, oldBytes, newByteLen, true);

        for (int i = 0; i < newBytes.length; i++)
        {
            modifiedBytes.put(offset + i, newBytes[i]);
        }
        // The action is pushed only after the map has been updated; it keeps the old and new bytes
        // with their lengths.
        undoManager.push(new HexEditAction(this, offset, oldBytes, oldByteLen, newBytes, newByteLen));

        updateLineCount();

        if (modifiedBytes.size() > 0)
        {
            setTitle("*" + new File(filePath).getName());
        }
        else
        {
            setTitle(new File(filePath).getName());
        }
    }

    /**
     * Keeps the title in two fields and shows it in the support action bar. onCreate installs that
     * bar before the first setTitle call.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        this.title = title;
        lastTitle = title;
        getSupportActionBar().setTitle(lastTitle);
    }

}
