/*
 * Shows a confirmation dialog with a title, a message and two buttons, and reports the choice
 * through a ResultCallback2. The OK button gives Boolean.TRUE. The cancel button, a cancel and a
 * media eject or unmount broadcast each give null. createAndShow stores the title, message and
 * callback in fields before show(), because onCreate reads them when it binds the views. onCreate
 * registers the media receiver, and onStop or onCancel unregisters it.
 */
package fc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;

/**
 * 확인/취소 선택 다이얼로그
 */

public class FCConfirmDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private final String TAG = "FCConfirmDialog";
    /** 확인 버튼 */
    private Button okButton;
    /** 취소 버튼 */
    private Button cancelButton;
    /** context */
    private Context context;

    /** 결과를 전달받을 콜백 */
    private ResultCallback2 resultCallback;
    /** 메세지 제목 */
    private TextView titleView;
    /** 메세지 */
    private TextView messageView;

    private String title;
    private String message;
    /**
     * Set in onCreate and reset to null once unregistered. Whichever of onStop or onCancel runs
     * second finds null and skips the call, because unregistering the same receiver twice throws.
     */
    private ConfirmMediaReceiver receiver;

    /**
     * 생성자
     */
    public FCConfirmDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    /**
     * Runs from onCreate after setContentView, so findViewById can see the layout's views; title
     * and message must already be set by createAndShow.
     */
    private void bindViews() {
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        messageView = (TextView) findViewById(R.id.messageTv);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        titleView.setText(title);
        messageView.setText(message);
    }

    private void prepareContent() {

    }

    public static FCConfirmDialog createAndShow(Context context, String title, String message,
                                       ResultCallback2 callback) {
        FCConfirmDialog holder = new FCConfirmDialog(context);
        // Requested before show(), because a window feature has to be requested before the content
        // view is set.
        holder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        holder.setTitle(title);
        holder.title = title;
        holder.message = message;
        holder.resultCallback = callback;
        holder.show();
        return holder;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, such as the back key, reports null, the same result as the cancel button.
        resultCallback.run(null);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, and the callback runs before dismiss.
        if (okButton == v) {
            resultCallback.run(Boolean.TRUE);
            dismiss();
        } else if (cancelButton == v) {
            resultCallback.run(null);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_confirm_dialog);

        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        // Stretches the window to the screen width and leaves the height to the theme.
        lpWindow.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(lpWindow);

        receiver = new ConfirmMediaReceiver();
        // Below API 33 the two-argument overload is used; from API 33 the overload with a flag
        // registers the receiver as exported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, receiver.createIntentFilter());
        } else {
            context.registerReceiver(receiver, receiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        }

        setOnCancelListener(this);

        prepareContent();
        bindViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }



    /**
     * 외부 저장소가 제거되거나 언마운트될때 이것을 잡아서 처리함.
     */
    private class ConfirmMediaReceiver extends BroadcastReceiver {

        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: URI, and a filter with no data scheme matches only
            // intents without data, so this scheme is needed for the actions to match.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.debug(TAG, "Received MEDIA event: " + intent);
            // Acts only while the dialog is visible, and returns without calling back when the
            // owning Activity is finishing.
            if (isShowing()) {
                if (FCConfirmDialog.this.context != null && FCConfirmDialog.this.context instanceof Activity
                        && ((Activity) FCConfirmDialog.this.context).isFinishing()) {
                    return;
                }
                // 저장소가 제거되면 결과코드를 null로 해서 전달함.
                resultCallback.run(null);
                // 그리고 팝업창 닫는다.
                try {
                    // Guarded because the window may already be going away; any failure is only
                    // logged, and by then the callback has already had null.
                    dismiss();
                } catch (Exception e) {
                    LogUtil.error(e);
                }
            }
        }
    }
}
