/*
 * Lets the user choose a goal value on a circular seek bar and saves it for the sport type, bucket
 * label and uuid passed in the launching intent. The seek bar listener keeps mGoalValue in step
 * with the bar. The confirm button disables itself and opens a confirmation dialog; dismissing
 * that dialog re-enables the button, and its positive button runs GoalAsyncTask. That task stores
 * the goal in the local database under a type key chosen by sport type, records a goal sync time,
 * and then either starts an upload thread or sets the goal sync state. It then reports success or
 * a missing value on the main thread.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.GoalInfo;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.SyncUtils;
import com.selvebex.blewatch.utils.ToastUtils;
import com.selvebex.blewatch.views.CircularSeekBar;
import com.selvebex.blewatch.views.ShapingListFragment;

public class SettingGoalInfoActivity extends Activity {
	private DataBaseUtil baseUtil;
	/**
	 * Written by the seek bar listener on the main thread and read in doInBackground on the worker
	 * thread. 0 is treated as no value.
	 */
	private int mGoalValue;
	private SyncUtils syncUtils;
	private AlertDialog mAlertDialog;
	private GoalAsyncTask asyncTask;
	private ProgressDialog mProgressDialog;
	private ImageButton settinggoal_confirm_bt;
	/**
	 * Defaults to SPORTTYPE_PREGNANCY, both here and when the intent has no "sporttype" extra.
	 */
	private int mSportType = ShapingListFragment.SPORTTYPE_PREGNANCY;
	/**
	 * -1 when the intent has no "uuid" extra; passed unchanged to addGoalInfo.
	 */
	private int uuid;
	private String mBucket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settinggoal_activity);
		baseUtil = DataBaseUtil.getInstance(getApplicationContext());
		// This instance is never executed, so its status stays PENDING; the positive button's
		// RUNNING check skips it and creates a fresh task.
		asyncTask = new GoalAsyncTask();
		syncUtils = new SyncUtils(getApplicationContext());
		Intent intent = getIntent();
		if (intent != null) {
			mBucket = intent.getStringExtra("bucket");
			mSportType = intent.getIntExtra("sporttype", ShapingListFragment.SPORTTYPE_PREGNANCY);
			uuid = intent.getIntExtra("uuid", -1);
		}

		mAlertDialog = new AlertDialog.Builder(this)
				.setMessage(
						getResources().getString(R.string.goal_message))
				.setPositiveButton(
						getResources().getString(R.string.goal_positive_bt),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancels a save still in progress and creates a new task, because
								// an AsyncTask instance runs only once.
								if (asyncTask != null
										&& asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
									asyncTask.cancel(true);
									asyncTask = null;
								}
								asyncTask = new GoalAsyncTask();
								asyncTask.execute();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.goal_negative_bt),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		// Dismissal covers the positive and negative buttons, the back key and the dismiss in
		// GoalAsyncTask, so the confirm button is enabled again however the dialog closes.
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				settinggoal_confirm_bt.setEnabled(true);
			}
		});
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(
				R.string.goal_progressbar_message));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		TextView settinggoal_title_tv = (TextView) findViewById(R.id.settinggoal_title_tv);
		if (!TextUtils.isEmpty(mBucket)) {
			// The title becomes the bucket text followed by the goal string, for example bucket
			// "X" gives "X" plus R.string.goal. An empty or missing bucket keeps the layout's
			// title.
			settinggoal_title_tv.setText(mBucket + getResources().getString(R.string.goal));
		}

		CircularSeekBar settinggoal_csb = (CircularSeekBar) findViewById(R.id.settinggoal_csb);
		// Each known sport type sets its own range and starting goal: shaping uses max 1000
		// starting at 300, and pregnancy max 600 starting at 260. Any other type leaves mGoalValue at 0,
		// so saving fails with the no-value message.
		switch (mSportType) {
		case ShapingListFragment.SPORTTYPE_SHAPING:
			settinggoal_csb.setMax(1000);
			settinggoal_csb.setProgress(300);
			mGoalValue = 300;
			break;

		case ShapingListFragment.SPORTTYPE_PREGNANCY:
			settinggoal_csb.setMax(600);
			settinggoal_csb.setProgress(260);
			mGoalValue = 260;
			break;

		default:
			break;
		}

		settinggoal_confirm_bt = (ImageButton) findViewById(R.id.settinggoal_confirm_bt);
		settinggoal_confirm_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button first stops rapid taps from stacking several confirmation
				// dialogs.
				v.setEnabled(false);
				mAlertDialog.show();
			}
		});

		// The listener is attached after setProgress, which is why the starting goal values are
		// copied into mGoalValue by hand above. fromUser is ignored, so any later progress change
		// updates the value.
		settinggoal_csb
				.setOnSeekBarChangeListener(new CircularSeekBar.OnCircleSeekBarChangeListener() {
					@Override
					public void onProgressChanged(CircularSeekBar seekBar,
							int progress, boolean fromUser) {
						mGoalValue = progress;
					}
				});

	}

	class GoalAsyncTask extends AsyncTask<GoalInfo, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		@Override
		protected Integer doInBackground(GoalInfo... params) {
			// Returns 1 before any write, for example when the bar has been dragged to 0.
			if (mGoalValue == 0) {
				return 1;
			}
			switch (mSportType) {
			case ShapingListFragment.SPORTTYPE_SHAPING:
				// The shaping goal is stored under "fitnessgoal", stamped with
				// getMondayOfThisWeek() plus " 00:00:00".
				baseUtil.addGoalInfo(
						uuid,
						"fitnessgoal",
						mGoalValue,
						CommonUtil.getMondayOfThisWeek() + " 00:00:00");
				break;

			case ShapingListFragment.SPORTTYPE_PREGNANCY:
				baseUtil.addGoalInfo(
						uuid,
						"pregnantgoal",
						mGoalValue,
						CommonUtil.getMondayOfThisWeek() + " 00:00:00");
				break;

			default:
				break;
			}
			// Seconds since the epoch, cast to int, recorded as the user's goal time.
			int duedateSyncTime = (int) (System.currentTimeMillis() / 1000);
			baseUtil.updateUserInfoGoaltime(duedateSyncTime);
			if (CommonUtil.isNetworkAvailable(getApplicationContext())) {
				// The upload thread is not awaited; onPostExecute closes the screen without
				// waiting for it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						syncUtils.syncGoalData();
					}
				}).start();
			} else {
				// With no network, the goal sync state is set to true instead of uploading.
				UiConfig.setSyncGoalvalueState(true);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// Result 1 shows the no-value toast and keeps the screen open so the user can pick
			// again.
			if (result == 1) {
				ToastUtils.showMytoast(SettingGoalInfoActivity.this,
						getString(R.string.goal_novalue_error));
			} else {
				// On success, returns SETTINGGOAL_RESULTCODE to the caller and closes the screen.
				setResult(ShapingListFragment.SETTINGGOAL_RESULTCODE);
				finish();
			}
		}
	}
}
