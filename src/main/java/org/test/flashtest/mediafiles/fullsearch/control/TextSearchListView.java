/*
 * Shows search hits as a list. The ListView passes item clicks and long presses on to one
 * registered Callback. The nested adapter binds each SearchResult into a row: a title made from
 * the file name and hit index, and a body highlighted by StringSearch. The values given to
 * setSearchParams are read while rows are bound, so they should be set before the list is shown.
 */
package org.test.flashtest.mediafiles.fullsearch.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.stringsearch.StringSearch;

import app.filelist4.SearchResult;

public class TextSearchListView extends ListView {

    /**
     * Receives the adapter position reported by the ListView; while no Callback is set, clicks are
     * ignored and long presses are reported as unhandled.
     */
    public interface Callback {
        /**
         * Called when an item in the list is clicked.
         * @param position The index of the clicked item
         */
        void onItemClicked(int position);

        /**
         * Called when an item in the list is long pressed.
         * Should return true if the event was handled; false otherwise.
         * @param position The index of the long pressed item
         * @return true if the event was handled, false otherwise
         */
        boolean onItemLongPress(int position);
    }

    /**
     * Null until setCallback is called; the listeners read it when each event arrives, so it can
     * be set, replaced or cleared at any time after construction.
     */
    private Callback callback;

    public TextSearchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListeners(context);
    }

    public TextSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners(context);
    }

    public TextSearchListView(Context context) {
        super(context);
        setupListeners(context);
    }

    /**
     * Every constructor calls this, so each inflation path gets the same two listeners, and both
     * delegate to whatever callback is current.
     */
    private void setupListeners(Context context) {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (callback != null) {
                    callback.onItemClicked(i);
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stays false when no callback is set, so the ListView treats the long press as
                // not consumed.
                boolean result = false;
                if (callback != null) {
                    result = callback.onItemLongPress(i);
                }
                return result;
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public static class TextResultAdapter extends ArrayAdapter<SearchResult> {
        private Pattern pattern;
        private int contextBefore;
        private int contextAfter;
        private int textSize;

        public TextResultAdapter(Context context, int resource, int textViewResourceId, ArrayList resultList) {
            super(context, resource, textViewResourceId, resultList);
        }

        /**
         * The pattern and context counts apply to every later bind, but textSize only reaches rows
         * inflated after this call, because recycled rows keep the size set when they were
         * created.
         */
        public void setSearchParams(Pattern pattern, int contextBefore, int contextAfter, int textSize) {
            this.pattern = pattern;
            this.contextBefore = contextBefore;
            this.contextAfter = contextAfter;
            this.textSize = textSize;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View rowView = null;
            // A recycled row already carries its ViewHolder in its tag, so the view lookups and
            // text size setup are skipped.
            if(convertView != null) {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.string_search_list_row, null);

                holder = new ViewHolder();
                holder.titleView = (TextView) rowView.findViewById(R.id.indexTv);
                holder.contentView = (TextView) rowView.findViewById(R.id.contentTv);
                holder.titleView.setTextSize(textSize);
                holder.contentView.setTextSize(textSize);
                rowView.setTag(holder);
            }

            SearchResult sr = getItem(position);
            // For a result in file notes.txt with index 3, the title reads notes.txt(3).
            String idxString = sr.file.getName()+ "("+ sr.index+")";
            holder.titleView.setText(idxString);
            // The match pattern and the before and after context counts go straight to
            // StringSearch.highlight, which builds the styled text shown in the row body.
            CharSequence highlighted = StringSearch.highlight(sr.displayName, pattern, contextBefore, contextAfter);
            holder.contentView.setText(highlighted);

            return rowView;
        }

        /**
         * Holds the two TextViews found at inflation time, so rebinding a recycled row needs no
         * findViewById calls.
         */
        static class ViewHolder {
            TextView titleView;
            TextView contentView;
        }
    }

}
