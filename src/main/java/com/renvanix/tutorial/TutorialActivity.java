/*
 * Shows a nine-page swipeable tutorial. The activity applies the theme chosen in the app settings,
 * builds a fragment pager adapter and links the pager to whichever page indicator the layout
 * supplies. The adapter holds three parallel arrays of titles, images and texts indexed by page
 * position. It creates one fragment per page and passes that page's position, image, text and the
 * page count through arguments. Each fragment shows its image and text and, only on the final
 * page, a button that closes the activity.
 */
package com.renvanix.tutorial;

import settings.AppSettings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import app.filelist2.BaseFragment;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.InkPageIndicator;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.Util;

public class TutorialActivity extends MyAppCompatActivity {

	private ViewPager viewPager;
	private TutorialPagerAdapter adapter;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs Util.changeLanguage after the framework has handled each configuration change.
		Util.changeLanguage(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views created from the
		// layout. Mode 0 and any value outside 0 to 3 keep the activity's declared theme.
		int themeMode = AppSettings.getInstance().appTheme;
		switch (themeMode) {
		case 0:
			break;
		case 1:
			setTheme(R.style.AppCompat_NoActionBar_Black900);
			break;
		case 2:
		case 3:
			setTheme(R.style.AppCompat_NoActionBar_White);
			break;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_tutorial_act_layout1);
		setTitle(R.string.how_to_use);

		adapter = new TutorialPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		View mIndicator = findViewById(R.id.indicator);
		// The layout may hold a CirclePageIndicator, which is recoloured here, and otherwise an
		// InkPageIndicator; either one is tied to the pager.
		if (mIndicator instanceof CirclePageIndicator) {
			CirclePageIndicator indicator = (CirclePageIndicator)mIndicator;
			indicator.setViewPager(viewPager);
			indicator.setFillColor(Color.parseColor("#0000ff"));
			indicator.setStrokeColor(Color.parseColor("#0000ff"));
		} else {
			InkPageIndicator indicator = (InkPageIndicator)mIndicator;
			indicator.setViewPager(viewPager);
		}
	}

	class TutorialPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		final String[] pageTitles = new String[] { "Page1", "Page2", "Page3", "Page4", "Page5", "Page6", "Page7", "Page8", "Page9" };
		final int[] pageIconIds = new int[] { R.drawable.wt_tutorial1, R.drawable.wt_tutorial2, R.drawable.wt_tutorial3, R.drawable.wt_tutorial4, R.drawable.wt_tutorial5, R.drawable.wt_tutorial6, R.drawable.wt_tutorial7, R.drawable.wt_tutorial8, R.drawable.wt_tutorial9 };
		/**
		 * Texts are resolved through the enclosing activity's getString when the adapter is
		 * constructed.
		 */
		final String[] pageTexts = new String[] { getString(R.string.msg_tutorial_step1), getString(R.string.msg_tutorial_step2), getString(R.string.msg_tutorial_step3), getString(R.string.msg_tutorial_step4), getString(R.string.msg_tutorial_step5), getString(R.string.msg_tutorial_step6), getString(R.string.msg_tutorial_step7), getString(R.string.msg_tutorial_step8), getString(R.string.msg_tutorial_step9) };

		/**
		 * The page count comes from the titles array, so all three arrays must stay the same
		 * length or getItem will index past the shorter ones.
		 */
		private int pageCount = pageTitles.length;

		public TutorialPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Fragment getItem(int position) {
			int pageIconId = pageIconIds[position];
			String pageText = pageTexts[position];
			return TutorialFragment.newInstance(position, pageIconId, pageCount, pageText);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps any position within the nine titles.
			return pageTitles[position % pageTitles.length];
		}

		@Override
		public int getIconResId(int index) {
			// Every page reports the same icon.
			return R.drawable.ab_box;
		}
	}
	
	public static class TutorialFragment extends BaseFragment implements OnClickListener {

		int position;
		int imageResId;
		int totalPages;
		String text;
		ImageView imageView;
		TextView descriptionView;
		Button closeButton;
		Activity activity;
		
		/**
		 * Values go in the argument bundle rather than fields so the framework can restore them
		 * when it recreates the fragment through its no-argument constructor.
		 */
		public static TutorialFragment newInstance(final int pos, final int resourceid, final int total, String text) {
			TutorialFragment f = new TutorialFragment();
			Bundle args = new Bundle(1);
			args.putInt("pos", pos);
			args.putInt("resourceid", resourceid);
			args.putInt("totalpage", total);
			args.putString("text", text);
			f.setArguments(args);
			
			return f;
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			if (context instanceof Activity) {
				activity = (Activity)context;
			}
		}
		
		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments the fields keep their defaults of 0 and null.
			if (getArguments() != null) {
				position = getArguments().getInt("pos");
				imageResId = getArguments().getInt("resourceid");
				totalPages = getArguments().getInt("totalpage");
				text = getArguments().getString("text");
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.wifi_tutorial_act_page1, null);
			bindViews(v);
			return v;
		}
		
		private void bindViews(View v) {
			descriptionView = (TextView)v.findViewById(R.id.expTv);
			imageView = (ImageView)v.findViewById(R.id.imageIv);
			closeButton = (Button)v.findViewById(R.id.closeButton);

			descriptionView.setText(text);
			imageView.setImageResource(imageResId);
			
			// Only the last page shows the close button
			if (position == totalPages - 1) {
				closeButton.setOnClickListener(this);
				closeButton.setVisibility(View.VISIBLE);
			} else {
				closeButton.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v) {
			// The activity reference from onAttach is checked because it stays null when the
			// fragment is attached to a context that is not an Activity.
			if (closeButton == v) {
				if (activity != null)
					activity.finish();
			}
		}
	}
}
