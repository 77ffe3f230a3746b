/*
 * Builds the pregnancy share screen on top of ShareActivity. It first runs the base setup, then
 * reads the record lists from the launching Intent and inflates the pregnancy foreground layout
 * into the stub. It draws the "infos" list in a K-line chart as wide as the square content area.
 * The summary text shows a count derived from the "max" list.
 */
package com.selvebex.blewatch.share;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.views.KLineView;
import com.selvebex.blewatch.views.ShapingListFragment;

import java.util.ArrayList;

public class PregnancyShareActivity extends ShareActivity {
	private TextView mSummaryText;
	private KLineView mKlineView;
	private ViewStub mForegroundViewStub;
	private String mTimeByDay;
	private String mDuedate;
	private int mType;
	private int mSportType;
	private int mTotleCount;
	private ArrayList<DataInfo> mDataInfos;
	private ArrayList<DataInfo> mDataInfosMax;

	@Override
	protected void initViews() {
		// Must run first: the base method assigns mShareLogoEmpty, which the next line uses, and
		// sizes the content area.
		super.initViews();
		mShareLogoEmpty.setImageResource(R.drawable.bg_share_pregnancy_fm);
	
		Intent intent = getIntent();	
		mType = intent.getIntExtra("type", ShapingListFragment.TYPE_TODAY);
		mSportType = intent.getIntExtra("sporttype", ShapingListFragment.SPORTTYPE_PREGNANCY);
		mTimeByDay = intent.getStringExtra("timebyday");
		mDuedate = intent.getStringExtra("duedate");
		mTotleCount = intent.getIntExtra("totlecount", 0);
		mDataInfos = intent.getParcelableArrayListExtra("infos");
		mDataInfosMax = intent.getParcelableArrayListExtra("max");
		
		mForegroundViewStub =(ViewStub) findViewById(R.id.share_foreground);
		mForegroundViewStub.setLayoutResource(R.layout.share_foreground_pregnancy);
		// Inflation must happen before the findViewById calls below so that views from
		// share_foreground_pregnancy can be found.
		mForegroundViewStub.inflate();
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		mKlineView = (KLineView) findViewById(R.id.share_klineview);
		// Screen width minus the content padding on both sides matches the square size
		// ShareActivity.initViews gives share_content.
		mKlineView.init(dm.widthPixels - getResources().getDimensionPixelSize(R.dimen.share_content_padding) * 2);
		
		int chartViewComponentColor = getResources().getColor(R.color.white);
		mKlineView.setTextColor(chartViewComponentColor);
		mKlineView.setLineColor(chartViewComponentColor);
		// A NumberFormatException from setData is only logged, so the screen still opens with
		// whatever the chart already holds.
		try {
			mKlineView.setData(mDataInfos);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		ImageView recordIcon = (ImageView) findViewById(R.id.share_recordicon);
		recordIcon.setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_IN);
		
		int pregnantEveryDayCount = 0;
		if(mDataInfosMax != null){
			for (int i = 0; i < mDataInfosMax.size(); i++) {
				pregnantEveryDayCount += mDataInfosMax.get(i).getIvalue();
			}
			// The ivalue total is averaged, rounded to an int, then multiplied by 12. Example:
			// values 3, 4, 4 give 11/3 = 3.67, which rounds to 4, and 4 × 12 = 48. An empty list
			// gives NaN, and Math.round(NaN) is 0. A missing list leaves the count at 0.
			pregnantEveryDayCount = Math.round((float)pregnantEveryDayCount/mDataInfosMax.size()) * 12;
		} 
		
		mSummaryText = (TextView) findViewById(R.id.share_summary);
		mSummaryText.setText(getResources().getString(R.string.share_pregnancy_summary, pregnantEveryDayCount));
	}
}
