package app.filelist2;

import androidx.fragment.app.Fragment;

/**
 * The app's fragments' base, shown by BaseActivity.showFragment. A fragment that handles the back
 * key itself returns true from onBackPressed.
 */
public class BaseFragment extends Fragment {

    /**
     * True once the fragment has no live screen to work on, e.g. when a dialog answers after the
     * user left.
     */
    public boolean isFragmentInvalid() {
        return !isAdded() || getActivity() == null || getActivity().isFinishing();
    }

    public boolean onBackPressed() {
        return false;
    }
}
