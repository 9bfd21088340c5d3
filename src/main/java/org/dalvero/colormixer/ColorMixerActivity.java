/*
 * Runs a screen where the user taps swatches from a fixed grid and sees them blended into one
 * color. Setup waits for the first global layout, because the grid's column count and the
 * preview's height depend on measured view sizes. Each tap adds a chip to a flexbox row. It also
 * averages the tapped color half-and-half into blendedColor, animates the preview background to
 * the result, and shows its hex code with a name found through ColorMatcher. The reset control
 * empties the chips and clears both the selections and the blend.
 */
package org.dalvero.colormixer;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;

import gallery.color.ColorMatcher;

import colorgrid.ColorItem;
import colorgrid.ItemSpacingDecoration;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;

@TargetApi(14)
public class ColorMixerActivity extends MyAppCompatActivity implements View.OnClickListener {
  private static final String TAG = "ColorMixerActivity";

  private ViewGroup rootLayout;
  private RecyclerView colorRecyclerView;
  private GridLayoutManager layoutManager;
  private ColorAdapter colorAdapter;
  private TextView resetView;
  private ViewGroup selectedColorLayout;
  private FlexboxLayout selectedColorFlexBox;
  /**
   * Null means nothing has been picked yet, so the next tap takes its color unchanged instead of
   * blending.
   */
  private Integer blendedColor = null;
  private ImageView blendedColorView;
  /**
   * Holds the latest background animation so reset can cancel it. Each call to animateBackground
   * replaces the reference.
   */
  private ValueAnimator colorAnimator = null;
  private TextView blendedColorText;
  private String[] colorNames;
  private ColorMatcher colorMixer = null;

  /**
   * Interpolates each ARGB channel linearly. Ratio 0 yields color1, ratio 1 yields color2, and
   * values outside 0..1 are clamped. Channels are truncated, so red 0xFF and 0x00 at 0.5 give 127.
   * With 0.5, each new pick weighs as much as all earlier picks together: picks A, B, C give A/4 +
   * B/4 + C/2.
   */
  private int blendColors(int color1, int color2, float ratio) {
    if (ratio > 1f) {
      ratio = 1f;
    } else if (ratio < 0f) {
      ratio = 0f;
    }
    float iRatio = 1f - ratio;

    // Shift binds tighter than &, so this is (color1 >> 24) & 0xff. The mask strips the sign bits
    // that the arithmetic shift copies in for opaque colors.
    int a0 = (color1 >> 24 & 0xff);
    int r0 = ((color1 & 0xff0000) >> 16);
    int g0 = ((color1 & 0xff00) >> 8);
    int b0 = (color1 & 0xff);

    int a1 = (color2 >> 24 & 0xff);
    int r1 = ((color2 & 0xff0000) >> 16);
    int g1 = ((color2 & 0xff00) >> 8);
    int b1 = (color2 & 0xff);

    int a2 = (int) ((a0 * iRatio) + (a1 * ratio));
    int r2 = (int) ((r0 * iRatio) + (r1 * ratio));
    int g2 = (int) ((g0 * iRatio) + (g1 * ratio));
    int b2 = (int) ((b0 * iRatio) + (b1 * ratio));
    // Each channel is a weighted mean of two bytes and so stays within 0..255, which keeps the
    // shifted fields from overlapping.
    return a2 << 24 | r2 << 16 | g2 << 8 | b2;
  }

  private void animateBackground(final View v, int colorTo) {
    try {
      Drawable background = v.getBackground();
      Integer colorFrom = null;
      // Starts from the view's current solid background color. Any other background, including
      // none, starts from transparent.
      if (background instanceof ColorDrawable) {
        colorFrom = ((ColorDrawable) background).getColor();
      } else {
        colorFrom = Color.TRANSPARENT;
      }
      ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
      colorAnimation.setDuration(500);
      colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
          // Stops writing to the view once the activity is finishing.
          if (isFinishing()) return;
          v.setBackgroundColor((Integer) animator.getAnimatedValue());
        }
      });
      colorAnimation.start();
      colorAnimator = colorAnimation;
    } catch (Exception e) {
      LogUtil.e(e);
    }
  }

  private void setupRecyclerView() {
    int width = colorRecyclerView.getWidth();
    int spacing = (int) getResources().getDimension(R.dimen.colormixer_item_left_margin);
    int padding = 2 * (int) getResources().getDimension(R.dimen.colormixer_item_left_margin);
    int itemWidth = (int) getResources().getDimension(R.dimen.colormixer_item_width);
    // Counts how many columns fit. n items need n*itemWidth + (n-1)*spacing, so adding one spacing
    // to the free width and dividing by itemWidth+spacing gives n. For example, 1000 px free, 100
    // px items and 20 px spacing give (1000+20)/120 = 8. This needs a measured width, which is why
    // it runs after layout.
    int spanCount = (width - colorRecyclerView.getPaddingLeft() - colorRecyclerView.getPaddingRight() + spacing) / (itemWidth + spacing);
    // A width narrower than one item still gets one column.
    if (spanCount < 1) spanCount = 1;

    colorRecyclerView.setNestedScrollingEnabled(false);
    ViewCompat.setNestedScrollingEnabled(colorRecyclerView, false);
    layoutManager = new WrappableGridLayoutManager(this, spanCount, colorRecyclerView);
    colorRecyclerView.setLayoutManager(layoutManager);
    colorAdapter = new ColorAdapter(ColorMixerActivity.this);
    colorRecyclerView.setAdapter(colorAdapter);
    colorAdapter.setListener(new ColorAdapter.OnColorSelectedListener() {
      @Override
      public void onItemSelected(View v, int position, ColorItem item) {
        // Each tap, including one that deselects, adds another chip and blends the color in again.
        View view = LayoutInflater.from(ColorMixerActivity.this).inflate(R.layout.colormixer_selected_color, null);
        View child = view.findViewById(R.id.colorView);
        child.setBackgroundColor(item.color);
        int h = (int) ScreenUtil.convertDpToPixel(ColorMixerActivity.this, 5);
        int topMargin = (int) ScreenUtil.convertDpToPixel(ColorMixerActivity.this, 5);
        FlexboxLayoutManager.LayoutParams lp = new FlexboxLayoutManager.LayoutParams(FlexboxLayoutManager.LayoutParams.WRAP_CONTENT, FlexboxLayoutManager.LayoutParams.WRAP_CONTENT);
        // Chips get a 5 dp left and top margin and no right or bottom margin.
        lp.setMargins(h, topMargin, 0, 0);
        selectedColorFlexBox.addView(view, lp);

        if (blendedColor != null) {
          blendedColor = blendColors(blendedColor, item.color, 0.5f);
        } else {
          blendedColor = item.color;
        }
        animateBackground(blendedColorView, blendedColor);

        // color matcher
        if (colorMixer == null) {
          // The matcher is created on the first pick and reused after that through setColor.
          colorMixer = new ColorMatcher(blendedColor);
        } else {
          colorMixer.setColor(blendedColor);
        }

        // A negative index, or one past the end of colorNames, leaves the name empty so the
        // caption shows only the hex code.
        int idx = colorMixer.getIndex();
        String colorName = "";
        if (idx >= 0) {
          try {
            if (idx < colorNames.length) {
              colorName = colorNames[idx];
            }
          } catch (ArrayIndexOutOfBoundsException ae) {

          }
        }
        String hex = String.format("#%06X", (0xFFFFFF & blendedColor));
        StringBuilder sb = new StringBuilder(hex);
        // When a name was found, it is appended in parentheses, giving text like "#FF7F00 (name)".
        if (StringUtils.isNotNull(colorName)) {
          sb.append(" (" + colorName + ")");
        }
        blendedColorText.setText(sb.toString());
        if (selectedColorLayout.getVisibility() != View.VISIBLE) {
          selectedColorLayout.setVisibility(View.VISIBLE);
        }
      }
    });

    int spacingInPixels = spacing;
    int padingInPixels = padding;
    colorRecyclerView.addItemDecoration(new ItemSpacingDecoration(spacingInPixels, padingInPixels, spanCount));
  }

  private void setupLayoutListener() {
    // The listener removes itself on its first call, so setup runs once. The isAlive check guards
    // the removal, because a ViewTreeObserver that is no longer alive throws on use.
    rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        try {
          if (rootLayout.getViewTreeObserver().isAlive()) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            setupRecyclerView();

            // setup data
            ArrayList<ColorItem> items = new ArrayList<ColorItem>();
            // These 19 fixed swatches fill the grid in the order listed.
            int[] colorList = {Color.BLACK, Color.WHITE, Color.RED, 0xFFFF7F00, Color.GREEN, Color.BLUE, Color.YELLOW,
                0xFF4B0082, 0xFF9400D3, Color.CYAN, Color.MAGENTA, 0xFFC0C0C0, 0xFF808080,
                0xFF800000, 0xFF808000, 0xFF008000, 0xFF800080, 0xFF008080, 0xFF000080};
            for (int i = 0; i < colorList.length; i++) {
              int itemColor = colorList[i];
              items.add(new ColorItem(itemColor));
            }
            colorAdapter.setItems(items);

            int h = rootLayout.getHeight();
            // Raises the preview to at least a quarter of the root height; a 1600 px root gives a
            // 400 px minimum. A taller preview is left as it is.
            if (blendedColorView.getHeight() < h / 4) {
              ViewGroup.LayoutParams lp = blendedColorView.getLayoutParams();
              lp.height = h / 4;
              blendedColorView.setLayoutParams(lp);
            }

            // Waits 100 ms so the grid's bottom edge is read after it has laid out the new items.
            // The bottom view is then sized to fill the root height left below the grid.
            colorRecyclerView.postDelayed(new Runnable() {
              @Override
              public void run() {
                int height = rootLayout.getHeight() - colorRecyclerView.getBottom();
                View v = ColorMixerActivity.this.findViewById(R.id.bottomView);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = height;
                v.setLayoutParams(lp);
                LogUtil.d(TAG, "height=" + height);
              }
            }, 100);
          }
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    // Only the reset view is handled here.
    if (resetView == v) {
      selectedColorFlexBox.removeAllViews();
      colorAdapter.clearSelection();
      selectedColorLayout.setVisibility(View.GONE);
      // With no blend stored, the next tap starts a fresh blend from its own color.
      blendedColor = null;
      if (colorAnimator != null) {
        // Cancels first, because a running animation would otherwise repaint the preview after it
        // is set to transparent.
        colorAnimator.cancel();
      }
      blendedColorView.setBackgroundColor(Color.TRANSPARENT);
      blendedColorText.setText("");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.colormixer_main_activity);

    rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
    colorRecyclerView = (RecyclerView) findViewById(R.id.colorRv);
    resetView = (TextView) findViewById(R.id.colorResetTv);
    selectedColorLayout = (ViewGroup) findViewById(R.id.selectedColorLayout);
    selectedColorFlexBox = (FlexboxLayout) findViewById(R.id.selectedColorFlexBox);
    blendedColorView = (ImageView) findViewById(R.id.blendedColorIv);
    blendedColorText = (TextView) findViewById(R.id.blendedColorTv);

    // The selected-colors section stays hidden until the first pick.
    selectedColorLayout.setVisibility(View.GONE);
    resetView.setOnClickListener(this);

    colorNames = getResources().getStringArray(R.array.color_names);

    // Registered last, after every view field is assigned, because the layout callback uses them
    // all.
    setupLayoutListener();
  }
}
