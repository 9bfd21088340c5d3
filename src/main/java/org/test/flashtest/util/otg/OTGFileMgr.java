/*
 * Creates files or folders on external storage only when OTGFileUtils reports root permission for
 * the destination folder. Otherwise it opens OTGFileActivity so the user can grant a document
 * tree, and it returns false.
 */
package org.test.flashtest.util.otg;

import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;

import java.io.File;

import org.test.flashtest.util.LogUtil;

public class OTGFileMgr {
    /**
     * Preference key under which OTGFileActivity stores the granted tree URI.
     */
    public static final String PREF_KEY_DOC_TREE_URI = "otg_doc_tree_uri";

    public static boolean createFile(final Context context, File dstFolderPath, String fileName) {
        /*
         * 권한이 없는 경우 외부저장을 할수 있도록 설정하는 UI를 보여준다.
         */
        if(OTGFileUtils.checkHasRootPermission(context, dstFolderPath)) {
            return OTGFileUtils.createFile(context, new File(dstFolderPath, fileName));
        } else {
            // The create is not retried after the permission screen opens. The caller gets false
            // and must try again later.
            startMarshFileAct(context);
        }

        return false;
    }

    public static boolean createFolder(final Context context, File dstFolderPath, String folderName) {
        /*
         * 권한이 없는 경우 외부저장을 할수 있도록 설정하는 UI를 보여준다.
         */
        if(OTGFileUtils.checkHasRootPermission(context, dstFolderPath)) {
            return OTGFileUtils.mkdir(context, new File(dstFolderPath, folderName));
        } else {
            startMarshFileAct(context);
        }

        return false;
    }

    public static void startMarshFileAct(Context context) {
        Intent intent = new Intent(context, OTGFileActivity.class);
        try {
            context.startActivity(intent);
        } catch (AndroidRuntimeException ex) {
            LogUtil.e(ex);
            // Activity가 아닌 context에서 호출하는 경우 FLAG_ACTIVITY_NEW_TASK 가 필요함
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
