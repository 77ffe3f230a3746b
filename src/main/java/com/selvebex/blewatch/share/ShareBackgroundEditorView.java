package com.selvebex.blewatch.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The share card's background: shows the picked picture, cropped to fill the card; null clears
 * it.
 */
public class ShareBackgroundEditorView extends ImageView {

	public ShareBackgroundEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}
}
