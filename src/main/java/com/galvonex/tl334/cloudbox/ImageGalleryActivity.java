/*
 * Shows a swipeable gallery of images read from the thumbnail folder, and has a bound preload
 * service fetch those files in order, working outward from the chosen image. onCreate reads the
 * start index and the URL, key and title lists from the launching intent, then binds the service.
 * The connection registers a callback that forwards each result as a Message to mHandler, which
 * refreshes the adapter on the handler's thread. On the first onResume the adapter is installed
 * and, one second later, the preload request is sent. onDestroy drops pending work, cancels and
 * unregisters, unbinds and recycles the last bitmap.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.tl334.cloudbox.action.IPreloadFileService;
import com.galvonex.tl334.cloudbox.action.IPreloadFileServiceCallback;
import com.galvonex.tl334.cloudbox.action.PreloadFileService;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;

import java.io.File;
import java.util.ArrayList;

public class ImageGalleryActivity extends Activity {
	private static final String	TAG					= "ImageGalleryActivity";
	
	/**
	 * Bundle key that carries the preload result from the binder callback to mHandler.
	 */
	private static final String	RESULT_KEY			= "result";
	
	/**
	 * Message.what for forwarded preload results; other values go to the default Handler handling.
	 */
	private static final int	PRELOAD_FILE_SERVICE_NOTIFY_MSG	= 1;
	
	/**
	 * Null until onServiceConnected and again after a disconnect, so every caller checks it before
	 * use.
	 */
	private IPreloadFileService mPreloadFileService;

	private Gallery				mGalleryView;
	private GalleryAdapter		mGalleryAdapter;
	private LinearLayout		mEmptyView;
	private TextView			mTitleTextView;
	/**
	 * Gallery position shown first, taken from the "now_element" extra; also the centre from which
	 * the preload order fans out.
	 */
	private int					mNowElement;
	
	/**
	 * Created while the activity is constructed, so it uses that thread's looper; callback results
	 * and the delayed preload task both run there.
	 */
	private Handler					mHandler					= new Handler() {
																	private static final String	TAG	= "Handler";
	
																	@Override
																	public void handleMessage(Message msg) {
																		if (Constants.LOG_DEBUG)
																			APLog.d(TAG,
																				"handleMessage()");
	
																		switch (msg.what) {
																		case PRELOAD_FILE_SERVICE_NOTIFY_MSG:
																			Bundle result = msg.getData();
																			int preloadResult = result.getInt(RESULT_KEY);
																																						
																			// FINISH and DONE both refresh the gallery so that
																			// newly cached files are picked up; any other value
																			// is ignored.
																			switch (preloadResult) {
																			case PreloadFileService.UpdateResult.FINISH:
																				if(mGalleryAdapter != null) {
																					mGalleryAdapter.notifyDataSetChanged();
																				}
																				break;
																			case PreloadFileService.UpdateResult.DONE:
																				if(mGalleryAdapter != null) {
																					mGalleryAdapter.notifyDataSetChanged();
																				}
																				break;
																			}
																			break;
																		default :
																			super.handleMessage(msg);
																			break;
																		}
																	}
																};
	
	/**
	 * The service calls this binder; it only repackages the result so that UI work happens on
	 * mHandler rather than on the calling thread.
	 */
	private IPreloadFileServiceCallback	mPreloadFileServiceCallback	= new IPreloadFileServiceCallback.Stub() {
																		private static final String	TAG	= "IPreloadFileServiceCallback";

																		public void notifyResult(int result)
																			throws RemoteException {
																			if (Constants.LOG_DEBUG)
																				APLog.d(TAG, "notifyResult()");

																			Message m = new Message();
																			m.what = PRELOAD_FILE_SERVICE_NOTIFY_MSG;
																			Bundle b = new Bundle();
																			b.putInt(RESULT_KEY, result);
																			m.setData(b);
																			mHandler.sendMessage(m);
																		}
																	};
	
	private ServiceConnection	mConnection					= new ServiceConnection() {
																private static final String	TAG	= "ServiceConnection";

																public void onServiceConnected(
																	ComponentName className,
																	IBinder service) {
																	if (Constants.LOG_DEBUG)
																		APLog.d(TAG, "onServiceConnected()");

																	// Registering right after binding means results from
																	// the later start() call can reach this activity.
																	mPreloadFileService = IPreloadFileService.Stub.asInterface(service);
																																		
																	try {
																		mPreloadFileService.registerCallback(mPreloadFileServiceCallback);
																	} catch (RemoteException e) {
																		if (Constants.LOG_ERROR)
																			APLog.e(TAG, e.toString());
																	}
																}

																public void onServiceDisconnected(
																	ComponentName className) {
																	if (Constants.LOG_DEBUG)
																		APLog.d(TAG, "onServiceDisconnected()");

																	// Cleared so the delayed preload and onDestroy skip
																	// calls on a dead connection.
																	mPreloadFileService = null;
																}
															};
	
	/**
	 * mUrls, mKeys and mTitles are parallel lists: entry i of each describes the image at gallery
	 * position i, and all three are replaced by the intent extras.
	 */
	private ArrayList<String>	mUrls						= new ArrayList<String>();
	private ArrayList<String>	mKeys						= new ArrayList<String>();
	private ArrayList<String>	mTitles						= new ArrayList<String>();
	/**
	 * Makes onResume set up the adapter and send the preload request only once, not each time the
	 * activity returns to the foreground.
	 */
	private boolean				isFirst					= true;
	/**
	 * Holds only the most recently decoded bitmap, which is the one onDestroy recycles.
	 */
	private Bitmap				mBitmap					= null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery_activity);
		
		LayoutInflater factory  = LayoutInflater.from(this);
		mTitleTextView = (TextView) findViewById(R.id.mygallery_title);
		mGalleryView = (Gallery) findViewById(R.id.mygallery);
		mGalleryView.setFadingEdgeLength(0);
		
		// The loading layout is laid over the content and used as the gallery's empty view, so it
		// shows while the gallery has no items.
		mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
		addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mGalleryView.setEmptyView(mEmptyView);
	
		
		// Selection callbacks are suppressed during a fling, so the title changes only once the
		// gallery settles.
		mGalleryView.setCallbackDuringFling(false);
		mGalleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Indexes mTitles by the adapter position, which is counted over mKeys, so mTitles
				// needs at least as many entries as mKeys.
				mTitleTextView.setText(mTitles.get(position));
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
				
		Bundle extras = getIntent().getExtras();
		// Without extras the lists stay empty and finish() is requested, but execution continues
		// to bindService, so onDestroy's unbindService still has a matching bind.
		if(extras != null) {
			mNowElement = extras.getInt("now_element");
			mUrls = extras.getStringArrayList("urls");
			mKeys = extras.getStringArrayList("keys");
			mTitles = extras.getStringArrayList("titles");
		} else {
			finish();
		}
		
		// The service is bound through an intent named after the AIDL interface's class name.
		bindService(new Intent(IPreloadFileService.class.getName()),
			mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onResume()");

		super.onResume();
		
		if(isFirst) {
			if(mGalleryAdapter == null) {
				mGalleryAdapter = new GalleryAdapter(this, mKeys);
				mGalleryView.setAdapter(mGalleryAdapter);
				mGalleryView.setSelection(mNowElement);
			}
			
			// Preload the current image first, then alternate outward to its neighbours
			mHandler.postDelayed(new Runnable() {
				
				public void run() {
					// Builds the preload order: for 5 items with mNowElement 2 the loop yields
					// positions 2, 3, 1, 4, 0. tmpKeys stays parallel to tmpUrls.
					ArrayList<String> tmpUrls = new ArrayList<String>();
					ArrayList<String> tmpKeys = new ArrayList<String>();
					tmpUrls.add(mUrls.get(mNowElement));
					tmpKeys.add(mKeys.get(mNowElement));
					// Continues while either side still has an unvisited position; on each step
					// the forward neighbour is added before the backward one.
					for(int i = 1; ((mNowElement - i) >= 0) || ((mNowElement + i) < mUrls.size()); i++) {
						if((mNowElement + i) < mUrls.size()) {
							tmpUrls.add(mUrls.get(mNowElement + i));
							tmpKeys.add(mKeys.get(mNowElement + i));
						}
						if((mNowElement - i) >= 0) {
							tmpUrls.add(mUrls.get(mNowElement - i));
							tmpKeys.add(mKeys.get(mNowElement - i));
						}
					}
					
					try {
						// If the service has not connected when this task runs, no preload request
						// is sent.
						if(mPreloadFileService != null) {
							mPreloadFileService.start(APUtility.getPreferenceThumbnailFolder(ImageGalleryActivity.this), tmpUrls, tmpKeys);
						}
					} catch (RemoteException e) {
						if (Constants.LOG_ERROR)
							APLog.e(TAG, e.toString());
					}
				}
			}, 1000);

			// Cleared only after the task is posted, so later resumes skip both steps.
			isFirst = false;
		}	
	}
	
	@Override
	protected void onPause() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onPause()");

		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onDestroy()");

		super.onDestroy();
		
		// Drops the pending preload task and any queued results so they do not run against a
		// destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		
		if(mPreloadFileService != null) {
			try {
				// Cancel comes before unregistering so that the service stops work while this
				// callback is still registered.
				mPreloadFileService.cancel();
				mPreloadFileService.unregisterCallback(mPreloadFileServiceCallback);
			} catch (RemoteException e) {
				if (Constants.LOG_ERROR)
					APLog.e(TAG, e.toString());
			}
		}
		unbindService(mConnection);
		
		// Only the last bitmap decoded by getView is tracked here; earlier ones stay with the
		// views that show them.
		if (mBitmap != null && !mBitmap.isRecycled()){
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onConfigurationChanged()");

		 super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Items are keys naming files in the thumbnail folder; a key whose file is missing shows a
	 * progress indicator until a later refresh finds the file.
	 */
	public class GalleryAdapter extends BaseAdapter {		 
	    private Context 			mContext;		    
	    private ArrayList<String> 	mImageNames;
	    private ViewHolder			mHolder;
	 
	    public GalleryAdapter(Context context, ArrayList<String> keys) {
	        mContext = context;
	        mImageNames = keys;
	        TypedArray typed = context.obtainStyledAttributes(R.styleable.Gallery);
	        typed.recycle();
	    }
	 
	    public int getCount() {
	        return mImageNames.size();
	    }
	 
	    /**
	     * Returns the position, not the key.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	 
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view = convertView;
						
			// A view with no holder tag is inflated fresh; otherwise the cached holder avoids
			// repeated findViewById calls. mHolder is shared across calls and only valid for the
			// current one.
			if (view == null || view.getTag() == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.gallery_item, null);
				view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				
				mHolder = new ViewHolder();
				mHolder.imageView = (ImageView) view.findViewById(R.id.gallery_imageview);
				mHolder.imageView.setAdjustViewBounds(false);
				mHolder.imageProgress = (LinearLayout) view.findViewById(R.id.loading_progress);
				view.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) view.getTag();
			}
			
			// The file name is the key itself, joined to the thumbnail folder.
			File file = new File(APUtility.getPreferenceThumbnailFolder(ImageGalleryActivity.this) + "/" + mImageNames.get(position));
			
			if(file.exists()) {		
				BitmapFactory.Options opts = new BitmapFactory.Options();     
				// This first pass reads only the image dimensions into opts, so the sample size
				// can be chosen before allocating pixels.
				opts.inJustDecodeBounds = true;  
				BitmapFactory.decodeFile(file.getAbsolutePath(), opts);  
				
				// APUtility picks the down-sampling factor from those dimensions and a 1024*768
				// pixel limit.
				opts.inSampleSize = APUtility.computeSampleSize(opts, -1, 1024 * 768);
				opts.inJustDecodeBounds = false;
				
				try {
					mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);			
					mHolder.imageView.setImageBitmap(mBitmap);
					mHolder.imageProgress.setVisibility(View.GONE);
				} catch (OutOfMemoryError e) {
					if (Constants.LOG_ERROR)
						APLog.e(TAG, e.toString());	 
				}
			} else {
				// The file is not cached yet: the image is cleared and the spinner is shown, and
				// getView runs again after mHandler calls notifyDataSetChanged.
				mHolder.imageView.setImageBitmap(null);
				mHolder.imageProgress.setVisibility(View.VISIBLE);
			}
			
			
			return view;
	    }
	    
	   	/**
	   	 * Caches one item view's child views, stored as that view's tag.
	   	 */
	   	private class ViewHolder{
	   		private ImageView		imageView;
	   		private LinearLayout	imageProgress;		   		
	   	}
	}
}
