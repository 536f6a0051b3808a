/*
 * Shows the contents of a cloud folder as a sortable list and starts folder, file, upload, share
 * and search operations from row taps, menus and dialogs. Each network operation detaches the
 * previous SyncCloudState, creates a fresh one with this activity as listener and hands it to a
 * worker thread. Its changes come back through onSyncCloudListStateChanged, are posted to the main
 * thread and are resolved in updateCloudList, which updates the rows, titles and dialogs or
 * launches a viewer or share chooser. A bound preload service reports through an AIDL callback
 * forwarded to mHandler, which rereads the current folder from the local database.
 * setCloudListView is the only place the shown rows are replaced, and the fields mCloudNowKey,
 * mCloudParentKey, mListId and isFirst tie these paths together, with an empty mCloudNowKey
 * marking search results.
 */
package com.galvonex.tl334.cloudbox;

import android.app.ActionBar;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galvonex.tl334.cloudbox.data.SearchSuggestionProvider;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.AdapterImageLoader;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;
import com.galvonex.tl334.cloudbox.view.CloudboxAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Activity on the sliding-menu base that also receives SyncCloudListener callbacks from worker
 * threads; the base constructor gets the main title label.
 */
public class ShareListActivity extends UnifiedBaseSlidingMenuActivity implements SyncCloudListener{
	
	private static final String TAG = "CloudListActivity";
	
	/**
	 * Menu item id of this screen's own tab; onCreateOptionsMenu highlights it and
	 * onOptionsItemSelected returns false for it.
	 */
	private static final int CURRENT_TAB_ID = R.id.cloud_list;
	
	/**
	 * The dialog ids from here to MOBILE_UPLOAD_LIMIT_WIZARD go to showDialog and are built in
	 * onCreateDialog; they must stay distinct because onPrepareDialog and onSaveInstanceState
	 * switch on them.
	 */
	private static final int NEW_WIZARD = 0;

	private static final int CREATE_FOLDER_WIZARD = 1;
	
	private static final int UPLOAD_LIST_WIZARD = 2;
	
	private static final int EDIT_LIST_WIZARD = 3;
	
	private static final int RENAME_FILE_WIZARD = 4;
	
	private static final int DELETE_FILE_WIZARD = 5;
	
	private static final int SHARE_FILE_WIZARD = 6;
	
	private static final int SYNCED_CLOUD_LIST_RUNNING = 7;
	
	private static final int SYNC_CLOUD_DONWLOADING_PROGRESS = 8;
	
	private static final int NO_PERMISSION_LEVEL = 9;
	
	private static final int FILENAME_FORMAT_FAILURE = 10;
	
	private static final int SORTING_WIZARD = 11;
	
	private static final int OPEN_FILE_WIZARD = 12;
	
	private static final int CONTINUE_DOWNLOAD_WIZARD = 13;
	
	private static final int MOBILE_UPLOAD_LIMIT_WIZARD = 14;
	
	// The histories
	private String mCloudParentKey = "";
	
	/**
	 * Key of the folder on screen. It starts at the root path, is replaced by each successful list
	 * result, and is set to an empty string while search results are shown, which turns off the
	 * row menus and long-press and makes refreshes redraw the rows in memory.
	 */
	private String mCloudNowKey = Constants.CLOUD_ROOT_PATH;
	
	/**
	 * Index into mCloudListInfos of the row last tapped or long-pressed. The edit, rename, delete,
	 * share, open, progress and continue dialogs all read the row at this index, so it has to be
	 * set before they are shown.
	 */
	private int mListId = 0;
	
	// The histories
	private ArrayList<String> mCloudOrderName = new ArrayList<String>();
	
	// The listview items
	private ArrayList<ListInfo> mCloudListInfos = new ArrayList<ListInfo>();
	
	/**
	 * Created on the first setCloudListView call over mCloudListInfos, so later updates only call
	 * notifyDataSetChanged; onResume sets it to null on a first start so the next list builds a
	 * new one.
	 */
	private CloudboxAdapter mCloudboxAdapter;
	
	// Wrap image loader class
	public static AdapterImageLoader imageLoader;
	
	// Camera image observer
	private ImageTableObserver camera;
	
	// State of the running cloud task
	private SyncCloudState mSyncCloudListState;

	//
	private TextView mTitleText;
	
	// add a custom button
	private ImageButton mNew;
	
	// upload a custom button
	private ImageButton mUpload;
	
	// multiple choice select button
	private ImageButton mMultiple;
	
	// title progress bar
	private ProgressBar mTitleProgress;
	
	// sort order button
	private Button mTitleButton;
	
	// loading mask
	private LinearLayout mLoadingMask;
	
	// sort type labels
	private String[] mLocations;
	
	/**
	 * ListView
	 */
	private ListView mListView;
	
	/**
	 * Loading view shown when the listview is empty
	 */
	private LinearLayout mEmptyView;
	
	private int mPreviousListId = 0;
	
	/**
	 * Title step applied only when a list result arrives: -1 drops the last title, 1 appends
	 * mTempOrderName, 0 leaves the titles alone. Keeping it here delays the title change until the
	 * server has returned the folder.
	 */
	private int mTempOrderAction = 0;
	
	private String mTempOrderName = null;
	
	private boolean mConfirmEmptyList = false;
	
	/**
	 * Define the result intent code for upload photos
	 */
	private final int REQUEST_UPLOAD_PHOTO = 0;
	
	/**
	 * Define the result intent code for upload videos
	 */
	private final int REQUEST_UPLOAD_VIDEO = 1;
	
	/**
	 * Define the result intent code for upload music
	 */
	private final int REQUEST_UPLOAD_AUDIO = 2;

	/**
	 * Define the result intent code from any file uploading
	 */
	private final int REQUEST_UPLOAD_ANY_FILE = 3;

	/**
	 * Define the result intent code for login
	 */
	private final int REQUEST_LOGIN = 4;
	
	/**
	 * Message what value that carries a preload service result from the binder thread to mHandler.
	 */
	private static final int PRELOAD_LIST_SERVICE_NOTIFY_MSG = 1;
	
	private static final String RESULT_KEY = "result";
	
	/**
	 * Created while the activity is constructed on the main thread, so its messages run there and
	 * may touch views. It turns each preload result into a title spinner change and, for list
	 * updates and completion, rereads the current folder from the database.
	 */
	private Handler mHandler = new Handler() {
		private static final String TAG = "Handler";
		
		@Override
		public void handleMessage(Message msg) {
			if(Constants.LOG_DEBUG)
				APLog.d(TAG, "handleMessage()");
			
			switch(msg.what) {
			case PRELOAD_LIST_SERVICE_NOTIFY_MSG:
				Bundle data = msg.getData();
				int result = data.getInt(RESULT_KEY);
				APLog.d("PRELOAD_LIST_SERVICE_NOTIFY_MSG", "result" + result);
				switch(result) {
				// Progress report: shows the spinner and redraws the existing rows without
				// changing the data.
				case PreloadListService.UpdateResult.UNKNOWN:
					mTitleProgress.setVisibility(View.VISIBLE);
					
					// Update the list status if downloaded the cloud list
					mCloudboxAdapter.notifyDataSetChanged();
					
					break;
				// The service needs a login; the result comes back to onActivityResult under
				// REQUEST_LOGIN, which rechecks the permission level.
				case PreloadListService.UpdateResult.NO_LOGIN:
					mTitleProgress.setVisibility(View.INVISIBLE);
					Intent loginIntent = new Intent (ShareListActivity.this, LoginActivity.class);
					startActivityForResult(loginIntent, REQUEST_LOGIN);
					break;
				// Both this case and FINISH call setCloudListView with finishedPreloading false,
				// so an empty folder gets no notice row from here; only refreshCloudListView adds
				// it.
				case PreloadListService.UpdateResult.LIST_UPDATE: {
					// Getting the cloud list from database
					ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(ShareListActivity.this, mCloudNowKey);
					if(cloudListExInfos != null) {
						if(cloudListExInfos.getListInfos().size() <= 0)
							mTitleProgress.setVisibility(View.INVISIBLE);
						setCloudListView(cloudListExInfos.getListInfos(), true);
					}
							
					break;
				}
				case PreloadListService.UpdateResult.CANCEL:
					mTitleProgress.setVisibility(View.INVISIBLE);
					break;
				case PreloadListService.UpdateResult.FINISH: {
					mTitleProgress.setVisibility(View.INVISIBLE);
					
					// Getting the cloud list from database
					ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(ShareListActivity.this, mCloudNowKey);
					if(cloudListExInfos != null) {
						if(cloudListExInfos.getListInfos().size() <= 0)
							mTitleProgress.setVisibility(View.INVISIBLE);
						APLog.d("now pending key :", mCloudNowKey + ":" + cloudListExInfos.getRoot());
						setCloudListView(cloudListExInfos.getListInfos(), true, false);
					}
	
					break;
				}
				default :
					mTitleProgress.setVisibility(View.INVISIBLE);
					break;
				}
				break;
			default:
				// return from inherited handler.
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Runs on a binder thread, so it only packs the result into a Bundle and sends it to mHandler
	 * instead of touching views.
	 */
	private IPreloadListServiceCallback mPreloadListServiceCallback = new IPreloadListServiceCallback.Stub() {
		private static final String TAG = "IPreloadListServiceCallback";
		@Override
		public void notifyResult(int result) throws RemoteException {
			if(Constants.LOG_DEBUG)
				APLog.d(TAG, "notifyResult() is " + result);
			
			Message m = new Message();
			m.what = PRELOAD_LIST_SERVICE_NOTIFY_MSG;
			Bundle data = new Bundle();
			data.putInt(RESULT_KEY, result);
			m.setData(data);
			mHandler.sendMessage(m);			
		}
	};

	/**
	 * Null until onServiceConnected and again after an unexpected disconnect; the uses in
	 * updateCloudList and onDestroy check for null first.
	 */
	private IPreloadListService mPreloadListService;

	/**
	 * Event for Bind Service
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		private static final String TAG = "ServiceConnection";
		// Wraps the binder and registers the callback; a RemoteException there is only logged,
		// leaving the service set without this activity's callback.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if(Constants.LOG_DEBUG)
				APLog.d(TAG, "onServiceConnected()");
			
			// mPreloadListService represents the remote service object.
			// However, the actual bridging to a remote process is hidden behind the IPreloadListService 
			// interface. 
			mPreloadListService = IPreloadListService.Stub.asInterface(service);
			try {
				mPreloadListService.registerCallback(mPreloadListServiceCallback);
			} catch (RemoteException e) {
				if(Constants.LOG_ERROR)
					APLog.e(TAG, e.toString());				
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			if(Constants.LOG_DEBUG)
				APLog.d(TAG, "onServiceDisconnected()");
			
			// This is called when the connection with the service has been 
			// unexpectedly disconnected -- that is, its process crashed.
			mPreloadListService = null;
		}
	};
	
	/**
	 * Constructor for this class
	 */
	public ShareListActivity() {
		super(R.string.main_title_label);
	}	

	@Override
	public boolean onListViewClick(int position, int id, int top, final ImageView mIndicator) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onListViewClick(), position=" + position + ", id=" + id);
		
		final LinearLayout mListOptionMenu = (LinearLayout) findViewById(R.id.cloud_list_option_menu);
		final LinearLayout mListOptionMaskMenu = (LinearLayout) findViewById(R.id.cloud_list_mask_menu);

		float density = getResources().getDisplayMetrics().density;		
		
		if(mCloudListInfos != null && position < mCloudListInfos.size() && !mCloudNowKey.equals("")) {
			final ListInfo listInfo = mCloudListInfos.get(position);

			if (listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1)
				return false;
			
        	mListId = position;
			
			switch(id) {
			case R.id.list_item_indicator:
				// Rows still visible below the tapped one; with two or fewer the list scrolls to
				// the end and the menu opens higher so it stays on screen.
				int measureBottomPosition = mListView.getLastVisiblePosition() - position;
				
				if(measureBottomPosition <= 2)
				mListView.smoothScrollToPosition(mListView.getLastVisiblePosition());

		        mListOptionMaskMenu.setVisibility(View.VISIBLE);
		        mListOptionMaskMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Animation animationFadeIn = AnimationUtils.loadAnimation(ShareListActivity.this, R.anim.fadeout);
						mListOptionMenu.startAnimation(animationFadeIn);								

				        mListOptionMenu.setVisibility(View.GONE);
				        mListOptionMaskMenu.setVisibility(View.GONE);
				        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
					}		        	
		        });
		        
		        mListOptionMenu.setVisibility(View.VISIBLE);

				Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein); 
				mListOptionMenu.startAnimation(animationFadeIn);
				
				LinearLayout ly=(LinearLayout) findViewById(R.id.cloud_list_option_menu_container);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ly.getLayoutParams();

				// Offset in dp above the row: 90 normally, 120 with two rows below, 180 with one
				// or none. Example: last visible 10 and position 9 give 1, so 180 dp; at density
				// 2.0 that is 360 px and the top margin becomes top minus 360.
				int pixelsValue;
				if(measureBottomPosition == 2)
					pixelsValue = 120;
				else if(measureBottomPosition <= 1)
					pixelsValue = 180;
				else
					pixelsValue = 90;
				
				int pixels = (int)(pixelsValue * density);
				
				lp.setMargins(0, top - pixels, 0, 0);
				ly.setLayoutParams(lp);

				ImageView mShare = (ImageView) findViewById(R.id.list_item_share1);
				ImageView mSaveLocal = (ImageView) findViewById(R.id.list_item_save_local1);

				ImageView mRename = (ImageView) findViewById(R.id.list_item_rename1);
				ImageView mDelete = (ImageView) findViewById(R.id.list_item_delete1);
				
				// Type 1 rows are handled as folders elsewhere (navigation and the folder delete
				// message), so share and save-local are hidden for them.
				if(listInfo.getFileType() == 1) {
					mShare.setVisibility(View.GONE);
					mSaveLocal.setVisibility(View.GONE);
					mRename.setVisibility(View.VISIBLE);
					mDelete.setVisibility(View.VISIBLE);
				} else {
					mShare.setVisibility(View.VISIBLE);
					mSaveLocal.setVisibility(View.VISIBLE);
					mRename.setVisibility(View.VISIBLE);
					mDelete.setVisibility(View.VISIBLE);
				}

				// Each action hides the menu and its mask and restores the indicator icon; the
				// dialogs it opens find the row through mListId, set when the menu opened.
				mShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(SHARE_FILE_WIZARD);
						mListOptionMenu.setVisibility(View.GONE);
				        mListOptionMaskMenu.setVisibility(View.GONE);
				        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
					}		        	
		        });
				
				mSaveLocal.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts a download of the row at mListId from offset 0 with type 1, the
						// same request the edit dialog's second file item sends.
						getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 1, mCloudListInfos.get(mListId).getFileMTime());							
						mListOptionMenu.setVisibility(View.GONE);
				        mListOptionMaskMenu.setVisibility(View.GONE);
				        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
					}		        	
		        });
				
		        mRename.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(RENAME_FILE_WIZARD);
						mListOptionMenu.setVisibility(View.GONE);
				        mListOptionMaskMenu.setVisibility(View.GONE);
				        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
					}		        	
		        });
		        
		        mDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DELETE_FILE_WIZARD);
						mListOptionMenu.setVisibility(View.GONE);
				        mListOptionMaskMenu.setVisibility(View.GONE);
				        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
					}		        	
		        });	

				break;
			}
			
			mPreviousListId = mListId;
		}
			
		return false;		
	}
	
	@Override
	public void onSyncCloudListStateChanged(SyncCloudState state) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onSyncCloudListStateChanged()");
		
		if(state != null && state == mSyncCloudListState) {
			if(Constants.LOG_DEBUG)
				APLog.d(TAG, "Now");			
			
			mHandler.post(mSyncCloudListRunnable);
		} else {
			if(Constants.LOG_DEBUG)
				APLog.d(TAG, "Previous");
		}
	}
	
	/**
	 * The null check covers a state dropped between posting and running, for example by a continue
	 * dialog button.
	 */
	private final Runnable mSyncCloudListRunnable = new Runnable() {
		@Override
		public void run() {
			if(Constants.LOG_DEBUG)
				APLog.d(TAG, "mSyncCloudListRunnable.run()");
			
			if(mSyncCloudListState != null)
				updateCloudList();
		}
	};
	
	/**
	 * Bytes already on disk after an interrupted download, parsed from the failure message; the
	 * continue dialog resumes from this offset, and a non-numeric message gives 0.
	 */
	private long mAlreadyDownloadLength;

	/**
	 * Define the dialog box for progress loading
	 */
	private DownloadProgressDialog mDownloadProgressDialog;
	
	/**
	 * Update the file list 
	 */
	private void updateCloudList() {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "updateCloudList()");

		// Finished operations usually detach and drop the state so later callbacks are ignored;
		// the partial-download failure keeps it for the continue dialog, and a granted permission
		// level returns early because getCloudList has already installed a new state. While
		// running, only download progress is handled.
		switch(mSyncCloudListState.getState()) {
		case FINISHED:
			switch(mSyncCloudListState.getResult()) {
			case CANCELED:
				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;				
				break;
			case FAILURE:
				String msg = mSyncCloudListState.getMessage();
				
				// Set default message
				if(msg == null)
					msg = getString(R.string.alert_msg_failure_connect_timeout);

				// Before the first list has loaded the list is empty and the loading view is
				// showing, so the error replaces its spinner and text; afterwards a toast is used.
				if(isFirst == -1) {
					ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
					prgoressBar.setVisibility(View.GONE);
					TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
					textView.setText(msg);
				} else {
					Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
					toast.show();	
				}

				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				break;
			case FAILURE_NO_LOGIN:
				Intent loginIntent = new Intent (ShareListActivity.this, LoginActivity.class);
				startActivityForResult(loginIntent, REQUEST_LOGIN);
				
				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				break;
			case FAILURE_DOWNLOADING_PARTIAL:
				// A non-numeric message means resuming from 0 rather than failing.
				mAlreadyDownloadLength = 0;
				
				try {
					mAlreadyDownloadLength = Long.parseLong(mSyncCloudListState.getMessage());
				} catch (NumberFormatException e) {
					mAlreadyDownloadLength = 0;
				}				
				
				// The state is left set so the continue dialog's buttons can detach and drop it.
				showDialog(CONTINUE_DOWNLOAD_WIZARD);
				
				// In order to refresh the list and get the new file
				refreshCloudListView();
				break;
			case FAILURE_GET_MEDIA:
				Toast toast = Toast.makeText(this, R.string.alert_msg_failure_media_processing, Toast.LENGTH_LONG);
				toast.show();
				
				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				break;
			case SUCCESS_LEVEL:
				// Defaults to 1, so a non-numeric message counts as permitted; only 0 clears the
				// stored OAuth values and shows the no-permission dialog, whose exits close the
				// activity.
				int permission = 1;
				
				try {
					permission = Integer.parseInt(mSyncCloudListState.getMessage());
				} catch (NumberFormatException e) {
					permission = 1;
				}

				if(permission == 0) {
					APUtility.setOAuthPreferences(this, null, null, null, 0);
					showDialog(NO_PERMISSION_LEVEL);
					break;
				}
				
				// Permission granted, so the root is listed. Returning skips the state cleanup and
				// removeDialog below, because getCloudList has just replaced the state.
				getCloudList(0, null, Constants.CLOUD_ROOT_PATH);
				return;				
			case SUCCESS_LIST:

				// Applies the delayed title step now that the folder arrived. The last remaining
				// title is not popped because the size must exceed 1, and popping is skipped in
				// search mode.
				if(mTempOrderAction == -1 && mCloudOrderName.size() > 1 && !mCloudNowKey.equals("")) {
						mCloudOrderName.remove(mCloudOrderName.size() - 1);
				} else  if(mTempOrderAction == 1 && mTempOrderName != null) {
					mCloudOrderName.add(mTempOrderName);
				}
				
				if(mCloudOrderName.size() > 0)
					mTitleText.setText(mCloudOrderName.get(mCloudOrderName.size() - 1));
				
				ArrayList<ListInfo> infos = mSyncCloudListState.getListInfo();
				mCloudParentKey = mSyncCloudListState.getParent();
				mCloudNowKey = mSyncCloudListState.getNowKey();
				
				// On the first load a non-empty root key from the server replaces the requested
				// root path, so later refreshes and the preload service use that key.
				if(isFirst == -1 && !mSyncCloudListState.getRoot().equals(""))
					mCloudNowKey = mSyncCloudListState.getRoot();
				
				// A list is now shown, so refreshCloudListView reads from the database from here
				// on.
				isFirst = 1;
				
				setCloudListView(infos, true);
				
				// Start the preload service for the current folder
				if (mPreloadListService != null) {
					try {
						mPreloadListService.start(mCloudNowKey);
					} catch (RemoteException e) {
						if(Constants.LOG_ERROR)
							APLog.e(TAG, e.toString());
					}
				}

				// remember the lastNowKey
				APUtility.setPreferenceLastNowKey(this, mCloudNowKey);

				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				break;
			case SUCCESS_VIEW:
				String filePath = mSyncCloudListState.getMessage();
				// The message is a path relative to the download folder; the viewer shows a toast
				// if the file is missing.
				launchSystemViewer(APUtility.getPreferenceDownloadFolder(this) + filePath);
				
				// Update File list if downloaded the cloud file
				refreshCloudListView();
				
				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;				
				break;
			case SUCCESS_NO_VIEW:
				// Update File list if downloaded the cloud file
				refreshCloudListView();
				
				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				break;
			case SUCCESS_SHARE_FILE:
				String sharePath = mSyncCloudListState.getMessage();
				shareFileTo(APUtility.getPreferenceDownloadFolder(this) + sharePath);
				
				// Update File list if downloaded the cloud file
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
				String videoUrl = mSyncCloudListState.getMessage();
				openMediaPlayer(videoUrl);
				
				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				break;
			case SUCCESS_SEARCH_FILE:
				ArrayList<ListInfo> searchInfos = mSyncCloudListState.getListInfo();
				String searchPattern = mSyncCloudListState.getMessage();
				
				// The folder being left becomes the parent so Back returns to it; a second search
				// keeps the first folder because mCloudNowKey is already empty.
				if(!mCloudNowKey.equals("")){
					mCloudParentKey = mCloudNowKey;
				}
				// The empty key marks search mode, which the row menus, long-press, item taps and
				// refresh path check for.
				mCloudNowKey = "";				
				mTitleText.setText(getString(R.string.search_title, searchPattern));

				setCloudListView(searchInfos, true);
				
				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
					
				break;
			default:
				break;
			}
		
		
			// Reached by every finished result except a granted permission level, closing the
			// download progress dialog.
			removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
			break;
		case RUNNING:		
			switch(mSyncCloudListState.getResult()) {
			// Swaps the wait dialog for the progress dialog; showDialog builds it through
			// onCreateDialog on first use, which sets mDownloadProgressDialog before it is
			// updated. Example: message "42" shows "42 %" and progress 42; a non-numeric message
			// shows 100.
			case SUCCESS_DOWNLOADING:
				removeDialog(SYNCED_CLOUD_LIST_RUNNING);
				showDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
				
				// message is percentage
				int percent = 100;
				try {
					percent = Integer.parseInt(mSyncCloudListState.getMessage());
				} catch (NumberFormatException e) {
					percent = 100;
				}
				mDownloadProgressDialog.setRange(percent + " %");
				mDownloadProgressDialog.setProgress(percent);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Update the file list 
	 */
	private void refreshCloudListView() {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "refreshCloudListView()");
		
		// Once a list has loaded and outside search mode, the database copy of the current folder
		// is shown and may get the empty-folder row; otherwise the rows in memory are copied and
		// their cache status recomputed from the download folder.
		if(isFirst == 1 && !mCloudNowKey.equals("")){
			// Getting the cloud list from database
			ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(this, mCloudNowKey);
			
			// Set the cloud list according to the cloud database 
			if(cloudListExInfos != null)
				setCloudListView(cloudListExInfos.getListInfos(), true, true);
		}
		else{
			ArrayList<ListInfo> infos = new ArrayList<ListInfo>();
			infos.addAll(mCloudListInfos);			
		
			// For type 2 rows the status is 0 with no local copy or with status icons off, 1 when
			// the local file has the cloud size and is not older than the cloud mtime, and -1 when
			// it exists but differs. Example: lengths 1000 and 1000 with lastModified 5000 against
			// mtime 4000 give 1; a local length of 900 gives -1, and tapping such a row opens
			// OPEN_FILE_WIZARD.
			for(ListInfo info : infos) {
				if(info.getFileType() == 2) {
					info.setCacheStatus(0);
					
					if (APUtility.showFileStatusIcon(this)) {
						File file = new File(APUtility.getPreferenceDownloadFolder(this) + info.getParentPath() + "/" + info.getFileName());
						
						if (file.exists()) {
							if (file.length() == info.getFileSize() && file.lastModified() >= info.getFileMTime())
								info.setCacheStatus(1);
							else
								info.setCacheStatus(-1);
						}
					}
				}
			}
			
			// addPrefix is false because the copied rows already include any '..' row.
			setCloudListView(infos, false);
		}
	}
	
	/**
	 * Update the file list 
	 */
	private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix) {
		// Passes finishedPreloading as false, so this form does not add the empty-folder row.
		setCloudListView(infos, addPrefix, false);		
	}
	
	/**
	 * Update the file list 
	 */
	private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix, final boolean finishedPreloading) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "setCloudListView()");
		
		// A null list becomes an empty one so the rows are still cleared and the adapter updated.
		if(infos == null) {
			infos = new ArrayList<ListInfo>();
			
			mConfirmEmptyList = true;
		}
		
		// With addPrefix, an empty list from a finished load gets a notice row, and a folder with
		// a parent key gets a '..' row at index 0 built from that key; both have size and mtime of
		// -1, which the click handlers treat as rows without a file.
		if(addPrefix) {
			// Add a blank list
			if(infos.size() <= 0 && finishedPreloading) {
				infos.add(new ListInfo(null, null, null, getString(R.string.no_any_file_or_directory), -1, -1, null, 0, " ", 0, 0, true, null));
			}
			
			// Add list position of ".."
			if(!mCloudParentKey.equals("")) {
				infos.add(0, new ListInfo(mCloudParentKey, null, null, getResources().getString(R.string.path_upper),
						-1, -1, null, 1, " ", R.drawable.format_folder, 0, true, null));
			 }
		}

		// Folders first, then by the preferred sort type; ".." stays on top
		Collections.sort(infos.subList((!mCloudParentKey.equals("") ? 1 : 0), infos.size()), new Comparator<ListInfo>() {
		    @Override
		    public int compare(ListInfo f1, ListInfo f2) {
		    	// Rows order by file type first, lower type first. Within a type the sort
		    	// preference decides: 0 puts newer mtime first, 1 uses the name walk below, any
		    	// other value compares extensions, with a missing extension counted as equal.
		    	// Example under preference 0: mtimes 200 and 100 give -1, so the newer row comes
		    	// first.
		    	int result = 1;
		        if (f1.getFileType() <= f2.getFileType()) {
		        	if (f1.getFileType() < f2.getFileType()) {
		        		result = -1;
		        	} else {
		        		if (APUtility.getPreferenceSortType(ShareListActivity.this) == 0) {
							if (f1.getFileMTime() > f2.getFileMTime())
								result = -1;
							else if (f1.getFileMTime() < f2.getFileMTime())
								;
							else
								result = 0;
						}
						else if(APUtility.getPreferenceSortType(ShareListActivity.this) == 1){
							// Sort type 1 walks the names position by position. At the first
							// differing position, ASCII letters compare case-insensitively, with a
							// lowercase letter ahead of the same uppercase letter; any other pair
							// compares by UTF-16 code unit, ignoring case. A shorter matching prefix
							// sorts after the longer name. Example: "b.txt" against "A.txt" gives
							// 1, so "A.txt" comes first, and "a.txt" against "A.txt" gives -1.
							for(int i = 0; i < f1.getFileName().length(); i++) {								

								if(f2.getFileName().length() == i)
									return -1;
								
								if (f1.getFileName().substring(i, i + 1).matches("[a-z]")) {
									if(f1.getFileName().charAt(i) - 32 == f2.getFileName().charAt(i))
										return -1;
									
									if(f1.getFileName().substring(i, i + 1).compareToIgnoreCase(f2.getFileName().substring(i, i + 1)) > 0)
										return 1;
									
									if(f1.getFileName().substring(i, i + 1).compareToIgnoreCase(f2.getFileName().substring(i, i + 1)) < 0)
										return -1;
								} else if (f1.getFileName().substring(i, i + 1).matches("[A-Z]")) {
									if(f1.getFileName().charAt(i) + 32 == f2.getFileName().charAt(i))
										return 1;
									
									if(f1.getFileName().substring(i, i + 1).compareToIgnoreCase(f2.getFileName().substring(i, i + 1)) > 0)
										return 1;
									
									if(f1.getFileName().substring(i, i + 1).compareToIgnoreCase(f2.getFileName().substring(i, i + 1)) < 0)
										return -1;
								} else {
									if(f1.getFileName().substring(i, i + 1).compareToIgnoreCase(f2.getFileName().substring(i, i + 1)) > 0)
										return 1;
									
									if(f1.getFileName().substring(i, i + 1).compareToIgnoreCase(f2.getFileName().substring(i, i + 1)) < 0)
										return -1;
								}
							}
							result = f1.getFileName().length() < f2.getFileName().length() ? 1 : 0;
						}
		        		else {
                            if (f1.getFileExtension() == null || f2.getFileExtension() == null)
                            	result = 0;
                            else
                                result = f1.getFileExtension().compareTo(f2.getFileExtension());
		        		}
		        	}
		        }

		        return result;
		    }

		});

		// None of the callers pass mCloudListInfos itself, which matters because clear would empty
		// the source first. mCloudListInfos is the list handed to the adapter when it is created,
		// so it is refilled in place rather than reassigned.
		mCloudListInfos.clear();

		mCloudListInfos.addAll(infos);

		if(mCloudboxAdapter == null) {
			mCloudboxAdapter = new CloudboxAdapter(this, mCloudListInfos);
			
			mListView.setAdapter(mCloudboxAdapter);
			
			mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		}
		
		mCloudboxAdapter.notifyDataSetChanged();
	}

	/**
	 * Load phase: -1 before the first list or after a login, 1 once a list is shown, 0 after a
	 * pause with nothing pending. At -1 onResume resets the titles and adapter, list failures
	 * appear in the loading view, and a list result may swap in the server's root key.
	 */
	private int isFirst = -1;
	
	/**
	 * Get the cloudbox list
	 */
	private void getCloudList(int action, String name, String key) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "getCloudList()");

		// A non-empty key starts a fetch, with the title step and name held in mTempOrderAction
		// and mTempOrderName until SUCCESS_LIST; an empty key redraws from memory and a null key
		// does nothing.
		if(key != null && key.length() > 0) {
			// safely remove callback
			if(mSyncCloudListState != null)
				mSyncCloudListState.setListener(null);
			
			// Detaching the old state first means an older operation still running can no longer
			// reach this activity; the same detach, create and register order opens each network
			// operation below.
			mSyncCloudListState = new SyncCloudState();
			mSyncCloudListState.setListener(this);
			
			ArrayList<String> parameters = new ArrayList<String>();
 			mTempOrderAction = action;
 			mTempOrderName = name;
			parameters.add(key);
			(new SyncCloudThread(this, mSyncCloudListState, 1, parameters)).start();
		} else if ("".equals(key)) {
			// An empty key shows the list held in memory
			isFirst = 1;
			
			refreshCloudListView();			
		}
	}

	/**
	 * Get the cloudbox permission level
	 */
	private void getCloudLevel() {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "getCloudLevel()");
		
		// safely remove callback
		if(mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		// The permission query is started with no parameter list.
		ArrayList<String> parameters = null;
		(new SyncCloudThread(this, mSyncCloudListState, 8, parameters)).start();
	}
	
	/**
	 * Create a cloudbox folder
	 */
	private void createCloudFolder(int action, String parent, String name) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "createCloudFolder()" + parent + "c:" + action + "n:" + name );

		// safely remove callback
		if(mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		// Action 0 leaves the titles unchanged when the result returns; the folder is created
		// under the parent key passed in, which callers set to mCloudNowKey.
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(name);
		(new SyncCloudThread(this, mSyncCloudListState, 2, parameters)).start();
	}

	private void renameCloudFile(int action, String parent, String key, String newname, String newdesc, long mtime) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "renameCloudFile()");

		// safely remove callback
		if(mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		// Five string parameters in fixed order: parent, key, new name, description and mtime.
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(key);
		parameters.add(newname);
		parameters.add(newdesc);
		parameters.add(String.valueOf(mtime));
		(new SyncCloudThread(this, mSyncCloudListState, 7, parameters)).start();
	}
	
	private void deleteCloudFile(int action, String parent, String key) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "deleteCloudFile()");

		// safely remove callback
		if(mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(key);
		(new SyncCloudThread(this, mSyncCloudListState, 5, parameters)).start();
	}

	private void getFileFromCloud(String parent, String key, String file_path, String file_name, long size, long offset, int type, long mtime) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "getFileFromCloud()");

		// safely remove callback
		if(mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		// Eight string parameters in fixed order: parent, key, folder path, name, size, resume
		// offset, type and mtime. Callers pass type 0 to open, 1 from the save-local entries and 2
		// from the share dialog, and a nonzero offset only from the continue dialog.
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(parent);
		parameters.add(key);
		parameters.add(file_path);
		parameters.add(file_name);
		parameters.add(String.valueOf(size));
		parameters.add(String.valueOf(offset));
		parameters.add(String.valueOf(type));
		parameters.add(String.valueOf(mtime));
		
		(new DownloadPartialCloudThread(this, mSyncCloudListState, 3, parameters)).start();
	}

	private void getSingleMediaFromCloud(int action, String parent, String key) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "createCloudFolder()");

		// safely remove callback
		if(mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(key);
		(new SyncCloudThread(this, mSyncCloudListState, 13, parameters)).start();
	}

	private void putFileToCloud(String parent, String key, String file_path) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "putFileToCloud()" + parent + ":::k:::" + key);

		// Uploads go ahead on Wi-Fi or when the file fits the mobile limit, given in megabytes and
		// converted to bytes; a limit of 10 allows up to 10485760 bytes. A larger file on mobile
		// shows MOBILE_UPLOAD_LIMIT_WIZARD instead, and the upload task is not given the tracked
		// state.
		if(PlatformUtility.isWifiConnected(this) || new File(file_path).length() <= Constants.MOBILE_NETWORK_UPLOAD_LIMIT * 1024 * 1024)
			(new UploadCloudAsyncTask(getApplicationContext(), parent, key, file_path, false)).execute(0);
		else
			showDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
	}	

	private void shareCloudFile(String parent, String key, int type) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "shareCloudFile()");

		// safely remove callback
		if(mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(parent);
		parameters.add(key);
		parameters.add(String.valueOf(type));
		// Adds the file type of the row at mListId, so mListId must still point at the row being
		// shared.
		parameters.add(String.valueOf(mCloudListInfos.get(mListId).getFileType()));
		(new SyncCloudThread(this, mSyncCloudListState, 9, parameters)).start();
	}

	private void searchCloudFile(String pattern, int start, int limit, String case_sensitive) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "searchCloudFile()");

		// safely remove callback
		if(mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		// Pattern, start index, result limit and case flag are sent as strings in this order.
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(pattern);
		parameters.add(String.valueOf(start));
		parameters.add(String.valueOf(limit));
		parameters.add(case_sensitive);
		(new SyncCloudThread(this, mSyncCloudListState, 10, parameters)).start();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onCreate()");				

		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		super.onCreate(savedInstanceState);
				
        setContentView(R.layout.cloud_list_activity);
        
        mLocations = getResources().getStringArray(R.array.cloud_list_sort);
        
        ArrayAdapter.createFromResource(getActionBar().getThemedContext(), R.array.cloud_list_sort,
                R.layout.action_bar_spinner_text);
        
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        
        LayoutInflater factory = LayoutInflater.from(this);
        mTitleText = (TextView) findViewById(R.id.cloud_title_text); 
        mTitleProgress = (ProgressBar) findViewById(R.id.cloud_title_progress);
        // Hidden until the preload service reports progress.
        mTitleProgress.setVisibility(View.INVISIBLE);
        mTitleButton = (Button) findViewById(R.id.cloud_title_button);
        mNew = (ImageButton) findViewById(R.id.button_add);
		mUpload = (ImageButton) findViewById(R.id.button_upload);
		mMultiple = (ImageButton) findViewById(R.id.button_multiple);
        
		mNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(NEW_WIZARD);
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
				showDialog(NEW_WIZARD);
			}		        	
        });
		
		// Refresh the title button icon from the preference.
		int sortType = APUtility.getPreferenceSortType(this);
		
		// Same icon choice as onResume and the sorting dialog: 0 sorts by mtime, 1 by name, any
		// other value by extension.
		if(sortType == 0)
			mTitleButton.setBackgroundResource(R.drawable.order_time_n);
		else if(sortType == 1)
			mTitleButton.setBackgroundResource(R.drawable.order_name_n);
		else
			mTitleButton.setBackgroundResource(R.drawable.order_format_n);
				
		mTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showDialog(SORTING_WIZARD);
			}		        	
        });
		
		mListView = (ListView) findViewById(R.id.cloud_listview);
		
		// The loading layout is added over the content and set as the list's empty view, so it
		// shows while the adapter is null or has no rows.
		mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
		addContentView(mEmptyView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
		
		mListView.setEmptyView(mEmptyView);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent , View view, int position, long id) {
	        	  if(Constants.LOG_DEBUG)
	        			APLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);
	        	  
	        	if(mCloudListInfos != null && position < mCloudListInfos.size()) {
	        		ListInfo listInfo = mCloudListInfos.get(position);
    				// The empty-folder notice row has no key and size and mtime of -1; tapping it
    				// outside search mode opens the new-item dialog.
    				if(listInfo.getFileKey() == null && listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1 && !mCloudNowKey.equals("")) {
    					showDialog(NEW_WIZARD);
    				}
    				else {			        	  
			        			  			        	
	        	  mListId = position;
	        	  // A type 1 row with size and mtime of -1, such as the '..' row, navigates with
	        	  // action -1 to drop the last title; other folders push their name with action 1.
	        	  if(listInfo.getFileType() == 1) {
	        		if(listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1)
	        			getCloudList(-1, null, listInfo.getFileKey());
	        		else
                        getCloudList(1, listInfo.getFileName(), listInfo.getFileKey());
	        	  } else if(listInfo.getFileType() == 2) {
	        		// A stale local copy (-1) asks where to open from; otherwise audio and video
	        		// go to getSingleMediaFromCloud, images open the gallery over all image rows,
	        		// and anything else is downloaded with type 0 to open.
	        		if(listInfo.getCacheStatus() == -1)
	        			showDialog(OPEN_FILE_WIZARD);
	        		else {
	        			if(MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("video") || MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("audio"))
	        				getSingleMediaFromCloud(0, mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey());
	        			else if(MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image"))
	        				launchPhotoViewer(position);
	        			else
	        				getFileFromCloud(listInfo.getParentKey(), listInfo.getFileKey(), listInfo.getParentPath(), listInfo.getFileName(), listInfo.getFileSize(), 0, 0, listInfo.getFileMTime());
	        		}
	        	  }
    				}
	        	}

	          }
	      });
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	          @Override
	          public boolean onItemLongClick(AdapterView<?> parent , View view, int position, long id) {			  
	        	  if(Constants.LOG_DEBUG)
	        			APLog.d(TAG, "onItemLongClick(), position=" + position + ", id=" + id);
	        	  
	        	boolean result = false;
	      		
				// Outside search mode a long press on a real row opens the edit dialog and
				// consumes the event; the '..' and notice rows are left unhandled.
				if(mCloudListInfos != null && position < mCloudListInfos.size() && !mCloudNowKey.equals("")) {
					ListInfo listInfo = mCloudListInfos.get(position);

					if (listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1)
						return result;
					
			    	mListId = position;
										
			    	showDialog(EDIT_LIST_WIZARD);
			    	result = true;
				}	        	  
					            
	            return result;
	          }
	      });
		
		// Bind Preload Service
		getApplicationContext().bindService(new Intent(IPreloadListService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);		
	}
    
    @Override
	public void handleNewIntent(Intent intent) {
    	if(Constants.LOG_DEBUG)
			APLog.d(TAG, "handleNewIntent()");				
    	
    	// The query is stored in recent suggestions, then a server search asks for up to 20
    	// matches from index 0 with case flag "0". isFirst moves to 1 unless the first list is
    	// still pending.
    	if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
    		if(isFirst != -1)
    			isFirst = 1;
    		
    		String queryText = intent.getStringExtra(SearchManager.QUERY);
    		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
    		suggestions.saveRecentQuery(queryText, null);
    		
    		searchCloudFile(queryText, 0, 20, "0");
    	}
    }
    
    @Override
	public void onNewIntent(Intent intent) {
    	if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onNewIntent()");				
    	
    	super.onNewIntent(intent);
    	
		handleNewIntent(intent);
    }

	@Override
	protected void onResume() {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onResume()");
		
		super.onResume();
		
		// Check that Camera Image Observer Service is started
		startService(new Intent("com.galvonex.tl334.cloudbox.OBSERVE_NEW_PICTURE"));
		
		// On a first start or after a login the titles restart at the cloud list label and the
		// adapter is dropped, so the loading view shows until a list arrives.
		if(isFirst == -1) {
			mCloudOrderName.clear();
			mCloudOrderName.add(getResources().getText(R.string.main_label_cloud_list).toString());
			
			mTitleText.setText(mCloudOrderName.get(0));
			
			initialEmptyView();
			
			mCloudboxAdapter=null;				
			mListView.setAdapter(mCloudboxAdapter);
			mListView.setEmptyView(mEmptyView);
		}		

        // Start background task to update items
		if(mSyncCloudListState != null) {
			// An operation outlived the pause: its listener was detached while paused, so it is
			// reattached and the state it reached is processed now.
			mSyncCloudListState.setListener(this);
			
			updateCloudList();
		} else {
			initialEmptyView();
			
			// Otherwise the current folder is reloaded; in search mode the key is empty and the
			// rows in memory are redrawn.
			getCloudList(0, null, mCloudNowKey);
			
			// Refresh the title button icon from the preference.
			int sortType = APUtility.getPreferenceSortType(this);
			
			if(sortType == 0)
				mTitleButton.setBackgroundResource(R.drawable.order_time_n);
			else if(sortType == 1)
				mTitleButton.setBackgroundResource(R.drawable.order_name_n);
			else
				mTitleButton.setBackgroundResource(R.drawable.order_format_n);			
		}
	}

	@Override
	protected void onPause() {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onPause()");
		
		// A loaded screen with nothing pending drops to 0, so resuming reloads the folder without
		// the first-load reset.
		if(isFirst != -1 && mSyncCloudListState == null) {
			isFirst = 0;
		}

		if(mSyncCloudListState != null)
			mSyncCloudListState.setListener(null);
		
		// Drops a posted state update so updateCloudList does not run while paused.
		mHandler.removeCallbacks(mSyncCloudListRunnable);
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onDestroy()");
		
		super.onDestroy();
		
		if (mPreloadListService != null) {
			try {
				// Unregistering before unbinding stops the service from calling back into this
				// activity.
				mPreloadListService.unregisterCallback(mPreloadListServiceCallback);
			} catch (RemoteException e) {
				if(Constants.LOG_ERROR)
					APLog.e(TAG, e.toString());				
			}
		}

		// Unbind the service!
		getApplicationContext().unbindService(mConnection);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onKeyDown()");
		
        boolean handled = false;
        switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Inside a subfolder or search results, Back lists the parent with action -1,
					// dropping the last title.
					if(!mCloudParentKey.equals("")) {
						getCloudList(-1, null, mCloudParentKey);
					
						handled = true;
						break;
					}
					// Without a parent folder the key gets the default handling
	        default:
	            handled = super.onKeyDown(keyCode, event);
	            break;
				// Forward the search key to the parent activity
				case KeyEvent.KEYCODE_SEARCH:
					if (getParent() != null) {
						getParent().onSearchRequested();
					}
					handled=true;
					break;
		}
        
        return handled;
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onSaveInstanceState()");
		
		// Managed dialogs would otherwise be rebuilt on restore through onCreateDialog, which
		// reads the row at mListId before any list has loaded.
		removeDialog(NEW_WIZARD);
		removeDialog(CREATE_FOLDER_WIZARD);
		removeDialog(UPLOAD_LIST_WIZARD);
		removeDialog(EDIT_LIST_WIZARD);
		removeDialog(RENAME_FILE_WIZARD);
		removeDialog(DELETE_FILE_WIZARD);
		removeDialog(SHARE_FILE_WIZARD);
		removeDialog(SYNCED_CLOUD_LIST_RUNNING);
		removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);		
		removeDialog(FILENAME_FORMAT_FAILURE);
		removeDialog(SORTING_WIZARD);
		removeDialog(OPEN_FILE_WIZARD);
		removeDialog(CONTINUE_DOWNLOAD_WIZARD);
		removeDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
		
		super.onSaveInstanceState(outState);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onActivityResult()");

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_UPLOAD_PHOTO : {
					if(data.getData() != null) {
						Uri uri = data.getData();
						
						String uploadPath;
						if(uri.toString().length() > 7 && uri.toString().substring(0, 7).equals("content")) {
							uploadPath = APUtility.translateUriToFilePath(this, uri);
						} else {
							uploadPath = uri.getPath();
						}
						
						// Uploads go to the current folder, passing the parent key and the current
						// key.
						if(uploadPath != null)
							putFileToCloud(mCloudParentKey, mCloudNowKey, uploadPath);
						else {
							// Do not save the capture picture with streaming
							Toast toast = Toast.makeText(ShareListActivity.this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						// Without a data URI the camera returned only a bitmap in the "data"
						// extra; it is saved to the cache folder under a timestamp name and
						// uploaded from there, and a failed save uploads nothing.
						Bitmap bmp = (Bitmap) data.getExtras().get("data");
						String fileName = APUtility.getDefaultPhotoFormat(System.currentTimeMillis()) + ".jpg";
						
						if(bmp != null) {
							if(APUtility.saveCaptureImage(APUtility.getPreferenceCacheFolder(this), fileName, bmp))
								putFileToCloud(mCloudParentKey, mCloudNowKey, APUtility.getPreferenceCacheFolder(this) + "/" + fileName);
						} else {
							Toast toast = Toast.makeText(ShareListActivity.this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG);
							toast.show();
						}
					}
					break;
				}
				case REQUEST_UPLOAD_VIDEO:
				case REQUEST_UPLOAD_AUDIO:
					if(data.getData() != null) {
						Uri uri = data.getData();
						
						String uploadPath;
						if(uri.toString().length() > 7 && uri.toString().substring(0, 7).equals("content")) {
							uploadPath = APUtility.translateUriToFilePath(this, uri);
						} else {
							uploadPath = uri.getPath();
						}

						if(uploadPath != null)
							putFileToCloud(mCloudParentKey, mCloudNowKey, uploadPath);
						else {
							Toast toast = Toast.makeText(ShareListActivity.this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else {
						Toast toast = Toast.makeText(ShareListActivity.this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				case REQUEST_UPLOAD_ANY_FILE:
					// The local file list returns its selection as a "filepath" string list; each
					// path is uploaded and checked against the mobile limit separately.
					if(data.getStringArrayListExtra("filepath") != null) {
						ArrayList<String> selectFilePath = data.getStringArrayListExtra("filepath");
						
						for(String path : selectFilePath) {
							putFileToCloud(mCloudParentKey, mCloudNowKey, path);
						}
					}
					else {
						Toast toast = Toast.makeText(ShareListActivity.this, getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				case REQUEST_LOGIN:
					// After logging in, the first-load phase restarts and the permission level is
					// checked before the root is listed.
					isFirst = -1;
					getCloudLevel();
					break;
				default :
					break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_LOGIN:
				// Leaving the login screen without logging in closes this activity.
				finish();
				break;
			default:
				break;
			}
		}
	}
    
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onPrepareDialog()");
		
		// Dismissing one of these dialogs removes it, so the next showDialog builds it again from
		// the current mListId instead of reusing one built for another row.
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
				default:
					break;
				}	
			}
		});
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onCreateDialog()");
		
		if(id == NEW_WIZARD) {			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_new);
			builder.setItems(R.array.select_new_file_items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 creates a folder; items 1 to 3 capture a photo, video or sound under
					// the same request codes as the upload dialog, so both paths share the result
					// handling.
					switch(which) {
					case 0:
						showDialog(CREATE_FOLDER_WIZARD);
						break;
					case 1:
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(intent, REQUEST_UPLOAD_PHOTO);
						break;
					case 2:
						Intent intent2 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						startActivityForResult(intent2, REQUEST_UPLOAD_VIDEO);
						break;
					case 3:
						Intent intent3 = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
						startActivityForResult(intent3, REQUEST_UPLOAD_AUDIO);
						break;
					}
				}
			});
			Dialog dialog1 = builder.create();
			
			return dialog1;
		}
		else if(id == CREATE_FOLDER_WIZARD)	{
			LayoutInflater factory = LayoutInflater.from(this);
	        final View createFolderView = factory.inflate(R.layout.create_folder, null);
	        final EditText folderName = (EditText) createFolderView.findViewById(R.id.create_folder_name);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.alert_title_create_folder)
	               .setView(createFolderView)
	               .setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
	            	 @Override
	                   public void onClick(DialogInterface dialog, int whichButton) {

	                	// The name must be non-empty and pass regularFileNameFormat; otherwise the
	                	// format error dialog opens. The folder is created under mCloudNowKey with
	                	// action 0.
	                	if(folderName.getText().length() > 0 && APUtility.regularFileNameFormat(folderName.getText().toString()))
	                		createCloudFolder(0, mCloudNowKey, folderName.getText().toString());
	                	else
	                		showDialog(FILENAME_FORMAT_FAILURE);
	                   }
	               })
	               .setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                   }
	               });
	        Dialog dialog2 =  builder.create();
	        
	        return dialog2;
		}
		else if(id == UPLOAD_LIST_WIZARD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_upload);
			builder.setItems(R.array.select_upload_file_items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		            // Items 0 to 2 pick media from the gallery or audio library; item 3 opens the
		            // local file list, which answers under REQUEST_UPLOAD_ANY_FILE.
		            switch (which) {
		                case 0:
		                	Intent intent = Intent.createChooser(new Intent(Intent.ACTION_PICK).setType("image/*"), getString(R.string.select_file_title));
		                	startActivityForResult(intent, REQUEST_UPLOAD_PHOTO);
		                	break;
		                case 1:
		                	Intent intent2 = Intent.createChooser(new Intent(Intent.ACTION_PICK).setType("video/*"), getString(R.string.select_file_title));
		                	startActivityForResult(intent2, REQUEST_UPLOAD_VIDEO);
		                	break;
		                case 2:
		                	Intent intent3 = Intent.createChooser(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), getString(R.string.select_file_title));
		                	startActivityForResult(intent3, REQUEST_UPLOAD_AUDIO);
		                	break;
		                case 3:
		                	startActivityForResult(new Intent(ShareListActivity.this, LocalListActivity.class), REQUEST_UPLOAD_ANY_FILE);
		                	break;
		            }
		        }
			});
			Dialog dialog1 = builder.create();
			
			return dialog1;
		}
		else if(id == EDIT_LIST_WIZARD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mCloudListInfos.get(mListId).getFileName());
			// For type 2 rows the items map to open, save with download type 1, rename, delete and
			// share; for other rows they map to open folder, rename and delete, so item order must
			// match the string arrays.
			if(mCloudListInfos.get(mListId).getFileType() == 2) {
				builder.setItems(R.array.select_edit_file_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
			            switch (which) {
			                case 0:

			                	if(mCloudListInfos.get(mListId).getCacheStatus() == -1)
			                		showDialog(OPEN_FILE_WIZARD);
			                	else
			                		getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 0, mCloudListInfos.get(mListId).getFileMTime());
			                	break;
			                case 1:
			                	getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 1, mCloudListInfos.get(mListId).getFileMTime());							
			                	break;
			                case 2:
			                	showDialog(RENAME_FILE_WIZARD);
			                	break;
			                case 3:
			                	showDialog(DELETE_FILE_WIZARD);
			                	break;
			                case 4:
			                	showDialog(SHARE_FILE_WIZARD);
			                	break;
			            }
			        }
				});
			}
			else {
				builder.setItems(R.array.select_edit_dir_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
			            switch (which) {
			                case 0:
			                	getCloudList(1, mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileKey());
			                	break;
			                case 1:
			                	showDialog(RENAME_FILE_WIZARD);
			                	break;
			                case 2:
			                	showDialog(DELETE_FILE_WIZARD);
			                	break;
			            }
			        }
				});
			}
			Dialog dialog1 = builder.create();
			
			return dialog1;
		}
		else if(id == RENAME_FILE_WIZARD) {
			LayoutInflater factory = LayoutInflater.from(this);
	        final View renameFileView = factory.inflate(R.layout.rename_file, null);
	        final EditText fileName = (EditText) renameFileView.findViewById(R.id.rename_file_name);
	        fileName.setText(mCloudListInfos.get(mListId).getFileName());
	        // The row is captured when the dialog is built, and removal on dismiss keeps it in
	        // step with mListId. The description goes out empty and the current mtime unchanged.
	        final ListInfo renameInfo = mCloudListInfos.get(mListId);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.alert_title_rename_file)
	               .setView(renameFileView)
	               .setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
	            	 @Override
	                   public void onClick(DialogInterface dialog, int whichButton) {

	            		 if(fileName.getText().length() > 0 && APUtility.regularFileNameFormat(fileName.getText().toString()))
	            				renameCloudFile(0, renameInfo.getParentKey(), renameInfo.getFileKey(), fileName.getText().toString(), "", renameInfo.getFileMTime());
	            		 else
		                		showDialog(FILENAME_FORMAT_FAILURE);
	                   }
	               })
	               .setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                   }
	               });
			Dialog dialog2 =  builder.create();
	        
	        return dialog2;
		}
		else if(id == DELETE_FILE_WIZARD) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(mCloudListInfos.get(mListId).getFileName());
			if(mCloudListInfos.get(mListId).getFileType() == 1) {
				alert.setMessage(R.string.alert_label_delete_folder);
			}
			else {
				alert.setMessage(R.string.alert_label_delete_file);
			}
			// The row is captured when the dialog is built, so confirming deletes that row even if
			// mListId changes meanwhile.
			final ListInfo deleteInfo = mCloudListInfos.get(mListId);
			alert.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
	        	 @Override
	               public void onClick(DialogInterface dialog, int id) {
	 	        	  deleteCloudFile(0, deleteInfo.getParentKey(), deleteInfo.getFileKey());
	               }
			});
			alert.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
	               }
	        });
			Dialog dialog3 = alert.create();
			
			return dialog3;
		}
		else if(id == SHARE_FILE_WIZARD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mCloudListInfos.get(mListId).getFileName());
			builder.setItems(R.array.select_share_file_item, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		            // Item 0 downloads the file with type 2 so it can be shared; items 1 and 2
		            // call shareCloudFile with types 0 and 1.
		            switch (which) {
		                case 0:
		                	getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 2, mCloudListInfos.get(mListId).getFileMTime());
		                	break;
		                case 1:
		                	shareCloudFile(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), 0);
		                	break;
		                case 2:
		                	shareCloudFile(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), 1);
		                	break;
		            }
		        }
			});
			Dialog dialog1 = builder.create();
			
			return dialog1;
		}
		else if(id == SYNCED_CLOUD_LIST_RUNNING) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			
			progressDialog.setMessage(getString(R.string.alert_msg_wait_for_syncing));
			// Not cancelable by the user; download progress removes it.
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		else if(id == SYNC_CLOUD_DONWLOADING_PROGRESS) {
			// Kept in a field so updateCloudList can set its text and progress; the cancel button
			// only asks the tracked operation to stop, and the finished result closes the dialog.
			mDownloadProgressDialog = new DownloadProgressDialog(this, R.style.CustomProgressDialog);
			
			mDownloadProgressDialog.setImage(mCloudListInfos.get(mListId).getFileIconRsc());
			mDownloadProgressDialog.setMessage(mCloudListInfos.get(mListId).getFileName());
			mDownloadProgressDialog.setButton(getString(R.string.alert_label_cancel_button), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mSyncCloudListState != null)
						mSyncCloudListState.requestCancel();
				}
			});
			mDownloadProgressDialog.setCancelable(false);
			
			return mDownloadProgressDialog;
		}
		else if(id == NO_PERMISSION_LEVEL) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.alert_msg_failure_title);
			alert.setMessage(R.string.alert_msg_failure_no_permission_level);
			// All three exits finish the activity, since the account has no permission level.
			alert.setPositiveButton(R.string.alert_label_activate_button, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	  Uri activateUrl = Uri.parse(Constants.ACTIVATE_WEB_SITE_URL);
	            	  startActivity(new Intent(Intent.ACTION_VIEW, activateUrl));
	            	  finish();
	               }
			});
			alert.setNegativeButton(R.string.alert_label_close_button, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
	            	   finish();
	               }
	        });
			
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			
			Dialog dialog1 =  alert.create();
	        
	        return dialog1;
		}
		else if(id == FILENAME_FORMAT_FAILURE) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.alert_msg_failure_title);
			alert.setMessage(getString(R.string.alert_msg_failure_filename_format) + " \\/:*?\"<>|");
			alert.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {

	               }
			});
			Dialog dialog1 =  alert.create();
	        
	        return dialog1;
		}
		else if(id == SORTING_WIZARD) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_title_sorting_by);
			// Opens with the current sort preference checked; a choice updates the title icon,
			// saves the preference and re-sorts the rows through refreshCloudListView before
			// closing.
			builder.setSingleChoiceItems(R.array.select_sorting_items, APUtility.getPreferenceSortType(this), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		            switch (which) {
		                case 0:
		                	mTitleButton.setBackgroundResource(R.drawable.order_time_n);
		                	break;
		                case 1:
		                	mTitleButton.setBackgroundResource(R.drawable.order_name_n);
		                	break;
		                case 2:
		                	mTitleButton.setBackgroundResource(R.drawable.order_format_n);
		                	break;
		            }		        	
		            APUtility.setPreferenceSortType(ShareListActivity.this, which);
		            refreshCloudListView();
		            dialog.dismiss();
		        }
			});
			Dialog dialog1 = builder.create();
			
			return dialog1;
		}
		else if(id == OPEN_FILE_WIZARD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_title_open_file_from);
			builder.setItems(R.array.select_download_file_items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		            switch (which) {
		                case 0:
		                	// Item 0 opens an existing local copy without comparing it with the
		                	// cloud version, downloading only when none exists; item 1 downloads
		                	// again in every case.
		                	String filePath = APUtility.getPreferenceDownloadFolder(ShareListActivity.this) + mCloudListInfos.get(mListId).getParentPath() + "/" + mCloudListInfos.get(mListId).getFileName();
		                	
		                	File file = new File(filePath);
		                	
		                	// If the file already download, open the file from source folder
			                if (file.exists()) {
			                	launchSystemViewer(filePath);
			                }
			                else {
			                	getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 0, mCloudListInfos.get(mListId).getFileMTime());
			                }
		                	break;
		                case 1:
		                	getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 0, mCloudListInfos.get(mListId).getFileMTime());
		                	break;
		            }
		        }
			});
			Dialog dialog1 = builder.create();
			
			return dialog1;
		}
		else if(id == CONTINUE_DOWNLOAD_WIZARD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_title_partial_download_interrupt);
			builder.setMessage(R.string.alert_msg_failure_continue_partial_download);
			builder.setPositiveButton(R.string.alert_label_continue_transfer_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Resumes the same row from mAlreadyDownloadLength; getFileFromCloud installs
					// a new state, replacing the one kept by the partial failure.
					getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), mAlreadyDownloadLength, 0, mCloudListInfos.get(mListId).getFileMTime());
				}
	        });
			// Delete removes the partial file; delete, cancel and back all detach and drop the
			// state the partial failure left in place.
			builder.setNeutralButton(R.string.alert_label_delete_button, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
	               	   File file = new File(APUtility.getPreferenceDownloadFolder(ShareListActivity.this) + mCloudListInfos.get(mListId).getParentPath() + "/" + mCloudListInfos.get(mListId).getFileName());

	               	   // Remove the partially downloaded file
		                if (file.exists())
		                	file.delete();
		                
		                mSyncCloudListState.setListener(null);
		                mSyncCloudListState = null;
	               }
			});
			builder.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
		               mSyncCloudListState.setListener(null);
		               mSyncCloudListState = null;
	               }
	        });
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mSyncCloudListState.setListener(null);
	                mSyncCloudListState = null;						
				}
			});
			
			Dialog dialog1 = builder.create();

			return dialog1;
		}
		else if(id == MOBILE_UPLOAD_LIMIT_WIZARD) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.alert_msg_failure_title);
			alert.setMessage(getString(R.string.alert_msg_failure_mobile_upload_limit, Constants.MOBILE_NETWORK_UPLOAD_LIMIT));
			
			// Add the buttons
			alert.setPositiveButton(R.string.alert_label_turn_on_wifi, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Opens the Wi-Fi settings; the upload is not retried from here.
	            	   startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	               }
			});
			alert.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
	               }
	        });
			Dialog dialog1 =  alert.create();
			
			return dialog1;
		}
		
		return null;
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cloud_list_activity, menu);
		// Marks this screen's tab with its selected icon.
		menu.findItem(CURRENT_TAB_ID).setIcon(R.drawable.tab_cloudlist_select);
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onPrepareOptionsMenu()");

		mCloudNowKey.equals("");
		// Only search and close are visible in this menu; refresh, new and upload stay hidden.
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
		
		// disable animation
		overridePendingTransition(0, 0);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	if(Constants.LOG_DEBUG)
			APLog.d(TAG, "onOptionsItemSelected()");				

    	boolean result = false;
    	
    	// Selecting this screen's own tab does nothing and is reported as unhandled.
    	if(item.getItemId() == CURRENT_TAB_ID)
    		return false;

		switch (item.getItemId()) {
			case android.R.id.home:
				result = true;
				break;
			case R.id.cloud_list:
				startActivity(new Intent(this, ShareListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
				
				result = true;
				break;
			case R.id.cache_list:
				startActivity(new Intent(this, CacheListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
				
				// disable animation
				overridePendingTransition(0, 0);
				result = true;
				break;
			case R.id.upload_file:
				// disable animation
				overridePendingTransition(0, 0);
				result = true;
				break;
			case R.id.cloud_list_refresh:
				// Refresh shows the loading text again before reloading the current folder.
				initialEmptyView();
				
				getCloudList(0, null, mCloudNowKey);
				result = true;
				break;
			case R.id.cloud_list_new:	
				showDialog(NEW_WIZARD);
				result = true;
				break;					
			case R.id.cloud_list_upload:
				// Upload needs mounted external storage; otherwise a toast explains it.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					showDialog(UPLOAD_LIST_WIZARD);
				else {
					Toast toast = Toast.makeText(ShareListActivity.this, getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG);
					toast.show();
				}
				
				result = true;
				break;
			case R.id.cloud_list_search:
				onSearchRequested();
				result = true;
				break;
			case R.id.cloud_settings:
				startActivity(new Intent(this, SettingActivity.class));
				
				result = true;
				break;
			case R.id.cloud_list_close:
				finish();
				result = true;
				break;
			default:
				break;
		}

		return result;
	}
    
    /**
     * Reset the loading view
     */
    private void initialEmptyView() {
    	// Restores the spinner and loading text after a failure replaced them.
    	ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
    	prgoressBar.setVisibility(View.VISIBLE);
    	TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
    	textView.setText(getString(R.string.gallery_loading));			
	}

	/**
     * Launch the system viewer
     */
    private void launchSystemViewer(String file_path) {

    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	File file = new File(file_path);
    	
    	if (!file.exists()) {
			Toast toast = Toast.makeText(this, getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG);
			toast.show();
		}
    	else {
	        String vlowerFileName = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase();
			String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
	
			intent.setDataAndType(Uri.fromFile(file), mimeType);
	
			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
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
     * Passes the keys and names of the image rows to the gallery and converts the tapped list
     * position into an index among images. Example: rows '..', a.txt, b.jpg and c.png with c.png
     * tapped at 3 give startPosition 1.
     */
    private void launchPhotoViewer(int mPosition) {
    	ArrayList<ListInfo> mPhotoCloudListInfos = new ArrayList<ListInfo>();
    	
    	ArrayList<String> photoKeyList = new ArrayList<String>();
    	ArrayList<String> photoFileList = new ArrayList<String>();
        int photoIndex = 0;
        
        Intent intent = new Intent(this, PhotoGalleryExtendActivity.class);

    	for(int i = 0; i < mCloudListInfos.size(); i++) {
    		ListInfo mListinfo = mCloudListInfos.get(i);
			 
    		if(mListinfo.getFileExtension() != null && MimeTypeUtility.getMimeType(mListinfo.getFileExtension()).contains("image")) {
    			photoKeyList.add(mListinfo.getFileKey());
    			photoFileList.add(mListinfo.getFileName());
    			
    			mPhotoCloudListInfos.add(mListinfo);
    			
    			if(mPosition == i)
    				mPosition = photoIndex;
    			
    			photoIndex++;
    		}
    	}
    	
    	intent.putStringArrayListExtra("photoKeyList", photoKeyList);
    	intent.putStringArrayListExtra("photoFileList", photoFileList);
    	intent.putExtra("startPosition", mPosition);

        startActivity(intent); 
    }
    
    /**
     * Launch the share file action to others
     */
    private void shareFileTo(String file_path) {
    	// Shares the downloaded file through a chooser with the MIME type of its extension; a
    	// missing file gives the same toast as the viewer.
    	Intent intent = new Intent(Intent.ACTION_SEND);

		File file = new File(file_path);
		
		if (!file.exists()) {
			Toast toast = Toast.makeText(this, getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG);
			toast.show();
		}
		else {		
			String vlowerFileName = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase();
			String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
	
			intent.setType(mimeType);
			
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)); 
			
			startActivity(Intent.createChooser(intent, getString(R.string.alert_label_share_file_to, file.getName())));		
		}
    }
    
    /**
     * Play the media link
     */
    private void openMediaPlayer(String link) {
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	// The link is opened with a generic video type.
    	i.setDataAndType(Uri.parse(link), "video/*");
    	startActivity(i);
    }
    
    /**
     * Launch the share link action to others
     */
    private void shareLinkTo(String link) {
    	// The link is appended to the body text and offered through a chooser.
    	Intent i = new Intent(Intent.ACTION_SEND);
    	i.setType("text/plain"); 

		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_file_subject_text)); 
		i.putExtra(Intent.EXTRA_TEXT   , getString(R.string.share_file_body_text) + link);

    	startActivity(Intent.createChooser(i, getString(R.string.alert_label_share_link_to)));
    }
    
    /**
     * Copy the share link to clipboard
     */
    private void copyLinkTo(String link) {
    	// Uses the text clipboard service and confirms with a short toast.
    	ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
		clipboard.setText(link);
		Toast.makeText(ShareListActivity.this, getString(R.string.alert_label_copy_link_to_clipboard), Toast.LENGTH_SHORT).show();
    }
}
