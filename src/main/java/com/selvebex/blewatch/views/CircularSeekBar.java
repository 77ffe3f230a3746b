/*
 * Draws a ring whose filled arc and pointer mark progress out of max, and turns touches on the
 * view into a new progress. Attributes read once in the constructor set the sizes, colors and
 * start value. onTouchEvent and the public setProgress both go through the private setProgress,
 * which clamps, redraws and tells the listener. onDraw derives the arc and the pointer position
 * from progress and max each time.
 */
package com.selvebex.blewatch.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selvebex.blewatch.R;

/**
 * A round seek bar: a pointer dragged around the wheel sets the progress, clockwise from the top,
 * from 0 to max. Its look comes from the CircleSeekBar attributes.
 */
public class CircularSeekBar extends View {

	public interface OnCircleSeekBarChangeListener {
		/**
		 * fromUser is true for drags and false for calls to the public setProgress.
		 */
		void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);
	}

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float wheelSize;
	private float pointerSize;
	private boolean showText;
	private float textSize;
	private int activeColor;
	private int unactiveColor;
	private int pointerColor;
	private int pointerHaloColor;
	private int textColor;
	private int max = 100;
	private int progress;
	private OnCircleSeekBarChangeListener listener;

	public CircularSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleSeekBar);
		wheelSize = a.getDimension(R.styleable.CircleSeekBar_wheel_size, 16);
		pointerSize = a.getDimension(R.styleable.CircleSeekBar_pointer_size, 24);
		max = a.getInteger(R.styleable.CircleSeekBar_maxsize, 100);
		showText = a.getBoolean(R.styleable.CircleSeekBar_show_text, true);
		textSize = a.getDimension(R.styleable.CircleSeekBar_text_size, 48);
		progress = a.getInteger(R.styleable.CircleSeekBar_init_position, 0);
		activeColor = a.getColor(R.styleable.CircleSeekBar_wheel_active_color,
				a.getColor(R.styleable.CircleSeekBar_color, Color.rgb(0xff, 0x8a, 0x00)));
		unactiveColor = a.getColor(R.styleable.CircleSeekBar_wheel_unactive_color, Color.LTGRAY);
		pointerColor = a.getColor(R.styleable.CircleSeekBar_pointer_color, Color.WHITE);
		pointerHaloColor = a.getColor(R.styleable.CircleSeekBar_pointer_halo_color, activeColor);
		textColor = a.getColor(R.styleable.CircleSeekBar_text_color, Color.DKGRAY);
		a.recycle();
	}

	private float radius() {
		// Insets the ring by the larger of stroke and pointer size so neither is clipped at the
		// edges: a 200x160 view with sizes 16 and 24 gives 80 - 24 = 56.
		return Math.min(getWidth(), getHeight()) / 2f - Math.max(wheelSize, pointerSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = radius();
		RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
		// A max of 0 or less draws no arc instead of dividing by it.
		float sweep = max > 0 ? 360f * progress / max : 0;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(wheelSize);
		paint.setColor(unactiveColor);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(activeColor);
		canvas.drawArc(oval, -90, sweep, false, paint);

		// The pointer sits at the arc's end: sweep 0 puts it at the top, and progress 25 of 100
		// gives 90 degrees and the right-hand side.
		double angle = Math.toRadians(sweep - 90);
		float px = cx + (float) (r * Math.cos(angle));
		float py = cy + (float) (r * Math.sin(angle));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(pointerHaloColor);
		canvas.drawCircle(px, py, pointerSize, paint);
		paint.setColor(pointerColor);
		canvas.drawCircle(px, py, pointerSize / 2, paint);

		if (showText) {
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			String text = String.valueOf(progress);
			canvas.drawText(text, cx - paint.measureText(text) / 2, cy + textSize / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Stops a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// Clockwise angle from the top, 0 to 360 degrees.
			double degrees = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f,
					getHeight() / 2f - event.getY()));
			if (degrees < 0) {
				degrees += 360;
			}
			// A touch left of center at center height is 270 degrees, which with max 100 gives 75;
			// a touch just short of the top rounds to max.
			setProgress((int) Math.round(degrees / 360 * max), true);
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	private void setProgress(int progress, boolean fromUser) {
		// Out-of-range values are clamped to 0..max, and the listener hears every call, even when
		// the value has not changed.
		this.progress = Math.max(0, Math.min(progress, max));
		invalidate();
		if (listener != null) {
			listener.onProgressChanged(this, this.progress, fromUser);
		}
	}

	public void setOnSeekBarChangeListener(OnCircleSeekBarChangeListener listener) {
		this.listener = listener;
	}
}
