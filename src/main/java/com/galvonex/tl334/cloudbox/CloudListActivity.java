/*
 * Shows one cloud folder at a time as a sorted list and turns taps, menus and dialogs into remote
 * operations on it. Each operation runs on a SyncCloudThread or DownloadPartialCloudThread that
 * reports through a fresh SyncCloudState. onSyncCloudListStateChanged posts to mHandler, and
 * updateCloudList switches on state and result to redraw the list, open a viewer, share, or
 * prompt. A bound preload service reports separately through an AIDL callback, whose results
 * reload the current folder from the local database. The fields mCloudNowKey, mCloudParentKey,
 * mCloudListInfos, mListId and isFirst tie these paths together, and an empty mCloudNowKey means
 * search results are on screen.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.media.MediaRouter;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.andraskindler.quickscroll.QuickScroll;
import com.galvonex.tl334.cloudbox.action.CloudDBUtility;
import com.galvonex.tl334.cloudbox.action.DownloadPartialCloudThread;
import com.galvonex.tl334.cloudbox.action.IPreloadListService;
import com.galvonex.tl334.cloudbox.action.IPreloadListServiceCallback;
import com.galvonex.tl334.cloudbox.action.PreloadListService;
import com.galvonex.tl334.cloudbox.action.SyncCloudListener;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import com.galvonex.tl334.cloudbox.action.SyncCloudThread;
import com.galvonex.tl334.cloudbox.action.UploadCloudAsyncTask;
import com.galvonex.tl334.cloudbox.data.ListExInfo;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.data.MediaInfo;
import com.galvonex.tl334.cloudbox.data.SearchSuggestionProvider;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;
import com.galvonex.tl334.cloudbox.utility.MultiImageChooserActivity;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;
import com.galvonex.tl334.cloudbox.view.CloudboxAdapter;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.jalvemex.uploader.net.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Receives operation results as a SyncCloudListener and follows only one SyncCloudState at a time,
 * the one held in mSyncCloudListState. Of the OnScrollListener methods, onScrollStateChanged
 * resets the visible rows' controls whenever it is called, and onScroll does nothing.
 */
public class CloudListActivity extends UnifiedBaseSlidingMenuActivity
		implements SyncCloudListener,
		AbsListView.OnScrollListener{

	private static final String TAG = "CloudListActivity";
	/**
	 * Menu id of the tab this activity is. onOptionsItemSelected does nothing when it is selected.
	 */
	private static final int CURRENT_TAB_ID = R.id.cloud_list;

	private static final int CORAL = Color.parseColor("#f0f76541");
	private static final int CORAL_DARK = Color.parseColor("#e0e55b3c");
	private static final int CORAL_HANDLE = Color.parseColor("#80f76541");

	/**
	 * The what value of messages the preload callback sends to mHandler. The service's result code
	 * travels in the message Bundle under RESULT_KEY.
	 */
	private static final int PRELOAD_LIST_SERVICE_NOTIFY_MSG = 1;

	private TextView mTitleText;
	private Button mTitleButton;
	private ProgressBar mTitleProgress;
	private ImageButton mRefresh;
	/**
	 * Bundle key written by mPreloadListServiceCallback and read back by mHandler, so both sides
	 * must use the same key.
	 */
	private static final String RESULT_KEY = "result";

	//Activity request codes
	private final int REQUEST_UPLOAD_PHOTO = 0;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. Each value must stay
	 * distinct, and video and audio share one handling branch there.
	 */
	private final int REQUEST_UPLOAD_VIDEO = 1;
	private final int REQUEST_UPLOAD_AUDIO = 2;
	private final int REQUEST_UPLOAD_ANY_FILE = 3;
	private final int REQUEST_UPLOAD_ANY_MEDIA = 5;
	/**
	 * The login screen's result decides the next step. RESULT_OK resets isFirst to -1 and asks for
	 * the permission level, and RESULT_CANCELED finishes this activity.
	 */
	private final int REQUEST_LOGIN = 4;

	//Define dialog ID
	private static final int NEW_WIZARD = 0;
	/**
	 * Dialog ids for showDialog. onPrepareDialog removes each of them on dismiss, so the next
	 * showDialog rebuilds it from the current fields.
	 */
	private static final int CREATE_FOLDER_WIZARD = 1;
	private static final int UPLOAD_LIST_WIZARD = 2;
	private static final int EDIT_LIST_WIZARD = 3;
	private static final int RENAME_FILE_WIZARD = 4;
	private static final int DELETE_FILE_WIZARD = 5;
	private static final int SHARE_FILE_WIZARD = 6;
	private static final int SYNCED_CLOUD_LIST_RUNNING = 7;
	/**
	 * Built once per download. updateCloudList removes it when an operation finishes, so the next
	 * download gets a fresh dialog showing its own row.
	 */
	private static final int SYNC_CLOUD_DONWLOADING_PROGRESS = 8;
	private static final int NO_PERMISSION_LEVEL = 9;
	private static final int FILENAME_FORMAT_FAILURE = 10;
	private static final int SORTING_WIZARD = 11;
	private static final int OPEN_FILE_WIZARD = 12;
	private static final int CONTINUE_DOWNLOAD_WIZARD = 13;
	private static final int MOBILE_UPLOAD_LIMIT_WIZARD = 14;
	private static final int OVERFLOW_OPERATION_WIZARD = 15;
	private static final int SHOW_PRINT_CODE = 16;
	/**
	 * Negative, so it can never collide with the small non-negative ids above.
	 */
	private static final int UPGRADE_VERSION_RELOGIN = -190;

	/**
	 * The one operation whose results this screen follows, and null means idle, which the refresh
	 * button requires. Each starter below detaches the previous state's listener before replacing
	 * it. Most finished results in updateCloudList set it back to null.
	 */
	private SyncCloudState mSyncCloudListState;

	private String[] mLocations;

	private CloudboxAdapter mCloudboxAdapter;
	private LinearLayout mEmptyView;
	private ListView mListView;
	private LinearLayout mLoadingMask;

	/**
	 * Assigned only by onCreateDialog for SYNC_CLOUD_DONWLOADING_PROGRESS. updateCloudList calls
	 * showDialog before touching it, so it exists by the time progress is set.
	 */
	private DownloadProgressDialog mDownloadProgressDialog;
	/**
	 * Bytes already fetched when a partial download failed, parsed from the state message. The
	 * continue dialog passes it as the resume offset, and it falls back to 0, a restart, when the
	 * message is not a number.
	 */
	private long mAlreadyDownloadLength;
    /**
     * Set when setCloudListView receives a null list.
     */
    private boolean mConfirmEmptyList;
	  /**
	   * Cast route item returned by the cast manager in onCreateOptionsMenu. The device-detected
	   * callback checks its visibility before showing the showcase.
	   */
	  private MenuItem mediaRouteMenuItem;

	/* cloud box edit control bar*/
	private ImageButton mNew;
	/**
	 * Edit bar. While the shared edit mode flag is on, the multiple-select button swaps New and
	 * Upload for Move and Delete.
	 */
	private ImageButton mUpload;	
	private ImageButton mMultiple;
	private ImageButton mMove;
	private ImageButton mDelete;

	//For showing print code
	private String mPrintCode;

	/**
	 * Extension of the media file last requested by getSingleMediaFromCloud. openMediaPlayer uses
	 * its MIME type to choose audio over video.
	 */
	private String mMediaType; 
	private boolean mEditingMode = false;

	/** {@link com.nostra13.universalimageloader.core.DisplayImageOptions} for
	 * {@link com.nostra13.universalimageloader.core.ImageLoader} */
	DisplayImageOptions options;
	
	/** Whether image loading should pause while the list is scrolling. */
	boolean pauseOnScroll = false;

	/** Whether image loading should pause while the list is flinging. */
	boolean pauseOnFling = true;
	/**
	 * True on API 11 and above, and the cast showcase is only offered then.
	 */
	boolean mIsHoneyCombOrAbove = Build.VERSION.SDK_INT >= 11 ? true : false;
	  
	/**
	 * Created on the main thread together with the activity, so its messages and posted runnables
	 * run on the UI thread, where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		private static final String TAG = "Handler";

		@Override
		public void handleMessage(android.os.Message msg) {

			if (Constants.LOG_DEBUG) APLog.d(TAG, "handleMessage()");
			Bundle data;

			switch (msg.what) {
			    // Result codes from the preload service. UNKNOWN shows the title spinner in place
			    // of the refresh button, and the other results swap them back.
			    case PRELOAD_LIST_SERVICE_NOTIFY_MSG:
					data = msg.getData();
					int result = data.getInt(RESULT_KEY);
					APLog.d("PRELOAD_LIST_SERVICE_NOTIFY_MSG","result"+result);
					switch (result) {
						case PreloadListService.UpdateResult.UNKNOWN: // preload started
							mTitleProgress.setVisibility(View.VISIBLE);
							mRefresh.setVisibility(View.GONE);
							mCloudboxAdapter.notifyDataSetChanged();
							break;
						// The service's token failed. The login result comes back to
						// onActivityResult under REQUEST_LOGIN.
						case PreloadListService.UpdateResult.NO_LOGIN: // token failure, login again
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							Intent loginIntent = new Intent(CloudListActivity.this,LoginActivity.class);
							startActivityForResult(loginIntent,REQUEST_LOGIN);
							break;
						// Rereads the current folder from the local database. finishedPreloading
						// stays false here, so an empty folder gets no placeholder row until
						// FINISH arrives.
						case PreloadListService.UpdateResult.LIST_UPDATE: // list updated
							ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(CloudListActivity.this,mCloudNowKey);
							if (null != cloudListExInfos) {
							    // When the database has no rows yet for this folder, the spinner
							    // stops at once instead of waiting for FINISH.
							    if (cloudListExInfos.getListInfos().size() <= 0) {
								    mTitleProgress.setVisibility(View.INVISIBLE);
								    mRefresh.setVisibility(View.VISIBLE);
							    }
							    setCloudListView(cloudListExInfos.getListInfos(),true);
							}
							break;
						case PreloadListService.UpdateResult.CANCEL:
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							break;
						// Same database reload as LIST_UPDATE, but with finishedPreloading true,
						// so an empty folder now gets the "no file or directory" placeholder row.
						case PreloadListService.UpdateResult.FINISH: // preload completed
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(CloudListActivity.this,mCloudNowKey);
							if (null != cloudListExInfos) {
								if (cloudListExInfos.getListInfos().size() <= 0) {
									mTitleProgress.setVisibility(View.INVISIBLE);
									mRefresh.setVisibility(View.VISIBLE);
								}
								APLog.d("now pending key :",mCloudNowKey+":"+cloudListExInfos.getRoot());
								setCloudListView(cloudListExInfos.getListInfos(), true, false);
						    }
							break;
						// Any other code, including unrecognized ones, only restores the refresh
						// button.
						default:
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							break;
					}
					break;							
				default:
					super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Binder callbacks arrive on a binder thread, not the UI thread. So the result is only packed
	 * into a Message and handed to mHandler, which does the view work above.
	 */
	private IPreloadListServiceCallback mPreloadListServiceCallback = new IPreloadListServiceCallback.Stub(){
		private static final String TAG = "IPreloadListServiceCallback";

		@Override
		public void notifyResult(int result)
				throws RemoteException {
			if (Constants.LOG_DEBUG) APLog.d(TAG, "notifyResult() is " + result);
			Message m = new Message();
			m.what = PRELOAD_LIST_SERVICE_NOTIFY_MSG;
			Bundle bundle = new Bundle();
			bundle.putInt(RESULT_KEY, result);
			m.setData(bundle);
			mHandler.sendMessage(m);
		}
	};

	private IPreloadListService mPreloadListService;

	/**
	 * On connect, turns the binder into the IPreloadListService proxy and registers the callback,
	 * which onDestroy unregisters. While disconnected the field is null, and SUCCESS_LIST then
	 * skips starting a preload.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		private static final String TAG = "ServiceConnection";

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			if (Constants.LOG_DEBUG) APLog.d(TAG, "onServiceConnected()");
			mPreloadListService = IPreloadListService.Stub.asInterface(service);
			try {
				mPreloadListService.registerCallback(mPreloadListServiceCallback);
			} catch (RemoteException e) {
				if (Constants.LOG_ERROR) APLog.e(TAG, e.toString());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (Constants.LOG_DEBUG) APLog.d(TAG, "onServiceDisconnected()");
			mPreloadListService = null;
		}
	};


	/**
	 * Handles a tap on a control inside a row: id is the tapped view's id, top is the row's top in
	 * pixels, and mIndicator is the row's indicator icon. Nothing happens in search mode (empty
	 * mCloudNowKey) or for rows whose size and mtime are both -1, the values setCloudListView
	 * gives its synthetic rows. Always returns false.
	 */
	@Override
	public boolean onListViewClick(int position, int id, int top, final ImageView mIndicator) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onListViewClick(), position=" + position + ", id=" + id);
		final LinearLayout mListOptionMenu = (LinearLayout) findViewById(R.id.cloud_list_option_menu);
		final LinearLayout mListOptionMaskMenu = (LinearLayout) findViewById(R.id.cloud_list_mask_menu);
		float density = getResources().getDisplayMetrics().density;

		if (mCloudListInfos != null && position < mCloudListInfos.size() && !mCloudNowKey.equals("")) {
			ListInfo listInfo = mCloudListInfos.get(position);	
			if ((listInfo.getFileSize() != -1) || (listInfo.getFileMTime() != -1)) {
				mListId = position;
				switch (id) {
					// A checkbox tap adds the row to mCloudCheckedInfos unless an entry with the
					// same file key is already there, so repeated taps do not duplicate it.
					case R.id.list_item_checkbox:
						String checkedKey = mCloudListInfos.get(position).getFileKey();
					boolean existed = false;
					for(ListInfo itemInfo: mCloudCheckedInfos) {
						String fileKey = itemInfo.getFileKey();
						if (checkedKey.equals(fileKey))	{
							existed = true;
							break;
						}	
					}
					if (!existed) {
						mCloudCheckedInfos.add(mCloudListInfos.get(position));					
					}	
					break;
					case R.id.list_item_indicator:
						int lastVisibleOffset = mListView.getLastVisiblePosition()- position;
					// A full-screen mask behind the option menu. Tapping it fades the menu out and
					// restores the row's indicator icon, as the close button below does.
					mListOptionMaskMenu.setVisibility(View.VISIBLE);
					mListOptionMaskMenu.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Animation animationFadeIn = AnimationUtils.loadAnimation(CloudListActivity.this, R.anim.fadeout);
							mListOptionMenu.startAnimation(animationFadeIn);
							mListOptionMenu.setVisibility(View.GONE);
							mListOptionMaskMenu.setVisibility(View.GONE);
							mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
						}
					});
					mListOptionMenu.setVisibility(View.VISIBLE);
					Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
					mListOptionMenu.startAnimation(animationFadeIn);

                    // Aligns the menu with the tapped row by setting the container's top margin to
                    // top minus 75 dp. With density 2.0 and top 400 px, the margin is 150 px and
                    // the menu sits at 250 px.
                    LinearLayout ly = (LinearLayout)findViewById(R.id.cloud_list_option_menu_container);
                    LinearLayout.LayoutParams lp  = (LinearLayout.LayoutParams)ly.getLayoutParams();
                    float density1 = getResources().getDisplayMetrics().density;
                    int margin =(int)(75 * density1);
                    lp.setMargins(0,top-margin,0,0);
                    ly.setLayoutParams(lp);

                    ImageView mShare = (ImageView) findViewById(R.id.list_item_share1);
                    ImageView mSaveLocal = (ImageView) findViewById(R.id.list_item_save_local1);
                    ImageView mRename = (ImageView) findViewById(R.id.list_item_rename1);
                    ImageView mDelete = (ImageView) findViewById(R.id.list_item_delete1);
                    ImageView mOverFlow = (ImageView) findViewById(R.id.list_item_overflow);
                    ImageView mClose = (ImageView) findViewById(R.id.list_item_close);

					// file type 1 is a folder
					if (listInfo.getFileType() == 1) {
                        mShare.setVisibility(View.GONE);
                        mSaveLocal.setVisibility(View.GONE);
                        mRename.setVisibility(View.VISIBLE);
                        mDelete.setVisibility(View.VISIBLE);
                        mOverFlow.setVisibility(View.GONE);
                    }	else {
                        mShare.setVisibility(View.VISIBLE);
                        mSaveLocal.setVisibility(View.VISIBLE);
                        mOverFlow.setVisibility(View.VISIBLE);
                        mRename.setVisibility(View.GONE);
                        mDelete.setVisibility(View.VISIBLE);
                    }

				    mClose.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Animation animationFadeIn = AnimationUtils.loadAnimation(CloudListActivity.this, R.anim.fadeout);
							mListOptionMenu.startAnimation(animationFadeIn);
							mListOptionMenu.setVisibility(View.GONE);
							mListOptionMaskMenu.setVisibility(View.GONE);
							mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
						}
					});
					// Each action hides the menu and mask and resets the indicator. The dialogs
					// find the row through mListId, which is set above before any of these
					// listeners can fire.
					mShare.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showDialog(SHARE_FILE_WIZARD);
						mListOptionMenu.setVisibility(View.GONE);
						mListOptionMaskMenu.setVisibility(View.GONE);
						mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
					}
					});
					mSaveLocal.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Passes type 1, the same value the download-to-local menu entry uses, and
						// offset 0, to fetch the file from its start.
						getFileFromCloud (
								mCloudListInfos.get(mListId).getParentKey(),
								mCloudListInfos.get(mListId).getFileKey(),
								mCloudListInfos.get(mListId).getParentPath(),
								mCloudListInfos.get(mListId).getFileName(),
								mCloudListInfos.get(mListId).getFileSize(),
								0,
								1,
								mCloudListInfos.get(mListId).getFileMTime());
						mListOptionMenu.setVisibility(View.GONE);
						mListOptionMaskMenu.setVisibility(View.GONE);
						mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
					}
					});
					mRename.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showDialog(RENAME_FILE_WIZARD);
						mListOptionMenu.setVisibility(View.GONE);
						mListOptionMaskMenu.setVisibility(View.GONE);
						mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
					}
					});
					mDelete.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showDialog(DELETE_FILE_WIZARD);
						mListOptionMenu.setVisibility(View.GONE);
						mListOptionMaskMenu.setVisibility(View.GONE);
						mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
					}
					});
					mOverFlow.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showDialog(OVERFLOW_OPERATION_WIZARD);
						mListOptionMenu.setVisibility(View.GONE);
						mListOptionMaskMenu.setVisibility(View.GONE);
						mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
					}
					});	
					break;
				default:
					break;
				}
				mPreviousListId = mListId;
			}			
		}
		return false;
	}

	/**
	 * Ignores notifications from any state other than the current one, so results of a superseded
	 * operation are dropped. Posting to mHandler runs updateCloudList on the main looper, whatever
	 * thread calls this.
	 */
	@Override
	public void onSyncCloudListStateChanged(SyncCloudState state) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onSyncCloudListStateChanged()");
		if ((state != null) && (state == mSyncCloudListState)) {
			if (Constants.LOG_DEBUG) APLog.d(TAG, "Now");
			mHandler.post(mSyncCloudListRunnable);
		} else {
			if (Constants.LOG_DEBUG) APLog.d(TAG, "Previous");
		}
	}

	/**
	 * The state can be cleared between the post and the run, for example by another result, hence
	 * the null check.
	 */
	private final Runnable mSyncCloudListRunnable = new Runnable() {
		public void run() {
			if (Constants.LOG_DEBUG) APLog.d(TAG, "mSyncCloudListRunnable.run()");
			if (mSyncCloudListState != null) {
				updateCloudList();
			}
		}
	};

	/**
	 * Turns the current state into UI. While RUNNING, only download progress is shown. On FINISHED
	 * most results act, then detach the listener and null the state so the screen is idle.
	 * FAILURE_DOWNLOADING_PARTIAL keeps the state for the continue dialog's buttons. SUCCESS_LEVEL
	 * with permission replaces it through getCloudList and returns early.
	 */
	private void updateCloudList() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "updateCloudList()");
		switch (mSyncCloudListState.getState()) {
			case RUNNING:
				switch (mSyncCloudListState.getResult()) {
					// Removes the indeterminate dialog and shows the progress dialog; showDialog
					// creates mDownloadProgressDialog on first use. The message holds the
					// percentage: "42" shows "42 %" at progress 42, and an unparsable message
					// shows 100.
					case SUCCESS_DOWNLOADING:
						removeDialog(SYNCED_CLOUD_LIST_RUNNING);
						showDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
						int percent = 100;
						try {
							percent = Integer.parseInt(mSyncCloudListState.getMessage());
						} catch (NumberFormatException e) {
							//No setting number
						}
						mDownloadProgressDialog.setRange(percent + " %");
						mDownloadProgressDialog.setProgress(percent);
						break;
					default:
						break;
				}
				break;
			case FINISHED:
				switch (mSyncCloudListState.getResult()) {
					// A cancel from the progress dialog ends here. No other action follows besides
					// closing that dialog below.
					case CANCELED:
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					// The message is the byte count already saved, e.g. "524288", and the continue
					// dialog resumes from that offset. The list is refreshed so the row shows its
					// partial cache status.
					case FAILURE_DOWNLOADING_PARTIAL:
						mAlreadyDownloadLength = 0;
						try {
							mAlreadyDownloadLength = Long.parseLong(mSyncCloudListState.getMessage());
						} catch (NumberFormatException e) {
							//No setting number
						}
						showDialog(CONTINUE_DOWNLOAD_WIZARD);
						refreshCloudListView();
						break;
					// Not logged in, so this opens the login screen and drops the operation. On
					// success, onActivityResult restarts from the permission check.
					case FAILURE_NO_LOGIN:
						Intent loginIntent = new Intent(this,LoginActivity.class);
						startActivityForResult(loginIntent,REQUEST_LOGIN);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					// Before any list has loaded (isFirst -1), the error replaces the loading
					// spinner and text in the empty view; afterwards it appears as a toast. A null
					// message becomes the connect-timeout text.
					case FAILURE:
						String msg = mSyncCloudListState.getMessage();
						if (msg == null) {
							msg = getString(R.string.alert_msg_failure_connect_timeout);
						}

						if(isFirst==-1){
							ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
							prgoressBar.setVisibility(View.GONE);
							TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
							textView.setText(msg);
						}else{
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case FAILURE_GET_MEDIA:
						Toast.makeText(this, R.string.alert_msg_failure_media_processing, Toast.LENGTH_LONG).show();
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					// The message is a path relative to the download folder and is appended to
					// that folder path as it is.
					case SUCCESS_VIEW:
						String filePath = mSyncCloudListState.getMessage();
						launchSystemViewer(APUtility.getPreferenceDownloadFolder(CloudListActivity.this) + filePath);
						refreshCloudListView();
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case SUCCESS_NO_VIEW:
						refreshCloudListView();
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					// The path has the same form as for SUCCESS_VIEW. The downloaded file is
					// offered through the share chooser, then the list is refreshed for its cache
					// icon.
					case SUCCESS_SHARE_FILE:
						String sharePath = mSyncCloudListState.getMessage();
						shareFileTo(APUtility.getPreferenceDownloadFolder(CloudListActivity.this) + sharePath);
						refreshCloudListView();
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case SUCCESS_SHARE_LINK:
						String shareLink = mSyncCloudListState.getMessage();
						shareLinkTo(shareLink);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case SUCCESS_COPY_LINK:
						String copyLink = mSyncCloudListState.getMessage();
						copyLinkTo(copyLink);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case SUCCESS_GET_MEDIA:
						// openMediaPlayer plays only the first MediaInfo of this list.
						ArrayList<MediaInfo> videoInfo = mSyncCloudListState.getMediaInfo();
						openMediaPlayer(videoInfo);	
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case SUCCESS_GET_PRINTCODE:
					    String printCode = mSyncCloudListState.getMessage();
					    displayPrintCode(printCode);
					    mSyncCloudListState.setListener(null);
					    mSyncCloudListState = null;
					    break;
					case FAILURE_GET_PRINTCODE:
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						Toast.makeText(this, getString(R.string.alert_msg_failure_get_printcode), Toast.LENGTH_LONG).show();
						break;
				    // Search results replace the list. The folder being left becomes
				    // mCloudParentKey, so Back returns to it, and mCloudNowKey becomes empty to
				    // mark search mode. Searching again from results keeps the earlier parent,
				    // because an empty key is not copied over.
				    case SUCCESS_SEARCH_FILE:
						ArrayList<ListInfo> searchInfos = mSyncCloudListState.getListInfo();
						String searchPattern = mSyncCloudListState.getMessage();
						if (!mCloudNowKey.equals("")) {
							mCloudParentKey = mCloudNowKey;
						}
						mCloudNowKey = "";
						mTitleText.setText(getString(R.string.search_title, searchPattern));
						getActionBar().setTitle(getString(R.string.search_title, searchPattern));
						setCloudListView(searchInfos, true);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					// The message is the permission level, 1 if unparsable. Level 0 clears the
					// stored OAuth values and shows the dialog that finishes the activity. Any
					// other level loads the root, and the early return skips the dialog removal
					// below.
					case SUCCESS_LEVEL:
						int permission = 1;
						try {
							permission = Integer.parseInt(mSyncCloudListState.getMessage());
						} catch (NumberFormatException e) {
							//No setting number
						}
						if (permission == 0) {
							APUtility.setOAuthPreferences(this, null, null, null, 0);
							showDialog(NO_PERMISSION_LEVEL);
						} else {
							getCloudList(0, null, Constants.CLOUD_ROOT_PATH);
							return;
						}
						break;
					// Applies the breadcrumb change stashed with the request. -1 (going up) pops
					// the last title, unless only the root title remains or the request came from
					// search results; mCloudNowKey still holds the old key here. 1 (entering)
					// pushes the folder name, and 0 leaves the breadcrumb as it is. For example,
					// ["Cloud", "Photos"] with -1 becomes ["Cloud"], and the title reads "Cloud".
					case SUCCESS_LIST:
						if (mTempOrderAction == -1) {
							if (mCloudOrderName.size() > 1) {
								if (!mCloudNowKey.equals("")) {
									mCloudOrderName.remove(mCloudOrderName.size() - 1);
								}
							}
						} else if (mTempOrderAction == 1) {
							if (mTempOrderName != null) {
								mCloudOrderName.add(mTempOrderName);
							}
						}
						if (mCloudOrderName.size() > 0) {
							mTitleText.setText(mCloudOrderName.get(mCloudOrderName.size() - 1));
							getActionBar().setTitle(mCloudOrderName.get(mCloudOrderName.size() - 1));
						}

						ArrayList<ListInfo> infos;
						infos = mSyncCloudListState.getListInfo();
						// Keys come from the server response, not from the request. On the first
						// load, a non-empty root key reported by the state takes the place of the
						// now key.
						mCloudParentKey = mSyncCloudListState.getParent();
						mCloudNowKey = mSyncCloudListState.getNowKey();
						if(isFirst==-1 && !mSyncCloudListState.getRoot().equals("")){
							mCloudNowKey = mSyncCloudListState.getRoot();
						}
						// From here on, refreshCloudListView reads the folder from the database.
						isFirst = 1;

						setCloudListView(infos, true);

						// Starts preloading for the folder now shown. Progress and results return
						// through mPreloadListServiceCallback and mHandler.
						if(mPreloadListService!=null){
							try {								
								mPreloadListService.start(mCloudNowKey);
							} catch (RemoteException e) {
								if (Constants.LOG_ERROR) APLog.e(TAG, e.toString());
							}
						}					
						// Remembers in preferences the folder shown last.
						APUtility.setPreferenceLastNowKey(this,mCloudNowKey);

						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					default:
						//Do nothing
						break;
				}
				// Runs for every FINISHED result that does not return early, so a download dialog
				// never outlives its operation.
				removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
				break;
			default:
			// Do nothing
		}
	}

	/**
	 * Load phase. -1 means before the first list or after login, 1 means a list has loaded, and 0
	 * means paused while idle after loading. refreshCloudListView, the FAILURE branch and onResume
	 * all branch on it.
	 */
	private int isFirst = -1;
	/**
	 * Inside a folder after a load, reloads the rows from the database with finishedPreloading
	 * true. In search mode, before a load or after a pause, it instead recomputes each file row's
	 * cache status from the download folder. It then redraws the current rows without adding
	 * prefix rows.
	 */
	private void refreshCloudListView() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "refreshCloudListView()");

        if(isFirst==1 && !mCloudNowKey.equals("") ){
			ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(CloudListActivity.this,mCloudNowKey);
            if(cloudListExInfos!=null) {
			    setCloudListView(cloudListExInfos.getListInfos(), true, true);
		    }
        }else {
		    // Copies the rows first because setCloudListView clears mCloudListInfos before adding
		    // the new list; passing the field itself would leave it empty. The copy holds the same
		    // ListInfo objects, so the statuses set below change the rows on screen.
		    ArrayList<ListInfo> infos = new ArrayList<ListInfo>();
		    infos.addAll(mCloudListInfos);
		    for (ListInfo info : infos) {
			    // file type 2 is a file; cache status 0 empty, 1 complete, -1 partial
			    if (info.getFileType() == 2) {
				    info.setCacheStatus(0);
				    // With the status-icon preference off, every file stays at 0.
				    if (APUtility.showFileStatusIcon(this)) {
					    File file = new File(APUtility.getPreferenceDownloadFolder(this) + info.getParentPath() + "/" + info.getFileName());
					    if (file.exists()) {
                            // A local copy whose length equals the cloud size and whose
                            // modification time is not older counts as complete (1), and any other
                            // existing copy counts as partial (-1). For a 2048-byte file, a
                            // 2048-byte copy with a newer local time gives 1, and a 1000-byte copy
                            // gives -1.
                            if (file.length() == info.getFileSize() && file.lastModified() >= info.getFileMTime()) {
								info.setCacheStatus(1);
							}
							else {
							    info.setCacheStatus(-1);
							}
						}
					}
				}
			}
			// addPrefix is false because any parent or placeholder row is already in the list.
			setCloudListView(infos, false);
		}
	}

	/**
	 * Breadcrumb of folder titles, and the last entry is the title shown. onResume resets it to
	 * the root label when isFirst is -1.
	 */
	private ArrayList<String> mCloudOrderName = new ArrayList<String>();
	/**
	 * Backing list for the adapter. setCloudListView refills this same object and never reassigns
	 * the field.
	 */
	private ArrayList<ListInfo> mCloudListInfos = new ArrayList<ListInfo>();
	/**
	 * Rows ticked through their checkbox, kept unique by file key.
	 */
	private ArrayList<ListInfo> mCloudCheckedInfos = new ArrayList<ListInfo>();
	/**
	 * Key of the folder above. An empty value means no up row is added and Back leaves the
	 * activity.
	 */
	private String mCloudParentKey = "";
	/**
	 * Key of the folder shown. An empty value means search results are shown, which disables
	 * refresh, the row menus and long press.
	 */
	private String mCloudNowKey = Constants.CLOUD_ROOT_PATH;

	private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix) {
		setCloudListView(infos, addPrefix, false);
	}

	/**
	 * Builds the displayed rows, and a null list counts as empty. With addPrefix, an empty list
	 * gets a placeholder row only once preloading has finished, and an up row labelled path_upper
	 * goes to index 0 whenever a parent key exists. The rows are then sorted and copied into
	 * mCloudListInfos, and the adapter and quick scroll are created on first use.
	 */
	private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix, boolean finishedPreloading) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "setCloudListView()");
		if (infos == null) {
			infos = new ArrayList<ListInfo>();
			mConfirmEmptyList = true;
		}
		if (addPrefix) {
			if ((infos.size() <= 0) && (finishedPreloading)) {
				// Placeholder row. Its -1 size and mtime make the row menus and long press skip
				// it.
				infos.add(new ListInfo(
						null,
						null,
						null,
						getString(R.string.no_any_file_or_directory),
						-1,
						-1,
						null,
						0,
						" ",
						0,
						0,
						true,
						null));
			}
			if (!mCloudParentKey.equals("")) {
				// Up row, inserted first so that the sort below, which starts at index 1 when a
				// parent key exists, leaves it on top.
				infos.add(0,
						new ListInfo(
								mCloudParentKey,
								null,
								null,
								getResources().getString(R.string.path_upper),
								-1,
								-1,
								null,
								1,
								" ",
								R.drawable.format_folder,
								0,
								true,
								null));
			}
		}

		// Sorts by file type first, lower type first, then by the saved sort preference. 0 puts
		// the newest mtime first, 1 sorts by name, and any other value sorts by extension, giving
		// 0 when either extension is null. When a parent key exists the sorted sublist starts at
		// 1, which relies on the up row sitting at index 0.
		Collections.sort(infos.subList(!mCloudParentKey.equals("") ? 1 : 0, infos.size()), new Comparator<ListInfo>() {
			public int compare(ListInfo arg0, ListInfo arg1) {
				if (arg0.getFileType() > arg1.getFileType()) return 1;
				else if (arg0.getFileType() < arg1.getFileType()) return -1;
				else {
					if (APUtility.getPreferenceSortType(CloudListActivity.this) == 0) {// Modify Date
						// For example, an mtime of 200 sorts ahead of 100.
						if (arg0.getFileMTime() > arg1.getFileMTime()) return -1;
						else if (arg0.getFileMTime() < arg1.getFileMTime()) return 1;
						else return 0;                                         
					} else if (APUtility.getPreferenceSortType(CloudListActivity.this) == 1) {// Name
						// Name order walks both names one character at a time and returns at the
						// first position that decides. If arg1 runs out first, arg0 sorts ahead.
						// For example, "report1" against "report" returns -1 at index 6. If arg0
						// runs out first, it sorts after a longer arg1, and equal names give 0.
						for (int charIndex = 0; charIndex < arg0.getFileName().length(); charIndex++){
							if (arg1.getFileName().length() == charIndex) return -1 ;  // same name,diff length
							// A lowercase letter sorts before the same letter in uppercase:
							// "apple" against "Apple" returns -1 at index 0. Other letters compare
							// case-insensitively, and equal letters move on to the next index.
							if(arg0.getFileName().substring(charIndex, charIndex+1).matches("[a-z]")){         //lowercase        
								if(((arg0.getFileName().charAt(charIndex))-32 == arg1.getFileName().charAt(charIndex))){
									return -1;    //优先级upper
								}else if(arg0.getFileName().substring(charIndex, charIndex+1).compareToIgnoreCase(arg1.getFileName().substring(charIndex, charIndex+1))>0)
									return 1;
								else if(arg0.getFileName().substring(charIndex, charIndex+1).compareToIgnoreCase(arg1.getFileName().substring(charIndex, charIndex+1))<0)
									return -1;
							}else if(arg0.getFileName().substring(charIndex, charIndex+1).matches("[A-Z]")){    //uppercase
								// Mirror of the lowercase rule: "Apple" against "apple" returns 1.
								// Against a different letter the comparison ignores case, so "B"
								// sorts after "a".
								if(((arg0.getFileName().charAt(charIndex))+32 == arg1.getFileName().charAt(charIndex))||
										arg0.getFileName().substring(charIndex, charIndex+1).compareToIgnoreCase(arg1.getFileName().substring(charIndex, charIndex+1))>0)   
									return 1;    
								else if(arg0.getFileName().substring(charIndex, charIndex+1).compareToIgnoreCase(arg1.getFileName().substring(charIndex, charIndex+1))<0)
									return -1;
							}else{                                                                                              //numeric
								// Digits and other non-letters are compared by char code, one
								// character at a time, with an uppercase letter on the other side
								// taken as lowercase. So "10" sorts before "9", because '1' (49)
								// is less than '9' (57). Multi-digit numbers are not compared as
								// numbers.
								char other = arg1.getFileName().charAt(charIndex);
								if (other >= 'A' && other <= 'Z') other = Character.toLowerCase(other);
								if(arg0.getFileName().charAt(charIndex) > other)
									return 1;
								else if(arg0.getFileName().charAt(charIndex) < other)
									return -1;
							}     
						}   
						return arg1.getFileName().length() > arg0.getFileName().length() ? 1 : 0;
					} else {// Format
						// Extensions are compared with String.compareTo, so case matters. For
						// example, "PNG" sorts before "jpg".
						return (arg0.getFileExtension() != null && arg1.getFileExtension() != null) ? arg0.getFileExtension().compareTo(arg1.getFileExtension()) : 0;
					}
				}
			}


		});

		mCloudListInfos.clear();
		mCloudListInfos.addAll(infos);

		// Created only once. onResume sets the adapter to null before the first load, so a new
		// adapter and quick scroll setup follow.
		if (mCloudboxAdapter == null) {
			mCloudboxAdapter = new CloudboxAdapter(this, mCloudListInfos);
			mListView.setAdapter(mCloudboxAdapter);
		    QuickScroll quickscroll = (QuickScroll) findViewById(R.id.quickscroll);
		    quickscroll.init(3, mListView,mCloudboxAdapter , 1);
		    quickscroll.setTextPadding(10,10,10,20); 
		}
		mCloudboxAdapter.notifyDataSetChanged();
	}

	/**
	 * Breadcrumb change for the pending request, applied in SUCCESS_LIST: -1 goes up, 1 goes into
	 * mTempOrderName, and 0 means no change. Only the starters that take an action argument set
	 * it.
	 */
	private int mTempOrderAction;
	private String mTempOrderName;
	private int mPreviousListId;
	/**
	 * Index in mCloudListInfos of the row acted on. The dialogs and several starters read it, so
	 * it must be set before they run and stay valid while they are open.
	 */
	private int mListId = 0;

	/**
	 * A non-empty key starts a listing. An empty key, search mode's mCloudNowKey, only marks the
	 * load phase as done and refreshes locally, since there is no folder to fetch.
	 */
	private void getCloudList(int action, String name, String key) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "getCloudList()");
		if (key != null && key.length() > 0) {
			// Detaching first keeps a superseded operation from calling back into this screen.
			if (mSyncCloudListState != null) {
				mSyncCloudListState.setListener(null);
			}

			mSyncCloudListState = new SyncCloudState();
			mSyncCloudListState.setListener(this);
			ArrayList<String> parameters = new ArrayList<String>();
			mTempOrderAction = action;
			mTempOrderName = name;
			parameters.add(key);
			new SyncCloudThread(this, mSyncCloudListState, 1, parameters).start();
		} else if (key.equals("")) {
			isFirst = 1;
			refreshCloudListView();
		}
	}

	/**
	 * Asks for the account's permission level. The answer arrives as SUCCESS_LEVEL, which loads
	 * the root when the level allows.
	 */
	private void getCloudLevel() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "getCloudLevel()");
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		new SyncCloudThread(this, mSyncCloudListState, 8, null).start();
	}

	/**
	 * Creates a folder named name under parent. The create dialog passes the current folder key as
	 * parent and action 0, so the breadcrumb is unchanged.
	 */
	private void createCloudFolder(int action, String parent, String name) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "createCloudFolder()" + parent + "c:" + action + "n:" + name);
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(name);
		new SyncCloudThread(this, mSyncCloudListState, 2, parameters).start();
	}

	/**
	 * Every parameter travels as a string, mtime included. The rename dialog passes an empty
	 * description.
	 */
	private void renameCloudFile(int action, String parent, String key, String newname, String newdesc, long mtime) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "renameCloudFile()");
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(key);
		parameters.add(newname);
		parameters.add(newdesc);
		parameters.add(String.valueOf(mtime));
		new SyncCloudThread(this, mSyncCloudListState, 7, parameters).start();
	}

	private void deleteCloudFile(int action, String parent, String key) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "deleteCloudFile()");
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(key);
		new SyncCloudThread(this, mSyncCloudListState, 5, parameters).start();
	}

	/**
	 * Offset 0 fetches from the start, and a positive offset resumes, as the continue dialog does
	 * with mAlreadyDownloadLength. Call sites pass type 0 from open actions, 1 from save-local
	 * actions and 2 from the share action.
	 */
	private void getFileFromCloud(String parent, String key, String file_path, String file_name, long size, long offset, int type, long mtime) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "getFileFromCloud()");
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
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
		new DownloadPartialCloudThread(this, mSyncCloudListState, 3, parameters).start();
	}

	/**
	 * Asks for streaming information, and the answer arrives as SUCCESS_GET_MEDIA. mMediaType is
	 * stored here for openMediaPlayer.
	 */
	private void getSingleMediaFromCloud(int action, String parent, String key, String mediaType) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "createCloudFolder()");
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		mMediaType = mediaType;
		parameters.add(parent);
		parameters.add(key);
		new SyncCloudThread(this, mSyncCloudListState, 13, parameters).start();
	}

	/**
	 * Without Wi-Fi, a file larger than MOBILE_NETWORK_UPLOAD_LIMIT megabytes is not sent, and the
	 * limit dialog appears instead. With a limit of 10, the threshold is 10485760 bytes. Otherwise
	 * the upload runs as an UploadCloudAsyncTask on the application context, outside
	 * mSyncCloudListState. A missing file has length 0 and passes the check.
	 */
	private void putFileToCloud(String parent, String key, String file_path) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "putFileToCloud()"+parent+":::k:::"+key);

		if(!PlatformUtility.isWifiConnected(this) && new File(file_path).length() > Constants.MOBILE_NETWORK_UPLOAD_LIMIT * 1024 * 1024) {			
			showDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
		}	else {
			new UploadCloudAsyncTask(getApplicationContext(),parent,key,file_path,false).execute(0);
		}

	}

	/**
	 * Type 0 is the share-link entry and 1 the copy-link entry. The row's file type is read
	 * through mListId, so mListId must point at the row being shared.
	 */
	private void shareCloudFile(String parent, String key, int type) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "shareCloudFile()");
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(parent);
		parameters.add(key);
		parameters.add(String.valueOf(type));
		parameters.add(String.valueOf(mCloudListInfos.get(mListId).getFileType()));
		new SyncCloudThread(this, mSyncCloudListState, 9, parameters).start();
	}

	/**
	 * Requests a print code for a file key and kiosk type string. The answer arrives as
	 * SUCCESS_GET_PRINTCODE or FAILURE_GET_PRINTCODE.
	 */
	private void getPrintCode (String key, String KioskType) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "shareCloudFile()");
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(key);
		parameters.add(KioskType);
		new SyncCloudThread(this, mSyncCloudListState, 17, parameters).start();
	}

	/**
	 * Results arrive as SUCCESS_SEARCH_FILE, and updateCloudList reads that state's message as the
	 * pattern shown in the title.
	 */
	private void searchCloudFile(String pattern, int start, int limit, String case_sensitive) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "searchCloudFile()");
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(pattern);
		parameters.add(String.valueOf(start));
		parameters.add(String.valueOf(limit));
		parameters.add(case_sensitive);
		new SyncCloudThread(this, mSyncCloudListState, 10, parameters).start();
	}

	private IVideoCastConsumer mCastConsumer;
	private VideoCastManager mCastManager;

	/**
	 * The content view is set before any view is looked up, and the empty view is attached before
	 * the list gets an adapter. The preload service is bound on the application context, and
	 * onDestroy unbinds on that same context.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.cloud_list_activity);

		ActionBar actionBar = getSupportActionBar();

        VideoCastManager.checkGooglePlayServices(this);

		mCastManager = CastApplication.getCastManager(this);
		// Cast callbacks, of which only device detection acts. onResume and onPause add and remove
		// this consumer.
		mCastConsumer = new VideoCastConsumerImpl() {

			@Override
			public void onFailed(int resourceId, int statusCode) {

			}

			@Override
			public void onConnectionSuspended(int cause) {
				Log.d(CloudListActivity.TAG, "onConnectionSuspended() was called with cause: " + cause);
			}

			@Override
			public void onConnectivityRecovered() {

			}
			
			@Override
			public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
				// Skipped when APUtility.showCaseCastView returns true, and below API 11. After a
				// 1000 ms delay, the showcase is built only if the route item is visible.
				if (!APUtility.showCaseCastView(CloudListActivity.this) && mIsHoneyCombOrAbove) {
					APLog.e(CloudListActivity.TAG, "Route is visible: " + info);
		            new Handler().postDelayed(new Runnable() {

		                @Override
		                public void run() {
		                    if (mediaRouteMenuItem.isVisible()) {
		                        Log.d(CloudListActivity.TAG, "Cast Icon is visible: " + info.getName());
		                        showFtu();
		                    }
		                    
		                }
		            }, 1000);
				}
			}
			
		};

		setupActionBar(actionBar);	

        mCastManager.reconnectSessionIfPossible(this, false);		

		// Image loading pauses during flings but not during slow scrolls (pauseOnScroll false,
		// pauseOnFling true).
		imageLoader.init(ImageLoaderConfiguration.createDefault(getBaseContext()));
        ((ListView) findViewById(R.id.cloud_listview)).setOnScrollListener(new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling));

		mLocations = getResources().getStringArray(R.array.cloud_list_sort);

		getActionBar().getThemedContext();
		LayoutInflater factory = LayoutInflater.from(this);

		mTitleText = (TextView) findViewById(R.id.cloud_title_text);
		mTitleProgress = (ProgressBar) findViewById(R.id.cloud_title_progress);
		mRefresh = (ImageButton) findViewById(R.id.button_refresh);

		mTitleProgress.setVisibility(View.INVISIBLE);
		mRefresh.setVisibility(View.VISIBLE);

		mTitleButton = (Button) findViewById(R.id.cloud_title_button);

		/* cloud box edit control bar*/
		mNew = (ImageButton) findViewById(R.id.button_add);
		mUpload = (ImageButton) findViewById(R.id.button_upload);
		mMultiple = (ImageButton) findViewById(R.id.button_multiple);
		mMove = (ImageButton) findViewById(R.id.button_move);
		mDelete = (ImageButton) findViewById(R.id.button_delete);

		mNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(NEW_WIZARD);
			}
		});

		// Ignored while an operation is pending or in search mode, where there is no folder key to
		// fetch again.
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean searchMode = mCloudNowKey.equals("");
				if (mSyncCloudListState == null && !searchMode) {
					initialEmptyView();
					getCloudList(0, null, mCloudNowKey);
				}
			}
		});

		mUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(UPLOAD_LIST_WIZARD);
			}
		});

		mMultiple.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                
                // Toggles the shared edit mode flag and redraws the rows. Leaving the mode logs
                // the checked rows, and mCloudCheckedInfos keeps them.
                APUtility.cloudBoxEditMode = APUtility.cloudBoxEditMode ? false : true;
                if (mCloudboxAdapter != null)
                    mCloudboxAdapter.notifyDataSetChanged();
				if(APUtility.cloudBoxEditMode) {
					mMultiple.setImageDrawable(getResources().getDrawable(R.drawable.button_done));
					mNew.setVisibility(View.GONE);
					mUpload.setVisibility(View.GONE);					
					mMove.setVisibility(View.VISIBLE);
					mDelete.setVisibility(View.VISIBLE);	
				}	else {
					mMultiple.setImageDrawable(getResources().getDrawable(R.drawable.button_multiple));
					mNew.setVisibility(View.VISIBLE);
					mUpload.setVisibility(View.VISIBLE);					
					mMove.setVisibility(View.GONE);
					mDelete.setVisibility(View.GONE);	
					for (ListInfo item: mCloudCheckedInfos) 
						APLog.e("checked item:",item.getFileName());
				}
			}
		});

		// The title button icon shows the saved sort: 0 is time, 1 is name, and any other value is
		// format. onResume repeats this.
		int sortType = APUtility.getPreferenceSortType(this);

		if (sortType == 0) {
			mTitleButton.setBackgroundResource(R.drawable.order_time_n);
		}
		else if (sortType == 1) {
			mTitleButton.setBackgroundResource(R.drawable.order_name_n);
		}
		else {
			mTitleButton.setBackgroundResource(R.drawable.order_format_n);
		}

		mTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(SORTING_WIZARD);
			}
		});

		mListView = (ListView) findViewById(R.id.cloud_listview);
		// The loading view is added over the content and set as the list's empty view, so it shows
		// while the adapter is null or empty.
		mEmptyView = (LinearLayout) factory.inflate(
				R.layout.loading_activity, null);
		addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mListView.setEmptyView(mEmptyView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);
				if (mCloudListInfos != null && position < mCloudListInfos.size()) {
					ListInfo listInfo = mCloudListInfos.get(position);	
					// Outside search mode, a row with no key and -1 size and mtime is the empty
					// placeholder, and tapping it opens NEW_WIZARD.
					if ((listInfo.getFileKey() == null) && (listInfo.getFileSize() == -1) 
							&& (listInfo.getFileMTime() == -1) && (!mCloudNowKey.equals(""))) {
						showDialog(NEW_WIZARD);
					} else {
						mListId = position;
						// Folder rows with -1 size and mtime go back with action -1, which pops
						// the breadcrumb. Other folders are entered with action 1, which pushes
						// their name.
						if (listInfo.getFileType() == 1) {
							if ((listInfo.getFileSize() == -1) && (listInfo.getFileMTime() == -1)) {
								getCloudList(-1, null, listInfo.getFileKey());
							} else {
								getCloudList(1, listInfo.getFileName(), listInfo.getFileKey());
							}
						} else if (listInfo.getFileType() == 2) {
							// Files with a partial local copy ask where to open from. Otherwise,
							// video and audio stream, images open the gallery, and anything else
							// is downloaded with type 0.
							if (listInfo.getCacheStatus() == -1) {
								showDialog(OPEN_FILE_WIZARD);
							} else {							
								if(MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("video") || MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("audio")) { 							
									getSingleMediaFromCloud (
											0,
											mCloudListInfos.get(mListId).getParentKey(),
											mCloudListInfos.get(mListId).getFileKey(),
											listInfo.getFileExtension());
								} else if (MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image")) {														
									launchPhotoViewer(position);
								}	else {
									getFileFromCloud(
											listInfo.getParentKey(),
											listInfo.getFileKey(),
											listInfo.getParentPath(),
											listInfo.getFileName(),
											listInfo.getFileSize(),
											0,
											0,
											listInfo.getFileMTime());
								}
							}
						}
					}
				}
			}
		});

		// Long press opens the edit dialog only for real rows outside search mode. It returns true
		// only then, so other presses fall through.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				if (Constants.LOG_DEBUG)
					APLog.d(TAG, "onItemLongClick(), position=" + position + ", id=" + id);
				if (mCloudListInfos != null && position < mCloudListInfos.size() && !mCloudNowKey.equals("")) {
					ListInfo listInfo = mCloudListInfos.get(position);	
					if ((listInfo.getFileSize() != -1) || (listInfo.getFileMTime() != -1)) {
						mListId = position;
						showDialog(EDIT_LIST_WIZARD);
						return true;
					}
				}
				return false;
			}
		});

		// Binds using the interface's class name as an implicit action, and BIND_AUTO_CREATE
		// starts the service if needed.
		getApplicationContext().bindService(new Intent(IPreloadListService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void setupActionBar(ActionBar actionBar) {
		
	}

	/**
	 * Shows the item chooser. The default implementation does nothing.
	 */
	protected void showItemChooser() {
	}

	/**
	 * Stores a search query in recent suggestions, then searches with start 0, limit 20 and case
	 * flag "0". isFirst becomes 1 only if a list had already loaded, so a search before the first
	 * load keeps -1.
	 */
	@Override
	public void handleNewIntent(Intent intent) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "handleNewIntent()");
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			if (isFirst!=-1){
				isFirst = 1;
			}
			String queryText = intent.getStringExtra(SearchManager.QUERY);
			new SearchRecentSuggestions(CloudListActivity.this,
					SearchSuggestionProvider.AUTHORITY,
					SearchSuggestionProvider.MODE).saveRecentQuery(queryText, null);
			searchCloudFile(queryText, 0, 20, "0");
		}
	} 

	@Override
	public void onNewIntent(Intent intent) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onNewIntent()");
		super.onNewIntent(intent);
		handleNewIntent(intent);
	}

	/**
	 * Adds the cast consumer and raises its UI counter, which onPause undoes. When nothing has
	 * loaded yet, it resets the breadcrumb, title, loading view and adapter. A pending operation
	 * is reattached and its current state replayed through updateCloudList, since results were
	 * ignored while paused. Otherwise the current folder is fetched again and the sort icon
	 * redrawn.
	 */
	@Override
	protected void onResume() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onResume()");
		super.onResume();
		
		// Started on every resume. Starting a service that is already running only delivers
		// another start command.
		startService(new Intent("com.galvonex.tl334.cloudbox.OBSERVE_NEW_PICTURE"));
	    mCastManager = CastApplication.getCastManager(this);
        if (null != mCastManager) {
            mCastManager.addVideoCastConsumer(mCastConsumer);
            mCastManager.incrementUiCounter();
        }
		if (isFirst==-1) {
			mCloudOrderName.clear();
			mCloudOrderName.add(getResources().getText(R.string.main_label_cloud_list).toString());

			mTitleText.setText(mCloudOrderName.get(0));
			getActionBar().setTitle(mCloudOrderName.get(0));
			initialEmptyView();
			mCloudboxAdapter = null;
			mListView.setAdapter(mCloudboxAdapter);
			mListView.setEmptyView(mEmptyView);
		}

		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(this);
			updateCloudList();
		} else {
			initialEmptyView();
			getCloudList(0, null, mCloudNowKey);
			int sortType = APUtility.getPreferenceSortType(this);
			if (sortType == 0)
	        {
	            mTitleButton.setBackgroundResource(R.drawable.order_time_n);
	        }
	        else if (sortType == 1)
	        {
	            mTitleButton.setBackgroundResource(R.drawable.order_name_n);
	        }
	        else
	        {
	            mTitleButton.setBackgroundResource(R.drawable.order_format_n);
	        }

		}
	}

	/**
	 * Marks a loaded, idle screen with isFirst 0, detaches the pending operation and drops any
	 * queued update, and onResume later reattaches and replays it. The cast counter and consumer
	 * are released here, matching onResume.
	 */
	@Override
	protected void onPause() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onPause()");
		if (isFirst!=-1 && mSyncCloudListState==null){
			isFirst = 0;
		}
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mHandler.removeCallbacks(mSyncCloudListRunnable);
		
		mCastManager.decrementUiCounter();
        mCastManager.removeVideoCastConsumer(mCastConsumer);
		
		super.onPause();
	}

	/**
	 * Unregisters the preload callback, then unbinds the connection from the application context
	 * it was bound on.
	 */
	@Override
	protected void onDestroy() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onDestroy()");
		super.onDestroy();
		if(mPreloadListService!= null){
			try{
				mPreloadListService.unregisterCallback(mPreloadListServiceCallback);
			}catch (RemoteException e){
				if (Constants.LOG_ERROR) APLog.e(TAG, e.toString());
			}
		}
		getApplicationContext().unbindService(mConnection);
		
		if (mCastManager != null)
        {
            mCastManager.clearContext(this);
        }
	}

	/**
	 * While a parent key exists, Back moves up one folder with action -1, and it leaves the
	 * activity only from the top. From search results, the parent is the folder the search started
	 * from.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onKeyDown()");
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				if (getParent() != null) {
					getParent().onSearchRequested();
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				if (!mCloudParentKey.equals("")) {
					getCloudList(-1, null, mCloudParentKey);					
				} else {
					handled = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Removes the managed dialogs before state is saved so the system does not recreate them. Many
	 * of their builders index mCloudListInfos with mListId, and a recreated activity starts with
	 * an empty list.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onSaveInstanceState()");
		removeDialog(NEW_WIZARD);
		removeDialog(CREATE_FOLDER_WIZARD);
		removeDialog(UPLOAD_LIST_WIZARD);
		removeDialog(EDIT_LIST_WIZARD);
		removeDialog(RENAME_FILE_WIZARD);
		removeDialog(DELETE_FILE_WIZARD);
		removeDialog(SHARE_FILE_WIZARD);
		removeDialog(OVERFLOW_OPERATION_WIZARD);
		removeDialog(SYNCED_CLOUD_LIST_RUNNING);
		removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
		removeDialog(FILENAME_FORMAT_FAILURE);
		removeDialog(SORTING_WIZARD);
		removeDialog(OPEN_FILE_WIZARD);
		removeDialog(CONTINUE_DOWNLOAD_WIZARD);
		removeDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
		removeDialog(UPGRADE_VERSION_RELOGIN);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Photo capture may return either a Uri or only a bitmap under the "data" extra. Every upload
	 * goes to the folder shown now.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onActivityResult()");

		String filePath;
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK){
			switch (requestCode){
				case REQUEST_UPLOAD_PHOTO:
					if (data.getData()!=null){						
						Uri uri = data.getData();
						if(uri.toString().length()>7 && uri.toString().substring(0, 7).equals("content")){
							filePath = APUtility.translateUriToFilePath(this, uri);
						}else{
							filePath = uri.getPath();
						}
						if (filePath != null) {
							putFileToCloud(mCloudParentKey, mCloudNowKey, filePath);
						}else{
							Toast.makeText(this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
						}
					}else {
						// The bitmap is saved under a timestamped .jpg name in the cache folder
						// and uploaded from there. If the save fails, nothing is uploaded.
						Bitmap bmp = (Bitmap) data.getExtras().get("data");
						String fileName = APUtility.getDefaultPhotoFormat(System.currentTimeMillis()) + ".jpg";

						if (bmp != null) {
							if(APUtility.saveCaptureImage(APUtility.getPreferenceCacheFolder(this),fileName, bmp)){
								putFileToCloud(mCloudParentKey, mCloudNowKey,APUtility.getPreferenceCacheFolder(this) + "/" + fileName);
							}
						}else{
							Toast.makeText(this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
						}
					}
					break;
				case REQUEST_UPLOAD_VIDEO:
					//fall through
				case REQUEST_UPLOAD_AUDIO:
					if (data.getData()!=null){
						Uri uri = data.getData();
						if(uri.toString().length()>7 && uri.toString().substring(0, 7).equals("content")){
							filePath = APUtility.translateUriToFilePath(this, uri);
						}else{
							filePath = uri.getPath();
						}
						if (filePath != null) {
							putFileToCloud(mCloudParentKey, mCloudNowKey, filePath);
						}else{
							Toast.makeText(this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
					}
					break;
				case REQUEST_UPLOAD_ANY_FILE:
					// Both pickers return paths in a "filepath" string list. Each path is uploaded
					// separately and may raise the mobile limit dialog on its own.
					if (data.getStringArrayListExtra("filepath")!=null) {
						ArrayList<String> selectFilePath = data.getStringArrayListExtra("filepath");
						for (String path : selectFilePath) {
							putFileToCloud(mCloudParentKey, mCloudNowKey, path);
						}
					}else{
						Toast.makeText(this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
					}
					break;
				// After login, loading restarts from the permission check with isFirst -1, so the
				// first list resets the screen.
				case REQUEST_LOGIN:
					isFirst = -1;
					getCloudLevel();
					break;
				case REQUEST_UPLOAD_ANY_MEDIA:
					if (data.getStringArrayListExtra("filepath")!=null) {
						ArrayList<String> selectFilePath = data.getStringArrayListExtra("filepath");
						for (String path : selectFilePath) {
							putFileToCloud(mCloudParentKey, mCloudNowKey, path);
						}
					} else {
						Toast.makeText(this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
			}
		}else if(resultCode == Activity.RESULT_CANCELED){
			switch (requestCode){
				// Cancelling login closes this screen.
				case REQUEST_LOGIN:
					finish();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs before each show. Removing the dialog on dismiss makes the next showDialog call
	 * onCreateDialog again, so dialogs that capture the selected row or mPrintCode when built pick
	 * up the current one.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onPrepareDialog()");
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				switch (id) {
					case NEW_WIZARD:
						removeDialog(NEW_WIZARD);
						break;
					case CREATE_FOLDER_WIZARD:
						removeDialog(CREATE_FOLDER_WIZARD);
						break;
					case UPLOAD_LIST_WIZARD:
						removeDialog(UPLOAD_LIST_WIZARD);
						break;
					case EDIT_LIST_WIZARD:
						removeDialog(EDIT_LIST_WIZARD);
						break;
					case RENAME_FILE_WIZARD:
						removeDialog(RENAME_FILE_WIZARD);
						break;
					case DELETE_FILE_WIZARD:
						removeDialog(DELETE_FILE_WIZARD);
						break;
					case SHARE_FILE_WIZARD:
						removeDialog(SHARE_FILE_WIZARD);
						break;
					case SYNCED_CLOUD_LIST_RUNNING:
						removeDialog(SYNCED_CLOUD_LIST_RUNNING);
						break;
					case SYNC_CLOUD_DONWLOADING_PROGRESS:
						removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
						break;
					case NO_PERMISSION_LEVEL:
						removeDialog(NO_PERMISSION_LEVEL);
						break;
					case FILENAME_FORMAT_FAILURE:
						removeDialog(FILENAME_FORMAT_FAILURE);
						break;
					case SORTING_WIZARD:
						removeDialog(SORTING_WIZARD);
						break;
					case OPEN_FILE_WIZARD:
						removeDialog(OPEN_FILE_WIZARD);
						break;
					case CONTINUE_DOWNLOAD_WIZARD:
						removeDialog(CONTINUE_DOWNLOAD_WIZARD);
						break;
					case MOBILE_UPLOAD_LIMIT_WIZARD:
						removeDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
						break;
					case OVERFLOW_OPERATION_WIZARD:
						removeDialog(OVERFLOW_OPERATION_WIZARD);
						break;
					case SHOW_PRINT_CODE:
					    removeDialog(SHOW_PRINT_CODE);
					    break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Builds each dialog. Several read mCloudListInfos.get(mListId) when built, so mListId must
	 * name a valid row before showDialog. Item-list handlers switch on positions in string arrays,
	 * so the array order must match the cases.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreateDialog()");

		switch (id) {
			// Activate, close and cancel each finish the activity, and activate also opens the
			// activation page first.
			case NO_PERMISSION_LEVEL:
				AlertDialog.Builder failure_no_permission_level = new AlertDialog.Builder(this);
				failure_no_permission_level.setTitle(R.string.alert_msg_failure_title);
				failure_no_permission_level.setMessage(R.string.alert_msg_failure_no_permission_level);
				failure_no_permission_level.setPositiveButton(R.string.alert_label_activate_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Uri activateUrl = Uri.parse(Constants.ACTIVATE_WEB_SITE_URL);
						startActivity(new Intent(Intent.ACTION_VIEW, activateUrl));
						finish();
					}
				});

				failure_no_permission_level.setNegativeButton(R.string.alert_label_close_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				failure_no_permission_level.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){  
						finish();
					}
				});

				return failure_no_permission_level.create();
			// Clears the stored auth serial and OAuth values, starts login and finishes this
			// screen.
			case UPGRADE_VERSION_RELOGIN:

				AlertDialog.Builder failure_no_action_support = new AlertDialog.Builder(this);
				failure_no_action_support.setTitle(R.string.alert_msg_upgrade_message_title);
				failure_no_action_support.setMessage(R.string.alert_msg_upgrade_message);
				failure_no_action_support.setPositiveButton(R.string.alert_label_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						APUtility.setPreferenceAuthSN(CloudListActivity.this,null);
						APUtility.setOAuthPreferences(CloudListActivity.this, null, null, null, 0);
						Intent loginIntent = new Intent(CloudListActivity.this,LoginActivity.class);
						startActivityForResult(loginIntent,REQUEST_LOGIN);
						finish();
					}
				});

				return failure_no_action_support.create();
			case NEW_WIZARD:
				AlertDialog.Builder new_file_wizard = new AlertDialog.Builder(this);
				new_file_wizard.setTitle(R.string.menu_new);
				new_file_wizard.setItems(R.array.select_new_file_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case 0: //create_folder
								showDialog(CREATE_FOLDER_WIZARD);
								break;
							case 1: //Take a picture 
								intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(intent, REQUEST_UPLOAD_PHOTO);
								break;
							case 2: //Record video
								intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
								startActivityForResult(intent, REQUEST_UPLOAD_VIDEO);
								break;
							case 3: //Record a voice
								intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
								startActivityForResult(intent, REQUEST_UPLOAD_AUDIO);
								break;
							default:
								break;
						}
					}
				});
				return new_file_wizard.create();
			case CREATE_FOLDER_WIZARD:
				LayoutInflater create_folder_factory = LayoutInflater.from(this);
				final View create_folder_view = create_folder_factory.inflate(R.layout.create_folder, null);
				final EditText folderName = (EditText) create_folder_view.findViewById(R.id.create_folder_name);
				return new AlertDialog.Builder(this).setTitle(
						R.string.alert_title_create_folder).setView(
								create_folder_view).setPositiveButton(
										R.string.alert_label_ok_button,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// A folder name must be non-empty and pass
												// regularFileNameFormat. It is created in the folder
												// shown now, and an invalid name shows the format
												// error.
												if(folderName.getText().length() > 0 && APUtility.regularFileNameFormat(folderName.getText().toString())) {
													createCloudFolder(0, mCloudNowKey, folderName.getText().toString());
												}
												else {
													showDialog(FILENAME_FORMAT_FAILURE);
												}
											}
										})
										.setNegativeButton(
												R.string.alert_label_cancel_button,
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										})
										.create();
			case UPLOAD_LIST_WIZARD:
				AlertDialog.Builder upload_list_wizard = new AlertDialog.Builder(this);
				upload_list_wizard.setTitle(R.string.menu_upload);
				upload_list_wizard.setItems(R.array.select_upload_file_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case 0: //upload media file
								// The media picker and the local file browser both answer with a
								// "filepath" list that onActivityResult handles.
								intent = new Intent(CloudListActivity.this, MultiImageChooserActivity.class);
								startActivityForResult(intent, REQUEST_UPLOAD_ANY_MEDIA);
								break;
							case 1: //Choose file from local devices
								intent = new Intent(CloudListActivity.this, LocalListActivity.class);
								startActivityForResult(intent, REQUEST_UPLOAD_ANY_FILE);
								break;
							default:
								break;
						}
					}
				});
				return upload_list_wizard.create();
			case EDIT_LIST_WIZARD:
				AlertDialog.Builder edit_list_wizard = new AlertDialog.Builder(this);
				edit_list_wizard.setTitle(mCloudListInfos.get(mListId).getFileName());
				// File rows (type 2) get the file menu, and any other row gets the folder menu.
				if (mCloudListInfos.get(mListId).getFileType() == 2) {
					edit_list_wizard.setItems(R.array.select_edit_file_items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:   //Download from server
									// A partial local copy first asks where to open from, as a tap
									// on the row does.
									if (mCloudListInfos.get(mListId).getCacheStatus() == -1) {
										showDialog(OPEN_FILE_WIZARD);
									} else {
										getFileFromCloud(
												mCloudListInfos.get(mListId).getParentKey(),
												mCloudListInfos.get(mListId).getFileKey(),
												mCloudListInfos.get(mListId).getParentPath(),
												mCloudListInfos.get(mListId).getFileName(),
												mCloudListInfos.get(mListId).getFileSize(),
												0,
												0,
												mCloudListInfos.get(mListId).getFileMTime());
									}
									break;
								case 1:   //Download from server to local
									getFileFromCloud(
											mCloudListInfos.get(mListId).getParentKey(),
											mCloudListInfos.get(mListId).getFileKey(),
											mCloudListInfos.get(mListId).getParentPath(),
											mCloudListInfos.get(mListId).getFileName(),
											mCloudListInfos.get(mListId).getFileSize(),
											0,
											1,
											mCloudListInfos.get(mListId).getFileMTime());
									break;
								case 2:  //Rename from server
									showDialog(RENAME_FILE_WIZARD);
									break;
								case 3:  //Delete from server
									showDialog(DELETE_FILE_WIZARD);
									break;
								case 4:  //Share
									showDialog(SHARE_FILE_WIZARD);
									break;
								default:
									break;
							}
						}
					});
				} else {
					edit_list_wizard.setItems(R.array.select_edit_dir_items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:   //GO to folder
									getCloudList(1, mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileKey());
									break;
								case 1: //Rename from server
									showDialog(RENAME_FILE_WIZARD);
									break;
								case 2: //Delete from server 
									showDialog(DELETE_FILE_WIZARD);
									break;
								default:
									break;
							}
						}
					});
				}
				return edit_list_wizard.create();
			case RENAME_FILE_WIZARD:
				LayoutInflater rename_file_factory = LayoutInflater.from(this);
				final View rename_file_view = rename_file_factory.inflate(R.layout.rename_file, null);
				final EditText fileName = (EditText) rename_file_view.findViewById(R.id.rename_file_name);
				fileName.setText(mCloudListInfos.get(mListId).getFileName());
				// The row is captured now. The dialog is rebuilt for each rename because
				// onPrepareDialog removes it on dismiss.
				final ListInfo renameInfo = mCloudListInfos.get(mListId);
				return new AlertDialog.Builder(this).setTitle(
						R.string.alert_title_rename_file).setView(
								rename_file_view).setPositiveButton(
										R.string.alert_label_ok_button,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												if(fileName.getText().length() > 0 && APUtility.regularFileNameFormat(fileName.getText().toString())) {
													renameCloudFile (
															0,
															renameInfo.getParentKey(),
															renameInfo.getFileKey(),
															fileName.getText().toString(),
															"",
															renameInfo.getFileMTime());
												}
												else {
													showDialog(FILENAME_FORMAT_FAILURE);
												}
											}
										})
										.setNegativeButton(
												R.string.alert_label_cancel_button,
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										})
										.create();
			case DELETE_FILE_WIZARD:

				AlertDialog.Builder delete_file_wizard = new AlertDialog.Builder(this);
				delete_file_wizard.setTitle(mCloudListInfos.get(mListId).getFileName());
				if (mCloudListInfos.get(mListId).getFileType() == 1)
					delete_file_wizard.setMessage(R.string.alert_label_delete_folder);
				else
					delete_file_wizard.setMessage(R.string.alert_label_delete_file);
				// Captured when the dialog is built, so the confirm button deletes that row even
				// if mListId changes meanwhile.
				final ListInfo deleteInfo = mCloudListInfos.get(mListId);
			delete_file_wizard.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteCloudFile(
							0,
							deleteInfo.getParentKey(),
							deleteInfo.getFileKey());
				}
			});
			delete_file_wizard.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			return delete_file_wizard.create();
			case SHARE_FILE_WIZARD:
				AlertDialog.Builder share_file_wizard = new AlertDialog.Builder(this);
				share_file_wizard.setTitle(mCloudListInfos.get(mListId).getFileName());
				share_file_wizard.setItems(R.array.select_share_file_item, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								// Downloads with type 2, the value used for sharing a file. The
								// other two entries ask for a link to share (0) or to copy (1).
								getFileFromCloud(
										mCloudListInfos.get(mListId).getParentKey(),
										mCloudListInfos.get(mListId).getFileKey(),
										mCloudListInfos.get(mListId).getParentPath(),
										mCloudListInfos.get(mListId).getFileName(),
										mCloudListInfos.get(mListId).getFileSize(),
										0,
										2,
										mCloudListInfos.get(mListId).getFileMTime());
								break;
							case 1:
								// Share link
								shareCloudFile(
										mCloudListInfos.get(mListId).getParentKey(),
										mCloudListInfos.get(mListId).getFileKey(),
										0);
								break;
							case 2:
								// Copy link
								shareCloudFile(
										mCloudListInfos.get(mListId).getParentKey(),
										mCloudListInfos.get(mListId).getFileKey(),
										1);
								break;
							default:
								break;
						}
					}
				});
			return share_file_wizard.create();
			case SYNCED_CLOUD_LIST_RUNNING:
				ProgressDialog sync_cloud_list_running = new ProgressDialog(this);
				sync_cloud_list_running.setMessage(getString(R.string.alert_msg_wait_for_syncing));
				// Not cancelable. updateCloudList removes it once download progress starts.
				sync_cloud_list_running.setCancelable(false);
				return sync_cloud_list_running;
			case SYNC_CLOUD_DONWLOADING_PROGRESS:
				// Stored in the field that updateCloudList writes progress to. The cancel button
				// only asks the state to cancel; the CANCELED result then ends the operation and
				// removes the dialog.
				mDownloadProgressDialog = new DownloadProgressDialog(this, R.style.CustomProgressDialog);
				mDownloadProgressDialog.setImage(mCloudListInfos.get(mListId).getFileIconRsc());
				mDownloadProgressDialog.setMessage(mCloudListInfos.get(mListId).getFileName());
				mDownloadProgressDialog.setButton(getString(R.string.alert_label_cancel_button),new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(mSyncCloudListState!=null)
							mSyncCloudListState.requestCancel();
					}
				});
				mDownloadProgressDialog.setCancelable(false);
				return mDownloadProgressDialog;
			case FILENAME_FORMAT_FAILURE:
			AlertDialog.Builder failure_filename_format = new AlertDialog.Builder(this);
			failure_filename_format.setTitle(R.string.alert_msg_failure_title);
			failure_filename_format.setMessage(getString(R.string.alert_msg_failure_filename_format) + " \\/:*?\"<>|");
			failure_filename_format.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			return failure_filename_format.create();
			case SORTING_WIZARD:
				AlertDialog.Builder sorting_wizard = new AlertDialog.Builder(this);
				sorting_wizard.setTitle(R.string.alert_title_sorting_by);
				// Preselects the saved type. A choice stores the new type before
				// refreshCloudListView, because the comparator reads the preference during the
				// sort.
				sorting_wizard.setSingleChoiceItems(R.array.select_sorting_items, APUtility.getPreferenceSortType(this),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0: //Modify Date
								mTitleButton.setBackgroundResource(R.drawable.order_time_n);
								break;
							case 1: //Name
								mTitleButton.setBackgroundResource(R.drawable.order_name_n);
								break;
							case 2: //Format
								mTitleButton.setBackgroundResource(R.drawable.order_format_n);
								break;
							default:
								break;
						}
						APUtility.setPreferenceSortType(CloudListActivity.this, which);
						refreshCloudListView();
						dialog.dismiss();
					}
				});
			return sorting_wizard.create();
			case OPEN_FILE_WIZARD:
				AlertDialog.Builder open_file_wizard = new AlertDialog.Builder(this);
				open_file_wizard.setTitle(R.string.alert_title_open_file_from);
				open_file_wizard.setItems(R.array.select_download_file_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0: //Open the local copy if present, otherwise download
								File file;
								String filePath;
								filePath = APUtility.getPreferenceDownloadFolder(CloudListActivity.this)
										+ mCloudListInfos.get(mListId).getParentPath() + "/"
										+ mCloudListInfos.get(mListId).getFileName();
								file = new File(filePath);
								// An existing local file opens as it is, even when only partly
								// downloaded. Otherwise the download starts from offset 0.
								if (file.exists()) {
									launchSystemViewer(filePath);
								}	else {
									getFileFromCloud(
											mCloudListInfos.get(mListId).getParentKey(),
											mCloudListInfos.get(mListId).getFileKey(),
											mCloudListInfos.get(mListId).getParentPath(),
											mCloudListInfos.get(mListId).getFileName(),
											mCloudListInfos.get(mListId).getFileSize(),
											0,
											0,
											mCloudListInfos.get(mListId).getFileMTime());
								}
								break;
							case 1: //From the server (re-download)
								getFileFromCloud(
										mCloudListInfos.get(mListId).getParentKey(),
										mCloudListInfos.get(mListId).getFileKey(),
										mCloudListInfos.get(mListId).getParentPath(),
										mCloudListInfos.get(mListId).getFileName(),
										mCloudListInfos.get(mListId).getFileSize(),
										0,
										0,
										mCloudListInfos.get(mListId).getFileMTime());
								break;
							default:
								break;
						}
					}
				});
			return open_file_wizard.create();
			case CONTINUE_DOWNLOAD_WIZARD:
				AlertDialog.Builder continue_download_wizard = new AlertDialog.Builder(this);
				continue_download_wizard.setTitle(R.string.alert_title_partial_download_interrupt);
				continue_download_wizard.setMessage(R.string.alert_msg_failure_continue_partial_download);
			continue_download_wizard.setPositiveButton(R.string.alert_label_continue_transfer_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Resumes with type 0 at mAlreadyDownloadLength, e.g. 524288 is passed as the
					// offset. Replacing the state through getFileFromCloud ends the old one.
					getFileFromCloud(
							mCloudListInfos.get(mListId).getParentKey(),
							mCloudListInfos.get(mListId).getFileKey(),
							mCloudListInfos.get(mListId).getParentPath(),
							mCloudListInfos.get(mListId).getFileName(),
							mCloudListInfos.get(mListId).getFileSize(),
							mAlreadyDownloadLength,
							0,
							mCloudListInfos.get(mListId).getFileMTime());
				}
			});
			// Deletes the partial local file and ends the operation without retrying. Cancel and
			// the back key also end it.
			continue_download_wizard.setNeutralButton(R.string.alert_label_delete_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					File file = new File(APUtility.getPreferenceDownloadFolder(CloudListActivity.this)
							+ mCloudListInfos.get(mListId).getParentPath() + "/"
							+ mCloudListInfos.get(mListId).getFileName());
					if (file.exists()) {
						file.delete();
					}
					mSyncCloudListState.setListener(null);
					mSyncCloudListState = null;
				}
			});
			continue_download_wizard.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mSyncCloudListState.setListener(null);
					mSyncCloudListState = null;
				}
			});
			continue_download_wizard.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){  
					mSyncCloudListState.setListener(null);
					mSyncCloudListState = null;
				}
			});
			return continue_download_wizard.create();
			case MOBILE_UPLOAD_LIMIT_WIZARD:
				AlertDialog.Builder mobile_upload_limit_wizard = new AlertDialog.Builder(this);
				mobile_upload_limit_wizard.setTitle(R.string.alert_msg_failure_title);
				mobile_upload_limit_wizard.setMessage(getString(R.string.alert_msg_failure_mobile_upload_limit, Constants.MOBILE_NETWORK_UPLOAD_LIMIT));
			// Only opens the Wi-Fi settings. The upload is not retried afterwards.
			mobile_upload_limit_wizard.setPositiveButton(R.string.alert_label_turn_on_wifi, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			});
			mobile_upload_limit_wizard.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});
			return mobile_upload_limit_wizard.create();
			case OVERFLOW_OPERATION_WIZARD:
			AlertDialog.Builder operation_file_wizard = new AlertDialog.Builder(this);
			operation_file_wizard.setTitle(mCloudListInfos.get(mListId).getFileName());

			String[] items;
			String[] items_photo = getResources().getStringArray(R.array.select_overflow_operation_item);
			items = new String[]{items_photo[0], items_photo[1]};     

			if((MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension())).equalsIgnoreCase("image/*")){
				items = items_photo;
			}
			operation_file_wizard.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0: //Rename
							showDialog(RENAME_FILE_WIZARD);
							break;
						case 1: //Get ibon print code
							getPrintCode(mCloudListInfos.get(mListId).getFileKey(), "ibon");
							break;
						case 2: // Get likoda print code
							getPrintCode(mCloudListInfos.get(mListId).getFileKey(), "likoda");
							break;
						default:
							break;
					}
				}
			});
			return operation_file_wizard.create();

			case SHOW_PRINT_CODE:
			    AlertDialog.Builder print_code_wizard = new AlertDialog.Builder(this);
			    print_code_wizard.setTitle(R.string.alert_msg_print_code_title);
				// Reads mPrintCode when built. displayPrintCode sets it before showDialog, and the
				// dialog is rebuilt each time.
				print_code_wizard.setMessage(mPrintCode);
				print_code_wizard.setPositiveButton(R.string.alert_label_close,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
						//Close dialog
					}
				});
                print_code_wizard.setNegativeButton(R.string.alert_label_copy_to_clipboard, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { 
                        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText(mPrintCode);
						Toast.makeText(CloudListActivity.this, 
									   getString(R.string.alert_label_copy_code_to_clipboard), 
									   Toast.LENGTH_SHORT).
							show();
                    }
				});
			    return print_code_wizard.create();	
			default:
				break;
		}
		return null;
	}  

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.cloud_list_activity, menu);
		
		menu.findItem(R.id.cloud_list).setIcon(R.drawable.tab_cloudlist_select);  

	    menu.findItem(R.id.cloud_list_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    // Keeps the route item so the cast callback can check whether it is visible.
	    mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		
		return true;
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onPrepareOptionsMenu()");
		boolean searchMode = mCloudNowKey.equals("");

		// Refresh, new and upload are always hidden here, and search and close always show.
		menu.findItem(R.id.cloud_list_refresh).setVisible(false);
		menu.findItem(R.id.cloud_list_new).setVisible(false);
		menu.findItem(R.id.cloud_list_upload).setVisible(false);
		menu.findItem(R.id.cloud_list_search).setVisible(true);
		menu.findItem(R.id.cloud_list_close).setVisible(true);	
		return super.onPrepareOptionsMenu(menu);
	}

	@Override	
	public void onBackPressed() {		
		super.onBackPressed();
		// No transition animation on leaving, as with the tab switches below.
		overridePendingTransition(0,0);
		return;
	}

	@Override	
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onOptionsItemSelected()");
		boolean handled = false;

		if (item.getItemId() == CURRENT_TAB_ID) {
			//Already here
		} else {
			switch (item.getItemId()) {
				// Outside search mode, Home is reported as handled without any further action. In
				// search mode it returns false.
				case android.R.id.home:
					boolean searchMode = mCloudNowKey.equals("");
					if (!searchMode) {
						handled = true;
					}
					break; 
				case R.id.cloud_list:
					// Tab switches start their activity with no animation.
					startActivity(new Intent(this, CloudListActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
					overridePendingTransition(0,0);
					handled = true;
					break;
				case R.id.cache_list:
					startActivity(new Intent(this, CacheListActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
					overridePendingTransition(0,0);
					handled = true;
					break;
				case R.id.upload_file:
					overridePendingTransition(0,0);
					handled = true;
					break;
				case R.id.cloud_list_refresh:
					initialEmptyView();
					getCloudList(0, null, mCloudNowKey);
					handled = true;
					break;
				case R.id.cloud_list_new:
					showDialog(NEW_WIZARD);
					handled = true;
					break;
				case R.id.cloud_list_upload:
					// Upload needs mounted external storage, and otherwise a toast appears.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						showDialog(UPLOAD_LIST_WIZARD);
					} else {
						Toast.makeText(this, getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
					}
					handled = true;
					break;
				case R.id.cloud_list_search:
					//Searching
					onSearchRequested();
					handled = true;
					break;
				case R.id.cloud_list_sorting:
					showDialog(SORTING_WIZARD);             
					handled = true;
					break;
				case R.id.cloud_settings:
					//Settings
					startActivity(new Intent(this, SettingActivity.class));
					handled = true;
					break;
				case R.id.cloud_list_close:
					finish();
					handled = true;
					break;
				default:
					handled = super.onOptionsItemSelected(item);
					break;
			}
		}
		return handled;
	}

	private void launchSystemViewer(String file_path) {
		String mimeType;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(file_path);

		if (!file.exists()) {
			Toast.makeText(this, getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
		} else {
			String vlowerFileName = file.getName().substring(file.getName().lastIndexOf(".") + 1,
					file.getName().length()).toLowerCase();
			mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			try {
				startActivity(intent);
			}	catch (ActivityNotFoundException e) {
				intent.setDataAndType(Uri.fromFile(file), "application/*");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e2) {
					Toast.makeText(this, getString(R.string.alert_msg_failure_unknown_type), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Passes every image row of the list to the gallery and turns the tapped list position into an
	 * index among those images. For rows [folder, a.jpg, b.txt, c.png] and position 3, c.png is
	 * the second image, so startPosition is 1.
	 */
	private void launchPhotoViewer(int mPosition) {
		ArrayList<ListInfo> mPhotoCloudListInfos = new ArrayList<ListInfo>();
		ArrayList<String> photoKeyList = new ArrayList<String>();
		ArrayList<String> photoFileList = new ArrayList<String>();
		int k=0;
		Intent intent = new Intent(CloudListActivity.this, PhotoGalleryExtendActivity.class);
		for (int i =0; i<mCloudListInfos.size();i++) {
			ListInfo mListinfo = mCloudListInfos.get(i);
			if((mListinfo.getFileExtension() != null) && (MimeTypeUtility.getMimeType(mListinfo.getFileExtension()).contains("image"))) {
				photoKeyList.add(mListinfo.getFileKey());
				photoFileList.add(mListinfo.getFileName());
				mPhotoCloudListInfos.add(mListinfo);
				if (mPosition == i) mPosition = k;
				k++;
			}	
		}
		intent.putStringArrayListExtra("photoKeyList", photoKeyList);
		intent.putStringArrayListExtra("photoFileList", photoFileList);
		intent.putExtra("startPosition", mPosition);
		startActivity(intent);		
	}


	/**
	 * Shares the local file as a file Uri stream, typed by its extension as in launchSystemViewer.
	 */
	private void shareFileTo(String file_path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		File file = new File(file_path);
		String mimeType;

		if (!file.exists()) {
			Toast.makeText(this, getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
		} else {
			String vlowerFileName = file.getName().substring(file.getName().lastIndexOf(".") + 1,
					file.getName().length()).toLowerCase();
			mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(intent, getString(R.string.alert_label_share_file_to, file.getName())));
		}
	}

	/**
	 * Plays the first media entry. The HD address replaces every "q=n" in the SD address with
	 * "q=h", and on KitKat and later audio uses a "q=mp3" address typed audio/mp3 instead. The
	 * system player skips the HD probe for audio or when HD streaming is off. Otherwise
	 * HttpRequest.getCode runs on a new thread, and any status but 200 falls back to SD. The
	 * in-app player always probes.
	 */
	private void openMediaPlayer(ArrayList<MediaInfo> videoInfo) {			
		final MediaInfo thisMediaInfo = videoInfo.get(0);
		final Intent intent = new Intent(Intent.ACTION_VIEW);

		boolean hdStreaming = APUtility.hdStreamingUpdate(this);
		boolean usingSystemPlayer = APUtility.systemPlayergUpdate(this);
		final String hdUrl = thisMediaInfo.getVideoUrl().replace("q=n", "q=h");
		final String sdUrl = thisMediaInfo.getVideoUrl();
		
		// Created here on the calling main thread, so the probe thread can post the startActivity
		// back to it.
		final Handler handler = new Handler();

		intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl()),"video/*");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if(MimeTypeUtility.getMimeType(mMediaType).contains("audio")) {	
			    intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl().replace("q=n", "q=mp3")),"audio/mp3");
			}
		}
	
		if (usingSystemPlayer) {
			
			if (hdStreaming && !"audio/mp3".equals(intent.getType())) {	
				
			    Runnable runnable = new Runnable() {
			        public void run() {
			            // Network probe, kept off the main thread. A 200 status selects the HD
			            // address.
			            final int data = HttpRequest.getCode(hdUrl);
			            handler.post(new Runnable() {
			                public void run() {															
							    if (data != 200){
									intent.setDataAndType(Uri.parse(sdUrl),"video/*");
								} else {				
									intent.setDataAndType(Uri.parse(hdUrl),"video/*");
								}
								startActivity(intent);
			                }
			            });
			        }
			    };
			    
			    new Thread(runnable).start();
			    
			}	else {
				if (!"audio/mp3".equals(intent.getType()))
					intent.setDataAndType(Uri.parse(sdUrl),"video/*");
				startActivity(intent);
			}

		} else {
		    
		    Runnable runnable = new Runnable() {
		        public void run() {
		            final int data = HttpRequest.getCode(hdUrl);
		            handler.post(new Runnable() {
		                public void run() {		                	
		                	Uri remoteUrl;
							if (data != 200) {
								remoteUrl = Uri.parse(sdUrl);
								intent.setDataAndType(Uri.parse(sdUrl),"video/*");								
							} else {
								remoteUrl = Uri.parse(hdUrl);				
								intent.setDataAndType(Uri.parse(hdUrl),"video/*");
							}
							// The cast metadata carries the title, description and publish time,
							// plus a thumbnail whose address has "n_" removed.
							WebImage wi = new WebImage(Uri.parse(thisMediaInfo.getThumb().replace("n_","")));
							MediaMetadata mMediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE); 
							mMediaMetadata.putString(MediaMetadata.KEY_TITLE, thisMediaInfo.getTitle());
							mMediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, thisMediaInfo.getDescription());
							mMediaMetadata.putString(MediaMetadata.KEY_STUDIO, thisMediaInfo.getPubTime());
							mMediaMetadata.addImage(wi);

							mMediaMetadata.addImage(wi);
							com.google.android.gms.cast.MediaInfo mediaInfo;
							if (MimeTypeUtility.getMimeType(mMediaType).contains("audio")) {
							    // Audio is cast from the "q=mp3" address whatever the SDK level.
							    // Video uses the probed address, typed video/mp4.
							    mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(thisMediaInfo.getVideoUrl().replace("q=n", "q=mp3"))
								    .setContentType("audio/mp3")
								    .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
								    .setMetadata(mMediaMetadata)
								    .build();									                    

							} else {
							    mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(remoteUrl.toString())
								    .setContentType("video/mp4")
								    .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
								    .setMetadata(mMediaMetadata)
								    .build();
							}
							// Hands the cast MediaInfo, converted by Utils.fromMediaInfo, to
							// LocalPlayerActivity with shouldStart false.
							Intent playerIntent = new Intent(CloudListActivity.this, LocalPlayerActivity.class);
							playerIntent.putExtra("media", Utils.fromMediaInfo(mediaInfo));
							playerIntent.putExtra("shouldStart", false);
							startActivity(playerIntent);
		                }
		            });
		        }
		    };
		    
		    new Thread(runnable).start();

		}
	}	
	/**
	 * The field must be set before showDialog, because the dialog reads it while being built.
	 */
	private void displayPrintCode(String printCode) {
		mPrintCode = printCode;
		showDialog(SHOW_PRINT_CODE);
	}
	
	private void shareLinkTo(String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.share_file_subject_text));
		// The body is the share_file_body_text string followed directly by the link.
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_file_body_text)+link);
		startActivity(Intent.createChooser(intent, getString(R.string.alert_label_share_link_to)));
	}

	private void copyLinkTo(String link) {
		// Uses the android.text ClipboardManager, whose setText puts plain text on the clipboard.
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(link);
		Toast.makeText(this, getString(R.string.alert_label_copy_link_to_clipboard), Toast.LENGTH_SHORT).show();
	}
		
	/**
	 * Restores the spinner and loading text, which the FAILURE branch may have replaced with an
	 * error.
	 */
	private void initialEmptyView(){
		ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
		prgoressBar.setVisibility(View.VISIBLE);
		TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
		textView.setText(getString(R.string.gallery_loading));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * Resets every visible row: the checkbox is unchecked and shown, and the indicator is hidden.
	 * Only the views change, and mCloudCheckedInfos is not touched.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int childCount = mListView.getChildCount();
        
        APLog.e("tag", "ON SCROLL");    
        for(int i = 0; i < childCount; i++) {
			View child = mListView.getChildAt(i);
			CheckBox itemCheckbox = (CheckBox) child.findViewById(R.id.list_item_checkbox);
			ImageView itemToolBox = (ImageView) child.findViewById(R.id.list_item_indicator);
			itemCheckbox.setChecked(false);
			itemCheckbox.setVisibility(View.VISIBLE);
			itemToolBox.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Points a showcase with the touch_to_cast title at the media route button in the action bar.
	 */
	private void showFtu() {
        new ShowcaseView.Builder(this)
                .setTarget(new ActionViewTarget(this, ActionViewTarget.Type.MEDIA_ROUTE_BUTTON))
                .setContentTitle(R.string.touch_to_cast)
                .build();
    }
}
