/*
 * Builds a list-style menu of permission entries. The constructor inflates a container, and
 * populate adds one row per item showing its name and count, storing the item as the row's tag so
 * the shared click listener can tell which row was tapped. setItemClickListener must be called
 * before populate, because each row takes whatever listener is set when it is created. populate
 * appends without clearing, so calling it twice duplicates the rows.
 */
package app.permission.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.DisplayUtil;

import permissionmodel.PermissionItem;

//----------------------------------------------------------------------------------------------------------------------------------
public class PermissionMenuView {

    private LayoutInflater inflater = null;
    private Context context;
    private ViewGroup menuLayout;
    private View.OnClickListener itemClickListener;
    private View view;

    public PermissionMenuView(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.view = inflater.inflate(R.layout.apperm_view_menu, null);
        this.menuLayout = (ViewGroup) view.findViewById(R.id.layout_menu);
    }

    public View getView() {
        return view;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }


    public void populate(List items) {
        // -1 is LinearLayout's MATCH_PARENT value, so each separator spans the width less 16 dp on
        // each side. One params object is shared by every separator.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, (int) DisplayUtil.dpToPx(context, 0.8f));
        layoutParams.rightMargin = (int) DisplayUtil.dpToPx(context, 16f);
        layoutParams.leftMargin = (int) DisplayUtil.dpToPx(context, 16f);
        View v;
        int count = items.size();
        PermissionItem item = null;
        for (int i = 0; i < count; i++) {
            item = (PermissionItem) items.get(i);
            v = inflater.inflate(R.layout.appperm_item_menu, null);
            v.setOnClickListener(itemClickListener);
            v.setTag(item);
            ((TextView) v.findViewById(R.id.text_name)).setText(item.getName());
            ((TextView) v.findViewById(R.id.text_count)).setText(String.valueOf(item.getCount()));
            menuLayout.addView(v);
            // Separators go only between rows, giving count - 1 lines: 3 items produce row, line,
            // row, line, row.
            if (i < count - 1) {
                View separator = new View(context);
                separator.setLayoutParams(layoutParams);
                // 0x1A000000 is black with alpha 0x1A, about 10% opacity.
                separator.setBackgroundColor(0x1A000000);
                menuLayout.addView(separator);
            }
        }
    }

}
//----------------------------------------------------------------------------------------------------------------------------------
