/*
 * Shows one day's calorie total from the launching intent. onCreate reads the theme, sport type,
 * date text, raw total, chart records and goal, then initViews binds the widgets and setData fills
 * them. setData works out the percent of the goal, recolors the labels for the chosen theme, feeds
 * the chart, and converts the total into time for three sports through setSportValue. initViews
 * must run before setData, because setData writes to the views it binds. When the system recreates
 * the screen from saved state, it restarts at the login screen instead. onResume and onPause
 * report the visit to Umeng analytics.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.share.ShapingShareActivity;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.views.ChartView;
import com.selvebex.blewatch.views.RoundProgressBar;
import com.selvebex.blewatch.views.ShapingListFragment;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Detail screen for one day's calorie total. The "type" extra picks one of four color themes,
 * ShapingListFragment's TYPE_ values. The "sporttype" extra, SPORTTYPE_SHAPING or
 * SPORTTYPE_PREGNANCY, picks the default goal and which sports
 * the total is converted into.
 */
public class ShapingDetailActivity extends Activity{
	/**
	 * Theme key, one of ShapingListFragment's TYPE_ values; setData only styles the four it names.
	 */
	private int type;
	/**
	 * Chooses the fallback goal in onCreate and the sport conversions in setData.
	 */
	private int sporttype;
	/**
	 * Date text, shown as received in the date label.
	 */
	private String timebyday;
	/**
	 * Raw total from the intent, 0 if absent; setData divides it by
	 * TimeLineActivity.calorieCoefficient for display and the percent, while setSportValue
	 * multiplies the raw value by each sport coefficient.
	 */
	private int totlecount;
	/**
	 * Goal the percent is measured against: the "golaValue" extra, else defaultValue.
	 */
	private int targetValue;
	/**
	 * Fallback goal chosen from sporttype before the goal extra is read.
	 */
	private int defaultValue;
	private TextView shapingdetail_date_tv;
	private TextView shapingdetail_shart_tv;
	private ImageView shapingdetail_kaluliicon_iv;
	private TextView shapingdetail_kaluliicon_tv;
	private TextView shapingdetail_kalulipercent_tv;
	private TextView shapingdetail_goalvalue_tv;
	private TextView shapingdetail_kaluli_tv;
	private TextView shapingdetail_kaluliunit_tv;
	private ChartView shapingdetail_chartview;
	private TextView shapingdetail_chartview_tv;
	private TextView shapingdetail_swim_tv;
	private RoundProgressBar shapingdetail_swim_rpb;
	private TextView shapingdetail_swimvalue_tv;
	private TextView shapingdetail_swimunit_tv;
	private TextView shapingdetail_walk_tv;
	private RoundProgressBar shapingdetail_walk_rpb;
	private TextView shapingdetail_walkvalue_tv;
	private TextView shapingdetail_walkunit_tv;
	private TextView shapingdetail_yoga_tv;
	private RoundProgressBar shapingdetail_yoga_rpb;
	private TextView shapingdetail_yogavalue_tv;
	private TextView shapingdetail_yogaunit_tv;
	private RoundProgressBar shapingdetail_kaluli_rpb;
	private ScrollView shapingdetail_scrollview;
	/**
	 * Chart records passed on to ChartView.setData; null when the "infos" extra is absent.
	 */
	private ArrayList<DataInfo> dataInfos;
	private LinearLayout xiaohao_ly;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the system is recreating this screen; rather than rebuild it
		// from saved state, it starts the login screen in a new, cleared task and closes itself,
		// so none of the fields are set on this path.
		if (savedInstanceState != null) {
			Intent intent = new Intent(this, LoginMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
		    startActivity(intent);
		    finish();
		} else {
			setContentView(R.layout.timeline_shaping_detail);
			Intent intent = getIntent();
	        // Missing extras fall back to theme TYPE_TODAY and sport type SPORTTYPE_PREGNANCY.
	        type = intent.getIntExtra("type", ShapingListFragment.TYPE_TODAY);
	        sporttype = intent.getIntExtra("sporttype", ShapingListFragment.SPORTTYPE_PREGNANCY);
	        timebyday = intent.getStringExtra("timebyday");
	        totlecount = intent.getIntExtra("totlecount", 0);
	        dataInfos = intent.getParcelableArrayListExtra("infos");
	        // Sets the goal used when the intent carries none: 300 for shaping and 260 for pregnancy.
	        // Any other sport type leaves it at 0.
	        switch (sporttype) {
	            case ShapingListFragment.SPORTTYPE_SHAPING:
	                defaultValue = 300;
	                break;
	            case ShapingListFragment.SPORTTYPE_PREGNANCY:
	                defaultValue = 260;
	                break;
	        }
	        // defaultValue must already be set here, since it is the fallback when the extra is
	        // missing.
	        targetValue = intent.getIntExtra("golaValue", defaultValue);
	        // initViews must come first, because setData uses every view it binds.
	        initViews();
	        setData();
		}
		
	}
	private void setData() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Percent of goal: calories (raw total over calorieCoefficient) divided by the goal, times
        // 100, rounded. Example: 150 calories against a goal of 300 gives 0.5 × 100 = 50.
        int percent = Math.round(totlecount / TimeLineActivity.calorieCoefficient/targetValue*100);
        // The chart is sized to the screen width in pixels before it receives data below.
        shapingdetail_chartview.init(dm.widthPixels);
        // Example: 1 calorie against a goal of 300 is 0.33%, which rounds to 0; a positive total
        // is raised to 1 so it never reads as nothing, while a zero total stays at 0.
        if (totlecount > 0) {
        		//万一round的时候变成错的了，进行修复
        		percent = percent == 0 ? 1 : percent;
        }
        // Only theme TYPE_TODAY shows the calorie ring and puts the percent in its own text view. The
        // other themes leave the ring's visibility and progress untouched and write the percent
        // into the goal text in place of the goal.
        switch (type) {
            case ShapingListFragment.TYPE_TODAY:
            	shapingdetail_kalulipercent_tv.setVisibility(View.VISIBLE);
                int primaryColor = getResources().getColor(R.color.theme_accent_color);
                shapingdetail_scrollview.setBackgroundColor(Color.WHITE);
                shapingdetail_kaluli_rpb.setVisibility(View.VISIBLE);
                shapingdetail_date_tv.setTextColor(primaryColor);
                shapingdetail_shart_tv.setTextColor(primaryColor);
                shapingdetail_kaluliicon_iv.setImageResource(R.drawable.consume);
                shapingdetail_kaluliicon_tv.setTextColor(primaryColor);
                shapingdetail_kalulipercent_tv.setTextColor(primaryColor);
                shapingdetail_goalvalue_tv.setTextColor(primaryColor);
                shapingdetail_kaluli_tv.setTextColor(primaryColor);
                shapingdetail_kaluliunit_tv.setTextColor(primaryColor);
                shapingdetail_chartview_tv.setTextColor(primaryColor);
                shapingdetail_swim_tv.setTextColor(primaryColor);
                shapingdetail_swim_rpb.setCricleProgressColor(primaryColor);
                shapingdetail_swimvalue_tv.setTextColor(Color.WHITE);
                shapingdetail_swimunit_tv.setTextColor(primaryColor);
                shapingdetail_walk_tv.setTextColor(primaryColor);
                shapingdetail_walk_rpb.setCricleProgressColor(primaryColor);
                shapingdetail_walkvalue_tv.setTextColor(Color.WHITE);
                shapingdetail_walkunit_tv.setTextColor(primaryColor);
                shapingdetail_yoga_tv.setTextColor(primaryColor);
                shapingdetail_yoga_rpb.setCricleProgressColor(primaryColor);
                shapingdetail_yogavalue_tv.setTextColor(Color.WHITE);
                shapingdetail_yogaunit_tv.setTextColor(primaryColor);
                // The ring stops at 100 while the text allows up to 999, so 250% fills the ring
                // and reads 250%, and 1500% reads 999%.
                shapingdetail_kaluli_rpb.setProgress(percent > 100 ? 100 : percent);
                shapingdetail_kalulipercent_tv.setText("完成" + (percent > 999 ? 999 : percent) + "%");
                // The goal label shows the target string followed by the goal number.
                shapingdetail_goalvalue_tv.setText(getResources().getString(R.string.target) + targetValue);
                break;
            case ShapingListFragment.TYPE_HIGH:
                // The other themes also recolor the chart's text, lines and bars. Theme TYPE_TODAY
                // leaves the chart's own colors.
                int highColor =  -16740202;
                shapingdetail_scrollview.setBackgroundColor(-15279678);
                shapingdetail_chartview.setTextColor(highColor);
                shapingdetail_chartview.setLineColor(highColor);
                shapingdetail_chartview.setRectColor(highColor);
                shapingdetail_date_tv.setTextColor(highColor);
                shapingdetail_shart_tv.setTextColor(highColor);
                shapingdetail_kaluliicon_iv.setImageResource(R.drawable.consume_high);
                shapingdetail_kaluliicon_tv.setTextColor(highColor);
                shapingdetail_goalvalue_tv.setTextColor(highColor);
                shapingdetail_kalulipercent_tv.setTextColor(highColor);
                shapingdetail_kaluli_tv.setTextColor(highColor);
                shapingdetail_kaluliunit_tv.setTextColor(highColor);
                shapingdetail_chartview_tv.setTextColor(highColor);
                shapingdetail_swim_tv.setTextColor(highColor);
                shapingdetail_swim_rpb.setCricleProgressColor(highColor);
                // The value text inside each full ring takes the background color so it stands out
                // on the ring color; TYPE_TODAY uses white for the same purpose.
                shapingdetail_swimvalue_tv.setTextColor(-15279678);
                shapingdetail_swimunit_tv.setTextColor(highColor);
                shapingdetail_walk_tv.setTextColor(highColor);
                shapingdetail_walk_rpb.setCricleProgressColor(highColor);
                shapingdetail_walkvalue_tv.setTextColor(-15279678);
                shapingdetail_walkunit_tv.setTextColor(highColor);
                shapingdetail_yoga_tv.setTextColor(highColor);
                shapingdetail_yoga_rpb.setCricleProgressColor(highColor);
                shapingdetail_yogavalue_tv.setTextColor(-15279678);
                shapingdetail_yogaunit_tv.setTextColor(highColor);
                // This theme writes the capped percent into the goal label, so the goal number
                // itself is not shown.
                shapingdetail_goalvalue_tv.setText("完成" + (percent > 999 ? 999 : percent) + "%");
                break;
            case ShapingListFragment.TYPE_MODERATE:
                int middleColor = -3107788;
                shapingdetail_scrollview.setBackgroundColor(-8112);
                shapingdetail_chartview.setTextColor(middleColor);
                shapingdetail_chartview.setLineColor(middleColor);
                shapingdetail_chartview.setRectColor(middleColor);
                shapingdetail_date_tv.setTextColor(middleColor);
                shapingdetail_shart_tv.setTextColor(middleColor);
                shapingdetail_kaluliicon_iv.setImageResource(R.drawable.consume_middle);
                shapingdetail_kaluliicon_tv.setTextColor(middleColor);
                shapingdetail_goalvalue_tv.setTextColor(middleColor);
                shapingdetail_kalulipercent_tv.setTextColor(middleColor);
                shapingdetail_kaluli_tv.setTextColor(middleColor);
                shapingdetail_kaluliunit_tv.setTextColor(middleColor);
                shapingdetail_chartview_tv.setTextColor(middleColor);
                shapingdetail_swim_tv.setTextColor(middleColor);
                shapingdetail_swim_rpb.setCricleProgressColor(middleColor);
                shapingdetail_swimvalue_tv.setTextColor(-8112);
                shapingdetail_swimunit_tv.setTextColor(middleColor);
                shapingdetail_walk_tv.setTextColor(middleColor);
                shapingdetail_walk_rpb.setCricleProgressColor(middleColor);
                shapingdetail_walkvalue_tv.setTextColor(-8112);
                shapingdetail_walkunit_tv.setTextColor(middleColor);
                shapingdetail_yoga_tv.setTextColor(middleColor);
                shapingdetail_yoga_rpb.setCricleProgressColor(middleColor);
                shapingdetail_yogavalue_tv.setTextColor(-8112);
                shapingdetail_yogaunit_tv.setTextColor(middleColor);
                shapingdetail_goalvalue_tv.setText("完成" + (percent > 999 ?999 : percent) + "%");
                break;
            case ShapingListFragment.TYPE_LOW:
                int lowColor = -2861969;
                shapingdetail_scrollview.setBackgroundColor(-26198);
                shapingdetail_chartview.setTextColor(lowColor);
                shapingdetail_chartview.setLineColor(lowColor);
                shapingdetail_chartview.setRectColor(lowColor);
                shapingdetail_date_tv.setTextColor(lowColor);
                shapingdetail_shart_tv.setTextColor(lowColor);
                shapingdetail_kaluliicon_iv.setImageResource(R.drawable.consume_low);
                shapingdetail_kaluliicon_tv.setTextColor(lowColor);
                shapingdetail_goalvalue_tv.setTextColor(lowColor);
                shapingdetail_kalulipercent_tv.setTextColor(lowColor);
                shapingdetail_kaluli_tv.setTextColor(lowColor);
                shapingdetail_kaluliunit_tv.setTextColor(lowColor);
                shapingdetail_chartview_tv.setTextColor(lowColor);
                shapingdetail_swim_tv.setTextColor(lowColor);
                shapingdetail_swim_rpb.setCricleProgressColor(lowColor);
                shapingdetail_swimvalue_tv.setTextColor(-26198);
                shapingdetail_swimunit_tv.setTextColor(lowColor);
                shapingdetail_walk_tv.setTextColor(lowColor);
                shapingdetail_walk_rpb.setCricleProgressColor(lowColor);
                shapingdetail_walkvalue_tv.setTextColor(-26198);
                shapingdetail_walkunit_tv.setTextColor(lowColor);
                shapingdetail_yoga_tv.setTextColor(lowColor);
                shapingdetail_yoga_rpb.setCricleProgressColor(lowColor);
                shapingdetail_yogavalue_tv.setTextColor(-26198);
                shapingdetail_yogaunit_tv.setTextColor(lowColor);
                shapingdetail_goalvalue_tv.setText("完成" + (percent > 999 ?999 : percent) + "%");
                break;
        }
        // setText with a null date leaves the label empty.
        shapingdetail_date_tv.setText(timebyday);
        // Shows the same calorie figure the percent is based on, formatted by
        // CommonUtil.formatDouble.
        shapingdetail_kaluli_tv.setText(CommonUtil.formatDouble(totlecount / TimeLineActivity.calorieCoefficient));
        // Both chart parse failures are caught and logged, so the rest of the screen still fills
        // in; ParseException is checked and has to be handled here.
        try {
			shapingdetail_chartview.setData(dataInfos);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
        // Shaping relabels the second and third slots as running and shaping yoga and
        // uses their coefficients. Pregnancy keeps the layout's labels and uses the walking
        // and pregnancy yoga coefficients. Any other sport type leaves all three slots unfilled.
        switch (sporttype) {
            case ShapingListFragment.SPORTTYPE_SHAPING:
                shapingdetail_walk_tv.setText(getResources().getString(R.string.timelinedetail_run));
                shapingdetail_yoga_tv.setText(getResources().getString(R.string.timelinedetail_shapingyoga));
                // All three conversions use the raw total, not the calorie figure shown above.
                setSportValue(totlecount, TimeLineActivity.swimCoefficient, shapingdetail_swimvalue_tv, shapingdetail_swimunit_tv);
                setSportValue(totlecount, TimeLineActivity.runCoefficient, shapingdetail_walkvalue_tv, shapingdetail_walkunit_tv);
                setSportValue(totlecount, TimeLineActivity.body_building_yogaCoefficient, shapingdetail_yogavalue_tv, shapingdetail_yogaunit_tv);
                break;
            case ShapingListFragment.SPORTTYPE_PREGNANCY:
                setSportValue(totlecount, TimeLineActivity.swimCoefficient, shapingdetail_swimvalue_tv, shapingdetail_swimunit_tv);
                setSportValue(totlecount, TimeLineActivity.walkCoefficient, shapingdetail_walkvalue_tv, shapingdetail_walkunit_tv);
                setSportValue(totlecount, TimeLineActivity.pregnancy_yogaCoefficient, shapingdetail_yogavalue_tv, shapingdetail_yogaunit_tv);
                break;
        }
	}
	/**
	 * Converts the raw total into time for one sport: total × coefficient is taken as hours. Under
	 * one hour it is shown as whole minutes, and any positive total shows at least 1 minute;
	 * otherwise the hours go through CommonUtil.formatDouble. Example: 200 × 0.002 = 0.4 hours,
	 * shown as 24 minutes; 200 × 0.01 = 2 hours, shown in hours; a zero total shows 0 minutes.
	 */
	private void setSportValue(int totleValue, float coefficient, TextView valueTextView, TextView unitTextView) {
		float sportTime = totleValue * coefficient;
        if (sportTime < 1) {
            sportTime = sportTime * 60;
            // The floor is applied before rounding, so 200 × 0.00005 = 0.01 hours = 0.6 minutes is
            // raised to 1 and shows 1.
            sportTime = totleValue > 0 && sportTime < 1 ? 1 : sportTime;
            valueTextView.setText("" + Math.round(sportTime));
            unitTextView.setText(getResources().getString(R.string.minute));
        } else {
            valueTextView.setText(CommonUtil.formatDouble(sportTime));
            unitTextView.setText(getResources().getString(R.string.hour));
        }
	}
	/**
	 * Binds the widget fields by id; the layout must already be set, as onCreate does.
	 */
	private void initViews() {
		xiaohao_ly = (LinearLayout) findViewById(R.id.xiaohao_ly);
		shapingdetail_scrollview = (ScrollView) findViewById(R.id.shapingdetail_scrollview);
		shapingdetail_date_tv = (TextView) findViewById(R.id.shapingdetail_date_tv);
		shapingdetail_shart_tv = (TextView) findViewById(R.id.shapingdetail_shart_tv);
		shapingdetail_kaluliicon_iv = (ImageView) findViewById(R.id.shapingdetail_kaluliicon_iv);
		shapingdetail_kaluliicon_tv = (TextView) findViewById(R.id.shapingdetail_kaluliicon_tv);
		shapingdetail_kalulipercent_tv = (TextView) findViewById(R.id.shapingdetail_kalulipercent_tv);
		shapingdetail_goalvalue_tv = (TextView) findViewById(R.id.shapingdetail_goalvalue_tv);
		shapingdetail_kaluli_tv = (TextView) findViewById(R.id.shapingdetail_kaluli_tv);
		shapingdetail_kaluliunit_tv = (TextView) findViewById(R.id.shapingdetail_kaluliunit_tv);
		shapingdetail_chartview = (ChartView) findViewById(R.id.shapingdetail_chartview);
		shapingdetail_chartview_tv = (TextView) findViewById(R.id.shapingdetail_chartview_tv);
		shapingdetail_swim_tv = (TextView) findViewById(R.id.shapingdetail_swim_tv);
		shapingdetail_swim_rpb = (RoundProgressBar) findViewById(R.id.shapingdetail_swim_rpb);
		shapingdetail_swimvalue_tv = (TextView) findViewById(R.id.shapingdetail_swimvalue_tv);
		shapingdetail_swimunit_tv = (TextView) findViewById(R.id.shapingdetail_swimunit_tv);
		shapingdetail_walk_tv = (TextView) findViewById(R.id.shapingdetail_walk_tv);
		shapingdetail_walk_rpb = (RoundProgressBar) findViewById(R.id.shapingdetail_walk_rpb);
		shapingdetail_walkvalue_tv = (TextView) findViewById(R.id.shapingdetail_walkvalue_tv);
		shapingdetail_walkunit_tv = (TextView) findViewById(R.id.shapingdetail_walkunit_tv);
		shapingdetail_yoga_tv = (TextView) findViewById(R.id.shapingdetail_yoga_tv);
		shapingdetail_yoga_rpb = (RoundProgressBar) findViewById(R.id.shapingdetail_yoga_rpb);
		shapingdetail_yogavalue_tv = (TextView) findViewById(R.id.shapingdetail_yogavalue_tv);
		shapingdetail_yogaunit_tv = (TextView) findViewById(R.id.shapingdetail_yogaunit_tv);
		shapingdetail_kaluli_rpb = (RoundProgressBar) findViewById(R.id.shapingdetail_kaluli_rpb);
		// The three sport rings always stay full; only their color changes, and setData sets it
		// per theme.
		shapingdetail_swim_rpb.setProgress(100);
		shapingdetail_walk_rpb.setProgress(100);
		shapingdetail_yoga_rpb.setProgress(100);
		int data[]=new int[24];
        int rec_h=0;
        for(int i=0;i<data.length;i++){
            rec_h+=15;
            if(rec_h>180) rec_h=15;
            data[i]=rec_h;
        }
        shapingdetail_shart_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies the launching intent with all its extras and swaps only the target class,
				// so the share screen receives the same theme, date, total, records and goal.
				Intent intent = new Intent(getIntent());
				intent.setClass(ShapingDetailActivity.this, ShapingShareActivity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so Umeng analytics can time each visit to this screen.
		MobclickAgent.onResume(this);
	}
	 
	@Override
	public void onPause() {
		super.onPause();
	    // Closes the analytics session opened in onResume.
	    MobclickAgent.onPause(this);
	}
}
