/*
 * Shows the bookmarks of one file, or every bookmark when no file path is given, in a rounded
 * dialog. It reports the chosen bookmark's line number and distance from top through a callback
 * and lets single rows be deleted. create sets the callback and folder, then shows the dialog,
 * which runs onCreate: that lays out the list and loads bookmarks on a background task into the
 * shared bookmarks vector behind the adapter. Deletes run on the app task queue, reload, and swap
 * the vector's contents on the UI thread; cancel reports null and dismiss empties the vector.
 */
package org.test.flashtest.viewer.text.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Vector;

import app.store.Bookmark;
import app.store.BookmarkDao;

import app.dialog.DialogHelper2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.async.RxAsyncTask;

import dialog.ResultCallback2;

public class TvBookMarkDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener,
		DialogInterface.OnDismissListener, View.OnClickListener
{
	private Activity activity;
	private String folder;
	public ListView listView;
	public TextView emptyView;
	private ResultCallback2 callback;
	private boolean lightTheme = false;
	/**
	 * Pixel width of the strip at each row's right edge that the list's touch listener keeps for
	 * the delete icon; it stays 0, keeping nothing, until the adapter binds its first row.
	 */
	private int deleteWidth;
	private BookmarkDao bookmarkDao;
	public BookMarkAdapter adapter;
	/**
	 * Backs the adapter directly, so each change to it is followed by notifyDataSetChanged on the
	 * UI thread.
	 */
	private Vector<Bookmark> bookmarks = new Vector<Bookmark>();

	public TvBookMarkDialog(Activity activity, boolean lightTheme)
	{
		super(activity);
		this.lightTheme = lightTheme;

		initialize(activity);
	}

	private void initialize(Activity activity)
	{
		this.activity = activity;
		setOnCancelListener(this);
		setOnDismissListener(this);

		deleteWidth = 0;
	}

	private void setupList()
	{
		listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(emptyView);
		adapter = new BookMarkAdapter(activity, R.layout.bookmark_list_row, bookmarks);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView extras, View view, int position, long id)
			{
				if (position > -1)
				{
					Bookmark mark = adapter.getItem(position);
					if (mark != null)
					{
						// Sends line number first, then distance from top; the dialog is dismissed
						// below even when the item came back null.
						callback.run(new Integer[] { mark.lineNum, mark.distanceFromTop });
					}
					dismiss();
				}
			}
		});

		// Swallow touches on the delete icon area so the row itself is not selected
		listView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try
				{
					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						int x = (int) event.getX();
						@SuppressWarnings("unused")
						int y = (int) event.getY();

						Rect r = new Rect();
						v.getDrawingRect(r);
						// Example: in a 700 px wide list with deleteWidth 68, touches at x above
						// 632 return true, so the list never turns them into an item click; other
						// touches return false and are handled normally.
						if (x > (r.width() - deleteWidth))
						{
							return true;
						}
						break;
					}
				}
				catch (Exception e)
				{
					LogUtil.e(e);
				}
				return false;
			}
		});
	}

	public static TvBookMarkDialog create(Activity activity, boolean lightTheme, String bookmarkTitle, String folder, ResultCallback2 callback)
	{
		TvBookMarkDialog d = new TvBookMarkDialog(activity, lightTheme);
		// Window features must be requested before content is set, and content is set in onCreate
		// during show, so this call has to come first.
		d.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		// Set before show because onCreate starts the load that reads folder, and picks and cancel
		// both call callback.
		d.callback = callback;
		d.folder = folder;
		d.setTitle(bookmarkTitle);
		d.show();
		return d;
	}

	/**
	 * Queries destFile's bookmarks off the main thread and runs action from the result listener
	 * only when at least one exists; a null result skips it, and an error is only logged.
	 */
	public static void runIfBookmarked(final File destFile, final Runnable action)
	{
		RxAsyncTask.OnResultListener<Boolean> onResultListener = new RxAsyncTask.OnResultListener<Boolean>() {
			@Override
			public void onResult(Boolean bookmarked)
			{
				if (bookmarked != null && bookmarked)
				{
					action.run();
				}
			}

			@Override
			public void onError(Throwable error)
			{
				LogUtil.e(error);
			}
		};

		RxAsyncTask<Boolean> task = new RxAsyncTask<>(() -> {
			BookmarkDao bookmarkDao = new BookmarkDao(ImageViewerApp.textViewerDb);
			Vector<Bookmark> bookmarks = bookmarkDao.getBookmarksForFile(destFile.getAbsolutePath());
			if (bookmarks != null && bookmarks.size() > 0)
			{
				return true;
			}
			return false;
		}, onResultListener);
		task.execute();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancel passes null in place of the two-element array, so the caller can tell a cancel
		// from a pick.
		callback.run(null);
	}

	/**
	 * Binds each bookmark as "lineNum: comment" and points its delete icon at the dialog's
	 * onClick, with the row position as the icon's tag.
	 */
	private class BookMarkAdapter extends ArrayAdapter<Bookmark>
	{
		private LayoutInflater inflater;
		private TextView folderText;
		private ImageView deleteIcon;

		public BookMarkAdapter(Context context, int resource, List<Bookmark> objects)
		{
			super(context, resource, objects);
			this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = null;
			if (convertView == null)
			{
				v = (RelativeLayout) inflater.inflate(R.layout.bookmark_list_row, parent, false);
			}
			else
			{
				v = (RelativeLayout) convertView;
			}

			// A position out of range or a null item returns the row unbound.
			if (position >= 0 && position < getCount())
			{
				Bookmark g = getItem(position);
				if (g != null)
				{
					deleteIcon = (ImageView) v.findViewById(R.id.bookmarkDel);
					folderText = (TextView) v.findViewById(R.id.bookmarkFolder);
					if (lightTheme)
					{
						deleteIcon.setImageResource(R.drawable.delete_x_mark_gray);
					}
					else
					{
						deleteIcon.setImageResource(R.drawable.delete_x_mark);
					}
					folderText.setText(g.lineNum + ": " + g.comment);
					folderText.setSelected(true);

					// Measured once, from the first bound row: icon width plus 10 dp. If the icon
					// is 48 px wide and 10 dp converts to 20 px, deleteWidth is 68; an icon not
					// yet laid out reads width 0, leaving only the padding.
					if (deleteWidth == 0)
					{
						float paddingRight = (int) ScreenUtil.convertDpToPixel(getContext(), 10.0F);
						deleteWidth = (int)(deleteIcon.getWidth() + paddingRight);
					}

					// onClick reads this tag back to find which bookmark to delete.
					deleteIcon.setTag(Integer.valueOf(position));
					deleteIcon.setOnClickListener(TvBookMarkDialog.this);
				}
			}
			return v;
		}
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			final Integer position = (Integer) v.getTag();
			if (position != null)
			{
				// The entry is read on the UI thread at the tap, before the background work
				// starts.
				final Bookmark bookmark = bookmarks.get(position);
				ImageViewerApp.getTaskQueue().execute(new Runnable() {
					@Override
					public void run()
					{
						// Runs on the task queue thread: deletes by id, then reloads using the
						// same folder-or-all rule as onCreate.
						if (bookmarkDao.deleteBookmark(bookmark.bookmarkId))
						{
							Vector<Bookmark> allBookmarks = null;
							if (!TextUtils.isEmpty(folder))
							{
								allBookmarks = bookmarkDao.getBookmarksForFile(folder);
							}
							else
							{
								allBookmarks = bookmarkDao.getBookmarks(0, 0);
							}
							final Vector<Bookmark> refreshedList = allBookmarks;
							// The adapter's vector is only replaced on the UI thread, followed by
							// notifyDataSetChanged, so the list never sees it change mid-layout.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									bookmarks.clear();
									bookmarks.addAll(refreshedList);
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			LogUtil.e(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bookmark_list);

		int iconid = 0;
		if (lightTheme)
		{
			iconid = DialogHelper2.getInfoIcon(2);
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconid);
		}
		else
		{
			iconid = DialogHelper2.getInfoIcon(0);
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconid);
		}
		// Must be found before setupList, which registers it as the list's empty view.
		emptyView = (TextView) findViewById(R.id.empty);
		setupList();

		bookmarkDao = new BookmarkDao(ImageViewerApp.textViewerDb);
		// Loads off the main thread. A null or empty result adds nothing, so the empty view stays
		// shown.
		RxAsyncTask<Vector<Bookmark>> task = new RxAsyncTask<>(() -> {
			if (!TextUtils.isEmpty(folder))
			{
				return bookmarkDao.getBookmarksForFile(folder);
			}
			return bookmarkDao.getBookmarks(0, 0);
		}, new RxAsyncTask.OnResultListener<Vector<Bookmark>>() {
			@Override
			public void onResult(Vector<Bookmark> allBookmarks)
			{
				if (allBookmarks != null && allBookmarks.size() > 0)
				{
					bookmarks.addAll(allBookmarks);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onError(Throwable error)
			{
				LogUtil.e(error);
			}
		});
		task.execute();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Empties the shared vector whenever the dialog closes, whether by a pick, a cancel or a
		// direct dismiss.
		bookmarks.clear();
	}

}
