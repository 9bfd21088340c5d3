/*
 * An auto-complete field that searches for folders as the user types. Each edit goes into a
 * subject whose pipeline waits for 300 ms of quiet and drops repeats of the last query. For
 * queries of two or more characters it runs searchFiles on an IO thread, switching to the newest
 * query and flagging the older scan to stop. Results come back on the main thread, where
 * showResults passes them to the FolderSearchAutoCompleteAdapter and opens the drop-down. The
 * pipeline is disposed on detach and rebuilt on attach, and the popup is restyled through
 * reflection on AutoCompleteTextView's private popup field.
 */
package org.test.flashtest.browser.copy;

import model.FileItem;

import android.content.Context;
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.filesearch.DbErrorChecks;
import app.filesearch.SearchRunner;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

public class FolderSearchAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    // UI 레퍼런스
    private ProgressBar loadingIndicator;
    // 데이터 처리 관련
    private io.reactivex.rxjava3.subjects.PublishSubject textSubject;
    /**
     * Roots for the file-scan fallback, copied in by setSearchFolders; searchWithIndex does not
     * use them.
     */
    private ArrayList<File> searchFolders = new ArrayList<>();
    private boolean dividerHidden = false;

    /**
     * Kept so cancelSearch can dispose it and onAttachedToWindow can tell whether to rebuild it.
     */
    private Disposable searchSubscription;
    
    // 중복 실행을 막기 위해 마지막 검색어를 저장
    private String lastQuery = "";
    // Atomic flag for background search
    private AtomicBoolean cancelFlag;
    /**
     * Caps both search paths, and showResults shows the "limited" toast once this count is
     * reached.
     */
    private final int maxResults = 20;
    private boolean popupInitialized = false;

	public FolderSearchAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created before setupListeners because the text watcher and the pipeline both use it.
		textSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
		setupListeners();
	}

	private void applyPopupBackground() {
	    Field popupField = null;
	    try {
	        // If the mPopup field is missing or not a ListPopupWindow, the exception is only
	        // logged and the popup keeps its default look.
	        popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
	        popupField.setAccessible(true);
	        ListPopupWindow popup = (ListPopupWindow) popupField.get(this);
	        if (popup != null) {
	            popup.setBackgroundDrawable(UIControlUtil.getDialogDarkBackDrawable(getContext()));
	        }
	    } catch (Exception e) {
	        LogUtil.e(e);
	    } finally {
	    	if (popupField != null) {
	    		popupField.setAccessible(false);
            }
	    }
	}
	
	private void hidePopupDivider() {
		Field popupField = null;
		try {
	        popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
	        popupField.setAccessible(true);
	        ListPopupWindow popup = (ListPopupWindow)popupField.get(this);
	        // Acts only on a list that currently draws dividers. It swaps in the drawable
	        // resource, and falls back to a transparent zero-height divider only when that lookup
	        // returns null.
	        if(popup.getListView().getDividerHeight() > 0) {
		        Drawable divider = this.getResources().getDrawable(R.drawable.abs__list_divider_holo_dark);
		        if(divider != null) {
		        	popup.getListView().setDivider(divider);
		        } else {
		        	ColorDrawable transparent = new ColorDrawable(0x00000000);
		        	popup.getListView().setDivider(transparent);
		        	popup.getListView().setDividerHeight(0);
		        }
	        }
	    } catch(Exception e) {
	    	LogUtil.e(e);
	    } finally {
	    	if (popupField != null) {
	    		popupField.setAccessible(false);
            }
	    }
	}
	
	private void setupListeners() {
		setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
		    		// Reopens the existing results when focus returns, without starting a new
		    		// search.
		    		if (hasFocus && getAdapter() != null && getAdapter().getCount() > 0) {
						showDropDown();
					}
		    	}catch(Exception ex){
		    		LogUtil.e(ex);
		    	}
			}
		});
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
		    		if(getAdapter() != null && ((FolderSearchAutoCompleteAdapter)getAdapter()).getCount() > 0) {
		    			showDropDown();
					}
		    	}catch(Exception ex){
		    		LogUtil.e(ex);
		    	}
				return false;
			}
		});
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String query = s.toString();
				// Every edit, including deleting back to empty, reaches the pipeline; debouncing
				// and filtering happen there.
				textSubject.onNext(query);
			}
		});
		setupSearchPipeline();
	}
	
    private void showResults(ArrayList<File> fileList) {
        // UI 갱신
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        String keyword;
        String query = getText().toString();
        // Short queries received an empty list from the pipeline, so they get no highlight and no
        // toast.
        if (query.length() >= 2){
        	keyword = query;
        	if(fileList.size() >= maxResults) {
				String msg = String.format(getContext().getString(R.string.msg_search_result_is_limited_to_maxcount),maxResults);
				ToastUtil.show(getContext(), msg, Toast.LENGTH_SHORT);
			}else{
				ToastUtil.show(getContext(), R.string.finished, Toast.LENGTH_SHORT);
			}
        }else {
        	keyword = "";
        }
        super.performCompletion();
        if(getAdapter() != null && getAdapter() instanceof FolderSearchAutoCompleteAdapter){
 			((FolderSearchAutoCompleteAdapter)getAdapter()).setSearchResults(keyword, fileList);
 			try {
				showDropDown();
            	if(dividerHidden) {
            		hidePopupDivider();
            	}
			}catch(Exception ex){
				LogUtil.e(ex);
			}
        }
    }
	
	private ArrayList<File> searchFiles(String query) {
		// Each search gets a fresh flag, which the file scan reads. The pipeline sets the previous
		// flag before starting the next search.
		cancelFlag = new AtomicBoolean(false);
		
		ArrayList<File> result = new ArrayList<File>();
        try {
        	// The index is tried first. The file scan runs instead only when the index is
        	// unsupported or its search fails with an invalid-column error; other index errors are
        	// only logged.
        	if (FileSearcher.isSupported(getContext())) {
                try {
                    searchWithIndex(query.toLowerCase(), result);
                } catch(Exception ex) {
                	LogUtil.e(ex);
                	if(DbErrorChecks.isInvalidColumnDataError(ex)) {
                		searchByFileScan(query.toLowerCase(), result);
                	}
                }
            } else {
            	searchByFileScan(query.toLowerCase(), result);
            }
            // Sorted by absolute path, so the order does not depend on which search filled the
            // list.
            Collections.sort(result, new Comparator<File>() {
			    @Override
			    public int compare(File f1, File f2) {
			        return f1.getAbsolutePath().compareTo(f2.getAbsolutePath());
			    }
			});
        } catch (Exception e) {
        	LogUtil.e(e);
        }
        return result;
	}
	
	//Search Function 
	private void searchWithIndex(String keyword, ArrayList<File> result) {
		ArrayList<FileItem> lstData = new ArrayList<FileItem>();
		FileSearcher mfs = new FileSearcher();
		mfs.searchDatabase(getContext(), lstData, keyword, null, true, false, false, true, FileSearcher.MatchMode.CONTAINS, 0, 0);
		int searchResult = lstData.size();
		if(searchResult > 0){
			// Copies at most maxResults matches; e.g. 35 indexed hits yield the first 20.
			for(int i=0; i<lstData.size() && i < maxResults; i++){
				result.add(lstData.get(i).file);
			}
		}
	}
    
    //Search Function 
	private void searchByFileScan(String keyword, ArrayList<File> result) {
		SearchRunner searcher = new SearchRunner();
		searcher.searchByName(keyword, searchFolders, result, maxResults, true, true, cancelFlag);
	}
	
	private void setupSearchPipeline() {
		// For example, typing "docs" quickly emits one query instead of four.
		searchSubscription = textSubject.debounce(300L, TimeUnit.MILLISECONDS)
                .filter(query -> {
                    // A query equal to the last one that passed is dropped, so refocusing or
                    // retyping the same word does not search again.
                    if (query.equals(lastQuery)) {
                        return false; // 내용이 변하지 않으면 날림
                    }
                    lastQuery = (String) query;
                    return true; // 내용이 다르면 통과
                }).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(query -> {						
					// The spinner appears only for queries long enough to search; showResults or
					// the error handler hides it.
					if (((String) query).length() >= 2 && loadingIndicator != null) {
                        loadingIndicator.setVisibility(View.VISIBLE);
                    }
				})
                .switchMap(query -> {
			    	//To cancel previous search
			        if (cancelFlag != null) {
			        	// Tells the previous query's scan to stop; switchMap also drops that
			        	// query's late result.
			        	cancelFlag.set(true);
			        }
		        	// A short query emits an empty list, which clears the drop-down through
		        	// showResults.
		        	if (((String) query).length() >= 2) {
		                // 검색 작업을 백그라운드(IO) 스레드에서 실행
		                return Observable.fromCallable(() -> searchFiles((String) query))
		                        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()); // 작업은 백그라운드에서!
                    } else {
                        // 검색어가 짧으면 빈 리스트 반환
                    	return Observable.just(new ArrayList<File>());
                    }
                })
                // 최종 결과는 UI 스레드에서 수신합니다.
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                // 성공/실패 핸들링
                .subscribe(results -> {
                    try {
                        // Catching here keeps an exception in showResults from ending the
                        // subscription.
                        showResults((ArrayList<File>) results);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (loadingIndicator != null) loadingIndicator.setVisibility(View.GONE);
                    }
                }, throwable -> {
                    // An error here ends the subscription; it is rebuilt only on the next attach.
                    if (loadingIndicator != null) loadingIndicator.setVisibility(View.GONE);
                });
	}
	
	public void cancelSearch() {
		if (searchSubscription != null && !searchSubscription.isDisposed()) {
			if (cancelFlag != null) {
				cancelFlag.set(true);
			}
			searchSubscription.dispose();
		}
	}
	
	/**
	 * Left empty so that picking a suggestion never overwrites the typed text.
	 */
	@Override
	protected void replaceText(CharSequence text) {
		
	}
	
	public void setLoadingIndicator(ProgressBar indicator) {
		loadingIndicator = indicator;
	}
	
	public void setDividerHide(){
		dividerHidden = true;
	}
	
	public void setSearchFolders(ArrayList<File> list){
		// Copies the entries, so later changes to the caller's list do not affect scans.
		searchFolders.clear();
		searchFolders.addAll(list);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rebuilds the pipeline that a detach disposed, so a reattached view keeps searching.
		if (searchSubscription == null || searchSubscription.isDisposed()) {
			setupSearchPipeline();
		}
		if (!popupInitialized) {
			popupInitialized = true;
			applyPopupBackground();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Detach errors from the superclass are logged so that cancelSearch still runs.
		try {
			super.onDetachedFromWindow();
		}catch (Exception ex){
			LogUtil.e(ex);
		}
		cancelSearch();
	}
	
	@Override
	public void showDropDown() {
		try {
			super.showDropDown();
			if(dividerHidden && getAdapter() != null && getAdapter().getCount() > 0) {
                hidePopupDivider();
			}
		}catch (IllegalArgumentException ex){
			LogUtil.e(ex);
		}
		
	}
}
