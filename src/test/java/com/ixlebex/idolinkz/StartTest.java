/*
 * Drives the app start through start(), which is static and package-visible so other tests can
 * reuse it. It resolves the manifest's launcher intent and launches that activity. If the activity
 * finishes after starting another one, it launches that one instead, then dumps the visible texts
 * and a PNG of the window. With no session stored, the start is expected to end on LoginActivity.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: with the stub servers running, launches the launcher activity of the manifest as Android
 * would, follows the screen it hands on to, prints the texts that screen shows and writes a screenshot
 * to target/screenshots/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void startShowsLoginWithoutSession() throws Exception {
        Activity shown = start();
        assertEquals(LoginActivity.class, shown.getClass());
    }

    /** Starts the launcher and returns the activity on screen once the start has settled. */
    static Activity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry and names its component,
        // which activityClass needs.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(activityClass(launch), launch);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // Only one hand-off is followed, and only when the first activity is finishing and started
        // another one; in every other case the first activity stays the result.
        if (activity.isFinishing() && next != null) {
            activity = launch(activityClass(next), next);
        }
        // The condition is true at once, so this call only gives whatever work waitFor does before
        // checking.
        waitFor("the screen to settle", () -> true);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        writeScreenshot(activity, "target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Throws NullPointerException for an intent with no explicit component, such as one
        // resolved only by action.
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void printTexts(View view) {
        // This return comes before the recursion, so the children of an invisible view are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView falls back to its hint, so empty input fields still show their
            // prompt.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writeScreenshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw; the class's native graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(path);
        // The path is relative, so the directory is created under the working directory the tests
        // run in.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 is ignored; the assertion fails only if
            // encoding fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
