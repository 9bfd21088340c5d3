package app.filelist2;

import androidx.fragment.app.Fragment;

/**
 * The app's fragments' base, shown by BaseActivity.showFragment.
 */
public class BaseFragment extends Fragment {
}
