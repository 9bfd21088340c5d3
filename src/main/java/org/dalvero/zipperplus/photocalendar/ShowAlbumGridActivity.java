/*
 * Lists the images of one MediaStore bucket, named by the "Bucket Name" extra, grouped by the day
 * they were taken, newest first, with a date separator row before each day's rows of up to four
 * square thumbnails. onCreate shows a spinner and, 300 ms later, starts LoadPhotosTask. Its
 * background step builds an AlbumAdapter and fills it from one MediaStore query, then the UI step
 * closes the spinner and attaches the adapter. The handler redraws the list whenever scrolling
 * stops. Tapping a thumbnail opens ShowAlbumDetailFastActivity with the bucket, the row's time
 * span and that photo's id.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

/**
 * Activity that shows albums photos
 */

public class ShowAlbumGridActivity extends MyAppCompatActivity implements DialogInterface.OnCancelListener, View.OnClickListener, AbsListView.OnScrollListener{
	/**
	 * Receives the adapter only after loading ends, and is also the source of scroll events that
	 * trigger redraws.
	 */
	private ListView albumList;
	private ProgressDialog progressDialog;
	private Handler handler;
	/**
	 * Kept so onPause and onDestroy can stop a load that is still running.
	 */
	private LoadPhotosTask loadTask;
	/**
	 * Created and filled on the task's background thread, and set here before the list shows it;
	 * it stays null until doInBackground runs.
	 */
	public AlbumAdapter adapter;
	/**
	 * Set once in onCreate; used for the query filter, the title and the detail screen's extras.
	 */
	private String bucketName;
	
	 //Date Formated Settings
	 private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
	 /**
	  * Day key for grouping: two photos share a section only when this format yields the same
	  * string, e.g. both taken on the same calendar day give identical "yyyy-MM-dd E" text.
	  */
	 private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd E");
	
	/**
	 * Util.changeLanguage is run again after each configuration change, so the locale it applies
	 * is used for what is drawn from then on.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}
	
	/**
	 * Creates the handler that refreshes the list
	 */
	private void initHandler() {
	    // Only message 0 is handled; it is ignored while the activity is finishing or before the
	    // adapter exists, so early scroll events do nothing.
	    handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        if (!isFinishing()) {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            };
	}
	
	/**
	 * dismissProgress : 작업을 진행하는 동안 띄운 progressDialog 를 닫는 함수
	 */
    private void dismissProgress() {
        // Safe to call repeatedly; a dismiss error is only logged.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // Clearing the field lets a later showProgress build a fresh dialog.
            progressDialog = null;
        }
    }

    private void showProgress(String msg) {
        // At most one dialog at a time: a call while one is showing keeps the old dialog and its
        // message.
        if (progressDialog == null) {
            progressDialog = ProgressDialogX.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

	//OnCancelListener interface
	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	/**
	 * Creates the View
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.show_album_gridpage);
		
		// 앱바에 홈(뒤로) 버튼 보이기.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Without a "Bucket Name" extra the activity closes before any view or task is set up.
		Bundle extras = this.getIntent().getExtras();
		if (!extras.containsKey("Bucket Name")) {
            finish();
            return;
        }
		bucketName = extras.getString("Bucket Name");
		
		albumList = (ListView) findViewById(R.id.album_list);
		albumList.setOnScrollListener(this);
		getSupportActionBar().setTitle(bucketName);
		try {
            // The runnable runs on the main thread after onCreate returns, so the handler and
            // spinner below already exist when the load starts; it also skips starting if the
            // activity is already finishing.
            albumList.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (!isFinishing()) {
                            loadTask = new LoadPhotosTask(ShowAlbumGridActivity.this);
                            loadTask.startTask(new Void[]{null});
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }, 300);
        } catch (Exception e) {
            LogUtil.e(e);
            if (StringUtils.isNotNull(e.getMessage())) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
		initHandler();
		showProgress(getString(R.string.msg_wait_a_moment));
	}
	
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the idle state triggers a redraw: pending redraws are dropped, one runs at once and
        // one more is queued 200 ms later.
        if (scrollState == SCROLL_STATE_IDLE) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
            handler.sendEmptyMessageDelayed(0, 200);
        }
    }
	
	/**
	 * Called on Destroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
		    loadTask.stopTask();
		}
	}
	
    private void openAlbumDetail(String bucketName, String startTime, String endTime, String id) {
        // Start and end times are passed as decimal strings of millisecond timestamps, and the id
        // as the photo's MediaStore _ID.
        Intent detailActivity = new Intent(this, ShowAlbumDetailFastActivity.class);
        detailActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Bundle bundle = new Bundle();
        bundle.putString("Bucket Name", bucketName);
        bundle.putString("Start Time", startTime);
        bundle.putString("End Time", endTime);
        bundle.putString("ID", id);
        detailActivity.putExtras(bundle);
        startActivity(detailActivity);
    }
	
	@Override
    public void onClick(View v) {
        // Thumbnail cards carry an ItemTag; a view without a tag is ignored.
        if (v instanceof ViewGroup) {
            ItemTag tag = (ItemTag)v.getTag();
            if (tag != null) {
                openAlbumDetail(bucketName, String.valueOf(tag.startTime), String.valueOf(tag.endTime), String.valueOf(tag.id));
            }
        }
        
    }
    
    /*
     * Activity Lifecycle Method onPause
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Cleanup here runs only when the activity is really closing, not on an ordinary pause.
        if (isFinishing()) {
            dismissProgress();
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }
    }
    
    /**
     * Background half builds and fills the adapter; the main-thread half attaches it, so items are
     * never changed while the list is showing them.
     */
    class LoadPhotosTask extends CommonTask<Void, Void, Void> {
        private Context context;

        LoadPhotosTask(Context context) {
            super();
            this.context = context;
        }

        /**
         * Setting cancelled makes loadImages stop before the next cursor row, and cancel(true)
         * cancels the task itself.
         */
        public void stopTask() {
            if (adapter != null) {
                adapter.cancelled = true;
            }
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new adapter for each run, so items never hold rows from an earlier load.
            adapter = new AlbumAdapter(context);
            adapter.loadImages();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is closed even when the task was cancelled; a cancelled task leaves the
            // list without an adapter.
            dismissProgress();
            if (isCancelled()) {
                return;
            }
            albumList.setAdapter(adapter);
        }
    }
	
	private class AlbumAdapter extends BaseAdapter {

        /**
         * Read by the loading loop on the background thread; checked once per cursor row.
         */
        public boolean cancelled = false;
        private Context context;
        private LayoutInflater inflater = null;
        /**
         * Flat list of DateSection objects: a separator entry with no photos, followed by one or
         * more row entries of up to four PhotoItems each.
         */
        private ArrayList items;
        private HashMap dateMap;
        /**
         * Indexes in items that are separators; getItemViewType relies on this set to choose the
         * layout.
         */
        private HashSet separatorPositions;
        private TextView separatorView;
        private final int imageSize;
        /**
         * Both sizes come from 42 dp, so Glide decodes square thumbnails.
         */
        private final int thumbSize;

        public AlbumAdapter(Context context) {
            super();
            this.context = context;
            dateMap = new HashMap();
            items = new ArrayList();
            separatorPositions = new HashSet();
            inflater = (LayoutInflater) ShowAlbumGridActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //image size setting
            thumbSize = (int)ScreenUtil.convertDpToPixel(context, 42);
            imageSize = thumbSize;
        }

        /**
         * Runs on the background thread and only appends to items and separatorPositions; the
         * cursor is closed once the loop ends, even after an exception or an OutOfMemoryError, and
         * whatever rows were built until then are kept.
         */
        public void loadImages() {
            ContentResolver cr = getContentResolver();
            String[] projection = new String[] {
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN
            };
            // The bucket name is quoted as an SQL string literal, so names containing apostrophes
            // still match exactly.
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = "
                    + DatabaseUtils.sqlEscapeString(bucketName);
            String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            // DESC order makes same-day photos adjacent, which is what lets grouping compare only
            // with the previous row's date.
            Cursor cursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, sortOrder);
            if (cursor != null) {
                int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int dateTakenColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                try {
                	DateSection section = null;
                	String curDate = "";
                    // The cancelled check after moveToNext lets stopTask end the scan early with
                    // the items gathered so far.
                    while (cursor.moveToNext() && !cancelled) {
                        // Get the field values
                        String bucketName = cursor.getString(bucketColumn);
                        String filePath = cursor.getString(dataColumn);
                        int thisID = cursor.getInt(idColumn);
                        String dateSource = cursor.getString(dateTakenColumn);
                        
                        // Rows without a bucket name or whose path fails StringUtils.isNotNull are
                        // skipped.
                        if (bucketName == null || bucketName.length() == 0 || !StringUtils.isNotNull(filePath)) {
                            continue;
                        }
                        File file = new File(filePath);
                        // Paths that are not a regular file, or are empty files, are also skipped,
                        // so rows may fall short of the cursor's count.
                        if (!file.isFile() || file.length() == 0) {
                            continue;
                        }
                        String dateValue = "";
                        long dateTaken = 0l;
                        // If DATE_TAKEN is null or not a number, parsing throws, dateTaken stays 0
                        // and dateValue stays "", so such photos form a group whose separator
                        // reads the unknown-date text.
                        try {
                        	dateTaken = Long.parseLong(dateSource);
                            dateValue = dateFormat.format(new Date(dateTaken));
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                        // A new day adds two entries: a separator whose index goes into
                        // separatorPositions, then an empty row that takes the photo. Example: six
                        // photos from one day, then one from the next, give items [separator, row
                        // of 4, row of 2, separator, row of 1] with separators at 0 and 3.
                        if (section == null || !curDate.equals(dateValue)) {
                        	separatorPositions.add(items.size());
                        	section = new DateSection(dateValue);
                            items.add(section);
                            section = new DateSection(dateValue);
                            items.add(section);
                            curDate = dateValue;
                        } else {
                        	// A full row of four starts a new row under the same separator.
                        	if (section.photos.size() >= 4) {
                        		section = new DateSection(dateValue);
                                items.add(section);
                			}
                        }
                        // Every photo lands in the current row, never in a separator, so
                        // separators keep an empty photos list.
                        PhotoItem item = new PhotoItem(thisID, "", filePath, dateTaken, null);
                        section.photos.add(item);
                    }

                } catch (Exception e) {
                    LogUtil.e(e);
                } catch (OutOfMemoryError e) {
                    LogUtil.e(e);
                }
                try {
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
        	// Out-of-range positions return null, and getView then returns the view without
        	// filling it.
        	if (index >= 0 && index < getCount()) {
    			return items.get(index);
    		}
    		return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public int getItemViewType(int position) {
        	// Type 1 is a separator and type 0 a row of thumbnails; these two values must stay in
        	// step with getViewTypeCount.
        	if (separatorPositions.contains(position)) {
        		return 1;
			} else {
				return 0;
			}
        }

        @Override
        public int getViewTypeCount() {
            // Must be 2 so ListView recycles separator and row views separately and never passes a
            // separator view to a row position.
            return 2;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewGroup itemView = null;
            final int viewType = getItemViewType(position);
            // A new view is inflated only when none is recycled; recycled views already match the
            // type thanks to getViewTypeCount.
            if (view == null) {
            	switch (viewType) {
				case 0:
					itemView = (ViewGroup)inflater.inflate(R.layout.show_album_grid_item, parent, false);
					break;
					
				case 1:
					itemView = (ViewGroup)inflater.inflate(R.layout.show_album_grid_seprator, parent, false);
					break;
				default:
					break;
				}
            } else {
                itemView = (ViewGroup)view;
            }
            // Every item is a DateSection, so the cast holds for both view types.
            final DateSection item = (DateSection)getItem(position);
            
            if (item != null) {
            	switch (viewType) {
				case 0:
					CardView imgLayout1 = (CardView)itemView.findViewById(R.id.imgLayout1);
					CardView imgLayout2 = (CardView)itemView.findViewById(R.id.imgLayout2);
					CardView imgLayout3 = (CardView)itemView.findViewById(R.id.imgLayout3);
					CardView imgLayout4 = (CardView)itemView.findViewById(R.id.imgLayout4);
					
					ImageView imageView1 = (ImageView)itemView.findViewById(R.id.img1);
					ImageView imageView2 = (ImageView)itemView.findViewById(R.id.img2);
					ImageView imageView3 = (ImageView)itemView.findViewById(R.id.img3);
					ImageView imageView4 = (ImageView)itemView.findViewById(R.id.img4);
					
					// Cell i shows photo i; with four photos all four cards are filled.
					for (int i = 0; i < item.photos.size(); i++) {
						PhotoItem info = (PhotoItem)item.photos.get(i);
						ImageView imgView = null;
						ViewGroup imgLayout = null;
						switch(i) {
						case 0:
							imgLayout = imgLayout1;
							imgView = imageView1;
							break;
						case 1:
							imgLayout = imgLayout2;
							imgView = imageView2;
							break;
						case 2:
							imgLayout = imgLayout3;
							imgView = imageView3;
							break;
						case 3:
							imgLayout = imgLayout4;
							imgView = imageView4;
							break;
						}
						if (StringUtils.isNotNull(info.path)) {
							com.bumptech.glide.Glide.with(context).load(new File(info.path))
							.placeholder(R.drawable.transparent_placeholder)
							.override(thumbSize, imageSize)
							.centerCrop().into(imgView);
						} else {
							imgView.setImageBitmap(null);
						}
						imgLayout.setVisibility(View.VISIBLE);
						imgLayout.setOnClickListener(ShowAlbumGridActivity.this);
						// Every card in a row gets the row's first and last dateTaken. Since rows
						// are filled in descending order, start is the newest and end the oldest
						// time in that row, while id is this card's own photo.
						imgLayout.setTag(new ItemTag(info.id, ((PhotoItem)item.photos.get(0)).dateTaken, ((PhotoItem)item.photos.get(item.photos.size() - 1)).dateTaken));
						imgLayout.setFocusable(true);
						imgLayout.setClickable(true);
					}
					// Cells past the row's photo count are cleared and made INVISIBLE, not GONE,
					// so they keep their place. Example: a row of two clears and hides cells 2 and
					// 3, removing thumbnails left from a recycled view.
					for (int j = item.photos.size(); j < 4; j++) {
					    ImageView imgView = null;
	                    ViewGroup imgLayout = null;
					    switch(j) {
					    case 0:
			                imgLayout = imgLayout1;
			                imgView = imageView1;
			                break;
			            case 1:
			                imgLayout = imgLayout2;
			                imgView = imageView2;
			                break;
			            case 2:
			                imgLayout = imgLayout3;
			                imgView = imageView3;
			                break;
			            case 3:
			                imgLayout = imgLayout4;
			                imgView = imageView4;
			                break;
					    }
					    imgView.setImageBitmap(null);
                        imgLayout.setVisibility(View.INVISIBLE);
					}
					break;
				case 1:
					separatorView = (TextView)itemView.findViewById(R.id.separatorBar);
					// An empty label comes from a date that could not be parsed.
					if (TextUtils.isEmpty(item.dateLabel)) {
						separatorView.setText(getString(R.string.ph_album_unknown_date));
					} else {
						separatorView.setText(item.dateLabel);
					}
					break;
				default:
					break;
				}
            }

            return itemView;
        }
    }
	
	/**
	 * DateSection : 날짜 구분자 또는 한 줄(최대 4장)의 사진 묶음
	 */
	private class DateSection {
		/**
		 * Holds the "yyyy-MM-dd E" day text, or "" when the date could not be read; every row of a
		 * day carries the same label as its separator.
		 */
		public String dateLabel;
		public ArrayList photos;
		
		public DateSection(String title) {
			this.dateLabel = title;
			this.photos = new ArrayList();
		}
		
	}
	
	/**
	 * One image row from the query; id is the MediaStore _ID and dateTaken is in milliseconds, or
	 * 0 when unreadable.
	 */
	private class PhotoItem {
		public int id;
		public String title;
		public String path;
		public long dateTaken;
		public String dateText;
		
		
		public PhotoItem(int id, String title, String path, long dateTaken, Bitmap image) {
			this.id = id;
			this.title = title;
			this.path = path;
			this.dateTaken = dateTaken;
			try {
				this.dateText = timeFormat.format(new Date(dateTaken));
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
	
	/**
	 * Attached to each thumbnail card so onClick can build the detail request from the tag alone,
	 * without going back to the adapter.
	 */
	private class ItemTag {
	    public int id;
	    public long startTime;
	    public long endTime;
	    
	    public ItemTag(int id, long start, long end) {
	        this.id = id;
	        startTime = start;
	        endTime = end;
	    }
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        // The app bar's home button enabled in onCreate simply closes this screen.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
