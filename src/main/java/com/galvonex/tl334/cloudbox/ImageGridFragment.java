/*
 * Shows a paged grid of cloud images. Each page is fetched on a background thread and appended to
 * a shared list that the grid adapter reads. getCloudImage installs a fresh SyncCloudState with
 * this fragment as its listener. Each state change is posted to mHandler, and updateGalleryList
 * then acts on the result on the handler's thread: it appends images, shows an error, starts login
 * or checks the account level. Paging is driven by mQueryStart, which sits one page ahead of the
 * offset being requested, and by the scroll listener's loading/previousTotal pair. A bound preload
 * service reports progress through a binder callback that is relayed into the same handler.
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

public class ImageGridFragment extends BaseFragment implements SyncCloudListener {
	private static final String TAG = "ImageGridActivity";
	private static final String RESULT_KEY = "result";
	/**
	 * When the SUCCESS_LEVEL result reports this level, the stored OAuth preferences are cleared
	 * and dialog 0 is shown instead of fetching images.
	 */
	private static final int NO_PERMISSION_LEVEL = 0;
	/**
	 * The `what` code the preload callback uses to hand a result over to mHandler.
	 */
	private static final int PRELOAD_FILE_SERVICE_NOTIFY_MSG = 1;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so every use below
	 * checks it first.
	 */
	private IPreloadFileService mPreloadFileService;
	private LinearLayout mEmptyView;
	private GridView mGridView;
	private ImageAdapter mGridAdapter;
	private Button mGridMore;
	private ProgressBar mMoreProgress;
	private TextView mTitleText;
	private ProgressBar mTitleProgress;
	private ImageButton mMediaPermission;
	private ImageButton mMediaPermissionPublic;
	private ImageButton mMediaPermissionPrivate;
	/**
	 * Holds 0 or 1, read from preferences in onCreateView and sent as the third request parameter;
	 * the two toggle buttons flip it.
	 */
	private int mediaPermission;

	private final int REQUEST_LOGIN = 0;
	/**
	 * Number of items that may remain below the visible rows before the scroll listener asks for
	 * the next page; defaults to one page size.
	 */
	private int visibleThreshold = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * While true the scroll listener sends no request. It is cleared once the grid's item count
     * grows past previousTotal, which is how the listener sees that the pending page has arrived.
     */
    private boolean loading = true;
	
	/**
	 * A Handler built without a Looper binds to the creating thread's looper, so binder callbacks
	 * and sync-state changes reach the views only through this object.
	 */
	private Handler mHandler = new Handler() {
		private static final String TAG = "Handler";
		@Override
		public void handleMessage(Message msg) {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "handleMessage()");
			switch (msg.what) {
				case PRELOAD_FILE_SERVICE_NOTIFY_MSG:
					Bundle b = msg.getData();
					int result = b.getInt(RESULT_KEY);
					// result codes reported by the preload file service
					switch (result) {
						// UNKNOWN shows the title spinner, FINISH only refreshes the grid, DONE
						// refreshes and hides the spinner, and any other code just hides it.
						case PreloadFileService.UpdateResult.UNKNOWN:
							mTitleProgress.setVisibility(View.VISIBLE);
							break;
						case PreloadFileService.UpdateResult.FINISH:
							if (mGridAdapter != null)
								mGridAdapter.notifyDataSetChanged();
							break;
						case PreloadFileService.UpdateResult.DONE:
							mTitleProgress.setVisibility(View.INVISIBLE);
							if (mGridAdapter != null)
								mGridAdapter.notifyDataSetChanged();
							break;
						default:
							mTitleProgress.setVisibility(View.INVISIBLE);
							break;
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	
	private IPreloadFileServiceCallback mPreloadFileServiceCallback =
		new IPreloadFileServiceCallback.Stub() {
			private static final String TAG = "IPreloadFileServiceCallback";
			// Runs on a binder thread, so the result is copied into a Bundle and posted to
			// mHandler instead of touching views here.
			public void notifyResult(int result) throws RemoteException {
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
	
	private ServiceConnection mConnection = new ServiceConnection() {
		private static final String TAG = "ServiceConnection";
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "onServiceConnected()");
			// Progress can only arrive after this registration. If registration fails, the error
			// is logged and the proxy is kept, so onPause can still call cancel on it.
			mPreloadFileService = IPreloadFileService.Stub.asInterface(service);
			try {
				mPreloadFileService.registerCallback(mPreloadFileServiceCallback);
			} catch (RemoteException e) {
				if (Constants.LOG_ERROR)
					APLog.e(TAG, e.toString());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "onServiceDisconnected()");
			mPreloadFileService = null;
		}
	};
	
	/**
	 * The state is checked again at run time because updateGalleryList may already have consumed
	 * and nulled it between the post and this run.
	 */
	private final Runnable mGalleryCloudListRunnable = new Runnable() {
		public void run() {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "mGalleryCloudListRunnable.run()");
			if (mSyncCloudListState != null)
				updateGalleryList();
		}
	};
	
	/**
	 * Compared by identity, so a report from a state that a newer getCloudImage or getCloudLevel
	 * call has replaced is ignored.
	 */
	public void onSyncCloudListStateChanged(SyncCloudState state) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onSyncCloudListStateChanged()");
		if (state != null && state == mSyncCloudListState) {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "Now");
			// Posting instead of calling updateGalleryList directly keeps view work on the
			// handler's thread, whichever thread reported the change.
			mHandler.post(mGalleryCloudListRunnable);
		} else {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "Previous");
		}
	}
	/**
	 * State of the outstanding request. The login, failure and image branches of updateGalleryList
	 * null it, and onResume and the runnable use that null to tell that nothing is pending.
	 */
	private SyncCloudState mSyncCloudListState;
	
	/**
	 * Stays true until a page of images succeeds. It decides whether a failure is shown in the
	 * empty view or rolls the paging back, and it keeps the title spinner hidden during the first
	 * load.
	 */
	private boolean isFirst = true;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		APLog.d(TAG, "onAttach");
		
	}
	
	/**
	 * Reads the current state's phase. RUNNING only shows spinners once a first page exists,
	 * because before that the empty view's own progress bar is visible. FINISHED branches on the
	 * result, and the spinners are hidden afterwards unless a new request was started.
	 */
	private void updateGalleryList() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "updateGalleryList()");
		switch (mSyncCloudListState.getState()) {
			case RUNNING:
				if (!isFirst){
					getActivity().setProgressBarIndeterminateVisibility(true);
					mTitleProgress.setVisibility(View.VISIBLE);
				}
				break;
			case FINISHED:
				switch (mSyncCloudListState.getResult()) {
					case FAILURE_NO_LOGIN:
						// The login screen is started for a result. Its outcome comes back through
						// onActivityResult under REQUEST_LOGIN.
						Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
						ImageGridFragment.this.startActivityForResult(loginIntent, REQUEST_LOGIN);
						
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						
						break;
					case FAILURE:
						String msg = mSyncCloudListState.getMessage();
						if (msg == null)
							msg = getString(R.string.alert_msg_failure_connect_timeout);
					
						if (isFirst) {
							((ProgressBar) mEmptyView.findViewById(R.id.loading_progress)).setVisibility(View.GONE);
							TextView textView = ((TextView) mEmptyView.findViewById(R.id.loading_textview));
							textView.setText(msg);
						} else {
							// Steps mQueryStart back one page so the next request retries the same
							// offset. With a page size of 20, mQueryStart 60 had requested offset
							// 40; it drops to 40, and the next increment to 60 again asks for 40.
							mQueryStart = mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
							// Re-arms the scroll listener, which would otherwise wait for growth
							// that never comes.
							loading = false;
							if (mQueryTotal > Constants.DEFAULT_GALLERY_SEARCH_LIMIT && mQueryTotal > mQueryStart) {
							}
						}
						
						Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;

						break;
					case SUCCESS_GET_IMAGE:
						 
						try {
							// The total count arrives as the message text. If it cannot be parsed,
							// the previous mQueryTotal is kept.
							mQueryTotal = Integer.parseInt(mSyncCloudListState.getMessage());
						} catch (NumberFormatException e) {
						}
						
						ArrayList<ImageInfo> imageInfos = mSyncCloudListState.getImageInfo();

						APLog.e("imageInfos-size", "t=>" + imageInfos.size());
						setGridView(imageInfos);
						
						if (mGridAdapter != null) {
							mGridAdapter.notifyDataSetChanged();
						}
						
						// From now on, RUNNING states show the title spinner and failures roll the
						// paging back.
						isFirst = false;
						
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						
						break;
					case SUCCESS_LEVEL:
						// Defaults to 1, so an unparsable level counts as permitted. A permitted
						// level re-requests the page at the current offset and returns early,
						// because the new request is still running. Level 0 falls through to the
						// spinner hiding below.
						int permission = 1; 
						try {
							permission = Integer.parseInt(mSyncCloudListState.getMessage()); 
						} catch (NumberFormatException e) {
							
						}
						if (permission == NO_PERMISSION_LEVEL) {
							APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
							getActivity().showDialog(0);
						} else {
							getCloudImage(
									mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, 
									Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
									mediaPermission
							);
							
							return;
						}
					default:
						break;
				}
				// Reached after the no-login, failure and image branches, and after a zero level.
				mTitleProgress.setVisibility(View.INVISIBLE);
				getActivity().setProgressBarIndeterminateVisibility(false);
			default:
				break;
		}
	}
	
	/**
	 * Backing list that ImageAdapter and the item click handler share. It is cleared only when the
	 * first page arrives.
	 */
	private ArrayList<ImageInfo> mImageInfos = new ArrayList<ImageInfo>();
	/**
	 * Starts one page ahead, so the first request's offset, mQueryStart minus one page, is 0.
	 */
	private int mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
	private int mQueryTotal = 0;
	private void setGridView(ArrayList<ImageInfo> infos) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "setGridView()");
		// An empty first page (offset 0) turns the empty view into a no-images message and sets no
		// adapter, so the grid keeps showing that view. An empty later page appends nothing.
		if( ((mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT) == 0) && (infos.size() <= 0)){
			((ProgressBar) mEmptyView.findViewById(R.id.loading_progress)).setVisibility(View.GONE);
			((TextView) mEmptyView.findViewById(R.id.loading_textview)).setText(R.string.gallery_no_any_image);
		} else {
			// Offset 0 replaces the list and any other offset appends. With pages of 20, offset 0
			// clears the list and offset 20 adds to the first 20.
			if ((mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT) == 0)
				mImageInfos.clear();

			mImageInfos.addAll(infos);
			if (mGridAdapter == null) {
				mGridAdapter = new ImageAdapter();
				mGridView.setAdapter(mGridAdapter);
				mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			}
			
			// The title counts images loaded so far, not mQueryTotal.
			mTitleText.setText(getString(R.string.gallery_title_total_image, mImageInfos.size()));
			
			if (mQueryTotal > Constants.DEFAULT_GALLERY_SEARCH_LIMIT && mQueryTotal > mQueryStart) {
			}
		}
	}
	
	/**
	 * Sends start, limit and public_type as strings in that order. The previous state is detached
	 * first, so its late result cannot reach updateGalleryList, and the new state is the only one
	 * onSyncCloudListStateChanged will accept.
	 */
	private void getCloudImage(int start, int limit, int public_type) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "getCloudImage()");
		if (mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(String.valueOf(start));
		parameters.add(String.valueOf(limit));
		parameters.add(String.valueOf(public_type));
		GalleryCloudThread gct = new GalleryCloudThread(
				getActivity(), mSyncCloudListState, 11, parameters);
		gct.start();
	}
	
	/**
	 * Uses the same state handshake with no parameters. Its outcome is handled by the same switch
	 * in updateGalleryList.
	 */
	private void getCloudLevel() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "getCloudLevel()");
		if (mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		SyncCloudThread dct = new SyncCloudThread(
				getActivity(), mSyncCloudListState, 8, null);
		dct.start();
	}
	
	/**
	 * Only writes a debug log; onResume calls it with the current list.
	 */
	private void startPreloadFileService(ArrayList<ImageInfo> infos) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "startPreloadFileService()");
	}

	/**
	 * Inflates the layout, wires the grid, the paging controls and the permission toggle,
	 * initialises the image loader, and binds the preload service. Each time the view is created,
	 * these listeners are attached again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onCreateView()");
		View v = inflater.inflate(R.layout.grid_activity, container, false);
		
		LayoutInflater factory = LayoutInflater.from(v.getContext());
		
		mTitleText = ((TextView) v.findViewById(R.id.grid_title_text));
		mTitleProgress = ((ProgressBar) v.findViewById(R.id.grid_title_progress));
		mTitleProgress.setVisibility(View.INVISIBLE);
		mMediaPermissionPrivate = ((ImageButton) v.findViewById(R.id.media_permission_private));
		mMediaPermissionPublic = ((ImageButton) v.findViewById(R.id.media_permission_public));
		mGridView = (GridView)v.findViewById(R.id.grids);
		
	
		// Inflated with no parent, so the view is attached only by the addView call below.
		mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
		// Added below the grid, where it takes the grid's room while the grid is empty.
		((ViewGroup) v).addView(mEmptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		mGridView.setEmptyView(mEmptyView);
		mGridView.setEmptyView(mEmptyView);
		// Builds five parallel lists with one entry per loaded image, so `position` indexes the
		// same image in each list and in now_element.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (mImageInfos.size() > 0) {
					Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
					
					// On API 8 and above, the _8 variant of the gallery activity is opened
					// instead.
					if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
						intent = new Intent(getActivity(), ImageGalleryActivity_8.class);
					}
					intent.putExtra("now_element",position);

					ArrayList<String> thumb_urls = new ArrayList<String>();
					ArrayList<String> thumb_keys = new ArrayList<String>();
					ArrayList<String> urls = new ArrayList<String>();
					ArrayList<String> keys = new ArrayList<String>();
					ArrayList<String> titles = new ArrayList<String>();
					
					for(int j=0;j<mImageInfos.size();j++){
							String url="";
							ImageInfo info = mImageInfos.get(j);
							
							// swap a size suffix (_t, _c, _s, _m, _l) for the full-size "_x" one
							String thumb_url=info.getThumb();	
							// For example, a thumb ending in "pic_t.jpg" becomes "pic_x.jpg",
							// while a URL without one of these five suffixes is used unchanged as
							// the full-size URL.
							if(thumb_url.substring(thumb_url.lastIndexOf(".")-2, thumb_url.lastIndexOf(".")).equals("_t") || 
									thumb_url.substring(thumb_url.lastIndexOf(".")-2, thumb_url.lastIndexOf(".")).equals("_c") || 
									thumb_url.substring(thumb_url.lastIndexOf(".")-2, thumb_url.lastIndexOf(".")).equals("_s") ||
									thumb_url.substring(thumb_url.lastIndexOf(".")-2, thumb_url.lastIndexOf(".")).equals("_m") ||
									thumb_url.substring(thumb_url.lastIndexOf(".")-2, thumb_url.lastIndexOf(".")).equals("_l")){
								thumb_url=
									thumb_url.substring(0,thumb_url.lastIndexOf(".")-2)+ "_x" + thumb_url.substring(thumb_url.lastIndexOf("."), thumb_url.length());	
							}
							url=thumb_url;
													
							// The original thumb URL and the plain file key are passed alongside
							// the full-size pair.
							thumb_urls.add(info.getThumb());
							thumb_keys.add(info.getFileKey());
							urls.add(url);
							// The full-size key carries the same "_x" suffix as the rewritten URL,
							// keeping it separate from the thumbnail key.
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
		
		// Initialises the shared loader with a default configuration from the activity's base
		// context each time the view is created.
		CastApplication.imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity().getBaseContext()));
		
		// The same placeholder drawable is used while loading, for an empty URI and on failure,
		// and images are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.pic_loading_bg)
		.showImageForEmptyUri(R.drawable.pic_loading_bg)
		.showImageOnFail(R.drawable.pic_loading_bg)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();

		mGridMore = (Button) v.findViewById(R.id.grids_more_button);
		// Advances mQueryStart before requesting, so the offset sent is the old mQueryStart. The
		// button is hidden and disabled so a second tap cannot send the same page twice.
		mGridMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQueryStart = mQueryStart + Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
				mGridMore.setVisibility(View.GONE);
				mGridMore.setEnabled(false);
				getCloudImage(
						mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, 
						Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
						mediaPermission
				);
			}});
		

		mGridView.setOnScrollListener(	new AbsListView.OnScrollListener() { // Add Pagination
			
			@Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
				 
            }  
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  
                    int totalItemCount) {  
				  
            	APLog.d("CCCCCCCCCURRENTPAGE","C:"+currentPage+"T:"+previousTotal);
            	
            	// With pages of 20 and a threshold of 20, the first page raises totalItemCount
            	// from 0 to 20, which clears loading and sets previousTotal to 20. Then 20 minus,
            	// say, 12 visible is 8, which is at most 0 + 20, so the next page is requested at
            	// once.
            	if (loading && (totalItemCount > previousTotal))  
	            {  
	                loading = false;  
	                previousTotal = totalItemCount;  
	                currentPage++;  
            	
	            } 
            	
            	if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {  
            		// The same advance-then-request step as the More button. Setting loading
            		// afterwards blocks further requests until the grid grows past previousTotal.
            		mQueryStart = mQueryStart + Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
    				mGridMore.setVisibility(View.GONE);
    				mGridMore.setEnabled(false);
    				getCloudImage(
    						mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, 
    						Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
    						mediaPermission
    				);
	                loading = true;
            	} 
                
            } });
		
		// Background colours mark the selection: value 0 highlights the private button, and
		// anything else highlights the public one.
		mediaPermission = APUtility.getPreferenceMediaPermission(getActivity());
		if (mediaPermission == 0) {
			mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
			mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
		} else {
			mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
			mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
		}
		// Each button toggles between 0 and 1 rather than selecting its own value. The paging
		// state is then reset, and the list restarts from offset 0.
		mMediaPermissionPrivate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mediaPermission == 0) {
					APUtility.setPreferenceMediaPermission(getActivity(), 1);
					mediaPermission = 1;
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
				} else {
					APUtility.setPreferenceMediaPermission(getActivity(), 0);
					mediaPermission = 0;
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
				}
				currentPage = 0;
				previousTotal = 0;
				loading = true;
				isFirst = true;
				initialEmptyView();
				
				mGridMore.setVisibility(View.GONE);
				mGridMore.setEnabled(false);
				// Removing the adapter makes the grid fall back to the empty view, which
				// initialEmptyView has just reset to the loading text.
				mGridAdapter=null;
				mGridView.setAdapter(mGridAdapter);
				mGridView.setEmptyView(mEmptyView);
				
				mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
				getCloudImage(
						mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, 
						Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
						mediaPermission
				);
			}
		});
		mMediaPermissionPublic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mediaPermission == 0) {
					APUtility.setPreferenceMediaPermission(getActivity(), 1);
					mediaPermission = 1;
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
				} else {
					APUtility.setPreferenceMediaPermission(getActivity(), 0);
					mediaPermission = 0;
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
					
				}
				currentPage = 0;
				previousTotal = 0;
				loading = true;
				isFirst = true;
				initialEmptyView();
				
				mGridMore.setVisibility(View.GONE);
				mGridMore.setEnabled(false);
				mGridAdapter=null;
				mGridView.setAdapter(mGridAdapter);
				mGridView.setEmptyView(mEmptyView);
				
				mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
				getCloudImage(
						mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, 
						Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
						mediaPermission
				);
				
			}
		});
		
		// Binds with an implicit intent named after the interface. BIND_AUTO_CREATE starts the
		// service if it is not already running, and onServiceConnected follows asynchronously.
		getActivity().bindService(new Intent(IPreloadFileService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);
		return v;
		
	}
	
	/**
	 * Reloads from offset 0 on every resume. getCloudImage has just installed a state, so the
	 * block after super usually finds it non-null and runs updateGalleryList on it. The two
	 * fallback branches run only if that state has already finished and been consumed.
	 */
	@Override
	public void onResume() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onResume()");
		
		// Stores the image tab as the current gallery tab preference.
		APUtility.setPreferenceGalleryTab(getActivity(), Constants.IMAGE_TAB);

		loading = true;
		mGridAdapter=null;
		mGridView.setAdapter(mGridAdapter);
		mGridView.setEmptyView(mEmptyView);
		mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;		
		getCloudImage(
				mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, 
				Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
				mediaPermission
		);
		super.onResume();
		
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(this);
			updateGalleryList();
		}
		
		if (isFirst && mSyncCloudListState == null) {
			
			mTitleText.setText(getString(R.string.gallery_title_total_image, 0));
			mGridMore.setVisibility(View.GONE);
			mGridMore.setEnabled(false);
			getCloudImage(
					mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, 
					Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
					mediaPermission
			);
			
		} else if (mSyncCloudListState == null){
			startPreloadFileService(mImageInfos);
			isFirst = true;
			initialEmptyView();
			
			mGridMore.setVisibility(View.GONE);
			mGridMore.setEnabled(false);
			mGridAdapter=null;
			mGridView.setAdapter(mGridAdapter);
			mGridView.setEmptyView(mEmptyView);
			mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
			getCloudImage(
					mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, 
					Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
					mediaPermission
			);
		}
	}
	
	
	
	@Override
	public void onStop() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onStop()");
		((ProgressBar) mEmptyView.findViewById(R.id.loading_progress)).setVisibility(View.GONE);
		((TextView) mEmptyView.findViewById(R.id.loading_textview)).setText("");
		super.onStop();
	}
	
	/**
	 * Resetting previousTotal lets the scroll listener treat the next grid growth as new.
	 * Detaching the listener and removing the posted runnable keeps results that arrive while
	 * paused from reaching the views, and pending preloads are cancelled.
	 */
	public void onPause() {
		currentPage = 0;
        previousTotal = 0;
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onPause()");
		if (mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		mHandler.removeCallbacks(mGalleryCloudListRunnable);
		if (mPreloadFileService != null) {
			try {
				mPreloadFileService.cancel();
			} catch (RemoteException e) {
				if (Constants.LOG_ERROR)
					APLog.e(TAG, e.toString());
			}
		}
		super.onPause();
	}
	
    public void onDestroy() {
    	if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onDestroy()");
    	// The callback is unregistered before unbinding, while the service proxy is still usable.
    	// Any exception from unbindService is swallowed.
    	super.onDestroy();
    	
		if (mPreloadFileService != null) {
			try {
				mPreloadFileService.unregisterCallback(mPreloadFileServiceCallback);
			} catch (RemoteException e) {
				if (Constants.LOG_ERROR)
					APLog.e(TAG, e.toString());
			}
		}
		try {
			if (mConnection != null)
				getActivity().unbindService(mConnection);
		} catch (Exception e) {}
		
		// Frees the last bitmap that GridAdapter decoded. Bitmaps from earlier cells are not held
		// here.
		if(mBitmap != null && !mBitmap.isRecycled()) {
		       mBitmap.recycle();
		       mBitmap = null;
		       System.gc();
		}
    }
	public void onSaveInstanceState(Bundle outState) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled result from the login screen is acted on. It marks the next page as the
		// first and asks for the account level, whose SUCCESS_LEVEL branch either requests images
		// or clears the credentials.
		if (resultCode == Activity.RESULT_CANCELED) {
			switch (requestCode) {
				case REQUEST_LOGIN:
					isFirst = true;
					getCloudLevel();
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Restores the spinner and loading text that a failure, an empty first page or onStop
	 * replaced.
	 */
	private void initialEmptyView() {
		((ProgressBar) mEmptyView.findViewById(R.id.loading_progress)).setVisibility(View.VISIBLE);
		TextView textView = ((TextView) mEmptyView.findViewById(R.id.loading_textview));
		textView.setText(getString(R.string.gallery_loading));
	}
	
	/**
	 * Shows its number from the "num" argument, falling back to 1 when no arguments were set.
	 */
	public static class CountingFragment extends Fragment {
		int mNum;
		static CountingFragment newInstance(int num) {
            CountingFragment f = new CountingFragment();
 
            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);
         
            return f;
        }
		
		@Override
        public void onCreate(Bundle savedInstanceState) {
			APLog.d(TAG,"On Create");
            super.onCreate(savedInstanceState);
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
           
        }
		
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
	 * Decodes each cell from a file named after the image's file key in the thumbnail folder. A
	 * missing file clears the cell. An OutOfMemoryError is logged and leaves the recycled cell's
	 * old image in place. It reads the list passed to its constructor, which shadows the
	 * fragment's mImageInfos.
	 */
	public class GridAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<ImageInfo> mImageInfos;
		
		public GridAdapter(Context context, ArrayList<ImageInfo> infos) {
			mContext = context;
			mImageInfos = infos;
		}

		public int getCount() {
			return mImageInfos.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ImageView imageView;
			if (convertView == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.grid_item, null);
				imageView = (ImageView) view.findViewById(R.id.icon);
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// The ImageView is kept as the tag, so a recycled cell skips the findViewById
				// call.
				view.setTag(imageView);				
			} else {
				imageView = (ImageView) view.getTag();
			}
			
			File file = new File(APUtility.getPreferenceThumbnailFolder(getActivity()) + "/" + mImageInfos.get(position).getFileKey());
			if(file.exists()){
				try {
					mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					imageView.setImageBitmap(mBitmap);
				} catch (OutOfMemoryError e) {
					if (Constants.LOG_ERROR)
						APLog.e(TAG, e.toString());
				}
			} else {
				imageView.setImageBitmap(null);
			}

			return view;
		}
		
	}
	
	/**
	 * Holds only the most recent bitmap decoded by GridAdapter, and onDestroy recycles it.
	 */
	private Bitmap mBitmap = null;
	/**
	 * Built in onCreateView and used by ImageAdapter for every cell.
	 */
	DisplayImageOptions options;
	/**
	 * Reads the fragment's mImageInfos directly, so appending to that list plus
	 * notifyDataSetChanged is enough to show a new page.
	 */
	public class ImageAdapter extends BaseAdapter {
		
		
		@Override
		public int getCount() {
			
			return mImageInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
			} else {
				imageView = (ImageView) convertView;
			}
			
			// Every "_t.jpg" is replaced with "_s.jpg", so "pic_t.jpg" loads as "pic_s.jpg", while
			// other URLs load unchanged. The loader fills a recycled ImageView with the new URL.
			CastApplication.imageLoader.displayImage(mImageInfos.get(position).getPicture().replace("_t.jpg", "_s.jpg"), imageView, options);
			
			return imageView;
		}

	}
}
