/*
 * An EditText that only forwards the three view constructors to AppCompatEditText, defaulting the
 * style attribute to editTextStyle; it adds no behaviour.
 */
package com.dalvero.myedit.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class LineNumberEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : androidx.appcompat.widget.AppCompatEditText(context, attrs, defStyleAttr) {


}
