// Stand-in for the segmented_control library's listener (not served by any registry here).
package segmented_control.widget.custom.android.com.segmentedcontrol.listeners;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;

/** Told when a segment is selected, deselected or tapped again while selected. */
public interface OnSegmentSelectedListener {
    void onSegmentSelected(SegmentViewHolder segmentViewHolder, boolean isSelected, boolean isReselected);
}
