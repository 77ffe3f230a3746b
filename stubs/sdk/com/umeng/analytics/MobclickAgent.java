/*
 * Stand-in for the analytics SDK's MobclickAgent, which no registry serves. It only logs what the
 * app reports (page and activity visits, events); nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getSimpleName());
	}

	public static void onPageStart(String pageName) {
		Log.d(TAG, "page start " + pageName);
	}

	public static void onPageEnd(String pageName) {
		Log.d(TAG, "page end " + pageName);
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "event " + eventId);
	}
}
