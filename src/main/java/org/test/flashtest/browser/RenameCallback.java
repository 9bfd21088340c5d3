/*
 * Renames an entry from the browser or from the search screen, depending on which constructor
 * built the callback. Both paths check the name and look for a clash on an io thread, rename
 * through FileMgr, and report the RenameResult on the main thread. The browser path resolves the
 * new name against browser.currentDir and runs onDone afterwards. The search path resolves it
 * against the parent of file and rewrites the item's name and path.
 */
package org.test.flashtest.browser;

import android.widget.Toast;
import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import result.RenameResult;

import model.FileItem;

import dialog.ResultCallback2;

class RenameCallback extends ResultCallback2 {
    final FileBrowserActivity browser;
    final FileItem item;
    /**
     * Browser path only: when true, a successful rename refreshes the browser list.
     */
    final boolean refreshAfter;
    /**
     * Browser path only; may be null.
     */
    final Runnable onDone;
    /**
     * Search path only: the file to rename. The browser constructor sets it to null.
     */
    final File file;
    /**
     * A non-null value routes rename to renameFromSearch; the browser constructor leaves it null.
     */
    final SearchActivity activity;

    RenameCallback(FileBrowserActivity activity, FileItem fileItem, boolean refresh, Runnable runnable) {
        this.browser = activity;
        this.item = fileItem;
        this.refreshAfter = refresh;
        this.onDone = runnable;
        this.file = null;
        this.activity = null;
    }

    RenameCallback(SearchActivity activity, File file, FileItem item) {
        super();
        this.activity = activity;
        this.file = file;
        this.item = item;
        this.browser = null;
        this.refreshAfter = false;
        this.onDone = null;
    }

    @Override
    public void run(Object obj) {
        rename((String) obj);
    }

    public void rename(String name) {
        // Started from the search tab: the search list's own rename.
        if (this.activity != null) {
            renameFromSearch(name);
            return;
        }
        try {
            // If the browser is finishing, nothing is renamed and onDone is not run.
            if (this.browser.isFinishing()) {
                return;
            }
            Observable.fromCallable(() -> {
                RenameResult renameResult = RenameResult.FAILURE;
                if (Util.isValidFileName(name)) {
                    File file = new File(this.browser.currentDir + File.separator + name);
                    // An existing target is still accepted when FileUtil.isEqualsFile treats it as
                    // the item's own file, for example when the item is renamed to its current
                    // name.
                    if (!file.exists() || FileUtil.isEqualsFile(this.item.file, file)) {
                        FileBrowserActivity fileBrowserActivity = this.browser;
                        // For an OtgFile directory, existence is checked again through
                        // OTGFileUtils. A hit that is not the item itself gives EXIST_OTG.
                        if (!(fileBrowserActivity.currentDir instanceof OtgFile) || !OTGFileUtils.existFile(fileBrowserActivity, file.getAbsolutePath()) || FileUtil.isEqualsFile(this.item.file, file)) {
                            if (FileMgr.rename(this.browser, this.item.file, name, true)) {
                                return RenameResult.SUCCESS;
                            }
                            // A failed FileMgr rename reports FAILURE, which shows nothing but
                            // still runs onDone.
                            return renameResult;
                        }
                        return RenameResult.EXIST_OTG;
                    }
                    return RenameResult.EXIST;
                }
                return renameResult;
            }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> {
                switch (result) {
                    case EXIST_OTG:
                    case EXIST:
                        // EXIST and EXIST_OTG show the same toast, with the name inserted into
                        // msg_exist_filename.
                        ToastUtil.show(this.browser, String.format(this.browser.getString(R.string.msg_exist_filename), name), Toast.LENGTH_SHORT);
                        break;
                    case SUCCESS:
                        if (this.refreshAfter) {
                            this.browser.refreshList();
                            break;
                        }
                        break;
                }
                // onDone runs after every delivered result, including clashes and failures, but
                // not when the chain errors.
                Runnable runnable = this.onDone;
                if (runnable != null) {
                    runnable.run();
                }
            }, error -> {
                LogUtil.e(error);
            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    private void renameFromSearch(String name) {
        RenameCallback callback = this;

        // Renames in the background, then reports the outcome on the main thread
        Observable.fromCallable(() -> {
            if(!Util.isValidFileName(name)) {
                return RenameResult.FAILURE;
            }

            // The new name is resolved in the same folder as file, so this path only renames
            // within that folder.
            File newFile = new File(file.getParent() + File.separator + name);
            // Same rule as the browser path: a clash counts only when the existing entry is not
            // the file itself.
            if(newFile.exists() && !FileUtil.isEqualsFile(file, newFile)) {
                return RenameResult.EXIST;
            }

            boolean isSuccess = FileMgr.rename(activity, file, name, true);
            if(isSuccess) {
                // item is updated on the io thread before the main-thread refresh, so the
                // refreshed search list sees the new name and path.
                item.name = newFile.getName();
                item.path = newFile.getAbsolutePath();
                return RenameResult.SUCCESS;
            }

            return RenameResult.FAILURE;
        }).subscribeOn(Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> {
            switch(result) {
                case EXIST: {
                    String message = String.format(activity.getString(R.string.msg_exist_filename), name);
                    ToastUtil.show(activity, message, Toast.LENGTH_SHORT);
                    return;
                }
                case SUCCESS: {
                    callback.activity.refreshList();
                    return;
                }
                // FAILURE, whether from an invalid name or a failed rename, shows nothing.
                default: {
                    return;
                }
            }
        }, error -> {
            LogUtil.e(error);
        });
    }
}
