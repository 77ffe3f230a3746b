/*
 * Collects feedback text and an optional contact, then hands both to an email app as a mailto
 * message addressed to FEEDBACK_EMAIL, closing once the app opens.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selvebex.blewatch.R;
import com.umeng.analytics.MobclickAgent;

public class FeedBackActivity extends Activity {
	private ImageButton mBackButton;
	private Button mSubmitButton;
	private EditText mFeedBackContent, mContactAdress;
	/**
	 * Recipient placed after "mailto:" in the intent's data URI.
	 */
	private final String FEEDBACK_EMAIL = "support@contact.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingfeedback);
		initViews();
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String feedBackString = mFeedBackContent.getEditableText()
						.toString();
				String contactAdress = mContactAdress.getEditableText()
						.toString();
				// Empty feedback is refused with a toast and nothing is sent. An empty contact is
				// replaced by a placeholder that appears only in the subject line.
				if (!TextUtils.isEmpty(feedBackString)) {
					if (TextUtils.isEmpty(contactAdress)) {
						contactAdress = "unkown user";
					}
					try {
						Intent sendEmailIntent = new Intent();
						// ACTION_SENDTO with a mailto URI offers only apps that handle email. When
						// none exists, startActivity throws, and the catch shows the emailnotfound
						// toast while the screen stays open.
						sendEmailIntent.setAction(Intent.ACTION_SENDTO);
						Uri uri = Uri.parse("mailto:" + FEEDBACK_EMAIL);
						sendEmailIntent.setData(uri);
						sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT,
								"FeedBack from: " + contactAdress);
						sendEmailIntent.putExtra(Intent.EXTRA_TEXT,
								feedBackString);
						startActivity(sendEmailIntent);
						// The screen closes only after the email app has been launched.
						finish();
					} catch (Exception e) {
						Toast.makeText(FeedBackActivity.this,
								getString(R.string.emailnotfound),
								Toast.LENGTH_LONG).show();
						e.printStackTrace();

					}

				} else {
					Toast.makeText(FeedBackActivity.this,
							"Please fill feedback content", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	private void initViews() {
		mBackButton = (ImageButton) findViewById(R.id.btn_setting_feedback_back);
		mSubmitButton = (Button) findViewById(R.id.btn_setting_feedback_submit);
		mFeedBackContent = (EditText) findViewById(R.id.feedback_content_editor);
		mContactAdress = (EditText) findViewById(R.id.feedback_contact_editor);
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
