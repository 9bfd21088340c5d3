/*
 * Builds a crouton body: a vertical LinearLayout that inflates view_crouton_body into itself,
 * tries to take a dark dialog background, and reads or writes its message through the tv_message
 * TextView found once at construction.
 */
package org.test.flashtest.util.crouton

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import org.dalvero.zipperplus7v2.R
import org.test.flashtest.util.UIControlUtil

class CroutonBodyView @JvmOverloads constructor(context:Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private val tvMessage: TextView

    init {
        // If fetching the background fails, the error is printed and ignored, and the view keeps
        // its default background.
        try {
            setBackground(UIControlUtil.getDialogDarkBackDrawable(context))
        }catch (e: Exception){
            e.printStackTrace()
        }
        setOrientation(VERTICAL)
        val inflater = LayoutInflater.from(context)
        // Passing this with attachToRoot true places the layout's children directly inside this
        // view.
        inflater.inflate(R.layout.view_crouton_body, this, true)

        tvMessage = findViewById<TextView>(R.id.tv_message)!!
    }

    fun setMessage(message: String) {
        tvMessage.text = message
    }

    fun getMessage(): String {
        return tvMessage.text.toString()
    }

    fun getMessageTextView(): TextView {
        return tvMessage
    }
}
