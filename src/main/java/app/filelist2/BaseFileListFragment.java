/*
 * Provides the shared behaviour of a file-browser screen that shows one directory's contents in a
 * RecyclerView, as either a list or a grid, with a filter bar, swipe-to-refresh and actions on
 * selected items. onViewCreated binds the views, wires the buttons and filter bar, builds the
 * layout manager and the subclass-supplied adapter, then loads currentDir. loadDirectoryThen reads
 * the directory through a FileListFragmentResource task, and only when that task reports back does
 * it update currentDir, the adapter and the empty view. Subclasses plug in the adapter, item
 * clicks and the reaction to a directory change through the abstract hooks. Share, send and delete
 * each gather the paths of selected items and pass them to a dialog or launcher, showing a toast
 * when nothing is selected.
 */
package app.filelist2;

import settings.AppSettings;
import model.FileItem;

import adapters.FileListAdapter;
import browserui.FileOpener;
import browserui.SearchNavigator;
import dialog.BiCallback;
import dialog.ResultCallback2;
import media.DeleteConfirmDialog;
import app.browser.helpers.CopyMoveLauncher;
import app.dialog.FileSendDialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.astrotheme.sub.FileListFragmentResource;
import org.dalvero.astrotheme.widget.MySwipeRefreshLayout;
import org.dalvero.astrotheme.widget.PreCachingGridLayoutManager;
import org.dalvero.astrotheme.widget.PreCachingLinearLayoutManager;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;

public abstract class BaseFileListFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Chooses which dimension resource updateSpanCount divides the RecyclerView width by; Normal
	 * is the default and also the fallback for any unlisted value.
	 */
	public enum CellSize {
		Small,
		Normal,
		Large
	}

	protected BaseActivity activity;

	protected MySwipeRefreshLayout refreshLayout;
	protected RecyclerView fileList;
	protected ImageView emptyView;
	protected DividerItemDecoration dividerDecoration;
	protected ImageView filterButton;
	protected ImageView listTypeButton;
	protected HorizontalScrollView pathScroll;
	protected LinearLayout pathContainer;
	protected ImageView homeButton;
	protected FloatingActionButton createFolderFab;
	protected SearchView filterSearchView;
	protected int cellWidth;
	/**
	 * Layout manager state saved in onDestroyView and onSaveInstanceState and reapplied in
	 * onStart; it lives only in this field and is never written to the Bundle, so it survives view
	 * re-creation but not re-creation of the fragment instance.
	 */
	private Parcelable layoutState;
	/**
	 * True for a linear list, false for a grid; seeded from AppSettings.listLayoutMode in
	 * onCreate, where 0 means list, and flipped by the list-type button.
	 */
	protected boolean isListView = false;
	protected CellSize cellSize = CellSize.Normal;

	protected SearchView searchView;
	protected MenuItem searchMenuItem;
	protected ActionMode actionMode;

	protected FileListAdapter adapter;
	protected boolean isBusy = false;

	protected FileListFragmentResource resource;
	protected FileListFragmentResource.ReadFileList readFileTask;
	/**
	 * Set only inside the load callback, so it keeps pointing at the last directory that actually
	 * loaded if a later load is stopped or never reports back.
	 */
	protected File currentDir;
	protected String rootPath;
	@SuppressWarnings("rawtypes")
	protected HashMap itemCache;
	protected com.google.android.material.floatingactionbutton.FloatingActionButton searchFab;
	protected ViewGroup powerSearchLayout;
	protected ViewGroup textSearchLayout;
	protected ProgressBar searchProgress;
	protected SearchNavigator searchNavigator;

	protected FileOpener fileOpener;

	protected String rootCaption;

	/**
	 * Convenience form of loadDirectoryThen with no follow-up action; a null dir is ignored.
	 */
	protected void loadDirectory(File dir) {
		loadDirectoryThen(dir, null);
	}

	/**
	 * Needs refreshLayout, fileList and adapter from onViewCreated and resource from
	 * initFileListResource before a non-null dir is passed. Any running read task is stopped
	 * first, so only the newest request delivers its result. The callback drops the result if the
	 * fragment has become invalid, otherwise it commits dir as currentDir, tells the subclass,
	 * fills the adapter, shows the empty image for a null or empty list and finally runs
	 * afterLoadRunnable.
	 */
	protected void loadDirectoryThen(final File dir, final Runnable afterLoadRunnable) {
		try {
			if (dir == null) {
				return;
			}

			if (readFileTask != null) {
				readFileTask.stopTask();
			}
			// Sort option and the show-hidden flag are read at this moment, so changing either
			// setting takes effect on the next load.
			readFileTask = new FileListFragmentResource.ReadFileList(getContext(), dir, resource.getSortSettings().fSortOption, AppSettings.getInstance().showHidden, new ResultCallback2<ArrayList>() {
				@Override
				public void run(ArrayList items) {
					boolean finishing = isFragmentInvalid();
					if (finishing) return;
					currentDir = dir;
					onDirectoryChanged(currentDir);

					adapter.setItems(items);

					if (items == null || items.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
					if (afterLoadRunnable != null) afterLoadRunnable.run();
				}
			});
            readFileTask.startTask((Void) null);
			// Scrolls to the top as soon as the load starts, so a newly opened directory is not
			// shown at the previous scroll offset.
			fileList.getLayoutManager().scrollToPosition(0);
		} finally {
			// Runs on every exit, including the early return for a null dir and any exception, so
			// the swipe-refresh spinner never stays stuck.
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}
	}

	/**
	 * Collapses and hides the filter bar; the running search is stopped and the adapter filter
	 * reset to an empty string only when an adapter exists.
	 */
	protected void hideSearch() {
		if(filterSearchView!=null) {
			filterSearchView.onActionViewCollapsed();
			filterSearchView.setVisibility(View.GONE);
			if(adapter!=null) {
				searchNavigator.stopSearch();
				adapter.setFilter("");
			}
		}
	}

	/**
	 * clear current action mode
	 * @param toAdapter set true if you need to clear FileListAdapter
	 * @return true if ActionMode is exist, otherwise false
	 */
	protected boolean clearActionMode(boolean toAdapter) {
		// Finishes the mode and nulls the field, so a second call returns false; the adapter
		// selection is kept unless toAdapter is true.
		if(actionMode!=null) {
			actionMode.finish();
			actionMode = null;
			if(toAdapter) {
				if(adapter!=null) {
					adapter.clearSelection();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof BaseActivity) {
			activity = (BaseActivity)context;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Converts 80 dp to pixels once; this width is handed to each PreCachingGridLayoutManager
		// this class creates.
		cellWidth = (int) ScreenUtil.convertDpToPixel(80);
		isListView = AppSettings.getInstance().listLayoutMode == 0;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Every view bound in onViewCreated is looked up in this one layout.
		return inflater.inflate(R.layout.atheme_file_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		homeButton = (ImageView)view.findViewById(R.id.homeIv);
		pathScroll = (HorizontalScrollView)view.findViewById(R.id.pathHorzSv);
		pathContainer = (LinearLayout)view.findViewById(R.id.pathContainerLayout);

		listTypeButton = (ImageView)view.findViewById(R.id.listTypeIv);
		filterButton = (ImageView)view.findViewById(R.id.filterIv);
		filterSearchView = (SearchView)view.findViewById(R.id.filterSearch);
		fileList = (RecyclerView) view.findViewById(R.id.fileListRv);
		emptyView = (ImageView)view.findViewById(R.id.emptyView);
		refreshLayout = (MySwipeRefreshLayout)view.findViewById(R.id.refreshView);
		createFolderFab = view.findViewById(R.id.createFolderBtn);
		searchFab = view.findViewById(R.id.searchFab);
		powerSearchLayout = view.findViewById(R.id.powerFileSearchFabLayout);
		textSearchLayout = view.findViewById(R.id.textSearchFabLayout);
		searchProgress = view.findViewById(R.id.fileSearchPb);

		// The search button and empty image start hidden; the empty image is shown again only by a
		// load that returns no items.
		searchFab.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		emptyView.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
		refreshLayout.setOnRefreshListener(this);
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Pull distance scales with screen density, e.g. a density of 2.0 gives 200 pixels.
		int trigger = (int) (displayMetrics.density * 100); // 100 dp
		refreshLayout.setDistanceToTriggerSync(trigger);
		refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
		// The swipe layout is given the list, which it can use to tell when the list is scrolled
		// to its top.
		refreshLayout.setRecyclerView(fileList);

		homeButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		homeButton.setOnClickListener(BaseFileListFragment.this);
		UIControlUtil.viewBackGroundCircleRippleSelector(homeButton, getContext());

		listTypeButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		listTypeButton.setOnClickListener(BaseFileListFragment.this);
		UIControlUtil.viewBackGroundCircleRippleSelector(listTypeButton, getContext());

		filterButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		filterButton.setOnClickListener(BaseFileListFragment.this);
		UIControlUtil.viewBackGroundCircleRippleSelector(filterButton, getContext());

		filterSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				if (adapter != null) {
					if (query.trim().length() > 0) {
						searchNavigator.startSearch(query);
					}
				}
				return false;
			}
		});
		filterSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				return false;
			}
		});

		// add next/previous match buttons to the filter search bar
		if (filterSearchView.getChildCount() > 0 &&
				filterSearchView.getChildAt(0) instanceof LinearLayout) {
			LinearLayout linearLayout = (LinearLayout) filterSearchView.getChildAt(0);
			// One LayoutParams object is shared by both arrow views, so both are placed with the
			// same size and gravity.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL| Gravity.RIGHT;

			AppCompatImageView downArrow = new AppCompatImageView(getContext());
			downArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
			downArrow.setLayoutParams(lp);
			downArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
			UIControlUtil.viewBackGroundCircleRippleSelector(downArrow, getContext());
			downArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (searchNavigator != null) {
						searchNavigator.selectNext();
					}
				}
			});

			AppCompatImageView upArrow = new AppCompatImageView(getContext());
			upArrow.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
			upArrow.setLayoutParams(lp);
			upArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
			UIControlUtil.viewBackGroundCircleRippleSelector(upArrow, getContext());
			upArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (searchNavigator != null) {
						searchNavigator.selectPrevious();
					}
				}
			});

			linearLayout.addView(downArrow);
			linearLayout.addView(upArrow);
		}

		// Recreated with each new view, so cached entries never outlive the view they were built
		// for.
		itemCache = new HashMap<Object, Object>();

		// Must run before SearchNavigator and FileOpener are built, since they take the
		// RecyclerView after its layout manager and adapter are attached.
		setupRecyclerView();

		searchNavigator = new SearchNavigator(this, fileList);
		fileOpener = new FileOpener(this, fileList);

		// On a first creation currentDir may still be null and nothing loads; when the view is
		// recreated this reloads the last committed directory.
		loadDirectory(currentDir);
	}

	protected void setupRecyclerView() {
		// The divider is kept in a field so the list-type toggle can remove exactly this
		// decoration later.
		dividerDecoration = new DividerItemDecoration(new ColorDrawable(0xFFD9D9D9));

		if (isListView) {
			PreCachingLinearLayoutManager layoutManager = new PreCachingLinearLayoutManager(getContext());
			fileList.setLayoutManager(layoutManager);
			listTypeButton.setImageResource(R.drawable.ic_view_module_black_24dp);
			fileList.addItemDecoration(dividerDecoration);
		} else {
			PreCachingGridLayoutManager layoutManager = new PreCachingGridLayoutManager(getContext(), fileList, cellWidth);
			fileList.setLayoutManager(layoutManager);
			listTypeButton.setImageResource(R.drawable.ic_view_list_black_24dp);
		}

		fileList.setHasFixedSize(true);

		// setupAdapter must assign adapter here, because the click listeners are attached to it on
		// the next lines and would fail on null.
		setupAdapter();
		adapter.setOnItemClickListener(new FileListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, Object data) {
				BaseFileListFragment.this.onItemClick(view, position, data);
			}
		});
		adapter.setOnItemLongClickListener(new FileListAdapter.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(View view, int position, Object data) {
				return BaseFileListFragment.this.onItemLongClick(view, position, data);
			}
		});
		fileList.setAdapter(adapter);

		// A grid needs its column count worked out from the width; the list layout has no spans.
		if (!isListView) updateSpanCount();
	}

	@Override
	public void onStart() {
		super.onStart();

		if (layoutState != null) {
			if (fileList != null && fileList.getLayoutManager() != null) {
				// Returns to the scroll position saved when the previous view was destroyed.
				fileList.getLayoutManager().onRestoreInstanceState(layoutState);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (fileList != null && fileList.getLayoutManager() != null) {
			layoutState = fileList.getLayoutManager().onSaveInstanceState();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		if (fileList != null && fileList.getLayoutManager() != null) {
			layoutState = fileList.getLayoutManager().onSaveInstanceState();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Both query listeners below return false and do nothing else, so typing in the menu
		// search has no effect of its own here.
		inflater.inflate(R.menu.atheme_file_list_menu, menu);
		searchMenuItem = menu.findItem(R.id.menu_search);
		searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				return false;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				return false;
			}
		});
		// Tapping the search icon closes the filter bar, collapses the menu search straight away
		// and hands control to onSearchExpanded, so this search view never stays expanded by
		// itself.
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSearch();
				searchView.onActionViewCollapsed();
				onSearchExpanded();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		final int itemId = item.getItemId();
		// The filter item is consumed without any action here; every other item goes to the
		// superclass.
		if(itemId != R.id.menu_filter) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Empty hook called when the menu search icon is tapped; subclasses override it to open their
	 * own search.
	 */
	protected void onSearchExpanded() {
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed by the first of these that applies, in order: an active action mode
		// (also clearing the selection), an expanded menu search, an expanded filter bar; only
		// then does the superclass handle it.
		if(clearActionMode(true)) return true;
		if(searchView!=null && !searchView.isIconified()) {
			searchView.onActionViewCollapsed();
			return true;
		}
		if(filterSearchView!=null && !filterSearchView.isIconified()) {
			hideSearch();
			return true;
		}
		return super.onBackPressed();
	}

	protected abstract void onItemClick(View view, int position, Object data);
	protected abstract boolean onItemLongClick(View view, int position, Object data);
	protected abstract void onDirectoryChanged(File dir);

	protected abstract void setupAdapter();

	/**
	 * Works out the number of grid columns as list width divided by cell width, e.g. 1080 pixels
	 * across with a 270-pixel cell gives 4 columns. A width of 0 means the list has not been laid
	 * out yet, so the same calculation is deferred to the next layout pass; the span count is set
	 * only while in grid mode with a GridLayoutManager.
	 */
	protected void updateSpanCount() {
		int screen = fileList.getWidth();
		if (screen == 0) {
			whenLaidOut(new ResultCallback2<Integer>() {
				@Override
				public void run(Integer integer) {
					boolean finishing = isFragmentInvalid();
					// The fragment can be detached before layout happens, and then getResources
					// would fail, so the deferred work is dropped.
					if (finishing || integer == null) return;
					int width = integer;
					int cw = getResources().getDimensionPixelSize(R.dimen.recycler_cell_normal_width);

					switch (cellSize) {
						case Small:
							cw = getResources().getDimensionPixelSize(R.dimen.recycler_cell_small_width);
							break;
						case Normal:
						default:
							break;
						case Large:
							cw = getResources().getDimensionPixelSize(R.dimen.recycler_cell_large_width);
							break;
					}

					int n = width / cw;
					RecyclerView.LayoutManager mgr = fileList.getLayoutManager();
					if (!isListView && mgr instanceof GridLayoutManager) {
						((GridLayoutManager) mgr).setSpanCount(n);
					}
				}
			});
			return;
		}
		int cw = getResources().getDimensionPixelSize(R.dimen.recycler_cell_normal_width);
		switch (cellSize) {
			case Small:
				cw = getResources().getDimensionPixelSize(R.dimen.recycler_cell_small_width);
				break;
			case Normal:
			default:
				break;
			case Large:
				cw = getResources().getDimensionPixelSize(R.dimen.recycler_cell_large_width);
				break;
		}
		int n = screen / cw;
		RecyclerView.LayoutManager mgr = fileList.getLayoutManager();
		if (!isListView && mgr instanceof GridLayoutManager) {
			((GridLayoutManager) mgr).setSpanCount(n);
		}
	}

	/**
	 * One-shot listener: it removes itself before calling back, so the callback runs on only one
	 * layout pass, and any exception thrown by the callback is logged instead of propagating into
	 * the layout pass.
	 */
	protected void whenLaidOut(final ResultCallback2<Integer> callback) {
		fileList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					fileList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					callback.run(fileList.getWidth());
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}

	/**
	 * Captures the first visible item and how far its top edge sits from the list top, so the same
	 * view can be restored after the list changes.
	 */
	public class ScrollPosition {
		final int position;
		final int topOffset;

		public ScrollPosition(RecyclerView rv) {
			RecyclerView.LayoutManager mgr = rv.getLayoutManager();
			if (mgr instanceof LinearLayoutManager) {
				LinearLayoutManager llm = (LinearLayoutManager) mgr;
				position = llm.findFirstVisibleItemPosition();
				View itemView = rv.getChildAt(0);
				// Offset is the top of the first attached child, or 0 when the list has no
				// children; e.g. -30 means the item is scrolled 30 pixels up under the top edge.
				this.topOffset = itemView != null ? itemView.getTop() : 0;
			} else {
				GridLayoutManager glm = (GridLayoutManager) mgr;
				position = glm.findFirstVisibleItemPosition();
				View itemView = rv.getChildAt(0);
				this.topOffset = itemView != null ? itemView.getTop() : 0;
			}
		}

		/**
		 * Scrolling is posted so it runs after pending layout work; restoring position 12 with
		 * offset -30 brings item 12 back with 30 pixels hidden above the top.
		 */
		public void restorePosition(final RecyclerView rv) {
			if (rv.getLayoutManager() instanceof LinearLayoutManager) {
				final LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
				rv.post(new Runnable() {
					@Override
					public void run() {
						llm.scrollToPositionWithOffset(position, topOffset);
					}
				});
			} else {
				final GridLayoutManager glm = (GridLayoutManager) rv.getLayoutManager();
				rv.post(new Runnable() {
					@Override
					public void run() {
						glm.scrollToPositionWithOffset(position, topOffset);
					}
				});
			}
		}
	}

	/**
	 * Only items marked selected contribute paths; this passes true to CopyMoveLauncher where
	 * sendSelectedFiles passes false.
	 */
	protected void shareSelectedFiles(ArrayList files) {
		ArrayList<String> paths = new ArrayList<>();
		if(files != null) {
			for(Object o : files) {
				if(o instanceof FileItem) {
					FileItem fi = (FileItem) o;
					if(fi.selected) {
						paths.add(fi.path);
					}
				} else if(o instanceof model.FileItem) {
					model.FileItem fi = (model.FileItem) o;
					if(fi.selected) {
						paths.add(fi.path);
					}
				}
			}
		}
		if(paths.size()==0) {
			ToastUtil.show(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		CopyMoveLauncher.launchCopyMove(activity, paths, true);
	}

	/**
	 * Same path gathering as shareSelectedFiles, with false passed to CopyMoveLauncher.
	 */
	protected void sendSelectedFiles(ArrayList files) {
		ArrayList<String> paths = new ArrayList<>();
		if(files != null) {
			for(Object o : files) {
				if(o instanceof FileItem) {
					FileItem fi = (FileItem) o;
					if(fi.selected) {
						paths.add(fi.path);
					}
				} else if(o instanceof model.FileItem) {
					model.FileItem fi = (model.FileItem) o;
					if(fi.selected) {
						paths.add(fi.path);
					}
				}
			}
		}
		if(paths.size()==0) {
			ToastUtil.show(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		CopyMoveLauncher.launchCopyMove(activity, paths, false);
	}

	/**
	 * Items of type 2 in the first branch, and items whose type is not 1 in the second, are left
	 * out of the paths. Names are listed only while the path count after adding stays below 200,
	 * so at most 199 names appear. The dialog title is chosen by whether more than one file is
	 * sent.
	 */
	protected void sendAllSelectedFiles(ArrayList files) {
		ArrayList<String> paths = new ArrayList<>();
		StringBuilder sb = new StringBuilder(getString(R.string.msg_sendall_selected_files)+"\n");
		if(files != null) {
			for(Object o : files) {
				if(o instanceof FileItem) {
					FileItem fi = (FileItem) o;
					if(fi.selected && fi.type !=2) {
						paths.add(fi.path);
						if(paths.size() < 200) {
							sb.append(fi.name + "\n");
						}
					}
				} else if(o instanceof model.FileItem) {
					model.FileItem fi = (model.FileItem) o;
					if(fi.selected && fi.type ==1) {
						paths.add(fi.path);
						if(paths.size() < 200) {
							sb.append(fi.name + "\n");
						}
					}
				}
			}
		}
		if(paths.size()==0) {
			ToastUtil.show(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		boolean multi = paths.size() > 1;

		String title;
		if(multi) {
			title = getString(R.string.popup_menitem_sendto_all);
		} else {
			title = getString(R.string.popup_menitem_sendto);
		}
		// Marks a cut-off list: with 250 paths, 199 names are listed and then this marker; with
		// exactly 199 every name is listed and no marker is added.
		if(paths.size() >= 200) {
			sb.append("...more...\n");
		}

		ArrayList<File> filaList = new ArrayList<>();
		for(int i=0; i < paths.size(); i++) {
			filaList.add(new File(paths.get(i)));
		}
		FileSendDialog dlg = new FileSendDialog(getContext(), filaList, multi);
		dlg.show(title, sb.toString());
	}

	/**
	 * Gathers the selected paths, lets DeleteConfirmDialog inspect them, then asks the user.
	 * Confirming with the trash option moves the files to the trash, otherwise a command progress
	 * dialog deletes them. afterDelete runs only on reported success, and the shared path list is
	 * emptied once either job reports back, whatever the outcome.
	 */
	protected void deleteSelectedFiles(ArrayList files, final Runnable afterDelete) {
		final ArrayList<String> paths = new ArrayList<>();
		if(files != null) {
			for(Object o : files) {
				if(o instanceof FileItem) {
					FileItem fi = (FileItem) o;
					if(fi.selected) {
						paths.add(fi.path);
					}
				} else if(o instanceof model.FileItem) {
					model.FileItem fi = (model.FileItem) o;
					if(fi.selected) {
						paths.add(fi.path);
					}
				}
			}
		}
		if(paths.size()==0) {
			ToastUtil.show(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		DeleteConfirmDialog deleteDlg = new DeleteConfirmDialog(getContext(), new BiCallback<Boolean, Boolean>() {
			@Override
			public void onResult(Boolean okCancel, Boolean fMoveToTrashCan) {
				// A null or false answer counts as cancel, so nothing is deleted or moved.
				if(okCancel!=null && okCancel) {
					if(fMoveToTrashCan!=null && fMoveToTrashCan) {
						File[] sts = new File[paths.size()];
						for(int i=0; i < paths.size(); i++) {
							sts[i] = new File(paths.get(i));
						}
						MoveTrashCanProgressDialog2.show(getContext(), getString(R.string.to_trash_job), sts, new ResultCallback2<Boolean>() {
							@Override
							public void run(Boolean success) {
								if(success != null && success) {
									if(afterDelete != null) afterDelete.run();
								}
								paths.clear();
							}
						});

					} else {
						CmdProgressDialog2.showProgress(getContext(), 3, getString(R.string.delete_job), "", paths, new ResultCallback2<Boolean>() {
							@Override
							public void run(Boolean success) {
								if(success != null && success) {
									if(afterDelete != null) afterDelete.run();
								}
								paths.clear();
							}
						});
					}
				}
			}
		});
		// Paths are classified before the dialog is shown, so the dialog has them ready when it
		// appears.
		deleteDlg.classifyPaths(paths);
		deleteDlg.showDialog();
	}

	@Override
	public void onClick(View v) {
		final int vid = v.getId();
		if(vid == R.id.listTypeIv) {
			// Switching layout persists the choice to AppSettings as 0 for list and 1 for grid,
			// the same encoding onCreate reads.
			isListView = !isListView;
			if(isListView) {
				AppSettings.getInstance().listLayoutMode = 0;
				PreCachingLinearLayoutManager layoutManager = new PreCachingLinearLayoutManager(getContext());
				fileList.setLayoutManager(layoutManager);
				listTypeButton.setImageResource(R.drawable.ic_view_module_black_24dp);
				// Removing the divider before adding it again keeps it from being added twice when
				// the list view is entered more than once.
				fileList.removeItemDecoration(dividerDecoration);
				fileList.addItemDecoration(dividerDecoration);
			} else {
				AppSettings.getInstance().listLayoutMode = 1;
				PreCachingGridLayoutManager layoutManager = new PreCachingGridLayoutManager(getContext(), fileList, cellWidth);
				fileList.setLayoutManager(layoutManager);
				listTypeButton.setImageResource(R.drawable.ic_view_list_black_24dp);
				// Called after the grid manager is set, because updateSpanCount changes the span
				// count only when the current manager is a GridLayoutManager.
				updateSpanCount();
				fileList.removeItemDecoration(dividerDecoration);
			}
			// Setting the adapter again makes the new layout manager bind the items from scratch.
			fileList.setAdapter(adapter);
		} else if(vid == R.id.filterIv) {
			// The filter button does nothing while the menu search is expanded; otherwise it
			// toggles the filter bar.
			if(searchView!=null && !searchView.isIconified()) {
				return;
			}
			if(filterSearchView.getVisibility() == View.VISIBLE) {
				hideSearch();
			} else {
				filterSearchView.setVisibility(View.VISIBLE);
				filterSearchView.onActionViewExpanded();
				if(searchView!=null && !searchView.isIconified()) {
					searchView.onActionViewCollapsed();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// With no committed directory nothing is reloaded, so the spinner has to be stopped here,
		// since loadDirectory would not run its finally block.
		if(currentDir != null) {
			loadDirectory(currentDir);
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	protected void updateActionModeTitle() {
		if(actionMode!= null) {
			if(adapter != null) {
				// Shows selection progress as selected over total, e.g. 3 of 40 items gives
				// "3/40".
				actionMode.setTitle(adapter.getSelectedCount()+"/"+adapter.getItemCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Builds the resource around fileList, so it must run after onViewCreated has bound the list
	 * and before any load of a non-null directory, which reads the sort settings from this
	 * resource.
	 */
	protected void initFileListResource() {
		resource = new FileListFragmentResource(this, fileList);
		resource.initThumbnails(getContext());
	}
}
