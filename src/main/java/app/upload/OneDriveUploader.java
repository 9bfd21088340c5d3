/*
 * Uploads a local file to OneDrive through Microsoft Graph and reports the outcome through a
 * ProgressCallback. upload first calls reset, then hands the work to client.executeAsync. On that
 * path the code creates an upload session that renames on a name clash, then PUTs the file to the
 * session URL in 320 KiB pieces through a new OkHttp call per piece. An empty file is instead sent
 * whole in one PUT. cancelUpload may run on another thread: it sets the shared flag and aborts the
 * call held in uploadCall, and the result handlers turn any ending into onCancelled while that
 * flag is set.
 */
package app.upload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.microsoft.graph.drives.item.items.item.createuploadsession.CreateUploadSessionPostRequestBody;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.kiota.RequestInformation;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.test.flashtest.util.LogUtil;

import com.microsoft.graph.serviceclient.GraphServiceClient;

import onedrive.GraphRequest;
import onedrive.OneDriveGraphClient;
import onedrive.ProgressCallback;

/**
 * Uploads files to OneDrive through an upload session, chunk by chunk, with cancellation support.
 */
public class OneDriveUploader {
    /**
     * Read before the session, before and after each chunk, and in both result handlers, so a
     * cancel at any point ends as onCancelled.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Holds only the chunk request now in flight, so cancelUpload can abort it; uploadChunk sets
     * it and its finally block clears it.
     */
    private Call uploadCall;
    private String uploadSessionUrl;


    /**
     * start and end are inclusive offsets, so the second chunk of a 700000-byte file goes as
     * "bytes 327680-655359/700000".
     */
    private void uploadChunk(String szUrl, byte[] chunkData, long start, long end, long totalSize) throws IOException {
        uploadCall = new OkHttpClient().newCall(
                new Request.Builder().url(szUrl)
                .put(RequestBody.create(chunkData, MediaType.parse("application/octet-stream")))
                .addHeader("Content-Range", "bytes " + start + "-" + end + "/" + totalSize)
                .addHeader("Content-Length", String.valueOf(chunkData.length)).build());

        Response response = null;
        try {
            response = uploadCall.execute();
            if (!response.isSuccessful()) {
                throw new IOException("Failed to upload chunk: " + response.code());
            }
        } catch (IOException e) {
            // Aborting the call makes execute throw, and the flag tells that apart from a real
            // failure; the status error thrown just above is caught here too.
            if (cancelled.get()) {
                LogUtil.d("OneDriveGraphClient", "Chunk upload cancelled");
                throw new IOException("Upload cancelled by user");
            }
            LogUtil.e("OneDriveGraphClient", "Chunk upload failed", e);
            throw e;
        } finally {
            // Closing the response releases its connection whether the chunk succeeded or not.
            if (response != null) {
                response.close();
            }
            uploadCall = null; // Clear reference
        }
    }

    /**
     * Cancels the current upload operation
     */
    public void cancelUpload() {
        // The flag is set before the abort, so the IOException from the aborted call already sees
        // it true in uploadChunk.
        cancelled.set(true);
        // A local copy, since uploadChunk's finally block may set the field to null between the
        // check and the cancel.
        Call call = uploadCall;
        if (call != null && !call.isCanceled()) {
            call.cancel();
            LogUtil.d("OneDriveGraphClient", "Upload HTTP call cancelled");
        }
    }

    /**
     * Resets the cancellation state
     */
    public void reset() {
        // Called at the start of every upload, so a cancelUpload made before upload does not stop
        // the new upload.
        cancelled.set(false);
        uploadCall = null;
        uploadSessionUrl = null;
    }

    /**
     * Uploads a file to OneDrive with progress tracking
     *
     * @param client     The OneDrive client to use
     * @param targetPath The parent path in OneDrive; the file name is appended to it
     * @param file       The local file to upload
     * @param callback   Callback for progress updates and result
     */
    public void upload(OneDriveGraphClient client, String targetPath, File file, ProgressCallback callback) {
        reset(); // Reset cancellation state
        client.executeAsync(new GraphRequest() {
            @Override
            public Void execute(GraphServiceClient holder) throws IOException {
                String fileName = file.getName();
                // File.length gives 0 for an empty file and also for one that does not exist, so
                // both take the branch below.
                long totalBytes = file.length();

                try {
                    if (cancelled.get()) {
                        LogUtil.d("OneDriveGraphClient", "Upload cancelled before starting");
                        return null;
                    }

                    Map<String, Object> pmk = new HashMap<>();
                    // With rename, a name clash makes a renamed new item rather than replacing the
                    // existing one.
                    pmk.put("@microsoft.graph.conflictBehavior", "rename");
                    DriveItemUploadableProperties ui = new DriveItemUploadableProperties();
                    ui.setAdditionalData(pmk);
                    CreateUploadSessionPostRequestBody body = new CreateUploadSessionPostRequestBody();
                    body.setItem(ui);
                    // The colons wrap the path so the item is addressed by path: targetPath "X"
                    // and file "a.txt" give "X:/a.txt:".
                    String tp = targetPath + ":/" + fileName + ":";

                    if (totalBytes == 0) {
                        // A session takes no empty range, so an empty file is put whole, with the
                        // same "rename" on a taken name.
                        RequestInformation put = holder.drives().byDriveId(client.getDriveId()).items()
                                .byDriveItemId(tp).content().toPutRequestInformation(new ByteArrayInputStream(new byte[0]));
                        // The generated request has no slot for this query, so the template gets
                        // one and the value is filled in to match the session's rename option.
                        put.urlTemplate += "{?%40microsoft%2Egraph%2EconflictBehavior}";
                        put.addQueryParameter("%40microsoft%2Egraph%2EconflictBehavior", "rename");
                        // The returned DriveItem is not used; success or failure reaches the
                        // callback through executeAsync.
                        holder.getRequestAdapter().send(put, null, DriveItem::createFromDiscriminatorValue);
                        return null;
                    }

                    // Create upload session
                    UploadSession uploadSession = holder.drives()
                            .byDriveId(client.getDriveId())
                            .items()
                            .byDriveItemId(tp)
                            .createUploadSession()
                            .post(body);

                    uploadSessionUrl = uploadSession.getUploadUrl();

                    if (cancelled.get()) {
                        LogUtil.d("OneDriveGraphClient", "Upload cancelled after session creation");
                        return null;
                    }

                    // Upload in chunks of 320 KiB
                    final int CHUNK_SIZE = 320 * 1024; // 320 KiB
                    // One buffer serves every read; each piece is copied out before it is sent.
                    byte[] buffer = new byte[CHUNK_SIZE];
                    long currentSize = 0;
                    int chunkNumber = 0;

                    FileInputStream input = null;
                    try {
                        input = new FileInputStream(file);
                        int bytesRead;

                        // A read may return fewer bytes than the buffer holds, but each range
                        // starts at the running total, so ranges stay contiguous up to totalBytes.
                        while ((bytesRead = input.read(buffer)) != -1) {
                            // Check if cancelled before each chunk upload
                            if (cancelled.get()) {
                                LogUtil.d("OneDriveGraphClient", "Upload cancelled during chunk upload");
                                break;
                            }

                            long startRange = currentSize;
                            long endRange = currentSize + bytesRead - 1;

                            // A copy sized to bytesRead, so the body and Content-Length match the
                            // range exactly, even for a short final read.
                            byte[] chunkData = new byte[bytesRead];
                            System.arraycopy(buffer, 0, chunkData, 0, bytesRead);

                            uploadChunk(
                                    uploadSessionUrl,
                                    chunkData,
                                    startRange,
                                    endRange,
                                    totalBytes
                            );

                            // The total advances only after the chunk succeeded, since uploadChunk
                            // throws otherwise.
                            currentSize += bytesRead;

                            // Check again after chunk upload
                            if (cancelled.get()) {
                                LogUtil.d("OneDriveGraphClient", "Upload cancelled after chunk " + chunkNumber);
                                break;
                            }

                            // Counted before the log, so "Uploaded chunk" numbers start at 1,
                            // while the cancel message above shows the 0-based count.
                            chunkNumber++;

                            // Report progress
                            int progressPercent = (int) ((currentSize * 100) / totalBytes);
                            callback.onProgress(currentSize, totalBytes, progressPercent);

                            LogUtil.d("OneDriveGraphClient",
                                    "Uploaded chunk " + chunkNumber + ": " +
                                            startRange + "-" + endRange);
                        }

                        if (!cancelled.get()) {
                            LogUtil.d("OneDriveGraphClient", "Upload completed successfully: " + fileName);
                        }
                    } finally {
                        // Errors while closing are only logged
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                LogUtil.e("OneDriveGraphClient", "Error closing input stream", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Rethrown so that executeAsync reports it through onError, where a cancel is
                    // still told apart.
                    LogUtil.e("OneDriveGraphClient", "Upload failed", e);
                    throw e;
                }
                return null;
            }

            // A cancelled loop breaks and returns normally, so it arrives here and is reported as
            // onCancelled, even when every byte was already sent.
            public void handleSuccess(Void result) {
                if (cancelled.get()) {
                    LogUtil.d("OneDriveGraphClient", "Upload was cancelled by user");
                    callback.onCancelled();
                } else {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onSuccess(Object result) {
                // execute returns null on every path, so the cast always passes.
                handleSuccess((Void) result);
            }

            @Override
            public void onError(Throwable error) {
                // Failures caused by aborting the call land here and are reported as cancels, not
                // errors.
                if (cancelled.get()) {
                    LogUtil.d("OneDriveGraphClient", "Upload was cancelled by user");
                    callback.onCancelled();
                } else {
                    callback.onError(error);
                }
            }
        });
    }
}
