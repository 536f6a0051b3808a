/*
 * Base activity that builds shared display options when it is created, so subclasses can pass the
 * public imageLoader and options into image display calls. It also routes new intents to the
 * framework handler and offers a list-click hook for subclasses to override.
 */
package com.galvonex.tl334.cloudbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.galvonex.tl334.cloudbox.utility.APLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class UnifiedBaseSlidingMenuActivity extends ActionBarActivity {

	private static final String TAG = "MyActivity";

	public ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayImageOptions options;

	public UnifiedBaseSlidingMenuActivity() {
	}

	public UnifiedBaseSlidingMenuActivity(int titid) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Options exist only after onCreate, so options stays null until then; stub, empty-URI and
		// failure cases all show the same drawable, and corners are rounded with radius 3.
		options = new DisplayImageOptions.Builder()
												.showStubImage(R.drawable.ic_format_pic)
												.showImageForEmptyUri(R.drawable.ic_format_pic)
												.showImageOnFail(R.drawable.ic_format_pic)
												.cacheInMemory(true)
												.displayer(new RoundedBitmapDisplayer(3))
												.cacheOnDisc(true)
												.build();
	}

	public void handleNewIntent(Intent intent) {
		if (Constants.LOG_DEBUG) {
			APLog.d(TAG, "handleNewIntent()");
		}
		super.onNewIntent(intent);
	}

	/**
	 * The default does nothing and returns false.
	 */
	public boolean onListViewClick(int rflag, int position, int arg2, ImageView img) {
		return false;
	}
}
