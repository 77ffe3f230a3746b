/*
 * An EditText whose right-side drawable flips between a confirm and a cancel icon each time a
 * touch is released in the field, with isCancel tracking which one shows. It registers itself as
 * its own focus listener and passes focus changes on to whatever listener callers set.
 */
package com.selvebex.blewatch.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.selvebex.blewatch.R;

public class MyIconEditText extends EditText implements
		android.view.View.OnFocusChangeListener {

	private Drawable iconDrawable;
	private OnFocusChangeListener focusListener;
	/**
	 * Each field keeps its own confirm/cancel state.
	 */
	private boolean isCancel = false;

	public MyIconEditText(Context context) {
		super(context);
		init();
	}

	public MyIconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyIconEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Keeps a right drawable given in XML, otherwise starts with the confirm icon; bounds are
		// set because setCompoundDrawables draws nothing for a drawable without bounds.
		iconDrawable = getCompoundDrawables()[2];
		if (iconDrawable == null) {
			iconDrawable = getResources().getDrawable(R.drawable.confirm_btn);
		}
		iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(),
				iconDrawable.getIntrinsicHeight());
		// 默认显示右侧图标
		setClearIconVisible();
		// 设置焦点改变的监听
		super.setOnFocusChangeListener(this);
	}

	/**
	 * Stores the caller's listener instead of replacing this view's own registration from init.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		focusListener = l;
	}

	// 抬起时在确认/取消图标之间切换
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCompoundDrawables()[2] != null) {
			// Any release inside the field toggles the icon, not only one on the icon; the event
			// still reaches EditText for normal editing.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isCancel) {
					isCancel = false;

					iconDrawable = getResources().getDrawable(
							R.drawable.confirm_btn);
					iconDrawable.setBounds(0, 0,
							iconDrawable.getIntrinsicWidth(),
							iconDrawable.getIntrinsicHeight());
					setClearIconVisible();
				} else {
					isCancel = true;

					iconDrawable = getResources().getDrawable(
							R.drawable.cancel_btn);
					iconDrawable.setBounds(0, 0,
							iconDrawable.getIntrinsicWidth(),
							iconDrawable.getIntrinsicHeight());
					setClearIconVisible();
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (focusListener != null) {
			focusListener.onFocusChange(v, hasFocus);
		}
	}

	public void setClearIconVisible() {
		// Replaces only the right slot and keeps the left, top and bottom drawables.
		Drawable right = iconDrawable;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

}
