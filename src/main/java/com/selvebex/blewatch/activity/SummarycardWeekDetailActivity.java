/*
 * Renders one week's sport calories from the extras alone, with no database or network access.
 * Each count is divided by TimeLineActivity.calorieCoefficient before it is shown. The ring and
 * its label compare the week's sum with seven daily goals, the chart plots the raw counts, and
 * each list row compares one day with a single daily goal.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.views.ChartView7Days;
import com.selvebex.blewatch.views.RoundProgressBar;
import com.selvebex.blewatch.views.ShapingListFragment;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;

/**
 * The week summary card in full: the week's calories against seven times the daily goal, the
 * seven-day chart and one row a day, all from the extras the card sends (times, counts,
 * timebucket, totlecount, golaValue, sporttype).
 */
public class SummarycardWeekDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timeline_summarycard_week_detail);
		Intent intent = getIntent();
		final String[] times = intent.getStringArrayExtra("times");
		final int[] counts = intent.getIntArrayExtra("counts");
		int totlecount = intent.getIntExtra("totlecount", 0);
		int sporttype = intent.getIntExtra("sporttype", ShapingListFragment.SPORTTYPE_PREGNANCY);
		// Without a golaValue extra the daily goal is 300 for the shaping type and 260 otherwise;
		// sporttype itself defaults to the pregnancy type, so an intent with neither extra gets
		// 260.
		final int targetValue = intent.getIntExtra("golaValue", sporttype == ShapingListFragment.SPORTTYPE_SHAPING ? 300 : 260);

		((TextView) findViewById(R.id.summarydetail_date_tv)).setText(intent.getStringExtra("timebucket"));
		int percent = Math.round(totlecount / TimeLineActivity.calorieCoefficient / (targetValue * 7) * 100f);
		// A week with any count never shows 0%, even when the share rounds down. The ring gets the
		// raw percent, while the label caps it at 999%.
		if (totlecount > 0 && percent == 0) {
			percent = 1;
		}
		((RoundProgressBar) findViewById(R.id.summarydetail_kaluli_rpb)).setProgress(percent);
		((TextView) findViewById(R.id.summarydetail_kalulipercent_tv)).setText("完成" + Math.min(percent, 999) + "%");
		((TextView) findViewById(R.id.summarydetail_kaluli_tv)).setText(Math.round(totlecount
				/ TimeLineActivity.calorieCoefficient) + "");

		ChartView7Days chartView = (ChartView7Days) findViewById(R.id.summarydetail_chartview);
		chartView.init(getResources().getDisplayMetrics().widthPixels);
		chartView.setTimeValue(times);
		// A ParseException from setData is only printed, and the rest of the screen still fills.
		try {
			chartView.setData(counts);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		ListView listView = (ListView) findViewById(R.id.summarydetail_listview);
		// The adapter sizes the list by times, and getView indexes counts by the same position, so
		// counts needs at least as many entries as times.
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.summary_listitem, times) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.summary_listitem, parent, false);
				}
				// Each row is measured against one day's goal: 150 calories with a goal of 300
				// shows 50%.
				int value = Math.round(counts[position] / TimeLineActivity.calorieCoefficient);
				((TextView) convertView.findViewById(R.id.summarydetail_item_date_tv)).setText(times[position]);
				((TextView) convertView.findViewById(R.id.summarydetail_item_value_tv)).setText(value + "");
				((TextView) convertView.findViewById(R.id.summarydetail_item_percent_tv)).setText(Math.round(value
						* 100f / targetValue) + "%");
				return convertView;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
