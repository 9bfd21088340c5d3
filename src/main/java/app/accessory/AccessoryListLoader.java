/*
 * Builds the list of accessory menu entries for an activity in the background and hands it to a
 * ChoiceListener. startLoading creates an AccessoryLoadTask, and its background step calls
 * loadOrderedAccessories. That method registers the built-in AccessoryItem objects by id, orders
 * them by a saved JSON preference or a built-in default, and appends any registered item the order
 * leaves out. The task then keeps only visible items, turns each into a PopupEntry with its icon,
 * and passes the list to the listener when it finishes. The activity is held weakly, so loading
 * yields nothing once it is gone or finishing.
 */
package app.accessory;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dalvero.twozerogame.Game2048MainActivity;
import com.renvanix.TransportMainActivity;

import fc.app.FolderCompareWrapperAct;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tools.AccessoryItem;

import popupmenu.PopupEntry;

import listener.ChoiceListener;

import prefs.AppPrefs;

import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.dalvero.zipperplus7v2.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.quickshortcut.PermissionMgrShortCutAct;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

public class AccessoryListLoader {
	/**
	 * Held weakly so the loader does not keep the activity alive; every use reads it again and
	 * bails out when it is null or finishing.
	 */
	private WeakReference activityRef;
	/**
	 * Set by startLoading and read by the task only when it finishes, so whichever listener is
	 * stored here at that moment is the one called.
	 */
	private ChoiceListener callback;
	private AccessoryLoadTask loadTask;

	/**
	 * One load run: accessories receives the ordered items and results the visible ones as
	 * PopupEntry objects; stopped is set once the result has been delivered or dropped.
	 */
	class AccessoryLoadTask extends CommonTask<Void, Void, Void> {
		private boolean stopped = false;
		private ArrayList accessories = new ArrayList();
		private List results = new ArrayList();

		/**
		 * True from creation until onPostExecute has run or the task is cancelled, which is what
		 * isLoading reports.
		 */
		public boolean isRunning() {
			return !__isStop();
		}

		private boolean __isStop() {
			return stopped || isCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (__isStop()) return;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (__isStop()) return null;
			try {
				// If the activity is gone or finishing, results stays empty and, unless cancelled,
				// the listener later receives an empty list.
				if (activityRef.get() == null || ((Activity) activityRef.get()).isFinishing()) {
					return null;
				}
				loadOrderedAccessories(accessories);
				for (int i = 0; i < accessories.size(); i++) {
					AccessoryItem item = (AccessoryItem)accessories.get(i);
					// Hidden items are dropped only here; they still take part in the ordering
					// done by loadOrderedAccessories.
					if (item.visible) {
						PopupEntry pe = new PopupEntry(item.id, item.title,
								((Activity) activityRef.get()).getResources().getDrawable(item.iconResId));
						pe.setEnabled(true);
						results.add(pe);
					}
				}
			}
			catch(Exception e) {
				// Any failure, such as a missing icon resource, is logged, and the entries built
				// so far are still delivered.
				LogUtil.e(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A cancelled or already stopped task marks itself done without calling the listener.
			if (__isStop()) {
				stopped = true;
				return;
			}
			callback.onChoice(results);
			stopped = true;
		}
	}

	public AccessoryListLoader(Activity act) {
		this.activityRef = new WeakReference(act);
	}

	public boolean isLoading() {
		return loadTask != null && loadTask.isRunning();
	}

	/**
	 * Replaces the listener and the task reference without cancelling an earlier task; isLoading
	 * then reflects only the new task.
	 */
	public void startLoading(ChoiceListener callback) {
		this.callback = callback;
		this.loadTask = new AccessoryLoadTask();
		this.loadTask.startTask(new Void[]{null});
	}

	/**
	 * Registers each built-in accessory in sa under its numeric id and records the ids in
	 * registration order, which is the order used when appending items the saved order omits. sa
	 * is cleared first, but ids is only appended to.
	 */
	private void addAccessories(Activity act, SparseArray sa, ArrayList ids) {
		sa.clear();
		int aid = 0;
		aid = 11;
		AccessoryItem item6 = new AccessoryItem(aid, true, R.drawable.ic_calendar_96,
				act.getString(R.string.fun_photo_calendar), PhotoAlbumTabActivity.class.getName());
		sa.put(aid, item6);
		ids.add(aid);

		aid = 15;
		AccessoryItem itemImageResize = new AccessoryItem(aid, true, R.drawable.ic_resize_96,
				act.getString(R.string.fun_image_resize), ImagePreViewActivity.class.getName());
		sa.put(aid, itemImageResize);
		ids.add(aid);

		aid = 17;
		AccessoryItem item14 = new AccessoryItem(aid, true, R.drawable.ic_comic_96,
				act.getString(R.string.fun_comic_viewer), ComicViewerFastActivity.class.getName());
		sa.put(aid, item14);
		ids.add(aid);

		aid = 20;
		AccessoryItem itemTextViewer = new AccessoryItem(aid, true, R.drawable.ic_book_96,
				act.getString(R.string.text_viewer), ActText.class.getName());
		sa.put(aid, itemTextViewer);
		ids.add(aid);

		aid = 18;
		AccessoryItem itemMediaScanner = new AccessoryItem(aid, true, R.drawable.ic_inspect_puzzle_96,
				act.getString(R.string.fun_media_scanner), StartPageActivity.class.getName());
		sa.put(aid, itemMediaScanner);
		ids.add(aid);

		aid = 19;
		AccessoryItem itemClearCache = new AccessoryItem(aid, true, R.drawable.ic_broom_96,
				act.getString(R.string.menu_item_clearcache), StartPageActivity.class.getName());
		sa.put(aid, itemClearCache);
		ids.add(aid);

		aid = 24;
		AccessoryItem itemFingerPainter = new AccessoryItem(aid, true, R.drawable.ic_paint_palette_96,
				act.getString(R.string.finger_painter), FingerPaintListActivity.class.getName());
		sa.put(aid, itemFingerPainter);
		ids.add(aid);

		aid = 16;
		AccessoryItem itemTextEditor = new AccessoryItem(aid, true, R.drawable.ic_pencil_96,
				act.getString(R.string.fun_text_editor), StartPageActivity.class.getName());
		sa.put(aid, itemTextEditor);
		ids.add(aid);

		aid = 14;
		AccessoryItem itemPhotoMap = new AccessoryItem(aid, true, R.drawable.ic_map_96,
				act.getString(R.string.fun_photo_map), StartPageActivity.class.getName());
		sa.put(aid, itemPhotoMap);
		ids.add(aid);

		aid = 21;
		AccessoryItem itemFileShare = new AccessoryItem(aid, true, R.drawable.ic_data_transfer_96,
				act.getString(R.string.menu_item_file_share), TransportMainActivity.class.getName());
		sa.put(aid, itemFileShare);
		ids.add(aid);

		aid = 22;
		AccessoryItem itemFolderCompare = new AccessoryItem(aid, true, R.drawable.ic_scale_96,
				act.getString(R.string.menu_item_folder_compare), FolderCompareWrapperAct.class.getName());
		sa.put(aid, itemFolderCompare);
		ids.add(aid);

		aid = 23;
		AccessoryItem itemColorPicker = new AccessoryItem(aid, true, R.drawable.ic_color_dropper_96,
				act.getString(R.string.title_activity_color_picker), PhotoColorPickerActivity.class.getName());
		sa.put(aid, itemColorPicker);
		ids.add(aid);

		aid = 27;
		AccessoryItem itemPaidAppList = new AccessoryItem(aid, true,
				R.drawable.ic_dollar_96, act.getString(R.string.fun_paid_app_list), StartPageActivity.class.getName());
		sa.put(aid, itemPaidAppList);
		ids.add(aid);

		aid = 28;
		AccessoryItem itemPermissionMgr = new AccessoryItem(aid, true, R.drawable.ic_protect_96,
				act.getString(R.string.fun_permission_mgr), PermissionMgrShortCutAct.class.getName());
		sa.put(aid, itemPermissionMgr);
		ids.add(aid);

		aid = 29;
		AccessoryItem itemGameGame = new AccessoryItem(aid, true, R.drawable.ic_game_controller_96,
				"2048", Game2048MainActivity.class.getName());
		sa.put(aid, itemGameGame);
		ids.add(aid);
	}

	/**
	 * Fills items with the saved order followed by the rest. Example: a saved list of [{id 15},{id
	 * 11}] yields 15, 11, then 17, 20, 18, 19, 24, 16, 14, 21, 22, 23, 27, 28, 29 in registration
	 * order.
	 */
	public void loadOrderedAccessories(ArrayList items) {
		SparseArray sa = new SparseArray();
		ArrayList ids = new ArrayList();

		try {
			if (activityRef.get() == null || ((Activity) activityRef.get()).isFinishing()) {
				return;
			}
			addAccessories((Activity) activityRef.get(), sa, ids);

			final String prefKey = "pref_accessory_orders";

			// The stored value is a JSON object whose list array holds one object per item with id
			// and visible; an empty value falls back to the default below.
			String order = AppPrefs.getStringOr((Context) activityRef.get(), prefKey, "");
			if (TextUtils.isEmpty(order)) {
				order = "{\"list\":[{\"visible\":true,\"id\":11},{\"visible\":true,\"id\":15},{\"visible\":true,\"id\":17},{\"visible\":true,\"id\":20},{\"visible\":true,\"id\":18},{\"visible\":true,\"id\":38},{\"visible\":true,\"id\":19},{\"visible\":true,\"id\":26},{\"visible\":true,\"id\":24},{\"visible\":true,\"id\":16},{\"visible\":false,\"id\":14},{\"visible\":true,\"id\":21},{\"visible\":true,\"id\":22},{\"visible\":true,\"id\":30},{\"visible\":true,\"id\":23},{\"visible\":false,\"id\":27},{\"visible\":true,\"id\":33},{\"visible\":true,\"id\":34},{\"visible\":true,\"id\":35},{\"visible\":true,\"id\":36},{\"visible\":true,\"id\":29}]}";
			}

			if (StringUtils.isNotNull(order)) {
				try {
					JSONObject jobj = new JSONObject(order);
					JSONArray jarray = jobj.optJSONArray("list");
					// If list is absent, optJSONArray returns null and this loop throws; that and
					// any other parse error is logged, items added so far are kept, and the loop
					// below still appends the rest.
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject mobj = jarray.getJSONObject(i);
						int index = mobj.optInt("id");
						// Ids with no registered item are skipped, so the order may name
						// accessories that are not registered here; an id listed twice adds the
						// same object twice.
						AccessoryItem it = (AccessoryItem) sa.get(index);
						if (it != null) {
							it.readJson(mobj);
							items.add(it);
						}
					}
				}
				catch(Exception e) {
					LogUtil.e(e);
				}
			}

			// append the known accessories that the saved order does not list
			for (int i = 0; i < ids.size(); i++) {
				// Each registered id not already present in items is appended, in registration
				// order.
				AccessoryItem item = (AccessoryItem) sa.get(((Integer) ids.get(i)).intValue());
				boolean bAdd = true;
				for (Object obj : items) {
					AccessoryItem ai = (AccessoryItem) obj;
					if (item.id == ai.id) {
						bAdd = false;
						break;
					}
				}
				if (bAdd) {
					items.add(item);
				}
			}

		}
		catch(Exception e) {
			// Failures outside the JSON parse, such as a missing string resource, are logged and
			// may leave items partly filled.
			LogUtil.e(e);
		}
	}
}
