// Stand-in for the segmented_control library's segment holder (not served by any registry here).
package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

import android.widget.TextView;

/** One segment of a SegmentedControl: its view and its column. */
public class SegmentViewHolder {
    private final TextView view;
    private final int column;

    public SegmentViewHolder(TextView view, int column) {
        this.view = view;
        this.column = column;
    }

    public TextView getView() {
        return view;
    }

    public int getColumn() {
        return column;
    }
}
