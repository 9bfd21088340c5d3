package org.test.flashtest.tutorial;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import popupmenu.ActionListener;

/**
 * A popup window over the screen that holds one content view. Subclasses set the content, then
 * show popupWindow after initWindow. The action listener hears when the popup goes away.
 */
public class TutorialBase {
    protected Context context;
    protected PopupWindow popupWindow;
    protected View rootView;
    private ActionListener actionListener;

    public TutorialBase(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                TutorialBase.this.onDismiss();
                if (actionListener != null)
                    actionListener.onAction();
            }
        });
    }

    public void setContentView(View root) {
        rootView = root;
        popupWindow.setContentView(root);
    }

    /**
     * Sizes the window before it is shown: the whole screen for a full overlay, else the content's
     * own size. A touch outside closes it.
     */
    protected void initWindow(boolean fullScreen) {
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        int size = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        popupWindow.setWidth(size);
        popupWindow.setHeight(size);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    protected void onDismiss() {
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /** Also hears when the popup goes away, after the action listener. */
    public void setDismissListener(final PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                TutorialBase.this.onDismiss();
                if (actionListener != null)
                    actionListener.onAction();
                if (listener != null)
                    listener.onDismiss();
            }
        });
    }
}
