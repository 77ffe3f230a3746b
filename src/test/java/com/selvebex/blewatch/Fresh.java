package com.selvebex.blewatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.settings.Settings;
import com.selvebex.blewatch.settings.UiConfig;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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
		return app;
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
