package com.galvonex.tl334.cloudbox;

import android.app.Application;
import android.content.Context;

import com.galvonex.tl334.cloudbox.utility.APLog;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: holds the shared image loader with its display options, and the cast manager.
 */
public class CastApplication extends Application
{
	private static final String TAG = CastApplication.class.getSimpleName();

	// receiver application of the cast device (the default media receiver)
	private static final String CAST_APPLICATION_ID = "CC1AD845";

	public static ImageLoader imageLoader = ImageLoader.getInstance();

	private static DisplayImageOptions sOptions;
	private static VideoCastManager sCastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onCreate()");
		}
		getImageLoader(this);
	}

	/**
	 * The shared loader, configured on first use.
	 */
	public static ImageLoader getImageLoader(Context context)
	{
		if (!imageLoader.isInited())
		{
			imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return imageLoader;
	}

	/**
	 * One placeholder covers loading, empty URIs and failures; images are cached in memory and on
	 * disk.
	 */
	public static synchronized DisplayImageOptions getImageLoaderOptions()
	{
		if (sOptions == null)
		{
			sOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_format_pic)
					.showImageForEmptyUri(R.drawable.ic_format_pic)
					.showImageOnFail(R.drawable.ic_format_pic)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.build();
		}
		return sOptions;
	}

	public static synchronized VideoCastManager getCastManager(Context context)
	{
		if (sCastManager == null)
		{
			sCastManager = VideoCastManager.initialize(context.getApplicationContext(), CAST_APPLICATION_ID,
					LocalPlayerActivity.class, null);
		}
		return sCastManager;
	}
}
