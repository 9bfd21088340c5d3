/*
 * Delete-confirmation dialog whose texts and OK callback are stored by chained with* calls and
 * copied into views when onCreate inflates the layout. The texts default to empty strings. OK runs
 * the callback and then dismisses, while Cancel only dismisses, and touching outside does not
 * close it.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;

public class FileDeleteConfirmDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private TextView titleView;
    private TextView messageView;
    private TextView subMessageView;
    private TextView contentView;
    private Button okButton;
    private Button cancelButton;

    private String title;
    private CharSequence message;
    private CharSequence contentMessage;
    private CharSequence subMessage;
    private Runnable onOk;

    public FileDeleteConfirmDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        init(context);
    }

    public FileDeleteConfirmDialog withContentMessage(CharSequence message) {
        this.contentMessage = message;
        return this;
    }

    public FileDeleteConfirmDialog withMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    /**
     * The runnable runs synchronously on the click-handling thread, before dismiss.
     */
    public FileDeleteConfirmDialog withOnOk(Runnable r) {
        this.onOk = r;
        return this;
    }

    public FileDeleteConfirmDialog withSubMessage(CharSequence message) {
        this.subMessage = message;
        return this;
    }

    public FileDeleteConfirmDialog withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Must run after setContentView, or the lookups return null. Text changes made after this
     * point are not shown.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.titleTv);
        messageView = (TextView) findViewById(R.id.messageTv);
        subMessageView = (TextView) findViewById(R.id.subMessageTv);
        contentView = (TextView) findViewById(R.id.contentMessageTv);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        this.setCanceledOnTouchOutside(false);

        titleView.setText(title);
        messageView.setText(message);
        contentView.setText(contentMessage);
        subMessageView.setText(subMessage);
    }

    private void init(Context context) {
        this.context = context;
        // Unset texts show as empty.
        this.title = "";
        this.message = "";
        this.contentMessage = "";
        this.subMessage = "";
    }

    @Override
    public void onClick(View v) {
        if (okButton == v) {
            if (onOk != null) {
                // If the callback throws, dismiss is not reached and the dialog stays open.
                onOk.run();
            }
            this.dismiss();
        } else if (cancelButton == v) {
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_delete_dlg);

        //view init
        bindViews();
    }
}
