package com.galvonex.tl334.cloudbox.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its bitmap in the view and lets the user zoom it with two fingers or a
 * double tap, and drag it while zoomed. getScale() is 1 when the bitmap just fits.
 */
public class ImageViewTouch extends ImageView {
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;
	private static final float ZOOM_DURATION = 300f;

	// fits the bitmap in the view
	private final Matrix mBaseMatrix = new Matrix();
	// the user's zoom and drag on top of it
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final Handler mHandler = new Handler();
	private Bitmap mBitmap;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() > 1) {
					mSuppMatrix.postTranslate(-distanceX, -distanceY);
					update();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomTo(getScale() > 1 ? 1 : DOUBLE_TAP_SCALE, e.getX(), e.getY(), ZOOM_DURATION);
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageBitmapReset(bitmap, true);
	}

	/**
	 * Shows the bitmap; with reset the zoom and drag go back to the fitted picture.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (reset) {
			mSuppMatrix.reset();
		}
		fitBase();
		update();
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitBase();
		update();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	private void fitBase() {
		mBaseMatrix.reset();
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2,
				(getHeight() - mBitmap.getHeight() * scale) / 2);
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(1, Math.min(MAX_SCALE, scale));
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		update();
	}

	private void zoomTo(final float scale, final float centerX, final float centerY, final float duration) {
		final long start = System.currentTimeMillis();
		final float from = getScale();
		mHandler.post(new Runnable() {
			public void run() {
				float time = Math.min(duration, System.currentTimeMillis() - start);
				zoomTo(Cubic.easeOut(time, from, scale - from, duration), centerX, centerY);
				if (time < duration) {
					mHandler.post(this);
				}
			}
		});
	}

	/**
	 * Applies the matrices, keeping the picture on screen: centred where it is smaller than the
	 * view, and with no gap at an edge where it is larger.
	 */
	private void update() {
		if (mBitmap == null) {
			return;
		}
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mDisplayMatrix.mapRect(rect);
		float dx = shift(rect.left, rect.right, getWidth());
		float dy = shift(rect.top, rect.bottom, getHeight());
		mSuppMatrix.postTranslate(dx, dy);
		mDisplayMatrix.postTranslate(dx, dy);
		setImageMatrix(mDisplayMatrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
