package com.selvebex.blewatch.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvebex.blewatch.Fresh;
import com.selvebex.blewatch.R;
import com.selvebex.blewatch.activity.GuidanceActivity;
import com.selvebex.blewatch.activity.PregnancyDetailActivity;
import com.selvebex.blewatch.activity.ShapingDetailActivity;
import com.selvebex.blewatch.activity.SummarycardWeekDetailActivity;
import com.selvebex.blewatch.activity.TimeLineActivity;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.host.Watch;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.share.PregnancyShareActivity;
import com.selvebex.blewatch.share.ShapingShareActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * J16 to J18 and J20: the detail screens reached from the cards, their share screens, the week
 * summary and the guidance screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
	private Application app;
	private CloudServer cloud;
	private UserInfo user;

	@Before
	public void setUp() throws Exception {
		app = Fresh.app();
		cloud = Fresh.cloud();
		user = Fresh.loggedInUser(cloud, "13800000001");
		DataBaseUtil.getInstance(app).addWatchSnByIsLogin("L1-00000100:11:22:33:44:55");
		DataBaseUtil.getInstance(app).updateDueDate("2027-03-01");
		Watch.phone(app, true, BleService.class);
		UiConfig.setLastBleSyncTime(System.currentTimeMillis());
	}

	@After
	public void tearDown() {
		cloud.stop();
		System.clearProperty("blewatch.server");
	}

	private void store(int daysAgo, int hour, int minute, int count, int type) {
		Fresh.record(user, daysAgo, hour, minute, count, type);
	}

	private static ListView page(TimeLineActivity timeline, int page) {
		ViewPager pager = (ViewPager) timeline.findViewById(R.id.timeline_viewpager1);
		return (ListView) ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.fragment_list);
	}

	private static Intent click(TimeLineActivity timeline, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return shadowOf(timeline).getNextStartedActivity();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** J16: a day card opens its detail, whose share button opens the sport share card. */
	@Test
	public void shapingDayCardOpensItsDetailAndShare() {
		store(0, 1, 0, 6600, 2);
		TimeLineActivity timeline = TimelineTest.open(app, 2, false);
		ListView list = page(timeline, 0);
		TimelineTest.cards(list);
		Intent detail = click(timeline, list, 0);
		assertEquals(ShapingDetailActivity.class.getName(), detail.getComponent().getClassName());
		ShapingDetailActivity shown = Fresh.open(detail);
		assertEquals("200.0", text(shown, R.id.shapingdetail_kaluli_tv));
		assertEquals("完成67%", text(shown, R.id.shapingdetail_kalulipercent_tv));
		shown.findViewById(R.id.shapingdetail_shart_tv).performClick();
		ShapingShareActivity share = Fresh.open(shadowOf(shown).getNextStartedActivity());
		assertEquals("今天消耗了200.0千卡", text(share, R.id.share_summary));
	}

	/** J17: a fetal movement card opens its detail with the busiest hours, and its share card. */
	@Test
	public void pregnancyCardOpensItsDetailAndShare() {
		int hour = Math.max(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 3, 0);
		for (int minute : new int[] { 0, 10, 20 }) {
			store(0, hour, minute, 1, 1);
		}
		TimeLineActivity timeline = TimelineTest.open(app, 1, false);
		ListView list = page(timeline, 1);
		TimelineTest.cards(list);
		PregnancyDetailActivity shown = Fresh.open(click(timeline, list, 0));
		assertEquals("3", text(shown, R.id.pregnancydetail_leftcount_tv));
		ListView hours = (ListView) shown.findViewById(R.id.pregnancydetail_listview);
		assertTrue(hours.getAdapter().getCount() >= 1);
		shown.findViewById(R.id.pregnancydetail_shart_tv).performClick();
		PregnancyShareActivity share = Fresh.open(shadowOf(shown).getNextStartedActivity());
		assertTrue(text(share, R.id.share_summary).startsWith("今天宝宝动了"));
	}

	/** J18: the week summary card opens the week's detail with what the card holds. */
	@Test
	public void summaryCardOpensTheWeekDetail() {
		int monday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 7;
		store(0, 1, 0, 3300, 2);
		store(monday, 10, 0, 3300, 2);
		store(monday - 1, 10, 0, 6600, 2);
		TimeLineActivity timeline = TimelineTest.open(app, 2, false);
		ListView list = page(timeline, 0);
		int thisWeek = TimelineTest.cards(list).size();
		ViewPager pager = (ViewPager) timeline.findViewById(R.id.timeline_viewpager1);
		TimelineTest.pullUp(((MyFragmentPagerAdapter) pager.getAdapter()).getItem(0).getView()
				.findViewById(R.id.fragment_pull_refresh_view));
		Fresh.until(() -> list.getAdapter().getCount() > thisWeek);
		Intent summary = click(timeline, list, thisWeek);
		assertEquals(SummarycardWeekDetailActivity.class.getName(), summary.getComponent().getClassName());
		SummarycardWeekDetailActivity week = Fresh.open(summary);
		assertEquals("300", text(week, R.id.summarydetail_kaluli_tv));
		assertEquals("完成14%", text(week, R.id.summarydetail_kalulipercent_tv));
		ListView days = (ListView) week.findViewById(R.id.summarydetail_listview);
		assertEquals(7, days.getAdapter().getCount());
		View monday1 = days.getAdapter().getView(0, null, days);
		assertEquals("100", ((TextView) monday1.findViewById(R.id.summarydetail_item_value_tv)).getText().toString());
		assertEquals("33%", ((TextView) monday1.findViewById(R.id.summarydetail_item_percent_tv)).getText().toString());
	}

	/** J20: the guidance screen by its action; two pulls open the timeline, and it syncs with the watch. */
	@Test
	public void guidanceOpensTheTimelineAndSyncs() throws Exception {
		Calendar now = Calendar.getInstance();
		Watch watch = new Watch("L1-000001", "00:11:22:33:44:55", 150).record(now.getTimeInMillis() - 3600000, 99, 2, 8);
		GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
				new Intent("com.selvebex.blewatch.activity.ACTION_SHAPING")).setup().get();
		guidance.findViewById(R.id.guidance_titlebar_right_pb).performClick();
		Fresh.until(() -> DataBaseUtil.getInstance(app).findDataInfo(user.getIadding_id(), 2).size() == 1);

		ViewPager pager = (ViewPager) guidance.findViewById(R.id.guidance_shaping_viewpager);
		View pull = ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.guidance_pull_refresh_view);
		TimelineTest.pullUp(pull);
		TimelineTest.pullUp(pull);
		Intent timeline = Fresh.next(guidance);
		assertEquals(TimeLineActivity.class.getName(), timeline.getComponent().getClassName());
		assertEquals(2, timeline.getIntExtra("type", 0));
		GuidanceActivity pregnancy = Robolectric.buildActivity(GuidanceActivity.class,
				new Intent("com.selvebex.blewatch.activity.ACTION_PREGNANCY")).setup().get();
		assertEquals(2, ((ViewPager) pregnancy.findViewById(R.id.guidance_shaping_viewpager)).getAdapter().getCount());
	}
}
