package prompt;

import android.content.Context;

import app.dialog.DialogHelper2;
import dialog.ResultCallback2;
import listener.ChoiceListener;

/**
 * A yes/no question under a title: the listener gets true for yes, false for no or cancel.
 */
public class ChoiceDialog {

    public void show(Context context, String title, String question, final ChoiceListener listener) {
        DialogHelper2.showYesNoDialog(context, title, question, new ResultCallback2<Boolean>() {
            @Override
            public void run(Boolean yes) {
                listener.onChoice(yes);
            }
        });
    }
}
