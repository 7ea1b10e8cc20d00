/*
 * Tints each non-null compound drawable of a TextView with one color.
 */
package app.time;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public class CompoundDrawableTinter {

    public static void tintCompoundDrawables(TextView textView, int color) {
        Drawable[] compoundDrawables = textView.getCompoundDrawables(); // Gets [Left, Top, Right, Bottom]

        for (Drawable drawable : compoundDrawables) {
            if (drawable != null) {
                applyColorFilter(drawable, color);
            }
        }
    }

    private static void applyColorFilter(Drawable drawable, int color) {
        // SRC_IN keeps each drawable's alpha shape and replaces all of its colors with the given
        // color, so a gray icon becomes a solid icon in that color.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

}
