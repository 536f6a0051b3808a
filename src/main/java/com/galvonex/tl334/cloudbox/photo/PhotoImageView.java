package com.galvonex.tl334.cloudbox.photo;

import android.content.Context;
import android.widget.ImageView;

/**
 * One picture of the photo gallery. It keeps the picture's proportions: the view takes the
 * largest size of the picture's shape that fits the room it is given, so a pinch that resizes it
 * enlarges the whole picture.
 */
public class PhotoImageView extends ImageView {
	private int mImageWidth;
	private int mImageHeight;

	public PhotoImageView(Context context, int imageWidth, int imageHeight) {
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (mImageWidth <= 0 || mImageHeight <= 0 || width <= 0 || height <= 0) {
			return;
		}
		float scale = Math.min((float) width / mImageWidth, (float) height / mImageHeight);
		setMeasuredDimension(Math.round(mImageWidth * scale), Math.round(mImageHeight * scale));
	}
}
