package app.comic.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.viewer.comic.SelectionHelper;

import app.dialog.DialogHelper2;
import dialog.ResultCallback2;
import settings.AppSettings;
import zipreader.ArchiveReader;

/**
 * Page source for zip files: the pages are the image entries (names in the unzip charset the user
 * chose, '\' read as '/'), each written to the comic cache folder when first shown. A password
 * zip asks for its password once, on the viewer's screen, while open waits for the answer.
 */
public class ZipSource extends ComicArchive {
    private final Activity activity;
    private ArchiveReader reader;
    private String password = "";
    private volatile boolean cancelled;
    private SelectionHelper pages = new SelectionHelper();
    private HashMap<String, FileHeader> entryMap = new HashMap<String, FileHeader>();
    private HashMap<String, File> cached = new HashMap<String, File>();

    public ZipSource(Activity activity, int zoomLevel) {
        this.activity = activity;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public void open(File file) {
        pages.clear();
        entryMap.clear();
        cached.clear();
        cancelled = false;
        try {
            reader = new ArchiveReader(file);
            String charset = AppSettings.getInstance().unzipCharset;
            if (!TextUtils.isEmpty(charset)) {
                reader.setFileNameCharset(charset);
            }
            if (reader.isEncrypted() && TextUtils.isEmpty(password)) {
                askPassword();
                if (TextUtils.isEmpty(password)) {
                    return;
                }
            }
            reader.setPassword(password);
            ArrayList<File> files = new ArrayList<File>();
            for (FileHeader h : reader.getFileHeaders()) {
                if (cancelled) {
                    return;
                }
                String name = h.getFileName().replace('\\', '/');
                if (!h.isDirectory() && (FileUtil.getMediaTypeOfFileName(name) & 0xf0) == 16) {
                    files.add(new File(name));
                    entryMap.put(name, h);
                }
            }
            if (sortOrder != null) {
                sortOrder.sort(files);
            }
            for (File f : files) {
                pages.add(f.getPath());
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /** Shows the password prompt on the UI thread and waits until it is answered. */
    private void askPassword() throws InterruptedException {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Object lock = new Object();
        final boolean[] answered = {false};
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper2.showPasswordPromptDialog(activity, activity.getString(R.string.title_inputpassword),
                        activity.getString(R.string.msg_inputpassword), "", "", true, new ResultCallback2() {
                            @Override
                            public void run(Object result) {
                                synchronized (lock) {
                                    password = result == null ? "" : (String) result;
                                    answered[0] = true;
                                    lock.notifyAll();
                                }
                            }
                        });
            }
        });
        synchronized (lock) {
            while (!answered[0] && !cancelled) {
                lock.wait(500);
            }
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public String getPath(int position) {
        if (position < 0 || position >= pages.size()) return null;
        return pages.get(position);
    }

    @Override
    public int indexOf(String path) {
        return pages.indexOfPath(path);
    }

    @Override
    public boolean isCached(int position) {
        File f = cached.get(getPath(position));
        return f != null && f.isFile();
    }

    @Override
    public synchronized Bitmap loadBitmap(Context context, String path, app.image.DisplayOptions options,
                                          com.nostra13.universalimageloader.core.assist.ImageSize maxSize) {
        FileHeader header = entryMap.get(path);
        if (header == null) {
            return null;
        }
        File out = cached.get(path);
        if (out == null || !out.isFile()) {
            out = getCacheFile("Temp_" + System.currentTimeMillis() + "_" + pages.indexOfPath(path));
            byte[] buf = new byte[16 * 1024];
            try (ZipInputStream in = reader.getInputStream(header, buf); OutputStream os = new FileOutputStream(out)) {
                for (int n; (n = in.read(buf)) > 0 && !cancelled;) {
                    os.write(buf, 0, n);
                }
            } catch (Exception e) {
                LogUtil.e(e);
                out.delete();
                return null;
            }
            if (cancelled) {
                out.delete();
                return null;
            }
            cached.put(path, out);
        }
        return app.image.ImageLoader.getInstance().loadImageSync(Uri.fromFile(out).toString(), maxSize, options);
    }

    @Override
    public void clear() {
        pages.clear();
        entryMap.clear();
        cached.clear();
        if (reader != null) {
            reader.close();
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
