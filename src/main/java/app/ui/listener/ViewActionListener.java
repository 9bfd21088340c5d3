/*
 * Receives click and long-click events for a view at a list position.
 */
package app.ui.listener;

import android.view.View;

public interface ViewActionListener {
    void onItemClick(View view, int pos);
    void onItemLongClick(View view, int pos);
}
