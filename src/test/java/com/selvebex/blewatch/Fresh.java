package com.selvebex.blewatch;

import android.app.Application;

import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.settings.Settings;
import com.selvebex.blewatch.settings.UiConfig;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static fields from one test to the next while each test gets a new application
 * with empty preferences and database: the singletons are pointed at this test's application, as
 * a new process would have them.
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
}
