/*
 * Removes every newline from the edit text whenever the text changes, so pasted or typed line
 * breaks are removed while the field keeps its multi-line style.
 */
package org.test.flashtest.browser.dialog.custom

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.util.LogUtil

class SingleLinePermitEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.editTextStyle) :
	AppCompatEditText(context, attrs, defStyleAttr) {
	var removing = false

	init {
		this.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

			override fun afterTextChanged(s: Editable?) {
				// Replacing the Editable fires this watcher again; the flag makes that nested call
				// return at once instead of recursing.
				if (removing) return
				s?.let {
					if (it.contains('\n')) {
						runCatching {
							removing = true
							// For example, "ab\ncd" becomes "abcd" and then replaces the whole
							// buffer.
							val textClipped =  it.toString().replace("\n", "")
							it.replace(0, it.length, textClipped)
						}.onFailure {
							LogUtil.logException(it)
						}
						// The flag is reset outside runCatching, so a failed replace still
						// re-enables the watcher.
						removing = false
					}
				}
			}
		})
	}

}
