/*
 * A fragment that browses cloud folders and files, starting from the recent-files path. From the
 * list the user can open, stream, download, upload, rename, delete and share items, and request
 * print codes. Each remote request makes a new SyncCloudState, registers this fragment as its
 * listener and starts a worker thread. State changes come back through
 * onSyncCloudListStateChanged(), are posted to mHandler and handled by updateCloudList(), which
 * usually detaches and clears the state when it finishes. Results from the preload service arrive
 * as handler messages that reload the current folder from the local database. Dialogs are built on
 * demand by showDialog(int) into one shared field, and mListId names the row they act on.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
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
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvemex.uploader.net.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements SyncCloudListener so worker threads can report state changes back to this fragment.
 * The onSearchRequest, onBackClick and similar overrides are dispatched by the host, and each
 * returns a boolean saying whether it handled the event.
 */
public class RecentListFragments extends BaseFragment implements SyncCloudListener,
AbsListView.OnScrollListener { 
	private static final String TAG = "CloudListFragment";
	/**
	 * Bundle key under which the preload callback hands its result code to mHandler.
	 */
	private static final String RESULT_KEY = "result";
    private static final int CORAL = Color.parseColor("#f0f76541");
    private static final int CORAL_DARK = Color.parseColor("#e0e55b3c");
    private static final int CORAL_HANDLE = Color.parseColor("#80f76541");
    private static final int CURRENT_TAB_ID = R.id.cloud_list;
    
	/**
	 * Ids that showDialog(int) switches on to decide which dialog to build. Values 0 to 16 must
	 * stay distinct from one another and from UPGRADE_VERSION_RELOGIN.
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
	private static final int OVERFLOW_OPERATION_WIZARD = 15;
	private static final int SHOW_PRINT_CODE = 16;
	
	/**
	 * Negative, so it cannot clash with the positive dialog ids above. showDialog() has a case for
	 * it that logs the user out.
	 */
	private static final int UPGRADE_VERSION_RELOGIN = -190;
	
	private LinearLayout mLoadingMask;
	private ProgressBar mTitleProgress;
	private ImageButton mNew;
	private ImageButton mRefresh;
	private ImageButton mUpload;
	private ImageButton mMultiple;
	private ImageButton mMove;
	private ImageButton mDelete;
	private TextView mTitleText;
	private Button mTitleButton;
	/**
	 * Set when setCloudListView() is given a null list; it is not reset to false anywhere in this
	 * class.
	 */
	private boolean mConfirmEmptyList;
	/**
	 * File extension of the media item last requested through getSingleMediaFromCloud().
	 * openMediaPlayer() reads it later to choose between the audio and video paths.
	 */
	private String mMediaType;
	/**
	 * Code text and code type of the last print-code result, kept in fields so the SHOW_PRINT_CODE
	 * dialog can show and copy them.
	 */
	private String mPrintCode;
	private String mPrintCodeType;
	private MenuItem mediaRouteMenuItem;
	private VideoCastManager mCastManager;
	private IVideoCastConsumer mCastConsumer;
	private FloatingActionMenu floatingActionMenu;

	/**
	 * Stack of folder names used as a breadcrumb trail. Its first entry is the recent-list label,
	 * and the last entry is shown as the title. SUCCESS_LIST pushes or pops entries according to
	 * mTempOrderAction.
	 */
	private ArrayList<String> mCloudOrderName;
	/**
	 * Rows currently on screen. It is also the list passed to the adapter's constructor, so it is
	 * refilled in place and never reassigned.
	 */
	private ArrayList<ListInfo> mCloudListInfos;
	/**
	 * Rows ticked through a row checkbox. A file key is added at most once, and nothing in this
	 * class removes entries.
	 */
	private ArrayList<ListInfo> mCloudCheckedInfos;
	
	private ListView mListView;
	private LinearLayout mEmptyView;
	private CloudboxAdapter mCloudboxAdapter;
	/**
	 * The one dialog slot that showDialog() fills and removeDialog() dismisses. A new dialog
	 * overwrites the reference without dismissing the old one.
	 */
	private Dialog dialog = null;
	/**
	 * Load stage flag. -1 means nothing has loaded yet or a login just finished: failures then go
	 * into the empty view, and onResume() rebuilds the title and adapter. 1 means a list has
	 * loaded. 0 is set on pause when no request is pending.
	 */
	private int isFirst;
	/**
	 * Key of the folder above the current one. An empty string means there is none, so back
	 * navigation stops and the sort includes row 0. In search mode it holds the folder the search
	 * started from.
	 */
	private String mCloudParentKey;
	/**
	 * Key of the folder being shown. An empty string marks search mode, which the refresh button,
	 * long click and breadcrumb popping all test for.
	 */
	private String mCloudNowKey;
	private String[] mLocations; 
	/**
	 * Index into mCloudListInfos of the row being acted on. Dialog and button handlers read it
	 * when clicked, not when built, so it must still point at the same row at that time.
	 */
	private int mListId;
	private int mPreviousListId;
	/**
	 * Set when a list request starts and read on SUCCESS_LIST. -1 pops the last breadcrumb, 1
	 * pushes mTempOrderName, and any other value leaves the trail alone.
	 */
	private int mTempOrderAction;
	private String mTempOrderName;
	/**
	 * Byte count reported by FAILURE_DOWNLOADING_PARTIAL. The continue button passes it as the
	 * offset so the download resumes there; it stays 0 when the message is not a number.
	 */
	private long mAlreadyDownloadLength;		
	public DownloadProgressDialog mDownloadProgressDialog;
	
	/**
	 * The Message.what value used for preload service results. It is the only value mHandler
	 * handles itself.
	 */
	private static final int PRELOAD_LIST_SERVICE_NOTIFY_MSG = 1;
	
	/**
	 * Null until mConnection's onServiceConnected() runs and again after a disconnect; every use
	 * checks for null first.
	 */
	private IPreloadListService mPreloadListService;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	private ImageTableObserver camera;
    
	/**
	 * Request codes that onActivityResult() switches on. Login uses 4 and multi-media upload uses
	 * 5, so each value is used once.
	 */
	private final int REQUEST_UPLOAD_PHOTO = 0;
	private final int REQUEST_UPLOAD_VIDEO = 1;
    private final int REQUEST_UPLOAD_AUDIO = 2;
    private final int REQUEST_UPLOAD_ANY_FILE = 3;
    private final int REQUEST_UPLOAD_ANY_MEDIA = 5;
    private final int REQUEST_LOGIN = 4;
  
    private boolean mEditingMode = false;
    
    
    /**
     * Click, search, back, refresh and sort callbacks. Each returns a boolean for whether the
     * event was consumed.
     */
    public interface OnListViewClickListener {
        public boolean onListViewClick(int position, int id, int top, ImageView indicator);
        public boolean onSearchRequest(); 
        public boolean onBackClick();
        public boolean onRefreshCloud();
        public boolean onSortingRequest(); 
    }
	
	/**
	 * Replaced in onCreate() by the loader from CastApplication.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	/**
	 * True on API level 11 and above.
	 */
	boolean mIsHoneyCombOrAbove = Build.VERSION.SDK_INT >= 11;
	
	
	/**
	 * Inflates the layout, finds the title bar and toolbar buttons, wires row clicks, the floating
	 * action menu and swipe refresh, and returns the root view. The list itself is filled later,
	 * starting from onResume().
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((AppCompatActivity) getActivity()).getSupportActionBar();
		mLocations = getResources().getStringArray(R.array.cloud_list_sort);
		getActivity().getBaseContext();
		


		// Not attached here (last argument false); the fragment framework adds the returned view
		// to its container.
		View v = inflater.inflate(R.layout.cloud_list_activity, container, false);
		LayoutInflater factory = LayoutInflater.from(inflater.getContext());
		mTitleText = (TextView) v.findViewById(R.id.cloud_title_text);
		mTitleProgress = (ProgressBar) v.findViewById(R.id.cloud_title_progress);
		mRefresh = (ImageButton) v.findViewById(R.id.button_refresh);


		// The title spinner stays hidden and the refresh button visible until the preload service
		// reports activity through mHandler.
		mTitleProgress.setVisibility(View.INVISIBLE);
		mRefresh.setVisibility(View.VISIBLE);

		
		mTitleButton = (Button) v.findViewById(R.id.cloud_title_button);		
		mNew = (ImageButton) v.findViewById(R.id.button_add);
		mUpload = (ImageButton) v.findViewById(R.id.button_upload);
		mMultiple = (ImageButton) v.findViewById(R.id.button_multiple);
		mMove = (ImageButton) v.findViewById(R.id.button_move);
		mDelete = (ImageButton) v.findViewById(R.id.button_delete);
		mNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				showDialog(NEW_WIZARD);
			}
		});
		// Reloads the current folder. It does nothing while a request is pending, so a second
		// request cannot replace the first, and nothing in search mode, where mCloudNowKey is
		// empty.
		mRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				boolean searchMode = mCloudNowKey.equals("");
				if ((mSyncCloudListState == null) && !searchMode) {
					initialEmptyView();
					getCloudList(0, null, mCloudNowKey);
					APLog.e("cloudkey", mCloudNowKey);
				}
			}
		});
		mUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				showDialog(UPLOAD_LIST_WIZARD);
			}
		});
		// Toggles a shared edit-mode flag held in APUtility and redraws the rows. In edit mode the
		// new and upload buttons give way to move and delete. Leaving edit mode logs the ticked
		// rows but does not clear mCloudCheckedInfos.
		mMultiple.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				APUtility.cloudBoxEditMode=!(APUtility.cloudBoxEditMode);
				mCloudboxAdapter.notifyDataSetChanged();
				if(APUtility.cloudBoxEditMode)
				{
					mMultiple.setImageDrawable(getResources().getDrawable(R.drawable.button_done));
					mNew.setVisibility(View.GONE);
					mUpload.setVisibility(View.GONE);
					mMove.setVisibility(View.VISIBLE);
					mDelete.setVisibility(View.VISIBLE);
				}
				else
				{
					mMultiple.setImageDrawable(getResources().getDrawable(R.drawable.button_multiple));
					mNew.setVisibility(View.VISIBLE);
					mUpload.setVisibility(View.VISIBLE);
					mMove.setVisibility(View.GONE);
					mDelete.setVisibility(View.GONE);
					
					for (ListInfo lInfo : mCloudCheckedInfos) {
							APLog.e("checked item:", lInfo.getFileName());
					}
				}
			}
		});
		
		// sort type: 0 = time, 1 = name, otherwise format
		int sortingType = APUtility.getPreferenceSortType(getActivity());
		if(sortingType == 0)
			mTitleButton.setBackgroundResource(R.drawable.order_time_n);
		else if(sortingType == 1)
			mTitleButton.setBackgroundResource(R.drawable.order_name_n);
		else
			mTitleButton.setBackgroundResource(R.drawable.order_format_n);
		mTitleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				showDialog(SORTING_WIZARD);
			}
		});		

		
		// The empty view built next is installed with setEmptyView() only in onResume(), and only
		// while isFirst is -1.
		mListView = (ListView)v.findViewById(R.id.cloud_listview);
		// Lies over the list's place; onResume() makes it the list's empty view with setEmptyView().
		mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
		((ViewGroup) v.findViewById(R.id.list_swipe_container).getParent()).addView(mEmptyView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Hidden until the list view takes it as its empty view and shows it.
		mEmptyView.setVisibility(View.GONE);
		// Routes a tap according to the row's key, type, size, time and cache status; the steps
		// below trace each case.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (Constants.LOG_DEBUG) {
					APLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);
				}
				// Ignores taps past the end of the backing list, for example a row clicked just as
				// the list was refilled.
				if(mCloudListInfos != null && position < mCloudListInfos.size()) {
					ListInfo listInfo = mCloudListInfos.get(position);
					
					// A row with no key and -1 size and time opens the New menu, but only inside a
					// folder; in search mode mCloudNowKey is empty and the tap does nothing.
					if(listInfo.getFileKey() == null && listInfo.getFileSize() == -1  && listInfo.getFileMTime() == -1 && !(mCloudNowKey.equals("")))
					{							
						showDialog(NEW_WIZARD);
					}
					else
					{
						// Remembers the row so that later dialogs and results such as the download
						// progress dialog read the same entry.
						mListId = position;
						if(listInfo.getFileType() == 1)
						{
							// A folder row with -1 size and time is opened with action -1, which
							// makes SUCCESS_LIST pop the last breadcrumb. Other folders use action
							// 1, which pushes the folder name.
							if(listInfo.getFileSize() == -1  && listInfo.getFileMTime() == -1)
							{
								getCloudList(-1, null, listInfo.getFileKey());
							}
							else
							{
								getCloudList(1, listInfo.getFileName(), listInfo.getFileKey());
							}
						}
						else if(listInfo.getFileType() == 2)
						{
							// Type 2 rows are files. A cache status of -1 asks through
							// OPEN_FILE_WIZARD whether to open the local copy or download again.
							if(listInfo.getCacheStatus() == -1)
							{
								showDialog(OPEN_FILE_WIZARD);
							}
							else
							{
								// Video and audio are streamed through getSingleMediaFromCloud(),
								// which ends in SUCCESS_GET_MEDIA and openMediaPlayer(). Images
								// open the gallery; other types are downloaded and shown by
								// SUCCESS_VIEW.
								if(MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("video")  || 
										MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("audio"))
								{
									getSingleMediaFromCloud(0, mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), listInfo.getFileExtension());
								}
								else if(MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image"))
								{
									//photoViewer							
									launchPhotoViewer(position);
								}
								else
								{
									// Offset 0 and type 0 are the same arguments the open paths of
									// the edit and open-file dialogs pass.
									getFileFromCloud(listInfo.getParentKey(), listInfo.getFileKey(), listInfo.getParentPath(), listInfo.getFileName(), listInfo.getFileSize(), 0, 0, listInfo.getFileMTime());
								}
							}
						}
					}
				}
			}
        });
		// Opens the edit menu for a row. Search mode and rows with -1 size and time are ignored.
		// The return value is true only when the dialog was shown, so otherwise the long press
		// counts as not consumed.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean consumedLongClic = false;
				if (Constants.LOG_DEBUG) {
					APLog.d(TAG, "onItemLongClick(), position=" + position + ", id=" + id);
				}
				if(mCloudListInfos != null && position < mCloudListInfos.size() && !(mCloudNowKey.equals(""))) {
					ListInfo listInfo = mCloudListInfos.get(position);
					if(listInfo.getFileSize() == -1  && listInfo.getFileMTime() == -1) { }
					else
					{
						mListId = position;
						showDialog(EDIT_LIST_WIZARD);
						consumedLongClic = true;
					}
				}
				return consumedLongClic;
	        }
        });
		
		
		// The floating menu button starts hidden, and nothing in this class shows it again.
		floatingActionMenu = (FloatingActionMenu) v.findViewById(R.id.floating_menu);
		floatingActionMenu.hideMenuButton(false);
		
		// Picks media with MultiImageChooserActivity; the chosen paths come back to
		// onActivityResult() under REQUEST_UPLOAD_ANY_MEDIA.
		final FloatingActionButton actionUploadPhoto = (FloatingActionButton) v.findViewById(R.id.fab_upload_photo);
		actionUploadPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), MultiImageChooserActivity.class);
				startActivityForResult(intent, REQUEST_UPLOAD_ANY_MEDIA);
				floatingActionMenu.close(false);
			}
		});
		
		// Picks local files with LocalListActivity; the "filepath" list comes back under
		// REQUEST_UPLOAD_ANY_FILE.
		final FloatingActionButton actionUploadFile = (FloatingActionButton) v.findViewById(R.id.fab_upload_other);
		actionUploadFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	
				Intent intent = new Intent(getActivity(), LocalListActivity.class);
		        startActivityForResult(intent, REQUEST_UPLOAD_ANY_FILE);
		        floatingActionMenu.close(false);
			}
		});
		
		// Closes the menu with animation before opening the folder-name dialog.
		final FloatingActionButton actionNewFolder = (FloatingActionButton) v.findViewById(R.id.fab_new_folder);
		actionNewFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				floatingActionMenu.close(true);
				showDialog(CREATE_FOLDER_WIZARD);
			}
		});
		
		final FloatingActionButton actionNewFile = (FloatingActionButton) v.findViewById(R.id.fab_new_other);
		actionNewFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				floatingActionMenu.close(true);
				showDialog(NEW_WIZARD);
			}
		});
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.list_swipe_container);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				mSwipeRefreshLayout.setRefreshing(false);
			}
		});
		return v;
	} 
	
	/**
	 * Restarts from the account level check. SUCCESS_LEVEL then loads the root, or for level 0
	 * shows the no-permission dialog.
	 */
	public boolean onRefreshCloud() {
		getCloudLevel();
		return false;
	}
	@Override
	public boolean onSortingRequest() {
		showDialog(SORTING_WIZARD);
		return false;
	}
	@Override
	public boolean onSearchRequest(String query) {
		// check the query
		if (query.length() < 2) {
			Toast.makeText(getActivity(), getResources().getText(R.string.alert_msg_searchable_too_short), Toast.LENGTH_SHORT).show();
		} else { 
			// method searches and displays results
			if(isFirst != -1) isFirst = 1;
			// isFirst stays -1 if still unloaded, so a failed search still writes into the empty
			// view instead of a toast.
			new SearchRecentSuggestions(getActivity(),
					SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE)
			.saveRecentQuery(query, null); 
    		 
    		searchCloudFile(query, 0, 20, "0");
	    }
		return false;
	}
	@Override
	public boolean onBackClick() {
		boolean keyDown = false;
		if(!mCloudParentKey.equals(""))
		{
			getCloudList(-1, null, mCloudParentKey);
			keyDown = true;
		}
		return keyDown;
	}
	
	@Override
	public boolean onListViewClick(int position, int id, int top, ImageView mIndicator) {
		if (Constants.LOG_DEBUG) {
			APLog.d(TAG, "onListViewClick(), position=" + position + ", id=" + id);
		}
		LinearLayout mListOptionMenu = (LinearLayout)getActivity().findViewById(R.id.cloud_list_option_menu);
		final LinearLayout mListOptionMaskMenu = (LinearLayout)getActivity().findViewById(R.id.cloud_list_mask_menu);
		float density = getResources().getDisplayMetrics().density;
		boolean searchMode = mCloudNowKey.equals("");
		// Rows with -1 size and time are skipped, so neither the checkbox nor the option menu acts
		// on them.
		if(searchMode || (mCloudListInfos != null && position < mCloudListInfos.size() && !(mCloudNowKey.equals("")))) {
			ListInfo listInfo = mCloudListInfos.get(position);
			if(listInfo.getFileSize() == -1  && listInfo.getFileMTime() == -1) { }
			else
			{
				mListId = position;
				switch(id) {
					// Adds the row to mCloudCheckedInfos unless a row with the same file key is
					// already there; unticking does not remove it.
					case R.id.list_item_checkbox:
						String checkedKey = mCloudListInfos.get(position).getFileKey();
						boolean isChecked = false;
						for (ListInfo lInfo : mCloudCheckedInfos) {
							String listKey = lInfo.getFileKey();
							if(checkedKey.equals(listKey)){
								isChecked = true;
								break;
							}
						}
						if(!isChecked)
							mCloudCheckedInfos.add(mCloudListInfos.get(position));
						break;
					// Shows the option overlay and the transparent mask behind it. Tapping the
					// mask fades the menu out and restores the row's indicator icon.
					case R.id.list_item_indicator:
						final int lastVisibleOffset = mListView.getLastVisiblePosition() - position;
						mListOptionMaskMenu.setVisibility(View.VISIBLE);
						mListOptionMaskMenu.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view){
								Animation animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
								mListOptionMenu.startAnimation(animationFadeIn);
								mListOptionMenu.setVisibility(View.GONE);
								mListOptionMaskMenu.setVisibility(View.GONE);
								mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
							}
						});
						mListOptionMenu.setVisibility(View.VISIBLE);
						Animation animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
						mListOptionMenu.startAnimation(animationFadeIn);
						
						// Places the menu 80 dp above the row's top. Example: at density 2.0 and
						// top 400 px the margin is 160 px, so the menu's top margin is 240 px.
						LinearLayout ly = (LinearLayout)getActivity().findViewById(R.id.cloud_list_option_menu_container);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ly.getLayoutParams();
						int pixelsValue = 80;
						float d = getResources().getDisplayMetrics().density;
			            int margin = (int) (pixelsValue * d);
							lp.setMargins(0, top-margin, 0, 0);
						ly.setLayoutParams(lp);
						
						final ImageView mShare = (ImageView) getView().findViewById(R.id.list_item_share1);
						final ImageView mSaveLocal = (ImageView) getView().findViewById(R.id.list_item_save_local1);
						final ImageView mRename = (ImageView) getView().findViewById(R.id.list_item_rename1);
						final ImageView mDelete = (ImageView) getView().findViewById(R.id.list_item_delete1);
						final ImageView mOverFlow = (ImageView) getView().findViewById(R.id.list_item_overflow);
						final ImageView mClose = (ImageView) getView().findViewById(R.id.list_item_close);
						// Folders get rename and delete. Files get share, save, overflow and
						// delete; file rename is reached through the overflow menu.
						if(listInfo.getFileType() == 1)
						{
							mShare.setVisibility(View.GONE);
							mSaveLocal.setVisibility(View.GONE);
							mRename.setVisibility(View.VISIBLE);
							mDelete.setVisibility(View.VISIBLE);
							mOverFlow.setVisibility(View.GONE);
						}
						else
						{
							mShare.setVisibility(View.VISIBLE);
							mSaveLocal.setVisibility(View.VISIBLE);
							mOverFlow.setVisibility(View.VISIBLE);
							mRename.setVisibility(View.GONE);
							mDelete.setVisibility(View.VISIBLE);
						}
						

						// Each action below also hides the overlay and resets the indicator icon,
						// so the menu closes whichever button is used.
						mClose.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view){
									Animation animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
									mListOptionMenu.startAnimation(animationFadeIn);
									mListOptionMenu.setVisibility(View.GONE);
									mListOptionMaskMenu.setVisibility(View.GONE);
									mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
							}
						});
						
						mShare.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view){
								showDialog(SHARE_FILE_WIZARD);
								mListOptionMenu.setVisibility(View.GONE);
								mListOptionMaskMenu.setVisibility(View.GONE);
								mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
							}
						});
						// Downloads the row at mListId with type 1, the value the edit menu's
						// second file entry also passes.
						mSaveLocal.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view){
								getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 1, mCloudListInfos.get(mListId).getFileMTime());
								mListOptionMenu.setVisibility(View.GONE);
								mListOptionMaskMenu.setVisibility(View.GONE);
								mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
							}
						});
						mRename.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view){
								showDialog(RENAME_FILE_WIZARD);
								mListOptionMenu.setVisibility(View.GONE);
								mListOptionMaskMenu.setVisibility(View.GONE);
								mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
							}
						});
						mDelete.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view){
								showDialog(DELETE_FILE_WIZARD);
								mListOptionMenu.setVisibility(View.GONE);
								mListOptionMaskMenu.setVisibility(View.GONE);
								mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
							}
						});		
						// Opens the per-type overflow list built in OVERFLOW_OPERATION_WIZARD,
						// which offers rename and print-code requests.
						mOverFlow.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view){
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
				// Updated only when a real row was handled.
				mPreviousListId = mListId;
			}
		}
		
		return false;
	}
	
	@Override
	public void onSyncCloudListStateChanged(SyncCloudState state) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "onSyncCloudListStateChanged()");} 
		if(state != null && state == mSyncCloudListState) {
			if (Constants.LOG_DEBUG) {APLog.d(TAG, "Now");}
			mHandler.post(mSyncCloudListRunnable);
		} else {
			if (Constants.LOG_DEBUG) {APLog.d(TAG, "Previous");}
			// Do nothing, because the listener is not mSyncCloudListener.
		}
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the fragment. It turns preload service results into title-bar and list updates and passes
	 * any other message to the base class.
	 */
	private Handler mHandler = new Handler() {
		private static final String TAG = "Handler";
		
		public void handleMessage(Message msg) {
			if (Constants.LOG_DEBUG) {APLog.d(TAG, "handleMessage()");}
			switch (msg.what) {
				case PRELOAD_LIST_SERVICE_NOTIFY_MSG:
				{
					Bundle b = msg.getData();
					// Result code placed in the Bundle by mPreloadListServiceCallback.
					int result = b.getInt(RESULT_KEY);
					final String PRELOAD_LIST_SERVICE_NOTIFY_MSG_TAG = "PRELOAD_LIST_SERVICE_NOTIFY_MSG";
					APLog.d(PRELOAD_LIST_SERVICE_NOTIFY_MSG_TAG, "result" + result);
					ListExInfo listExInfo;
					switch (result) {
						// Shows the title spinner and redraws the rows. The catch absorbs the
						// failure when no adapter exists yet, which is the case before the first
						// list is set and right after onResume() clears it.
						case PreloadListService.UpdateResult.UNKNOWN:
							mTitleProgress.setVisibility(View.VISIBLE);
							mRefresh.setVisibility(View.GONE);
							try {
								mCloudboxAdapter.notifyDataSetChanged();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							break;
						// Stops the spinner and opens the login screen; REQUEST_LOGIN then resets
						// isFirst and rechecks the level.
						case PreloadListService.UpdateResult.NO_LOGIN:
						{
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
							startActivityForResult(loginIntent, REQUEST_LOGIN);				
							break;
						}
						// Reloads the current folder's rows from the local database with
						// finishedPreloading false, so an empty folder gets no placeholder row
						// yet. A null result leaves the list unchanged.
						case PreloadListService.UpdateResult.LIST_UPDATE:
						{
							listExInfo = CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
							if (listExInfo != null) {
								if(listExInfo.getListInfos().size() <= 0) {
									mTitleProgress.setVisibility(View.INVISIBLE);
									mRefresh.setVisibility(View.VISIBLE);
								}
								setCloudListView(listExInfo.getListInfos(), true);
							}
							break;
						}
						case PreloadListService.UpdateResult.CANCEL:
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							break;
						// Stops the spinner and reloads from the database. It also passes
						// finishedPreloading false, so only the refreshCloudListView() path adds
						// the empty-folder placeholder.
						case PreloadListService.UpdateResult.FINISH:
						{
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							listExInfo = CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
							if (listExInfo != null) {
								if(listExInfo.getListInfos().size() <= 0) {
									mTitleProgress.setVisibility(View.INVISIBLE);
									mRefresh.setVisibility(View.VISIBLE);
								}
								APLog.d("now pending key :", mCloudNowKey + ":" + listExInfo.getRoot());
								setCloudListView(listExInfo.getListInfos(), true, false);
							}
							break;
						}
						default:
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							break;
					}
				}
				break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	
	/**
	 * Binder callback from the preload service. It copies the result into a Message so that
	 * mHandler, not the binder thread, touches the views.
	 */
	private IPreloadListServiceCallback mPreloadListServiceCallback = new IPreloadListServiceCallback.Stub() {
		private static final String TAG = "IPreloadListServiceCallback";
		public void notifyResult(int result) throws RemoteException {
			if (Constants.LOG_DEBUG) {APLog.d(TAG, "notifyResult() is " + result);}
			Message m = new Message();
			m.what = PRELOAD_LIST_SERVICE_NOTIFY_MSG;
			Bundle b = new Bundle();
			b.putInt(RESULT_KEY, result);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	};
	
	/**
	 * On connect, wraps the binder and registers the callback; a failed registration is only
	 * logged. On disconnect the reference is cleared, so later start() and unregister calls are
	 * skipped.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		private static final String TAG = "ServiceConnection";
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (Constants.LOG_DEBUG) {APLog.d(TAG, "onServiceConnected()");}
			mPreloadListService = IPreloadListService.Stub.asInterface(service);
			try {
				mPreloadListService.registerCallback(mPreloadListServiceCallback);
			}
			catch (RemoteException e) {
				if (Constants.LOG_ERROR) {APLog.e(TAG, e.toString());}
			}
			
		}
		public void onServiceDisconnected(ComponentName className) {
			if (Constants.LOG_DEBUG) {APLog.d(TAG, "onServiceDisconnected()");}
			mPreloadListService = null;
		}
	};

	/**
	 * Checks the state again because it may have been cleared between the post and this run, for
	 * example by a dialog button.
	 */
	private final Runnable mSyncCloudListRunnable = new Runnable() {
		public void run() {
			if (Constants.LOG_DEBUG) {APLog.d(TAG, "mSyncCloudListRunnable.run()");}
			if(mSyncCloudListState != null) {
				updateCloudList();
			}
		}
	};
	
	/**
	 * The one pending request, or null when idle. Each request starter detaches the old state's
	 * listener before replacing it, so a superseded thread reports into a state nobody listens to.
	 */
	private SyncCloudState mSyncCloudListState;

	/**
	 * Acts on the latest state of the pending request. RUNNING downloads update the progress
	 * dialog. FINISHED results are handled, and most cases then detach and clear the state so the
	 * refresh button and onResume() see no pending request.
	 */
	private void updateCloudList() {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "updateCloudList()");}
		
		switch(mSyncCloudListState.getState()) {
			case RUNNING:
				switch(mSyncCloudListState.getResult()) {
					// Repeated progress reports reuse the open dialog, because showDialog()
					// returns early while the shared dialog is showing.
					case SUCCESS_DOWNLOADING:
						showDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
						// The message carries the percentage as text; a non-numeric message shows
						// 100. Example: "42" sets the label to "42 %" and the bar to 42.
						int percent = 100;
						try {
							percent = Integer.parseInt(mSyncCloudListState.getMessage());
						}
						catch (NumberFormatException e) {
						}
						mDownloadProgressDialog.setRange(percent + " %");
						mDownloadProgressDialog.setProgress(percent);
						break;
					default:
						break;
				}
				break;
			case FINISHED:
				// Any finished result first dismisses the dialog held in the shared field, the
				// progress dialog; the id passed is not used. A dialog the result shows stays up.
				removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
				switch(mSyncCloudListState.getResult()) {
					// Loaded a folder. The breadcrumb is updated first, then the keys, rows,
					// preload start and saved last key.
					case SUCCESS_LIST:
						// Pops only while more than one name remains and not in search mode, so
						// the root label stays. Example: ["Recent", "Photos"] with action -1
						// becomes ["Recent"] and the title reads "Recent".
						if (mTempOrderAction == -1 && mCloudOrderName.size() > 1 && !(mCloudNowKey.equals(""))) {
							mCloudOrderName.remove(mCloudOrderName.size() - 1);
						}
						else if (mTempOrderAction == 1 && mTempOrderName != null) {
							mCloudOrderName.add(mTempOrderName);
						}
						if(mCloudOrderName.size() > 0) {
							mTitleText.setText(mCloudOrderName.get(mCloudOrderName.size() - 1));
							((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mCloudOrderName.get(mCloudOrderName.size() - 1));
						}
						// The result supplies the rows and both keys, so mCloudParentKey becomes
						// empty at the top level, which stops back navigation there.
						ArrayList<ListInfo> infos = mSyncCloudListState.getListInfo();
						mCloudParentKey = mSyncCloudListState.getParent();
						
						mCloudNowKey = mSyncCloudListState.getNowKey();
						// Marks the fragment as loaded, so later failures show a toast and
						// refreshCloudListView() reloads from the database.
						isFirst = 1;
						setCloudListView(infos, true);
						// Starts background preloading for the new folder when the service is
						// connected; its progress returns through mHandler.
						if (mPreloadListService != null) {
							try {
								mPreloadListService.start(mCloudNowKey);
							}
							catch (RemoteException e) {
								if (Constants.LOG_ERROR) {APLog.e(TAG, e.toString());}
							}
						}
						// The state is detached and cleared only after the preference is saved.
						// The same two steps end most cases below.
						APUtility.setPreferenceLastNowKey(getActivity(), mCloudNowKey);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					// The message is the link text, handed to the system share chooser or to the
					// clipboard.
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
					case SUCCESS_SHARE_FILE:
						// The message is a path relative to the download folder, so the folder
						// preference is put in front of it.
						String sharePath = mSyncCloudListState.getMessage();
						shareFileTo(APUtility.getPreferenceDownloadFolder(getActivity()) + sharePath);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case SUCCESS_VIEW:
						String filePath = mSyncCloudListState.getMessage();
						launchSystemViewer(APUtility.getPreferenceDownloadFolder(getActivity()) + filePath);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					// Finished without anything to show; only the state is cleared.
					case SUCCESS_NO_VIEW:
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					// Streams the returned media through openMediaPlayer(), which uses the first
					// entry and mMediaType.
					case SUCCESS_GET_MEDIA:
                        ArrayList<MediaInfo> videoInfo = mSyncCloudListState.getMediaInfo();
                        openMediaPlayer(videoInfo);
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
					// A null message falls back to the connect-timeout text. Before the first load
					// the text replaces the loading message in the empty view and the spinner is
					// hidden; otherwise it shows as a toast.
					case FAILURE:
						String msg = mSyncCloudListState.getMessage();
						if (msg == null) {
							msg = getString(R.string.alert_msg_failure_connect_timeout);
						}
						if(isFirst == -1) {
							ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
					    	prgoressBar.setVisibility(View.GONE);
							TextView textView  = (TextView) mEmptyView.findViewById(R.id.loading_textview);
							textView.setText(msg);
						}
						else Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					// The message gives the bytes already stored; a parse failure leaves 0, so
					// continuing restarts from the beginning. The state is kept, and the dialog's
					// buttons clear it.
					case FAILURE_DOWNLOADING_PARTIAL:
						mAlreadyDownloadLength = 0;
						try {
							mAlreadyDownloadLength = Long.parseLong(mSyncCloudListState.getMessage());
						}
						catch (NumberFormatException e) {
						}
						showDialog(CONTINUE_DOWNLOAD_WIZARD);
						// Recomputes the cache status icons, since a partial file now exists
						// locally.
						refreshCloudListView();
						break;
					// The message holds the account level; a non-numeric message counts as level
					// 1.
					case SUCCESS_LEVEL:
						int level = 1;
						try {
							level = Integer.parseInt(mSyncCloudListState.getMessage());
						}
						catch (NumberFormatException e) {
						}
						// Level 0 clears the saved OAuth values and shows NO_PERMISSION_LEVEL,
						// every exit of which finishes the activity. The state is left set in this
						// case.
						if(level == 0) {
							APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
							showDialog(NO_PERMISSION_LEVEL);
							break;
						}
						// getCloudList() replaces mSyncCloudListState, so the return leaves the
						// new request running.
						getCloudList(0, null, Constants.CLOUD_ROOT_PATH);
						return;
					// The login screen's result arrives as REQUEST_LOGIN, which rechecks the
					// level.
					case FAILURE_NO_LOGIN:
						Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
						startActivityForResult(loginIntent, REQUEST_LOGIN);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case FAILURE_GET_MEDIA:
                        Toast.makeText(getActivity(), R.string.alert_msg_failure_media_processing, Toast.LENGTH_LONG).show();
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
					case CANCELED:
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					// Search results. The folder being left becomes mCloudParentKey so back
					// returns to it; when already in search mode the earlier folder is kept.
					// mCloudNowKey is set to empty to mark search mode.
					case SUCCESS_SEARCH_FILE:
						ArrayList<ListInfo> searchInfos = mSyncCloudListState.getListInfo();
						String searchPattern = mSyncCloudListState.getMessage();
						if (!(mCloudNowKey.equals(""))) { 
							mCloudParentKey = mCloudNowKey;
						}
						mCloudNowKey = "";
						mTitleText.setText(getString(R.string.search_title, searchPattern));
						((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.search_title, searchPattern));
						setCloudListView(searchInfos, true);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case FAILURE_GET_PRINTCODE:
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_get_printcode), Toast.LENGTH_LONG).show();
						break;
					// Shows the code in SHOW_PRINT_CODE; the type was stored by getPrintCode().
					case SUCCESS_GET_PRINTCODE:
						String printCode = mSyncCloudListState.getMessage();
						displayPrintCode(printCode);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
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
	 * Redraws the list after a sort change or a partial download. Inside a loaded folder it
	 * reloads from the database and adds the empty placeholder if needed. Otherwise, in search
	 * mode or before a load, it re-sorts the current rows and recomputes their cache status.
	 */
	private void refreshCloudListView() {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "refreshCloudListView()");}
		if(isFirst == 1 && !(mCloudNowKey.equals(""))) {
			ListExInfo listExInfo = CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
			if (listExInfo != null) {
				setCloudListView(listExInfo.getListInfos(), true, true);
			}
		}
		else {
			// A copy is needed because setCloudListView() clears mCloudListInfos before adding the
			// given rows; passing the field itself would empty it. The ListInfo objects are
			// shared, so setCacheStatus() changes the rows on screen.
			ArrayList<ListInfo> infos = new ArrayList<ListInfo>();
			infos.addAll(mCloudListInfos);
			for (ListInfo info : infos) {
				if(info.getFileType() == 2) {
					// cache status: 0 = unknown, 1 = synced, -1 = out of date
					info.setCacheStatus(0);
					// With the status icon preference off, every file keeps status 0.
					if(APUtility.showFileStatusIcon(getActivity())) {
						// The local copy lives at download folder + parent path + "/" + name.
						// Example: folder "/sdcard/Box", path "/docs", name "a.txt" gives
						// "/sdcard/Box/docs/a.txt".
						File file = new File(APUtility.getPreferenceDownloadFolder(getActivity()) + info.getParentPath() + "/" + info.getFileName());
						if(file.exists()) {
							// A local copy matches when its length equals the cloud size and it is
							// not older than the cloud time. Example: sizes 1000 and 1000 with
							// local time ≥ cloud time gives 1; any size difference gives -1.
							if(file.length() == info.getFileSize() && 
							   file.lastModified() >= info.getFileMTime()) {
								info.setCacheStatus(1);
							}
							else {
								info.setCacheStatus(-1);
							}
						}
					}
				}
			}
			setCloudListView(infos, false);
		}
	}

	/**
	 * Same as the three-argument form with finishedPreloading false, so no placeholder row is
	 * added.
	 */
	private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix) {
		setCloudListView(infos, addPrefix, false);
	}
	
	/**
	 * Sorts the given rows and copies them into mCloudListInfos. The adapter and QuickScroll are
	 * created on first use, and the view is redrawn.
	 */
	private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix, boolean finishedPreloading) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "setCloudListView()");}	
		// A null list is shown as empty and recorded in mConfirmEmptyList.
		if (infos == null) {
			infos = new ArrayList<ListInfo>();
			mConfirmEmptyList = true;
		}
		// The "no file" placeholder is added only when the folder is empty, addPrefix is set and
		// preloading has finished.
		if (addPrefix && infos.size() <= 0 && finishedPreloading) {
			infos.add(new ListInfo(null, null, null, getString(R.string.no_any_file_or_directory), -1, -1, null, 0, " ", 0, 0, true, null));
		}
		// Sorting the subList view reorders the backing list in that range. Inside a folder, row 0
		// stays first and only rows 1..n are sorted; at the top level every row is sorted. The
		// sort type preference is read inside the comparator, once per comparison.
		Collections.sort(infos.subList((mCloudParentKey.equals("")) ? 0 : 1, infos.size()), new Comparator<ListInfo>() {
			@Override
			public int compare(ListInfo lhs, ListInfo rhs) {
				int i = 1;
				// Lower types come first, so type 1 folders sort before type 2 files before any
				// other key is compared.
				if (lhs.getFileType() > rhs.getFileType()) {
					return i;
				}
				else if (lhs.getFileType() < rhs.getFileType()) {
					return -1;
				}
				
				else {
					// Sort type 0 puts newer items first. Example: a row with time 200 sorts
					// before one with time 100, and equal times compare as 0.
					if(APUtility.getPreferenceSortType(getActivity()) == 0) {
						if (lhs.getFileMTime() > rhs.getFileMTime()) {
							return -1;
						}
						else if (lhs.getFileMTime() < rhs.getFileMTime()) {
							return i;
						}
						else {
							return 0;
						}
					}
					else if(APUtility.getPreferenceSortType(getActivity()) == 1) {
						// Name order: a lowercase letter sorts before the uppercase form of the
						// same letter ("apple" before "Apple"). Otherwise letters compare
						// case-insensitively ("b" after "A"), and other characters compare by char
						// value, ignoring case on the other side. A shorter matching prefix sorts
						// after the longer name.
						int maxIndex = lhs.getFileName().length();
						for(int k = 0; k < maxIndex; k++) {
			    			if(rhs.getFileName().length() == k)
			    				return -1;
			    			// a~z ordering
			    			if(lhs.getFileName().substring(k, k+1).matches("[a-z]")) {
			    				if(lhs.getFileName().charAt(k) - 32 == rhs.getFileName().charAt(k))
			    					return -1;
			    				else if(lhs.getFileName().substring(k, k+1).compareToIgnoreCase(rhs.getFileName().substring(k, k+1)) > 0) 
			    					return i;
			    				else if(lhs.getFileName().substring(k, k+1).compareToIgnoreCase(rhs.getFileName().substring(k, k+1)) < 0)
			    					return -1;
			    			}
			    			else if(lhs.getFileName().substring(k, k+1).matches("[A-Z]")) {
			    				if(lhs.getFileName().charAt(k) + 32 == rhs.getFileName().charAt(k))
			    					return i;
			    				else if(lhs.getFileName().substring(k, k+1).compareToIgnoreCase(rhs.getFileName().substring(k, k+1)) > 0) 
			    					return i;
			    				else if(lhs.getFileName().substring(k, k+1).compareToIgnoreCase(rhs.getFileName().substring(k, k+1)) < 0)
			    					return -1;
			    			}
			    			else {
			    				if(lhs.getFileName().substring(k, k+1).compareToIgnoreCase(rhs.getFileName().substring(k, k+1)) > 0) 
			    					return i;
			    				else if(lhs.getFileName().substring(k, k+1).compareToIgnoreCase(rhs.getFileName().substring(k, k+1)) < 0)
			    					return -1;
			    			}
		    			}
						return (rhs.getFileName().length() > maxIndex) ? i : 0;
					}
					else
					{
						// Any other sort type compares extensions case-sensitively, so "jpg" comes
						// before "png". If either side has no extension the two count as equal.
						if(lhs.getFileExtension() != null && rhs.getFileExtension() != null)
						{
							return (lhs.getFileExtension().compareTo(rhs.getFileExtension()));
						}
						else
						{
							return 0;
						}
					}
				}		
			}
		});

		// The field keeps the same list object, the one handed to the adapter's constructor; only
		// its contents change.
		mCloudListInfos.clear();
		mCloudListInfos.addAll(infos);
		// The adapter is rebuilt only when null, as after onResume() clears it. The host activity
		// must be a UnifiedBaseSlidingMenuActivity for this cast.
		if(mCloudboxAdapter == null) {
			mCloudboxAdapter = new CloudboxAdapter((UnifiedBaseSlidingMenuActivity)getActivity(), mCloudListInfos);			
            mListView.setAdapter(mCloudboxAdapter);
            QuickScroll quickscroll = (QuickScroll)getActivity().findViewById(R.id.quickscroll);
            quickscroll.init(3, mListView, mCloudboxAdapter, 1);
            quickscroll.setTextPadding(10, 10, 10, 20);

		}
		// Redraws the rows for both a new and an existing adapter.
		mCloudboxAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Starts a list request for key, saving action and name for the breadcrumb update in
	 * SUCCESS_LIST. An empty key, meaning search mode, only re-sorts the shown rows locally. The
	 * key must not be null, because the second test calls equals on it.
	 */
	private void getCloudList(int action, String name, String key) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "getCloudList()");}
		if (key != null && key.length() > 0) {
			// Detaching the old state first means a result from the request being replaced can no
			// longer reach this fragment.
			if(mSyncCloudListState != null) {
				mSyncCloudListState.setListener(null);
			}
			mSyncCloudListState = new SyncCloudState();
			mSyncCloudListState.setListener(this);
			
			ArrayList<String> parameters = new ArrayList<String>();
			mTempOrderAction = action;
			mTempOrderName = name;
			parameters.add(key);
			(new SyncCloudThread(getActivity(), mSyncCloudListState, 18, parameters)).start();
		}
		else if (key.equals("")){
			// Marks the fragment loaded, although the empty key still sends refreshCloudListView()
			// down its local re-sort path.
			isFirst = 1;
			refreshCloudListView();
		}
	}
	
	/**
	 * Starts the level check with no parameters; SUCCESS_LEVEL handles the reply.
	 */
	private void getCloudLevel() {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "getCloudLevel()");}
		if(mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		(new SyncCloudThread(getActivity(), mSyncCloudListState, 8, null)).start();
	}
	
	/**
	 * Creates a folder named name under parent. The saved action is 0 at the shown call site,
	 * which leaves the breadcrumb unchanged if a SUCCESS_LIST follows.
	 */
	private void createCloudFolder(int action, String parent, String name) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "createCloudFolder()" + parent + "c:" + action + "n:" + name);}
		if(mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(name);
		(new SyncCloudThread(getActivity(), mSyncCloudListState, 2, parameters)).start();
	}
	
	private void renameCloudFile(int action, String parent, String key, String newname, String newdesc, long mtime) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "renameCloudFile()");}
		// Passes the recent-files path as the key to refresh after the rename, rather than the
		// current folder.
		String refreshKey = Constants.CLOUD_RECENT_PATH;
		if(mSyncCloudListState != null) {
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
		// The modification time travels as decimal text, like the other numeric parameters in
		// these request lists.
		parameters.add(String.valueOf(mtime));
		parameters.add(refreshKey);
		(new SyncCloudThread(getActivity(), mSyncCloudListState, 7, parameters)).start();
	}
	
	/**
	 * Deletes key under parent and passes the recent-files path as the refresh key, as
	 * renameCloudFile() does.
	 */
	private void deleteCloudFile(int action, String parent, String key) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "deleteCloudFile()");}
		String refreshKey = Constants.CLOUD_RECENT_PATH;
		if(mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(key);
		parameters.add(refreshKey);
		(new SyncCloudThread(getActivity(), mSyncCloudListState, 5, parameters)).start();
	}
	
	/**
	 * Requests playable media for a file. The extension is kept in mMediaType for
	 * openMediaPlayer() when SUCCESS_GET_MEDIA arrives.
	 */
	private void getSingleMediaFromCloud(int action, String parent, String key, String mediaType) {
        if (Constants.LOG_DEBUG) {APLog.d(TAG, "createCloudFolder()");}
        if(mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        } 
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);
        
        ArrayList<String> parameters = new ArrayList<String>();
        mTempOrderAction = action;
        mMediaType = mediaType;
        parameters.add(parent);
        parameters.add(key);
        (new SyncCloudThread(getActivity(), mSyncCloudListState, 13, parameters)).start();
    }
	
	/**
	 * Downloads through DownloadPartialCloudThread instead of SyncCloudThread, reporting into the
	 * same state. A non-zero offset resumes a partial file; the continue dialog passes
	 * mAlreadyDownloadLength.
	 */
	private void getFileFromCloud(String parent, String key, String file_path, String file_name, long size, long offset, int type, long mtime) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "getFileFromCloud()");}
		if(mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		// The thread reads these eight values by position, so the order of the additions matters.
		parameters.add(parent);
		parameters.add(key);
		parameters.add(file_path);
		parameters.add(file_name);
		parameters.add(String.valueOf(size));
		parameters.add(String.valueOf(offset));
		parameters.add(String.valueOf(type));
		parameters.add(String.valueOf(mtime));

		(new DownloadPartialCloudThread(getActivity(), mSyncCloudListState, 3, parameters)).start();
	}
	
	/**
	 * Uploads file_path into the given folder with its own AsyncTask. It does not touch
	 * mSyncCloudListState, so it neither waits for nor replaces a pending request.
	 */
	private void putFileToCloud(String parent, String key, String file_path) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "putFileToCloud()" + parent + ":::k:::" + key);}
		// On Wi-Fi any size is allowed; otherwise the file must be at most the limit in MiB.
		// Example: with a limit of 10, files up to 10485760 bytes go through. A missing file
		// reports length 0 and passes the check.
		if ((PlatformUtility.isWifiConnected(getActivity())) || (new File(file_path)).length() <= Constants.MOBILE_NETWORK_UPLOAD_LIMIT * 1024 * 1024) {
			new UploadCloudAsyncTask(getActivity(), parent, key, file_path, false).execute(0);
		} 
		else {
			showDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
		}
	}
	
	/**
	 * Requests a share for one item; share_type is 0 or 1 from SHARE_FILE_WIZARD.
	 */
	private void shareCloudFile(String parent, String key, int share_type) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "shareCloudFile()");}
		if(mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		} 
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(parent);
		parameters.add(key);
		parameters.add(String.valueOf(share_type));
		// Also sends the type of the row at mListId, so mListId must still point at the item being
		// shared.
		parameters.add(String.valueOf(mCloudListInfos.get(mListId).getFileType()));
		(new SyncCloudThread(getActivity(), mSyncCloudListState, 9, parameters)).start();
	}
	
	/**
	 * Requests a print code for key; code_type is kept for the result dialog's title.
	 */
	private void getPrintCode(String key, String code_type) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "shareCloudFile()");}
		if(mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mPrintCodeType = code_type;
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(key);
		parameters.add(code_type);
		(new SyncCloudThread(getActivity(), mSyncCloudListState, 17, parameters)).start();
	}
	
	/**
	 * Starts a search returning at most limit results from index start; SUCCESS_SEARCH_FILE
	 * switches the fragment into search mode.
	 */
	private void searchCloudFile(String pattern, int start, int limit,  String case_sensitive) {
        if (Constants.LOG_DEBUG) {APLog.d(TAG, "searchCloudFile()");}
        if(mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);
        
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(pattern);
        parameters.add(String.valueOf(start));
        parameters.add(String.valueOf(limit));
        parameters.add(case_sensitive);
        (new SyncCloudThread(getActivity(), mSyncCloudListState, 10, parameters)).start();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "onCreate()");}
		super.onCreate(savedInstanceState);
		isFirst = -1;

		mCloudParentKey = "";
		mCloudNowKey = Constants.CLOUD_RECENT_PATH;
		mListId = 0;
	    mCloudOrderName = new ArrayList<String>();
    	mCloudListInfos = new ArrayList<ListInfo>();
    	mCloudCheckedInfos = new ArrayList<ListInfo>();
		
		imageLoader = CastApplication.getImageLoader(getActivity());
		 
	    
	    // Needed for onPrepareOptionsMenu() to be called.
	    setHasOptionsMenu(true);
	}
   
	@Override
	  public void onPrepareOptionsMenu(Menu menu) {
	    if (Constants.LOG_DEBUG) {APLog.d(TAG, "onPrepareOptionsMenu()");}
	    menu.findItem(R.id.cloud_list_refresh).setVisible(false);
	    menu.findItem(R.id.cloud_list_new).setVisible(false);
	    menu.findItem(R.id.cloud_list_upload).setVisible(false);
	    menu.findItem(R.id.cloud_list_search).setVisible(false);
	    menu.findItem(R.id.cloud_list_close).setVisible(true);
	    menu.findItem(R.id.cloud_list_sorting).setVisible(false);
	    
	  }
	
	
	@Override
	public void onResume() {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "onResume()");}
		super.onResume();
        
        if(isFirst == -1) {
			mCloudOrderName.clear();
			mCloudOrderName.add(getResources().getText(R.string.main_label_recent_list).toString());
			mTitleText.setText(mCloudOrderName.get(0));
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mCloudOrderName.get(0));
			initialEmptyView();
			mCloudboxAdapter = null;
			mListView.setAdapter(mCloudboxAdapter);
			mListView.setEmptyView(mEmptyView);
		}
	        
		// Results that arrived while paused had no listener, so the listener is reattached and the
		// latest state is processed at once.
		if(mSyncCloudListState != null) {
			mSyncCloudListState.setListener(this);
			updateCloudList();
		}
		else {
			// No request is pending, so the current folder is reloaded and the sort button is
			// matched to the saved sort type.
			initialEmptyView();
			getCloudList(0, null, mCloudNowKey);
			int sortingType = APUtility.getPreferenceSortType(getActivity());
			if(sortingType == 0)
				mTitleButton.setBackgroundResource(R.drawable.order_time_n);
			else if(sortingType == 1)
				mTitleButton.setBackgroundResource(R.drawable.order_name_n);
			else
				mTitleButton.setBackgroundResource(R.drawable.order_format_n);
		}
	}

	
	@Override
	public void onPause() {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "onPause()");}
		// Marks a loaded, idle fragment with 0; -1 is kept so an unloaded fragment still rebuilds
		// on resume.
		if(isFirst != -1 && (mSyncCloudListState == null)) { 
			isFirst = 0;
		}
		
		if(mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		
		mHandler.removeCallbacks(mSyncCloudListRunnable);
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "onDestroy()");}
		super.onDestroy();
		if(mPreloadListService != null) {
			try {
				mPreloadListService.unregisterCallback(mPreloadListServiceCallback);
			}
			catch (RemoteException e) {
				if (Constants.LOG_ERROR) {APLog.e(TAG, e.toString());}
			}
		}
		// Results already queued for this fragment are dropped with it.
		mHandler.removeCallbacksAndMessages(null);
		if (mCastManager != null) {
		     mCastManager.clearContext(getActivity());
		 }
	}
	
	/**
	 * Back goes up one folder when a parent exists; other keys, and back at the top level, go to
	 * the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "onKeyDown()");}
		boolean keyDown;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(!mCloudParentKey.equals(""))
				{
					getCloudList(-1, null, mCloudParentKey);
					keyDown = true;
					break;
				}
				// at the top level the key falls through to the activity
			default:
				keyDown = getActivity().onKeyDown(keyCode, event);
				break;
		}		
		return keyDown;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "onSaveInstanceState()");} 		   
	    removeDialog(NEW_WIZARD);
	    
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 if (Constants.LOG_DEBUG) {APLog.d(TAG, "onActivityResult()");}
		 super.onActivityResult(requestCode, resultCode, data);
		 getActivity();
		 if (resultCode == Activity.RESULT_OK) {
			 switch (requestCode) {
	         // Camera photo. A data URI is resolved to a file path; without one, the small bitmap
	         // in the "data" extra is saved as a JPEG in the cache folder and that file is
	         // uploaded.
	         case REQUEST_UPLOAD_PHOTO:
	        	 if(data.getData() != null) {
	        		 Uri uri = data.getData();
	        		 String upload_path = "";
	        		 if (uri.toString().length() > 7 && (uri.toString().substring(0, 7)).equals("content")) {
	        			 upload_path = APUtility.translateUriToFilePath(getActivity(), uri); 
	        		 } 
	        		 else {
	        			 upload_path = uri.getPath();
	        		 }
	        		 if(upload_path != null)
	        			 putFileToCloud(mCloudParentKey, mCloudNowKey, upload_path);
	        		 else
	        			 Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
	        	 }
	        	 else {
	        		 Bitmap bmp = (Bitmap) data.getExtras().get("data");
	        		 // The file is named from the capture time with a ".jpg" suffix. If saving
	        		 // fails, nothing is uploaded and no message is shown.
	        		 String fileName = APUtility.getDefaultPhotoFormat(System.currentTimeMillis()) + ".jpg";
	        		 if(bmp != null) {
	        			 if(APUtility.saveCaptureImage(APUtility.getPreferenceCacheFolder(getActivity()), fileName, bmp))
	        				 putFileToCloud(mCloudParentKey, mCloudNowKey, APUtility.getPreferenceCacheFolder(getActivity()) + "/" + fileName);
	        		 }
	        		 else {
	        			 Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
	        		 }
	        	 }
	           break;
	         // Video and audio need a data URI; without one they only show the unsupported-capture
	         // toast.
	         case REQUEST_UPLOAD_VIDEO:
	        	 if(data.getData() != null) {
	        		 Uri uri = data.getData();
	        		 String upload_path = "";
	        		 if (uri.toString().length() > 7 && (uri.toString().substring(0, 7)).equals("content")) {
	        			 upload_path = APUtility.translateUriToFilePath(getActivity(), uri);
	        		 } 
	        		 else {
	        			 upload_path = uri.getPath();
	        		 }
	        		 if(upload_path != null)
	        			 putFileToCloud(mCloudParentKey, mCloudNowKey, upload_path);
	        		 else
	        			 Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
	        	 }
	        	 else {
	        		 Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
	        	 }
	           break;
	         case REQUEST_UPLOAD_AUDIO:
	        	 if(data.getData() != null) {
	        		 Uri uri = data.getData();
	        		 String upload_path = "";
	        		 if (uri.toString().length() > 7 && (uri.toString().substring(0, 7)).equals("content")) {
	        			 upload_path = APUtility.translateUriToFilePath(getActivity(), uri); 
	        		 } 
	        		 else {
	        			 upload_path = uri.getPath();
	        		 }
	        		 if(upload_path != null)
	        			 putFileToCloud(mCloudParentKey, mCloudNowKey, upload_path);
	        		 else
	        			 Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
	        	 }
	        	 else {
	        		 Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
	        	 }
		         break;
	         // Marks the fragment unloaded so failures show in the empty view, then restarts from
	         // the level check.
	         case REQUEST_LOGIN:
	        	 isFirst = -1;
	        	 getCloudLevel();
	        	 break;
	         // Each selected path is uploaded separately, so each can show the mobile upload limit
	         // dialog.
	         case REQUEST_UPLOAD_ANY_FILE:
	        	 if(data.getStringArrayListExtra("filepath") != null) 
	        	 {
	        	 	ArrayList<String> selectFilePath = data.getStringArrayListExtra("filepath");
	        	 	for (String path: selectFilePath){
	        	 		putFileToCloud(mCloudParentKey, mCloudNowKey, path);
	        	 	}
	        	 }
	        	 else { 
	        		 Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
	        	 }
	        	 break;
	         case REQUEST_UPLOAD_ANY_MEDIA:
	        	 if(data.getStringArrayListExtra("filepath") != null) 
		        	 {
		        	 	ArrayList<String> selectFilePath = data.getStringArrayListExtra("filepath");
		        	 	for (String path: selectFilePath){
		        	 		putFileToCloud(mCloudParentKey, mCloudNowKey, path);
		        	 	}
		        	 }
		        	 else { 
		        		 Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
		        	 }
	        	 break;

	         default:
	        	 break;
	        }
		}
	}
	
	private void launchSystemViewer(String file_path) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		File f = new File(file_path);
		if (!f.exists()) {
			Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
			return;
		}
		// Takes the text after the last dot, lower-cased. Example: "Report.PDF" gives "pdf"; a
		// name with no dot yields the whole name.
		String lowerFileName = f.getName().substring((f.getName().lastIndexOf(".") + 1), (f.getName().length())).toLowerCase();
		String mimeType = MimeTypeUtility.getMimeType(lowerFileName);
		viewIntent.setDataAndType(Uri.fromFile(f),	mimeType);
		try {
			startActivity(viewIntent);
		}
		catch (ActivityNotFoundException e) {
			viewIntent.setDataAndType(Uri.fromFile(f), "application/*");
			try {
				startActivity(viewIntent);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_unknown_type), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Opens the gallery with every image row in the current list. The tapped list position is
	 * converted to an index among images only.
	 */
	private void launchPhotoViewer(int mPosition) {
		ArrayList<ListInfo> mPhotoCloudListInfos = new ArrayList<ListInfo>();
		ArrayList<String> photoKeyList = new ArrayList<String>();
		ArrayList<String> photoFileList = new ArrayList<String>();
		int photoCount = 0;
		Intent intent = new Intent(getActivity(), PhotoGalleryExtendActivity.class);
		for(int i=0;i<mCloudListInfos.size(); i++) {
			ListInfo mListinfo = mCloudListInfos.get(i);
			if(mListinfo.getFileExtension() != null && MimeTypeUtility.getMimeType(mListinfo.getFileExtension()).contains("image")) {
				photoKeyList.add(mListinfo.getFileKey());	
				photoFileList.add(mListinfo.getFileName());	
				mPhotoCloudListInfos.add(mListinfo);
				// Example: rows [folder, a.jpg, b.txt, c.png] with position 3 give the image lists
				// [a.jpg, c.png] and start position 1.
				if(mPosition == i)
					mPosition = photoCount;
				photoCount++;
			}
			
		}
		intent.putStringArrayListExtra("photoKeyList", photoKeyList);
		intent.putStringArrayListExtra("photoFileList", photoFileList);
		intent.putExtra("startPosition", mPosition);
		startActivity(intent);
	}

	/**
	 * Sends a local file through the system chooser, using the same extension-to-MIME step as
	 * launchSystemViewer().
	 */
	private void shareFileTo(String file_path) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		File f = new File(file_path);
		if (!f.exists()) {
			Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
			return;
		}
		String lowerFileName = f.getName().substring((f.getName().lastIndexOf(".") + 1), (f.getName().length())).toLowerCase();
		String mimeType = MimeTypeUtility.getMimeType(lowerFileName);
		shareIntent.setType(mimeType);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)); 
		startActivity(Intent.createChooser(shareIntent, getString(R.string.alert_label_share_file_to, f.getName())));
	}
	
	/**
	 * Plays the first returned media item, either in LocalPlayerActivity with cast metadata or in
	 * the system player. hdUrl swaps "q=n" for "q=h" in the item's URL; sdUrl is the URL
	 * unchanged.
	 */
	private void openMediaPlayer(ArrayList<MediaInfo> videoInfo) { 
		final MediaInfo thisMediaInfo= videoInfo.get(0);
        final Intent intent = new Intent(Intent.ACTION_VIEW);            
        boolean hdStreaming = APUtility.hdStreamingUpdate(getActivity());
        boolean mSystemPlayer = APUtility.systemPlayergUpdate(getActivity());
        final String hdUrl = (thisMediaInfo.getVideoUrl()).replace("q=n", "q=h");
        final String sdUrl = (thisMediaInfo.getVideoUrl());

        // Created on the calling thread, normally the main thread, so work posted from the helper
        // threads below starts activities there.
        Handler handler = new Handler();
        intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl()), 
                "video/*");
        // On API 19 and above, audio items swap "q=n" for "q=mp3" and use the "audio/mp3" type;
        // later steps test for that type.
        if((android.os.Build.VERSION.SDK_INT >= 19) && MimeTypeUtility.getMimeType(mMediaType).contains("audio")) {
        	intent.setDataAndType( Uri.parse(thisMediaInfo.getVideoUrl().replace("q=n", "q=mp3")), "audio/mp3");
        }
        
		// Without the system player preference, the app's own player is used, with cast metadata
		// built from the item's title, description, publish time and thumbnail.
		if(!mSystemPlayer) {			
			Runnable r = new Runnable() { 
	            public void run() {
	            	handler.post(new Runnable() {
						@Override
						public void run() {
							intent.setDataAndType(Uri.parse(hdUrl), 
			                        "video/*");
			                String availableUrl = hdUrl;
			                // The thumbnail URL is used with every "n_" removed.
			                WebImage wi = new WebImage(Uri.parse(thisMediaInfo.getThumb().replace("n_", "")));
				            MediaMetadata mMediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
							mMediaMetadata.putString(MediaMetadata.KEY_TITLE, thisMediaInfo.getTitle());
							mMediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, thisMediaInfo.getDescription());
							mMediaMetadata.putString(MediaMetadata.KEY_STUDIO, thisMediaInfo.getPubTime());
							mMediaMetadata.addImage(wi);
							mMediaMetadata.addImage(wi);
							com.google.android.gms.cast.MediaInfo mediaInfo;
							// Audio uses the "q=mp3" URL and "audio/mp3" type; video uses hdUrl as
							// "video/mp4". The player activity receives the media as an extra with
							// shouldStart false.
							if(MimeTypeUtility.getMimeType(mMediaType).contains("audio")) {
								mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(thisMediaInfo.getVideoUrl().replace("q=n", "q=mp3"))
								.setContentType("audio/mp3")
								.setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
								.setMetadata(mMediaMetadata)
								.build();
							}
							else
							{
								mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(availableUrl)
					            .setContentType("video/mp4")
					            .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
					            .setMetadata(mMediaMetadata)
					            .build();
							}
							Intent intent = new Intent(getActivity(), LocalPlayerActivity.class);
							intent.putExtra("media", Utils.fromMediaInfo(mediaInfo));
							intent.putExtra("shouldStart", false);
							startActivity(intent);
						}
	            	});
	            }
	        };
	        
	        Thread mThread = new Thread(r);
	        mThread.start();
		}else {   
			// With HD streaming on and a non-audio item, the HD URL is probed with a network call
			// on a separate thread before the player starts.
			if(hdStreaming && !"audio/mp3".equals(intent.getType())) {
		    
			    Runnable r = new Runnable() { 
		            public void run() {
		                final int data = HttpRequest.getCode(hdUrl);
		            	handler.post(new Runnable() {
							@Override
							public void run() {
								// Only status 200 keeps the HD URL; any other status falls back to
								// sdUrl.
								if(data != 200){
					            	intent.setDataAndType(Uri.parse(sdUrl), 
					                        "video/*");
					                String availableUrl = sdUrl;
					                
					    		}
					            else {
					            	intent.setDataAndType(Uri.parse(hdUrl), 
					                        "video/*");
					                String availableUrl = hdUrl;					            
					            }
								startActivity(intent);
							}
		            	});
		            }
		        };
		        
		        Thread mThread = new Thread(r);
		        mThread.start();
		        
				
			}
			else {
				// Without HD streaming, video plays from sdUrl, while an audio intent keeps its
				// "q=mp3" URL.
				if(!"audio/mp3".equals(intent.getType()))
					intent.setDataAndType(Uri.parse(sdUrl), 
                        "video/*");
				startActivity(intent);
			}
		}
	}
	              

	/**
	 * Stores the code so the SHOW_PRINT_CODE dialog can read it.
	 */
	private void displayPrintCode(String printCode) {
		mPrintCode = printCode;
		showDialog(SHOW_PRINT_CODE);
	}

	private void shareLinkTo(String link) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_file_subject_text));
		// The link is added directly after the body text, with no separator.
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_file_body_text) + link); 
		startActivity(Intent.createChooser(shareIntent, getString(R.string.alert_label_share_link_to)));
	}
	
	/**
	 * Copies the link with the android.text ClipboardManager and confirms with a toast.
	 */
	private void copyLinkTo(String link) {
		ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		clipboard.setText(link);
		Toast.makeText(getActivity(), getString(R.string.alert_label_copy_link_to_clipboard), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Restores the spinner and loading text in the empty view, undoing what a FAILURE result
	 * writes there.
	 */
	private void initialEmptyView() {
		((ProgressBar) mEmptyView.findViewById(R.id.loading_progress)).setVisibility(View.VISIBLE);
		TextView textView  = (TextView) mEmptyView.findViewById(R.id.loading_textview);
    	textView.setText(getString(R.string.gallery_loading));
    	
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int childCount = mListView.getChildCount();
    	APLog.e("tag", "ON SCROLL");
        for(int i=0; i<childCount; i++)
    	{
    		View mChild = mListView.getChildAt(i);
    		CheckBox itemCheckbox = (CheckBox)mChild.findViewById(R.id.list_item_checkbox);
    		ImageView itemToolBox = (ImageView)mChild.findViewById(R.id.list_item_indicator);
        	itemCheckbox.setChecked(false);
    		itemCheckbox.setVisibility(View.VISIBLE);
    		itemToolBox.setVisibility(View.GONE);
    	}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
   	}

	/**
	 * Shows a one-time style showcase that points at the media route button.
	 */
	private void showFtu() {
	        new ShowcaseView.Builder(getActivity())
            .setTarget(new ActionViewTarget(getActivity(), ActionViewTarget.Type.MEDIA_ROUTE_BUTTON))
            .setContentTitle(R.string.touch_to_cast)
            .build();
    }
	
	/**
	 * The field keeps its reference after dismissal, so the isShowing() check in
	 * SYNC_CLOUD_DONWLOADING_PROGRESS then sees the dialog as not showing and builds a new one.
	 */
	protected void removeDialog(int SYNC_CLOUD_DONWLOADING_PROGRESS2) {
		if (dialog != null) {
	        dialog.dismiss();
		}		
	}
	
	/**
	 * Builds a fresh dialog for id, stores it in the shared field and shows it. SHOW_PRINT_CODE
	 * shows its own dialog and returns, the progress case may return early, and an unknown id
	 * stores null and shows nothing.
	 */
	protected void showDialog(int id) {
		if (Constants.LOG_DEBUG) {APLog.d(TAG, "onCreateDialog()");}
	    switch(id) {
	         // The item positions must follow the select_new_file_items array: folder, photo,
	         // video, then sound. Captures return to onActivityResult() under their request codes.
	         case NEW_WIZARD:
	        	 AlertDialog.Builder new_dialog = new AlertDialog.Builder(getActivity());
	        	 new_dialog.setTitle(R.string.menu_new);
	        	 new_dialog.setItems(R.array.select_new_file_items, new DialogInterface.OnClickListener() {
	        		 public void onClick(DialogInterface dialog2, int which) {
	        			 switch(which)
	        			 {
	        			 	case 0:
				 				showDialog(CREATE_FOLDER_WIZARD);	
				      		break;
				      		case 1:
				      			Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				                startActivityForResult(intent1, REQUEST_UPLOAD_PHOTO);
			                break;
				      		case 2:
				      			Intent intent2 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		                        startActivityForResult(intent2, REQUEST_UPLOAD_VIDEO);
			               break;
				      		case 3:
				      			// Uses the sound recorder action string as given;
				      			// onActivityResult() needs a data URI from it.
				      			Intent intent3 = new Intent("android.provider.MediaStore.RECORD_SOUND");
		                        startActivityForResult(intent3, REQUEST_UPLOAD_AUDIO);
			               break;	 
	        			 }
	        		 }
	        	 });
	        	 dialog = new_dialog.create();	
	        	 break;	
		     // Creates a folder inside mCloudNowKey. An empty name or one rejected by
		     // regularFileNameFormat() opens FILENAME_FORMAT_FAILURE instead.
		     case CREATE_FOLDER_WIZARD:
		         LayoutInflater factory0 = LayoutInflater.from(getActivity());
		         final View create_folder = factory0.inflate(R.layout.create_folder, null);
		         final EditText foldeName = (EditText) create_folder.findViewById(R.id.create_folder_name);
		         dialog = new AlertDialog.Builder(getActivity())
		    		.setTitle(R.string.alert_title_create_folder)
		    		.setView(create_folder)
		            .setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		 if (foldeName.getText().length() > 0 && APUtility.regularFileNameFormat(foldeName.getText().toString())) {
		            			 createCloudFolder(0,mCloudNowKey, foldeName.getText().toString());
		            		 }
		            		 else {
		            			 showDialog(FILENAME_FORMAT_FAILURE);
		            		 }
		            	}
		            })
		            .setNegativeButton(R.string.alert_label_cancel_button,  new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {}
		            })
		            .create();
		    	 break;
		     // Item 0 picks media, item 1 picks files; both return lists of paths under their
		     // request codes.
		     case UPLOAD_LIST_WIZARD:
		    	 AlertDialog.Builder upload_dialog = new AlertDialog.Builder(getActivity());		    	 
		    	 upload_dialog.setTitle(R.string.menu_upload);
		    	 upload_dialog.setItems(R.array.select_upload_file_items, new DialogInterface.OnClickListener() {
		      		      public void onClick(DialogInterface dialog2, int which) {
		      		         switch(which){
		      		         	case 0:
		      		         		Intent intent5 = new Intent(getActivity(), MultiImageChooserActivity.class);
		    	                    startActivityForResult(intent5, REQUEST_UPLOAD_ANY_MEDIA);
		      		         	break;
		      		         	case 1:
			    	                Intent intent3 = new Intent(getActivity(), LocalListActivity.class);
			    	                startActivityForResult(intent3, REQUEST_UPLOAD_ANY_FILE);
								break;
		      		         }
		      		      }
		      		   });
		    	 dialog = upload_dialog.create();
		         break;
		     // Titled with the row's name. Files and folders get different item arrays, and the
		     // switch positions below must match each array's order.
		     case EDIT_LIST_WIZARD:
		    	 AlertDialog.Builder dialog2 = new AlertDialog.Builder(getActivity());
		    	 dialog2.setTitle(mCloudListInfos.get(mListId).getFileName());
		    	 if(mCloudListInfos.get(mListId).getFileType() == 2)
		    	 {
		    		 dialog2.setItems(R.array.select_edit_file_items, new DialogInterface.OnClickListener() {
			      		      public void onClick(DialogInterface dialog3, int which) {
			      		         switch(which){
				      		         	case 0:
				      		         		// Open follows the same rule as a tap: an out-of-date
				      		         		// local copy first asks through OPEN_FILE_WIZARD.
				      		         		if(mCloudListInfos.get(mListId).getCacheStatus() == -1 ) {
				      		         			showDialog(OPEN_FILE_WIZARD);
				      		         		}
				      		         		else {
				      		         			getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 0,
				      		         				mCloudListInfos.get(mListId).getFileMTime());
				      		         		}
				      		         	break;
				      		         	case 1:
				      		         		getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 1, 
				      		         			mCloudListInfos.get(mListId).getFileMTime());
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
		    	 else
		    	 {
		    		 // Folder items: open with action 1, which pushes the folder name, then
		    		 // rename, then delete.
		    		 dialog2.setItems(R.array.select_edit_dir_items, new DialogInterface.OnClickListener() {
			      		      public void onClick(DialogInterface dialog3, int which) {
			      		         switch(which){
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
		    	 dialog = dialog2.create();
		    	 break;
		     // Prefills the current name and validates the new one the same way as folder
		     // creation.
		     case RENAME_FILE_WIZARD:
		    	 LayoutInflater factory2 = LayoutInflater.from(getActivity());
		         final View rename_file = factory2.inflate(R.layout.rename_file, null);
		         final EditText fileName = (EditText) rename_file.findViewById(R.id.rename_file_name);
		         fileName.setText(mCloudListInfos.get(mListId).getFileName());
		         // The row is captured when the dialog is built, so the rename targets it even if
		         // mListId changes before OK is pressed.
		         final ListInfo renameInfo = mCloudListInfos.get(mListId);
		         dialog = new AlertDialog.Builder(getActivity())
		    		.setTitle(R.string.alert_title_rename_file)
		    		.setView(rename_file)
		            .setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		 if (fileName.getText().length() > 0 && APUtility.regularFileNameFormat(fileName.getText().toString())) {
		            			 renameCloudFile(0, renameInfo.getParentKey(), renameInfo.getFileKey(), fileName.getText().toString(), "", renameInfo.getFileMTime());
		            		 }
		            		 else {
		            			 showDialog(FILENAME_FORMAT_FAILURE);
		            		 }
		            	}
		            })
		            .setNegativeButton(R.string.alert_label_cancel_button,  new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog2, int whichButton) {}
		            })
		            .create();
		    	 break;
		     // The message depends on whether the row is a folder (type 1); the row is captured at
		     // build time, as in rename.
		     case DELETE_FILE_WIZARD:
		    	 AlertDialog.Builder delete_file = new AlertDialog.Builder(getActivity());
				 delete_file.setTitle(mCloudListInfos.get(mListId).getFileName());
				 if(mCloudListInfos.get(mListId).getFileType() == 1)
					 delete_file.setMessage(R.string.alert_label_delete_folder);
				 else
					 delete_file.setMessage(R.string.alert_label_delete_file);
				 final ListInfo deleteInfo = mCloudListInfos.get(mListId);
				 delete_file.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   deleteCloudFile(0, deleteInfo.getParentKey(), deleteInfo.getFileKey());
	                   }
			     });
				 delete_file.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog, int which) {}
	             });
				 dialog = delete_file.create();
		    	 break;
		     // Item 0 downloads with type 2 and ends in SUCCESS_SHARE_FILE; items 1 and 2 request
		     // a share of type 0 and 1.
		     case SHARE_FILE_WIZARD:
		    	 AlertDialog.Builder share_file = new AlertDialog.Builder(getActivity());
				 share_file.setTitle(mCloudListInfos.get(mListId).getFileName());
				 
				 share_file.setItems(R.array.select_share_file_item, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
		      		         switch(which){
			      		         	case 0:
			      		         		getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 2,  
			      		         				mCloudListInfos.get(mListId).getFileMTime());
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
		    	 
				 dialog = share_file.create();
		    	 break;
		     // A wait dialog that cannot be dismissed by the back key.
		     case SYNCED_CLOUD_LIST_RUNNING:	
		    	 ProgressDialog waiting_dialog = new ProgressDialog(getActivity());
		    	 waiting_dialog.setMessage(getString(R.string.alert_msg_wait_for_syncing));
		    	 waiting_dialog.setCancelable(false);		    	 
		    	 dialog = waiting_dialog;
		    	 break;
		     case SYNC_CLOUD_DONWLOADING_PROGRESS:
		    	 // Returns early while the shared dialog is showing, so progress updates do not
		    	 // stack new dialogs; the existing mDownloadProgressDialog keeps receiving values.
		    	 if(dialog != null && dialog.isShowing()) {
		    		 return; 
		    	 }
		    	 mDownloadProgressDialog = new DownloadProgressDialog(getActivity(), R.style.CustomProgressDialog);
		    	 // Icon and name come from the row at mListId, which the item click or menu set
		    	 // before the download started.
		    	 mDownloadProgressDialog.setImage(mCloudListInfos.get(mListId).getFileIconRsc());
		    	 mDownloadProgressDialog.setMessage(mCloudListInfos.get(mListId).getFileName());
		    	 // Cancel only asks the pending request to stop; the dialog closes when its
		    	 // FINISHED state arrives.
		    	 mDownloadProgressDialog.setButton(getString(R.string.alert_label_cancel_button), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mSyncCloudListState != null) {
							mSyncCloudListState.requestCancel();
						}
					}
					
				});
		    	 mDownloadProgressDialog.setCancelable(false);
		    	 dialog = mDownloadProgressDialog;
		    	 break;
		     // Every way out of this dialog finishes the activity: activate opens the site first,
		     // and close or cancel leave directly.
		     case NO_PERMISSION_LEVEL:
		    	 AlertDialog.Builder no_level = new AlertDialog.Builder(getActivity());
		    	 no_level.setTitle(R.string.alert_msg_failure_title);
		    	 no_level.setMessage(R.string.alert_msg_failure_no_permission_level);
		    	 no_level.setPositiveButton(R.string.alert_label_activate_button,  new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	Uri activateUrl = Uri.parse(Constants.ACTIVATE_WEB_SITE_URL);
		                	startActivity(new Intent(Intent.ACTION_VIEW, activateUrl));
		                	getActivity().finish();
		                }
		         });
		    	 no_level.setNegativeButton(R.string.alert_label_close_button,  new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {			             
		                	getActivity().finish();
		                }
		         });
		    	 no_level.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                @Override
		                public void onCancel(DialogInterface dialog) {
		                	getActivity().finish();
		                }
		         });
		    	 dialog = no_level.create();
		    	 break; 
		     case FILENAME_FORMAT_FAILURE:
		    	 AlertDialog.Builder format_failure = new AlertDialog.Builder(getActivity());
		    	 format_failure.setTitle(R.string.alert_msg_failure_title);
		    	 // Appends the characters that are not allowed; the Java escapes display as
		    	 // \/:*?"<>|.
		    	 format_failure.setMessage(getString(R.string.alert_msg_failure_filename_format) + " \\/:*?\"<>|");
		    	 format_failure.setPositiveButton(R.string.alert_label_ok_button,  new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {}
		         });
		    	 dialog = format_failure.create();
		    	 break;
		     // Clears the stored auth serial and OAuth values, starts login and finishes the
		     // activity.
		     case UPGRADE_VERSION_RELOGIN:
		    	 AlertDialog.Builder upgrade_relogin = new AlertDialog.Builder(getActivity());
		    	 upgrade_relogin.setTitle(R.string.alert_msg_upgrade_message_title);
		    	 upgrade_relogin.setMessage(R.string.alert_msg_upgrade_message);
		    	 upgrade_relogin.setPositiveButton(R.string.alert_label_close,  new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	APUtility.setPreferenceAuthSN(getActivity(), null);
		                	APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
    		            	Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
    		            	startActivityForResult(loginIntent, REQUEST_LOGIN);
		                	getActivity().finish();
		                }
		         });		    	 
		    	 dialog = upgrade_relogin.create();
		    	 break;
		     // The checked item is the saved sort type, so positions 0 to 2 must match the values
		     // setCloudListView() reads: time, name, then type.
		     case SORTING_WIZARD:			    	 
		    	 AlertDialog.Builder sorting = new AlertDialog.Builder(getActivity());
		    	 sorting.setTitle(R.string.alert_title_sorting_by);
		    	 sorting.setSingleChoiceItems(R.array.select_sorting_items, APUtility.getPreferenceSortType(getActivity()), new DialogInterface.OnClickListener(){
			    	 	public void onClick(DialogInterface dialog, int whichButton){ 
			    	 		switch(whichButton) {
	    	 					case 0:
	    	 						mTitleButton.setBackgroundResource(R.drawable.order_time_n);
	    	 						break;
			    	 			case 1:
			    	 				mTitleButton.setBackgroundResource(R.drawable.order_name_n);
	    	 						break;
			    	 			case 2:
			    	 				mTitleButton.setBackgroundResource(R.drawable.order_format_n);
	    	 						break;
			    	 			default:
			    	 				break;
			    	 		}
			    	 		// Saves before refreshing, because the comparator reads the preference
			    	 		// during the sort.
			    	 		APUtility.setPreferenceSortType(getActivity(), whichButton);
			    	 		refreshCloudListView();
			    	 		dialog.dismiss();			    	 		
			    	 	}
			    	 });
		    	 dialog = sorting.create();
		    	 break;
		     // Item 0 opens the local copy if the file exists and downloads it otherwise; item 1
		     // always downloads from offset 0.
		     case OPEN_FILE_WIZARD:
		    	 AlertDialog.Builder open_file = new AlertDialog.Builder(getActivity());
		    	 open_file.setTitle(R.string.alert_title_open_file_from);
		    	 open_file.setItems(R.array.select_download_file_items, new DialogInterface.OnClickListener() {
		      		 public void onClick(DialogInterface dialog, int which) {
		                 switch(which){
			                 	case 0:
			                 		File f = new File(APUtility.getPreferenceDownloadFolder(getActivity()) + mCloudListInfos.get(mListId).getParentPath() +  "/" + mCloudListInfos.get(mListId).getFileName());
			                 		
			                 		if(f.exists()) {
			                        	launchSystemViewer(APUtility.getPreferenceDownloadFolder(getActivity()) + mCloudListInfos.get(mListId).getParentPath() +  "/" + mCloudListInfos.get(mListId).getFileName());
			                        }
			                 		else {
			                 			getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 0,
			                 					mCloudListInfos.get(mListId).getFileMTime());
			                 		}
		                 			break;
			                 	case 1:
			                 		getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 0,
			                 				mCloudListInfos.get(mListId).getFileMTime());
		                 		default:
		                 			break;
		                 }
		      		  }
		    	 });
		    	 dialog = open_file.create();
		    	 break;
		     // Shown after a partial download. Continue resumes from mAlreadyDownloadLength;
		     // delete removes the local partial file. Delete, cancel and back each clear the state
		     // that FAILURE_DOWNLOADING_PARTIAL left in place.
		     case CONTINUE_DOWNLOAD_WIZARD:
			     AlertDialog.Builder continue_download_dialog = new AlertDialog.Builder(getActivity());
			     continue_download_dialog.setTitle(R.string.alert_title_partial_download_interrupt);
			     continue_download_dialog.setMessage(R.string.alert_msg_failure_continue_partial_download);
			     continue_download_dialog.setPositiveButton(R.string.alert_label_continue_transfer_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), mAlreadyDownloadLength, 0,
									mCloudListInfos.get(mListId).getFileMTime());
						}
			     });
			     continue_download_dialog.setNeutralButton(R.string.alert_label_delete_button, new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							File f = new File(APUtility.getPreferenceDownloadFolder(getActivity()) + mCloudListInfos.get(mListId).getParentPath() +  "/" + mCloudListInfos.get(mListId).getFileName());
			                if(f.exists())
			                	f.delete();
			                mSyncCloudListState.setListener(null);
		            		mSyncCloudListState = null; 
						}
				 });
			     continue_download_dialog.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						 mSyncCloudListState.setListener(null);	
						mSyncCloudListState = null; 
					}
			     });
			     continue_download_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                @Override
		                public void onCancel(DialogInterface dialog) {
		                	mSyncCloudListState.setListener(null);		 
							mSyncCloudListState = null; 
		                }
		         });
			     dialog = continue_download_dialog.create();
		     	 break;
		     // The message includes the limit value. The button only opens Wi-Fi settings, and the
		     // upload is not retried from here.
		     case MOBILE_UPLOAD_LIMIT_WIZARD:
			     AlertDialog.Builder mobile_upload_limit_dialog = new AlertDialog.Builder(getActivity());
			     mobile_upload_limit_dialog.setTitle(R.string.alert_msg_failure_title);
			     mobile_upload_limit_dialog.setMessage(getString(R.string.alert_msg_failure_mobile_upload_limit, Constants.MOBILE_NETWORK_UPLOAD_LIMIT));
			     mobile_upload_limit_dialog.setPositiveButton(R.string.alert_label_turn_on_wifi, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			        }
			     });
			     mobile_upload_limit_dialog.setNegativeButton(R.string.alert_label_cancel_button,  new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {}
		         });
			     dialog = mobile_upload_limit_dialog.create();
		     	 break;
		     case OVERFLOW_OPERATION_WIZARD:
		    	 AlertDialog.Builder overflow_operation = new AlertDialog.Builder(getActivity());
		    	 overflow_operation.setTitle(mCloudListInfos.get(mListId).getFileName());
		    	 String[] overflowOperationItemWithImage = getResources().getStringArray(R.array.select_overflow_operation_item);
		    	 String[] overflowOperationItem = { overflowOperationItemWithImage[0], overflowOperationItemWithImage[1], overflowOperationItemWithImage[2] };
		    	 String[] overflowOperationItemSimple =  {overflowOperationItemWithImage[0] };
		    	 
		    	 // Compares the first 5 characters of the MIME type. Example: "image/png" gives
		    	 // "image" and selects the full list.
		    	 if(MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring((0), (5)).equalsIgnoreCase("video") 
		    			 || MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring((0), (5)).equalsIgnoreCase("audio")
		    			 || MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).equalsIgnoreCase("application/*") ) {
		    		 overflowOperationItem = overflowOperationItemSimple;
		    	 }
		    	 else if(MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring((0), (5)).equalsIgnoreCase("image")) {
		    		 overflowOperationItem = overflowOperationItemWithImage;
		    	 }
		    	 APLog.e("mimetype", MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()));
		    	 // Item 0 renames; items 1 to 3 request print codes of different types, and item 3
		    	 // exists only in the full image list.
		    	 overflow_operation.setItems(overflowOperationItem, new DialogInterface.OnClickListener() {
		      		 public void onClick(DialogInterface dialog, int which) {
		                 switch(which){
		                 	case 0:
		                 		showDialog(RENAME_FILE_WIZARD);
		                 		break;
		                 	case 1:
		                 		getPrintCode(mCloudListInfos.get(mListId).getFileKey(), "ibon");
		                 		break;
		                 	case 2:
		                 		getPrintCode(mCloudListInfos.get(mListId).getFileKey(), "fami");
		                 		break;
		                 	case 3:
		                 		getPrintCode(mCloudListInfos.get(mListId).getFileKey(), "likoda");
		                 		break;
		                 	default:
		                 		break;
		                 }
		      		  }
		    	 });
		    	 dialog = overflow_operation.create();
		    	 break;
		     // Titled with the code type followed by a resource text. Close just dismisses; the
		     // other button copies the code to the clipboard.
		     case SHOW_PRINT_CODE:
		    	 AlertDialog.Builder print_code = new AlertDialog.Builder(getActivity());	    	 
		    	 print_code.setTitle(mPrintCodeType + getResources().getString(R.string.alert_msg_print_code_title));
		    	 print_code.setMessage(mPrintCode);
		    	 print_code.setPositiveButton(R.string.alert_label_close,  new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {}
		         });
			     print_code.setNegativeButton(R.string.alert_label_copy_to_clipboard,  new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		                	clipboard.setText(mPrintCode);
		                	Toast.makeText(getActivity(), getString(R.string.alert_label_copy_code_to_clipboard), Toast.LENGTH_SHORT).show();
		                }
		         });  
		    	 // kept out of the shared field so removeDialog() does not dismiss it, and the
		    	 // dialog held there is not shown again
		    	 Dialog printCodeDialog = print_code.create();
		    	 printCodeDialog.show();
		    	 return;
		     default:
		    	 dialog = null;
	     }
	     if (dialog != null) {
	 		dialog.show();	 
	 	}
	}
	
}
