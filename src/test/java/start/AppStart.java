/*
 * Runs the app once in Robolectric as a launcher would and reports what appears. The backend is
 * started before the class, so the app's first calls find it. start() installs a fake update
 * manager, builds and sets up MainActivity, and lets it settle. It then names the fragment in the
 * container, prints the visible texts, lays the window out at 1080x1920, draws it into a bitmap
 * with native graphics and saves it as a PNG.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvador.client.R;
import com.dalvador.client.ui.MainActivity;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.inappupdate.InAppUpdateManager;
import backend.BackendStandIn;

/**
 * The start command (README): runs the app in Robolectric, its host, as a launcher does (the
 * Application from the manifest, then MainActivity), with the backend stand-in on loopback, lets it
 * settle, prints the screen shown and writes target/start-screen.png. Not a test: surefire's
 * default run leaves it out; `mvn test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The stand-in is up before the app starts, as the app's servers are. */
    @BeforeClass
    public static void startBackend() {
        BackendStandIn.start(BackendStandIn.DEFAULT_PORT);
    }

    @Test
    public void start() throws Exception {
        // Set before the activity is built, so the update check made during setup already uses the
        // fake.
        InAppUpdateManager.getInstance().setAppUpdateManagerFactory(FakeAppUpdateManager::new); // the store, offering no update
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // About two seconds of real time in total. Each round first runs what the main looper has
        // queued, then sleeps so worker threads and backend replies can arrive.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        MainActivity activity = controller.get();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("Screen shown: " + (screen == null ? "none" : screen.getClass().getName()));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view is measured and laid out here because no real window attaches it; EXACTLY
        // fixes it to 1080x1920 pixels, the size of the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        BackendStandIn.stop();
    }

    private static void printTexts(View view) {
        // Invisible subtrees and the drawer panel are skipped, so only what the screen shows is
        // printed; both GONE and INVISIBLE stop the descent.
        if (view.getVisibility() != View.VISIBLE || view.getId() == R.id.drawer_panel) {
            return;
        }
        // Empty texts are left out, and nested groups are walked depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
