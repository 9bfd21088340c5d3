/*
 * Hosts the tabbed main screen. onCreate reads optional launch extras from the incoming intent,
 * passes the non-empty ones to the file-browser tab, and registers three tab intents with their
 * tag strings under keys 10, 11 and 12 in the maps inherited from ScrollableTabActivity. When
 * started for GET_CONTENT or RINGTONE_PICKER, the browser tab is told so through a boolean extra,
 * and returnFileResult hands a chosen file back to the caller as a provider URI and closes the
 * screen. The application-wide updateRunning flag is raised in onCreate and lowered in onDestroy.
 */
package org.test.flashtest;

import settings.AppSettings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.provider.FileManagerProvider;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import app.image.ImageLoader;

public class ScrollMain extends ScrollableTabActivity {

    private String startPath;
    private String browserRoot;
    private String launchFile;
    private String fileToFocus;
    private boolean isGetContentMode = false;//GET_CONTENT 모드 확인용

    public void returnFileResult(File file) {
        Intent retIntent = new Intent(Intent.ACTION_VIEW);
        // Appends the encoded file path to the provider's base URI, keeping "/" separators, so a
        // space in a name becomes %20 while the slashes stay intact.
        retIntent.setData(Uri.parse(FileManagerProvider.baseUri + Uri.encode(file.getPath(), "/")));
        setResult(RESULT_OK, retIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that it applies to the views created
        // there; theme values 2 and 3 select the white no-action-bar style.
        int themeMode = AppSettings.getInstance().appTheme;
        if (themeMode == 2 || themeMode == 3) {
            setTheme(R.style.AppCompat_NoActionBar_White);
        }
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            try {
                // Each extra is copied only when present, so absent keys leave the fields null;
                // the "lauchfile" key matches the one ShortcutActivity writes.
                if (intent.hasExtra("startpath")) {
                    startPath = intent.getStringExtra("startpath");
                }
                if (intent.hasExtra("browserroot")) {
                    browserRoot = intent.getStringExtra("browserroot");
                }
                if (intent.hasExtra("lauchfile")) {
                    launchFile = intent.getStringExtra("lauchfile");
                }
                if (intent.hasExtra("file_to_focus")) {
                    fileToFocus = intent.getStringExtra("file_to_focus");
                }
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("android.intent.action.GET_CONTENT") ||
                            intent.getAction().equals("android.intent.action.RINGTONE_PICKER")
                    ) {
                        isGetContentMode = true;
                    }
                }
            } catch (Exception e) {
                // A failure while reading extras is logged and shown as a toast if it has a
                // message; startup continues with whatever was read.
                LogUtil.e(e);
                if (e.getMessage() != null) {
                    ToastUtil.show(ScrollMain.this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        }

        // 탭 1 — 파일 탐색기
        Intent fileexplorerIntent = new Intent(this, FileBrowserActivity.class);
        // Null or empty values are not forwarded, so the browser gets no extra rather than an
        // empty string.
        if (startPath != null && startPath.length() > 0) {
            fileexplorerIntent.putExtra("startpath", startPath);
        }
        if (browserRoot != null && browserRoot.length() > 0) {
            fileexplorerIntent.putExtra("browserroot", browserRoot);
        }
        if (launchFile != null && launchFile.length() > 0) {
            fileexplorerIntent.putExtra("lauchfile", launchFile);
        }
        if (fileToFocus != null && fileToFocus.length() > 0) {
            fileexplorerIntent.putExtra("file_to_focus", fileToFocus);
        }
        // Always sent, so the browser tab receives false explicitly when the screen was not opened
        // for picking.
        fileexplorerIntent.putExtra("is_get_contentmode", isGetContentMode);
        // The same numeric key pairs each tab's intent with its tag in the two inherited maps.
        tabIntents.put(10, fileexplorerIntent);
        tabTags.put(10, getString(R.string.tab_explorer_id));

        // 탭 2 — 검색
        Intent searchIntent = new Intent(this, SearchActivity.class);
        tabIntents.put(11, searchIntent);
        tabTags.put(11, getString(R.string.tab_search_id));

        // 탭 3 — 히스토리
        Intent historyIntent = new Intent(this, HistoryActivity.class);
        tabIntents.put(12, historyIntent);
        tabTags.put(12, getString(R.string.tab_history_id));

        setupToolbarListeners();

        ImageViewerApp.updateRunning.set(true);
        Util.changeLanguage(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageViewerApp.updateRunning.set(false);
        try {
            // A failure while releasing the image loader is logged so that destruction still
            // completes.
            ImageLoader.getInstance().release();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

}
