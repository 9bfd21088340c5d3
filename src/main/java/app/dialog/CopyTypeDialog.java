/*
 * Asks how a file copy should be shown, either in the current window or in a popup, through two
 * clickable layouts. Each choice sends 2 or 1 to the listener. If the "don't show again" box is
 * ticked, it also stores that value in AppSettings and persists it as a string preference. The
 * Cancel button only closes the dialog, and the listener is not called.
 */
package app.dialog;

import settings.AppSettings;
import prefs.AppPrefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import listener.ChoiceListener;

public class CopyTypeDialog {
	private AlertDialog dialog;
	
	public void show(final Context context, String title, final ChoiceListener listener) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.select_file_copy_type_dialog, null);
        ViewGroup currentWindowLayout = (ViewGroup) view.findViewById(R.id.currentWindowLayout);
		ViewGroup popupWindowLayout = (ViewGroup) view.findViewById(R.id.popupWindowLayout);
		final CheckBox noMoreSeeCheck = (CheckBox) view.findViewById(R.id.noMoreSeeChk);
		View dividerView = (View) view.findViewById(R.id.dividerView);
		// The divider is hidden below API level 23.
		if (Build.VERSION.SDK_INT < 23) {
			dividerView.setVisibility(View.GONE);
		}
		
		currentWindowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (noMoreSeeCheck.isChecked()){
            		// The current-window choice is value 2 and is saved as the string "2",
            		// matching the number passed to the listener.
            		AppSettings.getInstance().copyDisplayType = 2;
            		AppPrefs.setStringPref(ImageViewerApp.getInstance(), "fb_how_copy_display_key", String.valueOf(AppSettings.getInstance().copyDisplayType));
            	}
            	listener.onChoice(2);
            	// Dismissing triggers the dismiss listener, which clears the dialog field.
            	dialog.dismiss();
			}
		});
		
		popupWindowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (noMoreSeeCheck.isChecked()){
            		AppSettings.getInstance().copyDisplayType = 1;
            		AppPrefs.setStringPref(ImageViewerApp.getInstance(), "fb_how_copy_display_key", String.valueOf(AppSettings.getInstance().copyDisplayType));
            	}
            	listener.onChoice(1);
            	dialog.dismiss();
			}
		});
		 
		// Ticking the box only shows a toast saying the choice can be changed in preferences; the
		// value is saved when a layout is clicked.
		noMoreSeeCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ToastUtil.show(context, context.getString(R.string.file_copy_can_change_on_preference), Toast.LENGTH_SHORT);
			}
		});
		
		AlertDialog.Builder builder = new RoundCornerAlertBuilder(context).setTitle(title).setView(view)
				.setNegativeButton(context.getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
					}
		});
		int iconId = DialogHelper2.getInfoIcon(0);
		if (ThemeUtil.isUsingLightTheme(context)) {
			iconId = DialogHelper2.getInfoIcon(2);
		}
		builder.setIcon(iconId);
		dialog = builder.create();
		// Touches outside do not close the dialog. Back still can, and no cancel listener is set,
		// so the listener is not called then.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				CopyTypeDialog.this.dialog = null;
			}
		});
		dialog.show();
	}
	
	
}
