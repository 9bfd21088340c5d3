package tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import effect.BrightnessFilter;
import filter.ImageFilter;
import image.effect.AmountFilter;
import image.effect.ColorMatrixFilter;
import image.effect.ContrastFilter;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.LogUtil;

import v4.FragmentCallbacks;

/**
 * The photo editor's filter tab: a row of the picture's thumbnail under each preset filter. A tap
 * hands that filter to the hosting activity (a FiltersListListener).
 */
public class FiltersListFragment extends Fragment implements FragmentCallbacks {

    public interface FiltersListListener {
        void onFilterSelected(ImageFilter filter);
    }

    private static final String ARG_PATH = "image_path";

    private static final int[] NAMES = { R.string.ph_ed_filter_original, R.string.ph_ed_filter_bright,
            R.string.ph_ed_filter_contrast, R.string.ph_ed_filter_vivid, R.string.ph_ed_filter_mono,
            R.string.ph_ed_filter_warm };

    private FiltersListListener listener;
    private RecyclerView list;
    private final FilterAdapter adapter = new FilterAdapter();
    private Bitmap source;
    private Bitmap[] thumbs = new Bitmap[NAMES.length];
    private int selected = 0;

    public static FiltersListFragment newInstance(String imagePath) {
        FiltersListFragment f = new FiltersListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, imagePath);
        f.setArguments(args);
        return f;
    }

    /** The preset at index i; index 0 changes nothing. */
    static ImageFilter presetFilter(int i) {
        ImageFilter f = new ImageFilter();
        switch (i) {
            case 1: f.addSubFilter(new AmountFilter(30)); break;
            case 2: f.addSubFilter(new ContrastFilter(1.5f)); break;
            case 3: f.addSubFilter(new BrightnessFilter(1.6f)); break;
            case 4: f.addSubFilter(new BrightnessFilter(0f)); break;
            case 5: f.addSubFilter(new ColorMatrixFilter(30, 1f, 0.5f, 0f)); break;
        }
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FiltersListListener)
            listener = (FiltersListListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        if (source == null && getArguments() != null) {
            try {
                source = BitmapUtil.getThumbnailFromFile(getContext(), getArguments().getString(ARG_PATH));
            } catch (Exception e) {
                LogUtil.e(e);
            }
            makeThumbs();
        }
        return list;
    }

    private void makeThumbs() {
        thumbs = new Bitmap[NAMES.length];
        if (source == null)
            return;
        for (int i = 0; i < NAMES.length; i++) {
            try {
                thumbs[i] = presetFilter(i).apply(source.copy(Bitmap.Config.ARGB_8888, true));
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** The thumbnails follow a new picture (after a crop). */
    public void updateImage(Bitmap bitmap) {
        if (bitmap == null)
            return;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float scale = longer > 90 ? 90f / longer : 1f;
        source = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        makeThumbs();
    }

    /** Back to the first preset, the unchanged picture. */
    public void reset() {
        selected = 0;
        adapter.notifyDataSetChanged();
        if (list != null)
            list.scrollToPosition(0);
    }

    @Override
    public void onTabShown() {
    }

    @Override
    public void onTabHidden() {
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        Holder(LinearLayout v, ImageView image, TextView name) {
            super(v);
            this.image = image;
            this.name = name;
        }
    }

    private class FilterAdapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            int size = (int) (72 * c.getResources().getDisplayMetrics().density);
            LinearLayout cell = new LinearLayout(c);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(8, 8, 8, 8);
            ImageView image = new ImageView(c);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(c);
            name.setGravity(Gravity.CENTER);
            cell.addView(name);
            return new Holder(cell, image, name);
        }

        @Override
        public void onBindViewHolder(Holder holder, final int position) {
            holder.image.setImageBitmap(thumbs[position]);
            holder.name.setText(NAMES[position]);
            holder.name.setTextColor(position == selected ? Color.YELLOW : Color.WHITE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected = position;
                    notifyDataSetChanged();
                    if (listener != null)
                        listener.onFilterSelected(presetFilter(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return NAMES.length;
        }
    }
}
