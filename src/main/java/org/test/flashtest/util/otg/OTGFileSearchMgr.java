/*
 * Sums the byte size and counts the entries in the MediaStore external files table. Folders and
 * the given storage IDs are left out. The result is a (size, count) pair, or null if the query
 * fails or returns no row.
 */
package org.test.flashtest.util.otg;

import android.content.Context;
import android.database.Cursor;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import org.test.flashtest.util.LogUtil;

public class OTGFileSearchMgr {

    public Pair<Long, Integer> getTotalSizeNCount(Context context, int[] excludeStorageIds) {
        Pair<Long, Integer> logicalTotalPair = null;
        Uri baseUri = MediaStore.Files.getContentUri("external");

        Cursor c = null;
        try {
            StringBuilder selection = new StringBuilder();
            // 폴더(association)는 제외
            selection.append(" format != ?");
            // The first argument is reserved for the folder format, and each excluded storage ID
            // takes one more slot. For example, IDs {2, 3} give " format != ? AND storage_id != ?
            // AND storage_id != ?" with three arguments. An empty array filters out folders only.
            String[] args = new String[excludeStorageIds.length + 1];
            args[0] = String.valueOf(MtpConstants.FORMAT_ASSOCIATION);

            for(int i = 0; i < excludeStorageIds.length; i++) {
                selection.append(" AND ");
                selection.append("storage_id != ?");
                args[i + 1] = String.valueOf(excludeStorageIds[i]);
            }

            // The projection holds SQL aggregates aliased as "sum" and "cnt", so the query returns
            // a single row.
            c = context.getContentResolver().query(baseUri, new String[]{"SUM(_size) sum", "COUNT(_size) cnt"}, selection.toString(), args, null);
            // A null cursor or a cursor with no rows leaves the result null. The finally block
            // closes the cursor on every path.
            if (c != null && c.moveToFirst() && c.getCount() > 0) {
                long totalSize = c.getLong(c.getColumnIndex("sum"));
                int totalCnt = c.getInt(c.getColumnIndex("cnt"));
                logicalTotalPair = new Pair<Long, Integer>(totalSize, totalCnt);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return logicalTotalPair;
    }
}
