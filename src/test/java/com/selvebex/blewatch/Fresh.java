package com.selvebex.blewatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.service.CBleService;
import com.selvebex.blewatch.settings.Settings;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.HttpUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cloud.CloudServer;

/**
 * Robolectric keeps static fields from one test to the next while each test gets a new application
 * with empty preferences and database: the singletons are pointed at this test's application, as
 * a new process would have them. Also waits for the app's background work as a user would.
 */
public class Fresh {

	public static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			Field instance = Settings.class.getDeclaredField("sInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		UiConfig.init(app);
		DataBaseUtil.newInstance(app);
		BleService.mBluetoothDeviceAddress = null;
		BleService.isScanning = BleService.deviceHasFound = BleService.deviceHasConnected = false;
		CBleService.isScanning = CBleService.deviceHasFound = CBleService.deviceHasConnected = false;
		return app;
	}

	/**
	 * A user registered on the cloud stand-in and logged in here, as after the registration
	 * screens (the phone is "+86" and the number).
	 */
	public static UserInfo loggedInUser(CloudServer cloud, String number) throws Exception {
		String phone = "+86" + number, server = cloud.baseUrl();
		JSONObject sent = new JSONObject(HttpUtils.httpPost(server + "/account/phone_send_code",
				form("phone", phone, "type", "register"), null));
		JSONObject account = new JSONObject(HttpUtils.httpPost(server + "/account/register", form("phone", phone,
				"password", "secret1", "codeId", sent.getString("codeId"), "code", cloud.lastCode(phone)), null));
		JSONObject token = new JSONObject(HttpUtils.httpPost(server + "/oauth2/token",
				form("username", phone, "password", "secret1"), null));
		UserInfo user = new UserInfo();
		user.setIadding_id(account.getInt("uid"));
		user.setCadding_token(token.getString("access_token"));
		user.setCnickname(phone);
		user.setCphone(number);
		user.setIslogin(1);
		DataBaseUtil.getInstance(RuntimeEnvironment.getApplication()).addUserInfochr(user);
		return user;
	}

	/** Stores a record of the user taken daysAgo days before now at the local hour and minute, as a sync would. */
	public static void record(UserInfo user, int daysAgo, int hour, int minute, int count, int type) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, -daysAgo);
		at.set(Calendar.HOUR_OF_DAY, hour);
		at.set(Calendar.MINUTE, minute);
		at.set(Calendar.SECOND, 0);
		DataBaseUtil.getInstance(RuntimeEnvironment.getApplication()).addDataInfo(new DataInfo(user.getIadding_id(), type,
				count, 8, CommonUtil.LocalTime2GMT0(at.getTime(), TimeZone.getDefault())));
	}

	private static List<NameValuePair> form(String... namesAndValues) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return form;
	}

	/** Starts the cloud service stand-in and points the app at it. */
	public static CloudServer cloud() throws Exception {
		CloudServer server = new CloudServer(0);
		System.setProperty("blewatch.server", server.baseUrl());
		return server;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		ShadowLooper.idleMainLooper();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Waits for the app's queued AsyncTasks to end, so that none still works against this test's
	 * service and database when they go.
	 */
	public static void drain() {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			done.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The next screen that activity opens, once it has opened one. */
	public static Intent next(Activity activity) {
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens the screen that intent names, as the system would. */
	public static <T extends Activity> T open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
