/*
 * Holds the views of one file list row so they are looked up once and then reused; other code
 * fills and reads these public fields.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FileRowViewHolder {
    public View root;
    public ViewGroup container;
    public ImageView icon;
    public TextView nameView;
    public TextView sizeView;
    public TextView dateView;
    public ImageView arrow;
    public ImageView thumbnail;
    public ImageView favoriteIcon;
    public ImageView menuButton;
}
