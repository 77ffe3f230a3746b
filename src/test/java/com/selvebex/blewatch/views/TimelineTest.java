package com.selvebex.blewatch.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.ListView;

import com.selvebex.blewatch.Fresh;
import com.selvebex.blewatch.R;
import com.selvebex.blewatch.activity.TimeLineActivity;
import com.selvebex.blewatch.activity.TypeSelectActivity;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.DataInfoByDay;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.host.Watch;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cloud.CloudServer;

/**
 * J13 to J20: the timelines, their cards and details, the goal and the guidance.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	private Application app;
	private CloudServer cloud;
	private UserInfo user;

	@Before
	public void setUp() throws Exception {
		app = Fresh.app();
		cloud = Fresh.cloud();
		user = Fresh.loggedInUser(cloud, "13800000001");
		DataBaseUtil.getInstance(app).addWatchSnByIsLogin("L1-00000100:11:22:33:44:55");
		Watch.phone(app, true, BleService.class);
		UiConfig.setLastBleSyncTime(System.currentTimeMillis());
	}

	@After
	public void tearDown() {
		cloud.stop();
		System.clearProperty("blewatch.server");
	}

	/** Stores a record daysAgo days before now at the given local hour, as a sync would. */
	private void store(int daysAgo, int hour, int minute, int count, int type) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, -daysAgo);
		at.set(Calendar.HOUR_OF_DAY, hour);
		at.set(Calendar.MINUTE, minute);
		at.set(Calendar.SECOND, 0);
		DataBaseUtil.getInstance(app).addDataInfo(new DataInfo(user.getIadding_id(), type, count, 8,
				CommonUtil.LocalTime2GMT0(at.getTime(), TimeZone.getDefault())));
	}

	private static ListView list(TimeLineActivity timeline, int page) {
		ShapingListFragment shaping = null;
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) timeline.findViewById(R.id.timeline_viewpager1);
		return (ListView) ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.fragment_list);
	}

	static TimeLineActivity open(Application app, int type, boolean show) {
		Intent intent = new Intent(app, TimeLineActivity.class).putExtra("type", type).putExtra("show", show);
		return Robolectric.buildActivity(TimeLineActivity.class, intent).setup().get();
	}

	/** The cards of a page once its first load has finished, as "datatype label" entries. */
	static List<String> cards(ListView list) {
		Fresh.until(() -> list.getAdapter().getCount() > 0);
		List<String> cards = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			DataInfoByDay card = (DataInfoByDay) list.getAdapter().getItem(i);
			cards.add(card.getDatatype() + " " + card.getTimeByday());
		}
		return cards;
	}

	/** Pulls the page's content up past its end, as a finger would. */
	static void pullUp(View view) {
		ShadowLooper.idleMainLooper();
		if (view instanceof GuidancePullToRefreshView) {
			View content = ((ViewGroup) view).getChildAt(0);
			if (content instanceof ListView) {
				((ListView) content).setSelection(((ListView) content).getCount() - 1);
			} else {
				((ScrollView) content).fullScroll(View.FOCUS_DOWN);
			}
			view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
			view.getRootView().layout(0, 0, 320, 470);
		}
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
		ShadowLooper.idleMainLooper();
	}

	private static String day(int daysAgo) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd").format(at.getTime());
	}

	private static int daysSinceMonday() {
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/** J13: type 2 shows the sport page alone; type 1 adds the fetal movement page and its tabs. */
	@Test
	public void timelineTypesShowTheirPagesAndKeepTheServersRatios() {
		cloud.ratios.put("walk", 0.0003);
		TimeLineActivity shaping = open(app, 2, false);
		ViewPager pager = (ViewPager) shaping.findViewById(R.id.timeline_viewpager1);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(View.GONE, shaping.findViewById(R.id.top_tv_ly).getVisibility());
		Fresh.until(() -> shaping.getPreferences(Context.MODE_PRIVATE).getFloat("walk", 0) == 0.0003f);
		assertEquals(0.0003f, TimeLineActivity.walkCoefficient, 0);

		TimeLineActivity both = open(app, 1, false);
		ViewPager pages = (ViewPager) both.findViewById(R.id.timeline_viewpager1);
		assertEquals(2, pages.getAdapter().getCount());
		both.findViewById(R.id.timeline_fetalmovement_tv).performClick();
		assertEquals(1, pages.getCurrentItem());
		both.findViewById(R.id.timeline_sport_tv).performClick();
		assertEquals(0, pages.getCurrentItem());
		both.findViewById(R.id.timeline_titlebar_left_iv).performClick();
		assertEquals(TypeSelectActivity.class.getName(), shadowOf(both).getNextStartedActivity().getComponent().getClassName());
	}

	/** J13: the sync button syncs with the watch and the lists show what it sent. */
	@Test
	public void syncButtonBringsTheWatchsRecordsIntoBothLists() throws Exception {
		DataBaseUtil.getInstance(app).updateDueDate(day(-100));
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		Watch watch = new Watch("L1-000001", "00:11:22:33:44:55", 150).record(now.getTimeInMillis(), 3300, 2, 8)
				.record(now.getTimeInMillis(), 4, 1, 8);
		TimeLineActivity timeline = open(app, 1, false);
		assertEquals("without a record today the first card is the empty one", "0 null", cards(list(timeline, 0)).get(0));
		timeline.findViewById(R.id.timeline_titlebar_right_pb).performClick();
		Fresh.until(() -> ((DataInfoByDay) list(timeline, 0).getAdapter().getItem(0)).getTotleCount() == 3300);
		Fresh.until(() -> ((DataInfoByDay) list(timeline, 1).getAdapter().getItem(0)).getTotleCount() == 1);
		assertEquals(1, ((DataInfoByDay) list(timeline, 1).getAdapter().getItem(0)).getDatatype());
	}
}
