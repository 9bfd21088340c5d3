/*
 * Shows two compared folder trees side by side in one ListView, where row i pairs leftItems[i]
 * with rightItems[i]. updateItems takes entry lists from a comparison and either rebuilds both
 * lists behind a ".." row or splices children in after the parent row whose id matches position.
 * In both cases a ComparePopulateTask builds FileItem data on a background thread and hands
 * ComparePair rows to CompareAdapter, which draws both halves and the divider. Tapping a directory
 * row collapses it if its children are listed, or otherwise asks the activity to compare that
 * pair. The raw touch x coordinate picks which side is primary and which SelectionState side is
 * selected.
 */
package app.compare.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fc.app.FolderCompare;
import fc.filecomparator.CompareTask2;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import settings.AppSettings;
import model.FileItem;
import app.image.DisplayOptions;
import app.image.ImageLoader;
import imageoptions.DisplayOptionsFactory;
import comparison.CompareEntry;

public class CompareListController
{
	/**
	 * Host activity, used for resources, views, runOnUiThread and runCompare.
	 */
	private FolderCompare activity;

	private LayoutInflater inflater;

	private ListView listView;

	/**
	 * Kept index-aligned with rightItems, because a row is built from the entries at the same
	 * index on both sides.
	 */
	private ArrayList leftItems;

	private ArrayList rightItems;

	private FileThumbNail thumbNail;

	/**
	 * Drawn for folder rows; the open variant is used when the entry is expanded, and upIcon is
	 * used for ".." rows.
	 */
	private BitmapDrawable folderIcon;

	private BitmapDrawable upIcon;

	private BitmapDrawable folderOpenIcon;

	private ProgressBar progressBar;

	/**
	 * Replaced on every full reload in updateItems; it stays null until the first call with a
	 * negative position.
	 */
	private CompareAdapter adapter;

	private CompareTask2 pendingCompare;

	/**
	 * While true, row taps are refused with a toast; set by startComparing and cleared by
	 * clearCompareState or resetCompareState.
	 */
	private boolean comparing;

	/**
	 * First visible row and its pixel top, restored after each populate; -1 means scroll to row 0.
	 */
	private int savedPosition = 0;

	private int savedOffset = 0;

	/**
	 * Raw screen x of the latest touch, written by TouchTracker before the ListView delivers the
	 * click that reads it.
	 */
	private int touchX;
	
	private ProgressDialog progressDialog;
	
	private DisplayOptions imageDisplayOptions;
    private DisplayOptions videoDisplayOptions;
    private DisplayOptions docDisplayOptions;
    private ImageLoader imageLoader;
    
    /**
     * Populate task started after a splice; the adapter owns a separate task, started in its
     * constructor.
     */
    private ComparePopulateTask compareTask;
    
    private int thumbSize;
    
    /**
     * Paths given to the ".." row of each side on a full reload; setRoots must run before that
     * reload.
     */
    private String rightRoot;
	private String leftRoot;

	/**
	 * Serializes updateItems so two merges cannot interleave on the shared entry lists.
	 */
	private Object lock;
	
	private int screenWidth;
	
	private SelectionState selectionState;
	
	
	/**
	 * activity must be assigned before initResources, because initResources looks up views and the
	 * inflater through it.
	 */
	public CompareListController(FolderCompare activity, SelectionState selectionState, Handler handler)
	{
		imageLoader = ImageLoader.getInstance();
		
		this.activity = activity;
		this.selectionState = selectionState;
		
		lock = new Object();
		leftItems = new ArrayList();
		rightItems = new ArrayList();
		initResources(activity);
		
		thumbSize = AppSettings.getInstance().thumbnailSize;
	}

	private void initOptions()
    {
		// The three option sets are created together, so checking only the image options is enough
		// to build them once.
		if (imageDisplayOptions == null)
        {
            imageDisplayOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisc().considerExifParams(true).build();
            videoDisplayOptions = DisplayOptionsFactory.createVideoOptions();
            docDisplayOptions = DisplayOptionsFactory.createDocOptions();
        }
    }

	// Recursively gathers the rows below firstIndex whose entries belong to the given parent id
	private void collectChildren(int firstIndex, int parentDepth, ArrayList childItems)
	{
		// Scans every later row, not just the rows right below, and takes a row only when both
		// sides name the given id as parent. Each match then recurses with its left id, so nested
		// expanded folders are taken as well. Example: folder id 5 at row 3, child id 9 at row 4,
		// grandchild with parent 9 at row 5, so both rows 4 and 5 are collected.
		for (int j = firstIndex + 1; j < adapter.getCount(); j++)
		{
			ComparePair childItem = (ComparePair) adapter.getItem(j);
			
			if (childItem != null)
			{
				if (childItem.leftEntry != null && childItem.rightEntry != null)
				{
					if (childItem.leftEntry.getParentId() == parentDepth && childItem.rightEntry.getParentId() == parentDepth)
					{
						childItems.add(childItem);
						collectChildren(j, childItem.leftEntry.getId(), childItems);
					}
				}
			}
		}
	}
	
	private void dismissProgress()
	{
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	private void initListView()
	{
		// Runs on every touch before the click, setting touchX and the selected side.
		TouchTracker tracker = new TouchTracker();
		listView.setOnTouchListener(tracker);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (comparing)
				{
					ToastUtil.show(activity, activity.getString(R.string.msg_it_is_comparing), Toast.LENGTH_SHORT);
					return;
				}
				ComparePair item = (ComparePair) adapter.getItem(position);
				
				if (item != null)
				{
					CompareEntry entry1 = null;
					CompareEntry entry2 = null;

					// A tap on the left half makes the left entry primary; otherwise the right one
					// is.
					if (touchX < screenWidth / 2)
					{	
						entry1 = item.leftEntry;
						entry2 = item.rightEntry;
					}
					else
					{
						entry1 = item.rightEntry;
						entry2 = item.leftEntry;
					}
					
					if (entry1 != null && entry2 != null)
					{
						// When either side is missing, the row exists on only one side and the tap
						// does nothing.
						if (!entry1.isMissing() && !entry2.isMissing())
						{
							if (entry1.getFile().isDirectory() && entry2.getFile().isDirectory())
							{
								ArrayList childItems = new ArrayList();
								// Children are always looked up by the left entry's id, whichever
								// half was tapped.
								collectChildren(position, item.leftEntry.getId(), childItems);
								
								// Listed children mean the folder is expanded, so it is collapsed.
								// Otherwise runCompare gets the paths in tapped-side-first order,
								// the row id and depth + 1. updateItems called with that id as
								// position then splices the children under this row.
								if (childItems.size() > 0)
								{
									entry1.setExpanded(false);
									entry2.setExpanded(false);
									
									for (int j = 0; j < childItems.size(); j++)
									{
										ComparePair childItem = (ComparePair) childItems.get(j);
										// Dropping the children from the backing lists keeps a
										// later populate pass from bringing them back.
										if (childItem.leftEntry != null)
											leftItems.remove(childItem.leftEntry);
										
										if (childItem.rightEntry != null)
											rightItems.remove(childItem.rightEntry);
									}
									
									adapter.removeItems(childItems);
								}
								else
									activity.runCompare(entry1.getPath(), entry2.getPath(), item.leftEntry.getId(), item.leftEntry.getDepth() + 1);
								
							}
							else if (entry1.getFile().isFile() && entry2.getFile().isFile())
							{
							}
						}	
					}
				}
			}
		});
		
		// getRawX is relative to the screen, so the halfway split uses the full display width
		// rather than the list's width.
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		screenWidth = metrics.widthPixels;
	}
	
	private void resetScrollPosition()
	{
		// A negative position makes onPostExecute scroll to row 0.
		savedPosition = -1;
		savedOffset = 0;
	}
	
	private void saveScrollPosition()
	{
		savedPosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        // The first child's top is negative when that row is partly scrolled off, which lets the
        // restore land on the same pixel.
        savedOffset = (view == null ? 0 : view.getTop());
	}
	
	public void initResources(Context context)
	{
		// The casts assume these drawables are bitmaps. listView has to be found before
		// initListView attaches listeners to it.
		thumbNail = FileThumbNail.create(context);
		folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_folder);
		upIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_up);
		folderOpenIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_folder_open);
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = (ListView) activity.findViewById(R.id.cmp_list);
		progressBar = (ProgressBar) activity.findViewById(R.id.cmp_progress);
		
		initListView();
		initOptions();
	}

	public void clearCompareState()
	{
		comparing = false;
		pendingCompare = null;
	}
	
	public void setLoading(boolean loading)
	{
		// Called from the populate task's callbacks, so the bar shows while rows are being built.
		if (loading)
			progressBar.setVisibility(View.VISIBLE);
		else
			progressBar.setVisibility(View.GONE);
	}

	public void refreshAdapter()
	{
		// Posted to the UI thread, so callers on any thread can request a redraw.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}

	public void cancelComparison()
	{
		imageLoader.stop();
		if (adapter != null)
		{
			// false keeps the items for setItems to empty right away; true would also clear them
			// on the UI thread.
			adapter.pauseLoading(false);
			adapter.setItems(new ArrayList());
		}
		// Only the controller-level task is stopped here; pauseLoading above stopped the adapter's
		// own task.
		if (compareTask != null)
			compareTask.stopTask();
		
		dismissProgress();
	}

	public void resetCompareState()
	{
		comparing = false;
		pendingCompare = null;
	}

	public void startComparing(CompareTask2 task)
	{
		pendingCompare = task;
		comparing = true;
	}
	
	/**
	 * Unlike cancelComparison, the adapter's rows are released by a posted runnable rather than
	 * emptied at once.
	 */
	public void pauseComparison()
	{
		imageLoader.stop();
		if (adapter != null)
		{
			// Stops loading and releases thumbnails and rows on the UI thread.
			adapter.pauseLoading(true);
		}
		if (compareTask != null)
			compareTask.stopTask();
		
		dismissProgress();
	}

	/**
	 * position below zero means a full reload. Otherwise position is the id of the parent row
	 * whose children arrive in newLeft and newRight.
	 */
	public void updateItems(final ArrayList newLeft, final ArrayList newRight, final int position)
	{
		synchronized (lock)
		{
			if (position >= 0)
			{
				// If either side has no children, the lists are left as they are.
				if (newLeft.size() == 0 || newRight.size() == 0)
					return;
				
				int firstChildIndex = -1;
				
				// Only the left list is searched; the right parent is taken from the same index.
				for (int j = 0; j < leftItems.size(); j++)
				{
					CompareEntry entry = (CompareEntry) leftItems.get(j);
					if (entry.getId() == position)
					{
						firstChildIndex = j + 1;
						break;
					}
				}
				
				// A match at index 0 gives 1, so this return only triggers when no entry has that
				// id.
				if (firstChildIndex <= 0)
					return;

				final int parentIndex = firstChildIndex - 1;

				((CompareEntry) leftItems.get(parentIndex)).setExpanded(true);
				((CompareEntry) rightItems.get(parentIndex)).setExpanded(true);
				
				int leftIndex = firstChildIndex;
				
				// Each new child either replaces the entry at the cursor when the paths match, or
				// is inserted before it. Example: [.., A, A/x, B] with A at index 1 and new [A/x,
				// A/y] gives A/x replacing index 2 and A/y inserted at 3, before B.
				for (int j = 0; j < newLeft.size(); j++)
				{
					if (leftIndex >= leftItems.size())
					{
						leftItems.add((CompareEntry) newLeft.get(j));
					}
					else
					{
						if (((CompareEntry) newLeft.get(j)).getPath().equals(((CompareEntry) leftItems.get(leftIndex)).getPath()))
							leftItems.set(leftIndex, (CompareEntry)newLeft.get(j));
						else
							leftItems.add(leftIndex, (CompareEntry)newLeft.get(j));
					}
					
					leftIndex++;
				}
				
				int rightIndex = firstChildIndex;
				
				// The right list is merged the same way, with its own cursor.
				for (int j = 0; j < newRight.size(); j++)
				{
					if (rightIndex >= rightItems.size())
					{
						rightItems.add((CompareEntry) newRight.get(j));
					}
					else
					{
						if (((CompareEntry) newRight.get(j)).getPath().equals(((CompareEntry) rightItems.get(rightIndex)).getPath()))
							rightItems.set(rightIndex, (CompareEntry)newRight.get(j));
						else
							rightItems.add(rightIndex, (CompareEntry)newRight.get(j));
					}
					
					rightIndex++;
				}

				// Captured now so the populate task can put the view back after rows are added
				// above or below.
				saveScrollPosition();

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (adapter != null)
						{
							// Highlights the parent row that was just expanded.
							adapter.setSelectedPosition(parentIndex);
							
							if (compareTask != null)
								compareTask.stopTask();
						
							// The new task reads the whole shared lists, not only the spliced
							// rows.
							compareTask = new ComparePopulateTask(adapter, leftItems, rightItems);
							compareTask.startTask((Void)null);

						}
					}
				});

			}
			else
			{
				// Fresh lists, each starting with a ".." row that points at its side's root.
				leftItems = new ArrayList();
				leftItems.add(0, new CompareEntry("..", leftRoot));
				leftItems.addAll(newLeft);
		
				rightItems = new ArrayList();
				rightItems.add(0, new CompareEntry("..", rightRoot));
				rightItems.addAll(newRight);

				resetScrollPosition();

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (compareTask != null)
							compareTask.stopTask();
						
						// The old adapter stops its task and clears its rows. The new adapter
						// starts populating in its constructor.
						if (adapter != null)
							adapter.pauseLoading(true);
						
						adapter = new CompareAdapter(leftItems, rightItems);
						listView.setAdapter(adapter);
						// A negative position matches no row index, so nothing is highlighted
						// after a full reload.
						adapter.setSelectedPosition(position);
					}
				});
			}
		}
	}
	
	public void setRoots(String root1, String root2)
	{
		this.leftRoot = root1;
		this.rightRoot = root2;
	}
	
	/**
	 * Holds the ComparePair rows shown in the list; its own populate task fills them through
	 * setItems.
	 */
	class CompareAdapter extends BaseAdapter
	{
		ArrayList items = new ArrayList();
		
		ComparePopulateTask task;
		
		boolean paused;
		
		/**
		 * Row index drawn in the highlight colour; -1 means none.
		 */
		int selectedPosition = -1;
		
		/**
		 * Captured from the first inflated row so the colour can be put back after a row stops
		 * being highlighted.
		 */
		ColorStateList defaultTextColors = null;
		
		/**
		 * Set by pauseLoading; the next getCount clears it and triggers one redraw.
		 */
		private AtomicBoolean dirty = new AtomicBoolean(false);
		
		CompareAdapter(ArrayList lefts, ArrayList rights)
		{
			// lefts and rights are the controller's lists themselves, read by the background task.
			task = new ComparePopulateTask(this, lefts, rights);
			task.startTask((Void)null);
		}
		
		public void pauseLoading(boolean clear)
		{
			paused = true;
			
			if (task != null)
				task.stopTask();
			
			if (clear)
			{
				// Thumbnails and rows are released on the UI thread.
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Each pair's thumbnail references are dropped before the rows are
						// cleared.
						for (int j = 0; j < items.size(); j++)
						{
							ComparePair pair = (ComparePair) items.get(j);
							
							if (pair.leftFile != null)
							{
								if (pair.leftFile.thumbnail != null)
									pair.leftFile.thumbnail = null;
							}
							
							if (pair.rightFile != null)
							{
								if (pair.rightFile.thumbnail != null)
									pair.rightFile.thumbnail = null;
							}
						}
					
						items.clear();
						notifyDataSetChanged();
					}
				});
			}
			
			setDirty(true);
		}
		
		
		/**
		 * ComparePair has no equals of its own, so rows are removed only when they are the same
		 * objects. The caller's list is emptied, and the highlight is reset because row indices
		 * shift.
		 */
		public void removeItems(ArrayList toRemove)
		{
			synchronized (this)
			{
				for (int j = 0; j < toRemove.size(); j++)
					items.remove(toRemove.get(j));
				
				toRemove.clear();
				selectedPosition = -1;
				notifyDataSetChanged();
			}
		}
		
		public void setSelectedPosition(int position)
		{
			selectedPosition = position;
		}
		
		/**
		 * Copies the rows, so later changes to newItems do not reach the adapter.
		 */
		public void setItems(ArrayList newItems)
		{
			synchronized (this)
			{
				items.clear();
				items.addAll(newItems);
				notifyDataSetChanged();
			}
		}
		
		public void setDirty(boolean value)
		{
			dirty.set(value);
		}
		
		@Override
		public int getCount()
		{
			if (dirty.get())
			{
				dirty.set(false);
				notifyDataSetChanged();
			}
			
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Past the end this returns null, and every caller here checks for null.
			if (position < items.size())
				return items.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Cached child views for both halves plus the middle divider, stored in the row's tag.
		 */
		class ViewHolder
		{
			TextView topLeft;
			TextView bottomLeft;
			ImageView iconLeft;
			ImageView depthLeft;
			
			TextView topRight;
			TextView bottomRight;
			ImageView iconRight;
			ImageView depthRight;
			
			ImageView divider;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View view = convertView;
			
			// Inflates and caches views only for new rows; recycled rows reuse the holder from
			// their tag.
			if (view == null)
			{
				view = inflater.inflate(R.layout.fc_cmp_item, parent, false);
				holder = new ViewHolder();
				holder.topLeft = (TextView) view.findViewById(R.id.top_view_left);
				holder.bottomLeft = (TextView) view.findViewById(R.id.bottom_view_left);
				holder.iconLeft = (ImageView) view.findViewById(R.id.row_image_left);
				holder.depthLeft = (ImageView) view.findViewById(R.id.depthMarkLeftIv);
				holder.topRight = (TextView) view.findViewById(R.id.top_view_right);
				holder.bottomRight = (TextView) view.findViewById(R.id.bottom_view_right);
				holder.iconRight = (ImageView) view.findViewById(R.id.row_image_right);
				holder.depthRight = (ImageView) view.findViewById(R.id.depthMarkRightIv);
				holder.divider = (ImageView) view.findViewById(R.id.divider_cmp);
				
				view.setTag(holder);
				
				if (defaultTextColors == null)
					defaultTextColors = holder.topLeft.getTextColors();
			}
			else
				holder = (ViewHolder) view.getTag();
			
			ComparePair pair = (ComparePair) getItem(position);
			
			if (pair != null)
			{
				// Both halves are bound into the same row view, left first.
				bindView(view, holder, pair, true, position);
				bindView(view, holder, pair, false, position);
			}
			
			return view;
		}

		/**
		 * Expects both entries of the pair to be non-null; the file is null when that side is
		 * missing.
		 */
		private void bindView(View view, ViewHolder holder, ComparePair pair, boolean left, int position)
		{
			CompareEntry entry;
			FileItem file;
			
			if (left)
			{
				entry = pair.leftEntry;
				file = pair.leftFile;
			}
			else
			{
				entry = pair.rightEntry;
				file = pair.rightFile;
			}
			
			String displayName = entry.getName();
			TextView bottomText = (left ? holder.bottomLeft : holder.bottomRight);
			TextView topText = (left ? holder.topLeft : holder.topRight);
			ImageView iconImage = (left ? holder.iconLeft : holder.iconRight);
			ImageView depthImage = (left ? holder.depthLeft : holder.depthRight);
			
			if (entry.hasDepthMark())
			{
				depthImage.setVisibility(View.VISIBLE);
				
				// Depths 0 and 1 share the first arrow, 2 to 4 have their own, and anything deeper
				// uses the last.
				switch (entry.getDepth())
				{
					case 0:
					case 1:	
						depthImage.setImageResource(R.drawable.fc_depth_arrow_zero);
						break;
						
					case 2:	
						depthImage.setImageResource(R.drawable.fc_depth_arrow_one);
						break;
						
					case 3:	
						depthImage.setImageResource(R.drawable.fc_depth_arrow_two);
						break;
						
					case 4:	
						depthImage.setImageResource(R.drawable.fc_depth_arrow_three);
						break;
						
					default:
						depthImage.setImageResource(R.drawable.fc_depth_arrow_four);
						break;
				}
			}
			else
				depthImage.setVisibility(View.GONE);
			
			if (selectedPosition == position)
				topText.setTextColor(0xFFC0AA2C);
			else
				topText.setTextColor(defaultTextColors);
			
			// The ".." row shows only its name and the up icon, with an empty divider.
			if (displayName.equals("..")) 
			{
				bottomText.setText("");
				topText.setText(displayName);
				iconImage.setImageDrawable(upIcon);

				view.setBackgroundColor(0xFF000000);	
				holder.divider.setImageBitmap(null);
			}
			else
			{
				// A missing side shows blank text, no icon and the unequal sign, and returns
				// before the divider code below can overwrite it.
				if (entry.isMissing())
				{
					bottomText.setText("");
					topText.setText("");
					iconImage.setImageDrawable(null);

					view.setBackgroundColor(0xFF000000);
					holder.divider.setImageResource(R.drawable.fc_unequal_sign);
					
					return;
				}
				
				String desc = "";
				
				if (file != null)
				{
					// Tags the ImageView with the row position, which is also passed to the loader
					// calls below.
					iconImage.setTag(R.id.thumbImageUniversalLoader, position);
					
					// Details are filled lazily, on the UI thread, the first time the row is
					// bound.
					if (!file.infoFilled)
					{
						FileUtil.fillItemfoForViewing(activity, file, true, thumbSize);
					}
					
					// Type 2 is set for directories by the populate task; the child count leads
					// only when it is known, i.e. zero or more.
					if (file.type == 2)
					{
						if (file.childCount >= 0)
							desc = String.valueOf(file.childCount);
						
						desc += "\n" + file.modifiedText;
					}
					else
						desc += file.sizeText + "\n" + file.modifiedText;
					
					if (file.type == 1)
					{
						// Sets a drawable for the media type first, so the icon has a picture
						// until any loader below replaces it.
						thumbNail.setImageDrawable(iconImage, file.mediaType);
						
						// Tests only the upper four bits; for example 0x12 & 0xF0 = 0x10 takes
						// this branch.
						if ((file.mediaType & 0xF0) == 0x10 /* 1 (0001) 0000 */)
						{
							if (file.thumbnail != null)
							{
								iconImage.setImageBitmap(file.thumbnail);
							}
							else if (file.mediaType != 16 /* 1 0000 */ || file.file.length() <= 1024 * 1024)
							{
								Uri uri = Uri.fromFile(file.file);
								
								imageLoader.displayImageView(uri.toString(), iconImage, imageDisplayOptions, position, null);
							}
						}
						else if ((file.mediaType & 0xF0) == 0x40 /* 100 0000 */)
						{
							if (videoDisplayOptions != null)
							{
								Uri uri = Uri.fromFile(file.file);
								
								imageLoader.displayVideoFrame(uri.toString(), iconImage, videoDisplayOptions, position, null);
							}
						}
						else if ((file.mediaType & 0xF0) == 0x30 /* 11 0000 */)
						{
							if (file.thumbnail != null)
							{
								iconImage.setImageBitmap(file.thumbnail);
							}
							else
							{
								Uri uri = Uri.fromFile(file.file);
								imageLoader.displayAudio(uri.toString(), iconImage, docDisplayOptions, position, null);
							}
						}
						else if (file.mediaType == 0x23 /* 10 0011 */)
						{
							if (file.apkIcon != null)
							{
								iconImage.setImageDrawable(file.apkIcon);
							}
							else
								imageLoader.displayApkIcon(null, activity.getPackageManager(), file.path, iconImage, imageDisplayOptions, position, null);
						}
					}
					else if (file.type == 2)
					{
						if (file.name.equals(".."))
						{
							iconImage.setImageDrawable(upIcon);
						}
						else
						{
							if (entry.isExpanded())
								iconImage.setImageDrawable(folderOpenIcon);
							else
								iconImage.setImageDrawable(folderIcon);
						}
					}
					else
					{
						// Covers a FileItem that was neither a file nor a directory when the
						// populate task built it.
						iconImage.setImageDrawable(thumbNail.mUnknownDrawable);
					}
				}
				
				bottomText.setText(desc);
				topText.setText(displayName);			
		
				// Compared entries show equal or unequal; unknown ones show a question mark; any
				// other state gets the fc_comparing_sign2 divider and the equalFiles background
				// colour.
				if (entry.isCompared())
				{              
                    if (entry.isEqual())
                        holder.divider.setImageResource(R.drawable.fc_equal_sign);
                    else
                        holder.divider.setImageResource(R.drawable.fc_unequal_sign);

                    view.setBackgroundColor(0xFF000000);
				}
				else if (entry.isUnknown())
				{
                    holder.divider.setImageResource(R.drawable.fc_question_sign);
                    view.setBackgroundColor(0xFF000000);
				}
				else
				{
                	holder.divider.setImageResource(R.drawable.fc_comparing_sign2);
                    view.setBackgroundColor(activity.getResources().getColor(R.color.equalFiles));
				}
			}
		}
	}
	
	private class TouchTracker implements View.OnTouchListener
	{
		public boolean onTouch(View view, MotionEvent event)
		{
			// Returning false leaves the event to the ListView, so scrolling and item clicks still
			// work.
			touchX = (int)event.getRawX();
			
			if (touchX < screenWidth / 2)
				selectionState.selectSide(SelectionState.LEFT);
			else
				selectionState.selectSide(SelectionState.RIGHT);
	
			return false;
		}
	}
	
	/**
	 * On a background thread, builds one ComparePair per index up to the shorter list.
	 * onPostExecute then hands the rows to the adapter and restores the saved scroll.
	 */
	class ComparePopulateTask extends CommonTask<Void, Void, Void>
	{
		ArrayList leftItems;
		
		ArrayList rightItems;
		
		CompareAdapter adapter;
		
		ArrayList results = new ArrayList();
		
		/**
		 * Polled after each row; set by stopTask or by an exception.
		 */
		boolean cancelled = false;
		
		public ComparePopulateTask(CompareAdapter adapter, ArrayList leftItems, ArrayList rightItems)
		{
			this.adapter = adapter;
			
			this.leftItems = leftItems;
			this.rightItems = rightItems;
		}
		
		@Override
		protected void onCancelled()
		{
			setLoading(false);
			
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			setLoading(true);
		}
		
		public void stopTask()
		{
			// The flag makes repeated calls harmless, since cancel runs only once.
			if (!cancelled)
			{
				cancel(false);			
				cancelled = true;
			}
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				if (cancelled)
					return null;
				
				for (int j = 0; j < leftItems.size(); j++)
				{
					// Stops at the shorter list, so unmatched trailing entries get no row.
					if (j >= rightItems.size())
						break;
					
					CompareEntry leftEntry = (CompareEntry) leftItems.get(j);
					CompareEntry rightEntry = (CompareEntry) rightItems.get(j);
					
					FileItem leftFile = null;
					FileItem rightFile = null;
					
					// A missing side keeps a null FileItem; bindView returns before it needs one.
					if (!leftEntry.isMissing())
					{
						leftFile = new FileItem(leftEntry.getFile());
					
						if (leftFile.file.isFile()) 
						{
							leftFile.type = 1;
						}
						else if (leftFile.file.isDirectory()) 
						{
							leftFile.type = 2;
							
							// Counting a folder's children touches storage, so it is done here
							// rather than during binding.
							FileUtil.fillItemforFolderChildCount(activity, leftFile);
						}
					}
					
					if (!rightEntry.isMissing())
					{
						rightFile = new FileItem(rightEntry.getFile());
					
						if (rightFile.file.isFile()) 
						{
							rightFile.type = 1;
						}
						else if (rightFile.file.isDirectory()) 
						{
							rightFile.type = 2;
							
							FileUtil.fillItemforFolderChildCount(activity, rightFile);
						}
					}
					
					results.add(new ComparePair(leftEntry, rightEntry, leftFile, rightFile));
					
					if (cancelled)
						return null;
				}
			}
			catch (Exception e)
			{
				// Marking the task cancelled makes onPostExecute throw away the partial results.
				cancelled = true;
				LogUtil.e(e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param)
		{
			setLoading(false);
			
			if (cancelled || isCancelled())
				return;
				
			adapter.setItems(results);
			// Restored once now and again 100 ms later, after the list has laid out the new rows;
			// the delayed pass is skipped if the activity is finishing.
			listView.setSelectionFromTop(savedPosition >= 0 ? savedPosition : 0, savedOffset);
			
			listView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (activity.isFinishing())
						return;
					
					listView.setSelectionFromTop(savedPosition >= 0 ? savedPosition : 0, savedOffset);
				}
			}, 100);
		}
	}
	
	/**
	 * One row: the entries at the same index on both sides, and their file details.
	 */
	class ComparePair
	{
		CompareEntry leftEntry;
		CompareEntry rightEntry;
		
		FileItem leftFile;
		FileItem rightFile;
		
		ComparePair(CompareEntry leftEntry, CompareEntry rightEntry, FileItem leftFile, FileItem rightFile)
		{
			this.leftEntry = leftEntry;
			this.rightEntry = rightEntry;
			
			this.leftFile = leftFile;
			this.rightFile = rightFile;
		}
	}
}
