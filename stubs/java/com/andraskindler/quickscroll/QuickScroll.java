// Stand-in for the QuickScroll fast-scroll widget: a handle along the right edge; dragging it along the
// view's height scrolls the list to the matching position and shows that position's indicator text.
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

public class QuickScroll extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mTextBounds = new Rect();
	private final int mHandleWidth;
	private final int mHandleHeight;
	private ListView mList;
	private Scrollable mScrollable;
	private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
	private boolean mDragging;
	private int mPosition;
	private String mIndicator;

	public QuickScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mHandleWidth = (int) (24 * density);
		mHandleHeight = (int) (48 * density);
		mPaint.setTextSize(20 * density);
		// the list moves its children without scrolling itself, but it reports each move here
		getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				invalidate();
			}
		});
	}

	/**
	 * type and style are ignored in this stub, which always draws the same handle and indicator
	 * box, while the QuickScroll library chooses its popup or indicator look and its style from
	 * them.
	 */
	public void init(int type, ListView list, Scrollable scrollable, int style) {
		mList = list;
		mScrollable = scrollable;
		invalidate();
	}

	public void setTextPadding(int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mList == null || mList.getCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// touches away from the handle strip go on to the views below
			if (event.getX() < getWidth() - mHandleWidth) {
				return false;
			}
			mDragging = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			moveTo(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			moveTo(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			invalidate();
			return true;
		}
		return mDragging;
	}

	private void moveTo(float y) {
		int count = mList.getCount();
		mPosition = Math.max(0, Math.min(count - 1, (int) (y * count / Math.max(1, getHeight()))));
		mList.setSelection(mScrollable.getScrollPosition(mPosition, 0));
		mIndicator = mScrollable.getIndicatorForPosition(mPosition, 0);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = mList == null ? 0 : mList.getCount();
		if (count == 0) {
			return;
		}
		int position = mDragging ? mPosition : mList.getFirstVisiblePosition();
		float top = count > 1 ? (getHeight() - mHandleHeight) * position / (float) (count - 1) : 0;
		mPaint.setColor(mDragging ? 0xFF33B5E5 : 0x8033B5E5);
		canvas.drawRect(getWidth() - mHandleWidth / 3, top, getWidth(), top + mHandleHeight, mPaint);
		if (mDragging && mIndicator != null) {
			mPaint.getTextBounds(mIndicator, 0, mIndicator.length(), mTextBounds);
			float right = getWidth() - mHandleWidth;
			float left = right - mTextBounds.width() - mPaddingLeft - mPaddingRight;
			float bottom = top + mPaddingTop + mTextBounds.height() + mPaddingBottom;
			mPaint.setColor(0xCC000000);
			canvas.drawRect(left, top, right, bottom, mPaint);
			mPaint.setColor(Color.WHITE);
			canvas.drawText(mIndicator, left + mPaddingLeft - mTextBounds.left, top + mPaddingTop - mTextBounds.top, mPaint);
		}
	}
}
