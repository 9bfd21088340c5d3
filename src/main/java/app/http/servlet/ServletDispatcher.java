/*
 * Routes each HTTP request handed to it onto a shared task scheduler, where a FileRequestTask
 * picks an action from the request path. Paths not starting with /plupload go to a
 * FileBrowserListener. A /plupload path named fileupload.do takes POSTed multipart uploads into a
 * shared directory, either whole or as numbered chunks. Every other /plupload path is served as a
 * file under the web root. Chunk totals per file name live in a static table shared by all tasks,
 * and later chunks are appended, so chunks of one file must arrive in order. Upload progress and
 * completion are posted as bus events.
 */
package app.http.servlet;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import http.HttpRequest;
import http.HttpResponse;
import http.ImageLoader;
import http.RequestParams;
import http.UrlPath;

import org.jalvovia.ui.HttpServerActivity;
import org.jalvovia.ui.HttpServerService;
import com.dalvero.myedit.util.charset.LocaleToCharsetMap;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MIMETypeMap;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

import prefs.StoragePaths;

import scheduler.TaskScheduler;

import server.RequestHandler;

import servlet.AppContextHolder;
import servlet.FileListServlet;
import servlet.FolderSearcherBase;
import servlet.LineChunkWriter;

public class ServletDispatcher implements RequestHandler {
    static Vector pendingTasks = new Vector();
    static TaskScheduler executor;
    protected static FolderSearcherBase[] servlets = new FolderSearcherBase[]{new FolderSearcherBase("FileListServlet", FileListServlet.class), new FolderSearcherBase("DownloadFileServlet", AppContextHolder.class), new FolderSearcherBase("FileUploadServlet", LineChunkWriter.class)};

    /**
     * The scheduler is static, so constructing another dispatcher replaces the scheduler used by
     * every instance.
     */
    public ServletDispatcher(TaskScheduler executor) {
        ServletDispatcher.executor = executor;
    }

    /**
     * Returns at once; the request is read and answered later on a scheduler thread, not on the
     * caller's thread.
     */
    @Override
    public void handle(HttpRequest request, HttpResponse response) {
        FileRequestTask rt = new FileRequestTask(request, response);
        executor.execute(rt);
    }

    /**
     * One task per request; it carries the per-request storage fallback state used by
     * openOutputStream.
     */
    public static class FileRequestTask implements Runnable {
        /**
         * Maps an upload's file name to the bytes written by its earlier chunks. It is static so
         * that successive chunk requests, each in its own task, see the same totals; Hashtable
         * methods are synchronized.
         */
        private static Hashtable uploadedSizes = new Hashtable();
        private String requestPath;
        /**
         * Once set, later opens in this task go through LollipopFileMgr instead of a plain
         * FileOutputStream.
         */
        private boolean useSaf = false;
        private boolean permissionPending = false;
        /**
         * Ensures the writability check and the permission screen happen at most once per task.
         */
        private boolean permissionChecked = false;
        private final HttpResponse response;
        private final HttpRequest request;

        public FileRequestTask(HttpRequest request2, HttpResponse response2) {
            response = response2;
            request = request2;
        }

        /**
         * Opens the file for writing and tries a plain FileOutputStream first. If that fails and
         * the parent lies in a secondary external SD folder, it falls back to the LollipopFileMgr
         * stream and keeps that route. It never returns null: when no stream is obtained it throws
         * IOException with the copy-failure message.
         */
        private OutputStream openOutputStream(Context context, File file, boolean append) throws IOException {
            OutputStream fos = null;
            if (useSaf) {
                try {
                    fos = LollipopFileMgr.getOutputStreamForFileCopy(context, file.getParentFile(), file.getName(), append);
                } catch (Exception e) {
                    LogUtil.e(e);
                    // A failed fallback open clears the flag, so the next call in this task tries
                    // a plain stream first.
                    useSaf = false;
                }
            } else {
                try {
                    fos = new FileOutputStream(file, append);
                } catch (Exception e2) {
                    if (LollipopFileMgr.isSecondExternalSDFolder(context, file.getParentFile().getAbsolutePath())) {
                        try {
                            // Only the first fallback checks writability. When the folder is not
                            // writable, it launches the permission screen and abandons this open
                            // by throwing, which the catch just below logs.
                            if (!permissionChecked) {
                                permissionChecked = true;
                                if (!LollipopFileUtils.isWritableNormalOrSaf(context, file.getParentFile())) {
                                    LollipopFileMgr.startLollipopFileAct(context, file);
                                    permissionPending = true;
                                    throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }
                            fos = LollipopFileMgr.getOutputStreamForFileCopy(context, file.getParentFile(), file.getName(), append);
                            useSaf = true;
                        } catch (Exception exception) {
                            LogUtil.e(exception);
                        }
                    }
                }
            }
            if (fos != null) {
                return fos;
            }
            throw new IOException(context.getString(R.string.msg_failed_to_copy));
        }

        /**
         * A missing or non-numeric parameter gives defVal; for example, an absent chunk parameter
         * yields 0.
         */
        private int getIntParam(HttpRequest request2, String name, int defVal) {
            try {
                return Integer.parseInt(request2.getParameter(name));
            } catch (Exception e) {
                LogUtil.e(e);
                return defVal;
            }
        }

        private long getLongParam(HttpRequest request2, String name, long defVal) {
            try {
                return Long.parseLong(request2.getParameter(name));
            } catch (Exception e) {
                LogUtil.e(e);
                return defVal;
            }
        }

        /**
         * Writes one chunk's part body to dstPath and returns the bytes written, or -1 on an
         * IOException. Progress adds alreadyUploadedSize to this chunk's bytes and divides by
         * filesize; for example, 2,000,000 earlier bytes plus 500,000 now over 5,000,000 gives 50.
         */
        private long receiveChunk(ImageLoader part, File dstPath, String filename, int currentChunk, long contentLength, int totalChunks, long filesize, long alreadyUploadedSize) {
            // Keeps only the text after the last separator. A name ending in a separator is left
            // whole, and new File(...).getName() below trims it further.
            String destFileName = filename;
            if (filename.lastIndexOf(File.separator) != -1) {
                int lastPosition = filename.lastIndexOf(File.separator) + 1;
                if (filename.length() > lastPosition) {
                    destFileName = filename.substring(lastPosition);
                }
            }
            LogUtil.d(HttpServerActivity.TAG, "file upload start> " + destFileName);
            File destFile = new File(dstPath, new File(destFileName).getName());
            InputStream is = null;
            OutputStream fos = null;
            long writedSize = 0;
            try {
                is = part.getInputStream();
                // Chunk 0 posts a 0% start event and truncates the file; later chunks append, so
                // the file grows in arrival order.
                if (currentChunk == 0) {
                    BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.StartFileCopyInHttpServer, new String[]{destFile.getAbsolutePath(), "0"}));
                    fos = openOutputStream(ImageViewerApp.instance, destFile, false);
                } else {
                    fos = openOutputStream(ImageViewerApp.instance, destFile, true);
                }
                byte[] readBuf = new byte[65536];
                int bufSize = 65536;
                // Each read is capped at contentLength when that is below 64 KiB, e.g. 1000 gives
                // reads of at most 1000 bytes. A contentLength of 0 makes read return 0, which
                // ends the loop at once.
                if (((long) 65536) > contentLength) {
                    bufSize = (int) contentLength;
                }
                long lastMsgTime = 0;
                while (true) {
                    int readed = is.read(readBuf, 0, bufSize);
                    // Stops at end of stream or once contentLength bytes have been written.
                    if (readed <= 0 || contentLength <= writedSize) {
                        break;
                    }
                    try {
                        // The 1 ms pause per buffer also checks whether the server is still
                        // running. Stopping the server ends the copy and keeps what was already
                        // written.
                        Thread.sleep(1);
                        if (!HttpServerService.isRunning()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        LogUtil.e((Throwable) e);
                    }
                    fos.write(readBuf, 0, readed);
                    fos.flush();
                    writedSize += (long) readed;
                    // Posts progress at most about every 200 ms, and also on any short read such
                    // as a final partial buffer.
                    if (System.currentTimeMillis() - lastMsgTime > 200 || readed < 65536) {
                        BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.StartFileCopyInHttpServer, new String[]{destFile.getAbsolutePath(), String.valueOf((int) ((((double) (writedSize + alreadyUploadedSize)) / ((double) filesize)) * 100.0d))}));
                        lastMsgTime = System.currentTimeMillis();
                    }
                    LogUtil.d(HttpServerActivity.TAG, "file uploading> " + writedSize + "byte");
                    // The read size stays fixed; the remaining length only ends the loop.
                    int remaining = Math.min(65536, (int) (contentLength - writedSize));
                    if (remaining <= 0) {
                        break;
                    }
                }
            } catch (IOException ie) {
                LogUtil.d(HttpServerActivity.TAG, "file upload error");
                LogUtil.e(ie);
                writedSize = -1;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e2) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e3) {
                    }
                }
                // The end event follows only the last chunk, e.g. chunk 4 when chunks is 5, and is
                // posted even if the write failed.
                if (currentChunk + 1 >= totalChunks) {
                    BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.EndFileCopyInHttpServer));
                }
            }
            LogUtil.d(HttpServerActivity.TAG, "file upload completed");
            return writedSize;
        }

        /**
         * Copies a whole, unchunked part to dstPath, replacing any existing file, and reports
         * progress against totalSize. It returns false on every path, whether or not the copy
         * succeeded.
         */
        private boolean receiveFile(ImageLoader part, File dstPath, long totalSize) {
            ImageLoader imageLoader = part;
            File file = dstPath;
            String destFileName = imageLoader.getFileName();
            if (destFileName.lastIndexOf(File.separator) != -1) {
                int lastPosition = destFileName.lastIndexOf(File.separator) + 1;
                if (destFileName.length() > lastPosition) {
                    destFileName = destFileName.substring(lastPosition);
                }
            }
            LogUtil.d(HttpServerActivity.TAG, "file upload start> " + destFileName);
            // new File(...).getName() strips any separators left in the name, so the target always
            // sits directly inside dstPath.
            File destFile = new File(file, new File(destFileName).getName());
            OutputStream fos = null;
            InputStream is = null;
            try {
                File tempfile = imageLoader.getTempFile();
                BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.StartFileCopyInHttpServer, new String[]{destFile.getAbsolutePath(), "0"}));
                is = imageLoader.getInputStream();
                fos = openOutputStream(ImageViewerApp.instance, destFile, false);
                byte[] readBuf = new byte[65536];
                long writedSize = 0;
                long lastMsgTime = 0;
                while (true) {
                    int readed = is.read(readBuf);
                    if (readed <= 0) {
                        break;
                    }
                    try {
                        // The same 1 ms pause and running check as in receiveChunk; a stopped
                        // server ends the copy early.
                        Thread.sleep(1);
                        if (!HttpServerService.isRunning()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        LogUtil.e((Throwable) e);
                    }
                    fos.write(readBuf, 0, readed);
                    fos.flush();
                    writedSize += (long) readed;
                    // Progress is only reported while the temporary part file exists.
                    if (tempfile != null && tempfile.exists()) {
                        int progressPercentage = 0;
                        // A totalSize of 0 or less keeps the percentage at 0 instead of dividing
                        // by it.
                        if (totalSize > 0) {
                            progressPercentage = (int) ((((double) writedSize) / ((double) totalSize)) * 100.0d);
                        }
                        if (System.currentTimeMillis() - lastMsgTime > 200 || readed < 65536) {
                            BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.StartFileCopyInHttpServer, new String[]{destFile.getAbsolutePath(), String.valueOf(progressPercentage)}));
                            lastMsgTime = System.currentTimeMillis();
                        }
                    }
                }
            } catch (IOException ie) {
                LogUtil.d(HttpServerActivity.TAG, "file upload error");
                LogUtil.e(ie);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e2) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e3) {
                    }
                }
                // The end event is posted even after an error or an early stop.
                BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.EndFileCopyInHttpServer));
            }
            LogUtil.d(HttpServerActivity.TAG, "file upload completed");
            return false;
        }

        /**
         * Streams a regular file as a 200 response with its MIME type, length and dates, or sends
         * a 404 page when the path is not a regular file. The buffer is 10240 bytes when the app
         * instance is missing or DeviceUtil reports available RAM of 50 or less; otherwise it is
         * 65535.
         */
        private void sendFile(HttpRequest request, HttpResponse response, File fileToSend) throws IOException {
            byte[] buffer;
            HttpRequest httpRequest = request;
            HttpResponse httpResponse = response;
            File file = fileToSend;
            if (ImageViewerApp.getInstance() == null || DeviceUtil.readAailableRam(ImageViewerApp.getInstance()) <= 50) {
                buffer = new byte[10240];
            } else {
                buffer = new byte[65535];
            }
            byte[] buffer2 = buffer;
            long now = System.currentTimeMillis();
            FileInputStream fis = null;
            // A directory, a missing path or the empty File produced for a rejected path all end
            // here.
            if (!file.isFile()) {
                sendStatus(httpResponse, 404, "Not Found", "<h1>File Not Found</h1>");
                return;
            }
            httpResponse.setCode(200);
            httpResponse.setDescription("OK");
            // The locale charset is looked up, but text is always sent as UTF-8.
            List locales = httpRequest.getLocales();
            String charset = locales.size() > 0 ? LocaleToCharsetMap.getCharsetForLocale((Locale) locales.get(0), "") : "UTF-8";
            TextUtils.isEmpty(charset);
            String contentType = getMimeType(file.getName());
            // Names whose type falls back to text/plain are sent inline as UTF-8 under the name
            // temp.txt; every other type keeps the file's own name.
            if (contentType.equals("text/plain")) {
                httpResponse.setContentType("text/plain; charset=" + "UTF-8");
                httpResponse.setValue("charset", "UTF-8");
                httpResponse.setHeader("Content-Disposition", "inline;filename=\"temp.txt\"");
            } else {
                httpResponse.setContentType(contentType);
                httpResponse.setHeader("Content-Disposition", "inline;filename=\"" + file.getName() + "\"");
            }
            httpResponse.setValue("Server", "Apache/1.3.27 (Unix) mod_perl/1.27");
            // The length comes from file.length() before reading, so the client expects exactly
            // that many bytes.
            httpResponse.setLong("Content-Length", file.length());
            httpResponse.setValue("Connection", "keep-alive");
            httpResponse.setDate("Date", now);
            httpResponse.setDate("Last-Modified", now);
            OutputStream os = response.getOutputStream();
            try {
                fis = new FileInputStream(file);
                int ch = fis.read(buffer2, 0, buffer2.length);
                while (ch != -1) {
                    try {
                        // A 5 ms pause per buffer throttles the transfer; an interrupt only skips
                        // that pause.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                    os.write(buffer2, 0, ch);
                    ch = fis.read(buffer2, 0, buffer2.length);
                }
                os.flush();
                response.close();
            } catch (FileNotFoundException e4) {
                // These catches write a raw status line and page straight to the output stream,
                // bypassing the response setters. Content-Length 23 matches each body; for
                // example, <h1>, 14 characters of text and </h1> total 23.
                os.write("HTTP/1.1 404 File Not Found\r\nContent-Type: text/html\r\nContent-Length: 23\r\n\r\n<h1>File Not Found</h1>".getBytes());
            } catch (Exception e6) {
                os.write("HTTP/1.1 406 Not Acceptable\r\nContent-Type: text/html\r\nContent-Length: 23\r\n\r\n<h1>Not Acceptable</h1>".getBytes());
            } finally {
                try {
                    os.close();
                } catch (Exception e8) {
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e9) {
                    }
                }
            }
        }

        /**
         * Splits on both / and \ and reports any segment that is exactly "..". For example,
         * /plupload/../x is caught, while /plupload/..x is not.
         */
        private static boolean hasParentSegment(String path) {
            for (String segment : path.split("[/\\\\]")) {
                if ("..".equals(segment)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sends a small HTML page, using the byte length from getBytes in the platform default
         * charset, then closes the stream; an empty text gives a 0-length body.
         */
        private void sendStatus(HttpResponse response, int code, String description, String text) throws IOException {
            byte[] body = text.getBytes();
            response.setCode(code);
            response.setDescription(description);
            response.setContentType("text/html");
            response.setLong("Content-Length", body.length);
            OutputStream os = response.getOutputStream();
            try {
                os.write(body);
                os.flush();
            } finally {
                os.close();
            }
        }

        /**
         * Looks up the lowercase text after the last dot. No dot, a trailing dot or an unknown
         * extension gives text/plain; for example, photo.JPG looks up jpg, while NOTES. gives
         * text/plain.
         */
        private String getMimeType(String fileName) {
            String mt = "";
            String fName = fileName.toLowerCase();
            int p = fName.lastIndexOf('.');
            if (p >= 0 && p < fName.length() - 1) {
                mt = MIMETypeMap.getMimeType(fName.substring(p + 1));
            }
            if (TextUtils.isEmpty(mt)) {
                return "text/plain";
            }
            return mt;
        }

        /**
         * Builds requestPath from the directory plus the name (an empty name when null), then
         * dispatches. Any exception is only logged, and no error response is sent from here.
         */
        @Override
        public void run() {
            try {
                HttpRequest httpRequest = this.request;
                UrlPath path = httpRequest.getPath();
                String dir = path.getDirectory();
                String nm = path.getName();
                if (nm == null) {
                    nm = "";
                }
                this.requestPath = dir + nm;
                // Any path outside /plupload is handed off entirely; only /plupload paths are
                // upload or web-root requests.
                if (!this.requestPath.startsWith("/plupload")) {
                    new FileBrowserListener().handle(this.request, this.response);
                } else if ("fileupload.do".equals(nm)) {
                    if ("POST".equalsIgnoreCase(this.request.getMethod())) {
                        String dstDir = this.request.getParameter("dir");
                        if (StringUtils.isNotNull(dstDir)) {
                            File dstPath = new File(dstDir);
                            // Uploads are accepted only into an existing directory that
                            // FileListServlet.isShared approves; otherwise the reply is 400.
                            if (dstPath.exists() && dstPath.isDirectory() && FileListServlet.isShared(dstPath)) {
                                int currentChunk = 0;
                                int totalChunks = 0;
                                long contentLength = 0;
                                long filesize = 0;
                                boolean hasChunk = false;
                                try {
                                    // Missing or malformed chunk, chunks or filesize parameters
                                    // default to 0, so a request without them takes the whole-file
                                    // path.
                                    currentChunk = getIntParam(this.request, "chunk", 0);
                                    contentLength = this.request.getContentLength();
                                    totalChunks = getIntParam(this.request, "chunks", 0);
                                    filesize = getLongParam(this.request, "filesize", 0);
                                    boolean chunked = false;
                                    // Only more than one chunk counts as chunked; chunks=1 is
                                    // written as a whole file.
                                    if (totalChunks > 1) {
                                        chunked = true;
                                    }
                                    hasChunk = chunked;
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                                RequestParams params = this.request.getParams();
                                List<ImageLoader> parts = params.getParts();
                                // The name field is used, or the filename field when name is
                                // empty. This value keys the uploadedSizes table and names the
                                // chunked target file.
                                String filename = (String) params.get("name");
                                if (TextUtils.isEmpty(filename)) {
                                    filename = (String) params.get("filename");
                                }
                                Iterator it = parts.iterator();
                                while (true) {
                                    if (it.hasNext()) {
                                        ImageLoader part = (ImageLoader) it.next();
                                        // A stopped server ends the task without sending any
                                        // response.
                                        if (!HttpServerService.isRunning()) {
                                            return;
                                        } else if (part.isFile()) {
                                            if (hasChunk) {
                                                // Chunk 0 clears any total left over from an earlier
                                                // upload with the same name.
                                                if (currentChunk == 0) {
                                                    uploadedSizes.remove(filename);
                                                }
                                                long alreadyUploadedSize = 0;
                                                if (uploadedSizes.containsKey(filename)) {
                                                    try {
                                                        alreadyUploadedSize = ((Long) uploadedSizes.get(filename)).longValue();
                                                    } catch (Exception e2) {
                                                        LogUtil.e(e2);
                                                    }
                                                }
                                                long writeSize = receiveChunk(part, dstPath, filename, currentChunk, contentLength, totalChunks, filesize, alreadyUploadedSize);
                                                // Only a positive write adds to the running total;
                                                // for example, 1,000,000 stored plus 250,000 written
                                                // becomes 1,250,000. A failed chunk (-1) or an empty
                                                // chunk (0) leaves the total unchanged.
                                                boolean result2 = writeSize > 0;
                                                if (result2) {
                                                    uploadedSizes.put(filename, alreadyUploadedSize + writeSize);
                                                }
                                                // The entry is dropped after the last chunk, e.g.
                                                // chunk 2 when chunks is 3, whether or not that
                                                // chunk was written.
                                                if (currentChunk + 1 >= totalChunks) {
                                                    uploadedSizes.remove(filename);
                                                }
                                            } else {
                                                // Without a filesize parameter, the request's
                                                // content length becomes the progress total.
                                                if (filesize == 0) {
                                                    filesize = this.request.getContentLength();
                                                }
                                                receiveFile(part, dstPath, filesize);
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                File fileToSend = new File("");
                                HttpRequest httpRequest3 = this.request;
                                // Replies 200 with an empty body once every part has been
                                // processed, whatever the individual write results were.
                                sendStatus(this.response, 200, "OK", "");
                            } else {
                                sendStatus(this.response, 400, "Bad Request", "<h1>Bad Request</h1>");
                            }
                        } else {
                            sendStatus(this.response, 400, "Bad Request", "<h1>Bad Request</h1>");
                        }
                    } else {
                        sendStatus(this.response, 405, "Method Not Allowed", "<h1>Method Not Allowed</h1>");
                    }
                } else {
                    // A path with a ".." segment becomes the empty File, which sendFile answers
                    // with 404; any other path resolves under StoragePaths.webRootDir.
                    File fileToSend2 = hasParentSegment(this.requestPath) ? new File("") : new File(StoragePaths.webRootDir, this.requestPath);
                    HttpRequest httpRequest4 = this.request;
                    sendFile(httpRequest4, this.response, fileToSend2);
                }
            } catch (Exception e3) {
                LogUtil.e(e3);
            }
        }
    }
}
