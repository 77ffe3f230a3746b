/*
 * Builds a read-only detail screen for one day entirely from the launching Intent's extras: a day
 * label, a due-date text, a total count, a KLineView chart of the day's entries, and a list of
 * "max" entries with a figure derived from them. onCreate stores the extras in fields. initViews
 * then binds the widgets, and setValue, which needs both steps done first, applies one of four
 * colour themes picked by "type", fills the texts, builds maxList and sizes the list to hold every
 * row. MyAdapter reads the shared maxList and type fields to draw each row in the same theme, and
 * the share text forwards all extras to PregnancyShareActivity.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.share.PregnancyShareActivity;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.views.KLineView;
import com.selvebex.blewatch.views.RoundProgressBar;
import com.selvebex.blewatch.views.PregnancyListFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PregnancyDetailActivity extends Activity {

	/**
	 * Theme id from the "type" extra. setValue and MyAdapter both switch on it, so the page and
	 * the list rows get matching colours.
	 */
	private int type;
	private TextView pregnancydetail_pregnancydate_tv;
	private View pregnancydetail_scrollview;
	private TextView pregnancydetail_date_tv;
	private TextView pregnancydetail_shart_tv;
	private ImageView pregnancydetail_record_icon;
	private TextView pregnancydetail_record_tv;
	private ImageView pregnancydetail_calculate_icon;
	private TextView pregnancydetail_calculate_tv;
	private TextView pregnancydetail_leftcount_tv;
	private TextView pregnancydetail_leftunit_tv;
	private TextView pregnancydetail_rightcount_tv;
	private TextView pregnancydetail_rightunit_tv;
	private TextView pregnancydetail_rightallday_tv;
	private TextView pregnancydetail_onehour_tv;
	private ListView pregnancydetail_listview;
	private KLineView pregnancydetail_klineview;
	private RoundProgressBar pregnancydetail_left_rpb;
	private RoundProgressBar pregnancydetail_right_rpb;
	/**
	 * The day's entries, handed unchanged to the chart in setValue.
	 */
	private ArrayList<DataInfo> dataInfos;
	/**
	 * Entries behind the right-hand figure: their values are averaged in setValue, and each entry
	 * also becomes one list row.
	 */
	private ArrayList<DataInfo> max;
	private String timebyday;
	/**
	 * Shown as the left-hand count. It is 0 when the extra is missing.
	 */
	private int totlecount;
	private String mDuedate;
	private boolean isFirstDay = false;
	/**
	 * Backing rows for MyAdapter, filled once in setValue. Each map holds a "time" text and, for
	 * real entries, a "value" number as text. Its size also fixes the list height.
	 */
	private ArrayList<Map<String, String>> maxList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// 应用可能已经被回收，重新回到登录页
			Intent intent = new Intent(this, LoginMainActivity.class);
			// These flags start the login screen in a new task and clear the existing one, so
			// nothing from the old stack remains beneath it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.timeline_pregnancy_detail);
			// Any extra may be absent. The lists and strings then stay null and totlecount becomes
			// 0.
			Intent intent = getIntent();
			timebyday = intent.getStringExtra("timebyday");
			totlecount = intent.getIntExtra("totlecount", 0);
			dataInfos = intent.getParcelableArrayListExtra("infos");
			max = intent.getParcelableArrayListExtra("max");
			mDuedate = intent.getStringExtra("duedate");
			// Any value other than the four PregnancyListFragment themes falls to the switch
			// defaults and keeps the layout's own colours. A missing extra behaves like TYPE_TODAY.
			type = intent.getIntExtra("type", PregnancyListFragment.TYPE_TODAY);
			// initViews must run before setValue, which uses every widget field it assigns.
			initViews();
			setValue();
		}
	}
	private void setValue() {
		// The chart is sized from the full display width in pixels because no view has been
		// measured yet during onCreate.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pregnancydetail_klineview.init(dm.widthPixels);
		switch (type) {

		case PregnancyListFragment.TYPE_TODAY:
			// Only the TYPE_TODAY theme sets this flag. Later it decides whether an empty "max" list
			// hides the right-hand figure.
			isFirstDay = true;
			pregnancydetail_left_rpb.setVisibility(View.VISIBLE);
			pregnancydetail_right_rpb.setVisibility(View.VISIBLE);
			pregnancydetail_rightallday_tv.setVisibility(View.VISIBLE);
			// Theme TYPE_TODAY leaves the chart's line and text colours unchanged. Only the three
			// other themes set them.
			int theme_color = getResources().getColor(R.color.theme_accent_color);
			// Only this theme paints the background white and makes the left-hand count and unit
			// white; its other texts take the accent colour.
			pregnancydetail_scrollview.setBackgroundColor(0xffffffff);
			pregnancydetail_date_tv.setTextColor(theme_color);
			pregnancydetail_pregnancydate_tv.setTextColor(theme_color);
			pregnancydetail_shart_tv.setTextColor(theme_color);
			pregnancydetail_record_icon
					.setImageResource(R.drawable.pregnancy_record);
			pregnancydetail_record_tv.setTextColor(theme_color);
			pregnancydetail_calculate_icon
					.setImageResource(R.drawable.pregnancy_calculate);
			pregnancydetail_calculate_tv.setTextColor(theme_color);
			pregnancydetail_leftcount_tv.setTextColor(0xffffffff);
			pregnancydetail_leftunit_tv.setTextColor(0xffffffff);
			pregnancydetail_rightcount_tv.setTextColor(theme_color);
			pregnancydetail_rightunit_tv.setTextColor(theme_color);
			pregnancydetail_onehour_tv.setTextColor(theme_color);
			break;
		case PregnancyListFragment.TYPE_FORE:
			pregnancydetail_klineview.setLineColor(0xff2b74a2);
			pregnancydetail_scrollview.setBackgroundColor(0xff66b9f1);
			pregnancydetail_date_tv.setTextColor(0xff2b74a2);
			pregnancydetail_pregnancydate_tv.setTextColor(0xff2b74a2);
			pregnancydetail_shart_tv.setTextColor(0xff2b74a2);
			pregnancydetail_record_icon
					.setImageResource(R.drawable.pregnancy_record_forenoon);
			pregnancydetail_record_tv.setTextColor(0xff2b74a2);
			pregnancydetail_calculate_icon
					.setImageResource(R.drawable.pregnancy_calculate_forenoon);
			pregnancydetail_calculate_tv.setTextColor(0xff2b74a2);
			pregnancydetail_leftcount_tv.setTextColor(0xff2b74a2);
			pregnancydetail_leftunit_tv.setTextColor(0xff2b74a2);
			pregnancydetail_rightcount_tv.setTextColor(0xff2b74a2);
			pregnancydetail_rightunit_tv.setTextColor(0xff2b74a2);
			pregnancydetail_onehour_tv.setTextColor(0xff2b74a2);
			pregnancydetail_klineview.setTextColor(0xff2b74a2);
			break;
		case PregnancyListFragment.TYPE_AFTER:
			pregnancydetail_klineview.setLineColor(0xffc99434);
			pregnancydetail_scrollview.setBackgroundColor(0xffffdf50);
			pregnancydetail_date_tv.setTextColor(0xffc99434);
			pregnancydetail_pregnancydate_tv.setTextColor(0xffc99434);
			pregnancydetail_shart_tv.setTextColor(0xffc99434);
			pregnancydetail_record_icon
					.setImageResource(R.drawable.pregnancy_record_afternoon);
			pregnancydetail_record_tv.setTextColor(0xffc99434);
			pregnancydetail_calculate_icon
					.setImageResource(R.drawable.pregnancy_calculate_afternoon);
			pregnancydetail_calculate_tv.setTextColor(0xffc99434);
			pregnancydetail_leftcount_tv.setTextColor(0xffc99434);
			pregnancydetail_leftunit_tv.setTextColor(0xffc99434);
			pregnancydetail_rightcount_tv.setTextColor(0xffc99434);
			pregnancydetail_rightunit_tv.setTextColor(0xffc99434);
			pregnancydetail_onehour_tv.setTextColor(0xffc99434);
			pregnancydetail_klineview.setTextColor(0xffc99434);
			break;
		case PregnancyListFragment.TYPE_NIGHT:
			pregnancydetail_klineview.setLineColor(0xff354d6b);
			pregnancydetail_scrollview.setBackgroundColor(0xff748ea4);
			pregnancydetail_pregnancydate_tv.setTextColor(0xff354d6b);
			pregnancydetail_date_tv.setTextColor(0xff354d6b);
			pregnancydetail_shart_tv.setTextColor(0xff354d6b);
			pregnancydetail_record_icon
					.setImageResource(R.drawable.pregnancy_record_night);
			pregnancydetail_record_tv.setTextColor(0xff354d6b);
			pregnancydetail_calculate_icon
					.setImageResource(R.drawable.pregnancy_calculate_night);
			pregnancydetail_calculate_tv.setTextColor(0xff354d6b);
			pregnancydetail_leftcount_tv.setTextColor(0xff354d6b);
			pregnancydetail_leftunit_tv.setTextColor(0xff354d6b);
			pregnancydetail_rightcount_tv.setTextColor(0xff354d6b);
			pregnancydetail_rightunit_tv.setTextColor(0xff354d6b);
			pregnancydetail_onehour_tv.setTextColor(0xff354d6b);
			pregnancydetail_klineview.setTextColor(0xff354d6b);
			break;
		default:
			break;
		}
		pregnancydetail_date_tv.setText(timebyday);
		// The second date line is derived by CommonUtil.getDueDate from the day label and the
		// due-date extra.
		pregnancydetail_pregnancydate_tv
				.setText(CommonUtil.getDueDate(timebyday, mDuedate));
		pregnancydetail_leftcount_tv.setText(String.valueOf(totlecount));
		pregnancydetail_klineview.setData(dataInfos);
		// Each entry adds its value to the sum and becomes one row. The value is stored as text
		// because the rows are String maps.
		if (max != null && max.size() > 0) {
			int maxValue = 0;
			for (int i = 0; i < max.size(); i++) {
				maxValue += max.get(i).getIvalue();
				Map<String, String> map = new HashMap<String, String>();
				map.put("time", max.get(i).getLtime());
				map.put("value",
						String.valueOf(max.get(i).getIvalue()));
				maxList.add(map);
			}
			// The mean is rounded before scaling, so the figure is always a multiple of 12.
			// Example: values 4, 5 and 6 sum to 15, mean 5.0, giving 60; values 3 and 4 give mean
			// 3.5, which rounds to 4, giving 48.
			maxValue = Math.round((float) maxValue / max.size()) * 12;
			pregnancydetail_rightcount_tv.setText(String.valueOf(maxValue));
		} else {
			// With no entries, the right-hand block is swapped for another layout only on the
			// TYPE_TODAY theme. The placeholder row carries only a "time" text and no "value", so the
			// adapter leaves its count text unset. On other themes the list stays empty.
			if (isFirstDay) {
				pregnancydetail_right_rpb.setVisibility(View.GONE);
				findViewById(R.id.l_l3).setVisibility(View.GONE);
				findViewById(R.id.l_l4).setVisibility(View.VISIBLE);
				Map<String, String> map = new HashMap<String, String>();
				map.put("time",
						getResources().getString(R.string.record_notenough_onehour));
				maxList.add(map);
			}
		}
		// The cast assumes the list's parent in the layout is a RelativeLayout. The height is
		// fixed at rows times row height (e.g. 3 rows of 40px give 120px), so every row shows at
		// once as long as each item is that tall. An empty maxList gives height 0.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pregnancydetail_listview
				.getLayoutParams();
		int lineHeight = getResources().getDimensionPixelSize(
				R.dimen.details_listitem_height);
		lp.height = maxList.size() * lineHeight;
		pregnancydetail_listview.setLayoutParams(lp);
		// The adapter is attached only after maxList is complete, so its first layout already sees
		// every row.
		MyAdapter adapter = new MyAdapter();
		pregnancydetail_listview.setAdapter(adapter);
	}

	private void initViews() {
		pregnancydetail_pregnancydate_tv = (TextView) findViewById(R.id.pregnancydetail_pregnancydate_tv);
		pregnancydetail_scrollview = findViewById(R.id.pregnancydetail_scrollview);
		pregnancydetail_date_tv = (TextView) findViewById(R.id.pregnancydetail_date_tv);
		pregnancydetail_shart_tv = (TextView) findViewById(R.id.pregnancydetail_shart_tv);
		pregnancydetail_record_icon = (ImageView) findViewById(R.id.pregnancydetail_record_icon);
		pregnancydetail_record_tv = (TextView) findViewById(R.id.pregnancydetail_record_tv);
		pregnancydetail_calculate_icon = (ImageView) findViewById(R.id.pregnancydetail_calculate_icon);
		pregnancydetail_calculate_tv = (TextView) findViewById(R.id.pregnancydetail_calculate_tv);
		pregnancydetail_leftcount_tv = (TextView) findViewById(R.id.pregnancydetail_leftcount_tv);
		pregnancydetail_leftunit_tv = (TextView) findViewById(R.id.pregnancydetail_leftunit_tv);
		pregnancydetail_rightcount_tv = (TextView) findViewById(R.id.pregnancydetail_rightcount_tv);
		pregnancydetail_rightunit_tv = (TextView) findViewById(R.id.pregnancydetail_rightunit_tv);
		pregnancydetail_rightallday_tv = (TextView) findViewById(R.id.pregnancydetail_rightallday_tv);
		pregnancydetail_onehour_tv = (TextView) findViewById(R.id.pregnancydetail_onehour_tv);
		pregnancydetail_listview = (ListView) findViewById(R.id.pregnancydetail_listview);
		pregnancydetail_listview.setFocusable(false);
		pregnancydetail_klineview = (KLineView) findViewById(R.id.pregnancydetail_klineview);
		pregnancydetail_left_rpb = (RoundProgressBar) findViewById(R.id.pregnancydetail_left_rpb);
		pregnancydetail_right_rpb = (RoundProgressBar) findViewById(R.id.pregnancydetail_right_rpb);
		// With no divider the divider height is 0, so the list height equals the sum of row
		// heights that setValue computes.
		pregnancydetail_listview.setDivider(null);
		pregnancydetail_shart_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copying the incoming Intent carries every extra (day, count, both lists, due
				// date, type) to the share screen; only the target class changes.
				Intent intent = new Intent(getIntent());
				intent.setClass(PregnancyDetailActivity.this,
						PregnancyShareActivity.class);
				startActivity(intent);

			}
		});
	}
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return maxList.size() ;
		}

		@Override
		public Object getItem(int position) {
			return maxList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A HashMap's hashCode comes from its contents, so two rows with the same time and
			// value get the same id.
			return (maxList.get(position).hashCode());
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are recycled through convertView, so the colours below are applied on every
			// call, not only when a row is inflated.
			if (convertView == null) {
				convertView = View.inflate(PregnancyDetailActivity.this,
						R.layout.preanancy_listitem, null);
			}
			TextView shapingdetail_item_date_tv = (TextView) convertView
					.findViewById(R.id.shapingdetail_item_date_tv);
			TextView shapingdetail_item_value_tv = (TextView) convertView
					.findViewById(R.id.shapingdetail_item_value_tv);
			switch (type) {
			
			case PregnancyListFragment.TYPE_TODAY:
				int theme_color = getResources().getColor(R.color.theme_accent_color);
				shapingdetail_item_date_tv.setTextColor(theme_color);
				shapingdetail_item_value_tv.setTextColor(theme_color);
				break;
			case PregnancyListFragment.TYPE_FORE:
				shapingdetail_item_date_tv.setTextColor(0xff2b74a2);
				shapingdetail_item_value_tv.setTextColor(0xff2b74a2);
				break;
			case PregnancyListFragment.TYPE_AFTER:
				shapingdetail_item_date_tv.setTextColor(0xffc99434);
				shapingdetail_item_value_tv.setTextColor(0xffc99434);
				break;
			case PregnancyListFragment.TYPE_NIGHT:
				shapingdetail_item_date_tv.setTextColor(0xff354d6b);
				shapingdetail_item_value_tv.setTextColor(0xff354d6b);
				break;
			default:
				break;
			}
			shapingdetail_item_date_tv.setText(maxList.get(position)
					.get("time"));
			// Only rows with a non-empty "value" get a count text, with the unit 次 appended; e.g.
			// "5" is shown as 5次.
			if (maxList.get(position).get("value") != null
					&& !TextUtils.isEmpty(maxList.get(position).get("value"))) {
				shapingdetail_item_value_tv.setText(maxList.get(position).get("value") + "次");
			}
			return convertView;
		}
	}
	@Override
	public void onResume() {
		// Reports this screen to the MobclickAgent analytics agent. Each call here is matched by
		// the call in onPause.
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
