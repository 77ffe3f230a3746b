/*
 * Checks a remote endpoint for a newer Android build and reports the outcome through two abstract
 * hooks. On the background thread it fetches JSON and stores the "android" object's version and
 * downloadUrl in protected fields that subclasses can read. On the UI thread it compares that
 * version with the installed versionName, both converted to floats through
 * CommonUtil.toFloatString. It can first skip a version the user chose to ignore, as stored in
 * UiConfig.
 */
package com.selvebex.blewatch.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.selvebex.blewatch.settings.UiConfig;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class CheckUpdateAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private final String CHECK_UPDATE_URL = "https://api.vendor.example/watch/get_version";

	protected String mVersion;
	protected String mDownloadUrl;
	
	/**
	 * When true, a remote version equal to UiConfig's ignored version ends the check silently.
	 */
	private Boolean mNeedCheckIgnore = true;
	private Context mContext;

	public CheckUpdateAsyncTask(Context context, Boolean checkIgnore) {
		mContext = context;
		mNeedCheckIgnore = checkIgnore;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		HttpGet httpGetVersion = new HttpGet(HttpUtils.serverUrl(CHECK_UPDATE_URL));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			try {
				HttpResponse httpResponse = httpClient.execute(httpGetVersion);
				// Any non-200 status leaves both fields null, so the task reports false.
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(httpResponse.getEntity());
					JSONTokener jsonTokener = new JSONTokener(result);
					Object jsonNextValue = jsonTokener.nextValue();
					if (jsonNextValue != null && jsonNextValue instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject)jsonNextValue;
						JSONObject androidUpdateInfo = jsonObject.getJSONObject("android");
						if(androidUpdateInfo != null){
							// A value that is not a String throws ClassCastException, which the
							// outer Throwable catch swallows.
							mVersion = (String) androidUpdateInfo.get("version");
							mDownloadUrl = (String) androidUpdateInfo.get("downloadUrl");
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Throwable t) {
			
		} finally {
			// Runs on every path, so the client's connections are released even after a failure.
			httpClient.getConnectionManager().shutdown();
		}
		// True only when both the version and the download URL are non-empty.
		return !TextUtils.isEmpty(mVersion) && !TextUtils.isEmpty(mDownloadUrl);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			try {
				PackageManager manager = mContext.getPackageManager();
				PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
				String currentVersion = info.versionName;
				String ignoreVersion = UiConfig.getIgnoreUpdateVersion();
				if (mNeedCheckIgnore) {
					// This return calls neither hook.
					if (mVersion.equals(ignoreVersion))
						return;
				}
				// A parse failure or a missing package lands in the catch below, and again neither
				// hook runs.
				float curVersionNumber = Float.parseFloat(CommonUtil.toFloatString(currentVersion));
				float targetVersionNumber = Float.parseFloat(CommonUtil.toFloatString(mVersion));
				if (targetVersionNumber > curVersionNumber) {
					// New Version detected, Notice user to update
					Log.d("Update", "New version detected, notice user to update");
					onNewVersionDetected();
				} else {
					// No new version
					onNoNewVersionDetected();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			onNoNewVersionDetected();
		}
	}

	protected abstract void onNewVersionDetected();
	protected abstract void onNoNewVersionDetected();
}
