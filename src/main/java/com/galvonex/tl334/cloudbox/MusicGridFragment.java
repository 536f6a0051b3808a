/*
 * Shows a paged list of music entries fetched from a cloud service, drives a bound media-player
 * service with play, next, previous and order controls, and polls that service to keep the player
 * bar current. Each page request goes through getCloudMedia, which creates a fresh SyncCloudState
 * and starts a background thread. That state calls onSyncCloudListStateChanged, which posts a
 * runnable to mHandler so updateGalleryList runs on the handler's thread and either appends the
 * page, opens login, or reports a failure. Each loaded page is also passed, shuffled, to a preload
 * service over a remote interface, whose callback results come back to mHandler as messages that
 * refresh the list. The services are started and bound in onCreateView and unbound in onDestroy,
 * and the Updater ticks every 500 ms between onStart and onStop.
 */
package com.galvonex.tl334.cloudbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.tl334.cloudbox.action.GalleryCloudThread;
import com.galvonex.tl334.cloudbox.action.IPreloadFileService;
import com.galvonex.tl334.cloudbox.action.IPreloadFileServiceCallback;
import com.galvonex.tl334.cloudbox.action.PreloadFileService;
import com.galvonex.tl334.cloudbox.action.SyncCloudListener;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import com.galvonex.tl334.cloudbox.action.SyncCloudThread;
import com.galvonex.tl334.cloudbox.data.MediaInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MusicGridFragment extends BaseFragment implements SyncCloudListener {
    private static final String TAG = "MusicGridActivity";
    /**
     * Access level meaning "no permission": the SUCCESS_LEVEL branch compares the parsed server
     * level with it and also passes it to the activity as the dialog id to show.
     */
    private static final int NO_PERMISSION_LEVEL = 0;
    /**
     * Message.what value for results forwarded from the preload callback to mHandler.
     */
    private static final int PRELOAD_FILE_SERVICE_NOTIFY_MSG = 1;
    /**
     * mType is compared against these with equalsIgnoreCase to choose between the music player
     * behaviour and the thumbnail/video-player behaviour.
     */
    private static final String videoMediaType = "2";
    private static final String musicMediaType = "1";
    /**
     * Bundle key under which the preload callback stores its int result for mHandler.
     */
    private static final String RESULT_KEY = "result";

    /**
     * Request code for the login activity, matched in onActivityResult together with the local
     * RESULT_OK value below, which is 0.
     */
    private final int REQUEST_LOGIN = 0;
    private final int RESULT_OK = 0;
    private ProgressBar mTitleProgress;
    private TextView mTitleText;
    private ListView mGridView;
    private LinearLayout mEmptyView;
    private ListAdapter mGridAdapter;
    private String mType;

    private ImageButton mMediaPermission;
    private ImageButton mMediaPermissionPrivate;
    private ImageButton mMediaPermissionPublic;
    private LinearLayout mPlayerSeekBarLayout;
    private SeekBar mPlayerSeekBar;

  
    private ImageButton mPlayerType;
    private ImageButton mPlayerPlay;
    private ImageButton mPlayerNext;
    private ImageButton mPlayerPrevious;
    private LinearLayout mPlayerLayout;
    private TextView mPlayerTime;
    private TextView mPlayerTitle;

    /**
     * Current visibility filter, read from and written to preferences and sent with every page
     * request; 0 highlights the private button, any other value highlights the public one.
     */
    private int mediaPermission;
    private Button mGridMore;
    private ProgressBar mMoreProgress;
    /**
     * Created fresh in onStart together with mUpdater, so each start gets a new polling loop.
     */
    private Handler updateHandler;
    private Updater mUpdater;

    private MediaPlayerService mService = null;

    /**
     * Scroll-paging bookkeeping used only by the list's scroll listener: previousTotal is the row
     * count last seen, loading is true while a page request is awaited, and currentPage counts
     * pages that arrived.
     */
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;

    /**
     * Handler bound to the thread that builds the fragment; it receives preload results as
     * messages and also runs mGalleryCloudListRunnable, so all view changes from both sources
     * happen on that thread.
     */
    private Handler mHandler = new Handler() {
        private static final String TAG = "Handler";

        @Override
        public void handleMessage(Message msg) {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "handleMessage()");
            }

            switch (msg.what) {
                case PRELOAD_FILE_SERVICE_NOTIFY_MSG: {
                    Bundle data = msg.getData();
                    int result = data.getInt(RESULT_KEY);
                    // UNKNOWN shows the title spinner, DONE hides it and then refreshes like
                    // FINISH, FINISH only refreshes, and any other value just hides the spinner.
                    switch (result) {
                        case PreloadFileService.UpdateResult.UNKNOWN: {
                            mTitleProgress.setVisibility(View.VISIBLE);
                            break;
                        }
                        case PreloadFileService.UpdateResult.DONE:
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            // falls through to refresh the list
                        case PreloadFileService.UpdateResult.FINISH: {
                            if (mGridAdapter != null)
                                ((BaseAdapter) mGridAdapter).notifyDataSetChanged();
                            // The player bar and seek bar stay hidden until the first preload
                            // result of type DONE or FINISH arrives for the music type.
                            if (mType.equalsIgnoreCase(musicMediaType)) {
                                mPlayerLayout.setVisibility(View.VISIBLE);
                                mPlayerSeekBarLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        default: {
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    private IPreloadFileService mPreloadFileService;
    /**
     * The service may call this off the fragment's thread, so the result is only packed into a
     * Message and handed to mHandler instead of touching views here.
     */
    private IPreloadFileServiceCallback mPreloadFileServiceCallback = new IPreloadFileServiceCallback.Stub() {
        private static final String TAG = "IPreloadFileServiceCallback";

        @Override
        public void notifyResult(int result) throws RemoteException {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "notifyResult()");
            }

            Message m = new Message();
            m.what = PRELOAD_FILE_SERVICE_NOTIFY_MSG;
            Bundle data = new Bundle();
            data.putInt(RESULT_KEY, result);
            m.setData(data);
            mHandler.sendMessage(m);
        }
    };

    /**
     * Holds the in-process MediaPlayerService obtained from its LocalBinder; mService stays null
     * until the bind completes and returns to null on disconnect, which is why click handlers
     * check it first.
     */
    private ServiceConnection mMPConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            mService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;

        }
    };
    /**
     * Wraps the preload service binder and registers mPreloadFileServiceCallback on it; a failed
     * registration is only logged, so no preload results will reach mHandler in that case.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "ServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "onServiceConnected()");
            }

            // Until this runs, mPreloadFileService is null and startPreloadFileService quietly
            // skips the preload.
            mPreloadFileService = IPreloadFileService.Stub.asInterface(service);
            try {
                mPreloadFileService.registerCallback(mPreloadFileServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    APLog.e(TAG, e.toString());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "onServiceDisconnected()");
            }

            mPreloadFileService = null;
        }
    };
    /**
     * State object of the request currently in flight; it is set back to null once a result has
     * been fully handled, and onResume uses null to mean no request is pending.
     */
    private SyncCloudState mSyncCloudListState;
    private final Runnable mGalleryCloudListRunnable = new Runnable() {
        @Override
        public void run() {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "mGalleryCloudListRunnable.run()");
            }

            // The state can be cleared between posting and running this, for example when a result
            // was already handled, so the runnable checks again.
            if (mSyncCloudListState != null) {
                updateGalleryList();
            }
        }
    };
    /**
     * True until the first page has been handled; it decides whether RUNNING shows the title
     * spinner, whether failures go to the empty view or a toast, and when the old-codec toast
     * appears.
     */
    private boolean isFirst = true;
    /**
     * End offset of the newest requested page; every request starts at mQueryStart minus the page
     * size. With a page size of 20, the first request asks for 0..20, after one scroll mQueryStart
     * is 40 and the request starts at 20.
     */
    private int mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
    /**
     * Total number of items reported by the server in the SUCCESS_GET_MEDIA message; a non-numeric
     * message leaves the previous value.
     */
    private int mQueryTotal = 0;
    private ArrayList<MediaInfo> mMediaInfos = new ArrayList<MediaInfo>();
    /**
     * Last thumbnail decoded by GridAdapter in the non-music layout; onDestroy recycles it if it
     * is still live.
     */
    private Bitmap mBitmap = null;
    private boolean isPlaying = false;
    private boolean isShuffle = false;
    private ProgressDialog progressDialog;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private int nowPlayingIndex = 0;
    private String url;


    /**
     * Play order shown by the type button: 0 shows the sequential icon and any other value the
     * shuffle icon; it is loaded from and saved to preferences.
     */
    private int playType = 0;
    public View v;

    public MusicGridFragment() {
        super();
    }

    @Override
    public void onStart() {

        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onStart()");
        }
        // Each start creates a new handler and Updater and schedules the first tick after 100 ms;
        // onStop ends this loop.
        updateHandler = new Handler();
        mUpdater = new Updater();
        updateHandler.postDelayed(mUpdater, 100);
        super.onStart();
    }

    @Override
    public void onStop() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onStop()");
        }

        // The loading spinner and text in the empty view are cleared here; initialEmptyView
        // restores them before the next first load.
        ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
        prgoressBar.setVisibility(View.GONE);
        TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
        textView.setText("");
        // stopUpdater makes an already running tick finish without reposting, and removeCallbacks
        // drops a tick still waiting in the queue, so both are needed to end the loop.
        if (mUpdater != null) {
            mUpdater.stopUpdater();
            updateHandler.removeCallbacks(mUpdater);
        }
        super.onStop();
    }

    @Override
    public void onSyncCloudListStateChanged(SyncCloudState state) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onSyncCloudListStateChanged()");
        }

        // Only the state of the latest request counts; a late notice from a state that
        // getCloudMedia or getCloudLevel has since replaced fails the identity check and is
        // ignored.
        if (state != null && state == mSyncCloudListState) {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "Now");
            }

            // Posting moves the work from the background thread that reported the change onto
            // mHandler's thread, where views may be touched.
            mHandler.post(mGalleryCloudListRunnable);
        } else {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "Previous");
            }
        }
    }

    private void updateGalleryList() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "updateGalleryList()");
        }

        // Only RUNNING and FINISHED states are acted on; any other state leaves the views
        // unchanged.
        switch (mSyncCloudListState.getState()) {
            case RUNNING: {
                // The first load already shows the spinner inside the empty view, so the title and
                // window spinners are shown only for later pages.
                if (!isFirst) {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                    mTitleProgress.setVisibility(View.VISIBLE);
                }
                break;
            }
            case FINISHED: {
                switch (mSyncCloudListState.getResult()) {
                    case SUCCESS_GET_MEDIA: {
                        try {
                            mQueryTotal = Integer.parseInt(mSyncCloudListState.getMessage());
                        } catch (NumberFormatException nfe) {
                        }
                        // The preload is started before the list is filled, with the same page of
                        // items that setListView then adds.
                        ArrayList<MediaInfo> mediaInfos = mSyncCloudListState.getMediaInfo();
                        startPreloadFileService(mediaInfos);
                        setListView(mediaInfos);
                        // On a first load on API level 4 or lower a long toast warns that some
                        // media may not play.
                        if (isFirst && Build.VERSION.SDK_INT <= 4) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.gallery_maybe_unsupport_codec), Toast.LENGTH_LONG)
                                    .show();
                        }
                        isFirst = false;

                        // Detaching and clearing the state marks the request as done, which
                        // onResume relies on to decide whether to reload.
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }
                    case SUCCESS_LEVEL: {
                        // The default of one above NO_PERMISSION_LEVEL means a non-numeric message
                        // is treated as having permission. Level 0 clears the stored OAuth data
                        // and asks the activity to show the no-permission dialog; in that case the
                        // state is left in place.
                        int id = NO_PERMISSION_LEVEL + 1;
                        try {
                            id = Integer.parseInt(mSyncCloudListState.getMessage());
                        } catch (NumberFormatException nfe) {
                        }
                        if (id == NO_PERMISSION_LEVEL) {
                            APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
                            getActivity().showDialog(NO_PERMISSION_LEVEL);
                            break;
                        }
                        // With permission confirmed the current page is requested; returning skips
                        // the spinner hiding below, since a new request has just begun and
                        // replaced the state.
                        getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
                                Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
                        return;
                    }
                    case FAILURE_NO_LOGIN: {
                        // Login is opened for a result; onActivityResult then checks the level
                        // again through getCloudLevel.
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivityForResult(loginIntent, REQUEST_LOGIN);

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }
                    case FAILURE: {
                        String msg = mSyncCloudListState.getMessage();
                        // A failure without a message falls back to the connection timeout text.
                        if (msg == null) {
                            msg = getString(R.string.alert_msg_failure_connect_timeout);
                        }
                        // A failed first load shows its message in the empty view in place of the
                        // spinner; a failed later page shows a toast instead.
                        if (isFirst) {
                            ProgressBar prgoressBar = (ProgressBar) mEmptyView
                                    .findViewById(R.id.loading_progress);
                            prgoressBar.setVisibility(View.GONE);
                            TextView textView = (TextView) mEmptyView
                                    .findViewById(R.id.loading_textview);
                            textView.setText(msg);
                        } else {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            // Rolling mQueryStart back one page and clearing loading lets the next
                            // scroll ask for the same page again. With page size 20, a failed
                            // request for 40..60 sets mQueryStart from 60 to 40, and the next
                            // trigger raises it to 60 and asks for start 40 again.
                            mQueryStart = mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                            loading = false;
                            if (mQueryTotal > Constants.DEFAULT_GALLERY_SEARCH_LIMIT) {
                                if (mQueryTotal > mQueryStart) {
                                    mGridMore.setVisibility(View.GONE);
                                    mGridMore.setEnabled(false);
                                }
                            }
                        }

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }
                    default:
                        break;
                }
                // Reached for every FINISHED result except SUCCESS_LEVEL with permission, which
                // returned early.
                mTitleProgress.setVisibility(View.GONE);
                getActivity().setProgressBarIndeterminateVisibility(false);
                break;
            }
            default:
                break;
        }
    }

    private void setListView(ArrayList<MediaInfo> infos) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "setGridView()");
        }

        // An empty first page (start offset 0) drops earlier rows and shows the no-media
        // text. An empty later page appends nothing.
        if ((mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT) == 0 && infos.size() <= 0) {
            mMediaInfos.clear();
            if (mGridAdapter != null)
                ((BaseAdapter) mGridAdapter).notifyDataSetChanged();
            ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
            prgoressBar.setVisibility(View.GONE);
            TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
            textView.setText(R.string.gallery_no_any_media);
        } else {
            // A non-empty first page (start offset 0) replaces the earlier rows, while a later
            // page is appended. With page size 20, mQueryStart 20 clears and adds, mQueryStart 40
            // only adds.
            if ((mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT) == 0)
                mMediaInfos.clear();
            mMediaInfos.addAll(infos);
            // The adapter is built only when missing; reloads set mGridAdapter to null so a new
            // adapter is attached on the next page.
            if (mGridAdapter == null) {

                // The adapter keeps this same mMediaInfos list object, so rows added or cleared
                // here, and status flags set by the Updater, show up after notifyDataSetChanged.
                mGridAdapter = new GridAdapter(getActivity(), mMediaInfos);

                mGridView.setAdapter(mGridAdapter);
                mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            }
            ((BaseAdapter) mGridAdapter).notifyDataSetChanged();
            // The title counts rows loaded so far, not the server total in mQueryTotal.
            mTitleText.setText(getString(R.string.gallery_title_total_media,
                    mMediaInfos.size()));

            // When the server total exceeds both one page and mQueryStart, more rows remain and
            // the more button is kept hidden and disabled, leaving further loading to the scroll
            // listener.
            if (mQueryTotal > Constants.DEFAULT_GALLERY_SEARCH_LIMIT) {
                if (mQueryTotal > mQueryStart) {
                    mGridMore.setVisibility(View.GONE);
                    mGridMore.setEnabled(false);
                }
            }
        }
    }

    /**
     * Starts one page request: the old state's listener is removed so its thread can no longer
     * deliver results here, and a new state is made current before the thread starts.
     */
    private void getCloudMedia(int start, int limit, int public_type) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "getCloudMedia()");
        }

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);
        // The thread receives its parameters as strings in this order: start offset, page size,
        // media type, then the permission value.
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(String.valueOf(start));
        parameters.add(String.valueOf(limit));
        parameters.add(mType);
        parameters.add(String.valueOf(public_type));
        new GalleryCloudThread(getActivity(), mSyncCloudListState, 12,
                parameters).start();
    }

    /**
     * Asks the server for the account's access level with a fresh state; the answer arrives as a
     * SUCCESS_LEVEL result in updateGalleryList.
     */
    private void getCloudLevel() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "getCloudLevel()");
        }

        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);
        new SyncCloudThread(getActivity(), mSyncCloudListState, 8, null)
                .start();
    }

    private void startPreloadFileService(ArrayList<MediaInfo> infos) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "startPreloadFileService()");
        }

        // The page is copied before shuffling so mMediaInfos and the on-screen order are not
        // changed; only the preload order becomes random.
        ArrayList<MediaInfo> copyInfos = new ArrayList<MediaInfo>();
        copyInfos.addAll(infos);
        Collections.shuffle(copyInfos);
        List<String> urls = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();
        // Thumbnail URLs and file keys are added pairwise, so index i of both lists describes the
        // same item.
        for (MediaInfo info : copyInfos) {
            urls.add(info.getThumb());
            keys.add(info.getFileKey());
        }

        // The request is skipped when the preload service is not yet bound. Files are saved in the
        // preference thumbnail folder, which the long-press dialog and the adapter later read by
        // file key.
        if (mPreloadFileService != null) {
            try {
                mPreloadFileService
                        .start(APUtility.getPreferenceThumbnailFolder(getActivity()), urls, keys);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    APLog.e(TAG, e.toString());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onCreate()");
        }

        super.onCreate(savedInstanceState);

        getArguments();
        // mType is fixed to the music type here, and the player views in onCreateView are looked
        // up only for that type.
        mType = musicMediaType;
        // Loaded before onCreateView so the type button starts with the matching icon.
        playType = APUtility.getPreferenceMediaPlayType(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onCreateView()");
        }

        super.onCreate(savedInstanceState);
        v = inflater.inflate(R.layout.grid_list_activity, container, false);
        LayoutInflater factory = LayoutInflater.from(v.getContext());

        mTitleText = (TextView) v.findViewById(R.id.grid_title_text);
        mTitleProgress = (ProgressBar) v.findViewById(R.id.grid_title_progress);
        mTitleProgress.setVisibility(View.INVISIBLE);
        mMediaPermissionPrivate = (ImageButton) v.findViewById(R.id.media_permission_private);
        mMediaPermissionPublic = (ImageButton) v.findViewById(R.id.media_permission_public);
        // Player controls exist only for the music type; the Updater also reads them from the root
        // view on every tick.
        if (mType.equalsIgnoreCase(musicMediaType)) {
            mPlayerLayout = (LinearLayout) v.findViewById(R.id.list_field_top_widget_player);
            mPlayerSeekBarLayout = (LinearLayout) v.findViewById(R.id.playing_seek_bar_container);
            mPlayerType = (ImageButton) v.findViewById(R.id.button_player_type);
            mPlayerPlay = (ImageButton) v.findViewById(R.id.button_player_play);
            mPlayerNext = (ImageButton) v.findViewById(R.id.button_player_next);
            mPlayerPrevious = (ImageButton) v.findViewById(R.id.button_player_previous);
            mPlayerTitle = (TextView) v.findViewById(R.id.player_title);
            if (playType == 0) {
                mPlayerType.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_sequential));
            } else {
                mPlayerType.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_shuffle));
            }
            // The current list is handed to the service on each tap. If the service reports a
            // playing id, the tap toggles play and pause; otherwise the service is stopped first
            // and then toggled.
            mPlayerPlay.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mService != null) {
                        String cpVlogId = mService.getPlayingId();
                        mService.setPlayList(mMediaInfos);
                        if (cpVlogId != null) {
                            mService.processPlayPauseRequest();
                        } else {
                            mService.processStopRequest();
                            mService.processPlayPauseRequest();
                        }
                    }

                }
            });
            // Next is delegated entirely to the service with the AutoNext cycle, which chooses the
            // following track.
            mPlayerNext.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mService != null) {
                        mService.playNextSong(MediaPlayerService.Cycle.AutoNext);
                    }

                }
            });
            mPlayerPrevious.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap before the service binds or before any list has loaded does nothing.
                    if (mService == null || mMediaInfos.size() <= 0) {
                        return;
                    }
                    // The previous index is clamped into the loaded list. Track 3 gives 2, track 0
                    // gives -1 and then 0, and track 10 with only 5 rows gives 9 and then 4.
                    nowPlayingIndex = mService.getPlayingTrack();
                    nowPlayingIndex--;
                    nowPlayingIndex = nowPlayingIndex <= 0 ? 0 : Math.min(nowPlayingIndex, mMediaInfos.size() - 1);
                    url = mMediaInfos.get(nowPlayingIndex).getVideoUrl();
                    mPlayerTitle.setText(mMediaInfos.get(nowPlayingIndex).getTitle());
                    try {
                        // The service takes the chosen track. It starts only if the service was
                        // playing; otherwise it is left stopped.
                        boolean wasPlaying = mService.isPlaying();
                        mService.setPlayList(mMediaInfos);
                        mService.setPlayingTrack(nowPlayingIndex);
                        mService.processStopRequest();
                        if (wasPlaying) {
                            mService.processPlayPauseRequest();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                }
            });
            // Each tap flips between 0 and 1, saves the choice, swaps the icon and calls the
            // service's argument-less setPlayType when it is bound.
            mPlayerType.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (playType == 0) {
                        APUtility.setPreferenceMediaPlayType(getActivity(), 1);
                        mPlayerType.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_shuffle));
                        playType = 1;
                        if (mService != null)
                            mService.setPlayType();
                    } else {
                        APUtility.setPreferenceMediaPlayType(getActivity(), 0);
                        mPlayerType.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_sequential));
                        playType = 0;
                        if (mService != null)
                            mService.setPlayType();
                    }

                }
            });

        }


        // The stored permission decides which button is drawn in the focused colour.
        mediaPermission = APUtility.getPreferenceMediaPermission(getActivity());
        if (mediaPermission == 0) {
            mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(
                    R.color.switch_gray_focus));
            mMediaPermissionPublic.setBackgroundColor(getResources().getColor(
                    R.color.switch_gray_unfocus));
        } else {
            mMediaPermissionPublic.setBackgroundColor(getResources().getColor(
                    R.color.switch_gray_focus));
            mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(
                    R.color.switch_gray_unfocus));
        }

        // Either permission button flips the value between 0 and 1 rather than selecting its own,
        // so tapping the highlighted one also switches. Playback is paused and stopped first, then
        // the list is reset to its first-load state and page one is fetched with the new value.
        mMediaPermissionPublic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mService != null) {
                    if (mService.isPlaying()) {
                        mService.processPlayPauseRequest();
                        mService.processStopRequest();
                    }
                }
                if (mediaPermission == 0) {
                    APUtility.setPreferenceMediaPermission(getActivity(), 1);
                    mediaPermission = 1;
                    mMediaPermissionPublic.setBackgroundColor(getResources().getColor(
                            R.color.switch_gray_focus));
                    mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(
                            R.color.switch_gray_unfocus));
                } else {
                    APUtility.setPreferenceMediaPermission(getActivity(), 0);
                    mediaPermission = 0;
                    mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(
                            R.color.switch_gray_focus));
                    mMediaPermissionPublic.setBackgroundColor(getResources().getColor(
                            R.color.switch_gray_unfocus));
                }
                isFirst = true;
                initialEmptyView();
                mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);
                // Dropping the adapter empties the list and shows the empty view with its spinner;
                // setListView builds a new adapter for the first page.
                mGridAdapter = null;
                mGridView.setAdapter(mGridAdapter);
                mGridView.setEmptyView(mEmptyView);
                // Resetting to one page makes the next request start at offset 0, which
                // setListView treats as a first page and clears the old rows.
                mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
            }
        });

        // Same behaviour as the public button: the value is flipped, playback is stopped and page
        // one is reloaded.
        mMediaPermissionPrivate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mService != null) {
                    if (mService.isPlaying()) {
                        mService.processPlayPauseRequest();
                        mService.processStopRequest();
                    }
                }
                if (mediaPermission == 0) {
                    APUtility.setPreferenceMediaPermission(getActivity(), 1);
                    mediaPermission = 1;
                    mMediaPermissionPublic.setBackgroundColor(getResources().getColor(
                            R.color.switch_gray_focus));
                    mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(
                            R.color.switch_gray_unfocus));
                } else {
                    APUtility.setPreferenceMediaPermission(getActivity(), 0);
                    mediaPermission = 0;
                    mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(
                            R.color.switch_gray_focus));
                    mMediaPermissionPublic.setBackgroundColor(getResources().getColor(
                            R.color.switch_gray_unfocus));
                }
                isFirst = true;
                initialEmptyView();
                mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);
                mGridAdapter = null;
                mGridView.setAdapter(mGridAdapter);
                mGridView.setEmptyView(mEmptyView);
                mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
            }
        });


        mGridView = (ListView) v.findViewById(R.id.grids);
        // The empty view is added below the list, where it takes the list's room while the list is
        // empty. The loading spinner and text inside it are reused for every first load.
        mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
        ((ViewGroup) v).addView(mEmptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mGridView.setEmptyView(mEmptyView);
        // Click Event
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // In the music type a tap plays that row through the service. A tap on the row
                // that is already playing, matched by vlog id, only toggles pause; any other row
                // is stopped and started. In other types the row's video URL opens
                // MediaPlayerActivity.
                if (mMediaInfos.size() > 0) {
                    if (mType.equalsIgnoreCase(musicMediaType)) {
                        if (mService != null) {
                            String cpVlogId = mService.getPlayingId();
                            mService.setPlayList(mMediaInfos);
                            mService.setPlayingTrack(position);
                            if (cpVlogId != null && cpVlogId.equalsIgnoreCase(mMediaInfos.get(position).getVlogId())) {

                                mService.processPlayPauseRequest();
                            } else {
                                mService.processStopRequest();
                                mService.processPlayPauseRequest();
                            }

                        }

                    } else {
                        Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
                        intent.putExtra("video_url", mMediaInfos.get(position).getVideoUrl());
                        startActivity(intent);
                    }

                }
            }
        });
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
                // Shows a detail dialog whose image is read from the preload folder by file key; a
                // missing file shows no image, and an out-of-memory decode is logged and also
                // leaves it empty.
                if (mMediaInfos.size() > 0) {
                    View gridItemDetail = LayoutInflater.from(getActivity()).inflate(
                            R.layout.grid_item_detail, null);
                    ImageView gridImage = (ImageView) gridItemDetail.findViewById(R.id.gird_item_thumb);
                    TextView gridData = (TextView) gridItemDetail.findViewById(R.id.grid_item_data);
                    File file = new File(APUtility.getPreferenceThumbnailFolder(getActivity())
                            + "/" + mMediaInfos.get(position).getFileKey());
                    if (file.exists()) {
                        try {
                            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                            gridImage.setImageBitmap(bm);
                        } catch (OutOfMemoryError oome) {
                            if (Constants.LOG_ERROR) {
                                APLog.e(TAG, oome.toString());
                            }
                        }
                    } else {
                        gridImage.setImageBitmap(null);
                    }

                    // The dialog text has four lines: title, publish time, duration and
                    // description.
                    gridData.setText(mMediaInfos.get(position).getTitle() + "\n"
                            + mMediaInfos.get(position).getPubTime() + "\n"
                            + mMediaInfos.get(position).getDuration() + "\n"
                            + mMediaInfos.get(position).getDescription());


                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setView(gridItemDetail);
                    alertDialog.setPositiveButton(R.string.alert_label_ok_button,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                    alertDialog.show();
                }
                // Returning true consumes the long press, so no item click follows when the finger
                // is released.
                return true;
            }
        });

        mMoreProgress = (ProgressBar) v.findViewById(R.id.grids_more_progress);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // A new page is requested once the last visible row is within one page size of the end
            // of the list.
            private int visibleThreshold = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                APLog.e("onscroll", "Onscroll Loading: flag = " + loading + "totalItemCount:"
                        + totalItemCount + "previousTotal" + previousTotal);
                // A reload can leave fewer rows than before, so the count is tracked from the
                // shorter list.
                if (totalItemCount < previousTotal) {
                    previousTotal = totalItemCount;
                }
                // While a request is awaited, growth of the row count means the page arrived; that
                // clears loading and records the new total. With previousTotal 20 and 40 rows now,
                // loading becomes false and previousTotal 40.
                if (loading == true) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                }
                APLog.e("scrolling count ", "loading:" + loading + "visibleItemCount:"
                        + visibleItemCount + "firstVisibleItem:" + firstVisibleItem
                        + "visibleThreshold:" + visibleThreshold);
                // With 40 rows, 8 visible, the first visible at 13 and threshold 20, 40 - 8 = 32
                // is not more than 13 + 20 = 33, so the next page is requested. An empty list
                // never triggers one.
                if (!loading && totalItemCount > 0 && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // near the end of the list: request the next page
                    mQueryStart = mQueryStart + Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                    mGridMore.setVisibility(View.GONE);
                    mGridMore.setEnabled(false);
                    getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
                    // Setting loading blocks further requests until the row count grows, a failed
                    // page clears it, or onResume resets it.
                    loading = true;
                }
            }
        });
        mGridMore = (Button) v.findViewById(R.id.grids_more_button);
        // Asks for the next page like the scroll listener but leaves the loading flag alone.
        mGridMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mQueryStart = mQueryStart + Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);
                getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
            }
        });

        // The player service is started as well as bound, so it keeps running after this fragment
        // unbinds in onDestroy.
        v.getContext().startService(new Intent(v.getContext(), MediaPlayerService.class));
        Intent i = new Intent(v.getContext(), MediaPlayerService.class);
        v.getContext().bindService(i, mMPConnection, Context.BIND_AUTO_CREATE);

        // The preload service is bound by an action intent named after its interface; mConnection
        // registers the callback once connected.
        v.getContext().bindService(
                new Intent(IPreloadFileService.class.getName()), mConnection,
                Context.BIND_AUTO_CREATE);

        return v;
    }

    @Override
    public void onResume() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onResume()");
        }
        // Stores the music tab as the last selected gallery tab.
        APUtility.setPreferenceGalleryTab(getActivity(), Constants.MUSIC_TAB);
        // Scroll bookkeeping starts over so the listener can request pages from the current list.
        loading = false;
        previousTotal = 0;
        currentPage = 0;
        super.onResume();

        // With a request still pending, the listener is reattached and the current state
        // processed; the list is then dropped and page one requested again, which leaves a new
        // pending state so neither branch below runs.
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(this);
            updateGalleryList();
            mGridAdapter = null;
            mGridView.setAdapter(mGridAdapter);
            mGridView.setEmptyView(mEmptyView);
            mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
            getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
        }
        // Without a pending request, a first load simply asks for the first page; otherwise the
        // current rows are queued for preload and the list is reset and reloaded from offset 0.
        if (isFirst && mSyncCloudListState == null) {
            mTitleText.setText(getString(R.string.gallery_title_total_media, 0));
            mGridMore.setVisibility(View.GONE);
            mGridMore.setEnabled(false);
            getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
        } else {
            if (mSyncCloudListState == null) {
                startPreloadFileService(mMediaInfos);
                isFirst = true;
                initialEmptyView();
                mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);
                mGridAdapter = null;
                mGridView.setAdapter(mGridAdapter);
                mGridView.setEmptyView(mEmptyView);
                mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
            }
        }
    }

    @Override
    public void onPause() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onPause()");
        }

        // While paused no list update may run: the listener is detached, a posted runnable is
        // removed and running preloads are cancelled. onResume reattaches or reloads.
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mHandler.removeCallbacks(mGalleryCloudListRunnable);

        if (mPreloadFileService != null) {
            try {
                mPreloadFileService.cancel();
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    APLog.e(TAG, e.toString());
                }
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onDestroy()");
        }

        super.onDestroy();

        // The callback is unregistered before unbinding so the preload service stops calling into
        // this fragment; both bindings from onCreateView are released here.
        if (mPreloadFileService != null) {
            try {
                mPreloadFileService.unregisterCallback(mPreloadFileServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    APLog.e(TAG, e.toString());
                }
            }
        }
        getActivity().unbindService(mConnection);
        getActivity().unbindService(mMPConnection);
        mediaPlayer.release();

        // The last adapter thumbnail is recycled only if it is still live, and the field is
        // cleared.
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
                System.gc();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onSaveInstanceState()");
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Constants.LOG_DEBUG) {
            APLog.d(TAG, "onActivityResult()");
        }

        super.onActivityResult(requestCode, resultCode, data);
        // A login counts as successful when the returned code equals the local value 0; the level
        // is then checked again and the first page follows from SUCCESS_LEVEL.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LOGIN: {
                    isFirst = true;
                    getCloudLevel();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Restores the spinner and loading text that failures, an empty first page and onStop replace
     * or hide.
     */
    private void initialEmptyView() {
        ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
        prgoressBar.setVisibility(View.VISIBLE);
        TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
        textView.setText(getString(R.string.gallery_loading));
    }

    /**
     * Binds rows from the shared mMediaInfos list; getItem and getItemId both return the position,
     * not the MediaInfo.
     */
    public class GridAdapter extends BaseAdapter {
        private Context mContext;

        private ArrayList<MediaInfo> mMediaInfos;

        public GridAdapter(Context context, ArrayList<MediaInfo> infos) {
            this.mContext = context;
            this.mMediaInfos = infos;
        }

        @Override
        public int getCount() {
            return mMediaInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final  ImageView imageView;
            final ImageView statusView;
            // Only the icon view is cached in the row's tag; the status and text views are looked
            // up on every bind.
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.grid_list_item, null);
                imageView = (ImageView) view.findViewById(R.id.icon);
                view.setTag(imageView);
            } else {
                imageView = (ImageView) view.getTag();
            }

            // Music rows use a fixed icon, and the status icon appears only on the row whose
            // status is 1, which the Updater sets on the playing track.
            if (mType.equalsIgnoreCase(musicMediaType)) {
                statusView = (ImageView) view.findViewById(R.id.status_icon);
                imageView.setImageResource(R.drawable.ic_music_icon);
                if (mMediaInfos.get(position).getStatus() == 1)
                    statusView.setVisibility(View.VISIBLE);
                else
                    statusView.setVisibility(View.GONE);
            } else {
                File file = new File(APUtility.getPreferenceThumbnailFolder(getActivity()) + "/"
                        + mMediaInfos.get(position).getFileKey());
                if (file.exists()) {
                    try {
                        // In other types the thumbnail file is decoded on every bind, and each
                        // decode replaces mBitmap.
                        mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        imageView.setImageBitmap(mBitmap);
                    } catch (OutOfMemoryError oome) {
                        if (Constants.LOG_ERROR) {
                            APLog.e(TAG, oome.toString());
                        }
                    }
                } else {
                    imageView.setImageBitmap(null);
                }

            }

            TextView mediaTitle = (TextView) view.findViewById(R.id.media_title);
            TextView mediaSubTitle = (TextView) view.findViewById(R.id.media_sub_title);
            mediaTitle.setText(mMediaInfos.get(position).getTitle());
            mediaSubTitle.setText(mMediaInfos.get(position).getDuration() + "\n"
                    + mMediaInfos.get(position).getPubTime() + " " + mMediaInfos.get(position).getDescription());

            TextView mediaDuration = (TextView) view.findViewById(R.id.duration);
            mediaDuration.setText(mMediaInfos.get(position).getDuration());
            return view;
        }
    }


    /**
     * Polling loop on updateHandler: while not stopped, each tick mirrors the player service into
     * the dialog, seek bar, time, title, play icon and row status flags, then schedules itself
     * again after 500 ms.
     */
    private class Updater implements Runnable {
        boolean endRunnable;

        public void stopUpdater() {
            this.endRunnable = true;
        }

        public void run() {
            if (!endRunnable) {
                try {

                    // A non-cancelable progress dialog is shown while the service prepares a
                    // stream and dismissed once it no longer is; a new dialog is made only if none
                    // is showing.
                    if (mService != null && mService.isPreparing()) {
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(getResources().getString(R.string.alert_msg_wait_for_streaming));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }

                    // The views are looked up and the seek bar listener is set again on every
                    // tick.
                    mPlayerType = (ImageButton) v.findViewById(R.id.button_player_type);
                    mPlayerPlay = (ImageButton) v.findViewById(R.id.button_player_play);
                    mPlayerNext = (ImageButton) v.findViewById(R.id.button_player_next);
                    mPlayerPrevious = (ImageButton) v.findViewById(R.id.button_player_previous);
                    mPlayerTime = (TextView) v.findViewById(R.id.player_time);
                    mPlayerTitle = (TextView) v.findViewById(R.id.player_title);
                    SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                            // Only drags by the user seek; the setProgress calls made below by
                            // this loop report fromTouch false and are ignored.
                            if (fromTouch && mService != null) {
                                mService.setPosition(progress);

                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    };
                    mPlayerSeekBar = (SeekBar) v.findViewById(R.id.playingSeekBar);
                    mPlayerSeekBar.setOnSeekBarChangeListener(seekBarChanged);

                    // Every row is reset to status 0 and the playing track set to 1, so only one
                    // row shows the playing icon after the refresh.
                    if (mService.getPlayingTrack() >= 0 && mMediaInfos.size() > 0) {
                        for (int x = 0; x < mMediaInfos.size(); x++) {
                            mMediaInfos.get(x).setStatus(0);
                        }
                        mMediaInfos.get(mService.getPlayingTrack()).setStatus(1);
                        try {
                            ((BaseAdapter) mGridAdapter).notifyDataSetChanged();
                        } catch (Exception e) {

                        }
                    }
                    if (mService != null) {
                        if (mService.isPlaying()) {



                            // Both times print as zero-padded mm:ss. For 125000 ms, toMinutes
                            // gives 2 and the seconds are 125 - 120 = 5, so "%2d:%2d" gives " 2:
                            // 5" and replacing spaces yields "02:05".
                            int millis = mService.getPosition();
                            int millis2 = mService.getDuration();


                            mPlayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_pause));
                            mPlayerTitle.setText(mService.getTitle());
                            mPlayerTime.setText(String.format("%2d:%2d",
                                    TimeUnit.MILLISECONDS.toMinutes(millis),
                                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                            ).replace(" ", "0") + "/" + String.format("%2d:%2d",
                                    TimeUnit.MILLISECONDS.toMinutes(millis2),
                                    TimeUnit.MILLISECONDS.toSeconds(millis2) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis2))
                            ).replace(" ", "0"));

                            // The seek bar range is the service's duration and its progress the
                            // position, so values sent back through setPosition use the same units
                            // as getPosition.
                            mPlayerSeekBar.setMax(mService.getDuration());
                            mPlayerSeekBar.setProgress(mService.getPosition());
                        } else if (mService.isPause()) {
                            mPlayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_play));
                            mPlayerTitle.setText(mService.getTitle());
                            mPlayerSeekBar.setMax(mService.getDuration());
                            mPlayerSeekBar.setProgress(mService.getPosition());
                        } else {
                            mPlayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_play));
                        }
                    }
                } catch (Exception e) {

                }

                // Reposting happens only while endRunnable is false, so stopUpdater ends the loop
                // after the current tick.
                updateHandler.postDelayed(this, 500);
            }
        }
    }

}
