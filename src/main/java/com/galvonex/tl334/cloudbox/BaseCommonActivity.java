/*
 * Activity base that builds one set of image display options in onCreate for subclasses to use
 * with the shared ImageLoader, so one placeholder shows while loading, for an empty URI and on
 * failure.
 */
package com.galvonex.tl334.cloudbox;

import android.content.Intent;
import android.os.Bundle;

import com.galvonex.tl334.cloudbox.utility.APLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BaseCommonActivity extends BaseActivity {
	private static final String TAG = BaseCommonActivity.class.getSimpleName();

	public ImageLoader imageLoader = ImageLoader.getInstance(); 

	public DisplayImageOptions options;

	public BaseCommonActivity(int defaultToolbarResource) {		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// options stays null until onCreate runs, so subclasses should read it only after calling
		// super.onCreate; images are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()

		.showStubImage(R.drawable.ic_format_pic)
		.showImageForEmptyUri(R.drawable.ic_format_pic)
		.showImageOnFail(R.drawable.ic_format_pic)
		.cacheInMemory(true)  
		.cacheOnDisc(true)
		.build();
	}

	public void handleNewIntent(Intent intent) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "handleNewIntent()");

		super.onNewIntent(intent);
	}        

	public static void main(String[] argc) {  
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onStop()");	

	}   
}
