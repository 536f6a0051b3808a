/*
 * Shows and edits the app's settings screen: preferences loaded from an XML resource are bound to
 * stored values, and clicks open confirmation dialogs, other activities or web pages. Server data
 * comes through one SyncCloudState at a time. Each request replaces that field and starts a
 * SyncCloudThread, and the state reports back through onSyncCloudListStateChanged, which replays
 * the result on the main thread through updateSettingList. If no request is pending, resuming
 * starts the mail-address request, and its success starts the quota request. A missing login opens
 * MainListActivity; a successful login asks for the account level before fetching the mail address
 * again. Cache sizes are computed on plain threads and handed to mHandler, which updates the
 * clear-cache summary.
 */
package com.galvonex.tl334.cloudbox;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.tl334.cloudbox.action.SyncCloudListener;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import com.galvonex.tl334.cloudbox.action.SyncCloudThread;
import com.galvonex.tl334.cloudbox.bus.DataBus;
import com.galvonex.tl334.cloudbox.bus.RequestStatusEvent;
import com.galvonex.tl334.cloudbox.data.Database;
import com.galvonex.tl334.cloudbox.data.SearchSuggestionProvider;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.ExternalStorage;
import com.galvonex.tl334.cloudbox.utility.JalvemexLibrary;
import com.galvonex.tl334.cloudbox.view.ProgressBarPreference;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * onSyncCloudListStateChanged does no UI work itself; it only posts mSyncCloudListRunnable to
 * mHandler.
 */
public class SettingActivity extends PreferenceActivity implements
		SyncCloudListener {
	private static final String TAG = SettingActivity.class.getSimpleName();

	/**
	 * The what code for mHandler messages that carry a formatted cache size string in obj.
	 */
	public static final int MESSAGE_CACHE_SIZE_UPDATED = 0;
	/**
	 * Used as a dialog id, shown when a typed upload mail address fails validation, not as a
	 * count; it must stay distinct from the other dialog ids below.
	 */
	private static final int POST_MAIL_ADDRESS_WORDS_LIMIT = 5;

	/**
	 * The single pending server request. Each starter detaches the listener of the previous state
	 * before replacing it, and terminal results set it to null, which lets onResume start a fresh
	 * mail address request.
	 */
	private SyncCloudState mSyncCloudListState;

	/**
	 * These keys must match those in the preferences XML resource: findPreference returns null for
	 * an unknown key, and onCreate would then fail on the first call made on that entry.
	 */
	private final String USED_ROAMING_KEY = "used_roaming_preference";
	private final String TOTAL_QUOTA_KEY = "total_quota_preference";
	private final String USED_QUOTA_KEY = "used_quota_preference";
	private final String MAX_FILE_SIZE_KEY = "max_file_size_preference";
	private final String LOGOUT_KEY = "logout_preference";
	private final String CLEAR_CACHE_KEY = "clear_cache_preference";
	private final String CAMERA_UPLOAD_RESET_KEY = "camera_upload_reset_preference";
	private final String CLEAR_RECENT_SEARCH_KEY = "clear_recent_search_preference";
	private final String SOFTWARE_VERSION_KEY = "software_version_preference";
	private final String POST_MAIL_ADDRESS = "post_mail_address_preference";
	private final String BETA_MODE = "beta_mode";
	private final String FAQ_KEY = "faq_preference";
	private final String REPORT_KEY = "report_preference";
	private final String REPORT_REC_KEY = "report_record_preference";
	private final String SUGGEST_APP_KEY="suggest_app_preference";
	private final String NEWS_KEY="news_preference";
	private final String QUOTA_ADJUST_KEY="quota_adjust_preference";
	private final String QUOTA_BUY_KEY="quota_buy_preference";
	private final String HD_STREAMING_KEY="hd_streaming_preference";
	private final String SYSTEM_PLAYER_KEY="system_player_preference";

	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on the same values.
	 */
	private static final int LOGOUT_ALERT_WIZARD = 1;
	private static final int CLEAR_CACHE_ALERT_WIZARD = 2;
	private static final int NO_PERMISSION_LEVEL = 3;
	private static final int CHANGE_ROOT_CLEAR_CACHE_ALERT_WIZARD = 4;
	private static final int CAMERA_UPLOAD_RESET_ALERT_WIZARD = 6;

	/**
	 * Request code for the login activity; onActivityResult checks it for both OK and cancelled
	 * results.
	 */
	private final int REQUEST_LOGIN = 0;
	private final int cameraUploadNetworkPosition = 5;
	private final int cameraUploadTypePosition = 6;

	private ListPreference mLocalRoot;
	private ListPreference mDownloadRoot;
	private CheckBoxPreference mUsedRoaming;
	private CheckBoxPreference mHdStreaming;
	private CheckBoxPreference mSystemPlayer;
	private Preference mTotalQuota;
	private Preference mUsedQuota;
	private Preference mMaxFileSize;
	private Preference mLogout;
	private Preference mClearCache;
	private Preference mClearRecentSearch;
	private Preference mSoftwareVersion;
	private Preference mBetaMode;
	private Preference mHelp;
	private Preference mReport;
	private Preference mReportRecord;
	private Preference mSuggestApp;
	private Preference mNews;
	private Preference mCameraUpload;
	private Preference mCameraUploadReset;
	private Preference mQuotaAdjust;
	private Preference mBuyAdjust;
	private ListPreference mCameraUploadNetwork;
	private ListPreference mCameraUploadType;
	private EditTextPreference mPostMailAddress;
	private PreferenceCategory mSoftwareVersionCategory;
	private ProgressBarPreference mProgressBar;
	private TextView mProgressLabel;

	private Database database;

	final String[] mRootNameValue = { Constants.LOCAL_INTERNAL_STORAGE,
			Constants.LOCAL_EXTERNAL_STORAGE };

	/**
	 * Number of taps on the version entry; it is never reset, so it keeps growing for the life of
	 * the activity.
	 */
	private int increaseClick = 0;

	@Override
	public void onSyncCloudListStateChanged(SyncCloudState event) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onSyncCloudListStateChanged()");

		// Identity check: only the state this activity currently holds is acted on, so a late
		// callback from a replaced request is logged and dropped.
		if (event != null && event == mSyncCloudListState) {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "Now");

			// mHandler was created on the main thread with the activity, so posting moves the UI
			// update there.
			mHandler.post(mSyncCloudListRunnable);
		} else {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "Previous");
		}
	}

	private void updateSettingList() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "updateSettingList()");

		// Only FINISHED states are handled; any other state leaves the screen as it is and keeps
		// the request pending.
		switch (mSyncCloudListState.getState()) {
		case FINISHED:
			switch (mSyncCloudListState.getResult()) {
			case SUCCESS_LEVEL:
				// Defaults to 1, so a message that is not a number counts as permitted and the
				// flow continues to the mail address request.
				int permission = 1;

				try {
					permission = Integer.parseInt(mSyncCloudListState
							.getMessage());
				} catch (NumberFormatException e) {
					// KEEP not crash
				}

				// A level of 0 clears the stored OAuth values and shows the no-permission dialog,
				// whose buttons and cancel all finish the activity.
				if (permission == 0) {
					APUtility.setOAuthPreferences(SettingActivity.this, null,
							null, null, 0);
					showDialog(NO_PERMISSION_LEVEL);
				} else {
					// getUploadEmailAccount replaces mSyncCloudListState itself, so this case does
					// not clear it.
					getUploadEmailAccount();
				}
				break;
			// No valid login: open the login screen; its result comes back through
			// onActivityResult with REQUEST_LOGIN.
			case FAILURE_NO_LOGIN:
				Intent loginIntent = new Intent(this, MainListActivity.class);

				startActivityForResult(loginIntent, REQUEST_LOGIN);

				// Detach and drop the finished state so nothing replays it; the same two steps
				// close every terminal case below.
				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				break;
			case FAILURE:
				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				break;
			case SUCCESS_QUOTA:
				// The message is expected as total/used/max. For example 1024/512.5/100 gives
				// summaries of 1024.00 MB, 512.50 MB and 100 MB. Any other number of parts leaves
				// the summaries and the stored quota unchanged.
				String[] quotaInfo = mSyncCloudListState.getMessage().split("/");

				if (quotaInfo.length == 3) {
					// Joining the three parts gives back the original message, which is cached so
					// onResume can show it before the next fetch.
					String quotaUserInfo = quotaInfo[0] + "/" + quotaInfo[1]
							+ "/" + quotaInfo[2];

					APUtility.setPreferenceLastQuota(this, quotaUserInfo);
					try {
						// If one value fails to parse, summaries set before it keep their new text
						// and the rest keep their old text.
						mTotalQuota.setSummary(String.format("%.02f",
								Float.parseFloat(quotaInfo[0]))
								+ " MB");
						mUsedQuota.setSummary(String.format("%.02f",
								Float.parseFloat(quotaInfo[1]))
								+ " MB");
						mMaxFileSize.setSummary(quotaInfo[2] + " MB");
					} catch (NumberFormatException e) {

					}
				}

				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				break;
			case SUCCESS_GET_POST_MAIL_ADDRESS:
				String addressInfo = mSyncCloudListState.getMessage();
				// Takes the text between the first dot and the first at sign, the part the user
				// may edit. With the dot at index 3 and the at sign at 8 this is substring(4, 8),
				// four characters. With no dot it starts at index 0; with no at sign, or an at
				// sign before the first dot, substring throws.
				String addressAbs = addressInfo.substring(
						addressInfo.indexOf(".") + 1,
						addressInfo.indexOf("@"));

				// The full address is saved and shown as the summary, while the edit box is
				// prefilled with only the editable part.
				APUtility.setPreferenceMailAddress(this, addressInfo);
				mPostMailAddress.setSummary(addressInfo);
				mPostMailAddress.setText(addressAbs);

				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				// A successful address fetch leads straight into the quota request.
				getCloudQuota();
				break;
			case SUCCESS_SET_POST_MAIL_ADDRESS:
				// The server's reply, not the typed text, becomes the stored address and the
				// summary.
				String addressInfoSet = mSyncCloudListState.getMessage();
				APUtility.setPreferenceMailAddress(this, addressInfoSet);
				mPostMailAddress.setSummary(addressInfoSet);

				mSyncCloudListState.setListener(null);
				mSyncCloudListState = null;
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Starts the request that reads the upload mail address; the listener of any older state is
	 * detached first so its results are ignored.
	 */
	private void getUploadEmailAccount() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "getUploadEmailAccount()");

		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}

		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);

		// The integer chooses which request SyncCloudThread performs; this one takes no
		// parameters.
		new SyncCloudThread(SettingActivity.this, mSyncCloudListState, 15, null)
				.start();
	}

	/**
	 * The new address is passed as the only parameter. This runs on the main thread; see the post
	 * mail address change listener.
	 */
	private void setUploadEmailAccount(String address) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "setUploadEmailAccount()");

		ArrayList<String> parameters = new ArrayList<String>();

		parameters.add(address);

		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}

		// Same replace-and-listen steps as the other request starters, so a reply to an earlier
		// request cannot overwrite this one.
		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);

		new SyncCloudThread(SettingActivity.this, mSyncCloudListState, 16,
				parameters).start();
	}

	/**
	 * Requests the total, used and maximum file sizes; the reply is handled under SUCCESS_QUOTA.
	 */
	private void getCloudQuota() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "getCloudQuota()");

		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}

		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);

		new SyncCloudThread(SettingActivity.this, mSyncCloudListState, 6, null)
				.start();
	}

	/**
	 * Requests the account level after a successful login; the reply is handled under
	 * SUCCESS_LEVEL.
	 */
	private void getCloudLevel() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "getCloudLevel()");

		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}

		mSyncCloudListState = new SyncCloudState();
		mSyncCloudListState.setListener(this);

		new SyncCloudThread(SettingActivity.this, mSyncCloudListState, 8, null)
				.start();
	}

	/**
	 * Measures the cache folder stored in preferences at call time.
	 */
	private void getLocalCacheSize() {
		String mLocalCacheFolder = APUtility
				.getPreferenceCacheFolder(SettingActivity.this);
		getLocalCacheSize(mLocalCacheFolder);
	}

	/**
	 * Takes the folder explicitly so a caller can measure a path it captured earlier, even if
	 * preferences have changed since.
	 */
	private void getLocalCacheSize(final String mLocalCacheFolder) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "getLocalCacheSize()");

		// The folder walk runs on a new thread; only the formatted size crosses back, through
		// mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long cacheSize = APUtility.getCacheSize(new File(
						mLocalCacheFolder));

				Message msg = new Message();

				msg.what = MESSAGE_CACHE_SIZE_UPDATED;
				msg.obj = APUtility.getByteUnitString(cacheSize);

				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Created during field initialization on the main thread, so handleMessage and posted
	 * runnables run there and may touch preferences. Unknown message codes go to the default
	 * handling.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CACHE_SIZE_UPDATED:
				mClearCache.setSummary(getString(
						R.string.setting_clear_cache_summary, (String) msg.obj));
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Runs on the main thread after a state change; the null check covers a state that was dropped
	 * between posting and running.
	 */
	private final Runnable mSyncCloudListRunnable = new Runnable() {
		@Override
		public void run() {
			if (Constants.LOG_DEBUG)
				APLog.d(TAG, "mSyncCloudListRunnable.run()");

			if (mSyncCloudListState != null) {
				updateSettingList();
			}
		}
	};

	@Override
	@Subscribe
	protected void onCreate(Bundle savedInstanceState) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onCreate()");

		// The action bar shows the title and an up arrow; the up arrow reaches
		// onOptionsItemSelected as android.R.id.home.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		super.onCreate(savedInstanceState);

		// Preferences must be loaded from XML before any findPreference call below, and each of
		// those calls assumes its key exists.
		addPreferencesFromResource(R.xml.preferences);

		setContentView(R.layout.settings);

		mHelp = getPreferenceScreen().findPreference(FAQ_KEY);
		mHelp.setOnPreferenceClickListener(mPreferenceListener);

		// The checkboxes start from values that APUtility reads, overriding whatever the
		// preference itself had stored.
		mUsedRoaming = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(USED_ROAMING_KEY);
		mUsedRoaming.setChecked(APUtility
				.isRoamingUpdate(SettingActivity.this));

		mSystemPlayer = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(SYSTEM_PLAYER_KEY);
		mSystemPlayer.setChecked(APUtility
				.systemPlayergUpdate(SettingActivity.this));

		mHdStreaming = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(HD_STREAMING_KEY);
		mHdStreaming.setChecked(APUtility
				.hdStreamingUpdate(SettingActivity.this));

		mTotalQuota = getPreferenceScreen().findPreference(TOTAL_QUOTA_KEY);
		// The three quota entries are disabled and only display summaries, filled from the quota
		// reply or its cached copy.
		mTotalQuota.setEnabled(false);

		mUsedQuota = getPreferenceScreen().findPreference(USED_QUOTA_KEY);
		mUsedQuota.setEnabled(false);

		mMaxFileSize = getPreferenceScreen().findPreference(MAX_FILE_SIZE_KEY);
		mMaxFileSize.setEnabled(false);

		mLogout = getPreferenceScreen().findPreference(LOGOUT_KEY);
		mLogout.setOnPreferenceClickListener(mPreferenceListener);

		mClearCache = getPreferenceScreen().findPreference(CLEAR_CACHE_KEY);
		mClearCache.setOnPreferenceClickListener(mPreferenceListener);

		mClearRecentSearch = getPreferenceScreen().findPreference(
				CLEAR_RECENT_SEARCH_KEY);
		mClearRecentSearch.setOnPreferenceClickListener(mPreferenceListener);

		mSoftwareVersion = getPreferenceScreen().findPreference(
				SOFTWARE_VERSION_KEY);
		mSoftwareVersion.setSummary(APUtility.getVersionName(this));
		mSoftwareVersion.setOnPreferenceClickListener(mPreferenceListener);
		mSoftwareVersionCategory = (PreferenceCategory) findPreference("software_version_category");

		mLocalRoot = (ListPreference) findPreference("local_root_preference");

		mDownloadRoot = (ListPreference) findPreference("download_root_preference");

		mBetaMode = findPreference(BETA_MODE);
		mBetaMode.setOnPreferenceClickListener(mPreferenceListener);

		// The negative button of both root lists is labelled with the OK text.
		mLocalRoot.setNegativeButtonText(getResources().getText(
				R.string.alert_label_ok_button));
		mDownloadRoot.setNegativeButtonText(getResources().getText(
				R.string.alert_label_ok_button));

		mPostMailAddress = (EditTextPreference) getPreferenceScreen()
				.findPreference(POST_MAIL_ADDRESS);

		mReport = findPreference(REPORT_KEY);
		mReport.setOnPreferenceClickListener(mPreferenceListener);

		mReportRecord = findPreference(REPORT_REC_KEY);
		mReportRecord.setOnPreferenceClickListener(mPreferenceListener);

		mSuggestApp = findPreference(SUGGEST_APP_KEY);
		mSuggestApp.setOnPreferenceClickListener(mPreferenceListener);

		mNews = findPreference(NEWS_KEY);
		mNews.setOnPreferenceClickListener(mPreferenceListener);

		mBuyAdjust = findPreference(QUOTA_BUY_KEY);
		mBuyAdjust.setOnPreferenceClickListener(mPreferenceListener);

		mQuotaAdjust = findPreference(QUOTA_ADJUST_KEY);
		mQuotaAdjust.setOnPreferenceClickListener(mPreferenceListener);

		// The watcher below updates the positive button of the edit dialog as the user types.
		EditText prefPostMailAddressEt = mPostMailAddress.getEditText();

		prefPostMailAddressEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// on your type event

				String mailAddress = APUtility
						.getPreferencePostMailAddress(SettingActivity.this);
				// Builds the button label from the resource prefix, the stored address up to its
				// first dot, a dot, the typed text and the resource suffix. A stored address
				// without a dot makes indexOf return -1 and substring throw.
				String mEditTextMessage = getResources().getText(
						R.string.setting_upload_email_address_pre_address)
						+ mailAddress.substring(0, mailAddress.indexOf("."))
						+ "" + "." + s
						+ getResources().getText(R.string.setting_upload_email_address_post_address);

				APLog.d("addtextchangelistener", mEditTextMessage);
				Dialog dlg = mPostMailAddress.getDialog();

				// getDialog returns null when the dialog is not showing, and the instanceof check
				// then skips the update.
				if (dlg instanceof AlertDialog) {
					AlertDialog alertDlg = (AlertDialog) dlg;
					Button btn = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE);

					// The positive button is enabled only while the typed text passes
					// matchPostEmailAddress, so invalid text cannot be submitted from this dialog.
					btn.setEnabled(APUtility.matchPostEmailAddress(s
							.toString()));
					btn.setText(mEditTextMessage);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// on your before type event
			}

			@Override
			public void afterTextChanged(Editable s) {
				// on your after type event
			}
		});
		// The storage choices depend on whether a location is reported under externalSdCard: with
		// one, both lists get two entries with internal first; without one, only the internal
		// entry.
		File externalSdCard = ExternalStorage.getAllStorageLocations().get(
				"externalSdCard");
		String[] mLocalDirectory;
		String[] mLocalDirectoryName;

		if (externalSdCard != null) {
			mLocalDirectory = new String[] { Constants.LOCAL_INTERNAL_STORAGE,
					externalSdCard.getAbsolutePath() };
			mLocalDirectoryName = new String[] {
					(String) getResources().getText(
							R.string.setting_sdcard_main),
					(String) getResources()
							.getText(R.string.setting_sdcard_second) };
		} else {
			mLocalDirectory = new String[] { Constants.LOCAL_INTERNAL_STORAGE };
			mLocalDirectoryName = new String[] { (String) getResources().getText(
					R.string.setting_sdcard_main) };
		}
		mLocalRoot.setEntries(mLocalDirectoryName);
		mLocalRoot.setEntryValues(mLocalDirectory);
		mDownloadRoot.setEntries(mLocalDirectoryName);
		mDownloadRoot.setEntryValues(mLocalDirectory);

		// Any stored root other than the internal constant is labelled as the second storage.
		if (APUtility.getPreferenceLocalRoot(SettingActivity.this)
				.equalsIgnoreCase(Constants.LOCAL_INTERNAL_STORAGE)) {
			mLocalRoot.setSummary(getResources().getText(
					R.string.setting_title_local_root_dialog)
					+ " "
					+ getResources().getText(R.string.setting_sdcard_main));
		} else {
			mLocalRoot.setSummary(getResources().getText(
					R.string.setting_title_local_root_dialog)
					+ " "
					+ getResources().getText(R.string.setting_sdcard_second));
		}
		if (APUtility.getPreferenceDownloadRoot(SettingActivity.this)
				.equalsIgnoreCase(Constants.LOCAL_INTERNAL_STORAGE)) {
			mDownloadRoot.setSummary(getResources().getText(
					R.string.setting_title_download_root_dialog)
					+ " "
					+ getResources().getText(R.string.setting_sdcard_main));
		} else {
			mDownloadRoot.setSummary(getResources().getText(
					R.string.setting_title_download_root_dialog)
					+ " "
					+ getResources().getText(R.string.setting_sdcard_second));
		}

		mLocalRoot
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Choosing internal storage only updates the summary, and the value is
						// saved.
						if (newValue.toString().equalsIgnoreCase(
								Constants.LOCAL_INTERNAL_STORAGE)) {
							mLocalRoot.setSummary(getResources().getText(
									R.string.setting_title_local_root_dialog)
									+ " "
									+ getResources().getText(
											R.string.setting_sdcard_main));

						} else {
							File externalSdCard = ExternalStorage
									.getAllStorageLocations()
									.get("externalSdCard");

							// The card is looked up again because it may have been removed since
							// onCreate.
							if (externalSdCard != null) {
								mLocalRoot
										.setSummary(getResources()
												.getText(
														R.string.setting_title_local_root_dialog)
												+ " "
												+ getResources()
														.getText(
																R.string.setting_sdcard_second));
							} else {
								// Without a card the list is reset to the internal entry, a toast
								// explains why, and returning false keeps the new value from being
								// saved.
								mLocalRoot.setValueIndex(0);
								Toast.makeText(
										preference.getContext(),
										getResources()
												.getText(
														R.string.setting_none_external_storage),
										Toast.LENGTH_LONG).show();
								return false;
							}
						}
						return true;
					}
				});

		mDownloadRoot
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean returnValue = true;

						SharedPreferences sp = preference
								.getSharedPreferences();

						// An unset preference counts as internal storage.
						String oldValue = sp.getString(
								"download_root_preference",
								Constants.LOCAL_INTERNAL_STORAGE);

						// Changing the download root asks to clear the cache first
						if (!oldValue.equalsIgnoreCase(newValue.toString())) {
							// A different root is never saved here: returning false cancels the
							// change, and the clear-cache dialog applies it after clearing.
							// Choosing the current value again returns true and changes nothing.
							showDialog(CHANGE_ROOT_CLEAR_CACHE_ALERT_WIZARD);
							returnValue = false;
						}
						return returnValue;
					}
				});


		mPostMailAddress.setSummary(APUtility
				.getPreferencePostMailAddress(SettingActivity.this));
		mPostMailAddress
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							final Object newValue) {

						// Valid input is sent from the main thread and saved by returning true.
						// Invalid input shows the limit dialog, and the value is not saved.
						if (APUtility.matchPostEmailAddress(newValue.toString())) {
							setUploadEmailAccount(newValue.toString());
							APUtility.getPreferencePostMailAddress(SettingActivity.this);

							return true;
						} else {
							showDialog(POST_MAIL_ADDRESS_WORDS_LIMIT);
						}
						return false;
					}
				});

		// The camera upload entries are enabled only when camera upload is on and all three
		// entries are non-null.
		if (APUtility.getPreferenceCameraUpload(SettingActivity.this)
				&& mCameraUploadNetwork != null && mCameraUploadType != null
				&& mCameraUploadReset != null) {
			mCameraUploadNetwork.setEnabled(true);
			mCameraUploadType.setEnabled(true);
			mCameraUploadReset.setEnabled(true);
		}
		mSoftwareVersion.setSummary(APUtility.getVersionName(this));
	}

	@Override
	protected void onResume() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onResume()");

		super.onResume();

		// A state that survived is listened to again and replayed at once, so a result that
		// finished while the screen was in the background is applied now.
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(this);

			updateSettingList();
		}

		// The cache size is measured again on every resume.
		getLocalCacheSize();

		// A new mail-address request starts only when none is pending; its success leads into the
		// quota request.
		if (mSyncCloudListState == null) {
			getUploadEmailAccount();
		}

		// The cached total/used/max string fills the quota entries before the fresh reply arrives,
		// using the same three-part parsing as SUCCESS_QUOTA.
		String lastQuota = APUtility.getPreferenceLastQuota(this);

		if (lastQuota != null) {
			String[] quotaInfo = lastQuota.split("/");

			if (quotaInfo.length == 3) {
				try {
					mTotalQuota.setSummary(String.format("%.02f",
							Float.parseFloat(quotaInfo[0]))
							+ " MB");
					mUsedQuota.setSummary(String.format("%.02f",
							Float.parseFloat(quotaInfo[1]))
							+ " MB");
					mMaxFileSize.setSummary(quotaInfo[2] + " MB");
				} catch (NumberFormatException e) {

				}
			}
		}

		String loginUserId = APUtility
				.getPreferenceLoginUserId(SettingActivity.this);

		// The logout entry shows the user id; the logout dialog reads this summary into its
		// message.
		if (loginUserId != null) {
			mLogout.setSummary(loginUserId);
		}
		mClearRecentSearch.setSummary(getString(R.string.setting_clear_recent_search_summary));
		// Posts a status request event on the shared bus each time the screen resumes.
		DataBus.getInstance().post(
				new RequestStatusEvent(1));

		new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// Runs on its own thread and is skipped when no access token is stored; the reply
				// is only written to the log.
				if (APUtility
						.getPreferenceOAuthAccessToken(getApplicationContext()) != null) {
					JalvemexLibrary xConnect = new JalvemexLibrary(
							getApplicationContext());
					TreeMap<String, Object> mapParam = new TreeMap<String, Object>();

					// The parameters are collected in a TreeMap, so they are held in key order.
					mapParam.put("api_key", xConnect.getClientId());
					mapParam.put("method", "jalvemex.webhd.private.getLevel");
					mapParam.put("auth", APUtility
							.getPreferenceOAuthAccessToken(getApplicationContext()));

					String xResult = xConnect.request(mapParam);

					APLog.e("xResult", xResult);
				}

			}
		};

		new Thread(runnable).start();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onPause()");

		super.onPause();

	}

	@Override
	protected void onDestroy() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onDestroy()");

		// Detaching the listener and removing any posted runnable stops results from reaching a
		// destroyed activity.
		if (mSyncCloudListState != null) {
			mSyncCloudListState.setListener(null);
		}
		mHandler.removeCallbacks(mSyncCloudListRunnable);

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onSaveInstanceState()");

		// Removing these managed dialogs keeps them from being recreated when the activity is
		// restored.
		removeDialog(LOGOUT_ALERT_WIZARD);
		removeDialog(CHANGE_ROOT_CLEAR_CACHE_ALERT_WIZARD);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onActivityResult()");

		super.onActivityResult(requestCode, resultCode, data);

		// After the login screen, OK requests the account level; cancelling closes the settings
		// screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_LOGIN:
				getCloudLevel();

				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_LOGIN:
				finish();

				break;
			}
		}
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onPrepareDialog()");

		// Each shown dialog is removed when it is dismissed, so the next showDialog call builds it
		// again in onCreateDialog, for example with the current user id in the logout message.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				switch (id) {
				case LOGOUT_ALERT_WIZARD:
					removeDialog(LOGOUT_ALERT_WIZARD);
					break;
				case CLEAR_CACHE_ALERT_WIZARD:
					removeDialog(CLEAR_CACHE_ALERT_WIZARD);
					break;
				case NO_PERMISSION_LEVEL:
					removeDialog(NO_PERMISSION_LEVEL);
					break;
				case CHANGE_ROOT_CLEAR_CACHE_ALERT_WIZARD:
					removeDialog(CHANGE_ROOT_CLEAR_CACHE_ALERT_WIZARD);
					break;
				case POST_MAIL_ADDRESS_WORDS_LIMIT:
					removeDialog(POST_MAIL_ADDRESS_WORDS_LIMIT);
					break;
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for an id that has no case here.
		Dialog dialog = null;

		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onCreateDialog()");

		AlertDialog.Builder alertDialogBuilder = null;

		switch (id) {
		case LOGOUT_ALERT_WIZARD:
			alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
			alertDialogBuilder.setTitle(R.string.setting_logout);
			// The message ends with the logout entry's summary, which onResume sets to the login
			// user id.
			alertDialogBuilder.setMessage(getResources().getText(
					R.string.setting_logout_alert_msg)
					+ " " + mLogout.getSummary().toString() + "？");
			alertDialogBuilder.setPositiveButton(R.string.alert_label_ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Clears the stored OAuth values, opens the login screen and finishes
							// this activity.
							APUtility.setOAuthPreferences(SettingActivity.this,
									null, null, null, 0);
							Intent loginIntent = new Intent(
									SettingActivity.this,
									MainListActivity.class);

							startActivityForResult(loginIntent, REQUEST_LOGIN);
							finish();
						}
					});
			// CANCEL Button
			alertDialogBuilder.setNegativeButton(
					R.string.alert_label_cancel_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			dialog = alertDialogBuilder.create();
			break;
		case CLEAR_CACHE_ALERT_WIZARD:
			alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
			alertDialogBuilder.setTitle(R.string.setting_clear_cache);
			alertDialogBuilder.setMessage(R.string.setting_clear_cache_alert_msg);
			alertDialogBuilder.setPositiveButton(R.string.alert_label_ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Deletion runs on a new thread; the size is measured again only when
							// deleteFileOrDir reports success.
							dismissDialog(CLEAR_CACHE_ALERT_WIZARD);

							APUtility
									.getPreferenceCacheFolder(SettingActivity.this);

							new Thread(new Runnable() {
								public void run() {
									if (APUtility
											.deleteFileOrDir(new File(
													APUtility
															.getPreferenceCacheFolder(SettingActivity.this)))) {
										getLocalCacheSize();
									}
								}
							}).start();
						}
					});
			// CANCEL Button
			alertDialogBuilder.setNegativeButton(
					R.string.alert_label_cancel_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			dialog = alertDialogBuilder.create();
			break;
		case NO_PERMISSION_LEVEL:
			alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
			alertDialogBuilder.setTitle(R.string.alert_msg_failure_title);
			alertDialogBuilder
					.setMessage(R.string.alert_msg_failure_no_permission_level);
			alertDialogBuilder
					.setPositiveButton(R.string.alert_label_activate_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									// Both buttons and cancelling the dialog finish the activity;
									// the positive button first opens the activation page in a
									// browser.
									Uri activateUrl = Uri
											.parse(Constants.ACTIVATE_WEB_SITE_URL);

									startActivity(new Intent(
											Intent.ACTION_VIEW, activateUrl));
									finish();
								}
							});
			// CANCEL Button
			alertDialogBuilder.setNegativeButton(
					R.string.alert_label_close_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			alertDialogBuilder
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			dialog = alertDialogBuilder.create();
			break;
		case CHANGE_ROOT_CLEAR_CACHE_ALERT_WIZARD:
			alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
			alertDialogBuilder.setTitle(R.string.setting_change_root_clear_cache);
			alertDialogBuilder
					.setMessage(R.string.setting_change_root_clear_cache_alert_msg);
			alertDialogBuilder.setPositiveButton(R.string.alert_label_ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dismissDialog(CHANGE_ROOT_CLEAR_CACHE_ALERT_WIZARD);

							// The path is captured once so that the deletion and the following
							// size update use the same folder.
							final String mLocalCacheFolder = APUtility
									.getPreferenceCacheFolder(SettingActivity.this);

							new Thread(new Runnable() {
								public void run() {
									if (APUtility
											.deleteFileOrDir(new File(
													mLocalCacheFolder))) {
										getLocalCacheSize(mLocalCacheFolder);
									}
								}
							}).start();

							// Switches the download root, since onPreferenceChange returned false:
							// external goes to the internal entry, and internal goes to the card
							// when one is present. Without a card the root stays internal and a
							// toast explains why.
							if (!APUtility.getPreferenceDownloadRoot(SettingActivity.this)
									.equalsIgnoreCase(
											Constants.LOCAL_INTERNAL_STORAGE)) {
								mDownloadRoot.setValueIndex(0);
								mDownloadRoot
										.setSummary(getResources()
												.getText(
														R.string.setting_title_download_root_dialog)
												+ " "
												+ getResources()
														.getText(
																R.string.setting_sdcard_main));
							} else {
								File externalSdCard = ExternalStorage
										.getAllStorageLocations().get(
												"externalSdCard");

								if (externalSdCard != null) {
									mDownloadRoot.setValueIndex(1);
									mDownloadRoot
											.setSummary(getResources()
													.getText(
															R.string.setting_title_download_root_dialog)
													+ " "
													+ getResources()
															.getText(
																	R.string.setting_sdcard_second));
								} else {
									mDownloadRoot.setValueIndex(0);
									Toast.makeText(
											SettingActivity.this,
											getResources()
													.getText(
															R.string.setting_none_external_storage),
											Toast.LENGTH_LONG).show();
								}
							}
						}
					});
			// CANCEL Button
			alertDialogBuilder.setNegativeButton(
					R.string.alert_label_cancel_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			dialog = alertDialogBuilder.create();
			break;
		case POST_MAIL_ADDRESS_WORDS_LIMIT:
			alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
			alertDialogBuilder.setTitle(R.string.alert_msg_failure_title);
			alertDialogBuilder
					.setMessage(R.string.setting_upload_email_address_message);
			alertDialogBuilder.setPositiveButton(R.string.alert_label_close_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});

			dialog = alertDialogBuilder.create();
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onCreateOptionsMenu()");

		// Returning true lets the options menu show; nothing is inflated here.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onPrepareOptionsMenu()");

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "onOptionsItemSelected()");

		switch (item.getItemId()) {
		// The up arrow and the close item both finish the activity; any other item returns false
		// so default handling runs.
		case android.R.id.home:
		case R.id.cloud_list_close:
			finish();

			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * One listener serves every clickable entry and dispatches on the key. Entries that start
	 * another activity or page return false, the rest return true, and an unknown key returns
	 * false.
	 */
	Preference.OnPreferenceClickListener mPreferenceListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			boolean result = true;

			if (Constants.LOG_DEBUG)
				APLog.d(TAG, preference.getKey() + "OnPreferenceClickListener()");

			if (preference.getKey().equals(LOGOUT_KEY)) {
				// The confirmation is shown only when a login user id is stored.
				if (APUtility
						.getPreferenceLoginUserId(SettingActivity.this) != null) {
					showDialog(LOGOUT_ALERT_WIZARD);
				}
			} else if (preference.getKey().equals(CLEAR_CACHE_KEY)) {
				showDialog(CLEAR_CACHE_ALERT_WIZARD);
			} else if (preference.getKey().equals(CAMERA_UPLOAD_RESET_KEY)) {
				showDialog(CAMERA_UPLOAD_RESET_ALERT_WIZARD);
			} else if (preference.getKey().equals(CLEAR_RECENT_SEARCH_KEY)) {
				// Clears the search history kept through SearchSuggestionProvider and changes the
				// summary to confirm it.
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						SettingActivity.this,
						SearchSuggestionProvider.AUTHORITY,
						SearchSuggestionProvider.MODE);
				suggestions.clearHistory();
				mClearRecentSearch.setSummary(R.string.setting_clear_recent_search_ready);
			} else if (preference.getKey().equals(FAQ_KEY)) {
				Intent intent = new Intent(getApplicationContext(),
						NewsActivity.class);
				intent.putExtra("channel", "faq");
				startActivity(intent);
				result = false;
			} else if (preference.getKey().equals(SOFTWARE_VERSION_KEY)) {
				// From the tenth tap on, each tap alternates the version summary between two
				// suffixes: even counts get the first and odd counts the second, so tap 10 shows
				// the first and tap 11 the second.
				increaseClick++;
				if (increaseClick >= 10) {
					if (increaseClick % 2 == 0) {
						mSoftwareVersion.setSummary(APUtility
								.getVersionName(SettingActivity.this)
								+ " -  ˋ( ° ▽°)ノ");
					} else {
						mSoftwareVersion.setSummary(APUtility
								.getVersionName(SettingActivity.this)
								+ " -  ヾ(° ▽° )ﾉ");
					}
				}
			} else if (preference.getKey().equals(BETA_MODE)) {
				// Opens a fixed web page through ACTION_VIEW, so the system chooses the app that
				// shows it.
				String beta_uri = "http://my.jalvemex.net/api/beta.html";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(beta_uri)));
				result = false;
			} else if (preference.getKey().equals(REPORT_KEY)) {

				// The report, record, suggest, quota adjust and quota buy entries all open
				// ReportActivity with an act extra and the page url.
				Intent intent = new Intent(getApplicationContext(),
						ReportActivity.class);

				intent.putExtra("act", "ask");
				intent.putExtra("url", "https://m.jalvemex.net/qa");
				startActivity(intent);
				result = false;
			}
			else if(preference.getKey().equals(REPORT_REC_KEY))
			{
				Intent intent = new Intent(getApplicationContext(),
						ReportActivity.class);

				intent.putExtra("act", "record");
				intent.putExtra("url", "https://m.jalvemex.net/qarecord");
				startActivity(intent);
				result = false;
			}
			else if(preference.getKey().equals(SUGGEST_APP_KEY))
			{
				Intent intent = new Intent(getApplicationContext(),
						ReportActivity.class);

				intent.putExtra("act", "suggest");
				intent.putExtra("url", "https://m.jalvemex.net/res/_applist/index.php?os=android&exclude=cloudbox");
				
				startActivity(intent);
				result = false;
			}
			else if(preference.getKey().equals(QUOTA_ADJUST_KEY))
			{
				Intent intent = new Intent(getApplicationContext(),
						ReportActivity.class);
				intent.putExtra("act", "quota");
				intent.putExtra("url", "https://m.quota.hamicloud.net/service/quota/my/quota_adjust2.php");
				
				startActivity(intent);
				result = false;
			}
			else if(preference.getKey().equals(QUOTA_BUY_KEY))
			{
				Intent intent = new Intent(getApplicationContext(),
						ReportActivity.class);
				intent.putExtra("act", "quota");
				intent.putExtra("url", "https://m.quota.hamicloud.net/service/quota/my/quota_buy_ct.php");
				startActivity(intent);
				result = false;
			}
			else if (preference.getKey().equals(NEWS_KEY)) {
				// The news and FAQ entries share NewsActivity and differ only in the channel
				// extra.
				Intent intent = new Intent(getApplicationContext(), NewsActivity.class);
				intent.putExtra("channel", "news");
				startActivity(intent);
				result = false;
			}

			else {
				result = false;
			}

			return result;
		}
	};

}
