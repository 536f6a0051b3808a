/*
 * Feeds a list view with rows built from a shared list of ListInfo records. It creates
 * CloudboxView rows for new slots and rebinds recycled rows to the new position. The list is held
 * by reference, so changes the owner makes show up once the adapter is refreshed. The type value
 * is fixed per adapter and handed to each new row to pick its layout. For a fast-scroll bar, it
 * maps positions one to one and labels each position from the user's current sort preference.
 */
package com.galvonex.tl334.cloudbox.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andraskindler.quickscroll.Scrollable;
import com.galvonex.tl334.cloudbox.UnifiedBaseSlidingMenuActivity;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.utility.APUtility;

import java.util.ArrayList;

public class CloudboxAdapter extends BaseAdapter implements Scrollable {

	/**
	 * Assigned directly from the constructor argument; getCount, getView and the indicator lookup
	 * all read it.
	 */
	private ArrayList<ListInfo> mlistInfos;
	private Context mContext;
	private UnifiedBaseSlidingMenuActivity mActivity;
	/**
	 * Row type handed to newly created rows; the two-argument constructor sets 0, which selects
	 * the plain list layout.
	 */
	private int mType;

	public CloudboxAdapter(UnifiedBaseSlidingMenuActivity activity, ArrayList<ListInfo> listInfos, int type) {
		
		// The application context serves preferences and view creation, while the activity is kept
		// separately for row click callbacks.
		mContext = activity.getApplicationContext();
		mlistInfos = listInfos;
		mActivity = activity;
		mType = type;

	}

	public CloudboxAdapter(UnifiedBaseSlidingMenuActivity activity, ArrayList<ListInfo> listInfos) {
		
		mContext = activity.getApplicationContext();
		mlistInfos = listInfos;
		mActivity = activity;
		mType = 0;
	}

	public int getCount() {
		return mlistInfos.size();
		
	}

	/**
	 * Returns the position itself rather than the ListInfo, so callers index the list on their
	 * own.
	 */
	public Object getItem(int position) {
		return position;
		
	}

	public long getItemId(int position) {
		return position;
		
	}
	
	public void clearItemMenu(int position, View convertView) {
		CloudboxView itemView = (CloudboxView) convertView;
	}

	/**
	 * A null convertView creates a row with this adapter's type. Otherwise the recycled view is
	 * cast to CloudboxView and only rebound through setData, so it keeps the layout and type it
	 * was first built with.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		CloudboxView itemView;
		if (convertView == null) {
			itemView = new CloudboxView(mActivity, mContext, mlistInfos.get(position), position, mType);
			
		} else {
			itemView = (CloudboxView) convertView;
			itemView.setData(mActivity, mContext, mlistInfos.get(position), position);
		
		}
		return itemView;
		
	}

	/**
	 * Reads the sort preference on every call. Date sorting gives the formatted modification time,
	 * name sorting the upper-cased first character, and type sorting the extension. Any other
	 * preference value returns null, and an empty file name makes substring throw. groupposition
	 * is ignored.
	 */
	public String getIndicatorForPosition(int childposition, int groupposition) {

		String positionItemTime = null;
		int sortType = APUtility.getPreferenceSortType(mContext);

		// 0: modify date, 1: file name, 2: file type
		switch (sortType) {
		case 0:
			positionItemTime = APUtility.getDefaultDateFormat(mlistInfos.get(childposition).getFileMTime());
			break;
		case 1:
			// E.g. a file named report.pdf gives the label "R".
			positionItemTime = mlistInfos.get(childposition).getFileName().substring(0, 1).toUpperCase();
			break;
		case 2:
			positionItemTime = mlistInfos.get(childposition).getFileExtension();
			break;
		}
		return positionItemTime;
		
	}

	/**
	 * The list is flat, so the scroll position is the child index and the group index plays no
	 * part.
	 */
	public int getScrollPosition(int childposition, int groupposition) {
		return childposition;
	}
	
	/**
	 * Groups one row's widgets with its position, type and activity. The no-argument constructor
	 * leaves every field null or 0 for the setters to fill.
	 */
	private static class CloudViewHolder {
		private CheckBox mCheckBox;
		private ImageView mIcon;
		private ImageView mIndicator;
		private LinearLayout mItemLayout;
		private TextView mLabelText;
		private TextView mName;
		private ImageView mNaviStatus;
		private int mPosition;
		private TextView mSizeMTime;
		private TextView mPrintCode;
		private int mType;
		private UnifiedBaseSlidingMenuActivity mActivity;
		
		public UnifiedBaseSlidingMenuActivity getmActivity() {
			return mActivity;
		}

		public CloudViewHolder() {

		}

		public CheckBox getmCheckBox() {
			return this.mCheckBox;
		}

		public ImageView getmIcon() {
			return this.mIcon;
		}

		public ImageView getmIndicator() {
			return this.mIndicator;
		}

		public LinearLayout getmItemLayout() {
			return this.mItemLayout;
		}

		public TextView getmLabelText() {
			return this.mLabelText;
		}

		public TextView getmName() {
			return this.mName;
		}

		public ImageView getmNaviStatus() {
			return this.mNaviStatus;
		}

		public int getmPosition() {
			return this.mPosition;
		}

		public TextView getmPrintCode() {
			return this.mPrintCode;
		}

		public TextView getmSizeMTime() {
			return this.mSizeMTime;
		}

		public int getmType() {
			return this.mType;
		}

		/**
		 * Parameter order differs from field order, so callers must follow this list rather than
		 * the field layout.
		 */
		public CloudViewHolder(ImageView mIcon, TextView mName, TextView mSizeMTime, ImageView mIndicator,
				CheckBox mCheckBox, ImageView mNaviStatus, UnifiedBaseSlidingMenuActivity mActivity,
				int mPosition, TextView mPrintCode, int mType, LinearLayout mItemLayout, TextView mLabelText) {
			super();
			this.mActivity = mActivity;
			this.mCheckBox = mCheckBox;
			this.mIcon = mIcon;
			this.mIndicator = mIndicator;
			this.mItemLayout = mItemLayout;
			this.mLabelText = mLabelText;
			this.mName = mName;
			this.mNaviStatus = mNaviStatus;
			this.mPosition = mPosition;
			this.mSizeMTime = mSizeMTime;
			this.mPrintCode = mPrintCode;
			this.mType = mType;
		}


		public void setmActivity(UnifiedBaseSlidingMenuActivity mActivity) {
			this.mActivity = mActivity;
		}


		public void setmCheckBox(CheckBox mCheckBox) {
			this.mCheckBox = mCheckBox;
		}

		public void setmIcon(ImageView mIcon) {
			this.mIcon = mIcon;
		}

		public void setmIndicator(ImageView mIndicator) {
			this.mIndicator = mIndicator;
		}

		public void setmItemLayout(LinearLayout mItemLayout) {
			this.mItemLayout = mItemLayout;
		}

		public void setmLabelText(TextView mLabelText) {
			this.mLabelText = mLabelText;
		}

		public void setmName(TextView mName) {
			this.mName = mName;
		}

		public void setmNaviStatus(ImageView mNaviStatus) {
			this.mNaviStatus = mNaviStatus;
		}

		public void setmPosition(int mPosition) {
			this.mPosition = mPosition;
		}

		public void setmPrintCode(TextView mPrintCode) {
			this.mPrintCode = mPrintCode;
		}

		public void setmSizeMTime(TextView mSizeMTime) {
			this.mSizeMTime = mSizeMTime;
		}

		public void setmType(int mType) {
			this.mType = mType;
		}

	}

}
