/*
 * Builds the share screen for shaping and pregnancy-sport records on top of ShareActivity. After
 * the base setup, it uses the sport type from the Intent to pick the empty-state logo and inflates
 * the shaping foreground. It draws the "infos" records in a ChartView sized to the square content
 * area. The summary is the total count divided by TimeLineActivity.calorieCoefficient.
 */
package com.selvebex.blewatch.share;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.ViewStub;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.activity.TimeLineActivity;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.views.ChartView;
import com.selvebex.blewatch.views.ShapingListFragment;

import java.text.ParseException;
import java.util.ArrayList;

public class ShapingShareActivity extends ShareActivity {
	
	private TextView mSummaryText;
	private ChartView mChartView;
	private ViewStub mForegroundViewStub;
	private String mTimeByDay;
	private int mType;
	private int mSportType;
	private int mTotleCount;
	private ArrayList<DataInfo> mDataInfos;

	@Override
	protected void initViews() {
		// Runs first because it assigns mShareLogoEmpty, which the switch below sets.
		super.initViews();
		
		Intent intent = getIntent();	
		mType = intent.getIntExtra("type", ShapingListFragment.TYPE_TODAY);
		// A missing extra defaults to SPORTTYPE_PREGNANCY, so the pregnancy-sport logo is shown.
		mSportType = intent.getIntExtra("sporttype", ShapingListFragment.SPORTTYPE_PREGNANCY);
		// The two sport types choose the empty-state logo. Any other value leaves mShareLogoEmpty as
		// the layout set it.
		switch (mSportType) {
		case ShapingListFragment.SPORTTYPE_SHAPING:
			mShareLogoEmpty.setImageResource(R.drawable.bg_share_shaping);
			break;
		case ShapingListFragment.SPORTTYPE_PREGNANCY:
			mShareLogoEmpty.setImageResource(R.drawable.bg_share_pregnancy_sport);
			break;

		default:
			break;
		}
		mTimeByDay = intent.getStringExtra("timebyday");
		mTotleCount = intent.getIntExtra("totlecount", 0);
		mDataInfos = intent.getParcelableArrayListExtra("infos");
		
		mForegroundViewStub =(ViewStub) findViewById(R.id.share_foreground);
		mForegroundViewStub.setLayoutResource(R.layout.share_foreground_shaping);
		// Inflated before the lookups below so that views from share_foreground_shaping can be
		// found.
		mForegroundViewStub.inflate();
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		mChartView = (ChartView) findViewById(R.id.share_chartview);
		// Same width as the square share_content computed in the base class: screen width minus
		// padding on both sides.
		mChartView.init(dm.widthPixels - getResources().getDimensionPixelSize(R.dimen.share_content_padding) * 2);
		
		int chartViewComponentColor = getResources().getColor(R.color.white);
		mChartView.setTextColor(chartViewComponentColor);
		mChartView.setLineColor(chartViewComponentColor);
		mChartView.setRectColor(chartViewComponentColor);
		// NumberFormatException and ParseException from setData are only logged, so a bad record
		// does not stop the screen from opening.
		try {
			mChartView.setData(mDataInfos);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		mSummaryText = (TextView) findViewById(R.id.share_summary);
		// The total defaults to 0 when the extra is absent. It is divided by the coefficient, and
		// CommonUtil.formatDouble formats the result before it fills the string's placeholder.
		mSummaryText.setText(getResources().getString(R.string.share_shaping_summary, CommonUtil.formatDouble(mTotleCount/TimeLineActivity.calorieCoefficient)));
	}
}
