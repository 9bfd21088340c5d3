/*
 * Shows one fragment in the R.id.fragment container, picked from the launching intent: a
 * "media_type" ordinal opens a media file list with that type's title and path, a true
 * "go_search_page" opens the file search screen, and any other intent finishes the activity. The
 * navigation drawer stays locked closed. A back press goes first to the current fragment, then
 * pops the back stack, then falls back to the default behaviour. When the intent comes from the
 * search service, the search notification is cancelled.
 */
package org.test.flashtest.mediafiles;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.filelist2.BaseFragment;
import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.util.LogUtil;

import search.FileSearchFragment;

public class MediaFileListActivity extends BaseActivity {
    private final String TAG = MediaFileListActivity.class.getSimpleName();


    private DrawerLayout drawerLayout;

    @Override
    public int getFragmentContainerId() {
        return R.id.fragment;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null && fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            // the fragment consumed the back press
        } else {

            // The fragment did not consume the press, so pop the back stack if it has entries, and
            // use the default back behaviour only when nothing was popped.
            int count = getSupportFragmentManager().getBackStackEntryCount();
            LogUtil.d(TAG, "getBackStackEntryCount() ->" + count);
            if (count > 0) {
                boolean r = popFragmentById(R.id.fragment);
                if (r) {
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atheme_activity_file_list);
        drawerLayout = ((DrawerLayout) findViewById(R.id.drawerLayout));
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        Intent intent = getIntent();
        MediaFileListFragment.MediaType type = null;
        // "media_type" is checked first, so if an intent carries both extras, "go_search_page" is
        // ignored.
        if (intent.hasExtra("media_type")) {
            int iType = intent.getIntExtra("media_type", -1);
            // A missing or negative value leaves type null, which finishes the activity below; a
            // non-negative value must be a valid ordinal of MediaType.
            if (iType >= 0) {
                type = MediaFileListFragment.MediaType.values()[iType];
            }
        } else if (intent.hasExtra("go_search_page")) {
            // A false value also leaves type null, so the activity finishes.
            boolean goSearchPage = intent.getBooleanExtra("go_search_page", false);
            if (goSearchPage) {
                setupToolbar();

                boolean isFromService = intent.getBooleanExtra("exec_from_srv", false);
                if (isFromService) {
                    FullSearchService.cancelSearchNotification(MediaFileListActivity.this);
                }

                FileSearchFragment f = FileSearchFragment.newInstanceFromService(isFromService);

                FragmentManager fragmentMgr = getSupportFragmentManager();
                FragmentTransaction trans = fragmentMgr.beginTransaction();
                trans.replace(R.id.fragment, f);

                // Allowing state loss lets the commit go through even after state was saved, and
                // executing pending transactions attaches the fragment now, so findFragmentById
                // sees it at once.
                trans.commitAllowingStateLoss();
                fragmentMgr.executePendingTransactions();

                // Return here because type is still null on this path, and the check below would
                // otherwise finish the activity.
                return;
            }
        }


        if (type == null) {
            finish();
        } else {

            setupToolbar();

            String title = "";
            String path = "";

            // There is no default case, so a constant not listed here keeps an empty title and
            // path.
            switch (type) {
                case Photo:
                    title = getString(R.string.photo);
                    path = "/path/photo";
                    break;
                case Video:
                    title = getString(R.string.video);
                    path = "/path/video";
                    break;
                case Music:
                    title = getString(R.string.music);
                    path = "/path/music";
                    break;
                case Document:
                    title = getString(R.string.document);
                    path = "/path/document";
                    break;
            }


            // The ordinal is passed instead of the enum, matching how "media_type" is read above.
            MediaFileListFragment f = MediaFileListFragment.newInstance(title, path, type.ordinal());

            FragmentManager fragmentMgr = getSupportFragmentManager();
            FragmentTransaction trans = fragmentMgr.beginTransaction();
            trans.replace(R.id.fragment, f);

            trans.commitAllowingStateLoss();
            fragmentMgr.executePendingTransactions();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A service launch cancels its notification, and a search fragment already on screen gets
        // arguments holding only exec_from_srv, which replace any it had.
        if (intent != null) {
            boolean isFromService = intent.getBooleanExtra("exec_from_srv", false);
            if (isFromService) {
                FullSearchService.cancelSearchNotification(MediaFileListActivity.this);
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment);
                if (frag instanceof FileSearchFragment) {
                    FileSearchFragment searchFrgm = (FileSearchFragment) frag;
                    Bundle data = new Bundle();
                    data.putBoolean("exec_from_srv", true);
                    searchFrgm.setArguments(data);
                }
            }
        }
    }

    /**
     * Needs the layout set first so R.id.toolbar can be found. The toolbar is stored in the
     * inherited field and installed as the action bar, with the home button enabled but the up
     * arrow hidden.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar = toolbar;
        super.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

}
