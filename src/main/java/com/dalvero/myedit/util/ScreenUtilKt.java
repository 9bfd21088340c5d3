package com.dalvero.myedit.util;

import android.content.res.Resources;
import android.util.TypedValue;

public final class ScreenUtilKt {

  public static final float dpToPx(float dp)
  {
    // Uses the system display metrics, not an activity's; 10dp at density 2.0 gives 20px.
    float density = Resources.getSystem().getDisplayMetrics().density;
    return dp * density;
  }

  public static final float spToPx(float sp)
  {
    // Unlike dpToPx, this includes the user's font scale.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
        Resources.getSystem().getDisplayMetrics());
  }

}
