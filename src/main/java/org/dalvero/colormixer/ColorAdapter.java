/*
 * Shows a list of ColorItem entries in a RecyclerView, each as a filled circle with a thin gray
 * outline and a hex caption. setItems copies the entries into the adapter's own list.
 * onBindViewHolder reaches getItem through bindItemHolder, which skips positions out of range. A
 * tap on a row flips that item's selected flag, redraws the row and then hands the view, position
 * and item to the registered listener. clearSelection resets every flag.
 */
package org.dalvero.colormixer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import colorgrid.ColorItem;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ScreenUtil;

public class ColorAdapter extends RecyclerView.Adapter {
  private ArrayList<ColorItem> items = new ArrayList<ColorItem>();
  private Context context;
  private LayoutInflater inflater;
  private OnColorSelectedListener listener;

  public ColorAdapter(Context context) {
    super();
    this.context = context;
    inflater = LayoutInflater.from(context);
  }

  /**
   * Returns null rather than throwing for a negative or too-large position, such as the
   * NO_POSITION value getAdapterPosition gives while a row is being removed.
   */
  public ColorItem getItem(int pos) {
    if (pos < 0 || pos >= items.size()) return null;
    return items.get(pos);
  }

  public void bindItemHolder(ColorViewHolder holder, int position) {
    ColorItem item = getItem(position);
    if (item != null) {
      holder.bind(item);
    }
  }

  @Override
  public ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
    View gridView = inflater.inflate(R.layout.colormixer_rvitem, viewGroup, false);
    ColorViewHolder pvh = new ColorViewHolder(context, gridView);
    return pvh;
  }

  public void setListener(OnColorSelectedListener l) {
    listener = l;
  }

  /**
   * Copies the references into the adapter's list, so later adds or removes on the caller's list
   * do not reach the adapter. The ColorItem objects are shared, so selection flags changed here
   * are seen by the caller.
   */
  public void setItems(ArrayList<ColorItem> colorItems) {
    items.clear();
    items.addAll(colorItems);
    notifyDataSetChanged();
  }

  public void clearSelection() {
    for (ColorItem item : items) {
      item.selected = false;
    }
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
    bindItemHolder((ColorViewHolder) viewHolder, pos);
  }

  public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView captionView;
    ImageView iconView;
    int itemSize;
    int strokeWidth;

    public ColorViewHolder(Context context, View itemView) {
      super(itemView);
      captionView = (TextView) itemView.findViewById(R.id.captionTv);
      iconView = (ImageView) itemView.findViewById(R.id.iconIv);
      itemView.setOnClickListener(this);

      // Both sizes are in pixels. The item width dimension is truncated to int, and the stroke is
      // 1 dp converted to pixels.
      itemSize = (int) context.getResources().getDimension(R.dimen.colormixer_item_width);
      strokeWidth = (int) ScreenUtil.convertDpToPixel(context, 1);
    }

    public void bind(ColorItem item) {
      ShapeDrawable outerRing = new ShapeDrawable(new OvalShape());
      outerRing.setIntrinsicHeight(itemSize);
      outerRing.setIntrinsicWidth(itemSize);
      outerRing.getPaint().setColor(item.color);

      ShapeDrawable innerRing = new ShapeDrawable(new OvalShape());
      innerRing.getPaint().setStyle(Paint.Style.STROKE);
      innerRing.getPaint().setStrokeWidth(strokeWidth);
      innerRing.getPaint().setColor(Color.GRAY);
      innerRing.setIntrinsicWidth(itemSize - strokeWidth);
      innerRing.setIntrinsicHeight(itemSize - strokeWidth);

      Drawable[] layers = {outerRing, innerRing};
      LayerDrawable layerDrawable = new LayerDrawable(layers);
      // Insets the outline layer by half the stroke on each side, because a stroke straddles the
      // oval's edge. This keeps the gray ring within the filled circle's bounds. Integer division
      // makes a 3 px stroke inset by 1 px.
      int v = strokeWidth / 2;
      layerDrawable.setLayerInset(1, v, v, v, v);
      iconView.setImageDrawable(layerDrawable);

      // Masks off the alpha byte so only RGB prints as six uppercase hex digits; 0xFFFF7F00
      // becomes "#FF7F00".
      String hex = String.format("#%06X", (0xFFFFFF & item.color));
      captionView.setText(hex);
    }

    @Override
    public void onClick(View v) {
      int pos = getAdapterPosition();
      ColorItem item = getItem(pos);
      if (item != null) {
        // The flag is flipped and the row redrawn before the listener runs. The listener is called
        // on every tap, whether the item was just selected or deselected.
        item.selected = !item.selected;
        notifyItemChanged(pos);
        if (listener != null) listener.onItemSelected(v, getAdapterPosition(), item);
      }
    }
  }

  public interface OnColorSelectedListener {
    void onItemSelected(View v, int pos, ColorItem item);
  }
}
