/*
 * Plain holder of references to one list row's views, from the root and container down to its
 * title, subtitle and detail text and its several icon views, with no behavior of its own.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// Holds the views of one list item
public class ListItemHolder
{
    public View root;
    public ViewGroup container;
    public ImageView checkIcon;
    public TextView title;
    public TextView subtitle;
    public ImageView icon;
    public TextView detail;
    public ImageView menuIcon;
    public ImageView actionIcon;
    public ImageView expandIcon;
}
