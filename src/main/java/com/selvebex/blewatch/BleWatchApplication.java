package com.selvebex.blewatch;

import android.app.Application;
import android.content.Intent;

import com.selvebex.blewatch.service.BackGroundService;
import com.selvebex.blewatch.settings.UiConfig;

/**
 * The app's start: loads the settings cache before any screen reads it, then starts the
 * background update check and cloud sync.
 */
public class BleWatchApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		UiConfig.init(this);
		startService(new Intent(this, BackGroundService.class));
	}
}
