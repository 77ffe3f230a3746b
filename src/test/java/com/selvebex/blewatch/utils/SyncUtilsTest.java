/*
 * Checks cloud sync through SyncUtils for two phones of one account, played by swapping the app's
 * blewatch.db file and the phone's device id. A device keeps its database in a temporary file
 * between turns; each turn adds local records, runs every sync against CloudServer, and then
 * checks that records, due date and goals from the other device have arrived. Further tests cover
 * a failed download being fetched again, reading back a user with no nickname, time-zone and
 * locale formatting, and uploads and downloads larger than one batch. Records are written with GMT
 * times, and downloaded ones come back in local time on the whole hour.
 */
package com.selvebex.blewatch.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.selvebex.blewatch.Fresh;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.UserInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * Two devices of one account sync fetal movements, sport, the due date and goals through the
 * cloud stand-in, and each ends with the other's records.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncUtilsTest {
	private Application app;
	private CloudServer cloud;
	private UserInfo user;

	@Before
	public void setUp() throws Exception {
		app = Fresh.app();
		cloud = Fresh.cloud();
		// Granted before logging in because each device is told apart by its TelephonyManager
		// device id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		user = Fresh.loggedInUser(cloud, "13800000001");
	}

	@After
	public void tearDown() {
		cloud.stop();
		System.clearProperty("blewatch.server");
	}

	private DataBaseUtil db() {
		return DataBaseUtil.getInstance(app);
	}

	/** The phone whose device id is cid, with the given database file as its storage. */
	private void device(String cid, File storage) throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(cid);
		File file = app.getDatabasePath("blewatch.db");
		if (storage.exists()) {
			Files.copy(storage.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			app.deleteDatabase("blewatch.db");
			DataBaseUtil.newInstance(app).addUserInfochr(user);
		}
		DataBaseUtil.newInstance(app);
	}

	private void keep(File storage) throws Exception {
		Files.copy(app.getDatabasePath("blewatch.db").toPath(), storage.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Local time daysAgo days back at hour:minute:00, converted to GMT; with the zone at UTC+5:30,
	 * hour 10 and minute 0 give 04:30 on that day.
	 */
	private static String gmt(int daysAgo, int hour, int minute) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, -daysAgo);
		at.set(Calendar.HOUR_OF_DAY, hour);
		at.set(Calendar.MINUTE, minute);
		at.set(Calendar.SECOND, 0);
		return CommonUtil.LocalTime2GMT0(at.getTime(), TimeZone.getDefault());
	}

	/**
	 * Local time at the top of the hour, the form downloaded records take: a record written as
	 * gmt(2, 10, 5) comes back as local(2, 10).
	 */
	private static String local(int daysAgo, int hour) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, -daysAgo);
		at.set(Calendar.HOUR_OF_DAY, hour);
		at.set(Calendar.MINUTE, 0);
		at.set(Calendar.SECOND, 0);
		return CommonUtil.Date2StringTime(at.getTime());
	}

	private void syncAll() {
		SyncUtils sync = new SyncUtils(app);
		sync.syncPregnancy();
		sync.syncShaping();
		sync.syncDueData();
		sync.syncGoalData();
	}

	/**
	 * Each record as ltime=value, so a test can check a time and value pair in one contains call.
	 */
	private List<String> times(int type) {
		List<String> times = new ArrayList<>();
		for (DataInfo info : db().findDataInfo(user.getIadding_id(), type)) {
			times.add(info.getLtime() + "=" + info.getIvalue());
		}
		return times;
	}

	@Test
	public void twoDevicesEndWithEachOthersRecords() throws Exception {
		File a = File.createTempFile("deviceA", ".db"), b = File.createTempFile("deviceB", ".db");
		// The temporary files are deleted so the first device call builds a fresh database instead
		// of copying an empty file.
		a.delete();
		b.delete();
		String monday = CommonUtil.getMondayOfThisWeek() + " 00:00:00";
		// Goals are keyed by the Monday of their week, this week for device A and last week for
		// device B.
		String lastMonday = CommonUtil.getMondayOfWeek(System.currentTimeMillis() - CommonUtil.weekTimeInMillis) + " 00:00:00";

		device("A", a);
		db().addDataInfo(new DataInfo(user.getIadding_id(), 1, 1, 8, gmt(2, 9, 0)));
		db().addDataInfo(new DataInfo(user.getIadding_id(), 1, 1, 8, gmt(2, 9, 30)));
		db().addDataInfo(new DataInfo(user.getIadding_id(), 2, 1200, 8, gmt(2, 10, 5)));
		db().updateDueDate("2027-03-01");
		db().addGoalInfo(user.getIadding_id(), "fitnessgoal", 400, monday);
		syncAll();
		keep(a);

		device("B", b);
		db().addDataInfo(new DataInfo(user.getIadding_id(), 1, 1, 8, gmt(1, 20, 0)));
		db().addDataInfo(new DataInfo(user.getIadding_id(), 2, 700, 8, gmt(1, 18, 0)));
		db().updateDueDate("2027-04-01");
		db().addGoalInfo(user.getIadding_id(), "fitnessgoal", 350, lastMonday);
		syncAll();
		keep(b);
		// B ends with its own type-1 record plus A's two, three in all.
		assertEquals(3, db().findDataInfo(user.getIadding_id(), 1).size());
		assertTrue(times(2).toString(), times(2).contains(local(2, 10) + "=1200"));
		// B still holds A's due date and goal after its own sync, although it set 2027-04-01
		// itself.
		assertEquals("2027-03-01", db().getDueDate());
		assertEquals(400, db().getGoalValue(user.getIadding_id(), "fitnessgoal", monday));

		device("A", a);
		db().addDataInfo(new DataInfo(user.getIadding_id(), 1, 1, 8, gmt(0, 0, 30)));
		db().addDataInfo(new DataInfo(user.getIadding_id(), 2, 100, 8, gmt(0, 0, 30)));
		syncAll();
		// A now has its two, its new one and B's one, four in all, and B's due date and last
		// week's goal as well.
		assertEquals("a device receives when it has new records of its own to send", 4, db().findDataInfo(user.getIadding_id(), 1).size());
		assertTrue(times(2).toString(), times(2).contains(local(1, 18) + "=700"));
		assertEquals("2027-04-01", db().getDueDate());
		assertEquals(350, db().getGoalValue(user.getIadding_id(), "fitnessgoal", lastMonday));
		// The type-1 and type-2 counts together equal all of the user's records, so no record of
		// any other type came down.
		assertEquals("all of a user's records", times(1).size() + times(2).size(), db().findDataInfo(user.getIadding_id()).size());
	}

	/** A download that fails leaves the sync times, so the next sync fetches it again. */
	@Test
	public void aFailedDownloadComesOnTheNextSync() throws Exception {
		File a = File.createTempFile("deviceA", ".db"), b = File.createTempFile("deviceB", ".db");
		a.delete();
		b.delete();
		device("A", a);
		db().addDataInfo(new DataInfo(user.getIadding_id(), 1, 1, 8, gmt(2, 9, 0)));
		db().updateDueDate("2027-03-01");
		syncAll();

		device("B", b);
		db().addDataInfo(new DataInfo(user.getIadding_id(), 1, 1, 8, gmt(1, 20, 0)));
		db().updateDueDate("2027-04-01");
		// Makes the server fail the recv_handle request, so B's download fails and both sync times
		// stay at 0.
		cloud.unavailable = "recv_handle";
		syncAll();
		assertEquals(0, db().findLoginUserInfo().getLbasedue_sync_time());
		assertEquals(0, db().findLoginUserInfo().getLduedate_sync_time());
		cloud.unavailable = null;
		db().addDataInfo(new DataInfo(user.getIadding_id(), 1, 1, 8, gmt(0, 0, 30)));
		// With the server back, the next sync fetches A's record again: B's two plus A's one make
		// three, and A's due date arrives.
		syncAll();
		assertEquals(3, db().findDataInfo(user.getIadding_id(), 1).size());
		assertEquals("2027-03-01", db().getDueDate());
	}

	/** The logged-in user reads back whole without a nickname. */
	@Test
	public void aUserWithoutNicknameReadsBackWhole() {
		UserInfo other = new UserInfo();
		other.setIadding_id(user.getIadding_id() + 1);
		other.setCadding_token("token2");
		other.setCphone("13800000002");
		other.setIslogin(1);
		// All users' login status is updated before the second user is added with islogin 1, and
		// that user must be the one read back.
		db().updateAllUserStatus();
		db().addUserInfochr(other);
		assertEquals("13800000002", db().findLoginUserInfo().getCphone());
	}

	/** Local times turn into GMT from the zone given, and numbers format in any locale. */
	@Test
	public void timesAndNumbersConvertInAnyZoneAndLocale() {
		// Asia/Kolkata is UTC+5:30, so 10:00 there is 04:30 GMT.
		assertEquals("2026-03-02 04:30:00", CommonUtil.LocalTime2GMT0("2026-03-02 10:00:00", TimeZone.getTimeZone("Asia/Kolkata")));
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// formatDouble follows the default locale's decimal separator, so under the German
			// locale 2.5 gives 2,5.
			assertEquals("2,5", CommonUtil.formatDouble(2.5));
			assertEquals("0.1", CommonUtil.formatDouble(0.01));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Uploads of sport and fetal movements go in batches of the service's size, and downloads come back in its batches. */
	@Test
	public void moreHoursThanOneBatchGoUpAndComeBackWhole() throws Exception {
		File a = File.createTempFile("deviceA", ".db"), b = File.createTempFile("deviceB", ".db");
		a.delete();
		b.delete();
		device("A", a);
		for (int hour = 0; hour < 150; hour++) {
			// 150 hourly records counting back from 10 days ago: hour 30 falls 11 days back at
			// 06:15, and values run from 10 to 159.
			db().addDataInfo(new DataInfo(user.getIadding_id(), 2, 10 + hour, 8, gmt(10 + hour / 24, hour % 24, 15)));
			db().addDataInfo(new DataInfo(user.getIadding_id(), 1, 1, 8, gmt(10 + hour / 24, hour % 24, 15)));
		}
		new SyncUtils(app).syncShaping();
		new SyncUtils(app).syncPregnancy();
		// Every one of the 150 hours of each kind reaches the server, one line per hour, though
		// that is more than one batch.
		assertEquals(150, cloud.synced("sport").split("\n").length);
		assertEquals(150, cloud.synced("fetalMovement").split("\n").length);

		device("B", b);
		db().addDataInfo(new DataInfo(user.getIadding_id(), 2, 5, 8, gmt(0, 0, 10)));
		db().addDataInfo(new DataInfo(user.getIadding_id(), 1, 1, 8, gmt(0, 0, 10)));
		new SyncUtils(app).syncShaping();
		new SyncUtils(app).syncPregnancy();
		// B ends with its own record plus A's 150.
		assertEquals(151, db().findDataInfo(user.getIadding_id(), 2).size());
		assertEquals(151, db().findDataInfo(user.getIadding_id(), 1).size());
		// A's first sport hour, value 10 at 00:15 ten days back, comes down as that day's local
		// midnight hour.
		assertTrue(times(2).contains(local(10, 0) + "=10"));
	}
}
