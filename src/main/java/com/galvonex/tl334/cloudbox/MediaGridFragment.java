/*
 * Lists cloud media a page at a time and keeps the rows' thumbnails filled in by a bound preload
 * service. Each request creates a fresh SyncCloudState with this fragment as its listener and runs
 * it on a worker thread. State changes are posted through mHandler to updateGalleryList, which
 * appends a page to mMediaInfos, shows an error, opens the login screen or checks the account
 * level. Only the latest state is listened to, so late results of a replaced request are ignored,
 * and paging is driven by mQueryStart, which is advanced by scrolling or the more button and
 * rolled back on failure. The preload service reports through an AIDL callback whose codes become
 * Messages on mHandler, and these redraw the rows so they re-read thumbnail files from disk.
 */
package com.galvonex.tl334.cloudbox;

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
 * Serves as the listener of whichever SyncCloudState is current. mSyncCloudListState holds that
 * state and is null when no request is pending or its result has been handled.
 */
public class MediaGridFragment extends BaseFragment implements SyncCloudListener{
	private static final String TAG = "MediaGridActivity";
    private static final String RESULT_KEY = "result";
    private static final int NO_PERMISSION_LEVEL = 0;
    private static final int PRELOAD_FILE_SERVICE_NOTIFY_MSG = 1;
    private final int REQUEST_LOGIN = 0;
    private final int RESULT_OK = 0;
    private ListView mGridView;
    private ListAdapter mGridAdapter;
    private Button mGridMore;
    private ProgressBar mMoreProgress;
    private TextView mTitleText;
    private String url;
    private LinearLayout mPlayerLayout;
    private LinearLayout mPlayerSeekBarLayout;
    private ProgressBar mTitleProgress;
    private SyncCloudState mSyncCloudListState;
    private LinearLayout mEmptyView;
    private ImageButton mMediaPermission;
    private ImageButton mMediaPermissionPrivate;
    private ImageButton mMediaPermissionPublic;
    
    /**
     * Current public/private filter, 0 or 1. It is read from preferences when the view is built,
     * flipped by either permission button, and sent as the last request parameter.
     */
    private int mediaPermission;
    
    

    /**
     * Sent as the third parameter of every media request.
     */
    private String mType;
  

    @Override
    public void onStart() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onStart()");
        super.onStart();
    }

    /**
     * Resets the empty view so a spinner or an old message isn't left showing; initialEmptyView
     * restores the loading look when a reload starts.
     */
    @Override
    public void onStop() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onStop()");
        ProgressBar prgoressBar = (ProgressBar) mEmptyView
                .findViewById(R.id.loading_progress);
        prgoressBar.setVisibility(View.GONE);
        TextView textView = (TextView) mEmptyView
                .findViewById(R.id.loading_textview);
        textView.setText("");
        super.onStop();
    }

    /**
     * May be called from the worker thread. Only the state this fragment currently tracks is acted
     * on, and the work is posted to mHandler so that views are touched on the handler's thread. A
     * state replaced by a newer request only logs "Previous".
     */
    @Override
    public void onSyncCloudListStateChanged(SyncCloudState state) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onSyncCloudListStateChanged()");
        if (state != null && state == mSyncCloudListState) {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "Now");
            mHandler.post(mGalleryCloudListRunnable);
        } else {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "Previous");
        }
    }

    /**
     * Checks the state again when it runs, because a result handled earlier or a new request may
     * have cleared or replaced it after the post.
     */
    private final Runnable mGalleryCloudListRunnable = new Runnable() {
        public void run() {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "mGalleryCloudListRunnable.run()");
            if (mSyncCloudListState != null) {
                updateGalleryList();
            }
        }
    };

    /**
     * While RUNNING, only later loads show the title spinner, since the first load already shows
     * the empty view's spinner. When FINISHED, the FAILURE, FAILURE_NO_LOGIN and SUCCESS_GET_MEDIA
     * results detach and clear the state, so onResume treats the request as done.
     */
    private void updateGalleryList() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "updateGalleryList()");
        switch (mSyncCloudListState.getState()) {
        case RUNNING:
            
            if (!mIsFirst) {
                getActivity().setProgressBarIndeterminateVisibility(true);
                mTitleProgress.setVisibility(View.VISIBLE);
            }
            break;

        case FINISHED:
            switch (mSyncCloudListState.getResult()) {
            case FAILURE:
                // A failure with no message is reported as a connection timeout.
                String msg = mSyncCloudListState.getMessage();
                if (msg == null) {
                    msg = getString(R.string.alert_msg_failure_connect_timeout);
                }
                // On the first load the error replaces the loading text in the empty view. On
                // later pages it is shown as a toast, mQueryStart is moved back one page so the
                // next attempt asks for the same offset, and loading is cleared so scrolling can
                // retry.
                if (mIsFirst) {
                    ProgressBar prgoressBar = (ProgressBar) mEmptyView
                            .findViewById(R.id.loading_progress);
                    prgoressBar.setVisibility(View.GONE);
                    TextView textView = (TextView) mEmptyView
                            .findViewById(R.id.loading_textview);
                    textView.setText(msg);
                } else {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
                            .show();
                    mQueryStart -= Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                    loading = false;
                    if (mQueryTotal > Constants.DEFAULT_GALLERY_SEARCH_LIMIT
                            && mQueryTotal > mQueryStart) {
                        mGridMore.setVisibility(View.GONE);
                        mGridMore.setEnabled(false);
                    }
                }
                // Once cleared, onResume sees no pending request and takes one of its reload
                // branches.
                mSyncCloudListState.setListener(null);
                mSyncCloudListState = null;
                break;

            case FAILURE_NO_LOGIN:
                // The login result comes back in onActivityResult under REQUEST_LOGIN, which
                // starts the level check.
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                startActivityForResult(loginIntent, REQUEST_LOGIN);
                mSyncCloudListState.setListener(null);
                mSyncCloudListState = null;
                break;

            case SUCCESS_GET_MEDIA:
                try {
                    // The message carries the total count as a decimal string. If it doesn't
                    // parse, mQueryTotal keeps its last value.
                    mQueryTotal = Integer.parseInt(mSyncCloudListState.getMessage());
                } catch (NumberFormatException e) {

                }
                ArrayList<MediaInfo> mediaInfos = mSyncCloudListState.getMediaInfo();
                // The service receives its own shuffled copy of the page, and fetching starts
                // before the rows are shown.
                startPreloadFileService(mediaInfos);
                setListView(mediaInfos);
                
                if (mIsFirst) {
                    if (Build.VERSION.SDK_INT <= 4) {
                        Toast.makeText(getActivity(),
                                getString(R.string.gallery_maybe_unsupport_codec),
                                Toast.LENGTH_LONG).show();
                    }
                }
                // From here on, RUNNING shows the title spinner and failures become toasts.
                mIsFirst = false;
                mSyncCloudListState.setListener(null);
                mSyncCloudListState = null;
                
                break;

            case SUCCESS_LEVEL:
                // Defaults to 1, so a message that isn't a number counts as having access and the
                // media request goes ahead.
                int permission = 1;
                try {
                    permission = Integer.parseInt(mSyncCloudListState.getMessage());
                } catch (NumberFormatException e) {

                }

                // Level zero clears the stored OAuth values and asks the activity to show its
                // dialog 0.
                if (permission == NO_PERMISSION_LEVEL) {
                    APUtility.setOAuthPreferences(getActivity(), null, null, null, 0L);
                    getActivity().showDialog(0);
                } else {
                    // Requests the page at the current offset and returns at once, so the spinners
                    // stay up for the new request that now replaces this state.
                    getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
                            Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
                    return;
                }
                break;
            }
           
            // Reached by every finished result except a nonzero level, which returned above.
            mTitleProgress.setVisibility(View.GONE);
            getActivity().setProgressBarIndeterminateVisibility(false);
            break;
        }
    }

    /**
     * All rows loaded so far across pages. The adapter holds this same list, so appending here and
     * calling notifyDataSetChanged is what shows the new rows.
     */
    private ArrayList<MediaInfo> mMediaInfos = new ArrayList<MediaInfo>();

    /**
     * A page is the first when mQueryStart minus the limit is 0. An empty first page shows the
     * no-media text, and a non-empty one first clears the rows of any earlier load. A new adapter
     * is built only after a reset has set mGridAdapter to null; later pages reuse it. The title
     * shows the row count.
     */
    private void setListView(ArrayList<MediaInfo> infos) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "setGridView()");
        if (mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT == 0
                && infos.size() <= 0) {
            ProgressBar prgoressBar = (ProgressBar) mEmptyView
                    .findViewById(R.id.loading_progress);
            prgoressBar.setVisibility(View.GONE);
            TextView textView = (TextView) mEmptyView
                    .findViewById(R.id.loading_textview);
            textView.setText(R.string.gallery_no_any_media);
        } else {
            if (mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT == 0) {
                mMediaInfos.clear();
            }
            mMediaInfos.addAll(infos);

            if (mGridAdapter == null) {
    			mGridAdapter = new GridAdapter(getActivity(), mMediaInfos);
                mGridView.setAdapter(mGridAdapter);
                mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            }
            ((BaseAdapter) mGridAdapter).notifyDataSetChanged();
            mTitleText.setText(getString(R.string.gallery_title_total_media,
                    mMediaInfos.size()));
            if (mQueryTotal > Constants.DEFAULT_GALLERY_SEARCH_LIMIT
                    && mQueryTotal > mQueryStart) {
            }
        }
    }

    /**
     * End offset of the last requested page; each request asks for the page that starts one limit
     * below it. With a limit of 20, it starts at 20, so the first request uses offset 0. A scroll
     * or a press of the more button raises it to 40 and asks from 20, and a failure lowers it back
     * to 20.
     */
    private int mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
    /**
     * Total count reported with the last media page; 0 until a page arrives.
     */
    private int mQueryTotal = 0;

    /**
     * Detaching the old state first means the results of a request still running are dropped once
     * this one starts. The thread receives start, limit, type and public type, in that order, as
     * strings.
     */
    private void getCloudMedia(int start, int limit,int public_type) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "getCloudMedia()");
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);

        // Create parameters
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(String.valueOf(start));
        parameters.add(String.valueOf(limit));
        parameters.add(mType);
        parameters.add(String.valueOf(public_type));
		
        // Start to get media list
        new GalleryCloudThread(getActivity(), mSyncCloudListState,
                12, parameters)
                .start();
    }

    /**
     * Replaces any pending request in the same way and runs a thread with no parameters;
     * updateGalleryList handles its result like any other state.
     */
    private void getCloudLevel() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "getCloudLevel()");
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(null);
        }
        mSyncCloudListState = new SyncCloudState();
        mSyncCloudListState.setListener(this);
		

        // Start to get account info
        new SyncCloudThread(getActivity(), mSyncCloudListState,
                8, null).start();
    }

    /**
     * Bound to the looper of the thread that creates the fragment. It does the view work for both
     * state changes and preload notifications.
     */
    private Handler mHandler = new Handler() {
        private static final String TAG = "Handler";

        @Override
        public void handleMessage(Message msg) {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "handleMessage()");
            switch (msg.what) {
            // Unpacks the code that the callback stored under RESULT_KEY.
            case PRELOAD_FILE_SERVICE_NOTIFY_MSG:
                Bundle data = msg.getData();
                int result = data.getInt(RESULT_KEY);
                // Result codes reported by the preload service
                switch (result) {
                // UNKNOWN only shows the title spinner without redrawing. FINISH redraws, DONE
                // redraws and hides the spinner, and any other code hides it without redrawing.
                case PreloadFileService.UpdateResult.UNKNOWN:
                    mTitleProgress.setVisibility(View.VISIBLE);
                    return;
                case PreloadFileService.UpdateResult.FINISH:
                    break;
                case PreloadFileService.UpdateResult.DONE:
                    mTitleProgress.setVisibility(View.INVISIBLE);
                    break;
                default:
                    mTitleProgress.setVisibility(View.INVISIBLE);
                    return;
                }
                // The adapter is null between a reset and the first page, when there are no rows
                // to redraw.
                if(mGridAdapter!=null)
                {
                    ((BaseAdapter) mGridAdapter).notifyDataSetChanged();
                }
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    private IPreloadFileService mPreloadFileService;
    /**
     * Called by the preload service, possibly on a binder thread, so it only packs the code into a
     * Message for mHandler instead of touching views.
     */
    private IPreloadFileServiceCallback mPreloadFileServiceCallback = new IPreloadFileServiceCallback.Stub() {
        private static final String TAG = "IPreloadFileServiceCallback";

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
     * Keeps mPreloadFileService set only while bound. startPreloadFileService, onPause and
     * onDestroy skip the service when it is null, so a page that arrives before the connection is
     * made is not preloaded at that time.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "ServiceConnection";

        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "onServiceConnected()");
            }
            mPreloadFileService = IPreloadFileService.Stub.asInterface(service);
            // If registration fails, preloads still start but report no progress, so rows pick up
            // new thumbnails only on their next redraw.
            try {
                mPreloadFileService
                        .registerCallback(mPreloadFileServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    APLog.e(TAG, e.toString());
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (Constants.LOG_DEBUG) {
                APLog.d(TAG, "onServiceDisconnected()");
            }
            mPreloadFileService = null;
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
  
    
    getArguments();
    // Every request from this fragment sends this value as its type parameter.
    mType = "2";
    }
    /**
     * Builds the list and its empty view, the click, long-press and scroll handlers, the
     * permission switch and the more button, then binds the preload service. The first request is
     * made in onResume, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreateView()");
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.grid_list_activity, container ,false);
        LayoutInflater factory = LayoutInflater.from(v.getContext());
        mTitleText = (TextView) v.findViewById(R.id.grid_title_text);
        mTitleProgress = (ProgressBar) v.findViewById(R.id.grid_title_progress);
        mTitleProgress.setVisibility(View.INVISIBLE);
        mMediaPermissionPrivate=(ImageButton)v.findViewById(R.id.media_permission_private);
       
        mMediaPermissionPublic=(ImageButton)v.findViewById(R.id.media_permission_public);
        mGridView = (ListView) v.findViewById(R.id.grids);  
        // Added below the list, where it takes the list's room while the list is empty, and used as
        // the list's empty view. Its progress bar and text are reused for loading, error and
        // no-media messages.
        mEmptyView = (LinearLayout) factory.inflate(
                R.layout.loading_activity, null);
        ((ViewGroup) v).addView(mEmptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mGridView.setEmptyView(mEmptyView);
        mGridView.setEmptyView(mEmptyView);
        // Opens the row's video URL with any app that handles video; the size check guards against
        // a click while the list is empty.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                if (mMediaInfos.size() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(mMediaInfos.get(position).getVideoUrl()), "video/*");
                    startActivity(intent);
                    
                }

            }
        });
       
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
          

          

            

            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v,
                    int position, long id) {
                // Shows the thumbnail with the title, publish time, duration and description in a
                // dialog. A missing thumbnail file clears the image, and one too large to decode
                // only logs.
                if (mMediaInfos.size() > 0) {
                    
                    LayoutInflater factory = LayoutInflater.from(getActivity());
                    View gridItemDetail= factory.inflate(R.layout.grid_item_detail,
                              null);
                    ImageView gridImage = (ImageView) gridItemDetail.findViewById(R.id.gird_item_thumb);
                    TextView gridData =(TextView) gridItemDetail.findViewById(R.id.grid_item_data);
                    // The file name is the media's file key, the same key that was handed to the
                    // preload service.
                    File file = new File(APUtility
                            .getPreferenceThumbnailFolder(getActivity())
                            + "/" + mMediaInfos.get(position).getFileKey());
                    if (file.exists()) {
                        try {
                            Bitmap bm = BitmapFactory.decodeFile(file
                                    .getAbsolutePath());
                            gridImage.setImageBitmap(bm);
                        } catch (OutOfMemoryError e) {
                            if (Constants.LOG_ERROR) {
                                APLog.e(TAG, e.toString());
                            }
                        }
                    } else {
                        gridImage.setImageBitmap(null);
                    }
                    gridData.setText(mMediaInfos.get(position).getTitle()+"\n"+mMediaInfos.get(position).getPubTime()+"\n"+mMediaInfos.get(position).getDuration()+"\n"+mMediaInfos.get(position).getDescription());	
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            getActivity());
                    alertDialog.setView(gridItemDetail);
                    // The OK button does nothing itself; pressing it only dismisses the dialog.
                    alertDialog.setPositiveButton(
                            R.string.alert_label_ok_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                }
                            });
                    alertDialog.show();
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        mMoreProgress = (ProgressBar) v.findViewById(R.id.grids_more_progress);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
          
    
            // How close to the end, in rows, the list may come before the next page is requested;
            // it equals the page size.
            private int visibleThreshold = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
             
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
    
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                	APLog.e("onscroll","Onscroll Loading: flag = " + loading+"totalItemCount:"+totalItemCount+"previousTotal"+previousTotal);
                    // A reload can leave fewer rows than before, so the count is tracked from the
                    // shorter list.
                    if (totalItemCount < previousTotal) {
                        previousTotal = totalItemCount;
                    }
                    // While a page is pending, a larger item count means the page has arrived, so
                    // loading ends and the new count becomes the baseline. If a page comes back
                    // empty, the count never grows and loading stays set until a failure or
                    // onResume clears it, so no further pages are requested.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                            currentPage++;
                        }
                    }
                    // Load the next page when the end of the list comes near
                    if (!loading && totalItemCount > 0
                            && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    	// With a page size of 20, 20 rows, 8 visible and the first visible at 0:
                    	// 20 - 8 = 12 <= 0 + 20, so a second page is requested as soon as the
                    	// first is shown.
                    	mQueryStart += Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                    	mGridMore.setVisibility(View.GONE);
                        mGridMore.setEnabled(true);
                     
                    	getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
                                Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);

                       
                        // Set after the request so that later onScroll calls wait for the row
                        // count to grow before asking again.
                        loading = true;
                    }
                }
            });
        // The stored filter is read here so the switch shows it before the first request; 0
        // highlights the private button, and any other value highlights the public one.
        mediaPermission = APUtility.getPreferenceMediaPermission(getActivity());
        
    	if (mediaPermission == 0) {
    			
    		mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
    		mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
    		
    	} else {
    	
    		
    		mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
    		mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));	
    		

    	}
    	// Flips the filter between 0 and 1 whichever value it had, stores it and swaps the
    	// highlight.
    	mMediaPermissionPublic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (mediaPermission  == 0) {
					
					APUtility.setPreferenceMediaPermission(getActivity(), 1);
					mediaPermission = 1;
					
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));	
						
				} else {
					APUtility.setPreferenceMediaPermission(getActivity(), 0);
					mediaPermission = 0;
					
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
					
					
						
					}
				
				 
				// Full reset: the empty view shows loading again, the adapter is dropped so the
				// list shows the empty view, and mQueryStart returns to its first value. The next
				// page then clears mMediaInfos and gets a new adapter.
				mIsFirst = true;
				initialEmptyView();
				mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);
           
                mGridAdapter = null;
                mGridView.setAdapter(mGridAdapter);
                mGridView.setEmptyView(mEmptyView);
                mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
                        Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);		
			}

		});
		// Does exactly what the public button does: flips the filter, stores it and reloads from
		// the first page.
		mMediaPermissionPrivate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mediaPermission  == 0) {
			    	APUtility.setPreferenceMediaPermission(getActivity(), 1);
					mediaPermission = 1;
				
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));	
						
				} else {
					APUtility.setPreferenceMediaPermission(getActivity(), 0);
					mediaPermission = 0;
					
					mMediaPermissionPrivate.setBackgroundColor(getResources().getColor(R.color.switch_gray_focus));
					mMediaPermissionPublic.setBackgroundColor(getResources().getColor(R.color.switch_gray_unfocus));
					
					
						
					}
				 
				mIsFirst = true;
				initialEmptyView();
				mGridMore.setVisibility(View.GONE);
                mGridMore.setEnabled(false);
           
                mGridAdapter = null;
                mGridView.setAdapter(mGridAdapter);
                mGridView.setEmptyView(mEmptyView);
                mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
                        Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
			
			
			}

		});
        // Manual way to ask for the next page; the button hides and disables itself before the
        // request.
        mGridMore = (Button) v.findViewById(R.id.grids_more_button);
        mGridMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQueryStart += Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
                mGridMore.setVisibility(View.GONE);
    
                mGridMore.setEnabled(false);
                getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
                        Constants.DEFAULT_GALLERY_SEARCH_LIMIT,mediaPermission);
            }
        });
        // mConnection receives the binder once the service is up; the binding is released in
        // onDestroy.
        v.getContext().bindService(
                new Intent(IPreloadFileService.class.getName()), mConnection,
                Context.BIND_AUTO_CREATE);
       
        return v;
 
    }

    /**
     * True until a page of media has arrived. It chooses the empty view over the title spinner and
     * toasts, and every reset sets it again.
     */
    private boolean mIsFirst = true;
    /**
     * Last thumbnail decoded by GridAdapter; only this one is recycled in onDestroy.
     */
    private Bitmap mBitmap = null;

    /**
     * Scroll paging state is reset here so a page can be requested again. A state still pending
     * was detached in onPause, so its listener is reattached and updateGalleryList applies
     * whatever it reached in the meantime; that may clear it and let a branch below run too.
     */
    @Override
    public void onResume() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onResume()");
        APUtility.setPreferenceGalleryTab(getActivity(), Constants.MEDIA_TAB);
        loading = false;
       previousTotal = 0;
        currentPage = 0;
        super.onResume();
      
        
        if (mSyncCloudListState != null) {
            mSyncCloudListState.setListener(this);
            updateGalleryList();
            // Only the field is nulled, not the list's adapter, so the next page builds a new
            // adapter over the same list.
            mGridAdapter = null;
        }
        // On the first visit with nothing pending, the first page is loaded. A later visit
        // restarts the preload for the rows already held, because onPause cancelled it, then
        // reloads everything from the first page.
        if (mIsFirst && mSyncCloudListState == null) {
            mTitleText.setText(getString(R.string.gallery_title_total_media, 0));
            mGridMore.setVisibility(View.GONE);
            mGridMore.setEnabled(false);
            getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
                    Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);
           
        } else if (mSyncCloudListState == null) {
            startPreloadFileService(mMediaInfos);
            mIsFirst = true;
            initialEmptyView();
            mGridMore.setVisibility(View.GONE);
            mGridMore.setEnabled(false);
           
            mGridAdapter = null;
            // A null adapter makes the list show mEmptyView until the first page builds a new one.
            mGridView.setAdapter(mGridAdapter);
            mGridView.setEmptyView(mEmptyView);
            mQueryStart = Constants.DEFAULT_GALLERY_SEARCH_LIMIT;
            getCloudMedia(mQueryStart - Constants.DEFAULT_GALLERY_SEARCH_LIMIT,
                    Constants.DEFAULT_GALLERY_SEARCH_LIMIT, mediaPermission);

        } 
    }

    /**
     * The shuffled copy leaves mMediaInfos in order. urls and keys are filled in the same order,
     * so the i-th URL pairs with the i-th key, which is the file name under the thumbnail folder
     * that GridAdapter and the long-press dialog read.
     */
    private void startPreloadFileService(ArrayList<MediaInfo> infos) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "startPreloadFileService()");
        ArrayList<MediaInfo> copyInfos = new ArrayList<MediaInfo>();
        copyInfos.addAll(infos);
        Collections.shuffle(copyInfos);
        List<String> urls = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();
        for (MediaInfo info : copyInfos) {
            urls.add(info.getThumb());
            keys.add(info.getFileKey());
        }
        // Without a bound service the request is dropped, not queued.
        if (mPreloadFileService != null) {
            try {
                mPreloadFileService.start(APUtility
                        .getPreferenceThumbnailFolder(getActivity()), urls,
                        keys);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    APLog.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Detaching the listener and removing the posted runnable stop state updates from touching
     * views while paused; onResume reattaches the listener. Pending preloads are cancelled.
     */
    @Override
    public void onPause() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onPause()");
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

    /**
     * Unregisters the callback before unbinding so the service stops calling into this fragment,
     * then frees the last decoded thumbnail.
     */
    @Override
    public void onDestroy() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onDestroy()");
        super.onDestroy();
       
        if (mPreloadFileService != null) {
            try {
                mPreloadFileService
                        .unregisterCallback(mPreloadFileServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    APLog.e(TAG, e.toString());
                }
            }
        }
        getActivity().unbindService(mConnection);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
            System.gc();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);

    }

    /**
     * A login result matching this class's RESULT_OK starts the level check, with mIsFirst set so
     * that its media result is shown as a first load.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_LOGIN:
                mIsFirst = true;
                getCloudLevel();
                break;
            }
        }
    }
    /**
     * True while a page request from scrolling is pending. It starts true, onResume clears it, and
     * a failed request clears it too.
     */
    private boolean loading = true;
    /**
     * Row count recorded when the last requested page arrived; the scroll listener compares new
     * counts against it.
     */
    private int previousTotal = 0;
    /**
     * Counts the pages that have arrived through scrolling.
     */
    private int currentPage = 0;
    
    /**
     * Adapter over the same list the fragment appends to, so it needs no copy. Each row shows a
     * thumbnail read from the thumbnail folder, plus a title, a subtitle and a duration.
     */
    public class GridAdapter extends BaseAdapter {
		private Context mContext;
        private ArrayList<MediaInfo> mMediaInfos;
        public GridAdapter(Context context,ArrayList<MediaInfo> infos) {
        	mContext = context;
        	mMediaInfos = infos;
        }
        @Override
        public int getCount() {
            return mMediaInfos.size();
        }

        /**
         * Returns the position itself, not the MediaInfo; the click handlers index mMediaInfos by
         * position instead.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View view = convertView;
    		ImageView imageView;
    		// The row's ImageView is kept as the view's tag so that recycled rows skip that
    		// lookup; the text views are still looked up on every call.
    		if (convertView == null) {
    			view = LayoutInflater.from(mContext).inflate(R.layout.grid_list_item, null);
    			imageView = (ImageView) view.findViewById(R.id.icon);
    			
    			view.setTag(imageView);
    		} else {
    			imageView = (ImageView) view.getTag();
    		}
    		// The thumbnail is decoded from disk on every call. A missing file clears the image so
    		// a recycled row doesn't keep the previous row's picture, and an out-of-memory error
    		// only logs.
    		File file = new File(APUtility.getPreferenceThumbnailFolder(
                    getActivity()) + "/" + mMediaInfos.get(position).getFileKey());
            if (file.exists()) {
                try {
                    mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    imageView.setImageBitmap(mBitmap);
                } catch (OutOfMemoryError e) {
                    if (Constants.LOG_ERROR) {
                        APLog.e(TAG, e.toString());
                    }
                }
            }  else {
                imageView.setImageBitmap(null);
            }
            TextView mediaTitle = (TextView) view.findViewById(R.id.media_title);
            TextView mediaSubTitle = (TextView) view.findViewById(R.id.media_sub_title);
            mediaTitle.setText(mMediaInfos.get(position).getTitle());
            // The subtitle is the duration, a line break, then the publish time and description
            // joined by a space.
            mediaSubTitle.setText(mMediaInfos.get(position).getDuration()+"\n"+mMediaInfos.get(position).getPubTime()+" "+ mMediaInfos.get(position).getDescription());
            
            TextView mediaDuration = (TextView) view.findViewById(R.id.duration);
            mediaDuration.setText(mMediaInfos.get(position).getDuration());
    		
              return view;
        }
    }
    /**
     * Puts the empty view back into its loading look, undoing onStop, a failure message or the
     * no-media text.
     */
    private void initialEmptyView() {
    	ProgressBar prgoressBar = (ProgressBar) mEmptyView
                .findViewById(R.id.loading_progress);
    	prgoressBar.setVisibility(View.VISIBLE);
        TextView textView = (TextView) mEmptyView
                .findViewById(R.id.loading_textview);
        textView.setText(getString(R.string.gallery_loading));
    }
}
