/*
 * Inflates the permission header layout once and keeps references to its three text views. Callers
 * fill in the description, name and permission text through the setters and add the root from
 * getView to their own hierarchy.
 */
package permission.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;

public class PermissionHeaderView {

  private View root;
  private TextView descriptionView;
  private TextView nameView;
  private TextView permissionView;

  public PermissionHeaderView(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    // With no parent, the root gets no layout params from its XML; the container that later adds
    // it supplies them.
    root = inflater.inflate(R.layout.appperm_header_description, null);
    descriptionView = (TextView) root.findViewById(R.id.text_description);
    nameView = (TextView) root.findViewById(R.id.text_name);
    permissionView = (TextView) root.findViewById(R.id.text_permission);
  }

  public View getView() {
    return root;
  }

  public void setDescription(CharSequence text) {
    descriptionView.setText(text);
  }

  public void setName(String text) {
    nameView.setText(text);
  }

  public void setPermission(String text) {
    permissionView.setText(text);
  }
}
