/*
 * Launches MainActivity under Robolectric against the test server and follows every activity it
 * starts, until one remains open after setup. It prints that screen's shown texts and saves a PNG
 * of it. An optional system property first prepares an install that has already signed in.
 */
package com.quavano.driver_id;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import com.quavano.driver_id.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on this machine (README): with the fleet server stand-in up, launches MainActivity
 * under Robolectric, follows it to the screen it reaches, prints that screen's visible texts and saves
 * it as target/screenshots/start.png. -Dstart.signedIn=true starts from an install whose user signed in
 * and linked a vehicle before. Not a test: run with mvn test -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a JVM system property, passed with -D on the command line.
        if (Boolean.getBoolean("start.signedIn")) {
            TestData.signedInWithLinkedVan(this);
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        Intent next;
        while (true) {
            Activity current = activity;
            // Waits until the current screen either finishes or starts another activity, pumping
            // the main looper so server answers arrive.
            waitFor("the next screen", () -> current.isFinishing() || shadowOf(current).peekNextStartedActivity() != null);
            next = shadowOf(current).getNextStartedActivity();
            // Stops at the current screen when nothing else was started, or when the intent names
            // no component.
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            // A screen that finishes itself during setup just hands on, so the loop follows its
            // next intent; the first screen that stays open is the result.
            if (!activity.isFinishing()) break;
        }
        View decor = activity.getWindow().getDecorView();
        ((ViewRootImpl) decor.getParent()).dispatchAppVisibility(true);
        // The condition is already true, so no rounds run and waitFor only idles the main looper
        // once to flush pending work.
        waitFor("the screen to settle", () -> true);

        List<String> texts = new ArrayList<>();
        visibleTexts(decor, texts);
        System.out.println("[start] screen reached: " + activity.getClass().getSimpleName());
        for (String text : texts) System.out.println("[start]   " + text);

        // The bitmap takes the decor view's laid-out size, set by the w411dp-h891dp qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress returns false if it cannot write the PNG, which fails the run.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("[start] screenshot: " + png.getAbsolutePath());
    }

    /**
     * Collects texts depth-first in view order. A hidden view is skipped along with its whole
     * subtree, and empty texts are left out.
     */
    static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
