/*
 * Copies a database file, opened through a StreamSource from the path of the launching intent's
 * data URI, into StoragePaths.ROOT_EXPLORER_DIR and opens DBViewer on the copy. onCreate only
 * starts DbFileCopyTask. Its onPreExecute shows a spinner, doInBackground copies the file and
 * starts the viewer, and onPostExecute dismisses the spinner and finishes this activity whatever
 * the outcome. The task's stopped flag is checked between steps and before each chunk is written,
 * and the back key is ignored while the spinner is shown.
 */
package org.test.flashtest.browser.root.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import dk.andsen.asqlitemanager.DBViewer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import stream.StreamSource;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;

import prefs.StoragePaths;

@Deprecated
public class SqliteViewerAct extends MyActivity {

    private final String logTag = "SqliteViewerAct";
    private Vector pending = new Vector();
    /**
     * Opened by openStream and closed and cleared by closeStream, so one source is shared by both
     * calls in copyDatabase.
     */
    private StreamSource streamSource;
    /**
     * Set by openOutputFile and checked by doInBackground before the viewer is started on it.
     */
    private File outputFile;
    private Uri dataUri;
    private DbFileCopyTask copyTask;

    private ProgressDialog progressDialog = null;

    /**
     * Clearing the field lets showProgress create a new dialog and lets the back key work again.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns true only when it created and showed a new dialog, and false when one is already
     * shown.
     */
    private boolean showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialogX.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(SqliteViewerAct.this.getString(R.string.reading_a_file));
            progressDialog.setCancelable(false);
            progressDialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed while the copy is running, so the copy can only end on its
        // own or through onDestroy.
        if(progressDialog != null) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        copyTask = new DbFileCopyTask();
        copyTask.startTask(new Void[]{null});

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(copyTask != null) {
            copyTask.stopTask();
        }
    }

    class DbFileCopyTask extends CommonTask<Void, Void, Void> {

        private boolean stopped = false;

        public DbFileCopyTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        /**
         * cancel(true) may interrupt the background thread; the stopped flag also breaks the copy
         * loop at its next chunk.
         */
        public void stopTask() {
            if(!stopped) {
                stopped = true;
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(stopped) {
                return null;
            }
            try {
                // The viewer is started only after a complete copy whose output file exists, with
                // the copy's path as "db" and the source path as caption.
                if(copyDatabase()) {
                    if(outputFile != null && outputFile.exists()) {
                        Intent intent = new Intent(SqliteViewerAct.this, DBViewer.class);
                        intent.putExtra("db", outputFile.getPath());
                        intent.putExtra("file_caption", dataUri.getPath());
                        startActivity(intent);
                    }
                }
            } catch(Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dismissProgress();
            
            // The activity finishes in every case, so after a successful copy only the viewer
            // remains.
            SqliteViewerAct.this.finish();
            if(stopped || isCancelled()) {
            	return;
            }
            
        }

        /**
         * The shared stream source is closed on every call, whatever the argument; the second call
         * in copyDatabase finds it already cleared.
         */
        public void closeStream(Closeable closeable) {
            if (streamSource != null) {
                streamSource.close();
                streamSource = null;
            }
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        public InputStream openStream(Uri uri) {
            if (uri == null)
                return null;

            try {
                final String srcPath = uri.getPath();
                streamSource = new StreamSource(srcPath);
                streamSource.start();
                InputStream is = streamSource.openStream();
                // When the source yields no stream it is closed here and null is returned, so
                // copyDatabase stops before creating an output file.
                if(is == null) {
                    streamSource.close();
                }
                return is;
            } catch (Throwable e) {
                LogUtil.e(logTag, uri.toString(), e);
            }
            return null;
        }

        public OutputStream openOutputFile(Uri uri, StringBuilder pathBuff) {
            if (uri == null)
                return null;

            try {
                final String path = uri.getPath();
                File srcFile = new File(path);
                // The destination directory is created when missing, and the copy keeps the source
                // file's name.
                File dstPath = new File(StoragePaths.ROOT_EXPLORER_DIR);
                if (!dstPath.exists()) {
                    dstPath.mkdirs();
                }
                outputFile = new File(dstPath, srcFile.getName());
                pathBuff.append(outputFile.getPath());
                return new FileOutputStream(outputFile);
            } catch (Throwable e) {
                LogUtil.e(logTag, uri.toString(), e);
            }
            return null;
        }

        private boolean copyDatabase() throws IOException {
            boolean result = false;

            Intent intent = SqliteViewerAct.this.getIntent();
            if (intent != null) {
                dataUri = intent.getData();
                if (dataUri == null || stopped) {
                    return result;
                }

                InputStream is = openStream(dataUri);
                if (is == null) {
                    return result;
                }

                StringBuilder pathBuff = new StringBuilder();
                OutputStream os = openOutputFile(dataUri, pathBuff);
                // A stop that arrives after both streams are open still closes both before
                // returning false.
                if (os == null || stopped) {
                    closeStream(os);
                    closeStream(is);
                    return result;
                }

                // Copies in 1 KB chunks and checks the stop flag before each write, so a stop
                // leaves a partial file behind.
                byte buffer[] = new byte[1024];
                int len;
                try {
                    while ((len = is.read(buffer)) != -1) {
                        if (stopped)
                            break;
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                    os.close();
                } finally {
                    closeStream(os);
                    closeStream(is);
                }
                // The result is recomputed after the loop, so a stop during the copy returns false
                // and no viewer is opened.
                result = !stopped;
            }
            return result;
        }
    }
}
