package ha;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ToastUtil;

/**
 * Puts a line of text on the clipboard: copyText also tells the user, putText does it quietly.
 */
public class ClipboardHelper {

    public static void putText(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    public static void copyText(String text, Context context) {
        putText(text, context);
        ToastUtil.show(context, context.getString(R.string.text_copied), Toast.LENGTH_SHORT);
    }
}
