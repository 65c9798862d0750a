/*
 * Draws a 24-hour circular dial with two draggable handles for a start and a finish time, a
 * coloured arc between them and the duration in the centre, and reports each change as a pair of
 * Dates. Angles are kept as degrees clockwise from the top, 15 per hour, and are shifted by -90
 * for Canvas, whose zero points right. The first onDraw measures the ring and places the handles,
 * either from angles already given to setStartTime or setFinishTime or at 0:00 and 6:00, then
 * draws everything. onTouchEvent picks a handle on ACTION_DOWN, snaps each move to a 15-minute
 * step, updates that handle's position, angle and time fields, redraws and calls the delegate. The
 * delegate field must be set before the first draw, because both onDraw and drags call it without
 * a null check.
 */
package com.quavano.driver_id.CustomViews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.quavano.driver_id.R;

import java.util.Calendar;
import java.util.Date;

public class TimeSelector extends View
{
    private double sectionSize = 15;        // 15 degrees is one hour
    private double innerSectionSize = sectionSize / 4;        // when moving handles, one increment is 15mins
    /**
     * Pixel centre of the start handle; -1 until onDraw has measured the view and placed it.
     */
    private double startHandleX = -1;
    private double startHandleY = -1;
    /**
     * Start time shown by the handle; a drag stores minutes in 15-minute steps, but setStartTime
     * stores the exact minute.
     */
    private int startHourValue;
    private int startMinuteValue;
    private boolean dragStart; // true if the user clicked on the start handle
    private int finishHourValue;
    private int finishMinuteValue;
    private double finishHandleX = -1;
    private double finishHandleY = -1;
    private boolean dragEnd; // true if the user clicked on the finish handle
    /**
     * Ring radius in pixels; -1 means not yet measured, and reloadCanvas resets it and the centre
     * to -1 to force a new layout.
     */
    private int radius = -1;
    private int centerX = -1;
    private int centerY = -1;
    // The defaults, for a view made in code; the attribute constructor reads the layout's values.
    private int selectedColor = getContext().getColor(R.color.buttonGreen);
    private int gradientColor = selectedColor;
    private int trackColor = getContext().getColor(R.color.trackColour);
    /**
     * Handle angles in whole degrees clockwise from the top (0 is hour 0, 90 is hour 6); -1 means
     * unset, so onDraw falls back to the default handles.
     */
    private int startHandleAngle = -1;
    private int finishHandleAngle = -1;
    /**
     * Pixel insets: labels sit 150 and ticks 100 inside the ring radius, and the ring stroke is
     * 160 wide, so each handle disc has radius 80.
     */
    private int getTextRadius() {return 150;}
    private int getTickRadius() {return 100;}
    private int getTrackSize() {return 160;}

    // Attributes exposed to XML
    private int minRound = 15;
    private int trackSize = getTrackSize();

    /**
     * setUpColours builds these from the colour fields, so a colour change only shows after a
     * constructor or reloadCanvas runs it.
     */
    private Paint shadowPaint;
    private Paint end;
    private Paint handle;
    private Paint line;
    private Paint mark;
    private Paint blackFont;
    private Paint greyFont;
    private Paint whiteFont;

    public TimeSelector(Context context)
    {
        super(context);
        init(context);
    }

    public TimeSelector(Context con, AttributeSet attrs)
    {
        super(con, attrs);

        // Reads colours and sizes from the CustomInput attributes, with the same defaults as the
        // field initialisers; init runs afterwards so the paints use the values just read.
        TypedArray arr = con.obtainStyledAttributes(attrs, R.styleable.CustomInput);
        selectedColor = arr.getColor(R.styleable.CustomInput_ci_selectedColor, con.getColor(R.color.buttonGreen));
        trackColor = arr.getColor(R.styleable.CustomInput_ci_trackColor, con.getColor(R.color.trackColour));
        gradientColor = arr.getColor(R.styleable.CustomInput_ci_gradientColor, selectedColor);
        trackSize = arr.getInt(R.styleable.CustomInput_ci_trackSize, getTrackSize());
        minRound = arr.getInt(R.styleable.CustomInput_ci_minRound, 15);
        arr.recycle();
        init(con);
    }

    /**
     * Reads no attributes, so the field defaults apply.
     */
    public TimeSelector(Context con, AttributeSet attrs, int defStyleAttr)
    {
        super(con, attrs, defStyleAttr);
        init(con);
    }

    private void init(Context con)
    {
        setUpColours(con);
    }

    private void setUpColours(Context con)
    {
        // A stroked circle at the ring radius draws a band centred on that radius.
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(getTrackSize());
        shadowPaint.setColor(trackColor);
        shadowPaint.setAntiAlias(true);

        end = new Paint();
        end.setStyle(Paint.Style.FILL);
        end.setStrokeWidth(getTrackSize());
        end.setColor(selectedColor);
        end.setAntiAlias(true);

        handle = new Paint();
        handle.setStyle(Paint.Style.FILL);
        handle.setColor(Color.WHITE);
        handle.setAntiAlias(true);

        // Its shader is replaced on each draw with a sweep gradient aligned to the start handle.
        line = new Paint();
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(getTrackSize());
        line.setColor(selectedColor);
        line.setAntiAlias(true);

        mark = new Paint();
        mark.setStyle(Paint.Style.FILL);
        mark.setColor(con.getColor(R.color.ticksGrey));
        mark.setAntiAlias(true);

        blackFont = new Paint();
        blackFont.setColor(con.getColor(R.color.handleTextColour));
        blackFont.setTextSize(30);
        blackFont.setAntiAlias(true);
        blackFont.setTextAlign(Paint.Align.CENTER);
        blackFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        greyFont = new Paint();
        greyFont.setColor(con.getColor(R.color.backgroundLighter));
        greyFont.setTextSize(35);
        greyFont.setAntiAlias(true);
        greyFont.setTextAlign(Paint.Align.CENTER);

        whiteFont = new Paint();
        whiteFont.setColor(Color.WHITE);
        whiteFont.setTextSize(50);
        whiteFont.setAntiAlias(true);
        whiteFont.setTextAlign(Paint.Align.CENTER);
        whiteFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is fixed on the first draw. It is half of 350dp when both sides exceed that,
        // otherwise half the shorter side, less half the stroke so the band stays inside. E.g. at
        // 480 dpi, 350dp is 1050px, giving 525 - 80 = 445.
        if(radius == -1)
        {
            // Set maximum size
            float maxDiameter = convertDpToPixel(350, getContext());
            if(canvas.getWidth() > maxDiameter && canvas.getHeight() > maxDiameter)
            {
                radius = (int)((maxDiameter / 2) - (getTrackSize() / 2));
            }
            else
            {
                // Determine if width or height is limiting
                if (canvas.getWidth() < canvas.getHeight()) {
                    radius = (int) ((canvas.getWidth() / 2) - (getTrackSize() / 2));
                } else {
                    radius = (int) ((canvas.getHeight() / 2) - (getTrackSize() / 2));
                }
            }

        }

        // Handles are placed only on the first draw after construction or reloadCanvas; later
        // draws reuse the stored positions, which drags and the setters update.
        if(centerX == -1)
        {
            centerX = canvas.getWidth() / 2;
            centerY = canvas.getHeight() / 2;

            // Subtracting 90 turns a stored angle into Canvas radians, so angle 0 (hour 0) lands
            // straight above the centre.
            if(startHandleAngle != -1)
            {
                // Have start time - move start handle
                startHandleX = getXForPointAtAngle(centerX, (float) Math.toRadians(startHandleAngle - 90), radius);
                startHandleY = getYForPointAtAngle(centerY, (float) Math.toRadians(startHandleAngle - 90), radius);
            }
            else
            {
                startHandleX = canvas.getWidth() / 2;
                startHandleY = (canvas.getHeight() / 2) - radius;
                startHourValue = 0;
                startMinuteValue = 0;
            }

            if(finishHandleAngle != -1)
            {
                finishHandleX = getXForPointAtAngle(centerX, (float) Math.toRadians(finishHandleAngle - 90), radius);
                finishHandleY = getYForPointAtAngle(centerY, (float) Math.toRadians(finishHandleAngle - 90), radius);
            }
            else
            {
                // Finish defaults to the right-hand point, hour 6.
                finishHandleX = (canvas.getWidth() / 2) + radius;
                finishHandleY = canvas.getHeight() / 2;
                finishHourValue = 6;
                finishMinuteValue = 0;
            }
            delegate.onRegionChange(getStartTime(), getFinishTime());
        }

        // Only the start angle is tested; when it is unset, both angles take values matching the
        // default handles, with 359 used for the top.
        if(startHandleAngle == -1)
        {
            startHandleAngle = 359;
            finishHandleAngle = 90;
        }

        // The centre is recomputed on every draw, while the handle coordinates keep their stored
        // values.
        centerX = canvas.getWidth() / 2;
        centerY = canvas.getHeight() / 2;
        // Center text properly in circle
        float blackFontOffset = ((blackFont.descent() - blackFont.ascent()) / 2) - blackFont.descent();

        // Draw shadow
        canvas.drawCircle(centerX, centerY, radius, shadowPaint);

        // Draw start and end handles
        canvas.drawCircle((int)startHandleX, (int)startHandleY, getTrackSize()/2, end);
        // The coloured discs go under the arc; the smaller white discs and labels go on after it,
        // with the start handle last so it stays on top where the two overlap.
        canvas.drawCircle((int)finishHandleX, (int)finishHandleY, getTrackSize()/2, end);

        // Draw gradient
        float[] sweepStops = new float[4];
        // Stops are fractions of a full turn, so the gradient colour peaks halfway along the arc
        // and is back to the selected colour at the finish. E.g. start 30 and finish 120 give
        // stops 0, 0.125, 0.25, 1.
        sweepStops[0] = 0;
        sweepStops[1] = (float)getMiddlePoint(startHandleAngle, finishHandleAngle)/360;
        sweepStops[2] = (float)getDifference(startHandleAngle, finishHandleAngle)/360;
        sweepStops[3] = 1;

        int[] sweepColours = new int[4];
        sweepColours[0] = selectedColor;
        sweepColours[1] = gradientColor;
        sweepColours[2] = selectedColor;
        sweepColours[3] = selectedColor;

        SweepGradient sg = new SweepGradient(centerX, centerY, sweepColours, sweepStops);
        Matrix matrix = new Matrix();
        // A SweepGradient starts at Canvas angle 0, pointing right; rotating by start + 270, which
        // equals start - 90 modulo 360, moves that origin onto the start handle.
        matrix.postRotate(startHandleAngle + 270, centerX, centerY);
        sg.setLocalMatrix(matrix);
        line.setShader(sg);

        // Clockwise span from start to finish; drawArc takes start - 90 as its Canvas start angle.
        float sweepAngle = (float)getSweepAngle(startHandleAngle, finishHandleAngle);
        canvas.drawArc(centerX-radius, centerY-radius, centerX+radius,
                centerY+radius, startHandleAngle-90, sweepAngle, false, line);

        canvas.drawCircle((int)finishHandleX, (int)finishHandleY, (getTrackSize()/2)-10, handle);
        canvas.drawText(getContext().getString(R.string.txt_arm), (int)finishHandleX, (int)finishHandleY + blackFontOffset, blackFont);
        canvas.drawCircle((int)startHandleX, (int)startHandleY, (getTrackSize()/2)-10, handle);
        canvas.drawText(getContext().getString(R.string.txt_disarm), (int)startHandleX, (int)startHandleY + blackFontOffset, blackFont);

        Log.d("ANGLE", Double.toString((double) 360 / (24 * 2)));
        // 48 minor ticks, one every 7.5 degrees (30 minutes). Each is a small rectangle rotated
        // about its own centre by its angle, so it lies along the tangent.
        for(int i = 1; i <= 24*2; i++)
        {
            canvas.save();
            int x = (int) getXForPointAtAngle(centerX, (float) Math.toRadians((360.0 / (24 * 2) * i)), radius - getTickRadius());
            int y = (int) getYForPointAtAngle(centerY, (float) Math.toRadians((360.0 / (24 * 2) * i)), radius - getTickRadius());
            canvas.rotate((360f / (24 * 2) * i), x, y);

            Rect testRect = new Rect((x - 4), (y - 3), (x + 4), (y + 1));
            canvas.drawRect(testRect, mark);
            canvas.restore();
        }

        // Hour labels start at 6 on the right side so that 0 sits at the top
        int num = 6;
        // i is also incremented inside the body, so this runs 12 times for i = 0, 2, ..., 22,
        // giving a major tick and a label every 30 degrees, two hours apart.
        for(int i = 0; i < 24; i++)
        {
            canvas.save();
            int x = (int) getXForPointAtAngle(centerX, (float) Math.toRadians((sectionSize * i)), radius-getTickRadius());
            int y = (int) getYForPointAtAngle(centerY, (float) Math.toRadians((sectionSize * i)), radius-getTickRadius());
            canvas.rotate((float)sectionSize*i, x, y);
            Rect testRect = new Rect((x - 8), (y - 3), (x + 8), (y + 3));
            canvas.drawRect(testRect, mark);
            canvas.restore();

            int x2 = (int) getXForPointAtAngle(centerX, (float) Math.toRadians((sectionSize * i)), radius-getTextRadius());
            int y2 = (int) getYForPointAtAngle(centerY, (float) Math.toRadians((sectionSize * i)), radius-getTextRadius());
            // Center text properly in circle
            float textBounds = ((greyFont.descent() - greyFont.ascent()) / 2) - greyFont.descent();
            canvas.drawText(Integer.toString(num), x2, y2 + textBounds, greyFont);
            i++;
            // Labels run 6, 8, ..., 22 and then wrap to 0. Canvas angle 0 (right) therefore shows
            // 6, 90 (bottom) shows 12 and 270 (top) shows 0.
            num += 2;
            if(num >= 24)
            {
                num = 0;
            }
        }

        // Center text properly in circle
        float textBounds = ((whiteFont.descent() - whiteFont.ascent()) / 2) - whiteFont.descent();
        canvas.drawText(getDurationString(), centerX, centerY + textBounds, whiteFont);
    }

    /**
     * Truncates compass degrees to an hour at 15 per hour; e.g. 101.25 gives 6.
     */
    private int getHourFromDegree(double angle)
    {
        return (int)(angle / sectionSize);
    }

    /**
     * Takes the remainder within the 15-degree hour, in whole 3.75-degree steps; e.g. 101.25
     * leaves 11.25, which is 3 steps or 45 minutes.
     */
    private int getMinFromDegree(double angle)
    {
        double modAngle = angle % sectionSize;
        int min = (int)(modAngle/innerSectionSize);
        return min * 15;
    }

    /**
     * Inverse of the two methods above. min / 15 is integer division, so 50 minutes maps like 45,
     * and the sum truncates: 6:45 gives 90 + 11 = 101, not 101.25.
     */
    private double getDegreeFromTime(int hour, int min)
    {
        int degHour = (int)(hour * sectionSize);
        int degMin = (int)((min / 15) * innerSectionSize);
        return degHour + degMin;
    }

    private int roundMinutesToNearest(int min, int round)
    {
        int remainder = min % round;
        if(remainder > (round/2))
        {
            return min + (round - remainder);
        }
        else if(remainder < (round/2))
        {
            return min - round;
        }
        return min;
    }

    /**
     * Vibrates for 5 ms only when the new time (first pair) differs from the stored one (second
     * pair). A drag therefore pulses once per 15-minute step, not once per move event. Vibrator
     * calls need the VIBRATE permission.
     */
    private void vibration(int actHr, int actMin, int selectHour, int selectMin)
    {
        if (actHr != selectHour || actMin != selectMin) {
            // Vibrate for 5 milliseconds
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(5, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(5);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN :
                // The hit area reaches 25px beyond the handle disc, 105px from its centre. The
                // start handle is checked first, so it wins where both overlap.
                if (inCircle(x, y, startHandleX, startHandleY, (getTrackSize()/2) + 25))
                {
                    dragStart = true;
                    dragEnd = false;
                    // Don't let parent views intercept touch event on drag
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }

                if (inCircle(x, y, finishHandleX, finishHandleY, (getTrackSize()/2) + 25))
                {
                    dragStart = false;
                    dragEnd = true;
                    // Don't let parent views intercept touch event on drag
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                // Declining ACTION_DOWN means no further events of this gesture reach the view.
                return false;

            case MotionEvent.ACTION_MOVE :
                break;

            case MotionEvent.ACTION_UP :
                // Allow parent views to intercept touch event once we have dropped
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Converts compass degrees to a Canvas angle, then rounds to the nearest 3.75-degree
            // step. E.g. a touch at compass 100 gives 10: 2 whole steps with remainder 2.5 >
            // 1.875, so 3 steps, or 11.25.
            double angle = getAngleFromPoint(x,y, centerX, centerY) - 90;
            int numSections = (int)(angle / (innerSectionSize));
            if(((angle % innerSectionSize) > (innerSectionSize/2)))
            {
                numSections++;
            }
            angle = numSections * innerSectionSize;

            if(dragStart)
            {
                // Adding 90 back gives compass degrees; 101.25 yields 6:45, and the stored handle
                // angle truncates to 101.
                int selectHour = getHourFromDegree(angle + 90);
                int selectMin = getMinFromDegree(angle + 90);

                // Must run before the fields below are overwritten, since it compares the new time
                // with the stored one.
                vibration(selectHour, selectMin, startHourValue, startMinuteValue);
                startHandleX = getXForPointAtAngle(centerX, (float) Math.toRadians(angle), radius);
                startHandleY = getYForPointAtAngle(centerY, (float) Math.toRadians(angle), radius);
                startHandleAngle = (int)angle + 90;
                startHourValue = selectHour;
                startMinuteValue = selectMin;
                invalidate();
                // getFinishTime moves the finish to the next day when it falls before the start.
                delegate.onRegionChange(getStartTime(), getFinishTime());
            }
            else if(dragEnd)
            {
                // Same steps as for the start handle, applied to the finish fields.
                int selectHour = getHourFromDegree(angle + 90);
                int selectMin = getMinFromDegree(angle + 90);

                vibration(selectHour, selectMin, finishHourValue, finishMinuteValue);
                finishHandleX = getXForPointAtAngle(centerX, (float) Math.toRadians(angle), radius);
                finishHandleY = getYForPointAtAngle(centerY, (float) Math.toRadians(angle), radius);
                finishHandleAngle = (int)angle + 90;
                finishHourValue = selectHour;
                finishMinuteValue = selectMin;
                invalidate();
                delegate.onRegionChange(getStartTime(), getFinishTime());
            }
        }

        return true;
    }

    /**
     * Half the clockwise span from start to finish, wrapping past 360; e.g. 300 to 60 gives |300 -
     * 420| / 2 = 60.
     */
    private double getMiddlePoint(double startHandle, double finishHandle)
    {
        double difference = 0;
        if(finishHandle < startHandle)
        {
            difference = Math.abs(startHandle - (finishHandle + 360));
        }
        else
        {
            difference = Math.abs(startHandle - finishHandle);
        }
        return difference / 2;
    }

    /**
     * Clockwise span from angle1 to angle2, 0 when they are equal; e.g. 300 to 60 gives 120.
     */
    private double getDifference(double angle1, double angle2)
    {
        if(angle2 < angle1)
        {
            return Math.abs(angle1 - (angle2 + 360));
        }
        return Math.abs(angle1 - angle2);
    }

    /**
     * Compares squared distances, so no square root is needed; a point exactly on the edge counts
     * as outside.
     */
    private boolean inCircle(double x, double y, double circle_x, double circle_y, double radius) {
        double distance = Math.pow((x - circle_x), 2) + Math.pow((y - circle_y), 2);
        return distance < Math.pow(radius, 2);
    }

    /**
     * In Canvas space, angle 0 points right and positive angles turn clockwise, because y grows
     * downward.
     */
    private double getXForPointAtAngle(float centerPointX, float angle, float distance) {
        return centerPointX + distance * Math.cos(angle);
    }

    private double getYForPointAtAngle(float centerPointY, float angle, float distance) {
        return centerPointY + distance * Math.sin(angle);
    }

    /**
     * Returns a compass bearing: 0 straight up, increasing clockwise. Points to the right get
     * atan2(dx, up) in 0 to 180; points to the left get 360 minus the mirrored bearing, so 180 to
     * 360.
     */
    public double getAngleFromPoint(float firstPointX, float firstPointY, float centerPointX, float centerPointY){
        double angle = 0.0;

        if(firstPointX > centerPointX){
            angle = (Math.atan2((firstPointX - centerPointX), (centerPointY - firstPointY)) * 180 / Math.PI);
        }else if(firstPointX < centerPointX){
            angle = (360 - Math.atan2((centerPointX - firstPointX), (centerPointY - firstPointY)) * 180 / Math.PI);
        }

        return angle;
    }

    /**
     * Equal angles give 360, a full ring, whereas getDifference gives 0 for them.
     */
    private double getSweepAngle(float start, float end)
    {
        if(end > start)
        {
            return end - start;
        }

        return 360 - start + end;
    }

    /**
     * Scales by densityDpi / 160, the baseline density for dp; e.g. 350dp at 480 dpi is 1050px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * The finish is never before the start, so the duration is under 24 hours. Seconds split into
     * whole hours and minutes, plural only above 1: 22:00 to 1:30 is 12600 s, giving "3hrs
     * 30mins", and equal times give "0hr 0min".
     */
    public String getDurationString()
    {
        Date startTime = getStartTime();
        Date finishTime = getFinishTime();
        long duration = (finishTime.getTime() - startTime.getTime()) / 1000;
        double hours = Math.floor(duration / 60 / 60);
        double minutes = Math.floor((duration - (hours * 60 * 60)) / 60);
        return String.format("%.0f", hours) + "hr" + ((hours > 1) ? "s " : " ") + String.format("%.0f", minutes)  + "min" + ((minutes > 1) ? "s" : "");
    }

    /**
     * Resets the layout fields and both angles to -1 and rebuilds the paints. The next draw then
     * re-measures the view and returns the handles to 0:00 and 6:00, overwriting the stored times.
     */
    public void reloadCanvas()
    {
        startHandleX = -1;
        startHandleY = -1;
        finishHandleX = -1 ;
        finishHandleY = -1;
        radius = -1 ;
        centerX = -1;
        centerY = -1;
        startHandleAngle = -1 ;
        finishHandleAngle = -1;

        setUpColours(getContext());

        invalidate();
    }

    /**
     * Called with the start and finish after the first layout and after each drag step; the
     * setters do not call it.
     */
    public interface TimeSelectorDelegate
    {
        public void onRegionChange(Date start, Date finish);
    }

    public TimeSelectorDelegate delegate;

    /**
     * Today's date in the default time zone, with the stored hour and minute and zeroed seconds.
     */
    public Date getStartTime()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, startHourValue);
        cal.set(Calendar.MINUTE, startMinuteValue);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public Date getFinishTime()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, finishHourValue);
        cal.set(Calendar.MINUTE, finishMinuteValue);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A finish earlier than the start moves to the next day, so the region can cross midnight;
        // an equal time stays on the same day.
        if(cal.getTime().before(getStartTime()))
        {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return cal.getTime();
    }

    /**
     * Stores the exact time but places the handle at the quarter hour at or below it. Before the
     * first layout only the angle is kept, and onDraw positions the handle from it.
     */
    public void setStartTime(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        startHourValue = cal.get(Calendar.HOUR_OF_DAY);
        startMinuteValue = cal.get(Calendar.MINUTE);
        startHandleAngle = (int) getDegreeFromTime(startHourValue, startMinuteValue);

        if (centerX != -1) 
        {
            startHandleX = getXForPointAtAngle(centerX, (float) Math.toRadians(startHandleAngle - 90), radius);
            startHandleY = getYForPointAtAngle(centerY, (float) Math.toRadians(startHandleAngle - 90), radius);
        }
        invalidate();
    }

    /**
     * Mirrors setStartTime for the finish handle.
     */
    public void setFinishTime(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        finishHourValue = cal.get(Calendar.HOUR_OF_DAY);
        finishMinuteValue = cal.get(Calendar.MINUTE);
        finishHandleAngle  = (int) getDegreeFromTime(finishHourValue, finishMinuteValue);

        if (centerX != -1) 
        {
            finishHandleX = getXForPointAtAngle(centerX, (float) Math.toRadians(finishHandleAngle - 90), radius);
            finishHandleY = getYForPointAtAngle(centerY, (float) Math.toRadians(finishHandleAngle - 90), radius);
        }
        invalidate();
    }
}
