/*
 * Downloads one cloud file into the download folder set in preferences, on its own thread, and
 * reports progress and outcome through a SyncCloudState it shares with the caller. start() marks
 * the state RUNNING before the thread begins. run() then checks the command type, keeps the target
 * path inside the download folder, reuses a matching local copy, checks network and roaming,
 * renews an expired OAuth token, and for command 3 fetches file info and streams the body to disk.
 * Each early exit sets a result before FINISHED, so callers can poll the state to learn the
 * outcome.
 */
package com.galvonex.tl334.cloudbox.action;

import android.content.Context;

import com.galvonex.tl334.cloudbox.Constants;
import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.data.AccessCodeInfo;
import com.galvonex.tl334.cloudbox.data.Cloud;
import com.galvonex.tl334.cloudbox.data.WebHdGetFileInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.HTTPClient;
import com.galvonex.tl334.cloudbox.utility.KeyUtility;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

public class DownloadCloudThread extends Thread {
	
	private Context mContext;
	/**
	 * Shared with the caller, which reads progress and results from it and requests cancellation
	 * through it.
	 */
	private SyncCloudState mState;
	private int mCmd;
	/**
	 * Read by index: 2 is the subfolder, 3 the file name, 4 the expected size, 5 a mode flag and 6
	 * a timestamp compared with the local file's modification time.
	 */
	private ArrayList<String> mParameters;

	public DownloadCloudThread(Context context, SyncCloudState state, int cmd, ArrayList<String> parameters) {
		mContext = context;
		mState = state;
		mCmd = cmd;
		mParameters = parameters;
	}
	
    @Override
    public void start() {
    	// Set before the thread starts, so a caller that checks the state right after start() sees
    	// RUNNING rather than a stale earlier state.
    	mState.setState(SyncCloudState.State.RUNNING);
		super.start();
    }
    
    @Override
    public void run() {
    	if (Constants.LOG_DEBUG) {
    		final String FUNC_TAG = "run()";
    		APLog.d(TAG, FUNC_TAG);
    	}
    	
    	if (!Cloud.checkType(mCmd)) {
    		mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_unknown_type));
    		mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
    	}
    	String downloadFolder = APUtility.getPreferenceDownloadFolder(mContext);
    	// The path is built by plain concatenation of caller-supplied segments, so a name such as
    	// "../x" could point outside the folder.
    	File file = new File(downloadFolder + mParameters.get(2) + "/" + mParameters.get(3));
    	// Rejects any resolved path that leaves the download folder; this failure sets no message.
    	if (!isInsideFolder(new File(String.valueOf(downloadFolder)), file)) {
    		mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
    	}
    	// An up-to-date local copy is reused unless the caller asked for a fresh download ("1")
    	if (file.exists() && file.length() == Long.parseLong(mParameters.get(4)) && file.lastModified() >= Long.parseLong(mParameters.get(6))
    			&& !mParameters.get(5).equals("1")) {
    		// The message carries the relative path the caller opens; for example, a size of 1024
    		// matching parameter 4 and a lastModified of 5000 against a timestamp of 4000 reuses
    		// the file.
    		mState.setMessage(mParameters.get(2) + "/" + mParameters.get(3));
    		if (mParameters.get(5).equals("2")) {
    			mState.setResult(SyncCloudState.Result.SUCCESS_SHARE_FILE);
    		}
    		else {
    			mState.setResult(SyncCloudState.Result.SUCCESS_VIEW);
    		}
			mState.setState(SyncCloudState.State.FINISHED);
    		return;
    	}
    	if (!PlatformUtility.isNetworkAvailable(mContext)) {
    		mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_network_unavaible));
    		mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
    	}
    	boolean isRoamingUpdate = APUtility.isRoamingUpdate(mContext);
    	boolean isRoaming = PlatformUtility.isNetworkRoaming(mContext);
    	if (isRoaming && !isRoamingUpdate) {
    		mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_roaming));
    		mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
    	}
    	String oAuthCode = APUtility.getPreferenceOAuthCode(mContext);
    	if (oAuthCode == null) {
			mState.setResult(SyncCloudState.Result.FAILURE_NO_LOGIN);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
    	}
    	long expiredIn = APUtility.getPreferenceOAuthExpireIn(mContext);
    	long now = System.currentTimeMillis();
    	String accessToken = APUtility.getPreferenceOAuthAccessToken(mContext);
    	// When the stored expiry is earlier than now, the OAuth code is exchanged for new tokens,
    	// which are saved before the download uses them.
    	if (expiredIn < now) {
    		AccessCodeInfo accessCodeInfo = AuthenticationUtility.getAccessCode(oAuthCode);
    		if (accessCodeInfo == null) {
    			mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
    		}
    		accessToken = accessCodeInfo.getAccessToken();
    		String refreshToken = accessCodeInfo.getRefreshToken();
    		// If the returned expiry is not numeric, the previously stored value is saved
    		// unchanged.
    		try {
    			expiredIn = Long.valueOf(accessCodeInfo.getExpireIn()) * 1000;
    		}
    		catch (NumberFormatException e) {
    		}
    		APUtility.setOAuthPreferences(mContext, oAuthCode, refreshToken, accessToken, expiredIn);
    	}
    	switch (mCmd) {
    	case 3:
    		long sizeInBytes = 0;
    		FileOutputStream out = null;
    		boolean outOpened = false;
    		InputStream in = null;
    		boolean inOpened = false;
    		long downloaded = 0;
    		// A null result or a false result marks the stored OAuth as expired, so a later run
    		// renews the token.
    		WebHdGetFileInfo webHdGetFileInfo = SyncCloudUtility.prepareGetFile(accessToken, mParameters);
    		if (webHdGetFileInfo == null) {
    			mState.setResult(SyncCloudState.Result.FAILURE);
    			mState.setState(SyncCloudState.State.FINISHED);
    			APUtility.setPreferenceOAuthExpired(mContext);
    			break;
    		}
    		if (webHdGetFileInfo != null && !webHdGetFileInfo.getResult()) {
    			mState.setMessage(webHdGetFileInfo.getMessage());
    			mState.setResult(SyncCloudState.Result.FAILURE);
    			mState.setState(SyncCloudState.State.FINISHED);
    			APUtility.setPreferenceOAuthExpired(mContext);
    			break;
    		}
    		List<NameValuePair> getFilePairs = new ArrayList<NameValuePair>();
    		getFilePairs.add(new BasicNameValuePair("auth_key", webHdGetFileInfo.getAuthKey()));
    		getFilePairs.add(new BasicNameValuePair("checksum", webHdGetFileInfo.getChecksum()));
    		getFilePairs.add(new BasicNameValuePair("api_key", KeyUtility.getDeveloperApiKey()));
    		getFilePairs.add(new BasicNameValuePair("api_otp", webHdGetFileInfo.getOtp()));
    		// Builds "?auth_key=..&checksum=..&api_key=..&api_otp=..&", appending each value as it
    		// is given.
    		StringBuilder sbGetFileParameter = new StringBuilder("?");
			if (getFilePairs != null) {
	    		for (NameValuePair pair : getFilePairs) {
	    			sbGetFileParameter.append(pair.getName()).append("=").append(pair.getValue()).append("&");
	    		}
			}
			HTTPClient httpClient = HTTPClient.newInstance(null);
			// Drop the trailing '&' of the query string
			HttpGet httpGet = new HttpGet(webHdGetFileInfo.getUrl() + sbGetFileParameter.substring(0, sbGetFileParameter.length() - 1));
			try {
				HttpResponse response = httpClient.execute(httpGet);
	    		int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					sizeInBytes = response.getEntity().getContentLength();
		    		// The download starts only if the reported length fits in free external
		    		// storage and the parent directory can be created; otherwise control falls
		    		// through to FAILURE.
		    		if (sizeInBytes <= APUtility.getAvailabeExternalStorageSize() && APUtility.mkdir(file.getParent())) {
						in = response.getEntity().getContent();
						inOpened = true;
						out = new FileOutputStream(file);
						outOpened = true;
						byte[] data = new byte[4096];
						int count;
						while ((count = in.read(data)) != -1) {
							// Cancellation is checked once per 4096-byte chunk, and the partial
							// file is deleted; the finally block still closes the streams and
							// client after this return.
							if (mState.isCancled()) {
								mState.setResult(SyncCloudState.Result.CANCELED);
								mState.setState(SyncCloudState.State.FINISHED);
								if (file.exists()) {
									file.delete();
								}
								return;
							}
							downloaded += count;
							if (sizeInBytes != 0) {
								// Percentage of the reported length, truncated; for example, 2048
								// of 8192 bytes gives "25". The percentage is skipped when the
								// length is 0.
								mState.setMessage(String.valueOf((int) (((double) downloaded / (double) sizeInBytes) * 100.0)));
				    		}
							mState.setResult(SyncCloudState.Result.SUCCESS_DOWNLOADING);
							mState.setState(SyncCloudState.State.RUNNING);
							out.write(data, 0, count);
						}
						if (out != null) {
							out.flush();
						}
						in.close();
						out.close();
						httpClient.close();
						mState.setMessage(mParameters.get(2) + "/" + mParameters.get(3));
						// Flag "1" means a fresh download that is not opened, "2" means share, and
						// any other value means view.
						if (mParameters.get(5).equals("1")) {
							mState.setResult(SyncCloudState.Result.SUCCESS_NO_VIEW);
						}
						else if (mParameters.get(5).equals("2")) {
							mState.setResult(SyncCloudState.Result.SUCCESS_SHARE_FILE);
						}
						else {
							mState.setResult(SyncCloudState.Result.SUCCESS_VIEW);
						}
						mState.setState(SyncCloudState.State.FINISHED);
						return;
		    		}
				}
			} catch (IOException e) {
				if (Constants.LOG_ERROR) {
					APLog.e(TAG, e.toString());
				}
				if (file.exists()) {
					file.delete();
				}
			} finally {
	            // Only streams that were actually opened are closed, which the two flags track, so
	            // an error before opening does not touch a null stream.
	            try {
	            	if (outOpened) {
	            		out.close();
	            	}
	            	if (inOpened) {
	            		in.close();
	            	}
				} catch (IOException e) {
					if (Constants.LOG_ERROR) {
						APLog.e(TAG, e.toString());
					}
				}
				httpClient.close();
			}
			// Reached on a non-200 status, too little storage, a failed mkdir or an IOException.
			mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
    		break;
    	default:
    		// Other valid command types do nothing here and leave the state as RUNNING.
    		break;
    	}
    }
    
    /**
     * Adds a trailing separator so that a sibling such as "/dl2" is not treated as inside "/dl".
     * If canonicalisation fails, the file counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
    	try {
    		String folderPath = folder.getCanonicalPath();
    		if (!folderPath.endsWith(File.separator)) {
    			folderPath += File.separator;
    		}
    		return file.getCanonicalPath().startsWith(folderPath);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    private static final String TAG = DownloadCloudThread.class.getSimpleName();

}
