package tools.dragndrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Makes the floating copy of a dragged row: a snapshot of the row drawn on the float background
 * colour. The touch handler extends it.
 */
public class DragSortControllerBase implements DragSortListView.FloatViewManager {

    private final ListView listView;
    private Bitmap floatBitmap;
    private ImageView imageView;
    private int floatBgColor = Color.BLACK;

    public DragSortControllerBase(ListView lv) {
        listView = lv;
    }

    public void setBackgroundColor(int color) {
        floatBgColor = color;
    }

    @Override
    public View onCreateFloatView(int position) {
        View v = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) {
            return null;
        }
        v.setPressed(false);
        floatBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(floatBitmap));
        if (imageView == null) {
            imageView = new ImageView(listView.getContext());
        }
        imageView.setBackgroundColor(floatBgColor);
        imageView.setPadding(0, 0, 0, 0);
        imageView.setImageBitmap(floatBitmap);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));
        return imageView;
    }

    @Override
    public void onFloatViewMoved(View floatView, Point location, Point touch) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        if (floatBitmap != null) {
            floatBitmap.recycle();
            floatBitmap = null;
        }
    }
}
