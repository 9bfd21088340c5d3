/*
 * Opens a tapped file with the viewer that matches its numeric type code, and falls back to
 * showing the file in the browser screen. open checks that the host is alive and then asks
 * dispatchOpen for a handler. A false result sends the file to openInBrowser. Code files can take
 * an asynchronous detour: an encoding check runs first, and its callback starts the code viewer.
 * Only one encoding task is kept in the shared encodingTask field, so starting a new check stops
 * the previous one.
 */
package browserui;

import settings.AppSettings;
import model.FileItem;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.filelist2.BaseFileListFragment;

import java.io.File;

import callback.FileSortOrder;
import dialog.ResultCallback2;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class FileOpener extends ActivityHolder {

    private EncodingCheckerTask encodingTask;

    public FileOpener(BaseFileListFragment activity, RecyclerView mRecycler) {
        super(activity, mRecycler);
    }

    /**
     * Returns true when it started some viewer and false when the caller should open the file in
     * the browser. Single codes are tested before their group. For example, 32 and 33 sit in group
     * 32 but have their own branches, and 96 and 97 are tested before the rest of group 96.
     */
    private boolean dispatchOpen(int kind, final File file, final View v, final FileSortOrder sortOption) {
        BaseActivity ctx = getHostActivity();

        if (kind == 32) {
            Util.startSwfViewer(ctx, file, true);
            return true;
        }

        // the upper bits of the file type select its group
        int t = kind & 0xf0;

        // For example, code 0x13 (19) masks to 16 and opens in the image viewer with the list's
        // sort order, so the viewer can step through neighbouring files.
        if (t == 16) {
            Util.startImgViewer(ctx, file, sortOption, true, v);
            return true;
        }

        if (t == 48) {
            Util.startAudio(ctx, file, true);
            return true;
        }

        if (t == 64) {
            Util.startVideo(ctx, file, true);
            return true;
        }

        // Group 80 and code 128 have no viewer here. Returning false makes open call openInBrowser
        // for them.
        if (t == 80 || kind == 128) {
            return false;
        }

        if (kind == 96 || kind == 97) {
            Util.startTxtViewer(ctx, file, true);
            return true;
        }

        // Other codes in group 96 go to the external text viewer, which also receives the exact
        // code.
        if (t == 96) {
            Util.startExternalTxtViewer(ctx, file, kind, true);
            return true;
        }

        if (kind == 33) {
            Util.startPdfViewer(ctx, file, true);
            return true;
        }

        if (kind == 35) {
            try {
                // Bit 1 of MotionEvent flags is FLAG_WINDOW_IS_OBSCURED, which means another
                // window was drawn over this one during the tap. In that case the install is
                // skipped and only a toast is shown. Any exception is logged and the install goes
                // ahead.
                if (ctx != null && ctx.getLastTouchEvent() != null) {
                    if ((ctx.getLastTouchEvent().getFlags() & 1) != 0) {
                        ToastUtil.show(ctx, R.string.msg_clicking_install_not_work_when_using_screenfilter, Toast.LENGTH_LONG);
                        return true;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            Util.startApk(ctx, file, false);
            return true;
        }

        if (kind == 36) {
            Util.startHtmlViewer(ctx, file, false);
            return true;
        }

        String exit;
        // Builds the name of a sibling by replacing the last extension with ".002", so "data.001"
        // is checked against "data.002". When both exist as regular files, it returns false so the
        // browser opens. A name with no dot or only a leading dot gives an empty name, so the
        // sibling is the parent directory, isFile fails, and the relative viewer opens.
        if (kind == 113) {
            String fileName = file.getName();
            int idx = fileName.lastIndexOf('.');
            if (idx > 0) {
                String tid = fileName.substring(0, idx);
                tid = tid + ".002";
                fileName = tid;
            } else {
                fileName = "";
            }
            File shadowfile = new File(file.getParentFile(), fileName);
            if (!(file.exists() && file.isFile() && shadowfile.exists() && shadowfile.isFile())) {
                Util.startRelativeViewer(ctx, file, false);
                return true;
            }
            return false;
        }

        // text and code viewer
        exit = FileUtil.getExtension(file);
        // When the code viewer is enabled and the extension is supported, this returns true at
        // once even though no viewer has started yet. The viewer opens later from the callback in
        // checkEncoding.
        if (AppSettings.getInstance().useCodeViewer && Util.isSupportedCodeFile(exit.toString())) {
            cancelEncodingCheck();
            checkEncoding(file);
            return true;
        } else {
            Util.startRelativeViewer(ctx, file, false);
            return true;
        }
    }

    /**
     * The browser opens at the file's folder, or at the file itself when it is a directory. The
     * file name is passed so that entry can be pointed out. Nothing happens if the file no longer
     * exists or the host has gone.
     */
    private void openInBrowser(File file) {
        if (getHostActivity() != null) {
            if (file.exists()) {
                String startPath;
                if (file.isDirectory()) {
                    startPath = file.getAbsolutePath();
                } else {
                    startPath = file.getParent();
                }
                Intent intent = new Intent();
                intent.setClass(getHostActivity(), ScrollMain.class);
                intent.putExtra("startpath", startPath);
                intent.putExtra("browserroot", startPath);
                intent.putExtra("lauchfile", file.getName());
                getHostActivity().startActivity(intent);
            }
        }
    }

    private void cancelEncodingCheck() {
        if (encodingTask != null) {
            encodingTask.stopTask();
            encodingTask = null;
        }
    }

    public void open(int kind, File file, View v, FileSortOrder sortOption) {
        if (!isHostAlive()) {
            return;
        }
        boolean isOk = dispatchOpen(kind, file, v, sortOption);
        if (!isOk) {
            openInBrowser(file);
        }
    }

    /**
     * The callback checks isHostAlive again because the fragment can die while the check is
     * running. A null or empty encoding result opens nothing.
     */
    void checkEncoding(final File file) {
        if (encodingTask != null) {
            encodingTask.stopTask();
        }
        if (!isHostAlive()) {
            return;
        }
        encodingTask = new EncodingCheckerTask(getHostActivity(), file, new ResultCallback2() {
            @Override
            public void run(Object result) {
                onResult((String) result);
            }

            public void onResult(String enc) {
                if (StringUtils.isNotNull(enc)) {
                    if (isHostAlive()) {
                        Util.startCodeViewer(getHostActivity(), file, enc, true);
                    }
                }
            }
        });
        encodingTask.startCheck();
    }

    /**
     * Opens an extracted copy using the type code of the list item that was clicked. parentDir is
     * not used.
     */
    public void openChild(File parentDir, FileItem clickItem, File unzippedFile, View v, FileSortOrder sortOption) {
        if (!isHostAlive()) {
            return;
        }
        open(clickItem.mediaType, unzippedFile, v, sortOption);
    }

}
