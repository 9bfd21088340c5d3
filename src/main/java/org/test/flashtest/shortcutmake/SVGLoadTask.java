/*
 * Makes sure the SVG drawable directory holds at least 500 .svg files and hands that file list to
 * the callback. If the directory falls short, the task rebuilds it from the svg_drawable.7z asset
 * first. onPreExecute shows a wait dialog the user cannot dismiss. doInBackground checks the
 * directory; on a shortfall it deletes the SVG directory, checks free space, copies the asset out,
 * extracts it and counts again. onPostExecute dismisses the dialog and, only for a true result,
 * passes the files array filled on the background thread to the callback. The stopped flag, set by
 * stopTask or at the end of onPostExecute, is polled between the slow steps so that a stopped task
 * returns false early.
 */
package org.test.flashtest.shortcutmake;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import archive2.SevenZipArchive;

import java.io.File;
import java.io.FilenameFilter;

import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.serviceback.ServiceHelper2;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;

import prefs.StoragePaths;

public class SVGLoadTask extends CommonTask<Void, Void, Boolean> {
    private Context context;
    private ResultCallback2 callback;
    private ProgressDialog progressDialog;

    /**
     * Set by stopTask or once onPostExecute finishes; together with isCancelled it is the stop
     * signal that the background steps poll.
     */
    private boolean stopped = false;
    /**
     * Written by the latest directory listing in doInBackground and read in onPostExecute, so it
     * holds the .svg files from the most recent count, or null if listing failed.
     */
    private File[] files;

    public SVGLoadTask(Context context, ResultCallback2 callback) {
        this.context = context;
        this.callback = callback;
    }

    private boolean isStopRequested() {
        if (stopped)
            return true;
        if (isCancelled())
            return true;
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Starts true and is cleared when the directory is missing or holds fewer than 500 .svg
        // files; false here is what triggers the rebuild below.
        boolean result = true;
        File destDir = new File(StoragePaths.svgDrawableDir);
        //우선 해제가 되있는가 보고? 
        if (destDir.exists()) {
            files = destDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(".svg")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // A null array from a failed listing counts the same as too few files: 499 files
            // forces a rebuild, while 500 skips it.
            if (files == null || files.length < 500) {
                result = false;
            }
        } else {
            result = false;
        }
        if (isStopRequested())
            return false;
        if (!result) {
            String svgDirPath = StoragePaths.svgDir;
            File svgDir = new File(svgDirPath);
            if (svgDir.exists()) {
                // Clears any earlier content before the asset is copied and extracted again.
                FileMgr.delete_dir(svgDir);
            }
            //여유공간이 10MB 이하면 pass
            if (svgDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                // The 10 MB floor (1024 * 1024 * 10 = 10485760 bytes) is checked only when the SVG
                // directory lies under external storage; anywhere else no space check is made.
                if (Environment.getExternalStorageDirectory().getUsableSpace() < (1024l * 1024l * 10l)) {
                    return false;
                }
            }
            if (isStopRequested())
                return false;
            //asset디렉토리에 있는 svg_drawable.7z파일을 svg_drawable.7z이름으로 sdcard에 복사한다.
            if (FileUtil.saveFileFromAssetToSdcard(context, "svg_drawable.7z", svgDirPath)) {
                File svgAarchive = new File(svgDirPath, "svg_drawable.7z");
                try {
                    // A copy smaller than 170 KB (174080 bytes) is treated as a failed copy and is
                    // never opened.
                    if (svgAarchive.exists() && svgAarchive.length() >= 170 * 1024) {
                        try {
                            // While the service reports available, the task gives up without
                            // extracting; if the check itself throws, the error is logged and
                            // extraction goes ahead.
                            if (ServiceHelper2.isServiceAvailable()) {
                                return false;
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                        if (isStopRequested())
                            return false;
                        //7z파일을 압축해제한다.
                        SevenZipArchive svgArchive = new SevenZipArchive();
                        // Extracts next to the archive, that is into the SVG directory path.
                        svgArchive.destDir = svgAarchive.getParentFile().getAbsolutePath();
                        try {
                            if (svgArchive.setArchive(svgAarchive)) {
                                int extractResult = svgArchive.extract();
                                // Only an extract result of 0 counts as success; the directory is
                                // then listed again under the same 500-file rule.
                                if (extractResult == 0) {
                                    //파일을 다시 검사한다.
                                    result = true;
                                    if (destDir.exists()) {
                                        files = destDir.listFiles(new FilenameFilter() {
                                            public boolean accept(File dir, String filename) {
                                                if (filename.endsWith(".svg")) {
                                                    return true;
                                                } else {
                                                    return false;
                                                }
                                            }
                                        });
                                        if (files == null || files.length < 500) {
                                            result = false;
                                        }
                                    } else {
                                        result = false;
                                    }
                                } else {
                                    //압축해제에 실패
                                    result = false;
                                }
                            } else {
                                //7Zip열기에 실패
                                result = false;
                                LogUtil.d("Zipper", "7Zip 열기 실패");
                            }
                        } catch (Exception e) {
                            // Any exception from opening or extracting is logged and becomes a
                            // false result instead of ending the task.
                            LogUtil.e(e);
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } finally {
                    // Runs on every path after the copy, the early returns above included, so the
                    // copied archive is removed whatever the outcome.
                    if (svgAarchive.exists())
                        svgAarchive.delete();
                }
            } else {
                result = false;
            }

        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Errors from dismiss are logged so that the stop check and the callback still run.
        try {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // A task stopped before completion never calls back, even with a true result.
            if (isStopRequested())
                return;
            if (result) {
                callback.run(files);
            }
        } finally {
            // Marks the task finished so a later stopTask does nothing.
            stopped = true;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The user cannot dismiss this dialog, so it closes only through onPostExecute or
        // stopTask.
        progressDialog = ProgressDialogX.show(context, "", context.getString(R.string.msg_wait_a_moment));
        progressDialog.setMessage(context.getString(R.string.msg_wait_a_moment));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    /**
     * Only the first call acts: it dismisses the dialog and cancels without interrupting, leaving
     * doInBackground to notice at its next stop check.
     */
    public void stopTask() {
        if (!stopped) {
            stopped = true;
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            cancel(false);
        }
    }
}
