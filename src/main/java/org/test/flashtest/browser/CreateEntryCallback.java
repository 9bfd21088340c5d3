/*
 * Creates a file or folder with a user-given name in the browser's current directory. The name
 * check, the existence checks and the creation run on an io thread and yield a FileCreateResult.
 * The main-thread subscriber refreshes the list on success or shows the already-exists toast.
 * createFileFlag[0] is read when the callable runs, not when the callback is built, so the shared
 * array decides between a file and a folder at that moment.
 */
package org.test.flashtest.browser;

import android.widget.Toast;
import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

import io.reactivex.rxjava3.core.Observable;

import result.FileCreateResult;

import dialog.ResultCallback2;

class CreateEntryCallback extends ResultCallback2 {
    final FileBrowserActivity browser;
    /**
     * Element 0 true creates a file; false creates a folder.
     */
    final boolean[] createFileFlag;

    CreateEntryCallback(FileBrowserActivity activity, boolean[] flags) {
        this.browser = activity;
        this.createFileFlag = flags;
    }

    @Override
    public void run(Object obj) {
        createEntry((String) obj);
    }

    public void createEntry(String name) {
        try {
            Observable.fromCallable(() -> {
                // INVALID_FILE_NAME is also what a failed FileMgr creation returns, so both cases
                // reach the subscriber's silent default branch.
                FileCreateResult fileCreateResult = FileCreateResult.INVALID_FILE_NAME;
                if (Util.isValidFileName(name)) {
                    File file = new File(this.browser.currentDir + File.separator + name);
                    if (!file.exists()) {
                        FileBrowserActivity fileBrowserActivity = this.browser;
                        // When the current directory is an OtgFile, existence is also checked
                        // through OTGFileUtils. A hit there skips creation and falls through to
                        // FILE_ALREADY_EXISTS, the same as a hit from File.exists.
                        if (!(fileBrowserActivity.currentDir instanceof OtgFile) || !OTGFileUtils.existFile(fileBrowserActivity, file.getAbsolutePath())) {
                            if (this.createFileFlag[0]) {
                                FileBrowserActivity fileActivity = this.browser;
                                if (FileMgr.createFile(fileActivity, fileActivity.currentDir, name)) {
                                    return FileCreateResult.FILE_CREATION_SUCCESS;
                                }
                            } else {
                                FileBrowserActivity folderActivity = this.browser;
                                if (FileMgr.createFolder(folderActivity, folderActivity.currentDir, name)) {
                                    return FileCreateResult.FOLDER_CREATION_SUCCESS;
                                }
                            }
                            return fileCreateResult;
                        }
                    }
                    return FileCreateResult.FILE_ALREADY_EXISTS;
                }
                return fileCreateResult;
            }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(fileCreateResult -> {
                switch (fileCreateResult) {
                    case FOLDER_CREATION_SUCCESS:
                    case FILE_CREATION_SUCCESS:
                        this.browser.refreshList();
                        return;
                    case FILE_ALREADY_EXISTS:
                        // The existing name is inserted into the msg_exist_filename format string.
                        ToastUtil.showSafeToast(String.format(this.browser.getString(R.string.msg_exist_filename), name), Toast.LENGTH_SHORT);
                        return;
                    // INVALID_FILE_NAME, and failed creations, show nothing.
                    default:
                        return;
                }
            }, error -> {
                LogUtil.e(error);
            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
