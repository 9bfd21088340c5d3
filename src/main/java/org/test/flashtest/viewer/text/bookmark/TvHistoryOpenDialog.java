/*
 * Lists recently opened files in a rounded dialog sized to 90% of the screen width. It hands a
 * picked path to a BiCallback, deletes single entries, and has a button that reports (null, true)
 * and closes. create sets the callback and shows the dialog; onCreate then lays out the view,
 * wires the list and button, and loads recent history on a background task into the histories
 * vector that backs the adapter. Row deletes run on the app task queue and swap the reloaded list
 * in on the UI thread; dismiss empties the vector.
 */
package org.test.flashtest.viewer.text.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import app.store.History;
import app.store.HistoryDao;

import app.dialog.DialogHelper2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.async.RxAsyncTask;

import dialog.BiCallback;

public class TvHistoryOpenDialog extends RoundCornerDialog implements
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {
	private Activity activity;
	private ListView listView;
	private TextView emptyView;
	private Button deleteButton;
	private BiCallback callback;
	private boolean lightTheme = false;
	/**
	 * Pixel width of the right-edge strip the touch listener keeps for the delete icon; 0 until
	 * the adapter binds its first row.
	 */
	private int deleteWidth;
	private HistoryDao historyDao;
	public HistoryAdapter adapter;
	/**
	 * Backs the adapter directly; each change is followed by notifyDataSetChanged on the UI
	 * thread.
	 */
	private Vector<History> histories = new Vector<>();

	public TvHistoryOpenDialog(Activity activity, boolean lightTheme) {
		super(activity);
		this.lightTheme = lightTheme;

		initialize(activity);
	}

	private void initialize(Activity activity) {
		this.activity = activity;
		setOnCancelListener(this);
		setOnDismissListener(this);

		deleteWidth = 0;
	}

	private void setupList() {
		listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(emptyView);
		adapter = new HistoryAdapter(activity, R.layout.bookmark_list_row,
				histories);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView extras, View view, int position, long id) {
				if (position > -1) {
					History history = adapter.getItem(position);
					if (history != null) {
						// Callers tell outcomes apart by the pair: a pick gives (filePath, false),
						// the delete button (null, true) and a cancel (null, null).
						callback.onResult(history.filePath, false);
					}
					dismiss();
				}
			}
		});

		// Swallow touches on the delete icon area so the row itself is not selected
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						int x = (int) event.getX();
						@SuppressWarnings("unused")
						int y = (int) event.getY();

						Rect r = new Rect();
						v.getDrawingRect(r);
						// Example: in a 700 px wide list with deleteWidth 68, touches at x above
						// 632 are consumed so no item click follows; others fall through to normal
						// handling.
						if (x > (r.width() - deleteWidth)) {
							return true;
						}
						break;
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
				return false;
			}
		});
	}

	/**
	 * Sets the window to 90% of the activity's display width with wrap-content height (-2); a 1080
	 * px wide screen gives 972 px. A failure is only logged, leaving the width set before the
	 * call.
	 */
	private void setDialogWidth() {
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int width = displayMetrics.widthPixels;
			getWindow().setLayout((int) (width * 0.90), -2);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public static TvHistoryOpenDialog create(Activity activity,
			boolean lightTheme, String bookmarkTitle, BiCallback callback) {
		TvHistoryOpenDialog d = new TvHistoryOpenDialog(activity, lightTheme);
		// Must come before show, since content is set in onCreate and window features cannot be
		// requested after that.
		d.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		d.callback = callback;
		d.setTitle(bookmarkTitle);
		d.show();
		return d;
	}

	/**
	 * Checks off the main thread whether any recent history exists and runs action from the result
	 * listener only if so; a null result skips it and an error is only logged.
	 */
	public static void runIfHistoryExists(final Runnable action) {
		RxAsyncTask.OnResultListener<Boolean> onResultListener = new RxAsyncTask.OnResultListener<Boolean>() {
			@Override
			public void onResult(Boolean bookmarked) {
				if (bookmarked != null && bookmarked) {
					action.run();
				}
			}

			@Override
			public void onError(Throwable error) {
				LogUtil.e(error);
			}
		};

		RxAsyncTask<Boolean> task = new RxAsyncTask<>(() -> {
			HistoryDao historyDao = new HistoryDao(ImageViewerApp.textViewerDb);
			Vector<History> histories = historyDao.getRecentHistory();
			if (histories != null && histories.size() > 0) {
				return true;
			}
			return false;
		}, onResultListener);
		task.execute();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		callback.onResult(null, null);
	}

	/**
	 * Binds each entry's file path and points its delete icon at the dialog's onClick, caching row
	 * views in a ViewHolder.
	 */
	private class HistoryAdapter extends ArrayAdapter<History> {
		private LayoutInflater inflater;

		public HistoryAdapter(Context context, int resource,
				List<History> objects) {
			super(context, resource, objects);
			this.inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder holder;
			// A new row looks up its two views once and keeps them in a ViewHolder stored as the
			// row's tag; recycled rows take them back from that tag.
			if (convertView == null) {
				v = (RelativeLayout) inflater.inflate(R.layout.bookmark_list_row, parent, false);

				holder = new ViewHolder();
				holder.deleteIcon = (ImageView) v
						.findViewById(R.id.bookmarkDel);
				holder.folderText = (TextView) v
						.findViewById(R.id.bookmarkFolder);

				v.setTag(holder);
			} else {
				v = (RelativeLayout) convertView;
				holder = (ViewHolder) v.getTag();
			}

			// An out-of-range position yields null, and the row is returned unbound.
			History g;
			if (position >= 0 && position < getCount()) {
				g = getItem(position);
			} else {
				g = null;
			}
			if (g != null) {
				if (lightTheme) {
					holder.deleteIcon.setImageResource(R.drawable.delete_x_mark_gray);
				} else {
					holder.deleteIcon.setImageResource(R.drawable.delete_x_mark);
				}
				holder.folderText.setText(g.filePath);
				holder.folderText.setSelected(true);

				// Measured once, from the first bound row: icon width plus 10 dp. A 48 px icon
				// with 10 dp converting to 20 px gives 68; an icon not yet laid out reads width 0.
				if (deleteWidth == 0) {
					float paddingRight = (int) ScreenUtil.convertDpToPixel(getContext(), 10.0F);
					deleteWidth = (int) (holder.deleteIcon.getWidth() + paddingRight);
				}

				// The row view's tag holds the ViewHolder, while the icon's own tag holds the
				// position that onClick reads back.
				holder.deleteIcon.setTag(Integer.valueOf(position));
				holder.deleteIcon.setOnClickListener(TvHistoryOpenDialog.this);
			}
			return v;
		}

	}

	class ViewHolder {
		ImageView deleteIcon;
		TextView folderText;
	}

	@Override
	public void onClick(View v) {
		// The delete button is checked first, since it carries no position tag.
		if (deleteButton == v) {
			callback.onResult(null, true);
			dismiss();
			return;
		}
		try {
			final Integer position = (Integer) v.getTag();
			if (position != null) {
				// Taken at the tap, so a refresh landing before this run cannot swap the entry.
				final History history = histories.get(position);
				ImageViewerApp.getTaskQueue().execute(new Runnable() {
					@Override
					public void run() {
						if (history != null) {
							try {
								// Runs on the task queue thread: deletes by id and reloads recent
								// history; failures are logged and leave the list unchanged.
								if (historyDao.deleteHistory(history.historyId)) {
									Vector<History> allBookmarks = historyDao.getRecentHistory();
									final Vector<History> refreshedList = allBookmarks;
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// A null reload leaves the list empty rather than
											// stale.
											histories.clear();
											if (refreshedList != null) {
												histories.addAll(refreshedList);
											}
											adapter.notifyDataSetChanged();
										}
									});
								}
							} catch (Exception e) {
								LogUtil.e(e);
							}
						}
					}
				});
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.text_history_list);

		int iconid;
		int themeMode = 0;
		// The title icon follows ThemeUtil, not the lightTheme field, which only picks the delete
		// icon drawable.
		if (ThemeUtil.isUsingLightTheme(getContext())) {
			themeMode = 2;
		}
		iconid = DialogHelper2.getInfoIcon(themeMode);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconid);
		// Starts at full width; setDialogWidth then narrows it to 90% of the display.
		getWindow().setLayout(-1, -2);
		setDialogWidth();
		emptyView = (TextView) findViewById(R.id.empty);
		// Found before any click can arrive, because onClick compares the clicked view against
		// this field.
		deleteButton = (Button) findViewById(R.id.deleteListBtn);
		deleteButton.setOnClickListener(this);
		setupList();

		historyDao = new HistoryDao(ImageViewerApp.textViewerDb);
		RxAsyncTask<Vector<History>> task = new RxAsyncTask<>(
				() -> historyDao.getRecentHistory(),
				new RxAsyncTask.OnResultListener<Vector<History>>() {
					@Override
					public void onResult(Vector<History> allBookmarks) {
						// A null or empty result adds nothing, so the empty view stays shown.
						if (allBookmarks != null && allBookmarks.size() > 0) {
							histories.addAll(allBookmarks);
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onError(Throwable error) {
						LogUtil.e(error);
					}
				});
		task.execute();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Empties the shared vector whenever the dialog closes, by pick, cancel, button or a
		// direct dismiss.
		histories.clear();
	}

}
