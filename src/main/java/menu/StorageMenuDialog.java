package menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;

import dialog.ResultCallback2;

/**
 * A menu of where to go: the storages (labels) first, then the favorite folders (names). The
 * callback gets {1, index of the storage} or {2, index of the favorite}.
 */
public class StorageMenuDialog {

    public void show(Context context, String title, final List labels, final List favorites, Drawable icon, final ResultCallback2 callback) {
        int count = labels.size() + (favorites != null ? favorites.size() : 0);
        CharSequence[] items = new CharSequence[count];
        for (int i = 0; i < labels.size(); i++)
            items[i] = (CharSequence) labels.get(i);
        for (int i = labels.size(); i < count; i++)
            items[i] = String.valueOf(favorites.get(i - labels.size()));

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        builder.setTitle(title);
        builder.setIcon(icon);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which < labels.size())
                    callback.run(new int[] { 1, which });
                else
                    callback.run(new int[] { 2, which - labels.size() });
            }
        });
        builder.show();
    }
}
