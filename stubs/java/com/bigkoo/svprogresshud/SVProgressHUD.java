// Stand-in for the SVProgressHUD library (com.bigkoo:svprogresshud), which no registry here serves.
// Own code, written from the app's calls: a status box over the current activity.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A box centred over the activity that shows a status text. Success and error texts go away by
 * themselves after DISMISS_DELAY_MS; a plain status stays until dismissed.
 */
public class SVProgressHUD {

    public static final long DISMISS_DELAY_MS = 1500;
    public static final int COLOR_STATUS = Color.parseColor("#DD333333");
    public static final int COLOR_SUCCESS = Color.parseColor("#DD1B7F3B");
    public static final int COLOR_ERROR = Color.parseColor("#DDB3261E");

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView box;

    public SVProgressHUD(Context context) {
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        activity = c instanceof Activity ? (Activity) c : null;
    }

    /**
     * Only the text is shown, in a plain box with no spinning progress indicator, whereas the
     * SVProgressHUD library shows a spinner beside the status.
     */
    public void showWithStatus(String status) {
        show(status, COLOR_STATUS, false);
    }

    /**
     * No success icon is drawn, unlike the library, which shows one beside the text; only the
     * green background marks success here.
     */
    public void showSuccessWithStatus(String status) {
        show(status, COLOR_SUCCESS, true);
    }

    /**
     * No error icon is drawn, unlike the library, which shows one beside the text; only the red
     * background marks an error here.
     */
    public void showErrorWithStatus(String status) {
        show(status, COLOR_ERROR, true);
    }

    /** Fades the box out. */
    public void dismiss() {
        final TextView shown = box;
        if (shown == null) {
            return;
        }
        shown.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                remove(shown);
            }
        });
    }

    protected void remove(TextView shown) {
        if (shown != null && shown.getParent() != null) {
            ((ViewGroup) shown.getParent()).removeView(shown);
        }
        if (box == shown) {
            box = null;
        }
    }

    protected TextView getBox() {
        return box;
    }

    private void show(String status, int color, boolean autoDismiss) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        remove(box);
        TextView view = new TextView(activity);
        view.setText(status);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(pad);
        view.setBackground(background);
        view.setElevation(pad);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(pad * 2, pad * 2, pad * 2, pad * 2);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, params);
        box = view;
        if (autoDismiss) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, DISMISS_DELAY_MS);
        }
    }
}
