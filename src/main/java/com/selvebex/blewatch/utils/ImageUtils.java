/*
 * Starts a gallery pick or a camera capture for a result and decodes a chosen picture at a reduced
 * sample size. The caller's onActivityResult gets the reply under the request code it passed.
 * getBitmap then reads the picture's bounds, picks a power-of-two sample size, decodes the picture
 * and applies the matrix that ExifUtil gives.
 */
package com.selvebex.blewatch.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;

/**
 * Picks or captures a picture for the share background and decodes it to a view's size, turned
 * upright by its EXIF orientation.
 */
public class ImageUtils {
	private static final String TAG = "ImageUtils";

	public static void pickImage(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	public static void captureImage(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
	}

	/**
	 * Returns null when the picture cannot be read.
	 */
	public static Bitmap getBitmap(Context context, Uri uri, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass decodes only the bounds into outWidth and outHeight, so the stream is
			// opened again for the real decode.
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			// Doubles while a further halving still covers both target sides. For 4000x3000 with a
			// target of 1000x750 it goes 1, 2, 4 and stops, because 4000/8 is under 1000, giving
			// 1000x750. A width or height of 0 or less keeps the full size.
			while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap == null) {
				return null;
			}
			Matrix matrix = ExifUtil.getTransformationMatrix(ExifUtil.getOrientation(context, uri));
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (Exception e) {
			Log.e(TAG, "cannot read " + uri, e);
			return null;
		}
	}
}
