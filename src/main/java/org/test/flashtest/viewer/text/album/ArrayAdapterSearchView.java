package org.test.flashtest.viewer.text.album;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;

import com.dalvero.myedit.R;

/**
 * {@link SearchView} subclass that allow using of custom adapters for search
 * suggestions
 */
public class ArrayAdapterSearchView extends SearchView {
	private SearchView.SearchAutoComplete searchText;

	public ArrayAdapterSearchView(Context context) {
		super(context);
		initViews();
	}

	public void initViews() {
		// Looks up the query field that the SearchView superclass inflated. Both constructors call
		// this after super(), so searchText exists before any setter uses it.
		searchText = (SearchView.SearchAutoComplete) findViewById(R.id.search_src_text);
		// Starts with no adapter and no click listener, so suggestions appear only once setAdapter
		// is called.
		setAdapter(null);
		setOnItemClickListener(null);
	}

	/**
	 * Set the adapter of the search view.
	 * 
	 * @param adapter
	 *            - custom adapter that have to inherit {@link Filterable}
	 */
	public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
		// The bound needs both ListAdapter and Filterable, because the autocomplete field filters
		// through the adapter's Filter as the user types.
		searchText.setAdapter(adapter);

	}

	/**
	 * Set the caret position (insertion point) in the text query box.
	 */
	public void setCaretPosition(int startPosition, int endPosition) {
		searchText.setSelection(startPosition, endPosition);
	}

	/**
	 * Set {@link AdapterView.OnItemClickListener} that will be invoked when a
	 * suggestion is clicked.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		searchText.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Set the text in the text query box.
	 */
	public void setText(String text) {
		searchText.setText(text);
	}

	public ArrayAdapterSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * This is not an usable method for this class. Use set {@link #setAdapter}
	 * in stead.
	 */
	@Override
	public void setSuggestionsAdapter(CursorAdapter adapter) {
	}
}
