/*
 * Lists the locally cached files, loads them on a background GetCacheThread, sorts them by the
 * saved sort preference and lets the user open or delete entries. Every load or delete creates a
 * fresh GetLocalState, registers this fragment as its listener and starts a thread. State changes
 * come back through onGetLocalListStateChanged, which posts mGetCacheListRunnable to mHandler so
 * that updateCacheList does the view work. updateCacheList shows progress while the thread runs;
 * when it finishes, it either reports the failure or refills mCacheListInfos and the adapter, then
 * drops the state. isFirst records whether a list has loaded, and the lifecycle methods detach the
 * listener on pause and reattach or reload on resume.
 */
package com.galvonex.tl334.cloudbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.tl334.cloudbox.action.GetCacheThread;
import com.galvonex.tl334.cloudbox.action.GetLocalListener;
import com.galvonex.tl334.cloudbox.action.GetLocalState;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;
import com.galvonex.tl334.cloudbox.view.CloudboxAdapter;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Owns a single list view backed by mCacheListInfos, a single dialog slot and at most one pending
 * GetLocalState at a time.
 */
public class CacheListFragments extends BaseFragment implements GetLocalListener {
    private static final String TAG = "CacheListActivity";
    private static final int CURRENT_TAB_ID = R.id.cache_list;
    /**
     * Ids passed to showDialog to choose which AlertDialog it builds.
     */
    private static final int EDIT_LIST_WIZARD = 0;
    private static final int DELETE_FILE_WIZARD = 1;
    private static final int SORTING_WIZARD	= 2;
    /**
     * The dialog currently or last shown; showDialog builds a new one only when this is null or no
     * longer showing.
     */
    private Dialog dialog = null;
    /**
     * Created once in onCreate and then only cleared and refilled, so the adapter built on it
     * keeps seeing current rows.
     */
    private ArrayList<ListInfo> mCacheListInfos;
    private CloudboxAdapter mCloudboxAdapter;
    /**
     * Position of the row last chosen by long click or the option menu; the edit and delete
     * dialogs read the row at this index.
     */
    private int mListId;
    /**
     * State of the load or delete in progress; null when nothing is pending, which onResume takes
     * as the cue to start a new load.
     */
    private GetLocalState mGetLocalListState;
    private Handler mHandler;

    private ListView mListView;
    private LinearLayout mEmptyView;
    private RelativeLayout mToolBarLayout;

    /**
     * -1 from onCreate until a load succeeds, 1 after a success, and 0 when onPause runs with a
     * loaded list and nothing pending. Only -1 matters to the code: onResume then resets the
     * views, and a failure is written into the empty view instead of a toast.
     */
    private int isFirst;

    private TextView mTitleText;
    private ProgressBar mTitleProgress;
    private Button mTitleButton;

    private FloatingActionMenu floatingActionMenu;

    /**
     * Checks the state again because it can be nulled between posting and running, for example
     * when two posts are queued and the first one already handled FINISHED.
     */
    private final Runnable mGetCacheListRunnable = new Runnable() { 
        @Override 
        public void run() {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "mGetCacheListRunnable.run()");

            if (mGetLocalListState != null)
                updateCacheList(); 
        } 
    }; 

    /**
     * Drops notifications from any state other than the current one, such as a load that a newer
     * getCacheList replaced, and moves the update onto mHandler's thread instead of touching views
     * here.
     */
    @Override
    public void onGetLocalListStateChanged(GetLocalState state) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onGetLocalListStateChanged()");

        if (state != null && state == mGetLocalListState) {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "Now");

            mHandler.post(mGetCacheListRunnable);
        }
        else {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "Previous");
        }
    }

    /**
     * Redraws from whatever the current state reports. A state other than RUNNING or FINISHED
     * changes nothing, and on FINISHED the title spinner is hidden whatever the result.
     */
    private void updateCacheList() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "updateCacheList()");

        switch (mGetLocalListState.getState()) {
            case RUNNING:
                mTitleProgress.setVisibility(View.VISIBLE);
                break;

            case FINISHED:
                switch (mGetLocalListState.getResult()) {
                    case FAILURE:
                    {
                        String msg = mGetLocalListState.getMessage();

                        // Falls back to the generic failure text when the thread gave no message.
                        if (msg == null)
                            msg = getString(R.string.alert_msg_failure_unknown_type);

                        // Before any successful load the list is empty, so the empty view is what
                        // the user sees; its spinner is swapped for the error text instead of
                        // showing a toast over it.
                        if (isFirst == -1) {
                            ProgressBar mProgress = (ProgressBar)mEmptyView.findViewById(R.id.loading_progress);
                            mProgress.setVisibility(View.GONE);
                            TextView mTextView = (TextView)mEmptyView.findViewById(R.id.loading_textview);
                            mTextView.setText(msg);
                        }
                        else {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }

                        // Detaching and nulling the finished state makes the next onResume start a
                        // fresh load instead of replaying this failure.
                        mGetLocalListState.setListener(null);

                        mGetLocalListState = null;
                    }
                    break;
                case SUCCESS:
                    {
                        // The result data is taken to be an ArrayList of ListInfo; a null result
                        // is turned into the placeholder row by setCacheListView.
                        ArrayList<ListInfo> infos = (ArrayList<ListInfo>) mGetLocalListState.getResultData();
                        isFirst = 1;

                        setCacheListView(infos);

                        // As with failure, the consumed state is released so nothing holds the old
                        // listener.
                        mGetLocalListState.setListener(null);
                        mGetLocalListState = null;
                    }
                    break;
                }
                mTitleProgress.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Sorts the rows and puts them into the shared list. A null or empty result becomes one
     * placeholder row with size and mtime of -1; both click handlers check for that pair and
     * ignore the row.
     */
    private void setCacheListView(ArrayList<ListInfo> infos) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "setCacheListView()");

        if (infos == null)
            infos = new ArrayList<ListInfo>();

        // ---- if no file or dir
        if (infos.size() <= 0) {
            infos.add(new ListInfo (null, null, null, getString(R.string.no_any_file_or_directory), -1, -1, null, 0, " ", 0, 0, false, null));
        }
        else {
            // File type is the main key, ascending, so directories (type 1) come before regular
            // files (type 2); rows of the same type are ordered by the sort preference read on
            // each comparison.
            Collections.sort(infos, new Comparator<ListInfo>() {

                @Override
                public int compare(ListInfo arg0, ListInfo arg1) {

                    int integer = 1;
                    if (arg0.getFileType() > arg1.getFileType()) {
                        integer = 1;
                    } else if (arg0.getFileType() < arg1.getFileType()) {

                        integer = -1;
                    }else{
                        // sort type 0: by modification time, newest first
                        if (APUtility.getPreferenceSortType(getActivity()) == 0) {
                            // Example: mtimes 200 and 100 give -1, so the row changed at 200 is
                            // placed first.
                            long t1 = arg0.getFileMTime();
                            long t2 = arg1.getFileMTime();

                            if (t1 > t2)
                                integer = -1;
                            else if (t1 < t2)
                                integer = 1;
                            else
                                integer = 0;
                        }
                        // sort type 1: by name
                        else if (APUtility.getPreferenceSortType(getActivity()) == 1) {
                            // Names are compared character by character. Letters compare
                            // case-insensitively, except that a lowercase letter sorts before its
                            // own uppercase, so "b" < "B" but "B" > "a". Other characters compare
                            // case-insensitively by char value. If arg1 runs out first, arg0 is placed
                            // first; if arg0 runs out first, arg1 is placed first.
                            for (int i=0; i<arg0.getFileName().length(); i++) {

                                if (arg1.getFileName().length() == i)
                                    return -1;

                                if (arg0.getFileName().substring(i, i+1).matches("[a-z]")){
                                    // Example: arg0 'b' against arg1 'B' gives 'b' - 32 == 'B', so
                                    // -1 is returned at once.
                                    if ((arg0.getFileName().charAt(i) - 32) == arg1.getFileName().charAt(i))
                                        return -1;
                                    else if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1))> 0)
                                        return 1;
                                    else if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1))< 0)
                                        return -1;
                                } else {

                                    if (arg0.getFileName().substring(i, i+1).matches("[A-Z]")){
                                        // The mirrored case: an uppercase arg0 against its own
                                        // lowercase in arg1 returns 1, which agrees with the
                                        // lowercase branch for the same pair.
                                        if ((arg0.getFileName().charAt(i) + 32) == arg1.getFileName().charAt(i) || arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1))> 0)
                                            return 1;
                                        else if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1))< 0)
                                            return -1;
                                    } else {
                                        if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1)) > 0)
                                            return 1;
                                        else if (arg0.getFileName().substring(i, i+1).compareToIgnoreCase(arg1.getFileName().substring(i, i+1)) < 0)
                                            return -1;
                                    }
                                }
                            }
                            // Reached only when every character of arg0 matched. Example: "ab"
                            // against "abc" returns 1 because 3 > 2, and equal names return 0.
                            return arg1.getFileName().length() > arg0.getFileName().length() ? 1 : 0;
                        }
                        else {
                            // Any other sort type orders by extension with case-sensitive
                            // String.compareTo; if either extension is null the pair counts as
                            // equal.
                            if (arg0.getFileExtension() != null && arg1.getFileExtension() != null)
                                integer = arg0.getFileExtension().compareTo(arg1.getFileExtension());
                            else
                                integer = 0;
                        }
                    }
                    return integer;
                }
            });
        }

        // The list is refilled in place instead of replaced, because the adapter holds this same
        // instance.
        mCacheListInfos.clear();
        mCacheListInfos.addAll(infos);

        // The adapter is built only when none exists; onResume sets it to null while isFirst is
        // -1, so the first successful load after that builds a new one. The cast requires the host
        // activity to be a UnifiedBaseSlidingMenuActivity.
        if (mCloudboxAdapter == null) {
            mCloudboxAdapter = new CloudboxAdapter(((UnifiedBaseSlidingMenuActivity) getActivity()), mCacheListInfos);

            mListView.setAdapter(mCloudboxAdapter);
            mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }

        mCloudboxAdapter.notifyDataSetChanged();
    }

    /**
     * Detaches any earlier state before making a new one, so a late result from an older thread
     * reaches neither the listener nor the identity check in onGetLocalListStateChanged. The code
     * 2 and the null parameter list go to GetCacheThread unchanged.
     */
    private void getCacheList() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "getCacheList()");

        if (mGetLocalListState != null)
            mGetLocalListState.setListener(null);
        mGetLocalListState = new GetLocalState();
        mGetLocalListState.setListener(this);

        new GetCacheThread(getActivity(), mGetLocalListState, 2, null).start();
    }

    /**
     * Same pattern as getCacheList, with code 3 and a parameter list of parent path then file
     * name. The finished state goes through updateCacheList, so on SUCCESS its result data is what
     * the list shows next.
     */
    private void deleteCacheFile(String path, String fileName ) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "deleteCacheFile()");

        if (mGetLocalListState != null)
            mGetLocalListState.setListener(null);
        mGetLocalListState = new GetLocalState();
        mGetLocalListState.setListener(this);

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(path);
        parameters.add(fileName);

        new GetCacheThread(getActivity(), mGetLocalListState, 3, parameters).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().getApplicationContext();

        View v = inflater.inflate(R.layout.cloud_list_activity, container, false);

        LayoutInflater factory = LayoutInflater.from(inflater.getContext());

        floatingActionMenu = (FloatingActionMenu) v.findViewById(R.id.floating_menu);
        // The floating action menu is in the shared layout but has no use on this screen.
        floatingActionMenu.hideMenuButton(false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getApplicationContext().getResources().getString(R.string.main_label_cache_list));

        mTitleText = (TextView) v.findViewById(R.id.cloud_title_text);
        mTitleProgress = (ProgressBar) v.findViewById(R.id.cloud_title_progress);
        mTitleProgress.setVisibility(View.INVISIBLE);
        mTitleButton = (Button) v.findViewById(R.id.cloud_title_button);

        // The title button icon follows the stored sort type: 0 time, 1 name, and any other value
        // the format icon.
        int sortType = APUtility.getPreferenceSortType(getActivity());

        if (sortType == 0)
            mTitleButton.setBackgroundResource(R.drawable.order_time_n);
        else if (sortType == 1)
            mTitleButton.setBackgroundResource(R.drawable.order_name_n);
        else
            mTitleButton.setBackgroundResource(R.drawable.order_format_n);

        mTitleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(SORTING_WIZARD);
            }
        });

        mListView = (ListView) v.findViewById(R.id.cloud_listview);
        // The empty view is inflated with no parent and added to the activity's content, not to
        // this fragment's view, so onDestroyView has to detach it by hand.
        mEmptyView = (LinearLayout)factory.inflate(R.layout.loading_activity, null);
        getActivity().addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mListView.setEmptyView(mEmptyView);

        mToolBarLayout = (RelativeLayout) v.findViewById(R.id.queueToolbar);
        // The queue toolbar from the shared layout stays hidden here.
        mToolBarLayout.setVisibility(View.GONE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                             @Override
                                             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                                 if (Constants.LOG_DEBUG)
                                                     APLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);

                                                 // The bounds check stops a position past the end of
                                                 // the list from reaching get().
                                                 if (mCacheListInfos != null && position < mCacheListInfos.size()) {
                                                     ListInfo listInfo = mCacheListInfos.get(position);

                                                     // file type 2: regular file
                                                     if (listInfo.getFileType() == 2) {
                                                         // Example: download folder "/sdcard/Box", parent
                                                         // "/docs" and name "a.pdf" give
                                                         // "/sdcard/Box/docs/a.pdf".
                                                         String filePath = APUtility.getPreferenceDownloadFolder(getActivity())
                                                                 + listInfo.getParentPath() + "/"
                                                                 + listInfo.getFileName();
                                                         File file = new File(filePath);

                                                         // A cached entry whose file is no longer on storage
                                                         // gets the no-storage message instead of a viewer.
                                                         if (file.exists())
                                                             launchSystemViewer(filePath);
                                                         else
                                                             Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
                                                     }
                                                 }
                                             }
                                         }
        );
        // Returns true, which consumes the long click, only when the edit dialog was opened; the
        // placeholder row returns false.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                 @Override
                                                 public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                                                     if (Constants.LOG_DEBUG)
                                                         APLog.d(TAG, "onItemLongClick(), position=" + position + ", id=" + id);

                                                     boolean ret = false;

                                                     if (mCacheListInfos != null && position < mCacheListInfos.size()) {
                                                         ListInfo listInfo = mCacheListInfos.get(position);

                                                         if (listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1) {
                                                             // placeholder row, nothing to edit
                                                         }
                                                         else {
                                                             mListId = position;
                                                             showDialog(EDIT_LIST_WIZARD);
                                                             ret = true;
                                                         }
                                                     }

                                                     return ret;
                                                 }
                                             }
        );
        return v;
    }
    /**
     * Handler, isFirst and the list are set before super.onCreate, so they exist before any view
     * or lifecycle callback that uses them.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreate()");

        // Handler() binds to the looper of the thread running onCreate, so posted runnables run
        // there.
        mHandler = new Handler();
        isFirst = -1;
        mCacheListInfos = new ArrayList<ListInfo>();

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().getActionBar();

        setHasOptionsMenu(true);
    }
    /**
     * Of the shared list menu only the close item is shown here. Every one of these ids must be in
     * the inflated menu, since findItem returns null for a missing item.
     */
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
     * Handles taps on parts of a row. Only the indicator id does anything: it opens the inline
     * option menu beside the row, with only delete and close left visible. Returns false in every
     * path.
     */
    @Override
    public boolean onListViewClick(int position, int id, int top, ImageView mIndicator) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onListViewClick(), position=" + position + ", id=" + id);

        boolean ret = false;

        // Both menus are looked up in the fragment's view on each call, so this needs getView() to
        // be non-null.
        final LinearLayout mListOptionMenu = (LinearLayout)getView().findViewById(R.id.cloud_list_option_menu);
        final LinearLayout mListOptionMaskMenu = (LinearLayout)getView().findViewById(R.id.cloud_list_mask_menu);

        if (mCacheListInfos != null && position < mCacheListInfos.size()) {
            ListInfo listInfo = mCacheListInfos.get(position);

            if (listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1) {
            }
            else {
                mListId = position;

                switch (id) {
                    case R.id.list_item_indicator:
                        // The transparent mask catches a tap anywhere outside the menu; that tap
                        // fades the menu out and restores the row's indicator icon.
                        mListOptionMaskMenu.setVisibility(View.VISIBLE);
                        mListOptionMaskMenu.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Animation fadein = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
                                mListOptionMenu.startAnimation(fadein);
                                mListOptionMenu.setVisibility(View.GONE);
                                mListOptionMaskMenu.setVisibility(View.GONE);
                                mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                            }
                        });

                        mListOptionMenu.setVisibility(View.VISIBLE);
                        Animation fadein = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
                        mListOptionMenu.startAnimation(fadein);

                        LinearLayout ly = (LinearLayout)getActivity().findViewById(R.id.cloud_list_option_menu_container);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ly.getLayoutParams();
                        // The container is placed 75 dp above the row's top. Example: density 2.0
                        // gives a margin of 150 px, so a row top of 400 gives a top margin of 250.
                        int pixelsValue = 75;
                        float d = getResources().getDisplayMetrics().density;
                        int margin = (int)(pixelsValue * d);


                        lp.setMargins(0, top - margin, 0, 0);
                        ly.setLayoutParams(lp);

                        ImageView mShare = (ImageView) getView().findViewById(R.id.list_item_share1);
                        ImageView mSaveLocal = (ImageView) getView().findViewById(R.id.list_item_save_local1);
                        ImageView mRename = (ImageView) getView().findViewById(R.id.list_item_rename1);
                        ImageView mDelete = (ImageView) getView().findViewById(R.id.list_item_delete1);
                        ImageView mOverFlow = (ImageView) getView().findViewById(R.id.list_item_overflow);
                        ImageView mClose = (ImageView) getView().findViewById(R.id.list_item_close);

                        mShare.setVisibility(View.GONE);
                        mSaveLocal.setVisibility(View.GONE);
                        mRename.setVisibility(View.GONE);
                        mRename.setVisibility(View.GONE);
                        mOverFlow.setVisibility(View.GONE);

                        // Delete opens the confirmation for the row at mListId, set above, and
                        // closes the inline menu at once without animation.
                        mDelete.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                showDialog(DELETE_FILE_WIZARD);
                                mListOptionMenu.setVisibility(View.GONE);
                                mListOptionMaskMenu.setVisibility(View.GONE);
                                mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                            }
                        });

                        mClose.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Animation fadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
                                mListOptionMenu.startAnimation(fadeout);
                                mListOptionMenu.setVisibility(View.GONE);
                                mListOptionMaskMenu.setVisibility(View.GONE);
                                mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }

        return ret;
    }

    /**
     * While nothing has loaded, the title, empty view spinner and adapter are reset. After that, a
     * pending state is reattached and redrawn at once, because its notifications were dropped
     * while paused; with nothing pending, a new load starts, so each resume with no pending state
     * reloads the list.
     */
    @Override
    public void onResume() {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onResume()");

        super.onResume();

        if (isFirst == -1) {
            mTitleText.setText(getString(R.string.main_label_cache_list));

            initialEmptyView();

            mCloudboxAdapter = null;

            mListView.setAdapter(mCloudboxAdapter);
            mListView.setEmptyView(mEmptyView);
        }

        if (mGetLocalListState != null) {
            mGetLocalListState.setListener(this);

            updateCacheList();
        }
        else {
            initialEmptyView();

            getCacheList();

            // The icon is refreshed here as well because the sort preference may have changed
            // while this fragment was paused.
            int sortType = APUtility.getPreferenceSortType(getActivity());

            if (sortType == 0)
                mTitleButton.setBackgroundResource(R.drawable.order_time_n);
            else if (sortType == 1)
                mTitleButton.setBackgroundResource(R.drawable.order_name_n);
            else
                mTitleButton.setBackgroundResource(R.drawable.order_format_n);
        }
    }

    /**
     * A loaded list with nothing pending moves isFirst to 0, so the next onResume keeps the
     * current rows on screen while it reloads. A pending state is only detached, not cancelled, so
     * its thread keeps running and onResume picks up its state.
     */
    @Override
    public void onPause() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onPause()");

        if (isFirst != -1 && mGetLocalListState == null)
            isFirst = 0;

        if (mGetLocalListState != null)
            mGetLocalListState.setListener(null);

        // Removing queued runnables stops an update already posted from touching views after the
        // pause.
        mHandler.removeCallbacks(mGetCacheListRunnable);

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The empty view lives in the activity's content view, so it would stay on screen after
        // this fragment's view is destroyed if it were not removed here.
        if (mEmptyView != null && mEmptyView.getParent() != null)
            ((ViewGroup) mEmptyView.getParent()).removeView(mEmptyView);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onSaveInstanceState()");

        // The dialog is dismissed before the state is saved.
        removeDialog(DELETE_FILE_WIZARD);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Dismisses whatever dialog the field holds; the id argument is not used.
     */
    protected void removeDialog(int syncCloudDonwloadingProgress) {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Allows one dialog at a time: a request while one is showing is ignored. Every case except
     * default builds the dialog and then shows it.
     */
    protected void showDialog(int id) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreateDialog()");

        if (dialog == null || !dialog.isShowing()) {
            switch (id) {
                case EDIT_LIST_WIZARD:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(mCacheListInfos.get(mListId).getFileName());
                    // Only item 0 has an action. The edit dialog is dismissed first so that
                    // isShowing is false when the nested showDialog call checks it; otherwise the
                    // delete request would be ignored.
                    builder.setItems(R.array.delete_cache_items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    dialog.dismiss();
                                    showDialog(DELETE_FILE_WIZARD);
                                    break;
                            }

                        }
                    });
                    dialog = builder.create();
                    break;

                case DELETE_FILE_WIZARD:
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    // The row is read here, when the dialog is built; the confirm button uses this
                    // captured row.
                    final ListInfo deleteInfo = mCacheListInfos.get(mListId);
                    builder1.setTitle(mCacheListInfos.get(mListId).getFileName());

                    // file type 1: directory
                    if (mCacheListInfos.get(mListId).getFileType() == 1)
                        builder1.setMessage(R.string.alert_label_delete_folder);
                    else
                        builder1.setMessage(R.string.alert_label_delete_file);

                    builder1.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Uses the row captured when the dialog was built, not the row at
                            // mListId at click time.
                            deleteCacheFile(deleteInfo.getParentPath(), deleteInfo.getFileName());

                        }
                    });

                    // Cancel has an empty handler, so it only closes the dialog.
                    builder1.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog = builder1.create();
                    break;

                case SORTING_WIZARD:
                    AlertDialog.Builder sBuilder = new AlertDialog.Builder(getActivity());
                    sBuilder.setTitle(R.string.alert_title_sorting_by);
                    // Preselects the stored sort type. A choice updates the icon, stores the index
                    // that the comparator reads (0 time, 1 name, 2 extension) and reloads, so the
                    // new order is applied on the next successful load.
                    sBuilder.setSingleChoiceItems(R.array.select_sorting_items, APUtility.getPreferenceSortType(getActivity()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which){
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

                            APUtility.setPreferenceSortType(getActivity(), which);

                            getCacheList();
                            dialog.dismiss();
                        }
                    });

                    dialog = sBuilder.create();
                    break;

                default:
                    dialog = null;
            }

            dialog.show();
        }
    }

    private void launchSystemViewer(String file_path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(file_path);

        if (!file.exists())
            Toast.makeText(getActivity(), getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
        else {
            String vlowerFileName = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase();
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
     * Puts the spinner and loading text back, undoing an error message that updateCacheList wrote
     * into the empty view after a failed first load.
     */
    private void initialEmptyView() {
        ProgressBar mProgress = (ProgressBar)mEmptyView.findViewById(R.id.loading_progress);
        mProgress.setVisibility(View.VISIBLE);
        TextView mTextView = (TextView)mEmptyView.findViewById(R.id.loading_textview);
        mTextView.setText(getString(R.string.gallery_loading));
    }
}
