/*
 * Shows a browsable list of cloud folders and files, starting from the favorites key, and runs the
 * remote operations on them: listing, search, create, rename, delete, share, download, media
 * playback, print codes and uploads. Each request starter replaces mSyncCloudListState with a
 * fresh SyncCloudState whose listener is this fragment, hands string parameters to a background
 * thread and returns at once. The thread's report arrives through onSyncCloudListStateChanged,
 * which posts mSyncCloudListRunnable to mHandler so that updateCloudList can branch on the result
 * and show a list, open a viewer or show a dialog. Once mConnection is connected, the preload
 * service reports through an AIDL callback that becomes handler messages, and these reload the
 * shown folder from the local database. Dialogs are built by integer id in showDialog and share
 * one field that removeDialog dismisses, while pause mutes the pending state and resume reattaches
 * it and replays it.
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

/**
 * Fragment for the favorites list that also listens for request state changes and list scroll
 * state. It keeps one request at a time in mSyncCloudListState: each request starter except the
 * upload path detaches the previous state's listener before creating a new state, so only the
 * newest request reaches updateCloudList.
 */
public class FavoriteListFragments extends BaseFragment implements SyncCloudListener, AbsListView.OnScrollListener {
    private static final String TAG = "CloudListFragment";
    private static final int CURRENT_TAB_ID = R.id.cloud_list;

    private static final int CORAL = Color.parseColor("#f0f76541");
    private static final int CORAL_DARK = Color.parseColor("#e0e55b3c");
    private static final int CORAL_HANDLE = Color.parseColor("#80f76541");

    /**
     * Dialog ids for showDialog, each choosing one case of its switch; an id without a case makes
     * showDialog set the dialog field to null and show nothing.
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
    /**
     * Unlike the other ids, this dialog is shown directly and is not stored in the dialog field.
     */
    private static final int SHOW_PRINT_CODE = 16;

    /**
     * Negative dialog id handled by showDialog; being below zero it cannot collide with the 0 to
     * 16 range above.
     */
    private static final int UPGRADE_VERSION_RELOGIN = -190;

    /**
     * Bundle key that carries a preload service result from the binder callback to mHandler.
     */
    private static final String RESULT_KEY = "result";

    /**
     * Message what for preload results; mHandler passes any other what to the default Handler
     * handling.
     */
    private static final int PRELOAD_LIST_SERVICE_NOTIFY_MSG = 1;

    /**
     * 拍照上传
     */
    private final int REQUEST_UPLOAD_PHOTO = 0;
    /**
     * 視訊上傳
     */
    private final int REQUEST_UPLOAD_VIDEO = 1;
    /**
     * 語音上傳
     */
    private final int REQUEST_UPLOAD_AUDIO = 2;
    /**
     * 取得任意檔案
     */
    private final int REQUEST_UPLOAD_ANY_FILE = 3;

    /**
     * Activity request codes must differ from each other so onActivityResult can route each
     * result; this one is 5 because 4 is already taken by REQUEST_LOGIN.
     */
    private final int REQUEST_UPLOAD_ANY_MEDIA = 5;

    /**
     * On RESULT_OK for this code the fragment resets isFirst to -1 and asks for the cloud level
     * again, which leads on to a new listing.
     */
    private final int REQUEST_LOGIN = 4;

    // ///////////////////////////////////////////////////////
    // UI setting
    // ///////////////////////////////////////////////////////
    private Button mTitleButton;

    /**
     * Hidden together with mUpload while edit mode is on, when mMove and mDelete take their place.
     */
    private ImageButton mNew;

    private ImageButton mRefresh;

    private ImageButton mUpload;

    /**
     * Created hidden in onCreateView; its action buttons are wired there all the same.
     */
    private FloatingActionMenu floatingActionMenu;

    /**
     * Most recent dialog built by showDialog. A nested showDialog call from a click handler
     * replaces it, and removeDialog dismisses whatever it holds.
     */
    private Dialog dialog = null;

    // ///////////////////////////////////////////////////////
    // cloud
    // ///////////////////////////////////////////////////////
    private ListView mListView;

    /**
     * Loading and failure view that becomes the list's empty view; FAILURE writes its message here
     * and initialEmptyView puts the spinner back.
     */
    private LinearLayout mEmptyView;
    private LinearLayout mLoadingMask;
    private ImageButton mMultiple;
    private ImageButton mMove;

    private ImageButton mDelete;

    /**
     * Key of the folder above the one shown. An empty string means there is none, so back is
     * handed to the activity; in search mode it holds the folder the search started from.
     */
    private String mCloudParentKey;
    private ProgressBar mTitleProgress;
    /**
     * Key of the folder shown. It starts as the favorites key, and an empty string marks search
     * results, which turns off refresh, long press and the title pop.
     */
    private String mCloudNowKey;
    /**
     * Stack of titles for the folders entered; the last entry is the title. SUCCESS_LIST pushes on
     * action 1 and pops on action -1 while keeping at least one entry.
     */
    private ArrayList<String> mCloudOrderName;
    /**
     * Backing list of the adapter. setCloudListView clears and refills it in place and it is not
     * replaced after onCreate, so the adapter keeps working on the same instance.
     */
    private ArrayList<ListInfo> mCloudListInfos;
    /**
     * Rows ticked through their checkbox, kept unique by file key; turning edit mode off logs each
     * of them.
     */
    private ArrayList<ListInfo> mCloudCheckedInfos;
    private CloudboxAdapter mCloudboxAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Index into mCloudListInfos of the row that dialogs and downloads act on. A tap, a long press
     * or the row menu sets it before any dialog that reads it is shown.
     */
    private int mListId;
    private int mPreviousListId;
    /**
     * Progress dialog made by the SYNC_CLOUD_DONWLOADING_PROGRESS case; updateCloudList feeds it a
     * percentage.
     */
    public DownloadProgressDialog mDownloadProgressDialog;
    /**
     * The one request in flight, or null when idle. Refresh and onResume start a new request only
     * when it is null, and every finished result except a partial download failure sets it back to
     * null.
     */
    private SyncCloudState mSyncCloudListState;
    /**
     * Preload service proxy; it is null before connection and after disconnection, and then
     * listings are not handed to the service.
     */
    private IPreloadListService mPreloadListService;
    /**
     * Byte offset reported by an interrupted download, passed as the start offset when the user
     * chooses to continue.
     */
    private long mAlreadyDownloadLength;
    /**
     * Set to true when setCloudListView receives a null list.
     */
    private boolean mConfirmEmptyList;
    /**
     * Sort labels loaded from resources in onCreateView.
     */
    private String[] mLocations;

    /**
     * File extension of the media last requested by getSingleMediaFromCloud; openMediaPlayer maps
     * it to a MIME type to choose between the audio and video paths.
     */
    private String mMediaType;

    // ///////////////////////////////////////////////////////
    // temp utility
    // ///////////////////////////////////////////////////////
    private int mTempOrderAction;
    /**
     * Together with mTempOrderAction, the navigation chosen when a listing was requested, applied
     * only once SUCCESS_LIST arrives: 1 pushes this name onto the title stack, -1 pops one title,
     * 0 leaves the stack as it is.
     */
    private String mTempOrderName;
    /**
     * Load phase: -1 before the first listing or after login, 1 once a listing or search has been
     * shown, 0 after pausing while idle. At -1 a FAILURE message goes into the empty view rather
     * than a toast; at 1 refreshCloudListView reloads the folder from the database.
     */
    private int isFirst;
    /**
     * Print code and its type string, stored before the SHOW_PRINT_CODE case builds its dialog
     * from them.
     */
    private String mPrintCode;
    private String mPrintCodeType;

    private boolean mEditingMode = false;
    private TextView mTitleText;


    // Initialize universal image loader
    public ImageLoader imageLoader = ImageLoader.getInstance();

    private ImageTableObserver camera;

    private VideoCastManager mCastManager;
    private IVideoCastConsumer mCastConsumer;
    private MenuItem mediaRouteMenuItem;
    boolean pauseOnScroll = false; // or true
    boolean pauseOnFling = true; // or false

    /**
     * True on API level 11 or later.
     */
    boolean mIsHoneyCombOrAbove = android.os.Build.VERSION.SDK_INT >= 11;
    /**
     * Binds to the looper of the thread that constructs the fragment. It turns preload service
     * results into view updates and runs mSyncCloudListRunnable, so both work on that thread.
     */
    private Handler mHandler = new Handler() {
        private static final String TAG = "Handler";

        @Override
        public void handleMessage(Message msg) {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "handleMessage()");
            }
            switch (msg.what) {
                case PRELOAD_LIST_SERVICE_NOTIFY_MSG:
                    Bundle data = msg.getData();
                    // getInt yields 0 when the key is missing.
                    int result = data.getInt(RESULT_KEY);
                    APLog.d("PRELOAD_LIST_SERVICE_NOTIFY_MSG", "result" + result);
                    switch (result) {
                        // The preload run is done: the spinner stops and the folder is read back
                        // from the database with finishedPreloading true, so an empty folder gets
                        // its placeholder row.
                        case PreloadListService.UpdateResult.FINISH:
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            // Read by mCloudNowKey at handling time, so a result that arrives
                            // after the user has moved on fills the list for the folder shown now.
                            ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
                            if (cloudListExInfos != null) {
                                if (cloudListExInfos.getListInfos().size() <= 0) {
                                    mTitleProgress.setVisibility(View.INVISIBLE);
                                    mRefresh.setVisibility(View.VISIBLE);
                                }
                                APLog.d("now pending key :", mCloudNowKey + ":" + cloudListExInfos.getRoot());
                                setCloudListView(cloudListExInfos.getListInfos(), true, false);
                            }
                            break;

                        // Unlike FINISH, the spinner is stopped only when the stored list is
                        // empty, and no extra row is added for an empty folder.
                        case PreloadListService.UpdateResult.LIST_UPDATE:
                            cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
                            if (cloudListExInfos != null) {
                                if (cloudListExInfos.getListInfos().size() <= 0) {
                                    mTitleProgress.setVisibility(View.INVISIBLE);
                                    mRefresh.setVisibility(View.VISIBLE);
                                }
                                setCloudListView(cloudListExInfos.getListInfos(), true);
                            }
                            break;

                        // Preloading is under way: the spinner replaces the refresh button and the
                        // rows are redrawn. The adapter stays null until setCloudListView first
                        // runs, and the catch keeps that case from ending the handler.
                        case PreloadListService.UpdateResult.UNKNOWN:
                            mTitleProgress.setVisibility(View.VISIBLE);
                            mRefresh.setVisibility(View.GONE);
                            try {
                                mCloudboxAdapter.notifyDataSetChanged();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;

                        // Cancellation only restores the refresh button.
                        case PreloadListService.UpdateResult.CANCEL:
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            break;

                        // The service has no login: the login screen opens and its result comes
                        // back under REQUEST_LOGIN.
                        case PreloadListService.UpdateResult.NO_LOGIN:
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            mRefresh.setVisibility(View.VISIBLE);
                            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                            startActivityForResult(loginIntent, REQUEST_LOGIN);//onActivityResult().
                            break;

                        // Every other result only restores the refresh button.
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
     * May be called on a binder thread, so it touches no views and only forwards the result code
     * to mHandler inside a message.
     */
    private IPreloadListServiceCallback mPreloadListServiceCallback = new IPreloadListServiceCallback.Stub() {
        private static final String TAG = "IPreloadListServiceCallback";

        @Override
        public void notifyResult(int result) throws RemoteException {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "notifyResult() is " + result);
            }
            Message m = new Message();
            m.what = PRELOAD_LIST_SERVICE_NOTIFY_MSG;
            Bundle data = new Bundle();
            data.putInt(RESULT_KEY, result);
            m.setData(data);
            mHandler.sendMessage(m);

        }
    };

    /**
     * On connection it stores the service proxy and registers the callback; onDestroy unregisters
     * it again.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "ServiceConnection";

        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "onServiceConnected()");
            }
            mPreloadListService = IPreloadListService.Stub.asInterface(service);
            try {
                // Registering lets the service push notifyResult for the folders handed to start.
                mPreloadListService.registerCallback(mPreloadListServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    APLog.e(TAG, e.toString());
                }
                // There is nothing special we need to do if the service has
                // crashed.
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "onServiceDisconnected()");
            }
            // Cleared so updateCloudList no longer calls start on a lost proxy.
            mPreloadListService = null;
        }
    };

    /**
     * Events a host can route to the list: back, sort, search, refresh, and a tap on one control
     * inside a row.
     */
    public interface OnListViewClickListener {
        //****************我們用來傳送事件的method********************//

        //按下back事件
        public boolean onBackClick();

        public boolean onSortingRequest();

        public boolean onSearchRequest();

        public boolean onRefreshCloud();

        /**
         * Receives the row index, the view id of the control tapped, the row's top pixel offset
         * used to place the option menu, and the row's indicator image to restore when the menu
         * closes.
         */
        public boolean onListViewClick(int position, int id, int top, ImageView mIndicator);
    }


    /**
     * Inflates the layout, finds the views and wires the button, list and menu listeners. No data
     * is requested here; onResume starts the first listing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar();
        mLocations = getResources().getStringArray(R.array.cloud_list_sort);

        // ///////////////////////////////////////////////////////
        // initialize
        // ///////////////////////////////////////////////////////
        getActivity().getBaseContext();
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View v = inflater.inflate(R.layout.cloud_list_activity, container, false);

        // Used for the empty view, which is added to the swipe container's parent rather than to
        // the list.
        final LayoutInflater factory = LayoutInflater.from(inflater.getContext());
        mTitleText = (TextView) v.findViewById(R.id.cloud_title_text);
        mTitleProgress = (ProgressBar) v.findViewById(R.id.cloud_title_progress);
        mRefresh = (ImageButton) v.findViewById(R.id.button_refresh);
        // Idle title state: the refresh button shows and the spinner stays hidden until preloading
        // reports UNKNOWN.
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
            public void onClick(View view) {


                showDialog(NEW_WIZARD);
            }
        });
        mRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An empty now key means search results are shown.
                boolean searchMode = mCloudNowKey.equals("");

                // Refresh works only when idle and not searching, so a running request is not
                // dropped by it; action 0 keeps the title stack as it is.
                if (mSyncCloudListState == null && !searchMode) {
                    initialEmptyView();
                    getCloudList(0, null, mCloudNowKey);
                    APLog.e("cloudkey", mCloudNowKey);
                }
            }
        });
        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(UPLOAD_LIST_WIZARD);
            }
        });


        mMultiple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the shared edit mode flag in APUtility and redraws the rows after the
                // flip.
                APUtility.cloudBoxEditMode = APUtility.cloudBoxEditMode ? false : true;
                if (mCloudboxAdapter != null) {
                    mCloudboxAdapter.notifyDataSetChanged();
                }

                // In edit mode the new and upload buttons make way for move and delete; leaving
                // edit mode swaps them back.
                if (APUtility.cloudBoxEditMode == true) {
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
                    for (ListInfo info : mCloudCheckedInfos) {
                        APLog.e("checked item:", info.getFileName());
                    }
                }

            }
        });
        // Sort preference 0 and 1 have their own title icons and any other value shows the format
        // icon; onResume and the sort dialog repeat this mapping.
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
                showDialog(SORTING_WIZARD);
            }
        });
        // ///////////////////////////////////////////////////////
        // create listview
        // ///////////////////////////////////////////////////////
        mListView = (ListView) v.findViewById(R.id.cloud_listview);
        // The empty view lies over the list's place. onResume installs it as the list's empty
        // view, and initialEmptyView and the FAILURE branch write its spinner and text.
        mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
        ((ViewGroup) v.findViewById(R.id.list_swipe_container).getParent()).addView(mEmptyView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden here; once onResume installs it as the list's empty view, the ListView shows it
        // only while the adapter has no rows.
        mEmptyView.setVisibility(View.GONE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Constants.LOG_DEBUG) {
                    APLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);
                }
                // Position is checked against the list because the list is refilled in place and
                // may have shrunk.
                if (mCloudListInfos != null && position < mCloudListInfos.size()) {
                    ListInfo listInfo = mCloudListInfos.get(position);
                    // A row with no key and -1 size and mtime, outside search mode, stands for an
                    // empty folder, so tapping it offers to add something instead.
                    if (listInfo.getFileKey() == null && listInfo.getFileSize() == -1
                            && listInfo.getFileMTime() == -1 && !mCloudNowKey.equals("")) {
                        showDialog(NEW_WIZARD);
                    } else {
                        mListId = position;
                        // Type 1 rows are loaded as lists through getCloudList; type 2 rows are
                        // opened according to their kind.
                        if (listInfo.getFileType() == 1) {
                            // A type 1 row with size and mtime both -1 is loaded with action -1,
                            // which pops a title on success; any other is loaded with action 1,
                            // pushing its name.
                            if (listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1) {
                                getCloudList(-1, null, listInfo.getFileKey());
                            } else {
                                getCloudList(1, listInfo.getFileName(), listInfo.getFileKey());
                            }
                        } else if (listInfo.getFileType() == 2){
                            // Cache status -1 is what refreshCloudListView sets when a local copy
                            // exists but differs in size or is older, so the user is first asked
                            // where to open it from.
                            if (listInfo.getCacheStatus() == -1) {
                                showDialog(OPEN_FILE_WIZARD);
                            } else {
                                // Video or audio is streamed through getSingleMediaFromCloud,
                                // images go to the photo viewer, and anything else is downloaded
                                // from offset 0 with type 0, the value the open paths pass.
                                if (MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("video") || MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("audio")) {
                                    getSingleMediaFromCloud(0, mCloudListInfos.get(mListId).getParentKey(), mCloudListInfos.get(mListId).getFileKey(), listInfo.getFileExtension());
                                } else if (MimeTypeUtility.getMimeType(listInfo.getFileExtension()).contains("image")) {
                                    launchPhotoViewer(position);
                                } else {
                                    getFileFromCloud(listInfo.getParentKey(), listInfo.getFileKey(),
                                            listInfo.getParentPath(), listInfo.getFileName(),
                                            listInfo.getFileSize(), 0, 0, listInfo.getFileMTime());
                                }
                            }
                        }
                    }
                }
            }
        });
        // Long press opens the edit dialog for real rows outside search mode. Returning true
        // consumes the press so a normal click does not also fire; returning false leaves the tap
        // to onItemClick.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (Constants.LOG_DEBUG) {
                    APLog.d(TAG, "onItemLongClick(), position=" + position + ", id=" + id);
                }
                boolean result = false;
                if (mCloudListInfos != null && position < mCloudListInfos.size()
                        && !mCloudNowKey.equals("")) {
                    ListInfo listInfo = mCloudListInfos.get(position);
                    // Rows whose size and mtime are both -1 get no edit menu.
                    if (listInfo.getFileSize() != -1 || listInfo.getFileMTime() != -1) {
                        mListId = position;
                        showDialog(EDIT_LIST_WIZARD);
                        result = true;
                    }
                }
                return result;
            }

        });

        floatingActionMenu = (FloatingActionMenu) v.findViewById(R.id.floating_menu);
        // false hides the menu button without animation.
        floatingActionMenu.hideMenuButton(false);


        com.github.clans.fab.FloatingActionButton actionUploadPhoto = (com.github.clans.fab.FloatingActionButton) v.findViewById(R.id.fab_upload_photo);
        actionUploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen paths come back in onActivityResult as the filepath list under
                // REQUEST_UPLOAD_ANY_MEDIA.
                startActivityForResult(new Intent(getActivity(), MultiImageChooserActivity.class), REQUEST_UPLOAD_ANY_MEDIA);//onActivityResult()
                floatingActionMenu.close(false);
            }
        });

        com.github.clans.fab.FloatingActionButton actionUploadFile = (com.github.clans.fab.FloatingActionButton) v.findViewById(R.id.fab_upload_other);
        actionUploadFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onActivityResult reads the selection from the filepath extra under
                // REQUEST_UPLOAD_ANY_FILE and uploads each path.
                startActivityForResult(new Intent(getActivity(), LocalListActivity.class), REQUEST_UPLOAD_ANY_FILE);//onActivityResult()
                floatingActionMenu.close(false);
            }
        });

        com.github.clans.fab.FloatingActionButton actionNewFolder = (com.github.clans.fab.FloatingActionButton) v.findViewById(R.id.fab_new_folder);
        actionNewFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closed with animation before the folder name dialog opens.
                floatingActionMenu.close(true);
                showDialog(CREATE_FOLDER_WIZARD);
            }
        });

        com.github.clans.fab.FloatingActionButton actionNewFile = (com.github.clans.fab.FloatingActionButton) v.findViewById(R.id.fab_new_other);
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
                // A pull only stops the refresh indicator at once; it does not reload the list.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        return v;
    }

    /**
     * Starts over from the cloud level check; a nonzero level then leads to a listing of the cloud
     * root rather than the favorites. Always returns false.
     */
    public boolean onRefreshCloud() {

        getCloudLevel();

        return false;
    }

    //按下setting鍵做再事件
    @Override
    public boolean onSortingRequest() {
        showDialog(SORTING_WIZARD);
        return false;
    }

    @Override
    public boolean onSearchRequest(String mSearchText) {

        // Queries shorter than two characters are rejected with a toast.
        if (mSearchText.length() < 2) {
            Toast.makeText(getActivity(), getResources().getText(R.string.alert_msg_searchable_too_short), Toast.LENGTH_SHORT).show();
        } else {

            // Before the first listing isFirst stays -1, so a failed search still writes into the
            // empty view; otherwise it becomes 1.
            if (isFirst != -1) isFirst = 1;
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                    SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
            suggestions.saveRecentQuery(mSearchText, null);
            // Asks for the first 20 matches from offset 0 and passes "0" as the case flag;
            // SUCCESS_SEARCH_FILE then switches the list into search mode.
            searchCloudFile(mSearchText, 0, 20, "0");
        }
        return false;
    }

    @Override
    public boolean onBackClick() {
        // 回到上一層
        boolean result = false;
        // Reloads the parent with action -1, popping one title on success. Returns true when
        // handled and false at the top level so the caller can act instead.
        if (!mCloudParentKey.equals("")) {
            getCloudList(-1, null, mCloudParentKey);
            result = true;
        }
        return result;

    }

    /**
     * Handles a tap on one control of a row: the checkbox adds the row to the checked list, the
     * indicator opens an animated option menu placed at the row. Always returns false.
     */
    @Override
    public boolean onListViewClick(int position, int id, int top, ImageView mIndicator) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onListViewClick(), position=" + position + ", id=" + id);
        }
        final LinearLayout mListOptionMenu = (LinearLayout) getActivity().findViewById(R.id.cloud_list_option_menu);
        final LinearLayout mListOptionMaskMenu = (LinearLayout) getActivity().findViewById(R.id.cloud_list_mask_menu);
        float d2 = getResources().getDisplayMetrics().density;
        boolean searchMode = mCloudNowKey.equals("");
        // Accepted in search mode, or for an in-range row outside it.
        if (searchMode || mCloudListInfos != null && position < mCloudListInfos.size()
                && !mCloudNowKey.equals("")) {
            ListInfo listInfo = mCloudListInfos.get(position);
            // Rows whose size and mtime are both -1 are ignored.
            if (listInfo.getFileSize() != -1 || listInfo.getFileMTime() != -1) {
                mListId = position;

                switch (id) {
                    // Adds the row unless a row with the same file key is already checked;
                    // unticking does not remove it here.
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
                    case R.id.list_item_indicator:

                        int i = mListView.getLastVisiblePosition() - position;

                        // The mask lies behind the menu; tapping it fades the menu out and
                        // restores the row's indicator icon.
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
                        // 80 dp converted to pixels: at density 2.0 the margin is 160, so a row
                        // whose top is 500 px puts the menu container's top margin at 340 px.
                        int margin = (int) (80 * d);
                        lp.setMargins(0, top - margin, 0, 0);
                        ly.setLayoutParams(lp);
                        ImageView mShare = (ImageView) getView().findViewById(R.id.list_item_share1);
                        ImageView mSaveLocal = (ImageView) getView().findViewById(R.id.list_item_save_local1);
                        ImageView mRename = (ImageView) getView().findViewById(R.id.list_item_rename1);
                        ImageView mDelete = (ImageView) getView().findViewById(R.id.list_item_delete1);
                        ImageView mOverFlow = (ImageView) getView().findViewById(R.id.list_item_overflow);
                        ImageView mClose = (ImageView) getView().findViewById(R.id.list_item_close);
                        // Type 1 rows get rename and delete; other rows get share, save, overflow
                        // and delete, with rename reached through the overflow dialog's first
                        // item.
                        if (listInfo.getFileType() == 1) {
                            mShare.setVisibility(View.GONE);
                            mSaveLocal.setVisibility(View.GONE);
                            mRename.setVisibility(View.VISIBLE);
                            mDelete.setVisibility(View.VISIBLE);
                            mOverFlow.setVisibility(View.GONE);
                        } else {
                            mShare.setVisibility(View.VISIBLE);
                            mSaveLocal.setVisibility(View.VISIBLE);
                            mOverFlow.setVisibility(View.VISIBLE);
                            mRename.setVisibility(View.GONE);
                            mDelete.setVisibility(View.VISIBLE);
                        }

                        // Close does the same fade and icon reset as tapping the mask.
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


                        // Each action below starts its dialog or download, hides the menu and mask
                        // without animation and resets the indicator icon.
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
                                // Saves to the device from offset 0 with type 1, the value the
                                // save paths pass.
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
                        break;
                }
                // Remembers the row last handled.
                mPreviousListId = mListId;
            }
        }
        return false;
    }

    /*-****************************************************
     * 　　  CLOUD CALL BACKS (Login region) 　　 *
     *-****************************************************/

    @Override
    public void onSyncCloudListStateChanged(SyncCloudState state) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onSyncCloudListStateChanged()");
        }
        // Reference equality drops notifications from a state that a newer request has replaced.
        // Posting to mHandler runs updateCloudList on the handler's looper whatever thread calls
        // this.
        if (state != null && state == mSyncCloudListState) {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "Now");
            }
            mHandler.post(mSyncCloudListRunnable);
        } else {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "Previous");
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // CloudAPI region
    // ///////////////////////////////////////////////////////////////////////
    private void updateCloudList() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "updateCloudList()");
        }
        // Only RUNNING with SUCCESS_DOWNLOADING and the FINISHED results are acted on; any other
        // state leaves the request pending.
        switch (mSyncCloudListState.getState()) {
            case RUNNING:
                switch (mSyncCloudListState.getResult()) {
                    case SUCCESS_DOWNLOADING:
                        // showDialog returns early while a dialog is showing, so repeated progress
                        // reports update the one progress dialog instead of creating another.
                        showDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
                        // A non-numeric message keeps 100; a message of "42" shows "42 %" and sets
                        // the bar to 42.
                        int percent = 100;
                        try {
                            percent = Integer.parseInt(mSyncCloudListState.getMessage());
                        } catch (NumberFormatException e) {
                        }
                        mDownloadProgressDialog.setRange(percent + " %");
                        mDownloadProgressDialog.setProgress(percent);
                        break;
                }
                break;
            case FINISHED:
                // removeDialog ignores its argument and dismisses whatever the shared dialog field
                // holds, so the download progress dialog is closed before a result shows its own.
                removeDialog(SYNC_CLOUD_DONWLOADING_PROGRESS);
                switch (mSyncCloudListState.getResult()) {
                    case SUCCESS_LEVEL:
                        // Default 1 means an unreadable level counts as permitted; only "0" clears
                        // the stored OAuth values and shows the no-permission dialog.
                        int permission = 1;
                        try {
                            permission = Integer.parseInt(mSyncCloudListState.getMessage());
                        } catch (NumberFormatException e) {
                        }

                        if (permission == 0) {
                            APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
                            showDialog(NO_PERMISSION_LEVEL);
                        } else {
                            // 用獲得的帳密登入
                            getCloudList(0, null, Constants.CLOUD_ROOT_PATH);
                            // Returning here leaves in place the listing request that was just
                            // started.
                            return;
                        }
                        break;
                    case SUCCESS_LIST:
                        // Title stack update: with [Favorites, A, B] and action -1 it becomes
                        // [Favorites, A] and the title is A; action 1 with name C pushes C. The
                        // pop is skipped at one entry and from search results, which never pushed
                        // a title.
                        if (mTempOrderAction == -1 && mCloudOrderName.size() > 1 && !mCloudNowKey.equals("")) {
                            mCloudOrderName.remove(mCloudOrderName.size() - 1);
                        } else if (mTempOrderAction == 1 && mTempOrderName != null) {
                            mCloudOrderName.add(mTempOrderName);
                        }
                        if (mCloudOrderName.size() > 0) {
                            mTitleText.setText(mCloudOrderName.get(mCloudOrderName.size() - 1));
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mCloudOrderName.get(mCloudOrderName.size() - 1));
                        }

                        // The folder keys come from the finished state rather than from the
                        // request, so the shown folder and its parent follow what was actually
                        // listed.
                        ArrayList<ListInfo> infos = mSyncCloudListState.getListInfo();
                        mCloudParentKey = mSyncCloudListState.getParent();
                        mCloudNowKey = mSyncCloudListState.getNowKey();
                        // isFirst 1 marks that a listing has been shown, which changes how FAILURE
                        // and refreshCloudListView behave.
                        isFirst = 1;
                        setCloudListView(infos, true);

                        // Asks the preload service to refresh this folder; its results come back
                        // through the callback as handler messages.
                        if (mPreloadListService != null) {
                            try {
                                mPreloadListService.start(mCloudNowKey);
                            } catch (RemoteException e) {
                                if (Constants.LOG_ERROR) {
                                    APLog.e(TAG, e.toString());
                                }
                            }
                        }
                        // The shown folder is stored as a preference.
                        APUtility.setPreferenceLastNowKey(getActivity(), mCloudNowKey);
                        // Detaching and nulling the state marks the fragment idle, which lets
                        // refresh and onResume start new requests; the finished cases below do the
                        // same.
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    case SUCCESS_SEARCH_FILE:
                        ArrayList<ListInfo> searchInfos = mSyncCloudListState.getListInfo();
                        String searchPattern = mSyncCloudListState.getMessage();


                        // The folder the search started in becomes the parent so back returns
                        // there; a search run from search results keeps the original parent.
                        if (!mCloudNowKey.equals("")) mCloudParentKey = mCloudNowKey;
                        // An empty now key puts the fragment into search mode.
                        mCloudNowKey = "";
                        mTitleText.setText(getString(R.string.search_title, searchPattern));
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_title, searchPattern));

                        setCloudListView(searchInfos, true);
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
                        Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_get_printcode), Toast.LENGTH_LONG).show();

                        break;
                    case CANCELED:
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    case SUCCESS_NO_VIEW:
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    case SUCCESS_VIEW:
                        String filePath = mSyncCloudListState.getMessage();
                        // The message holds the file's path under the download folder.
                        launchSystemViewer(APUtility.getPreferenceDownloadFolder(getActivity()) + filePath);
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    case SUCCESS_SHARE_FILE:
                        String sharePath = mSyncCloudListState.getMessage();
                        shareFileTo(APUtility.getPreferenceDownloadFolder(getActivity())
                                + sharePath);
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
                        ArrayList<MediaInfo> videoInfo = mSyncCloudListState.getMediaInfo();
                        openMediaPlayer(videoInfo);
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    case FAILURE_GET_MEDIA:
                        Toast.makeText(getActivity(), R.string.alert_msg_failure_media_processing, Toast.LENGTH_LONG).show();
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    // The state is kept here because the continue dialog's buttons and its cancel
                    // clear it. A non-numeric offset leaves 0, so continuing restarts at the
                    // beginning.
                    case FAILURE_DOWNLOADING_PARTIAL:
                        mAlreadyDownloadLength = 0;
                        try {
                            mAlreadyDownloadLength = Long.parseLong(mSyncCloudListState
                                    .getMessage());
                        } catch (NumberFormatException e) {

                        }
                        showDialog(CONTINUE_DOWNLOAD_WIZARD);
                        // Redraws the cache status icons, including the partly downloaded file's.
                        refreshCloudListView();
                        break;
                    case FAILURE:
                        String msg = mSyncCloudListState.getMessage();

                        // A null message falls back to the connection timeout text.
                        if (msg == null) {
                            msg = getString(R.string.alert_msg_failure_connect_timeout);
                        }
                        // Before the first listing the list is empty and the empty view is
                        // visible, so the message replaces its spinner; later it becomes a toast.
                        if (isFirst == -1) {
                            ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
                            prgoressBar.setVisibility(View.GONE);
                            TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
                            textView.setText(msg);
                        } else {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    // The result lands in onActivityResult under REQUEST_LOGIN, which starts over
                    // from the cloud level.
                    case FAILURE_NO_LOGIN:
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivityForResult(loginIntent, REQUEST_LOGIN);//onActivityResult().
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                }
                break;
        }
    }

    /*
     * Refresh parent key point view.
     */
    private void refreshCloudListView() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "refreshCloudListView()");
        }
        // With a listing shown outside search mode, the folder is read from the database with
        // finishedPreloading true; otherwise the shown rows are rechecked against their local
        // copies.
        if (isFirst == 1 && !mCloudNowKey.equals("")) {
            ListExInfo cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(getActivity(), mCloudNowKey);
            if (cloudListExInfos != null) {
                setCloudListView(cloudListExInfos.getListInfos(), true, true);
            }
        } else {
            // The copy matters: setCloudListView clears mCloudListInfos before adding infos, so
            // passing mCloudListInfos itself would empty the list. addAll copies references, so
            // status changes land on the same row objects.
            ArrayList<ListInfo> infos = new ArrayList<ListInfo>();
            infos.addAll(mCloudListInfos);
            for (ListInfo info : infos) {
                // Only type 2 rows get a status: 0 no local copy, 1 a copy of the same size
                // modified no earlier than the cloud time, -1 a copy that differs. With cloud size
                // 2048, a 2048-byte file modified later gives 1 and a 1000-byte one gives -1.
                if (info.getFileType() == 2) {
                    info.setCacheStatus(0);
                    // With status icons turned off every file row stays at 0.
                    if (APUtility.showFileStatusIcon(getActivity())) {
                        // Checking file exist or not
                        File file = new File(APUtility.getPreferenceDownloadFolder(getActivity())
                                + info.getParentPath() + "/" + info.getFileName());

                        if (file.exists()) {
                            if (file.length() == info.getFileSize()
                                    && file.lastModified() >= info.getFileMTime()) {
                                info.setCacheStatus(1);
                            } else {
                                info.setCacheStatus(-1);
                            }
                        }
                    }

                }
            }
            // No placeholder row is added on this path.
            setCloudListView(infos, false);
        }
    }

    /*
     * Set up cloud list view whether add root folder entry or not.
     */
    private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix) {
        // Without finishedPreloading no placeholder row is added for an empty list.
        setCloudListView(infos, addPrefix, false);
    }

    private void setCloudListView(ArrayList<ListInfo> infos, boolean addPrefix,
                                  boolean finishedPreloading) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "setCloudListView()");
        }
        // A null list counts as empty.
        if (infos == null) {
            infos = new ArrayList<ListInfo>();
            mConfirmEmptyList = true;
        }
        // The no-files row is added only once preloading has finished, so an empty result while
        // loading leaves the empty view up instead.
        if (addPrefix && infos.size() <= 0) {
            if (finishedPreloading) {
                infos.add(new ListInfo(null, null, null, getString(R.string.no_any_file_or_directory), -1,
                        -1, null, 0, " ", 0, 0, true, null));
            }
        }
        mCloudListInfos.clear();
        mCloudListInfos.addAll(infos);
        // The adapter is built once per first load; onResume nulls it while isFirst is -1 so a new
        // one is made here, and QuickScroll, found in the activity's views, is set up with it.
        if (mCloudboxAdapter == null) {
            mCloudboxAdapter = new CloudboxAdapter((UnifiedBaseSlidingMenuActivity) getActivity(), mCloudListInfos);
            mListView.setAdapter(mCloudboxAdapter);
            QuickScroll quickscroll = (QuickScroll) getActivity().findViewById(R.id.quickscroll);
            quickscroll.init(3, mListView, mCloudboxAdapter, 1);
            quickscroll.setTextPadding(10, 10, 10, 20);
        }
        mCloudboxAdapter.notifyDataSetChanged();

    }

    /*
     * Get Cloud list from specified parent key
     */
    private void getCloudList(int action, String name, String key) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "getCloudList()");
        }
        // A non-empty key starts a listing request; the previous state's listener is detached so
        // its late reports are dropped.
        if (key != null && key.length() > 0) {
            if (mSyncCloudListState != null) {
                mSyncCloudListState.setListener(null);
            }
            mSyncCloudListState = new SyncCloudState();
            mSyncCloudListState.setListener(this);

            ArrayList<String> parameters = new ArrayList<String>();
            // Stored for SUCCESS_LIST, which applies them to the title stack.
            mTempOrderAction = action;
            mTempOrderName = name;
            parameters.add(key);
            new SyncCloudThread(getActivity(), mSyncCloudListState, 19, parameters).start();
        } else if (key != null && key.equals("")) {
            isFirst = 1;
            refreshCloudListView();
        }
    }

    /*
     * Get Cloud level
     */
    private void getCloudLevel() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "getCloudLevel()");
        }
        // Same replace-and-detach step as the other request starters.
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);
        new SyncCloudThread(getActivity(), mSyncCloudListState, 8,
                null).start();
    }

    /*
     * Create a folder in cloud
     */
    private void createCloudFolder(int action, String parent, String name) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "createCloudFolder()" + parent + "c:" + action + "n:" + name);

        }
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        // Action 0 leaves the title stack as it is if the result arrives as SUCCESS_LIST.
        mTempOrderAction = action;
        parameters.add(parent);
        parameters.add(name);
        new SyncCloudThread(getActivity(), mSyncCloudListState, 2,
                parameters).start();
    }

    /*
     * Rename a item in cloud
     */
    private void renameCloudFile(int action, String parent, String key, String newname,
                                 String newdesc, long mtime) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "renameCloudFile()");
        }
        // The last parameter is always the favorites key, whatever folder is shown.
        String refreshKey = Constants.CLOUD_FAVORITE_PATH;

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
        // Parameter order is parent, key, new name, description, mtime, then the favorites key.
        parameters.add(refreshKey);
        new SyncCloudThread(getActivity(), mSyncCloudListState, 7,
                parameters).start();
    }

    /*
     * Delete a item in cloud
     */
    private void deleteCloudFile(int action, String parent, String key) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "deleteCloudFile()");
        }
        // As in renameCloudFile, the favorites key goes last.
        String refreshKey = Constants.CLOUD_FAVORITE_PATH;

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }

        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        mTempOrderAction = action;
        parameters.add(parent);
        parameters.add(key);
        parameters.add(refreshKey);
        new SyncCloudThread(getActivity(), mSyncCloudListState, 5,
                parameters).start();
    }

    /*
     * Get a file from cloud
     */
    private void getFileFromCloud(String parent, String key, String file_path, String file_name,
                                  long size, long offset, int type, long mtime) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "getFileFromCloud()");
        }

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        // Parameters go as strings in a fixed order: parent, key, path, name, size, offset, type,
        // mtime. An offset above 0 resumes, as the continue dialog does with
        // mAlreadyDownloadLength.
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(parent);
        parameters.add(key);
        parameters.add(file_path);
        parameters.add(file_name);
        parameters.add(String.valueOf(size));
        parameters.add(String.valueOf(offset));
        parameters.add(String.valueOf(type));
        parameters.add(String.valueOf(mtime));
        // Runs on a DownloadPartialCloudThread instead of a SyncCloudThread, given the same state
        // object.
        new DownloadPartialCloudThread(getActivity(), mSyncCloudListState,
                3, parameters).start();

    }

    /*
     * Get a single media file from cloud
     */
    private void getSingleMediaFromCloud(int action, String parent, String key, String mediaType) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "createCloudFolder()");
        }
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }

        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        mTempOrderAction = action;
        // Kept for openMediaPlayer, which runs when SUCCESS_GET_MEDIA arrives.
        mMediaType = mediaType;
        parameters.add(parent);
        parameters.add(key);
        new SyncCloudThread(getActivity(), mSyncCloudListState,
                13, parameters).start();
    }

    /*
     * Put a file to cloud
     */
    private void putFileToCloud(String parent, String key, String file_path) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "putFileToCloud()" + parent + ":::k:::" + key);
        }
        // Off Wi-Fi, a file larger than the limit in MiB is refused with a dialog; with a limit of
        // 10 the cut is 10485760 bytes. A missing file has length 0 and goes ahead.
        if (PlatformUtility.isWifiConnected(getActivity()) == false
                && new File(file_path).length() > (Constants.MOBILE_NETWORK_UPLOAD_LIMIT * 1024 * 1024)) {
            showDialog(MOBILE_UPLOAD_LIMIT_WIZARD);
        } else {
            // Uploads run outside mSyncCloudListState, so they do not replace a pending request.
            new UploadCloudAsyncTask(getActivity(), parent, key, file_path, false).execute(0);
        }

    }

    /*
     * share a file/folder in cloud
     */
    private void shareCloudFile(String parent, String key, int type) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "shareCloudFile()");
        }

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(parent);
        parameters.add(key);
        parameters.add(String.valueOf(type));
        // The type of the row at mListId goes last, so mListId must still point at the row being
        // shared.
        parameters.add(String.valueOf(mCloudListInfos.get(mListId).getFileType()));
        new SyncCloudThread(getActivity(), mSyncCloudListState,
                9, parameters).start();
    }

    private void getPrintCode(String key, String kioskType) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "shareCloudFile()");
        }

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        // Kept for the title of the print code dialog.
        mPrintCodeType = kioskType;
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(key);
        parameters.add(kioskType);
        new SyncCloudThread(getActivity(), mSyncCloudListState,
                17, parameters).start();
    }

    /*
     * Search cloud file
     */
    private void searchCloudFile(String pattern, int start, int limit, String case_sensitive) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "searchCloudFile()");
        }

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }

        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        // Parameters are pattern, start offset, limit and case flag, all as strings.
        parameters.add(pattern);
        parameters.add(String.valueOf(start));
        parameters.add(String.valueOf(limit));
        parameters.add(case_sensitive);
        new SyncCloudThread(getActivity(), mSyncCloudListState, 10,
                parameters).start();
    }

    /*-***************************************************************************************************************************************
     *                                              　　  LIFE CYCLE 　　 *
     *-******************************************************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onCreate()");
        }

        super.onCreate(savedInstanceState);

        // Intialize temp utility data
        isFirst = -1;
        // An empty parent key makes back go to the activity; the first listing is of the favorites
        // key.
        mCloudParentKey = "";
        mCloudNowKey = Constants.CLOUD_FAVORITE_PATH;
        mListId = 0;

        mCloudOrderName = new ArrayList<String>();
        mCloudListInfos = new ArrayList<ListInfo>();
        mCloudCheckedInfos = new ArrayList<ListInfo>();

        // Replaces the default loader instance with the application's loader.
        imageLoader = CastApplication.getImageLoader(getActivity());

        // Needed for onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onPrepareOptionsMenu()");
        }

        // Only the close item stays visible. Each id must be present in the inflated menu, since
        // findItem returns null otherwise.
        menu.findItem(R.id.cloud_list_refresh).setVisible(false);
        menu.findItem(R.id.cloud_list_new).setVisible(false);
        menu.findItem(R.id.cloud_list_upload).setVisible(false);
        menu.findItem(R.id.cloud_list_search).setVisible(false);
        menu.findItem(R.id.cloud_list_close).setVisible(true);
        menu.findItem(R.id.cloud_list_sorting).setVisible(false);
    }

    @Override
    public void onResume() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onResume()");
        }
        super.onResume();
        // On the first load the title stack is reset to the favorites label, the empty view shows
        // loading, and the adapter is dropped so setCloudListView builds a new one.
        if (isFirst == -1) {
            mCloudOrderName.clear();
            mCloudOrderName.add(getResources().getText(R.string.main_label_favorite_list).toString());
            mTitleText.setText(mCloudOrderName.get(0));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mCloudOrderName.get(0));

            initialEmptyView();
            mCloudboxAdapter = null;
            mListView.setAdapter(mCloudboxAdapter);

            mListView.setEmptyView(mEmptyView);

        }

        // A request still in flight was muted on pause; reattaching and calling updateCloudList
        // replays its current state at once.
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(this);
            updateCloudList();
        } else {
            // When idle, the shown folder is listed again with action 0 and the sort icon is
            // refreshed from the preference.
            initialEmptyView();
            getCloudList(0, null, mCloudNowKey);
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

    @Override
    public void onPause() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onPause()");
        }

        // Going idle after a listing turns isFirst to 0, so a later FAILURE shows a toast and
        // refreshCloudListView rechecks rows instead of reading the database.
        if (isFirst != -1 && mSyncCloudListState == null) {
            isFirst = 0;
        }
        // Reports made while paused are dropped; onResume reattaches.
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        // Removes a posted update that has not run yet.
        mHandler.removeCallbacks(mSyncCloudListRunnable);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onDestroy()");
        }
        super.onDestroy();
        // Unregistered only while a proxy is connected.
        if (mPreloadListService != null) {
            try {
                mPreloadListService.unregisterCallback(mPreloadListServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    APLog.e(TAG, e.toString());
                }
            }
        }

        // Results already queued for this fragment are dropped with it.
        mHandler.removeCallbacksAndMessages(null);
        if (mCastManager != null)
            mCastManager.clearContext(getActivity());

    }

    /**
     * Back loads the parent folder when there is one and consumes the key; otherwise, and for
     * every other key, the activity's onKeyDown decides.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onKeyDown()");
        }
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 回到上一層
                if (!mCloudParentKey.equals("")) {
                    getCloudList(-1, null, mCloudParentKey);
                    result = true;
                } else {
                    result = getActivity().onKeyDown(keyCode, event);
                }
                break;
            default:
                result = getActivity().onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onSaveInstanceState()");
        }
        // Dismisses whatever dialog is held before the state is saved.
        removeDialog(NEW_WIZARD);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle the results
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onActivityResult()");
        }
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();

        // Only RESULT_OK is handled; a cancelled capture or chooser does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_UPLOAD_PHOTO:
                    // A capture app either returns a URI or leaves a bitmap in the data extra;
                    // both paths upload into the shown folder.
                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        String uploadPath;
                        if (uri.toString().length() > 7 && (uri.toString().substring(0, 7)).equals("content")) {
                            uploadPath = APUtility.translateUriToFilePath(getActivity(), uri);
                        } else {
                            uploadPath = uri.getPath();
                        }
                        if (uploadPath != null) {
                            putFileToCloud(mCloudParentKey, mCloudNowKey, uploadPath);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The bitmap is saved to the cache folder as a jpg named from the current
                        // time and is uploaded only if saving succeeds.
                        Bitmap bmp = (Bitmap) data.getExtras().get("data");
                        String fileName = APUtility.getDefaultPhotoFormat(System.currentTimeMillis()) + ".jpg";
                        if (bmp != null) {
                            if (APUtility.saveCaptureImage(APUtility.getPreferenceCacheFolder(getActivity()), fileName, bmp)) {
                                putFileToCloud(mCloudParentKey, mCloudNowKey, APUtility.getPreferenceCacheFolder(getActivity()) + "/" + fileName);
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case REQUEST_UPLOAD_VIDEO:
                case REQUEST_UPLOAD_AUDIO:
                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        String uploadPath;
                        if (uri.toString().length() > 7 && (uri.toString().substring(0, 7)).equals("content")) {
                            uploadPath = APUtility.translateUriToFilePath(getActivity(), uri);
                        } else {
                            uploadPath = uri.getPath();
                        }
                        if (uploadPath != null) {
                            putFileToCloud(mCloudParentKey, mCloudNowKey, uploadPath);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                    }
                    break;
                case REQUEST_LOGIN:
                    // isFirst -1 restores first-load behaviour, and getCloudLevel leads to a
                    // listing once the level is confirmed.
                    isFirst = -1;
                    getCloudLevel();
                    break;

                case REQUEST_UPLOAD_ANY_FILE:

                    // Each path is checked on its own against the mobile size limit, so several
                    // large files can each raise the dialog.
                    if (data.getStringArrayListExtra("filepath") != null) {
                        ArrayList<String> selectFilePath = (ArrayList<String>) data.getStringArrayListExtra("filepath");
                        for (String path : selectFilePath) {
                            putFileToCloud(mCloudParentKey, mCloudNowKey, path);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                    }

                    break;
                case REQUEST_UPLOAD_ANY_MEDIA:
                    if (data.getStringArrayListExtra("filepath") != null) {
                        ArrayList<String> selectFilePath = (ArrayList<String>) data.getStringArrayListExtra("filepath");
                        /*
                        * Upload file to same key
                        */
                        for (String path : selectFilePath) {
                            putFileToCloud(mCloudParentKey, mCloudNowKey, path);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_capture_unsupport), Toast.LENGTH_LONG).show();
                    }
                    break;
            }

        }
    }

    private void launchSystemViewer(String file_path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(file_path);
        if (!file.exists()) {
            // SD card error
            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd),
                    Toast.LENGTH_LONG).show();
        } else {
            // Takes the text after the last dot, lowercased: "Report.PDF" gives "pdf", and a name
            // without a dot is used whole.
            String vlowerFileName = file.getName()
                    .substring(file.getName().lastIndexOf(".") + 1,
                            file.getName().length()).toLowerCase();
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

    private void launchPhotoViewer(int mPosition) {
        ArrayList<ListInfo> mPhotoCloudListInfos = new ArrayList<ListInfo>();
        ArrayList<String> photoKeyList = new ArrayList<String>();
        ArrayList<String> photoFileList = new ArrayList<String>();
        int k = 0;
        Intent intent = new Intent(getActivity(), PhotoGalleryExtendActivity.class);
        // Collects the image rows in order and maps the tapped position into that list. Rows
        // [folder, a.jpg, note.txt, b.png] tapped at 3 give images [a.jpg, b.png] and
        // startPosition 1.
        for (int i = 0; i < mCloudListInfos.size(); i++) {
            ListInfo mListinfo = mCloudListInfos.get(i);

            if (mListinfo.getFileExtension() != null && MimeTypeUtility.getMimeType(mListinfo.getFileExtension()).contains("image")) {
                photoKeyList.add(mListinfo.getFileKey());
                photoFileList.add(mListinfo.getFileName());
                mPhotoCloudListInfos.add(mListinfo);
                if (mPosition == i) {
                    mPosition = k;
                }
                k++;
            }
        }
        intent.putStringArrayListExtra("photoKeyList", photoKeyList);
        intent.putStringArrayListExtra("photoFileList", photoFileList);
        intent.putExtra("startPosition", mPosition);
        startActivity(intent);
    }

    private void shareFileTo(String file_path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = new File(file_path);
        if (!file.exists()) {
            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd),
                    Toast.LENGTH_LONG).show();
        } else {
            String vlowerFileName = file.getName()
                    .substring(file.getName().lastIndexOf(".") + 1,
                            file.getName().length()).toLowerCase();
            String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
            // The file goes as a file URI stream, typed from its extension.
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(intent, getString(R.string.alert_label_share_file_to,
                    file.getName())));
        }
    }

    private void openMediaPlayer(ArrayList<MediaInfo> videoInfo) {
        // Only the first media entry is played.
        final MediaInfo thisMediaInfo = videoInfo.get(0);
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        boolean hdStreaming = APUtility.hdStreamingUpdate(getActivity());
        boolean usingSystemPlayer = APUtility.systemPlayergUpdate(getActivity());

        // The HD address is the SD one with q=n replaced by q=h.
        final String hdUrl = thisMediaInfo.getVideoUrl().replace("q=n", "q=h");
        final String sdUrl = thisMediaInfo.getVideoUrl();
        // Bound to the thread calling openMediaPlayer, so the runnables posted below start their
        // activities on that thread.
        final Handler handler = new Handler();

        intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl()), "video/*");
        // On API 19 and later an audio file is opened as mp3 through the q=mp3 variant.
        if (android.os.Build.VERSION.SDK_INT >= 19 && MimeTypeUtility.getMimeType(mMediaType).contains("audio")) {
            intent.setDataAndType(Uri.parse(thisMediaInfo.getVideoUrl().replace("q=n", "q=mp3")), "audio/mp3");
        }

        // With the system player preference the chosen address goes to an external viewer;
        // otherwise the fragment's own player is started with cast metadata.
        if (usingSystemPlayer) {

            // For HD video the status of the HD address is fetched on a new thread, and the
            // outcome is posted back to pick the address and start the viewer.
            if (hdStreaming && !"audio/mp3".equals(intent.getType())) {
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        final int data = HttpRequest.getCode(hdUrl);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                // Fall back to the SD stream when the HD one is not reachable
                                if (data != 200) {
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
            } else {
                // Non-HD video uses the SD address; audio keeps the mp3 address set above.
                if (!"audio/mp3".equals(intent.getType()))
                    intent.setDataAndType(Uri.parse(sdUrl), "video/*");
                startActivity(intent);
            }
        } else {
            // The thread only posts back, so the player intent is built on the handler's thread.
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            intent.setDataAndType(Uri.parse(hdUrl), "video/*");

                            String availableUrl = hdUrl;

                            // Thumbnail address with n_ removed.
                            WebImage wi = new WebImage(Uri.parse(thisMediaInfo.getThumb().replace("n_", "")));
                            MediaMetadata mMediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                            mMediaMetadata.putString(MediaMetadata.KEY_TITLE, thisMediaInfo.getTitle());
                            mMediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, thisMediaInfo.getDescription());
                            mMediaMetadata.putString(MediaMetadata.KEY_STUDIO, thisMediaInfo.getPubTime());
                            mMediaMetadata.addImage(wi);
                            mMediaMetadata.addImage(wi);


                            com.google.android.gms.cast.MediaInfo mediaInfo;

                            // Audio extensions cast the q=mp3 variant as audio/mp3; other media
                            // cast the HD address as video/mp4.
                            if (MimeTypeUtility.getMimeType(mMediaType).contains("audio")) {
                                mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(thisMediaInfo.getVideoUrl().replace("q=n", "q=mp3"))
                                        .setContentType("audio/mp3")
                                        .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                                        .setMetadata(mMediaMetadata)
                                        .build();
                            } else {
                                mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(availableUrl)
                                        .setContentType("video/mp4")
                                        .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                                        .setMetadata(mMediaMetadata)
                                        .build();
                            }


                            Intent intent3 = new Intent(getActivity(), LocalPlayerActivity.class);
                            intent3.putExtra("media", Utils.fromMediaInfo(mediaInfo));
                            // shouldStart false is passed with the media to LocalPlayerActivity.
                            intent3.putExtra("shouldStart", false);
                            startActivity(intent3);

                        }
                    });
                }
            };
            new Thread(runnable).start();
        }
    }

    private void displayPrintCode(String printCode) {
        mPrintCode = printCode;
        showDialog(SHOW_PRINT_CODE);
    }

    /**
     * The body is the share text with the link appended.
     */
    private void shareLinkTo(String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_file_subject_text));
        intent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.share_file_body_text) + link);
        startActivity(Intent.createChooser(intent, getString(R.string.alert_label_share_link_to)));
    }

    /**
     * Uses the older android.text ClipboardManager, hence the deprecation suppression.
     */
    @SuppressWarnings("deprecation")
    private void copyLinkTo(String link) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                getActivity().CLIPBOARD_SERVICE);
        clipboard.setText(link);
        Toast.makeText(getActivity(), getString(R.string.alert_label_copy_link_to_clipboard),
                Toast.LENGTH_SHORT).show();
    }

    // ///////////////////////////////////////////////////////////////////////
    // UI region
    // ///////////////////////////////////////////////////////////////////////
    private Runnable mSyncCloudListRunnable = new Runnable() {
        public void run() {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "mSyncCloudListRunnable.run()");
            }
            // The state may have been cleared between posting and running, for example by a dialog
            // button.
            if (mSyncCloudListState != null) {
                updateCloudList();
            }
        }
    };


    /**
     * Restores the spinner and loading text after a FAILURE replaced them.
     */
    private void initialEmptyView() {
        // init the loading mask view
        ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
        prgoressBar.setVisibility(View.VISIBLE);
        TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
        textView.setText(getString(R.string.gallery_loading));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Resets each visible row: checkbox unchecked and shown, indicator hidden. Each row layout
        // must contain both views.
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
     * Builds a showcase overlay pointing at the media route button with the touch-to-cast title.
     */
    private void showFtu() {

        new ShowcaseView.Builder(getActivity())
                .setTarget(new ActionViewTarget(getActivity(), ActionViewTarget.Type.MEDIA_ROUTE_BUTTON))
                .setContentTitle(R.string.touch_to_cast)
                .build();
    }

    /*-***************************************************/
    /*　　  DIALOG (for pop up windows) 　　 */
    /*-***************************************************/

    protected void removeDialog(int downloadingProgress) {
        // The field is not cleared, so later isShowing checks see a dismissed dialog as not
        // showing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Builds the dialog for an id, stores it in the dialog field and shows it at the end. Click
     * handlers that call showDialog again replace the field. SHOW_PRINT_CODE returns early, as
     * does the progress case while any dialog is showing.
     */
    protected void showDialog(int i) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onCreateDialog()");
        }
        switch (i) {
            case NEW_WIZARD:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.menu_new);
                // The parameter here accept a array resource.
                builder.setItems(R.array.select_new_file_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Item 0 asks for a folder name; items 1 to 3 start photo, video and sound
                        // capture with their matching request codes.
                        switch (item) {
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

                            default:
                                break;
                        }
                    }
                });
                dialog = builder.create();
                break;
            case CREATE_FOLDER_WIZARD:
                View createFolderView = LayoutInflater.from(getActivity()).inflate(R.layout.create_folder, null);
                final EditText folderName = (EditText) createFolderView.findViewById(R.id.create_folder_name);
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_title_create_folder)
                        .setView(createFolderView)
                        .setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The name must be non-empty and pass regularFileNameFormat;
                                // otherwise the format error dialog lists the forbidden
                                // characters.
                                if (folderName.getText().length() > 0 && APUtility.regularFileNameFormat(folderName.getText().toString())) {
                                    // The folder is made inside the shown folder with action 0.
                                    createCloudFolder(0, mCloudNowKey, folderName.getText().toString());
                                } else {
                                    showDialog(FILENAME_FORMAT_FAILURE);
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                break;
            case UPLOAD_LIST_WIZARD:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());

                builder2.setTitle(R.string.menu_upload);
                builder2.setItems(R.array.select_upload_file_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Item 0 is the media chooser and item 1 the file list; both upload into
                        // the shown folder on return.
                        switch (item) {
                            case 0:
                                startActivityForResult(new Intent(getActivity(),
                                        MultiImageChooserActivity.class), REQUEST_UPLOAD_ANY_MEDIA);//onActivityResult()

                                break;
                            case 1:
                                Intent intent2 = new Intent(getActivity(),
                                        LocalListActivity.class);
                                startActivityForResult(intent2, REQUEST_UPLOAD_ANY_FILE);//onActivityResult()
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog = builder2.create();
                break;
            case EDIT_LIST_WIZARD:
                AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());

                builder3.setTitle(mCloudListInfos.get(mListId).getFileName());
                // Type 2 rows get file items for open, save, rename, delete and share; other rows
                // get folder items for open, rename and delete.
                if (mCloudListInfos.get(mListId).getFileType() == 2) {
                    builder3.setItems(R.array.select_edit_file_items,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    switch (item) {
                                        case 0:

                                            // A differing local copy first asks where to open
                                            // from.
                                            if (mCloudListInfos.get(mListId).getCacheStatus() == -1) {
                                                showDialog(OPEN_FILE_WIZARD);
                                            } else {
                                                getFileFromCloud(
                                                        mCloudListInfos.get(mListId).getParentKey(),
                                                        mCloudListInfos.get(mListId).getFileKey(),
                                                        mCloudListInfos.get(mListId).getParentPath(),
                                                        mCloudListInfos.get(mListId).getFileName(),
                                                        mCloudListInfos.get(mListId).getFileSize(),
                                                        0, 0,
                                                        mCloudListInfos.get(mListId).getFileMTime());
                                            }

                                            break;
                                        // Saves with type 1 from offset 0.
                                        case 1:
                                            getFileFromCloud(
                                                    mCloudListInfos.get(mListId).getParentKey(),
                                                    mCloudListInfos.get(mListId).getFileKey(),
                                                    mCloudListInfos.get(mListId).getParentPath(),
                                                    mCloudListInfos.get(mListId).getFileName(),
                                                    mCloudListInfos.get(mListId).getFileSize(),
                                                    0, 1,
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
                                        default:
                                            break;
                                    }
                                }
                            });
                } else {
                    builder3.setItems(R.array.select_edit_dir_items,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    switch (item) {
                                        case 0:
                                            // Opening a folder pushes its name with action 1.
                                            getCloudList(1, mCloudListInfos.get(mListId).getFileName(),
                                                    mCloudListInfos.get(mListId).getFileKey());
                                            break;
                                        case 1:
                                            showDialog(RENAME_FILE_WIZARD);
                                            break;
                                        case 2:

                                            showDialog(DELETE_FILE_WIZARD);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                }
                dialog = builder3.create();
                break;
            case RENAME_FILE_WIZARD:
                View renameFileView = LayoutInflater.from(getActivity()).inflate(R.layout.rename_file, null);
                final EditText fileName = (EditText) renameFileView.findViewById(R.id.rename_file_name);
                fileName.setText(mCloudListInfos.get(mListId).getFileName());
                // The row is captured now, so the rename targets it even if mListId changes before
                // OK is pressed.
                final ListInfo renameInfo = mCloudListInfos.get(mListId);
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_title_rename_file)
                        .setView(renameFileView)
                        .setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (fileName.getText().length() > 0 && APUtility.regularFileNameFormat(fileName.getText().toString())) {
                                    // The description goes empty and the row's mtime is passed on
                                    // unchanged.
                                    renameCloudFile(0, renameInfo.getParentKey(),
                                            renameInfo.getFileKey(), fileName
                                                    .getText().toString(),
                                            "", renameInfo.getFileMTime());
                                } else {
                                    showDialog(FILENAME_FORMAT_FAILURE);
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                break;
            case DELETE_FILE_WIZARD:
                AlertDialog.Builder builder4 = new AlertDialog.Builder(getActivity());

                builder4.setTitle(mCloudListInfos.get(mListId).getFileName());
                if (mCloudListInfos.get(mListId).getFileType() == 1) {
                    builder4.setMessage(R.string.alert_label_delete_folder);
                } else {
                    builder4.setMessage(R.string.alert_label_delete_file);
                }
                // Captured now, like the rename row, so OK deletes the row the dialog was opened
                // for.
                final ListInfo deleteInfo = mCloudListInfos.get(mListId);
                builder4.setPositiveButton(R.string.alert_label_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteCloudFile(0, deleteInfo.getParentKey(),
                                        deleteInfo.getFileKey());
                            }
                        });
                builder4.setNegativeButton(R.string.alert_label_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // User cancelled the dialog
                            }
                        });
                dialog = builder4.create();
                break;
            case SHARE_FILE_WIZARD:
                AlertDialog.Builder builder5 = new AlertDialog.Builder(getActivity());

                builder5.setTitle(mCloudListInfos.get(mListId).getFileName());
                builder5.setItems(R.array.select_share_file_item, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                // Item 0 downloads with type 2, the value the share path passes;
                                // items 1 and 2 call shareCloudFile with type 0 and 1.
                                getFileFromCloud(mCloudListInfos.get(mListId).getParentKey(),
                                        mCloudListInfos.get(mListId).getFileKey(),
                                        mCloudListInfos.get(mListId).getParentPath(),
                                        mCloudListInfos.get(mListId).getFileName(),
                                        mCloudListInfos.get(mListId).getFileSize(), 0,
                                        2,  mCloudListInfos.get(mListId).getFileMTime());
                                break;
                            case 1:
                                shareCloudFile(mCloudListInfos.get(mListId).getParentKey(),
                                        mCloudListInfos.get(mListId).getFileKey(), 0);
                                break;
                            case 2:
                                shareCloudFile(mCloudListInfos.get(mListId).getParentKey(),mCloudListInfos.get(mListId).getFileKey(), 1);
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog = builder5.create();
                break;
            case SYNCED_CLOUD_LIST_RUNNING:
                // Back cannot cancel this dialog.
                ProgressDialog building = new ProgressDialog(getActivity());
                building.setMessage(getString(R.string.alert_msg_wait_for_syncing));
                building.setCancelable(false);
                dialog = building;
                break;
            case SYNC_CLOUD_DONWLOADING_PROGRESS:
                // Skipped while any dialog is showing, so the updates of one download keep a
                // single progress dialog.
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                mDownloadProgressDialog = new DownloadProgressDialog(getActivity(),
                        R.style.CustomProgressDialog);
                // The icon and name come from the row at mListId.
                mDownloadProgressDialog.setImage(mCloudListInfos.get(mListId).getFileIconRsc());
                mDownloadProgressDialog.setMessage(mCloudListInfos.get(mListId).getFileName());

                mDownloadProgressDialog.setButton(getString(R.string.alert_label_cancel_button),
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                if (mSyncCloudListState != null) {
                                    // Cancel is requested through the state object.
                                    mSyncCloudListState.requestCancel();
                                }
                            }
                        });
                mDownloadProgressDialog.setCancelable(false);
                dialog = mDownloadProgressDialog;
                break;
            case NO_PERMISSION_LEVEL:
                AlertDialog.Builder no_permission = new AlertDialog.Builder(getActivity());
                no_permission.setTitle(R.string.alert_msg_failure_title);
                no_permission.setMessage(R.string.alert_msg_failure_no_permission_level);
                no_permission.setPositiveButton(R.string.alert_label_activate_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Uri activateUrl = Uri.parse(Constants.ACTIVATE_WEB_SITE_URL);
                                startActivity(new Intent(Intent.ACTION_VIEW, activateUrl));
                                // Each way out of this dialog, including back, finishes the
                                // activity.
                                getActivity().finish();
                            }
                        });
                no_permission.setNegativeButton(R.string.alert_label_close_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getActivity().finish();
                            }
                        });

                no_permission.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getActivity().finish();
                    }
                });
                dialog = no_permission.create();
                break;
            case FILENAME_FORMAT_FAILURE:
                AlertDialog.Builder name_fault = new AlertDialog.Builder(getActivity());

                name_fault.setTitle(R.string.alert_msg_failure_title);
                // The forbidden characters are appended after the message.
                name_fault.setMessage(getString(R.string.alert_msg_failure_filename_format)
                        + " \\/:*?\"<>|");
                name_fault.setPositiveButton(R.string.alert_label_ok_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                dialog = name_fault.create();
                break;
            case SORTING_WIZARD:
                AlertDialog.Builder builder7 = new AlertDialog.Builder(getActivity());
                builder7.setTitle(R.string.alert_title_sorting_by);
                // The current sort type is preselected.
                builder7.setSingleChoiceItems(R.array.select_sorting_items,
                        APUtility.getPreferenceSortType(getActivity()),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        mTitleButton.setBackgroundResource(R.drawable.order_time_n);
                                        break;
                                    case 1:
                                        mTitleButton.setBackgroundResource(R.drawable.order_name_n);
                                        break;
                                    case 2:
                                        mTitleButton
                                                .setBackgroundResource(R.drawable.order_format_n);
                                        break;
                                    default:
                                        break;
                                }
                                // The choice is saved and the list rebuilt through
                                // refreshCloudListView.
                                APUtility.setPreferenceSortType(getActivity(), which);
                                refreshCloudListView();
                                dialog.dismiss();
                            }
                        });
                dialog = builder7.create();
                break;
            case OPEN_FILE_WIZARD:
                AlertDialog.Builder builder8 = new AlertDialog.Builder(getActivity());

                builder8.setTitle(R.string.alert_title_open_file_from);
                builder8.setItems(R.array.select_download_file_items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:

                                        // Item 0 opens the local copy when it exists and downloads
                                        // otherwise; item 1 always downloads from offset 0.
                                        String filePath = APUtility.getPreferenceDownloadFolder(getActivity())
                                                + mCloudListInfos.get(mListId).getParentPath() + "/" + mCloudListInfos.get(mListId).getFileName();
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
                                                    0, 0,
                                                    mCloudListInfos.get(mListId).getFileMTime());
                                        }

                                        break;
                                    case 1:
                                        getFileFromCloud(
                                                mCloudListInfos.get(mListId).getParentKey(),
                                                mCloudListInfos.get(mListId).getFileKey(),
                                                mCloudListInfos.get(mListId).getParentPath(),
                                                mCloudListInfos.get(mListId).getFileName(),
                                                mCloudListInfos.get(mListId).getFileSize(),
                                                0, 0,
                                                mCloudListInfos.get(mListId).getFileMTime());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                dialog = builder8.create();
                break;
            case CONTINUE_DOWNLOAD_WIZARD:
                AlertDialog.Builder builder9 = new AlertDialog.Builder(getActivity());

                builder9.setTitle(R.string.alert_title_partial_download_interrupt);
                builder9.setMessage(R.string.alert_msg_failure_continue_partial_download);
                builder9.setPositiveButton(R.string.alert_label_continue_transfer_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Resumes at mAlreadyDownloadLength: with 524288 bytes saved of a
                                // 1048576-byte file the thread gets offset 524288.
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
                builder9.setNeutralButton(R.string.alert_label_delete_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletes the partial local file and ends the request that
                                // updateCloudList left in place.
                                File file = new File(
                                        APUtility.getPreferenceDownloadFolder(getActivity())
                                                + mCloudListInfos.get(mListId).getParentPath()
                                                + "/" + mCloudListInfos.get(mListId).getFileName());
                                if (file.exists()) {
                                    file.delete();
                                }
                                mSyncCloudListState.setListener(null);
                                mSyncCloudListState = null;
                            }
                        });
                builder9.setNegativeButton(R.string.alert_label_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Each way out of this dialog clears the state, since
                                // FAILURE_DOWNLOADING_PARTIAL does not.
                                mSyncCloudListState.setListener(null);
                                mSyncCloudListState = null;
                            }
                        });
                builder9.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                    }
                });
                dialog = builder9.create();
                break;
            case MOBILE_UPLOAD_LIMIT_WIZARD:
                AlertDialog.Builder builder10 = new AlertDialog.Builder(getActivity());
                builder10.setTitle(R.string.alert_msg_failure_title);
                // The limit is formatted into the message.
                builder10.setMessage(getString(R.string.alert_msg_failure_mobile_upload_limit, Constants.MOBILE_NETWORK_UPLOAD_LIMIT));
                builder10.setPositiveButton(R.string.alert_label_turn_on_wifi,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        });
                builder10.setNegativeButton(R.string.alert_label_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                dialog = builder10.create();
                break;
            case OVERFLOW_OPERATION_WIZARD:
                AlertDialog.Builder builder11 = new AlertDialog.Builder(getActivity());
                builder11.setTitle(mCloudListInfos.get(mListId).getFileName());
                String[] overflowOperationItemWithImage = getResources().getStringArray(R.array.select_overflow_operation_item);
                String[] overflowOperationItem = {overflowOperationItemWithImage[0],overflowOperationItemWithImage[1],overflowOperationItemWithImage[2]};
                String[] overflowOperationItemSimple = {overflowOperationItemWithImage[0]};
                if (MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0, 5).equalsIgnoreCase("video") ||
                        MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0, 5).equalsIgnoreCase("audio") ||
                        MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).equalsIgnoreCase("application/*")) {
                    overflowOperationItem = overflowOperationItemSimple;
                }
                else if(MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()).substring(0, 5).equalsIgnoreCase("image")){

                    overflowOperationItem = overflowOperationItemWithImage;
                }
                APLog.e("mimetype", MimeTypeUtility.getMimeType(mCloudListInfos.get(mListId).getFileExtension()));
                builder11.setItems(overflowOperationItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Item 0 renames; items 1 to 3 request a print code for the row's key,
                        // each with its own type string.
                        switch (item) {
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

                dialog = builder11.create();
                break;
            case SHOW_PRINT_CODE:
                AlertDialog.Builder builder12 = new AlertDialog.Builder(getActivity());
                // The title is the type string followed by the print code label.
                builder12.setTitle(mPrintCodeType + getResources().getString(R.string.alert_msg_print_code_title));
                builder12.setMessage(mPrintCode);
                builder12.setPositiveButton(R.string.alert_label_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder12.setNegativeButton(R.string.alert_label_copy_to_clipboard,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                                        getActivity().CLIPBOARD_SERVICE);
                                // Copies the code with the older clipboard API.
                                clipboard.setText(mPrintCode);
                                Toast.makeText(getActivity(), getString(R.string.alert_label_copy_code_to_clipboard),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                // The print code dialog is kept out of the shared dialog field and shown directly,
                // so removeDialog in updateCloudList does not dismiss it, and the dialog held there
                // is not shown again.
                Dialog dia = builder12.create();
                dia.show();
                return;
            case UPGRADE_VERSION_RELOGIN:
                AlertDialog.Builder upgrade_version = new AlertDialog.Builder(getActivity());
                upgrade_version.setTitle(R.string.alert_msg_upgrade_message_title);
                upgrade_version.setMessage(R.string.alert_msg_upgrade_message);
                upgrade_version.setPositiveButton(R.string.alert_label_close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clears the stored serial and OAuth values, then opens login and
                                // finishes the activity.
                                APUtility.setPreferenceAuthSN(getActivity(), null);

                                APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
                                // Launching new screen on Button Click
                                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                startActivityForResult(loginIntent, REQUEST_LOGIN);
                                getActivity().finish();
                            }
                        });
                dialog = upgrade_version.create();
                break;

            default:
                dialog = null;

                break;
        }
        // Null for unknown ids, so nothing is shown.
        if (dialog != null) {
            dialog.show();
        }
    }
}
