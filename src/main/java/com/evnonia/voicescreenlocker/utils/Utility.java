/*
 * Static helpers that apply the bundled typeface asset to text views, given directly or found by
 * id in an activity, and convert dp values to pixels. Each font call loads the asset again through
 * Typeface.createFromAsset.
 */
package com.evnonia.voicescreenlocker.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class Utility {

    /**
     * Public mutable static starting at 0; this class neither reads nor changes it.
     */
    public static int int_lock = 0;

    /**
     * Called with an Activity, Java picks this overload over the Context one below; both do the
     * same thing.
     */
    public static void setFont(Activity mContext, TextView tv) {
        Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(), "MuseoSansCyrl.otf");
        tv.setTypeface(typeFace);
    }

    public static void setHeaderFont(Activity mContext, int textViewId) {
        // The id must name a TextView in the current layout; a missing id returns null and
        // setTypeface then throws.
        TextView tv = mContext.findViewById(textViewId);
        Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(), "MuseoSansCyrl.otf");
        tv.setTypeface(typeFace);
    }

    public static void setFont(Context mContext, TextView tv) {
        Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(), "MuseoSansCyrl.otf");
        tv.setTypeface(typeFace);
    }

    public static void setHeaderFont(Context mContext, TextView tv) {
        Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(), "MuseoSansCyrl.otf");
        tv.setTypeface(typeFace);
    }

    public static int dpToPx(Context context, final int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by screen density and truncates, so 16 dp at density 2.0 gives 32 px, and 1 dp at
        // density 1.5 gives 1.5, which becomes 1.
        return (int) (dp * metrics.density);
    }

    public static final String DEV_ACC_NAME = "Example Publisher";
}
