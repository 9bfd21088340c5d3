/*
 * Binds a grid of image thumbnails to a list of FileItem objects and routes taps on its cells. A
 * thumbnail tap opens a GIF player or a preview activity. A checkbox tap or a long press toggles
 * selection and drives a support action mode, and a name tap asks the activity for file details.
 * Each item's selected flag is the selection state read by sharing, deleting and the action mode
 * title. Deleting runs from deleteSelected through a confirm dialog and ConfirmCallback, then back
 * to removeDeletedItems, which also flags the activity's viewer adapters. Most methods rely on
 * setItems having run first, because items and adapter are assigned only there.
 */
package app.imagegrid;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MarshmallowGridView;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import org.test.flashtest.viewer.grid.GifMovieActivity;
import org.test.flashtest.viewer.grid.PreviewActivity;
import org.test.flashtest.viewer.grid.RectImageView;

import settings.AppSettings;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import app.image.DisplayOptions;
import app.image.ImageLoader;
import media.DeleteConfirmDialog;
import model.FileItem;

/**
 * 이미지 뷰어 그리드 관련 액션을 연결해주는 컨트롤러
 */
public class ImageGridController implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Time in ms of the last accepted thumbnail tap, used by onClick to drop taps that come less
	 * than 500 ms apart.
	 */
	private long lastClickTime = 0;
	private MarshmallowGridView gridView;
	public ImageAdapter adapter;
	/**
	 * Assigned by reference in setItems, so removals made here change the caller's list as well.
	 */
	private ArrayList items;
	AniImageViewerFastActivity activity;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayOptions displayOptions;
	/**
	 * Target decode size for thumbnails: 80 dp square, converted to pixels in the constructor.
	 */
	private ImageSize imageSize;
	/**
	 * Non-null only while selection mode is shown; onDestroyActionMode and finishActionMode set it
	 * back to null.
	 */
	protected ActionMode actionMode;
	private boolean isLightTheme = false;

	public ImageGridController(final AniImageViewerFastActivity activity) {
		isLightTheme = ThemeUtil.isUsingLightTheme(activity);
		this.activity = activity;
		gridView = (MarshmallowGridView) activity.findViewById(R.id.gridview);
		// Loading and failure both show the same transparent drawable; results are cached in
		// memory and on disk, and EXIF orientation is applied.
		displayOptions = new DisplayOptions.ImageOptionsBuilder()
				.showImageOnLoading(R.drawable.circle_menu_transparent)
				.showImageOnFail(R.drawable.circle_menu_transparent)
				.cacheInMemory()
				.cacheOnDisk()
				.considerExifParams(true)
				.build();
		int thumbDimen = (int) ScreenUtil.convertDpToPixel(80.0F);
		imageSize = new ImageSize(thumbDimen, thumbDimen);
	}

	/**
	 * 삭제된 파일들을 목록에서 제거한다.
	 */
	final void removeDeletedItems(ArrayList oklist, Boolean useTrash) {
		// For each path in oklist, the inner scan removes the first item with an equal path and
		// then stops. A path listed twice therefore removes up to two matching items, and 3 paths
		// against 10 items take at most 30 comparisons.
		try {
			for (int k = 0; k < oklist.size(); k++) {
				for (int i = 0; i < items.size(); i++) {
					String imgPath = (String) oklist.get(k);
					if (imgPath.equals(((FileItem) items.get(i)).path)) {
						// The break right after the removal keeps the index loop from running on
						// past the element that shifts into slot i.
						items.remove(i);
						break;
					}
				}
			}
			adapter.notifyDataSetChanged();

			// 뷰어 쪽 어댑터들에도 목록 변경을 알린다.
			activity.pageAdapter.refreshNeeded.set(true);
			activity.pageAdapter.notifyDataSetChanged();
			activity.imageAdapter.notifyDataSetChanged();
			// Once the last image is gone the viewer has nothing left to show, so a toast appears
			// and the activity closes.
			if (items.size() <= 0) {
				ToastUtil.show(activity, activity.getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT);
				activity.finish();
				return;
			}
		} catch (Exception e) {
			// A failure part way through is only logged and leaves the list partly updated.
			LogUtil.e(e);
		}
	}

	//액션모드에서의 타이틀 업데이트용
	private void updateActionModeTitle(int selectCount) {
		// The title reads selected/total, so 3 selected out of 12 items gives "3/12"; with no
		// adapter the title is blank.
		if (actionMode != null) {
			if (adapter != null) {
				actionMode.setTitle(selectCount + "/" + adapter.getCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Collects the selected items whose files still exist on disk and hands them to the share
	 * helper. Selected files that are gone are skipped, and an empty result shows the no-selection
	 * toast instead.
	 */
	public void shareSelectedFiles() {
		if (items == null) {
			return;
		}
		ArrayList<File> selectedList = new ArrayList<File>();
		for (int i = 0; i < items.size(); i++) {
			FileItem item = (FileItem) items.get(i);
			if (item.selected) {
				File fsrc = new File(item.path);
				if (fsrc.exists()) {
					selectedList.add(fsrc);
				}
			}
		}
		if (selectedList.size() == 0) {
			ToastUtil.show(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
		Util.sendFileToOtherApp(activity, selectedList, "");
	}

	/**
	 * actionmode활성화
	 */
	protected void startActionMode() {
		// Starts the mode only once; later calls only refresh the title.
		if (actionMode == null) {
			actionMode = activity.startSupportActionMode(new ActionMode.Callback() {

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Returning false tells the framework that the menu was not changed.
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Resetting the field lets a later selection open a new mode; selection is
					// cleared whenever the mode is destroyed.
					actionMode = null;
					clearSelection();
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					MenuInflater menuInflater = mode.getMenuInflater();
					menuInflater.inflate(R.menu.imageview_menu_on_selectmode, menu);
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					boolean result = true;
					// Delete and send are passed to the activity's menu handler; any other item is
					// reported as unhandled.
					switch (item.getItemId()) {
						case R.id.menu_delete:
							result = activity.onMenuAction(R.id.menu_delete);
							break;
						case R.id.menu_send:
							result = activity.onMenuAction(R.id.menu_send);
							break;
						default:
							result = false;
							break;
					}
					return result;
				}
			});
		}
		if (adapter != null)
			updateActionModeTitle(adapter.countSelected());
	}

	public void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void pauseImageLoader() {
		imageLoader.pause();
	}

	/**
	 * Reads straight from the controller's items list, and item ids are positions, so they shift
	 * whenever items are removed.
	 */
	class ImageAdapter extends BaseAdapter {

		/**
		 * Checkbox tint: the first color is for the checked state and the second, with its empty
		 * state set, matches every other state. The order matters because the first matching set
		 * wins.
		 */
		int[][] stateList = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};

		int[] colorList = new int[]{0xFF00BF9A, 0xFF008975};

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null, which both click handlers treat as a stale tap
			// and ignore.
			if (position < 0 || position >= items.size()) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder = null;
			if (convertView == null) {
				// A new row gets its listeners once here; a recycled row keeps them and only
				// receives fresh position tags below.
				convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_item, null);
				vHolder = new ViewHolder();
				vHolder.thumbView = (RectImageView) convertView.findViewById(R.id.grid_item_image);
				vHolder.thumbView.setOnClickListener(ImageGridController.this);
				vHolder.thumbView.setOnLongClickListener(ImageGridController.this);
				vHolder.checkBox = (CheckBox) convertView.findViewById(R.id.grid_item_check);
				CompoundButtonCompat.setButtonTintList(vHolder.checkBox, new ColorStateList(stateList, colorList));
				vHolder.checkBox.setOnClickListener(ImageGridController.this);
				vHolder.nameView = (TextView) convertView.findViewById(R.id.grid_item_name);
				vHolder.nameView.setOnClickListener(ImageGridController.this);
				vHolder.busyBar = (ProgressBar) convertView.findViewById(R.id.grid_item_busy);
				if (isLightTheme) {
					vHolder.nameView.setTextColor(Color.LTGRAY);
				}
				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}

			FileItem item = (FileItem) items.get(position);
			// The position is stored both as the plain tag read by the click handlers and under
			// the thumbImageUniversalLoader key.
			vHolder.thumbView.setTag(Integer.valueOf(position));
			vHolder.thumbView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
			Uri uri = Uri.fromFile(item.file);
			// The thumbnail is requested from a file URI at the 80 dp target size, with the
			// position passed along.
			imageLoader.displayImage(uri.toString(), vHolder.thumbView, displayOptions, position, imageSize, null);
			vHolder.checkBox.setTag(Integer.valueOf(position));
			// Set on every bind so a recycled checkbox never keeps the state of the row it showed
			// before.
			vHolder.checkBox.setChecked(item.selected);
			vHolder.nameView.setText(item.file.getName());
			vHolder.nameView.setTag(Integer.valueOf(position));

			return convertView;
		}

		public void clearSelection() {
			for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
				FileItem fItem = (FileItem) iterator.next();
				fItem.selected = false;
			}
			notifyDataSetChanged();
		}

		/**
		 * Linear pass over all items; it runs after each toggle to update the title.
		 */
		public int countSelected() {
			int result = 0;
			for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
				FileItem fItem = (FileItem) iterator.next();
				if (fItem.selected == true) {
					result++;
				}
			}
			return result;
		}

	}

	public void clearSelection() {
		if (adapter != null)
			adapter.clearSelection();
	}

	/**
	 * Builds the list of selected paths and opens the delete confirmation dialog. ConfirmCallback
	 * keeps this same list and later uses it to remove the items from the grid. With nothing
	 * selected, a toast is shown instead.
	 */
	public void deleteSelected() {
		if (items == null) {
			return;
		}
		ArrayList deletefileList = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			FileItem item = (FileItem) items.get(i);
			if (item.selected) {
				deletefileList.add(item.path);
			}
		}
		if (deletefileList.size() == 0) {
			ToastUtil.show(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
		DeleteConfirmDialog dlg = new DeleteConfirmDialog(activity, new ConfirmCallback(this, deletefileList));
		dlg.classifyPaths(deletefileList);
		dlg.showDialog();
	}

	/**
	 * Keeps a row's child views in the row's tag so recycled rows skip the view lookups.
	 */
	static class ViewHolder {
		RectImageView thumbView = null;
		CheckBox checkBox = null;
		TextView nameView = null;
		ProgressBar busyBar = null;
	}

	@Override
	public void onClick(View v) {
		// Only views tagged with an Integer position by getView are handled.
		if (v.getTag() == null || !(v.getTag() instanceof Integer)) {
			return;
		}
		int pos = (Integer) v.getTag();
		FileItem item = (FileItem) adapter.getItem(pos);
		if (item == null) {
			return;
		}
		// Thumbnail tap: in selection mode it only toggles the item; otherwise it opens a viewer.
		if (v instanceof ImageView) {
			if (actionMode != null) {
				item.selected = !item.selected;
				adapter.notifyDataSetChanged();
				updateActionModeTitle(adapter.countSelected());
				return;
			}

			long curClickTime = System.currentTimeMillis();
			long difTimeMsec = curClickTime - lastClickTime;

			// A tap 300 ms after an accepted one is dropped. Because lastClickTime moves only on
			// accepted taps, a tap at 600 ms passes.
			if (difTimeMsec < 500L) {
				return;
			}
			lastClickTime = curClickTime;

			// GIF files, matched by a case-insensitive extension check, open in the movie activity
			// without the folder list.
			if (item.name.toLowerCase().endsWith(".gif")) {
				Intent intent = new Intent(activity, GifMovieActivity.class);
				intent.putExtra("extra_imgpath", item.file.getAbsolutePath());
				activity.startActivity(intent);
				return;
			}

			// The rotation extra is added only when the angle is zero or more.
			int rotationAngle = ImageUtils.getImageValidAngle(ImageViewerApp.instance, item.file.getAbsolutePath());
			// The static list is reset first so a preview never sees names left from an earlier
			// launch; it is set again only if names are found.
			PreviewActivity.sharedFileNames = null;
			Intent intent = new Intent(activity, PreviewActivity.class);

			intent.putExtra("extra_imgpath", item.file.getAbsolutePath());
			intent.putExtra("extra_fullscreen", activity.isFullscreenEnabled());
			if (rotationAngle >= 0) {
				intent.putExtra("extra_rotaion_angle", rotationAngle);
			}

			ArrayList<String> names = new ArrayList<String>(); //이 폴더에 있는 이미지 목록
			String imageFolderPath = null; //첫 항목의 상위 폴더 경로
			// The folder comes from the first item that has a file, while the names of every item
			// with a file are passed whatever their folder.
			int nSize = items.size();
			if (nSize > 0) {
				FileItem finfo = null;
				for (int i = 0; i < nSize; i++) {
					finfo = (FileItem) items.get(i);
					if (finfo.file != null) {
						if (TextUtils.isEmpty(imageFolderPath))
							imageFolderPath = finfo.file.getParentFile().getAbsolutePath();
						names.add(finfo.file.getName());
					}
				}
			}
			if (names.size() > 0) {
				intent.putExtra("image_folder", imageFolderPath);
				PreviewActivity.sharedFileNames = names;
			}

			// With transitions on, the tapped thumbnail is the shared element for the preview's
			// enter animation.
			if (AppSettings.useTransitionAnimation()) {
				intent.putExtra("aniTransitionOnEnter", true);
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v, activity.getString(R.string.shared_element_to_preview_act));
				activity.startActivity(intent, options.toBundle());
			} else {
				activity.startActivity(intent);
			}
		} else if (v instanceof CheckBox) {
			// CheckBox extends TextView, so this test must come before the TextView branch. The
			// first selection opens the action mode, and dropping to zero selected closes it.
			item.selected = !item.selected;
			int selectCount = adapter.countSelected();
			if (selectCount > 0) {
				if (actionMode == null) {
					startActionMode();
				}
			} else {
				if (actionMode != null) {
					finishActionMode();
				}
			}
			updateActionModeTitle(selectCount);
			adapter.notifyDataSetChanged();
		} else if (v instanceof TextView) {
			//파일이름을 선택할 경우 파일 상세정보창을 보여준다.
			File srcF = new File(item.file.getAbsolutePath());
			// Details open only for a regular file that still exists.
			if (srcF.exists() && srcF.isFile()) {
				activity.startDetailTask(srcF);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getTag() == null || !(v.getTag() instanceof Integer)) {
			return false;
		}
		int pos = (Integer) v.getTag();
		FileItem item = (FileItem) adapter.getItem(pos);
		if (item == null) {
			return false;
		}
		// Only thumbnails react to a long press; returning false for other views leaves the event
		// unhandled.
		if (v instanceof ImageView) {
			item.selected = !item.selected;
			if (actionMode == null) {
				startActionMode();
			}
			adapter.notifyDataSetChanged();
			updateActionModeTitle(adapter.countSelected());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Wraps deleteSelected so any exception is logged instead of reaching the caller.
	 */
	public void deleteSelectedSafely() {
		try {
			deleteSelected();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Returns true only when an open mode was closed. Selection is cleared here and again by
	 * onDestroyActionMode, which does no harm.
	 */
	public boolean finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			clearSelection();
			return true;
		}
		return false;
	}

	public void clearSelectionSafely() {
		try {
			if (adapter != null) {
				adapter.clearSelection();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Replaces the list and binds a fresh adapter to the grid.
	 */
	public void setItems(ArrayList itemList) {
		items = itemList;
		adapter = new ImageAdapter();
		gridView.setAdapter(adapter);
	}

	public void scrollToItem(int position) {
		// Positions at or past the end of items are ignored, and any exception from setSelection
		// is logged.
		if (position < items.size()) {
			try {
				gridView.setSelection(position);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
}
