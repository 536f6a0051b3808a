/*
 * Lets the user browse local folders, starting from the root stored in preferences, and tick files
 * to hand back to the caller as a "filepath" string-list extra with RESULT_OK. Listing and
 * deleting run on a GetLocalThread, which reports through a GetLocalState. The listener callback
 * posts mGetLocalListRunnable to the UI handler, and that runnable reads the state in
 * updateLocalList. A request's navigation intent is kept in mTempOrderAction and mTempOrderName
 * and applied to the mLocalOrderName breadcrumb stack only when the request succeeds. The listener
 * is detached in onPause and reattached in onResume, which then replays the current state.
 */
package com.galvonex.tl334.cloudbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.tl334.cloudbox.action.GetLocalListener;
import com.galvonex.tl334.cloudbox.action.GetLocalState;
import com.galvonex.tl334.cloudbox.action.GetLocalThread;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.view.LocalAdapter;

import java.util.ArrayList;

/**
 * Implements GetLocalListener so the worker thread can report progress and results of each listing
 * or delete request.
 */
public class LocalListActivity extends BaseCommonActivity implements GetLocalListener {
	private static final String TAG = "LocalListActivity";
	
	/**
	 * IDs passed to showDialog and handled in onCreateDialog, onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private static final int SELECT_FILE_WIZARD	= 0;
	private static final int BACK_EXIT_WIZARD	= 1;
	private static final int EDIT_LIST_WIZARD	= 2;
	private static final int DELETE_FILE_WIZARD	= 3;
	private static final int GOT_LOCAL_LIST_RUNNING = 4;
	
	/**
	 * The in-flight request, non-null only until it finishes; it is nulled on completion so a
	 * later onResume does not replay an old result.
	 */
	private GetLocalState mGetLocalListState;
	/**
	 * Stays true until the first successful listing; it makes failures show in the empty view
	 * instead of a toast, and suppresses the progress dialog while the empty view's own spinner is
	 * visible.
	 */
	private boolean isFirst = true;
	
	private String mLocalNowPath = Constants.LOCAL_ROOT_PATH;
	/**
	 * Stack of folder labels whose last entry is the title; entry 0 is the activity label pushed
	 * in onResume.
	 */
	private ArrayList<String> mLocalOrderName = new ArrayList<String>();
	
	private TextView mSelectText;
	private LinearLayout mEmptyView;
	private ListView mListView;
	private LocalAdapter mLocalAdapter;
	private ArrayList<ListInfo> mLocalListInfos = new ArrayList<ListInfo>();
	/**
	 * Full paths (parent + "/" + name) of selected files; the adapter receives this same list so
	 * it can mark selected rows.
	 */
	private ArrayList<String> mSelectFilePath = new ArrayList<String>();
	private Button mOkButton;
	private Button mCancelButton;	
	
	// -1: going back to the parent folder, 1: stepping into a folder
	private int mTempOrderAction;
	/**
	 * Folder name pushed onto mLocalOrderName when an action-1 request succeeds.
	 */
	private String mTempOrderName;
	/**
	 * Row position of the long-pressed item, read later by the edit and delete dialogs.
	 */
	private int mListId;
	
	/**
	 * The null check matters because the request can be cleared between the post and the run, e.g.
	 * when onResume has already handled it.
	 */
	private final Runnable mGetLocalListRunnable = new Runnable() {
		
		public void run() {
			if (Constants.LOG_DEBUG) APLog.d(TAG, "mGetLocalListRunnable.run()");
			if (mGetLocalListState != null) {
				updateLocalList();
			}
		}
	};
	
	/**
	 * Created on the thread that constructs the activity, so runnables posted from the worker's
	 * callback run on the UI thread.
	 */
	private final Handler mHandler = new Handler();	
	
	
	public LocalListActivity() {
		super(R.string.main_label_local_list);
	}
	
	/**
	 * May be called from the worker thread; identity comparison drops reports from requests that a
	 * newer getLocalList or deleteLocalFile has replaced.
	 */
	public void onGetLocalListStateChanged(GetLocalState state) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onGetLocalListStateChanged()");
		if((state != null) && (state == mGetLocalListState)) {
			if (Constants.LOG_DEBUG) APLog.d(TAG, "Now");
			mHandler.post(mGetLocalListRunnable);
		} else {
			if (Constants.LOG_DEBUG) APLog.d(TAG, "Previous");
		}
	}
	
	private void updateLocalList() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "updateLocalList()");
		
		switch(mGetLocalListState.getState()) {
		case RUNNING:
			// On the first load the empty view's progress bar already shows activity, so the
			// dialog is only used for later requests.
			if (!isFirst) {
				showDialog(GOT_LOCAL_LIST_RUNNING);
			}
			break;
		case FINISHED:
			switch(mGetLocalListState.getResult()) {
			case FAILURE:				
				String msg = mGetLocalListState.getMessage();
				
				if (msg == null) {
					msg = getString(R.string.alert_msg_failure_unknown_type);
				}
				
				// Before any listing exists, the empty view is what the user sees, so the spinner
				// is hidden and the message replaces the loading text.
				if (isFirst) {
					ProgressBar progress = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
					progress.setVisibility(View.GONE);
					TextView tv = (TextView) mEmptyView.findViewById(R.id.loading_textview);
					tv.setText(msg);
				} else {
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}

				// Detaching and clearing means a failed request leaves path, title and breadcrumb
				// unchanged.
				mGetLocalListState.setListener(null);
				mGetLocalListState = null;
				break;
			case SUCCESS:
				// Breadcrumb changes are applied only on success. Example: ["Local", "Music"] with
				// action -1 becomes ["Local"]; the size > 1 guard never pops the root label.
				// Action 0 changes nothing.
				if (mTempOrderAction == -1 &&
						mLocalOrderName.size() > 1) {
					
					mLocalOrderName.remove(mLocalOrderName.size()-1);
				} else if (mTempOrderAction == 1 &&
						mTempOrderName != null) {
					
					mLocalOrderName.add(mTempOrderName);
				}
				
				if (mLocalOrderName.size() > 0) {
					setTitle(mLocalOrderName.get(mLocalOrderName.size()-1));
				}

				ArrayList<ListInfo> infos = mGetLocalListState.getResultData();
				// The worker's reported parent becomes the current folder used by the back key and
				// the parent row.
				mLocalNowPath = mGetLocalListState.getParent();
				isFirst = false;
				setLocalListView(infos);
								
				mGetLocalListState.setListener(null);
				mGetLocalListState = null;
				break;
			}
			// Runs after both outcomes, closing the progress dialog shown for non-first requests.
			removeDialog(GOT_LOCAL_LIST_RUNNING);
			break;
		}
	}
	
	/**
	 * Copies infos into the adapter's list, adding synthetic rows first; infos is modified in
	 * place.
	 */
	private void setLocalListView(ArrayList<ListInfo> infos) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "setLocalListView()");
		
		if(infos == null) {
			infos = new ArrayList<ListInfo>();
		}
		
		// Placeholder row with size and mtime -1 and type 0: the click handler ignores it (type
		// not 1), and so does long-click (both -1).
		if (infos.size() <= 0) {
			infos.add(new ListInfo(null, null, null, getString(R.string.no_any_file_or_directory),
					-1, -1, null, 0, " ", 0, 0, false, null));
		}
		
		// Outside the root, a parent row is put first. Example: mLocalNowPath "/a/b" gives
		// tempPath "/a".
		if (!mLocalNowPath.equals(Constants.LOCAL_ROOT_PATH)) {
			String tempPath = mLocalNowPath.substring(0, mLocalNowPath.lastIndexOf("/"));
			if (tempPath == null) {
				tempPath = Constants.LOCAL_ROOT_PATH;
			}
			// Size -1, mtime -1 and type 1 with tempPath as parent path is the combination the
			// click handler treats as "go up", listing tempPath with action -1.
			infos.add(0, new ListInfo(null, null, tempPath, "\ufffdE\ufffdE"
					, -1, -1, null, 1, " ", R.drawable.ic_format_folder, 0,
					false, null));
		}
		
		// Cleared and refilled rather than reassigned, because the adapter keeps a reference to
		// this list object.
		mLocalListInfos.clear();
		mLocalListInfos.addAll(infos);
		
		// The adapter is made on the first listing only; later listings just notify it.
		if (mLocalAdapter == null) {
			mLocalAdapter = new LocalAdapter(this, mLocalListInfos, mSelectFilePath);
			mListView.setAdapter(mLocalAdapter);
			mListView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
		}
		
		mLocalAdapter.notifyDataSetChanged();		
	}
	
	/**
	 * Starts a listing of parent (worker mode 0, list [parent]). action is -1 for going up, 1 for
	 * entering folder name, and 0 for a load that leaves the breadcrumb alone.
	 */
	private void getLocalList(int action, String name, String parent) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "getLocalList()");
		
		// Detaching the old state first means a late report from it is ignored, even if the
		// identity check were bypassed.
		if (mGetLocalListState != null) {
			mGetLocalListState.setListener(null);
		}
		
		mGetLocalListState = new GetLocalState();
		mGetLocalListState.setListener(this);
		
		ArrayList<String> list = new ArrayList<String>();
		
		mTempOrderAction = action;
		mTempOrderName = name;
		
		list.add(parent);
		
		
		(new GetLocalThread(
				 this,
				 mGetLocalListState, 0, list)).start();
	}
	
	/**
	 * Starts a delete (worker mode 1, list [parent, name]); on success the reported listing and
	 * parent refresh the view like a normal listing.
	 */
	private void deleteLocalFile(int action, String parent, String name) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "deleteLocalFile()");
		
		if (mGetLocalListState != null) {
			mGetLocalListState.setListener(null);
		}
		
		mGetLocalListState = new GetLocalState();
		mGetLocalListState.setListener(this);
		
		ArrayList<String> list = new ArrayList<String>();
		
		mTempOrderAction = action;
		
		list.add(parent);
		list.add(name);
		
		( new GetLocalThread(
				 this,
				 mGetLocalListState, 1, list)).start();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.local_list_activity);

		// Stretches the activity window to fill the screen.
		android.view.ViewGroup.LayoutParams attributes = getWindow().getAttributes();
		attributes.width = WindowManager.LayoutParams.FILL_PARENT;
        attributes.height = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes((WindowManager.LayoutParams) attributes);
		
		LayoutInflater factory = LayoutInflater.from(this);
		
		mSelectText = (TextView) findViewById(R.id.local_selectfile_textview);
		
		mListView = (ListView) findViewById(R.id.local_listview);
		
		// The loading layout serves as the list's empty view; because setLocalListView always adds
		// at least one row, it disappears once any listing arrives.
		mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
		addContentView(mEmptyView, new ViewGroup.LayoutParams
				(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mListView.setEmptyView(mEmptyView);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);
				
				if(mLocalListInfos != null && position < mLocalListInfos.size()) {
					ListInfo item = mLocalListInfos.get(position);
					// Synthetic rows carry size and mtime -1; of those, only the parent row (type
					// 1) does anything.
					if (item.getFileSize() == -1 && item.getFileMTime() == -1) {
						if (item.getFileType() == 1) {
							String path = item.getParentPath();
							if (path != null) {
								getLocalList(-1, null, path);
							}
						}	
					} else if(item.getFileType() == 1) {
						String pathTemp = item.getParentPath() + "/" + item.getFileName();
						getLocalList(1, item.getFileName(), pathTemp);
					} else if(item.getFileType() == 2) {
						boolean exist = false;
						String path = item.getParentPath() + "/" + item.getFileName();
						
						for (int i=0; i<mSelectFilePath.size(); i++) {
							if (mSelectFilePath.get(i).equals(path)) {
								mSelectFilePath.remove(i);
								exist = true;
								break;
							}
						}
						if (!exist) {
							mSelectFilePath.add(path);
						}
						
						mSelectText.setText(getString(R.string.local_already_select_files,
								mSelectFilePath.size()));
						
						// OK is enabled only while at least one file is selected.
						if (mSelectFilePath.size() > 0) {
							mOkButton.setEnabled(true);
						} else {
							mOkButton.setEnabled(false);
						}
						
						mLocalAdapter.notifyDataSetChanged();	
					}
				}
			}
		});	
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				if (Constants.LOG_DEBUG) APLog.d(TAG, "onItemLongClick(), position=" + position + ", id=" + id);
				boolean result = false;
				
				if(mLocalListInfos != null && position < mLocalListInfos.size()) {
					ListInfo item = mLocalListInfos.get(position);
					// Only real entries open the edit menu; returning false for synthetic rows
					// lets the click go through as a normal tap.
					if (item.getFileSize() != -1 || item.getFileMTime() != -1) {
						mListId = position;
						showDialog(EDIT_LIST_WIZARD);
						result = true;
					}					
				}
				return result;
			}
		});
		
		mOkButton = (Button) findViewById(R.id.local_ok_button);
		mOkButton.setEnabled(false);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelectFilePath.size() > 0) {
					showDialog(SELECT_FILE_WIZARD);
				}				
			}
		});
		mCancelButton = (Button) findViewById(R.id.local_cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onNewIntent()");
		super.onNewIntent(intent);
	}
	
	@Override
	public void onStart() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onStart()");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onResume()");
		super.onResume();
		
		// The listener was detached while paused, so changes may have been missed; reattaching and
		// calling updateLocalList applies the current state.
		if (mGetLocalListState != null) {
			mGetLocalListState.setListener(this);
			updateLocalList();
		}
		
		// Runs only before the first success and with no request pending, so the initial load
		// starts once and is not restarted on every resume.
		if (isFirst && mGetLocalListState == null) {
			mSelectText.setText(getString(R.string.local_already_select_files, 0));
			mLocalOrderName.clear();
			mLocalOrderName.add(getResources().getText(R.string.main_label_local_list).toString());
			setTitle(mLocalOrderName.get(0));
			getLocalList(0, null, APUtility.getPreferenceLocalRoot(this));
		}
	}
	
	@Override
	protected void onPause() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onPause()");
		// Detaching and removing the pending runnable keeps the worker from updating views while
		// the activity is paused.
		if (mGetLocalListState != null) {
			mGetLocalListState.setListener(null);
		}
		mHandler.removeCallbacks(mGetLocalListRunnable);
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onStop()");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onKeyDown()");
		boolean result = true;

		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:	
			// Back first climbs one folder; at the root it asks for confirmation if files are
			// selected; otherwise it falls through to default handling, which closes the activity.
			if (!mLocalNowPath.equals(Constants.LOCAL_ROOT_PATH)) {
				String tempPath = mLocalNowPath.substring(0, mLocalNowPath.lastIndexOf("/"));
				if (tempPath != null) {
					getLocalList(-1, null, tempPath);
				}
			} else if (mSelectFilePath.size() > 0) {
				showDialog(BACK_EXIT_WIZARD);
			} else {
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
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onSaveInstanceState()");
		
		// Dropping every managed dialog before saving keeps the system from restoring them from
		// the saved state.
		removeDialog(SELECT_FILE_WIZARD);
		removeDialog(BACK_EXIT_WIZARD);
		removeDialog(EDIT_LIST_WIZARD);
		removeDialog(DELETE_FILE_WIZARD);
		removeDialog(GOT_LOCAL_LIST_RUNNING);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onPrepareDialog()");
		
		// Removing on dismiss forces the next showDialog to rebuild the dialog, because
		// onCreateDialog bakes in the selection count and the file name.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				switch(id){
				case SELECT_FILE_WIZARD:
					removeDialog(SELECT_FILE_WIZARD);
					break;
				case BACK_EXIT_WIZARD:
					removeDialog(BACK_EXIT_WIZARD);
					break;
				case EDIT_LIST_WIZARD:
					removeDialog(EDIT_LIST_WIZARD);
					break;
				case DELETE_FILE_WIZARD:
					removeDialog(DELETE_FILE_WIZARD);	
					break;
				case GOT_LOCAL_LIST_RUNNING:
					removeDialog(GOT_LOCAL_LIST_RUNNING);
					break;
				}
			}
		});
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreateDialog()");
    	final Dialog dialog;
    	switch (id) {
    	case SELECT_FILE_WIZARD:
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.alert_label_upload_button);
    		
    		// The count is read when the dialog is built; the dismiss listener ensures it is
    		// rebuilt each time.
    		builder.setMessage(getString(R.string.alert_label_upload_file, mSelectFilePath.size()));
    		builder.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent();
					// The caller receives every selected full path under the "filepath" key.
					intent.putStringArrayListExtra("filepath", mSelectFilePath);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
    		
    		builder.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				
    			}
    		});
    		dialog = builder.create();
    		break;
    	case BACK_EXIT_WIZARD:
    		builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.local_already_select_files, mSelectFilePath.size()));
    		builder.setMessage(R.string.alert_title_confirm_exit_upload);
    		builder.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
    		
    		builder.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				
    			}
    		});
    		dialog = builder.create();
    		break;
    	case EDIT_LIST_WIZARD:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(mLocalListInfos.get(mListId).getFileName());
			
			// Only item 0 (delete) has an action; other items just close the menu.
			builder.setItems(R.array.select_edit_file_items_2, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        switch(which) {
			        case 0:
			        	showDialog(DELETE_FILE_WIZARD);
			        	break;
			        }
			    }
			});
			dialog = builder.create();
    		break;
    	case DELETE_FILE_WIZARD:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(mLocalListInfos.get(mListId).getFileName());
			// The prompt text depends on whether the target row is a folder (type 1).
			if (mLocalListInfos.get(mListId).getFileType() == 1) {
				builder.setMessage(R.string.alert_label_delete_folder);
			} else {
				builder.setMessage(R.string.alert_label_delete_file);
			}
			
			builder.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String delPath = mLocalListInfos.get(mListId).getParentPath() + "/"
							+ mLocalListInfos.get(mListId).getFileName();
					// Drops the deleted path and anything under it from the selection; iterating
					// backwards keeps indices valid after removal. Example: delPath "/a/b" removes
					// "/a/b" and "/a/b/c.txt" but not "/a/bc".
					for (int i = mSelectFilePath.size() - 1; i >= 0; i--) {
						String p = mSelectFilePath.get(i);
						if (p.equals(delPath) || p.startsWith(delPath + "/")) {
							mSelectFilePath.remove(i);
						}
					}
					mSelectText.setText(getString(R.string.local_already_select_files,
							mSelectFilePath.size()));
					mOkButton.setEnabled(mSelectFilePath.size() > 0);
					// Action 0 leaves the breadcrumb unchanged, since deletion stays in the same
					// folder.
					deleteLocalFile(0, mLocalListInfos.get(mListId).getParentPath(),
							mLocalListInfos.get(mListId).getFileName());
				}
			});
    		
    		builder.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				
    			}
    		});
    		dialog = builder.create();
			break;
    	case GOT_LOCAL_LIST_RUNNING:
    		// Non-cancelable, so it stays until updateLocalList removes it when the request
    		// finishes.
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.alert_msg_wait_for_syncing));
    		progressDialog.setCancelable(false);
    		dialog = progressDialog;
    		break;
    	default:
    		// Unknown IDs produce no dialog.
    		dialog = null;
    		break;
    	}
    	return dialog;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreateOptionsMenu()");
		
		getMenuInflater().inflate(R.menu.local_list_activity, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onPrepareOptionsMenu()");		
		return super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected (MenuItem mi){
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onOptionsItemSelected()");
		boolean result = true;
		switch(mi.getItemId()) {
		case R.id.local_all_select:
            // Select all adds only file rows (type 2) of the current folder and skips paths
            // already selected; placeholder and parent rows are never type 2.
            for (ListInfo info : mLocalListInfos) {
                if (info.getFileType() == 2) {
                    boolean isDuplicate = false;
                    String path = info.getParentPath() + "/" + info.getFileName();
                    for (String pathTmp : mSelectFilePath) {
                        if (pathTmp.equals(path)) {
                            isDuplicate = true;
                            break;
                        }
                    }
                    if (!isDuplicate) {
                        mSelectFilePath.add(path);
                    }
                }
            }
            // Only enables OK; select-all never shrinks the selection.
            if (mSelectFilePath.size() > 0) {
                mOkButton.setEnabled(true);
            }
            mSelectText.setText(getString(R.string.local_already_select_files, mSelectFilePath.size()));
            if (mLocalAdapter != null) {
                mLocalAdapter.notifyDataSetChanged();
            }
            break;
		case R.id.local_all_unselect:
            // Clears the selection made in every folder, not just the visible one.
            mSelectFilePath.clear();
            mOkButton.setEnabled(false);
            mSelectText.setText(getString(R.string.local_already_select_files, mSelectFilePath.size()));
            if (mLocalAdapter != null) {
                mLocalAdapter.notifyDataSetChanged();
            }
            break;
		default:
			// Returning false lets other handlers process unknown menu items.
			result = false;
			break;
		}
		return result;
	}
	
}
