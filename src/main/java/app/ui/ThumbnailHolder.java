/*
 * Plain holder of one thumbnail cell's views: container, icon, title, thumbnail image and badge.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ThumbnailHolder
{
    public View container = null;
    public ImageView icon = null;
    public TextView title = null;
    public ImageView thumbnail;
    public ImageView badge = null;
}
