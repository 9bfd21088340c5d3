/*
 * Prompts for a name and a type chosen by a radio group. The text comes back through the callback
 * and the type through the outType array. OK writes outType[0] and then passes the name. Cancel or
 * back passes null. The keyboard's Done action clicks OK. 300 ms after the dialog opens, the field
 * takes focus and the soft keyboard is requested.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.custom.SingleLinePermitEditText;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;

import dialog.ResultCallback2;

public class CreateFolderDialog {
	
	public void show(final Context context, String title, String explain, String edittext, String subExplain, final boolean[] outType, final ResultCallback2 callback){
		// Returns quietly when the activity is destroyed, so the callback is never called in that
		// case.
		if(context != null && context instanceof Activity && ActivityUtil.isActivityDestroyed((Activity) context)){
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_create_folder, null);

		final RadioGroup typeGroup = (RadioGroup) view.findViewById(R.id.radio_group_type);
		TextView explainTextView = (TextView) view.findViewById(R.id.tv_explain);
		final SingleLinePermitEditText nameEdit = (SingleLinePermitEditText) view.findViewById(R.id.edit_name);
		TextView subExplainTextView = (TextView) view.findViewById(R.id.tv_sub_explain);

		explainTextView.setText(explain);
		
		if(edittext != null){
			nameEdit.setText(edittext);
			// The preset text is fully selected, so typing replaces it.
			nameEdit.setSelection(0, edittext.length());
		}
		subExplainTextView.setText(subExplain);
		
		AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
		builder.setTitle(title);
		builder.setView(view);
		final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(which == DialogInterface.BUTTON_POSITIVE){
					if(typeGroup.getCheckedRadioButtonId() == R.id.radio_create_folder){
						// outType[0] is false only when the create-folder radio is checked. It is
						// true for any other button, or when none is checked
						// (getCheckedRadioButtonId returns -1). The caller must pass an array of
						// length at least 1.
						outType[0] = false;
					}else{
						outType[0] = true;
					}
					// The name is passed exactly as typed; this method does no trimming or
					// checking.
					callback.run(nameEdit.getText().toString());

				}else{
					callback.run(null);
				}
			}
		};
		
		// Set up the buttons
		builder.setPositiveButton(R.string.ok, buttonListener);
		builder.setNegativeButton(R.string.cancel, buttonListener);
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
		final AlertDialog dialog = builder.create();
		// Returning false leaves the editor's default handling of the action in place after the
		// click.
		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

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
		dialog.show();
		// Runs 300 ms after show returns, then focuses the field and asks for the keyboard
		// implicitly.
		nameEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				nameEdit.requestFocus();
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}
	
}
