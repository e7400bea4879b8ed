/*
 * Runs one Robolectric test that starts MainActivity cold and follows it to the screen the user
 * would end on. Device.prepare has to run before the first activity is built, so the app already
 * finds its device id, location, ringtones and backend address when it is created. After the first
 * screen is set up, a pending permission request is granted and answered. Each activity the
 * current screen started is then built in turn, with settle between the steps so background
 * answers arrive. The last screen's window is drawn into a bitmap, and its shown texts are printed
 * by walking the view tree.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvirio.genius.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's home screen would, with Robolectric as the host: answers the
 * location dialog with "allow", starts each activity the app asks for, then saves the screen it
 * ends on as target/start-screen.png and prints its visible texts.
 * Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Device.prepare();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, so any
        // permission request from those steps is already recorded below.
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Null when the app asked for no permission during startup, in which case the dialog step
        // is skipped.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("Permission dialog: " + Arrays.toString(asked.requestedPermissions) + " -> allow");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            // A new int array holds only zeros, and 0 is PackageManager.PERMISSION_GRANTED, so
            // every asked permission reads as allowed; the request code is handed back unchanged
            // so the activity can match it to its request.
            int[] granted = new int[asked.requestedPermissions.length];
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        settle();

        Intent next;
        // Reads the queue of the current screen only; once screen is replaced, the next pass reads
        // the new activity's starts.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            // An implicit intent names no class, so there is nothing to build here; it is logged
            // and the loop goes on.
            if (next.getComponent() == null) {
                System.out.println("Not started here: " + next);
                continue;
            }
            System.out.println("Starting " + next.getComponent().getClassName());
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            settle();
        }

        View root = screen.getWindow().getDecorView();
        // The size comes from layout under the configured qualifiers, where 360x640 dp at xhdpi is
        // 720x1280 px.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + ", saved as " + png.getAbsolutePath());
        printTexts(root);
    }

    /** Lets the app's background requests answer and their callbacks run on the main thread. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idling and 50 ms sleeps give background replies about one second to
        // arrive and post their callbacks.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // isShown is false for a hidden view and for everything under it, so a hidden container's
        // whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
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
