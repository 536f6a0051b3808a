/*
 * Lets the user browse local directories, mark files, and hand the marked paths back to the
 * calling activity as its result. Listing and deletion run on a GetLocalThread that reports
 * through a GetLocalState; the listener callback posts to a main-thread Handler, and
 * updateLocalList applies the outcome to the title stack, current path and list. Marked paths live
 * in mSelectFilePath across directory changes, and LocalAdapter reads the same list to draw
 * selection. The listener is detached in onPause and reattached in onResume, where any result not
 * yet consumed is applied.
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
import android.view.Window;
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

public class LocalMediaActivity extends BaseCommonActivity implements GetLocalListener {
	private static final String TAG = "LocalListActivity";
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and released through removeDialog.
	 */
	private static final int SELECT_FILE_WIZARD = 0;
	private static final int BACK_EXIT_WIZARD = 1;
	private static final int EDIT_LIST_WIZARD = 2;
	private static final int DELETE_FILE_WIZARD = 3;
	private static final int GOT_LOCAL_LIST_RUNNING = 4;
	
	private ListView mListView;
	private TextView mSelectText;
	private Button mOkButton;
	private Button mCancelButton;	
	
	/**
	 * Request now in flight or finished but not yet consumed; null once updateLocalList handles
	 * SUCCESS or FAILURE, which is what onResume tests to decide whether to start the first
	 * listing.
	 */
	private GetLocalState mGetLocalListState;
	/**
	 * Runs on the main thread; the null check skips a post that lands after the state was already
	 * consumed.
	 */
	private final Runnable  mGetLocalListRunnable = new Runnable() {
		public void run() {
			if(Constants.LOG_DEBUG) {
				APLog.d(TAG, "mGetLocalListRunnable.run()");
			}
			if(mGetLocalListState != null) {
				updateLocalList();
			}
		}
	};
	private final Handler  mHandler = new Handler();

	private LocalAdapter mLocalAdapter;
	
	private LinearLayout mEmptyView;
	/**
	 * True until the first successful listing: while true, RUNNING shows no progress dialog
	 * because the empty view already shows loading, and FAILURE writes its message into that view
	 * instead of a toast.
	 */
	private boolean isFirst = true;
	
	/**
	 * Directory of the last successful listing, taken from the state's parent; compared with
	 * LOCAL_ROOT_PATH to decide whether an up row is added and whether Back goes up or leaves.
	 */
	private String mLocalNowPath = Constants.LOCAL_ROOT_PATH;	
	/**
	 * Title stack: the bottom entry is the activity label added in onResume, each deeper directory
	 * pushes its name, and the top is shown as the window title.
	 */
	private ArrayList<String> mLocalOrderName = new ArrayList<String>();
	private ArrayList<ListInfo> mLocalListInfos = new ArrayList<ListInfo>();

	/**
	 * Full paths built as parent + "/" + name; also passed to LocalAdapter, so it must be changed
	 * in place, never reassigned.
	 */
	private ArrayList<String> mSelectFilePath = new ArrayList<String>();	
	
	/**
	 * Row position of the last long press, read later by the edit and delete dialogs.
	 */
	private int mListId;

	/**
	 * Title-stack change to apply only if the pending request succeeds: -1 pops, 1 pushes
	 * mTempOrderName, any other value leaves the stack alone.
	 */
	private int mTempOrderAction;
	private String mTempOrderName;
	
	public LocalMediaActivity() {
		super(R.string.main_label_local_list);
	}
	
	@Override
	public void onGetLocalListStateChanged(GetLocalState state) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onGetLocalListStateChanged()");
		}
		// The identity check drops callbacks from a state that a newer request has replaced;
		// posting moves the update onto the Handler's thread whatever thread the callback came
		// from.
		if(state != null && state == mGetLocalListState) {
			if(Constants.LOG_DEBUG) {
				APLog.d(TAG, "Now");
			}
			mHandler.post(mGetLocalListRunnable);
		} else {
			if(Constants.LOG_DEBUG) {
				APLog.d(TAG, "Previous");
			}
		}
	}
	
	private void updateLocalList() {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "updateLocalList()");
		}

		switch (mGetLocalListState.getState()) {
		case RUNNING:
			if(!isFirst) {
				showDialog(GOT_LOCAL_LIST_RUNNING);
			}
			break;
		case FINISHED:
			switch (mGetLocalListState.getResult()) {
			case SUCCESS:
			{
				// Example: stack [label, Music, Rock], Up from Rock sends action -1, so Rock is
				// popped and the title becomes Music; the size guard never pops the bottom label.
				if(mTempOrderAction == -1) {
					if(mLocalOrderName.size() > 1) {
						mLocalOrderName.remove(mLocalOrderName.size() - 1);
					}
				} else if(mTempOrderAction == 1) {
					if(mTempOrderName != null) {
						mLocalOrderName.add(mTempOrderName);
					}
				}
				if(mLocalOrderName.size() > 0) {
					setTitle(mLocalOrderName.get(mLocalOrderName.size()-1));
				}
				
				// The listing replaces the list before the state is detached and nulled, marking
				// the result as consumed so onResume will not apply it again.
				ArrayList<ListInfo> infos = mGetLocalListState.getResultData();
				mLocalNowPath = mGetLocalListState.getParent();
				isFirst = false;
				setLocalListView(infos);
				mGetLocalListState.setListener(null);
				mGetLocalListState = null;
			}
				break;						
			case FAILURE:
			{
				String msg = mGetLocalListState.getMessage();
				if(msg == null) {
					msg = getString(R.string.alert_msg_failure_unknown_type);
				}
				
				// On the first load no list exists yet, so the spinner in the empty view is hidden
				// and the message is put in its place.
				if(isFirst) {
					((ProgressBar)(mEmptyView.findViewById(R.id.loading_progress))).setVisibility(View.GONE);
					TextView textView = (TextView)(mEmptyView.findViewById(R.id.loading_textview));
					textView.setText(msg);
				} else {
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
				mGetLocalListState.setListener(null);
				mGetLocalListState = null;
			}
				break;
			default:
				break;
			}
			
			// Dismisses the progress dialog for either outcome once the request has finished.
			removeDialog(GOT_LOCAL_LIST_RUNNING);
			break;
		default:
			break;
		}
		
	}

	private void setLocalListView(ArrayList<ListInfo> infos) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "setLocalListView()");
		}
		// A listing with no entries gets a placeholder row with size and mtime -1 and type 0, so
		// the empty view stays hidden and the row neither navigates nor accepts a long press.
		if(infos == null) {
			infos = new ArrayList<ListInfo>();
		}
		if(infos.size() <= 0) {
			infos.add(new ListInfo(null, null, null, getString(R.string.no_any_file_or_directory), -1, -1, null, 0, " ", 0, 0, false, null));
		}
		// Below the root an up row is put first: size and mtime -1, type 1, and its parent path
		// holds the directory above, e.g. "/a/b/c" gives "/a/b".
		if(!mLocalNowPath.equals(Constants.LOCAL_ROOT_PATH)) {
			String parentPath = mLocalNowPath.substring(0, mLocalNowPath.lastIndexOf("/"));
			if(parentPath == null) {
				parentPath = Constants.LOCAL_ROOT_PATH;
			}
			infos.add(0, new ListInfo(null, null, parentPath, getResources().getString(R.string.path_upper), 
					-1, -1, null, 1, " ", R.drawable.format_folder, 0, false, null));
		}

		// The adapter keeps a reference to mLocalListInfos, so the contents are replaced in place
		// rather than assigning a new list.
		mLocalListInfos.clear();
		mLocalListInfos.addAll(infos);
		
		// The adapter is created on the first result only; later results just notify it.
		if(mLocalAdapter == null) {
			mLocalAdapter = new LocalAdapter(this, mLocalListInfos, mSelectFilePath);
			mListView.setAdapter(mLocalAdapter);
			mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		}
		mLocalAdapter.notifyDataSetChanged();

	}

	/**
	 * Detaching the previous state first means a listing still running for an older tap can no
	 * longer update the screen; name is what gets pushed on success when action is 1.
	 */
	private void getLocalList(int action, String name, String path) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "getLocalList()");
		}
		
		if(mGetLocalListState != null) {
			mGetLocalListState.setListener(null);
		}
		
		mGetLocalListState = new GetLocalState();
		mGetLocalListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();

		mTempOrderAction = action;
		mTempOrderName = name;
		parameters.add(path);
		
		// action 0: list the directory
		(new GetLocalThread(this, mGetLocalListState, 0, parameters)).start();
	}
	
	/**
	 * Deletion shares the request state and the updateLocalList path, so on success the thread's
	 * result data replaces the list; callers pass action 0, leaving the title stack unchanged.
	 */
	private void deleteLocalFile(int action, String path, String name) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "deleteLocalFile()");
		}
		if(mGetLocalListState != null) {
			mGetLocalListState.setListener(null);
		}
		
		mGetLocalListState = new GetLocalState();
		mGetLocalListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(path);
		parameters.add(name);
		
		// action 1: delete the file
		(new GetLocalThread(this, mGetLocalListState, 1, parameters)).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onCreate()");
		}
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.local_list_activity);
		ViewGroup.LayoutParams params = getWindow().getAttributes();
	    params.width = ViewGroup.LayoutParams.FILL_PARENT;
	    params.height = ViewGroup.LayoutParams.FILL_PARENT;
	    getWindow().setAttributes((WindowManager.LayoutParams) params);
	    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		LayoutInflater factory = LayoutInflater.from(this);

		mSelectText = (TextView)findViewById(R.id.local_selectfile_textview);
		mListView = (ListView)findViewById(R.id.local_listview);
		// The loading layout is added on top of the content and set as the list's empty view, so
		// it shows until the adapter has rows.
		mEmptyView = (LinearLayout)factory.inflate(R.layout.loading_activity, null);
		
		addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT));
		mListView.setEmptyView(mEmptyView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				if(Constants.LOG_DEBUG) {
					APLog.d(TAG, "onItemClick(), position=" + pos + ", id=" + id);
				}
				if(mLocalListInfos == null || pos >= mLocalListInfos.size()) {
					return;
				}
				ListInfo tempInfo = mLocalListInfos.get(pos);
				// Size and mtime both -1 mark the synthetic rows; of these only the up row (type
				// 1) navigates, with action -1 to pop the title.
				if(tempInfo.getFileSize() == -1 && tempInfo.getFileMTime() == -1) {
					if(tempInfo.getFileType() == 1) {	
						String parentPath = tempInfo.getParentPath();
						if(parentPath != null) {
							getLocalList(-1, null, parentPath);
						}
					}					
				} else {
					// A real directory (type 1) is entered and its name pushed; a file (type 2)
					// toggles in the selection, e.g. tapping an already marked file removes it and
					// the count drops from 3 to 2.
					if(tempInfo.getFileType() == 1) {	
						String nextPath = tempInfo.getParentPath() + "/" + tempInfo.getFileName();
						getLocalList(1, tempInfo.getFileName(), nextPath);
					} else if(tempInfo.getFileType() == 2) {
						boolean ret = false;
						String tempPath = tempInfo.getParentPath() + "/" + tempInfo.getFileName();
						for(int i=0; i<mSelectFilePath.size(); i++) {
							if(mSelectFilePath.get(i).equals(tempPath)) {
								mSelectFilePath.remove(i);
								ret = true;
								break;
							}
						}
						if(!ret) {
							mSelectFilePath.add(tempPath);
						}
						mSelectText.setText(getString(R.string.local_already_select_files, mSelectFilePath.size()));
						
						// OK is enabled only while at least one path is selected.
						if(mSelectFilePath.size()>0) {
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
			public boolean  onItemLongClick(AdapterView<?> av, View v, int pos, long id) {				
				if(Constants.LOG_DEBUG) {
					APLog.d(TAG, "onItemLongClick(), position=" + pos + ", id=" + id);
				}
				boolean ret = false;
				if(mLocalListInfos == null || pos >= mLocalListInfos.size()) {
					return ret;
				}
				ListInfo tempInfo = mLocalListInfos.get(pos);
				// Only real entries accept a long press; the position is stored before showDialog
				// because onCreateDialog reads it.
				if(tempInfo.getFileSize() != -1 || tempInfo.getFileMTime() != -1) {
					mListId = pos;
					showDialog(EDIT_LIST_WIZARD);
				} else {
					return ret;
				}
				ret = true;
				return ret;
			}
		});		
		
		mOkButton = (Button)findViewById(R.id.local_ok_button);
		mOkButton.setEnabled(false);
		// Opens the upload confirmation; the size check repeats the enabled state of the button.
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mSelectFilePath.size() > 0){
					showDialog(SELECT_FILE_WIZARD);
				}
			}
		});	
		
		mCancelButton = (Button)findViewById(R.id.local_cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
		
	}

	@Override
	public void onNewIntent(Intent intent) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onNewIntent()");
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onStart() {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onStart()");
		}
		super.onStart();
	}

	@Override
	protected void onResume() {		
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onResume()");
		}
		super.onResume();
		
		// Reattaches the listener and applies the state at once, since a result that arrived while
		// the listener was detached is still unconsumed.
		if(mGetLocalListState != null) {
			mGetLocalListState.setListener(this);
			updateLocalList();
		}	
		
		// First start with nothing pending: reset the count text and title stack, then list the
		// root from preferences with action 0 so the label is not pushed again.
		if(isFirst && (mGetLocalListState == null)) {
			mSelectText.setText(getString(R.string.local_already_select_files, 0));
			mLocalOrderName.clear();
			mLocalOrderName.add(getResources().getText(R.string.main_label_local_list).toString());
			setTitle(mLocalOrderName.get(0));
			getLocalList(0, null, APUtility.getPreferenceLocalRoot(this));
		}
	}

	@Override
	protected void onPause() {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onPause()");
		}

		// Detaching and removing the pending runnable keep any result from touching the views
		// while paused; onResume picks it up instead.
		if(mGetLocalListState != null) {
			mGetLocalListState.setListener(null);
		}
		
		mHandler.removeCallbacks(mGetLocalListRunnable);		
		
		super.onPause();
	}

	@Override
	public void onStop() {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onStop()");
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onDestroy()");
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onConfigurationChanged()");
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onKeyDown()");
		}
		boolean ret = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back goes up one directory below the root; at the root it asks before discarding a
			// selection, and only with nothing selected does the default handling run.
			if(!mLocalNowPath.equals(Constants.LOCAL_ROOT_PATH)) {
				String parentPath = mLocalNowPath.substring(0, mLocalNowPath.lastIndexOf("/"));
				if(parentPath != null) {
					getLocalList(-1, null, parentPath);
				}
			} else {
				if(mSelectFilePath.size() > 0) {
					showDialog(BACK_EXIT_WIZARD);
				} else {
					ret = super.onKeyDown(keyCode, event);
				}
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onSaveInstanceState()");
		}
		// Dropping every managed dialog keeps it from being restored in a recreated activity,
		// where the edit and delete dialogs would read mLocalListInfos at mListId before any list
		// is loaded.
		removeDialog(SELECT_FILE_WIZARD);
		removeDialog(BACK_EXIT_WIZARD);
		removeDialog(EDIT_LIST_WIZARD);
		removeDialog(DELETE_FILE_WIZARD);
		removeDialog(GOT_LOCAL_LIST_RUNNING);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onActivityResult()");
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onPrepareDialog()");
		}
		// Managed dialogs are cached after creation; removing each on dismiss makes the next
		// showDialog rebuild it with the current count or file name.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				switch(id) {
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
				default:
					break;
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onCreateDialog()");
		}
		Dialog dialog;
		switch (id) {
		case SELECT_FILE_WIZARD:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_label_upload_button);
			builder.setMessage(getString(R.string.alert_label_upload_file, mSelectFilePath.size()));
			builder.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent();
					// The result carries every selected path under the "filepath" extra.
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
		}
		case BACK_EXIT_WIZARD:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.local_already_select_files, mSelectFilePath.size()));
			builder.setMessage(R.string.alert_title_confirm_exit_upload);
			builder.setPositiveButton(R.string.alert_label_ok_button,new DialogInterface.OnClickListener() {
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
		}
		case EDIT_LIST_WIZARD:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mLocalListInfos.get(mListId).getFileName());
			builder.setItems(R.array.select_edit_file_items_2, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        
			    	//The 'which' argument contains the index position
			        //of the selected item
			    	switch(which) {
			    	// Index 0 of the item array opens the delete confirmation; other indexes do
			    	// nothing.
			    	case 0:
			    		showDialog(DELETE_FILE_WIZARD);
			    		break;
			    	default:
			    		break;
			    	}
			    }
			});
			dialog = builder.create();
			break;
		}
		case DELETE_FILE_WIZARD:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mLocalListInfos.get(mListId).getFileName());
			if(mLocalListInfos.get(mListId).getFileType() == 1) {
				builder.setMessage(R.string.alert_label_delete_folder);
			} else {
				builder.setMessage(R.string.alert_label_delete_file);
			}
			builder.setPositiveButton(R.string.alert_label_ok_button,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String tempPath = mLocalListInfos.get(mListId).getParentPath() + "/" + mLocalListInfos.get(mListId).getFileName();
					// Removes the entry and everything under it from the selection, walking
					// backwards so removals do not shift unvisited indexes; the "/" in the prefix
					// keeps "/x/AB" when "/x/A" is deleted.
					for(int i=mSelectFilePath.size()-1; i>=0; i--) {
						if(mSelectFilePath.get(i).equals(tempPath) || mSelectFilePath.get(i).startsWith(tempPath + "/")) {
							mSelectFilePath.remove(i);
						}
					}
					mSelectText.setText(getString(R.string.local_already_select_files, mSelectFilePath.size()));
					mOkButton.setEnabled(mSelectFilePath.size() > 0);
					deleteLocalFile(0, mLocalListInfos.get(mListId).getParentPath(), mLocalListInfos.get(mListId).getFileName());
				}
			});
			builder.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			dialog = builder.create();
			break;
		}
		case GOT_LOCAL_LIST_RUNNING:
		{
			// Not cancelable, so it closes only through removeDialog once the request finishes.
			dialog = new ProgressDialog(this);
	        ((ProgressDialog)dialog).setMessage(getString(R.string.alert_msg_wait_for_syncing));
	        dialog.setCancelable(false);
			break;
		}
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onCreateOptionsMenu()");
		}			
		getMenuInflater().inflate(R.menu.local_list_activity, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (Constants.LOG_DEBUG) {
			APLog.d(TAG, "onPrepareOptionsMenu()");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(Constants.LOG_DEBUG) {
			APLog.d(TAG, "onOptionsItemSelected()");
		}
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.local_all_select:
		{
			String tempPath;
			// Adds every file row (type 2) of the current listing that is not already selected,
			// using a linear scan to skip duplicates; OK is never disabled here because the
			// selection only grows.
			for(ListInfo info : mLocalListInfos) {
				if(info.getFileType() == 2) {
					tempPath = info.getParentPath() + "/" + info.getFileName();
					boolean ret2 = false;
					for(String path : mSelectFilePath) {
						if(path.equals(tempPath)) {
							ret2 = true;
							break;
						}
					}
					if(!ret2) {
						mSelectFilePath.add(tempPath);
					}
				}
			}
			if(mSelectFilePath.size()>0) {
				mOkButton.setEnabled(true);
			}
			mSelectText.setText(getString(R.string.local_already_select_files, mSelectFilePath.size()));
			if(mLocalAdapter != null) {
				mLocalAdapter.notifyDataSetChanged();
			}
		}
			break;
		case R.id.local_all_unselect:
			// Clears selections made in every directory, not just the one shown.
			mSelectFilePath.clear();
			mOkButton.setEnabled(false);
			mSelectText.setText(getString(R.string.local_already_select_files, mSelectFilePath.size()));
			if(mLocalAdapter != null) {
				mLocalAdapter.notifyDataSetChanged();
			}
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

}
