/*
 * Checks that Settings writes its defaults on the first init, keeps later user changes on a
 * repeated init and restores the defaults on masterReset, and that UiConfig.init keeps earlier
 * bound serials.
 */
package com.selvebex.blewatch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selvebex.blewatch.Fresh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * res/xml/default_settings.xml is applied at the first init and again on masterReset.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void firstInitAppliesDefaultsAndMasterResetRestoresThem() {
		Application app = Fresh.app();
		Settings settings = Settings.getInstance(app);
		assertEquals("1.0", settings.getString(Settings.KEY_IGNORE_UPDATE_VERSION, null));
		assertEquals(Integer.MAX_VALUE, settings.getInt(Settings.KEY_LAST_SYNC_BATTERY, 0));
		assertEquals(1010101, settings.getInt(Settings.KEY_LAST_GUIDANCE_TYPE, 0));
		assertTrue(settings.getBoolean(Settings.KEY_FIRST_SHOW_SPALSH, false));

		UiConfig.setIgnoreUpdateVersion("2.3");
		UiConfig.setFirstShowSplash(false);
		UiConfig.setLastGuidanceType(5);
		// A second init must not overwrite the 2.3 the user set.
		settings.init();
		assertEquals("a later init keeps what the user changed", "2.3",
				settings.getString(Settings.KEY_IGNORE_UPDATE_VERSION, null));

		Settings.masterReset(app);
		assertEquals("1.0", settings.getString(Settings.KEY_IGNORE_UPDATE_VERSION, null));
		assertTrue(settings.getBoolean(Settings.KEY_FIRST_SHOW_SPALSH, false));
		assertEquals(1010101, settings.getInt(Settings.KEY_LAST_GUIDANCE_TYPE, 0));
	}

	/** Every watch serial bound on the server is still known after a restart. */
	@Test
	public void boundSerialsAreKeptAcrossARestart() {
		Application app = Fresh.app();
		UiConfig.setBindSn("L1-000001");
		// After a second serial is set and UiConfig is initialised again, the first serial must
		// still be part of the bound-serial string.
		UiConfig.setBindSn("L1-000002");
		UiConfig.init(app);
		assertTrue(UiConfig.getBindSn().contains("L1-000001"));
	}
}
