/*
 * Shows and hides the soft keyboard through the system InputMethodManager, either for a given
 * EditText or for whichever view holds focus in an activity. Null pointers inside the manager
 * calls are caught and logged, so a null EditText or a missing service fails silently. The
 * lowercase-b methods forward to the capital-B ones.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 키보드 제어를 위한 유틸 함수들
 */
public class KeyboardUtil {
	/**
	 * 키보드 숨기기 위한 함수
	 * @param editText 키보드가 오픈되어 있는 상태에서의 EditText
	 */
	public static void hideKeyBoard(Context context, EditText editText) {
		if (context != null) {
			InputMethodManager inputmethodmanager = null;
			try {
				inputmethodmanager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The window token tells the manager which window's input to close; a null
				// editText throws here and is caught.
				inputmethodmanager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} catch (NullPointerException e) {
				LogUtil.e( e);
			}
		}
	}

	/**
	 * 키보드 열기 위한 함수
	 * @param editText 키보드가 열릴 칸
	 * @param isCallFucus focus 여부
	 */
	public static void showKeyBoard(Context context, EditText editText, boolean isCallFucus) {
		// requestFocus runs outside the null check and the try block, so editText must be non-null
		// when isCallFucus is true.
		if (isCallFucus)
			editText.requestFocus();
		if (context != null) {
			InputMethodManager inputmethodmanager = null;
			try {
				inputmethodmanager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_IMPLICIT requests the keyboard without forcing it, so the system may
				// decline to show it.
				inputmethodmanager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			} catch (NullPointerException e) {
				LogUtil.e( e);
			}
		}
	}

	public static void hideKeyBoard(Activity acitiviy) {
		if (acitiviy != null) {
			// Does nothing when no view in the activity has focus.
			View view = acitiviy.getCurrentFocus();
			if (view != null) {
				InputMethodManager inputmethodmanager = null;
				try {
					inputmethodmanager = (InputMethodManager) acitiviy.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmethodmanager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				} catch (NullPointerException e) {
					LogUtil.e( e);
				}
			}
		}
	}

	public static void showKeyboard(Context context, EditText editText, boolean isCallFucus) {
		showKeyBoard(context, editText, isCallFucus);
	}

	public static void hideKeyboard(Context context, EditText editText) {
		hideKeyBoard(context, editText);
	}
}
