/*
 * Exercises the settings screens, the due-date picker, about, the feedback mail, the update check
 * from the screen and from BackGroundService, and sharing a card image, all under Robolectric
 * against a CloudServer. Each test builds activities, clicks their views and then checks what they
 * left behind: the next started intent, the latest toast or dialog, the database, UiConfig, or
 * what the server recorded as synced. Work that finishes asynchronously is awaited with
 * Fresh.until polling a condition. setUp gives every test a fresh application, a running server
 * and a user logged in with one fixed phone number, and tearDown undoes all three.
 */
package com.selvebex.blewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvebex.blewatch.Fresh;
import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.host.Watch;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.views.MyFragmentPagerAdapter;
import com.selvebex.blewatch.views.TimelineTest;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.service.BackGroundService;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.share.ShapingShareActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

/**
 * Settings and its entries, the due date, about, feedback, the update check from the
 * screen and from the background service, and sharing a card.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private Application app;
	/**
	 * Server the screens talk to; tests raise its version and downloadUrl to force an update offer
	 * and read back uploads through synced().
	 */
	private CloudServer cloud;
	private UserInfo user;

	@Before
	public void setUp() throws Exception {
		app = Fresh.app();
		cloud = Fresh.cloud();
		// Logs in with a bare national number; the settings screen is expected to show it as
		// +8613800000001.
		user = Fresh.loggedInUser(cloud, "13800000001");
	}

	@After
	public void tearDown() {
		Fresh.drain();
		cloud.stop();
		// System properties are JVM-wide, so the server property is cleared to keep it from
		// reaching the next test.
		System.clearProperty("blewatch.server");
	}

	/**
	 * Throws ClassCastException if the id does not belong to a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the next activity the screen started, or null if none; Robolectric removes it from
	 * the queue, so each call sees a later start.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The settings screen shows the user and opens each of its entries. */
	@Test
	public void settingsShowTheUserAndOpenEachEntry() {
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		// The user name is filled in asynchronously, so wait for it before comparing.
		Fresh.until(() -> text(settings, R.id.username).length() > 0);
		assertEquals("+8613800000001", text(settings, R.id.username));
		// With no due date stored, the field falls back to today's date in yyyy-MM-dd form.
		assertEquals("no due date shows today", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(settings, R.id.duedate1));
		assertEquals("V1.0", text(settings, R.id.settingVerson));
		assertEquals(SettingAccountActivity.class.getName(), click(settings, R.id.setting_account_rl).getComponent().getClassName());
		// The due-date screen is started for a result, so it is read from the for-result queue
		// instead of through click.
		settings.findViewById(R.id.setting_duedate_rl).performClick();
		assertEquals(SettingDuedateActivity.class.getName(),
				shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(SettingAboutActivity.class.getName(), click(settings, R.id.setting_about_rl).getComponent().getClassName());
		assertEquals(FeedBackActivity.class.getName(), click(settings, R.id.setting_Readvicetext_rl).getComponent().getClassName());
	}

	/** The picked due date is stored for the user and synced; back cancels. */
	@Test
	public void dueDateIsPickedStoredAndSynced() {
		SettingDuedateActivity dueDate = Robolectric.setupActivity(SettingDuedateActivity.class);
		// The field is considered ready once it holds a full 10-character yyyy-MM-dd date.
		Fresh.until(() -> text(dueDate, R.id.settinglogin_center_l1_et_date).length() == 10);
		dueDate.findViewById(R.id.settinglogin_center_l1_et_date).performClick();
		Fresh.until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.settingduedatechoice), shadowOf(picker).getTitle().toString());
		// DatePicker months are zero-based, so month 4 is May and the field must read 2027-05-09.
		picker.updateDate(2027, 4, 9);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Fresh.until(() -> "2027-05-09".equals(text(dueDate, R.id.settinglogin_center_l1_et_date)));
		// The confirm button finishes with RESULT_OK, stores the date and uploads it under
		// pregnantInfo as expected_date.
		dueDate.findViewById(R.id.settinglogin_center_l1_ib).performClick();
		Fresh.until(dueDate::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(dueDate).getResultCode());
		assertEquals("2027-05-09", DataBaseUtil.getInstance(app).getDueDate());
		Fresh.until(() -> cloud.synced("pregnantInfo").contains("expected_date"));

		// A fresh instance whose top back button must finish with RESULT_CANCELED and store
		// nothing new.
		SettingDuedateActivity cancelled = Robolectric.setupActivity(SettingDuedateActivity.class);
		cancelled.findViewById(R.id.settingduedate_top_ib).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());
	}

	/** About shows the version. */
	@Test
	public void aboutShowsTheVersion() {
		assertEquals("版本 V1.0", text(Robolectric.setupActivity(SettingAboutActivity.class), R.id.settingabouttext));
	}

	/** Feedback goes out as a mail; empty text or no mail app gives its toast. */
	@Test
	public void feedbackSendsAMailOrSaysWhyNot() {
		FeedBackActivity feedback = Robolectric.setupActivity(FeedBackActivity.class);
		feedback.findViewById(R.id.btn_setting_feedback_submit).performClick();
		// Submitting with an empty content field only shows this toast.
		assertEquals("Please fill feedback content", ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.feedback_content_editor)).setText("The strap is too short");
		// With checkActivities on, Robolectric refuses intents no installed app resolves, so
		// sending the mail fails and the screen shows emailnotfound and stays open.
		shadowOf(app).checkActivities(true);
		feedback.findViewById(R.id.btn_setting_feedback_submit).performClick();
		assertEquals(app.getString(R.string.emailnotfound), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		// Turned off again so the mail intent is recorded; the contact text ends up in the subject
		// and the content in the body.
		shadowOf(app).checkActivities(false);
		((EditText) feedback.findViewById(R.id.feedback_contact_editor)).setText("me@home.example");
		Intent mail = click(feedback, R.id.btn_setting_feedback_submit);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@contact.example", mail.getDataString());
		assertEquals("FeedBack from: me@home.example", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("The strap is too short", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A newer version on the server opens the dialog; download opens it, ignore stores it. */
	@Test
	public void updateCheckFromSettings() {
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		settings.findViewById(R.id.setting_checkupdate_rl).performClick();
		// With the server at its default version the check ends in the up-to-date toast and opens
		// no dialog.
		Fresh.until(() -> "当前版本已为最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// A server version above the app's V1.0 makes the same tap open NewVersionDialogActivity
		// with that version in its text.
		cloud.version = "1.1";
		cloud.downloadUrl = "http://127.0.0.1/blewatch-1.1.apk";
		settings.findViewById(R.id.setting_checkupdate_rl).performClick();
		Intent dialog = Fresh.next(settings);
		assertEquals(NewVersionDialogActivity.class.getName(), dialog.getComponent().getClassName());
		NewVersionDialogActivity shown = Fresh.open(dialog);
		assertEquals("新版本1.1已经发布，是否下载？", text(shown, R.id.dialog_content_text));
		Intent download = click(shown, R.id.btn_download);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1/blewatch-1.1.apk", download.getDataString());

		// A second dialog from the same intent; ignore stores the offered version so it is not
		// offered again.
		Fresh.open(dialog).findViewById(R.id.btn_ignore).performClick();
		assertEquals("1.1", UiConfig.getIgnoreUpdateVersion());

		// Started without extras there is no download link, so download only finishes the dialog
		// and starts nothing.
		NewVersionDialogActivity noLink = Robolectric.setupActivity(NewVersionDialogActivity.class);
		noLink.findViewById(R.id.btn_download).performClick();
		assertTrue(noLink.isFinishing());
		assertEquals(null, shadowOf(noLink).getNextStartedActivity());
	}

	/** The background service checks for an update (unless ignored) and runs the cloud sync. */
	@Test
	public void backgroundServiceChecksForUpdatesAndSyncs() {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// A single type-2 record of value 500 that the service's sync must upload; it is checked
		// at the end as data=500 under sport.
		DataBaseUtil.getInstance(app).addDataInfo(new DataInfo(user.getIadding_id(), 2, 500, 8, "2026-03-02 10:15:00"));
		cloud.version = "1.2";
		Robolectric.buildService(BackGroundService.class).create();
		// Peek leaves the intent queued so the next line can take it and read its version extra.
		Fresh.until(() -> {
			Intent started = shadowOf(app).peekNextStartedActivity();
			return started != null && NewVersionDialogActivity.class.getName().equals(started.getComponent().getClassName());
		});
		assertEquals("1.2", shadowOf(app).getNextStartedActivity().getStringExtra("version"));
		assertTrue(UiConfig.getLastAutoCloudSyncTime() > 0);
		Fresh.until(() -> cloud.synced("sport").contains("data=500"));

		// Ignoring 1.2 and zeroing the last check time makes the next service run check again and
		// not open the dialog.
		UiConfig.setIgnoreUpdateVersion("1.2");
		UiConfig.setLastCheckUpdateTime(0);
		Robolectric.buildService(BackGroundService.class).create();
		Fresh.until(() -> UiConfig.getLastCheckUpdateTime() > 0);
		// After the check has run, one more second of main-looper time lets any posted start
		// happen before asserting that none did.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	/** With the network down at creation, the service syncs once it is back a period later. */
	@Test
	public void backgroundServiceSyncsWhenTheNetworkComesBack() {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// With no active network at creation the service records no sync time.
		shadowOf(connectivity).setDefaultNetworkActive(false);
		Robolectric.buildService(BackGroundService.class).create();
		assertEquals(0, UiConfig.getLastAutoCloudSyncTime());
		shadowOf(connectivity).setDefaultNetworkActive(true);
		// Thirty minutes of main-looper time run the service's delayed work, which now sees the
		// network up and syncs.
		ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
		assertTrue(UiConfig.getLastAutoCloudSyncTime() > 0);
	}

	/** A picked picture becomes the card's background and the card is shared as a PNG. */
	@Test
	public void aPickedPictureBecomesTheBackgroundAndTheCardIsShared() throws Exception {
		Calendar today = Calendar.getInstance();
		// Moves the record to today's midnight hour, converted to GMT, so it lands on today's
		// card; minutes and seconds keep their current values.
		today.set(Calendar.HOUR_OF_DAY, 0);
		DataBaseUtil.getInstance(app).addDataInfo(new DataInfo(user.getIadding_id(), 2, 3300, 8,
				CommonUtil.LocalTime2GMT0(today.getTime(), TimeZone.getDefault())));
		Watch.phone(app, true, BleService.class);
		TimeLineActivity timeline = TimelineTest.open(app, 2, false);
		ViewPager pager = (ViewPager) timeline.findViewById(R.id.timeline_viewpager1);
		// The card list lives in the first fragment of the timeline's pager.
		ListView cards = (ListView) ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.fragment_list);
		TimelineTest.cards(cards);
		// Tapping the first card opens ShapingDetailActivity, whose share entry opens
		// ShapingShareActivity.
		cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
		ShapingDetailActivity detail = Fresh.open(shadowOf(timeline).getNextStartedActivity());
		ShapingShareActivity share = Fresh.open(click(detail, R.id.shapingdetail_shart_tv));
		share.findViewById(R.id.share_pick).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The pick intent is also queued as a plain start; it is taken here so the later wait for
		// the chooser is not handed it.
		shadowOf(share).getNextStartedActivity();

		// A real 40 x 30 PNG file, so the share screen has an image it can decode for the
		// background.
		File photo = File.createTempFile("photo", ".png");
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Delivers the pick result with the file Uri as data, as a gallery app would.
		shadowOf(share).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ImageView background = (ImageView) share.findViewById(R.id.share_background);
		Fresh.until(() -> background.getDrawable() instanceof BitmapDrawable);
		// The empty-logo placeholder is hidden once a background picture is set.
		assertEquals(View.GONE, share.findViewById(R.id.share_logo_empty).getVisibility());

		// Makes sure /sdcard exists before the card image is written for sharing.
		new File("/sdcard").mkdirs();
		share.findViewById(R.id.multi_share_button).performClick();
		share.findViewById(R.id.multi_share_button).performClick();
		Intent chooser = Fresh.next(share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT; it must carry a PNG whose file
		// is not empty.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(card);
		assertTrue(new File(card.getPath()).length() > 0);
	}
}
