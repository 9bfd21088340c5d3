/*
 * Wraps an inflated header layout and its three text fields for description, name and permission.
 * The constructor inflates the layout once with no parent and looks up the fields. Callers add
 * getView to their own hierarchy and fill it through the setters, which write straight to the
 * TextViews.
 */
package app.permission.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;

//----------------------------------------------------------------------------------------------------------------------------------
public class PermissionHeaderView {

    private View view;
    private TextView descriptionView;
    private TextView nameView;
    private TextView permissionView;

    public PermissionHeaderView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Because the root is null, layout params declared on the layout's root element are not
        // applied until the view is added to a parent.
        this.view = inflater.inflate(R.layout.appperm_header_description, null);
        this.descriptionView = (TextView) view.findViewById(R.id.text_description);
        this.nameView = (TextView) view.findViewById(R.id.text_name);
        this.permissionView = (TextView) view.findViewById(R.id.text_permission);
    }

    public View getView() {
        return view;
    }

    public void setDescription(CharSequence description) {
        descriptionView.setText(description);
    }

    public void setName(String  name) {
        nameView.setText(name);
    }

    public void setPermission(String  permission) {
        permissionView.setText(permission);
    }


}
//----------------------------------------------------------------------------------------------------------------------------------
