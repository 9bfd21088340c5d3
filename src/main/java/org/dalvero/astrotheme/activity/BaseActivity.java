/*
 * Base activity that keeps its own resumed flag and manages a back stack of fragments in one
 * container, along with one modal spinner progress dialog and a toolbar spinner. Fragments are
 * pushed by replaceFragmentWithAnimation and popped one at a time by popFragmentById or all at
 * once by popFragmentBackStack. fragmentDepth follows the back-stack count, capped at 5, and when
 * it reaches zero the whole stack is cleared. The resumed flag is set in onCreate and
 * onResumeFragments and cleared in onSaveInstanceState. It decides whether a transaction can
 * commit normally or must first reset the fragment manager's saved-state flag by reflection. The
 * push and pop methods are synchronized on the activity.
 */
package org.dalvero.astrotheme.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.DialogUtil;
import org.test.flashtest.util.LogUtil;

import app.filelist2.BaseFragment;

public abstract class BaseActivity extends MyAppCompatActivity {
    /**
     * Cleared only in onSaveInstanceState, so false means state has been saved and a plain commit
     * could throw.
     */
    private boolean resumed = false;

    /**
     * Pushed-fragment level as counted here, 0 to 5; popFragmentById counts it down, and the stack
     * is cleared when it hits 0.
     */
    protected int fragmentDepth = 0;

    private ProgressDialog progressDialog = null;
    /**
     * Holds the same object passed to dispatchTouchEvent, with no copy made.
     */
    private MotionEvent lastTouchEvent = null;
    protected Toolbar toolbar;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded before dispatch so it is set even when dispatch throws.
        lastTouchEvent = ev;
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            LogUtil.logException(e);
            // An exception from view handling is logged and the event reported as unhandled
            // instead of crashing the activity.
            return false;
        }
    }

    public synchronized void replaceFragmentWithAnimation(int containerId, BaseFragment fragment, String tag, int fragmentTransitionAnim, int fragmentPopAnim) {
        FragmentManager fragManager = getSupportFragmentManager();

        // Depth is the count before this push plus one, capped at 5: with 2 entries it becomes 3,
        // and with 7 it stays 5.
        int cnt = fragManager.getBackStackEntryCount();
        if (cnt >= 5) {
            fragmentDepth = 5;
        } else {
            fragmentDepth = cnt + 1;
        }

        FragmentTransaction trans = fragManager.beginTransaction();
        // Zero for both resources keeps the default transitions; showFragment passes 0 and 0.
        if (fragmentTransitionAnim > 0 || fragmentPopAnim > 0) {
            trans.setCustomAnimations(fragmentTransitionAnim, fragmentPopAnim);
        }
        trans.replace(containerId, fragment, tag);
        // The tag also names the back-stack entry.
        trans.addToBackStack(tag);
        // After onSaveInstanceState the saved-state flag is cleared first, so commit does not
        // throw IllegalStateException. If it cannot be cleared, the commit allows state loss.
        if (!isResumedFlag() && !forceNoteStateNotSaved()) {
            trans.commitAllowingStateLoss();
        } else {
            trans.commit();
        }
        // Runs the transaction at once so the new fragment is in place when this method returns.
        fragManager.executePendingTransactions();
    }

    public void showFragment(BaseFragment fragment, String tag) {
        replaceFragmentWithAnimation(getFragmentContainerId(), fragment, tag, 0, 0);
    }

    public synchronized boolean popFragmentBackStack() {
        FragmentManager fragManager = getSupportFragmentManager();
        int backStackCnt = fragManager.getBackStackEntryCount();
        if (backStackCnt > 0) {
            if (isResumedFlag()) {
                // Pops back to and including the first entry, emptying the whole stack rather than
                // only the top.
                fragManager.popBackStack(fragManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragManager.executePendingTransactions();
                fragmentDepth = 0;
                return true;
            } else {
                // After state save the pop happens only if the saved-state flag can be reset;
                // otherwise nothing is popped and false is returned.
                boolean b = forceNoteStateNotSaved();
                if (b) {
                    fragManager.popBackStack(fragManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragManager.executePendingTransactions();
                    fragmentDepth = 0;
                    return true;
                }
            }
        }
        return false;
    }

    // get last touch event
    public MotionEvent getLastTouchEvent() {
        return lastTouchEvent;
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog is shown; nulling the field lets showProgressDialog create a
        // new one.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted as resumed from creation, so early transactions commit normally.
        resumed = true;
    }

    @Override
    protected void onResumeFragments() {
        resumed = true;
        super.onResumeFragments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before the super call so later transactions take the state-loss path; an
        // IllegalStateException from saving is logged and swallowed.
        resumed = false;
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            LogUtil.logException(e);
        }
    }

    // Activity.isResumed() is final in the platform: the own flag goes under its own name
    public boolean isResumedFlag() {
        return resumed;
    }

    public boolean forceNoteStateNotSaved() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            // Writes the private mStateSaved field declared on the runtime FragmentManager class;
            // if that class does not declare it, an exception is thrown and the method returns
            // false.
            Field field = fragmentManager.getClass().getDeclaredField("mStateSaved");
            field.setAccessible(true);
            field.set(fragmentManager, false);
            LogUtil.debug("" + field.get(fragmentManager));

            // getMethod finds only public methods, so a non-public noteStateNotSaved also ends in
            // the catch and returns false, even though the field was already reset.
            Method noteStateNotSaved = fragmentManager.getClass().getMethod("noteStateNotSaved");
            noteStateNotSaved.invoke(fragmentManager);
            LogUtil.debug("" + field.get(fragmentManager));
            return true;
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return false;
    }

    public synchronized boolean popFragmentById(int targetContainerId) {
        FragmentManager fragManager = getSupportFragmentManager();
        int backStackCnt = fragManager.getBackStackEntryCount();
        // With an empty stack or a depth of 0, a non-empty stack is cleared entirely and true
        // returned; an empty one returns false.
        if (backStackCnt == 0 || fragmentDepth == 0) {
            if (backStackCnt > 0) {
                popFragmentBackStack();
                return true;
            } else {
                return false;
            }
        } else {
            // The fragment now in the target container is popped from the back stack and also
            // removed in a separate transaction.
            Fragment fragment = fragManager.findFragmentById(targetContainerId);
            try {
                if (fragment != null) {
                    // remove current fragment from the back stack
                    fragManager.popBackStack();
                    // remove current fragment
                    FragmentTransaction trans = fragManager.beginTransaction();
                    trans.remove(fragment);
                    trans.commit();
                }
                fragManager.executePendingTransactions();
            } catch (Exception e) {
                LogUtil.logException(e);
            }
            fragmentDepth--;
            if (fragmentDepth < 0) {
                fragmentDepth = 0;
            }
            // Reaching depth 0 clears any entries still left: depth 1 drops to 0 and the stack is
            // emptied.
            if (fragmentDepth == 0) {
                popFragmentBackStack();
            }
            return true;
        }
    }

    /**
     * 구현하는 class에서 fragment가 올라갈 id를 제공해야한다.
     */
    abstract public int getFragmentContainerId();

    public void setProgressMessage(String message) {
        // Ignored when no dialog is shown.
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * set a spinner to the tool-bar visibility
     */
    public void setSpinnerVisible(boolean visible) {
        // The subclass must set toolbar before this call; a toolbar without spinnerPB is ignored.
        final ProgressBar pb = toolbar.findViewById(R.id.spinnerPB);
        if (pb != null) {
            if (visible) {
                pb.setVisibility(View.VISIBLE);
            } else {
                pb.setVisibility(View.GONE);
            }
        }
    }

    public boolean showProgressDialog(String message) {
        // One dialog at a time: if one is already shown, it keeps its message and false is
        // returned.
        if (progressDialog == null) {
            progressDialog = DialogUtil.createProgressDialog(BaseActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            // Not cancelable, so it stays up until dismissProgressDialog.
            progressDialog.setCancelable(false);
            progressDialog.show();
            return true;
        }
        return false;
    }
}
