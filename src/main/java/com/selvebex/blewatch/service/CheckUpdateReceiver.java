/*
 * Turns two broadcasts into screens: a new-version broadcast opens NewVersionDialogActivity with
 * the version and download URL, and CBleService's ACTION_OPENBLUETOOTH opens the system prompt to
 * turn on Bluetooth.
 */
package com.selvebex.blewatch.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selvebex.blewatch.activity.NewVersionDialogActivity;

public class CheckUpdateReceiver extends BroadcastReceiver {
	private String mNewVersion;
	private String mDownloadUrl;
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (intent.getAction().equals("com.selvebex.blewatch.ACTION_NEW_VERSION_DETECTED")) {
			mNewVersion = bundle.getString("version");
			mDownloadUrl = bundle.getString("download_url");
			Intent dialogIntent = new Intent(context, NewVersionDialogActivity.class);
			// A receiver's Context is not an Activity, so starting an activity from it requires
			// FLAG_ACTIVITY_NEW_TASK.
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.putExtra("version", mNewVersion);
			dialogIntent.putExtra("download_url", mDownloadUrl);
			context.startActivity(dialogIntent);
		} else if (intent.getAction().equals(CBleService.ACTION_OPENBLUETOOTH)) {
			Intent intent2 = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent2);
		}
	}
}
