package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started on a cleared task when the user leaves the app, so closing it closes the whole app.
 */
public class ExitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
