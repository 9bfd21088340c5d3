package app.filelist2;

import androidx.fragment.app.Fragment;

/**
 * The fragments that BaseActivity shows in its container. A fragment that handles the back key
 * itself returns true from onBackPressed.
 */
public class BaseFragment extends Fragment {

    public boolean onBackPressed() {
        return false;
    }
}
