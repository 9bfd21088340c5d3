/*
 * Shows an image file by first copying it through the root shell into the app's private "TempDir"
 * and then decoding that copy. onCreate checks the launching intent for a path and a positive
 * size, sets an 800x800 decode target and display options, and starts PictureLoadTask. The task
 * shows a horizontal progress dialog and streams "cat" output of the path into the temp file,
 * reporting bytes read against the expected size. It then runs "echo Ended" through the shell, and
 * on success the UI thread decodes the copy into the image view. The activity's cancelled flag is
 * set by the dialog's cancel button and read by the background step, which then deletes the
 * partial copy.
 */
package org.test.flashtest.browser.root.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import command.Command;
import command.RawCommand;

import settings.AppSettings;

import shell.RootShellManager;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.root.ui.image.TouchImageView2;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.Util;

import app.image.DisplayOptions;
import app.image.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class PictureViewerAct2 extends MyActivity implements View.OnClickListener {

    private ImageView imageView;
    private PictureLoadTask loadTask;
    private ImageView rotateImageView;
    private TextView zoomValueText;
    /**
     * Set once by cancelDownload and checked in doInBackground after the copy returns, so a cancel
     * skips the follow-up shell command and removes the temp file.
     */
    private boolean cancelled;

    private int pendingAngle = 0;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageSize targetSize;
    private DisplayOptions displayOptions;

    public boolean viewCreated = false;
    /**
     * Written by doInBackground and read by onPostExecute to build the file URI passed to the
     * image loader.
     */
    private File tempFile;

    @Override
    public void onClick(View v) {
        if (rotateImageView == v) {
            if (imageView instanceof TouchImageView2) {
                TouchImageView2 touchImageView = (TouchImageView2) imageView;
                // Turns the view a quarter turn clockwise and wraps at a full turn, e.g. 270 + 90
                // = 360, and 360 % 360 = 0.
                touchImageView.setAngle((touchImageView.getAngle() + 90) % 360);
            }
        }
    }

    public void onZoomChanged(float zoom, int zoomPer) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the no-title feature must be applied before super.onCreate and
        // setContentView, or Android ignores them or throws.
        if(AppSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Layout or lookup failures are only logged, so the intent checks below still run and can
        // close the activity.
        try {
            viewCreated = true;
            setContentView(R.layout.root_picture_viewer);
            imageView = (ImageView) this.findViewById(R.id.imageView);
            rotateImageView = (ImageView) this.findViewById(R.id.rotateIv);
            zoomValueText = (TextView) this.findViewById(R.id.zoomValueTv);
            rotateImageView.setOnClickListener(this);
        } catch (Throwable e) {
            LogUtil.e(e);
        }

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Both extras are required; a missing path or size closes the viewer before any copy
        // starts.
        if(!intent.hasExtra("intent_file_path") || !intent.hasExtra("intent_file_Size")) {
            finish();
            return;
        }

        String path = intent.getStringExtra("intent_file_path");
        long size = intent.getLongExtra("intent_file_Size", 0);
        // A size of zero or less closes the viewer, which also keeps the progress divisor in
        // onProgressUpdate positive.
        if(size <= 0) {
            finish();
            return;
        }

        // Decoding is bounded to about 800x800, an empty URI or a failed load shows a transparent
        // drawable, and EXIF orientation is honoured.
        targetSize = new ImageSize(800, 800);
        displayOptions =
            new DisplayOptions.ImageOptionsBuilder()
                .showImageForEmptyUri(R.drawable.circle_menu_transparent)
                .showImageOnFail(R.drawable.circle_menu_transparent)
                .cacheInMemory()
                .considerExifParams(true)
                .build();

        loadTask = new PictureLoadTask(path, size);
        loadTask.startTask(new Void[]{null});

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the task stopped so a late onPostExecute does not touch the views of a destroyed
        // activity.
        if(loadTask != null) {
        	loadTask.stopTask();
        }
    }

    class PictureLoadTask extends CommonTask<Void, Long, Boolean> {

        private ProgressDialog progressDialog;
        private String path;
        private long fileSize;
        private boolean stopped;
        /**
         * Kept so cancelDownload can terminate the running shell command from the UI thread.
         */
        private RawCommand request;
        /**
         * Each shell request takes the next id, so the copy runs as 0 and the "echo Ended" step as
         * 1.
         */
        private int requestCounter;

        public PictureLoadTask(String path, long fileSize) {
            super();
            this.path = path;
            this.fileSize = fileSize;
            stopped = false;
            requestCounter = 0;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(isFinishing()) {
                return false;
            }
            boolean result = false;
            // The copy keeps the source's last path segment, e.g. "/data/x/a.jpg" gives "a.jpg"; a
            // path with no slash gives -1 + 1 = 0 and keeps the whole string.
            int index = path.lastIndexOf('/');
            String baseName = path.substring(index + 1);
            File tempDir = getDir("TempDir", Context.MODE_PRIVATE);
            tempFile = new File(tempDir, baseName);
            // Copy the file through the root shell into the private temp dir
            String[] cmds = {"cat " + Command.escape(path)};
            result = downloadToFile(cmds, tempFile.getAbsolutePath());
            // The follow-up command runs only after a complete, uncancelled copy; any other
            // outcome deletes the partial temp file.
            if(result && !cancelled) {
                cmds = new String[1];
                cmds[0] = "echo Ended";
                StringBuilder msg = new StringBuilder();
                result = RootShellManager.getInstance().exec(requestCounter++, cmds, msg, 0);
            } else {
                if(tempFile.exists()) {
                    tempFile.delete();
                }
            }
            LogUtil.d("PictureViewerAct2", "result="+result);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

    		// The dialog is dismissed before the early return, so it closes even when the result
    		// is discarded.
    		progressDialog.dismiss();

    		if(stopped || isCancelled() || isFinishing()) return;
    		
    		if(result) {
                // Marking the task stopped here makes a later stopTask from onDestroy a no-op.
                stopped = true;
                Uri imageUri = Uri.fromFile(tempFile);
                // Loads the copy synchronously on this thread, scaled toward targetSize with the
                // options built in onCreate.
                Bitmap bm = imageLoader.loadImageSync(imageUri.toString(), targetSize, displayOptions);
                imageView.setImageBitmap(bm);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(isFinishing()) {
                return;
            }
            progressDialog = ProgressDialogX.createProgressDialog(PictureViewerAct2.this);
            progressDialog.setMessage(PictureViewerAct2.this.getString(R.string.reading_a_file));
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // With setCancelable(false) below, this button is the only way to close the dialog
            // during the copy.
            progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelDownload();
                }
            });
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        private void cancelDownload() {
            // The guard makes repeated taps harmless. The shell command is terminated first so the
            // blocked execute in downloadToFile can return, and cancelled is then set so
            // doInBackground deletes the partial file.
            if(!cancelled) {
                if(request != null) {
                    request.terminate(2);
                }
                stopTask();
                cancelled = true;
                progressDialog.dismiss();
            }
        }

        public void stopTask() {
            if(!stopped) {
                cancel(false);
                stopped = true;
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Rounds bytes read over expected size to a whole percent, e.g. 512 of 2048 gives 25.0
            // + 0.5, truncated to 25.
            int progress = (int)((double)values[0] *100f/(double)values[1] + 0.5);
            progressDialog.setProgress(progress);
        }

        private boolean downloadToFile(String[] cmds, String dstPath) {
            boolean result = false;
            FileOutputStream fos = null;
            // Any earlier copy with the same name is removed so the new output starts from an
            // empty file.
            File tempFile = new File(dstPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            try {
                fos = new FileOutputStream(tempFile);
                final BufferedOutputStream bos = new BufferedOutputStream(fos);
                final DataOutputStream out = new DataOutputStream(bos);
                // A one-element array lets the anonymous callback report a write error to this
                // method, because captured locals must be effectively final.
                final boolean[] writeFailed = {false};

                request = new RawCommand(requestCounter++, fileSize, cmds) {
                    @Override
                    public void appendOutput(byte[] data, int offset, int length, boolean eof) {
                        // Chunks that arrive after the command has finished or been terminated, or
                        // after the task is stopped, are dropped without being written.
                        if(finished || terminated || stopped){
                            return;
                        }
                        try {
                            out.write(data, offset, length);
                            publishProgress(bytesRead, fileSize);
                        } catch (IOException e) {
                            writeFailed[0] = true;
                            LogUtil.e(e);
                        }
                        // Each chunk is still passed to the base implementation after it has been
                        // written to the file.
                        super.appendOutput(data, offset, length, eof);
                    }

                    @Override
                    public void onTimeout() {
                        LogUtil.d("PictureViewerAct2", "onTimeout");
                    }
                };

                // Success needs both a successful shell run and no write error in any chunk.
                result = RootShellManager.getInstance().execute(request) && !writeFailed[0];
                if (!result) {
                    LogUtil.d("PictureViewerAct2", "Fail (" + cmds + ")");
                } else {
                    result = true;
                }
                // Pushes buffered bytes down to the file stream before the finally block closes
                // it.
                out.flush();
            } catch (Exception e) {
                result = false;
                LogUtil.e(e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
            return result;
        }
    }

}
