/*
 * Browses a cloud file store as a list of one folder or of search results, keeps a breadcrumb of
 * folder names, and runs row actions such as open, download, share, rename, delete and playback,
 * plus uploads picked in other activities. Every request except uploads replaces
 * mSyncCloudListState with a SyncCloudState listened to by this fragment and starts a worker
 * thread with an operation number and string parameters. onSyncCloudListStateChanged posts
 * updateCloudList to mHandler only for the current state. A bound preload service reports through
 * an AIDL callback into the same handler. Dialogs come from showDialog, share one field and act on
 * mListId.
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
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

public class CloudListFragments extends BaseFragment implements SyncCloudListener,
        AbsListView.OnScrollListener {
    private final static String TAG = "CloudListFragment";

    private final static int CURRENT_TAB_ID = R.id.cloud_list;

    private static final int CORAL = Color.parseColor("#f0f76541");
    private static final int CORAL_DARK = Color.parseColor("#e0e55b3c");
    private static final int CORAL_HANDLE = Color.parseColor("#80f76541");

    /**
     * Ids for showDialog, each selecting one case there. They only have to differ from each other
     * and from UPGRADE_VERSION_RELOGIN, because removeDialog ignores the id and nothing else
     * stores them.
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
     * Also a showDialog id; being negative, it cannot clash with the wizard ids 0 to 16.
     */
    private static final int UPGRADE_VERSION_RELOGIN = -190;

    private ImageButton mNew;
    private ImageButton mUpload;
    private ImageButton mMultiple;
    private ImageButton mMove;
    private ImageButton mDelete;
    private ImageButton mRefresh;
    private Button mTitleButton;
    private TextView mTitleText;
    private ProgressBar mTitleProgress;

    private LinearLayout mEmptyView;

    private boolean mConfirmEmptyList;
    /**
     * Navigation step applied to mCloudOrderName when the next SUCCESS_LIST arrives: -1 drops the
     * last folder name, 1 pushes mTempOrderName, 0 keeps the breadcrumb. getCloudList,
     * createCloudFolder, renameCloudFile, deleteCloudFile and getSingleMediaFromCloud store it at
     * request time; the other request methods leave the previous value in place.
     */
    private int mTempOrderAction;
    /**
     * Folder name pushed onto the breadcrumb when mTempOrderAction is 1; a null name skips the
     * push.
     */
    private String mTempOrderName;
    private ListView mListView;
    private CloudboxAdapter mCloudboxAdapter;
    /**
     * The one dialog slot behind showDialog. Building a new dialog overwrites it without
     * dismissing the old one, and removeDialog dismisses whatever it holds regardless of the id it
     * is given.
     */
    private Dialog dialog = null;
    /**
     * Sort option labels read from resources in onCreateView.
     */
    private String[] mLocations;

    /**
     * Rows currently shown, in display order, so a list position indexes it directly.
     * setCloudListView clears and refills this same instance because the adapter keeps a reference
     * to it.
     */
    private ArrayList<ListInfo> mCloudListInfos;
    /**
     * Rows ticked through a row checkbox, kept unique by file key in onListViewClick; leaving edit
     * mode only logs them.
     */
    private ArrayList<ListInfo> mCloudCheckedInfos;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Load phase: -1 until the first listing succeeds and again after login, 1 once a listing
     * succeeds or a later search is made, 0 when paused with no request pending. At -1 onResume
     * resets title and adapter, a FAILURE is written into the empty view instead of a toast, and
     * SUCCESS_LIST may switch to the server's root key; refreshCloudListView reloads from the
     * database only at 1.
     */
    private int isFirst;

    //Constant
    private final int REQUEST_UPLOAD_PHOTO = 0;
    /**
     * Request codes for startActivityForResult, REQUEST_UPLOAD_PHOTO included, matched case by
     * case in onActivityResult, so each must stay distinct.
     */
    private final int REQUEST_UPLOAD_VIDEO = 1;
    private final int REQUEST_UPLOAD_AUDIO = 2;
    private final int REQUEST_UPLOAD_ANY_FILE = 3;
    private final int REQUEST_UPLOAD_ANY_MEDIA = 5;
    private final int REQUEST_LOGIN = 4;

    /**
     * The request in flight. A new request detaches the previous state's listener before replacing
     * it, so a late update from the older thread is never posted. Most FINISHED results set this
     * to null; while it is non-null the refresh button does nothing and onResume replays its state
     * instead of reloading.
     */
    private SyncCloudState mSyncCloudListState;
    /**
     * Key of the parent of the shown folder; "" at the top, where no parent row is added and back
     * is not consumed. After a search it holds the folder the first search started from.
     */
    private String mCloudParentKey;
    /**
     * Breadcrumb of folder names with the root label first; the last entry is the title. onResume
     * seeds it on a first load and SUCCESS_LIST pushes or pops according to mTempOrderAction.
     */
    private ArrayList<String> mCloudOrderName;
    /**
     * Key of the shown folder, starting at Constants.CLOUD_ROOT_PATH. The empty string marks
     * search mode, which onItemClick, onItemLongClick, the refresh button, onListViewClick and
     * refreshCloudListView all test for.
     */
    private String mCloudNowKey;
    /**
     * Index into mCloudListInfos of the row the dialogs act on. Dialogs and most of their button
     * handlers call mCloudListInfos.get(mListId) when they run, not when the row was tapped. The
     * list must still hold that row at that index.
     */
    private int mListId;
    /**
     * Copy of mListId taken after each handled onListViewClick.
     */
    private int mPreviousListId;
    /**
     * Length already downloaded when a partial download failed, parsed from the state message (0
     * if it is not a number) and passed as the resume offset by CONTINUE_DOWNLOAD_WIZARD.
     */
    private long mAlreadyDownloadLength;
    private boolean mEditingMode = false;
    /**
     * Extension of the row whose media was requested by getSingleMediaFromCloud; openMediaPlayer
     * maps it to a MIME type to choose the audio path.
     */
    private  String mMediaType;
    /**
     * Print code and kiosk type of the last print-code request: getPrintCode stores the type,
     * displayPrintCode the code, and SHOW_PRINT_CODE reads both.
     */
    private String mPrintCode;
    private String mPrintCodeType;

    private LinearLayout mLoadingMask;
    private ImageTableObserver camera;

    private FloatingActionMenu floatingActionMenu;

    /**
     * Replaced in onCreate by the loader from CastApplication.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();

    boolean pauseOnScroll = false;
    boolean pauseOnFling = true;

    private VideoCastManager mCastManager;
    private IVideoCastConsumer mCastConsumer;
    private MenuItem mediaRouteMenuItem;

    /**
     * Set when the service connects and cleared on disconnect; every use checks for null, so
     * service calls are skipped while unbound.
     */
    private IPreloadListService mPreloadListService;
    boolean mIsHoneyCombOrAbove = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    /**
     * Message what and bundle key that link mPreloadListServiceCallback to mHandler.
     */
    private final static int PRELOAD_LIST_SERVICE_NOTIFY_MSG = 1;
    private final static String RESULT_KEY = "result";

    /**
     * Row and toolbar callbacks. onListViewClick receives the row position, the id of the tapped
     * child view, the row's top in pixels and that row's indicator image, which the fragment's own
     * onListViewClick uses to place its option menu and to reset the icon when the menu closes.
     */
    public interface OnListViewClickListener {
        boolean onSearchRequest();
        boolean onRefreshCloud();
        boolean onSortingRequest();
        boolean onBackClick();

        boolean onListViewClick(int position, int id, int top, ImageView indicator);

    }

    /**
     * Created with the no-argument constructor, so it delivers on the looper of the thread that
     * constructs the fragment. Preload results and mSyncCloudListRunnable are routed through it so
     * that views are touched there and not on worker or binder threads.
     */
    private Handler mHandler = new Handler() {
        private static final String TAG = "Handler";
        @Override
        public void handleMessage(Message msg) {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "handleMessage()");

            switch (msg.what) {
                case PRELOAD_LIST_SERVICE_NOTIFY_MSG: {
                    Bundle bundle = msg.getData();
                    // getInt yields 0 when the key is missing.
                    int result =  bundle.getInt(RESULT_KEY);
                    APLog.d("PRELOAD_LIST_SERVICE_NOTIFY_MSG", "result" +result);
                    // Result codes come from the preload service. Only UNKNOWN shows the title
                    // spinner. LIST_UPDATE keeps the spinner unless the folder came back empty, and
                    // every other code restores the refresh button.
                    switch (result) {
                        // Preloading is running
                        case PreloadListService.UpdateResult.UNKNOWN:
                            // mCloudboxAdapter is null until a listing is shown and again after
                            // onResume resets it on a first load, so this call can throw; the
                            // catch keeps the spinner change.
                            mTitleProgress.setVisibility(View.VISIBLE);
                            mRefresh.setVisibility(View.GONE);
                            try {
                                mCloudboxAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        case PreloadListService.UpdateResult.LIST_UPDATE: {
                            // Reads the shown folder's rows from the local database. With
                            // addPrefix true and finishedPreloading false the parent row is added
                            // but no empty-folder placeholder; only refreshCloudListView's
                            // database path adds that placeholder.
                            ListExInfo cloudListExInfos =
                                    CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
                            if (cloudListExInfos != null) {
                                // For an empty folder the refresh button comes back now; a
                                // non-empty one keeps the spinner set by UNKNOWN until a later
                                // code.
                                if (cloudListExInfos.getListInfos().size() <= 0) {
                                    mTitleProgress.setVisibility(View.INVISIBLE);
                                    mRefresh.setVisibility(View.VISIBLE);
                                }
                                setCloudListView(cloudListExInfos.getListInfos(), true);
                            }
                            break;
                        }

                        case PreloadListService.UpdateResult.CANCEL:
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            break;

                        // Not logged in
                        case PreloadListService.UpdateResult.NO_LOGIN: {
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            // The login result returns to onActivityResult as REQUEST_LOGIN, which
                            // resets the load phase and restarts from the permission-level check.
                            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                            startActivityForResult(loginIntent, REQUEST_LOGIN);
                            break;
                        }

                        case PreloadListService.UpdateResult.FINISH: {
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            ListExInfo cloudListExInfos =
                                    CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
                            if (cloudListExInfos != null) {

                                if (cloudListExInfos.getListInfos().size() <= 0) {
                                    mTitleProgress.setVisibility(View.INVISIBLE);
                                    mRefresh.setVisibility(View.VISIBLE);
                                }

                                APLog.d("now pending key :", mCloudNowKey+":"+cloudListExInfos.getRoot());

                                // Like LIST_UPDATE, but the refresh button is always restored. The
                                // placeholder is still withheld.
                                setCloudListView(cloudListExInfos.getListInfos(), true, false);
                            }
                            break;
                        }

                        // Any code not listed restores the refresh button.
                        default:
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;
                }

                default: super.handleMessage(msg);
            }
        }
    };

    /**
     * Binder stub the service calls. notifyResult may run on a binder thread, so it only copies
     * the result into a Message for mHandler.
     */
    private IPreloadListServiceCallback mPreloadListServiceCallback = new IPreloadListServiceCallback.Stub() {
        private static final String TAG = "IPreloadListServiceCallback";

        @Override
        public void notifyResult(int result) throws RemoteException {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "notifyResult() is " + result);

            Message m = new Message();
            m.what = PRELOAD_LIST_SERVICE_NOTIFY_MSG;

            Bundle bundle = new Bundle();
            bundle.putInt(RESULT_KEY, result);
            m.setData(bundle);
            mHandler.sendMessage(m);
        }
    };

    /**
     * Converts the binder to IPreloadListService and registers the callback, which onDestroy
     * unregisters. A failed registration is only logged, leaving no route for the service's
     * results.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "ServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "onServiceConnected()");

            // asInterface returns a proxy for a remote binder or the service object itself when it
            // lives in the same process.
            mPreloadListService = IPreloadListService.Stub.asInterface(service);

            try {
                mPreloadListService.registerCallback(mPreloadListServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR)
                    APLog.e(TAG, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "onServiceDisconnected()");

            // Later calls to the service are skipped until it connects again.
            mPreloadListService = null;
        }
    };

    /**
     * Posted by onSyncCloudListStateChanged and removed in onPause. The state may be cleared
     * between post and run, for example by a dialog button, which is why run checks it for null.
     */
    private final Runnable mSyncCloudListRunnable = new Runnable() {
        public void run() {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "mSyncCloudListRunnable.run()");

            if (mSyncCloudListState != null)
                updateCloudList();

        }
    };

    /**
     * Built by showDialog(SYNC_CLOUD_DONWLOADING_PROGRESS) and fed percentages by updateCloudList.
     */
    public DownloadProgressDialog mDownloadProgressDialog;

    /**
     * Inflates the layout, looks up the views and wires every listener. The listeners read
     * mCloudNowKey, mCloudListInfos and mSyncCloudListState when they fire, so onCreate must
     * already have initialised them; the list itself is filled later from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        ((AppCompatActivity) getActivity()).getSupportActionBar();

        mLocations = getResources().getStringArray(R.array.cloud_list_sort);

        getActivity().getBaseContext();
        View v = inflater.inflate(R.layout.cloud_list_activity, container, false);

        // Inflater for the empty view, built on the same context as the fragment's layout.
        LayoutInflater factory = LayoutInflater.from(inflater.getContext());

        mTitleText = (TextView) v.findViewById(R.id.cloud_title_text);
        mTitleProgress = (ProgressBar) v.findViewById(R.id.cloud_title_progress);
        mRefresh = (ImageButton) v.findViewById(R.id.button_refresh);
        // Idle title bar: spinner hidden but keeping its space, refresh button shown; mHandler
        // swaps the two while the preload service works.
        mTitleProgress.setVisibility(View.INVISIBLE);
        mRefresh.setVisibility(View.VISIBLE);

        mTitleButton = (Button) v.findViewById(R.id.cloud_title_button);
        mNew = (ImageButton) v.findViewById(R.id.button_add);
        mUpload = (ImageButton) v.findViewById(R.id.button_upload);
        mMultiple = (ImageButton) v.findViewById(R.id.button_multiple);
        mMove = (ImageButton) v.findViewById(R.id.button_move);
        mDelete = (ImageButton) v.findViewById(R.id.button_delete);


        mNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(NEW_WIZARD);
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.list_swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            // Unlike the refresh button, this always sends a request and replaces any pending one.
            // In search mode the empty key makes getCloudList only re-sort the shown rows. The
            // swipe spinner is stopped by a SUCCESS_LIST or FAILURE result, or at once in search
            // mode.
            public void onRefresh() {
                APLog.e("mSwipeRefreshLayout", "mSwipeRefreshLayout - onRefresh");
                initialEmptyView();
                getCloudList(0, null, mCloudNowKey);
                if (mCloudNowKey.equals(""))
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        });


        // Only starts a listing when no request is pending and a folder is shown, so repeated taps
        // during a load do not stack requests, and a tap on search results does nothing.
        mRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean searchMode = mCloudNowKey.equals("");
                if ((mSyncCloudListState == null && !searchMode)) {
                    initialEmptyView();
                    getCloudList(0, null, mCloudNowKey);
                    APLog.e("cloudkey",mCloudNowKey);
                }
            }
        });

        mUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(UPLOAD_LIST_WIZARD);
            }
        });

        // Toggles the shared edit-mode flag and redraws the rows. Edit mode swaps the new and
        // upload buttons for move and delete; leaving it logs the checked rows but does not clear
        // mCloudCheckedInfos.
        mMultiple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                APUtility.cloudBoxEditMode = !APUtility.cloudBoxEditMode;
                if (mCloudboxAdapter != null)
                    mCloudboxAdapter.notifyDataSetChanged();
                if (APUtility.cloudBoxEditMode) {
                    mMultiple.setImageDrawable(getResources().getDrawable(
                            R.drawable.button_done));
                    mNew.setVisibility(View.GONE);
                    mUpload.setVisibility(View.GONE);
                    mMove.setVisibility(View.VISIBLE);
                    mDelete.setVisibility(View.VISIBLE);
                } else {
                    mMultiple.setImageDrawable(getResources().getDrawable(
                            R.drawable.button_multiple));
                    mNew.setVisibility(View.VISIBLE);
                    mUpload.setVisibility(View.VISIBLE);
                    mMove.setVisibility(View.GONE);
                    mDelete.setVisibility(View.GONE);
                    for (ListInfo info :mCloudCheckedInfos){
                        APLog.e("checked item:",info.getFileName());
                    }

                }
            }
        });


        // The title button icon follows the saved sort type: 0 time, 1 name, anything else format.
        // onResume and SORTING_WIZARD repeat this mapping, so all three must change together.
        int sortType = APUtility.getPreferenceSortType(getActivity());
        if (sortType == 0) {
            mTitleButton.setBackgroundResource(R.drawable.order_time_n);
        } else if (sortType == 1) {
            mTitleButton.setBackgroundResource(R.drawable.order_name_n );
        } else {
            mTitleButton.setBackgroundResource(R.drawable.order_format_n );
        }

        mTitleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(SORTING_WIZARD);
            }
        });


        mListView = (ListView) v.findViewById(R.id.cloud_listview);

        // The empty view lies over the list's place, hidden until onResume makes it the list's
        // empty view.
        mEmptyView = (LinearLayout) factory
                .inflate(R.layout.loading_activity, null);
        ((ViewGroup) v.findViewById(R.id.list_swipe_container).getParent()).addView(mEmptyView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mEmptyView.setVisibility(View.GONE);
        // Routes a tap by row kind: the synthetic empty row opens the new-item chooser, folders
        // are listed, and files are streamed, shown in the gallery, opened from a changed local
        // copy, or downloaded.
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {
                if (Constants.LOG_DEBUG)
                    APLog.d(TAG, "onItemClick(), position=" + position + ", id="
                            + id);

                if (mCloudListInfos != null
                        && position < mCloudListInfos.size()) {
                    ListInfo listInfo = mCloudListInfos.get(position);

                    // A row with no file key and with size and modification time both -1 is
                    // synthetic; outside search mode a tap on it offers to create something here.
                    // In search mode such a row falls through to the folder and file checks below.
                    if (listInfo.getFileKey() == null
                            && listInfo.getFileSize() == -1
                            && listInfo.getFileMTime() == -1
                            && !mCloudNowKey.equals("")) {
                        showDialog(NEW_WIZARD);
                    } else {
                        // Stored before any action, so the dialogs and the media request below
                        // read this row.
                        mListId = position;
                        // folder
                        if (listInfo.getFileType() == 1) {
                            // A folder with size and mtime both -1 is followed with action -1, so
                            // its SUCCESS_LIST drops the last breadcrumb name as going back does;
                            // a real folder pushes its own name with action 1. Example: breadcrumb
                            // [root, A] and a tap on subfolder B give [root, A, B].
                            if (listInfo.getFileSize() == -1
                                    && listInfo.getFileMTime() == -1) {

                                getCloudList(-1, null, listInfo.getFileKey());

                            } else {
                                getCloudList(1, listInfo.getFileName(),
                                        listInfo.getFileKey());
                            }

                        // file
                        } else if (listInfo.getFileType() == 2) {
                            // Cache status -1 means refreshCloudListView found a local copy whose
                            // length or time differs, so the user picks between that copy and a
                            // fresh download.
                            if (listInfo.getCacheStatus() == -1) {
                                showDialog(OPEN_FILE_WIZARD);
                            } else {
                                // Video and audio are streamed: operation 13 fetches media info
                                // and SUCCESS_GET_MEDIA opens the player. Images open the gallery
                                // over every image row; any other file is downloaded.
                                if (MimeTypeUtility.getMimeType(
                                        listInfo.getFileExtension()).contains("video")
                                        || MimeTypeUtility.getMimeType(
                                        listInfo.getFileExtension()).contains("audio")) {

                                    // mCloudListInfos.get(mListId) is listInfo here, since mListId
                                    // was just set to position.
                                    getSingleMediaFromCloud(0, mCloudListInfos.get(mListId)
                                            .getParentKey(), mCloudListInfos.get(mListId).getFileKey(),
                                            listInfo.getFileExtension());

                                }
                                else if (MimeTypeUtility.getMimeType(
                                        listInfo.getFileExtension()).contains("image"))
                                {

                                    // Passes the list position; launchPhotoViewer converts it to
                                    // an index among the image rows.
                                    launchPhotoViewer(position);
                                }
                                else {
                                    // Download type 0 from offset 0, the same request the open
                                    // item of the edit list makes.
                                    getFileFromCloud(listInfo.getParentKey(),
                                            listInfo.getFileKey(), listInfo.getParentPath(),
                                            listInfo.getFileName(), listInfo.getFileSize(),
                                            0, 0, listInfo.getFileMTime());
                                }
                            }
                        }

                    }
                }
            }
        });
        // Long-press opens the per-row action list, but only for real rows outside search mode;
        // returning false leaves the event unconsumed for synthetic rows, out-of-range positions
        // and search results.
        mListView
                .setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> arg0,
                                                   View arg1, int position, long id) {

                        if (Constants.LOG_DEBUG)
                            APLog.d(TAG, "onItemLongClick(), position="
                                    + position + ", id=" + id);

                        if (mCloudListInfos != null
                                && position < mCloudListInfos.size()
                                && !mCloudNowKey.equals("")) {
                            ListInfo listInfo = mCloudListInfos.get(position);

                            // Rows whose size or mtime is not -1 count as real files or folders.
                            if (listInfo.getFileSize() != -1
                                    || listInfo.getFileMTime() != -1) {
                                mListId = position;
                                showDialog(EDIT_LIST_WIZARD);
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }

                        return true;
                    }
                });

        // Taps outside the open menu close it.
        floatingActionMenu = (FloatingActionMenu) v.findViewById(R.id.floating_menu);
        floatingActionMenu.setClosedOnTouchOutside(true);

        FloatingActionButton actionUploadPhoto = (FloatingActionButton) v.findViewById(R.id.fab_upload_photo);


        // Picks media for upload; the result arrives as REQUEST_UPLOAD_ANY_MEDIA with a list of
        // paths, each uploaded to the shown folder. The menu closes without animation here, while
        // the two buttons below animate it before their dialog.
        actionUploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MultiImageChooserActivity.class);

                startActivityForResult(intent, REQUEST_UPLOAD_ANY_MEDIA);
                floatingActionMenu.close(false);
            }
        });

        // Picks local files; REQUEST_UPLOAD_ANY_FILE returns their paths, each uploaded to the
        // shown folder.
        FloatingActionButton actionUploadFile= (FloatingActionButton) v.findViewById(R.id.fab_upload_other);
        actionUploadFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent7 = new Intent(getActivity(), LocalListActivity.class);
                startActivityForResult(intent7, REQUEST_UPLOAD_ANY_FILE);
                floatingActionMenu.close(false);
            }
        });

        FloatingActionButton actionNewFolder = (FloatingActionButton) v.findViewById(R.id.fab_new_folder);
        actionNewFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the menu with animation, then opens the create-folder dialog.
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

        return v;
    }

    /**
     * Restarts from the permission-level check: SUCCESS_LEVEL either shows NO_PERMISSION_LEVEL or
     * lists Constants.CLOUD_ROOT_PATH, so a successful refresh from here lands on the root folder
     * rather than the shown one.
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

    /**
     * Queries shorter than two characters only show a toast. Longer ones are saved to the
     * recent-suggestions provider and sent as a search for 20 results from offset 0; isFirst moves
     * to 1 unless the first listing has not yet succeeded, so first-load error handling still
     * applies.
     */
    @Override
    public boolean onSearchRequest(String queryText) {
        if (queryText.length() < 2) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.alert_msg_searchable_too_short),
                    Toast.LENGTH_SHORT).show();
        } else {

            if (isFirst != -1)
                isFirst = 1;
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                    SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
            suggestions.saveRecentQuery(queryText, null);

            searchCloudFile(queryText, 0, 20, "0");
        }
        return false;
    }

    /**
     * Consumes back while a parent key exists by listing the parent with action -1. From search
     * results that parent is the folder the search started in; mCloudNowKey is still "" when that
     * listing returns, so the breadcrumb is not popped and the title returns to that folder's
     * name.
     */
    @Override
    public boolean onBackClick() {
        if (!mCloudParentKey.equals("")) {
            getCloudList(-1, null, mCloudParentKey);
            return true;
        } else
            return false;
    }

    /**
     * Handles taps on a row's child views. The indicator opens a floating option menu fitted to
     * the row's kind; the checkbox adds the row to mCloudCheckedInfos. Only real rows, with size
     * or mtime not -1, are acted on; mListId is set first so the menu's dialogs read this row, and
     * the result is false in every case.
     */
    @Override
    public boolean onListViewClick(int position, int id, int top, final ImageView mIndicator) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onListViewClick(), position=" + position + ", id=" + id);

        // The option menu and its mask live in the activity's layout, not in the row, so one menu
        // serves every row.
        final LinearLayout mListOptionMenu = (LinearLayout) getActivity().findViewById(R.id.cloud_list_option_menu);
        final LinearLayout mListOptionMaskMenu = (LinearLayout) getActivity().findViewById(R.id.cloud_list_mask_menu);
        float density = getResources().getDisplayMetrics().density;

        boolean searchMode = mCloudNowKey.equals("");
        if (searchMode || (mCloudListInfos != null && position < mCloudListInfos.size() && !mCloudNowKey
                .equals(""))) {
            ListInfo listInfo = mCloudListInfos.get(position);

            if (listInfo.getFileSize() != -1 || listInfo.getFileMTime() != -1) {
                mListId = position;
                switch (id) {
                    case R.id.list_item_indicator: {
                        int i1 = mListView.getLastVisiblePosition() - position;

                        // The mask catches taps outside the menu and closes it with a fade-out,
                        // restoring the row's indicator icon.
                        mListOptionMaskMenu.setVisibility(View.VISIBLE);
                        mListOptionMaskMenu.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Animation animationFadeIn =
                                                AnimationUtils.loadAnimation(getActivity(),R.anim.fadeout);

                                        mListOptionMenu.startAnimation(animationFadeIn);
                                        mListOptionMenu.setVisibility(View.GONE);
                                        mListOptionMaskMenu.setVisibility(View.GONE);
                                        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                                    }
                                }
                        );
                        mListOptionMenu.setVisibility(View.VISIBLE);
                        Animation animationFadeIn =
                                AnimationUtils.loadAnimation(getActivity(),R.anim.fadein);
                        mListOptionMenu.startAnimation(animationFadeIn);
                        // Places the menu container 80 dp above the row top. Example: a top of 500
                        // px at density 2.0 gives a margin of 160 px and a top margin of 340 px.
                        LinearLayout ly =  (LinearLayout)getActivity().findViewById(R.id.cloud_list_option_menu_container);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ly.getLayoutParams();
                        int pixelsValue = 80;
                        float d = getResources().getDisplayMetrics().density;
                        int margin = (int)(pixelsValue * d);

                        lp.setMargins(0,top-margin,0,0);
                        ly.setLayoutParams(lp);

                        // The option views are looked up in the fragment's layout on each open,
                        // and each gets a new listener bound to this row's indicator, replacing
                        // the previous row's listener.
                        ImageView mShare = (ImageView) getView().findViewById(R.id.list_item_share1);
                        ImageView mSaveLocal = (ImageView) getView().findViewById(R.id.list_item_save_local1);
                        ImageView mRename = (ImageView) getView().findViewById(R.id.list_item_rename1);
                        ImageView mDelete = (ImageView) getView().findViewById(R.id.list_item_delete1);
                        ImageView mOverFlow = (ImageView) getView().findViewById(R.id.list_item_overflow);
                        ImageView mClose = (ImageView) getView().findViewById(R.id.list_item_close);

                        // folder
                        if (listInfo.getFileType() == 1) {
                            // Folders end with share, rename and delete visible; share is hidden
                            // and then shown again below, so it stays visible. Files show share,
                            // save-local, overflow and delete, and reach rename through the
                            // overflow list instead.
                            mShare.setVisibility(View.GONE);
                            mSaveLocal.setVisibility(View.GONE);

                            mRename.setVisibility(View.VISIBLE);
                            mDelete.setVisibility(View.VISIBLE);
                            mOverFlow.setVisibility(View.GONE);
                            mShare.setVisibility(View.VISIBLE);

                        } else {
                            mShare.setVisibility(View.VISIBLE);
                            mSaveLocal.setVisibility(View.VISIBLE);
                            mOverFlow.setVisibility(View.VISIBLE);
                            mRename.setVisibility(View.GONE);
                            mDelete.setVisibility(View.VISIBLE);
                        }

                        mClose.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Animation animationFadeIn =
                                                AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);

                                        mListOptionMenu.startAnimation(animationFadeIn);
                                        mListOptionMenu.setVisibility(View.GONE);
                                        mListOptionMaskMenu.setVisibility(View.GONE);
                                        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                                    }
                                }
                        );
                        // Each option hides the menu without a fade and resets the indicator; any
                        // dialog it opens reads the row at mListId.
                        mShare.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDialog(SHARE_FILE_WIZARD);
                                        mListOptionMenu.setVisibility(View.GONE);
                                        mListOptionMaskMenu.setVisibility(View.GONE);
                                        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                                    }
                                }
                        );
                        mSaveLocal.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Downloads with type 1 from offset 0, the same call as
                                        // the second file item of the edit list.
                                        getFileFromCloud(
                                                mCloudListInfos.get(mListId)
                                                        .getParentKey(), mCloudListInfos
                                                        .get(mListId).getFileKey(),
                                                mCloudListInfos.get(mListId)
                                                        .getParentPath(), mCloudListInfos
                                                        .get(mListId).getFileName(),
                                                mCloudListInfos.get(mListId)
                                                        .getFileSize(), 0, 1,
                                                mCloudListInfos.get(mListId)
                                                        .getFileMTime());
                                        mListOptionMenu.setVisibility(View.GONE);
                                        mListOptionMaskMenu.setVisibility(View.GONE);
                                        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                                    }
                                }
                        );
                        mRename.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDialog(RENAME_FILE_WIZARD);
                                        mListOptionMenu.setVisibility(View.GONE);
                                        mListOptionMaskMenu.setVisibility(View.GONE);
                                        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                                    }
                                }
                        );
                        mDelete.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDialog(DELETE_FILE_WIZARD);
                                        mListOptionMenu.setVisibility(View.GONE);
                                        mListOptionMaskMenu.setVisibility(View.GONE);
                                        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                                    }
                                }
                        );
                        mOverFlow.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDialog(OVERFLOW_OPERATION_WIZARD);
                                        mListOptionMenu.setVisibility(View.GONE);
                                        mListOptionMaskMenu.setVisibility(View.GONE);
                                        mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                                    }
                                }
                        );

                        break;
                    }
                    // Adds the row unless one with the same file key is already checked; every tap
                    // adds when absent, and nothing here removes a row.
                    case R.id.list_item_checkbox: {
                        boolean existed = false;

                        String checkedKey = mCloudListInfos.get(position)
                                .getFileKey();
                        for (ListInfo itemInfo : mCloudCheckedInfos){
                            String fileKey = itemInfo.getFileKey();
                            if (checkedKey.equals(fileKey)) {
                                existed = true;
                                break;
                            }
                        }

                        if (!existed) {
                            mCloudCheckedInfos.add(mCloudListInfos.get(position));
                        }
                        break;
                    }
                }

                // Recorded only for real rows, after the view-specific handling.
                mPreviousListId = mListId;
            }
        }
        return false;
    }


    /**
     * Called when a state changes, possibly off the main thread. Only the current state is acted
     * on, compared by identity; any other is a superseded request and is only logged. The work is
     * posted to mHandler so updateCloudList runs on its looper.
     */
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
     * Acts on mSyncCloudListState. While RUNNING, a download reports its percentage into the
     * progress dialog; once FINISHED, the progress dialog goes and the result chooses the
     * follow-up, after which the state is usually set to null. SUCCESS_LEVEL,
     * FAILURE_DOWNLOADING_PARTIAL and unlisted results leave it set.
     */
    private void updateCloudList() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "updateCloudList()");

        ArrayList<ListInfo> infos;
        switch (mSyncCloudListState.getState()) {
            case RUNNING: {
                switch (mSyncCloudListState.getResult()) {
                    case SUCCESS_DOWNLOADING: {
                        // A message that is not a number shows as 100 %. Example: message "42"
                        // sets the label to "42 %" and the bar to 42. showDialog returns early
                        // while a dialog is showing, so repeated updates reuse the open progress
                        // dialog.
                        int percent = 100;

                        showDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
                        try {
                            percent = Integer.parseInt(mSyncCloudListState.getMessage());
                        } catch (NumberFormatException e) {}
                        mDownloadProgressDialog.setRange(percent+" %");
                        mDownloadProgressDialog.setProgress(percent);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }

            case FINISHED: {
                // The progress dialog closes first, so that a dialog a result shows stays up.
                removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
                switch (mSyncCloudListState.getResult()) {
                    case SUCCESS_LIST: {
                        // Applies the step stored at request time. Example: [root, A] with action
                        // 1 and name B becomes [root, A, B], and action -1 then returns to [root,
                        // A]. The size check keeps the root label, and no pop happens when leaving
                        // search mode because mCloudNowKey is still "" at this point.
                        if (mTempOrderAction == -1 && mCloudOrderName.size() > 1
                                && !mCloudNowKey.equals(""))
                            mCloudOrderName.remove(mCloudOrderName.size() - 1);
                        else if (mTempOrderAction == 1 && mTempOrderName != null)
                            mCloudOrderName.add(mTempOrderName);
                        if (mCloudOrderName.size() > 0) {
                            mTitleText.setText(mCloudOrderName.get(mCloudOrderName.size()-1));
                            ((AppCompatActivity) getActivity()).getSupportActionBar()
                                    .setTitle(mCloudOrderName.get(mCloudOrderName.size()-1));
                        }
                        // Parent and shown keys come from the response, not from the row that was
                        // tapped.
                        infos = mSyncCloudListState.getListInfo();
                        mCloudParentKey = mSyncCloudListState.getParent();
                        mCloudNowKey = mSyncCloudListState.getNowKey();
                        // On the first load a non-empty root reported by the response replaces the
                        // shown key; afterwards the load phase is 1.
                        if (isFirst == -1 && !mSyncCloudListState.getRoot().equals(""))
                            mCloudNowKey = mSyncCloudListState.getRoot();
                        isFirst = 1;
                        // Shows the rows with the parent row but without the empty placeholder,
                        // then asks the preload service to start on this folder; its results
                        // arrive in mHandler.
                        setCloudListView(infos, true);
                        if (mPreloadListService != null) {
                            try {
                                mPreloadListService.start(mCloudNowKey);
                            } catch (RemoteException e) {
                                if (Constants.LOG_ERROR)
                                    APLog.e(TAG, e.toString());
                            }
                        }

                        // The shown key is saved as the last folder in preferences after each
                        // successful listing.
                        APUtility.setPreferenceLastNowKey(getActivity(), mCloudNowKey);


                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        mSwipeRefreshLayout.setRefreshing(false);
                        break;
                    }

                    case SUCCESS_VIEW: {
                        // The message is a path relative to the download folder. After the viewer
                        // starts, refreshCloudListView rebuilds the rows, from the database or
                        // with recomputed cache status.
                        String filePath = mSyncCloudListState.getMessage();

                        launchSystemViewer(APUtility.getPreferenceDownloadFolder(getActivity())
                                + filePath);

                        refreshCloudListView();

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;

                        break;
                    }

                    case SUCCESS_SHARE_FILE: {
                        // Like SUCCESS_VIEW, but the downloaded file goes to a share chooser.
                        String sharePath = mSyncCloudListState.getMessage();

                        shareFileTo(APUtility.getPreferenceDownloadFolder(getActivity())
                                + sharePath);

                        refreshCloudListView();

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;

                        break;
                    }
                    case SUCCESS_SHARE_LINK: {

                        // The message carries the link itself.
                        String shareLink = mSyncCloudListState.getMessage();

                        shareLinkTo(shareLink);

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;

                        break;
                    }
                    case SUCCESS_COPY_LINK: {

                        String copyLink = mSyncCloudListState.getMessage();

                        copyLinkTo(copyLink);

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;

                        break;
                    }
                    case SUCCESS_GET_MEDIA: {

                        // openMediaPlayer uses the first MediaInfo together with mMediaType stored
                        // by the request.
                        ArrayList<MediaInfo> videoInfo = mSyncCloudListState.getMediaInfo();

                        openMediaPlayer(videoInfo);
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;

                        break;
                    }
                    case SUCCESS_GET_PRINTCODE: {

                        String printCode = mSyncCloudListState.getMessage();

                        displayPrintCode(printCode);

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;

                        break;
                    }
                    case FAILURE_GET_PRINTCODE: {
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_get_printcode),
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Finished with nothing to open; only the rows are rebuilt.
                    case SUCCESS_NO_VIEW: {
                        refreshCloudListView();

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;

                        break;
                    }

                    // Enters search mode. The non-empty parent key makes setCloudListView put a
                    // parent row above the results.
                    case SUCCESS_SEARCH_FILE: {
                        infos = mSyncCloudListState.getListInfo();
                        String searchPattern = mSyncCloudListState.getMessage();

                        // Only the first search from a folder records that folder as parent, so
                        // repeated searches still lead back to it.
                        if (!mCloudNowKey.equals(""))
                            mCloudParentKey = mCloudNowKey;
                        mCloudNowKey = "";
                        mTitleText.setText(getString(R.string.search_title, searchPattern));
                        ((AppCompatActivity) getActivity()).getSupportActionBar()
                                .setTitle(getString(R.string.search_title, searchPattern));
                        setCloudListView(infos, true);
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;

                        break;
                    }

                    case SUCCESS_LEVEL: {
                        // A missing or non-numeric level counts as 1, i.e. permitted. 0 clears the
                        // stored OAuth data and shows the no-permission dialog, all of whose exits
                        // finish the activity.
                        int permission = 1;
                        try {
                            permission = Integer.parseInt(mSyncCloudListState.getMessage());
                        } catch (NumberFormatException e) {}

                        if (permission == 0) {
                            APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
                            showDialog(NO_PERMISSION_LEVEL);
                            break;
                        } else {
                            // The state is not cleared here because getCloudList replaces it with
                            // the listing request.
                            getCloudList(0, null, Constants.CLOUD_ROOT_PATH);
                            return;
                        }
                    }

                    case FAILURE_DOWNLOADING_PARTIAL: {
                        // The state is kept: the buttons of CONTINUE_DOWNLOAD_WIZARD clear it, and
                        // until then onResume replays this result and shows the dialog again.
                        // Example: message "3000" makes a resume start at offset 3000; a
                        // non-number restarts from 0.
                        mAlreadyDownloadLength = 0;
                        try {
                            mAlreadyDownloadLength =
                                    Long.parseLong(mSyncCloudListState.getMessage());
                        } catch (NumberFormatException e) {}
                        showDialog(CONTINUE_DOWNLOAD_WIZARD);
                        refreshCloudListView();
                        break;
                    }

                    case FAILURE_NO_LOGIN: {
                        // The login result arrives in onActivityResult as REQUEST_LOGIN, which
                        // only acts on RESULT_OK.
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivityForResult(loginIntent, REQUEST_LOGIN);
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }

                    case FAILURE: {
                        // A null message falls back to the timeout text. Before the first listing
                        // succeeds, the error replaces the loading spinner in the empty view and
                        // stays until initialEmptyView resets it; later errors are toasts, with
                        // one specific server reply mapped to a fixed message.
                        String msg = mSyncCloudListState.getMessage();
                        if (msg == null)
                            msg = getString(R.string.alert_msg_failure_connect_timeout);

                        if (isFirst == -1) {
                            ProgressBar prgoressBar =
                                    (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
                            prgoressBar.setVisibility(View.GONE);
                            TextView textView =
                                    (TextView) mEmptyView.findViewById(R.id.loading_textview);
                            textView.setText(msg);
                        } else {
                            if (msg.equalsIgnoreCase("[\"30031\",\"share folders exceed limit\"]"))
                                Toast.makeText(getActivity(), "分享資料夾超過上限囉", Toast.LENGTH_LONG)
                                        .show();
                            else
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        // Stops the swipe spinner a pull-to-refresh may have started.
                        mSwipeRefreshLayout.setRefreshing(false);
                        break;
                    }

                    case FAILURE_GET_MEDIA: {
                        Toast.makeText(getActivity(), R.string.alert_msg_failure_media_processing,
                                Toast.LENGTH_LONG).show();

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }

                    case CANCELED: {
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }

                    default:
                        break;
                }
            }

            default:
                break;
        }
    }

    /**
     * Rebuilds the rows without a server request. In a loaded folder it reloads that folder from
     * the local database with the empty placeholder allowed; on the first load, while paused state
     * is 0, or in search mode it recomputes cache status on the current rows and re-sorts them.
     */
    private void refreshCloudListView() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "refreshCloudListView()");

        if (isFirst == 1 && !mCloudNowKey.equals("")) {
            ListExInfo cloudListExInfos =
                    CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
            if (cloudListExInfos != null) {
                setCloudListView(cloudListExInfos.getListInfos(), true, true);
            }
        }

        else {
            // A copy is needed because setCloudListView clears mCloudListInfos before adding the
            // new rows, which would empty this list if it were the same object. The ListInfo
            // objects are shared, so setCacheStatus changes the shown rows too.
            ArrayList<ListInfo> infos = new ArrayList<ListInfo>();
            infos.addAll(mCloudListInfos);



            for (ListInfo info : infos) {

                // file
                if (info.getFileType() == 2)
                {
                    // Cache status 0 means no local copy or status icons switched off; 1 a copy of
                    // equal length whose time is not older than the row's mtime; -1 any other
                    // copy. Example: row size 1024 and a local file of 1024 bytes modified later
                    // give 1, a 512-byte local file gives -1.
                    info.setCacheStatus(0);
                    if (APUtility.showFileStatusIcon(getActivity())) {

                        // The local copy path mirrors the cloud path: download folder, then parent
                        // path, "/" and file name.
                        File file = new File(APUtility.getPreferenceDownloadFolder(getActivity()) + info
                                .getParentPath() + "/" + info.getFileName());

                        if (file.exists()) {
                            if (file.length() == info.getFileSize() && (file.lastModified() >= info.getFileMTime()))
                                info.setCacheStatus(1);
                            else
                                info.setCacheStatus(-1);
                        }
                    }

                }
            }

            // addPrefix is false because the copied rows already contain any parent or placeholder
            // row.
            setCloudListView(infos, false);
        }

    }

    /**
     * Shows the rows without the empty-folder placeholder.
     */
    private void setCloudListView(final ArrayList<ListInfo> _infos, boolean addPrefix) {
        setCloudListView(_infos, addPrefix, false);
    }

    /**
     * Replaces the shown rows with infos, optionally adding synthetic rows, and sorts them. A null
     * list shows as empty and sets mConfirmEmptyList. infos is the caller's own list, so the added
     * rows and the sort change it as well. The adapter and the fast-scroll bar are created on
     * first use and only notified afterwards.
     */
    private void setCloudListView(final ArrayList<ListInfo> _infos, boolean addPrefix,
                                  boolean finishedPreloading) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "setCloudListView()");

        ArrayList<ListInfo> infos = _infos;
        // Null input still gets the synthetic rows below, so an empty folder can show its parent
        // row.
        if (infos == null) {
            infos = new ArrayList<ListInfo>();
            mConfirmEmptyList = true;
        }

        // The placeholder needs addPrefix, finishedPreloading and an empty list; the parent row
        // needs only addPrefix and a non-empty parent key, and it goes to index 0 after the
        // placeholder, so it stays above it.
        if (addPrefix) {
            if (infos.size() <= 0 && finishedPreloading) {
                // Placeholder row carrying the no-files text.
                infos.add(new ListInfo(null, null, null, getString(R.string.no_any_file_or_directory),
                        -1, -1, null, 0, " ", 0, 0, true, null));
            }


            if (!mCloudParentKey.equals("")) {
                infos.add(
                        0,
                        new ListInfo(mCloudParentKey, null, null, getResources().getString(
                                R.string.path_upper), -1, -1, null, 1, " ",
                                R.drawable.ic_format_folder,
                                0, true, null));
            }
        }

        // Sorting starts after index 0 whenever a parent key exists, so the parent row stays on
        // top; the sort runs on a view of infos and so reorders it in place.
        Collections.sort(infos.subList(mCloudParentKey.equals("") ? 0 : 1, infos.size()),
                new Comparator<ListInfo>() {
                    public int compare(ListInfo arg0, ListInfo arg1) {

                        int result = 1;
                        // Returning 1 places arg0 after arg1, so folders (type 1) precede files
                        // (type 2) in every sort mode.
                        if (arg0.getFileType() > arg1.getFileType())
                            return result;
                        else if (arg0.getFileType() < arg1.getFileType())
                            return -1;
                        else {
                            // The sort preference is read on every comparison. Type 0 puts newer
                            // modification times first: times 9 and 5 sort as 9, 5.
                            if (APUtility.getPreferenceSortType(getActivity()) == 0) {
                                if (arg0.getFileMTime() > arg1.getFileMTime())
                                    return -1;
                                else if (arg0.getFileMTime() < arg1.getFileMTime())
                                    return result;
                                else
                                    return 0;
                            } else if (APUtility.getPreferenceSortType(getActivity()) == 1) {
                                // Sort type 1 compares names character by character. Letters
                                // compare case-insensitively, and where only case differs the
                                // lowercase letter comes first ("apple" before "Apple"). Other
                                // characters compare by char value, ignoring case on the other
                                // side. If arg1 is a prefix of arg0, arg0 comes first.
                                for (int i = 0; i < arg0.getFileName().length(); i++) {

                                    if (arg1.getFileName().length() == i) {
                                        return -1;
                                    } else {
                                        if (arg0.getFileName()
                                                .substring(i, i + 1)
                                                .matches("[a-z]")) {
                                            // Example: "apple" against "Apple" returns -1 at index
                                            // 0, because 'a' is 97 and 97 - 32 = 65, which is 'A'.
                                            if (((int) arg0.getFileName()
                                                    .charAt(i) - 32) == ((int) arg1
                                                    .getFileName().charAt(i))) {
                                                return -1;
                                            } else if (arg0
                                                    .getFileName()
                                                    .substring(i, i + 1)
                                                    .compareToIgnoreCase(
                                                            arg1.getFileName()
                                                                    .substring(
                                                                            i,
                                                                            i + 1)) > 0) {
                                                return result;
                                            } else if (arg0
                                                    .getFileName()
                                                    .substring(i, i + 1)
                                                    .compareToIgnoreCase(
                                                            arg1.getFileName()
                                                                    .substring(
                                                                            i,
                                                                            i + 1)) < 0) {
                                                return -1;
                                            }
                                        } else if (arg0.getFileName()
                                                .substring(i, i + 1)
                                                .matches("[A-Z]")) {
                                            if (((int) arg0.getFileName()
                                                    .charAt(i) + 32) == ((int) arg1
                                                    .getFileName().charAt(i))) {
                                                return result;
                                            } else if (arg0
                                                    .getFileName()
                                                    .substring(i, i + 1)
                                                    .compareToIgnoreCase(
                                                            arg1.getFileName()
                                                                    .substring(
                                                                            i,
                                                                            i + 1)) > 0) {
                                                return result;
                                            } else if (arg0
                                                    .getFileName()
                                                    .substring(i, i + 1)
                                                    .compareToIgnoreCase(
                                                            arg1.getFileName()
                                                                    .substring(
                                                                            i,
                                                                            i + 1)) < 0) {
                                                return -1;
                                            }
                                        } else {
                                            if (arg0.getFileName().substring(i, i + 1)
                                                    .compareToIgnoreCase(arg1.getFileName().substring(i, i + 1)) > 0)
                                                return result;
                                            else if (arg0.getFileName().substring(i, i + 1)
                                                    .compareToIgnoreCase(arg1.getFileName().substring(i, i + 1)) < 0)
                                                return -1;
                                        }
                                    }
                                }
                                // When arg0 is a prefix of arg1, 1 is returned, so the longer name
                                // comes first: "abc" sorts before "ab"; names of equal length that
                                // matched give 0.
                                return arg1.getFileName().length() > arg0.getFileName().length() ? result : 0;
                            } else {
                                // Any other sort type orders by extension string; if either
                                // extension is null the rows compare equal.
                                if (arg0.getFileExtension() != null
                                        && arg1.getFileExtension() != null) {
                                    return arg0.getFileExtension().compareTo(arg1.getFileExtension());
                                }

                            }

                            return 0;
                        }
                    }
                });

        // Refilling the same list instance keeps the adapter attached to it.
        mCloudListInfos.clear();
        mCloudListInfos.addAll(infos);

        // Created once; later calls reach the same adapter because it holds mCloudListInfos
        // itself. onResume nulls it on a first load, so a fresh adapter and fast-scroll bar are
        // set up then.
        if (mCloudboxAdapter == null) {
            mCloudboxAdapter = new CloudboxAdapter((UnifiedBaseSlidingMenuActivity) getActivity(),
                    mCloudListInfos);

            mListView.setAdapter(mCloudboxAdapter);

            QuickScroll quickscroll = (QuickScroll)getActivity().findViewById(R.id.quickscroll);
            quickscroll.init(3,mListView,mCloudboxAdapter,1);
            quickscroll.setTextPadding(10,10,10,20);

        }

        mCloudboxAdapter.notifyDataSetChanged();

    }


    /**
     * Lists the folder with the given key through operation 1 with [key], remembering action and
     * name for the breadcrumb; the result returns through onSyncCloudListStateChanged. An empty
     * key, which callers pass as mCloudNowKey in search mode, requests nothing: isFirst becomes 1
     * and the shown results are re-sorted.
     */
    private void getCloudList(int action, String name, String key) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "getCloudList()");

        if (key != null && key.length() > 0) {
            if (mSyncCloudListState != null)
                mSyncCloudListState.setListener(null);

            mSyncCloudListState = new SyncCloudState();
            mSyncCloudListState.setListener(this);

            ArrayList<String> parameters = new ArrayList<String>();

            mTempOrderAction = action;
            mTempOrderName = name;
            parameters.add(key);

            SyncCloudThread thread =
                    new SyncCloudThread(getActivity(), mSyncCloudListState,
                            1, parameters);
            thread.start();

        } else if (key.equals("")) {
            // The pending request, if any, is left untouched on this path.
            isFirst =1;
            refreshCloudListView();
        }

    }

    /**
     * Operation 8 with no parameters; SUCCESS_LEVEL decides between the no-permission dialog and a
     * root listing.
     */
    private void getCloudLevel() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "getCloudLevel()");

        if (mSyncCloudListState != null)
            mSyncCloudListState.setListener(null);

        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        SyncCloudThread thread =
                new SyncCloudThread(getActivity(), mSyncCloudListState,
                        8, null);
        thread.start();
    }

    /**
     * Operation 2 with [parent, name]; action 0 leaves the breadcrumb unchanged should the result
     * be a listing.
     */
    private void createCloudFolder(int action, String parent, String name) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "createCloudFolder()" + parent + "c:" + action + "n:" + name);

        if (mSyncCloudListState != null)
            mSyncCloudListState.setListener(null);

        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();

        mTempOrderAction = action;
        parameters.add(parent);
        parameters.add(name);

        SyncCloudThread thread =
                new SyncCloudThread(getActivity(), mSyncCloudListState,
                        2, parameters);
        thread.start();
    }

    /**
     * Operation 7 with [parent, key, new name, description, mtime as decimal text];
     * RENAME_FILE_WIZARD passes an empty description and the row's current mtime.
     */
    private void renameCloudFile(int action, String parent, String key, String newname,
                                 String newdesc, long mtime) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "renameCloudFile()");

        if (mSyncCloudListState != null)
            mSyncCloudListState.setListener(null);

        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();

        mTempOrderAction = action;
        parameters.add(parent);
        parameters.add(key);
        parameters.add(newname);
        parameters.add(newdesc);
        parameters.add(String.valueOf(mtime));

        SyncCloudThread thread =
                new SyncCloudThread(getActivity(), mSyncCloudListState,
                        7, parameters);
        thread.start();
    }

    /**
     * Operation 5 with [parent, key]; action 0 leaves the breadcrumb unchanged.
     */
    private void deleteCloudFile(int action, String parent, String key) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "deleteCloudFile()");

        if (mSyncCloudListState != null)
            mSyncCloudListState.setListener(null);

        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();

        mTempOrderAction = action;
        parameters.add(parent);
        parameters.add(key);

        SyncCloudThread thread =
                new SyncCloudThread(getActivity(), mSyncCloudListState,
                        5, parameters);
        thread.start();
    }

    /**
     * Downloads through DownloadPartialCloudThread, operation 3, with every argument as text.
     * offset is 0 for a fresh download and mAlreadyDownloadLength to resume; type is 0 from the
     * open actions, 1 from save-local and 2 from the share-file item. mTempOrderAction keeps its
     * previous value.
     */
    private void getFileFromCloud(String parent, String key, String file_path, String file_name,
                                  long size, long offset, int type, long mtime) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "getFileFromCloud()");

        if (mSyncCloudListState != null)
            mSyncCloudListState.setListener(null);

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

        DownloadPartialCloudThread thread =
                new DownloadPartialCloudThread(getActivity(), mSyncCloudListState,
                        3, parameters);
        thread.start();
    }

    /**
     * Operation 13 with [parent, key]; the extension is kept in mMediaType for openMediaPlayer.
     */
    private void getSingleMediaFromCloud(int action, String parent, String key, String mediaType) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "createCloudFolder()");

        if (mSyncCloudListState != null)
            mSyncCloudListState.setListener(null);

        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();

        mTempOrderAction = action;
        mMediaType = mediaType;
        parameters.add(parent);
        parameters.add(key);

        SyncCloudThread thread =
                new SyncCloudThread(getActivity(), mSyncCloudListState,
                        13, parameters);
        thread.start();
    }


    /**
     * Uploads at once on Wi-Fi, or on any network when the file is at most
     * Constants.MOBILE_NETWORK_UPLOAD_LIMIT mebibytes; otherwise it shows
     * MOBILE_UPLOAD_LIMIT_WIZARD and this file is not uploaded. Example: with a limit of 10, a
     * 10485760-byte file uploads on mobile and one byte more does not. A missing file has length 0
     * and passes. Uploads use UploadCloudAsyncTask, not mSyncCloudListState, so they leave a
     * pending request alone.
     */
    private void putFileToCloud(String parent, String key, String file_path) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "putFileToCloud()" + parent + ":::k:::" + key);

        if (PlatformUtility.isWifiConnected(getActivity()) ||
                new File(file_path).length() <= Constants.MOBILE_NETWORK_UPLOAD_LIMIT * 1024 * 1024) {
            new UploadCloudAsyncTask(getActivity(), parent, key, file_path, false).execute(0);
        } else {
            showDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
        }
    }

    /**
     * Operation 9 with [parent, key, type, fileType]; SHARE_FILE_WIZARD sends type 0 for its first
     * share choice and 1 for its second.
     */
    private void shareCloudFile(String parent, String key, int type, int fileType) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "shareCloudFile()");

        if (mSyncCloudListState != null)
            mSyncCloudListState.setListener(null);

        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(parent);
        parameters.add(key);
        parameters.add(String.valueOf(type));
        parameters.add(String.valueOf(fileType));

        SyncCloudThread thread =
                new SyncCloudThread(getActivity(), mSyncCloudListState,
                        9,
                        parameters);
        thread.start();
    }

    /**
     * Operation 17 with [key, kiosk type]; the type is kept for the title of the code dialog that
     * SUCCESS_GET_PRINTCODE opens through displayPrintCode.
     */
    private void getPrintCode(String key,String kioskType) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "shareCloudFile()");

        if (mSyncCloudListState != null)
            mSyncCloudListState.setListener(null);
        mPrintCodeType = kioskType;
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(key);
        parameters.add(kioskType);

        SyncCloudThread thread =
                new SyncCloudThread(getActivity(), mSyncCloudListState,
                        17,
                        parameters);
        thread.start();
    }


    /**
     * Operation 10 with [pattern, start, limit, case flag]; SUCCESS_SEARCH_FILE switches the
     * fragment into search mode.
     */
    private void searchCloudFile(String pattern, int start, int limit, String case_sensitive) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "searchCloudFile()");

        if (mSyncCloudListState != null)
            mSyncCloudListState.setListener(null);

        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(pattern);
        parameters.add(String.valueOf(start));
        parameters.add(String.valueOf(limit));
        parameters.add(case_sensitive);
        SyncCloudThread thread =
                new SyncCloudThread(getActivity(), mSyncCloudListState,
                        10, parameters);
        thread.start();
    }

    /**
     * Sets the starting state before any view exists: first-load phase, no parent, the root as
     * shown folder and empty lists. It also binds the preload service through an implicit intent
     * named after its interface, creating the service if needed; onDestroy unbinds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        isFirst = -1;
        mCloudParentKey = "";
        mCloudNowKey = Constants.CLOUD_ROOT_PATH;
        mListId = 0;

        mCloudOrderName = new ArrayList<String>();
        mCloudListInfos = new ArrayList<ListInfo>();
        mCloudCheckedInfos = new ArrayList<ListInfo>();
        // The field initializer's loader is replaced here, once an activity is attached.
        imageLoader = CastApplication.getImageLoader(getActivity());
        APLog.e("bind service", IPreloadListService.class.getName());
        getActivity().bindService(new Intent(IPreloadListService.class.getName()),
                mConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Starts the service for the OBSERVE_NEW_PICTURE action on every resume. On a first load it
     * resets breadcrumb and title to the root label, restores the loading empty view and drops the
     * adapter. A pending request is reattached and its current state handled at once, since
     * updates during the pause were not posted; otherwise the shown key is listed again, which in
     * search mode only re-sorts.
     */
    @Override
    public void onResume() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onResume()");

        super.onResume();
        getActivity().startService(new Intent("com.galvonex.tl334.cloudbox.OBSERVE_NEW_PICTURE"));

        if (isFirst == -1) {
            mCloudOrderName.clear();
            mCloudOrderName.add(getResources().getText(R.string.main_label_cloud_list).toString());
            mTitleText.setText(mCloudOrderName.get(0));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mCloudOrderName.get(0));

            initialEmptyView();
            // Dropping the adapter lets setCloudListView build a new one, and until then the list
            // shows mEmptyView.
            mCloudboxAdapter = null;
            mListView.setAdapter(mCloudboxAdapter);
            mListView.setEmptyView(mEmptyView);
        }

        if (mSyncCloudListState != null) {
            // Reattaching before updateCloudList lets later updates from the same thread be posted
            // again.
            mSyncCloudListState.setListener(this);
            updateCloudList();
        } else {
            initialEmptyView();

            getCloudList(0, null, mCloudNowKey);

            int sortType = APUtility.getPreferenceSortType(getActivity());
            if (sortType == 0) {
                mTitleButton.setBackgroundResource(R.drawable.order_time_n);
            } else if (sortType == 1) {
                mTitleButton.setBackgroundResource(R.drawable.order_name_n );
            } else {
                mTitleButton.setBackgroundResource(R.drawable.order_format_n );
            }
        }
    }

    /**
     * Marks an idle, loaded fragment with 0, so refreshCloudListView recomputes from the rows
     * until the next listing sets 1 again. The listener is detached and a queued runnable removed,
     * so no result is handled while paused; onResume picks the state up again.
     */
    @Override
    public void onPause() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onPause()");

        if (isFirst != -1 && mSyncCloudListState == null) {
            isFirst = 0;
        }

        if (mSyncCloudListState != null)
            mSyncCloudListState.setListener(null);

        mHandler.removeCallbacks(mSyncCloudListRunnable);
        super.onPause();
    }

    /**
     * Unregisters the callback, drops queued messages, unbinds the service and clears the cast
     * manager's context.
     */
    @Override
    public void onDestroy() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onDestroy()");

        super.onDestroy();

        if (mPreloadListService != null) {
            try {
                mPreloadListService.unregisterCallback(mPreloadListServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR)
                    APLog.e(TAG, e.toString());
            }
        }
        // Results already queued for this fragment are dropped with it.
        mHandler.removeCallbacksAndMessages(null);

        try{
            // unbindService throws when the connection was never bound, so failures here are only
            // logged.
            getActivity().unbindService(mConnection);
        }catch(Exception e){
            if (Constants.LOG_ERROR)
                APLog.e(TAG, e.toString());
        }
        if (mCastManager !=null)
        mCastManager.clearContext(getActivity());

    }


    /**
     * Same back handling as onBackClick; other keys, and back at the top, go to the activity's
     * onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onKeyDown()");

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!mCloudParentKey.equals("")) {
                    getCloudList(-1, null, mCloudParentKey);
                    return true;
                } else
                    break;
        }
        return getActivity().onKeyDown(keyCode, event);
    }

    /**
     * removeDialog ignores its id, so this dismisses whatever dialog is held, not only the
     * new-item chooser.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onSaveInstanceState()");

        removeDialog(NEW_WIZARD);

        super.onSaveInstanceState(outState);
    }

    /**
     * Handles returns from the capture, picker and login activities. Only RESULT_OK is acted on;
     * each upload goes to the shown folder through putFileToCloud with mCloudParentKey and
     * mCloudNowKey.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);

        getActivity();
        if (resultCode == Activity.RESULT_OK) {
            String selectFilePath;
            switch (requestCode) {
                case REQUEST_UPLOAD_PHOTO:

                    if (data.getData() !=null) {
                        Uri uri = data.getData();
                        // A Uri whose text starts with "content" is resolved by
                        // APUtility.translateUriToFilePath; any other Uri, such as a file Uri,
                        // uses its path directly. A null path means the source could not be
                        // mapped, and only a toast is shown.
                        if (uri.toString().length() > 7 &&
                                uri.toString().substring(0, 7).equals("content")) {
                            selectFilePath = APUtility.translateUriToFilePath(getActivity(), uri);
                        } else {
                            selectFilePath = uri.getPath();
                        }
                        if (selectFilePath != null) {
                            putFileToCloud(
                                    mCloudParentKey,
                                    mCloudNowKey,
                                    selectFilePath);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Without a Uri the camera returned only a bitmap in the "data" extra; it
                        // is saved as a timestamp-named JPEG in the cache folder and that file is
                        // uploaded. A failed save uploads nothing and shows no toast.
                        Bitmap bmp = (Bitmap)data.getExtras().get("data");
                        String fileName = APUtility.getDefaultPhotoFormat(System.currentTimeMillis()) + ".jpg";
                        if (bmp != null) {
                            if (APUtility.saveCaptureImage(APUtility.getPreferenceCacheFolder(getActivity()), fileName, bmp)) {
                                putFileToCloud(
                                        mCloudParentKey,
                                        mCloudNowKey,
                                        APUtility.getPreferenceCacheFolder(getActivity())+"/"+fileName);
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Video and audio share one path, but a result without a Uri only shows a toast.
                case REQUEST_UPLOAD_VIDEO:
                case REQUEST_UPLOAD_AUDIO:

                    if (data.getData() !=null) {
                        Uri uri = data.getData();
                        if (uri.toString().length() > 7 &&
                                uri.toString().substring(0, 7).equals("content")) {
                            selectFilePath = APUtility.translateUriToFilePath(getActivity(), uri);
                        } else {
                            selectFilePath = uri.getPath();
                        }
                        if (selectFilePath != null) {
                            putFileToCloud(
                                    mCloudParentKey,
                                    mCloudNowKey,
                                    selectFilePath);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                    }

                    break;

                case REQUEST_UPLOAD_ANY_FILE: {

                    // Each returned path is uploaded separately and checked against the mobile
                    // limit on its own, so a large file may raise the limit dialog while smaller
                    // ones upload.
                    if (data.getStringArrayListExtra("filepath") !=null) {
                        ArrayList<String> selectFilePath1 = data
                                .getStringArrayListExtra("filepath");
                        for (String path : selectFilePath1) {
                            putFileToCloud(
                                    mCloudParentKey,
                                    mCloudNowKey,
                                    path);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                // Back in the first-load phase, then restarts from the level check, which lists
                // the root when permitted.
                case REQUEST_LOGIN:
                    isFirst = -1;
                    getCloudLevel();
                    break;

                case REQUEST_UPLOAD_ANY_MEDIA: {

                    if (data.getStringArrayListExtra("filepath") !=null) {
                        ArrayList<String> selectFilePath1 = data
                                .getStringArrayListExtra("filepath");
                        for (String path : selectFilePath1) {

                            putFileToCloud(mCloudParentKey,
                                    mCloudNowKey,
                                    path);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                default:
                    break;
            }
            return;

        }

    }

    /**
     * Opens a local file with a viewer chosen by its extension. Example: "Report.PDF" gives "pdf";
     * a name without a dot uses the whole name. A missing file gives a toast.
     */
    private void launchSystemViewer(String file_path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(file_path);

        if (!file.exists()) {
            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd),
                    Toast.LENGTH_LONG).show();
        } else {
            String vlowerFileName =
                    file.getName()
                            .substring(file.getName().lastIndexOf(".") + 1, file.getName().length())
                            .toLowerCase();

                String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
                intent.setDataAndType(Uri.fromFile(file), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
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
     * Starts the gallery over every image row and converts the tapped list position into an index
     * among those images. Example: rows [folder, a.jpg, b.txt, c.png] with position 3 give
     * startPosition 1. Rows without an extension are skipped; only keys and names are passed.
     */
    private void launchPhotoViewer(int mPosition) {

        ArrayList<ListInfo> mPhotoCloudListInfos = new ArrayList<ListInfo>();
        ArrayList<String> photoKeyList = new ArrayList<String>();
        ArrayList<String> photoFileList = new ArrayList<String>();

        int k = 0;
        Intent intent = new Intent(getActivity(), PhotoGalleryExtendActivity.class);
        for (int i = 0; i< mCloudListInfos.size(); i++)
        {
            ListInfo mListinfo = mCloudListInfos.get(i);
            if (mListinfo.getFileExtension() !=null &&
                    MimeTypeUtility.getMimeType(mListinfo.getFileExtension()).contains("image")) {
                photoKeyList.add(mListinfo.getFileKey());
                photoFileList.add(mListinfo.getFileName());
                mPhotoCloudListInfos.add(mListinfo);
                // Once remapped, the position is smaller than every later index, so it cannot
                // match again.
                if (mPosition == i)
                    mPosition =k;
                k++;
            }
        }
        intent.putStringArrayListExtra("photoKeyList", photoKeyList);
        intent.putStringArrayListExtra("photoFileList", photoFileList);
        intent.putExtra("startPosition", mPosition);
        startActivity(intent);
    }


    /**
     * Sends the local file through a share chooser, typed by the same extension lookup as
     * launchSystemViewer; a missing file gives a toast instead.
     */
    private void shareFileTo(String file_path) {
        String mimeType = "";
        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = new File(file_path);

        if (!file.exists()) {
            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd),
                    Toast.LENGTH_LONG).show();
        } else {
            String vlowerFileName =
                    file.getName()
                            .substring(file.getName().lastIndexOf(".") + 1, file.getName().length())
                            .toLowerCase();
            mimeType = MimeTypeUtility.getMimeType(vlowerFileName);


            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(intent,
                    getString(R.string.alert_label_share_file_to, file.getName())));
        }
    }

    /**
     * Plays the first MediaInfo. Quality is chosen by rewriting the URL's query, "q=n" to "q=h"
     * for HD or to "q=mp3" for audio. With the system player, HD is used only when enabled and its
     * check returns 200, otherwise SD; without it, LocalPlayerActivity gets a cast MediaInfo
     * bundle with the HD URL or the mp3 URL.
     */
    private void openMediaPlayer(ArrayList<MediaInfo> videoInfo) {
        final MediaInfo thisMediaInfo=videoInfo.get(0);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        boolean hdStreaming = APUtility.hdStreamingUpdate(getActivity());
        boolean usingSystemPlayer = APUtility.systemPlayergUpdate(getActivity());
        final String hdUrl = thisMediaInfo.getVideoUrl().replace("q=n","q=h");
        final String sdUrl = thisMediaInfo.getVideoUrl();
        // Created on the calling thread, so the runnables posted from the helper threads start
        // activities there.
        final Handler handler = new Handler();

        intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl()), "video/*");
        if ( android.os.Build.VERSION.SDK_INT >= 19 &&
                MimeTypeUtility.getMimeType(mMediaType).contains("audio"))
            intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl().replace("q=n","q=mp3")),"audio/mp3");

        if (usingSystemPlayer) {
            if (hdStreaming && !"audio/mp3".equals(intent.getType()))

            {
                Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    // Runs on its own thread; any result other than 200 falls back to the SD URL.
                    final int data = HttpRequest.getCode(hdUrl);

                        // post a runnable to the handler
                        handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (data!=200) {
                                intent.setDataAndType(Uri.parse(sdUrl), "video/*");
                            } else {
                                intent.setDataAndType(Uri.parse(hdUrl), "video/*");
                            }

                            startActivity(intent);

                            }
                        });
                    }
                };
                new Thread(runnable).start();

            }
            else {
                // Without HD the SD URL is set for video, while audio keeps its mp3 URL.
                if (!"audio/mp3".equals(intent.getType()))
                    intent.setDataAndType(Uri.parse(sdUrl), "video/*");
                startActivity(intent);
            }
        } else {
            // This thread only posts back to the handler, so the player intent is built and
            // started on the calling thread.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            intent.setDataAndType(Uri.parse(hdUrl), "video/*");
                            String availableUrl = hdUrl;
                            // Thumbnail URL with every "n_" removed.
                            WebImage wi = new WebImage(Uri.parse(thisMediaInfo.getThumb().replace("n_", "")));

                            // define media metadata
                            MediaMetadata mMediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                            mMediaMetadata.putString(MediaMetadata.KEY_TITLE, thisMediaInfo.getTitle());
                            mMediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, thisMediaInfo.getDescription());
                            mMediaMetadata.putString(MediaMetadata.KEY_STUDIO, thisMediaInfo.getPubTime());
                            mMediaMetadata.addImage(wi);
                            mMediaMetadata.addImage(wi);

                            // define media
                            com.google.android.gms.cast.MediaInfo mediaInfo;
                            // Audio is cast as the mp3 stream with content type audio/mp3, video
                            // as video/mp4 at the HD URL; both are buffered streams with the same
                            // metadata: title, description as subtitle, publish time as studio.
                            if (MimeTypeUtility.getMimeType(mMediaType).contains("audio"))
                                mediaInfo = new com.google.android.gms.cast.MediaInfo
                                    .Builder(thisMediaInfo.getVideoUrl().replace("q=n","q=mp3"))
                                    .setContentType("audio/mp3")
                                    .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setMetadata(mMediaMetadata)
                                    .build();
                            else
                                mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(availableUrl)
                                    .setContentType("video/mp4")
                                    .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setMetadata(mMediaMetadata)
                                    .build();

                            // The media goes as the library's bundle form with shouldStart set to
                            // false.
                            final Intent intent3 = new Intent(getActivity(), LocalPlayerActivity.class);
                            intent3.putExtra("media", Utils.fromMediaInfo(mediaInfo));
                            intent3.putExtra("shouldStart", false);
                            startActivity(intent3);

                        }
                    });
                }
            };
            new Thread(runnable).start();
        }

    }

    /**
     * Stores the code for SHOW_PRINT_CODE, which reads it when building the dialog.
     */
    private void displayPrintCode(String printCode) {

        mPrintCode = printCode;
        showDialog(SHOW_PRINT_CODE);


    }

    /**
     * Shares the link as plain text appended to the body string, with a fixed subject.
     */
    private void shareLinkTo(String link) {

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_file_subject_text));
        i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_file_body_text) + link);
        startActivity(Intent.createChooser(i, getString(R.string.alert_label_share_link_to)));

    }
    /**
     * Uses android.text.ClipboardManager, whose setText stores plain text, then confirms with a
     * short toast.
     */
    private void copyLinkTo(String link) {



        ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(link);

        Toast.makeText(getActivity(),  getString(R.string.alert_label_copy_link_to_clipboard), Toast.LENGTH_SHORT).show();

    }

    /**
     * Restores the loading spinner and text in the empty view, undoing a first-load FAILURE
     * message; called before user reloads and in onResume.
     */
    private void initialEmptyView(){
        ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
        prgoressBar.setVisibility(View.VISIBLE);
        TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
        textView.setText(getString(R.string.gallery_loading));
    }

    /**
     * Resets every row attached to the list: checkbox shown and unticked, indicator hidden. Rows
     * not currently attached are left as they are.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, final int scrollState) {
        int childCount = mListView.getChildCount();
        APLog.e("tag","ON SCROLL");
        for (int i=0; i < childCount; i++) {
            View child = (View) mListView.getChildAt(i);
            CheckBox itemCheckbox =(CheckBox) child.findViewById(R.id.list_item_checkbox);
            ImageView itemToolBox =(ImageView) child.findViewById(R.id.list_item_indicator);
            itemCheckbox.setChecked(false);
            itemCheckbox.setVisibility(View.VISIBLE);
            itemToolBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Points a showcase overlay at the media route button with the touch-to-cast title.
     */
    private void showFtu() {
        new ShowcaseView.Builder(getActivity())
                .setTarget(new ActionViewTarget(getActivity(),
                        ActionViewTarget.Type.MEDIA_ROUTE_BUTTON))
                .setContentTitle(R.string.touch_to_cast)
                .build();
    }

    /**
     * Ignores the id: dismisses the held dialog and keeps the reference, so the progress case in
     * showDialog sees it as not showing afterwards.
     */
    protected void removeDialog(int id) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Each case builds into the shared dialog field, which is shown at the end; unknown ids set it
     * to null and show nothing. Row-based dialogs read mCloudListInfos.get(mListId) when built,
     * and most also when their buttons are pressed.
     */
    protected void showDialog(int id) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreateDialog()");

        switch (id) {
            // Clears the stored auth data, opens login and finishes the activity.
            case UPGRADE_VERSION_RELOGIN: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.alert_msg_upgrade_message_title);
                builder.setMessage(R.string.alert_msg_upgrade_message);

                builder.setPositiveButton(R.string.alert_label_close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                APUtility.setPreferenceAuthSN(getActivity(), null);
                                APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);

                                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                startActivityForResult(loginIntent, REQUEST_LOGIN);
                                // The activity finishes right after login is started.
                                getActivity().finish();
                            }
                        });
                dialog = builder.create();
                break;
            }

            // Items: 0 new folder, then photo, video and sound capture, each returning through
            // onActivityResult with its request code and uploaded to the shown folder. The order
            // must match R.array.select_new_file_items.
            case NEW_WIZARD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.menu_new);

                builder.setItems(R.array.select_new_file_items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        showDialog(CREATE_FOLDER_WIZARD);
                                        break;
                                    case 1: {
                                        Intent intent =
                                                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                        startActivityForResult(intent, REQUEST_UPLOAD_PHOTO);
                                        break;
                                    }
                                    case 2: {
                                        Intent intent =
                                                new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
                                        startActivityForResult(intent, REQUEST_UPLOAD_VIDEO);
                                        break;
                                    }
                                    case 3: {
                                        Intent intent =
                                                new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                                        startActivityForResult(intent, REQUEST_UPLOAD_AUDIO);
                                        break;
                                    }
                                }
                            }
                        });
                dialog = builder.create();
                break;
            }

            // The OK button creates the folder under mCloudNowKey; cancel does nothing.
            case CREATE_FOLDER_WIZARD: {
                LayoutInflater factory = LayoutInflater.from(getActivity());
                final View createFolderView = factory.inflate(R.layout.create_folder, null);

                final EditText folderName =
                        (EditText) createFolderView.findViewById(R.id.create_folder_name);

                dialog =
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.alert_title_create_folder).setView(createFolderView)
                                .setPositiveButton(R.string.alert_label_ok_button,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {

                                                // Only a non-empty name that passes
                                                // APUtility.regularFileNameFormat is sent; otherwise
                                                // FILENAME_FORMAT_FAILURE lists the forbidden
                                                // characters.
                                                if (folderName.getText().length() > 0 &&
                                                        APUtility.regularFileNameFormat(
                                                                folderName.getText().toString())) {

                                                    createCloudFolder(0, mCloudNowKey, folderName
                                                            .getText().toString());
                                                } else {
                                                    showDialog(FILENAME_FORMAT_FAILURE);
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.alert_label_cancel_button,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {

                                                /* User clicked cancel */

                                            }
                                        }).create();
                break;
            }
            // Item 0 picks media, item 1 local files; both return lists of paths to
            // onActivityResult.
            case UPLOAD_LIST_WIZARD: {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.menu_upload);
                builder.setItems(R.array.select_upload_file_items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case 0: {
                                        Intent intent = new Intent(getActivity(), MultiImageChooserActivity.class);

                                        startActivityForResult(intent, REQUEST_UPLOAD_ANY_MEDIA);
                                        break;

                                    }
                                    case 1: {
                                        Intent intent7 = new Intent(getActivity(), LocalListActivity.class);
                                        startActivityForResult(intent7, REQUEST_UPLOAD_ANY_FILE);
                                        break;
                                    }
                                }
                            }
                        });
                dialog = builder.create();
                break;
            }

            // Files: open (a changed local copy asks first through OPEN_FILE_WIZARD, otherwise
            // download type 0), save with type 1, rename, delete, share. Folders: open with action
            // 1, which pushes the name, then rename and delete. The handlers read mListId when
            // pressed, and the indexes must follow the two resource arrays.
            case EDIT_LIST_WIZARD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(mCloudListInfos.get(mListId).getFileName());
                // file
                if (mCloudListInfos.get(mListId).getFileType() == 2) {
                    builder.setItems(R.array.select_edit_file_items,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Cache status was set by refreshCloudListView; -1
                                            // marks a local copy that differs from the row.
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

                                        case 1: {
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
                                        }

                                        case 2:
                                            showDialog(RENAME_FILE_WIZARD);
                                            break;

                                        case 3:
                                            showDialog(DELETE_FILE_WIZARD);
                                            break;

                                        case 4: {
                                            showDialog(SHARE_FILE_WIZARD);
                                            break;
                                        }
                                    }
                                }
                            });
                } else {
                    builder.setItems(R.array.select_edit_dir_items,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Same request as tapping the folder row: action 1
                                            // pushes its name onto the breadcrumb on success.
                                            getCloudList(1, mCloudListInfos.get(mListId).getFileName(),
                                                    mCloudListInfos.get(mListId).getFileKey());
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
                dialog = builder.create();
                break;
            }

            // The field starts with the current name. Invalid names show FILENAME_FORMAT_FAILURE
            // instead.
            case RENAME_FILE_WIZARD: {
                LayoutInflater factory = LayoutInflater.from(getActivity());
                final View renameFileView = factory.inflate(R.layout.rename_file, null);

                final EditText fileName =
                        (EditText) renameFileView.findViewById(R.id.rename_file_name);
                fileName.setText(mCloudListInfos.get(mListId).getFileName());
                // Captured when the dialog is built, so OK renames this row even if the list is
                // rebuilt meanwhile.
                final ListInfo targetInfo = mCloudListInfos.get(mListId);

                dialog =
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.alert_title_rename_file).setView(renameFileView)
                                .setPositiveButton(R.string.alert_label_ok_button,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {

                                                if (fileName.getText().length() > 0 &&
                                                        APUtility.regularFileNameFormat(
                                                                fileName.getText().toString())) {

                                                    renameCloudFile(0,
                                                            targetInfo.getParentKey(),
                                                            targetInfo.getFileKey(),
                                                            fileName.getText().toString(), "",
                                                            targetInfo.getFileMTime());
                                                } else {
                                                    showDialog(FILENAME_FORMAT_FAILURE);
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.alert_label_cancel_button,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {

                                                /* User clicked cancel */

                                            }
                                        }).create();
                break;
            }

            // The message depends on folder or file. As in rename, the row is captured at build
            // time, so OK deletes that row.
            case DELETE_FILE_WIZARD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(mCloudListInfos.get(mListId).getFileName());
                // folder
                if (mCloudListInfos.get(mListId).getFileType() == 1) {
                    builder.setMessage(R.string.alert_label_delete_folder);
                } else {
                    builder.setMessage(R.string.alert_label_delete_file);
                }
                final ListInfo targetInfo = mCloudListInfos.get(mListId);
                builder.setPositiveButton(R.string.alert_label_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                deleteCloudFile(0, targetInfo.getParentKey(),
                                        targetInfo.getFileKey());
                            }
                        });
                builder.setNegativeButton(R.string.alert_label_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                /* User clicked cancel */
                            }
                        });
                dialog = builder.create();
                break;
            }
            // Folders offer two share choices, sent as type 0 and 1 to shareCloudFile. Files add a
            // first item that downloads with type 2 and move the two share choices to items 1 and
            // 2.
            case SHARE_FILE_WIZARD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(mCloudListInfos.get(mListId).getFileName());

                // folder
                if (mCloudListInfos.get(mListId).getFileType() == 1) {
                    builder.setItems(R.array.select_share_folder_item,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                          case 0: {
                                            shareCloudFile(mCloudListInfos.get(mListId).getParentKey(),
                                                    mCloudListInfos.get(mListId).getFileKey(), 0,mCloudListInfos.get(mListId).getFileType());
                                                break;
                                        }
                                        case 1:
                                            shareCloudFile(mCloudListInfos.get(mListId).getParentKey(),
                                                    mCloudListInfos.get(mListId).getFileKey(), 1, mCloudListInfos.get(mListId).getFileType());
                                            break;
                                    }
                                }
                            });
                } else {
                    builder.setItems(R.array.select_share_file_item,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0: {
                                            // Download type 2 from offset 0, the share-file
                                            // request.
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
                                        }
                                        case 1:
                                            shareCloudFile(mCloudListInfos.get(mListId).getParentKey(),
                                                    mCloudListInfos.get(mListId).getFileKey(), 0,mCloudListInfos.get(mListId).getFileType());
                                            break;
                                        case 2:
                                            shareCloudFile(mCloudListInfos.get(mListId).getParentKey(),
                                                    mCloudListInfos.get(mListId).getFileKey(), 1,mCloudListInfos.get(mListId).getFileType());
                                            break;
                                    }
                                }
                            });
                }
                dialog = builder.create();
                break;
            }

            // Progress dialog the user cannot dismiss.
            case SYNCED_CLOUD_LIST_RUNNING: {
                ProgressDialog pgDialog = new ProgressDialog(getActivity());
                pgDialog.setMessage(getString(R.string.alert_msg_wait_for_syncing));
                pgDialog.setCancelable(false);
                dialog = pgDialog;

                break;
            }

            // Built only when no dialog is showing; otherwise it returns without touching the
            // field, so repeated RUNNING updates keep one dialog. Icon and name come from the row
            // at mListId.
            case SYNC_CLOUD_DONWLOADING_PROGRESS: {
                if (dialog == null || !dialog.isShowing()) {
                    mDownloadProgressDialog =
                            new DownloadProgressDialog(getActivity(), R.style.CustomProgressDialog);
                    mDownloadProgressDialog.setImage(mCloudListInfos.get(mListId).getFileIconRsc());
                    mDownloadProgressDialog.setMessage(mCloudListInfos.get(mListId).getFileName());
                    mDownloadProgressDialog.setButton(getString(R.string.alert_label_cancel_button),
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Asks the running request to stop; the dialog goes when a
                                    // FINISHED state arrives.
                                    if (mSyncCloudListState != null)
                                        mSyncCloudListState.requestCancel();
                                }
                            });
                    mDownloadProgressDialog.setCancelable(false);
                    dialog = mDownloadProgressDialog;
                } else {
                    return;
                }
                break;
            }

            // Every exit finishes the activity; the activate button first opens
            // Constants.ACTIVATE_WEB_SITE_URL through ACTION_VIEW.
            case NO_PERMISSION_LEVEL: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.alert_msg_failure_title);
                builder.setMessage(R.string.alert_msg_failure_no_permission_level);
                builder.setPositiveButton(R.string.alert_label_activate_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Uri activateUrl = Uri.parse(Constants.ACTIVATE_WEB_SITE_URL);
                                startActivity(new Intent(Intent.ACTION_VIEW, activateUrl));
                                getActivity().finish();
                            }
                        });
                builder.setNegativeButton(R.string.alert_label_close_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getActivity().finish();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        getActivity().finish();
                    }
                });
                dialog = builder.create();
                break;
            }

            // The message ends with the characters a name may not contain, after a space.
            case FILENAME_FORMAT_FAILURE: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.alert_msg_failure_title);
                builder.setMessage(getString(R.string.alert_msg_failure_filename_format) + " \\/:*?\"<>|");
                builder.setPositiveButton(R.string.alert_label_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                dialog = builder.create();
                break;
            }

            // Preselects the saved sort type. A choice updates the title icon, saves the type and
            // re-sorts through refreshCloudListView.
            case SORTING_WIZARD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.alert_title_sorting_by);
                builder.setSingleChoiceItems(R.array.select_sorting_items,
                        APUtility.getPreferenceSortType(getActivity()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case 0:
                                        mTitleButton.setBackgroundResource(R.drawable.order_time_n);
                                        break;
                                    case 1:
                                        mTitleButton.setBackgroundResource(R.drawable.order_name_n );
                                        break;
                                    case 2:
                                        mTitleButton.setBackgroundResource(R.drawable.order_format_n );
                                        break;
                                }

                                APUtility.setPreferenceSortType(getActivity(), which);
                                refreshCloudListView();
                                // The onClick parameter shadows the field, so this closes this
                                // chooser itself.
                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                break;
            }

            // Item 0 opens an existing local copy or downloads when none exists; item 1 always
            // downloads again from offset 0 with type 0.
            case OPEN_FILE_WIZARD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.alert_title_open_file_from);
                builder.setItems(R.array.select_download_file_items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: {
                                        String filePath = APUtility.getPreferenceDownloadFolder(getActivity())
                                                + mCloudListInfos.get(mListId).getParentPath() + "/"
                                                + mCloudListInfos.get(mListId).getFileName();
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            launchSystemViewer(filePath);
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
                                    }

                                    case 1:
                                        getFileFromCloud(
                                                mCloudListInfos.get(mListId).getParentKey(),
                                                mCloudListInfos.get(mListId).getFileKey(),
                                                mCloudListInfos.get(mListId).getParentPath(),
                                                mCloudListInfos.get(mListId).getFileName(),
                                                mCloudListInfos.get(mListId).getFileSize(), 0, 0
                                                , mCloudListInfos.get(mListId).getFileMTime());
                                        break;
                                }
                            }
                        });
                dialog = builder.create();
                break;
            }

            // Continue resumes from mAlreadyDownloadLength through a new request that replaces the
            // kept state. Delete removes the partial local file and drops the state; cancel and
            // back only drop it.
            case CONTINUE_DOWNLOAD_WIZARD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.alert_title_partial_download_interrupt);
                builder.setMessage(R.string.alert_msg_failure_continue_partial_download);
                builder.setPositiveButton(R.string.alert_label_continue_transfer_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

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
                builder.setNeutralButton(R.string.alert_label_delete_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                File file = new File(APUtility.getPreferenceDownloadFolder(getActivity())
                                        + mCloudListInfos.get(mListId).getParentPath() + "/"
                                        + mCloudListInfos.get(mListId).getFileName());
                                if (file.exists()) {
                                    // Removes the local file at the same path the download writes
                                    // to, so the next open starts over.
                                    file.delete();
                                }

                                mSyncCloudListState.setListener(null);
                                mSyncCloudListState = null;
                            }
                        });

                builder.setNegativeButton(R.string.alert_label_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                /* User clicked cancel */
                                mSyncCloudListState.setListener(null);
                                mSyncCloudListState = null;
                            }
                        });
                // Back or an outside touch drops the kept state just as cancel does, re-enabling
                // the refresh button.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {

                        /* User clicked cancel */
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                    }
                });
                dialog = builder.create();
                break;
            }

            // The message is formatted with the limit value; the positive button opens Wi-Fi
            // settings, and the file is not queued.
            case MOBILE_UPLOAD_LIMIT_WIZARD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.alert_msg_failure_title);
                builder.setMessage(getString(R.string.alert_msg_failure_mobile_upload_limit,
                        Constants.MOBILE_NETWORK_UPLOAD_LIMIT));
                builder.setPositiveButton(R.string.alert_label_turn_on_wifi,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        });
                builder.setNegativeButton(R.string.alert_label_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                dialog = builder.create();
                break;
            }

            case OVERFLOW_OPERATION_WIZARD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(mCloudListInfos.get(mListId).getFileName());
                String[] overflowOperationItemWithImage =  getResources().getStringArray(R.array.select_overflow_operation_item);
                // Default list of the first three items, used when no branch below applies.
                String[] overflowOperationItem  = new String[]{overflowOperationItemWithImage[0],overflowOperationItemWithImage[1],overflowOperationItemWithImage[2]};
                String[] overflowOperationItemSimple = new String[]{overflowOperationItemWithImage[0]};
                //mime type
                if(MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0, 5).
                        equalsIgnoreCase("video")||MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0, 5).
                        equalsIgnoreCase("audio")||MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).
                        equalsIgnoreCase("application/zip")||MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).
                        equalsIgnoreCase("application/rar")||MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).
                        equalsIgnoreCase("application/7z")||MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).
                        equalsIgnoreCase("application/*"))
                    overflowOperationItem = overflowOperationItemSimple;
                else if (MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0, 5).equalsIgnoreCase("image"))
                    overflowOperationItem = overflowOperationItemWithImage;


                APLog.e("mimetype",MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()));
                 // Indexes follow the array order, so the shortened lists keep the same meaning
                 // per index.
                 builder.setItems(overflowOperationItem,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        showDialog(RENAME_FILE_WIZARD);
                                        break;
                                    case 1:
                                        getPrintCode(mCloudListInfos.get(mListId).getFileKey(),"ibon");
                                        break;
                                    case 2:
                                        getPrintCode(mCloudListInfos.get(mListId).getFileKey(),"fami");
                                        break;
                                    case 3:
                                        getPrintCode(mCloudListInfos.get(mListId).getFileKey(),"likoda");
                                        break;
                                }
                            }
                        });
                dialog = builder.create();
                break;
            }

            // The title depends on mPrintCodeType: one type uses an overflow-array entry, the
            // others the type string followed by a title suffix.
            case SHOW_PRINT_CODE: {

                AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                if (mPrintCodeType == "fami")
                    builder2.setTitle(getResources().getStringArray(R.array.select_overflow_operation_item)[2]);
                else
                    builder2.setTitle(mPrintCodeType + getResources().getString(R.string.alert_msg_print_code_title));
                builder2.setMessage(mPrintCode);
                builder2.setPositiveButton(R.string.alert_label_close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder2.setNegativeButton(R.string.alert_label_copy_to_clipboard,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copies the stored code, not the text of the dialog.
                                clipboard.setText(mPrintCode);

                                Toast.makeText(getActivity(), getString(R.string.alert_label_copy_code_to_clipboard), Toast.LENGTH_SHORT).show();
                            }
                        });
                // Shown directly and never stored in dialog, so removeDialog does not dismiss it, and
                // the dialog held there is not shown again.
                builder2.create().show();
                return;
            }

            default:
                dialog = null;
        }

        // Cases that return early skip this.
        if (dialog != null)
            dialog.show();
    }

}
