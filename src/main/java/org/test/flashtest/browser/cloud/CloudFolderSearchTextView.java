/*
 * Text field that searches folders as the user types and shows the matches in its autocomplete
 * drop-down. Each edit goes into a subject, and the stream built on it debounces the text, drops
 * repeats and shows the loading indicator. For queries of two or more characters it runs the
 * FolderSearchOperate lookup on an I/O thread, then reports the results and opens the drop-down on
 * the main thread. The subscription is made in the constructor, disposed on detach and rebuilt on
 * attach; lastQuery survives that cycle.
 */
package org.test.flashtest.browser.cloud;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

public class CloudFolderSearchTextView extends AppCompatAutoCompleteTextView {
	/**
	 * Cap passed to fetchMatches; a result list of this size or larger triggers the
	 * limited-results toast.
	 */
	private final int maxResults;
	private int autoCompleteDelay;
	private boolean dividerHidden;


	/**
	 * Supplies matches and receives finished results; while it is null, every search yields an
	 * empty list.
	 */
	private FolderSearchOperate folderSearchOperate;


	private AtomicBoolean cancelled;
	/**
	 * Last query let through the filter; a repeat of it is dropped, even after a detach and
	 * reattach.
	 */
	private String lastQuery;
	private Disposable searchSubscription;
	private PublishSubject textSubject;




	private ProgressBar loadingIndicator;

	public interface FolderSearchOperate {
        void fetchMatches(int maxCount, String query, ArrayList outMatches);
        void onSearchResult(String query, ArrayList matches);
    }

	public CloudFolderSearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
		maxResults = 20;
		autoCompleteDelay = 100;
		dividerHidden = false;
		folderSearchOperate = null;
		lastQuery = "";
		textSubject = PublishSubject.create();
		setupListeners();
    }


    /**
     * Left empty so that picking a suggestion does not overwrite the typed text.
     */
    @Override
    protected void replaceText(CharSequence arg1){

    }



	// Reaches the private popup of AutoCompleteTextView by reflection to restyle its list divider
	private void updatePopupDivider() {
		Field mField = null;
		try {
			mField = AutoCompleteTextView.class.getDeclaredField("mPopup");
			mField.setAccessible(true);

			ListPopupWindow popup = (ListPopupWindow) mField.get(this);
			// Only a list that already draws dividers is restyled; if the drawable can't be
			// loaded, the divider is made transparent with zero height.
			if(popup.getListView().getDividerHeight() > 0) {
				Drawable drawable = getResources().getDrawable(R.drawable.abs__list_divider_holo_dark);

				if(drawable != null) {
					popup.getListView().setDivider(drawable);
				} else {
					Drawable transparent = new ColorDrawable(Color.TRANSPARENT);
					popup.getListView().setDivider(transparent);
					popup.getListView().setDividerHeight(0);
				}
			}
		} catch(Exception e) {
			LogUtil.e(e);
		} finally {
			// Access is switched back off even when the lookup or the cast throws.
			if(mField != null) {
				mField.setAccessible(false);
			}
		}
	}
	
    /**
     * Called once from the constructor, so the search subscription exists before the view is first
     * attached.
     */
    private void setupListeners() {
    	setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override 
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					// Reopens existing suggestions on focus; if another adapter type is set, the
					// cast throws and is logged.
					if (hasFocus && getAdapter() != null && ((FolderSearchAutoCompleteAdapter)getAdapter()).getCount() > 0) {
						showDropDown();
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
        
    	setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (getAdapter() != null && ((FolderSearchAutoCompleteAdapter)getAdapter()).getCount() > 0) {
		        		showDropDown();
		        	}					
				} catch (Exception e) {
					LogUtil.e(e);
				}
	        	// Returns false so the touch still reaches normal text handling.
	        	return false;
			}
		});

		addTextChangedListener(new TextWatcher() {
	            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
	            @Override public void afterTextChanged(Editable s) {
		                String query = s.toString();
		                textSubject.onNext(query);
		            }
	        });

        subscribeSearch();
    }


    private static class SearchResult {
			String query;
			ArrayList results;

			SearchResult(String query, ArrayList results) {
				this.query = query;
				this.results = results;
			}
	}

	    /**
	     * Runs on the main thread. A toast appears only when the field holds two or more
	     * characters. For example, 20 matches (equal to maxResults) gives the limited message, and
	     * 5 gives the finished message. Without an adapter, nothing is forwarded and no drop-down
	     * is shown.
	     */
	    private void showResults(SearchResult result) {														
		if(loadingIndicator != null) {
			loadingIndicator.setVisibility(View.GONE);
		}

		String fullText = getText().toString();
		if(fullText.length() >= 2) {
			if(result.results.size() >= maxResults) {
				String toastMessage = String.format(getContext().getString(R.string.msg_search_result_is_limited_to_maxcount), maxResults);
				ToastUtil.show(getContext(), toastMessage, Toast.LENGTH_SHORT);
			} else{
				ToastUtil.show(getContext(), R.string.finished, Toast.LENGTH_SHORT);
			}
		}

		super.performCompletion();
		if(getAdapter() != null) {
			if(this.folderSearchOperate != null) {
				this.folderSearchOperate.onSearchResult(result.query.toLowerCase(),result.results);			
			}
			
			try {
				showDropDown();
				if(dividerHidden) {
					updatePopupDivider();
				}
			} catch(Exception e) {
				LogUtil.e(e);
			}
		}
	}


    /**
     * Runs on the I/O scheduler. It lowercases the query and lets fetchMatches fill a fresh list
     * up to maxResults. It returns the query in its original case together with that list; a
     * failure is logged and returns whatever was added so far.
     */
    private SearchResult searchFolders(String query) {
        cancelled = new AtomicBoolean(false);
        ArrayList matchingFolders = new ArrayList();

        try {
            String lowercaseQuery = query.toLowerCase();
            if(lowercaseQuery.length() > 0) {
	            try {
                    	if(folderSearchOperate != null) {
                    		folderSearchOperate.fetchMatches(maxResults, lowercaseQuery, matchingFolders);
                    	}
                    } catch(Exception e) {
		                LogUtil.e(e);
		            }		            
            } 	           	
        } catch(Exception e) {
            LogUtil.e(e);
        }

        return new SearchResult(query, matchingFolders);
    }


    // Debounces typed text, skips repeated queries and runs the folder search off the main thread
    private void subscribeSearch() {
		    // For example, typing "do", "doc" and "docs" less than 300 ms apart emits only "docs".
		    // Deleting and retyping the last letter within that window emits "docs" again, which
		    // the filter then drops.
		    searchSubscription = textSubject.debounce(300L, TimeUnit.MILLISECONDS)
		            .filter(value -> {
		                String q = (String) value;
		                if (q.equals(lastQuery)) {
		                    return false;
		                } else{
		                    lastQuery = q;
		                    return true;
		                }
		            })
		            .observeOn(AndroidSchedulers.mainThread())
		            .doOnNext(value -> {
		                String query = (String) value;
		                // Queries shorter than two characters never show the indicator, since they
		                // get an immediate empty result.
		                if (query.length() >= 2) {
		                    if (loadingIndicator != null) {
		                        loadingIndicator.setVisibility(View.VISIBLE);
		                    }
		                }
		            })
		            .switchMap(value -> {
		                final String query = (String) value;

		                // Marks the previous search as cancelled; switchMap also drops its pending
		                // result, so only the newest query reaches showResults.
		                if (cancelled != null) {
		                    cancelled.set(true);
		                }

		                if (query.length() >= 2) {
		                    return Observable.fromCallable(() -> searchFolders(query)).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
		                } else{
		                    // Short queries, including empty text, still reach showResults, which
		                    // passes an empty list to the callback.
		                    Object emptyResult = new SearchResult(query, new ArrayList());
		                    return Observable.just(emptyResult);
		                }
		            })
		            .observeOn(AndroidSchedulers.mainThread())
		            .subscribe(result -> {
		                try {
		                    showResults((SearchResult)result);
		                } catch(Throwable e) {
		                    e.printStackTrace();
		                    if(loadingIndicator != null) {
		                        loadingIndicator.setVisibility(View.GONE);
		                    }
		                }
		            }, err -> {
		                if(loadingIndicator != null) {
		                    loadingIndicator.setVisibility(View.GONE);
		                }
		            });
	}
	    
	    /**
	     * Sets the current search's cancel flag and disposes the stream; onAttachedToWindow builds
	     * a new one.
	     */
	    public void cancelSearch() {
	        if(searchSubscription != null && !searchSubscription.isDisposed()) {
	            if(cancelled != null) {
					cancelled.set(true);
				}
	            searchSubscription.dispose();
	        }
	    }
	    
	    @Override
	    protected void onAttachedToWindow() {
	        super.onAttachedToWindow();
	        if(searchSubscription == null || searchSubscription.isDisposed()) {
	            subscribeSearch();
	        }
	    }

	    @Override    
	    protected void onDetachedFromWindow() {
	        super.onDetachedFromWindow();
	        cancelSearch();
	    }
	    
	    
	    public void setAutoCompleteDelay(int autoCompleteDelay) {
	        this.autoCompleteDelay = autoCompleteDelay;
	    }
	    
		/**
		 * Once set, every drop-down with items gets its divider restyled by updatePopupDivider.
		 */
		public void setDividerHide() {
			dividerHidden = true;
		}
		
		public void setFolderSearchOperate(FolderSearchOperate folderSearchOperate) {
			this.folderSearchOperate = folderSearchOperate;
		}
		
		public void setLoadingIndicator(ProgressBar loadingIndi){
			this.loadingIndicator = loadingIndi;
		}
	
		@Override
		public void showDropDown() {
			super.showDropDown();
			if(dividerHidden && getAdapter() != null && getAdapter().getCount() > 0) {
				updatePopupDivider();
			}		
		}
	
}
