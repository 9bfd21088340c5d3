/*
 * Downloads one revision of a Dropbox file to a local path under a horizontal progress dialog,
 * then tells the callback whether the local copy is ready. doInBackground settles the expected
 * size and calls downloadFile, which streams bytes into the file and publishes the running byte
 * count. onPostExecute either reports true, or deletes the partial file and reports false. The
 * input and output streams are held in fields so cancelTask can close them from the dialog button.
 * Both sides touch them inside synchronized(this) and set them to null after closing, so the other
 * side skips them.
 */
package org.test.flashtest.browser.dropbox.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class OpenFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = OpenFileTask.class.getSimpleName();

    private final ProgressDialog progressDialog;
    private Activity activity;

    private ResultCallback2 callback;

    private boolean canceled;
    private String errorMessage;

    private DbxClientV2 client;

    private FileMetadata metadata;
    /**
     * Expected byte count, used as the progress denominator; a negative value from the caller is
     * replaced by the metadata size in doInBackground.
     */
    private Long size;
    private String localPath;
    private InputStream input;
    private FileOutputStream output;

    public OpenFileTask(Activity activity, DbxClientV2 client, FileMetadata metadata, String localPath, long size, ResultCallback2 callback) {
        this.activity = activity;
        this.client = client;
        this.metadata = metadata;
        this.localPath = localPath;
        this.size = size;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.reading_a_file));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!canceled) {
            canceled = true;
            cancel(false);
            progressDialog.dismiss();
        }

        // Closes the streams under the same lock that downloadFile's cleanup uses, so the two
        // never handle the same stream at once; the copy loop also stops on the canceled flag.
        synchronized (this) {
            if (input != null) {
                try {
                    input.close();
                    input = null;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            if (output != null) {
                try {
                    output.close();
                    output = null;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    private boolean downloadFile(FileMetadata file, String localPath) {
        boolean done = false;
        try {
            // Downloads the exact revision named in the metadata rather than whatever is newest at
            // that path.
            input = client.files().download(file.getPathLower(), file.getRev())
                    .getInputStream();

            File outFile = new File(localPath);
            output = new FileOutputStream(outFile);

            byte[] buf;
            // Uses a 10 KB buffer when DeviceUtil.readAailableRam reports more than 50, otherwise
            // 4 KB.
            if (DeviceUtil.readAailableRam(activity) > 50) {
                buf = new byte[1024 * 10];
            } else
                buf = new byte[1024 * 4];

            int n;
            long total = 0;
            // Stops at end of stream or once canceled; a read returning 0 also ends the loop.
            while ((n = input.read(buf)) > 0 && !canceled) {
                output.write(buf, 0, n);
                total += n;
                publishProgress(total);
            }

            synchronized (this) {
                output.close();
                output = null;
                input.close();
                input = null;
            }
            done = true;
        } catch (DbxException ex) {
            LogUtil.e(ex);
            errorMessage = ex.getMessage();
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        } finally {
            // Cleanup for the exception path: whatever is still open is closed and nulled under
            // the lock shared with cancelTask.
            synchronized (this) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    output = null;
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    input = null;
                }
            }
        }

        // Outside a cancel, an empty message is filled with the generic open-failure text.
        if (!canceled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_open);
        }
        return done;
    }

    private void showToast(final String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (size > 0) {
            // Cumulative bytes over size, rounded: 5120 of 20480 bytes gives (int)(25.0 + 0.5) =
            // 25.
            int per = (int) (100.0 * values[0] / size + 0.5);
            progressDialog.setProgress(per);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        // Also checks canceled, so a cancel during the final steps still takes the failure path.
        if (result && !canceled) {
            if (callback != null) {
                callback.run(true);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            // Removes any partly written file, so a failed or canceled download leaves nothing at
            // localPath.
            File file = new File(localPath);
            if (file.exists())
                file.delete();
            callback.run(false);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";
            if (canceled)
                return false;

            // A negative size means the caller did not know it, so the metadata size is used
            // instead.
            if (size < 0) {
                size = 0L;
                size = metadata.getSize();
            }

            // Progress carries a single value; onProgressUpdate divides by the size field instead
            // of a second argument.
            publishProgress(0L);
            if (!downloadFile(metadata, localPath))
                return false;
            // Brings the bar to 100% when the size is known.
            if (size > 0)
                publishProgress(size);

            if (canceled)
                return false;

            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LogUtil.e(e);
        }
        return false;
    }
}
