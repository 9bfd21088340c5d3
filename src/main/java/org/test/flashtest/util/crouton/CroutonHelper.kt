/*
 * Shows a message as a crouton on the given activity, with CroutonBodyView as its body; any
 * Throwable from building or showing it is logged and not rethrown.
 */
package org.test.flashtest.util.crouton

import android.app.Activity
import org.test.flashtest.util.LogUtil
import de.keyboardsurfer.android.widget.crouton.Crouton

object CroutonHelper {

    fun show(activity: Activity, message: String) {
        try {
            val body = CroutonBodyView(activity)
            body.setMessage(message)
            Crouton.make(activity, body).show()

        }catch (t: Throwable){
            LogUtil.e(t)
        }
    }
}
