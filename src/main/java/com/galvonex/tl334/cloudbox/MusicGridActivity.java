/*
 * Shows a paged list of cloud media of one type, music "1" or another type, and for music drives a
 * bound player service with play, previous, next, shuffle and seek controls. Each server request
 * goes through getCloudMedia or getCloudLevel. Both install a fresh SyncCloudState with this
 * fragment as listener and start a worker thread. The listener posts mGalleryCloudListRunnable to
 * mHandler, and updateGalleryList then reacts to that result only if it came from the current
 * state object. Each page that succeeds is appended to mMediaInfos, the one list shared by
 * GridAdapter and the player service's play list, and its thumbnails go, shuffled, to the preload
 * service, whose results return through mHandler. An Updater, started in onStart and stopped in
 * onStop, polls the player service every 500 ms to refresh the controls, the time, the seek bar
 * and the marker on the playing row.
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

public class MusicGridActivity extends AbsListViewBaseActivity implements SyncCloudListener
{
    private static final String TAG = MusicGridActivity.class.getSimpleName();
    private static final String videoMediaType = "2";
    /**
     * mType is compared with this value using equalsIgnoreCase to choose the music layout, the
     * player controls and the row icon; any other value takes the thumbnail and
     * MediaPlayerActivity path.
     */
    private static final String musicMediaType = "1";
    /**
     * Bundle key that carries the preload service's result code from the binder callback into the
     * message handled by mHandler.
     */
    private static final String RESULT_KEY = "result";

    private static final int PRELOAD_FILE_SERVICE_NOTIFY_MSG = 1;

    /**
     * A permission level parsed as exactly this value clears the stored OAuth preferences and
     * shows dialog 0 instead of loading media.
     */
    private static final int NO_PERMISSION_LEVEL = 0;

	/**
	 * Read from the fragment arguments in onCreate, compared in several views, and sent as the
	 * third request parameter.
	 */
	private String mType;

	private ListView mGridView;
	private Button mGridMore;
	/**
	 * Stays null until the first non-empty page arrives, and is set back to null on every reset,
	 * so each caller checks it before notifying.
	 */
	private ListAdapter mGridAdapter;

    private TextView mTitleText;
    private ProgressBar mTitleProgress;
    private ProgressBar mMoreProgress;

	/**
	 * Inflated on its own and added to the activity's content, then given to the list as its empty
	 * view, so it shows the loading spinner or a message while the adapter is null or empty.
	 */
	private LinearLayout mEmptyView;
    private LinearLayout mPlayerLayout;
    private LinearLayout mPlayerSeekBarLayout;
	private ImageButton mMediaPermission;
    private ImageButton mMediaPermissionPrivate;
    private ImageButton mMediaPermissionPublic;
    private ImageButton mPlayerType;
    private ImageButton mPlayerPlay;
    private ImageButton mPlayerNext;
    private ImageButton mPlayerPrevious;

    private TextView mPlayerTime;
    private TextView mPlayerTitle;
	private ProgressDialog progressDialog;
	private Handler updateHandler;
	private Updater mUpdater;
	private SeekBar mPlayerSeekBar;

	private IPreloadFileService mPreloadFileService;

    /**
     * A value of 0 highlights the private button and any other value highlights the public one; it
     * is sent as the fourth request parameter.
     */
    private int mediaPermission;

    /**
     * The one request whose result this fragment acts on. Replacing it detaches the old listener,
     * and it is set to null after NO_LOGIN, FAILURE and SUCCESS_GET_MEDIA results.
     */
    private SyncCloudState mSyncCloudListState;

	private String url;
	private final int REQUEST_LOGIN     = 0;
	/**
	 * onActivityResult acts only when resultCode equals this local value, 0.
	 */
	private final int RESULT_OK = 0;
    /**
     * Set and cleared by mMPConnection; every player action checks it for null first.
     */
    private MediaPlayerService mService = null;

    /**
     * A new Handler and Updater are made on each start, so a stopped Updater is not reused. The
     * first poll runs 100 ms after start.
     */
    @Override
	public void onStart()
	{
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "onStart()");

        updateHandler = new Handler();

        mUpdater = new Updater();
        updateHandler.postDelayed(mUpdater, 100);
        super.onStart();
	}

	/**
	 * Clears the loading text and stops polling. stopUpdater makes a run that is already queued
	 * exit without reposting, and removeCallbacks drops the pending post.
	 */
	@Override
	public void onStop()
	{
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "onStop()");

        ((ProgressBar)mEmptyView.findViewById(R.id.loading_progress)).setVisibility(View.GONE);
        ((TextView)mEmptyView.findViewById(R.id.loading_textview)).setText("");

        if(mUpdater != null)
        {
            mUpdater.stopUpdater();
            updateHandler.removeCallbacks(mUpdater);
        }

        super.onStop();
	}

	/**
	 * Reference equality filters out callbacks from a state object that a newer request has
	 * replaced. The work runs later through mHandler rather than inline in the callback.
	 */
	@Override
	public void onSyncCloudListStateChanged(SyncCloudState syncCloudListState)
	{
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "onSyncCloudListStateChanged()");
        if(syncCloudListState != null && syncCloudListState == mSyncCloudListState)
        {
            if(Constants.LOG_DEBUG)     APLog.d(TAG, "Now");
            mHandler.post(mGalleryCloudListRunnable);
        }
        else
        {
            if(Constants.LOG_DEBUG)     APLog.d(TAG, "Previous");
        }
	}

	private int currentPage = 0;
	private int previousTotal = 0;
	/**
	 * True while a page request is outstanding, which stops the scroll listener from firing
	 * another one. It is cleared when the row count grows, when a later page fails, and in
	 * onResume.
	 */
	private boolean loading = true;
    /**
     * Checks for null again because the state may have been cleared between the post and the run.
     */
    private final Runnable mGalleryCloudListRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(Constants.LOG_DEBUG) APLog.d(TAG, "mGalleryCloudListRunnable.run()");
            if(mSyncCloudListState != null)
            {
                updateGalleryList();
            }
        }
    };

    private Handler mHandler = new Handler()
    {
        private static final String TAG = "Handler";

        @Override
        public void handleMessage(Message msg)
        {
            if(Constants.LOG_DEBUG) APLog.d(TAG, "handleMessage()");
            switch(msg.what)
            {
                // The result code arrives in the message bundle under RESULT_KEY, put there by
                // mPreloadFileServiceCallback.
                case PRELOAD_FILE_SERVICE_NOTIFY_MSG:
                    Bundle bundle = msg.getData();
                    int result = bundle.getInt(RESULT_KEY);

                    // FINISH and DONE refresh the list; everything else only updates the title progress
                    switch(result)
                    {
                        case PreloadFileService.UpdateResult.UNKNOWN:
                        {
                            mTitleProgress.setVisibility(View.VISIBLE);
                            return;
                        }
                        case PreloadFileService.UpdateResult.FINISH:
                        {
                            break;
                        }
                        case PreloadFileService.UpdateResult.DONE:
                        {
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            break;
                        }
                        default:
                        {
                            mTitleProgress.setVisibility(View.INVISIBLE);
                            return;
                        }
                    }

                    // Rebinding the rows lets getView read thumbnails again from the folder that
                    // was handed to the preload service.
                    if(mGridAdapter != null)
                        ((BaseAdapter)mGridAdapter).notifyDataSetChanged();

                    // For music, the player bar and seek bar appear once a preload pass reports
                    // FINISH or DONE.
                    if(mType.equalsIgnoreCase(musicMediaType))
                    {
                        mPlayerLayout.setVisibility(View.VISIBLE);
                        mPlayerSeekBarLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * The service may call this on a binder thread, so the result is only packed into a message
     * for mHandler and no view is touched here.
     */
    private IPreloadFileServiceCallback mPreloadFileServiceCallback = new IPreloadFileServiceCallback.Stub()
    {
        private static final String TAG = "IPreloadFileServiceCallback";

        @Override
        public void notifyResult(int result) throws RemoteException
        {
            if(Constants.LOG_DEBUG) APLog.d(TAG, "notifyResult()");
            Message m = new Message();
            m.what = PRELOAD_FILE_SERVICE_NOTIFY_MSG;

            Bundle bundle = new Bundle();
            bundle.putInt(RESULT_KEY, result);
            m.setData(bundle);
            mHandler.sendMessage(m);
        }
    };
    /**
     * The cast to LocalBinder expects the player service to run in this process and hand back its
     * own object through getService.
     */
    private ServiceConnection mMPConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder)service;
            mService = binder.getService();
        }
        public void onServiceDisconnected(ComponentName arg0)
        {
            mService = null;
        }
    };
    /**
     * The callback is registered as soon as the binding connects. If registration throws, the
     * error is only logged and no results will arrive.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        private static final String TAG = "ServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            if(Constants.LOG_DEBUG) APLog.d(TAG, "onServiceConnected()");
            mPreloadFileService = IPreloadFileService.Stub.asInterface(service);

            try
            {
                mPreloadFileService.registerCallback(mPreloadFileServiceCallback);
            }
            catch(RemoteException e)
            {
                if(Constants.LOG_ERROR) APLog.e(TAG, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            if(Constants.LOG_DEBUG) APLog.d(TAG, "onServiceDisconnected()");
            mPreloadFileService = null;
        }
    };

    /**
     * True until a first page has been shown. It decides whether errors go into the empty view or
     * a toast, and whether RUNNING shows the title spinner.
     */
    private boolean isFirst = true;
    /**
     * Marks the end of the page being requested, so each request starts at mQueryStart minus the
     * limit. With a limit of, say, 20, the first request starts at 0, and one scroll makes this 40
     * and requests start 20.
     */
    private int mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
    /**
     * Total count parsed from a SUCCESS_GET_MEDIA message; it keeps its previous value when the
     * message is not a number.
     */
    private int mQueryTotal = 0;
    /**
     * This same list object goes to GridAdapter and to the player's setPlayList, so it is cleared
     * and appended in place and never replaced.
     */
    private ArrayList<MediaInfo> mMediaInfos = new ArrayList<MediaInfo>();
    
    /**
     * Acts on the current request's state. RUNNING only toggles spinners, while FINISHED is
     * handled by result type, and any other state is ignored.
     */
    private void updateGalleryList()
    {
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "updateGalleryList()");
        switch(mSyncCloudListState.getState())
        {
            case RUNNING:
            {
                // On the first load the empty view's spinner is already showing, so the title
                // spinner is used only for later pages.
                if(!isFirst)
                {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                    mTitleProgress.setVisibility(View.VISIBLE);
                }
                break;
            }
            case FINISHED:
            {
                switch(mSyncCloudListState.getResult())
                {
                    case FAILURE_NO_LOGIN:
                    {
                        // Clears the request and asks the user to log in; a successful login comes
                        // back through onActivityResult, which starts getCloudLevel.
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivityForResult(loginIntent, REQUEST_LOGIN);
                        mSyncCloudListState.setListener(null);
                        mSyncCloudListState = null;
                        break;
                    }
                    case FAILURE:
                    {
                        String msg = mSyncCloudListState.getMessage();
                        if(msg == null)
                        {
                            msg = getString(R.string.alert_msg_failure_connect_timeout);
                        }
                        // On the first load the message replaces the spinner in the empty view;
                        // later pages report the error as a toast and keep the rows already shown.
                        if(isFirst)
                        {
		                    ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
		                    prgoressBar.setVisibility(View.GONE);

		                    TextView textView = (TextView)mEmptyView.findViewById(R.id.loading_textview);
		                    textView.setText(msg);
                        }
                        else
                        {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            
                            // Rolls the page back so that the next scroll retries it. After a
                            // failed request for start 20 with a limit of 20, mQueryStart drops
                            // from 40 to 20, and the next scroll raises it to 40 again, which
                            // requests start 20 once more.
                            mQueryStart = mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                            // Clearing the flag lets the scroll listener request again.
                            loading = false;
                            if(mQueryTotal > Constants.DEFAULT_GALLERY_SEARCH_LIMIT && mQueryTotal > mQueryStart)
                            {
                                mGridMore.setVisibility(View.GONE);
                                mGridMore.setEnabled(false);
                            }
                        }
	                    mSyncCloudListState.setListener(null);
	                    mSyncCloudListState = null;                   	
                        break;
                    }
                    case SUCCESS_LEVEL:
                    {
                        // The default is one above NO_PERMISSION_LEVEL, so a message that is
                        // missing or not a number still counts as permitted and loads media.
                        int permission = NO_PERMISSION_LEVEL + 1;
                        try
                        {
                            permission = Integer.parseInt(mSyncCloudListState.getMessage());
                        }
                        catch (NumberFormatException e)
                        {
                        }
                        
                        if(permission == NO_PERMISSION_LEVEL)
                        {
	                        APUtility.setOAuthPreferences(getActivity(), null, null, null, 0);
	                        getActivity().showDialog(0);
	                        break;
                        }
	                    // Returning here skips hiding the title spinner, because the media request
	                    // has just been started.
	                    getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
	                    return;
                    }
                    case SUCCESS_GET_MEDIA:
                    {
                        try
                        {
                            mQueryTotal = Integer.parseInt(mSyncCloudListState.getMessage());
                        }
                        catch (NumberFormatException e)
                        {
                        }

                        // Thumbnails go to the preload service before the rows are bound, so
                        // getView can pick up cached files when the service reports back.
                        ArrayList<MediaInfo> mediaInfos = mSyncCloudListState.getMediaInfo();
                        
                        startPreloadFileService(mediaInfos);

                        setListView(mediaInfos);
                        
                        // The codec warning is shown only with the first page, and only on API
                        // level 4 or lower.
                        if(isFirst && Build.VERSION.SDK_INT <= 4)
                        {
                            Toast.makeText(getActivity(), getString(R.string.gallery_maybe_unsupport_codec), Toast.LENGTH_LONG).show();                        	
                        }

                        isFirst = false;
	                    mSyncCloudListState.setListener(null);
	                    mSyncCloudListState = null;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Reached after the FINISHED cases that use break; the SUCCESS_LEVEL case that
                // starts a new request returns before this point.
                mTitleProgress.setVisibility(View.GONE);
	            getActivity().setProgressBarIndeterminateVisibility(false);
                break;
            }
            default:
            {
                break;
            }
        }
    }
    
    /**
     * Merges one page into mMediaInfos and updates the list, the title count and the More button.
     * An empty first page shows the "no media" text instead of rows.
     */
    private void setListView(ArrayList<MediaInfo> infos)
    {
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "setGridView()");

        // Only an empty first page shows the "no media" text, and it drops earlier rows. An empty
        // later page appends nothing and keeps the rows already shown.
        if(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT == 0 && infos.size() <= 0)
        {
            mMediaInfos.clear();
            if(mGridAdapter != null)
            {
                ((BaseAdapter) mGridAdapter).notifyDataSetChanged();
            }
            ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
            prgoressBar.setVisibility(View.GONE);

            TextView textView = (TextView)mEmptyView.findViewById(R.id.loading_textview);
            textView.setText(R.string.gallery_no_any_media);
        }
        else
        {
            // The first page, whose start is 0, replaces the old rows; later pages are appended
            // after them.
            if(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT == 0)
            {
                mMediaInfos.clear();
            }
                    	
            mMediaInfos.addAll(infos);
            // The adapter is created lazily here on the first non-empty page and is reused for the
            // pages after it.
            if(mGridAdapter == null)
            {             	
                mGridAdapter = new GridAdapter(getActivity(), mMediaInfos);
                mGridView.setAdapter(mGridAdapter);
                mGridView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
            }
            ((BaseAdapter)mGridAdapter).notifyDataSetChanged();
                    
            // The title shows how many rows are loaded so far, not mQueryTotal.
            mTitleText.setText(getString(R.string.gallery_title_total_media, mMediaInfos.size()));

            // Hides the More button while the server reports more items than one page and more
            // than have been requested so far.
            if(mQueryTotal > Constants.DEFAULT_GALLERY_SEARCH_LIMIT && mQueryTotal > mQueryStart)
            {
                mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);
            }
        }
    }

    /**
     * Detaching the old state first means an earlier request that is still running can no longer
     * reach this fragment. The parameters go as strings in the order start, limit, type and
     * permission.
     */
    private void getCloudMedia(int start, int limit, int public_type)
    {
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "getCloudMedia()");

        if(mSyncCloudListState != null)
        {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(String.valueOf(start));
        parameters.add(String.valueOf(limit));
        parameters.add(mType);
        parameters.add(String.valueOf(public_type));

        // 12: media list request
        new GalleryCloudThread(getActivity(), mSyncCloudListState, 12, parameters).start();
    }

    /**
     * Uses the same replace-and-listen pattern as getCloudMedia, with no parameters; a
     * SUCCESS_LEVEL result then leads to a media request.
     */
    private void getCloudLevel()
    {
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "getCloudLevel()");

        if(mSyncCloudListState != null)
        {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        // 8: permission level request
        new SyncCloudThread(getActivity(), mSyncCloudListState, 8, null).start();
    }

    /**
     * Works on a copy, so shuffling leaves the displayed and shared list in order, and urls and
     * keys stay paired by index. If the preload service is not bound yet, this method does nothing
     * with the list.
     */
    private void startPreloadFileService(ArrayList<MediaInfo> infos)
    {
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "startPreloadFileService()");
        
        ArrayList<MediaInfo> copyInfos = new ArrayList<MediaInfo>();
        copyInfos.addAll(infos);

        Collections.shuffle(copyInfos);

        List<String> urls = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();
        for(MediaInfo info : copyInfos)
        {
            urls.add(info.getThumb());
            keys.add(info.getFileKey());
        }

        if(mPreloadFileService != null)
        {
            try
            {
                mPreloadFileService.start(APUtility.getPreferenceThumbnailFolder(getActivity()), urls, keys);
            }
            catch(RemoteException e)
            {
                if(Constants.LOG_ERROR) APLog.e(TAG, e.toString());
            }
        }        
    }

	/**
	 * The arguments must carry an "mType" string, because the views call equalsIgnoreCase on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

        mType    = getArguments().getString("mType");
		// Stored play type, where 0 means sequential and 1 shuffle; it picks the icon shown in
		// onCreateView.
		playType = APUtility.getPreferenceMediaPlayType(getActivity());
	}

    /**
     * Builds the views, wires the controls and binds both services. The handlers set up before
     * mGridView, mEmptyView and mGridMore are assigned below use those fields only when clicked,
     * by which time they are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "onCreateView()");

		super.onCreate(savedInstanceState);

		View v = inflater.inflate(R.layout.grid_list_activity, container, false);

		LayoutInflater factory = LayoutInflater.from(v.getContext());

        mTitleText = (TextView)v.findViewById(R.id.grid_title_text);
        mTitleProgress = (ProgressBar)v.findViewById(R.id.grid_title_progress);
        mTitleProgress.setVisibility(View.INVISIBLE);

        mMediaPermissionPrivate = (ImageButton) v.findViewById(R.id.media_permission_private);
        mMediaPermissionPublic  = (ImageButton) v.findViewById(R.id.media_permission_public);
		
		// The player controls are looked up and wired only for music; for other types those fields
		// stay null here.
		if(mType.equalsIgnoreCase(musicMediaType))
		{
			mPlayerLayout 			= (LinearLayout)v.findViewById(R.id.list_field_top_widget_player);
			mPlayerSeekBarLayout	= (LinearLayout)v.findViewById(R.id.playing_seek_bar_container);
        	mPlayerType             = (ImageButton)v.findViewById(R.id.button_player_type);
        	mPlayerPlay             = (ImageButton)v.findViewById(R.id.button_player_play);
        	mPlayerNext             = (ImageButton)v.findViewById(R.id.button_player_next);
        	mPlayerPrevious         = (ImageButton)v.findViewById(R.id.button_player_previous);
			mPlayerTitle			= (TextView)v.findViewById(R.id.player_title);

			if(playType==0){
				mPlayerType.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_sequential));
			}else {
				mPlayerType.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_shuffle));
			}


			// When the service has no playing id, it stops first and then toggles play and pause;
			// otherwise it toggles the current track. The play list is refreshed from mMediaInfos
			// in both cases.
			mPlayerPlay.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(mService != null)
					{
						String cpVlogId = mService.getPlayingId();

						mService.setPlayList(mMediaInfos);

						if(cpVlogId != null)
						{
							mService.processPlayPauseRequest();
						}
						else
						{
							mService.processStopRequest();
							mService.processPlayPauseRequest();
						}
					}
				}
			});

			// Moves on using the service's AutoNext cycle; the track choice is made by the
			// service.
			mPlayerNext.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(mService != null)
					{
						mService.playNextSong(MediaPlayerService.Cycle.AutoNext);
					}
				}
			});

			mPlayerPrevious.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Step back one track in the player service, stopping at the first: index 3
					// goes to 2, and both 1 and 0 go to 0. A tap before the service binds or
					// before any list has loaded does nothing.
					if(mService == null || mMediaInfos.size() <= 0)
					{
						return;
					}
					nowPlayingIndex = mService.getPlayingTrack();
					nowPlayingIndex = nowPlayingIndex-1<=0?0:Math.min(nowPlayingIndex-1, mMediaInfos.size()-1);
					url=mMediaInfos.get(nowPlayingIndex).getVideoUrl();
					mPlayerTitle.setText(mMediaInfos.get(nowPlayingIndex).getTitle());

					// The new track only starts if the service was playing; otherwise it is
					// left stopped.
					boolean wasPlaying = mService.isPlaying();
					// The play list is set before the track index, so the index refers to
					// mMediaInfos.
					mService.setPlayList(mMediaInfos);
					mService.setPlayingTrack(nowPlayingIndex);
					mService.processStopRequest();
					if (wasPlaying) {
						mService.processPlayPauseRequest();
					}
				}
			});

			mPlayerType.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// 0: sequential, 1: shuffle
					if(playType==0){
						// The new type is written to preferences before the service is told
						// through setPlayType.
						APUtility.setPreferenceMediaPlayType(getActivity(),1);
						mPlayerType.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_shuffle));
						playType=1;
						if(mService != null)
							mService.setPlayType();
					}else{
						APUtility.setPreferenceMediaPlayType(getActivity(),0);
						mPlayerType.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_sequential));
						playType=0;
						if(mService != null)
							mService.setPlayType();
					}
				}
			});
		}



        // Restores the stored permission and highlights the matching button.
        mediaPermission = APUtility.getPreferenceMediaPermission(getActivity());
        if(mediaPermission == 0)
        {
        	mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
        	mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
        }
        else
        {
        	mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
        	mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
        }

        // Either permission button flips the value between 0 and 1, whichever button is tapped. It
        // then stops playback and reloads from the first page, because the list is about to be
        // replaced.
        mMediaPermissionPublic.setOnClickListener(new View.OnClickListener()
        {
    		public void onClick(View v)
    		{
    			if(mService != null)
    			{
    				if(mService.isPlaying())
    				{
						mService.processPlayPauseRequest();
						mService.processStopRequest();
    				}
    			}
    			if(mediaPermission == 0)
    			{
    				APUtility.setPreferenceMediaPermission(getActivity(), 1);
    				mediaPermission = 1;
    	        	mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
    	        	mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
    			}
    			else
    			{
    				APUtility.setPreferenceMediaPermission(getActivity(), 0);
    				mediaPermission = 0;
    	        	mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
    	        	mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
    			}
                // With isFirst true, the reload shows its spinner and any error in the empty view.
                isFirst = true;

		        initialEmptyView();

                mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);

	            // Dropping the adapter makes the list show mEmptyView until setListView builds a
	            // new adapter for the first page.
	            mGridAdapter = null;
	   	        mGridView.setAdapter(mGridAdapter);
	   	        mGridView.setEmptyView(mEmptyView);

	   	        // Resets to the first page, so the request starts at 0.
	   	        mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
	   	        getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);	            		    			
    		}
        });

        // Behaves exactly like the public button: it flips the permission and reloads the first
        // page.
        mMediaPermissionPrivate.setOnClickListener(new View.OnClickListener()
        {
    		public void onClick(View v)
    		{
    			if(mService != null)
    			{
    				if(mService.isPlaying())
    				{
    					mService.processPlayPauseRequest();
    					mService.processStopRequest();
    				}
    			}
    			if(mediaPermission == 0)
    			{
    				APUtility.setPreferenceMediaPermission(getActivity(), 1);
    				mediaPermission = 1;
    	        	mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
    	        	mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
    			}
    			else
    			{
    				APUtility.setPreferenceMediaPermission(getActivity(), 0);
    				mediaPermission = 0;
    	        	mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
    	        	mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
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

        // Gridview
        mGridView = (ListView) v.findViewById(R.id.grids);

		// Inflated with no parent and added full-size to the activity's content; onDestroyView
		// removes it again.
		mEmptyView = (LinearLayout)factory.inflate(R.layout.loading_activity, null);

		getActivity().addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		mGridView.setEmptyView(mEmptyView);

		// For music, the tapped row becomes the service's track. A tap on the track that is
		// already loaded toggles play and pause, while any other track is stopped and started. For
		// other types, the video URL opens MediaPlayerActivity.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
			{
				if(mMediaInfos.size() > 0)
				{
					if(mType.equalsIgnoreCase(musicMediaType))
					{
						if(mService != null)
						{
							String cpVlogId = mService.getPlayingId();

							mService.setPlayList(mMediaInfos);
							mService.setPlayingTrack(position);

							// Tracks are matched by vlog id, ignoring case, against the id the
							// service reports as playing.
							if(cpVlogId != null && cpVlogId.equalsIgnoreCase(mMediaInfos.get(position).getVlogId()))
							{
								mService.processPlayPauseRequest();
							}
							else
							{
								mService.processStopRequest();
								mService.processPlayPauseRequest();
							}
						}
					}
					else
					{
						Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
						intent.putExtra("video_url", mMediaInfos.get(position).getVideoUrl());
						startActivity(intent);
					}
				}
			}
		});

		// Shows a detail dialog with the cached thumbnail and the text fields. The thumbnail file
		// is decoded at full size, and an OutOfMemoryError only leaves the image empty.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id)
			{
				if(mMediaInfos.size() > 0)
				{
					View gridItemDetail = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_detail, null);

			    	ImageView gridImage = (ImageView)gridItemDetail.findViewById(R.id.gird_item_thumb);
			    	TextView  gridData = (TextView)gridItemDetail.findViewById(R.id.grid_item_data);

			    	// The cache file is named by the item's file key inside the thumbnail folder
			    	// from preferences, the same path getView uses.
			    	File file = new File(APUtility.getPreferenceThumbnailFolder(getActivity()) + "/" + mMediaInfos.get(position).getFileKey());
			    	if(file.exists())
			    	{
			    		try
			    		{
							Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
			    			gridImage.setImageBitmap(bm);
			    		}
			    		catch(OutOfMemoryError e)
			    		{
			                if(Constants.LOG_ERROR)     APLog.e(TAG, e.toString());
			    		}
			    	}
			    	else
			    	{
			    		gridImage.setImageBitmap(null);
			    	}

			    	gridData.setText(mMediaInfos.get(position).getTitle() + "\n" + 
			    	                 mMediaInfos.get(position).getPubTime() + "\n" + 
			    			         mMediaInfos.get(position).getDuration() + "\n" + 
			                         mMediaInfos.get(position).getDescription());

		          	AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		          		
		    	    alertDialog.setView(gridItemDetail);
		    	    alertDialog.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener()
		    	    {
		    	        public void onClick(DialogInterface dialog, int whichButton)
		    	        {
		    	        	
		    	        }
		    	    });
		          	alertDialog.show();
				}
		        // Returning true consumes the long press so the item click does not also fire.
		        return true;
			}			
		});

		mMoreProgress = (ProgressBar)v.findViewById(R.id.grids_more_progress);

		// Loads more rows as the user scrolls. With a limit of 20 and 8 rows visible, a first page
		// of 20 rows gives 20 - 8 = 12 <= 0 + 20, so the next page is requested as soon as loading
		// is false.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			private int visibleThreshold = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				APLog.e("onscroll","Onscroll Loading: flag = "+loading+"totalItemCount:"+totalItemCount+"previousTotal"+previousTotal);
				// A reload can leave fewer rows than before, so the count is tracked from the
				// shorter list.
				if(totalItemCount < previousTotal)
				{
					previousTotal = totalItemCount;
				}
				// A rise in the row count above previousTotal marks the last page as arrived; that
				// clears loading and counts the page in currentPage.
				if(loading)
				{
					if(totalItemCount > previousTotal)
					{
						loading = false;
						previousTotal = totalItemCount;
						currentPage++;
					}
				}

				APLog.e("scrolling count ","loading:"+loading+"visibleItemCount:"+visibleItemCount+"firstVisibleItem:"+firstVisibleItem+"visibleThreshold:"+visibleThreshold);

				if(!loading && totalItemCount > 0 && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
				{
					// Advances the page end before the request, which then starts at the old
					// mQueryStart; a failure rolls this back in updateGalleryList.
					mQueryStart = mQueryStart + Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                    mGridMore.setVisibility(View.GONE);
                    mGridMore.setEnabled(false);

					getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
					loading = true;
				}
			}
		});

		// Requests the next page the same way the scroll listener does, but leaves the loading
		// flag untouched.
		mGridMore = (Button)v.findViewById(R.id.grids_more_button);
		mGridMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mQueryStart = mQueryStart + Constants.DEFAULT_GALLERY_SEARCH_LIMIT;

                mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);

				getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
			}
		});


		// Starting the player service before binding keeps it running after this fragment unbinds
		// in onDestroy.
		v.getContext().startService(new Intent(v.getContext(), MediaPlayerService.class));
		Intent intent = new Intent(v.getContext(), MediaPlayerService.class);


		v.getContext().bindService(intent, mMPConnection, Context.BIND_AUTO_CREATE);
        // The preload service is bound by its interface name; the callback is registered in
        // mConnection once the binding connects.
        v.getContext().bindService(new Intent(IPreloadFileService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);

        return v;
    }

	/**
	 * Resets the scroll paging state, then restarts loading according to whether a request was
	 * left pending and whether a first page was ever shown.
	 */
	@Override
	public void onResume()
	{
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "onResume()");

        APUtility.setPreferenceGalleryTab(getActivity(), Constants.MUSIC_TAB);
		loading = false;
		previousTotal = 0;
		currentPage = 0;

		super.onResume();

        // A request left from before the pause is reattached and checked. The list is then reset
        // and the first page is requested again, which replaces that request.
        if(mSyncCloudListState != null)
        {
            mSyncCloudListState.setListener(this);
            updateGalleryList();

            mGridAdapter = null;
   	        mGridView.setAdapter(mGridAdapter);
   	        mGridView.setEmptyView(mEmptyView);

   	        mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
   	        getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
        }

        // First visit with no request pending: shows a zero count and requests the first page.
        if(isFirst && mSyncCloudListState == null)
        {
            mTitleText.setText(getString(R.string.gallery_title_total_media, 0));
            mGridMore.setVisibility(View.GONE);
            mGridMore.setEnabled(false);

            getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT, Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
        }
        else if(mSyncCloudListState == null)
        {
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

    /**
     * Detaches the listener so results stop reaching the paused fragment, drops any queued list
     * update, and cancels preloading. onResume reattaches or starts a new request.
     */
    @Override
    public void onPause()
    {
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "onPause()");

        if(mSyncCloudListState != null)
        {
            mSyncCloudListState.setListener(null);
        }

        mHandler.removeCallbacks(mGalleryCloudListRunnable);
        
        if(mPreloadFileService != null)
        {
            try
            {
                mPreloadFileService.cancel();
            }
            catch(RemoteException e)
            {
                if(Constants.LOG_ERROR) APLog.e(TAG, e.toString());
            }
        }

        super.onPause();
    }

	@Override
	public void onDestroyView()
	{
		// The empty view sits on the activity's content, so it leaves with this fragment's view.
		if(mEmptyView != null && mEmptyView.getParent() != null)
		{
			((ViewGroup) mEmptyView.getParent()).removeView(mEmptyView);
		}
		super.onDestroyView();
	}

	/**
	 * Unregisters the preload callback before unbinding both services, then releases the
	 * MediaPlayer field and the last decoded bitmap.
	 */
	@Override
	public void onDestroy()
	{
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "onDestroy()");
		super.onDestroy();

		if(mPreloadFileService != null)
        {
            try
            {
                mPreloadFileService.unregisterCallback(mPreloadFileServiceCallback);
            }
            catch(RemoteException e)
            {
                if(Constants.LOG_ERROR) APLog.e(TAG, e.toString());
            }
        }
		getActivity().unbindService(mConnection);
		getActivity().unbindService(mMPConnection);
		mediaPlayer.release();

		// mBitmap holds only the thumbnail that getView decoded most recently.
		if(mBitmap != null && !mBitmap.isRecycled()) 
		{
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "onSaveInstanceState()");

        super.onSaveInstanceState(outState);
    }

    /**
     * After a login result, isFirst is set so the first page reports into the empty view, and the
     * permission level is fetched, which then leads to a media request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(Constants.LOG_DEBUG)     APLog.d(TAG, "onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
				case REQUEST_LOGIN:
				{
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
     * Puts the empty view back to its spinner and loading text before a fresh first-page load.
     */
    private void initialEmptyView()
    {
        ProgressBar prgoressBar = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
        prgoressBar.setVisibility(View.VISIBLE);

        TextView textView = (TextView)mEmptyView.findViewById(R.id.loading_textview);
        textView.setText(getString(R.string.gallery_loading));
    }

    /**
     * Sets the permission from the given value, where 1 means public and any other value private,
     * rather than flipping it. It then stops playback and reloads the first page like the buttons
     * do, and calls super only at the end.
     */
    @Override
    public void onChangeViewPermission(int permission)
    {
		if(mService != null)
		{
			if(mService.isPlaying())
			{
				mService.processPlayPauseRequest();
				mService.processStopRequest();
			}
		}
        if(permission == 1)
        {
            APUtility.setPreferenceMediaPermission(getActivity(), 1);
            mediaPermission = 1;
            mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
            mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));			
        }
        else
        {
            APUtility.setPreferenceMediaPermission(getActivity(), 0);
            mediaPermission = 0;
            mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
            mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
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

        super.onChangeViewPermission(permission);
    }
    
    private Bitmap mBitmap = null;
    /**
     * Binds rows from the shared mMediaInfos list. getItem and getItemId both return the position
     * rather than the MediaInfo.
     */
    public class GridAdapter extends BaseAdapter
    {
        private Context mContext;
        private ArrayList<MediaInfo> mMediaInfos;
        
        public GridAdapter(Context context, ArrayList<MediaInfo> infos)
        {
            this.mContext = context;
            this.mMediaInfos = infos;
        }

        @Override
        public int getCount()
        {
            return mMediaInfos.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	View view = convertView;
            ImageView imageView = null;

            // A new row stores its icon ImageView as the tag, so a recycled row does not need to
            // look it up again.
            if(convertView == null)
            {
                view = LayoutInflater.from(mContext).inflate(R.layout.grid_list_item, null);
                imageView = (ImageView)view.findViewById(R.id.icon);
                view.setTag(imageView);
            }
            else
            {
                imageView = (ImageView)view.getTag();
            }

            // Music rows show a fixed icon, plus a status marker set from the status that the
            // Updater writes.
            if(mType.equalsIgnoreCase(musicMediaType))
            {
            	ImageView statusView = (ImageView)view.findViewById(R.id.status_icon);
            	imageView.setImageResource(R.drawable.ic_music_icon);
            	
            	// status 1 marks the track that is playing now
            	if(mMediaInfos.get(position).getStatus() == 1)
            	{
            		statusView.setVisibility(View.VISIBLE);
            	}
            	else
            	{
            		statusView.setVisibility(View.GONE);
            	}
            }
            else
            {
            	// Other rows decode the cached thumbnail on every bind. A missing file clears the
            	// image so that a recycled row does not keep the previous item's picture.
            	File file = new File(APUtility.getPreferenceThumbnailFolder(getActivity()) + "/" + mMediaInfos.get(position).getFileKey());
                if(file.exists())
                {
                    try
                    {
                    	mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    	imageView.setImageBitmap(mBitmap);
                    }
                    catch(OutOfMemoryError e)
                    {
                        if(Constants.LOG_ERROR)     APLog.e(TAG, e.toString());
                    }
                }
                else
                {
                    imageView.setImageBitmap(null);
                }
            }

            TextView mediaTitle = (TextView)view.findViewById(R.id.media_title);
            TextView mediaSubTitle = (TextView)view.findViewById(R.id.media_sub_title);
            mediaTitle.setText(mMediaInfos.get(position).getTitle());
            // The subtitle shows the duration on one line and the publish time and description on
            // the next.
            mediaSubTitle.setText(mMediaInfos.get(position).getDuration() + "\n" + 
                                  mMediaInfos.get(position).getPubTime() + " " + 
                		          mMediaInfos.get(position).getDescription());

            TextView mediaDuration = (TextView)view.findViewById(R.id.duration);
            mediaDuration.setText(mMediaInfos.get(position).getDuration());
            return view;
        }
    }

	/**
	 * 0 means sequential and 1 shuffle, loaded from preferences in onCreate and flipped by the
	 * play type button.
	 */
	private int playType = 0;
	/**
	 * Released in onDestroy; the player controls here act through mService instead.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean isPlaying = false;
	private boolean isShuffle = false;
	/**
	 * Set only by the previous button, as the clamped track index given to the service.
	 */
	private int  nowPlayingIndex = 0;

	/**
	 * Polls the player service on updateHandler. stopUpdater sets a flag that makes the next run
	 * exit without reposting.
	 */
	private class Updater implements Runnable
	{
		boolean endRunnable;

		public void stopUpdater()
		{
			endRunnable = true;
		}

		@Override
		public void run()
		{
			if(!endRunnable)
			{
				// Any exception in a tick is caught below, so the next tick is still posted.
				try
				{
					// Shows a non-cancelable dialog while the service prepares a stream and
					// dismisses it once preparing ends.
					if (mService != null && mService.isPreparing()) {
						if (progressDialog == null || !progressDialog.isShowing()) {
							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setMessage(getResources().getString(R.string.alert_msg_wait_for_streaming));
							progressDialog.setCancelable(false);
							progressDialog.show();
						}
					} else if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}


					// The controls are looked up again from the activity on each tick rather than
					// kept from onCreateView.
					mPlayerType = (ImageButton) getActivity().findViewById(R.id.button_player_type);
					mPlayerPlay = (ImageButton) getActivity().findViewById(R.id.button_player_play);
					mPlayerNext = (ImageButton) getActivity().findViewById(R.id.button_player_next);
					mPlayerPrevious = (ImageButton) getActivity().findViewById(R.id.button_player_previous);
					mPlayerTime = (TextView) getActivity().findViewById(R.id.player_time);
					mPlayerTitle = (TextView) getActivity().findViewById(R.id.player_title);

					// A new listener is attached on each tick; only changes made by the user's
					// drag are sent to the service as a new position.
					SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && mService != null) {
								mService.setPosition(progress);

							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					};
					mPlayerSeekBar = (SeekBar) getActivity().findViewById(R.id.playingSeekBar);
					mPlayerSeekBar.setOnSeekBarChangeListener(listener);

					// Marks only the row at the service's track index with status 1 and all others
					// with 0, then rebinds the rows so the marker moves.
					if(mService.getPlayingTrack() >= 0 && mService.getPlayingTrack() < mMediaInfos.size())
					{
						// mark only the playing track
						for(int i = 0; i < mMediaInfos.size(); i++)
						{
							mMediaInfos.get(i).setStatus(0);
						}
						mMediaInfos.get(mService.getPlayingTrack()).setStatus(1);

						try
						{
							((BaseAdapter)mGridAdapter).notifyDataSetChanged();
						}
						catch(Exception e)
						{

						}
					}

					if(mService != null)
					{
						if(mService.isPlaying())
						{
							int millis = mService.getPosition();
							int millis2 = mService.getDuration();

							mPlayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_pause));
							mPlayerTitle.setText(mService.getTitle());
							// Formats position and duration as minutes and seconds, padding spaces
							// with zeros: 75000 ms gives " 1:15", which becomes "01:15", and 5000
							// ms gives " 0: 5", which becomes "00:05".
							mPlayerTime.setText(String.format("%2d:%2d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))
									.replace(" ", "0") + "/" + String.format("%2d:%2d", TimeUnit.MILLISECONDS.toMinutes(millis2), TimeUnit.MILLISECONDS.toSeconds(millis2) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis2))).replace(" ", "0"));

							// The seek bar range is the track duration in the service's units, so
							// its progress can be set straight from getPosition.
							mPlayerSeekBar.setMax(mService.getDuration());
							mPlayerSeekBar.setProgress(mService.getPosition());
						}
						else if(mService.isPause())
						{
							mPlayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_play));
							mPlayerTitle.setText(mService.getTitle());
							mPlayerSeekBar.setMax(mService.getDuration());
							mPlayerSeekBar.setProgress(mService.getPosition());
						}
						else
						{
							mPlayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_player_play));
						}
					}

				}catch (Exception e) {
				}
				// Reposts itself every 500 ms until stopUpdater is called or onStop removes the
				// pending post.
				updateHandler.postDelayed(this, 500);
			}
		}
	}
}
