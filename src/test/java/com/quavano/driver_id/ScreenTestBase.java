package com.quavano.driver_id;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the main screen (FragmentNavigationActivity) as a user would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public abstract class ScreenTestBase extends AppTestBase {

    /** One display frame: waits that need a layout pass move the clock on by this much each round. */
    protected static final Duration FRAME = Duration.ofMillis(17);

    protected FragmentNavigationActivity activity;
    private ActivityController<FragmentNavigationActivity> screen;

    protected FragmentNavigationActivity open() {
        screen = Robolectric.buildActivity(FragmentNavigationActivity.class).setup();
        activity = screen.get();
        // Robolectric leaves the window hidden, so nothing would draw: show it as a phone would.
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        waitFor("first screen", () -> activity.currentFragment != null && activity.currentFragment.isResumed());
        return activity;
    }

    /** The user leaves the app at once, before a server answer on its way is handled. */
    protected void leave() {
        screen.pause().stop().destroy();
    }

    /** Waits a moment of real time, for server answers that leave nothing to wait for. */
    protected static void aMoment() {
        long end = System.currentTimeMillis() + 500;
        waitFor("a moment", () -> System.currentTimeMillis() > end);
    }

    protected void onScreen(Class<? extends Fragment> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(activity.currentFragment) && activity.currentFragment.isResumed()
                && draw(activity.getWindow().getDecorView()));
    }

    protected void click(int id) {
        View view = activity.currentFragment.getView().findViewById(id);
        if (view == null) view = activity.findViewById(id);
        view.performClick();
        waitFor("click handled", () -> true);
    }

    protected void type(int id, String text) {
        ((EditText) activity.currentFragment.getView().findViewById(id)).setText(text);
    }

    protected CharSequence error(int id) {
        return ((EditText) activity.currentFragment.getView().findViewById(id)).getError();
    }

    /** The text of the view in the current screen, else in the toolbar. */
    protected String text(int id) {
        View view = activity.currentFragment.getView().findViewById(id);
        return ((TextView) (view != null ? view : activity.findViewById(id))).getText().toString();
    }

    protected void answerDialog(int button) {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitFor("dialog answered", () -> true);
    }

    protected void confirm() {
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits until the screen shows the text (a HUD, a label). */
    protected void waitForText(String expected) {
        waitFor("text \"" + expected + "\"", () -> visibleTexts().contains(expected));
    }

    protected List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        AppStart.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Lays out and draws the view as the screen would (Robolectric runs no such passes of its own here); true once drawn. */
    protected static boolean draw(View view) {
        View root = view.getRootView();
        if (root.isLayoutRequested()) {
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) return false;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    protected static void assertShown(View view) {
        assertTrue(view + " shown", view.isShown());
    }

    protected static List<View> children(ViewGroup group) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
        return views;
    }
}
