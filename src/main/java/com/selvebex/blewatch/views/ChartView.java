/*
 * Draws a 24-slot bar chart of one day's values. setData sorts DataInfo entries into slots by the
 * hour in their time string and scales them to bar heights. onDraw then paints slanted hour
 * labels, an axis line with slot ticks, and one bar per hour with rounded top corners. init
 * derives every size from a total width, and onMeasure reports those totals as the view's size.
 * drawAxis creates the Paint that drawChart reuses, so the axis must be drawn before the bars.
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

import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.utils.CommonUtil;

import java.text.ParseException;
import java.util.ArrayList;

public class ChartView extends View {
    private float m_rectWidth, m_rectMargin;
    private float m_viewHeight;
    private float m_totleHeight;
    private float m_viewWidth;
    private float m_totleWidth;
    private float margin_text_height;
    private float margin_width;
    /**
     * Eight labels, each spanning three hour slots, cover all 24 slots across the drawing width.
     */
    private String[] time = {"02:00", "05:00", "08:00", "11:00", "14:00",
            "17:00", "20:00", "23:00"};

    private float m_dividerWidth;

    private int textSize;
    private float m_textWidth;
    private float m_textHeight;
    private float m_real_textHeight;
    private Paint paint;
    private int lineColor = 0xFF00C8B5;
    /**
     * Largest value in the list from the last setData call; -1 before any data has been set.
     */
    private int maxH = -1;
    private int textcolor = 0xFFCAC7C3;
    private int rectColor =  0xFF00C8B5;
    private Context context;
    public ChartView(Context context) {
        super(context);
        this.context = context;
        init(1080);
    }
    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(1080);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(1080);
    }
    /**
     * Picks text size, margins and bar-area height from a width bracket, then derives the slot
     * sizes. For example, 1080 gives margin 60, drawing width 1080-120=960, slot width 960/24=40
     * and bar width 40-2*5=30.
     */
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
        m_dividerWidth = m_viewWidth / 24;
        m_rectWidth = m_dividerWidth - m_rectMargin * 2;
        m_textWidth = m_viewWidth * 3;
        m_textHeight = CommonUtil.getFontHeight(textSize);
        m_real_textHeight = Math.abs((int) (Math.sin(45) * m_textHeight
                + Math.sin(45) * CommonUtil.GetTextWidth(time[0], textSize)));
        // The total height stacks the bar area, the label gap and the label band. The axis line at
        // m_totleHeight - margin_text_height - m_real_textHeight is the baseline that both
        // drawAxis and drawChart use.
        m_totleHeight = m_viewHeight + margin_text_height + m_real_textHeight;
        // Reallocating here clears existing data, so calling init after setData leaves every bar
        // empty until data is set again.
        data_total = new int[24];
        postInvalidate();
    }
    public void setLineColor(int color)
    {
        lineColor = color;
    }
    private int[] data_total;
    /**
     * Fills the 24 hour slots, then turns each raw value into a pixel height in place. A null list
     * leaves every slot at zero.
     */
    public void setData(ArrayList<DataInfo> gs)
            throws NumberFormatException, ParseException {
        data_total = new int[24];
        maxH = -1;
        if(gs!=null)
        {
            for (int i = 0; i < gs.size(); i++) {
                // maxH starts again with each call, so scaling is relative to the largest value of
                // this list.
                if (maxH < gs.get(i).getIvalue())
                    maxH = gs.get(i).getIvalue();
                // Reads characters 11-12 as the hour, so the string needs a two-digit hour at that
                // index, as in a "yyyy-MM-dd HH" layout. Non-digits throw NumberFormatException,
                // and an hour over 23 throws ArrayIndexOutOfBoundsException.
                int time = Integer.valueOf(gs.get(i).getLtime().substring(11,13));
                // When two entries share an hour, the later one overwrites the earlier one instead
                // of adding to it.
                data_total[time] = gs.get(i).getIvalue();
            }
            for (int i = 0; i < data_total.length; i++) {
                // Scales against the list maximum into the bar height less 10. At width 1080 with
                // maxH 340, a value of 340 becomes 170 and a value of 10 becomes 5. If every value
                // is 0, 0/0 gives NaN, which casts to 0.
                float value = ((float) data_total[i] / (float) maxH)
                        * (m_viewHeight - 10);
                // Keeps any nonzero bar at least 10 px tall, so the 5 from the example above is
                // drawn as 10.
                if (value < 10 && data_total[i] > 0)
                    value = 10;
                data_total[i] = (int) value;
            }
        }
        postInvalidate();
    }

    /** 设置坐标轴文字颜色 */
    public void setTextColor(int color)
    {
        textcolor = color;
    }
    public void drawAxis(Canvas canvas) {

        // Replaced on every draw; drawChart uses this instance, so drawChart must not run before
        // drawAxis.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(textcolor);
        paint.setTextSize(textSize);
        float x = margin_width;
        for (int i = 0; i < time.length; i++) {
            // Each label fills the band under three slots, running from the bottom-left corner of
            // its box at the text baseline to the top-right corner at the axis line.
            drawTextRect(x,
                    m_totleHeight - margin_text_height,
                    x + m_dividerWidth * 3,
                    m_totleHeight - margin_text_height - m_real_textHeight,
                    canvas, time[i]);
            x += m_dividerWidth * 3;
        }

        paint.setColor(lineColor);
        paint.setStrokeWidth(2);
        canvas.drawLine(margin_width, m_totleHeight - margin_text_height
                        - m_real_textHeight, m_totleWidth - margin_width,
                m_totleHeight - margin_text_height - m_real_textHeight, paint);
        x = margin_width;
        // 25 ticks mark both edges of all 24 slots, running down from the axis line by
        // margin_text_height.
        for (int i = 0; i < 25; i++) {
            canvas.drawLine(x, m_totleHeight - margin_text_height
                    - m_real_textHeight, x, m_totleHeight - m_real_textHeight, paint);
            x += m_dividerWidth;
        }
    }

    // Draws the label along a slanted parallelogram path.
    private void drawTextRect(float x1, float y1, float x2, float y2,
                              Canvas canvas, String text) {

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
        // The text starts 10 px along the path and is pushed off the path by the font height minus
        // 5.
        canvas.drawTextOnPath(text, path, 10,
                CommonUtil.getFontHeight(textSize) - 5, paint);
    }
    public void setRectColor(int color)
    {
        rectColor  = color;
    }
    public void drawChart(Canvas canvas) {
        paint.setColor(rectColor);
        for (int i = 0; i < data_total.length; i++) {

            Path path = new Path();
            // The first four radii round the top-left and top-right corners, so each bar rises
            // from the axis with a square bottom.
            float[] radiu = {10, 10, 10, 10, 0, 0, 0, 0};
            // Bar i starts at the left edge of slot i plus the bar margin. Its top lies
            // data_total[i] pixels above the axis line, so a zero value gives a flat, invisible
            // bar.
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

    public void drawCharts(Canvas canvas, Paint paint, int x, int y) {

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
        // The reported size is the m_totleWidth and m_totleHeight from init, so init fixes the
        // layout size as well as the drawing.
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
            result = m_totleHeight > specSize ? m_totleHeight : specSize;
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
