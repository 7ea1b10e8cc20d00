/*
 * Shows a long toast shifted from the screen center toward the center of the given view.
 */
package app.time;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class ToastUtil {

    public static void showToastNearView(View someView, String message) {

        int horizontalOffset = 0;
        int verticalOffset = 0;
        Rect anchorRect = new Rect();
        // Assumes the parent is a View. Its height is subtracted below, which moves the toast up
        // by that amount.
        View parent = (View) someView.getParent();
        int parentHeight = parent.getHeight();
        if (someView.getGlobalVisibleRect(anchorRect)) {
            View aligningView = someView.getRootView();
            int aligningX2 = (aligningView.getRight() / 2);
            int aligningY2 = (aligningView.getBottom() / 2);
            // Vertically, both branches give the anchor center minus the root center, less
            // parentHeight. For example, a root of 1080x1920 has center (540, 960), and an anchor
            // from (100,200) to (300,300) has center (200, 250). With parentHeight 100, the
            // offsets are -340 and -810. A view not visible on screen keeps both offsets at zero.
            int anchorX2 = anchorRect.left + ((anchorRect.right - anchorRect.left) / 2);
            int anchorY2 = anchorRect.top + ((anchorRect.bottom - anchorRect.top) / 2);
            if (anchorY2 <= aligningY2) {
                int anchorTop = aligningY2 - anchorY2;
                verticalOffset = -(anchorTop + parentHeight);
            } else {
                int anchorBottom = anchorY2 - aligningY2;
                verticalOffset = anchorBottom - parentHeight;
            }
            if (anchorX2 < aligningX2) {
                horizontalOffset = -(aligningX2 - anchorX2);
            }
            if (anchorX2 >= aligningX2) {
                horizontalOffset = anchorX2 - aligningX2;
            }
        }

        Toast toast = Toast.makeText(someView.getContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, horizontalOffset, verticalOffset);
        toast.show();
    }

}
