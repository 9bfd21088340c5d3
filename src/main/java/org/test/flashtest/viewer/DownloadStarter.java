/*
 * Hands downloads that start inside the web view to the system DownloadManager and tells the user
 * where the file will land. onDownloadStart builds one request that carries the page's cookies and
 * user agent, names the file with URLUtil.guessFileName and places it in the public Downloads
 * directory. It then enqueues the request, resolves a readable path for that destination on an io
 * thread, and toasts that path on the main thread. If building or enqueueing throws, the exception
 * is logged and its message, when present, is toasted.
 */
package org.test.flashtest.viewer;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import resolver.UriPathResolver;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Urix;

class DownloadStarter implements DownloadListener {
    /**
     * Supplies the DownloadManager system service, the toast's string resource and the application
     * context for toasts.
     */
    final LocalWebViewActivity activity;
    DownloadStarter(LocalWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));

        request.setMimeType(mimeType);
        //------------------------COOKIE!!------------------------
        String cookies = CookieManager.getInstance().getCookie(url);
        // Copies the cookies the web view holds for this URL, so a download behind a login is sent
        // with the same session as the page.
        request.addRequestHeader("cookie", cookies);
        //------------------------COOKIE!!------------------------
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Downloading file...");
        // The title and the saved file name come from the same guessFileName call, so the
        // notification shows the name the file is stored under.
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // setDestinationInExternalPublicDir throws IllegalStateException when the Downloads
        // directory cannot be created; the outer catch turns that into a toast.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);

        // This URI points at the expected destination only so it can be shown to the user; the
        // download has just been queued and need not have started.
        Uri uri = Urix.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), null);
        uri = Uri.withAppendedPath(uri, fileName);
        final Uri luri = uri;
        // Path resolution runs on Schedulers.io() and the toast is delivered on the main thread;
        // resolver errors are only logged.
        Observable.fromCallable(
                () -> {
                    return UriPathResolver.getPath(ImageViewerApp.getInstance(), luri);
                }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (last) -> {
                            String msg = last;
                            // No toast is shown when the resolver returns an empty or null path.
                            if (StringUtils.isNotNull(msg)) {
                                ToastUtil.show(activity.getApplicationContext(), String.format("%s\n%s", activity.getString(R.string.img_format_downloading_file), msg), Toast.LENGTH_SHORT);
                            }
                        },
                        (error) -> LogUtil.e(error)
                );
        } catch (Exception e) {
            LogUtil.e(e);
            String msg = e.getMessage();
            if (StringUtils.isNotNull(msg)) {
                ToastUtil.show(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            }
        }
    }
}
