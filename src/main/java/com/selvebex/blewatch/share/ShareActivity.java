/*
 * Base share screen: it lays out a square content area, lets the user set a background photo, then
 * saves the area as a PNG and sends it through the system chooser. Subclasses override initViews,
 * call super first, then add their foreground. For a photo, the pick or capture button calls
 * ImageUtils with a request code. onActivityResult then passes the Uri to AddPictureTask, which
 * decodes it in the background and sets it on the background view. For sharing,
 * GenerateShareContentTask allocates a bitmap, draws mShareContent into it, writes a PNG and
 * launches ACTION_SEND. Both tasks share mProgressDialog, and each creates one only when none is
 * showing.
 */
package com.selvebex.blewatch.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.activity.LoginMainActivity;
import com.selvebex.blewatch.utils.ImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ShareActivity extends Activity {
	/**
	 * Request codes that onActivityResult handles identically.
	 */
	private static final int PICK = 0;
	private static final int CAPTURE = 1;

	private ProgressDialog mProgressDialog = null;
	ShareBackgroundEditorView mShareBackgroundView;
	private ViewGroup mShareContent;
	private ImageButton mPickButton;
	private ImageButton mCaptureButton;
	private Button mShareButton;
	/**
	 * Package-visible so subclasses can set the logo shown while no photo is set. AddPictureTask
	 * hides it after a successful load.
	 */
	ImageView mShareLogoEmpty;
	private ImageView mShareLogoPhoto;

	private View.OnClickListener mPickPictureClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ImageUtils.pickImage(ShareActivity.this, PICK);
		}
	};

	private View.OnClickListener mCapturePictureClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ImageUtils.captureImage(ShareActivity.this, CAPTURE);
		}
	};

	private View.OnClickListener mDoneButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			doneEditAndShare();
		}
	};

	private void doneEditAndShare() {
		new GenerateShareContentTask().execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_activity);

		// With saved state present, the views are never initialised. Instead the activity restarts
		// LoginMainActivity in a cleared task and finishes.
		if (savedInstanceState == null) {
			initViews();
		} else {
				Intent intent = new Intent(this, LoginMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
		}
	}
	
	protected void initViews(){

		mShareBackgroundView = (ShareBackgroundEditorView) findViewById(R.id.share_background);
		mShareContent = (ViewGroup) findViewById(R.id.share_content);

		mPickButton = (ImageButton) findViewById(R.id.share_pick);
		mPickButton.setOnClickListener(mPickPictureClickListener);

		mCaptureButton = (ImageButton) findViewById(R.id.share_capture);
		mCaptureButton.setOnClickListener(mCapturePictureClickListener);

		mShareButton = (Button) findViewById(R.id.multi_share_button);
		mShareButton.setOnClickListener(mDoneButtonClickListener);

		mShareLogoEmpty = (ImageView) findViewById(R.id.share_logo_empty);
		mShareLogoPhoto = (ImageView) findViewById(R.id.share_logo_photo);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The content side length is the screen width minus padding on both sides. Width and
		// height are both set to it, so the shared image is square.
		int shareContentSize = dm.widthPixels
				- getResources().getDimensionPixelSize(
						R.dimen.share_content_padding) * 2;

		// The cast requires share_content's parent to be a LinearLayout; otherwise it throws
		// ClassCastException.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mShareContent
				.getLayoutParams();
		lp.width = shareContentSize;
		lp.height = shareContentSize;
		mShareContent.setLayoutParams(lp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode is not checked. A null Intent is ignored, while an Intent without a Uri
		// clears the background image.
		if (requestCode == PICK || requestCode == CAPTURE) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					new AddPictureTask().execute(uri);
				} else {
					mShareBackgroundView.setImage(null);
				}
			}
		}
	}

	/**
	 * An indeterminate dialog that is not cancelable, so the user cannot dismiss it. It stays up
	 * until cancelProgressDialog runs.
	 */
	private ProgressDialog showProgressBar() {
		ProgressDialog progressDialog = ProgressDialog.show(this, null,
				this.getResources().getString(R.string.loading), true, false);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * Clearing the field lets the next task's onPreExecute create a fresh dialog.
	 */
	private void cancelProgressDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
			mProgressDialog = null;
		}
	}

	private class AddPictureTask extends AsyncTask<Uri, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			// A dialog that is already showing is reused rather than stacked.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = showProgressBar();
			}
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			if (params.length < 0) {
				return null;
			}
			// Requires at least one Uri; onActivityResult always passes exactly one.
			Uri imageUri = params[0];
			// The background view's current size is passed to ImageUtils.getBitmap as the target
			// size.
			int width = mShareBackgroundView.getWidth();
			int height = mShareBackgroundView.getHeight();
			Bitmap bitmap = ImageUtils.getBitmap(ShareActivity.this, imageUri,
					width, height);
			// A recycled bitmap counts as a failed load.
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = null;
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			cancelProgressDialog();

			if (result != null) {
				mShareBackgroundView.setImage(result);
				mShareLogoEmpty.setVisibility(View.GONE);
			} else {
				// On failure the empty logo is shown again. Any image already set on the
				// background view is left in place.
				mShareLogoEmpty.setVisibility(View.VISIBLE);
			}
		}
	}

	private class GenerateShareContentTask extends
			AsyncTask<Void, Void, Uri> {
		/**
		 * Allocated in onPreExecute only when no dialog was showing; otherwise it stays null.
		 */
		Bitmap backgroundBitmap;

		@Override
		protected void onPreExecute() {
			// While a dialog is already showing, nothing is prepared and backgroundBitmap stays
			// null, so doInBackground returns null and onPostExecute leaves the running share alone.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mPickButton.setVisibility(View.GONE);
				mProgressDialog = showProgressBar();
				// Bitmap.createBitmap throws unless both sizes are positive, so the content area
				// must already be laid out.
				backgroundBitmap = Bitmap.createBitmap(mShareContent.getWidth(),
						mShareContent.getHeight(), Bitmap.Config.ARGB_8888);
			}
		}

		private File getSdCardShareDir() {
			// mkdir creates only the last directory level. If it fails, the FileOutputStream below
			// throws and the task returns null.
			File sdCard = new File("/sdcard/AddingShare");
			if (!sdCard.exists()) {
				sdCard.mkdir();
			}
			return sdCard;
		}

		@Override
		protected Uri doInBackground(Void... params) {
			if (params.length < 0 || backgroundBitmap == null) {
				return null;
			}
			Canvas canvas = new Canvas(backgroundBitmap);
			mShareContent.draw(canvas);

			File sdCardShareFolder = getSdCardShareDir();
			// Each share overwrites the same file in that folder.
			File sdCardFile = new File(sdCardShareFolder, "/addingshare.png");
			BufferedOutputStream bos;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(sdCardFile));
				try {
					// PNG is lossless, so the quality argument of 80 has no effect.
					backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
					bos.flush();
				} finally {
					// The stream closes even if compress or flush throws. Any exception makes the
					// task return a null Uri.
					bos.close();
				}
			} catch (Exception e) {
				return null;
			}

			Uri resultFileUri = Uri.fromFile(sdCardFile);

			return resultFileUri;
		}

		@Override
		protected void onPostExecute(Uri resultFileUri) {
			// Null means this task skipped preparation because another share was in progress, so
			// that share's dialog and screen are left alone.
			if (backgroundBitmap == null) {
				return;
			}
			// The pixels are already written to the file, so the bitmap is no longer needed.
			backgroundBitmap.recycle();
			cancelProgressDialog();

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			// If writing failed, resultFileUri is null, and the chooser still opens with a null
			// stream.
			intent.putExtra(Intent.EXTRA_STREAM, resultFileUri);
			intent.setType("image/png");
			startActivity(Intent.createChooser(intent, "Nora共享一张图片"));

			// Finishing after launching the chooser means this screen does not reappear; the
			// hidden pick button is never restored.
			finish();
		}
	}
}
