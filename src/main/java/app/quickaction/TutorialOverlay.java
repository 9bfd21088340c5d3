/*
 * Shows a one-time tutorial popup for a numbered screen type. The constructor picks and inflates a
 * layout for the type, and shouldShowTutorial checks a per-type preference flag. showAtAnchor
 * displays the popup and sets that flag so the same tutorial is not offered again. The visible
 * field, cleared by dismiss, is combined with the base class state in isShowing.
 */
package app.quickaction;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import prefs.AppPrefs;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.tutorial.TutorialBase;
import org.test.flashtest.util.LogUtil;

public class TutorialOverlay extends TutorialBase {
	private View contentView;
	private int tutorialType;
	private boolean visible = false;
	private LayoutInflater inflater;

	public TutorialOverlay(Context context, int type) {
		super(context);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		tutorialType = type;

		int resId = R.layout.tutorial_textviewer_top;
		// Several types share a layout but keep their own preference key; for example, 3 and 5
		// both use fc_tutorial1. Types outside 1 to 13 get -1, and no content view is inflated.
		if (type == 2) {
			resId = R.layout.tutorial_sdcard_status_layout1;
		} else if (type == 3 || type == 5) {
			resId = R.layout.fc_tutorial1;
		} else if (type == 4) {
			resId = R.layout.paint_tutorial1;
		} else if (type == 9 || type == 11) {
			// text and comic viewers use the default layout
		} else if (type == 1) {
			resId = R.layout.tutorial_layout1;
		} else if (type == 10
				|| type == 12
				|| type == 13) {
			resId = R.layout.tutorial_filebrowser_bottom;
		} else if (type == 6
				|| type == 7
				|| type == 8) {
			resId = R.layout.tutorial_dropbox_left_drawer;
		} else {
			resId = -1;
		}
		if (resId > -1) {
			inflateTutorialLayout(resId);
		}
	}

	/**
	 * Returns false for types without a key. Otherwise it returns true until the stored flag for
	 * that key has been set true, which showAtAnchor does.
	 */
	public static boolean shouldShowTutorial(Context context, int tutorialType) {
		String key = prefKeyForType(tutorialType);
		if (TextUtils.isEmpty(key))
			return false;

		boolean bval = AppPrefs.getBooleanPref(context, key);
		return !bval;
	}

	private static String prefKeyForType(int type) {
		String key = "";
		if (type == 1) {
			key = "start_screen_key";
		} else if (type == 2) {
			key = "sdcard_status_pref_key";
		} else if (type == 3) {
			key = "folder_compare_start_pref_key";
		} else if (type == 5) {
			key = "smb_client_pref_key";
		} else if (type == 4) {
			key = "finger_paint_start_pref_key";
		} else if (type == 9) {
			key = "textviewer_hidden_menubtn_key";
		} else if (type == 11) {
			key = "comicviewer_hidden_menubtn_key";
		} else if (type == 10) {
			key = "filebrowser_hidden_menubtn_key";
		} else if (type == 12) {
			key = "application_mgr_hidden_menubtn_key";
		} else if (type == 13) {
			key = "sdcard_status_hidden_menubtn_key";
		} else if (type == 6) {
			key = "dropbox_leftdrawer";
		} else if (type == 7) {
			key = "googledrive_leftdrawer";
		} else if (type == 8) {
			key = "onedrive_leftdrawer";
		}
		return key;
	}

	private void inflateTutorialLayout(int resId) {
		contentView = (ViewGroup) inflater.inflate(resId, null);
		setContentView(contentView);
		// Tapping the view with id contentLayout dismisses the popup; layouts without such a view
		// get no tap handler here.
		ViewGroup contentLayout = (ViewGroup) contentView.findViewById(R.id.contentLayout);
		if (contentLayout != null) {
			try {
				contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			} catch (Exception e) {
				LogUtil.error(e);
			}
		}
	}

	@Override
	public void dismiss() {
		visible = false;
		super.dismiss();
	}

	@Override
	public boolean isShowing() {
		return visible && super.isShowing();
	}

	public void showAtAnchor(View anchor) {
		initWindow(true);
		// popupWindow and context are inherited. The popup is placed with no gravity at offset 0,0
		// in the anchor's window.
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);

		visible = true;
		String key = prefKeyForType(tutorialType);
		if (key.length() > 0)
			AppPrefs.setBooleanPref(context, key, true);
	}
}
