package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.settings.UiConfig;

/**
 * The dialog prompt an alert message when new version release.
 * 
 */
public class NewVersionDialogActivity extends Activity {

	private Button mIgnoreButton;
	private Button mDownloadButton;
	private TextView mContentText;

	private String mNewVersion;
	private String mDownloadUrl;
	
	
	/**
	 * The onClickListener implementation of the download button.
	 */
	private View.OnClickListener mDownloadButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Opens mDownloadUrl in whichever app handles the link, then closes this dialog. Without
			// a link there is nothing to open, and the dialog only closes.
			if (!TextUtils.isEmpty(mDownloadUrl)) {
			Intent it = new Intent();   
			it.setAction(Intent.ACTION_VIEW);  
		    Uri content_url = Uri.parse(mDownloadUrl);   
		    it.setData(content_url);
		    
		    startActivity(it);
			}
			finish();
		}
	};
	
	 
	/**
	 * The onClickListener implementation of the ignore button.
	 */
	private View.OnClickListener mIgnoreButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A missing or empty version is not stored, so no version gets marked as ignored.
			if (!TextUtils.isEmpty(mNewVersion)) {
				UiConfig.setIgnoreUpdateVersion(mNewVersion);
			}
			finish();
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		
		// Without extras both fields stay null: the content text keeps its layout default,
		// downloading opens nothing and ignoring records nothing.
		if (extra != null) {
			mNewVersion = extra.getString("version");
			mDownloadUrl = extra.getString("download_url");
		}

		setContentView(R.layout.new_version_dialog_activity);
		initView();
	}

	/**
	 * Initializes all views.
	 */
	private void initView() {
		mContentText = (TextView) findViewById(R.id.dialog_content_text);
		if (!TextUtils.isEmpty(mNewVersion)) {
			mContentText.setText(getString(R.string.str_new_version_detected_content,mNewVersion));
		}

		mDownloadButton = (Button) findViewById(R.id.btn_download);
		mDownloadButton.setOnClickListener(mDownloadButtonClickListener);
		mIgnoreButton = (Button) findViewById(R.id.btn_ignore);
		mIgnoreButton.setOnClickListener(mIgnoreButtonClickListener);
	}
}
