/*
 * Shows the options for an unzip: a view type and, depending on the mode, how to treat files that
 * already exist, then returns the choices through a callback. showOptions creates the dialog,
 * stores the mode, the starting spinner positions and the callback, and then shows it. onCreate
 * then inflates the layout, sizes the window, fills both spinners from string arrays and hides
 * sections according to the mode. OK passes the selected positions as {viewIndex, copyIndex}, and
 * Cancel passes null.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.ScreenUtil;

/**
 * show options when unzip dialog ;)
 */

public class UnZipOptionDialog extends RoundCornerAppCompatDialog implements View.OnClickListener {

    /**
     * Mode values compared in onCreate; any other value leaves every section as the layout defines
     * it.
     */
    public static int MODE_OVERWRITE = 1;
    public static int MODE_COPY_TYPE = 2;
    public static int MODE_NO_OPTIONS = 3;

    private Context context;
    private int mode;
    private int viewTypeIndex;
    private int copyTypeIndex;
    private ResultCallback2 callback;

    private LinearLayout viewTypeLayout;
    private Spinner viewTypeSpinner;
    private LinearLayout copyTypeLayout;
    private Spinner copyTypeSpinner;

    private TextView overwriteText;
    private Button okButton;
    private Button cancelButton;

    public UnZipOptionDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Rebuilds the text as a plain SpannableString with one background span covering the whole
     * string, so any earlier styling on the text is dropped; the padding is given in raw pixels.
     */
    private void highlightText(TextView tv, String color) {
        CharSequence styledText = tv.getText();
        String str = styledText.toString();
        SpannableString sb = new SpannableString(str);
        int bgcolor = Color.parseColor(color);
        BackgroundColorSpan bgcspan = new BackgroundColorSpan(bgcolor);
        sb.setSpan(bgcspan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(sb);
        tv.setPadding(16, 8, 16, 8);
    }

    public static UnZipOptionDialog showOptions(Context context, int mode, int viewTypeIndex, int copyTypeIndex, ResultCallback2 callback) {
        UnZipOptionDialog dialog = new UnZipOptionDialog(context);
        // The window feature is requested before show, because window features must be requested
        // before the content view is set.
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.mode = mode;
        dialog.viewTypeIndex = viewTypeIndex;
        dialog.copyTypeIndex = copyTypeIndex;
        dialog.callback = callback;
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback runs; both spinners are read even when a
        // section is hidden, so a hidden spinner reports its starting position.
        if (okButton == v) {
            dismiss();
            int viewmode = viewTypeSpinner.getSelectedItemPosition();
            int copyMode = copyTypeSpinner.getSelectedItemPosition();
            callback.run(new Integer[] { viewmode, copyMode });
        } else if (cancelButton == v) {
            dismiss();
            callback.run(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_file_option_dialog);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        int screenWidth = dm.widthPixels;
        // The window is 20 dp narrower than the screen; for example, a 1080 px screen where 20 dp
        // is 60 px gives a 1020 px dialog.
        int width = screenWidth - (int) ScreenUtil.convertDpToPixel(context, 20.0F);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        setCancelable(true);
        viewTypeLayout = (LinearLayout) findViewById(R.id.viewTypeLayout);
        viewTypeSpinner = (Spinner) findViewById(R.id.viewTypeSpn);

        copyTypeLayout = (LinearLayout) findViewById(R.id.copyTypeLayout);
        copyTypeSpinner = (Spinner) findViewById(R.id.copyTypeSpn);

        overwriteText = (TextView) findViewById(R.id.overwriteExpTv);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);

        String[] viewTypeStr = context.getResources().getStringArray(R.array.fb_viewtype);
        StringArrayAdapter adapterViewType = new StringArrayAdapter(context, android.R.layout.simple_spinner_item, viewTypeStr);
        viewTypeSpinner.setAdapter(adapterViewType);
        viewTypeSpinner.setSelection(viewTypeIndex);

        String[] copyTypeItmes = context.getResources().getStringArray(R.array.copytype_for_exist);
        StringArrayAdapter adapterCopyType = new StringArrayAdapter(context, android.R.layout.simple_spinner_item, copyTypeItmes);
        copyTypeSpinner.setAdapter(adapterCopyType);
        copyTypeSpinner.setSelection(copyTypeIndex);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // OVERWRITE hides the copy-type choice and shows a yellow-highlighted note, COPY_TYPE
        // shows the choice and hides the note, and NO_OPTIONS hides the view type and the note but
        // leaves the copy-type section untouched.
        if (MODE_OVERWRITE == mode) {
            copyTypeLayout.setVisibility(View.GONE);
            overwriteText.setVisibility(View.VISIBLE);
            highlightText(overwriteText, "#FFEB3B");
            overwriteText.setTextColor(Color.BLACK);
        } else if (MODE_COPY_TYPE == mode) {
            copyTypeLayout.setVisibility(View.VISIBLE);
            overwriteText.setVisibility(View.GONE);
        } else if (MODE_NO_OPTIONS == mode) {
            viewTypeLayout.setVisibility(View.GONE);
            overwriteText.setVisibility(View.GONE);
        }

        // Hides the action bar when the theme supplies one, so only the custom layout is shown.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

    }

    /**
     * Serves both the closed spinner view and the drop-down rows, and reuses convertView through a
     * ViewHolder tag, so text1 is looked up only once per inflated view; the text comes from items
     * by position.
     */
    private class StringArrayAdapter extends ArrayAdapter<String> {
        String[] items;
        Context context;

        public StringArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View item = convertView;
            if (item == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                item = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) item.findViewById(android.R.id.text1);
                item.setTag(holder);
            } else {
                holder = (ViewHolder) item.getTag();
            }
            holder.label.setText(items[position]);
            return item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View item = convertView;
            if (item == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                item = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) item.findViewById(android.R.id.text1);
                item.setTag(holder);
            } else {
                holder = (ViewHolder) item.getTag();
            }
            holder.label.setText(items[position]);
            return item;
        }

    }

    /**
     * Caches the text view of one spinner row so recycled views skip findViewById.
     */
    class ViewHolder {
        TextView label;
    }
}
