/*
 * Builds a folder list for files in the external MediaStore that are not images, audio or video,
 * limited to document extensions. loadAllMediaFolders runs one query and hands the cursor to
 * loadFolders. loadFolders groups the rows by bucket, counts the files in each folder and can sort
 * the result by name. The static filterByExtension flag decides whether the extension filter runs
 * in the SQL query or row by row in Java.
 */
package org.test.flashtest.browser.search.newsearch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import model.FileItem;
import app.filesearch.FileExtensions;
import app.filesearch.StoragePaths;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

/**
 * External file folder loader.
 *
 */
public class ExternalFileFolderLoader extends MediaFolderLoader {
  /**
   * Chooses where the document-extension filter is applied: when true, the query gets one LIKE
   * clause per extension; when false, loadFolders checks each row's extension in Java instead.
   */
  public static boolean filterByExtension;

  /**
   * Loads folders.
   *
   * @param folders  the output folder retrieved
   * @param cursor   the Cursor for media folder query
   * @param sortType the sort type
   * @param task     the task
   * @return the count of retrieved folders
   */
  private int loadFolders(final ArrayList<FileItem> folders, Cursor cursor, int sortType, final CommonTask task) {
    // The output list is emptied first, so a null cursor yields an empty list and 0.
    folders.clear();
    if (cursor == null) return 0;

    try {
      ArrayList<String> filterExts = null;
      // Rows are filtered in Java only when the query did not already filter them.
      if (!filterByExtension) {
        filterExts = FileExtensions.getDocumentExtensions();
      }

      if (cursor.moveToFirst()) {
        int colId = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        int colPath = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        int colBucketName = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
        int colBucketId = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);

        int count, id, bucketId;
        int loop = 0;
        String fbucket, tmpFilePath;
        FileItem fileItem;
        HashMap<String, FileItem> folderKeys = new HashMap<String, FileItem>();
        do {
          id = cursor.getInt(colId);
          tmpFilePath = cursor.getString(colPath);

          if (filterExts != null) {
            String ext = FileUtil.getExtension(tmpFilePath);
            // A skipped row still advances the cursor, because continue in a do-while jumps to the
            // moveToNext condition, but it is not counted for progress.
            if (!filterExts.contains("." + ext))
              continue;
          }

          bucketId = cursor.getInt(colBucketId);
          fbucket = cursor.getString(colBucketName);
          // Bucket name plus id makes the grouping key, e.g. "Docs" and 12345 give "Docs_12345"; a
          // null name becomes "null_12345" through string concatenation.
          fbucket = fbucket + "_" + bucketId;

          fileItem = folderKeys.get(fbucket);
          // Every further row of a known bucket only raises that folder's count.
          if (fileItem != null) {
            fileItem.count += 1;
          } else {
            String[] parentFolders = tmpFilePath.split("/");
            // Requires a "/" in the path, so lastIndexOf below never returns -1 and substring
            // cannot fail.
            if (parentFolders != null && parentFolders.length >= 2) {
              // For example, "/storage/emulated/0/Docs/a.pdf" gives folder path
              // "/storage/emulated/0/Docs" and folder name "Docs".
              String folderPath = tmpFilePath.substring(0, tmpFilePath.lastIndexOf("/"));

              File folder = new File(folderPath);
              // The folder entry takes the id of its bucket's first file and starts at 1.
              // mediaFile keeps that first file.
              fileItem = new FileItem(null, folder, folder.getName(), folderPath, 1, String.valueOf(id));
              fileItem.mediaFile = new File(tmpFilePath);
              folders.add(fileItem);
              folderKeys.put(fbucket, fileItem);

              count = folders.size();
              // The scan stops once more than 1000 folders exist; the 1001st is already added, so
              // at most 1001 entries are returned.
              if (count > 1000) {
                LogUtil.d("검색한 폴더 개수가 1000개를 초과 하였습니다.");
                break;
              }
            }
          }

          if (task != null) {
            loop++;
            // Progress goes out every 30 counted rows, with the row count as a float.
            if (loop % 30 == 0) {
              task.notifyProgress((float) loop);
            }
          }
        } while (cursor.moveToNext());

        folderKeys.clear();
      }
    } finally {
      // The cursor is closed in finally, so it is released even if a column read throws.
      cursor.close();
    }

    // sort by name
    if (folders.size() > 0 && sortType == 0) {
      Comparator<FileItem> comp = new Comparator<FileItem>() {
        public int compareNames(FileItem lhs, FileItem rhs) {
          return lhs.name.toUpperCase().compareTo(rhs.name.toUpperCase());
        }

        @Override
        public int compare(FileItem object1, FileItem object2) {
          return compareNames(object1, object2);
        }
      };

      Collections.sort(folders, comp);
    }

    return folders.size();
  }

  @Override
  public int loadAllMediaFolders(final Context context, ArrayList<FileItem> folders, FileSearcher.SortOrder sortOrder, final CommonTask task) {
    Uri uri_video = MediaStore.Files.getContentUri("external");
    ArrayList<String> colList = new ArrayList<String>();
    colList.add(MediaStore.Files.FileColumns.DATA);
    colList.add(MediaStore.Files.FileColumns.DATE_MODIFIED);
    colList.add(MediaStore.Files.FileColumns.SIZE);
    colList.add(MediaStore.Files.FileColumns._ID);
    colList.add(MediaStore.Files.FileColumns.BUCKET_ID);
    colList.add(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);

    // The clause drops the image, audio and video media types, paths under the Android data
    // folder, paths with a segment starting with a dot, and zero-size entries.
    StringBuilder where = new StringBuilder();
    where.append(" " + MediaStore.Files.FileColumns.MEDIA_TYPE + " != ? and " + MediaStore.Files.FileColumns.MEDIA_TYPE + " != ? and " + MediaStore.Files.FileColumns.MEDIA_TYPE + " != ? ");
    where.append(" and " + MediaStore.Files.FileColumns.DATA + " not like ? ");
    where.append(" and " + MediaStore.Files.FileColumns.DATA + " not like ? ");
    where.append(" AND " + MediaStore.Files.FileColumns.SIZE + " > 0 ");

    ArrayList<String> whereVal = new ArrayList<String>();
    whereVal.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
    whereVal.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
    whereVal.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
    whereVal.add(StoragePaths.getAndroidDataPath() + "%");
    // "%/.%" matches any path that holds "/." anywhere, which means a hidden file or a file inside
    // a hidden folder.
    whereVal.add("%/.%");

    if (filterByExtension) {
      ArrayList<String> docsExts = FileExtensions.getDocumentExtensions();

      StringBuilder subWhere = new StringBuilder();
      subWhere.append(" and (");
      // For the extensions ".pdf" and ".txt" this adds " and (data like ? or data like ? )" with
      // the arguments "%.pdf" and "%.txt", appended after the five fixed arguments in placeholder
      // order.
      for (int i = 0; i < docsExts.size(); i++) {
        if (i != 0) {
          subWhere.append(" or ");
        }
        subWhere.append(MediaStore.Files.FileColumns.DATA + "  like ? ");
        whereVal.add("%" + docsExts.get(i));
      }
      subWhere.append(")");
      where.append(subWhere.toString());
    }

    // The argument array must match the order of the ? placeholders built above.
    String[] argu = new String[whereVal.size()];
    whereVal.toArray(argu);

    String[] colars = new String[colList.size()];
    colList.toArray(colars);

    String orderBy = MediaStore.Files.FileColumns.BUCKET_ID + " ASC";
    Cursor c = context.getContentResolver().query(uri_video, colars, where.toString(), argu, orderBy);
    // A null cursor returns 0 and leaves the caller's list untouched.
    if (c != null) {
      LogUtil.i("ListingAudios", " query count=" + c.getCount());
      return loadFolders(folders, c, sortOrder.ordinal(), task);
    }

    return 0;
  }

}
