/*
 * Renders one row of a local file browser. The constructor inflates local_list_item from the
 * application context, caches its child views, sets the text colours and calls setData. setData
 * picks the icon, fills the name and summary, and shows either an indicator for folders or a
 * checkbox for files. A file's checkbox is ticked when its parent path plus "/" plus name appears
 * in selectInfos.
 */
package com.galvonex.tl334.cloudbox.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.tl334.cloudbox.BaseCommonActivity;
import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;

import java.util.ArrayList;

public class LocalView extends LinearLayout {

	private TextView mSizeMTime;
	private TextView mName;
	private ImageView mIcon, mIndicator;
	private CheckBox mCheckBox;
	private BaseCommonActivity mActivity;
	
	public LocalView(BaseCommonActivity activity, ListInfo listInfo,
			ArrayList<String> selectInfos) {
		// Both the view and its inflater use the application context; the activity is kept for its
		// imageLoader and options.
		super(activity.getApplicationContext());
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
		
		View view = inflater.inflate(R.layout.local_list_item, null);
		addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		mIcon = (ImageView)view.findViewById(R.id.list_item_icon);
		mName = (TextView)view.findViewById(R.id.list_item_name);
		mSizeMTime = (TextView)view.findViewById(R.id.list_item_size_mtime);
		mIndicator = (ImageView)view.findViewById(R.id.list_item_indicator);
		mCheckBox = (CheckBox)view.findViewById(R.id.list_item_checkbox);
		// Colours are set only here; setData never changes them, so reused rows keep them.
		mName.setTextColor(getResources().getColor(R.color.blanc_white));
		mSizeMTime.setTextColor(getResources().getColor(R.color.custom_gray));
		mActivity = activity;
		setData(mActivity, listInfo,selectInfos);
	}

	public void setData(BaseCommonActivity activity, ListInfo listInfo,
			ArrayList<String> selectInfos) {

		if (listInfo.getFileType() == 2
				&& listInfo.getCloudType()
				&& APUtility.showFileStatusIcon(activity.getApplicationContext())
				&& listInfo.getCacheStatus() != 0) {
			Bitmap statsBitmap = null;
			if (MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image")) {
				String filePath="file://"+ listInfo.getParentPath()+"/"+ listInfo.getFileName();
				APLog.e("image path=>", filePath);
				((BaseCommonActivity) mActivity).imageLoader.displayImage(filePath, mIcon, ((BaseCommonActivity) mActivity).options);
			} else {
				mIcon.setImageBitmap(APUtility.addMarkBitmap(
						BitmapFactory.decodeResource(this.getResources(),
								listInfo.getFileIconRsc()), statsBitmap));
			}
		} else {
			if (listInfo.getFileIconRsc() == 0) {
				mIcon.setImageDrawable(null);
			} else {
				if (listInfo.getFileExtension() != null && MimeTypeUtility.getMimeType(
						listInfo.getFileExtension()).contains("image")) {
					// The type icon is set first so the row shows something while the loader
					// fetches the image file.
					mIcon.setImageDrawable(getResources().getDrawable(listInfo.getFileIconRsc()));
					String filePath="file://"+ listInfo.getParentPath()+"/"+ listInfo.getFileName();
					APLog.e("image path=>", filePath);
					((BaseCommonActivity) mActivity).imageLoader.displayImage(filePath, mIcon, ((BaseCommonActivity) mActivity).options);
				}else{
					mIcon.setImageDrawable(getResources().getDrawable(listInfo.getFileIconRsc()));
				}
			}
		}
		mName.setText(listInfo.getFileName());
		mSizeMTime.setText(listInfo.getFileSummary());
		// folders show the indicator, files a checkbox reflecting the current selection
		if (listInfo.getFileType() == 1) {
			mIndicator.setVisibility(View.VISIBLE);
			mCheckBox.setVisibility(View.GONE);
		} else if (listInfo.getFileType() == 2) {
			mIndicator.setVisibility(View.GONE);
			mCheckBox.setVisibility(View.VISIBLE);
			boolean getSame = false;
			// A match needs the exact string, case-sensitive, and is found by a linear scan. For
			// example, parent "/sdcard" and name "a.txt" match the entry "/sdcard/a.txt".
			String filePath = listInfo.getParentPath() + "/" + listInfo.getFileName();
			for (String info : selectInfos) {
				if (info.equals(filePath)) {
					getSame = true;
					break;
				}
			}
			// The checkbox is set both ways so a reused row drops the previous item's checked
			// state.
			mCheckBox.setChecked(getSame ? true : false);
		} else {
			mIndicator.setVisibility(View.GONE);
			// Other types hide both controls; INVISIBLE keeps the checkbox's space, while GONE
			// removes the indicator's.
			mCheckBox.setVisibility(View.INVISIBLE);
		}
	}
	
}
