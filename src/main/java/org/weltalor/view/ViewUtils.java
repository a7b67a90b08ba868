/*
 * Holds one static helper that sets a view's background through whichever call the running Android
 * version offers; the private constructor means it is never instantiated.
 */
package org.weltalor.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {}

    /**
     * View.setBackground where the system has it (API 16), setBackgroundDrawable before.
     */
    @SuppressWarnings("deprecation")
    public static void SetBackgroundDrawable(View view, Drawable drawable) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
