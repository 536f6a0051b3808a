/*
 * Lists a shared cloud folder tree in a fragment and runs the actions on its entries: browsing,
 * opening, downloading, uploading, renaming, deleting, sharing, searching and fetching print
 * codes. Each server request gets a fresh SyncCloudState with this fragment as its listener. The
 * request's thread is handed that state, and changes reach onSyncCloudListStateChanged, which
 * posts to the main-thread handler so that updateCloudList can dispatch on the result. A preload
 * service reports through a binder callback, which is relayed as a Message to the same handler.
 * Navigation lives in the current and parent key fields, the share link, target id and owner, and
 * a stack of folder titles, all rewritten when a listing succeeds. onResume reattaches the
 * listener and replays any pending state, and onPause detaches it.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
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
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ShareListFragments extends BaseFragment implements SyncCloudListener, AbsListView.OnScrollListener {
    /**
     * Log tag for the outer class; the anonymous callback, connection and handler each shadow it
     * with their own TAG.
     */
    private final static String TAG = "ShareListFragment";
    private final static int CURRENT_TAB_ID = R.id.cloud_list;

    private final static int CORAL = Color.parseColor("#f0f76541");
    private final static int CORAL_DARK = Color.parseColor("#e0e55b3c");
    private final static int CORAL_HANDLE = Color.parseColor("#80f76541");

    /**
     * Dialog ids handled by showDialog. Each id builds one dialog and stores it in the shared
     * dialog field. The negative value sits apart from the 0–16 run.
     */
    private static final int UPGRADE_VERSION_RELOGIN = -190;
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
     * The Message.what code used to relay preload-service results to mHandler. The result integer
     * travels in the bundle under RESULT_KEY.
     */
    private static final int PRELOAD_LIST_SERVICE_NOTIFY_MSG = 1;
    private final static String RESULT_KEY = "result";
    private ImageTableObserver camera;
    /**
     * Load phase of the fragment. -1 means no listing has been received yet, or a re-login is
     * pending; 1 means loaded; 0 means it was paused while loaded with no request in flight.
     * refreshCloudListView and the SUCCESS_LIST and FAILURE branches read it to choose their
     * behaviour.
     */
    private int isFirst;

    /**
     * Index into mCloudListInfos of the row being acted on. The item listeners set it, and every
     * dialog and download call reads it later, so it must still point at the same row when a
     * dialog button fires.
     */
    private int mListId;
    /**
     * Sort option labels loaded from resources in onCreateView.
     */
    private String[] mLocations;
    /**
     * Set to true only when setCloudListView receives a null list. Nothing in this class reads it
     * back.
     */
    private boolean mConfirmEmptyList;
    private Button mTitleButton;
    private LinearLayout mEmptyView;
    private TextView mTitleText;
    private String mPrintCodeType;

    private FloatingActionMenu floatingActionMenu;
    private ListView mListView;
    private CloudboxAdapter mCloudboxAdapter;
    private ImageButton mNew, mUpload, mRefresh, mMultiple, mMove, mDelete;
    private LinearLayout mLoadingMask;
    private ProgressBar mTitleProgress;
    private Dialog dialog = null;
    public DownloadProgressDialog mDownloadProgressDialog;

    /**
     * Key of the folder above the current one. An empty value means there is nowhere to go back
     * to, which onBackClick and onKeyDown both test.
     */
    private String mCloudParentKey;
    /**
     * Key of the folder being shown. The empty string marks search mode: refresh, long click and
     * several guards test for it.
     */
    private String mCloudNowKey;
    private String mCloudNowOwner;
    private String mCloudNowShareLink;
    private String mCloudNowTargetId;
    /**
     * Stack of folder titles. The top entry is shown as the title; SUCCESS_LIST pushes or pops an
     * entry according to mTempOrderAction.
     */
    private ArrayList<String> mCloudOrderName;
    /**
     * Rows currently displayed, including any up-row and placeholder added by setCloudListView.
     * The list is cleared and refilled in place on every render, so its object stays the one given
     * to the adapter.
     */
    private ArrayList<ListInfo> mCloudListInfos;
    /**
     * Rows ticked through the checkbox path of onListViewClick. Entries are added without
     * duplicates by file key; nothing in this class removes them.
     */
    private ArrayList<ListInfo> mCloudCheckedInfos;

    private int mPreviousListId;
    /**
     * Carries the navigation action of the last list request to its SUCCESS_LIST handling: -1 pops
     * the title stack, 1 pushes mTempOrderName, and 0 leaves the stack alone.
     */
    private int mTempOrderAction;
    private String mTempOrderName;

    /**
     * File extension of the media item last requested. openMediaPlayer maps it to a MIME type to
     * choose the audio or video route.
     */
    private String mMediaType;
    /**
     * Print code to show and the kiosk type string it was requested for. SHOW_PRINT_CODE reads
     * both when it builds its dialog.
     */
    private String mPrintCode;

    /**
     * Byte offset already downloaded, parsed from a FAILURE_DOWNLOADING_PARTIAL message. It is
     * passed as the offset when the user chooses to continue.
     */
    private long mAlreadyDownloadLength;

    /**
     * The one request whose results are acted on. Each new request detaches the old state's
     * listener before replacing it, and each finished result sets this field back to null.
     */
    private SyncCloudState mSyncCloudListState;
    private MenuItem mediaRouteMenuItem;
    private VideoCastManager mCastManager;
    private IVideoCastConsumer mCastConsumer;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. Login uses 4 and
     * any-media upload uses 5, so the values are not in declaration order.
     */
    private final int REQUEST_UPLOAD_PHOTO = 0;
    private final int REQUEST_UPLOAD_VIDEO = 1;
    private final int REQUEST_UPLOAD_AUDIO = 2;
    private final int REQUEST_UPLOAD_ANY_FILE = 3;
    private final int REQUEST_UPLOAD_ANY_MEDIA = 5;
    private final int REQUEST_LOGIN = 4;

    /**
     * Image loader. onCreate replaces this initial singleton with the application's loader.
     */
    private boolean mEditingMode = false;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Scroll-pause flags and the API 11 check; this class only sets them.
     */
    boolean pauseOnScroll = false;
    boolean pauseOnFling = true;
    boolean mIsHoneyCombOrAbove = Build.VERSION.SDK_INT >= 11;

        /**
         * Posted to mHandler so that updateCloudList runs on the main thread. The null check
         * matters because the state can be cleared between posting and running, for example by a
         * result handled through onResume.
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
     * Remote preload service. It is set on connect and cleared on disconnect, so every use checks
     * it for null first.
     */
    private IPreloadListService mPreloadListService;

    /**
     * Binder callback from the preload service. Binder calls do not arrive on the main thread, so
     * the result is copied into a Message and handled by mHandler.
     */
    private IPreloadListServiceCallback mPreloadListServiceCallback = new IPreloadListServiceCallback.Stub() {

        private final static String TAG = "IPreloadListServiceCallback";


        public void notifyResult(int result) throws RemoteException {

            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "notifyResult() is " + result);

            // The result is put in a bundle under RESULT_KEY, which handleMessage reads back from
            // the same key.
            Message m = new Message();
            m.what = PRELOAD_LIST_SERVICE_NOTIFY_MSG;


            Bundle data = new Bundle();


            data.putInt(RESULT_KEY, result);
            m.setData(data);

            mHandler.sendMessage(m);

        }
        // <in> result:
        // 0 => Preloading;
        // 3 => not login yet, stop .
        // 4 => one api call is finished, please update view.
        // 5 => failure.
    };

    /**
     * On connect, wraps the binder as IPreloadListService and registers the callback so that
     * results start flowing. A RemoteException during registration is only logged, which leaves
     * the service set but silent.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        private static final String TAG = "ServiceConnection";


        public void onServiceConnected(ComponentName className, IBinder service) {

            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "onServiceConnected()");

            mPreloadListService = IPreloadListService.Stub.asInterface(service);



            // Registration may fail if the service process is gone; the error is only logged.
            try {
                mPreloadListService.registerCallback(mPreloadListServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR)
                    APLog.e(TAG, e.toString());
            }

        }



        // Clears the reference so later uses see null and skip the service.
        public void onServiceDisconnected(ComponentName className) {

            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "onServiceDisconnected()");

            mPreloadListService = null;

        }
    };

    /**
     * Main-thread handler. It receives preload results here, and it also runs
     * mSyncCloudListRunnable posts and the HD probe result from openMediaPlayer.
     */
    private Handler mHandler = new Handler() {
        private final static String TAG = "Handler";



        @Override
        public void handleMessage(Message msg) {

            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "handleMessage()");

            // Only the preload code is handled here; other what values go to the default Handler.
            switch (msg.what) {

                case PRELOAD_LIST_SERVICE_NOTIFY_MSG: {

                    Bundle data = msg.getData();
                    // Each result toggles the title spinner against the refresh button. A spinner
                    // means work is in progress; the refresh button comes back once preloading
                    // stops, fails or finishes.
                    int result = data.getInt(RESULT_KEY);
                    APLog.d("PRELOAD_LIST_SERVICE_NOTIFY_MSG", "result" + result);
                    switch (result) {
                        // Preloading has started. The spinner is shown and the adapter is asked to
                        // redraw; an exception from the adapter, such as when it has not been
                        // created yet, is caught and printed.
                        case PreloadListService.UpdateResult.UNKNOWN:
                            mTitleProgress.setVisibility(View.VISIBLE);// preloading
                            // page...
                            mRefresh.setVisibility(View.GONE);
                            try {
                                mCloudboxAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        // The service found no login. The spinner stops and the login screen
                        // opens; its result comes back as REQUEST_LOGIN.
                        case PreloadListService.UpdateResult.NO_LOGIN:
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            // not yet login, stop.
                            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                            startActivityForResult(loginIntent, REQUEST_LOGIN);
                            break;

                        // A partial result: the current folder is re-read from the local database
                        // and rendered with the up-row. An empty folder already stops the spinner
                        // here.
                        case PreloadListService.UpdateResult.LIST_UPDATE:
                            // one api call is finished, please update view.
                            ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(
                                    getActivity(), mCloudNowKey);
                            if (cloudListExInfos != null) {

                                if (cloudListExInfos.getListInfos().size() <= 0) {
                                    mTitleProgress.setVisibility(View.INVISIBLE);
                                    mRefresh.setVisibility(View.VISIBLE);
                                }
                                setCloudListView(cloudListExInfos.getListInfos(), true);

                            }

                            break;

                        // Cancel and unknown results only restore the refresh button.
                        case PreloadListService.UpdateResult.CANCEL:
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            // failure.
                            break;
                        // Preloading is done, so the current folder is rendered from the database.
                        // finishedPreloading is passed as false, so no "no files" placeholder is
                        // added on this path.
                        case PreloadListService.UpdateResult.FINISH:

                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(
                                    getActivity(), mCloudNowKey);
                            if (cloudListExInfos != null) {

                                if (cloudListExInfos.getListInfos().size() <= 0) {
                                    mTitleProgress.setVisibility(View.INVISIBLE);
                                    mRefresh.setVisibility(View.VISIBLE);
                                }
                                APLog.d("now pending key :", mCloudNowKey + ":"
                                        + cloudListExInfos.getRoot());

                                setCloudListView(cloudListExInfos.getListInfos(), true, false);

                            }

                            break;
                        default:
                            // failure.
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            break;

                    }

                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Empty constructor, which the platform needs to recreate the fragment.
     */
    public ShareListFragments() {

        super();

    }

    /**
     * Inflates the list layout, finds the header controls and wires the header buttons, swipe
     * refresh, list clicks and the floating upload menu. No data is loaded here; onResume starts
     * the first request.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar();

        mLocations = getResources().getStringArray(R.array.cloud_list_sort);

        getActivity().getBaseContext();
        View v = inflater.inflate(R.layout.cloud_list_activity, container, false);

        // A second inflater is taken from the inflater's context and used for the overlaid empty
        // view.
        LayoutInflater factory = LayoutInflater.from(inflater.getContext());

        mTitleText = (TextView) v.findViewById(R.id.cloud_title_text);
        mTitleProgress = (ProgressBar) v.findViewById(R.id.cloud_title_progress);
        mRefresh = (ImageButton) v.findViewById(R.id.button_refresh);
        // The title area starts idle, with the spinner hidden and the refresh button shown.
        mTitleProgress.setVisibility(View.INVISIBLE);
        mRefresh.setVisibility(View.VISIBLE);
        mTitleButton = (Button) v.findViewById(R.id.cloud_title_button);
        mNew = (ImageButton) v.findViewById(R.id.button_add);
        mUpload = (ImageButton) v.findViewById(R.id.button_upload);
        mMultiple = (ImageButton) v.findViewById(R.id.button_multiple);
        mMove = (ImageButton) v.findViewById(R.id.button_move);
        mDelete = (ImageButton) v.findViewById(R.id.button_delete);

        mNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(ShareListFragments.NEW_WIZARD);
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.list_swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {


            public void onRefresh() {
                APLog.e("mSwipeRefreshLayout", "mSwipeRefreshLayout - onRefresh");
                initialEmptyView();
                // A pull to refresh always refetches the current folder. The spinner is stopped
                // when the request finishes in updateCloudList, or at once in search mode.
                getCloudList(0, null, mCloudNowKey, mCloudNowShareLink, mCloudNowTargetId, mCloudNowOwner);
            }
        });
        // The refresh button does nothing while a request is running or in search mode. This
        // differs from pull to refresh, which always calls getCloudList.
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean searchMode = mCloudNowKey.equals("");
                if (mSyncCloudListState == null && !searchMode) {
                    initialEmptyView();
                    getCloudList(0, null, mCloudNowKey, mCloudNowShareLink, mCloudNowTargetId, mCloudNowOwner);
                    APLog.e("cloudkey", mCloudNowKey);
                }
            }
        });
        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(ShareListFragments.UPLOAD_LIST_WIZARD);
            }
        });
        // Toggles the static edit-mode flag, which the adapter reads when it redraws. Edit mode
        // swaps the new and upload buttons for move and delete. Leaving edit mode only logs the
        // rows gathered in mCloudCheckedInfos.
        mMultiple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APUtility.cloudBoxEditMode = !APUtility.cloudBoxEditMode;
                if (mCloudboxAdapter != null)
                    mCloudboxAdapter.notifyDataSetChanged();
                if (APUtility.cloudBoxEditMode) {
                    mMultiple.setImageDrawable(getResources().getDrawable(R.drawable.button_done));
                    mNew.setVisibility(View.GONE);
                    mUpload.setVisibility(View.GONE);
                    mMove.setVisibility(View.VISIBLE);
                    mDelete.setVisibility(View.VISIBLE);
                } else {
                    mMultiple.setImageDrawable(getResources().getDrawable(R.drawable.button_multiple));
                    mNew.setVisibility(View.VISIBLE);
                    mUpload.setVisibility(View.VISIBLE);
                    mMove.setVisibility(View.GONE);
                    mDelete.setVisibility(View.GONE);
                    for (ListInfo listInfo : mCloudCheckedInfos) {
                        APLog.e("checked item:", listInfo.getFileName());
                    }
                }
            }
        });


        // Preference 0 shows the time-order icon, 1 the name-order icon, and any other value the
        // format-order icon. The SORTING_WIZARD handler and onResume repeat the same mapping.
        int sortType = APUtility.getPreferenceSortType(getActivity());
        if (sortType == 0) {
            mTitleButton.setBackgroundResource(R.drawable.order_time_n);
        } else if (sortType == 1) {
            mTitleButton.setBackgroundResource(R.drawable.order_name_n);
        } else {
            mTitleButton.setBackgroundResource(R.drawable.order_format_n);
        }


        mTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(ShareListFragments.SORTING_WIZARD);
            }
        });

        mListView = (ListView) v.findViewById(R.id.cloud_listview);
        // The empty view lies over the list's place, hidden until onResume makes it the list's
        // empty view.
        mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
        ((ViewGroup) v.findViewById(R.id.list_swipe_container).getParent()).addView(mEmptyView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mEmptyView.setVisibility(View.GONE);

        // Tap handling follows what each row is. A keyless row with size and mtime both -1 outside
        // search opens the new-item menu. Folders are navigated into. Files are opened by cache
        // state and MIME type.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                if (Constants.LOG_DEBUG)
                    APLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);

                // Positions past the end of the list, which can happen while the list is being
                // replaced, are ignored.
                if (mCloudListInfos != null && position < mCloudListInfos.size()) {
                    ListInfo listInfo = mCloudListInfos.get(position);

                    if (listInfo.getFileKey() == null && listInfo.getFileSize() == -1
                            && listInfo.getFileMTime() == -1 && !mCloudNowKey.equals("")) {

                        showDialog(ShareListFragments.NEW_WIZARD);
                    } else {
                        mListId = position;
                        // File type 1 is a folder and 2 is a file. A folder with size and mtime
                        // both -1 is opened with action -1, which pops the title stack on success;
                        // any other folder uses action 1 and pushes its name.
                        if (listInfo.getFileType() == 1) {
                            if (listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1) {
                                getCloudList(-1, null, listInfo.getFileKey(), listInfo.getShareLink(), listInfo.getTargetId(), listInfo.getOwner());
                            } else {
                                getCloudList(1, listInfo.getFileName(), listInfo.getFileKey(), listInfo.getShareLink(), listInfo.getTargetId(), listInfo.getOwner());
                            }
                        } else if (listInfo.getFileType() == 2) {
                            // Cache status -1 means a local copy exists but does not match, so the
                            // user chooses between the local copy and a fresh download. Otherwise
                            // video and audio are streamed, images go to the gallery, and anything
                            // else is downloaded to open.
                            if (listInfo.getCacheStatus() == -1) {
                                showDialog(ShareListFragments.OPEN_FILE_WIZARD);
                            } else if (MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("video") ||
                                    MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("audio") ) {
                                // Streams the tapped item by its parent and file key. The
                                // extension is stored in mMediaType for openMediaPlayer.
                                getSingleMediaFromCloud(0, mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(),listInfo.getFileExtension());
                            } else if (MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image")) {
                                launchPhotoViewer(position);
                            } else {
                                // Offset 0 and type 0 start a full download; type 0 is also what
                                // the open-file paths use.
                                getFileFromCloud(listInfo.getParentKey(), listInfo.getFileKey(), listInfo.getParentPath(), listInfo.getFileName(), listInfo.getFileSize(), 0, 0, listInfo.getFileMTime());
                            }
                        }

                    }

                }
            }

                      });

        // Long press opens the edit menu only in a folder view and only for rows whose size or
        // mtime is real, not -1. Returning true consumes the press, so no tap follows it.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {

                if (Constants.LOG_DEBUG)
                    APLog.d(TAG, "onItemLongClick(), position=" + position + ", id=" + id);

                if (mCloudListInfos != null && position < mCloudListInfos.size()
                        && !mCloudNowKey.equals("")) {
                    ListInfo listInfo = mCloudListInfos.get(position);
                    if (listInfo.getFileSize() != -1 || listInfo.getFileMTime() != -1) {
                        mListId = position;
                        showDialog(ShareListFragments.EDIT_LIST_WIZARD);
                        return true;
                    }

                }
                return false;
            }

        });

        // The floating menu button is hidden without animation. Its four actions mirror the upload
        // and new-item dialogs.
        floatingActionMenu = (FloatingActionMenu) v.findViewById(R.id.floating_menu);
        floatingActionMenu.hideMenuButton(false);

        FloatingActionButton actionUploadPhoto = (FloatingActionButton) v.findViewById(R.id.fab_upload_photo);
        actionUploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Used for an external refresh: it restarts from the permission check, which then reloads the
     * share root.
     */
    public boolean onRefreshCloud() {
        getCloudLevel();
        return false;
    }

    public boolean onSortingRequest() {
        showDialog(ShareListFragments.SORTING_WIZARD);
        return false;
    }

    /**
     * Queries shorter than two characters only show a toast. Longer ones are saved as recent
     * suggestions and searched from offset 0 with a limit of 20, passing "0" for the
     * case-sensitive flag.
     */
    public boolean onSearchRequest(String queryText) {
        if (queryText.length() < 2) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.alert_msg_searchable_too_short), Toast.LENGTH_SHORT).show();
        } else {
            // Marks the fragment as loaded unless it is still waiting for its first listing.
            if (isFirst != -1) {
                isFirst = 1;
            }
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                    SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
            suggestions.saveRecentQuery(queryText, null);
            searchCloudFile(queryText, 0, 20, "0");
        }
        return false;
    }

    /**
     * Returns true when there is a parent to go back to, after starting the list request for it
     * with action -1.
     */
    public boolean onBackClick() {
        boolean result = false;
        if (!mCloudParentKey.equals("")) {
            getCloudList(-1, null, mCloudParentKey, mCloudNowShareLink, mCloudNowTargetId, mCloudNowOwner);
            result = true;
        }
        return result;
    }

    /**
     * Handles taps on a row's indicator or checkbox. The indicator opens a floating option menu
     * placed near the row, and the checkbox records the row in mCloudCheckedInfos. The option
     * menu, its mask and the row's indicator icon are reset together whenever the menu closes.
     */
    public boolean onListViewClick(final int position, int id, final int top,final ImageView mIndicator) {


        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onListViewClick(), position=" + position + ", id=" + id);

            final LinearLayout mListOptionMenu = (LinearLayout) getActivity().findViewById(R.id.cloud_list_option_menu);
            final LinearLayout mListOptionMaskMenu = (LinearLayout) getActivity().findViewById(R.id.cloud_list_mask_menu);
        float d = getResources().getDisplayMetrics().density;
        int px;
        // An empty current key is search mode. In search mode the row is fetched without the
        // bounds check that the folder-view branch applies.
        Boolean searchMode = mCloudNowKey.equals("");
        if (searchMode || (mCloudListInfos != null && position < mCloudListInfos.size()
                && !mCloudNowKey.equals(""))) {
            ListInfo listInfo = mCloudListInfos.get(position);
            // Rows whose size and mtime are both -1 get no options.
            if (listInfo.getFileSize() != -1 || listInfo.getFileMTime() != -1) {
                mListId = position;
                switch (id) {

                    case R.id.list_item_indicator:
                        Animation animationFadeIn;
                        int lastVisibleIndex = mListView.getLastVisiblePosition() - position;
                        mListOptionMaskMenu.setVisibility(View.VISIBLE);
                        // Tapping the mask outside the menu fades the menu out, hides both views
                        // and restores the indicator icon.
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
                        animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
                        mListOptionMenu.startAnimation(animationFadeIn);
                        // Moves the menu container up by 80 dp from the row's top. For example,
                        // with density 2.0 the offset is 160 px, so a row at top 400 gives a top
                        // margin of 240.
                        LinearLayout ly = (LinearLayout) getActivity().findViewById(R.id.cloud_list_option_menu_container);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ly.getLayoutParams();
                        float pixelsValue = 80;
                        d = getResources().getDisplayMetrics().density;
                        px = (int) (pixelsValue * d);
                        lp.setMargins(0, top-px, 0, 0);
                        ly.setLayoutParams(lp);
                        ImageView mShare = (ImageView) getView().findViewById(R.id.list_item_share1);
                        ImageView mSaveLocal = (ImageView) getView().findViewById(R.id.list_item_save_local1);
                        ImageView mRename = (ImageView) getView().findViewById(R.id.list_item_rename1);
                        ImageView mDelete = (ImageView) getView().findViewById(R.id.list_item_delete1);
                        ImageView mOverFlow = (ImageView) getView().findViewById(R.id.list_item_overflow);
                        ImageView mClose = (ImageView) getView().findViewById(R.id.list_item_close);

                        // For folders, share, rename and delete end up visible because share is
                        // set visible again at the end, while save-local and overflow are hidden.
                        // Files show share, save-local, overflow and delete, with rename hidden
                        // because it sits in the overflow dialog.
                        if (listInfo.getFileType() == 1) {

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
                                showDialog(ShareListFragments.SHARE_FILE_WIZARD);
                                mListOptionMenu.setVisibility(View.GONE);
                                mListOptionMaskMenu.setVisibility(View.GONE);
                                mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));

                            }
                        });

                        // Save-local downloads the row at mListId with offset 0 and type 1.
                        mSaveLocal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileSize(), 0, 1, mCloudListInfos.get(mListId).getFileMTime());
                                mListOptionMenu.setVisibility(View.GONE);
                                mListOptionMaskMenu.setVisibility(View.GONE);
                                mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));

                            }
                        });

                        mRename.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDialog(ShareListFragments.RENAME_FILE_WIZARD);
                                mListOptionMenu.setVisibility(View.GONE);
                                mListOptionMaskMenu.setVisibility(View.GONE);
                                mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));

                            }
                        });

                        mDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDialog(ShareListFragments.DELETE_FILE_WIZARD);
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


                        break;

                    // Adds the row unless an entry with the same file key is already recorded. A
                    // row whose file key is null would fail when equals is called on it.
                    case R.id.list_item_checkbox:
                        
                        String checkedKey = mCloudListInfos.get(position).getFileKey();
                        boolean existed = false;
                        for (ListInfo itemInfo : mCloudCheckedInfos) {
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
                    default:
                        break;

                }

                // Remembered only after a row passed the size and mtime check.
                mPreviousListId = mListId;
            }
        }
        return false;
    }

    /**
     * Results from a replaced request are ignored because only the current state object is acted
     * on. The work is posted to mHandler so the UI is touched on the main thread.
     */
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
     * Dispatches on the current state. While RUNNING it only updates download progress. Once
     * FINISHED it handles the result and, in most branches, detaches and clears the state so the
     * next request can start cleanly.
     */
    private void updateCloudList() {
        int percent;
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "updateCloudList()");

        switch (mSyncCloudListState.getState()) {
            case RUNNING: {
                switch (mSyncCloudListState.getResult()) {
                    // The message holds the percentage as text. If it does not parse, the bar
                    // shows 100. showDialog returns early while any dialog is showing, so repeated
                    // updates reuse the open progress dialog.
                    case SUCCESS_DOWNLOADING: {
                        showDialog(ShareListFragments.SYNC_CLOUD_DONWLOADING_PROGRESS);
                        percent = 100;
                        try {
                            percent = Integer.parseInt(mSyncCloudListState.getMessage());
                        } catch (NumberFormatException e) {
                        }

                        mDownloadProgressDialog.setRange(percent + " %");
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
                // Dismisses whatever dialog is currently held, the progress dialog, before a
                // result shows its own. removeDialog ignores its id.
                removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
                mSwipeRefreshLayout.setRefreshing(false);
                // The spinner is stopped before each result is handled, so a pull to refresh ends
                // on every finished request.
                switch (mSyncCloudListState.getResult()) {
                    case CANCELED: {
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }

                    // Uses the state's message, or a timeout text when there is none. Before the
                    // first listing the error replaces the loading text in the empty view; after
                    // it, the error is shown as a toast.
                    case FAILURE: {
                        String msg = mSyncCloudListState.getMessage();
                        if (msg == null)
                            msg = getString(R.string.alert_msg_failure_connect_timeout);

                        if (isFirst == -1) {
                            ProgressBar mPrgoressBar = (ProgressBar) mEmptyView
                                    .findViewById(R.id.loading_progress);
                            mPrgoressBar.setVisibility(View.GONE);

                            TextView mTextView = (TextView) mEmptyView
                                    .findViewById(R.id.loading_textview);
                            mTextView.setText(msg);
                        } else {
                            // One exact server error string gets a fixed localized toast instead
                            // of the raw message.
                            if (msg.equalsIgnoreCase("[\"30031\",\"share folders exceed limit\"]"))
                                Toast.makeText(getActivity(),
                                        "分享資料夾超過上限囉",
                                        Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }

                    case FAILURE_GET_MEDIA: {
                        Toast.makeText(getActivity(),
                                R.string.alert_msg_failure_media_processing, Toast.LENGTH_LONG)
                                .show();
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }

                    case FAILURE_GET_PRINTCODE: {
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        Toast.makeText(getActivity(),
                                getString(R.string.alert_msg_failure_get_printcode), Toast.LENGTH_LONG)
                                .show();
                        break;
                    }

                    // Opens login. Its REQUEST_LOGIN result resets isFirst and rechecks the
                    // permission level.
                    case FAILURE_NO_LOGIN: {

                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivityForResult(loginIntent, REQUEST_LOGIN);
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }

                    // The message holds the bytes already written, defaulting to 0 if it does not
                    // parse. The state is left attached because the continue dialog clears or
                    // replaces it once the user chooses.
                    case FAILURE_DOWNLOADING_PARTIAL: {

                        mAlreadyDownloadLength = 0;
                        try {
                            mAlreadyDownloadLength = Long.parseLong(mSyncCloudListState.getMessage());
                        } catch (NumberFormatException e) {
                        }
                        showDialog(ShareListFragments.CONTINUE_DOWNLOAD_WIZARD);
                        refreshCloudListView();
                        break;

                    }

                    // The message is a path relative to the download folder; the full path is
                    // opened in an external viewer. Cache icons are then recomputed because the
                    // local file has changed.
                    case SUCCESS_VIEW: {
                        String filePath = mSyncCloudListState.getMessage();
                        launchSystemViewer(APUtility.getPreferenceDownloadFolder(getActivity())
                                + filePath);
                        refreshCloudListView();
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }

                    case SUCCESS_NO_VIEW: {
                        refreshCloudListView();
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }

                    // As with viewing, the downloaded file's relative path is joined to the
                    // download folder and sent through a share chooser.
                    case SUCCESS_SHARE_FILE: {
                        String sharePath = mSyncCloudListState.getMessage();
                        shareFileTo(APUtility.getPreferenceDownloadFolder(getActivity())
                                + sharePath);
                        refreshCloudListView();
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }

                    case SUCCESS_SHARE_LINK: {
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


                    // Plays the first returned media item. openMediaPlayer reads only index 0.
                    case SUCCESS_GET_MEDIA: {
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

                    // Search results enter search mode. The current key becomes empty and the
                    // folder being searched from becomes the parent, unless already in search
                    // mode, so a second search keeps the original folder as the way back.
                    case SUCCESS_SEARCH_FILE: {
                        ArrayList<ListInfo> searchInfos = mSyncCloudListState.getListInfo();
                        String searchPattern = mSyncCloudListState.getMessage();

                        if (!mCloudNowKey.equals("")) {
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

                    // The message holds a permission level, defaulting to 1 if it does not parse.
                    // Level 0 clears the stored OAuth values and shows the dialog that finishes
                    // the activity; any other level loads the share root.
                    case SUCCESS_LEVEL: {

                        int permission = 1;

                        try {
                            permission = Integer.parseInt(mSyncCloudListState.getMessage());
                        } catch (NumberFormatException e) {
                        }

                        if (permission == 0) {
                            APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
                            showDialog(ShareListFragments.NO_PERMISSION_LEVEL);
                            break;
                        }

                        // The state is replaced by the list request started here.
                        getCloudList(0, null, Constants.CLOUD_ROOT_SHARE_TO_ME_PATH, null, null, null);
                        return;


                    }

                    case SUCCESS_LIST: {
                        // Applies the pending title action. For example, with titles [root, A, B]
                        // and action -1, B is popped and A is shown. With action 1 and name C, C
                        // is pushed. A pop never removes the last remaining title.
                        if (mTempOrderAction == -1 && mCloudOrderName.size() > 1 && !mCloudNowKey.equals("")) {
                            mCloudOrderName.remove(mCloudOrderName.size() - 1);
                        } else if (mTempOrderAction == 1 && mTempOrderName != null) {
                            mCloudOrderName.add(mTempOrderName);
                        }
                        if (mCloudOrderName.size() > 0) {
                            mTitleText.setText(mCloudOrderName.get(mCloudOrderName.size() - 1));
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mCloudOrderName.get(mCloudOrderName.size() - 1));
                        }


                        // The listing's parent, key, share link, owner and target id become the
                        // navigation state, so later back and refresh calls reuse them.
                        ArrayList<ListInfo> infos = mSyncCloudListState.getListInfo();
                        mCloudParentKey = mSyncCloudListState.getParent();
                        mCloudNowKey = mSyncCloudListState.getNowKey();
                        mCloudNowShareLink = mSyncCloudListState.getNowShareLink();
                        mCloudNowOwner = mSyncCloudListState.getNowOwner();
                        mCloudNowTargetId = mSyncCloudListState.getNowTargetId();

                        // On the first listing, a root other than CLOUD_ROOT_PATH makes the share
                        // root the current key, and the share link, target id and owner are
                        // cleared.
                        if (isFirst == -1) {
                            if (!mSyncCloudListState.getRoot().equals(
                                    Constants.CLOUD_ROOT_PATH)) {
                                mCloudNowKey = Constants.CLOUD_ROOT_SHARE_TO_ME_PATH;
                            }
                            mCloudNowShareLink = "";
                            mCloudNowTargetId = "";
                            mCloudNowOwner = "";
                        }
                        isFirst = 1;
                        setCloudListView(infos, true);
                        // Starts preloading the now-current key when the service is bound. Its
                        // progress comes back through mHandler.
                        if (mPreloadListService != null) {
                            try {
                                mPreloadListService.start(mCloudNowKey);
                            } catch (RemoteException e) {
                                if (Constants.LOG_ERROR)
                                    APLog.e(TAG, e.toString());
                            }
                        }
                        // Stores the current key in preferences as the last key shown.
                        APUtility.setPreferenceLastNowKey(getActivity(), mCloudNowKey);
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        mSwipeRefreshLayout.setRefreshing(false);
                        break;
                    }

                    default:
                        break;

                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * Re-renders the list without a network call. When loaded and not searching, the rows come
     * from the database. Otherwise the in-memory rows are kept and only their cache state is
     * recomputed from local files.
     */
    private void refreshCloudListView() {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "refreshCloudListView()");


        if (isFirst == 1 && !mCloudNowKey.equals("")) {
            ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(getActivity(),
                    mCloudNowKey);
            if (cloudListExInfos != null) {

                setCloudListView(cloudListExInfos.getListInfos(), true, true);

            }
        } else {
            // A copy is needed because setCloudListView clears mCloudListInfos before adding;
            // passing the same list would empty it.
            ArrayList<ListInfo> infos = new ArrayList<ListInfo>();
            infos.addAll(mCloudListInfos);

            // Cache state for files: 0 when there is no local copy or status icons are off, 1 when
            // the local copy has the same length and is no older than the remote mtime, and -1
            // otherwise. For example, a 1024-byte local file for a 2048-byte remote file gives -1.
            for (ListInfo info : infos) {
                if (info.getFileType() == 2) {
                    info.setCacheStatus(0);
                    if (APUtility.showFileStatusIcon(getActivity())) {
                        File file = new File(APUtility.getPreferenceDownloadFolder(getActivity())
                                + info.getParentPath() + "/" + info.getFileName());
                        if (file.exists()) {
                            if ((file.length() == info.getFileSize())
                                    && (file.lastModified() >= info.getFileMTime())) {
                                info.setCacheStatus(1);
                            } else {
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
     * Renders without the "no files" placeholder.
     */
    private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix) {

        setCloudListView(infos, addPrefix, false);
    }

    /**
     * Puts rows into mCloudListInfos and notifies the adapter, creating it the first time. With
     * addPrefix, an empty list can gain a placeholder, and an up-row is added at index 0 when
     * there is a parent and the view is not the share root. The list passed in is modified by
     * these additions.
     */
    private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix,
                                  boolean finishedPreloading) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "setCloudListView()");

        // A null list is rendered as empty and flagged through mConfirmEmptyList.
        if (infos == null) {
            infos = new ArrayList<ListInfo>();
            mConfirmEmptyList = true;
        }

        if (addPrefix) {
            if (infos.size() <= 0 && finishedPreloading) {
                infos.add(new ListInfo(null, null, null, getString(R.string.no_any_file_or_directory),
                        -1, -1, null, 0, " ", 0, 0, true, null));
            }

            // The up-row carries the parent key and the current share link, target id and owner,
            // so tapping it goes back with action -1.
            if (!mCloudParentKey.equals("") && !mCloudNowKey.equals(Constants.CLOUD_ROOT_SHARE_TO_ME_PATH)) {
                {

                    infos.add(0, new ListInfo(mCloudParentKey, null, null,
                            getResources().getString(R.string.path_upper), -1, -1, null, 1, " ",
                            R.drawable.ic_format_folder, 0, true, null, mCloudNowShareLink, mCloudNowTargetId, mCloudNowOwner));
                }
            }
        }

        mCloudListInfos.clear();
        mCloudListInfos.addAll(infos);

        // The adapter and QuickScroll are set up once. onResume nulls the adapter before the first
        // load so that a fresh one is built.
        if (mCloudboxAdapter == null) {
            mCloudboxAdapter = new CloudboxAdapter((com.galvonex.tl334.cloudbox.UnifiedBaseSlidingMenuActivity) getActivity(),
                    mCloudListInfos, 2);
            mListView.setAdapter(mCloudboxAdapter);
            QuickScroll quickscroll = (QuickScroll) getActivity().findViewById(R.id.quickscroll);
            quickscroll.init(3, mListView, mCloudboxAdapter, 1);
            quickscroll.setTextPadding(10, 10, 10, 20);

        }

        mCloudboxAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a listing request for a folder. action and name are kept for SUCCESS_LIST, and the
     * key, share link, target id and owner are passed in that order with operation code 21. Only
     * an empty key takes the search-mode branch.
     */
    private void getCloudList(int action, String name, String key, String share_link, String target_id, String owner) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "getCloudList()");

        if (key != null && key.length() > 0) {
            // The old state loses its listener, so its late results are dropped rather than
            // processed.
            if (mSyncCloudListState != null) {
                mSyncCloudListState.setListener(null);

            }
            mSyncCloudListState = new SyncCloudState();
            mSyncCloudListState.setListener(this);

            ArrayList<String> parameters = new ArrayList<String>();

            mTempOrderAction = action;
            mTempOrderName = name;
            parameters.add(key);
            parameters.add(share_link);
            parameters.add(target_id);
            parameters.add(owner);

            new SyncCloudThread(getActivity(), mSyncCloudListState,
                    21, parameters).start();
        } else if (key.equals("")) {
            // An empty key means search mode. The fragment marks itself loaded, re-renders the
            // current entries and stops the refresh spinner.
            isFirst = 1;
            refreshCloudListView();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Starts a permission-level request with operation code 8 and no parameters. Its SUCCESS_LEVEL
     * result loads the share root or blocks access.
     */
    private void getCloudLevel() {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "getCloudLevel()");

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);

        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        new SyncCloudThread(getActivity(), mSyncCloudListState,
                8, null).start();

    }

    /**
     * Creates a folder named name under parent with operation code 2. The result is handled by
     * updateCloudList like every other request.
     */
    private void createCloudFolder(int action, String parent, String name) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "createCloudFolder()" + parent + "c:" + action + "n:" + name);
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);

        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();

        mTempOrderAction = action;
        parameters.add(parent);
        parameters.add(name);

        new SyncCloudThread(getActivity(), mSyncCloudListState,
                2, parameters).start();

    }

    /**
     * Renames with operation code 7. The parameters are parent, key, new name, description and
     * mtime, the mtime sent as decimal text.
     */
    private void renameCloudFile(int action, String parent, String key, String newname,
                                 String newdesc, long mtime) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "renameCloudFile()");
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

        new SyncCloudThread(getActivity(), mSyncCloudListState,
                7, parameters).start();

    }

    /**
     * Deletes the entry key under parent with operation code 5.
     */
    private void deleteCloudFile(int action, String parent, String key) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "deleteCloudFile()");

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);

        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();

        mTempOrderAction = action;
        parameters.add(parent);
        parameters.add(key);

        new SyncCloudThread(getActivity(), mSyncCloudListState,
                5, parameters).start();
    }

    /**
     * Downloads through DownloadPartialCloudThread with code 3. offset resumes a partial download,
     * and callers pass type 0 to open, 1 to save and 2 to share. The current share link and target
     * id are appended after the eight file fields.
     */
    private void getFileFromCloud(String parent, String key, String file_path, String file_name,
                                  long size, long offset, int type, long mtime) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "getFileFromCloud()");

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
        parameters.add(mCloudNowShareLink);
        parameters.add(mCloudNowTargetId);

        new DownloadPartialCloudThread(getActivity(), mSyncCloudListState,
                3, parameters).start();

    }

    /**
     * Requests stream info for one item with code 13. The extension is kept in mMediaType for
     * openMediaPlayer.
     */
    private void getSingleMediaFromCloud(int action, String parent, String key, String mediaType) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "createCloudFolder()");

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

        new SyncCloudThread(getActivity(), mSyncCloudListState,
                13, parameters).start();
    }

    /**
     * Off Wi-Fi, a file larger than the limit in megabytes shows the limit dialog instead of
     * uploading. With a limit of 20, the threshold is 20 × 1024 × 1024 = 20,971,520 bytes. Uploads
     * run in an UploadCloudAsyncTask and do not go through mSyncCloudListState.
     */
    private void putFileToCloud(String parent, String key, String file_path) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "putFileToCloud()" + parent + ":::k:::" + key);

       if (!PlatformUtility.isWifiConnected(getActivity()) && (new File(file_path).length() > Constants.MOBILE_NETWORK_UPLOAD_LIMIT
               * 1024 * 1024)) {
            showDialog(ShareListFragments.MOBILE_UPLOAD_LIMIT_WIZARD);
        } else {
            UploadCloudAsyncTask uploadCloudAsyncTask = new UploadCloudAsyncTask
                    (getActivity(), parent, key, file_path, false
                    );
            uploadCloudAsyncTask.execute(0);
        }

    }

    /**
     * Requests a share for an entry with code 9. The email flag is 0 or 1 as chosen in the share
     * dialog, and fileType is sent alongside. The link comes back as SUCCESS_SHARE_LINK or
     * SUCCESS_COPY_LINK.
     */
    private void shareCloudFile(String parent, String key, int email, int fileType) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "shareCloudFile()");

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);

        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();

        parameters.add(parent);
        parameters.add(key);
        parameters.add(String.valueOf(email));
        parameters.add(String.valueOf(fileType));

        new SyncCloudThread(getActivity(), mSyncCloudListState,
                9, parameters).start();
    }

    /**
     * Requests a print code with code 17. The kiosk type is kept so that SHOW_PRINT_CODE can title
     * its dialog.
     */
    private void getPrintCode(String key, String kioskType) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "shareCloudFile()");

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);

        }
        mPrintCodeType = kioskType;
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();

        parameters.add(key);
        parameters.add(kioskType);

        new SyncCloudThread(getActivity(), mSyncCloudListState,
                17, parameters).start();
    }

    /**
     * Searches with code 10, passing pattern, start, limit and the case flag as text. The result
     * switches the view to search mode.
     */
    private void searchCloudFile(String pattern, int start, int limit, String case_sensitive) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "searchCloudFile()");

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

        new SyncCloudThread(getActivity(), mSyncCloudListState,
                10, parameters).start();

    }


    /**
     * Sets the starting navigation state, the share root with no parent, and marks the fragment as
     * not yet loaded, so onResume performs the first load.
     */
    public void onCreate(Bundle savedInstanceState) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        isFirst = -1;
        mCloudParentKey = "";
        mCloudNowKey = Constants.CLOUD_ROOT_SHARE_TO_ME_PATH;
        mCloudNowShareLink = "";
        mCloudNowTargetId = "";
        mListId = 0;
        mCloudOrderName = new ArrayList<String>();
        mCloudListInfos = new ArrayList<ListInfo>();
        mCloudCheckedInfos = new ArrayList<>();

        imageLoader = CastApplication.getImageLoader(getActivity());

        setHasOptionsMenu(true);

    }

    /**
     * Starts a service by action on every resume. On the first load it resets the title stack and
     * empty view. A request still pending from before the pause gets its listener back and is
     * replayed at once; otherwise the current folder is fetched.
     */
    public void onResume() {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onResume()");

        super.onResume();
        getActivity().startService(new Intent("com.galvonex.tl334.cloudbox.OBSERVE_NEW_PICTURE"));

        if (isFirst == -1) {
            mCloudOrderName.clear();
            mCloudOrderName.add(getResources().getText(R.string.main_label_share_to_me).toString());
            mTitleText.setText(mCloudOrderName.get(0));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mCloudOrderName.get(0));
            initialEmptyView();
            mCloudboxAdapter = null;
            mListView.setAdapter(mCloudboxAdapter);
            mListView.setEmptyView(mEmptyView);

        }


        // Replaying lets a result that finished while paused be handled now, because the listener
        // was detached.
        if (mSyncCloudListState != null) {

            mSyncCloudListState.setListener(this);
            updateCloudList();
        } else {
            initialEmptyView();
            getCloudList(0, null, mCloudNowKey, mCloudNowShareLink, mCloudNowTargetId, mCloudNowOwner);
            int sortType = APUtility.getPreferenceSortType(getActivity());
            if (sortType == 0) {
                mTitleButton.setBackgroundResource(R.drawable.order_time_n);
            } else if (sortType == 1) {
                mTitleButton.setBackgroundResource(R.drawable.order_name_n);
            } else {
                mTitleButton.setBackgroundResource(R.drawable.order_format_n);
            }
        }


    }

    /**
     * A loaded fragment with no pending request drops to phase 0, so refreshCloudListView then
     * re-renders in memory. The listener is detached and any posted update removed, so no UI work
     * happens while paused.
     */
    public void onPause() {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onPause()");

        if (isFirst != -1 && mSyncCloudListState == null) {
            isFirst = 0;
        }

            if (mSyncCloudListState != null) {

            mSyncCloudListState.setListener(null);
        }

        mHandler.removeCallbacks(mSyncCloudListRunnable);
        super.onPause();

    }

    /**
     * Unregisters the preload callback and drops queued messages and posts. Unbinding the service
     * is not done here.
     */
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
        if (mCastManager != null) {
            mCastManager.clearContext(getActivity());
        }
    }

    /**
     * Back goes to the parent folder when there is one. With no parent, the back case falls
     * through into default and the activity handles the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onKeyDown()");

        boolean consumed = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (!mCloudParentKey.equals("")) {
                    getCloudList(-1, null, mCloudParentKey, mCloudNowShareLink, mCloudNowTargetId, mCloudNowOwner);
                    consumed = true;
                    break;
                }
            }

            default: {
                consumed = getActivity().onKeyDown(keyCode, event);
                break;
            }
        }

        return consumed;
    }


    /**
     * Dismisses the held dialog before state is saved.
     */
    public void onSaveInstanceState(Bundle outState) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onSaveInstanceState()");

        removeDialog(NEW_WIZARD);

        super.onSaveInstanceState(outState);

    }


    /**
     * Handles only RESULT_OK results. Every upload targets the current parent and current key.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);

        getActivity();

        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

                case REQUEST_UPLOAD_PHOTO: {

                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        String uploadPath = null;

                        if (uri.toString().length() > 7
                                && uri.toString().substring(0, 7).equals("content")) {
                            uploadPath = APUtility.translateUriToFilePath(getActivity(), uri);
                        } else {
                            uploadPath = uri.getPath();
                        }

                        if (uploadPath != null) {
                            putFileToCloud(mCloudParentKey, mCloudNowKey, uploadPath);
                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.alert_msg_failure_capture_unsupport),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Without a URI, the thumbnail is saved to the cache folder under a
                        // time-based .jpg name and that file is uploaded. A failed save uploads
                        // nothing and shows no message.
                        Bitmap bmp = (Bitmap) data.getExtras().get("data");
                        String fileName = APUtility.getDefaultPhotoFormat(System
                                .currentTimeMillis())
                                + ".jpg";
                        if (bmp != null) {
                            if (APUtility.saveCaptureImage(APUtility.getPreferenceCacheFolder(getActivity()), fileName, bmp)) {
                                putFileToCloud(mCloudParentKey, mCloudNowKey,
                                        APUtility.getPreferenceCacheFolder(getActivity()) + "/"
                                                + fileName);
                            }

                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.alert_msg_failure_capture_unsupport),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                // Video and audio captures need a URI; with no URI only an error toast is shown.
                case REQUEST_UPLOAD_VIDEO:
                case REQUEST_UPLOAD_AUDIO: {

                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        String uploadPath = null;

                        if (uri.toString().length() > 7
                                && uri.toString().substring(0, 7).equals("content")) {
                            uploadPath = APUtility.translateUriToFilePath(getActivity(), uri);
                        } else {
                            uploadPath = uri.getPath();
                        }

                        if (uploadPath != null) {
                            putFileToCloud(mCloudParentKey, mCloudNowKey, uploadPath);
                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.alert_msg_failure_capture_unsupport),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.alert_msg_failure_capture_unsupport),
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                // The local chooser returns paths under "filepath". Each path is uploaded
                // separately, and each one is checked against the mobile limit.
                case REQUEST_UPLOAD_ANY_FILE: {
                    if (data.getStringArrayListExtra("filepath") != null) {
                        ArrayList<String> selectFilePath = data
                                .getStringArrayListExtra("filepath");
                        for (String path : selectFilePath) {
                            putFileToCloud(mCloudParentKey, mCloudNowKey, path);
                        }
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.alert_msg_failure_capture_unsupport),
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                // After login, the fragment is reset to its first-load phase and the permission
                // check runs again.
                case REQUEST_LOGIN: {
                    isFirst = -1;
                    getCloudLevel();
                    break;
                }

                case REQUEST_UPLOAD_ANY_MEDIA: {
                    if (data.getStringArrayListExtra("filepath") != null) {
                        ArrayList<String> selectFilePath = data
                                .getStringArrayListExtra("filepath");
                        for (String path : selectFilePath) {
                            putFileToCloud(mCloudParentKey, mCloudNowKey, path);
                        }
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.alert_msg_failure_capture_unsupport),
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                }



            }

        }

    }

    private void launchSystemViewer(String file_path) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(file_path);

        if (!file.exists()) {
            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd),
                    Toast.LENGTH_LONG).show();
        } else {

            // The extension is the text after the last dot, lowercased, so "Photo.JPG" gives
            // "jpg". A name with no dot yields the whole name.
            String vlowerFileName = file.getName()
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
     * Sends every image row to the gallery along with the current share link and target id. The
     * tapped list position is converted to its index among images only.
     */
    private void launchPhotoViewer(int mPosition) {
        ArrayList<ListInfo> mPhotoCloudListInfos = new ArrayList<ListInfo>();
        ArrayList<String> photoKeyList = new ArrayList<String>();
        ArrayList<String> photoFileList = new ArrayList<String>();
        int k = 0;
        ListInfo mListinfo;

        Intent intent = new Intent(getActivity(), PhotoGalleryExtendActivity.class);


        for (int i = 0; i < mCloudListInfos.size(); i++) {
            mListinfo = mCloudListInfos.get(i);
            if (mListinfo.getFileExtension() != null && MimeTypeUtility.getMimeType(mListinfo.getFileExtension()).contains("image")) {
                photoKeyList.add(mListinfo.getFileKey());
                photoFileList.add(mListinfo.getFileName());
                mPhotoCloudListInfos.add(mListinfo);
                // For example, with rows [up, folder, a.jpg, b.txt, c.png] and c.png tapped at 4,
                // the images are [a.jpg, c.png] and the start index is 1.
                if (mPosition == i) mPosition = k;
                k += 1;
            }

        }
        intent.putStringArrayListExtra("photoKeyList", photoKeyList);
        intent.putStringArrayListExtra("photoFileList", photoFileList);
        intent.putExtra("photoShareLink", mCloudNowShareLink);
        intent.putExtra("photoTargetId", mCloudNowTargetId);
        intent.putExtra("startPosition", mPosition);
        startActivity(intent);
    }

    /**
     * Shares a local file through the chooser, with the MIME type taken from its extension as in
     * launchSystemViewer.
     */
    private void shareFileTo(String file_path) {

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        File file = new File(file_path);

        if (!file.exists()) {
            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd),
                    Toast.LENGTH_LONG).show();
        } else {

            String vlowerFileName = file.getName()
                    .substring(file.getName().lastIndexOf(".") + 1, file.getName().length())
                    .toLowerCase();
            String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);

            intent.setType(mimeType);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));

            startActivity(Intent.createChooser(intent,
                    getString(R.string.alert_label_share_file_to, file.getName())));
        }

    }

    /**
     * Plays the first media item. With the system player, audio on API 19 and above uses the mp3
     * URL; otherwise HD is tried when enabled, and SD is used otherwise. Without the system
     * player, a cast MediaInfo is built and the local player activity is started with shouldStart
     * false.
     */
    private void openMediaPlayer(ArrayList<MediaInfo> videoInfo) {
        final MediaInfo thisMediaInfo = videoInfo.get(0);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        boolean hdStreaming = APUtility.hdStreamingUpdate(getActivity());
        boolean systemplayer = APUtility.systemPlayergUpdate(getActivity());
        // Quality is chosen by rewriting the query text of the video URL: "q=n" becomes "q=h" for
        // HD or "q=mp3" for audio.
        final String hdUrl = thisMediaInfo.getVideoUrl().replace("q=n", "q=h");
        final String sdUrl = thisMediaInfo.getVideoUrl();
        final Handler handler = new Handler();
        intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl()), "video/*");
        // On API 19 and above, audio files use the mp3 URL, which the system player branches below
        // keep.
        if (Build.VERSION.SDK_INT >= 19 && MimeTypeUtility.getMimeType(mMediaType).contains("audio")) {
            intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl().replace("q=n", "q=mp3")), "audio/mp3");
        }
        if (systemplayer) {
            // HD is probed with a request off the main thread. Any status other than 200 falls
            // back to the SD URL, and the activity is started back on the main thread through the
            // handler.
            if (hdStreaming && !"audio/mp3".equals(intent.getType())) {
                Runnable runnable = new Runnable() {

                    public void run() {
                        // probe the HD stream off the UI thread, fall back to SD if unavailable
                        final int data = HttpRequest.getCode(hdUrl);
                        handler.post(new Runnable() {
                            public void run() {
                                if (data != HttpURLConnection.HTTP_OK) {
                                    intent.setDataAndType(Uri.parse(sdUrl), "video/*");
                                    String availableUrl = sdUrl;
                                } else {
                                    intent.setDataAndType(Uri.parse(hdUrl), "video/*");
                                    String availableUrl = hdUrl;
                                }
                                startActivity(intent);
                            }

                        });
                    }

                };

                new Thread(runnable).start();
            } else {
                if (!"audio/mp3".equals(intent.getType()))
                    intent.setDataAndType(Uri.parse(sdUrl), "video/*");
                startActivity(intent);
            }
        } else {
            // The thread only posts to the handler, so all of this work runs on the main thread.
            Runnable runnable = new Runnable() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            intent.setDataAndType(Uri.parse(hdUrl), "video/*");
                            String availableUrl = hdUrl;
                            // The thumbnail URL has "n_" removed before use, and the same image is
                            // added to the metadata twice.
                            WebImage wi = new WebImage(Uri.parse(thisMediaInfo.getThumb().replace("n_", "")));
                            MediaMetadata mMediaMetadata = new MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);
                            mMediaMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, thisMediaInfo.getTitle());
                            mMediaMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_SUBTITLE, thisMediaInfo.getDescription());
                            mMediaMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_STUDIO, thisMediaInfo.getPubTime());
                            mMediaMetadata.addImage(wi);
                            mMediaMetadata.addImage(wi);
                            // create a mediaInfo for the URL
                            com.google.android.gms.cast.MediaInfo mediaInfo;

                            // Audio is cast as buffered mp3 from the mp3 URL; video uses the HD
                            // URL as mp4.
                            if (MimeTypeUtility.getMimeType(mMediaType).contains("audio")) {
                                mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(
                                        thisMediaInfo.getVideoUrl().replace("q=n", "q=mp3")).setContentType("audio/mp3")
                                        .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                                        .setMetadata(mMediaMetadata).build();
                            } else {
                                mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(
                                        availableUrl).setContentType("video/mp4")
                                        .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                                        .setMetadata(mMediaMetadata).build();
                            }
                            Intent localPlayerIntent = new Intent(getActivity(), LocalPlayerActivity.class);

                            localPlayerIntent.putExtra("media", Utils.fromMediaInfo(mediaInfo));
                            localPlayerIntent.putExtra("shouldStart", false);
                            startActivity(localPlayerIntent);


                        }

                    });
                }

            };

            new Thread(runnable).start();
        }
    }

        /**
         * Stores the code for the SHOW_PRINT_CODE dialog, which reads the field when it is built.
         */
        private void displayPrintCode(String printCode) {

        mPrintCode = printCode;
        showDialog(ShareListFragments.SHOW_PRINT_CODE);


    }

    /**
     * Sends the link as plain text, with a fixed subject and body prefix, through the chooser.
     */
    private void shareLinkTo(String link) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_file_subject_text));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_file_body_text) + link);

        startActivity(Intent.createChooser(intent,
                getString(R.string.alert_label_share_link_to)));
    }

    /**
     * Uses the older text ClipboardManager and confirms the copy with a toast.
     */
    private void copyLinkTo(String link) {

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                getActivity().CLIPBOARD_SERVICE);
        clipboard.setText(link);
        Toast.makeText(getActivity(), getString(R.string.alert_label_copy_link_to_clipboard),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Restores the spinner and loading text that a FAILURE result may have replaced with an error.
     */
    private void initialEmptyView() {
        // reset empty view to the loading state
        ProgressBar mPrgoressBar = (ProgressBar) mEmptyView
                .findViewById(R.id.loading_progress);
        mPrgoressBar.setVisibility(View.VISIBLE);

        TextView mTextView = (TextView) mEmptyView
                .findViewById(R.id.loading_textview);
        mTextView.setText(getString(R.string.gallery_loading));
    }

    /**
     * On any scroll-state change, every visible row gets its checkbox unchecked and shown, and its
     * indicator hidden.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int childCount = mListView.getChildCount();
        APLog.e("tag", "ON SCROLL");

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

    /**
     * Builds a showcase overlay that points at the media route button with the touch-to-cast
     * title.
     */
    private void showFtu() {
        new ShowcaseView.Builder(getActivity())
                .setTarget(new ActionViewTarget(getActivity(), ActionViewTarget.Type.MEDIA_ROUTE_BUTTON))
                .setContentTitle(R.string.touch_to_cast)
                .build();
    }

        /**
         * Callback set with the same method names as the public methods in this class. Its
         * onSearchRequest takes no argument, while the class's version takes the query text.
         */
        public interface OnListViewClickListener {

        public boolean onSortingRequest();

        public boolean onSearchRequest();

        public boolean onRefreshCloud();

        public boolean onListViewClick(int position, int id, int top,ImageView mIndicator);

        public boolean onBackClick();
    }

    /**
     * Of the list menu items, only close is visible on this screen.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onPrepareOptionsMenu()");

        menu.findItem(R.id.cloud_list_refresh).setVisible(false);
        menu.findItem(R.id.cloud_list_new).setVisible(false);
        menu.findItem(R.id.cloud_list_upload).setVisible(false);
        menu.findItem(R.id.cloud_list_search).setVisible(false);
        menu.findItem(R.id.cloud_list_close).setVisible(true);
        menu.findItem(R.id.cloud_list_sorting).setVisible(false);
    }

    /**
     * The id is ignored: whatever dialog is held in the dialog field is dismissed.
     */
    protected void removeDialog(int id) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Builds the dialog for id, stores it in the one dialog field and shows it. A new dialog
     * overwrites the reference without dismissing the previous one, and an unknown id sets the
     * field to null and shows nothing.
     */
    protected void showDialog(int id) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreateDialog()");

        AlertDialog.Builder builder;

        switch (id) {
            // Clears the stored auth values, opens login and finishes the activity, so the login
            // result does not come back to this fragment.
            case UPGRADE_VERSION_RELOGIN: {

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.alert_msg_upgrade_message_title);
                builder.setMessage(R.string.alert_msg_upgrade_message);

                builder.setPositiveButton(R.string.alert_label_close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                APUtility.setPreferenceAuthSN(getActivity(), null);
                                APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
                                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                startActivityForResult(loginIntent, REQUEST_LOGIN);
                                getActivity().finish();
                            }
                        });

                dialog = builder.create();
                break;
            }

            case NEW_WIZARD: {

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.menu_new);

                builder.setItems(R.array.select_new_file_items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Item 0 creates a folder. Items 1 to 3 start photo capture, video
                                // capture and sound recording, whose results upload through
                                // onActivityResult.
                                switch (which) {
                                    case 0: {

                                        showDialog(CREATE_FOLDER_WIZARD);
                                        break;
                                    }

                                    case 1: {

                                        Intent intent = new Intent(
                                                MediaStore.ACTION_IMAGE_CAPTURE);
                                        startActivityForResult(intent, REQUEST_UPLOAD_PHOTO);
                                        break;
                                    }

                                    case 2: {

                                        Intent intent = new Intent(
                                                MediaStore.ACTION_VIDEO_CAPTURE);
                                        startActivityForResult(intent, REQUEST_UPLOAD_VIDEO);
                                        break;
                                    }

                                    case 3: {


                                        Intent intent = new Intent(
                                                MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                                        startActivityForResult(intent, REQUEST_UPLOAD_AUDIO);
                                        break;
                                    }

                                    default:
                                        break;
                                }
                            }
                        });

                dialog = builder.create();
                break;
            }

            case CREATE_FOLDER_WIZARD: {

                final EditText folderName;

                LayoutInflater factory = LayoutInflater.from(getActivity());
                final View createFolderView = factory.inflate(R.layout.create_folder, null);

                folderName = (EditText) createFolderView
                        .findViewById(R.id.create_folder_name);

                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_title_create_folder)
                        .setView(createFolderView)
                        .setPositiveButton(R.string.alert_label_ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // A name is accepted when it is non-empty and passes
                                        // regularFileNameFormat. Otherwise the failure dialog
                                        // lists the characters that are not allowed.
                                        if (folderName.getText().length() > 0
                                                && APUtility.regularFileNameFormat(folderName
                                                .getText().toString())) {
                                            createCloudFolder(0, mCloudNowKey, folderName.getText()
                                                    .toString());
                                        } else {
                                            showDialog(ShareListFragments.FILENAME_FORMAT_FAILURE);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.alert_label_cancel_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        /* User clicked cancel. I have nothing to do. */

                                    }
                                }).create();
                break;
            }

            // Item 0 opens the multi-image chooser and item 1 the local file list; both return
            // paths under "filepath".
            case UPLOAD_LIST_WIZARD: {

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.menu_upload);

                builder.setItems(R.array.select_upload_file_items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case 0: {

                                        startActivityForResult(new Intent(getActivity(),
                                                MultiImageChooserActivity.class), REQUEST_UPLOAD_ANY_MEDIA);

                                        break;
                                    }



                                    case 1: {

                                        startActivityForResult(new Intent(getActivity(),
                                                LocalListActivity.class), REQUEST_UPLOAD_ANY_FILE);

                                        break;
                                    }

                                    default:
                                        break;
                                }
                            }
                        });

                dialog = builder.create();
                break;
            }

            case EDIT_LIST_WIZARD: {

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(mCloudListInfos.get(mListId).getFileName());


                // Files get open, save, rename, delete and share. Folders get open, rename and
                // delete. Open on a mismatched cached file asks where to open it from.
                if (mCloudListInfos.get(mListId).getFileType() == 2) {


                    builder.setItems(R.array.select_edit_file_items,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    switch (which) {
                                        case 0: {

                                            if (mCloudListInfos.get(mListId).getCacheStatus() == -1) {
                                                showDialog(ShareListFragments.OPEN_FILE_WIZARD);
                                            } else {
                                                getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(),
                                                        mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(),
                                                        mCloudListInfos.get(mListId).getFileSize(),
                                                        0,
                                                        0,
                                                        mCloudListInfos.get(mListId).getFileMTime()
                                                );
                                            }

                                            break;
                                        }

                                        case 1: {

                                            getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(),
                                                    mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(),
                                                    mCloudListInfos.get(mListId).getFileSize(),
                                                    0,
                                                    1,
                                                    mCloudListInfos.get(mListId).getFileMTime()
                                            );
                                            break;
                                        }

                                        case 2: {

                                            showDialog(ShareListFragments.RENAME_FILE_WIZARD);
                                            break;
                                        }

                                        case 3: {

                                            showDialog(ShareListFragments.DELETE_FILE_WIZARD);
                                            break;
                                        }

                                        case 4: {

                                            showDialog(ShareListFragments.SHARE_FILE_WIZARD);
                                            break;
                                        }

                                        default:
                                            break;
                                    }
                                }
                            });

                } else {


                    builder.setItems(R.array.select_edit_dir_items,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    switch (which) {
                                        case 0: {

                                            getCloudList(1, mCloudListInfos.get(mListId).getFileName(), mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getShareLink(), mCloudListInfos.get(mListId).getTargetId(), mCloudListInfos.get(mListId).getOwner());
                                            break;
                                        }


                                        case 1: {

                                            showDialog(ShareListFragments.RENAME_FILE_WIZARD);
                                            break;
                                        }

                                        case 2: {

                                            showDialog(ShareListFragments.DELETE_FILE_WIZARD);
                                            break;
                                        }

                                        default:
                                            break;
                                    }
                                }
                            });
                }

                dialog = builder.create();
                break;
            }

            case RENAME_FILE_WIZARD: {

                final EditText fileName;

                LayoutInflater factory = LayoutInflater.from(getActivity());
                final View renameFileView = factory.inflate(R.layout.rename_file, null);

                fileName = (EditText) renameFileView.findViewById(R.id.rename_file_name);
                fileName.setText(mCloudListInfos.get(mListId).getFileName());
                // The row is captured now, so the rename targets it even if mListId changes before
                // OK is pressed. The current name is prefilled and the description is sent empty.
                final ListInfo renameInfo = mCloudListInfos.get(mListId);

                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_title_rename_file)
                        .setView(renameFileView)
                        .setPositiveButton(R.string.alert_label_ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        if (fileName.getText().length() > 0
                                                && APUtility.regularFileNameFormat(fileName
                                                .getText().toString())) {
                                            renameCloudFile(0, renameInfo.getParentKey(), renameInfo.getFileKey(),
                                                    fileName.getText().toString(), "", renameInfo.getFileMTime());
                                        } else {
                                            showDialog(ShareListFragments.FILENAME_FORMAT_FAILURE);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.alert_label_cancel_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        /* User clicked cancel. I have nothing to do. */

                                    }
                                }).create();
                break;
            }

            case DELETE_FILE_WIZARD: {

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(mCloudListInfos.get(mListId).getFileName());

                if (mCloudListInfos.get(mListId).getFileType() == 1) {
                    builder.setMessage(R.string.alert_label_delete_folder);
                } else {
                    builder.setMessage(R.string.alert_label_delete_file);
                }
                // Captured for the same reason as in rename. The message differs for folders and
                // files, and OK deletes by parent key and file key.
                final ListInfo deleteInfo = mCloudListInfos.get(mListId);

                builder.setPositiveButton(R.string.alert_label_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteCloudFile(0, deleteInfo.getParentKey(), deleteInfo.getFileKey());
                            }
                        });

                builder.setNegativeButton(R.string.alert_label_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked cancel. I have nothing to do. */

                            }
                        });

                dialog = builder.create();
                break;
            }

            case SYNCED_CLOUD_LIST_RUNNING: {

                ProgressDialog alertDialog = new ProgressDialog(getActivity());

                alertDialog.setMessage(getString(R.string.alert_msg_wait_for_syncing));
                alertDialog.setCancelable(false);
                dialog = alertDialog;
                break;
            }

            // Reuses whatever dialog is already showing, which keeps repeated progress updates
            // from stacking dialogs. The new dialog shows the row's icon and name and cannot be
            // dismissed by back.
            case SYNC_CLOUD_DONWLOADING_PROGRESS: {

                if (dialog != null && dialog.isShowing()) {

                    return;
                }



                mDownloadProgressDialog = new DownloadProgressDialog(getActivity(),
                        R.style.CustomProgressDialog);

                mDownloadProgressDialog.setImage(mCloudListInfos.get(mListId).getFileIconRsc());

                mDownloadProgressDialog.setMessage(mCloudListInfos.get(mListId).getFileName());


                // Cancel asks the current state to stop; the dialog is dismissed when a FINISHED
                // result arrives.
                mDownloadProgressDialog.setButton(getString(R.string.alert_label_cancel_button),
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                if (mSyncCloudListState != null) {
                                    mSyncCloudListState.requestCancel();
                                }
                            }
                        });


                mDownloadProgressDialog.setCancelable(false);
                dialog = mDownloadProgressDialog;

                break;
            }

            case OPEN_FILE_WIZARD: {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.alert_title_open_file_from);
                alertDialog.setItems(R.array.select_download_file_items,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: {


                                        // Item 0 opens the local copy when it exists and downloads
                                        // otherwise. Item 1 always downloads again from offset 0.
                                        String filePath = APUtility.getPreferenceDownloadFolder(getActivity()) + mCloudListInfos.get(mListId).getParentPath() +
                                                "/" + mCloudListInfos.get(mListId).getFileName();
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            launchSystemViewer(filePath);
                                        } else {
                                            getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(),
                                                    mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(),
                                                    mCloudListInfos.get(mListId).getFileSize(),
                                                    0,
                                                    0,
                                                    mCloudListInfos.get(mListId).getFileMTime());
                                        }

                                        break;
                                    }
                                    case 1: {
                                        getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(),
                                                mCloudListInfos.get(mListId).getFileKey(), mCloudListInfos.get(mListId).getParentPath(), mCloudListInfos.get(mListId).getFileName(),
                                                mCloudListInfos.get(mListId).getFileSize(),
                                                0,
                                                0,
                                                mCloudListInfos.get(mListId).getFileMTime());
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        });

                dialog = alertDialog.create();
                break;
            }

            case SHARE_FILE_WIZARD: {

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(mCloudListInfos.get(mListId).getFileName());
                // Folders offer only link sharing, with email flag 0 or 1. Files also offer
                // sending the file itself, which downloads with type 2 and then shares it.
                if (mCloudListInfos.get(mListId).getFileType() == 1) {
                    builder.setItems(R.array.select_share_folder_item,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    switch (which) {

                                        case 0: {


                                            shareCloudFile(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), 0, mCloudListInfos.get(mListId).getFileType());
                                            break;
                                        }


                                        case 1: {

                                            shareCloudFile(mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(),
                                                    1, mCloudListInfos.get(mListId).getFileType());
                                            break;
                                        }


                                        default:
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


                                            getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(),
                                                    mCloudListInfos.get(mListId).getFileKey(),
                                                    mCloudListInfos.get(mListId).getParentPath(),
                                                    mCloudListInfos.get(mListId).getFileName(),
                                                    mCloudListInfos.get(mListId).getFileSize(),
                                                    0,
                                                    2,
                                                    mCloudListInfos.get(mListId).getFileMTime());
                                            break;
                                        }


                                        case 1: {

                                            shareCloudFile(mCloudListInfos.get(mListId).getParentKey(),
                                                    mCloudListInfos.get(mListId).getFileKey(), 0, mCloudListInfos.get(mListId).getFileType());
                                            break;
                                        }

                                        case 2: {

                                            shareCloudFile(mCloudListInfos.get(mListId).getParentKey(),
                                                    mCloudListInfos.get(mListId).getFileKey(), 1, mCloudListInfos.get(mListId).getFileType());

                                            break;
                                        }

                                        default:
                                            break;
                                    }
                                }
                            });

                }

                dialog = builder.create();
                break;
            }

            // Every choice, including back, finishes the activity. Activate first opens the
            // activation URL.
            case NO_PERMISSION_LEVEL: {

                builder = new AlertDialog.Builder(getActivity());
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

            // The message is the failure text followed by the characters not allowed in names.
            case FILENAME_FORMAT_FAILURE: {

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.alert_msg_failure_title);
                builder.setMessage(getString(R.string.alert_msg_failure_filename_format)
                        + " \\/:*?\"<>|");

                builder.setPositiveButton(R.string.alert_label_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                dialog = builder.create();
                break;
            }

            // The current sort preference is pre-selected. A choice updates the header icon, saves
            // the preference, re-renders and closes the dialog.
            case SORTING_WIZARD: {

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.alert_title_sorting_by);

                builder.setSingleChoiceItems(R.array.select_sorting_items,
                        APUtility.getPreferenceSortType(getActivity()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {


                                switch (which) {
                                    case 0: {
                                        mTitleButton.setBackgroundResource(R.drawable.order_time_n);
                                        break;
                                    }
                                    case 1: {
                                        mTitleButton.setBackgroundResource(R.drawable.order_name_n);
                                        break;
                                    }
                                    case 2: {
                                        mTitleButton.setBackgroundResource(R.drawable.order_format_n);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                APUtility.setPreferenceSortType(getActivity(), which);
                                refreshCloudListView();
                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                break;

            }

            // Continue resumes from mAlreadyDownloadLength and replaces the state. Delete removes
            // the partial local file. Delete, cancel and back all detach and clear the state left
            // from the failed download.
            case CONTINUE_DOWNLOAD_WIZARD: {

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.alert_title_partial_download_interrupt);
                builder.setMessage(R.string.alert_msg_failure_continue_partial_download);


                builder.setPositiveButton(R.string.alert_label_continue_transfer_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(),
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
                                File file = new File(APUtility.getPreferenceDownloadFolder(getActivity()) + mCloudListInfos.get(mListId).getParentPath() +
                                        "/" + mCloudListInfos.get(mListId).getFileName());
                                if (file.exists()) {
                                    file.delete();
                                }
                                mSyncCloudListState.setListener(null);

                                mSyncCloudListState = null;
                            }
                        });

                builder.setNegativeButton(R.string.alert_label_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSyncCloudListState.setListener(null);

                                mSyncCloudListState = null;
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        mSyncCloudListState.setListener(null);

                        mSyncCloudListState = null;
                    }
                });

                dialog = builder.create();
                break;
            }

            // Shows the limit in megabytes. The positive button opens the Wi-Fi settings.
            case MOBILE_UPLOAD_LIMIT_WIZARD: {

                builder = new AlertDialog.Builder(getActivity());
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

            // Item 0 is rename, and items 1 to 3 request print codes for different kiosk types.
            // Video, audio and archive files get only rename, images get the whole resource array,
            // and other types get the first three items.
            case OVERFLOW_OPERATION_WIZARD: {

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(mCloudListInfos.get(mListId).getFileName());
                final String[] overflowOperationItemWithImage = getResources().getStringArray(R.array.select_overflow_operation_item);
                String[] overflowOperationItem;
                final String[] overflowOperationItemSimple = new String[]{overflowOperationItemWithImage[0]};

                overflowOperationItem = new String[]{
                        overflowOperationItemWithImage[0],
                        overflowOperationItemWithImage[1],
                        overflowOperationItemWithImage[2]
                };

                // The type test uses the first five characters of the MIME type, so "video/mp4"
                // and "audio/mpeg" both give the rename-only list.
                if (MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0, 5).equalsIgnoreCase("video")
                        || MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0, 5).equalsIgnoreCase("audio")) {
                    overflowOperationItem = overflowOperationItemSimple;
                } else if (MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).equalsIgnoreCase("application/zip")
                        || MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).equalsIgnoreCase("application/rar")
                        || MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).equalsIgnoreCase("application/7z")
                        || MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).equalsIgnoreCase("application/*")) {
                    overflowOperationItem = overflowOperationItemSimple;

                } else if (MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0, 5).equalsIgnoreCase("image")) {
                    overflowOperationItem = overflowOperationItemWithImage;

                }
                APLog.e("mimetype", MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()));
                builder.setItems(overflowOperationItem,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case 0: {

                                        showDialog(ShareListFragments.RENAME_FILE_WIZARD);
                                        break;
                                    }

                                    case 1: {

                                        getPrintCode(mCloudListInfos.get(mListId).getFileKey(),
                                                "ibon");
                                        break;
                                    }

                                    case 2: {

                                        getPrintCode(mCloudListInfos.get(mListId).getFileKey(),
                                                "fami");
                                        break;
                                    }

                                    // This item can only be chosen when the whole array is shown
                                    // and it has a fourth entry.
                                    case 3: {

                                        getPrintCode(mCloudListInfos.get(mListId).getFileKey(),
                                                "likoda");
                                        break;
                                    }

                                    default:
                                        break;
                                }
                            }
                        });

                dialog = builder.create();
                break;
            }

            // This dialog is stored in the dialog field like the others. Copy puts mPrintCode on
            // the clipboard.
            case SHOW_PRINT_CODE: {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        getActivity());
                // For one kiosk type the title is the third overflow item's label; for the others
                // it is the type string followed by a title suffix.
                if (mPrintCodeType == "fami") {
                    alertDialog.setTitle(getResources().getStringArray(R.array.select_overflow_operation_item)[2]);
                } else {
                    alertDialog.setTitle(mPrintCodeType + getResources().getString(R.string.alert_msg_print_code_title));
                }
                alertDialog.setMessage(mPrintCode);
                alertDialog.setPositiveButton(R.string.alert_label_close,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.setNegativeButton(R.string.alert_label_copy_to_clipboard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                                getActivity().CLIPBOARD_SERVICE);
                        clipboard.setText(mPrintCode);
                        Toast.makeText(getActivity(),
                                getString(R.string.alert_label_copy_code_to_clipboard),
                                Toast.LENGTH_SHORT).show();

                    }
                });
                dialog = alertDialog.create();
                break;
            }
            default: {

                dialog = null;
                break;
            }
        }

        // Every id except the default and the early return in the progress case reaches here with
        // a dialog, which is then shown.
        if (dialog != null) {
            dialog.show();
        }
    }
}
