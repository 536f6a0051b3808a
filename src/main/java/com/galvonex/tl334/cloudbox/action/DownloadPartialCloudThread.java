/*
 * Downloads one cloud file into the preferred download folder on a background thread, resuming
 * from a byte offset, and reports progress and outcome only through the shared SyncCloudState. The
 * caller passes a positional string list: entries 2 and 3 form the relative path, 4 the total
 * size, 5 the bytes already saved, 6 a mode flag and 7 a timestamp. start marks the state RUNNING
 * before the thread begins. run then screens the request, refreshes the OAuth token if needed,
 * fetches the file details and streams the body. Outcomes are written as a message, a Result and
 * then FINISHED, while streaming reports progress with RUNNING.
 */
package com.galvonex.tl334.cloudbox.action;

import android.content.Context;

import com.galvonex.tl334.cloudbox.Constants;
import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.action.SyncCloudState.Result;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

public class DownloadPartialCloudThread extends Thread {
	private final static String TAG = DownloadPartialCloudThread.class.getSimpleName();

	private Context mContext;

	private int mCmd;

	private SyncCloudState mState;

	private ArrayList<String> mParameters;

	public DownloadPartialCloudThread(Context context, SyncCloudState state, int cmd, ArrayList<String> parameters) {
		this.mContext = context;
		this.mState = state;
		this.mCmd = cmd;
		this.mParameters = parameters;
	}

	@Override
	public void start() {
		// RUNNING is set on the calling thread before super.start(), so the state already reads
		// RUNNING when start returns, even if run has not been scheduled yet.
		mState.setState(SyncCloudState.State.RUNNING);
		super.start();
	}

	@Override
	public void run() {

		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "run()");

		// A type that Cloud.checkType rejects ends the run at once; of the accepted types, only
		// command 3 has a case in the switch below.
		if (!Cloud.checkType(mCmd)) {
			mState.setMessage(mContext.getResources().getString(
					R.string.alert_msg_failure_unknown_type));
			mState.setResult(Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}

		// Rejects a relative path that has a ".." segment, which would let the joined path climb
		// above the download folder; the unknown-type message is reused for this case.
		if (hasParentSegment(mParameters.get(2) + "/" + mParameters.get(3))) {
			mState.setMessage(mContext.getResources().getString(
					R.string.alert_msg_failure_unknown_type));
			mState.setResult(Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}

		File file = new File(
				APUtility.getPreferenceDownloadFolder(mContext)
						+ mParameters.get(2) + "/" + mParameters.get(3));

		// Return success, while the destination file is existing and size are as the same
		if (file.exists()
				&& (file.length() == Long.parseLong(mParameters.get(4)) && file
						.lastModified() >= Long.parseLong(mParameters.get(7))) && !mParameters.get(6).equals("1")) {

			// Mode flag 1 never takes this shortcut, so it always downloads again; here flag 2
			// reports a share result and any other flag a view result, with the relative path as
			// the message.
			mState.setMessage(""
					+ mParameters.get(2) + "/" + mParameters.get(3));
			if (mParameters.get(6).equals("2")) {
				mState.setResult(Result.SUCCESS_SHARE_FILE);
			} else {
				mState.setResult(Result.SUCCESS_VIEW);
			}
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}

		// Download content length
		long contentLength = Long.parseLong(mParameters.get(4));
		// Downloaded length
		long downloaded = Long.parseLong(mParameters.get(5));

		// Judge Storage Full or not
		if (contentLength - downloaded > APUtility.getAvailabeExternalStorageSize()) {
			
			// Only the bytes still missing have to fit: with a total of 10,000 and 4,000 saved,
			// 6,000 bytes must be free.
			mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_download_sdcard_full));
			mState.setResult(Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}

		// Judge the Network is not Available, and no download yet
		if (!PlatformUtility.isNetworkAvailable(mContext) && downloaded == 0) {
			// The network check and the roaming check apply only when nothing is saved yet; a
			// resumed download skips both, and a later connection error is reported as
			// FAILURE_DOWNLOADING_PARTIAL.
			mState.setMessage(mContext.getResources().getString(
					R.string.alert_msg_failure_network_unavaible));
			mState.setResult(Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}
		
		// Judge the Network is in Roaming, and no download yet
		boolean isSettingRoaming = APUtility.isRoamingUpdate(mContext);
		boolean isNetworkRoaming = PlatformUtility.isNetworkRoaming(mContext);

		// Roaming blocks a fresh download only when the roaming-update preference is off.
		if (isNetworkRoaming && !isSettingRoaming
				&& downloaded == 0) {
			mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_roaming));
			mState.setResult(Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}
		
		String oauthcode = APUtility.getPreferenceOAuthCode(mContext);
		
		// With no stored authorization code no token can be obtained, so the result is
		// FAILURE_NO_LOGIN and no message is set.
		if (oauthcode == null) {
			mState.setResult(Result.FAILURE_NO_LOGIN);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}//	End Of if
		
		long expireIn = APUtility.getPreferenceOAuthExpireIn(mContext);
		String accessToken = APUtility.getPreferenceOAuthAccessToken(mContext);
		
		// The stored expiry is compared with the current time in milliseconds; once it has passed,
		// the authorization code is exchanged for new tokens, which are then saved.
		if (expireIn < System.currentTimeMillis()) {
			
			AccessCodeInfo info = AuthenticationUtility.getAccessCode(oauthcode);

			// A failed token exchange is reported in the same form as a broken transfer, with the
			// saved byte count as the message.
			if (info == null) {
				mState.setMessage(String.valueOf(downloaded));
				mState.setResult(Result.FAILURE_DOWNLOADING_PARTIAL);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}//	End Of if

			accessToken = info.getAccessToken();
			String refreshToken = info.getRefreshToken();
			
			try {
				// The server's expiry is multiplied by 1000, so 3600 becomes 3,600,000; if it is
				// not a number, the previously stored expiry is saved again unchanged.
				expireIn = Long.valueOf(info.getExpireIn()) * 1000;
			} catch (NumberFormatException e) {
			}
			
			APUtility.setOAuthPreferences(mContext, oauthcode, refreshToken, accessToken, expireIn);
		}// End Of if

		switch (mCmd) {

			case 3:
	
				// Create root directory fail.
				if (!APUtility.mkdir(file.getParent())) {
					// The target's parent directory has to exist before the output stream is
					// opened; if it cannot be created, the no-SD message is returned.
					mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_nosd));
					mState.setResult(Result.FAILURE);
					mState.setState(SyncCloudState.State.FINISHED);
					break;
				}

				// prepareGetFile yields the URL plus the auth key, checksum and one-time value
				// used in the query; null means the request failed, while a false getResult
				// carries a server message.
				WebHdGetFileInfo fileInfo = SyncCloudUtility.prepareGetFile(accessToken, mParameters);
				
				if (fileInfo == null) {
					mState.setMessage(String.valueOf(downloaded));
					mState.setResult(Result.FAILURE_DOWNLOADING_PARTIAL);
					mState.setState(SyncCloudState.State.FINISHED);
					break;
				}

				if (fileInfo != null && fileInfo.getResult() == false) {
					mState.setMessage(fileInfo.getMessage());
					mState.setResult(Result.FAILURE);
					mState.setState(SyncCloudState.State.FINISHED);
					break;
				}
				
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				values.add(new BasicNameValuePair("auth_key", fileInfo.getAuthKey()));
				values.add(new BasicNameValuePair("checksum", fileInfo.getChecksum()));
				values.add(new BasicNameValuePair("api_key", KeyUtility.getDeveloperApiKey()));
				values.add(new BasicNameValuePair("api_otp", fileInfo.getOtp()));

				// Each pair is written as name=value&, and the substring below drops the final
				// '&', giving for example ?auth_key=A&checksum=B&api_key=C&api_otp=D.
				StringBuilder urlBuilder = new StringBuilder("?");

				if (values != null) {
					for (NameValuePair pair : values) {
						urlBuilder.append(pair.getName()).append("=")
								.append(pair.getValue()).append("&");
					}// End Of for
				}// End Of if

				HTTPClient httpClient = HTTPClient.newInstance(null);
				HttpGet request = new HttpGet(fileInfo.getUrl()
						+ urlBuilder.substring(0, urlBuilder.length() - 1));

				// The Range header asks for everything from the saved offset onward, so 4000 saved
				// gives bytes=4000-; with a total size of 0 no range is sent.
				if (contentLength != 0) {
					request.addHeader("Range", "bytes=" + downloaded + "-");
				}

				HttpResponse response;
				int download = 0;
				int writen;

				InputStream in = null;
				FileOutputStream out = null;

				try {

					response = httpClient.execute(request);

					// Both 206 and 200 are accepted; any other status skips the loop and falls
					// through to the partial-failure report after the finally block.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT
							|| response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						in = response.getEntity().getContent();
						// The stream appends when bytes are already saved and truncates the file
						// otherwise.
						out = new FileOutputStream(file, downloaded != 0);
						{
							byte[] buffer = new byte[4 * 1024];

							while (true) {

								// Reads up to 4 KB per call; read returns -1 only at end of
								// stream, which is the only way the loop finishes with success.
								writen = in.read(buffer);

								if (writen == -1) {

									if (out != null)
										out.flush();

									in.close();
									out.close();
									httpClient.close();

									// On completion the message is the relative path, and mode
									// flag 1 maps to SUCCESS_NO_VIEW, 2 to SUCCESS_SHARE_FILE and
									// anything else to SUCCESS_VIEW; the finally block still runs
									// after this return.
									mState.setMessage(mParameters.get(2)
											+ "/" + mParameters.get(3));

									if (mParameters.get(6).equals("1")) {
										mState.setResult(Result.SUCCESS_NO_VIEW);

									} else if (mParameters.get(6).equals("2")) {
										mState.setResult(Result.SUCCESS_SHARE_FILE);

									} else {
										mState.setResult(Result.SUCCESS_VIEW);

									}
									
									mState.setState(SyncCloudState.State.FINISHED);
									return;
								}// End Of if

								// Cancellation is checked once per chunk, before the write, and it
								// deletes the whole file, including bytes saved by earlier runs.
								if (mState.isCancled()) {
									mState.setResult(Result.CANCELED);
									mState.setState(SyncCloudState.State.FINISHED);

									if (file.exists())
										file.delete();

									return;
								}// End Of if

								out.write(buffer, 0, writen);

								downloaded += writen;

								if (contentLength != 0) {
									// Progress is a truncated whole percent of the total, so 512
									// of 2048 bytes gives 25; it is sent as the message with
									// SUCCESS_DOWNLOADING and RUNNING after every chunk.
									download = (int) (((double) downloaded / contentLength) * 100);
									mState.setMessage(String.valueOf(download));
								}

								mState.setResult(Result.SUCCESS_DOWNLOADING);
								mState.setState(SyncCloudState.State.RUNNING);
							}// End Of while
						}

					}// End Of if

				} catch (IOException e) {
					// An I/O error is only logged, and control then reaches the partial-failure
					// report below with the byte count reached so far.
					if (Constants.LOG_ERROR)
						APLog.e(TAG, e.toString());
				} finally {
					try {
						if (out != null)
							out.close();

						if (in != null)
							in.close();
					} catch (IOException e) {
						if (Constants.LOG_ERROR)
							APLog.e(TAG, e.toString());
					}

					if (httpClient != null)
						httpClient.close();
				}

				// Reached after an unaccepted status or an I/O error; the message is the byte
				// count on disk, in the same form that parameter 5 takes as the starting offset.
				mState.setMessage(String.valueOf(downloaded));
				mState.setResult(Result.FAILURE_DOWNLOADING_PARTIAL);
				mState.setState(SyncCloudState.State.FINISHED);

				break;

		}// End Of switch

	}// End Of run()

	/**
	 * Splits on '/' and matches whole segments only, so "a/../b" is rejected while "a..b" and
	 * "..a" pass; the empty segment from "a//b" is ignored.
	 */
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("/")) {
			if (segment.equals(".."))
				return true;
		}
		return false;
	}

}// End Of public class DownloadPartialCloudThread extends Thread
