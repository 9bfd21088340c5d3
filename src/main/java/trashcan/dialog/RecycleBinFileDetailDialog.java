/*
 * Shows a file's name, path and size with close, open, delete and restore controls. Values and the
 * hidden state of the open control are stored by setters and applied only in bindViews during
 * onCreate, so they must be set before the dialog is created. Each action control first dismisses
 * the dialog and then reports a code to the listener: 1 for open, 2 for delete, 3 for restore;
 * close reports nothing.
 */
package trashcan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;

public class RecycleBinFileDetailDialog extends Dialog implements
    View.OnClickListener {

  /**
   * Receives the action code after the dialog is already dismissed.
   */
  public interface OnActionListener {
    void onClick(int action);
  }

  private Context context;

  private Button closeButton;

  private ViewGroup openButton;

  private ViewGroup deleteButton;

  private ViewGroup restoreButton;

  private TextView fileNameView;

  private TextView fileSizeView;

  private TextView filePathView;

  private String fileName;

  private String fileSize;

  private CharSequence filePath;

  private OnActionListener listener;

  /**
   * Read only in bindViews, so hideOpenButton has effect only before onCreate runs.
   */
  private boolean hideOpen;

  public RecycleBinFileDetailDialog(Context context) {
    super(context, R.style.Theme_DialogCommonSkin);
    init(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.recyclebin_file_detail_dialog);
    bindViews();
  }

  private void bindViews() {
    fileNameView = (TextView) findViewById(R.id.fileNameTv);
    filePathView = (TextView) findViewById(R.id.filePathTv);
    fileSizeView = (TextView) findViewById(R.id.fileSizeTv);
    closeButton = (Button) findViewById(R.id.closeBtn);
    openButton = (ViewGroup) findViewById(R.id.openBtn);
    deleteButton = (ViewGroup) findViewById(R.id.deleteBtn);
    restoreButton = (ViewGroup) findViewById(R.id.restoreBtn);
    closeButton.setOnClickListener(this);
    openButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    restoreButton.setOnClickListener(this);
    setCanceledOnTouchOutside(false);
    fileNameView.setText(fileName);
    filePathView.setText(filePath);
    fileSizeView.setText(fileSize);
    // GONE rather than INVISIBLE, so the hidden control takes no space in the layout.
    if (hideOpen) {
      openButton.setVisibility(View.GONE);
    }
  }

  private void init(Context context) {
    this.context = context;
    // Name and path default to empty; size has no default and stays null unless setFileSize is
    // called.
    fileName = "";
    filePath = "";
  }

  public RecycleBinFileDetailDialog setFileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  public RecycleBinFileDetailDialog setFilePath(CharSequence filePath) {
    this.filePath = filePath;
    return this;
  }

  public RecycleBinFileDetailDialog setFileSize(String fileSize) {
    this.fileSize = fileSize;
    return this;
  }

  public void hideOpenButton() {
    hideOpen = true;
  }

  public void setListener(OnActionListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View v) {
    if (closeButton == v) {
      dismiss();
    } else if (openButton == v) {
      dismiss();
      if (listener != null) {
        listener.onClick(1);
        return;
      }
    } else if (deleteButton == v) {
      dismiss();
      if (listener != null) {
        listener.onClick(2);
        return;
      }
    } else if (restoreButton == v) {
      dismiss();
      if (listener != null) {
        listener.onClick(3);
        return;
      }
    }

  }
}
