package app.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * view holder pattern를 구현한 object
 */
public class ItemViewHolder {
	/**
	 * Every view reference starts null and stays null until the code binding the row assigns it.
	 */
	public View root = null;

	/** icon view */
	public ImageView icon = null;

	public TextView nameView = null;

	public ImageView badge = null;

	public ImageView thumbnail = null;
}
