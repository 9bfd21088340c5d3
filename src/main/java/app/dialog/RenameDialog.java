/*
 * Prompts for a new file name, prefilled and partly selected. The text goes to the callback on OK,
 * and null goes on cancel or back. The selection is applied 100 ms after setText. Unless
 * isSelectAll is set, it stops before the last dot so the extension stays unselected. Any
 * exception during setup is logged and no dialog is shown.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.custom.SingleLinePermitEditText;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;

import dialog.ResultCallback2;

public class RenameDialog {
	public void show(final Context context, String title, String explain, String edittext,String subExplain, boolean isSelectAll, final ResultCallback2 callback) {
		try {
			// When the activity is finishing, the method returns without showing anything or
			// calling the callback.
			if(context != null && context instanceof Activity && ((Activity)context).isFinishing()){
				return;
			}
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.dialog_file_rename, null);

			TextView explainTextView = (TextView) view.findViewById(R.id.tv_explain);
			final SingleLinePermitEditText editText = (SingleLinePermitEditText) view.findViewById(R.id.edit_file_name);
			TextView subExplainTextView = (TextView) view.findViewById(R.id.tv_sub_explain);

			explainTextView.setText(explain);
			if (edittext != null) {
				editText.setText(edittext);
				editText.postDelayed(()-> {
					String editStr = editText.getText().toString();
					int length = editStr.length();
					if (!isSelectAll) {
						// For "archive.tar.gz", dotIdx is 11 and "archive.tar" is selected. For
						// ".nomedia", dotIdx is 0, so the whole name stays selected.
						int dotIdx = editStr.lastIndexOf('.');
						if (dotIdx > 0) {
							length = dotIdx;
						}
					}
					editText.setSelection(0, length);
				}, 100);
			}
			// The sub-explanation is hidden when it is null or empty.
			if (!TextUtils.isEmpty(subExplain)) {
				subExplainTextView.setText(subExplain);
				subExplainTextView.setVisibility(View.VISIBLE);
			} else {
				subExplainTextView.setVisibility(View.GONE);
			}

			AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
			builder.setTitle(title);
			builder.setView(view);
			DialogInterface.OnClickListener okCancelbuttonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						callback.run(editText.getText().toString());
					} else {
						callback.run(null);
					}
				}
			};

			builder.setPositiveButton(R.string.ok, okCancelbuttonListener);
			builder.setNegativeButton(R.string.cancel, okCancelbuttonListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					callback.run(null);
				}
			});

			int iconId = DialogHelper2.getInfoIcon(0);
			if (ThemeUtil.isUsingLightTheme(context)) {
				iconId = DialogHelper2.getInfoIcon(2);
			}
			builder.setIcon(iconId);
			
			// Checked again just before the dialog is created; on return the callback is not
			// called.
			if(context != null && context instanceof Activity && ((Activity)context).isFinishing()){
				return;
			}
			final AlertDialog dialog = builder.create();

			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						try {
							Button btn1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
							if (btn1 != null) {
								btn1.performClick();
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
					return false;
				}
			});

			// Touches outside do not close the dialog, but back still cancels it and sends null.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			editText.postDelayed(new Runnable() {
				@Override
				public void run() {
					editText.requestFocus();
					InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 300);

		} catch (Exception e) {
			// Setup failures are logged only, and the callback is not called.
			LogUtil.e(e);
		}
	}
}
