/*
 * Draws a week planner as a grid of seven day columns and 24 hour rows, paints each schedule given
 * to setSchedules as a vertical bar in the columns of its days, and reports which schedule a tap
 * lands on. Grid geometry is computed on the first onDraw and kept in fields until reloadCanvas
 * clears it, and touch handling reads those same fields to turn a tap into a day, hour and minute.
 * Drawing also stores on each schedule whether it runs past midnight, and dateTapped relies on
 * that flag, so a schedule can only be matched by a tap after it has been drawn. A matching
 * schedule is passed to the delegate.
 */
package com.quavano.driver_id.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactive;
import com.quavano.driver_id.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class ScheduleView extends View{

    /**
     * Height in pixels of the band along the top that holds the day names; the grid starts this
     * far down.
     */
    private float yAxisHeight = 150f;
    /**
     * Width in pixels of the column on the left that holds the hour labels; the grid starts this
     * far right.
     */
    private float xAxisWidth = 100f;

    /**
     * Rows of the grid, each two hours tall, so 12 rows cover the 24 hours of a day.
     */
    private float numberOfSectionsHorizontal = 12f;
    private float numberOfSectionsVertical = 7f;
    /**
     * Slices of one row used to place minutes: 8 slices of a two-hour row are 15 minutes each.
     */
    private float numberOfInnerSections = 8f;

    /**
     * Column labels in drawing order; a schedule belongs to a column when its daysOfWeek contains
     * this exact text.
     */
    private String days[] = {"MON","TUE","WED","THU","FRI","SAT","SUN"};
    private Paint verticalLinePaint, horizontalLinePaint;
    private Paint backgroundPaint, titlesPaint;
    private Paint xAxisFont, yAxisFont, handleFont;
    private Paint trackPaint, capPaint, handlePaint;
    /**
     * Starts empty so drawing and tapping work before any schedules are set.
     */
    private List<GTScheduledDiDInactive> schedules = new ArrayList<>();

    // The defaults, for a view made in code; the attribute constructor reads the layout's colours.
    private int backgroundColor = getContext().getColor(R.color.trackColour);
    private int trackColor = getContext().getColor(R.color.blackGridLine), handleColor = getContext().getColor(R.color.white),
            titleColor = getContext().getColor(R.color.buttonGreen);

    /**
     * Geometry in pixels, left at -1 until the first onDraw fills it; width doubles as the flag
     * that says whether it has been computed.
     */
    float width = -1;
    float height = -1;
    float gridheight = -1;
    float gridWidth = -1;
    float sectionHeight = -1;
    float sectionWidth = -1;
    float innerSectionHeight = -1;
    float capWidth = -1f;
    /**
     * Height of the labelled boxes at each end of a bar, and the gap kept between a bar and its
     * column edges, half on each side.
     */
    float capHeight = 30f;
    float trackOffset = 10;

    /**
     * Receives the schedule under a tap; it must be set before a tap can land on a schedule,
     * because dateTapped calls it without a check.
     */
    public ScheduleSelectorDelegate delegate;
    /**
     * Result of the last tap: the day index, hour and minute hold values only while timeSelected
     * is true; a tap outside the grid resets them all to -1.
     */
    private boolean timeSelected = false;
    private int selectedHour = -1;
    private int selectedMin = -1;
    private int selectedDay = -1;

    /**
     * Uses the colour defaults from the field initialisers.
     */
    public ScheduleView(Context context)
    {
        super(context);
        init(context);
    }

    public ScheduleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomInput);

        // The layout's colours are read only in this constructor, and init must run after them
        // because it copies them into the paints.
        this.backgroundColor = array.getColor(R.styleable.CustomInput_ci_backgroundColor, context.getColor(R.color.trackColour));

        this.titleColor = array.getColor(R.styleable.CustomInput_ci_titleColor, context.getColor(R.color.buttonGreen));

        this.trackColor = array.getColor(R.styleable.CustomInput_ci_trackColor, context.getColor(R.color.blackGridLine));
        this.handleColor = array.getColor(R.styleable.CustomInput_ci_handleColor, context.getColor(R.color.white));
        array.recycle();

        init(context);
    }

    /**
     * Reads no layout attributes, so the field defaults for the colours apply.
     */
    public ScheduleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds the paints from the current colour fields; both grid line paints take the grey
     * resource whatever the attributes say.
     */
    private void init(Context context)
    {
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(this.backgroundColor);

        titlesPaint = new Paint();
        titlesPaint.setStyle(Paint.Style.FILL);
        titlesPaint.setColor(this.titleColor);
        titlesPaint.setAntiAlias(true);

        horizontalLinePaint = new Paint();
        horizontalLinePaint.setStyle(Paint.Style.FILL);
        horizontalLinePaint.setColor(context.getColor(R.color.greyGridLine));
        horizontalLinePaint.setAntiAlias(true);

        verticalLinePaint = new Paint();
        verticalLinePaint.setStyle(Paint.Style.FILL);
        verticalLinePaint.setColor(context.getColor(R.color.greyGridLine));
        verticalLinePaint.setAntiAlias(true);

        // Centre alignment makes the x passed to drawText the middle of each label.
        xAxisFont = new Paint();
        xAxisFont.setColor(Color.WHITE);
        xAxisFont.setTextSize(35f);
        xAxisFont.setAntiAlias(true);
        xAxisFont.setTextAlign(Paint.Align.CENTER);

        yAxisFont = new Paint();
        yAxisFont.setColor(Color.WHITE);
        yAxisFont.setTextSize(35f);
        yAxisFont.setAntiAlias(true);
        yAxisFont.setTextAlign(Paint.Align.CENTER);

        handleFont = new Paint();
        handleFont.setColor(Color.WHITE);
        handleFont.setTextSize(25f);
        handleFont.setAntiAlias(true);
        handleFont.setTextAlign(Paint.Align.CENTER);

        // The bar is a stroked line whose stroke width onDraw sets to the cap width, drawn at
        // alpha 50 so the grid lines show through it.
        trackPaint = new Paint();
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(this.trackColor);
        trackPaint.setAlpha(50);

        capPaint = new Paint();
        capPaint.setStyle(Paint.Style.FILL);
        capPaint.setAntiAlias(true);
        capPaint.setColor(this.trackColor);

        handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(this.handleColor);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Geometry comes once from the canvas size and is reused. Example: an 800 x 1000 canvas
        // gives height 980, gridheight 830, gridWidth 700, sectionHeight about 69.2 (two hours),
        // sectionWidth 100 and capWidth 90.
        if(width == -1)
        {
            width = canvas.getWidth();
            height= canvas.getHeight();
            // Leaves 20 px below the 24 line so its label, centred on that line, still fits.
            height -= 20;
            gridheight = height - yAxisHeight;
            gridWidth = width - xAxisWidth;
            sectionHeight = gridheight / numberOfSectionsHorizontal;
            innerSectionHeight = sectionHeight / numberOfInnerSections;
            sectionWidth = gridWidth / numberOfSectionsVertical;
            capWidth = sectionWidth - trackOffset;
            // Matching the stroke to the cap width makes the bar exactly as wide as its end boxes.
            this.trackPaint.setStrokeWidth(capWidth);
        }

        // The background fills only the grid area, below the header band and right of the label
        // column.
        canvas.drawRect(new Rect((int)xAxisWidth, (int)yAxisHeight, (int)width, (int)height), backgroundPaint);
        // The header is a round rectangle over the top half of the band; the plain rectangle drawn
        // next overlaps its lower edge, so only the top corners look rounded.
        canvas.drawRoundRect(new RectF(new Rect((int)xAxisWidth, 0, (int)width, (int)yAxisHeight/2)), 10, 10, titlesPaint);
        canvas.drawRect(new Rect((int)xAxisWidth, (int)xAxisWidth/2, (int)width, (int)yAxisHeight), titlesPaint);

        // Half the text height minus the descent is the baseline offset that centres a label
        // vertically on a given y.
        float topBorderFontY = ((xAxisFont.descent() - xAxisFont.ascent()) / 2) - xAxisFont.descent();
        verticalLinePaint.setAlpha(200);
        for(int i = 0 ; i < numberOfSectionsVertical ; ++i)
        {
            float theX = (i * sectionWidth) + xAxisWidth + (sectionWidth / 2);
            float theY = yAxisHeight / 2;

            canvas.drawText(days[i], theX, theY + topBorderFontY, xAxisFont);
            // The first column gets no line, since its left side is the grid edge; the lines run
            // from the top of the view through the header.
            if(i != 0)
            {
                canvas.drawLine((i * sectionWidth) + xAxisWidth, 0, (i * sectionWidth) + xAxisWidth, height, verticalLinePaint);
            }
        }

        float sideBorderFontY = ((yAxisFont.descent() - yAxisFont.ascent()) / 2) - yAxisFont.descent();
        // Each step is one hour, half a row, giving 25 lines for 0 to 24 inclusive; even hours get
        // a label and a stronger line, odd hours a fainter one.
        for(int i = 0 ; i <= numberOfSectionsHorizontal * 2 ; ++i)
        {
            float theY = ((i * (sectionHeight / 2)) + yAxisHeight);
            if(i % 2 == 0) //Int Hours
            {
                canvas.drawText(Integer.toString(i), xAxisWidth / 2, theY + sideBorderFontY, yAxisFont);
                horizontalLinePaint.setAlpha(200);
                canvas.drawLine(xAxisWidth, theY, width, theY, horizontalLinePaint);
            }
            else
            {
                horizontalLinePaint.setAlpha(125);
                canvas.drawLine(xAxisWidth, theY, width, theY, horizontalLinePaint);
            }
        }

        // Schedules are drawn after the grid so the bars sit on top of the lines.
        for(int i = 0 ; i < numberOfSectionsVertical ; ++i)
        {
            drawSchedules(canvas, i);
        }
    }

    /**
     * Draws the bars of schedules whose daysOfWeek contains this column's name; each bar is placed
     * only by the hour and minute of its start and end, and the date part is ignored.
     */
    private void drawSchedules(Canvas canvas, int day)
    {
        if(schedules == null || schedules.size() == 0)
        {
            return;
        }

        String theDay = days[day];
        List<GTScheduledDiDInactive> daysSchedules = schedules.stream().filter(s -> {
            if(s.daysOfWeek.contains(theDay)) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        for(GTScheduledDiDInactive schedule: daysSchedules)
        {
            // Centre x of the column, where the bar and its labels are drawn.
            float theX = ( day * sectionWidth) + xAxisWidth + (sectionWidth / 2);

            Date startTime = schedule.startDateTime;
            Date endTime = schedule.endDateTime;

            Calendar cal = Calendar.getInstance();
            cal.setTime(startTime);

            int startHour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            // Minutes become quarter-hour units: 30 minutes gives 2.0, which adds two
            // innerSectionHeight slices, half an hour.
            float startMinFraction = minute / 15f;

            cal.setTime(endTime);
            int endHour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            float endMinFraction = minute / 15f;

            // Y within the grid, before yAxisHeight is added. With sectionHeight 69.2, a 22:30
            // start gives 22 * 34.6 + 2 * 8.65 = 778.5.
            float theStartY = (startHour * (sectionHeight / 2)) + (startMinFraction * innerSectionHeight);
            float theEndY = (endHour * (sectionHeight / 2)) + (endMinFraction * innerSectionHeight);

            float textOffset = ((handleFont.descent() - handleFont.ascent()) / 2) - handleFont.descent();
            //IF BACK INTO THE NEXT DAY
            if(startHour > endHour)
            {
                //Draw Lines
                canvas.drawLine(theX, theStartY + yAxisHeight, theX, gridheight + yAxisHeight, this.trackPaint);

                //Draw Start Cap
                Rect rectStartCap = new Rect( (int)((day * sectionWidth) + xAxisWidth + (trackOffset / 2)), (int)(theStartY + yAxisHeight), (int)((day * sectionWidth) + xAxisWidth + capWidth + (trackOffset / 2) ), (int)(theStartY + yAxisHeight + capHeight));
                // A schedule counts as overnight only when its start hour is greater than its end
                // hour. Its bar runs from the start down to the grid bottom in this column and
                // resumes at the top of the next one; the start box hangs below the start y, the
                // end box sits above the end y.
                canvas.drawRect(rectStartCap, this.titlesPaint);

                //Draw Start Text
                canvas.drawText(getContext().getString(R.string.txt_disarm), theX, (theStartY + yAxisHeight + (capHeight / 2)) + textOffset, handleFont);

                //Prepare to Draw Next Days Line
                int nextDay = day + 1;
                // After SUN the continuation wraps to the MON column; the next column is drawn
                // whether or not that day is in daysOfWeek.
                if(nextDay >= numberOfSectionsVertical)
                {
                    theX = (0 * sectionWidth) + xAxisWidth + (sectionWidth / 2);
                    nextDay = 0;
                }
                else
                {
                    theX = theX + sectionWidth;
                }

                //Draw Line
                canvas.drawLine(theX, yAxisHeight, theX, theEndY + yAxisHeight, this.trackPaint);

                //Draw End Cap
                Rect rectEndCap = new Rect( (int)((nextDay * sectionWidth) + xAxisWidth + (trackOffset / 2)), (int)(theEndY + yAxisHeight - capHeight), (int)((nextDay * sectionWidth) + xAxisWidth + capWidth + (trackOffset / 2) ), (int)(theEndY + yAxisHeight));
                canvas.drawRect(rectEndCap, this.titlesPaint);

                //Draw End Text
                canvas.drawText(getContext().getString(R.string.txt_arm), theX, (theEndY + yAxisHeight - (capHeight / 2)) + textOffset, handleFont);

                // The flag is written on the schedule object itself, the one in the list given to
                // setSchedules, and dateTapped reads it to pick its hit test.
                schedule.isOverNight = true;
            }
            //ALIGNED WITHIN THE SAME DAY
            else
            {
                //Draw Lines
                canvas.drawLine(theX, theStartY + yAxisHeight, theX, theEndY + yAxisHeight, this.trackPaint);
                //Draw Start Cap
                Rect rectStartCap = new Rect( (int)((day * sectionWidth) + xAxisWidth + (trackOffset / 2)), (int)(theStartY + yAxisHeight), (int)((day * sectionWidth) + xAxisWidth + capWidth + (trackOffset / 2) ), (int)(theStartY + yAxisHeight + capHeight));
                // Both end boxes are in this column, so they overlap when the bar is shorter than
                // two cap heights, 60 px.
                canvas.drawRect(rectStartCap, this.titlesPaint);

                //Draw Start Text
                canvas.drawText(getContext().getString(R.string.txt_disarm), theX, (theStartY + yAxisHeight + (capHeight / 2)) + textOffset, handleFont );

                //Draw End Cap
                Rect rectEndCap = new Rect( (int)((day * sectionWidth) + xAxisWidth + (trackOffset / 2)), (int)(theEndY + yAxisHeight - capHeight), (int)((day * sectionWidth) + xAxisWidth + capWidth + (trackOffset / 2) ), (int)(theEndY + yAxisHeight));
                canvas.drawRect(rectEndCap, this.titlesPaint);

                //Draw End Text
                canvas.drawText(getContext().getString(R.string.txt_arm), theX, (theEndY + yAxisHeight - (capHeight / 2)) + textOffset,handleFont );
                schedule.isOverNight = false;
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int xPos = ((int)event.getX());
        int yPos = ((int)event.getY());
        // Returning true for every event before the lift keeps the gesture coming to this view;
        // only ACTION_UP is treated as a tap, at the lift position.
        if(event.getAction() != MotionEvent.ACTION_UP)
        {
            return true;
        }

        coordsToDateTime(xPos, yPos);

        if(timeSelected)
        {
            dateTapped();
        }

        return false;
    }

    private void dateTapped()
    {
        // Takes the first schedule in list order that covers the tapped day and time, so when
        // schedules overlap only that one is reported.
        GTScheduledDiDInactive tapped = schedules.stream().filter(s ->{
            if(s.isOverNight)
            {
                // Index of the previous day, wrapping MON back to SUN, for the part of an
                // overnight schedule that spills into the tapped day.
                int aDay  = selectedDay - 1;
                if(aDay == -1) aDay = 6;
                // On a start day, any later hour up to midnight counts, and in the start hour only
                // minutes after the start minute.
                if(s.daysOfWeek.contains(days[selectedDay]))
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(s.startDateTime);
                    int startHour = cal.get(Calendar.HOUR_OF_DAY);
                    int startMinute = cal.get(Calendar.MINUTE);

                    if(selectedHour > startHour && selectedHour < 24)
                    {
                        return true;
                    }

                    if(selectedHour == startHour && selectedMin > startMinute)
                    {
                        return true;
                    }
                }

                // On the day after a start day, the time counts from midnight up to, but not
                // including, the end minute. Example: a FRI schedule 22:00 to 06:00 tapped in the
                // SAT column at 03:15 gives aDay 4 (FRI) and 3 < 6, so it matches.
                if(s.daysOfWeek.contains(days[aDay]))
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(s.endDateTime);
                    int endHour = cal.get(Calendar.HOUR_OF_DAY);
                    int endMinute = cal.get(Calendar.MINUTE);

                    if(selectedHour >= 0 && selectedHour < endHour)
                    {
                        return true;
                    }

                    if(selectedHour == endHour && selectedMin < endMinute)
                    {
                        return true;
                    }
                }
            }
            else
            {
                if(s.daysOfWeek.contains(days[selectedDay]))
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(s.startDateTime);
                    int startHour = cal.get(Calendar.HOUR_OF_DAY);
                    int startMinute = cal.get(Calendar.MINUTE);

                    cal.setTime(s.endDateTime);
                    int endHour = cal.get(Calendar.HOUR_OF_DAY);
                    int endMinute = cal.get(Calendar.MINUTE);


                    // For a same-day schedule, both the start and end minutes count as inside. When
                    // it starts and ends in the same hour, a tap there must be in both minute ranges.
                    if(selectedHour > startHour && selectedHour < endHour)
                    {
                        return true;
                    }

                    if(selectedHour == endHour && selectedMin <= endMinute && (startHour < endHour || selectedMin >= startMinute))
                    {
                        return true;
                    }

                    if(selectedHour == startHour && selectedMin >= startMinute && (startHour < endHour || selectedMin <= endMinute))
                    {
                        return true;
                    }
                }
            }

            return false;
        }).findFirst().orElse(null);

        // Null means the tap hit no bar, and the delegate is not called.
        if(tapped != null)
        {
            delegate.onScheduleSelected(tapped);
        }
    }

    /**
     * True when (x, y) lies strictly inside the circle of the given radius around (x0, y0),
     * comparing squared distances so no square root is taken.
     */
    private boolean inCircle(double x, double y, double x0, double y0, double radius) {
        return (Math.pow(x - x0, 2) + Math.pow(y - y0, 2) < Math.pow(radius, 2));
    }

    private void coordsToDateTime(int x, int y)
    {
        // Taps in the hour-label column or in the header band select nothing.
        if(x < xAxisWidth || y < yAxisHeight)
        {
            timeSelected = false;
            selectedHour = -1;
            selectedMin = -1;
            selectedDay = -1;
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());


        // Moves the tap into grid coordinates, with 0, 0 at the top left of the Monday column at
        // hour 0.
        int xAdjusted = (int)(x - xAxisWidth);
        int yAdjusted = (int)(y - yAxisHeight);

        timeSelected = true;
        // The hour and the minute come from the same pixel height of one hour. With one hour
        // about 34.6 px, a tap 300 px into the grid gives hour 8 (300 / 34.6) and minute 40
        // (23.2 px / 0.576 px per minute).
        selectedHour = (int)(yAdjusted / (sectionHeight/2));
        selectedMin = (int)((yAdjusted % (sectionHeight/2)) / ((sectionHeight/2)/60));
        // Day index by whole column: with sectionWidth 100, a tap at x 350 is 250 px into the grid
        // and gives day 2 (WED).
        selectedDay = (int)(xAdjusted / sectionWidth);
    }

    /**
     * Replaces the list used by both drawing and tap matching and requests a redraw; drawSchedules
     * treats null or empty as nothing to draw.
     */
    public void setSchedules(List<GTScheduledDiDInactive> schedules)
    {
        this.schedules = schedules;
        invalidate();
    }

    /**
     * Makes the next onDraw recompute the geometry from the canvas size, for instance after the
     * view changes size.
     */
    public void reloadCanvas()
    {
        width = -1;
        invalidate();
    }

    /**
     * Callback through which the view hands out the schedule a tap landed on.
     */
    public interface ScheduleSelectorDelegate
    {
        void onScheduleSelected(GTScheduledDiDInactive schedule);
    }
}
