package com.obronix.android.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions.
 */
public class OtherUtils {

    public static int getPxFromDp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
