/*
 * Lets the user pull the content up past its bottom. An upward drag is taken over only when the
 * first child can scroll no further down. The view then scrolls itself by half the finger's
 * travel, capped at the footer height. A release at that height enters the refreshing state and
 * calls the listener, and touches are ignored until onFooterRefreshComplete resets everything.
 */
package com.selvebex.blewatch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvebex.blewatch.R;

/**
 * Wraps a scrolling view and adds the refresh_footer below it. Pulling the content up past its end
 * shows the footer; released past the footer's height, it calls onFooterRefresh until
 * onFooterRefreshComplete hides the footer again.
 */
public class GuidancePullToRefreshView extends LinearLayout {

	public interface OnFooterRefreshListener {
		void onFooterRefresh(GuidancePullToRefreshView view);
	}

	private View mFooterView;
	private ImageView mFooterImage;
	private ProgressBar mFooterProgress;
	private TextView mFooterText;
	private int mFooterHeight;
	/**
	 * Y of the last ACTION_DOWN, recorded in onInterceptTouchEvent; onTouchEvent measures the pull
	 * from it.
	 */
	private float mDownY;
	private boolean mRefreshing;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public GuidancePullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterImage = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		// The footer height is 60dp in pixels, for example 120 at density 2; it is both the pull
		// threshold and the scroll cap.
		mFooterHeight = (int) (60 * getResources().getDisplayMetrics().density);
		// Added after the inflated children, so the content stays child 0 for isContentAtEnd.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
		mFooterView.setVisibility(GONE);
	}

	private boolean isContentAtEnd() {
		// Needs the content plus the footer, and is true when child 0 cannot scroll further down.
		return getChildCount() > 1 && !getChildAt(0).canScrollVertically(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Intercepts only an upward move beyond touch slop at the content's end, so ordinary
			// scrolling still reaches the child.
			return !mRefreshing && mDownY - e.getY() > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& isContentAtEnd();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (mRefreshing) {
			return false;
		}
		float pulled = mDownY - e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claiming DOWN keeps the rest of the gesture when no child took it.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pulled > 0) {
				mFooterView.setVisibility(VISIBLE);
				// With a 120px footer, a 200px pull scrolls 100 and shows the pull label; 240px or
				// more scrolls 120 and shows the release label.
				mFooterText.setText(pulled / 2 >= mFooterHeight ? R.string.pull_to_refresh_footer_release_label
						: R.string.pull_to_refresh_footer_pull_label);
				scrollTo(0, (int) Math.min(pulled / 2, mFooterHeight));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL counts like UP, and the view stays scrolled to the footer while refreshing.
			if (pulled / 2 >= mFooterHeight) {
				mRefreshing = true;
				mFooterImage.setVisibility(GONE);
				mFooterProgress.setVisibility(VISIBLE);
				mFooterText.setText(R.string.pull_to_refresh_footer_refreshing_label);
				if (mOnFooterRefreshListener != null) {
					mOnFooterRefreshListener.onFooterRefresh(this);
				}
			} else {
				onFooterRefreshComplete();
			}
			return true;
		}
		return super.onTouchEvent(e);
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
		mFooterImage.setVisibility(VISIBLE);
		mFooterProgress.setVisibility(GONE);
		mFooterText.setText(R.string.pull_to_refresh_footer_pull_label);
		mFooterView.setVisibility(GONE);
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}
}
