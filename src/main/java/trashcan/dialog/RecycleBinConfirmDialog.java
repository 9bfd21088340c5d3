/*
 * Shows a confirmation dialog whose title, message, sub-message and content text are set through
 * chainable setters before it is shown. onCreate inflates the layout and copies the stored values
 * into the views once, so setters called after creation do not change what is displayed. OK runs
 * the optional action and then dismisses; Cancel only dismisses.
 */
package trashcan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;

public class RecycleBinConfirmDialog extends Dialog implements
    View.OnClickListener {

  private Context context;

  private TextView titleView;

  private TextView messageView;

  private TextView subMessageView;

  private TextView contentMessageView;

  private Button okButton;

  private Button cancelButton;

  private String title;

  private CharSequence message;

  private CharSequence contentMessage;

  private CharSequence subMessage;

  /**
   * Optional; when null, OK just closes the dialog.
   */
  private Runnable okAction;

  public RecycleBinConfirmDialog(Context context) {
    super(context, R.style.Theme_DialogCommonSkin);
    init(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sdopt_find_large_file_delete_dlg);
    bindViews();
  }

  private void bindViews() {
    titleView = (TextView) findViewById(R.id.titleTv);
    messageView = (TextView) findViewById(R.id.messageTv);
    subMessageView = (TextView) findViewById(R.id.subMessageTv);
    contentMessageView = (TextView) findViewById(R.id.contentMessageTv);
    okButton = (Button) findViewById(R.id.okBtn);
    cancelButton = (Button) findViewById(R.id.cancelBtn);
    okButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    // Taps outside the dialog do not close it, so the buttons decide the outcome.
    setCanceledOnTouchOutside(false);
    titleView.setText(title);
    messageView.setText(message);
    contentMessageView.setText(contentMessage);
    subMessageView.setText(subMessage);
  }

  /**
   * Texts default to empty strings so bindViews never passes a null to setText when a setter was
   * skipped.
   */
  private void init(Context context) {
    this.context = context;
    title = "";
    message = "";
    contentMessage = "";
    subMessage = "";
  }

  public RecycleBinConfirmDialog setContentMessage(CharSequence message) {
    contentMessage = message;
    return this;
  }

  public RecycleBinConfirmDialog setMessage(CharSequence message) {
    this.message = message;
    return this;
  }

  public RecycleBinConfirmDialog setOkAction(Runnable action) {
    okAction = action;
    return this;
  }

  public RecycleBinConfirmDialog setSubMessage(CharSequence message) {
    subMessage = message;
    return this;
  }

  public RecycleBinConfirmDialog setTitleText(String title) {
    this.title = title;
    return this;
  }

  @Override
  public void onClick(View v) {
    if (okButton == v) {
      if (okAction != null) {
        // The action runs before dismiss, while the dialog is still showing.
        okAction.run();
      }
      dismiss();
    } else if (cancelButton == v) {
      dismiss();
    }

  }
}
