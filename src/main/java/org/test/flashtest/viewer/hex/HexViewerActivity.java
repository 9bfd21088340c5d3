/*
 * Shows a file read-only as a scrolling hex dump, one list row per line with an eight-digit hex
 * address, hex byte columns and a printable-character column, and lets the user search it and jump
 * to a line. The path arrives as the "filepath" intent extra and is opened once as a
 * RandomAccessFile, which HexAdapter seeks and reads for each row it draws. The number of bytes
 * per row is measured from the screen width after the first layout and again on configuration
 * changes. A search runs in a SearchTask that scans a memory-mapped view of the file and collects
 * matching byte ranges. The current match is pushed to the adapter through applyHighlight, which
 * colours its bytes and scrolls it into view, while the edit menu item hands the same path to
 * HexEditorActivity and closes this screen.
 */
package org.test.flashtest.viewer.hex;

import settings.AppSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.editor.hex.HexEditorActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.CustomKeyListener;
import filter.HexInputFilter;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import dialog.ResultCallback2;
import app.dialog.DialogHelper2;
import prefs.AppPrefs;

public class HexViewerActivity extends MyAppCompatActivity implements View.OnClickListener,
        ObservableScrollViewCallbacks {
    private static final String TAG = "HexViewerActivity";

    /**
     * Read from the "filepath" extra; the screen closes in onCreate if it is missing or empty, and
     * it is reused for the search task and the editor hand-off.
     */
    private String filePath;
    private Toolbar toolbar;
    private ObservableListView hexList;
    private HexAdapter adapter;
    /**
     * Read-only handle shared by every getView call and by getCount for the file length; closed
     * and set to null in onPause once the activity is finishing.
     */
    private RandomAccessFile file;
    private LayoutInflater layoutInflater;
    /**
     * Loaded from assets in onCreate and left null if loading fails; applied to the three
     * TextViews of every row and of the measuring row in updateBytesPerLine.
     */
    private Typeface hexTypeface;
    /**
     * Shown by SearchTask.onPreExecute and hidden when a search finishes or is stopped.
     */
    private ProgressBar progressBar;

    /** search related */
    private ViewGroup searchKeyArea;
    private EditText inputEdit;
    private TextView searchResult;
    private TextView searchFound;
    private ImageView navPrevButton;
    private ImageView navNextButton;
    private ImageView searchButton;
    private CheckBox hexSearchCheckBox;
    /**
     * Installed on inputEdit while the hex-search box is checked and removed when it is unchecked.
     */
    private HexInputFilter hexInputFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hexviewer);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.image_resize_menu);
        setSupportActionBar(toolbar);

        hexList = (ObservableListView) findViewById(R.id.hexList);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        /** search related */
        searchKeyArea = (ViewGroup) findViewById(R.id.searchKeyArea);
        inputEdit = (EditText) findViewById(R.id.inputEdit);
        searchResult = (TextView) findViewById(R.id.searchResult);
        searchFound = (TextView) findViewById(R.id.searchFound);
        navPrevButton = (ImageView) findViewById(R.id.navPrvBtn);
        navNextButton = (ImageView) findViewById(R.id.navNextBtn);
        searchButton = (ImageView) findViewById(R.id.searchBtn);
        hexSearchCheckBox = (CheckBox) findViewById(R.id.hexSearchChk);

        // The search bar starts hidden; the search menu item shows it and the back key hides it
        // again when no search is running.
        searchKeyArea.setVisibility(View.GONE);

        inputEdit.setFocusable(true);
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action is routed to the search button, so it runs the same keyword
        // checks and task start as tapping the button.
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                    return true;
                }

                return false;
            }
        });

        navPrevButton.setOnClickListener(this);
        navNextButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        hexSearchCheckBox.setOnClickListener(this);

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("filepath")) {
                filePath = intent.getStringExtra("filepath");
            }
        }

        // Without a path nothing can be shown, so the activity closes before any view work depends
        // on the file.
        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }

        File targetFile;

        try {
            targetFile = new File(filePath);
            setTitle(targetFile.getName());

            // Opened in "r" mode; any failure here, such as a missing file, is logged and closes
            // the activity.
            file = new RandomAccessFile(targetFile, "r");
        } catch (Exception e) {
            LogUtil.e(e);
            finish();
            return;
        }

        hexInputFilter = new HexInputFilter();

        try {
            hexTypeface = Typeface.createFromAsset(getAssets(), "fonts/hexdisplay.ttf");
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // Column measuring needs the laid-out display, so adapter creation and measuring wait for
        // the first global layout. The listener removes itself first so this runs only once;
        // setupAdapter must come before updateBytesPerLine because the latter only passes its
        // value to an existing adapter.
        hexList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    hexList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setupAdapter();
                    updateBytesPerLine();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation changes the display width, so the column count is measured again and the
        // adapter redraws.
        updateBytesPerLine();
        Util.changeLanguage(this);
    }

    /**
     * Finds how many byte columns fit beside the address by growing a sample row one column at a
     * time, each column being "BB " in the hex view plus "B" in the character view. The loop
     * leaves bytesPerLine at the count before the first column that reaches the available width:
     * if the iteration with bytesPerLine 3 measures four columns and they are too wide, three
     * columns are used. When all fit, the loop ends at 16, the size of the adapter's buffer.
     */
    private void updateBytesPerLine() {
        Display display = getWindowManager().getDefaultDisplay();
        int wmw = display.getWidth();

        /** obtain font info */
        LinearLayout line =
                (LinearLayout) layoutInflater.inflate(R.layout.hexviewer_item_line, null, false);
        // A throwaway row inflated from the same layout as the list rows and given the same
        // typeface, so the measurements below use the real fonts and sizes.
        TextView addrTv = (TextView) line.findViewById(R.id.addrTv);
        TextView hexTv = (TextView) line.findViewById(R.id.hexTv);
        TextView asciiTv = (TextView) line.findViewById(R.id.asciiTv);

        try {
            addrTv.setTypeface(hexTypeface);
            hexTv.setTypeface(hexTypeface);
            asciiTv.setTypeface(hexTypeface);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // Eight sample characters match the eight digits of the "%08X" address printed in getView;
        // their width plus a 14 dp margin is taken off the display width.
        int addrWidth = (int) addrTv.getPaint().measureText("BBBBBBBB");
        float width = wmw - addrWidth - ScreenUtil.convertDpToPixel(this, 14.0f);
        int bytesPerLine = 0;
        int width1;
        StringBuilder hexSb = new StringBuilder();
        StringBuilder asciiSb = new StringBuilder();
        for (bytesPerLine = 0; bytesPerLine < 16; bytesPerLine++) {
            hexSb.append("BB ");
            asciiSb.append("B");
            width1 =
                    (int) hexTv.getPaint().measureText(hexSb.toString())
                            + (int) asciiTv.getPaint().measureText(asciiSb.toString());
            if (width1 >= width)
                break;
        }

        /** update bytes per line */
        if (adapter != null) {
            adapter.setBytesPerLine(bytesPerLine);
        }
    }

    /***************************************************************************
     * Adapter
     ***************************************************************************/
    private void setupAdapter() {
        // The adapter reads the activity's file directly, and the list reports touch gestures to
        // this activity so the toolbar can hide and show.
        adapter = new HexAdapter();
        hexList.setAdapter(adapter);
        hexList.setScrollViewCallbacks(this);
    }

    /**
     * Builds each list row on demand by seeking to the row's offset in the file, formatting the
     * bytes read, and colouring the part of the current selection that falls on that row. The
     * selection is kept both as absolute byte offsets and as line and column pairs derived from
     * bytesPerLine, which getCount refreshes so a new column count keeps the same bytes
     * highlighted. Per-row scratch state such as buffer, bytesRead, lineOffset and the spannables
     * lives in fields and is overwritten by every getView call.
     */
    class HexAdapter extends BaseAdapter {

        private final int highlightColor = Color.BLUE;
        private final int textColor = Color.WHITE;
        private final int asciiHighlightColor = Color.YELLOW;
        private final int asciiTextColor = Color.BLACK;

        /**
         * Stays 16 until updateBytesPerLine measures the screen; rows read up to this many bytes
         * into the 16-byte buffer, and getCount divides by it, so it has to stay between 1 and 16.
         */
        private int bytesPerLine = 16;
        private int bytesRead = 0;

        /**
         * Inclusive file offsets of the highlighted range, or -1 when nothing is selected.
         */
        private long selectionStart = -1;
        private long selectionEnd = -1;

        private boolean highlighted = false;
        private byte[] buffer = new byte[16];
        private Spannable hexSpannable;
        private Spannable asciiSpannable;

        /** line and column of the selection start and end */
        private int selStartLine = -1;
        /**
         * When all four are -1 nothing is selected; since no position is at or below -1, the row
         * test in getView then never matches.
         */
        private int selEndLine = -1;
        private int selStartColumn = -1;
        private int selEndColumn = -1;

        /** file offset of the line being drawn */
        private long lineOffset;

        public HexAdapter() {}

        /**
         * A new column count changes both the row count and every row's content, so the whole list
         * is refreshed.
         */
        public void setBytesPerLine(int bytesPerLine) {
            this.bytesPerLine = bytesPerLine;
            notifyDataSetChanged();
        }

        public void setSelectedRange(final long start, final long end) {
            selectionStart = start;
            selectionEnd = end;

            if (start < 0 || end < 0) {
                selStartLine = -1;
                selEndLine = -1;
                selStartColumn = -1;
                selEndColumn = -1;
                return;
            }

            selStartLine = (int) (start / bytesPerLine);
            selStartColumn = (int) (start % bytesPerLine);
            selEndLine = (int) (end / bytesPerLine);
            selEndColumn = (int) (end % bytesPerLine);

            if (selStartLine > hexList.getLastVisiblePosition()
                    || selStartLine < hexList.getFirstVisiblePosition()) {
                hexList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hexList.setSelectionFromTop(selStartLine, 40);
                    }
                }, 100);
            }
        }

        @Override
        public int getCount() {
            try {
                // Rows are the file length divided by the width, rounded up: a 100-byte file at 16
                // bytes per line gives 6 full rows plus one partial row, 7 in total.
                int retValue = (int) (file.length() / bytesPerLine)
                        + ((file.length() % bytesPerLine > 0) ? 1 : 0);
                // Re-derives the selection's line and column pairs so they follow a width change
                // made after setSelectedRange.
                if (selectionStart >= 0 && selectionEnd >= 0) {
                    selStartLine = (int) (selectionStart / bytesPerLine);
                    selStartColumn = (int) (selectionStart % bytesPerLine);
                    selEndLine = (int) (selectionEnd / bytesPerLine);
                    selEndColumn = (int) (selectionEnd % bytesPerLine);
                }
                return retValue;
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // Any exception while reading the length, for example once the file has been closed
            // and nulled, leaves the list empty.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills one row by reading up to bytesPerLine bytes at position times bytesPerLine, then
         * writing the address, the hex text and the character text, with selected columns coloured
         * in both views. Rows are recycled through ViewHolder tags, so typefaces are set only when
         * a row is first inflated. Short reads at end of file are padded so the columns line up;
         * if nothing is read, a recycled row keeps its previous text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View line;
            ViewHolder holder;

            if (convertView == null) {
                line = (LinearLayout) layoutInflater.inflate(R.layout.hexviewer_item_line, parent, false);
                holder = new ViewHolder(line);
                
                try {
                    holder.addrView.setTypeface(hexTypeface);
                    holder.hexView.setTypeface(hexTypeface);
                    holder.asciiView.setTypeface(hexTypeface);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                line.setTag(holder);
            } else {
                line = (LinearLayout) convertView;
                holder = (ViewHolder) line.getTag();
            }

            LogUtil.d(TAG, "" + holder.hexView.getWidth());
            // Cast to long before multiplying so offsets in large files are not computed in int
            // arithmetic.
            lineOffset = (long) position * bytesPerLine;

            /** hex data & line address */
            try {
                file.seek(lineOffset);
                bytesRead = file.read(buffer, 0, bytesPerLine);

                if (bytesRead > 0) {
                    // Eight uppercase hex digits; row 2 at 16 bytes per line has offset 32 and the
                    // address "00000020".
                    String lineAddr = String.format("%08X", lineOffset);
                    holder.addrView.setText(lineAddr);

                    /** hex text */
                    StringBuilder hexSb = new StringBuilder();
                    // Each byte becomes two digits, with one space between bytes, so byte column c
                    // occupies characters c*3 and c*3+1; the span arithmetic below relies on this.
                    // Formatting a negative byte such as -1 gives "FF".
                    for (int i = 0; i < bytesRead; i++) {
                        hexSb.append(String.format("%02X", buffer[i]));
                        if (i < bytesRead - 1)
                            hexSb.append(" ");
                    }

                    // Pads a short last row to the full width of bytesPerLine*3-1 characters. With
                    // 4 bytes per line and 2 read, "AA BB" gains a space, two blanks and a space,
                    // then two more blanks, ending 11 characters long like a full row.
                    for (int i = 0; i < bytesPerLine - bytesRead; i++) {
                        if (i == 0)
                            hexSb.append(" ");
                        hexSb.append("  ");
                        if (i < (bytesPerLine - bytesRead) - 1)
                            hexSb.append(" ");
                    }

                    // Reset for each row, because the field would otherwise carry the previous
                    // row's value into this one.
                    highlighted = false;

                    /** apply span for selection */
                    if (selStartLine <= position && position <= selEndLine) {
                        hexSpannable = new SpannableString(hexSb.toString());
                        if (selStartLine == selEndLine) {
                            /** When start and end are in the same line */
                            int start = (selStartColumn * 3);
                            // The span runs from the first digit of the start column to just past
                            // the second digit of the end column; columns 2 to 4 give characters 6
                            // up to 14.
                            int end = (selEndColumn * 3) + 2;
                            hexSpannable.setSpan(new BackgroundColorSpan(highlightColor), start,
                                    end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            hexSpannable.setSpan(new ForegroundColorSpan(textColor), start, end,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            if (selEndLine != position) {
                                /** When start line or middle line */
                                int start = (selStartLine == position) ? (selStartColumn * 3) : 0;
                                int end = ((bytesPerLine - 1) * 3) + 2;
                                hexSpannable.setSpan(new BackgroundColorSpan(highlightColor), start,
                                        end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                hexSpannable.setSpan(new ForegroundColorSpan(textColor), start, end,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (selEndLine == position) {
                                /** When end line */
                                int start = 0;
                                // The end line is coloured from its first column through the end
                                // column.
                                int end = (selEndColumn * 3) + 2;
                                hexSpannable.setSpan(new BackgroundColorSpan(highlightColor), start,
                                        end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                hexSpannable.setSpan(new ForegroundColorSpan(textColor), start, end,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        highlighted = true;
                    }

                    if (highlighted) {
                        holder.hexView.setText(hexSpannable);
                    } else {
                        holder.hexView.setText(hexSb.toString());
                    }

                    /** ascii text */
                    hexSb.delete(0, hexSb.length());
                    for (int i = 0; i < bytesRead; i++) {
                        // Java bytes are signed, so values above 0x7F are negative and fall under
                        // the 32 test; only 32 to 126 show as characters, so 0x41 shows "A" while
                        // 0xC3 and 0x0A show ".".
                        if (buffer[i] < 32 || buffer[i] > 126) {
                            hexSb.append(".");
                        } else {
                            hexSb.append((char) buffer[i]);
                        }
                    }
                    // One blank per missing byte keeps the character column the same width on a
                    // short last row.
                    for (int i = 0; i < bytesPerLine - bytesRead; i++) {
                        hexSb.append(" ");
                    }

                    /** apply span for selection */
                    if (highlighted) {
                        asciiSpannable = new SpannableString(hexSb.toString());
                        if (selStartLine == selEndLine) {
                            /** When start and end are in the same line */
                            int start = selStartColumn;
                            // Here each byte is one character, so column indexes are used
                            // directly, with the end one past the last selected column.
                            int end = selEndColumn + 1;
                            asciiSpannable.setSpan(new BackgroundColorSpan(asciiHighlightColor),
                                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            asciiSpannable.setSpan(new ForegroundColorSpan(asciiTextColor), start,
                                    end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            if (selEndLine != position) {
                                /** When start line or middle line */
                                int start = (selStartLine == position) ? selStartColumn : 0;
                                // bytesPerLine is the padded row length, so the span covers the
                                // rest of the line.
                                int end = bytesPerLine;
                                asciiSpannable.setSpan(new BackgroundColorSpan(asciiHighlightColor),
                                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                asciiSpannable.setSpan(new ForegroundColorSpan(asciiTextColor), start,
                                        end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (selEndLine == position) {
                                /** When end line */
                                int start = 0;
                                int end = selEndColumn + 1;
                                asciiSpannable.setSpan(new BackgroundColorSpan(asciiHighlightColor),
                                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                asciiSpannable.setSpan(new ForegroundColorSpan(asciiTextColor), start,
                                        end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        holder.asciiView.setText(asciiSpannable);
                    } else {
                        holder.asciiView.setText(hexSb.toString());
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            return line;
        }
    }

    /**
     * Caches the three TextViews of a row layout so recycled rows skip the lookups.
     */
    class ViewHolder {
        TextView addrView;
        TextView hexView;
        TextView asciiView;

        ViewHolder(View view) {
            addrView = (TextView) view.findViewById(R.id.addrTv);
            hexView = (TextView) view.findViewById(R.id.hexTv);
            asciiView = (TextView) view.findViewById(R.id.asciiTv);
        }
    }

    /***************************************************************************
     * Options Menu
     ***************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hexviewer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The editor replaces this screen and receives the same path under the "filepath" key.
        if (itemId == R.id.menu_edit) {
            // The notice is shown until the user accepts it with the checkbox ticked; that choice
            // is recorded both in AppSettings and in the "pref_checked_msg_hex_editor" preference.
            if (!AppSettings.getInstance().checkedHexEditorMsg) {
                // A final one-element array is passed to the dialog and read inside the anonymous
                // callback once the result arrives.
                final boolean[] noMoreSeeFlag = new boolean[1];
                DialogHelper2.showOptionsDialog(this,
                        getString(R.string.notice_caption),
                        getString(R.string.msg_it_is_beta_function),
                        getString(R.string.noMoreSee_cb),
                        noMoreSeeFlag,
                        true,
                        new ResultCallback2() {

                            public void handleResult(Boolean ret) {
                                // Only a true result opens the editor; null or false leaves the
                                // viewer open.
                                if (ret != null && ret) {
                                    if (noMoreSeeFlag[0]) {
                                        AppSettings.getInstance().checkedHexEditorMsg = true;
                                        AppPrefs.setBooleanPref(HexViewerActivity.this,
                                                "pref_checked_msg_hex_editor",
                                                true);
                                    }
                                    Intent i =
                                            new Intent(HexViewerActivity.this,
                                                    HexEditorActivity.class);
                                    i.putExtra("filepath", filePath);
                                    startActivity(i);
                                    finish();
                                }
                            }

                            @Override
                            public void run(Object result) {
                                handleResult((Boolean) result);
                            }

                        });
            } else {
                Intent i = new Intent(this, HexEditorActivity.class);
                i.putExtra("filepath", filePath);
                startActivity(i);
                finish();
            }
        } else if (itemId == R.id.menu_gotoline) {
            showGotoLineDialog();
        } else if (itemId == R.id.menu_search) {
            searchKeyArea.setVisibility(View.VISIBLE);
            inputEdit.requestFocus();
            // The keyboard is shown 200 ms after the focus request, and not at all if the activity
            // has begun finishing in the meantime.
            inputEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing())
                        return;
                    toggleSoftKeyboard(true);
                }
            }, 200);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /***************************************************************************
     * Event Handler
     ***************************************************************************/
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {}

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar ab = getSupportActionBar();
        if (ab == null)
            return;
        // Scrolling up hides the toolbar and scrolling down shows it again; other states change
        // nothing.
        if (scrollState == ScrollState.UP) {
            if (ab.isShowing()) {
                ab.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!ab.isShowing()) {
                ab.show();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleanup runs only when the activity is closing, so a plain pause keeps the file open.
        // The running search is stopped and the shared handle closed and nulled, after which
        // getCount yields 0.
        if (isFinishing()) {
            toggleSoftKeyboard(false);
            cancelSearchTask();
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
                file = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first stops a running search; a later press hides the search bar and clears the
        // highlight; only with the bar hidden does it leave the screen.
        if (searchKeyArea.isShown()) {
            // isSearching stays true from task creation until stopSearch or onPostExecute sets the
            // cancelled flag.
            if (searchTask != null && searchTask.isSearching()) {
                /** stop task */
                searchTask.stopSearch(false);
            } else {
                searchKeyArea.setVisibility(View.GONE);
                cancelSearchTask();
                /** color view reset */
                if (adapter != null) {
                    adapter.setSelectedRange(-1, -1);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Toggling the mode empties the input and installs HexInputFilter for hex mode or removes
        // all filters for text mode.
        if (hexSearchCheckBox == v) {
            if (hexSearchCheckBox.isChecked()) {
                /** Hex Mode search on */
                inputEdit.setText("");
                inputEdit.setFilters(new InputFilter[] {
                    hexInputFilter
                });
            } else {
                /** Hex Mode search off */
                inputEdit.setText("");
                inputEdit.setFilters(new InputFilter[] {});
            }
        } else if (navPrevButton == v) {
            // Navigation needs an existing task; cancelSearchTask sets it to null, so after back
            // closes the bar these buttons do nothing.
            if (searchTask != null) {
                searchTask.showPrevMatch();
            }
        } else if (navNextButton == v) {
            if (searchTask != null) {
                searchTask.showNextMatch();
            }
        } else if (searchButton == v) {
            /** search code */
            toggleSoftKeyboard(false);
            // The previous task is stopped before the keyword is checked, so even a rejected
            // keyword ends the old search.
            cancelSearchTask();
            boolean isChecked = hexSearchCheckBox.isChecked();
            /** check search keyword */
            boolean checkOk = true;
            String searchKeyword = inputEdit.getText().toString();
            // Both modes need at least two characters; hex mode also needs four after trimming.
            if (searchKeyword.length() < 2) {
                checkOk = false;
            }
            if (checkOk) {
                if (isChecked) {
                    /** Hex Mode search on */
                    checkOk = true;
                    // Hex keywords are trimmed, stripped of spaces and cut to an even length so
                    // they split into whole byte pairs: "41 42 4" becomes "41424" and then "4142",
                    // while "41 4" passes the four-character check but ends as "41".
                    searchKeyword = searchKeyword.trim();
                    if (searchKeyword.length() >= 4) {
                        searchKeyword = StringUtils.replaceAll(searchKeyword, " ", "");
                        if (searchKeyword.length() % 2 != 0) {
                            searchKeyword = searchKeyword.substring(0, searchKeyword.length() - 1);
                        }
                    } else {
                        checkOk = false;
                    }
                }
            }
            if (!checkOk) {
                ToastUtil.show(this, getString(R.string.search_msg_enter_over_twochar),
                        Toast.LENGTH_LONG);
                return;
            }

            File targetFile;
            try {
                targetFile = new File(filePath);
                // A new task gets the absolute path and the prepared keyword only if the file
                // exists; its mode comes from the checkbox.
                if (targetFile.exists()) {
                    searchTask = new SearchTask(hexSearchCheckBox.isChecked());
                    searchTask.startTask(new String[] {
                        targetFile.getAbsolutePath(), searchKeyword
                    });
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * The one current search; replaced on every search and set to null by cancelSearchTask.
     */
    private SearchTask searchTask;

    /**
     * Inclusive byte offsets of one match, as recorded by searchFile and passed to
     * setSelectedRange.
     */
    class ByteRange {
        public long start;
        public long end;

        public ByteRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * A null range clears the highlight; either way the list is redrawn so rows pick up the new
     * selection.
     */
    public void applyHighlight(ByteRange range) {
        if (adapter != null) {
            if (range != null) {
                adapter.setSelectedRange(range.start, range.end);
            } else {
                adapter.setSelectedRange(-1, -1);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs one keyword search over the file, keeps every match found and lets the user step
     * through them. The scan runs from doInBackground through doSearch; each match triggers
     * publishProgress, and progress updates reaching onProgressUpdate go to publishMatchUpdate,
     * which highlights the first match as soon as it exists. The cancelled flag is both the stop
     * request checked by the scan loop and the finished marker read by isSearching, and
     * onPostExecute sets it once the task ends.
     */
    private class SearchTask extends CommonTask {

        /**
         * Atomic so a stop request made from the activity's handlers is seen by the scanning loop.
         */
        private AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Vector is synchronized, so matches appended by the scan can be read by the navigation
         * methods while it runs; entries are ByteRange.
         */
        private Vector matches = new Vector();
        /**
         * Index of the highlighted match, -1 until the first one is shown.
         */
        private int currentMatch = -1;
        private boolean hexMode;

        public SearchTask(boolean hexMode) {
            this.hexMode = hexMode;
        }

        /**
         * Scans the memory-mapped file byte by byte and records every range that
         * matches the keyword (hex digits in hex mode, raw string bytes otherwise).
         */
        @SuppressWarnings("resource")
        private void searchFile(File file, String keyword) {
            // In hex mode every two digits become one byte, so "4142" gives 0x41 and 0x42;
            // otherwise the pattern is the keyword's bytes in the platform default charset.
            byte[] pattern;
            if (hexMode) {
                String hexKeyword = StringUtils.replaceAll(keyword, " ", "");
                pattern = new byte[hexKeyword.length() / 2];
                int i = 0;
                for (int j = 0; j < hexKeyword.length(); j += 2, i++) {
                    String temp = hexKeyword.substring(j, j + 2);
                    pattern[i] = Integer.valueOf(temp, 16).byteValue();
                }
            } else {
                pattern = keyword.getBytes();
            }

            long offset = 0;

            FileChannel fc = null;
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
                fc = fin.getChannel();
                MappedByteBuffer mbf = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                // matchI counts the pattern bytes matched so far, startOff is the file offset of
                // the candidate's first byte, and offset tracks the buffer position. For the
                // pattern "aab" in "aaab", offsets 0 and 1 match, offset 2 fails, the scan rewinds
                // to offset 1, and the range 1 to 3 is recorded.
                int matchI = 0;
                long startOff = 0;
                while (mbf.hasRemaining() && !cancelled.get()) {
                    byte b = mbf.get();
                    if (pattern[matchI] == b) {
                        if (matchI == 0)
                            startOff = offset;
                        // A complete match is stored as an inclusive range; matchI becomes -1 so
                        // the increment below leaves it at 0, and scanning continues after the
                        // match, so a match starting inside it is not reported.
                        if (matchI == pattern.length - 1) {
                            matches.add(new ByteRange(startOff, startOff + pattern.length - 1));
                            publishProgress(new Void[0]);
                            matchI = -1;
                        }
                        matchI++;
                    } else {
                        // On a mismatch, the candidate is dropped and the scan resumes at the byte
                        // after its start, so a match starting inside it is still found.
                        if (matchI > 0) {
                            mbf.position((int) startOff + 1);
                            // offset is set back to follow the rewound position; the increment at
                            // the end of the loop then makes it startOff+1.
                            offset = startOff;
                        }
                        matchI = 0;
                    }
                    offset++;
                }
                fc.close();
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException e) {}
                }
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e1) {}
                }
            }
        }

        /**
         * Passes the total, the one-based current index and the total again to the searchFound
         * format; with no match shown the index is 0.
         */
        private void updateResultText() {
            int total = matches.size();
            int current = currentMatch + 1;
            String msg = String.format(getString(R.string.searchFound), total, current, total);
            searchFound.setText(msg);
        }

        /**
         * Returns null in every case and leaves its results in matches. OutOfMemoryError is caught
         * as well, so a failed scan is logged and the task finishes with whatever matches were
         * stored.
         */
        protected Void doSearch(String... params) {
            if (cancelled.get())
                return null;

            String path = params[0];
            String keyword = params[1];
            File file = new File(path);
            if (!file.exists())
                return null;

            try {
                searchFile(file, keyword);
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            }
            if (cancelled.get())
                return null;

            return null;
        }

        /**
         * Out-of-range indexes, including -1, give null instead of throwing.
         */
        public ByteRange getMatch(int i) {
            if (i >= 0 && i < matches.size()) {
                return (ByteRange) matches.get(i);
            }
            return null;
        }

        public int getMatchCount() {
            return matches.size();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doSearch((String[]) params);
        }

        /**
         * False once stopSearch or onPostExecute has set the flag, so it also turns false after a
         * scan completes normally.
         */
        public boolean isSearching() {
            return !cancelled.get();
        }

        /**
         * Stepping needs at least two matches and wraps from the last to the first; with 3
         * matches, index 2 goes to 0.
         */
        public void showNextMatch() {
            if (getMatchCount() < 2)
                return;
            if (currentMatch + 1 >= getMatchCount()) {
                currentMatch = 0;
            } else {
                currentMatch++;
            }
            ByteRange range = getMatch(currentMatch);
            if (range != null) {
                applyHighlight(range);
            }
            updateResultText();
        }

        /**
         * Mirrors showNextMatch: index 0 wraps to the last match.
         */
        public void showPrevMatch() {
            if (getMatchCount() < 2)
                return;

            if (currentMatch - 1 < 0) {
                currentMatch = getMatchCount() - 1;
            } else {
                currentMatch--;
            }
            ByteRange range = getMatch(currentMatch);
            if (range != null) {
                applyHighlight(range);
            }
            updateResultText();
        }

        /**
         * Highlights the first match as soon as one exists, leaving later ones to the navigation
         * buttons, and refreshes the count text on every update; does nothing once the task is
         * stopped.
         */
        protected void publishMatchUpdate(Void... values) {
            if (cancelled.get())
                return;
            if (currentMatch == -1) {
                if (getMatchCount() > 0) {
                    currentMatch = 0;
                    ByteRange range = getMatch(currentMatch);
                    if (range != null) {
                        applyHighlight(range);
                    }
                }
            }
            updateResultText();
        }

        /**
         * Sets the stop flag at most once, which ends the scan loop before its next byte; with
         * wait true, cancel(false) is also called on the task. The progress bar is hidden on the
         * UI thread.
         */
        public void stopSearch(boolean wait) {
            if (!cancelled.get()) {
                cancelled.set(true);
                if (wait) {
                    this.cancel(false);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        /**
         * If not cancelled, makes the first match current when none is yet and shows the final
         * count; the progress bar is hidden and the flag set in all cases, so isSearching reports
         * false afterwards.
         */
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {
                if (currentMatch == -1) {
                    if (getMatchCount() > 0) {
                        currentMatch = 0;
                    }
                }
                updateResultText();
            }
            progressBar.setVisibility(View.GONE);
            cancelled.set(true);
        }

        /**
         * Resets the current match, shows the progress bar and clears any old highlight before the
         * scan starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            currentMatch = -1;
            progressBar.setVisibility(View.VISIBLE);

            /** removing previous highlight */
            applyHighlight(null);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            publishMatchUpdate((Void[]) values);
        }

    }

    /**
     * The task is stopped with wait true and dropped, so later navigation taps and back presses
     * find no task.
     */
    private void cancelSearchTask() {
        if (searchTask != null) {
            searchTask.stopSearch(true);
            searchTask = null;
        }
    }

    /**
     * Shows or hides the soft keyboard for the search input.
     */
    private void toggleSoftKeyboard(boolean bOn) {
        // Showing makes an implicit request for inputEdit; hiding uses inputEdit's window token.
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (bOn) {
            manager.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            manager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        }
    }

    /**
     * The dialog needs at least two rows. Line numbers are one-based, so entering 10 scrolls to
     * list position 9, 40 pixels below the top; empty, out-of-range or unparsable input is
     * ignored.
     */
    private void showGotoLineDialog() {
        if (adapter == null || adapter.getCount() <= 1)
            return;

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgView =
                inflater.inflate(R.layout.text_gotoline_dialog,
                        (ViewGroup) findViewById(R.id.layout_root));
        final EditText gotolineEdt = (EditText) dlgView.findViewById(R.id.gotoLine_edit);
        gotolineEdt.setKeyListener(CustomKeyListener.getInstance());
        // The prompt is filled with the valid range, 1 through the current row count.
        String msg = String.format(getString(R.string.gotoLine_msg), 1, adapter.getCount());
        TextView infoTv = (TextView) dlgView.findViewById(R.id.gotoLine_text);
        infoTv.setText(msg);


        new RoundCornerAlertBuilder(this)
                .setTitle(getString(R.string.gotoLine_title))
                .setView(dlgView)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String inputStr = gotolineEdt.getText().toString().trim();
                                if (inputStr.length() == 0)
                                    return;
                                try {
                                    int pos = Integer.parseInt(inputStr) - 1;
                                    if (pos < 0 || adapter == null || pos >= adapter.getCount())
                                        return;
                                    hexList.setSelectionFromTop(pos, 40);
                                } catch (NumberFormatException e) {
                                    LogUtil.e(e);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
    }
}
