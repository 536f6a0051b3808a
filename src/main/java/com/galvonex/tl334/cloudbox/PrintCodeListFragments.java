/*
 * Shows a cloud folder listing, with search results, file actions and print-code lookups, in one
 * fragment. Each server request detaches the previous SyncCloudState, creates a new one with this
 * fragment as listener, and starts a worker thread given an operation code and an ordered list of
 * string parameters. When that state changes, onSyncCloudListStateChanged posts
 * mSyncCloudListRunnable to mHandler, and updateCloudList acts on the state and result, usually
 * dropping the state afterwards. Folder titles live on a stack in mCloudOrderName, which is pushed
 * or popped according to mTempOrderAction when a list arrives. Every dialog goes through
 * showDialog, which builds into the shared dialog field. Preload-service notifications reach
 * mHandler as Messages.
 */
package com.galvonex.tl334.cloudbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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
import android.provider.SearchRecentSuggestions;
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Receives worker-thread results through SyncCloudListener and supplies an AbsListView scroll
 * handler that resets visible rows. The BaseFragment overrides further down let the host drive
 * refresh, sorting, search, back navigation and row-button clicks.
 */
public class PrintCodeListFragments extends BaseFragment implements SyncCloudListener, AbsListView.OnScrollListener {

	private static final String TAG = "PrintCodeListFragment";
	// UI mapping for cloud files
	private static final int CURRENT_TAB_ID = R.id.cloud_list;
	private MenuItem mediaRouteMenuItem;
	private IVideoCastConsumer mCastConsumer;
	private VideoCastManager mCastManager;


	// wizard types
	private static final int NEW_WIZARD                        = 0;
	private static final int CREATE_FOLDER_WIZARD              = 1;
	private static final int UPLOAD_LIST_WIZARD                = 2;
	private static final int EDIT_LIST_WIZARD                  = 3;
	private static final int RENAME_FILE_WIZARD                = 4;
	private static final int DELETE_FILE_WIZARD                = 5;
	private static final int SHARE_FILE_WIZARD                 = 6;
	private static final int SYNCED_CLOUD_LIST_RUNNING         = 7;
	private static final int SYNC_CLOUD_DONWLOADING_PROGRESS   = 8;
	private static final int NO_PERMISSION_LEVEL               = 9;
	private static final int FILENAME_FORMAT_FAILURE           = 10;
	private static final int SORTING_WIZARD                    = 11;
	private static final int OPEN_FILE_WIZARD                  = 12;
	private static final int CONTINUE_DOWNLOAD_WIZARD          = 13;
	private static final int MOBILE_UPLOAD_LIMIT_WIZARD        = 14;
	private static final int OVERFLOW_OPERATION_WIZARD         = 15;
	private static final int SHOW_PRINT_CODE                   = 16;

	// request types
	private final int REQUEST_UPLOAD_PHOTO                     = 0;
	private final int REQUEST_UPLOAD_VIDEO                     = 1;
	private final int REQUEST_UPLOAD_AUDIO                     = 2;
	private final int REQUEST_UPLOAD_ANY_FILE                  = 3;
	private final int REQUEST_UPLOAD_ANY_MEDIA                 = 5;
	private final int REQUEST_LOGIN                            = 4;
	/**
	 * Negative id for the relogin dialog in showDialog, kept apart from the 0 to 16 range of the
	 * wizard ids.
	 */
	private static final int UPGRADE_VERSION_RELOGIN           = -190;

	private static final int CORAL 							   = Color.parseColor("#f0f76541");
	private static final int CORAL_DARK                        = Color.parseColor("#e0e55b3c");
	private static final int CORAL_HANDLE                      = Color.parseColor("#80f76541");

	// Notification
	private static final int PRELOAD_LIST_SERVICE_NOTIFY_MSG = 1;

	/**
	 * Bundle key for the int result that the preload callback puts into the Message and mHandler
	 * reads back.
	 */
	private static final String RESULT_KEY = "result";

	// private member instance
	private IPreloadListService mPreloadListService;

	// private ui instance
	private String[]                           mLocations;
	private Button                             mTitleButton;
	private TextView                           mTitleText;
	private ProgressBar                        mTitleProgress;
	private ImageButton                        mRefresh;
	private ImageButton	                       mNew;
	private ImageButton                        mUpload;
	private ImageButton                        mMultiple;
	private ImageButton                        mMove;
	private ImageButton                        mDelete;

	// Cloud List View
	private ListView                           mListView;

	private SwipeRefreshLayout                 mSwipeRefreshLayout;
	private LinearLayout                       mLoadingMask;
	private LinearLayout                       mEmptyView;
	private TextView                           mLoadingText;

	/**
	 * The one dialog reference shared by showDialog and removeDialog. A new dialog overwrites it,
	 * so only the most recently built dialog can be dismissed through removeDialog.
	 */
	private Dialog                             dialog = null;

	// Cloud List Content
	private boolean                            mConfirmEmptyList;
	/**
	 * Load phase flag. -1 (set in onCreate and after login) means no list has been shown yet:
	 * onResume then resets the title and adapter, and a FAILURE result is written into the empty
	 * view instead of a Toast. 1 is set once a list or search has loaded and makes
	 * refreshCloudListView reread the database. onPause sets 0 when no request is pending.
	 */
	private int                                isFirst;
	/**
	 * Stack of folder titles. The last entry is the title shown. SUCCESS_LIST pushes
	 * mTempOrderName for action 1 and pops for action -1.
	 */
	private ArrayList<String>                  mCloudOrderName;
	private ArrayList<ListInfo>                mCloudListInfos;
	/**
	 * Key of the parent folder, used by back navigation. An empty string means there is nothing to
	 * go back to.
	 */
	private String                             mCloudParentKey;
	/**
	 * Key of the folder on screen. An empty string marks search results, which several handlers
	 * treat as a mode with no folder to reload.
	 */
	private String                             mCloudNowKey;
	private String                             mMediaType;
	/**
	 * Index into mCloudListInfos of the entry that the open dialog or row menu acts on. It is set
	 * on click, long click or row-button click and read later by dialog buttons.
	 */
	private int                                mListId;
	private int                                mPreviousListId;

	// Cloud File Content
	private ArrayList<ListInfo>                mCloudCheckedInfos;
	/**
	 * Navigation action of the last list-type request: -1 pops the title stack, 1 pushes
	 * mTempOrderName, 0 keeps it. It is read when SUCCESS_LIST arrives.
	 */
	private int                                mTempOrderAction;
	private String                             mTempOrderName;

	// Sync Cloud List State
	private SyncCloudState                     mSyncCloudListState;
	/**
	 * Byte count from a FAILURE_DOWNLOADING_PARTIAL result. CONTINUE_DOWNLOAD_WIZARD passes it as
	 * the offset when it resumes the download.
	 */
	private long                               mAlreadyDownloadLength;
	public DownloadProgressDialog              mDownloadProgressDialog;
	/**
	 * Stored by getPrintCode and displayPrintCode so the SHOW_PRINT_CODE dialog can show the code,
	 * title it with the kiosk type and copy it to the clipboard.
	 */
	private String                             mPrintCode;
	private String							   mPrintCodeType;
	private FloatingActionMenu                 floatingActionMenu;
	private ImageTableObserver                 camera;

	// Cloudbox Adapter
	private CloudboxAdapter                    mCloudboxAdapter;

	private boolean                            mEditingMode = false;

	// Image Cache
	public ImageLoader imageLoader = ImageLoader.getInstance();
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	boolean mIsHoneyCombOrAbove = Build.VERSION.SDK_INT >= 11;

	/**
	 * Inflates the layout, looks up the controls and wires their listeners. No data is loaded
	 * here: onResume starts the first request.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		((AppCompatActivity) getActivity()).getSupportActionBar();
		mLocations = getResources().getStringArray(R.array.cloud_list_sort);
		getActivity().getBaseContext();
		View v = inflater.inflate(R.layout.cloud_list_activity, container, false);
		// Inflater bound to the same context, used below to inflate the separate empty view.
		LayoutInflater factory = LayoutInflater.from(inflater.getContext());
		mTitleText = (TextView) v.findViewById(R.id.cloud_title_text);
		mTitleProgress = (ProgressBar) v.findViewById(R.id.cloud_title_progress);
		mRefresh = (ImageButton) v.findViewById(R.id.button_refresh);
		mTitleProgress.setVisibility(View.INVISIBLE);
		mRefresh.setVisibility(View.VISIBLE);
		mLoadingText = (TextView) v.findViewById(R.id.loading_mask_textview);
		mTitleButton = (Button) v.findViewById(R.id.cloud_title_button);
		mNew = (ImageButton) v.findViewById(R.id.button_add);
		mUpload = (ImageButton) v.findViewById(R.id.button_upload);
		mMultiple = (ImageButton) v.findViewById(R.id.button_multiple);
		mMove = (ImageButton) v.findViewById(R.id.button_move);
		mDelete = (ImageButton) v.findViewById(R.id.button_delete);
		mLoadingMask = (LinearLayout) v.findViewById(R.id.loading_mask);
		mNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(NEW_WIZARD);
			}
		});
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty mCloudNowKey means search results are on screen, which have no folder
				// to reload. Refresh is also ignored while a request is pending, so it never
				// replaces an unfinished request.
				boolean searchMode = (mCloudNowKey.equals("")) ? true : false;
				if (mSyncCloudListState == null && !searchMode) {
					initialEmptyView();
					getCloudList(0, null, mCloudNowKey);
					APLog.e("cloudkey", mCloudNowKey);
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
				// The edit-mode flag is a static field on APUtility rather than fragment state.
				// Flipping it and calling notifyDataSetChanged makes the rows redraw for the new
				// mode.
				APUtility.cloudBoxEditMode = !(APUtility.cloudBoxEditMode);
				if (mCloudboxAdapter != null)
					mCloudboxAdapter.notifyDataSetChanged();
				// In edit mode the new and upload buttons give way to move and delete. Leaving
				// edit mode reverses this.
				if (APUtility.cloudBoxEditMode) {
					mMultiple.setImageDrawable(getResources().getDrawable(R.drawable.button_done));
					mNew.setVisibility(View.GONE);
					mUpload.setVisibility(View.GONE);
					mMove.setVisibility(View.VISIBLE);
					mDelete.setVisibility(View.VISIBLE);
				}
				else {
					mMultiple.setImageDrawable(getResources().getDrawable(R.drawable.button_multiple));
					mNew.setVisibility(View.VISIBLE);
					mUpload.setVisibility(View.VISIBLE);
					mMove.setVisibility(View.GONE);
					mDelete.setVisibility(View.GONE);
					// Leaving edit mode only logs the checked entries. mCloudCheckedInfos is not
					// cleared here.
					for(Iterator iterator = mCloudCheckedInfos.iterator(); iterator.hasNext();) {
						ListInfo checkedItem = (ListInfo) iterator.next();
						APLog.e("checked item:", checkedItem.getFileName());
					}
				}
			}
		});
		// Sort type 0 shows the time icon, 1 the name icon, and any other value the format icon.
		// onResume and SORTING_WIZARD repeat the same mapping.
		int sortType = APUtility.getPreferenceSortType(getActivity());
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
		mListView                 = (ListView) v.findViewById(R.id.cloud_listview);
		// The empty view is inflated on its own and added to the swipe container's parent so it
		// fills the same area. It starts hidden, and onResume makes it the list's empty view on
		// first display.
		mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
		((ViewGroup) v.findViewById(R.id.list_swipe_container).getParent()).addView(mEmptyView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mEmptyView.setVisibility(View.GONE);
		// Until that first onResume, the layout's loading mask serves as the list's empty view.
		mListView.setEmptyView(v.findViewById(R.id.loading_mask));

		// Cloud List Click Event
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				if (Constants.LOG_DEBUG)
					APLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);
				// Positions past the end of mCloudListInfos are ignored, as are clicks before any
				// list exists.
				if (mCloudListInfos != null && position<mCloudListInfos.size()) {
					ListInfo listInfo = mCloudListInfos.get(position);
					// An entry with no key and both size and mtime at -1 opens NEW_WIZARD instead
					// of being opened. In search mode (empty mCloudNowKey) this does not apply.
					if (listInfo.getFileKey() == null && listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1 && !mCloudNowKey.equals("")) {
						showDialog(NEW_WIZARD);
					}
					else {
						mListId = position;
						// For a directory, size and mtime both -1 sends action -1, which pops a
						// title. Any other directory sends action 1 with its name, which pushes a
						// title. For example, opening "Photos" from [Root] gives [Root, Photos].
						if (listInfo.getFileType() == 1) { // directory
							if (listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1)
								getCloudList(-1, null, listInfo.getFileKey());
							else
								getCloudList(1, listInfo.getFileName(), listInfo.getFileKey());
						}
						else if (listInfo.getFileType() == 2) { // regular file
							// Cache status -1 is set by refreshCloudListView when the local copy
							// differs in length or is older than the cloud copy, so the user is
							// asked whether to open the local or the cloud version.
							if (listInfo.getCacheStatus() == -1) { // unfinished
								showDialog(OPEN_FILE_WIZARD);
							}
							else if (MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("video") || MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("audio")){ //video or audio, then launch online media player
								// Audio and video are not downloaded. SyncCloudThread fetches
								// media info, and getSingleMediaFromCloud remembers the extension
								// so openMediaPlayer can choose the audio or video path.
								// NEW_WIZARD is passed as the action value 0.
								getSingleMediaFromCloud(NEW_WIZARD,mCloudListInfos.get(mListId).getParentKey(),mCloudListInfos.get(mListId).getFileKey(),listInfo.getFileExtension());
							}
							else if (MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image")){ // photo, then launch progress of viewing photo
								launchPhotoViewer(position);
							} else{
								// Other files download from offset 0 with type 0. Type 0 is the
								// value used for opening; the save-local actions pass 1 and
								// share-file passes 2.
								getFileFromCloud(listInfo.getParentKey(), listInfo.getFileKey(), listInfo.getParentPath(), listInfo.getFileName(), listInfo.getFileSize(), 0, 0, listInfo.getFileMTime());
							}
						}
					}
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (Constants.LOG_DEBUG)
					APLog.d(TAG, "onItemLongClick(), position=" + position + ", id=" + id);
				boolean isLongClick = false;
				// Long click is disabled in search mode and for entries whose size and mtime are
				// both -1. It returns true only when a dialog was opened, so an unconsumed long
				// click is not reported as handled.
				if (mCloudListInfos != null && position<mCloudListInfos.size() && !mCloudNowKey.equals("")) {
					ListInfo listInfo = mCloudListInfos.get(position);
					if (listInfo.getFileSize() != -1 || listInfo.getFileMTime() != -1) {
						mListId = position;
						showDialog(EDIT_LIST_WIZARD);
						isLongClick = true;
					}
				}
				return isLongClick;
			}
		});
		floatingActionMenu = (FloatingActionMenu) v.findViewById(R.id.floating_menu);
		// The menu button starts hidden, without animation.
		floatingActionMenu.hideMenuButton(false);

		FloatingActionButton actionUploadPhoto = (FloatingActionButton) v.findViewById(R.id.fab_upload_photo);
		actionUploadPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// MultiImageChooserActivity returns the chosen paths under "filepath", and each
				// one is uploaded in onActivityResult.
				startActivityForResult(new Intent(getActivity(), MultiImageChooserActivity.class), REQUEST_UPLOAD_ANY_MEDIA);
				floatingActionMenu.close(false);
			}
		});

		FloatingActionButton actionUploadFile = (FloatingActionButton) v.findViewById(R.id.fab_upload_other);
		actionUploadFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(getActivity(), LocalListActivity.class), REQUEST_UPLOAD_ANY_FILE);
				floatingActionMenu.close(false);
			}
		});

		FloatingActionButton actionNewFolder = (FloatingActionButton) v.findViewById(R.id.fab_new_folder);
		actionNewFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The menu closes with animation before the dialog appears over it.
				floatingActionMenu.close(true);
				showDialog(CREATE_FOLDER_WIZARD);
			}
		});

		FloatingActionButton actionNewFile = (FloatingActionButton) v.findViewById(R.id.fab_new_other);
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

				// The swipe spinner stops at once. The empty view's loading state, reset by
				// initialEmptyView, shows the progress instead.
				mSwipeRefreshLayout.setRefreshing(false);
				initialEmptyView();
				getCloudList(0, null, mCloudNowKey);
			}
		});

		return v;
	}

	/**
	 * Starts the permission check. If permission is granted, SUCCESS_LEVEL then loads the cloud
	 * root. Always returns false.
	 */
	public boolean onRefreshCloud() {
		getCloudLevel();                                    // Get Cloud Level and List: Check Permission
		return false;
	}


	@Override
	public boolean onSortingRequest() {
		showDialog(SORTING_WIZARD);
		return false;
	}

	@Override
	public boolean onSearchRequest(String queryText) {

		// Queries shorter than two characters are rejected with a Toast. For example, "a" is
		// refused and "ab" is searched.
		if (queryText.length() < 2)
		{
			Toast.makeText(getActivity(), getResources().getText(R.string.alert_msg_searchable_too_short), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// isFirst stays -1 when nothing has been shown yet, so a failed search still writes
			// into the empty view. Otherwise it becomes 1.
			if (isFirst != -1)
				isFirst = 1;
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
			suggestions.saveRecentQuery(queryText, null);
			// Asks for results starting at 0, at most 20, with the case flag passed as the string
			// "0". The reply arrives as SUCCESS_SEARCH_FILE.
			searchCloudFile(queryText, 0, 20, "0");
		}
		return false;
	}

	@Override
	public boolean onBackClick() {
		boolean canGoBack = false;
		// An empty parent key means this is the top level, so false lets the caller handle back.
		// Otherwise the parent is loaded with action -1, which pops one title.
		if (!mCloudParentKey.equals("")) {
			getCloudList(-1, null, mCloudParentKey);
			canGoBack = true;
		}
		return canGoBack;
	}

	@Override
	public boolean onListViewClick(final int position, int id, final int top, final ImageView mIndicator) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onListViewClick(), position=" + position + ", id=" + id);
		final LinearLayout mListOptionMenu = (LinearLayout) getActivity().findViewById(R.id.cloud_list_option_menu);
		final LinearLayout mListOptionMaskMenu = (LinearLayout) getActivity().findViewById(R.id.cloud_list_mask_menu);
		float density = getResources().getDisplayMetrics().density;
		boolean searchMode = (mCloudNowKey.equals("")) ? true : false;
		// Proceeds in search mode, or outside it when the list exists and position is within it.
		// Entries with size and mtime both -1 are then skipped.
		if (searchMode || mCloudListInfos != null && position<mCloudListInfos.size() && !mCloudNowKey.equals("")) {
			ListInfo listInfo = mCloudListInfos.get(position);
			if (listInfo.getFileSize() != -1 || listInfo.getFileMTime() != -1) {
				mListId = position;
				switch (id) {
					case R.id.list_item_checkbox:
					{
						// Entries are identified by file key, so checking the same row twice adds
						// it only once.
						String checkedKey = mCloudListInfos.get(position).getFileKey();
						boolean existed = false;
						for (ListInfo itemInfo:mCloudCheckedInfos) {

							String fileKey = itemInfo.getFileKey();
							if (checkedKey.equals(fileKey)) {
								existed = true;
								break;
							}
						}
						if (!existed) mCloudCheckedInfos.add(mCloudListInfos.get(position));

					}
					break;
					case R.id.list_item_indicator:
					{
						final int i = mListView.getLastVisiblePosition() - position;
						mListOptionMaskMenu.setVisibility(View.VISIBLE);
						mListOptionMaskMenu.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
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
						LinearLayout ly = (LinearLayout) getActivity().findViewById(R.id.cloud_list_option_menu_container);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ly.getLayoutParams();
						float d = getResources().getDisplayMetrics().density;
						// The option menu is placed 80 dp above the row's top. For example, at
						// density 2 and top 400 px the top margin is 400 - 160 = 240 px.
						int margin = (int) (80*d);
						lp.setMargins(0, (top) - margin, 0, 0);
						ly.setLayoutParams(lp);

						final ImageView mShare = (ImageView) getView().findViewById(R.id.list_item_share1);
						final ImageView mSaveLocal = (ImageView) getView().findViewById(R.id.list_item_save_local1);
						final ImageView mRename = (ImageView) getView().findViewById(R.id.list_item_rename1);
						final ImageView mDelete = (ImageView) getView().findViewById(R.id.list_item_delete1);
						final ImageView mOverFlow = (ImageView) getView().findViewById(R.id.list_item_overflow);
						final ImageView mClose = (ImageView) getView().findViewById(R.id.list_item_close);
						// Directories offer rename and delete only. Files offer share, save local,
						// overflow and delete, and their rename sits in the overflow menu as item
						// 0.
						if (listInfo.getFileType() == 1) { // directory
							mShare.setVisibility(View.GONE);
							mSaveLocal.setVisibility(View.GONE);
							mRename.setVisibility(View.VISIBLE);
							mDelete.setVisibility(View.VISIBLE);
							mOverFlow.setVisibility(View.GONE);
						}
						else {
							mShare.setVisibility(View.VISIBLE);
							mSaveLocal.setVisibility(View.VISIBLE);
							mOverFlow.setVisibility(View.VISIBLE);
							mRename.setVisibility(View.GONE);
							mDelete.setVisibility(View.VISIBLE);
						}
						// Each menu button, like the mask, hides the menu and mask and restores
						// the indicator icon. That keeps the overlay from staying open after an
						// action.
						mClose.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Animation animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
								mListOptionMenu.startAnimation(animationFadeIn);
								mListOptionMenu.setVisibility(View.GONE);
								mListOptionMaskMenu.setVisibility(View.GONE);
								mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
							}
						});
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
								// Reads mCloudListInfos.get(mListId) at click time. mListId was
								// set when this menu opened and can change if another row is
								// clicked first.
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
						mOverFlow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showDialog(OVERFLOW_OPERATION_WIZARD);
								mListOptionMenu.setVisibility(View.GONE);
								mListOptionMaskMenu.setVisibility(View.GONE);
								mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
							}
						});
					}
					break;
				}
				mPreviousListId = mListId;
			}
		}
		return false;
	}



	@Override
	public void onSyncCloudListStateChanged(SyncCloudState state)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onSyncCloudListStateChanged()");
		if (state != null && state == mSyncCloudListState)
		{
			if (Constants.LOG_DEBUG) APLog.d(TAG, "Now");
			mHandler.post(mSyncCloudListRunnable);
		}
		else
		{
			if (Constants.LOG_DEBUG) APLog.d(TAG, "Previous");
		}
	}

	/**
	 * Acts on the current state, which must be non-null (both callers check this). While RUNNING,
	 * only download progress is handled. Once FINISHED, most results act and then detach and drop
	 * the state. FAILURE_DOWNLOADING_PARTIAL instead leaves that to the buttons of
	 * CONTINUE_DOWNLOAD_WIZARD, and SUCCESS_LEVEL never reaches the cleanup.
	 */
	private void updateCloudList()
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "updateCloudList()");

		switch (mSyncCloudListState.getState())
		{
			case RUNNING:
				switch (mSyncCloudListState.getResult())
				{
					case SUCCESS_DOWNLOADING:
					{
						// showDialog returns early while the shared dialog is showing. Repeated
						// progress updates therefore keep the existing progress dialog and only
						// change its text and bar.
						showDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
						int percent = 100;
						try
						{
							// The message carries the percentage as text. If it does not parse,
							// the value stays at 100. For example, "42" shows "42 %" and progress
							// 42.
							percent = Integer.parseInt(mSyncCloudListState.getMessage());
						}
						catch (NumberFormatException e)
						{
						}
						mDownloadProgressDialog.setRange(String.valueOf(percent) + " %");
						mDownloadProgressDialog.setProgress(percent);
					}
					default:
						break;
				}
				break;
			case FINISHED:
				// The progress dialog closes first, so that a dialog a result shows stays up.
				removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
				switch (mSyncCloudListState.getResult())
				{
					case CANCELED:
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case FAILURE_DOWNLOADING_PARTIAL:
						mAlreadyDownloadLength = 0;
						try
						{
							// The message carries the number of bytes already downloaded. If it
							// does not parse, the offset stays 0, so a resume would start from the
							// beginning.
							mAlreadyDownloadLength = Long.parseLong(mSyncCloudListState.getMessage());
						}
						catch (NumberFormatException e)
						{
						}
						showDialog(CONTINUE_DOWNLOAD_WIZARD);
						// Redraws the list so cache markers reflect the partial local file while
						// the continue dialog is up.
						refreshCloudListView();
						break;
					case FAILURE_NO_LOGIN:
						// The login result comes back to onActivityResult as REQUEST_LOGIN, which
						// reruns the permission check.
						Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
						startActivityForResult(loginIntent, REQUEST_LOGIN);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case FAILURE:
						String msg = mSyncCloudListState.getMessage();
						if (msg == null)
						{
							// A null message falls back to the timeout text. Before the first list
							// is shown (isFirst -1) it replaces the spinner in the empty view,
							// because no list is there to Toast over.
							msg = (String) getString(R.string.alert_msg_failure_connect_timeout);
						}
						{
							if (isFirst == -1) {
								ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
								prgoressBar.setVisibility(View.GONE);
								TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
								textView.setText(msg);
							}
							else {
								Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
							}
						}
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case FAILURE_GET_MEDIA:
						Toast.makeText(getActivity(), R.string.alert_msg_failure_media_processing, Toast.LENGTH_LONG).show();
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case SUCCESS_VIEW:
					{
						String filePath = mSyncCloudListState.getMessage();

						// The message is a path relative to the download folder and is appended to
						// that folder as is.
						launchSystemViewer(APUtility.getPreferenceDownloadFolder(getActivity()) + filePath);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
					case SUCCESS_NO_VIEW:
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					case SUCCESS_SHARE_FILE:
					{
						String sharePath = mSyncCloudListState.getMessage();
						shareFileTo(APUtility.getPreferenceDownloadFolder(getActivity()) + sharePath);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
					case SUCCESS_SHARE_LINK:
					{
						String shareLink = mSyncCloudListState.getMessage();
						shareLinkTo(shareLink);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
					case SUCCESS_COPY_LINK:
					{
						String copyLink = mSyncCloudListState.getMessage();
						copyLinkTo(copyLink);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
					case SUCCESS_GET_MEDIA:
					{
						ArrayList<MediaInfo> videoInfo = mSyncCloudListState.getMediaInfo();
						openMediaPlayer(videoInfo);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
					case SUCCESS_GET_PRINTCODE:
					{
						String printCode = mSyncCloudListState.getMessage();
						displayPrintCode(printCode);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
					case FAILURE_GET_PRINTCODE:
					{

						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_get_printcode), Toast.LENGTH_LONG).show();
						break;

					}
					case SUCCESS_SEARCH_FILE:
					{
						ArrayList<ListInfo> searchInfos = mSyncCloudListState.getListInfo();
						String searchPattern = mSyncCloudListState.getMessage();
						// Entering search from a folder saves that folder as the parent, so back
						// returns to it. Searching again from results keeps the saved parent,
						// because the current key is already empty.
						if (!mCloudNowKey.equals(""))
						{
							mCloudParentKey = mCloudNowKey;
						}
						mCloudNowKey = "";
						mTitleText.setText(getString(R.string.search_title, searchPattern));
						((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_title, searchPattern));
						setCloudListView(searchInfos, true);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
					case SUCCESS_LEVEL: //Check Permission
						// Defaults to 1 when the message does not parse, so only an explicit 0
						// denies access. Denial clears the OAuth preferences before the blocking
						// dialog appears.
						int permission = 1;
						try {
							permission = Integer.parseInt(mSyncCloudListState.getMessage());
						}
						catch (NumberFormatException e) {

						}
						if (permission == 0) {
							//Clean Up Information And Show Message Activate
							APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);

							showDialog(NO_PERMISSION_LEVEL);
						}
						else {
							// getCloudList has already replaced mSyncCloudListState with a new
							// request. The early return skips the cleanup below, because nulling
							// the field here would throw away the state of the list request that
							// was just started.
							getCloudList(0, null, Constants.CLOUD_ROOT_PATH);
							return;
						}
						break;
					case SUCCESS_LIST: // Cloud List
					{
						// mCloudNowKey still holds the previous folder at this point. A pop needs
						// more than one title and a folder, not search results. For example,
						// [Root, Photos, Trips] with action -1 becomes [Root, Photos], and action
						// 1 with "Trips" pushes it back.
						if (mTempOrderAction == -1 && mCloudOrderName.size() > 1 && !mCloudNowKey.equals(""))
						{
							mCloudOrderName.remove(mCloudOrderName.size()-1);
						}
						else if (mTempOrderAction == 1 && mTempOrderName != null)
						{
							mCloudOrderName.add(mTempOrderName);
						}
						if (mCloudOrderName.size() > 0) {
							mTitleText.setText(mCloudOrderName.get(mCloudOrderName.size()-1));
							((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mCloudOrderName.get(mCloudOrderName.size()-1));
						}
						// The keys come from the response, not from the request, so back
						// navigation follows the server's parent. isFirst 1 lets later refreshes
						// reread the database.
						ArrayList<ListInfo> infos = mSyncCloudListState.getListInfo();
						mCloudParentKey = mSyncCloudListState.getParent();
						mCloudNowKey = mSyncCloudListState.getNowKey();
						isFirst = 1;
						setCloudListView(infos, true);
						// The preload service is pointed at the new folder. A remote failure is
						// only logged and does not affect the list just shown.
						if (mPreloadListService != null) {
							try {
								mPreloadListService.start(mCloudNowKey);
							} catch (RemoteException e) {
								if (Constants.LOG_ERROR) APLog.e(TAG, e.toString());
							}
						}
						APUtility.setPreferenceLastNowKey(getActivity(), mCloudNowKey);
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
						break;
					}
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * With a folder loaded, the cached list for mCloudNowKey is reread from CloudDBUtility, and
	 * nothing changes if none is stored. Otherwise, as in search mode or before the first load,
	 * the entries in memory are redisplayed after their cache markers are recomputed from local
	 * files.
	 */
	private void refreshCloudListView()
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "refreshCloudListView()");

		if (isFirst == 1 && !mCloudNowKey.equals(""))
		{
			ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
			if (cloudListExInfos != null)
			{
				setCloudListView(cloudListExInfos.getListInfos(), true, true);
			}
		}
		else
		{
			// The copied list holds the same ListInfo objects, so setCacheStatus below also
			// changes the entries in mCloudListInfos.
			ArrayList<ListInfo> infos = new ArrayList<ListInfo>();
			infos.addAll(mCloudListInfos);
			for (ListInfo info : infos)
			{
				if (info.getFileType() == 2) // regular file
				{
					info.setCacheStatus(0);
					if (APUtility.showFileStatusIcon(getActivity()))
					{
						// The local copy path is download folder + parent path + "/" + file name,
						// the same formula used by OPEN_FILE_WIZARD and the partial-download
						// delete.
						File file = new File(APUtility.getPreferenceDownloadFolder(getActivity()) + info.getParentPath() + "/" + info.getFileName());
						if (file.exists())
						{
							// Status -1 means stale: the length differs from the cloud size, or
							// the local file is older than the cloud mtime. Status 1 means it
							// matches. Status 0 stays when there is no local file or status icons
							// are off. For example, a cloud size of 2048 with a local length of
							// 1024 gives -1.
							if (file.length() != info.getFileSize() || file.lastModified() < info.getFileMTime())
							{
								info.setCacheStatus(-1);
							}
							else
							{
								info.setCacheStatus(1);
							}
						}
					}
				}
			}
			setCloudListView(infos, false);
		}
	}

	private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix) {
		setCloudListView(infos, addPrefix, false);
	}

	/**
	 * Replaces the displayed entries, treating null as an empty list. addPrefix toggles the
	 * "nothing here" text: shown when empty, hidden otherwise. The adapter and QuickScroll are
	 * built the first time, after onResume has cleared the adapter.
	 */
	private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix, boolean finishedPreloading) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "setCloudListView()");
		if (infos == null) {
			infos = new ArrayList<ListInfo>();
			mConfirmEmptyList = true;
		}
		if (addPrefix) {
			if (infos.size() <= 0) {
				mLoadingText.setVisibility(View.VISIBLE);
			}
			else {
				mLoadingText.setVisibility(View.GONE);
			}
		}
		// The adapter is given this list object only once, so new entries are copied into it
		// rather than assigning a new list.
		mCloudListInfos.clear();
		mCloudListInfos.addAll(infos);
		if (mCloudboxAdapter == null)
		{
			// The host activity must be a UnifiedBaseSlidingMenuActivity, because the adapter
			// constructor takes that type.
			mCloudboxAdapter = new CloudboxAdapter((UnifiedBaseSlidingMenuActivity) getActivity(), mCloudListInfos, 1);
			mListView.setAdapter(mCloudboxAdapter);
			QuickScroll quickscroll = (QuickScroll)getActivity().findViewById(R.id.quickscroll);
			quickscroll.init(3, mListView, mCloudboxAdapter, 1);
			quickscroll.setTextPadding(10, 10, 10, 20);
		}
		mCloudboxAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads a folder with action -1 (back), 0 (reload) or 1 (open, pushing name). A non-empty key
	 * starts operation 20. An empty key, which is the search-mode key, sends no request and only
	 * redisplays what is in memory. key must not be null.
	 */
	private void getCloudList(int action, String name, String key)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "getCloudList()");
		if (key != null && key.length()>0)
		{
			if (mSyncCloudListState != null)
			{
				mSyncCloudListState.setListener(null);
			}
			mSyncCloudListState = new SyncCloudState();
			mSyncCloudListState.setListener(this);
			ArrayList<String> parameters = new ArrayList<String>();
			mTempOrderAction = action;
			mTempOrderName = name;
			parameters.add(key);
			new SyncCloudThread(getActivity(), mSyncCloudListState, 20, parameters).start();
		}
		else if (key.equals(""))
		{
			// refreshCloudListView takes its in-memory branch whenever mCloudNowKey is empty,
			// which is the case when this branch is reached with the current key.
			isFirst = 1;
			refreshCloudListView();
		}
	}

	//--------------Get Cloud Level------------//
	private void getCloudLevel()
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "getCloudLevel()");
		// Detaching the old state first makes any late callback from it a no-op. The same pattern
		// opens each request method below.
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		new SyncCloudThread(getActivity(), mSyncCloudListState, 8, null).start();
	}

	private void createCloudFolder(int action, String parent, String name)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "createCloudFolder()" + parent + "c:" + action + "n:" + name);
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		// Action 0 means that a reply handled as SUCCESS_LIST leaves the title stack unchanged.
		// The parameters are the target folder key, then the new name.
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(name);
		new SyncCloudThread(getActivity(), mSyncCloudListState, 2, parameters).start();
	}

	private void renameCloudFile(int action, String parent, String key, String newname, String newdesc, long mtime)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "renameCloudFile()");
		// The recent-files key is sent as the refresh key whatever folder is on screen.
		String refreshKey = Constants.CLOUD_RECENT_PATH;
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		// Values are converted to strings and added in a fixed order: parent, key, new name,
		// description, mtime, refresh key.
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(key);
		parameters.add(newname);
		parameters.add(newdesc);
		parameters.add(String.valueOf(mtime));
		parameters.add(refreshKey);
		new SyncCloudThread(getActivity(), mSyncCloudListState, 7, parameters).start();
	}

	private void deleteCloudFile(int action, String parent, String key)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "deleteCloudFile()");
		String refreshKey = Constants.CLOUD_RECENT_PATH;
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		parameters.add(parent);
		parameters.add(key);
		parameters.add(refreshKey);
		new SyncCloudThread(getActivity(), mSyncCloudListState, 5, parameters).start();
	}

	/**
	 * Runs on DownloadPartialCloudThread rather than SyncCloudThread. offset is non-zero only when
	 * CONTINUE_DOWNLOAD_WIZARD resumes, and type is 0, 1 or 2 depending on the caller.
	 * mTempOrderAction is left as it was.
	 */
	private void getFileFromCloud(String parent, String key, String file_path, String file_name, long size, long offset, int type, long mtime)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "getFileFromCloud()");
		if (mSyncCloudListState != null)
		{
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
		new DownloadPartialCloudThread(getActivity(), mSyncCloudListState, 3, parameters).start();
	}


	private void getSingleMediaFromCloud(int action, String parent, String key, String mediaType)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "createCloudFolder()");
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		mTempOrderAction = action;
		// Kept in a field because openMediaPlayer, which runs when the result arrives, needs the
		// extension to choose between audio and video.
		mMediaType = mediaType;
		parameters.add(parent);
		parameters.add(key);
		new SyncCloudThread(getActivity(), mSyncCloudListState, 13, parameters).start();
	}

	/**
	 * Uploads one local file into the current folder. Without Wi-Fi, files larger than
	 * MOBILE_NETWORK_UPLOAD_LIMIT MiB are refused with a dialog. With a limit of 10, for example,
	 * the threshold is 10 × 1024 × 1024 = 10485760 bytes. The upload task is given no
	 * SyncCloudState, so it leaves mSyncCloudListState alone.
	 */
	private void putFileToCloud(String parent, String key, String file_path)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "putFileToCloud()"+ parent + ":::k:::"+key);
		if (!PlatformUtility.isWifiConnected(getActivity()) && new File(file_path).length() > Constants.MOBILE_NETWORK_UPLOAD_LIMIT*1024*1024) {
			showDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
		}
		else {
			new UploadCloudAsyncTask(getActivity(), parent, key, file_path, false).execute(0);
		}
	}

	/**
	 * type 0 comes from "share link" and 1 from "copy link" in SHARE_FILE_WIZARD. The file type
	 * added last comes from mCloudListInfos.get(mListId), so mListId must still point at the
	 * shared entry.
	 */
	private void shareCloudFile(String parent, String key, int type) {

		if (Constants.LOG_DEBUG) APLog.d(TAG, "shareCloudFile()");
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(parent);
		parameters.add(key);
		parameters.add(String.valueOf(type));
		parameters.add(String.valueOf(mCloudListInfos.get(mListId).getFileType()));
		new SyncCloudThread(getActivity(), mSyncCloudListState, 9, parameters).start();

	}

	private void getPrintCode(String key, String kioskType) {

		if (Constants.LOG_DEBUG) APLog.d(TAG, "shareCloudFile()");
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		// The kiosk type is remembered before the request so SHOW_PRINT_CODE can put it in its
		// title. The result arrives as SUCCESS_GET_PRINTCODE or FAILURE_GET_PRINTCODE.
		mPrintCodeType = kioskType;
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(key);
		parameters.add(kioskType);
		new SyncCloudThread(getActivity(), mSyncCloudListState, 17, parameters).start();
	}

	private void searchCloudFile(String pattern, int start, int limit, String case_sensitive)
	{
		if (Constants.LOG_DEBUG) APLog.d(TAG, "searchCloudFile()");
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);
		ArrayList<String> parameters = new ArrayList<String>();

		parameters.add(pattern);
		parameters.add(String.valueOf(start));
		parameters.add(String.valueOf(limit));
		parameters.add(case_sensitive);
		new SyncCloudThread(getActivity(), mSyncCloudListState, 10, parameters).start();
	}

	//--------------Life Cycle------------//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// Starting state: not yet loaded, no parent, and the recent-files key as the current
		// folder, so the first onResume loads that list. The three lists are created here, before
		// onCreateView, and are only cleared or refilled afterwards.
		isFirst = -1;
		mCloudParentKey = "";
		mCloudNowKey    = Constants.CLOUD_RECENT_PATH;
		mListId = 0;

		mCloudOrderName        = new ArrayList<String>();
		mCloudListInfos = new ArrayList<ListInfo>();
		mCloudCheckedInfos    = new ArrayList<ListInfo>();

		imageLoader = CastApplication.getImageLoader(getActivity());
		setHasOptionsMenu(true);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only the close item stays visible. This fragment's own buttons take the place of the
		// refresh, new, upload, search and sorting items.
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onPrepareOptionsMenu()");
		menu.findItem(R.id.cloud_list_refresh).setVisible(false);
		menu.findItem(R.id.cloud_list_new).setVisible(false);
		menu.findItem(R.id.cloud_list_upload).setVisible(false);
		menu.findItem(R.id.cloud_list_search).setVisible(false);
		menu.findItem(R.id.cloud_list_close).setVisible(true);
		menu.findItem(R.id.cloud_list_sorting).setVisible(false);
	}

	@Override
	public void onResume() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onResume()");

		super.onResume();
		// First display: reset the title stack to the print-code label, show the loading state,
		// and drop the adapter so setCloudListView builds a fresh one with QuickScroll.
		if (isFirst == -1) {
			mCloudOrderName.clear();
			mCloudOrderName.add(getResources().getText(R.string.main_label_printcode_list).toString());
			mTitleText.setText(mCloudOrderName.get(0));
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mCloudOrderName.get(0));
			initialEmptyView();
			mCloudboxAdapter = null;
			mListView.setAdapter(mCloudboxAdapter);
			// From here on, the separately inflated empty view replaces the loading mask set in
			// onCreateView.
			mListView.setEmptyView(mEmptyView);
		}
		// onPause detached the listener, so results that came in meanwhile were never posted.
		// Reattaching and calling updateCloudList directly picks them up. With nothing pending,
		// the current folder is reloaded and the sort icon restored.
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(this);
			updateCloudList();
		}
		else {
			initialEmptyView();
			getCloudList(0, null, mCloudNowKey);
			int sortType = APUtility.getPreferenceSortType(getActivity());
			if (sortType == 0) {
				mTitleButton.setBackgroundResource(R.drawable.order_time_n);
			}
			else if (sortType == 1) {
				mTitleButton.setBackgroundResource(R.drawable.order_name_n);
			}
			else {
				mTitleButton.setBackgroundResource(R.drawable.order_format_n);
			}
		}
	}

	@Override
	public void onPause() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onPause()");
		// isFirst becomes 0 only when something was loaded and no request is running. A value of
		// -1 survives, so the first-display reset still happens on the next onResume.
		if (isFirst != -1) {
			if (mSyncCloudListState == null)
				isFirst = 0;
		}
		if (mSyncCloudListState != null)
		{
			mSyncCloudListState.setListener(null);
		}
		// Removes a queued runnable so updateCloudList does not run while paused. onResume runs it
		// directly instead.
		mHandler.removeCallbacks(mSyncCloudListRunnable);
		super.onPause();
	}


	@Override
	public void onDestroy() {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onDestroy()");
		super.onDestroy();
		// Unregisters the preload callback so the service stops notifying this fragment.
		if (mPreloadListService != null) {
			try {
				mPreloadListService.unregisterCallback(mPreloadListServiceCallback);
			} catch (RemoteException e) {
				if (Constants.LOG_ERROR) APLog.e(TAG, e.toString());
			}
		}
		// Results already queued for this fragment are dropped with it.
		mHandler.removeCallbacksAndMessages(null);
		if (mCastManager != null) {
			mCastManager.clearContext(getActivity());
		}
	}

	//--------------Key Control------------//
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onKeyDown()");
		boolean returnVal = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if (!mCloudParentKey.equals("")) {
					getCloudList(-1, null, mCloudParentKey);
					returnVal = true;
					break;
				}
				// at the top level the key is passed on to the activity
			default:
				returnVal = getActivity().onKeyDown(keyCode, event);
				break;
		}
		return returnVal;
	}

	//--------------Dialog Control------------//
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onSaveInstanceState()");
		// removeDialog ignores the id, so whichever dialog the field holds is dismissed before
		// state is saved.
		removeDialog(NEW_WIZARD);
		super.onSaveInstanceState(outState);
	}

	//--------------Activity Control------------//
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (Constants.LOG_DEBUG) APLog.d(TAG, "onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bmp;
		String fileName;
		String uploadPath = "";
		// Only RESULT_OK results are handled. Every upload goes into mCloudNowKey, with
		// mCloudParentKey passed alongside.
		if (resultCode == getActivity().RESULT_OK)
		{
			switch (requestCode) {
				case REQUEST_UPLOAD_PHOTO:
					if (data.getData() != null) {
						Uri uri = data.getData();
						if (uri.toString().length() > 7 && uri.toString().substring(0, 7).equals("content"))
						{
							uploadPath = APUtility.translateUriToFilePath(getActivity(), uri);
						}
						else
						{
							uploadPath = uri.getPath();
						}
						if (uploadPath != null) {
							putFileToCloud(mCloudParentKey, mCloudNowKey, uploadPath);
						}
						else {
							Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// When the camera returns no URI, the bitmap in the "data" extra is saved
						// as a timestamp-named JPEG in the cache folder and uploaded from there.
						// If the save fails, nothing is shown.
						bmp = (Bitmap) data.getExtras().get("data");
						fileName = APUtility.getDefaultPhotoFormat(System.currentTimeMillis()) + ".jpg";
						if (bmp != null) {
							if (APUtility.saveCaptureImage(APUtility.getPreferenceCacheFolder(getActivity()), fileName, bmp)) {
								putFileToCloud(mCloudParentKey, mCloudNowKey, APUtility.getPreferenceCacheFolder(getActivity()) + "/" + fileName);
							}
						}
						else {
							Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
						}
					}
					break;

				case REQUEST_UPLOAD_AUDIO:
				case REQUEST_UPLOAD_VIDEO:
					if (data.getData() != null) {
						Uri uri = data.getData();
						if (uri.toString().length() > 7 && uri.toString().substring(0, 7).equals("content"))
						{
							uploadPath = APUtility.translateUriToFilePath(getActivity(), uri);
						}
						else
						{
							uploadPath = uri.getPath();
						}
						if (uploadPath != null) {
							putFileToCloud(mCloudParentKey, mCloudNowKey, uploadPath);
						}
						else {
							Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
					}
					break;

				case REQUEST_UPLOAD_ANY_FILE:
					if (data.getStringArrayListExtra("filepath") != null) {
						ArrayList<String> selectFilePath = data.getStringArrayListExtra("filepath");
						for (String path:selectFilePath) {
							putFileToCloud(mCloudParentKey, mCloudNowKey, path);
						}
					}
					else {
						Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
					}

					break;

				case REQUEST_LOGIN:
					// Resets the load phase so failures show in the empty view, then reruns the
					// permission check, which loads the root on success.
					isFirst = -1;
					getCloudLevel();             // Get Cloud Level and List: Check Permission
					break;

                case REQUEST_UPLOAD_ANY_MEDIA:
					if (data.getStringArrayListExtra("filepath") != null) {
						ArrayList<String> selectFilePath = data.getStringArrayListExtra("filepath");
						for (String path:selectFilePath) {
							putFileToCloud(mCloudParentKey, mCloudNowKey, path);
						}
					}
					else {
						Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
					}
                    break;
			}
		}
	}

	//--------------Sync Cloud View------------//
	private void launchSystemViewer(String file_path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(file_path);
		if (!file.exists()) {
			Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
		}
		else {
			String vlowerFileName = file.getName().substring(file.getName().lastIndexOf(".")+1, file.getName().length()).toLowerCase();
			String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			try {
				startActivity(intent);
			}
			catch (ActivityNotFoundException ex) {
				intent.setDataAndType(Uri.fromFile(file), "application/*");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e2) {
					Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_unknown_type), Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Passes only image entries to the gallery, in list order, and turns the clicked list index
	 * into an index among those images. For example, [folder, a.jpg, doc.txt, b.png] clicked at 3
	 * gives startPosition 1. Entries with no extension are skipped.
	 */
	private void launchPhotoViewer(int mPosition) {
		ArrayList<ListInfo> mPhotoCloudListInfos = new ArrayList<ListInfo>();
		ArrayList<String> photoKeyList = new ArrayList<String>();
		ArrayList<String> photoFileList = new ArrayList<String>();
		Intent intent = new Intent(getActivity(), PhotoGalleryExtendActivity.class);
		int k = 0;
		for (int i=0; i < mCloudListInfos.size(); i++) {
			ListInfo mListinfo = mCloudListInfos.get(i);
			if (mListinfo.getFileExtension()!=null && MimeTypeUtility.getMimeType(mListinfo.getFileExtension()).contains("image")) {
				photoKeyList.add(mListinfo.getFileKey());
				photoFileList.add(mListinfo.getFileName());
				mPhotoCloudListInfos.add(mListinfo);
				// translate the list position into the position among the photos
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
	 * Shares the downloaded file as a stream URI through a chooser, typed by the extension's MIME
	 * type. A missing file shows a Toast instead.
	 */
	private void shareFileTo(String file_path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		File file = new File(file_path);
		if (!file.exists()) {
			Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
		}
		else {
			String vlowerFileName = file.getName().substring(file.getName().lastIndexOf(".")+1, file.getName().length()).toLowerCase();
			String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(intent, getString(R.string.alert_label_share_file_to, file.getName())));
		}
	}

	/**
	 * Uses only the first MediaInfo. The HD URL is the stream URL with "q=n" replaced by "q=h",
	 * and it equals the SD URL when "q=n" is absent. From KitKat on, audio switches to the "q=mp3"
	 * URL typed "audio/mp3".
	 */
	private void openMediaPlayer(ArrayList<MediaInfo> videoInfo) {
		final MediaInfo thisMediaInfo = videoInfo.get(0);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		boolean hdStreaming = APUtility.hdStreamingUpdate(getActivity());
		boolean usingSystemPlayer = APUtility.systemPlayergUpdate(getActivity());
		final String hdUrl = thisMediaInfo.getVideoUrl().replace("q=n","q=h");
		final String sdUrl = thisMediaInfo.getVideoUrl();
		// A Handler created here posts back to the thread openMediaPlayer runs on, so the
		// background threads below start activities from that thread.
		final Handler handler = new Handler();
		intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl()), "video/*");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (MimeTypeUtility.getMimeType(mMediaType).contains("audio")) {
				intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl().replace("q=n","q=mp3")), "audio/mp3");
			}
		}

		if (usingSystemPlayer){
			// Audio keeps its mp3 URL and skips the HD check. For video with HD enabled, a
			// background thread fetches the HD URL's HTTP status: 200 plays HD, and anything else
			// plays SD.
			if (hdStreaming && !"audio/mp3".equals(intent.getType())) {
				// check the HD stream off the UI thread, fall back to SD when it is not available
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						final int data = HttpRequest.getCode(hdUrl);
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (data != HttpURLConnection.HTTP_OK) {
									intent.setDataAndType(Uri.parse(sdUrl), "video/*");
									intent.setDataAndType(Uri.parse(sdUrl), "video/*");
								}
								else {
									intent.setDataAndType(Uri.parse(hdUrl), "video/*");
								}
								startActivity(intent);
							} // End run
						});
					}
				};
				new Thread(runnable).start();
			}
			else {
				// Without HD, video uses the SD URL and audio keeps its mp3 URL.
				if (!"audio/mp3".equals(intent.getType()))
					intent.setDataAndType(Uri.parse(sdUrl), "video/*");
				startActivity(intent);
			}
		}
		else {
			// The local player path builds Cast MediaInfo with metadata and a thumbnail URL with
			// "n_" removed, and hands it to LocalPlayerActivity without autostart. Audio uses the
			// mp3 URL. Video uses the HD URL without the status check done for the system player.
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							intent.setDataAndType(Uri.parse(hdUrl), "video/*");
							WebImage wi = new WebImage(Uri.parse(thisMediaInfo.getThumb().replace("n_","")));
							MediaMetadata mMediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

							mMediaMetadata.putString(MediaMetadata.KEY_TITLE, thisMediaInfo.getTitle());
							mMediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, thisMediaInfo.getDescription());
							mMediaMetadata.putString(MediaMetadata.KEY_STUDIO, thisMediaInfo.getPubTime());
							mMediaMetadata.addImage(wi);
							mMediaMetadata.addImage(wi);

							com.google.android.gms.cast.MediaInfo mediaInfo;
							String availableUrl = hdUrl;
							if (MimeTypeUtility.getMimeType(mMediaType).contains("audio")) {
								mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(thisMediaInfo.getVideoUrl().replace("q=n","q=mp3"))
								.setContentType("audio/mp3")
								.setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
								.setMetadata(mMediaMetadata)
								.build();
							}
							else {
								mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(availableUrl)
								.setContentType("video/mp4")
								.setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
								.setMetadata(mMediaMetadata)
								.build();
							}

							Intent intent3 = new Intent(getActivity(), LocalPlayerActivity.class);
							// Utils.fromMediaInfo packs the Cast MediaInfo into the "media" extra
							// that LocalPlayerActivity receives.
							intent3.putExtra("media", Utils.fromMediaInfo(mediaInfo));
							intent3.putExtra("shouldStart", false);
							startActivity(intent3);

						} // end run thread
					});
				} // end main run
			};
			new Thread(runnable).start();
		}
	}

	/**
	 * Stores the code first, because SHOW_PRINT_CODE reads it both when built and when its copy
	 * button is pressed.
	 */
	private void displayPrintCode(String printCode) {
		mPrintCode = printCode;
		showDialog(SHOW_PRINT_CODE);
	}

	private void shareLinkTo(String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_file_subject_text));
		// The message body is the fixed share text followed directly by the link.
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_file_body_text) + link);
		startActivity(Intent.createChooser(intent, getString(R.string.alert_label_share_link_to)));
	}

	private void copyLinkTo(String link) {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
		clipboard.setText(link);
		Toast.makeText(getActivity(), getString(R.string.alert_label_copy_link_to_clipboard), Toast.LENGTH_SHORT).show();
	}

	//--------------Handler Section------------//
	private Handler mHandler = new Handler() {

		private static final String TAG = "Handler";

		@Override
		public void handleMessage(Message msg)
		{
			if (Constants.LOG_DEBUG)
			{
				APLog.d(TAG, "handleMessage()");
			}
			switch (msg.what)
			{
				case PRELOAD_LIST_SERVICE_NOTIFY_MSG: {
					Bundle data = msg.getData();
					int result = data.getInt(RESULT_KEY);
					APLog.d("PRELOAD_LIST_SERVICE_NOTIFY_MSG", "result" + result);
					switch (result)
					{
						case PreloadListService.UpdateResult.UNKNOWN:
							mTitleProgress.setVisibility(View.VISIBLE);
							mRefresh.setVisibility(View.GONE);
							// mCloudboxAdapter is null until the first list is shown and again
							// after onResume resets it. The catch keeps an early notification from
							// ending the handler.
							try {
								mCloudboxAdapter.notifyDataSetChanged();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							break;
						case PreloadListService.UpdateResult.NO_LOGIN:
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
							startActivityForResult(loginIntent, REQUEST_LOGIN);
							break;
						case PreloadListService.UpdateResult.LIST_UPDATE:
							ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
							if (cloudListExInfos != null) {
								// An empty list also stops the title progress. If no list is
								// stored for the key, the screen is left as it is.
								if (cloudListExInfos.getListInfos().size() <= 0) {
									mTitleProgress.setVisibility(View.INVISIBLE);
									mRefresh.setVisibility(View.VISIBLE);
								}
								setCloudListView(cloudListExInfos.getListInfos(), true);
							}
							break;
						case PreloadListService.UpdateResult.FINISH:
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							ListExInfo cloudListExInfos1 = CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
							if (cloudListExInfos1 != null) {
								if (cloudListExInfos1.getListInfos().size() <= 0) {
									mTitleProgress.setVisibility(View.INVISIBLE);
									mRefresh.setVisibility(View.VISIBLE);
								}
								APLog.d("now pending key :", mCloudNowKey + ":" + cloudListExInfos1.getRoot());
								setCloudListView(cloudListExInfos1.getListInfos(), true, false);
							}
							break;
						case PreloadListService.UpdateResult.CANCEL:
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							break;
						default:
							mTitleProgress.setVisibility(View.INVISIBLE);
							mRefresh.setVisibility(View.VISIBLE);
							break;
					}
				} break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	//--------------Cloud List Service------------//
	private IPreloadListServiceCallback mPreloadListServiceCallback = new IPreloadListServiceCallback.Stub() {

		private static final String TAG = "IPreloadListServiceCallback";

		@Override
		public void notifyResult(int result) throws RemoteException {
			if (Constants.LOG_DEBUG) APLog.d(TAG, "notifyResult() is " + result);
			Message m = new Message();
			m.what = PRELOAD_LIST_SERVICE_NOTIFY_MSG;
			Bundle data = new Bundle();
			data.putInt(RESULT_KEY, result);
			m.setData(data);
			mHandler.sendMessage(m);
		}
	};

	private ServiceConnection mConnection = new ServiceConnection()
	{
		private static final String TAG = "ServiceConnection";

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			if (Constants.LOG_DEBUG)
			{
				APLog.d(TAG, "onServiceConnected()");
			}
			// Wraps the binder and registers the callback at once. A failed registration is only
			// logged, so no notifications arrive, but start() calls in SUCCESS_LIST still go
			// through.
			mPreloadListService = IPreloadListService.Stub.asInterface(service);
			try
			{
				mPreloadListService.registerCallback(mPreloadListServiceCallback);
			}
			catch (RemoteException e)
			{
				if (Constants.LOG_ERROR)
				{
					APLog.e(TAG, e.toString());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			if (Constants.LOG_DEBUG)
			{
				APLog.d(TAG, "onServiceDisconnected()");
			}
			mPreloadListService = null;
		}
	};

	private final Runnable mSyncCloudListRunnable = new Runnable() {
		@Override
		public void run()
		{
			if (Constants.LOG_DEBUG)
			{
				APLog.d(TAG, "mSyncCloudListRunnable.run()");
			}
			// The state may have been dropped between posting and running, for example by a dialog
			// button or an earlier result, so a null state is skipped.
			if (mSyncCloudListState != null)
			{
				updateCloudList();
			}
		}
	};


	//--------------Dialog Control------------//
	// dismisses whichever dialog is currently held, regardless of the id
	protected void removeDialog(int id)
	{
		// The field keeps pointing at the dismissed dialog. The isShowing check in
		// SYNC_CLOUD_DONWLOADING_PROGRESS then sees no dialog showing and builds a new one.
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}

	/**
	 * All dialogs share the dialog field and are shown at the end. A new one replaces the
	 * reference without dismissing the old one. Dialogs about an entry read
	 * mCloudListInfos.get(mListId) when a button is pressed, not when they are built, except rename
	 * and delete, which keep the row they were built for. An unknown id shows nothing.
	 */
	protected void showDialog(int id) {
		// Dialog buttons call showDialog again, for example NEW_WIZARD to CREATE_FOLDER_WIZARD or
		// EDIT_LIST_WIZARD to RENAME_FILE_WIZARD. Each such call overwrites the field while the
		// first dialog is closing.
		if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreateDialog()");
		switch (id)
		{
			case UPGRADE_VERSION_RELOGIN: {
				AlertDialog.Builder upgradeBuilder = new AlertDialog.Builder(getActivity());
				upgradeBuilder.setTitle(R.string.alert_msg_upgrade_message_title);
				upgradeBuilder.setMessage(R.string.alert_msg_upgrade_message);
				upgradeBuilder.setPositiveButton(R.string.alert_label_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Clears the stored serial and OAuth data before starting login and
						// finishing the activity, so no old credentials remain.
						APUtility.setPreferenceAuthSN(getActivity(), null);
						APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
						Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
						startActivityForResult(loginIntent, REQUEST_LOGIN);
						getActivity().finish();
					}
				});
				dialog = upgradeBuilder.create();
				break;
			}
			case NEW_WIZARD: {
				AlertDialog.Builder newBuilder = new AlertDialog.Builder(getActivity());
				newBuilder.setTitle(R.string.menu_new);
				newBuilder.setItems(R.array.select_new_file_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface select_item, int select_item_id) {
						// Indexes follow the order of R.array.select_new_file_items: folder,
						// photo, video, audio recording. Each capture returns to onActivityResult
						// under its request code.
						switch (select_item_id) {
							case 0: // Create a Folder
								showDialog(CREATE_FOLDER_WIZARD);
								break;
							case 1: // Take Photo
								Intent takePhoto = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(takePhoto, REQUEST_UPLOAD_PHOTO);

								break;
							case 2: // Shooting
								Intent takeVideo = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
								startActivityForResult(takeVideo, REQUEST_UPLOAD_VIDEO);

								break;
							case 3: // Record
								Intent recordIntent = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
								startActivityForResult(recordIntent, REQUEST_UPLOAD_AUDIO);
								break;
							default:
								break;
						}
					}
				});
				dialog = newBuilder.create();
				break;
			}
			case CREATE_FOLDER_WIZARD: {
				LayoutInflater createFolderFactory    = LayoutInflater.from(getActivity());
				final View createFolderView           = createFolderFactory.inflate(R.layout.create_folder, null);
				final EditText folderName             = (EditText) createFolderView.findViewById(R.id.create_folder_name);
				dialog = new AlertDialog.Builder(getActivity())
				 .setTitle(R.string.alert_title_create_folder)
				 .setView(createFolderView)
				 .setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
						// The name must be non-empty and pass regularFileNameFormat. The folder is
						// created under mCloudNowKey with action 0. A rejected name opens
						// FILENAME_FORMAT_FAILURE, which lists the disallowed characters.
						if (folderName.getText().length()>0 && APUtility.regularFileNameFormat(folderName.getText().toString())) {
							createCloudFolder(0, mCloudNowKey, folderName.getText().toString());
						}
						else {
							showDialog(FILENAME_FORMAT_FAILURE);
						}
					 }
				 })
				 .setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
					 }
				 })
				 .create();
				break;
			}
			case UPLOAD_LIST_WIZARD: {
				AlertDialog.Builder uploadBuilder = new AlertDialog.Builder(getActivity());
				uploadBuilder.setTitle(R.string.menu_upload);
				uploadBuilder.setItems(R.array.select_upload_file_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface select_item, int select_item_id) {
						// Item 0 uses the multi-image picker and item 1 the local file list. Both
						// return paths under "filepath".
						switch (select_item_id) {
							case 0: // Upload photos
								startActivityForResult( new Intent(getActivity(), MultiImageChooserActivity.class), REQUEST_UPLOAD_ANY_MEDIA);
								break;
							case 1: // Upload other files
								startActivityForResult(new Intent(getActivity(), LocalListActivity.class), REQUEST_UPLOAD_ANY_FILE);
								break;
							default:
								break;
						}
					}
				});
				dialog = uploadBuilder.create();
				break;
			}
			case EDIT_LIST_WIZARD: {
				AlertDialog.Builder editBuilder = new AlertDialog.Builder(getActivity());
				editBuilder.setTitle(mCloudListInfos.get(mListId).getFileName());
				// File type 2 gets the five-item file menu and anything else the three-item
				// directory menu. Each switch's indexes must follow its string array's order.
				if (mCloudListInfos.get(mListId).getFileType() == 2) { // regular file
					editBuilder.setItems(R.array.select_edit_file_items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface select_item, int select_item_id) {
							switch (select_item_id) {
								case 0: // Open File
									if (mCloudListInfos.get(mListId).getCacheStatus() == -1) {
										showDialog(OPEN_FILE_WIZARD);
									}
									else {
										getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 0, mCloudListInfos.get(mListId).getFileMTime());
									}
									break;
								case 1: // Save in Local
									getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 1, mCloudListInfos.get(mListId).getFileMTime());
									break;
								case 2: // Rename
									showDialog(RENAME_FILE_WIZARD);
									break;
								case 3: // Delete
									showDialog(DELETE_FILE_WIZARD);
									break;
								case 4: // Share
									showDialog(SHARE_FILE_WIZARD);
									break;
								default:
									break;
							}
						}
					});
				}
				else {
					editBuilder.setItems(R.array.select_edit_dir_items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface select_item, int select_item_id) {
							switch (select_item_id) {
								case 0: // Open Dir
									// Opening a directory from here pushes its name, like a normal
									// click on a directory with real size or mtime.
									getCloudList(1, mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileKey());
									break;
								case 1: // Rename
									showDialog(RENAME_FILE_WIZARD);
									break;
								case 2: // Delete
									showDialog(DELETE_FILE_WIZARD);
									break;
								default:
									break;
							}
						}
					});
				}
				dialog = editBuilder.create();
				break;
			}
			case RENAME_FILE_WIZARD: {
				LayoutInflater factory               = LayoutInflater.from(getActivity());
				final View renameFileView            = factory.inflate(R.layout.rename_file, null);
				final EditText fileName              = (EditText) renameFileView.findViewById(R.id.rename_file_name);
				fileName.setText(mCloudListInfos.get(mListId).getFileName());
				final ListInfo renameInfo = mCloudListInfos.get(mListId);
				dialog = new AlertDialog.Builder(getActivity())
				 .setTitle(R.string.alert_title_rename_file)
				 .setView(renameFileView)
				 .setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
						if (fileName.getText().length()>0 && APUtility.regularFileNameFormat(fileName.getText().toString())) {
							// Rename sends an empty description and the entry's stored mtime with
							// the new name.
							renameCloudFile(0, renameInfo.getParentKey(), renameInfo.getFileKey(), fileName.getText().toString(), "", renameInfo.getFileMTime());
						}
						else {
							showDialog(FILENAME_FORMAT_FAILURE);

						}
					 }
				 })
				 .setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int whichButton)
					 {
					 }
				 })
				 .create();
				break;
			}
			case DELETE_FILE_WIZARD: {
				AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getActivity());
				deleteBuilder.setTitle(mCloudListInfos.get(mListId).getFileName());
				// Type 1 gets the folder deletion message and every other type the file message.
				// The OK button deletes by the parent and file keys.
				if (mCloudListInfos.get(mListId).getFileType() == 1) { // directory
					deleteBuilder.setMessage(R.string.alert_label_delete_folder);
				}
				else {
					deleteBuilder.setMessage(R.string.alert_label_delete_file);
				}
				final ListInfo deleteInfo = mCloudListInfos.get(mListId);
				deleteBuilder.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						deleteCloudFile(0, deleteInfo.getParentKey(), deleteInfo.getFileKey());
					}
				});
				deleteBuilder.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
				dialog = deleteBuilder.create();
				break;
			}
			case SHARE_FILE_WIZARD: {
				AlertDialog.Builder editBuilder2 = new AlertDialog.Builder(getActivity());
				editBuilder2.setTitle(mCloudListInfos.get(mListId).getFileName());
				editBuilder2.setItems(R.array.select_share_file_item, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface select_item, int select_item_id) {
						switch (select_item_id) {
							case 0: // Share file
								// Item 0 downloads with type 2, and items 1 and 2 request a link
								// with type 0 or 1. All three read mListId at click time.
								getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 2, mCloudListInfos.get(mListId).getFileMTime());
								break;
							case 1: // Share link
								shareCloudFile(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), 0);
								break;
							case 2: // Copy link
								shareCloudFile(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), 1);
								break;
							default:
								break;
						}
					}
				});
				dialog = editBuilder2.create();
				break;
			}
			case SYNCED_CLOUD_LIST_RUNNING: {
				dialog = new ProgressDialog(getActivity());
				((ProgressDialog) dialog).setMessage(getString(R.string.alert_msg_wait_for_syncing));
				// Not cancelable, so back cannot close it.
				dialog.setCancelable(false);
				break;
			}
			case SYNC_CLOUD_DONWLOADING_PROGRESS: {
				if (dialog != null && dialog.isShowing()) return;
				mDownloadProgressDialog = new DownloadProgressDialog(getActivity(), R.style.CustomProgressDialog);
				// Icon and name come from the entry at mListId, which must still be the entry
				// being downloaded.
				mDownloadProgressDialog.setImage(mCloudListInfos.get(mListId).getFileIconRsc());
				mDownloadProgressDialog.setMessage(mCloudListInfos.get(mListId).getFileName());
				mDownloadProgressDialog.setButton(getString(R.string.alert_label_cancel_button), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mSyncCloudListState != null) {
							// Only asks the running state to stop. A CANCELED result is then
							// dropped in updateCloudList, which also closes this dialog.
							mSyncCloudListState.requestCancel();
						}
					}
				});
				mDownloadProgressDialog.setCancelable(false);
				dialog = mDownloadProgressDialog;
				break;
			}
			// All three exits, including the back key, finish the activity. Activate first opens
			// the activation site in a browser.
			case NO_PERMISSION_LEVEL: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.alert_msg_failure_title);
				builder.setMessage(R.string.alert_msg_failure_no_permission_level);
				builder.setPositiveButton(R.string.alert_label_activate_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						Uri activateUrl = Uri.parse(Constants.ACTIVATE_WEB_SITE_URL);

						startActivity(new Intent(Intent.ACTION_VIEW, activateUrl));

						getActivity().finish();
					}
				});
				builder.setNegativeButton(R.string.alert_label_close_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						getActivity().finish();
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						getActivity().finish();

					}
				});
				dialog = builder.create();
				break;
			}
			case FILENAME_FORMAT_FAILURE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.alert_msg_failure_title);
				// The escaped literal displays as \/:*?"<>| after the localized message.
				builder.setMessage(getString(R.string.alert_msg_failure_filename_format) + " \\/:*?\"<>|");
				builder.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				dialog = builder.create();
			}
			break;
			case SORTING_WIZARD: {
				AlertDialog.Builder sortingBuilder = new AlertDialog.Builder(getActivity());
				sortingBuilder.setTitle(R.string.alert_title_sorting_by);
				// Checks the stored sort type. A choice updates the title icon, saves the
				// preference, refreshes the list and closes the dialog.
				sortingBuilder.setSingleChoiceItems(R.array.select_sorting_items, APUtility.getPreferenceSortType(getActivity()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface select_item, int select_item_id) {
						switch (select_item_id) {
							case 0: // by time
								mTitleButton.setBackgroundResource(R.drawable.order_time_n);
								break;
							case 1: // by name
								mTitleButton.setBackgroundResource(R.drawable.order_name_n);
								break;
							case 2: // by format
								mTitleButton.setBackgroundResource(R.drawable.order_format_n);
								break;
							default:
								break;
						}
						APUtility.setPreferenceSortType(getActivity(), select_item_id);
						refreshCloudListView();
						select_item.dismiss();
					}
				});
				dialog = sortingBuilder.create();
				break;
			}
			case OPEN_FILE_WIZARD: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.alert_title_open_file_from);
				builder.setItems(R.array.select_download_file_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface select_item, int select_item_id) {
						switch (select_item_id) {
							case 0: // Local
								// "Local" opens the existing copy and downloads only when it is
								// missing. "Cloud" always downloads from offset 0.
								String filePath = APUtility.getPreferenceDownloadFolder(getActivity()) + mCloudListInfos.get(mListId).getParentPath() + "/" + mCloudListInfos.get(mListId).getFileName();
								File file = new File(filePath);
								if (file.exists()) {
									launchSystemViewer(filePath);
								}
								else {
									getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 0, mCloudListInfos.get(mListId).getFileMTime());
								}
								break;
							case 1: // Cloud
								getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 0, mCloudListInfos.get(mListId).getFileMTime());
								break;
							default:
								break;
						}
					}
				});
				dialog = builder.create();
				break;
			}
			case CONTINUE_DOWNLOAD_WIZARD: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.alert_title_partial_download_interrupt);
				builder.setMessage(R.string.alert_msg_failure_continue_partial_download);
				builder.setPositiveButton(R.string.alert_label_continue_transfer_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Resumes at mAlreadyDownloadLength. getFileFromCloud replaces the state,
						// so this button does not drop it itself.
						getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), mAlreadyDownloadLength, 0, mCloudListInfos.get(mListId).getFileMTime());
					}
				});
				builder.setNeutralButton(R.string.alert_label_delete_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Delete removes the partial local file. Delete, cancel and back all drop
						// the state that updateCloudList kept for this dialog.
						File file = new File(APUtility.getPreferenceDownloadFolder(getActivity()) + mCloudListInfos.get(mListId).getParentPath() + "/" + mCloudListInfos.get(mListId).getFileName());
						if (file.exists()) {
							file.delete();
						}
						mSyncCloudListState.setListener(null);
						mSyncCloudListState = null;
					}
				});
				builder.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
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
				dialog = builder.create();
				break;
			}
			case MOBILE_UPLOAD_LIMIT_WIZARD:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.alert_msg_failure_title);
				// The message is formatted with the limit in MiB, the same unit putFileToCloud
				// uses.
				builder.setMessage(getString(R.string.alert_msg_failure_mobile_upload_limit, Constants.MOBILE_NETWORK_UPLOAD_LIMIT));
				builder.setPositiveButton(R.string.alert_label_turn_on_wifi, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
				});
				builder.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
				dialog = builder.create();
			}
			break;
			case OVERFLOW_OPERATION_WIZARD: {
				AlertDialog.Builder overflowOperationBuilder = new AlertDialog.Builder(getActivity());
				overflowOperationBuilder.setTitle(mCloudListInfos.get(mListId).getFileName());
				String[] overflowOperationItemWithImage = getResources().getStringArray(R.array.select_overflow_operation_item);
				String[] overflowOperationItem = {overflowOperationItemWithImage[0], overflowOperationItemWithImage[1], overflowOperationItemWithImage[2]};
				String[] overflowOperationItemSimple = {overflowOperationItemWithImage[0]};
				if (MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0,5).equalsIgnoreCase("video") ||
					MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0,5).equalsIgnoreCase("audio") ||
					MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).equalsIgnoreCase("application/*")) {
					overflowOperationItem = overflowOperationItemSimple;
				}
				else if (MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0,5).equalsIgnoreCase("image")) {
					overflowOperationItem = overflowOperationItemWithImage;
				}
				APLog.e("mimetype", MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()));
				overflowOperationBuilder.setItems(overflowOperationItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface select_item, int select_item_id) {
						switch (select_item_id) {
							case 0: // Rename
								showDialog(RENAME_FILE_WIZARD);
								break;
							case 1: // Get Print Code
								getPrintCode(mCloudListInfos.get(mListId).getFileKey(), "ibon");
								break;
							case 2: // Get Print Code
								getPrintCode(mCloudListInfos.get(mListId).getFileKey(), "fami");
								break;
							case 3: // Get Print Code
								getPrintCode(mCloudListInfos.get(mListId).getFileKey(), "likoda");
								break;
							default:
								break;
						}
					}
				});
				dialog = overflowOperationBuilder.create();
				break;
			}
			case SHOW_PRINT_CODE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(mPrintCodeType + getResources().getString(R.string.alert_msg_print_code_title));
				builder.setMessage(mPrintCode);
				builder.setPositiveButton(R.string.alert_label_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.setNegativeButton(R.string.alert_label_copy_to_clipboard, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
						clipboard.setText(mPrintCode);
						Toast.makeText(getActivity(), getString(R.string.alert_label_copy_code_to_clipboard), Toast.LENGTH_SHORT).show();
					}
				});
				// The print code dialog is kept out of the dialog field, so removeDialog never
				// dismisses it, and the dialog held there is not shown again.
				android.app.Dialog dialog2 = builder.create();
				dialog2.show();


				// Returning here skips the final show, so the dialog held in the field is not
				// shown again.
				return;
			}
			default:
				// Drops the field, so the final check shows nothing.
				dialog = null;
		}

		if (dialog != null) dialog.show();
	}

	//--------------On Scroll Reset List Items------------//
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Resets only the attached rows: each checkbox is unchecked and shown, and each indicator
		// hidden. mCloudCheckedInfos is not changed.
		int childCount = mListView.getChildCount();
		APLog.e("tag","ON SCROLL");
		for (int i = 0; i < childCount; i++) {
			View child = mListView.getChildAt(i);
			CheckBox itemCheckbox = (CheckBox) child.findViewById(R.id.list_item_checkbox);
			ImageView itemToolBox = (ImageView) child.findViewById(R.id.list_item_indicator);
			itemCheckbox.setChecked(false);
			itemCheckbox.setVisibility(View.VISIBLE);
			itemToolBox.setVisibility(View.GONE);
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

// ------------------- Show Cast Case---------------------//

	private void showFtu() {
		// Builds a one-time showcase pointing at the media route button.
		new ShowcaseView.Builder(getActivity())
				.setTarget(new ActionViewTarget(getActivity(), ActionViewTarget.Type.MEDIA_ROUTE_BUTTON))
				.setContentTitle(R.string.touch_to_cast)
				.build();
	}

	//顯示Cover
	private void initialEmptyView() {
		// Puts the empty view back to spinner and loading text, undoing a FAILURE message written
		// there while isFirst was -1.
		View loadingCover = mEmptyView.findViewById(R.id.loading_progress);
		loadingCover.setVisibility(View.VISIBLE);
		TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
		textView.setText(getString(R.string.gallery_loading));
	}

	/**
	 * Callbacks for back, row-button, refresh, search and sorting events. Here onSearchRequest
	 * takes no query text, unlike the override above.
	 */
	public interface OnListViewClickListener {
		boolean onBackClick();

		boolean onListViewClick(int position, int id, int top, ImageView indicator);

		boolean onRefreshCloud();

		boolean onSearchRequest();

		boolean onSortingRequest();
	}
}
