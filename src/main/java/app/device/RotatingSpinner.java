/*
 * Spins one image view with an animator loaded once, either endlessly or for two turns.
 */
package app.device;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.widget.ImageView;

import com.dalvador.client.R;

public class RotatingSpinner {

    private final ImageView imageView;
    private final Animator animator;

    public RotatingSpinner(Context context, ImageView imageView, boolean infiniteSpin) {
        this.imageView = imageView;
        animator = AnimatorInflater
                .loadAnimator(context, infiniteSpin ? R.animator.rotate_indefinitely : R.animator.rotate_twice);
    }

    public void start() {
        // The view is bound as the target at each start, not in the constructor.
        animator.setTarget(imageView);
        animator.start();
    }

}
