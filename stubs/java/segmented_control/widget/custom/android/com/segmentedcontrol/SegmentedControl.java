// Stand-in for the segmented_control library's SegmentedControl (not served by any registry here).
// Own code, written from the app's calls and layout: a row of toggle segments.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectedListener;

/**
 * A row of segments, one per entry of android:entries. Up to setSupportedSelectionsCount segments
 * can be selected at once (past that, the oldest selection is dropped). Tapping a selected segment
 * deselects it, unless reselection is enabled: then it stays selected and is reported as reselected.
 */
public class SegmentedControl extends LinearLayout {

    public static final int COLOR_SELECTED = Color.parseColor("#1565C0");
    public static final int COLOR_UNSELECTED = Color.parseColor("#E3E8EF");

    private final List<SegmentViewHolder> segments = new ArrayList<>();
    private final List<SegmentViewHolder> selected = new ArrayList<>();
    private final List<OnSegmentSelectedListener> listeners = new ArrayList<>();
    private int supportedSelectionsCount = 1;
    private boolean reselectionEnabled = true;

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries});
        CharSequence[] entries = array.getTextArray(0);
        array.recycle();
        if (entries != null) {
            for (CharSequence entry : entries) {
                addSegment(entry);
            }
        }
    }

    private void addSegment(CharSequence text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(0, pad, 0, pad);
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(pad / 4, 0, pad / 4, 0);
        final SegmentViewHolder holder = new SegmentViewHolder(view, segments.size());
        segments.add(holder);
        draw(holder, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap(holder);
            }
        });
        addView(view, params);
    }

    private void onTap(SegmentViewHolder holder) {
        if (selected.contains(holder)) {
            if (reselectionEnabled) {
                notify(holder, true, true);
            } else {
                select(holder, false);
            }
        } else {
            select(holder, true);
        }
    }

    private void select(SegmentViewHolder holder, boolean isSelected) {
        if (isSelected) {
            if (selected.size() >= supportedSelectionsCount) {
                select(selected.get(0), false);
            }
            selected.add(holder);
        } else {
            selected.remove(holder);
        }
        draw(holder, isSelected);
        notify(holder, isSelected, false);
    }

    private void notify(SegmentViewHolder holder, boolean isSelected, boolean isReselected) {
        for (OnSegmentSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onSegmentSelected(holder, isSelected, isReselected);
        }
    }

    private void draw(SegmentViewHolder holder, boolean isSelected) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        background.setColor(isSelected ? COLOR_SELECTED : COLOR_UNSELECTED);
        holder.getView().setBackground(background);
        holder.getView().setTextColor(isSelected ? Color.WHITE : Color.parseColor("#1F2933"));
    }

    public void setSupportedSelectionsCount(int count) {
        supportedSelectionsCount = count;
    }

    public void setReselectionEnabled(boolean enabled) {
        reselectionEnabled = enabled;
    }

    /** Selects the segment at the index (as a tap would on an unselected one); other indexes are ignored. */
    public void setSelectedSegment(int index) {
        if (index >= 0 && index < segments.size() && !selected.contains(segments.get(index))) {
            select(segments.get(index), true);
        }
    }

    public void addOnSegmentSelectListener(OnSegmentSelectedListener listener) {
        listeners.add(listener);
    }
}
