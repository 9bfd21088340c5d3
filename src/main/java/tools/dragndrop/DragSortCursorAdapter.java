/*
 * Presents a cursor's rows in a user-chosen order with some rows hidden, without changing the
 * cursor. A sparse map from list position to cursor position holds only the positions that differ,
 * and a missing key means the position maps to itself. moveItem and remove rewrite the map,
 * compactMapping then drops entries that point to themselves, and the view and item getters pass
 * each position through the map before calling CursorAdapter. Removed rows are kept as cursor
 * positions so getCount can shrink, and changing or swapping the cursor clears both, since they
 * index the old cursor.
 */
package tools.dragndrop;

import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;

public abstract class DragSortCursorAdapter extends CursorAdapter implements DragSortListView.DragSortListener {

    private SparseIntArray positionMap;

    /**
     * Cursor positions of removed rows, each stored once; only their number is used, by getCount.
     */
    private ArrayList removedPositions;

    /**
     * Drops the mappings that map a position onto itself.
     */
    private void compactMapping() {
        // Keys are gathered first and deleted afterwards, because deleting inside the first loop
        // would shift the indexes it walks.
        ArrayList stableValues = new ArrayList();

        for (int i = 0; i < positionMap.size(); i++) {
            if (positionMap.keyAt(i) == positionMap.valueAt(i)) {
                stableValues.add(positionMap.keyAt(i));
            }
        }

        for (int i = 0; i < stableValues.size(); i++) {
            positionMap.delete(((Integer) stableValues.get(i)).intValue());
        }
    }

    private void resetState() {
        positionMap.clear();
        removedPositions.clear();
    }

    /**
     * Intermediate drag positions change nothing; the map changes only when moveItem or remove is
     * called.
     */
    @Override
    public void onPositionDragged(int dsPosition, int dlvPosition) {
    }

    @Override
    public void moveItem(int from, int to) {
        if (from == to)
            return;

        // Example with an empty map, moveItem(0, 2): origFrom is 0, the loop sets 0→1 and 1→2,
        // then 2→0, so list position 0 shows cursor row 1.
        int origFrom = positionMap.get(from, from);

        if (from > to) {
            int i = from;
            for (i = from; i > to; i--) {
                positionMap.put(i, positionMap.get(i - 1, i - 1));
            }
        }
        else {
            int i = from;
            for (i = from; i < to; i++) {
                positionMap.put(i, positionMap.get(i + 1, i + 1));
            }
        }

        positionMap.put(to, origFrom);

        compactMapping();
        notifyDataSetChanged();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        resetState();
    }

    @Override
    public int getCount() {
        return super.getCount() - removedPositions.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(positionMap.get(position, position), convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(positionMap.get(position, position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(positionMap.get(position, position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(positionMap.get(position, position), convertView, parent);
    }

    @Override
    public void remove(int which) {
        // Convert the list position to its cursor row before recording it as removed.
        int posDragPos = positionMap.get(which, which);

        if (!removedPositions.contains(posDragPos)) {
            removedPositions.add(posDragPos);
        }

        // Read after the add, so this is already the reduced count; each later position takes its
        // successor's row and the old last key is dropped.
        int max = getCount();

        for (int i = which; i < max; i++) {
            positionMap.put(i, positionMap.get(i + 1, i + 1));
        }

        positionMap.delete(max);
        compactMapping();
        notifyDataSetChanged();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = super.swapCursor(newCursor);
        resetState();
        return oldCursor;
    }

    /**
     * Starts with no context and no cursor; rows appear once changeCursor or swapCursor supplies
     * one.
     */
    protected DragSortCursorAdapter() {
        super(null, null);
        positionMap = new SparseIntArray();
        removedPositions = new ArrayList();
    }
}
