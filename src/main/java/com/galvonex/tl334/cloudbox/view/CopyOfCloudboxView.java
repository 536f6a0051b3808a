/*
 * Builds one row of a cloud file list and forwards taps on its checkbox or indicator to the owning
 * activity. The constructor inflates the list_item layout, caches its child views, then calls
 * setData. setData can be called again to show another item, and it updates mActivity and
 * mPosition along with the icon, name, summary and indicator. onClick reports the stored position,
 * the tapped view's id, its vertical window coordinate and the indicator view through
 * onListViewClick.
 */
package com.galvonex.tl334.cloudbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.UnifiedBaseSlidingMenuActivity;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;

public class CopyOfCloudboxView extends LinearLayout implements View.OnClickListener{

	private TextView mSizeMTime;
	private TextView mName;
	private ImageView mIcon, mIndicator, mNaviStatus;
	private CheckBox mCheckBox;
	private UnifiedBaseSlidingMenuActivity mActivity;
	private int mPosition;
	
	/**
	 * The activity supplies the imageLoader, the display options and the click callback; the
	 * separate context is used for inflation and the file status preference.
	 */
	public CopyOfCloudboxView(UnifiedBaseSlidingMenuActivity activity, Context context, ListInfo listInfo, int position) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Inflated with a null root, so the layout's own root params are not applied; the addView
		// call sets fill width, wrap height and weight 1 instead.
		View view = inflater.inflate(R.layout.list_item, null);
		addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		mIcon = (ImageView)view.findViewById(R.id.list_item_icon);
		mName = (TextView)view.findViewById(R.id.list_item_name);
		mSizeMTime = (TextView)view.findViewById(R.id.list_item_size_mtime);
		mIndicator = (ImageView)view.findViewById(R.id.list_item_indicator);
		mNaviStatus = (ImageView)view.findViewById(R.id.ic_navi_status);
		mCheckBox = (CheckBox)view.findViewById(R.id.list_item_checkbox);
		mActivity = activity;
		mPosition = position;
		
		setData(mActivity, context, listInfo, position);
	}
	
	/**
	 * Resets every shown field so a reused view does not keep data from its previous item. The
	 * position is stored before any click can fire, so taps report the current row.
	 */
	public void setData(UnifiedBaseSlidingMenuActivity activity,Context context, ListInfo listInfo, int position) {
		mActivity = activity;
		mPosition = position;
		// cloud file whose local cache status is known: 1 = same, -1 = different
		if (listInfo.getFileType() == 2  && listInfo.getCloudType()
				&& APUtility.showFileStatusIcon(context) && listInfo.getCacheStatus() != 0) {
			Bitmap statsBitmap;
			if (listInfo.getCacheStatus() == 1) {
				if(MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image")){
					String filePath="file://"+APUtility.getPreferenceDownloadFolder(context)+ listInfo.getParentPath()+"/"+listInfo.getFileName();
					((UnifiedBaseSlidingMenuActivity)mActivity).imageLoader.displayImage(filePath, mIcon, activity.options);
				}else{
					// A file that is not an image shows its type icon with the list_field_same
					// mark drawn over it by addMarkBitmap.
					statsBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.list_field_same);
					mIcon.setImageBitmap(APUtility.addMarkBitmap(BitmapFactory.decodeResource(this.getResources(), listInfo.getFileIconRsc()),statsBitmap));
				}
				statsBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.list_field_same);

			} else if (listInfo.getCacheStatus() == -1) {
				// Status -1 always uses the type icon with the list_field_diff mark, whether or
				// not the file is an image.
				statsBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.list_field_diff);
				mIcon.setImageBitmap(APUtility.addMarkBitmap(BitmapFactory.decodeResource(this.getResources(), listInfo.getFileIconRsc()),statsBitmap));
			}
		} else {
			// Icon resource 0 clears the image, so a reused row does not keep the previous item's
			// picture.
			if (listInfo.getFileIconRsc() == 0) {
				mIcon.setImageDrawable(null);
			} else {
				if(listInfo.getFileExtension() != null && MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image")){
					((UnifiedBaseSlidingMenuActivity)mActivity).imageLoader.displayImage(APUtility.getThumbUrl(APUtility.getPreferenceAuthSN(context), listInfo.getFileVersion(), listInfo.getFileKey(), listInfo.getParentKey()), mIcon, activity.options);

				}else{
					((UnifiedBaseSlidingMenuActivity)mActivity).imageLoader.displayImage("drawable://" +listInfo.getFileIconRsc(), mIcon, activity.options);
				}
			}
		}
		mName.setText(listInfo.getFileName());
		mSizeMTime.setText(listInfo.getFileSummary());
		// folders with a parent and files get the item menu, except in the send-to screen
		if( (listInfo.getFileType() == 1 && listInfo.getParentKey() != null) || listInfo.getFileType() == 2 ){
			// The check compares the activity's class name as a string, ignoring case. On the
			// send-to screen the indicator is hidden and this call attaches no listeners.
			if(!activity.getClass().getName().equalsIgnoreCase("com.galvonex.tl334.cloudbox.CloudSendToActivity")){
				mIndicator.setVisibility(View.VISIBLE);
				mCheckBox.setOnClickListener(this);
				mIndicator.setOnClickListener(this);
			}else{
				mIndicator.setVisibility(View.INVISIBLE);
			}
		}else{
			mIndicator.setVisibility(View.INVISIBLE);
		}
		
	}

	@Override
	public void onClick(View v) {
		// getLocationInWindow fills x and y, but only y (location[1]) is passed on.
		int[] location = new int[2];
	    switch (v.getId()) {
		case R.id.list_item_checkbox:
			// Only a tap that leaves the box checked is reported; unchecking makes no callback
			// here.
			if(mCheckBox.isChecked()){
				v.getLocationInWindow(location);
				mActivity.onListViewClick(mPosition, v.getId(), location[1], mIndicator);
			}
			break;
		case R.id.list_item_indicator:
			v.getLocationInWindow(location);
			// The indicator switches to its selected drawable before the activity is notified.
			mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator_selected));
			mActivity.onListViewClick(mPosition, v.getId(), location[1], mIndicator);
			break;
			
		default:
			break;
		}
	}
	
	public void clearItemMenuView(UnifiedBaseSlidingMenuActivity activity,Context context, ListInfo listInfo, int position) {
	}
}
