/*
 * Sort-order picker whose title, listener and hidden options are stored before showing and applied
 * when onCreate calls bindViews. Each of the four option rows dismisses the dialog, then reports
 * whether the descending box is checked along with a numeric sort type. Close dismisses without
 * notifying. The descending box is checked again every time the views are bound.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;

public class SortTypeSelectDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private TextView titleView;

    private CheckBox descendCheck;
    private Button closeButton;
    private ViewGroup bySizeButton;
    private ViewGroup byDateButton;
    private ViewGroup byNameButton;
    private ViewGroup byTypeButton;

    private String title;

    private SortSelectListener listener;

    /**
     * Read only in bindViews. When true, the matching option is removed with GONE, so it takes no
     * space.
     */
    private boolean hideBySize = false;
    private boolean hideByType = false;

    public SortTypeSelectDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        init(context);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.titleTv);

        closeButton = (Button) findViewById(R.id.closeBtn);
        descendCheck = (CheckBox) findViewById(R.id.descendChk);
        bySizeButton = (ViewGroup) findViewById(R.id.bySizeSortBtn);
        byDateButton = (ViewGroup) findViewById(R.id.byDateSortBtn);
        byNameButton = (ViewGroup) findViewById(R.id.byNameSortBtn);
        byTypeButton = (ViewGroup) findViewById(R.id.byTypeSortBtn);

        float density = context.getResources().getDisplayMetrics().density;
        // Adds 10 dp of left padding, rounded: a density of 1.5 gives (int)(15 + 0.5) = 15 px.
        descendCheck.setPadding(descendCheck.getPaddingLeft() + (int) (10 * density + 0.5f), descendCheck.getPaddingTop(),
                descendCheck.getPaddingRight(), descendCheck.getPaddingBottom());
        // Descending is preselected, so the default report is descending.
        descendCheck.setChecked(true);

        closeButton.setOnClickListener(this);
        bySizeButton.setOnClickListener(this);
        byDateButton.setOnClickListener(this);
        byNameButton.setOnClickListener(this);
        byTypeButton.setOnClickListener(this);

        titleView.setText(title);

        if (hideBySize) {
            bySizeButton.setVisibility(View.GONE);
        }

        if (hideByType) {
            byTypeButton.setVisibility(View.GONE);
        }

        this.setCanceledOnTouchOutside(false);
    }

    private void init(Context context) {
        this.context = context;
    }

    /**
     * A null listener is allowed, and option clicks then only dismiss.
     */
    public void setListener(SortSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the first show, because the title is only copied into the view in
     * bindViews.
     */
    public void setDialogTitle(String title) {
        this.title = title;
    }

    // sort types passed to the listener: 1 size, 2 date, 3 name, 4 type
    @Override
    public void onClick(View v) {
        // Dismisses before notifying, so the listener runs while the dialog is already closing.
        if (closeButton == v) {
            this.dismiss();
        } else if (bySizeButton == v) {
            this.dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheck.isChecked(), 1);
            }
        } else if (byDateButton == v) {
            this.dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheck.isChecked(), 2);
            }
        } else if (byNameButton == v) {
            this.dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheck.isChecked(), 3);
            }
        } else if (byTypeButton == v) {
            this.dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheck.isChecked(), 4);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_sort_select_dlg);

        bindViews();
    }

    public interface SortSelectListener {
        public void onSortSelected(boolean descending, int sortby);
    }
}
