package org.test.flashtest.browser;

import model.FileItem;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import io.reactivex.rxjava3.core.Observable;

import results.RenameResult;

import dialog.ResultCallback2;

class RenameCallback extends ResultCallback2 {
    final FileItem item;
    final File file;
    final SearchActivity activity;

    RenameCallback(SearchActivity activity, File file, FileItem item) {
        super();
        this.activity = activity;
        this.file = file;
        this.item = item;
    }

    public void rename(String name) {
        RenameCallback callback = this;

        // Renames in the background, then reports the outcome on the main thread
        Observable.fromCallable(() -> {
            // An invalid name fails before any file is touched.
            if(!Util.isValidFileName(name)) {
                return RenameResult.FAILURE;
            }

            File newFile = new File(file.getParent() + File.separator + name);
            // An existing target blocks the rename unless it is the same file as the source.
            if(newFile.exists() && !FileUtil.isEqualsFile(file, newFile)) {
                return RenameResult.EXIST;
            }

            boolean isSuccess = FileMgr.rename(activity, file, name, true);
            if(isSuccess) {
                // The item is updated only after a successful rename, so a failed rename leaves
                // its name and path unchanged.
                item.fileName = newFile.getName();
                item.filePath = newFile.getAbsolutePath();
                return RenameResult.SUCCESS;
            }

            return RenameResult.FAILURE;
        }).subscribeOn(Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> {
            // FAILURE shows no message. Only an existing name is reported, and only success
            // refreshes the list.
            switch((RenameResult) result) {
                case EXIST: {
                    String message = String.format(activity.getString(R.string.msg_exist_filename), name);
                    ToastUtil.show(activity, message, 0);
                    return;
                }
                case SUCCESS: {
                    callback.activity.refreshList();
                    return;
                }
                default: {
                    return;
                }
            }
        }, error -> {
            // Errors reaching this handler are only logged.
            LogUtil.e((Throwable) error);
        });
    }

    @Override
    public void run(Object arg1) {
        this.rename(((String)arg1));
    }
}
