/*
 * Builds a vertical list of menu rows inside an inflated container, one row per MenuItem2, each
 * showing the item's title and count. Every row carries its item as its tag and shares one click
 * listener, so setItemClickListener must be called before bindItems for rows to respond.
 */
package permission.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import model.MenuItem2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ScreenUtil;

public class PermissionMenuView {

  private Context context;
  private LayoutInflater inflater;
  private View view;
  private ViewGroup menuContainer;
  private View.OnClickListener itemClickListener;

  public PermissionMenuView(Context context){
    this.context = context;
    inflater = LayoutInflater.from(context);
    view = inflater.inflate(R.layout.apperm_view_menu, null);
    menuContainer = (ViewGroup) view.findViewById(R.id.layout_menu);
  }

  public View getView(){
    return view;
  }

  public void setItemClickListener(View.OnClickListener listener) {
    this.itemClickListener = listener;
  }

  @SuppressWarnings("unchecked")
  public void bindItems(@SuppressWarnings("rawtypes") List items) {
    LinearLayout.LayoutParams params;
    // The divider is 0.8 dp tall and spans the width, less 16 dp on each side; at density 2.0 the
    // height is 1.6 px, truncated to 1 px.
    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)ScreenUtil.convertDpToPixel(context, 0.8f));
    params.rightMargin = (int) ScreenUtil.convertDpToPixel(context, 16.0f);
    params.leftMargin = (int) ScreenUtil.convertDpToPixel(context, 16.0f);
    // Rows are appended to what is already there, so calling bindItems twice duplicates the list;
    // an empty list adds nothing.
    int iconSize = items.size();
    for (int i = 0; i < iconSize; i++) {
      MenuItem2 item = (MenuItem2) items.get(i);
      View child = inflater.inflate(R.layout.appperm_item_menu, null);
      child.setOnClickListener(itemClickListener);
      // Lets the shared listener find which item was clicked from the view it receives.
      child.setTag(item);
      TextView textViewName = (TextView) child.findViewById(R.id.text_name);
      textViewName.setText(item.getTitle());
      TextView textViewCount = (TextView) child.findViewById(R.id.text_count);
      textViewCount.setText(String.valueOf(item.getCount()));

      menuContainer.addView(child);

      // thin divider between items, but not after the last one
      if (i < iconSize - 1) {
        View divider = new View(context);
        divider.setLayoutParams(params);
        // Black with alpha 0x1A, roughly 10% opacity, giving a faint line.
        divider.setBackgroundColor(0x1A000000);
        menuContainer.addView(divider);
      }
    }
  }
}
