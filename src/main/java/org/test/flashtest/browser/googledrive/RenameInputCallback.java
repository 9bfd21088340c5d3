/*
 * Takes the new name typed for a Drive item through run and, when the name is valid and not
 * already listed in the current folder, starts a RenameFileTask whose result goes to a
 * RenameResultCallback built from this object. That callback later reads browser, refresh and
 * afterRename from here.
 */
package org.test.flashtest.browser.googledrive;

import android.widget.Toast;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.googledrive.task.RenameFileTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import model.FileItem;

import dialog.ResultCallback2;

/** File renamer. */
class RenameInputCallback extends ResultCallback2 {

  final GoogleDriveFileBrowserAct browser;
  final FileItem item;
  final boolean refresh;
  final Runnable afterRename;

  RenameInputCallback(
      GoogleDriveFileBrowserAct browser,
      FileItem item,
      boolean refresh,
      Runnable afterRename) {
    this.browser = browser;
    this.item = item;
    this.refresh = refresh;
    this.afterRename = afterRename;
  }

  public void validateAndRename(String name) {
    try {
      // An invalid name just returns, with no message and no task.
      if (!Util.isValidFileName(name)) {
        return;
      }

      // Builds the path the renamed item would have, e.g. current path "/docs" and name "a.txt"
      // give "/docs/a.txt"; a path ending in "/" gets no second separator.
      String letters = browser.currentPath;
      if (!letters.endsWith("/")) {
        letters = letters + File.separator;
      }
      String item = letters + name;
      // View mode 0 checks the list adapter and any other mode checks the grid adapter, matching
      // the view on screen.
      boolean containsName =
          browser.viewMode
                  == 0 ? browser.listAdapter.containsPath(item)
                  : browser.gridAdapter.containsPath(item);
      if (containsName) {
        String msg = String.format(browser.getString(R.string.msg_exist_filename), name);
        ToastUtil.show(browser, msg, Toast.LENGTH_SHORT);
        return;
      }

      RenameFileTask task =
          new RenameFileTask(
              browser, GoogleDriveFileBrowserAct.driveService, this.item.entry, name, new RenameResultCallback(this));
      task.startTask(new Void[] {null});

    } catch (Exception e) {
      // Any failure is only logged; no rename starts and the user sees nothing.
      LogUtil.e(e);
    }
  }

  @Override
  public void run(Object result) {
    validateAndRename((String) result);
  }
}
