/*
 * Stand-in for the QQ SDK's Tencent, which no registry serves. It keeps the app id it was created
 * with; logout only logs.
 */
package com.tencent.tauth;

import android.content.Context;
import android.util.Log;

public class Tencent {

	private final String mAppId;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void logout(Context context) {
		Log.d("Tencent", "logout " + mAppId);
	}
}
