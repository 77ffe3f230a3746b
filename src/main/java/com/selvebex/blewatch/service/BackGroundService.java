/*
 * Runs two self-rescheduling loops on a Handler for as long as the service lives. One loop checks
 * for a new app version about every two hours and broadcasts ACTION_NEW_VERSION_FOUND with the
 * version and download URL when one is found. The other runs the SyncUtils cloud sync calls about
 * every thirty minutes on an AsyncTask. Each loop stores its last run time in UiConfig and skips
 * the work when less than its period has passed, but every path queues its next message. onDestroy
 * clears the queue, which ends both loops.
 */
package com.selvebex.blewatch.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CheckUpdateAsyncTask;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.SyncUtils;

/**
 * 常驻后台Service
 * <p>
 * 自动运行 
 * 自动检查更新 
 * 自动定时同步数据：每隔30分钟同步一次
 * 
 */
public class BackGroundService extends Service {
	private static final String TAG = "BackGroundService";
	
	/**
	 * Sent by the update task below; receivers read EXTRA_VERSION and EXTRA_DOWNLOAD_URL from the
	 * intent.
	 */
	public static final String ACTION_NEW_VERSION_FOUND = "com.selvebex.blewatch.ACTION_NEW_VERSION_DETECTED";
	public static final String EXTRA_VERSION = "version";
	public static final String EXTRA_DOWNLOAD_URL = "download_url";
	
	/*
	 * 检查是否需要更新2小时
	 */
	private static final long CHECK_UPDATE_PERIOD = 2 * 60 * 60 * 1000; //2 hours

	/**
	 * 1,800,000 ms, which is also the minimum gap cloudSync requires since the stored last sync.
	 * CHECK_UPDATE_PERIOD above is 7,200,000 ms.
	 */
	private static final long CLOUD_SYNC_PERIOD = 30 * 60 * 1000; //30 min
	
	private static final int MSG_ID_CHECK_UPDATE = 1;
	private static final int MSG_ID_CLOUD_SYNC = 2;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a started-only service; binding to it yields no interface.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The periodic messages are first queued inside checkUpdate and cloudSync. If the network
		// is down at creation, both are queued here instead, so each loop tries again a period later.
		if (CommonUtil.isNetworkAvailable(getApplicationContext())) {
			checkUpdate();
			cloudSync();
		} else {
			mHandler.sendEmptyMessageDelayed(MSG_ID_CHECK_UPDATE, CHECK_UPDATE_PERIOD);
			mHandler.sendEmptyMessageDelayed(MSG_ID_CLOUD_SYNC, CLOUD_SYNC_PERIOD);
		}
	}

	@Override
	public void onDestroy() {
		// Dropping all pending messages stops both loops. Tasks already executing still run to
		// their end.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Built with the no-argument constructor, so it uses the looper of the thread that creates the
	 * service, and both loop bodies run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ID_CHECK_UPDATE) {
				// With no network the message is queued again for the next period, which keeps
				// that loop going.
				if (CommonUtil.isNetworkAvailable(getApplicationContext())) {
					checkUpdate();
				} else {
					sendEmptyMessageDelayed(MSG_ID_CHECK_UPDATE, CHECK_UPDATE_PERIOD);
				}
			}
			else if (msg.what == MSG_ID_CLOUD_SYNC) {
				if (CommonUtil.isNetworkAvailable(getApplicationContext())) {
					cloudSync();
				} else {
					sendEmptyMessageDelayed(MSG_ID_CLOUD_SYNC, CLOUD_SYNC_PERIOD);
				}
			}
		};
	};
	
	private void cloudSync() {
		// Example: the last stored sync was at 10:00 and a message is handled at 10:20 after a
		// restart. 20 min is under 30, so no sync runs, but the next message is still queued for
		// 10:50. A stored 0 makes the gap huge, so the first run syncs.
		long lastTime = UiConfig.getLastAutoCloudSyncTime();
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastTime >= CLOUD_SYNC_PERIOD) {
			Log.d(TAG, "Automatically cloud sync");
			
			// Stamped before the task starts, so a sync that fails or runs long still counts as
			// done for the next 30 minutes.
			UiConfig.setLastAutoCloudSyncTime(currentTime);
			
			AsyncTask<Void, Void, Void> asyncCloudSyncTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					Context context = getApplicationContext();
					if (context != null) {
						SyncUtils syncUtils = new SyncUtils(context);
						// The sync calls run one after another on the task's background thread.
						// Due-date and goal sync run only when their UiConfig flags are set.
						syncUtils.syncPregnancy();	
						syncUtils.syncShaping();
						if(UiConfig.getSyncDuedateState()){
							syncUtils.syncDueData();		
						}
						if(UiConfig.getSyncGoalvalueState()){
							syncUtils.syncGoalData();		
						}
					}
					return null;
				}
				
			};
			
			asyncCloudSyncTask.execute();
		}
		// Queued whether or not a sync ran, which keeps the loop alive.
		mHandler.sendEmptyMessageDelayed(MSG_ID_CLOUD_SYNC, CLOUD_SYNC_PERIOD);
	}
	
	private void checkUpdate() {
		long lastTime = UiConfig.getLastCheckUpdateTime();
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastTime >= CHECK_UPDATE_PERIOD) {
			UiConfig.setLastCheckUpdateTime(currentTime);
			// mVersion and mDownloadUrl are inherited from CheckUpdateAsyncTask. The empty
			// onNoNewVersionDetected means nothing is broadcast when no update exists.
			CheckUpdateAsyncTask checkTask = new CheckUpdateAsyncTask(getApplicationContext(), true) {
				@Override
				protected void onNoNewVersionDetected() {
				}
				
				@Override
				protected void onNewVersionDetected() {
					Intent intent = new Intent(ACTION_NEW_VERSION_FOUND);
					intent.putExtra(EXTRA_VERSION, mVersion);
					intent.putExtra(EXTRA_DOWNLOAD_URL, mDownloadUrl);
					sendBroadcast(intent);
				}
			};
			checkTask.execute();
		}
		// As in cloudSync, the next check is queued even when this one was skipped for falling
		// within two hours of the last.
		mHandler.sendEmptyMessageDelayed(MSG_ID_CHECK_UPDATE, CHECK_UPDATE_PERIOD);
	}
}
