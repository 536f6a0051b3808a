/*
 * Shows a paged, scrollable list of cloud media for one media type and privacy setting, and lets
 * the user play or inspect each item. Requests start in getCloudMedia or getCloudLevel, which each
 * run a worker thread with a fresh SyncCloudState. State changes come back through
 * onSyncCloudListStateChanged, are posted to mHandler and handled in updateGalleryList, which
 * appends pages through setListView. Each media page also goes to a bound preload service along
 * with thumbnail URLs and file keys, and rows read thumbnails from the thumbnail folder by file
 * key. The service's progress callbacks go through the same handler to refresh the list, while the
 * scroll listener, buttons and lifecycle methods share mQueryStart, mSyncCloudListState, loading
 * and isFirst.
 */
package com.galvonex.tl334.cloudbox;

import static com.galvonex.tl334.cloudbox.Constants.*;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

/**
 * Runs as a fragment-style screen: it reads getArguments, builds its views in onCreateView,
 * reaches the host through getActivity, and gets SyncCloudListener callbacks only for the request
 * it currently owns.
 */
public class MediaGridActivity extends AbsListViewBaseActivity implements SyncCloudListener {


    private static final String TAG="MediaGridActivity";

    /**
     * Bundle key under which notifyResult stores the service result and mHandler reads it back.
     */
    private static final String RESULT_KEY="result";

    /**
     * Request code for the login screen; onActivityResult acts only on this one.
     */
    private final int REQUEST_LOGIN = 0;

    /**
     * onActivityResult treats a login as successful only when resultCode equals this field, 0.
     */
    private final int RESULT_OK = 0;

    /**
     * A level parsed as this value makes updateGalleryList clear the stored OAuth preferences and
     * show dialog 0 instead of fetching media.
     */
    private static final int NO_PERMISSION_LEVEL = 0;

    /**
     * Message.what value set by notifyResult and matched in mHandler.
     */
    private static final int PRELOAD_FILE_SERVICE_NOTIFY_MSG = 1;

    private TextView mTitleText;
    private ProgressBar mTitleProgress;
    private ProgressBar mMoreProgress;
    private Button mGridMore;
    private ListView mGridView;
    private LinearLayout mPlayerLayout;
    private LinearLayout mPlayerSeekBarLayout;

    private String mType;
    /**
     * The one request this screen currently follows; null means nothing is pending, which the
     * scroll listener requires before asking for another page.
     */
    private SyncCloudState mSyncCloudListState;

    /**
     * Null until onServiceConnected runs and again after a disconnect; every call to the service
     * is skipped while it is null.
     */
    private IPreloadFileService mPreloadFileService;

    /**
     * Scroll paging state: loading stays true from a page request until the list has grown past
     * previousTotal, and currentPage counts each such growth.
     */
    private boolean loading = true;
    private int currentPage = 0;
    private int previousTotal = 0;

    /**
     * Both service results and posted sync updates are funnelled through this handler, so the
     * views are changed from the handler's thread rather than from the callers' threads.
     */
    private Handler mHandler = new Handler(){
        private static final String TAG="Handler";
        @Override
        public void handleMessage(Message msg) {
            if(LOG_DEBUG) APLog.d(TAG, "handleMessage()");

            switch(msg.what){
                case PRELOAD_FILE_SERVICE_NOTIFY_MSG:
                    Bundle data=msg.getData();
                    int result=data.getInt(RESULT_KEY);
                    // UNKNOWN, FINISH and DONE each change the title progress or the grid. Any other
                    // result only hides the title progress.
                    switch(result){
                        case PreloadFileService.UpdateResult.UNKNOWN:
                            mTitleProgress.setVisibility(ProgressBar.VISIBLE);
                            break;
                        case PreloadFileService.UpdateResult.FINISH:
                            // The adapter is null before the first page is shown and after a
                            // reload; a refresh makes getView read the thumbnail files from disk
                            // again.
                            if(mGridAdapter!=null){
                                ((BaseAdapter)mGridAdapter).notifyDataSetChanged();
                            }
                            break;
                        case PreloadFileService.UpdateResult.DONE:
                            mTitleProgress.setVisibility(ProgressBar.INVISIBLE);
                            if(mGridAdapter!=null){
                                ((BaseAdapter)mGridAdapter).notifyDataSetChanged();
                            }
                            break;
                        default:
                            mTitleProgress.setVisibility(ProgressBar.INVISIBLE);
                            break;
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Service callbacks can arrive on a binder thread, so the result is only packed into a message
     * and handed to mHandler.
     */
    private IPreloadFileServiceCallback mPreloadFileServiceCallback= new IPreloadFileServiceCallback.Stub() {

        private static final String TAG="IPreloadFileServiceCallback";
        @Override
        public void notifyResult(int result) throws RemoteException {
            if(LOG_DEBUG) APLog.d(TAG, "notifyResult()");

            Message m=new Message();
            m.what=PRELOAD_FILE_SERVICE_NOTIFY_MSG;

            Bundle data=new Bundle();
            data.putInt(RESULT_KEY, result);
            m.setData(data);

            mHandler.sendMessage(m);
        }
    };

    /**
     * Binding is requested in onCreateView and released in onDestroy.
     */
    private ServiceConnection mConnection= new ServiceConnection() {
        private static final String TAG="ServiceConnection";
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            if(LOG_DEBUG) APLog.d(TAG, "onServiceConnected()");

            // Registering at once lets results from any preload started later reach mHandler; a
            // failed registration is only logged.
            mPreloadFileService = IPreloadFileService.Stub.asInterface(service);
            try {
                mPreloadFileService.registerCallback(mPreloadFileServiceCallback);
            } catch (RemoteException e) {
                if(LOG_ERROR) APLog.e(TAG, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if(LOG_DEBUG) APLog.d(TAG, "onServiceDisconnected()");

            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mPreloadFileService = null;
        }
    };

    @Override
    public void onStart() {
        if(LOG_DEBUG) APLog.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        if(LOG_DEBUG) APLog.d(TAG, "onStop()");

        // Leaves the empty view blank while stopped; initialEmptyView restores the spinner and
        // text on the next reload.
        ProgressBar prgoressBar=(ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
        prgoressBar.setVisibility(ProgressBar.GONE);

        TextView textView=(TextView) mEmptyView.findViewById(R.id.loading_textview);
        textView.setText("");

        super.onStop();
    }

    @Override
    public void onSyncCloudListStateChanged(SyncCloudState state) {
        if(LOG_DEBUG) APLog.d(TAG, "onSyncCloudListStateChanged()");

        // Only the state object from the latest request counts, and callbacks from a replaced
        // state are ignored. Posting moves the work onto mHandler and lets onPause cancel it with
        // removeCallbacks.
        if(state != null && state == mSyncCloudListState) {
            if(LOG_DEBUG) APLog.d(TAG, "Now");

            mHandler.post(mGalleryCloudListRunnable);
        }
        else {
            if(LOG_DEBUG) APLog.d(TAG, "Previous");
        }
    }

    private final Runnable mGalleryCloudListRunnable = new Runnable() {
        public void run() {
            if(LOG_DEBUG) APLog.d(TAG, "mGalleryCloudListRunnable.run()");

            // The state may have been cleared between posting and running, for example by an
            // update that already finished the request.
            if(mSyncCloudListState != null) {
                updateGalleryList();
            }
        }
    };

    private ListAdapter mGridAdapter;

    /**
     * True until a page is shown after a reload; decides whether progress and errors go to the
     * empty view or to the title progress and toasts.
     */
    private boolean isFirst=true;
    private LinearLayout mEmptyView;

    private ImageButton mMediaPermission;
    private ImageButton mMediaPermissionPrivate;
    private ImageButton mMediaPermissionPublic;
    /**
     * Offset just past the last requested page; each request starts at mQueryStart minus the
     * limit, so this initial value asks for offset 0.
     */
    private int mQueryStart = DEFAULT_GALLERY_SEARCH_LIMIT;
    /**
     * Total item count reported with the last successful page; 0 until one arrives.
     */
    private int mQueryTotal = 0;
    /**
     * Media visibility sent with each request: 0 private, 1 public.
     */
    private int mediaPermission;
    private String url;

    private ArrayList<MediaInfo> mMediaInfos = new ArrayList<MediaInfo>();

    private Bitmap mBitmap = null;

    /**
     * RUNNING shows progress, while FINISHED dispatches on the result and then hides the progress
     * indicators. The SUCCESS_GET_MEDIA, FAILURE_NO_LOGIN and FAILURE branches detach and clear
     * mSyncCloudListState, which lets the scroll listener request the next page.
     */
    private void updateGalleryList() {
        if(LOG_DEBUG) APLog.d(TAG, "updateGalleryList()");

        switch(mSyncCloudListState.getState()) {
            case RUNNING:
                // On the first load the empty view's spinner already shows progress, so the title
                // progress is used only for later pages.
                if(!isFirst) {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                    mTitleProgress.setVisibility(ProgressBar.VISIBLE);
                }
                break;
            case FINISHED:
                switch(mSyncCloudListState.getResult()) {
                    case SUCCESS_GET_MEDIA:

                        try{
                            // The message carries the server's total count; if it is not a number,
                            // the previous total is kept.
                            mQueryTotal=Integer.parseInt(mSyncCloudListState.getMessage());
                        }catch(NumberFormatException e){
                        }
                        ArrayList<MediaInfo> mediaInfos=mSyncCloudListState.getMediaInfo();
                        // Preloading is started before the list is shown; the call does nothing if
                        // the service is not bound yet.
                        startPreloadFileService(mediaInfos);

                        setListView(mediaInfos);
                        // API level 4 or lower gets a one-time warning on the first successful
                        // load.
                        if (isFirst && Build.VERSION.SDK_INT <= 4) {
                            Toast.makeText(getActivity(), getString(R.string.gallery_maybe_unsupport_codec), Toast.LENGTH_LONG).show();
                        }
                        isFirst=false;
                        // Clearing the state marks the request as done; the scroll listener needs
                        // it null to ask for the next page.
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState= null;
                        break;
                    case SUCCESS_LEVEL:
                        // Defaults to 1, so an unparsable message is handled like a nonzero level
                        // and media is fetched.
                        int level=1;
                        try{
                            level=Integer.parseInt(mSyncCloudListState.getMessage());
                        }catch(NumberFormatException e){

                        }

                        if(level==NO_PERMISSION_LEVEL){
                            // Stored OAuth values are overwritten with nulls and 0L before dialog
                            // 0 is shown.
                            APUtility.setOAuthPreferences(getActivity(), null, null, null, 0L);
                            getActivity().showDialog(0);
                        }else{
                            // Refetches the page that mQueryStart points at; the early return
                            // keeps the title progress visible because getCloudMedia has just
                            // started a new request.
                            getCloudMedia(mQueryStart - DEFAULT_GALLERY_SEARCH_LIMIT, DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
                            return;
                        }
                        break;
                    case FAILURE_NO_LOGIN:
                        // The login result comes back through onActivityResult, which then calls
                        // getCloudLevel.
                        Intent loginIntent=new Intent(getActivity(), LoginActivity.class);
                        startActivityForResult(loginIntent, REQUEST_LOGIN);

                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState= null;
                        break;
                    case FAILURE:
                        String msg=mSyncCloudListState.getMessage();
                        if(msg == null) {
                            // A null message is reported as a connection timeout.
                            msg=getString(R.string.alert_msg_failure_connect_timeout);
                        }

                        // With nothing shown yet, the error replaces the loading text in the empty
                        // view; on later pages it appears as a toast and the page offset is rolled
                        // back.
                        if(isFirst){
                            ProgressBar prgoressBar=(ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
                            prgoressBar.setVisibility(ProgressBar.GONE);

                            TextView textView=(TextView) mEmptyView.findViewById(R.id.loading_textview);
                            textView.setText(msg);
                        }else{
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            // Undoes the increment made when the page was requested. If the limit
                            // were 20, a failed request for items 20 to 39 moves mQueryStart back
                            // from 40 to 20, so the next scroll asks for the same page again.
                            mQueryStart = mQueryStart-DEFAULT_GALLERY_SEARCH_LIMIT;
                            // Clearing loading lets the scroll listener retry once the state below
                            // is null.
                            loading = false;
                            if(mQueryTotal > DEFAULT_GALLERY_SEARCH_LIMIT
                                    && mQueryTotal > mQueryStart) {
                                mGridMore.setVisibility(View.GONE);
                                mGridMore.setEnabled(false);
                            }
                        }
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState= null;
                        break;
                    default:
                        break;
                }
                // Reached by every FINISHED result except a successful level check with a nonzero
                // level, which returns early.
                mTitleProgress.setVisibility(ProgressBar.GONE);
                getActivity().setProgressBarIndeterminateVisibility(false);
                break;
            default:
                break;
        }
    }

    /**
     * Appends a page to the shared mMediaInfos list, or shows a no-media message when the first
     * page is empty. mQueryStart minus the limit is the offset of the page just fetched, so 0
     * means a first page.
     */
    private void setListView(ArrayList<MediaInfo> infos){
        if(LOG_DEBUG) APLog.d(TAG, "setGridView()");

        if(mQueryStart - DEFAULT_GALLERY_SEARCH_LIMIT == 0 && infos.size() <=0){
            ProgressBar prgoressBar=(ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
            prgoressBar.setVisibility(ProgressBar.GONE);

            TextView textView=(TextView) mEmptyView.findViewById(R.id.loading_textview);
            textView.setText(R.string.gallery_no_any_media);
        }else{
            if(mQueryStart - DEFAULT_GALLERY_SEARCH_LIMIT == 0){
                // A first page replaces whatever an earlier permission or reload had loaded.
                mMediaInfos.clear();
            }

            // An empty later page adds nothing but still refreshes the list and the title.
            mMediaInfos.addAll(infos);
            if(mGridAdapter == null){
                // The adapter holds this same list object, so later addAll calls show up after
                // notifyDataSetChanged.
                mGridAdapter=new GridAdapter(getActivity(), mMediaInfos);
                mGridView.setAdapter(mGridAdapter);
                mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            }
            ((BaseAdapter)mGridAdapter).notifyDataSetChanged();

            // The title shows the number of items loaded so far, not mQueryTotal.
            mTitleText.setText(getString(R.string.gallery_title_total_media, mMediaInfos.size()));

            if(mQueryTotal > DEFAULT_GALLERY_SEARCH_LIMIT
                    && mQueryTotal > mQueryStart) {
            }
        }
    }

    /**
     * Starts a background fetch of limit items from offset start for mType and the given public
     * type. The old state loses its listener first, so a late result from an earlier request
     * cannot reach this screen.
     */
    private void getCloudMedia(int start, int limit, final int public_type){
        if(LOG_DEBUG) APLog.d(TAG, "getCloudMedia()");

        if(mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState=new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters=new ArrayList<String>();
        parameters.add(String.valueOf(start));
        parameters.add(String.valueOf(limit));
        // Parameters go in this fixed order: start, limit, type, public type.
        parameters.add(mType);
        parameters.add(String.valueOf(public_type));
        // job id 12: fetch the media list
        GalleryCloudThread galleryCloudThread = new GalleryCloudThread(getActivity(), mSyncCloudListState, 12, parameters);
        galleryCloudThread.start();
    }

    /**
     * Starts a level check, detaching and replacing any current request the same way getCloudMedia
     * does; its result is handled in the SUCCESS_LEVEL branch.
     */
    private void getCloudLevel(){
        if(LOG_DEBUG) APLog.d(TAG, "getCloudLevel()");

        if(mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState=new SyncCloudState();
        mSyncCloudListState.setListener(this);

        // job id 8: fetch the account level
        final SyncCloudThread syncCloudThread=new SyncCloudThread(getActivity(), mSyncCloudListState, 8, null);
        syncCloudThread.start();
    }

    /**
     * Passes the thumbnail folder and index-aligned lists of thumbnail URLs and file keys to the
     * service, so urls.get(i) belongs to keys.get(i). The shuffle runs on a copy, so the display
     * order in mMediaInfos is untouched. Does nothing if the service is not connected yet.
     */
    private void startPreloadFileService(ArrayList<MediaInfo> infos) {
        if(LOG_DEBUG) APLog.d(TAG, "startPreloadFileService()");

        ArrayList<MediaInfo> copyInfos=new ArrayList<MediaInfo>();
        copyInfos.addAll(infos);
        Collections.shuffle(copyInfos);

        List<String> urls=new ArrayList<String>();
        List<String> keys=new ArrayList<String>();
        for(MediaInfo info : copyInfos) {
            urls.add(info.getThumb());
            keys.add(info.getFileKey());
        }

        if(mPreloadFileService != null) {
            try {
                mPreloadFileService.start(APUtility.getPreferenceThumbnailFolder(getActivity()), urls, keys);
            } catch (RemoteException e) {
                if(LOG_ERROR) APLog.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(LOG_DEBUG) APLog.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // getArguments must supply a bundle; its "mType" string becomes the type parameter of
        // every media request.
        Bundle extras=getArguments();
        mType=extras.getString("mType");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if(LOG_DEBUG) APLog.d(TAG, "onCreateView()");

        super.onCreate(savedInstanceState);

        View v= inflater.inflate(R.layout.grid_list_activity, container, false);
        LayoutInflater factory = LayoutInflater.from(v.getContext());

        mTitleText=(TextView)v.findViewById(R.id.grid_title_text);
        mTitleProgress=(ProgressBar)v.findViewById(R.id.grid_title_progress);
        mTitleProgress.setVisibility(ProgressBar.INVISIBLE);

        mMediaPermissionPrivate = (ImageButton)v.findViewById(R.id.media_permission_private);
        mMediaPermissionPublic = (ImageButton)v.findViewById(R.id.media_permission_public);

        mGridView=(ListView) v.findViewById(R.id.grids);

        // The loading view is added over the activity content and set as the list's empty view, so
        // it shows whenever the adapter is null or empty; onDestroyView removes it again.
        mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
        getActivity().addContentView(mEmptyView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
        mGridView.setEmptyView(mEmptyView);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(mMediaInfos.size() > 0){
                    Intent intent=new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(mMediaInfos.get(position).getVideoUrl()), "video/*");
                    startActivity(intent);
                }
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if(mMediaInfos.size() > 0){
                    View gridItemDetail = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_detail, null);
                    final ImageView gridImage = (ImageView) gridItemDetail.findViewById(R.id.gird_item_thumb);
                    final TextView gridData = (TextView) gridItemDetail.findViewById(R.id.grid_item_data);
                    // Thumbnails are read from the thumbnail folder by file key, the same path
                    // getView uses; a missing file or an out-of-memory decode leaves the image
                    // empty.
                    File file = new File(APUtility.getPreferenceThumbnailFolder(getActivity()) + "/" +mMediaInfos.get(position).getFileKey());
                    if(file.exists()){
                        try {
                            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                            gridImage.setImageBitmap(bm);
                        } catch (OutOfMemoryError e) {
                            if (LOG_ERROR) APLog.e(TAG, e.toString());
                        }
                    }else{
                        gridImage.setImageBitmap(null);
                    }

                    gridData.setText(mMediaInfos.get(position).getTitle() + "\n" + mMediaInfos.get(position).getPubTime()
                            + "\n" + mMediaInfos.get(position).getDuration() + "\n" + mMediaInfos.get(position).getDescription());
                    // The OK button has no action of its own; pressing it just closes the dialog.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setView(gridItemDetail);
                    alertDialog.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    alertDialog.show();
                }

                // Returning true reports the long press as consumed.
                return true;
            }
        });

        mMoreProgress=(ProgressBar)v.findViewById(R.id.grids_more_progress);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // A new page is requested once at most this many rows remain below the visible ones.
            private int visibleThreshold = DEFAULT_GALLERY_SEARCH_LIMIT;
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                APLog.e("onscroll", "Onscroll Loading: flag = " + loading + "totalItemCount:" + totalItemCount + "previousTotal" + previousTotal);
                // A reload can leave fewer rows than before, so the count is tracked from the
                // shorter list.
                if (totalItemCount < previousTotal) {
                    previousTotal = totalItemCount;
                }
                if (loading) {
                    // The list grew, so the requested page has arrived and another request may
                    // follow.
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                }
                // If the limit were 20, then 40 rows with 10 visible and the first visible at 15
                // gives 30 <= 35, so the next page is requested. mSyncCloudListState must be null,
                // so only one request runs at a time.
                if (!loading && mSyncCloudListState == null
                        && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

                    // mQueryStart moves to the end of the new page first, so the request's offset
                    // equals the old mQueryStart.
                    mQueryStart = mQueryStart + DEFAULT_GALLERY_SEARCH_LIMIT;
                    mGridMore.setVisibility(View.GONE);
                    mGridMore.setEnabled(true);
                    getCloudMedia(mQueryStart - DEFAULT_GALLERY_SEARCH_LIMIT, DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
                    loading = true;
                }
            }
        });

        // 0 means private and anything else public, matching the highlight chosen below.
        mediaPermission=APUtility.getPreferenceMediaPermission(getActivity());
        if(mediaPermission == 0){//Media private
            mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
            mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
        }else{//Media Public
            mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
            mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
        }

        // Each tap flips mediaPermission between 0 and 1, saves it, swaps the highlight and
        // reloads from offset 0.
        mMediaPermissionPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mediaPermission == 0){//Media private
                    APUtility.setPreferenceMediaPermission(getActivity(), 1);
                    mediaPermission = 1;
                    mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
                    mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
                }else{//Media Public
                    APUtility.setPreferenceMediaPermission(getActivity(), 0);
                    mediaPermission = 0;
                    mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
                    mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
                }
                // Resets to the first-load state: the loading view returns, the more button hides,
                // and the adapter is dropped so the empty view shows. Paging restarts at offset 0,
                // and setListView clears the old items when that page arrives.
                isFirst = true;
                initialEmptyView();
                mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);
                mGridAdapter=null;
                mGridView.setAdapter(mGridAdapter);
                mGridView.setEmptyView(mEmptyView);
                mQueryStart = DEFAULT_GALLERY_SEARCH_LIMIT;
                getCloudMedia(mQueryStart - DEFAULT_GALLERY_SEARCH_LIMIT, DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
            }
        });

        // Runs the same flip and reload as the public button.
        mMediaPermissionPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mediaPermission == 0){//Media private
                    APUtility.setPreferenceMediaPermission(getActivity(), 1);
                    mediaPermission = 1;
                    mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
                    mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
                }else{//Media Public
                    APUtility.setPreferenceMediaPermission(getActivity(), 0);
                    mediaPermission = 0;
                    mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
                    mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
                }
                isFirst = true;
                initialEmptyView();
                mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);
                mGridAdapter=null;
                mGridView.setAdapter(mGridAdapter);
                mGridView.setEmptyView(mEmptyView);
                mQueryStart = DEFAULT_GALLERY_SEARCH_LIMIT;
                getCloudMedia(mQueryStart - DEFAULT_GALLERY_SEARCH_LIMIT, DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
            }
        });

        // Advances mQueryStart by one page and requests that page, hiding and disabling the
        // button.
        mGridMore=(Button)v.findViewById(R.id.grids_more_button);
        mGridMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mQueryStart = mQueryStart +DEFAULT_GALLERY_SEARCH_LIMIT;
                mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);
                getCloudMedia(mQueryStart - DEFAULT_GALLERY_SEARCH_LIMIT, DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
            }
        });

        // The service is looked up by the interface's class name, and mConnection receives the
        // binder once it connects.
        v.getContext().bindService((new Intent(IPreloadFileService.class.getName())), mConnection,Context.BIND_AUTO_CREATE);

        return v;
    }

    @Override
    public void onResume(){
        if(LOG_DEBUG) APLog.d(TAG, "onResume()");

        // Paging counters restart because the list may be rebuilt below.
        APUtility.setPreferenceGalleryTab(getActivity(), MEDIA_TAB);
        loading = false;
        previousTotal = 0;
        currentPage = 0;
        super.onResume();

        // The listener was removed in onPause, so any state change during the pause is applied
        // now. If that finishes the request, the state is cleared and the checks below start a
        // fresh fetch.
        if(mSyncCloudListState != null) {
            mSyncCloudListState.setListener(this);
            updateGalleryList();
            mGridAdapter = null;
        }
        // First visit with nothing pending: fetch the first page.
        if(isFirst && mSyncCloudListState == null) {
            mTitleText.setText(getString(R.string.gallery_title_total_media, 0));
            mGridMore.setVisibility(View.GONE);
            mGridMore.setEnabled(false);
            getCloudMedia(mQueryStart - DEFAULT_GALLERY_SEARCH_LIMIT, DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
        }else if(mSyncCloudListState == null){
            startPreloadFileService(mMediaInfos);

            isFirst = true;
            initialEmptyView();
            mGridMore.setVisibility(View.GONE);
            mGridMore.setEnabled(false);
            mGridAdapter=null;
            mGridView.setAdapter(mGridAdapter);
            mGridView.setEmptyView(mEmptyView);
            mQueryStart = DEFAULT_GALLERY_SEARCH_LIMIT;
            getCloudMedia(mQueryStart - DEFAULT_GALLERY_SEARCH_LIMIT, DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
        }
    }

    @Override
    public void onPause() {
        if(LOG_DEBUG) APLog.d(TAG, "onPause()");

        // Detaching the listener and removing the posted runnable keep updateGalleryList from
        // running while paused; onResume reattaches and catches up.
        if(mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mHandler.removeCallbacks(mGalleryCloudListRunnable);

        if(mPreloadFileService != null) {
            try {
                // Stops preloading while the screen is paused; onResume starts it again.
                mPreloadFileService.cancel();
            } catch (RemoteException e) {
                if(LOG_ERROR) APLog.e(TAG, e.toString());
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The empty view sits on the activity's content, so it leaves with this fragment's view.
        if(mEmptyView != null && mEmptyView.getParent() != null) {
            ((ViewGroup) mEmptyView.getParent()).removeView(mEmptyView);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if(LOG_DEBUG) APLog.d(TAG, "onDestroy()");

        super.onDestroy();

        // The callback is unregistered while the connection still exists, before unbindService
        // below.
        if(mPreloadFileService != null) {
            try {
                mPreloadFileService.unregisterCallback(mPreloadFileServiceCallback);
            } catch (RemoteException e) {
                if(LOG_ERROR) APLog.e(TAG, e.toString());
            }
        }

        getActivity().unbindService(mConnection);
        // mBitmap holds only the last thumbnail decoded by getView; it is recycled here and the
        // garbage collector is asked to run.
        if(mBitmap != null && ! mBitmap.isRecycled()){
            mBitmap.recycle();
            mBitmap = null;
            System.gc();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(LOG_DEBUG) APLog.d(TAG, "onSaveInstanceState()");

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(LOG_DEBUG) APLog.d(TAG, "onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);

        // Only a login returning the RESULT_OK field (0) triggers a level check, and isFirst makes
        // its result display as a first load.
        if(resultCode==RESULT_OK){
            switch(requestCode){
                case REQUEST_LOGIN:
                    isFirst=true;
                    getCloudLevel();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the permission from the argument, with 1 for public and any other value for private. It
     * then reloads from offset 0 as the permission buttons do and lets the base class react.
     */
    @Override
    public void onChangeViewPermission(int permission) {
        if(permission == 1){
            APUtility.setPreferenceMediaPermission(getActivity(), 1);
            mediaPermission = 1;
            mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
            mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
        }else{
            APUtility.setPreferenceMediaPermission(getActivity(), 0);
            mediaPermission = 0;
            mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
            mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
        }
        isFirst = true;
        initialEmptyView();
        mGridMore.setVisibility(View.GONE);
        mGridMore.setEnabled(false);
        mGridAdapter=null;
        mGridView.setAdapter(mGridAdapter);
        mGridView.setEmptyView(mEmptyView);
        mQueryStart = DEFAULT_GALLERY_SEARCH_LIMIT;
        getCloudMedia(mQueryStart - DEFAULT_GALLERY_SEARCH_LIMIT, DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);

        super.onChangeViewPermission(permission);
    }

    /**
     * Adapter over the fragment's own list; it reads items by position and keeps no copy.
     */
    public class GridAdapter extends BaseAdapter {
        private Context mContext;

        private ArrayList<MediaInfo> mMediaInfos;

        public GridAdapter(Context context, ArrayList<MediaInfo> infos) {
            mContext = context;
            mMediaInfos = infos;
        }

        public int getCount() {
            return mMediaInfos.size();
        }

        /**
         * Returns the position itself rather than the MediaInfo; the click handlers here read
         * mMediaInfos directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view=convertView;

            ImageView imageView=null;

            // New rows cache their ImageView in the view tag, so recycled rows skip the lookup.
            if(convertView == null) {
                view= LayoutInflater.from(mContext).inflate(R.layout.grid_list_item, null);

                imageView=(ImageView)view.findViewById(R.id.icon);
                view.setTag(imageView);
            }
            else {
                imageView=(ImageView) view.getTag();
            }

            // Each bind decodes the thumbnail file again. A file not present yet clears the image,
            // so a recycled row does not keep another item's picture, and FINISH and DONE messages
            // redraw rows once files appear.
            File file = new File(APUtility.getPreferenceThumbnailFolder(getActivity()) + "/" +mMediaInfos.get(position).getFileKey());
            if(file.exists()){
                try {
                    // Kept in mBitmap so onDestroy can recycle the latest decode.
                    mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    imageView.setImageBitmap(mBitmap);
                } catch (OutOfMemoryError e) {
                    if (LOG_ERROR) APLog.e(TAG, e.toString());
                }
            }else{
                imageView.setImageBitmap(null);
            }

            TextView mediaTitle = (TextView) view.findViewById(R.id.media_title);
            TextView mediaSubTitle = (TextView) view.findViewById(R.id.media_sub_title);
            mediaTitle.setText(mMediaInfos.get(position).getTitle());
            mediaSubTitle.setText(mMediaInfos.get(position).getDuration() + "\n" + mMediaInfos.get(position).getPubTime()
                    + " " +mMediaInfos.get(position).getDescription());

            TextView mediaDuration = (TextView) view.findViewById(R.id.duration);
            mediaDuration.setText(mMediaInfos.get(position).getDuration());

            return view;
        }
    }

    /**
     * Restores the spinner and loading text that onStop, a first-load failure or an empty first
     * page replace.
     */
    private void initialEmptyView() {
        ProgressBar prgoressBar=(ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
        prgoressBar.setVisibility(ProgressBar.VISIBLE);
        TextView textView=(TextView) mEmptyView.findViewById(R.id.loading_textview);
        textView.setText(getString(R.string.gallery_loading));
    }
}
