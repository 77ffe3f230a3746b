/*
 * Draws a seven-slot bar chart: one white bar per value, with a white label centred under each
 * slot and a single axis line. setData scales an int array into bar heights, and setTimeValue
 * swaps the labels. Sizing follows the same width brackets as the hourly chart, but uses seven
 * slots and level text, so the label band is one font height. drawAxis creates the Paint that
 * drawChart reuses, so the axis must be drawn first.
 */
package com.selvebex.blewatch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selvebex.blewatch.utils.CommonUtil;

import java.text.ParseException;

public class ChartView7Days extends View {
    private float m_rectWidth, m_rectMargin;
    private float m_viewHeight;
    private float m_totleHeight;
    private float m_viewWidth;
    private float m_totleWidth;
    private float margin_text_height;
    private float margin_width;
    private String[] time = {"03.22", "03.23", "03.24", "03.25", "03.26",
            "03.27", "03.28"};

    private float m_dividerWidth;

    private int textSize;
    private float m_textWidth;
    private float m_textHeight;
    private float m_real_textHeight;
    private Paint paint;
    private int lineColor = 0xFF00C8B5;
    /**
     * Never reset, so setData scales against the largest value seen across all calls since init,
     * not only the current array.
     */
    private int maxH = -1;
    private int textcolor = 0xFFCAC7C3;
    private Context context;
    public ChartView7Days(Context context) {
        super(context);
        this.context = context;
        init(1080);
    }

    public ChartView7Days(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(1080);
    }

    public ChartView7Days(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(1080);
    }
    public void init(int totleWidth) {
        m_totleWidth = totleWidth;
        if (m_totleWidth >= 1080) {
            textSize = 32;
            margin_width = 60;
            m_rectMargin = 5;
            m_viewHeight = 180;
            margin_text_height = 10;
        } else if (m_totleWidth < 1080 && m_totleWidth >= 720) {
            textSize = 28;
            margin_width = 40;
            m_rectMargin = 4;
            m_viewHeight = 180;
            margin_text_height = 8;
        } else if (m_totleWidth < 720 && m_totleWidth >= 480) {
            textSize = 24;
            margin_width = 20;
            m_rectMargin = 3;
            m_viewHeight = 140;
            margin_text_height = 6;
        } else {
            textSize = 20;
            margin_width = 10;
            m_rectMargin = 2;
            m_viewHeight = 100;
            margin_text_height = 4;
        }
        m_viewWidth = m_totleWidth - margin_width * 2;
        // Seven equal slots; at width 1080 each is 960/7, about 137.1 px, and a bar is about 127.1
        // px wide.
        m_dividerWidth = m_viewWidth / 7;
        m_rectWidth = m_dividerWidth - m_rectMargin * 2;
        m_textWidth = m_viewWidth * 3;
        m_textHeight = CommonUtil.getFontHeight(textSize);
        // Labels are drawn level, so the band below the axis is just one font height.
        m_real_textHeight = m_textHeight;
        m_totleHeight = m_viewHeight + margin_text_height + m_real_textHeight;
        // Holds bar heights in pixels; reallocating clears data from earlier calls, and unlike the
        // hourly chart no redraw is posted here.
        data_total = new int[7];
    }
    public void setLineColor(int color)
    {
        lineColor = color;
    }
    private int[] data_total;
    /**
     * Writes into a seven-element array, so an input longer than 7 throws
     * ArrayIndexOutOfBoundsException. A shorter input leaves the remaining slots with their
     * previous heights.
     */
    public void setData(int[] gs)
            throws NumberFormatException, ParseException {
        for (int i = 0; i < gs.length; i++) {
            if (maxH < gs[i])
                maxH = gs[i];
        }

        for (int i = 0; i < gs.length; i++) {
            // Scales against the running maximum into the bar height less 10, with no minimum
            // height. At width 1080 with maxH 200, a value of 50 gives 50/200*170 = 42.5, which
            // truncates to 42.
            float value = ((float) gs[i] / (float) maxH)
                    * (m_viewHeight - 10);
            data_total[i] = (int) value;
        }

        postInvalidate();
    }

    /**
     * Keeps the caller's array; drawAxis draws every entry, one slot width apart, on the next
     * draw.
     */
    public void setTimeValue(String[] feb) {
        time = feb;
    }

    public void setTextColor(int color) {
        textcolor = color;
    }

    public void drawAxis(Canvas canvas) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        // Centres labels using the width of the sample string "02.22", which assumes every label
        // has about that width at this text size.
        float x = margin_width
                + (m_dividerWidth - CommonUtil.GetTextWidth("02.22",
                textSize)) / 2;
        paint.setTextSize(textSize);
        for (int i = 0; i < time.length; i++) {
            // Text sits on the baseline margin_text_height above the view bottom, inside the
            // one-font-height band below the axis.
            canvas.drawText(time[i], x, m_totleHeight - margin_text_height,
                    paint);
            x += m_dividerWidth;
        }

        paint.setColor(0xffffffff);
        paint.setStrokeWidth(2);
        canvas.drawLine(margin_width, m_totleHeight - margin_text_height
                        - m_real_textHeight, m_totleWidth - margin_width,
                m_totleHeight - margin_text_height - m_real_textHeight, paint);
        paint.setTextSize(textSize);
    }

    // Draws the label along a slanted parallelogram path.
    private void drawTextRect(int x1, int y1, int x2, int y2, Canvas canvas,
                              String text) {

        float bx = x1;
        float by = (int) (y1 - m_textHeight * Math.cos(45));
        float cx = (int) (x1 + (m_textHeight) * Math.sin(45));
        float cy = y1;
        float ax = x2;
        float ay = (int) (y2 + m_textHeight * Math.cos(45));
        float dx = (int) (x2 - (m_textHeight) * Math.sin(45));
        float dy = y2;
        Path path = new Path();
        path.moveTo(bx, by);
        path.lineTo(dx, dy);
        path.lineTo(ax, ay);
        path.lineTo(cx, cy);
        path.close();
        paint.setTextSize(textSize);
        canvas.drawTextOnPath(text, path, 10, CommonUtil.getFontHeight(textSize)
                - 5, paint);
    }

    /**
     * Bars grow upward from the axis line by data_total[i] pixels, each inset by m_rectMargin
     * within its slot.
     */
    public void drawChart(Canvas canvas) {
        paint.setColor(0xffffffff);
        for (int i = 0; i < data_total.length; i++) {

            Path path = new Path();
            // Only the two top corners are rounded, with radius 10.
            float[] radiu = {10, 10, 10, 10, 0, 0, 0, 0};
            path.addRoundRect(
                    new RectF(
                            margin_width + m_rectMargin + m_dividerWidth * i,
                            m_totleHeight - margin_text_height - m_real_textHeight
                                    - data_total[i],
                            margin_width + m_rectMargin + m_dividerWidth * i
                                    + m_rectWidth, m_totleHeight
                            - margin_text_height - m_real_textHeight), radiu,
                    Path.Direction.CW);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        drawAxis(canvas);
        drawChart(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reports the totals computed in init whatever the measure specs are, so the view size
        // follows the width passed to init.
        int height = (int) measureHeight(heightMeasureSpec);
        int width = (int) measureWidth(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float measureHeight(int measureSpec) {
        float result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = m_totleHeight > specSize ? specSize : m_totleHeight;
        }
        result = m_totleHeight;
        return result;
    }

    private float measureWidth(int measureSpec) {
        float result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        result = m_totleWidth;
        return result;
    }
}
