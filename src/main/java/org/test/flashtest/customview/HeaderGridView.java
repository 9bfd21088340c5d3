package org.test.flashtest.customview;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with header views above the cells. Each header fills one whole row: the adapter gives
 * it numColumns positions, the header in the first and empty cells in the rest.
 */
public class HeaderGridView extends GridView {
    private final ArrayList<View> headerViews = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        headerViews.add(v);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return headerViews.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerViews.size() > 0 && adapter != null) {
            super.setAdapter(new HeaderViewGridAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    private int columns() {
        int n = getNumColumns();
        return n > 0 ? n : 1;
    }

    public class HeaderViewGridAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter wrapped;

        HeaderViewGridAdapter(ListAdapter adapter) {
            wrapped = adapter;
            wrapped.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerSlots() {
            return headerViews.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return wrapped;
        }

        @Override
        public int getCount() {
            return headerSlots() + wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            int slots = headerSlots();
            if (position < slots) {
                return null;
            }
            return wrapped.getItem(position - slots);
        }

        @Override
        public long getItemId(int position) {
            int slots = headerSlots();
            if (position < slots) {
                return -1;
            }
            return wrapped.getItemId(position - slots);
        }

        @Override
        public boolean isEnabled(int position) {
            int slots = headerSlots();
            return position >= slots && wrapped.isEnabled(position - slots);
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerSlots()) {
                return wrapped.getViewTypeCount();
            }
            return wrapped.getItemViewType(position - headerSlots());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int slots = headerSlots();
            if (position >= slots) {
                return wrapped.getView(position - slots, convertView, parent);
            }
            FrameLayout cell = new FrameLayout(parent.getContext());
            if (position % columns() == 0) {
                View header = headerViews.get(position / columns());
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                cell.addView(header);
            }
            return cell;
        }
    }
}
