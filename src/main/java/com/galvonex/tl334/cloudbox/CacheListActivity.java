/*
 * Lists the files held in the local cache, loading and deleting them on a background
 * GetCacheThread that reports progress through a GetLocalState object. Each state change arrives
 * in onGetLocalListStateChanged, which posts mGetCacheListRunnable to mHandler so that
 * updateCacheList reads the state and updates the views on the handler's thread. Only the newest
 * state object counts: every load or delete detaches the old listener and replaces
 * mGetLocalListState, and callbacks from any other object are ignored. A successful result is
 * sorted by the saved sort preference and copied into mCacheListInfos. The adapter, the click
 * handlers, the option menu and the dialogs all use that list, the dialogs through mListId.
 * onPause detaches the listener and drops queued updates, and onResume either catches up with a
 * pending operation or starts a fresh load.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements GetLocalListener so that the GetLocalState objects it creates can report back to this
 * activity.
 */
public class CacheListActivity extends UnifiedBaseSlidingMenuActivity implements GetLocalListener {
    private static final String TAG = "CacheListActivity";

    /**
     * Ids for the managed dialogs, passed to showDialog and built in onCreateDialog.
     */
    private static final int EDIT_LIST_WIZARD = 0;
    private static final int DELETE_FILE_WIZARD = 1;
    private static final int SORTING_WIZARD = 2;
    
    private TextView mTitleText;
    private ProgressBar mTitleProgress;
    private ListView mListView;
    private LinearLayout mEmptyView;
    private CloudboxAdapter mCloudboxAdapter;
    private RelativeLayout mToolBarLayout;
    private Button mTitleButton;

    /**
     * Index into mCacheListInfos of the entry last chosen by a long-click or the option menu. The
     * dialogs read it when they are created, so it must be a valid index at that moment.
     */
    private int mListId;

    /**
     * Menu item for this screen: onCreateOptionsMenu gives it the selected icon, and
     * onOptionsItemSelected ignores it.
     */
    private static final int CURRENT_TAB_ID = R.id.cache_list;

    /**
     * The operation currently in progress, or null when none is pending. updateCacheList sets it
     * to null once it reaches FINISHED with either result.
     */
    private GetLocalState mGetLocalListState;

    private final Runnable mGetCacheListRunnable = new Runnable() {
        @Override
        public void run() {
            if (Constants.LOG_DEBUG) APLog.d(TAG, "mGetCacheListRunnable.run()");

            // The null check matters when two updates were queued: the first one handles FINISHED
            // and clears the state, so the second one does nothing.
            if (mGetLocalListState != null)
                updateCacheList();
        }
    };

    /**
     * Created with the activity's looper, so posted runnables run on the UI thread whatever thread
     * reported the change.
     */
    private final Handler mHandler = new Handler();

    /**
     * -1 means no list has been shown in this instance yet, 1 is set after a successful load, and
     * onPause sets 0 when a list was shown and nothing is pending. Only -1 makes failures write
     * into the empty view and makes onResume reset the screen.
     */
    private int isFirst = -1;
    /**
     * The adapter keeps a reference to this same list, so it is cleared and refilled rather than
     * replaced.
     */
    private ArrayList<ListInfo> mCacheListInfos = new ArrayList<ListInfo>();

    public CacheListActivity() {
        super(R.string.main_label_cache_list);
    }

    @Override
    public void onGetLocalListStateChanged(GetLocalState localState) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onGetLocalListStateChanged()");

        // Compared by identity, so reports from a state that a newer load or delete has replaced
        // are dropped.
        if (localState != null && localState == mGetLocalListState) {
            if (Constants.LOG_DEBUG) APLog.d(TAG, "Now");

            mHandler.post(mGetCacheListRunnable);
        } else {
            if (Constants.LOG_DEBUG) APLog.d(TAG, "Previous");
        }
    }

    /**
     * RUNNING shows the title spinner. FINISHED hides it and, for SUCCESS or FAILURE, detaches and
     * clears the state so that the next onResume starts a new load. Any other state leaves the
     * views unchanged. A failed delete reports through this same path.
     */
    private void updateCacheList() {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "updateCacheList()");
        ArrayList<ListInfo> infos = null;

        switch (mGetLocalListState.getState()) {
          case RUNNING:
              mTitleProgress.setVisibility(View.VISIBLE);
              break;

          case FINISHED:
              switch (mGetLocalListState.getResult()) {
                case FAILURE:
                    String msg = mGetLocalListState.getMessage();
                    if (msg == null)
                        msg = getString(R.string.alert_msg_failure_unknown_type);
                    // With no list on screen yet, the message replaces the loading text in the
                    // empty view. Otherwise a toast is shown so the current list stays visible.
                    if (isFirst == -1) {
                        ProgressBar progress = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
                        progress.setVisibility(View.GONE);
                        TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
                        textView.setText(msg);
                    } else {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    // The listener is detached before the field is cleared so this finished state
                    // cannot trigger another update.
                    mGetLocalListState.setListener(null);
                    mGetLocalListState = null;
                    break;

                case SUCCESS:
                    infos = mGetLocalListState.getResultData();
                    // Set before the list is built, so later failures appear as toasts.
                    isFirst = 1;
                    setCacheListView(infos);
                    mGetLocalListState.setListener(null);
                    mGetLocalListState = null;
                    break;
              }

              mTitleProgress.setVisibility(View.INVISIBLE);
              break;
        }
    }

    /**
     * A null result is treated as empty. An empty result gets a single placeholder row with the
     * "no file" text and two -1 values; the long-click and option-menu handlers skip any entry
     * whose size and mtime are both -1.
     */
    private void setCacheListView(ArrayList<ListInfo> infos) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "setCacheListView()");

        if (infos == null)
            infos = new ArrayList<ListInfo>();
        
        if (infos.size() <= 0) {
            infos.add(new ListInfo(null, null, null, getString(R.string.no_any_file_or_directory), -1, -1, null, 0, " ", 0, 0, false, null));
        } else {
            // Entries are ordered first by ascending file type; going by the type comments in this
            // file, folders (1) come before regular files (2). Ties then follow the sort
            // preference, which is read again on every comparison: 0 sorts by mtime, 1 by name,
            // and any other value by extension using String.compareTo, where a null extension on
            // either side counts as equal.
            Collections.sort(infos, new Comparator<ListInfo>() {
                @Override
                public int compare(ListInfo lhs, ListInfo rhs) {
                    // Besides being the default, 1 is the "greater" value that the name loop
                    // returns.
                    int result = 1;

                    if (lhs.getFileType() > rhs.getFileType())
                        result = 1;
                    else if (lhs.getFileType() < rhs.getFileType())
                        result = -1;
                    else if (APUtility.getPreferenceSortType(CacheListActivity.this) == 0) {
                        // Descending order, so the newest file comes first: mtime 200 against 100
                        // gives -1 and the 200 entry sorts first.
                        if (lhs.getFileMTime() > rhs.getFileMTime())
                            result = -1;
                        else if (lhs.getFileMTime() < rhs.getFileMTime())
                            result = 1;
                        else
                            result = 0;
                    }
                    else if (APUtility.getPreferenceSortType(CacheListActivity.this) == 1) {
                        // Names are compared one character at a time. Letters are compared
                        // case-insensitively, and a lowercase letter sorts before the same letter
                        // in uppercase. For example, 'a' (97) - 32 = 65 = 'A', so "a" comes before
                        // "A". Other characters are compared by char value, ignoring case on the
                        // other side. A name that is a prefix of the other sorts after it.
                        for (int ii = 0; ii < lhs.getFileName().length(); ii++) {
                            // Worked example: "ab" against "a" reaches ii=1 with rhs exhausted,
                            // returns -1, and "ab" is placed first.
                            if (rhs.getFileName().length() == ii)
                                return -1;

                            if (lhs.getFileName().substring(ii, ii + 1).matches("[a-z]")) {
                                // For 'b' (98) against 'B' (66), 98-32 equals 66, so the lowercase
                                // side returns -1.
                                if ((lhs.getFileName().charAt(ii) - 32) == rhs.getFileName().charAt(ii))
                                    return -1;
                                if (lhs.getFileName().substring(ii, ii + 1).compareToIgnoreCase(rhs.getFileName().substring(ii, ii + 1)) > 0)
                                    return result;
                                else if (lhs.getFileName().substring(ii, ii + 1).compareToIgnoreCase(rhs.getFileName().substring(ii, ii + 1)) < 0)
                                    return -1;
                            } else if (lhs.getFileName().substring(ii, ii + 1).matches("[A-Z]")) {
                                // For 'B' (66) against 'b' (98), 66+32 equals 98, so the uppercase
                                // side returns result (1) and sorts after.
                                if ((lhs.getFileName().charAt(ii) + 32) == rhs.getFileName().charAt(ii))
                                    return result;
                                if (lhs.getFileName().substring(ii, ii + 1).compareToIgnoreCase(rhs.getFileName().substring(ii, ii + 1)) > 0)
                                    return result;
                                else if (lhs.getFileName().substring(ii, ii + 1).compareToIgnoreCase(rhs.getFileName().substring(ii, ii + 1)) < 0)
                                    return -1;
                            } else {
                                if (lhs.getFileName().substring(ii, ii + 1).compareToIgnoreCase(rhs.getFileName().substring(ii, ii + 1)) > 0)
                                    return result;
                                else if (lhs.getFileName().substring(ii, ii + 1).compareToIgnoreCase(rhs.getFileName().substring(ii, ii + 1)) < 0)
                                    return -1;
                            }
                        }
                        // Reached only when every character of lhs matched. A longer rhs gives 1
                        // ("a" against "ab" puts "ab" first), and equal lengths give 0.
                        return rhs.getFileName().length() > lhs.getFileName().length() ? 1 : 0;
                    }
                    else if (lhs.getFileExtension() == null || rhs.getFileExtension() == null)
                        result = 0;
                    else
                        result = lhs.getFileExtension().compareTo(rhs.getFileExtension());

                    return result;
                }
            });
        }

        mCacheListInfos.clear();
        mCacheListInfos.addAll(infos);

        // The adapter is created once per list shown. onResume sets it to null when isFirst is -1,
        // so the next successful load creates a new one.
        if (mCloudboxAdapter == null) {
            mCloudboxAdapter = new CloudboxAdapter(this, mCacheListInfos);
            mListView.setAdapter(mCloudboxAdapter);
            mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }

        mCloudboxAdapter.notifyDataSetChanged();
    }

    /**
     * A fresh GetLocalState gives this load its own identity. The previous state loses its
     * listener, and the identity check in onGetLocalListStateChanged ignores it as well.
     */
    private void getCacheList() {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "getCacheList()");

        if (mGetLocalListState != null)
            mGetLocalListState.setListener(null);

        mGetLocalListState = new GetLocalState();
        mGetLocalListState.setListener(this);
        // 2: load the cache list
        new GetCacheThread(this, mGetLocalListState, 2, null).start();
    }

    /**
     * Uses the same replace-and-listen pattern as getCacheList. The parameters are passed as
     * parent path then name, and on SUCCESS the list is rebuilt from whatever result data the
     * state holds.
     */
    private void deleteCacheFile(String parent_path, String name) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "deleteCacheFile()");

        if (mGetLocalListState != null)
            mGetLocalListState.setListener(null);

        mGetLocalListState = new GetLocalState();
        mGetLocalListState.setListener(this);
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(parent_path);
        parameters.add(name);
        // 3: delete a cached file
        new GetCacheThread(this, mGetLocalListState, 3, parameters).start();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreate()");

        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_list_activity);

        LayoutInflater factory = LayoutInflater.from(this);

        mTitleText = (TextView) findViewById(R.id.cloud_title_text);
        mTitleProgress = (ProgressBar) findViewById(R.id.cloud_title_progress);
        // Stays hidden until a load reports RUNNING.
        mTitleProgress.setVisibility(View.INVISIBLE);

        mTitleButton = (Button) findViewById(R.id.cloud_title_button);
        // The button background shows the current sort preference: 0 time, 1 name, any other value
        // format. onResume and the sorting dialog use the same mapping.
        int sort_type = APUtility.getPreferenceSortType(this);
        if (sort_type == 0) {
            mTitleButton.setBackgroundResource(R.drawable.order_time_n);
        } else if (sort_type == 1) {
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

        mListView = (ListView) findViewById(R.id.cloud_listview);

        // The loading layout is added over the content and set as the list's empty view, so it
        // shows while the adapter is null or empty. initialEmptyView and the FAILURE branch
        // rewrite its spinner and text.
        mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
        addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mListView.setEmptyView(mEmptyView);

        mToolBarLayout = (RelativeLayout)findViewById(R.id.queueToolbar);
        mToolBarLayout.setVisibility(View.GONE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {
                if (Constants.LOG_DEBUG) APLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);

                // Ignores positions that fall outside mCacheListInfos.
                if (mCacheListInfos != null && position < mCacheListInfos.size()) {
                    ListInfo listInfo = mCacheListInfos.get(position);

                    // 2: regular file
                    if (listInfo.getFileType() == 2) {
                        // The full path is the download folder, then the parent path, "/", and the
                        // name. For example "/sdcard/dl" + "/docs" + "/" + "a.pdf" gives
                        // "/sdcard/dl/docs/a.pdf".
                        String file_path = APUtility.getPreferenceDownloadFolder(
                                CacheListActivity.this) + listInfo.getParentPath() + "/" + listInfo.getFileName();
                        File file = new File(file_path);
                        if (file.exists())
                            launchSystemViewer(file_path);
                        else
                            Toast.makeText(CacheListActivity.this, getString(R.string.alert_msg_failure_nosd), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (Constants.LOG_DEBUG) APLog.d(TAG, "onItemLongClick(), position=" + position + ", id=" + id);

                boolean result = false;

                if (mCacheListInfos != null && position < mCacheListInfos.size()) {
                    ListInfo listInfo = mCacheListInfos.get(position);

                    // Long-press is accepted only when size or mtime differs from -1. Returning
                    // true consumes the event, while false lets it continue as a normal press.
                    if (listInfo.getFileSize() != -1 || listInfo.getFileMTime() != -1) {
                        mListId = position;
                        showDialog(EDIT_LIST_WIZARD);
                        result = true;
                    }
                }

                return result;
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onNewIntent()");

        super.onNewIntent(intent);
    }

    /**
     * Always returns false. A click on the row indicator opens the floating option menu beside the
     * row with only Delete and Close enabled; share, save-local, rename and overflow are hidden.
     * The listeners are registered again on every click so they refer to this row's indicator, and
     * tapping the mask layer closes the menu as Close does.
     */
    @Override
    public boolean onListViewClick(final int position, int id, int top, final ImageView mIndicator) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onListViewClick(), position=" + position + ", id=" + id);

        final
        LinearLayout mListOptionMenu = (LinearLayout)findViewById(R.id.cloud_list_option_menu);
        final
        LinearLayout mListOptionMaskMenu = (LinearLayout)findViewById(R.id.cloud_list_mask_menu);

        if (mCacheListInfos != null && position < mCacheListInfos.size()) {
            ListInfo listInfo = mCacheListInfos.get(position);

            // Placeholder-style entries with both values at -1 get no menu.
            if (listInfo.getFileSize() == -1 && listInfo.getFileMTime() == -1)
                return false;

            mListId = position;

            switch (id) {
                case R.id.list_item_indicator:
                    mListOptionMaskMenu.setVisibility(View.VISIBLE);
                    mListOptionMaskMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Animation mAnimation = AnimationUtils.loadAnimation(CacheListActivity.this, R.anim.fadeout);
                            mListOptionMenu.startAnimation(mAnimation);
                            mListOptionMenu.setVisibility(View.GONE);
                            mListOptionMaskMenu.setVisibility(View.GONE);
                            mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                          }
                    });

                    mListOptionMenu.setVisibility(View.VISIBLE);
                    Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
                    mListOptionMenu.startAnimation(mAnimation);

                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mListOptionMenu.getLayoutParams();
                    // Places the menu 150 px above the row's top; a row at top 400 gives a top
                    // margin of 250.
                    lp.setMargins(0, top - 150, 0, 0);
                    mListOptionMenu.setLayoutParams(lp);

                    ImageView mShare = (ImageView) findViewById(R.id.list_item_share1);
                    ImageView mSaveLocal = (ImageView) findViewById(R.id.list_item_save_local1);
                    ImageView mRename = (ImageView) findViewById(R.id.list_item_rename1);
                    ImageView mDelete = (ImageView) findViewById(R.id.list_item_delete1);
                    ImageView mOverFlow = (ImageView) findViewById(R.id.list_item_overflow);
                    ImageView mClose = (ImageView) findViewById(R.id.list_item_close);
                    mShare.setVisibility(View.GONE);
                    mSaveLocal.setVisibility(View.GONE);
                    mRename.setVisibility(View.GONE);
                    mRename.setVisibility(View.GONE);
                    mOverFlow.setVisibility(View.GONE);

                    mDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialog(DELETE_FILE_WIZARD);
                            mListOptionMenu.setVisibility(View.GONE);
                            mListOptionMaskMenu.setVisibility(View.GONE);
                            mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                        }
                    });

                    mClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Animation mAnimation = AnimationUtils.loadAnimation(CacheListActivity.this, R.anim.fadeout);
                            mListOptionMenu.startAnimation(mAnimation);
                            mListOptionMenu.setVisibility(View.GONE);
                            mListOptionMaskMenu.setVisibility(View.GONE);
                            mIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_item_indicator));
                        }
                    });

                    break;
            }
        }

        return false;
    }

    @Override
    protected void onResume() {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onResume()");

        super.onResume();

        // Before any list has been shown, the title, the loading text, the adapter and the empty
        // view are reset so the screen starts in its loading state.
        if (isFirst == -1){
            mTitleText.setText(getString(R.string.main_label_cache_list));
            initialEmptyView();
            mCloudboxAdapter = null;
            mListView.setAdapter(mCloudboxAdapter);
            mListView.setEmptyView(mEmptyView);
        }

        // onPause detached the listener, so it is attached again and updateCacheList is called
        // directly to pick up any state change missed while paused.
        if (mGetLocalListState != null) {
            mGetLocalListState.setListener(this);
            updateCacheList();
        } else {
            // With nothing pending, every resume starts a new load and refreshes the sort button
            // from the preference.
            initialEmptyView();
            getCacheList();

            int sort_type = APUtility.getPreferenceSortType(this);
            if (sort_type == 0) {
                mTitleButton.setBackgroundResource(R.drawable.order_time_n);
            } else if (sort_type == 1) {
                mTitleButton.setBackgroundResource(R.drawable.order_name_n);
            } else {
                mTitleButton.setBackgroundResource(R.drawable.order_format_n);
            }
        }
    }
    
    @Override
    protected void onPause() {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onPause()");

        // 0 records that a list is on screen and nothing is pending, so the next onResume keeps
        // the current views while it reloads.
        if (isFirst != -1 && mGetLocalListState == null) {
            isFirst = 0;
        }

        if (mGetLocalListState != null)
          mGetLocalListState.setListener(null);

        // Removes any queued update so the views are not changed while paused; onResume catches up
        // instead.
        mHandler.removeCallbacks(mGetCacheListRunnable);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onSaveInstanceState()");

        // The dialogs are built from mCacheListInfos and mListId, and neither is written to
        // outState.
        removeDialog(EDIT_LIST_WIZARD);
        removeDialog(DELETE_FILE_WIZARD);
        removeDialog(SORTING_WIZARD);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onPrepareDialog()");

        // Removing the dialog on dismiss makes the next showDialog call onCreateDialog again, so
        // its title and message match the current mListId.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                switch (id) {
                case EDIT_LIST_WIZARD:
                    removeDialog(EDIT_LIST_WIZARD);
                    break;
                case DELETE_FILE_WIZARD:
                    removeDialog(DELETE_FILE_WIZARD);
                    break;
                case SORTING_WIZARD:
                    removeDialog(SORTING_WIZARD);
                    break;
           }
         }
        });
    }
    
    /**
     * The edit and delete dialogs read mCacheListInfos.get(mListId) when they are built. In the
     * edit dialog, item 0 opens the delete confirmation, whose OK button deletes that entry and
     * whose Cancel button only dismisses it. The sorting dialog preselects the saved sort type. An
     * unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreateDialog()");

        Dialog dialog = null;

        switch (id) {
          case EDIT_LIST_WIZARD:
                  AlertDialog.Builder userdefined_builder = new AlertDialog.Builder(this);
                  userdefined_builder.setTitle(mCacheListInfos.get(mListId).getFileName());
                  userdefined_builder.setItems(R.array.delete_cache_items, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                          case 0: // Delete File
                              showDialog(DELETE_FILE_WIZARD);
                              break;
                          }
                      }
                  });

                  dialog = userdefined_builder.create();
                  break;

          case DELETE_FILE_WIZARD:
                  AlertDialog.Builder confirm_builder = new AlertDialog.Builder(this);
                  confirm_builder.setTitle(mCacheListInfos.get(mListId).getFileName());
                  // 1: folder
                  if(mCacheListInfos.get(mListId).getFileType() == 1) {
                    confirm_builder.setMessage(R.string.alert_label_delete_folder);
                  }
                  else {
                    confirm_builder.setMessage(R.string.alert_label_delete_file);
                  }

                  confirm_builder.setPositiveButton(R.string.alert_label_ok_button, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                          deleteCacheFile(mCacheListInfos.get(mListId).getParentPath(), mCacheListInfos.get(mListId).getFileName());
                      }
                  });

                  confirm_builder.setNegativeButton(R.string.alert_label_cancel_button, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) {
                      }
                  });

                  dialog = confirm_builder.create();
                  break;
          
          case SORTING_WIZARD:
              AlertDialog.Builder sorting_builder = new AlertDialog.Builder(this);
              sorting_builder.setTitle(R.string.alert_title_sorting_by);
              sorting_builder.setSingleChoiceItems(R.array.select_sorting_items, APUtility.getPreferenceSortType(this),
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
                          mTitleButton.setBackgroundResource(R.drawable.order_format_n);
                          break;
                      }
                      // The preference is saved before reloading because the comparator reads it
                      // while the new result is sorted.
                      APUtility.setPreferenceSortType(CacheListActivity.this, which);
                      getCacheList();
                      dialog.dismiss();
                  }
              });
              dialog = sorting_builder.create();
              break;
        }

        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onCreateOptionsMenu()");

        getMenuInflater().inflate(R.menu.cloud_list_activity, menu);
        // Marks this screen's tab as selected in the menu.
        menu.findItem(CURRENT_TAB_ID).setIcon(R.drawable.tab_cache_select);

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onPrepareOptionsMenu()");

        // List actions that this screen does not offer are hidden, leaving only close visible.
        menu.findItem(R.id.cloud_list_refresh).setVisible(false);
        menu.findItem(R.id.cloud_list_sorting).setVisible(false);
        menu.findItem(R.id.cloud_list_new).setVisible(false);
        menu.findItem(R.id.cloud_list_upload).setVisible(false);
        menu.findItem(R.id.cloud_list_search).setVisible(false);
        menu.findItem(R.id.cloud_list_close).setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0, 0 leaves the back navigation with no transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Constants.LOG_DEBUG) APLog.d(TAG, "onOptionsItemSelected()");

        boolean result = false;

        // The item for this screen does nothing. Other handled items return true, home does
        // nothing else, and upload_file only cancels the transition. Tab switches start their
        // activities without animation, and unhandled ids return false.
        if (item.getItemId() == CURRENT_TAB_ID) {
            // Do nothing.
        } else {
            switch (item.getItemId()) {
            case android.R.id.home:
                    result = true;
                    break;
            case R.id.cloud_list:
                    startActivity(new Intent(this, CloudListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));                    
                    overridePendingTransition(0, 0);
                    result = true;
                    break;
            case R.id.cache_list:
                    startActivity(new Intent(this, CacheListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    overridePendingTransition(0, 0);
                    result = true;
                    break;
            case R.id.upload_file:
                    overridePendingTransition(0, 0);
                    result = true;
                    break;
            case R.id.cloud_list_refresh:
                    initialEmptyView();
                    getCacheList();
                    result = true;
                    break;
            case R.id.cloud_settings:
                    startActivity(new Intent(this, SettingActivity.class));
                    result = true;
                    break;
            case R.id.cloud_list_close:
                    finish();
                    result = true;
                    break;
            }
        }

        return result;
    }
    
    private void launchSystemViewer(String file_path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File mfile = new File(file_path);
        if(!mfile.exists()) {
            Toast.makeText(CacheListActivity.this, getString(R.string.alert_msg_failure_nosd),
                           Toast.LENGTH_LONG).show();
            return;
          }
        String vlowerFileName = mfile.getName().substring(mfile.getName().lastIndexOf(".")+1, mfile.getName().length()).toLowerCase();
        String mimetype = MimeTypeUtility.getMimeType(vlowerFileName);
        intent.setDataAndType(Uri.fromFile(mfile), mimetype);
        try
        {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          intent.setDataAndType(Uri.fromFile(mfile), "application/*");
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e2) {
            Toast.makeText(CacheListActivity.this, getString(R.string.alert_msg_failure_unknown_type),
                           Toast.LENGTH_LONG).show();
          }
        }
    }

    /**
     * Restores the spinner and loading text that the FAILURE branch replaces.
     */
    private void initialEmptyView() {
        ProgressBar progress = (ProgressBar) mEmptyView.findViewById(R.id.loading_progress);
        progress.setVisibility(View.VISIBLE);
        TextView textView = (TextView) mEmptyView.findViewById(R.id.loading_textview);
        textView.setText(getString(R.string.gallery_loading));
    }
}
