/*
 * Drives the timeline screens under Robolectric against a local cloud server and a simulated
 * watch. Each test stores records for the logged-in user through Fresh.record, opens
 * TimeLineActivity or GuidanceActivity with an intent, and reads the cards out of the view pager's
 * list pages. The helpers are used in order: list finds a page's ListView, cards waits for its
 * first load, toFoot scrolls the page to its end and lays it out, and pullUp drags upward to ask
 * for an earlier week. Week positions come from daysSinceMonday, so expected labels are computed
 * from today's date rather than fixed.
 */
package com.selvebex.blewatch.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.ListView;

import com.selvebex.blewatch.Fresh;
import com.selvebex.blewatch.R;
import com.selvebex.blewatch.activity.PregnancyDetailActivity;
import com.selvebex.blewatch.activity.SettingGoalInfoActivity;
import com.selvebex.blewatch.activity.GuidanceActivity;
import com.selvebex.blewatch.activity.ShapingDetailActivity;
import com.selvebex.blewatch.activity.SummarycardWeekDetailActivity;
import com.selvebex.blewatch.share.PregnancyShareActivity;
import com.selvebex.blewatch.share.ShapingShareActivity;
import com.selvebex.blewatch.activity.TimeLineActivity;
import com.selvebex.blewatch.activity.TypeSelectActivity;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfoByDay;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.host.Watch;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

/**
 * The timelines, their cards, the detail screens they open with their share screens,
 * the week summary, the goal and the guidance.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	/**
	 * Rebuilt in setUp for every test; user is the account whose id keys the stored records and
	 * goals.
	 */
	private Application app;
	private CloudServer cloud;
	private UserInfo user;

	@Before
	public void setUp() throws Exception {
		app = Fresh.app();
		cloud = Fresh.cloud();
		user = Fresh.loggedInUser(cloud, "13800000001");
		// Ties a watch serial to the logged-in account before any screen opens.
		DataBaseUtil.getInstance(app).addWatchSnByIsLogin("L1-00000100:11:22:33:44:55");
		Watch.phone(app, true, BleService.class);
		UiConfig.setLastBleSyncTime(System.currentTimeMillis());
	}

	@After
	public void tearDown() {
		// Drains before stopping the server so queued work finishes while the server is still up.
		Fresh.drain();
		cloud.stop();
		System.clearProperty("blewatch.server");
	}

	/**
	 * Stores count units of the given type (2 sport, 1 fetal movement, as these tests use them) at
	 * hour:minute on the day daysAgo days before today.
	 */
	private void store(int daysAgo, int hour, int minute, int count, int type) {
		Fresh.record(user, daysAgo, hour, minute, count, type);
	}

	/**
	 * Takes the fragment for page from the pager's adapter and returns its list; page 0 is the
	 * sport list, and with type 1 page 1 is the fetal movement list.
	 */
	private static ListView list(TimeLineActivity timeline, int page) {
		ShapingListFragment shaping = null;
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) timeline.findViewById(R.id.timeline_viewpager1);
		return (ListView) ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.fragment_list);
	}

	/**
	 * setup() runs create, start and resume, so the first load has begun when this returns; type
	 * picks the pages and show, when true, puts the guidance pages in front of the list.
	 */
	public static TimeLineActivity open(Application app, int type, boolean show) {
		Intent intent = new Intent(app, TimeLineActivity.class).putExtra("type", type).putExtra("show", show);
		return Robolectric.buildActivity(TimeLineActivity.class, intent).setup().get();
	}

	/** The cards of a page once its first load has finished, as "datatype label" entries. */
	public static List<String> cards(ListView list) {
		// Loading runs in the background, so this waits for at least one card; a day with no
		// record still yields one ("0 null"). Later pages are not waited for here, so callers poll
		// for a larger count themselves.
		Fresh.until(() -> list.getAdapter().getCount() > 0);
		List<String> cards = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			DataInfoByDay card = (DataInfoByDay) list.getAdapter().getItem(i);
			cards.add(card.getDatatype() + " " + card.getTimeByday());
		}
		return cards;
	}

	/** Scrolls the page's content to its end and lays the screen out. */
	static void toFoot(View view) {
		// Runs pending posts first so the list holds its latest items before the last one is
		// selected.
		ShadowLooper.idleMainLooper();
		// The pull view's first child is its content; any child other than a ListView or
		// ScrollView fails the cast.
		View content = ((ViewGroup) view).getChildAt(0);
		if (content instanceof ListView) {
			((ListView) content).setSelection(((ListView) content).getCount() - 1);
		} else {
			((ScrollView) content).fullScroll(View.FOCUS_DOWN);
		}
		// Measures and lays out the whole window at 320 by 470 pixels so the touch events in
		// pullUp land on views with real sizes.
		view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		view.getRootView().layout(0, 0, 320, 470);
	}

	/** Pulls the page's content up past its end, as a finger would. */
	static void pullUp(View view) {
		// The drag runs from y 400 to y 100, 300 pixels upward, in four events 50 ms apart, and
		// starts from the foot so it reads as a pull past the end.
		toFoot(view);
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Formats as yyyy-MM-dd, the form of a day card's label; a negative value gives a future date,
	 * so day(-100) is 100 days ahead.
	 */
	private static String day(int daysAgo) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd").format(at.getTime());
	}

	/**
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so adding 5 mod 7 gives Monday 0,
	 * Wednesday 2 and Sunday 6. Adding 7 to the result gives how many days ago last week's Monday
	 * was.
	 */
	private static int daysSinceMonday() {
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/** Type 2 shows the sport page alone; type 1 adds the fetal movement page and its tabs. */
	@Test
	public void timelineTypesShowTheirPagesAndKeepTheServersRatios() {
		// The server's ratio must reach the activity's private preferences under "walk" and then
		// the static walkCoefficient.
		cloud.ratios.put("walk", 0.0003);
		TimeLineActivity shaping = open(app, 2, false);
		ViewPager pager = (ViewPager) shaping.findViewById(R.id.timeline_viewpager1);
		assertEquals(1, pager.getAdapter().getCount());
		// With a single page the tab row is hidden.
		assertEquals(View.GONE, shaping.findViewById(R.id.top_tv_ly).getVisibility());
		Fresh.until(() -> shaping.getPreferences(Context.MODE_PRIVATE).getFloat("walk", 0) == 0.0003f);
		assertEquals(0.0003f, TimeLineActivity.walkCoefficient, 0);

		TimeLineActivity both = open(app, 1, false);
		ViewPager pages = (ViewPager) both.findViewById(R.id.timeline_viewpager1);
		assertEquals(2, pages.getAdapter().getCount());
		// Each tab moves the pager to its page; the left title icon then goes back to type
		// selection.
		both.findViewById(R.id.timeline_fetalmovement_tv).performClick();
		assertEquals(1, pages.getCurrentItem());
		both.findViewById(R.id.timeline_sport_tv).performClick();
		assertEquals(0, pages.getCurrentItem());
		both.findViewById(R.id.timeline_titlebar_left_iv).performClick();
		assertEquals(TypeSelectActivity.class.getName(), shadowOf(both).getNextStartedActivity().getComponent().getClassName());
	}

	/** The sync button syncs with the watch and the lists show what it sent. */
	@Test
	public void syncButtonBringsTheWatchsRecordsIntoBothLists() throws Exception {
		DataBaseUtil.getInstance(app).updateDueDate(day(-100));
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		// Both records sit at the top of the current hour: 3300 of type 2 for the sport page and 4
		// of type 1 for the fetal movement page.
		Watch watch = new Watch("L1-000001", "00:11:22:33:44:55", 150).record(now.getTimeInMillis(), 3300, 2, 8)
				.record(now.getTimeInMillis(), 4, 1, 8);
		TimeLineActivity timeline = open(app, 1, false);
		assertEquals("without a record today the first card is the empty one", "0 null", cards(list(timeline, 0)).get(0));
		timeline.findViewById(R.id.timeline_titlebar_right_pb).performClick();
		// The sync runs in the background, so both pages are polled until their first card holds
		// the synced totals; the fetal record of count 4 shows a total of 1.
		Fresh.until(() -> ((DataInfoByDay) list(timeline, 0).getAdapter().getItem(0)).getTotleCount() == 3300);
		Fresh.until(() -> ((DataInfoByDay) list(timeline, 1).getAdapter().getItem(0)).getTotleCount() == 1);
		assertEquals(1, ((DataInfoByDay) list(timeline, 1).getAdapter().getItem(0)).getDatatype());
		List<String> sport = cards(list(timeline, 0));
		// The target card sits second from the end, just before the end card.
		assertEquals("the pregnancy sport goal defaults to 260", 260, ((DataInfoByDay) list(timeline, 0).getAdapter()
				.getItem(sport.size() - 2)).getGoalValue());
	}

	private static String md(int daysAgo) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("MM.dd").format(at.getTime());
	}

	private static ShapingListFragment shapingPage(TimeLineActivity timeline) {
		ViewPager pager = (ViewPager) timeline.findViewById(R.id.timeline_viewpager1);
		return (ShapingListFragment) ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(0);
	}

	private static int background(ListView list, int position) {
		View card = list.getAdapter().getView(position, null, list);
		return ((ColorDrawable) card.findViewById(R.id.shapingtimeline_ly0).getBackground()).getColor();
	}

	/**
	 * This week's cards, then last week's on a pull at the foot: the summary card, day cards
	 * coloured by their share of the goal, gap cards and the target card. A reload from the target
	 * card keeps the weeks in view; the next pull brings the week before them with its own goal,
	 * and the end card.
	 */
	@Test
	public void shapingListShowsThisWeekThenLastWeekOnAPull() {
		// Days ago of last week's Monday. For example, on a Wednesday it is 9, so monday - 2 is
		// last Wednesday and monday + 7 is the Monday a week earlier.
		int monday = daysSinceMonday() + 7;
		// Today's record makes the top card. Last week gets 3300 on Monday, 5000 on Wednesday and
		// 6600 on Thursday, and the week before gets 6600 on its Monday; only that earliest week
		// has the stored goal of 600.
		store(0, 1, 0, 3300, 2);
		store(monday, 10, 0, 3300, 2);
		store(monday - 2, 10, 0, 5000, 2);
		store(monday - 3, 10, 0, 6600, 2);
		store(monday + 7, 10, 0, 6600, 2);
		DataBaseUtil.getInstance(app).addGoalInfo(user.getIadding_id(), "fitnessgoal", 600, day(monday + 7) + " 00:00:00");
		TimeLineActivity timeline = open(app, 2, false);
		ListView list = list(timeline, 0);
		List<String> thisWeek = cards(list);
		// Cards run newest first: today's card on top and this week's target card, labelled from
		// this Monday to this Sunday, at the bottom.
		assertEquals("1 " + day(0), thisWeek.get(0));
		assertEquals("2 " + md(monday - 7) + "-" + md(monday - 13), thisWeek.get(thisWeek.size() - 1));
		// When today is not Monday, a gap card covers this Monday to yesterday, or only Monday
		// when today is Tuesday (monday == 8).
		if (monday > 7) {
			assertEquals("5 " + md(monday - 7) + (monday > 8 ? "-" + md(1) : ""), thisWeek.get(1));
		}

		pullUp(shapingPage(timeline).getView().findViewById(R.id.fragment_pull_refresh_view));
		Fresh.until(() -> list.getAdapter().getCount() > thisWeek.size());
		List<String> both = cards(list);
		// Last week, newest day first: summary card, a Friday-to-Sunday gap, Thursday, Wednesday,
		// a Tuesday gap, Monday, then the target card.
		assertEquals(Arrays.asList("3 null", "5 " + md(monday - 4) + "-" + md(monday - 6), "4 " + day(monday - 3),
				"4 " + day(monday - 2), "5 " + md(monday - 1), "4 " + day(monday), "2 " + md(monday) + "-" + md(monday - 6)),
				both.subList(thisWeek.size(), both.size()));
		int first = thisWeek.size();
		// Against the default goal of 300, Thursday's 6600 gives 200 (67%), Wednesday's 5000
		// rounds to 51%, and Monday's 3300 gives 100 (33%).
		assertEquals("67% of the goal is high", 0xFF16D9C2, background(list, first + 2));
		assertEquals("51% is moderate", 0xFFFFE050, background(list, first + 3));
		assertEquals("33% is low", 0xFFFF99AA, background(list, first + 5));

		// first - 1 is this week's target card; its set button starts the goal screen for a
		// result.
		list.getAdapter().getView(first - 1, null, list).findViewById(R.id.timeline_targetcard_set_bt).performClick();
		View pull = shapingPage(timeline).getView().findViewById(R.id.fragment_pull_refresh_view);
		// Scrolled to the foot before the reload, so the reload happens with the older week in
		// view.
		toFoot(pull);
		// The reload replaces the items, so a different first object marks its end; the cards must
		// then equal both weeks, not only this one.
		Object shown = list.getAdapter().getItem(0);
		shadowOf(timeline).receiveResult(shadowOf(timeline).getNextStartedActivityForResult().intent, 14002, null);
		Fresh.until(() -> list.getAdapter().getItem(0) != shown);
		assertEquals(both, cards(list));
		// This pull must bring the week two back, not last week again.
		pullUp(pull);
		Fresh.until(() -> list.getAdapter().getCount() > both.size());
		// Shows the week two back: its summary card, a Tuesday-to-Sunday gap, its Monday, its
		// target card and the end card, since nothing older is stored.
		assertEquals(Arrays.asList("3 null", "5 " + md(monday + 6) + "-" + md(monday + 1), "4 " + day(monday + 7),
				"2 " + md(monday + 7) + "-" + md(monday + 1), "6 null"), cards(list).subList(both.size(), list.getCount()));
		// Against the 600 goal, the summary card's 200 of 7 × 600 = 4200 rounds to 5%, and the day
		// card's 200 of 600 is 33%.
		assertEquals("完成5%", text(list.getAdapter().getView(both.size(), null, list), R.id.shapingtimelinesm_kalulipercent_tv));
		assertEquals("完成33%", text(list.getAdapter().getView(both.size() + 2, null, list), R.id.shapingtimeline_kalulipercent_tv));
		// Clicking the summary card passes that week's goal in the golaValue extra.
		assertEquals(600, click(timeline, list, both.size()).getIntExtra("golaValue", 0));
	}

	/** The first visit shows the guidance pages; the second pull there opens the list. */
	@Test
	public void guidancePullsLeadToTheList() {
		store(0, 1, 0, 3300, 2);
		TimeLineActivity timeline = open(app, 2, true);
		View page = shapingPage(timeline).getView();
		View guidance = page.findViewById(R.id.guidance_pull_refresh_view);
		assertEquals(View.VISIBLE, guidance.getVisibility());
		pullUp(guidance);
		// The first pull reveals tv111; the second hides the guidance and leaves the list with
		// today's card.
		assertEquals(View.VISIBLE, page.findViewById(R.id.tv111).getVisibility());
		pullUp(guidance);
		assertEquals(View.GONE, guidance.getVisibility());
		assertEquals("1 " + day(0), cards(list(timeline, 0)).get(0));
	}

	/** The target card opens the goal screen, and a goal stored there reloads the list. */
	@Test
	public void targetCardSetsThisWeeksGoal() {
		store(0, 1, 0, 3300, 2);
		TimeLineActivity timeline = open(app, 2, false);
		ListView list = list(timeline, 0);
		List<String> cards = cards(list);
		// The last card is the end card and the one before it is the target card, which shows the
		// default goal of 300 before any goal is set.
		int target = cards.size() - 2;
		assertEquals("6 null", cards.get(target + 1));
		View card = list.getAdapter().getView(target, null, list);
		assertEquals("300", ((TextView) card.findViewById(R.id.timeline_targetcard_calorie_tv)).getText().toString());
		card.findViewById(R.id.timeline_targetcard_set_bt).performClick();
		ShadowActivity.IntentForResult goal = shadowOf(timeline).getNextStartedActivityForResult();
		assertEquals(SettingGoalInfoActivity.class.getName(), goal.intent.getComponent().getClassName());

		SettingGoalInfoActivity setting = Robolectric.buildActivity(SettingGoalInfoActivity.class, goal.intent).setup().get();
		CircularSeekBar seekBar = (CircularSeekBar) setting.findViewById(R.id.settinggoal_csb);
		// Laid out as a 240-pixel square, a tap at its right middle (240, 120) sets 250, the value
		// checked in the database below.
		seekBar.layout(0, 0, 240, 240);
		long t = android.os.SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 120, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 240, 120, 0));
		setting.findViewById(R.id.settinggoal_confirm_bt).performClick();
		// Confirming asks through a dialog; its positive button stores the goal for this week's
		// Monday and finishes with result 14002.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fresh.until(() -> setting.isFinishing());
		assertEquals(14002, shadowOf(setting).getResultCode());
		assertEquals(250, DataBaseUtil.getInstance(app).getGoalValue(user.getIadding_id(), "fitnessgoal",
				CommonUtil.getMondayOfThisWeek() + " 00:00:00"));

		// Delivering 14002 to the timeline makes it reload, after which the target card carries
		// 250.
		shadowOf(timeline).receiveResult(goal.intent, 14002, null);
		Fresh.until(() -> ((DataInfoByDay) list.getAdapter().getItem(target)).getGoalValue() == 250);
	}

	/** A goal of 0 is refused. */
	@Test
	public void aGoalOfZeroIsRefused() {
		// Opened directly rather than from a card, with the account id passed under uuid.
		Intent intent = new Intent(app, SettingGoalInfoActivity.class).putExtra("sporttype", 13001)
				.putExtra("uuid", user.getIadding_id());
		SettingGoalInfoActivity setting = Robolectric.buildActivity(SettingGoalInfoActivity.class, intent).setup().get();
		CircularSeekBar seekBar = (CircularSeekBar) setting.findViewById(R.id.settinggoal_csb);
		seekBar.layout(0, 0, 240, 240);
		long t = android.os.SystemClock.uptimeMillis();
		// A press at the top middle (120, 0) leaves the value at 0.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 0, 0));
		setting.findViewById(R.id.settinggoal_confirm_bt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A goal of 0 shows the goal_novalue_error toast and stores nothing, so the lookup below
		// returns -1.
		Fresh.until(() -> app.getString(R.string.goal_novalue_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, DataBaseUtil.getInstance(app).getGoalValue(user.getIadding_id(), "fitnessgoal",
				CommonUtil.getMondayOfThisWeek() + " 00:00:00"));
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	/**
	 * Fetal movement day cards with the count, the pregnancy week from the due date, the
	 * busiest hour and a theme by the time of day; records closer than five minutes count once.
	 * After the sync button's reload, the next pull brings the week before those in view.
	 */
	@Test
	public void pregnancyListShowsCountsWeeksBusiestHoursAndThemes() {
		// A due date 70 days ahead puts today 210 days into a 280-day term, which is week 30 as
		// the top card shows.
		DataBaseUtil.getInstance(app).updateDueDate(day(-70));
		// Two hours back, held at 0 just after midnight so the hour stays valid.
		int hour = Math.max(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 2, 0);
		// Six records today; those at minutes 0 and 2 are under five minutes apart and count once,
		// so today's card shows 5.
		for (int minute : new int[] { 0, 2, 10, 20, 30, 40 }) {
			store(0, hour, minute, 1, 1);
		}
		int monday = daysSinceMonday() + 7;
		// Last week gets Tuesday 9:00 and 9:30, Wednesday 14:00, and Thursday 21:00, 21:20, 21:40
		// and 8:00; the week before gets one record on its Monday.
		store(monday - 1, 9, 0, 1, 1);
		store(monday - 1, 9, 30, 1, 1);
		store(monday - 2, 14, 0, 1, 1);
		for (int minute : new int[] { 0, 20, 40 }) {
			store(monday - 3, 21, minute, 1, 1);
		}
		store(monday - 3, 8, 0, 1, 1);
		store(monday + 7, 9, 0, 1, 1);
		TimeLineActivity timeline = open(app, 1, false);
		ListView list = list(timeline, 1);
		List<String> thisWeek = cards(list);
		assertEquals("1 " + day(0), thisWeek.get(0));
		View today = list.getAdapter().getView(0, null, list);
		assertEquals("5", text(today, R.id.pregnancytimeline_leftcount_tv));
		assertEquals("孕30周", text(today, R.id.pregnancytimeline_pregnancydate_tv));

		ViewPager pager = (ViewPager) timeline.findViewById(R.id.timeline_viewpager1);
		pullUp(((MyFragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.fragment_pull_refresh_view));
		Fresh.until(() -> list.getAdapter().getCount() > thisWeek.size());
		List<String> lastWeek = cards(list).subList(thisWeek.size(), list.getAdapter().getCount());
		// Index 0 is the card above last week's days, which follow newest first: Thursday,
		// Wednesday, Tuesday.
		assertEquals("2 " + day(monday - 3), lastWeek.get(1));
		assertEquals("2 " + day(monday - 2), lastWeek.get(2));
		assertEquals("2 " + day(monday - 1), lastWeek.get(3));
		int night = thisWeek.size() + 1;
		View card = list.getAdapter().getView(night, null, list);
		// Thursday's card has 4 records, and its busiest hour is 21:00-22:00 with 3 of them; its
		// background differs from Wednesday's (14:00) and Tuesday's (9:00).
		assertEquals("21:00-22:00", text(card, R.id.pregnancytimeline_bottoncenter_tv));
		assertEquals("3次", text(card, R.id.pregnancytimeline_bottonright_tv));
		assertEquals("4", text(card, R.id.pregnancytimeline_leftcount_tv));
		assertEquals(0xff748ea4, ((ColorDrawable) card.findViewById(R.id.pregnancytimeline_ly0).getBackground()).getColor());
		assertEquals(0xffffdf50, ((ColorDrawable) list.getAdapter().getView(night + 1, null, list)
				.findViewById(R.id.pregnancytimeline_ly0).getBackground()).getColor());
		assertEquals(0xff66b9f1, ((ColorDrawable) list.getAdapter().getView(night + 2, null, list)
				.findViewById(R.id.pregnancytimeline_ly0).getBackground()).getColor());

		// Clicking the card passes its count in the totlecount extra.
		list.performItemClick(card, night, 0);
		Intent detail = shadowOf(timeline).getNextStartedActivity();
		assertEquals(PregnancyDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(4, detail.getIntExtra("totlecount", 0));

		List<String> both = cards(list);
		View pull = ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.fragment_pull_refresh_view);
		// As with the target card, the sync button's reload must keep the weeks already in view,
		// so the page is first scrolled to its foot.
		toFoot(pull);
		Object shown = list.getAdapter().getItem(0);
		new Watch("L1-000001", "00:11:22:33:44:55", 150).record(System.currentTimeMillis(), 10, 2, 8);
		timeline.findViewById(R.id.timeline_titlebar_right_pb).performClick();
		Fresh.until(() -> list.getAdapter().getItem(0) != shown);
		assertEquals(both, cards(list));
		pullUp(pull);
		Fresh.until(() -> list.getAdapter().getCount() > both.size());
		// Shows the week two back: a Tuesday-to-Sunday card, its Monday record and a closing card.
		assertEquals(Arrays.asList("3 " + md(monday + 6) + "-" + md(monday + 1), "2 " + day(monday + 7), "4 null"),
				cards(list).subList(both.size(), list.getCount()));
	}


	/**
	 * Builds the card's view and clicks it as the list would, returning the activity the click
	 * started.
	 */
	private static Intent click(TimeLineActivity timeline, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return shadowOf(timeline).getNextStartedActivity();
	}

	/**
	 * Same as the card overload, but it reads a TextView from a whole activity.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A day card opens its detail, whose share button opens the sport share card. */
	@Test
	public void shapingDayCardOpensItsDetailAndShare() {
		// 6600 shows as 200.0 kcal, which is 67% of the default 300.
		store(0, 1, 0, 6600, 2);
		TimeLineActivity timeline = open(app, 2, false);
		ListView list = list(timeline, 0);
		cards(list);
		Intent detail = click(timeline, list, 0);
		assertEquals(ShapingDetailActivity.class.getName(), detail.getComponent().getClassName());
		ShapingDetailActivity shown = Fresh.open(detail);
		assertEquals("200.0", text(shown, R.id.shapingdetail_kaluli_tv));
		assertEquals("完成67%", text(shown, R.id.shapingdetail_kalulipercent_tv));
		shown.findViewById(R.id.shapingdetail_shart_tv).performClick();
		ShapingShareActivity share = Fresh.open(shadowOf(shown).getNextStartedActivity());
		assertEquals("今天消耗了200.0千卡", text(share, R.id.share_summary));
	}

	/** A fetal movement card opens its detail with the busiest hours, and its share card. */
	@Test
	public void pregnancyCardOpensItsDetailAndShare() {
		DataBaseUtil.getInstance(app).updateDueDate("2027-03-01");
		// Three records 10 minutes apart, none within five minutes of another, so the count is 3;
		// the hour is held at 0 just after midnight.
		int hour = Math.max(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 3, 0);
		for (int minute : new int[] { 0, 10, 20 }) {
			store(0, hour, minute, 1, 1);
		}
		TimeLineActivity timeline = open(app, 1, false);
		ListView list = list(timeline, 1);
		cards(list);
		PregnancyDetailActivity shown = Fresh.open(click(timeline, list, 0));
		assertEquals("3", text(shown, R.id.pregnancydetail_leftcount_tv));
		ListView hours = (ListView) shown.findViewById(R.id.pregnancydetail_listview);
		assertTrue(hours.getAdapter().getCount() >= 1);
		shown.findViewById(R.id.pregnancydetail_shart_tv).performClick();
		PregnancyShareActivity share = Fresh.open(shadowOf(shown).getNextStartedActivity());
		assertTrue(text(share, R.id.share_summary).startsWith("今天宝宝动了"));
	}

	/** The week summary card opens the week's detail with what the card holds. */
	@Test
	public void summaryCardOpensTheWeekDetail() {
		// Same as daysSinceMonday() + 7.
		int monday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 7;
		store(0, 1, 0, 3300, 2);
		// Last week gets 3300 on Monday and 6600 on Tuesday: 100 + 200 = 300 of a 7 × 300 = 2100
		// week goal, 14%. The Monday row shows 100, which is 33% of 300.
		store(monday, 10, 0, 3300, 2);
		store(monday - 1, 10, 0, 6600, 2);
		TimeLineActivity timeline = open(app, 2, false);
		ListView list = list(timeline, 0);
		int thisWeek = cards(list).size();
		ViewPager pager = (ViewPager) timeline.findViewById(R.id.timeline_viewpager1);
		pullUp(((MyFragmentPagerAdapter) pager.getAdapter()).getItem(0).getView()
				.findViewById(R.id.fragment_pull_refresh_view));
		Fresh.until(() -> list.getAdapter().getCount() > thisWeek);
		// Position thisWeek is the first card the pull added, the summary card.
		Intent summary = click(timeline, list, thisWeek);
		assertEquals(SummarycardWeekDetailActivity.class.getName(), summary.getComponent().getClassName());
		SummarycardWeekDetailActivity week = Fresh.open(summary);
		assertEquals("300", text(week, R.id.summarydetail_kaluli_tv));
		assertEquals("完成14%", text(week, R.id.summarydetail_kalulipercent_tv));
		ListView days = (ListView) week.findViewById(R.id.summarydetail_listview);
		// One row per day of the week, Monday first.
		assertEquals(7, days.getAdapter().getCount());
		View monday1 = days.getAdapter().getView(0, null, days);
		assertEquals("100", ((TextView) monday1.findViewById(R.id.summarydetail_item_value_tv)).getText().toString());
		assertEquals("33%", ((TextView) monday1.findViewById(R.id.summarydetail_item_percent_tv)).getText().toString());
	}

	/** A sync tapped before the watch service is bound leaves the button for a later tap. */
	@Test
	public void guidanceSyncBeforeTheServiceIsBoundWaits() {
		// BleService cannot be bound, so the sync tap never reaches a connected service.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleService.class));
		GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
				new Intent("com.selvebex.blewatch.activity.ACTION_SHAPING")).setup().get();
		guidance.findViewById(R.id.guidance_titlebar_right_pb).performClick();
		Fresh.drain();
		ShadowLooper.idleMainLooper();
		// The tap must not leave the button disabled.
		assertTrue(guidance.findViewById(R.id.guidance_titlebar_right_pb).isClickable());
	}

	/** The guidance screen by its action; two pulls open the timeline, and it syncs with the watch. */
	@Test
	public void guidanceOpensTheTimelineAndSyncs() throws Exception {
		Calendar now = Calendar.getInstance();
		// One type 2 record from an hour ago, for the sync to store.
		Watch watch = new Watch("L1-000001", "00:11:22:33:44:55", 150).record(now.getTimeInMillis() - 3600000, 99, 2, 8);
		GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
				new Intent("com.selvebex.blewatch.activity.ACTION_SHAPING")).setup().get();
		guidance.findViewById(R.id.guidance_titlebar_right_pb).performClick();
		// The sync stores the record and then starts the timeline.
		Fresh.until(() -> DataBaseUtil.getInstance(app).findDataInfo(user.getIadding_id(), 2).size() == 1);
		assertEquals(TimeLineActivity.class.getName(), Fresh.next(guidance).getComponent().getClassName());

		ViewPager pager = (ViewPager) guidance.findViewById(R.id.guidance_shaping_viewpager);
		View pull = ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.guidance_pull_refresh_view);
		pullUp(pull);
		// Runs 100 ms of main-looper time after each pull so delayed posts take effect.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, pull.findViewById(R.id.tv111).getVisibility());
		pullUp(pull);
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent timeline = Fresh.next(guidance);
		assertEquals(TimeLineActivity.class.getName(), timeline.getComponent().getClassName());
		// Shaping guidance opens the timeline as type 2, while pregnancy guidance has two pages.
		assertEquals(2, timeline.getIntExtra("type", 0));
		GuidanceActivity pregnancy = Robolectric.buildActivity(GuidanceActivity.class,
				new Intent("com.selvebex.blewatch.activity.ACTION_PREGNANCY")).setup().get();
		assertEquals(2, ((ViewPager) pregnancy.findViewById(R.id.guidance_shaping_viewpager)).getAdapter().getCount());
	}
}
