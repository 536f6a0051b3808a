/*
 * Renders one file row for the cloud list. It inflates one of two layouts depending on the row
 * type, looks up its widgets once, and binds them to a ListInfo through setData, which the adapter
 * also calls when it recycles the view. setData chooses the icon from cache status, MIME type and
 * icon resource; fills the name and summary text; decides whether the indicator shows and attaches
 * click listeners; and turns records with special file names into section labels. Checkbox and
 * indicator taps go back to the activity with the row position and the tap's vertical window
 * coordinate.
 */
package com.galvonex.tl334.cloudbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.tl334.cloudbox.CastApplication;
import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.UnifiedBaseSlidingMenuActivity;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;

public class CloudboxView extends LinearLayout implements View.OnClickListener {

	/**
	 * Row types set by the adapter; only CLOUD_LIST_TYPE shows the indicator and gets the
	 * "different" cache mark.
	 */
	private final static int CLOUD_LIST_TYPE = 0;
	private final static int PRINT_CODE_LIST_TYPE = 1;
	private final static int SHARE_TO_ME_LIST_TYPE = 2;

	private int mType;

	private ImageView mIcon;
	private TextView mName;
	private TextView mSizeMTime;
	private ImageView mIndicator;
	private ImageView mNaviStatus;
	private CheckBox mCheckBox;
	private TextView mPrintCode;
	private LinearLayout mItemLayout;
	private TextView mLabelText;
	private UnifiedBaseSlidingMenuActivity mActivity;
	private int mPosition;

	public CloudboxView(UnifiedBaseSlidingMenuActivity activity, Context context, ListInfo listInfo, int position, int type) {
		super(context);

		this.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater factory = LayoutInflater.from(context);

		View itemView;
			// Type 0 uses the plain layout and any other type uses the print-code layout. Both
			// layouts need the IDs looked up below, or those fields stay null.
			if (type == 0) {
				itemView = factory.inflate(R.layout.list_item, null);
			} else {
				itemView = factory.inflate(R.layout.printcode_list_item, null);
			}
		LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		this.addView(itemView, itemParams);

		mType = type;

		mIcon = (ImageView) itemView.findViewById(R.id.list_item_icon);
		mName = (TextView) itemView.findViewById(R.id.list_item_name);
		mSizeMTime = (TextView) itemView.findViewById(R.id.list_item_size_mtime);
		mIndicator = (ImageView) itemView.findViewById(R.id.list_item_indicator);
		mNaviStatus = (ImageView) itemView.findViewById(R.id.ic_navi_status);
		mCheckBox = (CheckBox) itemView.findViewById(R.id.list_item_checkbox);
		mPrintCode = (TextView) itemView.findViewById(R.id.list_item_printcode_name);
		mItemLayout = (LinearLayout) itemView.findViewById(R.id.list_item_main_list);
		mLabelText = (TextView) itemView.findViewById(R.id.list_item_label_name);

		mActivity = activity;
		mPosition = position;

		// Binding goes through setData so first creation and recycling take the same path.
		setData(mActivity, context, listInfo, position);
	}
	

	/**
	 * Sets the icon, texts and indicator state again on each call, because a recycled row still
	 * shows the previous item's values.
	 */
	public void setData(UnifiedBaseSlidingMenuActivity activity, Context context, ListInfo listInfo, int position) {

		mActivity = activity;
		mPosition = position;

		// cache status: 0 = not cached, 1 = same as cloud, -1 = different from cloud
		if (listInfo.getFileType() == 2 && listInfo.getCloudType()
				&& APUtility.showFileStatusIcon(context) && listInfo.getCacheStatus() != 0) {
			
			// For an identical cached copy, images load from the local download folder and other
			// files get their icon overlaid with the "same" mark.
			if (listInfo.getCacheStatus() == 1) {
				
				Bitmap iconBitmap = null, targetBitmap = null, markBitmap = null;
				
				if (MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image")) {

					String filePath = "file://" + APUtility.getPreferenceDownloadFolder(context)
							+ listInfo.getParentPath() + "/" + listInfo.getFileName();
					CastApplication.getImageLoader(mActivity).displayImage(filePath, this.mIcon,
							CastApplication.getImageLoaderOptions());

				} else {

					markBitmap = BitmapFactory.decodeResource(this.getResources(),
							R.drawable.list_field_same);
					iconBitmap = BitmapFactory.decodeResource(this.getResources(), listInfo.getFileIconRsc());
					targetBitmap = APUtility.addMarkBitmap(iconBitmap, markBitmap);

					mIcon.setImageBitmap(targetBitmap);
				}
				
				markBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.list_field_same);

			} else if (listInfo.getCacheStatus() == -1) {
				
				Bitmap iconBitmap = null, targetBitmap = null, markBitmap = null;
				iconBitmap = BitmapFactory.decodeResource(this.getResources(), listInfo.getFileIconRsc());
				
				// Only cloud rows get the "different" mark; for other types markBitmap stays null
				// when it is passed to addMarkBitmap.
				if (mType == CLOUD_LIST_TYPE) {
					markBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.list_field_diff);
				}

				targetBitmap = APUtility.addMarkBitmap(iconBitmap, markBitmap);
				mIcon.setImageBitmap(targetBitmap);
			}

		} else {

			// An icon resource of 0 clears the icon.
			if (listInfo.getFileIconRsc() == 0) {
				mIcon.setImageDrawable(null);
			} else {

				// Image files load a remote thumbnail. When the record has no owner, the stored
				// auth value from preferences is used in its place.
				if (listInfo.getFileExtension() != null
						&& MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image")) {

						APLog.e("---------iiiiiiiiimagggegegegegege", listInfo.getOwner());
						CastApplication.getImageLoader(mActivity).displayImage(APUtility.getThumbUrl(
								listInfo.getOwner() == null ? APUtility.getPreferenceAuthSN(context) : listInfo.getOwner(), listInfo.getFileVersion(), listInfo.getFileKey(),listInfo.getParentKey()), this.mIcon,
								CastApplication.getImageLoaderOptions());

				} else {
					CastApplication.getImageLoader(mActivity).displayImage("drawable://"+listInfo.getFileIconRsc(), this.mIcon,
							CastApplication.getImageLoaderOptions());
				}
			}
		}

		mPrintCode.setText(listInfo.getParentKey());
		mName.setText(listInfo.getFileName());

		// A null parentKey clears the summary line. Print-code rows show a fixed prefix, the key
		// without its first character (e.g. X123 shows 123) in color, the formatted date and a
		// fixed suffix. Other rows show the file summary.
		if (listInfo.getParentKey() != null) {

			if (mType == PRINT_CODE_LIST_TYPE) {

				mSizeMTime.setText(Html.fromHtml("列印碼:<font color='#138dd8'>" + listInfo.getParentKey().substring(1)
						+ "</font> " + APUtility.getDefaultDateFormat(listInfo.getFileMTime()) + "到期"));

			} else {

				mSizeMTime.setText(listInfo.getFileSummary());
			}
		} else {
			mSizeMTime.setText("");
		}

		// The indicator is hidden unless the record is type 1 with a parent key or type 2. It is
		// hidden whenever the host activity's class name matches the send-to screen.
		if (!(listInfo.getFileType() == 1 && listInfo.getParentKey() != null || listInfo.getFileType() == 2)
				|| activity.getClass().getName().equalsIgnoreCase("com.galvonex.tl334.cloudbox.CloudSendToActivity")) {
			
			mIndicator.setVisibility(INVISIBLE);

		} else {

				// Cloud rows show the indicator and share-to-me rows hide it, while print-code
				// rows keep the visibility the view already had. Listeners are attached only in
				// this branch, so a recycled row can keep listeners attached for an earlier item.
				if (mType == CLOUD_LIST_TYPE) {
					mIndicator.setVisibility(VISIBLE);
				}
				
				if (mType == SHARE_TO_ME_LIST_TYPE) {
					mIndicator.setVisibility(INVISIBLE);
				}

				mCheckBox.setOnClickListener(this);
				mIndicator.setOnClickListener(this);
		}

		// Restores the normal row before the label checks, so a recycled label row turns back into
		// a file row.
		if (mItemLayout != null && mLabelText != null) {
			mItemLayout.setVisibility(View.VISIBLE);
			mLabelText.setVisibility(View.GONE);
		}

		// Records with these fixed names become section headers: the row body is hidden and a
		// fixed label text is shown instead.
		if(listInfo.getFileName().equalsIgnoreCase("ibon_print_code_label_head")){				
			mItemLayout.setVisibility(View.GONE);
			mLabelText.setText("Ibon列印");
			mLabelText.setVisibility(View.VISIBLE);			
		}
		
		if(listInfo.getFileName().equalsIgnoreCase("fami_print_code_label_head")){				
			mItemLayout.setVisibility(View.GONE);
			mLabelText.setText("Famiport列印");
			mLabelText.setVisibility(View.VISIBLE);			
		}
		
		if(listInfo.getFileName().equalsIgnoreCase("likoda_print_code_label_head")){				
			mItemLayout.setVisibility(View.GONE);
			mLabelText.setText("立可得列印");
			mLabelText.setVisibility(View.VISIBLE);			
		}
	}


	/**
	 * Checkbox taps are forwarded only when the box ends up checked. Indicator taps are always
	 * forwarded and switch the indicator to its selected drawable. Both pass location[1], the
	 * view's Y position in the window.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.list_item_checkbox:
			if (mCheckBox.isChecked()) {
				
				int[] location = new int[2];
				v.getLocationInWindow(location);
				
				mActivity.onListViewClick(mPosition, v.getId(), location[1], mIndicator);
			}

			break;
		case R.id.list_item_indicator:
			
			int[] location2 = new int[2];
			v.getLocationInWindow(location2);
			
			mActivity.onListViewClick(mPosition, v.getId(), location2[1], mIndicator);
			mIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_list_item_indicator_selected));
			break;
		}
	}


	public void clearItemMenuView(UnifiedBaseSlidingMenuActivity activity, Context context, ListInfo listInfo, int position) {
		
	}
}
