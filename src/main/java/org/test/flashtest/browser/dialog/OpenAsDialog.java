/*
 * Shows a rounded dialog that lists the extensions a file can be opened as, and reports the tapped
 * row's position through the select callback. create() fills the public fields and then shows the
 * dialog. onCreate builds the list from those fields and starts detectFileType, which reads up to
 * 1024 header bytes on the app task queue and matches them in FileSignatureDetector. Back on the
 * main handler, it either marks a guessed row in ExtensionListAdapter or hides the extension info
 * area. A change-extension button offers to rename the file to the detected extension, then sends
 * Boolean.TRUE to the rename callback. The shared mUserCancelled flag is set once on select,
 * cancel or dismiss, and every background or posted step checks it before touching fields that
 * cancelAndReset clears.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import model.FileItem;

import app.dialog.DialogHelper2;

import dialog.ResultCallback2;

public class OpenAsDialog extends RoundCornerDialog {

    /**
     * Row labels, one list row per entry; read once in onCreate, so it must be non-null by then.
     */
    public String[] extensions;
    public FileItem fileItem;
    public String title;
    /**
     * Passed to the adapter as its starting selected index; a guess from setGuess replaces it.
     */
    public int initialSelection = -1;

    private Activity activity;
    private ListView listView;
    private RelativeLayout titleBar;
    private ImageView logoView;
    private ResultCallback2 selectCallback;
    private ResultCallback2 renameCallback;
    private ExtensionListAdapter adapter;
    /**
     * Written on the worker thread in detectFileType and read later by the change-extension button
     * and the posted runnables.
     */
    private Signature detectedSignature;
    private View fileExtInfoLayout;
    private ProgressBar loadingProgress;
    private Button fileExtChangeBtn;
    /**
     * One-way flag that is never set back to false; it is also handed to FileSignatureDetector so
     * a scan can stop between signatures.
     */
    private AtomicBoolean mUserCancelled = new AtomicBoolean(false);

    public OpenAsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Only the first call has any effect, so the dismiss listener that follows a cancel or an item
     * click finds the flag set and does nothing. The flag is set before the fields are nulled, so
     * pending work that checks it first returns instead of reading cleared fields.
     */
    private void cancelAndReset() {
        if (mUserCancelled.get() == false) {
            mUserCancelled.set(true);
            this.title = null;
            this.extensions = null;
            this.selectCallback = null;
            this.renameCallback = null;
            this.fileItem = null;
        }
    }

    /**
     * Opens a text-entry dialog prefilled with fileName; the hint names the characters a new name
     * may not contain. An invalid name is ignored without a message, and a clash with a different
     * existing file only shows a toast.
     */
    private void showRenameDialog(final File srcFile, final String fileName, final Runnable runnable) {
        final String title = activity.getString(R.string.title_rename);
        final String msg = activity.getString(R.string.msg_enter_new_name);
        final String hint = String.format(activity.getString(R.string.msg_warning_new_name), "/:*?<>|");
        DialogHelper2.showPasswordDialog(activity, title, msg, fileName, hint, new ResultCallback2() {

            public void onNameEntered(String newfileName) {
                try {
                    // The dialog may have closed while the rename prompt was open, in which case
                    // the entered name is dropped.
                    if (mUserCancelled.get() == true) return;
                    if (Util.isValidFileName(newfileName)) {
                        File dstFile = new File(srcFile.getParentFile(), newfileName);
                        // A destination that exists but is the same file as the source is not
                        // treated as a clash, so it falls through to the rename.
                        if (dstFile.exists() && FileUtil.isEqualsFile(srcFile, dstFile) == false) {
                            String existFilenameErrMsg = String.format(activity.getString(R.string.msg_exist_filename), newfileName);
                            ToastUtil.show(activity, existFilenameErrMsg, Toast.LENGTH_SHORT);
                        } else {
                            FileMgr.rename(activity, srcFile, newfileName, true);
                            // Runs only after a rename, not for an invalid name or a clash.
                            if (runnable != null) runnable.run();
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            @Override
            public void run(Object result) {
                onNameEntered((String) result);
            }

        });
    }

    /**
     * The fields must be assigned before show(), because show() triggers onCreate, which reads
     * extensions, initialSelection and fileItem.
     */
    public static OpenAsDialog create(Activity activity, String title, String[] extensions,
                    FileItem fileItem, int initialSelection, ResultCallback2 selectCallback, ResultCallback2 renameCallback) {
        OpenAsDialog dialog = new OpenAsDialog(activity);
        dialog.selectCallback = selectCallback;
        dialog.renameCallback = renameCallback;
        dialog.title = title;
        dialog.extensions = extensions;
        dialog.fileItem = fileItem;
        dialog.initialSelection = initialSelection;
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.open_as_alertdialog);

        listView = (ListView) findViewById(R.id.listview);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        logoView = (ImageView) findViewById(R.id.logo);
        titleBar.setVisibility(View.GONE);

        fileExtInfoLayout = findViewById(R.id.fileExtInfoLayout);
        loadingProgress = (ProgressBar) findViewById(R.id.loadingPb);

        fileExtChangeBtn = (Button) findViewById(R.id.changeFileExtBtn);
        fileExtChangeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing until detection has produced a signature with an extension, so a
                // tap during or after a failed detection is ignored.
                if (detectedSignature != null && StringUtils.isNotNull(detectedSignature.extension)) {
                    String guessFilename = fileItem.file.getName();
                    // Swaps the last extension for the detected one; with "movie.bin" and "mp4",
                    // pos is 5 and the result is "movie.mp4". "clip" has no dot and becomes
                    // "clip.mp4", and ".hidden" is cut at pos 0 to become ".mp4".
                    int pos = guessFilename.lastIndexOf('.');
                    if (pos >= 0 && pos < guessFilename.length()) {
                        guessFilename = guessFilename.substring(0, pos);
                    }
                    guessFilename += "." + detectedSignature.extension;
                    showRenameDialog(fileItem.file, guessFilename, new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The flag check keeps a late rename from calling a callback that
                                // cancelAndReset has already cleared.
                                if (mUserCancelled.get() == true) return;
                                if (renameCallback != null) renameCallback.run(Boolean.TRUE);
                                dismiss();
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    });
                }
            }

        });

        // The adapter keeps its own reference to the array, so rows still render after
        // cancelAndReset nulls the extensions field.
        adapter = new ExtensionListAdapter(extensions, initialSelection);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // The position is autoboxed to an Integer; a throwing callback is only logged,
                    // so the reset and dismiss below still run.
                    selectCallback.run(position);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                // Resets before dismissing, so the flag is already set when the dismiss listener
                // calls cancelAndReset again.
                cancelAndReset();
                dismiss();
            }
        });

        // Back cancels the dialog and runs the cancel listener, while touches outside the dialog
        // are ignored.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelAndReset();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelAndReset();
            }
        });

        // Called last because its posted results touch adapter, loadingProgress and
        // fileExtInfoLayout, all of which are bound above.
        detectFileType();
    }

    private void detectFileType() {
        // The media category is held in the 0xf0 bits; the file header is only checked for files outside these categories
        int mediaType = FileUtil.getMediaTypeOfFile(fileItem.file) & 0xf0;
        // For example, a media type of 0x13 masks to 0x10, which is 16, so the info area is hidden
        // and the file is never read.
        if (mediaType == 16 || mediaType == 48 || mediaType == 64) {
            fileExtInfoLayout.setVisibility(View.GONE);
            return;
        }
        // The header read runs off the UI thread; every view change afterward is posted back
        // through mainHandler.
        ImageViewerApp.getTaskQueue().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mUserCancelled.get() == true) return;
                    if (fileItem != null) {
                        FileSignatureDetector fileSignatureDetector = new FileSignatureDetector(mUserCancelled);
                        // detect closes this stream whether or not it finds a match.
                        InputStream is = new FileInputStream(fileItem.file);
                        detectedSignature = fileSignatureDetector.detect(is);
                        if (mUserCancelled.get() == true) return;
                        if (detectedSignature != null && StringUtils.isNotNull(detectedSignature.extension)) {
                            // Builds a file name ending in the detected extension so
                            // getMediaTypeFromExtension can classify the guess the same way it
                            // classifies names.
                            final String filename = "dummy." + detectedSignature.extension;
                            final int mediaType = FileUtil.getMediaTypeFromExtension(detectedSignature.extension, filename);
                            boolean isMediaType = (mediaType & 0xf0) == 16
                                || (mediaType & 0xf0) == 48
                                || (mediaType & 0xf0) == 64;
                            // Only a detected extension in one of the three categories produces a
                            // guess; no match, or any other category, falls through to hiding the
                            // info area below.
                            if (mUserCancelled.get() == false && isMediaType) {
                                ImageViewerApp.instance.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // fileItem is re-checked because a dismiss between the
                                            // post and this run clears it.
                                            if (mUserCancelled.get() == true || fileItem == null) return;
                                            // Maps category 16 to row 1, 48 to row 2 and 64 to row
                                            // 3, so the chosen row depends on where those choices
                                            // sit in the extensions array.
                                            if ((mediaType & 0xf0) == 16) {
                                                adapter.setGuess(1, detectedSignature.extension);
                                            } else if ((mediaType & 0xf0) == 48) {
                                                adapter.setGuess(2, detectedSignature.extension);
                                            } else if ((mediaType & 0xf0) == 64) {
                                                adapter.setGuess(3, detectedSignature.extension);
                                            }
                                            // Only the progress bar is hidden here, so the info
                                            // area and its change button stay visible for the
                                            // guess.
                                            loadingProgress.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            LogUtil.e(e);
                                        }
                                    }
                                });
                                // Returning skips the post below that would hide the whole info
                                // area.
                                return;
                            }
                        }
                        ImageViewerApp.instance.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mUserCancelled.get() == true) return;
                                    fileExtInfoLayout.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failure such as a file that cannot be opened is only logged, and nothing
                    // is posted, so the info area and progress bar stay as they were.
                    LogUtil.e(e);
                }
            }
        });
    }

    /**
     * Holds one header pattern: the extension it suggests, the pattern as a hex string, and the
     * byte offset where the pattern starts in the file.
     */
    public static class Signature implements Comparator {

        public String extension;
        String hexSignature;
        int offset;

        public Signature(String extension, String hexSignature, int offset) {
            this.extension = extension;
            this.hexSignature = hexSignature;
            this.offset = offset;
        }

        /**
         * Orders by extension, then by hex text; ("jpg","FFD8FFE0") sorts before
         * ("jpg","FFD8FFE1") because the extensions tie and the hex strings differ only in their
         * last character.
         */
        public int compareSignatures(Signature o1, Signature o2) {
            int extensionCompare = o1.extension.compareTo(o2.extension);
            if (extensionCompare == 0) {
                return o1.hexSignature.compareTo(o2.hexSignature);
            } else {
                return extensionCompare;
            }
        }


        @Override
        public int compare(Object lhs, Object rhs) {
            // Arguments that are not Signature instances throw ClassCastException.
            return compareSignatures((Signature) lhs, (Signature) rhs);
        }
    }

    public static class FileSignatureDetector {

        /**
         * detect scans this table in declared order and returns the first hit, so when several
         * entries fit the same header, the earlier one wins. Offsets index into the single buffer
         * that detect reads.
         */
        final Signature[] signatures = new Signature[] {
            new Signature("ai", "25504446", 0),
            new Signature("gif", "474946383761", 0),
            new Signature("gif", "474946383961", 0),
            new Signature("jpg", "FFD8FFE0", 0),
            new Signature("jpg", "FFD8FFE8", 0),
            new Signature("jpg", "FFD8FFE1", 0),
            new Signature("jpg", "494600", 0),
            new Signature("png", "89504E470D0A1A0A", 0),
            new Signature("bmp", "424d", 0),
            new Signature("avi", "52494646", 0),
            new Signature("avi", "415649204C495354", 0),
            new Signature("mov", "0000001466747970", 0),
            new Signature("mov", "6D6F6F76", 0),
            new Signature("mov", "71742020", 4),
            new Signature("mov", "66726565", 4),
            new Signature("mov", "6D646174", 4),
            new Signature("mov", "77696465", 4),
            new Signature("mov", "706E6F74", 4),
            new Signature("mov", "736B6970", 4),
            new Signature("mov", "6674797071742020", 4),
            new Signature("mov", "6D6F6F76", 4),
            new Signature("mp4", "000000146674797069736F6D", 0),
            new Signature("mp4", "0000001866747970", 0),
            new Signature("mp4", "33677035", 0),
            new Signature("mp4", "0000001C667479704D534E56012900464D534E566D703432", 0),
            new Signature("mp4", "6674797033677035", 4),
            new Signature("mp4", "667479704D534E56", 4),
            new Signature("mp4", "6674797069736F6D", 4),
            new Signature("m4a", "667479704D344120", 4),
            new Signature("m4a", "667479706D703432", 4),
            new Signature("flv", "464C5601", 0),
            new Signature("mkv", "1A45DFA393428288", 0),
            new Signature("mkv", "1A45DFA3A3428681", 0),
            new Signature("mp3", "FFFB", 0),
            new Signature("mp3", "494433", 0),
            new Signature("asf", "3026B2758E66CF11A6D900AA0062CE6C", 0),
            new Signature("asf", "3026B275", 0),
            new Signature("ogg", "4F676753", 0),
            new Signature("flac", "664C6143", 0),
            new Signature("3gp", "667479703367", 4),

            new Signature("psd", "4F676753", 0),
            new Signature("psd", "38425053", 0),
            new Signature("docx", "504B030414000600", 0),
            new Signature("doc", "D0CF11E0A1B11AE1", 0),
            new Signature("doc", "7FFE340A", 0),
            new Signature("doc", "1234567890FF", 0),
            new Signature("doc", "31BE000000AB0000", 0),
            new Signature("hwp", "D0CF11E0A1B11AE1", 0),
            new Signature("jar", "4A4152435300", 0),
            new Signature("jar", "504B030414000800", 0),
            new Signature("zip", "504B0304", 0),
            new Signature("zip", "504B0506", 0),
            new Signature("zip", "504B0708", 0),
            new Signature("zip", "504B4C495445", 30),
            new Signature("zip", "504B537058", 526),
            new Signature("zip", "57696E5A6970", 29),
            new Signature("zip", "57696E5A6970", 152),
            new Signature("zip", "1F8B08", 0),
            new Signature("rar", "526172211A0700", 0),
            new Signature("rar", "526172211A070100", 0),
            new Signature("7z", "377ABCAF271C", 0),
            new Signature("tar.gz", "1F8B", 0),
            new Signature("alz", "414C5A01", 0),
            new Signature("iso", "4344303031", 0),
            new Signature("exe", "4D5A", 0)
        };

        private AtomicBoolean cancelFlag;

        public FileSignatureDetector(AtomicBoolean cancelFlag) {
            this.cancelFlag = cancelFlag;
        }

        /**
         * Turns each pair of hex digits into one byte, high digit first; "1F8B" becomes {0x1F,
         * 0x8B}. Character.digit accepts upper and lower case, and the string is expected to have
         * an even length.
         */
        public byte[] hexToBytes(String hex) {
            int len = hex.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) (
                                  (Character.digit(hex.charAt(i), 16) << 4)
                                  + Character.digit(hex.charAt(i+1), 16));
            }
            return data;
        }

        // Returns the first signature matching the stream's header; the stream is always closed
        public Signature detect(InputStream is) {
            Signature matchedSignature = null;
            try {
                // One read() may return fewer than 1024 bytes. An empty stream returns -1, so no
                // signature passes the length check and the result is null.
                final byte[] bytes = new byte[1024];
                int read = is.read(bytes);
                bytesToHex(bytes);
                for (int j = 0; j < signatures.length; j++) {
                    // Checked before each signature, so a cancel during the scan makes detect
                    // return null.
                    if(cancelFlag.get()) {
                        return null;
                    }
                    byte[] sigBytes = hexToBytes(signatures[j].hexSignature);
                    // Requires the read to cover offset plus the pattern length, so the comparison
                    // stays inside the bytes actually read; an 8-byte pattern at offset 4 needs at
                    // least 12 bytes.
                    if (sigBytes != null && read >= (sigBytes.length + signatures[j].offset)) {
                        for (int jj = 0; jj < sigBytes.length; jj++) {
                            // Stops at the first differing byte; a match is recorded only when the
                            // last pattern byte also compares equal.
                            if (sigBytes[jj] != bytes[signatures[j].offset + jj]) break;
                            if (jj == sigBytes.length - 1) {
                                matchedSignature = signatures[j];
                            }
                        }
                    }
                    if (matchedSignature != null) break;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
            // Null means no match, a cancel, or a read error.
            return matchedSignature;
        }

        /**
         * Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with a leading
         * zero; the byte 0x0A gives 266, then "10a", then "0a". The output is lowercase.
         */
        public String bytesToHex(byte[] in) {
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < in.length; i++) {
                builder.append(Integer.toHexString((in[i] & 0xFF) + 0x100).substring(1));
            }
            return builder.toString();
        }
    }

    class ExtensionListAdapter extends BaseAdapter {

        private CharSequence[] items;
        private int selectedIndex;
        private String guessedExtension;

        public ExtensionListAdapter(String[] items, int selectedIndex) {
            this.items = items;
            this.selectedIndex = selectedIndex;
        }

        /**
         * Moves the highlighted row and stores the guess, then redraws the list so getView formats
         * that row from the guess message.
         */
        public void setGuess(int selectedIndex, String guessedExtension) {
            this.selectedIndex = selectedIndex;
            this.guessedExtension = guessedExtension;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            if (position < items.length) {
                return items[position];
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout row = null;
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                row = (RelativeLayout) inflater.inflate(R.layout.context_menu_item, parent, false);
            } else {
                row = (RelativeLayout) convertView;
            }

            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            TextView textView = (TextView) row.findViewById(R.id.label);
            ImageView rightIconView = (ImageView) row.findViewById(com.dalvero.myedit.R.id.right_icon);

            // Rows carry no icon, and the icon is cleared because a recycled row could still show
            // an old one.
            icon.setImageDrawable(null);

            rightIconView.setVisibility(View.GONE);

            String itemText = (String) getItem(position);
            if (itemText == null) itemText = "";

            // Only the highlighted row, once an extension is guessed, is formatted from the guess
            // message as HTML, with the item text and guessed extension.
            if (selectedIndex == position && guessedExtension != null) {
                textView.setText(Html.fromHtml(String.format(activity.getString(R.string.msg_i_guess_file_ext), itemText, guessedExtension)));
            } else {
                textView.setText(itemText);
            }

            return row;
        }

    }

}
