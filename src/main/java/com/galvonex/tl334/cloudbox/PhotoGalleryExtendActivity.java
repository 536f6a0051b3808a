/*
 * Shows a swipeable full-screen gallery of cloud photos and lets the user download or share the
 * one on screen. onCreate builds one ListInfo per key and file name passed in the intent. onResume
 * asks for the first batch of thumbnail URLs around the start page. Every request, whether for
 * thumbnails or a file download, runs on a worker thread and reports through one shared
 * SyncCloudState field. Only changes from the state currently held in that field are posted to the
 * main thread, where updateCloudList acts on them. updateCloudList fills in thumbnails, builds the
 * pager after the first batch, and requests the next batch, first forward to the end of the list
 * and then backward from the start window.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvonex.tl334.cloudbox.action.DownloadPartialCloudThread;
import com.galvonex.tl334.cloudbox.action.GetLocalState;
import com.galvonex.tl334.cloudbox.action.SyncCloudListener;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import com.galvonex.tl334.cloudbox.action.SyncCloudThread;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoGalleryExtendActivity extends BaseCommonActivity implements SyncCloudListener
	{	
		private static final String TAG = PhotoGalleryExtendActivity.class.getSimpleName();
		/**
		 * Dialog id for the non-cancelable "wait for syncing" dialog built in onCreateDialog.
		 */
		private static final int SYNCED_CLOUD_LIST_RUNNING = 0;
		/**
		 * Dialog id for the download progress dialog, shown while a download reports
		 * SUCCESS_DOWNLOADING.
		 */
		private static final int SYNC_CLOUD_DONWLOADING_PROGRESS = 8;
		private static final int NO_PERMISSION_LEVEL = 1;
		private static final int MOBILE_UPLOAD_LIMIT_WIZARD = 2;
	
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options;
		
		/**
		 * Filled from the display size on every configuration change.
		 */
		public static int screenWidth = 0;
		public static int screenHeight = 0;
		
		private List<String> photoKeyList;	
		private List<String> photoFileList;	
		private String photoShareLink;	
		private String photoTargetId;	
		/**
		 * One entry per key from the intent, in the same order as the pager pages. showPager
		 * writes each entry's thumbnail URL in place, so the adapter sees new URLs without a new
		 * list.
		 */
		private ArrayList<ListInfo> photoKeyListInfos;
		private int startPosition;
		/**
		 * Sum of the entry counts returned by every media batch so far.
		 */
		private int loadedPhotos = 0;
		private ArrayList<HashMap<String, String>> photoInfos;	
		/**
		 * Bounds [lower, upper) of the latest thumbnail request. They are reused to ask for the
		 * same batch again when a download replaced it.
		 */
		private int loadedPhotosUpper;
		private int loadedPhotosLower;
		/**
		 * Initial fetch window around startPosition. During the backward phase initPhotosLower
		 * moves down by one batch per request until it reaches 0.
		 */
		private int initPhotosUpper;
		private int initPhotosLower;
		/**
		 * Set once forward fetching reaches the list end; from then on, batches are taken below
		 * initPhotosLower.
		 */
		private boolean decMode;
		/**
		 * True from each thumbnail request until its media result arrives; updateCloudList uses it
		 * to re-request a batch whose listener was detached by a download.
		 */
		private boolean mThumbnailPending;
		
		/* Action - Action */
		private SyncCloudState mSyncCloudListState;
		/**
		 * Posted to mHandler so updateCloudList runs on the main thread. The null check covers a
		 * state cleared between the post and the run.
		 */
		private final Runnable mSyncCloudListRunnable = new Runnable()
			{
			
				@Override
				public void run()
					{
						if (Constants.LOG_DEBUG) APLog.d(TAG, "mSyncCloudListRunnable.run()");
					
						if (mSyncCloudListState != null) updateCloudList();
					}
			};
			/**
			 * Bound to the thread that constructs the activity, which is where the posted runnable
			 * runs.
			 */
			private final Handler mHandler = new Handler();
	
		/* View - Content */
		private boolean isFirst = true; 
	
		/* View - Dialog */
		private DownloadProgressDialog mDownloadProgressDialog;
	
		/* Presentation - Others */
		private int mTempOrderAction;
		private int mSelectPosition;
		private ArrayList<String> mLocalImageInfos = new ArrayList<String>();
	
		/* Presentation - Parent Class */
		private ViewPager pager;
		private GetLocalState mGetLocalListState = null;
	
		/**
		 * Set by saveFileTo and shareFileTo and read when a download finishes, to choose between
		 * opening a share chooser and showing a toast. Being static, it is shared by all
		 * instances.
		 */
		private static boolean isShare = false;
		public PhotoGalleryExtendActivity()
			{
				super(R.string.main_label_cloud_list);
			}
		
		/**
		 * Recycled in onDestroy if still held.
		 */
		private Bitmap mBitmap = null;
	
		@Override
		public void onCreate(Bundle savedInstanceState)
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreate()");
	
				super.onCreate(savedInstanceState);
				setContentView(R.layout.ac_image_pager);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				
		
				// Initialises the library-wide singleton with a default configuration for this
				// context.
				imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
				// Pages whose thumbnail URL is still empty show the placeholder. RGB_565 stores 2
				// bytes per pixel instead of 4 for ARGB_8888. New images fade in over 500 ms.
				options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.img_preparing_bg)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(500))
				.build();		
	
				if (getIntent() != null) {
					photoKeyListInfos = new ArrayList<ListInfo>();
				
					/* Passed By Parent Activity */
					photoKeyList = getIntent().getStringArrayListExtra("photoKeyList");	
					photoFileList = getIntent().getStringArrayListExtra("photoFileList");	
					photoShareLink = getIntent().getStringExtra("photoShareLink");	
					photoTargetId =  getIntent().getStringExtra("photoTargetId");
					// When either value is missing, both become empty strings, so every request's
					// parameter list still carries two strings in those slots.
					if (photoShareLink ==null || photoTargetId==null)
					{
						photoShareLink = "";	 photoTargetId="";
					}
					// photoFileList is read by the same index, so it must be parallel to
					// photoKeyList and at least as long.
					for (int i = 0; i < photoKeyList.size(); i++)
					{
				    ListInfo  minfo = new ListInfo (photoKeyList.get(i),null, "", photoFileList.get(i), 0L, 0L,null,0,null,0,0,true ,null);
						 photoKeyListInfos.add(minfo);
					}
					 
					// Page to open on; defaults to the first photo.
					startPosition = getIntent().getIntExtra("startPosition", 0);				
					loadedPhotosLower =0;
					loadedPhotosUpper =0;
				}
			
				/* Check Dependecy */
				
				if (photoKeyListInfos == null) {
					// Without the photo list the screen can't show anything, so it reports the
					// failure and closes.
					Toast.makeText(this, getString(R.string.alert_msg_failure_read_write_limit), Toast.LENGTH_LONG).show();				
					finish();				
				}
				
			}
	
		@Override
		public void onNewIntent(Intent intent)
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onNewIntent()");
			
				super.onNewIntent(intent);
			}
	
		@Override
		public void onStart()
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onStart()");
			
				super.onStart();
			}
	
		@Override
		protected void onResume()
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onResume()");
	
				super.onResume();
				
				// On the first resume, before any batch has arrived, the first fetch is started.
				// Once the pager exists, a later resume only restores the page saved in onPause.
				if (isFirst && mGetLocalListState==null){
					
					/* First fetch window around the start position */
					initPhotosLower = (startPosition-Constants.DEFAULT_THUMBNAIL_FETCH_LOWER)<0?0:startPosition-Constants.DEFAULT_THUMBNAIL_FETCH_LOWER;
					// Example: if the lower offset were 5 and the limit 20, start 12 gives the
					// window [7, 27), and start 3 gives [0, 20) because the lower bound is clamped
					// to 0.
					initPhotosUpper = (startPosition-Constants.DEFAULT_THUMBNAIL_FETCH_LOWER)<0?Constants.DEFAULT_THUMBNAIL_FETCH_LIMIT:startPosition-Constants.DEFAULT_THUMBNAIL_FETCH_LOWER+Constants.DEFAULT_THUMBNAIL_FETCH_LIMIT;
					getThumbnailFromCloud(0,photoKeyListInfos, initPhotosLower,initPhotosUpper);
				}
				else{
					pager = (ViewPager) findViewById(R.id.pager);
					pager.setCurrentItem(startPosition);
				}					
			}
	
		@Override
		protected void onPause()
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onPause()");
	
				// pager is still null until the first batch arrives; the exception is swallowed
				// and startPosition keeps its value.
				try {
					startPosition = pager.getCurrentItem();	
				} catch (Exception e) { }					
	
				super.onPause();
			}
	
		@Override
		public void onStop()
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onStop()");
	
				super.onStop();
			}
	
		@Override
		protected void onDestroy()
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onDestroy()");			
				super.onDestroy();		
				// Stops image loading and drops any runnable still queued. The listener is
				// detached before requestCancel so the resulting state change can't call back into
				// the destroyed activity.
				imageLoader.stop();	
				mHandler.removeCallbacks(mSyncCloudListRunnable);
				if (mSyncCloudListState != null) {
					mSyncCloudListState.setListener(null);
					mSyncCloudListState.requestCancel();
				}
				
				if (mBitmap != null &&!mBitmap.isRecycled()){
					mBitmap.recycle();
					mBitmap = null;
					System.gc();
				}
				
			}
		
	
		@Override
		public void onConfigurationChanged( Configuration newConfig) {
	        if(Constants.LOG_DEBUG) APLog.d(TAG, "onConfigurationChanged()");
	    	
	        screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
	        screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
	       
	        super.onConfigurationChanged(newConfig);
		}

	
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreateOptionsMenu()");
			
				/* Inflate the menu; this adds items to the action bar if it is present. */
				getMenuInflater().inflate(R.menu.photo_gallery_activity, menu);

				// The first two menu items always appear in the action bar, and the third is
				// hidden.
				menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.getItem(1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				menu.getItem(2).setVisible(false);
				return true;
			}
	
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onOptionsItemSelected()");
			
				switch (item.getItemId()) {
				
					case  R.id.gallery_download:
									{
										// Before the first batch arrives there is no pager, so
										// download and share do nothing.
										if (pager != null)
											{
												ListInfo minfo = photoKeyListInfos.get(pager.getCurrentItem());
												saveFileTo(minfo);
											}											
										return true;
									}
						case  R.id.gallery_share:
									{
										if (pager != null)
											{
												ListInfo minfo = photoKeyListInfos.get(pager.getCurrentItem());
												shareFileTo(minfo);
											}											
										return true;
									}
						case  R.id.gallery_set_as:
									{
										ListInfo minfo = photoKeyListInfos.get(pager.getCurrentItem());
										setFileAs(minfo);
										return true;
									}
					default:
						break;
					}
			
			return false;
		}
	
		private void saveFileTo(ListInfo info)
			{
				
				this.isShare = false;
				// Local path is the download folder, then the parent path, then "/" and the name.
				// For example "/sdcard/Box" + "/Photos" + "/" + "a.jpg" gives
				// "/sdcard/Box/Photos/a.jpg". An existing copy there means no download.
				String filePath = APUtility.getPreferenceDownloadFolder(this) + info.getParentPath() +"/"+ info.getFileName();
				File file = new File(filePath);
				
				if (file.exists()){
					Toast.makeText(this, R.string.alert_msg_file_downloded, Toast.LENGTH_SHORT).show();	
				}
				else{
					// When the download finishes, updateCloudList sees SUCCESS_NO_VIEW and, with
					// isShare false, shows the "downloaded" toast.
					getFileFromCloud(info.getParentKey(),info.getFileKey(), info.getParentPath(), info.getFileName(), info.getFileSize(), 0, 1, info.getFileMTime());
				}
				
			}
		private void shareFileTo(ListInfo info)
		{
			// Set before the existence check so that, if a download is needed, its completion
			// opens the share chooser.
			this.isShare = true;
			Intent i = null;
			String filePath = APUtility.getPreferenceDownloadFolder(this) + info.getParentPath() +"/"+ info.getFileName();
			File file = new File(filePath);

			if (file.exists()) {
				String vlowerFileName = file.getName();
				// Takes the text after the last dot and lowercases it: "IMG_01.JPG" gives "jpg". A
				// name with no dot yields the whole name.
				vlowerFileName = vlowerFileName.substring(vlowerFileName.lastIndexOf(".") +1, vlowerFileName.length());
				vlowerFileName = vlowerFileName.toLowerCase();
				String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
				
				i = new Intent(Intent.ACTION_SEND);
				i.setType(mimeType);
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(Intent.createChooser(i, getString(R.string.alert_label_share_file_to, file.getName())));
			}
			else{
				getFileFromCloud(info.getParentKey(),info.getFileKey(), info.getParentPath(), info.getFileName(), info.getFileSize(), 0, 1, info.getFileMTime());
			}			
		}
	
		private void setFileAs(ListInfo info)
			{
				
			}
		
		
		/**
		 * Builds one page per ListInfo in the list it shares with the activity. A page reads its
		 * thumbnail URL only when it is instantiated, so pages created before their batch arrived
		 * keep the placeholder until they are recreated.
		 */
		private class ImagePagerAdapter extends  PagerAdapter{
		    
	        private ArrayList<ListInfo> images;
	        private LayoutInflater inflater;

	    
	        ImagePagerAdapter(ArrayList<ListInfo> images) {
	            this.images = images;

	            inflater = getLayoutInflater();
	        }

	        @Override
	        public void destroyItem(View container, int position, Object object) {
	            ((ViewPager) container).removeView((View) object);
	        }

	        @Override
	        public void finishUpdate(View container) {
	        	 // After each pager update, the action bar title becomes the name of the file on
	        	 // the current page.
	        	 getSupportActionBar() .setTitle(images.get(pager.getCurrentItem()).getFileName());
	        }

	        @Override
	        public int getCount() {
	            return images.size();
	        }

	        @Override
	        public Object instantiateItem(View view, int position) {
	            View imageLayout = inflater.inflate(R.layout.item_pager_image, null);
	            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
	            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
	            
	            // Loads the page's stored URL, which showPager rewrote to the larger variant. The
	            // spinner shows from start until the load completes, fails or is cancelled.
	            imageLoader.displayImage(images.get(position).getFileThumbnail(), imageView, options,
	            		new ImageLoadingListener() {
	            				        					
	                @Override
	                public void onLoadingStarted(String arg0, View arg1) {
	                	
	                	spinner.setVisibility(View.VISIBLE);
	                }

	                @Override
	                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
	                	spinner.setVisibility(View.GONE);
	                }

	                @Override
	                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
	                
	                	spinner.setVisibility(View.GONE);
	                }

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						spinner.setVisibility(View.GONE);
					}
	        
	            });
	            
	            
	            ((ViewPager) view).addView(imageLayout, 0);
	            return imageLayout;
	        }

	        @Override
	        public boolean isViewFromObject(View view, Object object) {
	            // instantiateItem returns the inflated layout itself as the page key, so identity
	            // is a plain equals check.
	            return view.equals(object);
	        }

	        @Override
	        public void restoreState(Parcelable state, ClassLoader loader) {
	        }

	        @Override
	        public Parcelable saveState() {
	            // No adapter state is kept across recreation; the activity refetches instead.
	            return null;
	        }

	        @Override
	        public void startUpdate(View container) {
	        }
	    }
	
		/**
		 * Replacing mSyncCloudListState detaches any request in flight, including a thumbnail
		 * batch; mThumbnailPending lets updateCloudList ask for that batch again later. The ten
		 * strings go to the thread in a fixed order: parent, key, path, name, size, offset, type,
		 * mtime, share link, target id.
		 */
		private void getFileFromCloud(String parent, String key,  String file_path, String file_name, long size, long offset, int type, long mtime)
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "getFileFromCloud()");
				
				if (mSyncCloudListState != null) mSyncCloudListState.setListener(null);			
				mSyncCloudListState = new SyncCloudState();
				mSyncCloudListState.setListener(this);
			
				ArrayList<String> parameters = new ArrayList<String>();
				parameters.add(parent);
				parameters.add(key);
				parameters.add(file_path);
				parameters.add(file_name);
				parameters.add(String.valueOf(size));
				parameters.add(String.valueOf(offset));
				parameters.add(String.valueOf(type));
				parameters.add(String.valueOf(mtime));
				parameters.add(photoShareLink);
				parameters.add(photoTargetId);
				
				
				DownloadPartialCloudThread actionThread;
				actionThread = new DownloadPartialCloudThread(this, mSyncCloudListState, 3, parameters);
				
				actionThread.start();
			}
		/**
		 * Records the window and marks a batch pending before replacing the shared state. Any
		 * earlier request, download or batch, stops being heard.
		 */
		private void getThumbnailFromCloud(int action , ArrayList<ListInfo> photoKeyListInfos, int start, int stop)
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "getThumbnailFromCloud(): Start:" + start + " , Stop:" + stop);
	
				loadedPhotosUpper = stop;
				loadedPhotosLower = start;
				mThumbnailPending = true;
				
				if (mSyncCloudListState != null) mSyncCloudListState.setListener(null);			
				mSyncCloudListState = new SyncCloudState();
				mSyncCloudListState.setListener(this);
			
				ArrayList<String> parameters = new ArrayList<String>();

				/* Comma-separated file keys of the range [start, stop) */
				StringBuffer mKeyList = new StringBuffer();
				
				// The size check clips stop to the list end, and k adds a comma before every key
				// but the first. Keys a, b, c, d with start 1 and stop 10 give "b,c,d".
				for (int i = start, k = 0; i < photoKeyListInfos.size() && i < stop; i++)
					{
						mKeyList.append((k > 0 ? "," : "") + photoKeyListInfos.get(i).getFileKey());
						k ++;
					}
			
				parameters.add(mKeyList.toString());
				parameters.add(photoShareLink);
				parameters.add(photoTargetId);
			
				SyncCloudThread actionThread;
				actionThread = new SyncCloudThread(this, mSyncCloudListState, 14, parameters);
				
				actionThread.start();
			}
		@Override
		public void onSyncCloudListStateChanged(SyncCloudState state)
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onSyncCloudListStateChanged()");
				
				// Worker threads can report here, so work is posted to the main thread. Reports
				// from a state that has been replaced are only logged.
				if ((state != null) && (state == mSyncCloudListState))
					{
						if (Constants.LOG_DEBUG) APLog.d(TAG, "Now");
						mHandler.post(mSyncCloudListRunnable);
					}
				else
					{
						if (Constants.LOG_DEBUG) APLog.d(TAG, "Previous");
					}
			}
		
		private void updateCloudList()
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "updateCloudList()" + mSyncCloudListState.getState());
			
				// RUNNING reports only drive the progress dialog. FINISHED reports end the
				// request, clear the state unless another batch is chained, and remove both
				// dialogs.
				switch (mSyncCloudListState.getState())
					{
						case RUNNING:
								{
									switch (mSyncCloudListState.getResult())
										{
											case SUCCESS_DOWNLOADING:
												// The first progress report swaps the wait dialog
												// for the progress dialog. onCreateDialog sets
												// mDownloadProgressDialog before setRange uses it.
												removeDialog(SYNCED_CLOUD_LIST_RUNNING);
												showDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
												int percent=100;
												try {
													// The message is taken as a whole percentage; a
													// non-numeric message shows 100.
													percent = Integer.parseInt(mSyncCloudListState.getMessage());
												} catch (NumberFormatException e) {													
													percent=100;
												}
												mDownloadProgressDialog.setRange(percent + " %");
												mDownloadProgressDialog.setProgress(percent);
												break;
											default:
												break;
									}
							}
							break;
						case FINISHED:
							
								{
									switch (mSyncCloudListState.getResult())
									{
										case SUCCESS_GET_MEDIA:
										{	
								
											// Example with 50 photos, a limit of 20 and the first
											// window [5, 25). Batches then go to [25, 45) and [45,
											// 50). Once the upper bound is 50, decMode is set and
											// [0, 5) is fetched. After that the lower bound is 0,
											// so no further request is made.
											int swapPhotoLower = initPhotosLower;
											mThumbnailPending = false;
											// The media result is a list of maps, each expected to
											// map a file key to its thumbnail URL.
											photoInfos= (ArrayList<HashMap<String, String>>) mSyncCloudListState.getMinerHashInfo();
											
											// Must run before isFirst is cleared, because
											// showPager creates the pager only on the first batch.
											showPager(photoInfos);
											isFirst = false;
	
											// loadedPhotos counts the entries the server returned,
											// not the size of the window requested. Fetching
											// continues while the forward phase is below the list
											// size or the backward phase is above zero.
											loadedPhotos += photoInfos.size();
											
											/* Fetch forward to the end first, then backward from the initial lower bound */
											if((!decMode && loadedPhotosUpper < photoKeyListInfos.size()) || swapPhotoLower > 0){
												if( (loadedPhotosUpper < photoKeyListInfos.size() ) && !decMode){
													
													int swapPhotoUpper;
													
													// Next forward window: [upper, min(upper + limit,
													// size)).
													swapPhotoUpper=(loadedPhotosUpper+Constants.DEFAULT_THUMBNAIL_FETCH_LIMIT<=photoKeyListInfos.size())?loadedPhotosUpper+Constants.DEFAULT_THUMBNAIL_FETCH_LIMIT:photoKeyListInfos.size();
													getThumbnailFromCloud(0, photoKeyListInfos, loadedPhotosUpper,swapPhotoUpper);
												}
												else{	
													decMode=true;		
													
									APLog.d("tag","start-----------unvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
													
													int swapPhotoUpper = swapPhotoLower;
													// Next backward window ends at the old lower bound
													// and starts one limit below it, clamped at 0.
													// Storing it in initPhotosLower lets the next batch
													// continue below.
													swapPhotoLower=(swapPhotoLower-Constants.DEFAULT_THUMBNAIL_FETCH_LIMIT<0)?0:swapPhotoLower-Constants.DEFAULT_THUMBNAIL_FETCH_LIMIT;
													initPhotosLower = swapPhotoLower;
													getThumbnailFromCloud(0, photoKeyListInfos, swapPhotoLower, swapPhotoUpper);
												}
												
											}				
										}
											break;
										case SUCCESS_LIST:
										{
											// Other finished results end the request: the listener
											// is detached and the field is cleared so later
											// reports are ignored.
											mSyncCloudListState.setListener(null);			
											mSyncCloudListState = null;
										}
											break;
										case SUCCESS_VIEW:
										{
											
											mSyncCloudListState.getMessage();
											mSyncCloudListState.setListener(null);
											mSyncCloudListState = null;
										}									
											break;
										case SUCCESS_NO_VIEW:
										{						
											// The message holds the downloaded file's path
											// relative to the download folder. If that file is
											// absent, the method returns before the dialogs are
											// removed and before the re-request below.
											File file = new File(APUtility.getPreferenceDownloadFolder(this) + mSyncCloudListState.getMessage());
											if (file.exists()) {

												if (isShare) {
													String vlowerFileName = file.getName();
													vlowerFileName = vlowerFileName.substring(vlowerFileName.lastIndexOf(".") +1, vlowerFileName.length());
													vlowerFileName = vlowerFileName.toLowerCase();
													String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
													Intent i = null;
													
													i = new Intent(Intent.ACTION_SEND);
													i.setType(mimeType);
													i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
													startActivity(Intent.createChooser(i, getString(R.string.alert_label_share_file_to, file.getName())));
													mSyncCloudListState.setListener(null);			
													mSyncCloudListState = null;
												} else{
													Toast.makeText(this, R.string.alert_msg_file_downloded, Toast.LENGTH_SHORT).show();	
													mSyncCloudListState.setListener(null);			
													mSyncCloudListState = null;
												}												
											} else	return;
										}
											break;
											
										case CANCELED:
										{
											mSyncCloudListState.setListener(null);			
											mSyncCloudListState = null;
										}
										break;
									}
									// Both dialogs are removed after every handled finished
									// result, so the next download builds a new progress dialog
									// naming the page current at that time.
									removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
									removeDialog(SYNCED_CLOUD_LIST_RUNNING);
									// A thumbnail batch whose callbacks were dropped by a download
									// is requested again.
									if (mThumbnailPending && mSyncCloudListState == null)
										getThumbnailFromCloud(0, photoKeyListInfos, loadedPhotosLower, loadedPhotosUpper);
							}
								break;
							default:
									break;
					}
			}
		
		@Override
		protected void onPrepareDialog(final int id, Dialog dialog)
			{
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onPrepareDialog()");
			
				// Dismissing one of the listed dialogs removes it, so the next showDialog call
				// builds a new one through onCreateDialog.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface paramDialogInterface)
							{
								switch (id)
									{
									
										case SYNCED_CLOUD_LIST_RUNNING:	removeDialog(SYNCED_CLOUD_LIST_RUNNING); break;
											
										case NO_PERMISSION_LEVEL: removeDialog(NO_PERMISSION_LEVEL); break;
										case MOBILE_UPLOAD_LIMIT_WIZARD: removeDialog(MOBILE_UPLOAD_LIMIT_WIZARD); break;
										default:
											break;
									}
							}
					});
			}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreateDialog()");

		Dialog dialog = null;

		switch (id) {
		 
				         
			case SYNCED_CLOUD_LIST_RUNNING:
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.alert_msg_wait_for_syncing));
				dialog.setCancelable(false);
				break;
			case SYNC_CLOUD_DONWLOADING_PROGRESS:
				// Shows the icon and name of the page current when the dialog is built. Cancel
				// asks the running request to stop, and it then finishes with CANCELED.
				mDownloadProgressDialog = new DownloadProgressDialog(this, R.style.CustomProgressDialog);
				mDownloadProgressDialog.setImage(photoKeyListInfos.get(pager.getCurrentItem()).getFileIconRsc());
				mDownloadProgressDialog.setMessage(photoKeyListInfos.get(pager.getCurrentItem()).getFileName());
				mDownloadProgressDialog.setButton(getString(R.string.alert_label_cancel_button), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mSyncCloudListState != null) mSyncCloudListState.requestCancel();
					}
				});
				mDownloadProgressDialog.setCancelable(false);
				dialog = mDownloadProgressDialog;
				break;
			default:
				break;
		}

		return dialog;
	}
	
	private void showPager(ArrayList<HashMap<String, String>> photoInfos)
	{
		
		List<String> where = new ArrayList<String>();
		for (int i=0; i<photoInfos.size(); i++) {
			HashMap<String, String> mInfo = photoInfos.get(i);
			APLog.d("key-set", mInfo.keySet().toString().replace("[", "").replace("]", ""));
			String keyIndex=mInfo.keySet().toString().replace("[", "").replace("]", "");
			
			/* Switch the thumbnail URL to its larger variant */
			String r=mInfo.values().toString().replace("[", "").replace("]", "").replace("_t", "_l");
			where.add(r);
			APLog.d("image list url  is ",r );
			// Matching ignores case and updates every entry with that key, so a key listed twice
			// gets the URL in both places.
			for(int j=0;j<photoKeyListInfos.size();j++){
				if(photoKeyListInfos.get(j).getFileKey().equalsIgnoreCase(keyIndex)){
					photoKeyListInfos.get(j).setFileThumbnail(r);
				}
			}
		}
		
		
		String[] imageUrls = new String[photoInfos.size()];
		where.toArray(imageUrls);
		int pagerPosition =startPosition;
		
		// The pager and its adapter are set up only once, on the first batch. Later batches just
		// update the ListInfo objects the adapter already holds.
		if (isFirst) {
			
			APLog.d("tag","start-init;;;;;;;;;;;;;;;;;;");
			
			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(new ImagePagerAdapter(photoKeyListInfos));
			pager.setCurrentItem(pagerPosition);
		}
	}
}
