/*
 * Launches the app the way the launcher does and walks at most five screens. Each activity is
 * built with Robolectric, the main looper is idled, and its visible texts and a PNG of it are
 * produced. The walk then starts whichever activity that screen launched. It ends when a screen
 * launches nothing.
 */
package app.it.gizeta869;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would: the manifest's launcher activity, then each activity it
 * opens. Prints each screen's visible texts and writes a PNG of it under target/start/.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The cap of five keeps screens that start each other from looping forever.
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            // Runs posted work, such as a delayed start from the splash, before the screen is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            show(screen, activity);
            // Reading the next started intent consumes it.
            final Intent next = shadowOf(activity).getNextStartedActivity();
            // The intent is passed on so the next activity receives its extras.
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void show(int screen, Activity activity) throws Exception {
        final View root = activity.getWindow().getDecorView();
        final String name = activity.getClass().getSimpleName();
        System.out.println("== screen " + screen + ": " + name + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(root);
        // Gives the decor view an exact 1080×1920 frame so layout and the PNG have fixed sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target/start/" + screen + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }

    private static void printTexts(View view) {
        // Both GONE and INVISIBLE subtrees are skipped as a whole.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            // An empty field shows its hint, so that is what gets printed.
            final CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("   " + shown);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
