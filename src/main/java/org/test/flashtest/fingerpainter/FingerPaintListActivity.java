/*
 * Lists saved finger paintings in a grid and lets the user open, create and delete them. A
 * LoadPaintsTask scans the work folder off the UI thread for files starting with work_, pairs each
 * with a back_ image and a painter_ preferences file derived from its name, sorts them newest
 * first, and hands them to a new PaintListAdapter. Opening an item or creating one starts
 * FingerPaint with those three names under request code 2; an OK result triggers a fresh load.
 * Selection runs through a support action mode whose state (actionMode, allSelected) is shared by
 * the menu callbacks, the long-click handler and the adapter's check boxes.
 */
package org.test.flashtest.fingerpainter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatCheckBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;

import app.dialog.DialogHelper2;
import app.image.DisplayOptions;
import app.image.ImageLoader;
import settings.AppSettings;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import dialog.ResultCallback2;
import prefs.StoragePaths;

public class FingerPaintListActivity extends GalaxyMenuAppCompatActivity {
	private static final String TAG = "FingerPaintListActivity";
	private GridView gridView;
	private ViewGroup emptyView;
	private PaintListAdapter adapter;
	private LoadPaintsTask loadTask;
	private ActionMode actionMode;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayOptions displayOptions;
	private boolean allSelected = false;

	/**
	 * Folder holding background images; the loader looks up each back_ file here.
	 */
	public static File getBackDir() {
		return new File(StoragePaths.fingerPaintBackDir);
	}

	public static File getWorkDir() {
		return new File(StoragePaths.fingerPaintWorkDir);
	}

	/**
	 * actionMode is nulled here as well as in onDestroyActionMode, so the next startSelectionMode
	 * can open a new bar.
	 */
	private void exitSelectionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
		if (adapter != null) {
			adapter.clearChecked();
		}
	}

	/**
	 * The null check keeps at most one action mode open.
	 */
	private void startSelectionMode() {
		if (actionMode == null) {
			actionMode = startSupportActionMode(new ActionMode.Callback() {

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Also runs when the user closes the bar, keeping actionMode and allSelected
					// in step with what is on screen.
					actionMode = null;
					allSelected = false;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate(R.menu.paint_list_selection_menu, menu);
					allSelected = false;
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					final int id = item.getItemId();
					if (id == R.id.menu_select_all) {
						// The select-all item toggles: the first press checks every item, the next
						// clears them all.
						if (allSelected == false) {
							allSelected = true;
							if (adapter != null) {
								adapter.checkAll();
							}
						} else {
							allSelected = false;
							if (adapter != null) {
								adapter.clearChecked();
							}
						}
					} else if (id == R.id.menu_delete) {
						// Deleting only prompts when something is checked; on yes, the checked
						// items' files and preferences go, the empty view is updated and selection
						// mode closes.
						if (adapter != null && adapter.countChecked() > 0) {
							DialogHelper2.showYesNoPromptDialog(FingerPaintListActivity.this, getString(R.string.confirm), getString(R.string.paint_want_to_delete_selected_item), new ResultCallback2() {
								@Override
								public void run(Object resultObj) {
									if (resultObj != null && (boolean) resultObj) {
										adapter.deleteChecked();
										if (adapter.getCount() > 0) {
											emptyView.setVisibility(View.GONE);
										} else {
											emptyView.setVisibility(View.VISIBLE);
										}
										exitSelectionMode();
									}
								}
							});
						}
					}
					return false;
				}
			});
		}
	}

	/**
	 * Clears each named preference set, then deletes every file in shared_prefs whose name without
	 * .xml matches; returns how many names were handled, so [painter_1, painter_2] returns 2 even
	 * when no file matched.
	 */
	private int deletePrefs(ArrayList prefNames) {
		String path = getFilesDir().getParent() + "/shared_prefs/";
		File dir = new File(path);
		File[] files = dir.listFiles();
		int cout = 0;
		for (String prefName : (ArrayList<String>) prefNames) {
			SharedPreferences prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
			prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
			prefs.edit().clear().apply();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.exists() && file.isFile()) {
					String name = file.getName().replace(".xml", "");
					if (prefName.equals(name)) {
						file.delete();
					}
				}
			}
			cout++;
		}
		return cout;
	}

	/**
	 * Both names drop the five-character work_ prefix: work_123 gives back_123 and painter_123.
	 * The name must be at least five characters, or substring throws.
	 */
	private String backImageName(String workname) {
		return "back_" + workname.substring(5);
	}

	private String prefsName(String workname) {
		return "painter_" + workname.substring(5);
	}

	/**
	 * 프리퍼런스 파일 이름을 모은다.
	 */
	private ArrayList collectPrefNames() {
		// Returns every preferences name in shared_prefs that starts with painter_, minus the .xml
		// suffix; an unreadable folder gives an empty list.
		ArrayList prefNames = new ArrayList();

		String path = getFilesDir().getParent() + "/shared_prefs/";
		File dir = new File(path);
		String[] files = dir.list();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].replace(".xml", "");
			if (name.startsWith("painter_")) {
				prefNames.add(name);
			}
		}
		return prefNames;
	}

	private void loadPaints() {
		// Any running load is stopped first so only one task fills the adapter.
		if (loadTask != null) {
			loadTask.stopTask();
		}
		File dir = getWorkDir();
		dir.mkdirs();
		loadTask = new LoadPaintsTask(dir);
		loadTask.startTask(new Void[]{null});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//작업 후 리스트를 다시 읽어들인다.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Code 2 is the one both the item click and the create menu use to open
				// FingerPaint.
				case 2:
					if (!isFinishing()) {
						loadPaints();
					}
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Selection mode is closed before the activity goes back.
		exitSelectionMode();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paint_list_activity);

		gridView = (GridView) findViewById(R.id.gridView);
		emptyView = (ViewGroup) findViewById(R.id.emptyIv);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//선택한 페인팅 작업을 연다.
				PaintItem sel = (PaintItem) parent.getAdapter().getItem(position);
				// Only file names are passed, the same three the create menu builds; FingerPaint
				// must resolve them to folders itself.
				if (sel != null) {
					Intent intent = new Intent(FingerPaintListActivity.this, FingerPaint.class);
					intent.putExtra("work_filename", sel.workFile.getName());
					intent.putExtra("back_img_filename", sel.backFile.getName());
					intent.putExtra("pref_filename", sel.prefName);
					startActivityForResult(intent, 2);
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press toggles selection mode on or off.
				if (FingerPaintListActivity.this.actionMode == null) {
					startSelectionMode();
				} else {
					exitSelectionMode();
				}
				return true;
			}
		});

		displayOptions = new DisplayOptions.ImageOptionsBuilder()
				.cacheInMemory(true)
				.build();

		File dir = getWorkDir();
		dir.mkdirs();

		// A file with this fixed name in the older folder is moved into the work folder with a
		// work_ prefix so the loader lists it, unless a file of that name is already there.
		File oldDir = new File(StoragePaths.fingerPaintDir);
		File oldFp = new File(oldDir, ".17264321132");
		if (oldFp.exists()) {
			String workname = "work_" + (".17264321132");
			File nfile = new File(dir, workname);
			if (!nfile.exists()) {
				oldFp.renameTo(nfile);
			}
		}

		loadTask = new LoadPaintsTask(dir);
		loadTask.startTask(new Void[]{null});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater minflater = getMenuInflater();
		minflater.inflate(R.menu.paint_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the load so it does not show a dialog or touch the grid after the activity is
		// gone.
		if (loadTask != null) {
			loadTask.stopTask();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		int id = menuitem.getItemId();
		if (id == R.id.menu_create) {
			exitSelectionMode();
			//create paint file and preference file name.
			String workName = "work_" + System.currentTimeMillis();
			//back image file name
			String backName = backImageName(workName);
			//prefs file name
			String prefName = prefsName(workName);

			Intent intent = new Intent(this, FingerPaint.class);
			intent.putExtra("work_filename", workName);
			intent.putExtra("back_img_filename", backName);
			intent.putExtra("pref_filename", prefName);
			startActivityForResult(intent, 2);

		} else if (id == R.id.menu_select) {
			startSelectionMode();
		}

		return super.onOptionsItemSelected(menuitem);
	}

	/**
	 * Check states live on the PaintItem objects, so the adapter and the action mode read the same
	 * flags.
	 */
	class PaintListAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater inflater;
		private ArrayList items = new ArrayList();
		private ImageSize thumbSize;

		public PaintListAdapter(ArrayList items) {
			// The items are added to the adapter's own list, so removing from it does not change
			// the task's list.
			this.items.addAll(items);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int dimension = (int) getResources().getDimension(R.dimen.paint_list_cell);
			// Thumbnails are requested as squares the size of one grid cell.
			thumbSize = new ImageSize(dimension, dimension);
		}

		public void clearChecked() {
			for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
				PaintItem item = (PaintItem) iterator.next();
				item.checked = false;
			}
			notifyDataSetChanged();
		}

		public void deleteChecked() {
			ArrayList prefsToDelete = new ArrayList();
			for (int i = 0; i < items.size(); i++) {
				PaintItem item = (PaintItem) items.get(i);
				if (item.checked) {
					//파일 삭제
					if (item.workFile != null && item.workFile.exists()) item.workFile.delete();
					if (item.backFile != null && item.backFile.exists()) item.backFile.delete();
					//프리퍼런스 삭제
					if (StringUtils.isNotNull(item.prefName)) {
						SharedPreferences prefs = FingerPaintListActivity.this.getSharedPreferences(item.prefName, Context.MODE_PRIVATE);
						prefs.edit().clear().apply();
						prefsToDelete.add(item.prefName);
					}
					// Stepping i back after a removal makes the item that moved into slot i get
					// checked too.
					items.remove(i);
					i--;
				}
			}
			// Each preference set is cleared above; the backing files are removed here in one
			// pass.
			if (prefsToDelete.size() > 0) {
				deletePrefs(prefsToDelete);
			}
			notifyDataSetChanged();
		}

		public int countChecked() {
			int cnt = 0;
			for (int i = 0; i < items.size(); i++) {
				PaintItem item = (PaintItem) items.get(i);
				if (item.checked) {
					cnt++;
				}
			}
			return cnt;
		}

		public void checkAll() {
			for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
				PaintItem item = (PaintItem) iterator.next();
				item.checked = true;
			}
			notifyDataSetChanged();
		}

		/**
		 * 없으면 null을 반환
		 */
		@Override
		public Object getItem(int position) {
			Object item = null;
			// Positions past the end return null, and callers check for it.
			if (position < items.size()) {
				item = items.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.paint_list_grid_item, parent, false);

				holder = new ViewHolder();
				holder.thumbView = (ImageView) v.findViewById(R.id.thumbIv);
				holder.thumbBackView = (ImageView) v.findViewById(R.id.thumbBackIv);
				holder.dateView = (TextView) v.findViewById(R.id.dateTv);
				holder.checkBox = (AppCompatCheckBox) v.findViewById(R.id.selChk);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// Views are reused for other positions, so the position tag is reset on every bind for
			// onClick to read.
			holder.checkBox.setTag(Integer.valueOf(position));
			holder.checkBox.setOnClickListener(this);
			PaintItem item = (PaintItem) getItem(position);
			if (item != null) {
				holder.checkBox.setChecked(item.checked);
				holder.dateView.setText(item.date);

				//draw paint canvass
				if (item.workFile.exists()) {
					String imageUri = Uri.fromFile(item.workFile).toString();
					imageLoader.displayImage(imageUri, holder.thumbView, displayOptions, position, thumbSize, null);
				}
				//draw bg
				switch (item.bgMode) {
					case 1:
						ColorDrawable cd = new ColorDrawable(item.bgColor);
						holder.thumbBackView.setImageDrawable(cd);
						break;
					case 2:
						if (StringUtils.isNotNull(item.bgImagePath)) {
							String imageUri = Uri.fromFile(new File(item.bgImagePath)).toString();
							imageLoader.displayImage(imageUri, holder.thumbBackView, displayOptions, position, thumbSize, null);
						}
						break;
					default:
						holder.thumbBackView.setImageBitmap(null);
						break;
				}
			}
			return v;
		}

		@Override
		public void onClick(View v) {
			// The clicked box updates its item; any remaining check keeps selection mode open, and
			// none closes it.
			if (v instanceof CheckBox) {
				CheckBox chk = (CheckBox) v;
				Object tag = chk.getTag();
				if (tag != null && tag instanceof Integer) {
					int position = (int) tag;
					PaintItem item = (PaintItem) getItem(position);
					if (item != null) {
						item.checked = chk.isChecked();
					}
				}

				if (countChecked() > 0) {
					startSelectionMode();
				} else {
					exitSelectionMode();
				}
			}
		}
	}

	/**
	 * Builds the PaintItem list in doInBackground and installs it in onPostExecute; stopped,
	 * cancellation or a finishing activity ends it early.
	 */
	class LoadPaintsTask extends CommonTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		ArrayList paints = new ArrayList();
		boolean stopped = false;
		File dir;

		LoadPaintsTask(File dir) {
			this.dir = dir;
		}

		private boolean shouldStop() {

			if (stopped || isCancelled() || FingerPaintListActivity.this.isFinishing()) {
				return true;
			}
			return false;
		}

		/**
		 * True if the first eight bytes equal PNG_SIGNATURE, or if the first four, read as a
		 * big-endian int, equal an OTHER_SIGNATURE entry; shorter files and read errors give
		 * false.
		 */
		private boolean isPngFile(File f) {
			boolean b = false;
			// PNG 파일의 시그니처 (Signature)
			final byte[] PNG_SIGNATURE = {(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};
			final int[] OTHER_SIGNATURE = {0xffd8ffdb, 0xffd8ffe0, 0xffd8ffe1};
			InputStream is = null;
			try {
				is = new FileInputStream(f);
				byte[] header = new byte[PNG_SIGNATURE.length];
				if (is.read(header) == PNG_SIGNATURE.length) {
					if (Arrays.equals(header, PNG_SIGNATURE)) {
						b = true;
					} else {
						// bytes are masked so the leading four bytes form an unsigned big-endian value
						int exifLen = ((header[0] & 0xff) << 24) + ((header[1] & 0xff) << 16) + ((header[2] & 0xff) << 8) + (header[3] & 0xff);
						for (int i = 0; i < OTHER_SIGNATURE.length; i++) {
							if (OTHER_SIGNATURE[i] == exifLen) {
								b = true;
								break;
							}
						}
					}
				}
			} catch (IOException e) {
				LogUtil.e(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			return b;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A task stopped before it started shows no dialog.
			if (shouldStop()) return;
			progressDialog = ProgressDialogX.show(FingerPaintListActivity.this, getString(R.string.loading), getString(R.string.msg_wait_a_moment));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			// Cancelling the dialog stops the load, unless the activity is already finishing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (FingerPaintListActivity.this.isFinishing()) return;
					stopTask();
				}
			});
		}

		public void stopTask() {
			// stopped is set first, so the next shouldStop check in doInBackground ends the scan;
			// further calls do nothing.
			if (stopped == false) {
				stopped = true;
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			//collect has preferences name
			ArrayList prefNames = collectPrefNames();

			if (dir.exists()) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						// The prefix test is case-insensitive, so WORK_1 also matches.
						filename = filename.toLowerCase();
						if (filename.startsWith("work_")) {
							LogUtil.d(TAG, "true");
							return true;
						}
						LogUtil.d(TAG, "false");
						return false;
					}
				};

				File[] files = dir.listFiles(filter);
				if (shouldStop()) return null;
				// Starts with every painter_ name; each work file found removes its own, and the
				// leftovers, which have no work file, are deleted at the end.
				ArrayList removePrefNames = new ArrayList();
				removePrefNames.addAll(prefNames);
				if (files != null && files.length > 0) {
					// Newest first: a file modified at 200 sorts before one modified at 100.
					Arrays.sort(files, new Comparator() {
						public int compareFiles(File f1, File f2) {
							final long lastModified1 = f1.lastModified();
							final long lastModified2 = f2.lastModified();
							if (lastModified1 < lastModified2) {
								return 1;
							} else if (lastModified1 > lastModified2) {
								return -1;
							}
							return 0;
						}

						@Override
						public int compare(Object f1, Object f2) {
							return compareFiles((File) f1, (File) f2);
						}
					});

					for (File f : files) {
						if (f.isFile()) {
							if (shouldStop()) return null;
							String prefsName = prefsName(f.getName());
							// The name is dropped before the signature check, so preferences of a
							// work file that fails it are kept even though it is not listed.
							removePrefNames.remove(prefsName);
							String backName = backImageName(f.getName());
							File backFile = new File(getBackDir(), backName);
							if (isPngFile(f) == false) continue;
							//build paint item
							if (shouldStop()) return null;
							// The mode defaults to 2 when a back image exists and 1 otherwise, and
							// is saved when missing so later loads read the same value.
							int bgMode = backFile.exists() ? 2 : 1;
							SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
							bgMode = prefs.getInt("BK_COLOR_MODE", bgMode);
							if (prefs.contains("BK_COLOR_MODE") == false) {
								prefs.edit().putInt("BK_COLOR_MODE", bgMode).apply();
							}
							String bgImagePath = prefs.getString("BK_IMG_PATH", backFile.getAbsolutePath());
							int bgColor = prefs.getInt("BK_COLOR", 0);
							// In color mode a leftover background image is deleted.
							if (bgMode == 1 && backFile.exists()) {
								backFile.delete();
							}
							Date date = new Date();
							date.setTime(f.lastModified());
							String strDate = AppSettings.dateFormat.format(date);
							PaintItem item = new PaintItem(f, backFile, prefsName, strDate, bgMode, bgImagePath, bgColor);
							paints.add(item);
						}
					}
				}
				//verify for prefs
				if (shouldStop()) return null;
				if (removePrefNames.size() > 0) {
					deletePrefs(removePrefNames);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (shouldStop()) return;
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// A new adapter is built on every load, so earlier check marks are lost.
				adapter = new PaintListAdapter(paints);
				gridView.setAdapter(adapter);
				if (adapter.getCount() > 0) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
			} finally {
				// Marking the task stopped in finally makes a later stopTask do nothing, even
				// after an early return.
				stopped = true;
			}
		}
	}

	/**
	 * One grid cell's data; checked is the only field changed after construction.
	 */
	class PaintItem {
		File workFile;
		File backFile;
		String prefName;
		String date;
		int bgMode;
		String bgImagePath;
		int bgColor;
		boolean checked;

		public PaintItem(File workFile, File backFile, String prefName, String date, int bgMode, String bgImagePath, int bgColor) {
			this.workFile = workFile;
			this.backFile = backFile;
			this.prefName = prefName;
			this.date = date;
			this.bgMode = bgMode;
			this.bgImagePath = bgImagePath;
			this.bgColor = bgColor;
		}
	}

	/**
	 * Cached in each cell's tag so getView skips findViewById on reused views.
	 */
	class ViewHolder {
		ImageView thumbView;
		ImageView thumbBackView;
		TextView dateView;
		AppCompatCheckBox checkBox;
	}

}
