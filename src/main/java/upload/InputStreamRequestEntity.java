/*
 * Streams a file as an HTTP request body for Apache Commons HttpClient, copying it through a
 * buffer the caller supplies. Each chunk is checked against a cancel flag, written to the output
 * stream, and reported to an optional ProgressListener along with the file length. A set flag ends
 * the copy early without an exception, so the body can be shorter than getContentLength()
 * promised.
 */
package upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.test.flashtest.util.LogUtil;

/**
 * A {@link RequestEntity} that streams the contents of a {@link File}.
 */
public class InputStreamRequestEntity implements RequestEntity {

    
    /** The file */
    private File file;
    private ProgressListener listener;
    /**
     * Held weakly, so a flag that has been garbage-collected reads as not cancelled and the upload
     * continues.
     */
    private WeakReference cancelFlag;

    /**
     * Every chunk is read into and written from this buffer, so one buffer must not serve two
     * transfers at the same time. A zero-length buffer makes read return 0, and nothing is sent.
     */
    private byte[] buffer;// reusable
    private InputStream stream;
    
    /**
     * Creates a new file request entity.
     * @param file The file whose contents are sent
     * @param buffer The buffer used to copy the data
     * @param cancelFlag Stops the transfer once set; held weakly
     */
    public InputStreamRequestEntity(File file, byte[] buffer, AtomicBoolean cancelFlag) {
        this.file = file;
        this.buffer = buffer;
        this.cancelFlag = new WeakReference(cancelFlag);
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }
    /* (non-Javadoc)
     * @see org.apache.commons.httpclient.methods.RequestEntity#getContentLength()
     */
    public long getContentLength() {
        return file.length();
    }
    
    /* (non-Javadoc)
     * @see org.apache.commons.httpclient.methods.RequestEntity#getContentType()
     */
    public String getContentType() {
        return null;
    }
    
    /* (non-Javadoc)
     * @see org.apache.commons.httpclient.methods.RequestEntity#isRepeatable()
     */
    public boolean isRepeatable() {
        // Each writeRequest opens a fresh FileInputStream, so the body can be sent again, for
        // example on a retry.
        return true;
    }

    /* (non-Javadoc)
     * @see org.apache.commons.httpclient.methods.RequestEntity#writeRequest(java.io.OutputStream)
     */
    public void writeRequest(OutputStream out) throws IOException {
        LogUtil.d("InputStreamRequestEntity", "writeRequest started: " + file.getName());
        System.currentTimeMillis();
        
        // Opened before the try, so a missing file throws FileNotFoundException without the
        // failure log and without the finally block.
        stream = new FileInputStream(file);
        int len = 0;
        long totalCnt = 0;
        long contentLength = file.length();
        
        try {
            while ((len = stream.read(buffer)) > 0) {
                WeakReference ref = cancelFlag;
                if (ref != null) {
                    AtomicBoolean cancelFlag = (AtomicBoolean)ref.get();
                    // The flag is checked after a chunk is read but before it is written, so on
                    // cancel that chunk is dropped and the loop exits normally.
                    if (cancelFlag != null && cancelFlag.get()) {
                        break;
                    }
                }
                
                totalCnt += len;
                out.write(buffer, 0, len);
                
                if (listener != null)
                    listener.onProgress(totalCnt, contentLength);
                
                // log once each time another 10 MB boundary is crossed
                if (totalCnt % (10 * 1024 * 1024) == 0 || totalCnt % (10 * 1024 * 1024) < len) {
                    // With 10 MB = 10485760 and len 8192, a totalCnt of 10489856 leaves a
                    // remainder of 4096, which is below len, so this chunk crossed the boundary.
                    LogUtil.d("InputStreamRequestEntity", "Progress: " + (totalCnt / 1024 / 1024) + "MB / " + (file.length() / 1024 / 1024) + "MB");
                }
            }
            
            LogUtil.d("InputStreamRequestEntity", "writeRequest completed: " + file.getName());
        } catch (IOException e) {
            LogUtil.e("InputStreamRequestEntity", "writeRequest failed: " + file.getName(), e);
            // Rethrown after logging so that HttpClient sees the failure; the finally block still
            // closes the stream.
            throw e;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    LogUtil.d("InputStreamRequestEntity", "InputStream closed");
                } catch (IOException e) {
                    LogUtil.e("InputStreamRequestEntity", "Failed to close InputStream", e);
                }
            }
        }
    }

    public interface ProgressListener {
        /**
         * Called after every written chunk, with the cumulative bytes and the file length, on the
         * thread running writeRequest.
         */
        void onProgress(long progressBytes, long totalBytes);
    }

}
