/*
 * Shows the installed version name after a fixed label and closes on the top button.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.umeng.analytics.MobclickAgent;

/**
 * About the app: its version and the company's website.
 */
public class SettingAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingabout);
		String versionName;
		try {
			// Read from the package manager, so it follows the installed build; a version name 1.2
			// shows as the label plus " V1.2".
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the text ends in a bare " V".
			versionName = "";
		}
		((TextView) findViewById(R.id.settingabouttext)).setText(getString(R.string.settingaboutverson) + " V"
				+ versionName);
		findViewById(R.id.settingabout_top_ib).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
