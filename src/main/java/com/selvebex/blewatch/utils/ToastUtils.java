package com.selvebex.blewatch.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast. Callers include background threads, so the toast is always shown on the
 * main thread.
 */
public class ToastUtils {

	public static void showMytoast(final Context context, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
