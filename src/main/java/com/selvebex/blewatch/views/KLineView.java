/*
 * Draws a 24-hour chart of hourly readings: a row of slanted time labels under a dotted baseline,
 * and above it a line of dots for each hour that has a value. init sets every size from one screen
 * width. setData turns a list of readings into per-hour pixel heights. onDraw paints the axis
 * first and then the line. drawAxis creates the Paint that drawKLine reuses, so the two must run
 * in that order, and onMeasure reports the size from init whatever the parent offers.
 */
package com.selvebex.blewatch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.utils.CommonUtil;

import java.util.ArrayList;

public class KLineView extends View {

	private Paint paint;

	private int textSize;
	private Context context;

	/**
	 * Eight labels three hours apart; drawAxis gives each one a span of three hour slots, so
	 * together they cover all 24.
	 */
	private String[] time = new String[] { "02:00", "05:00", "08:00", "11:00",
			"14:00", "17:00", "20:00", "23:00" };

	/**
	 * One entry per hour 0..23; after setData it holds pixel heights above the baseline, and 0
	 * means nothing is drawn for that hour.
	 */
	private int[] data_total;

	private float m_totleWidth;
	private float m_totleHeight;

	private float m_viewWidth;
	private float m_viewHeight;

	private float m_textWidth;
	private float m_textHeight;

	private float m_dividerWidth;

	private float m_rectWidth;
	private float m_real_textHeight;
	private float margin_width;
	private float margin_text_height;
	/**
	 * Largest raw value in the last list passed to setData, used as the scale for every hour.
	 */
	private int maxH = -1;

	private int textcolor = 0xffcac7c3;
	private int lineColor = 0xff00c8b5;

	private int last = 0;

	public KLineView(Context context) {
		super(context);
		this.context = context;
		// Every constructor sizes the view for a 1080-pixel-wide screen; calling init again with
		// another width picks a different size tier.
		init(1080);

	}

	public KLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(1080);
	}

	public KLineView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init(1080);

	}

	/**
	 * Picks text size, side margin, chart height and label gap from the width tier, then derives
	 * the rest; e.g. width 1080 gives margin 60, usable width 960 and 40 px per hour slot. It also
	 * replaces data_total with zeros, so readings must be set again afterwards.
	 */
	public void init(int width) {
		m_totleWidth = width;

		if (m_totleWidth >= 1080) {

			textSize = 32;
			margin_width = 60;
			m_viewHeight = 180;
			margin_text_height = 10;

		} else if (m_totleWidth < 1080 && m_totleWidth >= 720) {

			textSize = 28;
			margin_width = 40;
			m_viewHeight = 180;
			margin_text_height = 8;

		}

		else if (m_totleWidth < 720 && m_totleWidth >= 480) {

			textSize = 24;
			margin_width = 20;
			m_viewHeight = 140;
			margin_text_height = 6;

		}

		else {

			textSize = 20;
			margin_width = 10;
			m_viewHeight = 100;
			margin_text_height = 4;

		}

		// 1.可视区域的宽度设置
		m_viewWidth = m_totleWidth - margin_width * 2;

		// 2.每个分割的时间间隔的宽度设置
		m_dividerWidth = m_viewWidth / 24;

		// 3.时间块 矩形的宽度
		m_textWidth = m_viewWidth * 3;

		// 4.时间块 矩形的高度
		m_textHeight = CommonUtil.getFontHeight(textSize);
		// Vertical room for the slanted labels: the font height plus the width of the label
		// "02:00", each multiplied by Math.sin(45.0), then truncated to int and made non-negative.
		m_real_textHeight = Math.abs((int) (Math.sin(45.0) * m_textHeight
				+ Math.sin(45.0)
				* CommonUtil.GetTextWidth(time[0], textSize)));

		// Whole view height is the chart area, the gap below the labels and the label band.
		m_totleHeight = m_viewHeight + margin_text_height + m_real_textHeight;

		data_total = new int[24];

	}

	public void setData(ArrayList<DataInfo> list) {
		data_total = new int[24];
		maxH = -1;

		if (list != null) {

			for (int i = 0; i < list.size(); i++) {

				// Both start again with each call, so a list scales against its own largest value
				// and hours it lacks stay empty.
				if (maxH < list.get(i).getIvalue()) {
					maxH = list.get(i).getIvalue();
				}
				try {
					// Characters 11 and 12 of the time string are read as the hour slot; a
					// non-numeric slot is logged and skipped, but the number must lie in 0..23 to
					// index the array. A later reading for the same hour overwrites an earlier
					// one.
					int index = Integer.valueOf(list.get(i).getLtime()
							.substring(11, 13));
					data_total[index] = list.get(i).getIvalue();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

			}

			// 根据最大数进行行高度压缩
			for (int i = 0; i < data_total.length; i++) {

				// Leaves 10 px of headroom: with m_viewHeight 180 and maxH 500, a value of 250
				// becomes 0.5 * 170 = 85 px. If every value is 0, then 0/0 gives NaN, which the
				// int cast turns into 0.
				float temp = ((float) data_total[i] / (float) maxH)
						* (m_viewHeight - 10);
				data_total[i] = (int) temp;
			}

		}

		// postInvalidate lets this be called from a non-UI thread; the new heights show on the
		// next onDraw.
		postInvalidate();

	}

	/**
	 * 设置时间文字颜色
	 */
	public void setTextColor(int color) {
		textcolor = color;
	}

	/**
	 * 设置线条颜色
	 */
	public void setLineColor(int color) {
		lineColor = color;
	}

	public void drawAxis(Canvas canvas) {
		// A new Paint each frame; drawKLine draws with this same object, so it only works after
		// drawAxis has run.
		paint = new Paint();
		paint.setAntiAlias(true);

		paint.setColor(textcolor);
		paint.setStrokeWidth(2);
		paint.setTextSize(textSize);

		// 绘制时间文字-1 绘制时间文字矩形

		float startX = margin_width;
		for (int i = 0; i < time.length; i++) {

			// Each label's box runs from the bottom of the view up to the baseline across three
			// hour slots, so the text slants up to the right.
			drawTextRect(startX, m_totleHeight - margin_text_height, startX
					+ 3f * m_dividerWidth, m_totleHeight - margin_text_height
					- m_real_textHeight, canvas, time[i]);

			startX = startX + 3f * m_dividerWidth;
		}

		paint.setColor(lineColor);

		startX = margin_width;

		// 25 dots mark the edges of the 24 hour slots, from margin_width to margin_width plus 24
		// slot widths.
		for (int i = 0; i < 25; i++) {

			// 绘制点
			canvas.drawCircle(startX, m_totleHeight - margin_text_height
					- m_real_textHeight, 5, paint);
			startX = startX + m_dividerWidth;
		}

	}

	/**
	 * Builds a closed four-corner path whose first edge runs from (x1,y1) near the lower left to
	 * (x4,y4) at the upper right; drawTextOnPath lays the label along that edge, 10 px from its
	 * start and offset by the text height minus 5 px.
	 */
	private void drawTextRect(float startX, float startY, float endX,
			float endY, Canvas canvas, String t) {
		float x1 = startX;
		float y1 = (int) (startY - m_textHeight * Math.cos(45.0));
		float x2 = (int) (startX + m_textHeight * Math.sin(45.0));
		float y2 = startY;
		float x3 = endX;
		float y3 = (int) (endY + m_textHeight * Math.cos(45.0));
		float x4 = (int) (endX - m_textHeight * Math.sin(45.0));
		float y4 = endY;

		Path path = new Path();

		path.moveTo(x1, y1);
		path.lineTo(x4, y4);
		path.lineTo(x3, y3);
		path.lineTo(x2, y2);
		path.close();

		paint.setTextSize(textSize);

		canvas.drawTextOnPath(t, path, 10, m_textHeight - 5, paint);

	}

	public void drawKLine(Canvas canvas) {

		paint.setColor(lineColor);

		for (int i = 0; i < data_total.length; i++) {

			int temp = data_total[i];
			// Zero heights draw nothing, so hours without a reading leave gaps in the line.
			if (temp == 0) {

			} else {
				// Each point sits at the middle of its slot: with margin 60 and 40 px slots, hour
				// 5 is at x = 60 + 200 + 20 = 280.
				canvas.drawCircle(
						margin_width + i * m_dividerWidth + m_dividerWidth / 2,
						m_totleHeight - margin_text_height - m_real_textHeight
								- data_total[i], 8, paint);

				// 如果是第一个点 加点
				if (i == 0) {
					// A run of nonzero hours rises from the baseline at the slot's left edge, at
					// hour 0 or after an empty hour; otherwise it joins the previous point, half a
					// slot left of this slot's start.
					canvas.drawLine(margin_width + i * m_dividerWidth,
							m_totleHeight - margin_text_height
									- m_real_textHeight, margin_width + i
									* m_dividerWidth + m_dividerWidth / 2,
							m_totleHeight - margin_text_height
									- m_real_textHeight - data_total[i], paint);
				} else {
					if (data_total[i - 1] == 0) {

						canvas.drawLine(margin_width + i * m_dividerWidth
								+ m_dividerWidth / 2, m_totleHeight
								- margin_text_height - m_real_textHeight
								- data_total[i], margin_width + i
								* m_dividerWidth, m_totleHeight
								- margin_text_height - m_real_textHeight, paint);

					} else {

						canvas.drawLine(margin_width + i * m_dividerWidth
								+ m_dividerWidth / 2, m_totleHeight
								- margin_text_height - m_real_textHeight
								- data_total[i], margin_width + i
								* m_dividerWidth - m_dividerWidth / 2,
								m_totleHeight - margin_text_height
										- m_real_textHeight - data_total[i - 1],
								paint);
					}
				}

				// The run drops back to the baseline at the right edge when this is the last hour
				// or the next one is empty; a join to a nonzero next hour is drawn by that hour.
				if (i == data_total.length - 1) {

					canvas.drawLine(margin_width + i * m_dividerWidth
							+ m_dividerWidth / 2, m_totleHeight
							- margin_text_height - m_real_textHeight
							- data_total[i], margin_width + (i + 1)
							* m_dividerWidth, m_totleHeight
							- margin_text_height - m_real_textHeight, paint);
				} else {
					if (data_total[i + 1] == 0) {

						canvas.drawLine(margin_width + i * m_dividerWidth
								+ m_dividerWidth / 2, m_totleHeight
								- margin_text_height - m_real_textHeight
								- data_total[i], margin_width + (i + 1)
								* m_dividerWidth, m_totleHeight
								- margin_text_height - m_real_textHeight, paint);
					}
				}

			}

		}

	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		drawAxis(canvas);
		drawKLine(canvas);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Both helpers return the sizes from init, so by default the view is 1080 px wide and
		// m_totleHeight tall.
		int measuredHeight = (int) measureHeight(heightMeasureSpec);
		int measuredWidth = (int) measureWidth(widthMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	private float measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		float result = m_totleHeight;

		if (specMode == MeasureSpec.EXACTLY) {

			result = specSize;

		} else if (specMode == MeasureSpec.AT_MOST) {

			if (m_totleHeight > specSize) {

				result = specSize;

			} else {

				result = m_totleHeight;

			}

		}

		// 始终使用自身计算的高度
		return m_totleHeight;

	}

	private float measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		float result = m_totleWidth;

		if (specMode == MeasureSpec.AT_MOST) {

			result = specSize;

		} else if (specMode == MeasureSpec.EXACTLY) {

			result = specSize;

		}

		// 始终使用 init 时设置的宽度
		return m_totleWidth;

	}

}
