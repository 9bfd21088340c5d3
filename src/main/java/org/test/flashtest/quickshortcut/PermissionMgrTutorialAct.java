/*
 * Shows a two-page swipeable tutorial of images with captions and hands the caller RESULT_OK with
 * result=true when it closes. onCreate applies the theme, connects TutorialPagerAdapter to the
 * ViewPager and a page indicator, and creates a marker file in the storage root. The adapter
 * builds one TutorialPageFragment per page from its parallel arrays; each fragment learns from its
 * arguments whether it is the last page. Only that page shows a close button, which calls back
 * into the activity through the reference saved in onAttach.
 */
package org.test.flashtest.quickshortcut;

import settings.AppSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.InkPageIndicator;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

import prefs.StoragePaths;
import app.filelist2.BaseFragment;

public class PermissionMgrTutorialAct extends MyAppCompatActivity {

    private TutorialPagerAdapter adapter;
    private ViewPager pager;

    /**
     * Both callers pass true, and the result code is always RESULT_OK, so the caller can only tell
     * outcomes apart by the "result" extra.
     */
    private void finishWithResult(boolean isFinish) {
        Intent intent = new Intent();
        intent.putExtra("result", isFinish);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; it finishes through finishWithResult, so the caller sees the
        // same result as from the close button.
        finishWithResult(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView so that the views are
        // inflated with it; appTheme 1 selects the black theme and any other value keeps the
        // default one.
        if (AppSettings.getInstance().appTheme == 1) {
            //set theme
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_tutorial_act_layout1);
        setTitle(R.string.how_to_use);

        adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        View indicator = findViewById(R.id.indicator);
        // The layout decides which indicator is present; any view that is not a
        // CirclePageIndicator is cast to InkPageIndicator.
        if (indicator instanceof CirclePageIndicator) {
            CirclePageIndicator titleIndicator = (CirclePageIndicator) indicator;
            titleIndicator.setViewPager(pager);
            titleIndicator.setFillColor(Color.parseColor("#0000ff"));
            titleIndicator.setStrokeColor(Color.parseColor("#0000ff"));
        } else {
            InkPageIndicator lineIndicator = (InkPageIndicator) indicator;
            lineIndicator.setViewPager(pager);
        }

        try {
            // createNewFile leaves an existing file untouched and returns false, so repeated
            // visits change nothing; errors such as a missing directory are only logged.
            File permissionRedirectFile = new File(StoragePaths.rootDir, ".permissionExplain");
            permissionRedirectFile.createNewFile();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public static class TutorialPageFragment extends BaseFragment implements View.OnClickListener {

        /**
         * Set only when attached to this activity; if it stays null, tapping close does nothing.
         */
        PermissionMgrTutorialAct from;
        int pos;
        int resourceId;
        int totalPages;
        String text;

        private TextView expText;
        private ImageView imageView;
        private Button closeButton;

        public static TutorialPageFragment newInstance(int pos, int resourceId, int totalPage, String exp) {
            TutorialPageFragment frag = new TutorialPageFragment();
            // The constructor argument is only a capacity hint; four values are stored.
            Bundle args = new Bundle(1);
            args.putInt("pos", pos);
            args.putInt("resourceid", resourceId);
            args.putInt("totalpage", totalPage);
            args.putString("text", exp);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof PermissionMgrTutorialAct) {
                this.from = (PermissionMgrTutorialAct) context;
            }
        }

        @Override
        public void onClick(View v) {
            if (closeButton == v) {
                if (this.from != null) {
                    this.from.finishWithResult(true);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the page keeps its defaults: position, image and page count 0, and
            // null text.
            if (getArguments() != null) {
                pos = getArguments().getInt("pos");
                resourceId = getArguments().getInt("resourceid");
                totalPages = getArguments().getInt("totalpage");
                text = getArguments().getString("text");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.wifi_tutorial_act_page1, null);
            bindViews(v);
            return v;
        }

        private void bindViews(View view) {
            expText = (TextView) view.findViewById(R.id.expTv);
            imageView = (ImageView) view.findViewById(R.id.imageIv);
            closeButton = (Button) view.findViewById(R.id.closeButton);
            expText.setText(text);
            imageView.setImageResource(resourceId);
            // With two pages totalPages is 2, so only position 1 shows the button; other pages
            // hide it with GONE, which also frees its space.
            if (pos == totalPages - 1) {
                closeButton.setOnClickListener(this);
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    class TutorialPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        final String[] titles = {"ScreenShot-1", "ScreenShot-2",};
        final int[] iconIds = {R.drawable.permission_mgr_screenshot1, R.drawable.permission_mgr_screenshot2};
        final String[] descriptions = {"Select an applicatin", "On/Off permission",};
        /**
         * pageCount is taken from titles, while getItem indexes iconIds and descriptions directly,
         * so those arrays need at least as many entries as titles.
         */
        private int pageCount = titles.length;

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            int iconId = iconIds[position];
            String text = descriptions[position];
            return TutorialPageFragment.newInstance(position, iconId, pageCount,
                    text);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside the titles array.
            return titles[position % titles.length];
        }

        @Override
        public int getIconResId(int index) {
            // Every page reports the same icon.
            return R.drawable.ab_box;
        }

    }
}
