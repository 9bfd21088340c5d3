/*
 * Builds MediaStore queries for images, audio, video and document-extension files on external
 * storage, and turns the results into FileItem lists. Per-type file listings go through
 * queryMediaByType or queryMediaInPath, then hand the cursor to loadFileList. Folder listings
 * query with bucket columns and pass the cursor to buildFolderList, which collapses the rows into
 * one FileItem per bucket. queryMediaByType, queryMediaInPath and loadAllMediaFolders exclude
 * Android data paths and paths containing "/.". The image, audio and video folder listings use no
 * selection at all. SortOrder travels as its ordinal, which buildSortOrder and the name sort in
 * buildFolderList both read.
 */
package org.test.flashtest.browser.search.newsearch;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import model.FileItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

import app.filesearch.FileExtensions;
import app.filesearch.StoragePaths;

public class MediaFolderLoader extends FileSearcher
{
	private static final String TAG = MediaFolderLoader.class.getSimpleName();

	/**
	 * Returns a cursor over the given media type's external table, minus the excluded paths, or
	 * null for any type other than image, audio or video. The projection holds only path, modified
	 * date, size and id, so it has no bucket columns.
	 */
	private Cursor queryMediaByType(ContentResolver cr, int type, int sortOrder)
	{
		// Which media to search over
		Uri contentUri;
		switch (type)
		{
			case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			default:
				return null;
		}

		ArrayList<String> columns = new ArrayList<String>();
		StringBuilder where = new StringBuilder();
		ArrayList<String> whereArgs = new ArrayList<String>();
		where.append(" " + MediaStore.Files.FileColumns.DATA + " not like ? ");
		where.append(" and " + MediaStore.Files.FileColumns.DATA + " not like ? ");

		// The first pattern is a prefix match that drops anything under the Android data
		// directory. The second drops any path containing "/.", a hidden folder or file. These
		// arguments bind to the two placeholders above in this order.
		whereArgs.add(StoragePaths.getAndroidDataPath() + "%");
		whereArgs.add("%/.%");

		columns.add(MediaStore.Files.FileColumns.DATA);
		columns.add(MediaStore.Files.FileColumns.DATE_MODIFIED);
		columns.add(MediaStore.Files.FileColumns.SIZE);
		columns.add(MediaStore.Files.FileColumns._ID);

		String[] argsArray = new String[whereArgs.size()];
		whereArgs.toArray(argsArray);
		String[] columnsArray = new String[columns.size()];
		columns.toArray(columnsArray);
		String sOrder = buildSortOrder(sortOrder);

		Cursor c = cr.query(contentUri, //
				columnsArray,//
				where.toString(),//
				argsArray,//
				sOrder);

		// A null cursor from the resolver is passed straight through, and every caller treats null
		// as zero results.
		return c != null ? c : null;
	}

	/**
	 * Returns only the direct children of path, never files in its subfolders, for the given media
	 * type. It applies the same two path exclusions as queryMediaByType and returns null for
	 * unsupported types.
	 */
	@Override
	protected Cursor queryMediaInPath(ContentResolver cr, String path, int type, int sortOrder)
	{
		// Which media to search over
		Uri contentUri;
		switch (type)
		{
			case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			default:
				return null;
		}

		// sqlEscapeString wraps the path in single quotes and doubles any embedded quotes, so it
		// can be spliced into Length() as a literal. The path itself is still bound as an argument
		// for the equality test.
		String escapedPath = DatabaseUtils.sqlEscapeString(path);
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> whereArgs = new ArrayList<String>();
		columns.add(MediaStore.Files.FileColumns.DATA);
		columns.add(MediaStore.Files.FileColumns.DATE_MODIFIED);
		columns.add(MediaStore.Files.FileColumns.SIZE);
		columns.add(MediaStore.Files.FileColumns._ID);

		// This first clause is a protection against deep(er) searching. Without it,
		// if the query matches any file under the folder, it will be returned.
		// Where clause protects against searching a partial match Ex. "/sdcard/foobar"
		// when the search is for "/sdcard/foo"
		// Because of how the query is done, we are guaranteed to have a path with a
		// trailing "/" after this WHERE clause. So we construct a LIKE clause that ensures
		// there are no "/"'s after the initial base path
		String searchPath = "substr(" + MediaStore.Files.FileColumns.DATA + ",0,Length(" + escapedPath + ")+1) ";
		// Example with path "/sdcard/foo" (length 11). searchPath takes the first 11 characters;
		// in SQLite a start of 0 with length N+1 yields N characters. deeperSearch is character
		// 12, which must be '/'. deeperString is everything from character 13 on, which must
		// contain no '/'. "/sdcard/foo/a.jpg" matches, "/sdcard/foobar/a.jpg" fails on character
		// 12, and "/sdcard/foo/sub/a.jpg" fails the replace test. A path ending in '/' matches
		// nothing.
		String deeperSearch = "substr(" + MediaStore.Files.FileColumns.DATA + ",Length(" + escapedPath + ")+1,1) ";
		String deeperString = "substr(" + MediaStore.Files.FileColumns.DATA + ",Length(" + escapedPath + ")+2,Length(" + MediaStore.Files.FileColumns.DATA + "))";

		String where = String.format(" %s = ? and %s = '/' and replace(%s,'/','') = %s ", searchPath, deeperSearch, deeperString, deeperString);
		// Argument order follows placeholder order: path for the prefix test, then the two
		// not-like patterns that the query call appends after this clause.
		whereArgs.add(path);
		whereArgs.add(StoragePaths.getAndroidDataPath() + "%");
		whereArgs.add("%/.%");

		String[] argsArray = new String[whereArgs.size()];
		whereArgs.toArray(argsArray);
		String[] columnsArray = new String[columns.size()];
		columns.toArray(columnsArray);
		String sOrder = buildSortOrder(sortOrder);

		Cursor c = cr.query(contentUri, //
				columnsArray,//
				where + " and " + MediaStore.Files.FileColumns.DATA + " not like ?  and " + MediaStore.Files.FileColumns.DATA + " not like ? ",//
				argsArray,//
				sOrder);

		return c != null ? c : null;
	}

	// Groups the rows by bucket into one folder item per bucket
	private int buildFolderList(ArrayList<FileItem> folderList, Cursor c, int sortOrder)
	{
		// The list is cleared first, so it holds only this call's folders, and the method returns
		// its size. The finally block closes the cursor whether or not reading succeeds.
		folderList.clear();
		if (c == null)
			return 0;

		try
		{
			HashMap<String, FileItem> bucketNames = new HashMap<String, FileItem>();

			if (c.moveToFirst())
			{
				// Looked up by image column names, so the cursor must project bucket id, bucket
				// display name, _id and _data.
				int BUCKET_DISPLAY_NAME = c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
				int BUCKET_ID = c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
				int _ID = c.getColumnIndex(MediaStore.Images.Media._ID);
				int DATA = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

				do
				{
					int id = c.getInt(_ID);
					String dataFilePath = c.getString(DATA);

					int bid = c.getInt(BUCKET_ID);
					// The key joins display name and bucket id, as in "Camera_123", so buckets
					// that share a display name stay separate.
					String key = c.getString(BUCKET_DISPLAY_NAME) + "_" + bid;
					FileItem fi = bucketNames.get(key);
					if (fi != null)
					{
						// Later rows of a known bucket only raise its count; the folder, id and
						// media file stay those of the first row seen.
						fi.count += 1;
					}
					else
					{
						// A path with no '/' splits into fewer than two parts and is skipped,
						// which also keeps lastIndexOf below from returning -1.
						String[] pathList = dataFilePath.split("/");
						if (pathList == null || pathList.length < 2)
							continue;

						// The folder is the parent of the bucket's first file. For example,
						// "/sdcard/DCIM/Camera/a.jpg" gives folder "/sdcard/DCIM/Camera" named
						// "Camera", with count 1 and that row's id.
						String rootPath = dataFilePath.substring(0, dataFilePath.lastIndexOf("/"));
						File folderFile = new File(rootPath);
						fi = new FileItem(null, folderFile, folderFile.getName(), rootPath, 1, String.valueOf(id));
						fi.mediaFile = new File(dataFilePath);
						folderList.add(fi);
						bucketNames.put(key, fi);
					}
					// Checked after adding, so reading stops once the list reaches 1001 folders.
					if (folderList.size() > 1000)
					{
						LogUtil.d("\uac80\uc0c9\ud55c \ud3f4\ub354 \uac1c\uc218\uac00 1000\uac1c\ub97c \ucd08\uacfc \ud558\uc600\uc2b5\ub2c8\ub2e4.");
						break;
					}
				} while (c.moveToNext());

				bucketNames.clear();
			}
		}
		finally
		{
			c.close();
		}

		if (folderList.size() > 0)
		{
			// sort by name
			if (sortOrder == 0)
			{
				Collections.sort(folderList, new Comparator<FileItem>() {
					public int compareByName(FileItem lhs, FileItem rhs)
					{
						return lhs.name.toUpperCase().compareTo(rhs.name.toUpperCase());
					}

					@Override
					public int compare(FileItem lhs, FileItem rhs)
					{
						return compareByName(lhs, rhs);
					}
				});
			}
		}

		return folderList.size();
	}

	/**
	 * Lists the folders of non-media files whose paths end with a document extension.
	 */
	@Override
	public int loadAllMediaFolders(Context context, ArrayList<FileItem> folderList, SortOrder sortOrder, CommonTask task)
	{
		// The generic files table is used so that rows that are not image, audio or video can be
		// reached at all.
		Uri filesUri = MediaStore.Files.getContentUri("external");

		ArrayList<String> columns = new ArrayList<String>();
		columns.add(MediaStore.Files.FileColumns.DATA);
		columns.add(MediaStore.Files.FileColumns.DATE_MODIFIED);
		columns.add(MediaStore.Files.FileColumns.SIZE);
		columns.add(MediaStore.Files.FileColumns._ID);
		columns.add(MediaStore.Files.FileColumns.BUCKET_ID);
		columns.add(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);

		StringBuilder where = new StringBuilder();
		ArrayList<String> whereArgs = new ArrayList<String>();
		where.append(" " + MediaStore.Files.FileColumns.MEDIA_TYPE + " != ? and " + MediaStore.Files.FileColumns.MEDIA_TYPE + " != ? and " + MediaStore.Files.FileColumns.MEDIA_TYPE + " != ? ");
		where.append(" and " + MediaStore.Files.FileColumns.DATA + " not like ? ");
		where.append(" and " + MediaStore.Files.FileColumns.DATA + " not like ? ");

		// Arguments must follow placeholder order: the three media types, then the two path
		// exclusions, then one suffix pattern per document extension added in the loop below.
		whereArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
		whereArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
		whereArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));

		whereArgs.add(StoragePaths.getAndroidDataPath() + "%");
		whereArgs.add("%/.%");

		ArrayList<String> docExtList = FileExtensions.getDocumentExtensions();
		StringBuilder orExt = new StringBuilder();
		orExt.append(" and (");
		// Builds " and (_data like ? or _data like ? ...)". For two extensions e1 and e2 this
		// binds the patterns "%e1" and "%e2", so a row matches when its path ends with either one.
		for (int i = 0; i < docExtList.size(); i++)
		{
			if (i != 0)
			{
				orExt.append(" or ");
			}
			orExt.append(MediaStore.Images.Media.DATA + "  like ? ");
			whereArgs.add("%" + docExtList.get(i));
		}
		orExt.append(")");
		where.append(orExt.toString());

		String[] argsArray = new String[whereArgs.size()];
		whereArgs.toArray(argsArray);
		String[] columnsArray = new String[columns.size()];
		columns.toArray(columnsArray);
		// Rows come back sorted by path, so each bucket's first file in path order becomes its
		// representative.
		Cursor cursor = context.getContentResolver().query(filesUri, columnsArray, //
				where.toString(), //
				argsArray,//
				MediaStore.Images.Media.DATA + " ASC");

		if (cursor != null)
		{
			LogUtil.i("ListingAudios", " query count=" + cursor.getCount());
			int count = buildFolderList(folderList, cursor, sortOrder.ordinal());
			cursor.close();
			return count;
		}

		return 0;
	}

	/***
	 * 이미지 폴더의 정보를 측정해 옵니다.
	 */
	@Override
	public int loadAllImageFolders(Context context, ArrayList<FileItem> folderList, SortOrder sortOrder)
	{
		// With a null selection, every external image row is read, including hidden and Android
		// data paths. Rows are ordered by bucket name before grouping.
		Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE };
		Cursor cursor = context.getContentResolver().query(contentUri, //
				projection,//
				null,//
				null,// 
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
		if (cursor != null)
		{
			LogUtil.i("ListingImages", " query count=" + cursor.getCount());
			int count = buildFolderList(folderList, cursor, sortOrder.ordinal());
			cursor.close();
			return count;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int loadImages(Context context, ArrayList<FileItem> fileList, SortOrder sortOrder)
	{
		// A null cursor yields 0; otherwise loadFileList builds the list and its return value is
		// passed back.
		Cursor cursor = queryMediaByType(context.getContentResolver(), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, sortOrder.ordinal());
		if (cursor != null)
		{
			return loadFileList(context, fileList, cursor);
		}
		return 0;
	}

	@Override
	public int loadImagesInPath(Context context, ArrayList<FileItem> fileList, String path, SortOrder sortOrder)
	{
		// Lists only the images directly inside path, as filtered by queryMediaInPath.
		Cursor cursor = queryMediaInPath(context.getContentResolver(), path, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, sortOrder.ordinal());
		if (cursor != null)
		{
			return loadFileList(context, fileList, cursor);
		}
		return 0;
	}

	@Override
	public int loadAllAudioFolders(Context context, ArrayList<FileItem> folderList, SortOrder sortOrder)
	{
		// Same grouping as the image folders, applied to the external audio table with no
		// selection.
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.AudioColumns.BUCKET_ID, MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME, MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DISPLAY_NAME,
				MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.DATE_MODIFIED };
		Cursor cursor = context.getContentResolver().query(contentUri, //
				projection,//
				null,//
				null,//
				MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME);
		if (cursor != null)
		{
			LogUtil.i("ListingAudios", " query count=" + cursor.getCount());
			int count = buildFolderList(folderList, cursor, sortOrder.ordinal());
			cursor.close();
			return count;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int loadAudios(Context context, ArrayList<FileItem> fileList, SortOrder sortOrder)
	{
		Cursor cursor = queryMediaByType(context.getContentResolver(), MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, sortOrder.ordinal());
		if (cursor != null)
		{
			return loadFileList(context, fileList, cursor);
		}
		return 0;
	}

	@Override
	public int loadAudiosInPath(Context context, ArrayList<FileItem> fileList, String path, SortOrder sortOrder)
	{
		Cursor cursor = queryMediaInPath(context.getContentResolver(), path, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, sortOrder.ordinal());
		if (cursor != null)
		{
			return loadFileList(context, fileList, cursor);
		}
		return 0;
	}

	@Override
	public int loadAllVideoFolders(Context context, ArrayList<FileItem> folderList, SortOrder sortOrder)
	{
		// Same grouping again for the external video table; rows are ordered by bucket name.
		Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DISPLAY_NAME,
				MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DATE_MODIFIED };
		Cursor cursor = context.getContentResolver().query(contentUri, //
				projection,//
				null,//
				null,// 
				MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
		if (cursor != null)
		{
			LogUtil.i("ListingAudios", " query count=" + cursor.getCount());
			int count = buildFolderList(folderList, cursor, sortOrder.ordinal());
			cursor.close();
			return count;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int loadVideos(Context context, ArrayList<FileItem> fileList, SortOrder sortOrder)
	{
		Cursor cursor = queryMediaByType(context.getContentResolver(), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, sortOrder.ordinal());
		if (cursor != null)
		{
			return loadFileList(context, fileList, cursor);
		}
		return 0;
	}

	@Override
	public int loadVideosInPath(Context context, ArrayList<FileItem> fileList, String path, SortOrder sortOrder)
	{
		// Lists only the videos directly inside path; 0 when the query returns null.
		Cursor cursor = queryMediaInPath(context.getContentResolver(), path, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, sortOrder.ordinal());
		if (cursor != null)
		{
			return loadFileList(context, fileList, cursor);
		}
		return 0;
	}

}
