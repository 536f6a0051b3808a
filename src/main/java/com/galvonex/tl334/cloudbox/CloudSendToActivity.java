/*
 * Lets the user browse a cloud folder tree for one of two purposes: to choose where local files
 * from a send intent (the "file_list" extra) are uploaded, or to pick one cloud file whose local
 * path is handed back as the result of a get-content request. Each listing, permission or download
 * request gets a new SyncCloudState and runs on a worker thread. State changes come back through
 * onSyncCloudListStateChanged, which posts to mHandler so updateCloudList applies them on the main
 * thread. A bound preload service reports list updates through a binder callback that is also
 * funneled into mHandler, which then redraws from the local database. The fields isFirst and
 * mCloudOrderName carry navigation state between these paths.
 */
package com.galvonex.tl334.cloudbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;
import com.galvonex.tl334.cloudbox.view.CloudboxAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CloudSendToActivity extends UnifiedBaseSlidingMenuActivity implements
		SyncCloudListener{
	
	private static final String TAG = "CloudSendToActivity";
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. The literal id 0 used throughout is the
	 * non-cancelable "waiting for sync" dialog, so these ids must stay distinct from 0 and from
	 * each other.
	 */
	private static final int SYNC_CLOUD_DONWLOADING_PROGRESS 	= 8;
	
	private static final int NO_PERMISSION_LEVEL 				= 1;
	private static final int MOBILE_UPLOAD_LIMIT_WIZARD 		= 2;
	
	/**
	 * The only message kind mHandler handles itself; the service's result code travels in the
	 * message bundle under RESULT_KEY.
	 */
	private static final int PRELOAD_LIST_SERVICE_NOTIFY_MSG =1;
	
	private static final String RESULT_KEY = "result";

	/**
	 * Compared against the service's result code inside mHandler, next to
	 * PreloadListService.UpdateResult values; duplicate case labels would not compile, so none of
	 * those constants can also be 0.
	 */
	private static final int SYNCED_CLOUD_LIST_RUNNING		= 0;
	
	
	/**
	 * Created by onCreateDialog when the download dialog is first shown; updateCloudList writes
	 * progress into it right after showDialog, so it exists by then.
	 */
	private DownloadProgressDialog mDownloadProgressDialog;
		
	/**
	 * The only request whose results are acted on. Starting a new request detaches the old state's
	 * listener, and most finished results set this back to null, which onResume reads as "nothing
	 * pending".
	 */
	private SyncCloudState mSyncCloudListState;
	
	private ListView mListView;
	private LinearLayout mEmptyView;
	/**
	 * Backing list shared with mCloudboxAdapter; setCloudListView clears and refills this same
	 * instance so the adapter sees every change.
	 */
	private ArrayList<ListInfo> mCloudListInfos;
	private CloudboxAdapter mCloudboxAdapter;
	
	private Button mSendButton, mCancelButton;
	
	DisplayImageOptions options;
	
	private final int REQUEST_LOGIN = 0;
	/**
	 * Key of the parent of the shown folder; empty means no "up" row is added and the back key
	 * leaves the activity instead of moving up.
	 */
	private String mCloudParentKey = "";
	private String mCloudNowKey = Constants.CLOUD_ROOT_PATH;
	/**
	 * Stack of folder titles whose last entry is the activity title; it is pushed and popped only
	 * when a listing succeeds, as mTempOrderAction says.
	 */
	private ArrayList<String> mCloudOrderName;
	/**
	 * Pending stack change for the listing in flight: -1 pops, 1 pushes mTempOrderName, 0 leaves
	 * the stack as is.
	 */
	private int mTempOrderAction;
	private String mTempOrderName;
	/**
	 * MIME type from the incoming intent, used by performFilterList; null disables filtering.
	 */
	private String mType;
	/**
	 * Is -1 until the first listing succeeds, while loading and errors appear in the empty view.
	 * It becomes 1 once a listing is shown, when the wait dialog appears during requests and
	 * errors go to a toast. It is 0 after a pause with nothing pending, which keeps the refresh
	 * started in onResume silent.
	 */
	private int isFirst = -1;
	private Intent resultIntent;
	/**
	 * True for ACTION_GET_CONTENT, where tapping a file returns it and the send button stays
	 * hidden.
	 */
	private boolean mContentProvider;
	/**
	 * Row index of the file being fetched; onCreateDialog reads this row for the download dialog's
	 * icon and name.
	 */
	private int mListId;
	/**
	 * Created while the activity is being built, so it runs on the main thread and lets the binder
	 * callback below hand results to the views.
	 */
	private Handler mHandler = new Handler(){
		final static private String TAG = "Handler";
		
		@Override
		public void handleMessage(Message msg) {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG,"handleMessage()");
			
		    switch(msg.what) {
		   
			case PRELOAD_LIST_SERVICE_NOTIFY_MSG:
					Bundle data  = msg.getData();
					int result = data.getInt(RESULT_KEY);
					switch (result) {
					case PreloadListService.UpdateResult.LIST_UPDATE:
						// Re-reads the shown folder from the local database rather than the
						// network, using whatever mCloudNowKey is current when the message
						// arrives.
						ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(CloudSendToActivity.this, mCloudNowKey);
						if (cloudListExInfos != null) {
							
							// An empty result hides the title-bar spinner; setCloudListView still
							// runs and adds the "no files" row.
							if (cloudListExInfos.getListInfos().size() <= 0)
								setProgressBarIndeterminateVisibility(false);
							setCloudListView(performFilterList(cloudListExInfos.getListInfos()), true);
							
								
						}
						break;
					case SYNCED_CLOUD_LIST_RUNNING:
						setProgressBarIndeterminateVisibility(true);
						break;
					case PreloadListService.UpdateResult.NO_LOGIN:
						setProgressBarIndeterminateVisibility(false);
						Intent loginIntent = new Intent(
								CloudSendToActivity.this,
								LoginActivity.class);
						startActivityForResult(loginIntent, REQUEST_LOGIN);
						break;
					default:
						setProgressBarIndeterminateVisibility(false);
						break;
					}
		        break;
		    default:
		        super.handleMessage(msg);
		    }
		}
	};

	/**
	 * The remote service calls notifyResult on a binder thread, so it only packs the result into a
	 * message and leaves all view work to mHandler.
	 */
	private IPreloadListServiceCallback mPreloadListServiceCallback = new IPreloadListServiceCallback.Stub() {
		
		final static private String TAG = "IPreloadListServiceCallback";
		
		@Override
		public void notifyResult(int result) throws RemoteException {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG,"notifyResult()");
			
			Message m = new Message();
			m.what = PRELOAD_LIST_SERVICE_NOTIFY_MSG;
			Bundle data = new Bundle();
			data.putInt(RESULT_KEY, result);
			
			m.setData(data);
			
			mHandler.sendMessage(m);
		}
	};

	private IPreloadListService mPreloadListService;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		final static private String TAG = "ServiceConnection";
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG,"onServiceConnected()");
			
			// Until this runs mPreloadListService stays null, and SUCCESS_LIST then skips starting
			// a preload.
			mPreloadListService = IPreloadListService.Stub.asInterface(service);
			try {
				mPreloadListService.registerCallback(mPreloadListServiceCallback);
			} catch (RemoteException e) {
				if (Constants.LOG_ERROR)
					APLog.e(TAG, e.toString());
			}
		}
	
		public void onServiceDisconnected(ComponentName className) {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG,"onServiceDisconnected()");
			
			// Cleared so later code stops calling a lost service; onDestroy then skips
			// unregistering the callback.
			mPreloadListService = null;
		}
	};

	/**
	 * Posted by onSyncCloudListStateChanged. The null check matters because the state may be
	 * cleared between posting and running, for example by a finished result handled earlier.
	 */
	private final Runnable mSyncCloudListRunnable = new Runnable() {
		public void run() {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG,"mSyncCloudListRunnable.run()");

			if (mSyncCloudListState != null)
				updateCloudList();
		}
	};
	
	private String mAction;
	private ArrayList<String> mFileList;
	
	public CloudSendToActivity() {
		super(-6);
	}
	/**
	 * Packs the file's location, size, offset, type and mtime as strings in this fixed order and
	 * starts the download against a fresh state. Progress and the final local path arrive later
	 * through updateCloudList.
	 */
	private void getFileFromCloud(String parent, String key, String file_path, String file_name
			, long size, long offset, int type, long mtime) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "getFileFromCloud()");

		// Detaching the old state first means a late callback from an earlier request fails the
		// identity check in onSyncCloudListStateChanged and is dropped.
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
		new DownloadPartialCloudThread(this, mSyncCloudListState
				, 3
				, parameters).start();
	}
	@Override
	public void onSyncCloudListStateChanged(SyncCloudState state) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onSyncCloudListStateChanged()");

		if (state != null && state == mSyncCloudListState) {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "Now");
			mHandler.post(mSyncCloudListRunnable);
		} else {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "Previous");
		}
	}
	
	/**
	 * Reads the current state and result and drives the UI: dialogs while RUNNING, and navigation,
	 * errors, login or the returned file once FINISHED. Callers must make sure mSyncCloudListState
	 * is not null.
	 */
	private void updateCloudList(){
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "updateCloudList()");
		
		switch (mSyncCloudListState.getState()) {
		case RUNNING:
			{
				switch (mSyncCloudListState.getResult()) {
					// Progress arrives as a percent string in the message, and a missing or
					// non-numeric message falls back to 100. For example, "37" shows "37 %" and a
					// bar at 37. The wait dialog is removed first so only the download dialog
					// stays up.
					case SUCCESS_DOWNLOADING:
						removeDialog(0);
						showDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
						
						int percent = 100;
						try {
							percent = Integer.parseInt(mSyncCloudListState.getMessage());
						} catch (NumberFormatException e) {
						}
						mDownloadProgressDialog.setRange(percent + " %");
						mDownloadProgressDialog.setProgress(percent);
						
						break;
					default:
						// Before the first listing, the empty view's own spinner shows progress.
						// After a pause isFirst is 0, so the refresh runs without this dialog.
						if (isFirst == 1)
							showDialog(0);					
					break;
				}
			}
			break;
		case FINISHED:
			{
				switch (mSyncCloudListState.getResult()) {
					case CANCELED:
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						
						break;
					// The login result comes back through onActivityResult, which restarts from a
					// permission check on success and closes the activity on cancel.
					case FAILURE_NO_LOGIN:
						{
							Intent loginIntent = new Intent(this, LoginActivity.class);
							startActivityForResult(loginIntent, REQUEST_LOGIN);
							
							mSyncCloudListState.setListener(null);
							mSyncCloudListState = null;
							
						}
						break;
					case FAILURE:
						{
							String msg = mSyncCloudListState.getMessage();
							// A failure without a message is reported as a connection timeout.
							if (msg == null)
								msg = getString(R.string.alert_msg_failure_connect_timeout);
							// Before anything was listed the list is empty, so the error replaces
							// the spinner in the empty view; initialEmptyView restores the spinner
							// before the next load.
							if (isFirst == -1) {
								ProgressBar progressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
								progressBar.setVisibility(View.GONE);
								
								TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
								textView.setText(msg);
							}
							else
								Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							
							mSyncCloudListState.setListener(null);
							mSyncCloudListState = null;
							
						}
						break;
					case SUCCESS_LEVEL:
						{
							// Defaults to 1, so an unreadable permission value still continues to
							// the root listing. Only an exact 0 stores empty OAuth settings and
							// shows the permission dialog.
							int permission = 1;
						
							try {
								permission = Integer.parseInt(mSyncCloudListState.getMessage());
							} catch (NumberFormatException e) {
							}
							if (permission == 0) {
								APUtility.setOAuthPreferences(this, null, null, null, 0);
								
								
								showDialog(NO_PERMISSION_LEVEL);
							}
							else
							{
								getCloudList(0, null, Constants.CLOUD_ROOT_PATH);
								
								// Returns early so the removeDialog calls below are skipped;
								// getCloudList has already replaced mSyncCloudListState with the
								// new listing request.
								return;
							}
						}
						break;
					case SUCCESS_NO_VIEW:
						// The state's message is appended directly to the download folder to form
						// the returned path, with no separator added here.
						returnContentProvider(APUtility.getPreferenceDownloadFolder(this)+mSyncCloudListState.getMessage());
						finish();
						break;
				case SUCCESS_LIST:
				{
					// The title stack changes only once a listing succeeds, so a failed request
					// leaves titles intact, and a pop never removes the root title. For example,
					// [Cloud, Photos, Trips] becomes [Cloud, Photos] after moving up.
					if (mTempOrderAction == -1 && mCloudOrderName.size() > 1 && !mCloudNowKey.equals(""))
						mCloudOrderName.remove(mCloudOrderName.size() -1);
					else if (mTempOrderAction == 1 && mTempOrderName != null)
						mCloudOrderName.add(mTempOrderName);

					if (mCloudOrderName.size()>0)
						this.setTitle(mCloudOrderName.get(mCloudOrderName.size()-1));

					ArrayList<ListInfo> infos = mSyncCloudListState.getListInfo();
					
					infos = performFilterList(infos);

				
					// Keys come from the finished state, so back navigation and uploads target the
					// folder actually listed.
					mCloudParentKey = mSyncCloudListState.getParent();
					mCloudNowKey =  mSyncCloudListState.getNowKey();

					// On the very first listing, a non-empty root from the state replaces the
					// current key and the buttons become visible; the send button stays hidden for
					// get-content requests.
					if (isFirst == -1) {
						if (!mSyncCloudListState.getRoot().equals(""))
							mCloudNowKey = mSyncCloudListState.getRoot();
						if (!mContentProvider)
							mSendButton.setVisibility(View.VISIBLE);
						mCancelButton.setVisibility(View.VISIBLE);
					}	
				
					isFirst = 1;
					setCloudListView(infos, true);

					// Asks the preload service to start on the newly shown folder; its results
					// come back through mHandler.
					if(mPreloadListService != null){
						try {
							mPreloadListService.start(mCloudNowKey);
						} catch (RemoteException e) {
							if (Constants.LOG_ERROR)
								APLog.e(TAG, e.toString());
						}
					}
					mSyncCloudListState.setListener(null);
					mSyncCloudListState = null;
				}
				break;
				}
			
			// Reached by every finished result except the early return above, so neither the wait
			// dialog nor the download dialog outlives a finished request.
			removeDialog(0);
			removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
			}
			break;
		}
	}
	private ArrayList<ListInfo> performFilterList(ArrayList<ListInfo> infos) {
		ArrayList<ListInfo> infosFilter = new ArrayList<ListInfo>();;
		
		if (mType != null){
			String[] splitType = mType.split("/");
			for (int i=0; i<infos.size();i++){
			
				if (infos.get(i).getFileExtension() == null)
					infosFilter.add(infos.get(i));
				else
				if (mType.equalsIgnoreCase("*/*")
				|| (MimeTypeUtility.getMimeType(infos.get(i).getFileExtension()).contains(splitType[0])))
					infosFilter.add(infos.get(i));
			}
			infos = infosFilter;
		}
		return infos;
	}
	/**
	 * Sets RESULT_OK with a file URI for the given path; callers then call finish() so the result
	 * reaches the requester.
	 */
	private void returnContentProvider(String filePath){
		File file = new File(filePath);
		Uri resultUri = Uri.fromFile(file);
		resultIntent = new Intent();
		resultIntent.setData(resultUri);
		setResult(RESULT_OK, resultIntent);
	}
	/**
	 * Builds the rows the adapter shows. With addPrefix, an empty list gets a single "no files"
	 * row, and when a parent exists an "up" row goes first. The rest is sorted and copied into
	 * mCloudListInfos. A null list is treated as empty.
	 */
	private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix) {
		if (Constants.LOG_DEBUG
				)
			APLog.d(TAG,"setCloudListView()");
			
		if (infos == null)
			infos = new ArrayList<ListInfo>();
		
		if (addPrefix) {
			if (infos.size() <= 0) {
				// Marker row for an empty folder; onItemClick ignores non-folder rows whose size
				// and mtime are both -1.
				infos.add(new ListInfo(null
								, null
								, null
								, getString(R.string.no_any_file_or_directory)
								, -1
								, -1
								, null
								, 0
								, " "
								, 0
								, 0
								, true
								, null
								));
			}
			
			if (!mCloudParentKey.equals("")) {
				// The "up" row points at mCloudParentKey. onItemClick treats a folder row with
				// size and mtime of -1 as this row and navigates back with action -1.
				infos.add(0
						, new ListInfo(mCloudParentKey
								, null
								, null
								, getResources().getString(R.string.path_upper)
								, -1
								, -1
								, null
								, 1
								, " "
								, R.drawable.ic_format_folder
								, 0
								, true
								, null
								));
				
			}
		}
		// Sort the cloud folder list
		Collections.sort(infos.subList((!mCloudParentKey.equals(""))?1:0, infos.size()), new Comparator<ListInfo>() {

			// Orders by file type first, lower values first. Ties then follow the sort preference:
			// 0 puts the newest mtime first, 1 uses the name rules below, and any other value
			// compares extensions, treating a missing one as equal. The sort starts at index 1
			// when a parent exists, so the up row stays on top.
			@Override
			public int compare(ListInfo arg0, ListInfo arg1) {
				int result=1;
				if (arg0.getFileType() > arg1.getFileType())
					result=1;
				else if (arg0.getFileType() < arg1.getFileType())
					result=-1;
				else if(APUtility.getPreferenceSortType(CloudSendToActivity.this) == 0)
				{
					// Newer entries sort first; for example, mtimes 200 and 100 give -1, so the
					// 200 entry comes first.
					if (arg0.getFileMTime() > arg1.getFileMTime())
						result=-1;
					else if (arg0.getFileMTime() < arg1.getFileMTime())
						result=1;
					else
						result = 0;
				}
				else
				{
					if(APUtility.getPreferenceSortType(CloudSendToActivity.this) == 1)
					{
						// Names are compared character by character: a lowercase letter sorts
						// before its own uppercase, other letters compare ignoring case, and other
						// characters compare by code, ignoring case on the other side. Example: "apple" comes before "Apple", and
						// "b" comes after "A". If the first name runs past the end of the second
						// it sorts first; if it is a shorter matching prefix, it sorts after.
						result = 0;
						// The loop stops at the first character that decides the order; `continue`
						// moves on only when both characters match ignoring case and are not a
						// lowercase and uppercase pair.
						for (int i=0; i<arg0.getFileName().length();i++)
						{
							if (arg1.getFileName().length() == i)
							{
								result = -1;
								break;
							}
							if (arg0.getFileName().substring(i, i+1).matches("[a-z]"))
							{
								if (arg0.getFileName().charAt(i)-32 == arg1.getFileName().charAt(i))
									result= -1;
								else if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1)) > 0)
									result= 1;
								else if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1)) < 0)
									result=-1;
								else 
									continue;
								break;
							}
							else if(arg0.getFileName().substring(i, i+1).matches("[A-Z]"))
							{
								if (arg0.getFileName().charAt(i)+32 == arg1.getFileName().charAt(i))
									result= 1;
								else if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1)) > 0)
									result= 1;
								else if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1)) < 0)
									result=-1;
								else
									continue;
								break;
							}
							else
							{
								if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1)) > 0)
									result=1;
								else if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1)) < 0)
									result=-1;
								else
									continue;
								break;
							}
						}
						if (result == 0 && arg0.getFileName().length() < arg1.getFileName().length())
							result = 1;
					}
					else
					{
						if(arg0.getFileExtension() == null || arg1.getFileExtension() == null)
							result=0;
						else
							result = arg0.getFileExtension().compareTo(arg1.getFileExtension());
					}
				}
				return result;
			}
		});

		// Clearing and refilling, rather than assigning a new list, keeps the adapter bound to the
		// same list object.
		mCloudListInfos.clear();
		
		mCloudListInfos.addAll(infos);

		// The adapter is built on first use and again after onResume has reset it to null for a
		// first load.
		if (mCloudboxAdapter == null) {
			mCloudboxAdapter = new CloudboxAdapter(this, mCloudListInfos);
	
			mListView.setAdapter(mCloudboxAdapter);
			mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		}

		mCloudboxAdapter.notifyDataSetChanged();	
	}
	
	/**
	 * Starts a listing of folder key on a fresh state and records action and name for the title
	 * stack update in SUCCESS_LIST. A null or empty key is ignored, leaving any current request
	 * running.
	 */
	private void getCloudList(int action, String name, String key) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "getCloudList()");
		
		if (key != null && key.length() > 0) {
			
			if (mSyncCloudListState != null) {
				mSyncCloudListState.setListener(null);
			}
			mSyncCloudListState = new SyncCloudState();
			mSyncCloudListState.setListener(this);
			ArrayList<String> parameters = new ArrayList<String>();
			
			mTempOrderAction = action;
			mTempOrderName = name;
			parameters.add(key);
			new SyncCloudThread(this, mSyncCloudListState
						, 1
						, parameters).start();
			}
		

	}
	/**
	 * Requests the account's permission level; the SUCCESS_LEVEL branch of updateCloudList then
	 * either shows the permission dialog or lists the root. It is used after a successful
	 * re-login.
	 */
	private void getCloudLevel() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "getCloudLevel()");

		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		new SyncCloudThread(this, mSyncCloudListState
				, 8
				, null).start();
	}
	
	/**
	 * Returns true only when an upload was started. Off Wi-Fi, files larger than
	 * MOBILE_NETWORK_UPLOAD_LIMIT megabytes are refused with a dialog; for example, a limit of 10
	 * allows at most 10485760 bytes. The task is given the application context rather than the
	 * activity.
	 */
	private boolean putFileToCloud(String parent, String key, String file_path) {
		boolean result = false;
		if (Constants.LOG_DEBUG)
			APLog.d(TAG,"putFileToCloud()");
		
		if (!PlatformUtility.isWifiConnected(this)
		  && (new File(file_path).length() > (Constants.MOBILE_NETWORK_UPLOAD_LIMIT * 1024 * 1024))) {
			showDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
		}
		else
		{
			new UploadCloudAsyncTask(getApplicationContext(), parent, key, file_path, false)
			.execute(0);
			
			result = true;
		}
		
		return result;
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cloud_sendto_activity);
		
		// Forces the window to fill the screen in both directions, whatever size the theme gives
		// it.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
	    params.height = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setAttributes(params);
		

		mAction = getIntent().getAction();
		mType = getIntent().getType();
		mFileList = getIntent().getStringArrayListExtra("file_list");
		
		imageLoader.init(ImageLoaderConfiguration.createDefault(getBaseContext()));
		
		mCloudListInfos = new ArrayList<ListInfo>();
		
		mCloudOrderName = new ArrayList<String>();
		
		//Check for ACTION_SEND or ACTION_GET_CONTENT
		mContentProvider = mAction.equals(Intent.ACTION_GET_CONTENT);
		if (!mContentProvider) {
			// A send request without files, or any other action, ends the activity. finish() does
			// not return, so the rest of setup still runs.
			if (!(mAction.equals(Intent.ACTION_SEND) || mAction.equals(Intent.ACTION_SEND_MULTIPLE))
				|| mFileList == null || mFileList.size() <= 0) {
					finish();
			}
		}
		LayoutInflater factory = LayoutInflater.from(this);
		
		mListView = (ListView) findViewById(R.id.cloud_sendto_listview);

		// The loading layout is added over the content and set as the list's empty view, so it
		// shows whenever the adapter has no rows.
		mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
		addContentView(mEmptyView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
		mListView.setEmptyView(mEmptyView);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (Constants.LOG_DEBUG)
					APLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);

				// Ignores a click on a row index beyond the current list.
				if (mCloudListInfos == null || position >= mCloudListInfos.size())
					return;
				
				ListInfo listInfo = mCloudListInfos.get(position);
				// Folder rows navigate: the up row moves back and pops a title, while other
				// folders push their name.
				if (listInfo.getFileType() == 1) {
					if (listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1)
						getCloudList(-1, null, listInfo.getFileKey());
					else
						getCloudList(1, listInfo.getFileName(), listInfo.getFileKey());
				}
				else {
					// Non-folder rows with size and mtime of -1 are the "no files" marker, and
					// tapping them does nothing.
					if (listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1)
						return;
					mListId = position;
					//Check file exist or not
					File file = new File(APUtility.getPreferenceDownloadFolder(CloudSendToActivity.this)
							+ mCloudListInfos.get(mListId).getParentPath() + "/"
							+ mCloudListInfos.get(mListId).getFileName());
					
					// A local copy in the download folder under the same parent path is returned
					// at once. Otherwise the file is downloaded from offset 0 and returned when
					// SUCCESS_NO_VIEW arrives.
					if (file.exists()){
						returnContentProvider(APUtility.getPreferenceDownloadFolder(CloudSendToActivity.this)
								+ mCloudListInfos.get(mListId).getParentPath() + "/"
								+ mCloudListInfos.get(mListId).getFileName());
						finish();
					} else
					{
						getFileFromCloud(mCloudListInfos.get(mListId).getParentKey()
								, mCloudListInfos.get(mListId).getFileKey()
								, mCloudListInfos.get(mListId).getParentPath()
								, mCloudListInfos.get(mListId).getFileName()
								, mCloudListInfos.get(mListId).getFileSize()
								, 0
								, 1
								, mCloudListInfos.get(mListId).getFileMTime());
					}
				}
			}
			
		});
		mSendButton = (Button) findViewById(R.id.cloud_sendto_send_button);
		// Both buttons stay hidden until the first listing succeeds.
		mSendButton.setVisibility(View.GONE);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uploads each listed file into the folder now shown; files that are missing or
				// inside the app's own data directory are skipped with a toast. finish() does not
				// stop the loop, so later files are still attempted after the first upload starts.
				for (String filePath : mFileList)
				{

					File file = new File(filePath);
					
					if (!file.exists() || isInAppDataDir(file)) {
						Toast.makeText(CloudSendToActivity.this, getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
					} else {
						if (putFileToCloud(mCloudParentKey, mCloudNowKey, filePath))
							finish();
					}
				}
			}
		});
		
		mCancelButton = (Button) findViewById(R.id.cloud_sendto_cancel_button);
		mCancelButton.setVisibility(View.GONE);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Binds using the interface's class name as the intent action; the connection is released
		// in onDestroy.
		bindService(new Intent(IPreloadListService.class.getName()),
				mConnection,
				Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onNewIntent()");
		
		super.onNewIntent(intent);
	}
	@Override
	protected void onResume() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onResume()");
		
		super.onResume();
		
		// On a first load the title stack, empty view and adapter are reset, so the next listing
		// creates a fresh adapter.
		if (isFirst == -1) {
			mCloudOrderName.clear();
			mCloudOrderName.add(getResources().getText(R.string.main_label_cloud_list).toString());
			this.setTitle(mCloudOrderName.get(0));
			initialEmptyView();
			mCloudboxAdapter = null;
			mListView.setAdapter(mCloudboxAdapter);
			
			mListView.setEmptyView(mEmptyView);
		}
		
		// A request still in flight gets its listener back, since onPause removed it, and
		// updateCloudList catches up on any change missed meanwhile. Otherwise the current folder
		// is listed again.
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(this);
			updateCloudList();
		}
		else {
			initialEmptyView();
			getCloudList(0, null, mCloudNowKey);
		}
	}
	
	@Override
	protected void onPause() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onPause()");
		
		// A loaded, idle screen is marked 0, so the reload in onResume runs without the wait
		// dialog.
		if (isFirst != -1 && mSyncCloudListState == null)
			isFirst = 0;
		
		// Detaching the listener and removing queued runnables stops UI updates while paused; the
		// request itself is not cancelled.
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mHandler.removeCallbacks(mSyncCloudListRunnable);
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onDestroy()");
		
		super.onDestroy();
		
		// The callback is unregistered only while the service is connected; unbindService runs
		// either way.
		if (mPreloadListService != null) {
			try {
				mPreloadListService.unregisterCallback(mPreloadListServiceCallback);
			} catch(RemoteException e) {
				if (Constants.LOG_ERROR)
					APLog.e(TAG, e.toString());
			}
		}
		
		unbindService(mConnection);
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onConfigurationChanged()");
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onKeyDown()");
		
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back moves up one folder while a parent exists, popping a title once the listing
			// succeeds; at the top level the default handling applies.
			if (!mCloudParentKey.equals("")) {
				getCloudList(-1, null, mCloudParentKey);
				result = true;
			}
			else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onSaveInstanceState()");
		
		// Removing the managed dialogs keeps the framework from saving and recreating them. The
		// download dialog in particular is built from mListId and mCloudListInfos, and
		// updateCloudList shows dialogs again when a request reports.
		removeDialog(0);
		removeDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
		removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onActivityResult()");
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// After a successful login, isFirst returns to -1 so the new listing shows loading and
		// errors in the empty view, and the permission level is checked before the root is listed.
		// A cancelled login ends the activity; other result codes do nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_LOGIN:
				// Re-Login success
				isFirst = -1;
				getCloudLevel();
				break;
			}
		}
		else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_LOGIN:
				// Re-Login failure
				finish();
				break;
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onPrepareDialog()");
		
		// Dismissing removes the dialog, so the next showDialog with that id calls onCreateDialog
		// again instead of reusing it. The download dialog is not handled here; updateCloudList
		// removes it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				switch (id) {
				case 0:
					removeDialog(0);
					break;
				case NO_PERMISSION_LEVEL:
					removeDialog(NO_PERMISSION_LEVEL);
					break;
				case MOBILE_UPLOAD_LIMIT_WIZARD:
					removeDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
					break;
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onCreateDialog()");
		
		Dialog dialog = null;
		
		switch (id) {
		case 0:
			// Non-cancelable, so it goes away only through removeDialog, when a request finishes
			// or a download starts.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.alert_msg_wait_for_syncing));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		case SYNC_CLOUD_DONWLOADING_PROGRESS:
			// Shows the row at mListId, which onItemClick sets before starting the download. Its
			// cancel button asks the running state to stop rather than closing the dialog itself.
			mDownloadProgressDialog = new DownloadProgressDialog(this, R.style.CustomProgressDialog);
			mDownloadProgressDialog.setImage(mCloudListInfos.get(mListId).getFileIconRsc());
			mDownloadProgressDialog.setMessage(mCloudListInfos.get(mListId).getFileName());
			mDownloadProgressDialog.setButton(getString(R.string.alert_label_cancel_button),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mSyncCloudListState != null) {
								mSyncCloudListState.requestCancel();
							}
						}
					});
			mDownloadProgressDialog.setCancelable(false);
			dialog = mDownloadProgressDialog;
			break;
		case NO_PERMISSION_LEVEL:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_msg_failure_title);
				builder.setMessage(R.string.alert_msg_failure_no_permission_level);
				// Both buttons and cancelling end the activity; the positive button first opens
				// the activation URL with whatever app handles it.
				builder.setPositiveButton(R.string.alert_label_activate_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Uri activateUrl = Uri.parse(Constants.ACTIVATE_WEB_SITE_URL);
							startActivity(new Intent(Intent.ACTION_VIEW, activateUrl));
								
							finish();
						}
					});
				builder.setNegativeButton(R.string.alert_label_close_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
					
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
							dialog = builder.create();
				}
				break;
		// Offers Wi-Fi settings or does nothing; in either case the upload is not retried from
		// here.
		case MOBILE_UPLOAD_LIMIT_WIZARD:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(CloudSendToActivity.this);
						builder.setTitle(R.string.alert_msg_failure_title);
						builder.setMessage(getString(R.string.alert_msg_failure_mobile_upload_limit, Constants.MOBILE_NETWORK_UPLOAD_LIMIT));
						builder.setPositiveButton(R.string.alert_label_turn_on_wifi,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));					}
								});
						builder.setNegativeButton(R.string.alert_label_cancel_button,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
					
					dialog = builder.create();
				}
				break;
		}
	// An unknown id yields null.
	return dialog;
	}
	
	/**
	 * Compares canonical paths, so links and ".." segments are resolved before the check. For
	 * example, with a data directory "/data/data/app", "/data/data/app/files/x" matches, while
	 * "/data/data/app2/x" does not because of the separator. If a path cannot be resolved, the
	 * file is treated as inside and refused.
	 */
	private boolean isInAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	/**
	 * Restores the spinner and loading text that the FAILURE branch of updateCloudList may have
	 * replaced.
	 */
	private void initialEmptyView() {

		ProgressBar progressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
		progressBar.setVisibility(View.VISIBLE);

		TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
		textView.setText(getString(R.string.gallery_loading));
	}
}
