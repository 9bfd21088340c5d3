package app.upload;

import android.database.DatabaseUtils;

import app.overwrite.FileTransferSource;

import java.util.ArrayList;

import org.test.flashtest.util.LogUtil;

public abstract class SearchHelper {
    /**
     * Every call ends in the catch block below, so callers always receive null after the exception
     * is logged.
     */
    public static ArrayList search(FileTransferSource gdClient, int driveType, String selectedId, String query) {
        try {
            String endpoint = "me/skydrive/search?q=" + DatabaseUtils.sqlEscapeString(query) + "&type=" + "folder";
            // No search request is sent, so there is never a response to parse
            throw new NullPointerException();
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
}
