/*
 * Attaches itself as an ItemTouchHelper callback that allows only left swipes and no dragging.
 * While a row is being swiped, onChildDraw asks the subclass for that row's buttons once per
 * adapter position and caches them. It scales the row's translation so that the row slides exactly
 * as far as the buttons' total width, then draws the buttons in the space it leaves, and each
 * button records its rectangle and position. onSwiped marks the row as open and keeps its buttons.
 * The list's touch listener sends taps inside the open row's band to those buttons and closes the
 * row when a touch lands elsewhere.
 */
package com.quavano.driver_id.Model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swipe a row of the RecyclerView to the left to reveal its side buttons, drawn in the space the row
 * leaves. The row stays open until another row is swiped or the list is touched elsewhere; a tap on
 * a button calls its listener with the row's adapter position. Subclasses give each row's buttons.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    /** Called with the adapter position of the row whose button was tapped. */
    public interface MyButtonClickListener {
        void onClick(int pos);
    }

    /** A button beside a swiped row: its text (size in sp), optional image, background colour and listener. */
    public static class SideButton {
        private final Context context;
        private final String text;
        private final int textSize;
        private final int imageResId;
        private final int color;
        private final MyButtonClickListener listener;
        /**
         * pos and clickRegion stay unset until the first onDraw, so a button that has not been
         * drawn yet never reports a hit.
         */
        private int pos;
        private RectF clickRegion;

        public SideButton(Context context, String text, int textSize, int imageResId, int color, MyButtonClickListener listener) {
            this.context = context;
            this.text = text;
            this.textSize = textSize;
            this.imageResId = imageResId;
            this.color = color;
            this.listener = listener;
        }

        /** Calls the listener if the point is on this button. */
        public boolean onClick(float x, float y) {
            // The region is in RecyclerView coordinates, because the buttons are drawn on the
            // RecyclerView's canvas.
            if (clickRegion != null && clickRegion.contains(x, y)) {
                listener.onClick(pos);
                return true;
            }
            return false;
        }

        void onDraw(Canvas canvas, RectF rect, int pos) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            canvas.drawRect(rect, paint);
            if (imageResId == 0) {
                paint.setColor(Color.WHITE);
                // Converts sp to pixels and halves the result; for example, textSize 14 at a
                // scaledDensity of 3 gives 21 px.
                paint.setTextSize(textSize * context.getResources().getDisplayMetrics().scaledDensity / 2f);
                paint.setTextAlign(Paint.Align.CENTER);
                Rect bounds = new Rect();
                paint.getTextBounds(text, 0, text.length(), bounds);
                // The baseline is moved down by half the text's height so the text sits centred
                // vertically.
                canvas.drawText(text, rect.centerX(), rect.centerY() + bounds.height() / 2f, paint);
            } else {
                Drawable image = ContextCompat.getDrawable(context, imageResId);
                // The image is a square half as wide as the button's shorter side; a 200×120
                // button gives half = 30, so a 60 px image.
                int half = (int) Math.min(rect.width(), rect.height()) / 4;
                image.setBounds((int) rect.centerX() - half, (int) rect.centerY() - half, (int) rect.centerX() + half, (int) rect.centerY() + half);
                image.draw(canvas);
            }
            // The last rectangle drawn becomes the tap area, so taps follow the button as the row
            // moves.
            clickRegion = rect;
            this.pos = pos;
        }
    }

    private final RecyclerView recyclerView;
    private final int buttonWidth;
    /**
     * Button lists keyed by adapter position, built while drawing; cleared when a swipe completes,
     * so each row rebuilds its buttons on its next swipe.
     */
    private final Map<Integer, List<SideButton>> buttonsBuffer = new HashMap<>();
    private List<SideButton> buttons = new ArrayList<>();
    /**
     * -1 means no row is open.
     */
    private int swipedPos = -1;

    @SuppressLint("ClickableViewAccessibility")
    public SwipeHelper(Context context, RecyclerView recyclerView, int buttonWidth) {
        // A drag direction of 0 disables moving rows; LEFT is the only swipe direction.
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        this.buttonWidth = buttonWidth;
        // Replaces any touch listener already set on the list; taps on buttons are detected only
        // through this listener.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                return onListTouched(e);
            }
        });
        // The callback's methods run only once it is attached to the list.
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    /** Adds the buttons of the row to the buffer. */
    public abstract void initSideButton(RecyclerView.ViewHolder viewHolder, List<SideButton> buffer);

    private boolean onListTouched(MotionEvent e) {
        if (swipedPos < 0) {
            return false;
        }
        // The open row may have scrolled out of view; its position is then forgotten and the touch
        // passes through.
        RecyclerView.ViewHolder swiped = recyclerView.findViewHolderForAdapterPosition(swipedPos);
        if (swiped == null) {
            swipedPos = -1;
            return false;
        }
        Rect rowRect = new Rect();
        swiped.itemView.getGlobalVisibleRect(rowRect);
        int[] listOnScreen = new int[2];
        recyclerView.getLocationOnScreen(listOnScreen);
        // Adds the list's on-screen position to the touch so it can be compared with the row's
        // global visible rectangle.
        float x = e.getX() + listOnScreen[0];
        float y = e.getY() + listOnScreen[1];
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_MOVE) {
            // Only the vertical band is tested, so any touch on the open row's height is consumed,
            // whether or not it hits a button.
            if (rowRect.top < y && rowRect.bottom > y) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    for (SideButton button : buttons) {
                        // The buttons are given list-local coordinates, matching the frame their
                        // click regions were recorded in.
                        if (button.onClick(e.getX(), e.getY())) {
                            break;
                        }
                    }
                }
                return true;
            }
            // A touch outside the open row closes it and is not consumed, so the list still
            // handles that touch.
            closeSwiped();
        }
        return false;
    }

    /**
     * swipedPos is cleared before notifying, so touches that arrive during the redraw are not
     * routed to the old row.
     */
    private void closeSwiped() {
        int pos = swipedPos;
        swipedPos = -1;
        // Drops the row's cached buttons so that its next swipe builds them again.
        buttonsBuffer.remove(pos);
        if (pos >= 0 && recyclerView.getAdapter() != null) {
            // Rebinding the item makes the row draw in its resting place again, closed.
            recyclerView.getAdapter().notifyItemChanged(pos);
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Dragging is disabled, so no move ever happens.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        // Swiping a different row closes the one already open first.
        if (swipedPos != pos && swipedPos >= 0) {
            closeSwiped();
        }
        swipedPos = pos;
        // Takes the buttons cached while this row was drawn, or an empty list if none were.
        // Clearing the cache afterwards leaves this list in place.
        buttons = buttonsBuffer.containsKey(pos) ? buttonsBuffer.get(pos) : new ArrayList<>();
        buttonsBuffer.clear();
    }

    /** Half the row's width opens it. */
    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        // The row opens once it has been swiped past half its width.
        return 0.5f;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // A tenth of the default minimum fling speed, so even slow flings count as a swipe.
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        // Raises the highest fling speed ItemTouchHelper takes into account to five times the
        // default.
        return 5.0f * defaultValue;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;
        // The view holder has no adapter position, for example while its item is being removed.
        // Nothing is drawn for it, and the open position becomes negative.
        if (pos < 0) {
            swipedPos = pos;
            return;
        }
        // Buttons are built and drawn only during a leftward swipe; every other state is drawn
        // with the translation unchanged.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<SideButton> rowButtons = buttonsBuffer.get(pos);
            if (rowButtons == null) {
                rowButtons = new ArrayList<>();
                initSideButton(viewHolder, rowButtons);
                buttonsBuffer.put(pos, rowButtons);
            }
            // dX runs from 0 to minus the row's width, so the row travels at most buttons ×
            // buttonWidth. For a 1080 px row with 2 buttons of 200, dX of -1080 gives -400 and dX
            // of -540 gives -200.
            translationX = dX * rowButtons.size() * buttonWidth / itemView.getWidth();
            drawButtons(c, itemView, rowButtons, pos, translationX);
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private void drawButtons(Canvas c, View itemView, List<SideButton> rowButtons, int pos, float dX) {
        float right = itemView.getRight();
        // Each button gets an equal share of the revealed width; -400 over 2 buttons gives 200
        // each, laid out from the right edge towards the left.
        float width = -dX / rowButtons.size();
        for (SideButton button : rowButtons) {
            float left = right - width;
            button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);
            right = left;
        }
    }
}
