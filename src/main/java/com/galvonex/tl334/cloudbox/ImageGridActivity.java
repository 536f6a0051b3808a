/*
 * Shows the signed-in user's cloud images as a paged grid inside a fragment, with a private/public
 * switch that picks which images are fetched. Each request runs on a GalleryCloudThread or
 * SyncCloudThread that reports through a SyncCloudState; state changes are posted to mHandler and
 * handled by updateGalleryList, which either fetches images, appends a page via setGridView, asks
 * for login, or shows an error. Paging state (mQueryStart, mQueryTotal, loading, previousTotal,
 * isFirst) is shared by the scroll listener, the more button, the permission buttons and the
 * lifecycle methods, and each of them resets or advances it before calling getCloudImage. A bound
 * preload service reports progress through an AIDL callback that is also routed to mHandler.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.tl334.cloudbox.action.GalleryCloudThread;
import com.galvonex.tl334.cloudbox.action.IPreloadFileService;
import com.galvonex.tl334.cloudbox.action.IPreloadFileServiceCallback;
import com.galvonex.tl334.cloudbox.action.PreloadFileService;
import com.galvonex.tl334.cloudbox.action.SyncCloudListener;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import com.galvonex.tl334.cloudbox.action.SyncCloudThread;
import com.galvonex.tl334.cloudbox.data.ImageInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

public class ImageGridActivity extends BaseFragment implements SyncCloudListener
{
	private final static String TAG = ImageGridActivity.class.getSimpleName();
	
	// request code
	private final int REQUEST_LOGIN = 0;
			
	// result code
	private static final int NO_PERMISSION_LEVEL = 0;
	
	/**
	 * Bundle key under which the preload service result travels from the binder callback to
	 * mHandler.
	 */
	private static final String RESULT_KEY = "result";
	private static final int PRELOAD_FILE_SERVICE_NOTIFY_MSG = 1;
	
	private TextView mTitleText;
	private ProgressBar mTitleProgress;
	private GridView mGridView;
	private Button mGridMore;
	private ProgressBar mMoreProgress;
	private LinearLayout mEmptyView;
	private ImageAdapter mGridAdapter;
	private int mediaPermission;
	private ImageButton mMediaPermissionPrivate,mMediaPermissionPublic,mMediaPermission;
	/**
	 * Number of items still below the visible ones at which onScroll requests the next page.
	 */
	private int visibleThreshold = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
	/**
	 * Incremented each time the grid grows while a load is pending; it is only logged.
	 */
	private int currentPage = 0; //track page.0 to n
	/**
	 * Item count seen when the last page arrived; the grid must grow past it before another page
	 * is requested.
	 */
	private int previousTotal = 0; 
	/**
	 * True while a page request is pending, so onScroll does not fire a second request for the
	 * same position.
	 */
	private boolean loading = true; 
		
	private IPreloadFileService mPreloadFileService;
	
	/**
	 * State object of the current request; null when none is pending, and replaced by every
	 * getCloudImage or getCloudLevel call.
	 */
	private SyncCloudState mSyncCloudListState;
	
	// handler
	private Handler mHandler = new Handler() 
	{
		private static final String TAG = "Handler";
		
        // Runs on the thread whose looper mHandler was created on, so the views can be touched
        // here even though the message comes from a binder callback.
        @Override 
        public void handleMessage(Message msg) 
        {
        	if (Constants.LOG_DEBUG) APLog.d(TAG, "handleMessage()");
        	
            switch (msg.what) 
            {
            	case PRELOAD_FILE_SERVICE_NOTIFY_MSG:
            	{
            		Bundle result = msg.getData();
            		int status = result.getInt(RESULT_KEY);
            		switch (status)
            		{
            			// UNKNOWN shows the title spinner, FINISH only refreshes the grid, DONE
            			// refreshes and hides the spinner, and any other status just hides it.
            			case PreloadFileService.UpdateResult.UNKNOWN:
            			{
            				mTitleProgress.setVisibility(ProgressBar.VISIBLE);
            				break;
            			}
            			
            			case PreloadFileService.UpdateResult.FINISH:
            			{
            				if (mGridAdapter != null)
            				{
            					mGridAdapter.notifyDataSetChanged();        
            				}
            				break;
            			}
            			
            			case PreloadFileService.UpdateResult.DONE:
            			{
            				mTitleProgress.setVisibility(ProgressBar.INVISIBLE);
            				
            				if (mGridAdapter != null)
            				{
            					mGridAdapter.notifyDataSetChanged();        
            				}
            				break;
            			}
            			
            			default:
            			{
            				mTitleProgress.setVisibility(ProgressBar.INVISIBLE);
            				break;
            			}
            		}
            		break;
            	}
            	
                default:
                {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    };
	
	private IPreloadFileServiceCallback mPreloadFileServiceCallback = new IPreloadFileServiceCallback.Stub() 
	{
		private static final String TAG = "IPreloadFileServiceCallback";
		
		// Called on a binder thread, so the int result is packed into a Message and handed to
		// mHandler instead of touching views here.
		public void notifyResult(int result) throws RemoteException 
		{ 
			if (Constants.LOG_DEBUG) APLog.d(TAG, "notifyResult()");
			
			Message m = new Message();
			m.what = PRELOAD_FILE_SERVICE_NOTIFY_MSG;
			Bundle data = new Bundle();
			data.putInt(RESULT_KEY, result);
			m.setData(data);
			mHandler.sendMessage(m);
		}
	};
	
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		private static final String TAG = "ServiceConnection";
		
		// Converts the binder to the service interface and registers the callback right away, so
		// progress is reported as soon as the service is bound.
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			if (Constants.LOG_DEBUG) APLog.d(TAG, "onServiceConnected()");
			
			mPreloadFileService = IPreloadFileService.Stub.asInterface(service);

			try 
			{
				mPreloadFileService.registerCallback(mPreloadFileServiceCallback);
			} 
			catch (RemoteException e) 
			{
				if (Constants.LOG_ERROR) APLog.e(TAG, e.toString());
			}
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			if (Constants.LOG_DEBUG) APLog.d(TAG, "onServiceDisconnected()");
			
			// Cleared so that onPause and onDestroy skip calls to a service that is gone.
			mPreloadFileService = null;
		}
	};
	
	private final Runnable mGalleryCloudListRunnable = new Runnable()
	{
		public void run() 
		{
			if (Constants.LOG_DEBUG) APLog.d(TAG, "mGalleryCloudListRunnable.run()");
			
			// The state may have been cleared between posting and running, for example by a
			// finished request, so a null state is skipped.
			if (mSyncCloudListState != null)
			{
				updateGalleryList();
			}
		}
	};
	
	/**
	 * True until the first page of the current listing has arrived; it decides whether errors go
	 * into the empty view and whether the spinner shows.
	 */
	private boolean isFirst = true;
	/**
	 * One page past the offset of the latest request: the offset sent is always mQueryStart minus
	 * the page limit, so the first page is offset 0.
	 */
	private int mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
	/**
	 * Total image count reported by the server in the SUCCESS_GET_IMAGE message; kept unchanged if
	 * that message is not a number.
	 */
	private int mQueryTotal = 0;
	/**
	 * All images loaded so far, in page order; the click handler and ImageAdapter both read this
	 * list.
	 */
	private ArrayList<ImageInfo> mImageInfos = new ArrayList<ImageInfo>();
	DisplayImageOptions options;
	
	/**
	 * Only the state of the current request is acted on; a state from an earlier request fails the
	 * identity check and is ignored, and the work is posted to mHandler rather than done on the
	 * caller's thread.
	 */
	@Override
	public void onSyncCloudListStateChanged(SyncCloudState state)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onSyncCloudListStateChanged()");
		
		if (state != null && state == mSyncCloudListState)
		{
			if (Constants.LOG_DEBUG) APLog.d(TAG, "Now");
			mHandler.post(mGalleryCloudListRunnable);
		}
		else
		{
			if (Constants.LOG_DEBUG) APLog.d(TAG, "Previous");
		}
	}

	/**
	 * Reacts to the phase of mSyncCloudListState: RUNNING only updates spinners, FINISHED
	 * dispatches on the result, and a finished request clears the state and its listener so later
	 * events from it are dropped.
	 */
	private void updateGalleryList()
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "updateGalleryList()");

		
		switch (mSyncCloudListState.getState())
		{
			case RUNNING:
			{
				// The first load already shows the spinner in the empty view, so the title spinner
				// is shown only for later pages.
				if (!isFirst)
				{
					getActivity().setProgressBarIndeterminateVisibility(true);
					mTitleProgress.setVisibility(ProgressBar.VISIBLE);
				}
	    		
	    		break;
			}
			
			case FINISHED:
			{
				
				switch (mSyncCloudListState.getResult())
				{
					case SUCCESS_LEVEL:
					{
						// Defaults to 1 so that a missing or non-numeric message is treated as
						// having permission.
						int level = 1;
						try 
				    	{
				    		level = Integer.parseInt(mSyncCloudListState.getMessage());
				    	}
				    	catch (NumberFormatException e) 
				    	{
				    	}
						
						if (level == NO_PERMISSION_LEVEL)
				    	{
				    		// change to new oauth key and oauth secret
				    		APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
				    		
				    		getActivity().showDialog(0); 
				    		mTitleProgress.setVisibility(ProgressBar.INVISIBLE);
				    		getActivity().setProgressBarIndeterminateVisibility(false);
				    	}
				    	else
				    	{
				    		// Permission is granted, so the image query runs for the current page;
				    		// the return skips the spinner handling below because a new request is
				    		// now pending.
				    		int offset = mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
				    		getCloudImage(offset,Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
				    		return;
				    	}
						
						break;
					}
					
					case SUCCESS_GET_IMAGE:
					{
						try 
				    	{
							// For example a message of "57" sets the total to 57; a non-number
							// leaves the previous total.
							mQueryTotal = Integer.parseInt(mSyncCloudListState.getMessage());
				    	}
				    	catch (NumberFormatException e) 
				    	{
				    	}
						ArrayList<ImageInfo> imageInfos = mSyncCloudListState.getImageInfo();
						APLog.e("imageInfos-size","t=>"+ imageInfos.size());
						setGridView(imageInfos);
						
						if (mGridAdapter != null) mGridAdapter.notifyDataSetChanged();
	    			
	    				isFirst = false;
	    				mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						mTitleProgress.setVisibility(ProgressBar.INVISIBLE);
						getActivity().setProgressBarIndeterminateVisibility(false);
						break;
					}
					
					case FAILURE:
					{
						// Loading fail
						String message = mSyncCloudListState.getMessage();
						if (message == null) message = getString(R.string.alert_msg_failure_connect_timeout);
						
						// On the first page the error text replaces the loading text in the empty
						// view; later pages keep the grid as it is.
						if (isFirst)
						{
							// Loading empty view
							ProgressBar loadingProgress = (ProgressBar)mEmptyView.findViewById(R.id.loading_progress);
			        		loadingProgress.setVisibility(ProgressBar.GONE);
			        		
							TextView loadingTextView = (TextView)mEmptyView.findViewById(R.id.loading_textview);
			        		loadingTextView.setText(message);
						}
						else
						{
							// Rolls mQueryStart back one page and clears loading, so the next
							// scroll near the end asks for the same failed page again.
							mQueryStart -= Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
							loading = false;

							if (mQueryTotal > Constants.DEFAULT_GALLERY_SEARCH_LIMIT && mQueryTotal > mQueryStart)
							{
							}
						}
						
			        	Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();						
						
			        	mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						mTitleProgress.setVisibility(ProgressBar.INVISIBLE);
						getActivity().setProgressBarIndeterminateVisibility(false);
						break;
					}
					
					case FAILURE_NO_LOGIN:
					{
						// The login result comes back through onActivityResult with REQUEST_LOGIN.
						Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
			    		startActivityForResult(loginIntent, REQUEST_LOGIN);
			    		
			    		mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						mTitleProgress.setVisibility(ProgressBar.INVISIBLE);
						getActivity().setProgressBarIndeterminateVisibility(false);
			    		break;
					}
						
					// Other results hide the spinners but keep the state and its listener.
					default:
					{
						mTitleProgress.setVisibility(ProgressBar.INVISIBLE);
						getActivity().setProgressBarIndeterminateVisibility(false);
						break;
					}
				}
				
				break;
			}
			
			default:
				break;
		}
	}
	
	/**
	 * Appends a fetched page to mImageInfos, or shows the no-image text when the first page is
	 * empty. A request is the first page when mQueryStart minus the limit is 0; that page clears
	 * the list first so a reload replaces rather than duplicates.
	 */
	private void setGridView(ArrayList<ImageInfo> imageInfos) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "setGridView()");
		if ((mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT == 0) && imageInfos.size() <= 0)
		{
			// No any image
			ProgressBar loadingProgress = (ProgressBar)mEmptyView.findViewById(R.id.loading_progress);
			loadingProgress.setVisibility(ProgressBar.GONE);
    		
			TextView loadingTextView = (TextView)mEmptyView.findViewById(R.id.loading_textview);
			loadingTextView.setText(R.string.gallery_no_any_image);			
			
		}
		else
		{			
								
			if(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT==0)
			{
				mImageInfos.clear();
			}
			
			mImageInfos.addAll(imageInfos);							
			
			// The adapter is created only once per listing; the permission buttons and onResume
			// set it to null to force a fresh one.
			if (mGridAdapter == null)
			{
				mGridAdapter = new ImageAdapter();
				mGridView.setAdapter(mGridAdapter);
				
				mGridView.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
			}
			
			mTitleText.setText(getString(R.string.gallery_title_total_image, mImageInfos.size()));
			
			if (mQueryTotal > Constants.DEFAULT_GALLERY_SEARCH_LIMIT && mQueryTotal > mQueryStart)
			{
			}
		}
	}

	/**
	 * Starts an image query for offset, limit and public_type, passed as strings in that order.
	 * The previous state loses its listener first, so a request that is replaced by this one can
	 * no longer update the grid.
	 */
	private void getCloudImage(int offset, int limit, int public_type)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "getCloudImage()");
		
		// Check previous thread
		if (mSyncCloudListState != null) mSyncCloudListState.setListener(null);
		
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		// search
		ArrayList<String> searchs = new ArrayList<String>();
		searchs.add(String.valueOf(offset));
		searchs.add(String.valueOf(limit));
		searchs.add(String.valueOf(public_type));
		
		new GalleryCloudThread(getActivity(), mSyncCloudListState, 11, searchs).start();
	}
	
	/**
	 * Starts a permission-level query; its SUCCESS_LEVEL result leads updateGalleryList to call
	 * getCloudImage for the current page.
	 */
	private void getCloudLevel()
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "getCloudLevel()");
		
		// Check previous thread
		if (mSyncCloudListState != null) mSyncCloudListState.setListener(null);
				
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		new SyncCloudThread(getActivity(), mSyncCloudListState, 8, null).start();
	}

	private void startPreloadFileService(ArrayList<ImageInfo> imageInfos)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "startPreloadFileService()");
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	 	if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreateView()");
	 	
	 	final View v = inflater.inflate(R.layout.grid_activity, container, false);
		
		// Inflater for the empty view, which is inflated without a parent.
		LayoutInflater factory = LayoutInflater.from(v.getContext());
		
		mTitleText = (TextView)v.findViewById(R.id.grid_title_text);
		mTitleProgress = (ProgressBar)v.findViewById(R.id.grid_title_progress);
		mTitleProgress.setVisibility(ProgressBar.INVISIBLE);														
		mMediaPermissionPrivate = (ImageButton)v.findViewById(R.id.media_permission_private);
		mMediaPermissionPublic = (ImageButton)v.findViewById(R.id.media_permission_public);
		mGridView = (GridView)v.findViewById(R.id.grids);
		
		mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
		
		// The empty view is added to the activity's content at full size, not to the fragment
		// layout, and onDestroyView removes it again.
		getActivity().addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mGridView.setEmptyView(mEmptyView);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// Passes every loaded image to the gallery screen as parallel lists, with
				// now_element as the tapped index.
				if (mImageInfos.size() > 0)
				{
					Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
					// On SDK 8 and above the gallery screen is ImageGalleryActivity_8 instead of
					// ImageGalleryActivity.
					if(Build.VERSION.SDK_INT >= 8) {
						intent = new Intent(getActivity(), ImageGalleryActivity_8.class);
						
						
					}
					
					intent.putExtra("now_element", position);
					
					ArrayList<String> thumb_urls = new ArrayList<String>();
					ArrayList<String> thumb_keys = new ArrayList<String>();
					ArrayList<String> urls = new ArrayList<String>();
					ArrayList<String> keys = new ArrayList<String>();
					ArrayList<String> titles = new ArrayList<String>();
					for (int i=0; i<mImageInfos.size(); i++) {
						ImageInfo info = mImageInfos.get(i);
						// Each thumb URL needs a '.' with at least two characters before it, or
						// substring throws.
						String urlx = info.getThumb();
						
						// Replace a size suffix before the extension with "_x"
						if(	  	urlx.substring(urlx.lastIndexOf(".")-2, urlx.lastIndexOf(".")).equals("_t") ||
								urlx.substring(urlx.lastIndexOf(".")-2, urlx.lastIndexOf(".")).equals("_c") ||
								urlx.substring(urlx.lastIndexOf(".")-2, urlx.lastIndexOf(".")).equals("_s") ||
								urlx.substring(urlx.lastIndexOf(".")-2, urlx.lastIndexOf(".")).equals("_m") ||
								urlx.substring(urlx.lastIndexOf(".")-2, urlx.lastIndexOf(".")).equals("_l")	
						)
						{
						
							// For example ".../a_t.jpg" becomes ".../a_x.jpg"; a URL without one
							// of these five suffixes is passed unchanged.
							urlx = urlx.substring(0, urlx.lastIndexOf(".")-2)+"_x"+ urlx.substring(urlx.lastIndexOf("."), urlx.length());
						
						
						}
						thumb_urls.add(info.getThumb());
						thumb_keys.add(info.getFileKey());
						urls.add(urlx);
						
						// The key of the enlarged image is the file key plus "_x", matching the
						// enlarged URL built above.
						keys.add(info.getFileKey()+"_x");
						titles.add(info.getTitle());
					}
					intent.putExtra("thumb_urls", thumb_urls);
					intent.putExtra("thumb_keys", thumb_keys);
					intent.putExtra("urls", urls);
					intent.putExtra("keys", keys);
					intent.putExtra("titles", titles);
					startActivity(intent);
				}
			}
		});
		
		// The shared image loader is set up with its default configuration each time the view is
		// created; ImageAdapter uses it with these options.
		CastApplication.imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity().getBaseContext()));
		// The same placeholder is shown while loading, for an empty URI and on failure, and images
		// are cached both in memory and on disc.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.pic_loading_bg)
		.showImageForEmptyUri(R.drawable.pic_loading_bg)
		.showImageOnFail(R.drawable.pic_loading_bg)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build()
		;
		
		mGridMore = (Button)v.findViewById(R.id.grids_more_button);
		mGridMore.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				// Advances one page; for a limit of 20, the second press sends offset 20 after the
				// first page used offset 0.
				mQueryStart += Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
				mGridMore.setVisibility(GridView.GONE);
				mGridMore.setEnabled(false);
				getCloudImage(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
				
			}
		});
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() 
		{		

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				

			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{	
		
				APLog.d("CCCCCCCCCURRENTPAGE","C:"+ currentPage +"T:"+previousTotal);
				// After a request, waits until the grid has grown past previousTotal before
				// accepting the next trigger.
				if (loading) {		
					
					if (totalItemCount > previousTotal) {
			    		loading = false;
			    		previousTotal = totalItemCount;
			    		currentPage++;
			    	}
		    	 }
				// For example with 40 items, 12 visible, first visible 10 and a threshold of 20,
				// 28 is at most 30, so the next page is requested.
				if (!loading && (totalItemCount - visibleItemCount)<=(firstVisibleItem+visibleThreshold)) {
			        // Near the end of the list: load the next page
					mQueryStart += Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
					
					mGridMore.setVisibility(GridView.GONE);
					mGridMore.setEnabled(false);
					getCloudImage(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
			        loading = true;
			    }
				
			}
		});
		
		
		// Stored media permission: 0 highlights the private button, any other value highlights the
		// public one.
		mediaPermission = APUtility.getPreferenceMediaPermission(getActivity());
		if(mediaPermission == 0)
		{
			mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
			mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
		}
		else 
		{			
			mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
			mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
		}
	
	
	
		mMediaPermissionPrivate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Either button toggles between 0 and 1 whatever its current value, then resets
				// all paging state and reloads from offset 0.
				if(mediaPermission == 0)
				{
					APUtility.setPreferenceMediaPermission(getActivity(), 1);				
					mediaPermission = 1;				
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
				}
				else 
				{
					APUtility.setPreferenceMediaPermission(getActivity(), 0);
					mediaPermission = 0;
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
				}
				loading = true;
				currentPage = 0; //track page.0 to n
				previousTotal = 0; 
				isFirst = true;
				initialEmptyView();
				mGridMore.setVisibility(GridView.GONE);
				mGridMore.setEnabled(false);
				mGridAdapter = null;
				// Clearing the adapter lets setGridView build a new one for the new listing.
				mGridView.setAdapter(mGridAdapter);
				mGridView.setEmptyView(mEmptyView);
				mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
				getCloudImage(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
				
			}
		});
		
		// Same toggle and reset as the private button.
		mMediaPermissionPublic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(mediaPermission == 0)
				{
					APUtility.setPreferenceMediaPermission(getActivity(), 1);				
					mediaPermission = 1;
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
					
					
				}
				else
				{
					APUtility.setPreferenceMediaPermission(getActivity(), 0);				
					mediaPermission = 0;
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
				}
				
				loading = true;
				currentPage = 0; //track page.0 to n
				previousTotal = 0; 
				isFirst = true;
				initialEmptyView();
				mGridMore.setVisibility(GridView.GONE);
				mGridMore.setEnabled(false);
				mGridAdapter = null;
				mGridView.setAdapter(mGridAdapter);
				mGridView.setEmptyView(mEmptyView);
				mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
				getCloudImage(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
				
				
			}
		});

		// Binds the preload service by the interface name; mConnection registers the callback once
		// the binding is made.
		getActivity().bindService(new Intent(IPreloadFileService.class.getName()), mConnection,Context.BIND_AUTO_CREATE);
			
		return v;
	}
	
	/**
	 * Fragment that shows "Fragment #" and the number given to newInstance, stored in its
	 * arguments and read back in onCreate with 1 as the default.
	 */
	public static class CountingFragment extends Fragment {
        int mNum;

        /**
         * Create a new instance of CountingFragment, providing "num"
         * as an argument.
         */
        static CountingFragment newInstance(int num) {
            CountingFragment f = new CountingFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	APLog.d(TAG, "On Create");
            super.onCreate(savedInstanceState);
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        /**
         * The Fragment's UI is just a simple text view showing its
         * instance number.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.hello_world, container, false);
            View tv = v.findViewById(R.id.text);
            ((TextView)tv).setText("Fragment #" + mNum);
            tv.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.gallery_thumb));
            return v;
        }
	}

	/**
	 * Records the image tab as the current gallery tab and restarts the listing from offset 0 on
	 * every resume.
	 */
	@Override 
	public void onResume() 
	{		
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onResume()");	
		APUtility.setPreferenceGalleryTab(getActivity(), Constants.IMAGE_TAB);
		// onResume always do the request
		isFirst = true;
		initialEmptyView();
		loading = true;
		mGridAdapter = null;
		mGridView.setAdapter(mGridAdapter);
		mGridView.setEmptyView(mEmptyView);
		mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
		getCloudImage(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
		super.onResume();
		
		// getCloudImage above leaves mSyncCloudListState non-null, so this block re-attaches the
		// listener and applies the state's current phase at once.
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(this);
			updateGalleryList();
		}
		
		// With no pending request: shows a zero count, hides the more button and starts the first
		// page.
		if (isFirst && mSyncCloudListState == null) // First time and no thread running
		{
			mTitleText.setText(getString(R.string.gallery_title_total_image, 0));
			mGridMore.setVisibility(GridView.GONE);
			mGridMore.setEnabled(false);
							
			// First loading
			getCloudImage(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
			
			
		}
		else if(mSyncCloudListState == null)
		{
			// Restart
			startPreloadFileService(mImageInfos);		
			isFirst = true;
			initialEmptyView();
			mGridMore.setVisibility(GridView.GONE);
			mGridMore.setEnabled(false);
			mGridAdapter = null;
			mGridView.setAdapter(mGridAdapter);
			mGridView.setEmptyView(mEmptyView);
			mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
			getCloudImage(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
			
			
		}
	}
	
	/**
	 * Hides the empty view's spinner and clears its text while the fragment is not visible.
	 */
	@Override
	  public void onStop() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onStop()");
		
		ProgressBar loadingProgress = (ProgressBar)mEmptyView.findViewById(R.id.loading_progress);
		loadingProgress.setVisibility(ProgressBar.GONE);
		
		TextView loadingTextView = (TextView)mEmptyView.findViewById(R.id.loading_textview);
		loadingTextView.setText("");
		
		super.onStop();
	}

	/**
	 * Resets the scroll counters and stops listening to the pending request, so results that
	 * arrive while paused are not applied.
	 */
	@Override 
	public void onPause() 
	{
		currentPage = 0; //track page.0 to n
		previousTotal = 0;
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onPause()");
		
		if (mSyncCloudListState != null) mSyncCloudListState.setListener(null);
		
		// Drops a state update already posted but not yet run.
		mHandler.removeCallbacks(mGalleryCloudListRunnable);
		
		// Stop thread
		if (mPreloadFileService != null)
		{
			try 
			{
				mPreloadFileService.cancel();
			}
			catch (RemoteException e) 
			{
				if (Constants.LOG_ERROR) APLog.e(TAG, e.toString());
			}
		}	
				
		super.onPause();
	}
	
	@Override
	public void onDestroyView()
	{
		// The empty view sits on the activity's content, so it leaves with this fragment's view.
		if (mEmptyView != null && mEmptyView.getParent() != null)
			((ViewGroup) mEmptyView.getParent()).removeView(mEmptyView);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onDestroy()");
		
		super.onDestroy();
		
        // Unregister callback interface
		if (mPreloadFileService != null)
		{		
			try 
			{
				mPreloadFileService.unregisterCallback(mPreloadFileServiceCallback);
			} 
			catch (RemoteException e) 
			{
				if (Constants.LOG_ERROR) APLog.e(TAG, e.toString());
			}
		}
		
		// Unbind service
		try
		{
			// Any exception from unbinding, for example when the binding does not exist, is
			// ignored.
			if(mConnection != null) getActivity().unbindService(mConnection);
		}
		catch (Exception e) 
		{
		}
		
		// Releases the last bitmap decoded by GridAdapter.
		if (mBitmap != null && !mBitmap.isRecycled())
		{
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState) 
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onSaveInstanceState()");
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Only a cancelled login is handled: it marks the listing as first load and asks for the
	 * permission level again.
	 */
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onActivityResult()");
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (resultCode)
		{
			case Activity.RESULT_OK:
			{
				//No case for requestCode parameter now
				break;
			}
			
			case Activity.RESULT_CANCELED:
			{
				switch (requestCode)
				{				
					case REQUEST_LOGIN:
					{
						isFirst = true;
						getCloudLevel();
						break;
					}
				}
				
				break;
			}
				
			default:
				break;
		}
	}
	
	/**
	 * Puts the empty view back into its loading look, with the spinner shown and the loading text.
	 */
	private void initialEmptyView()
	{
		ProgressBar loadingProgress = (ProgressBar)mEmptyView.findViewById(R.id.loading_progress);
		loadingProgress.setVisibility(ProgressBar.VISIBLE);
		
		TextView loadingTextView = (TextView)mEmptyView.findViewById(R.id.loading_textview);
		loadingTextView.setText(getString(R.string.gallery_loading));
	}
	
	/**
	 * Holds the most recent bitmap GridAdapter decoded; each getView overwrites it and onDestroy
	 * recycles it.
	 */
	private Bitmap mBitmap = null;
	/**
	 * Adapter that shows thumbnails from files in the local thumbnail folder, named by file key,
	 * over the list it is given.
	 */
	public class GridAdapter extends BaseAdapter 
	{

        private Context mContext;
        private ArrayList<ImageInfo> mImageInfos;
 
        public GridAdapter(Context context, ArrayList<ImageInfo> imageInfos) 
        {
            mContext = context;
            mImageInfos = imageInfos;
        }
 
        public int getCount() 
        {
            return mImageInfos.size();
        }
 
        /**
         * Returns the position itself, not the ImageInfo.
         */
        public Object getItem(int position) 
        {
            return position;
        }
 
        public long getItemId(int position) 
        {
            return position;
        }
 
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            ImageView imageView = null;
            
            // A new item view stores its ImageView in the tag so recycled views skip the lookup.
            if (v == null) 
            {
            	v = LayoutInflater.from(mContext).inflate(R.layout.grid_item, null);
            	imageView = (ImageView)v.findViewById(R.id.icon);
            	imageView.setAdjustViewBounds(true);
            	imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            	v.setTag(imageView);
            } 
            else 
            {
            	imageView = (ImageView)v.getTag();
            }
            
            // Thumbnail file is stored under the file key in the thumbnail folder
            File smallFile = new File(APUtility.getPreferenceThumbnailFolder(getActivity()) + "/" + mImageInfos.get(position).getFileKey());
    		if (smallFile.exists())
    		{
    			try 
    			{	
    				// An OutOfMemoryError is logged and leaves the recycled view's previous image
    				// in place.
    				mBitmap = BitmapFactory.decodeFile(smallFile.getAbsolutePath());
    		    	imageView.setImageBitmap(mBitmap);
    			} 
    			catch (OutOfMemoryError e) 
    			{
    				if (Constants.LOG_ERROR) APLog.e(TAG, e.toString());
    			}
    		}
    		else
    		{
    			// Set dummy image
    			imageView.setImageBitmap(null);
    		}
 
            return v;
        }
      
    }
	
	
	/**
	 * Adapter over the fragment's own mImageInfos, so notifyDataSetChanged after setGridView shows
	 * appended pages without a new adapter.
	 */
	public class ImageAdapter extends BaseAdapter 
    {
		
				
        @Override
        public int getCount() 
        {
            return mImageInfos.size();
        }
 
        @Override
        public Object getItem(int position) 
        {
            return null;
        }
 
        @Override
        public long getItemId(int position) 
        {
            return position;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            final ImageView imageView;
            if (convertView == null) 
            
            {	
            	
            	imageView = (ImageView) getActivity().getLayoutInflater().inflate(  R.layout.item_grid_image, parent, false);
                
            } 
            else 
            {
                imageView = (ImageView) convertView;

            }
            
            APLog.e("picture-url",mImageInfos.get(position).getPicture());
            
    		 // Loads the full picture URL with "_t.jpg" replaced by "_Q.jpg" through the shared
    		 // loader, using the placeholder and cache options from onCreateView.
    		 CastApplication.imageLoader.displayImage(mImageInfos.get(position).getPicture().replace("_t.jpg", "_Q.jpg"), imageView, options); 
 
            return imageView;
        }
    }
	
}
