/*
 * Runs one login attempt on a background thread and reports progress through the shared
 * SyncCloudState: start() marks it RUNNING, and each return from run() sets a Result and then
 * FINISHED. run() first checks the cloud type, network availability and the roaming rule. If an
 * OAuth code is already stored, it exchanges that code for tokens and stops there. Otherwise it
 * chains three requests: an auth token, then a client authentication with the uid and password,
 * then an access token from the returned otpw. It then saves the tokens and the account
 * identifiers to preferences.
 */
package com.galvonex.tl334.cloudbox.action;

import android.content.Context;

import com.galvonex.tl334.cloudbox.Constants;
import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.data.AccessCodeInfo;
import com.galvonex.tl334.cloudbox.data.AccessTokenInfo;
import com.galvonex.tl334.cloudbox.data.AuthTokenInfo;
import com.galvonex.tl334.cloudbox.data.ClientAuthenticationInfo;
import com.galvonex.tl334.cloudbox.data.Cloud;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;

public class AuthenticationThread extends Thread {
	
	private final static String TAG = AuthenticationThread.class.getSimpleName();
	
	private Context mContext;
	/**
	 * Shared with the caller, which reads the state, result and message and may request
	 * cancellation while run() is in progress.
	 */
	private SyncCloudState mState;
	/**
	 * Checked with Cloud.checkType before any network access; this command value does not
	 * otherwise choose the path run() takes.
	 */
	private int mCmd;
	private String mUid;
	private String mPassword;
	
	public AuthenticationThread(Context context, SyncCloudState state,
			int cmd, String uid, String password) {
		mContext = context;
		mState = state;
		mCmd = cmd;
		mUid = uid;
		mPassword = password;
	}

	/**
	 * RUNNING is set on the calling thread before super.start(), so an observer never sees the old
	 * state once start() returns; calling run() directly would skip this.
	 */
	public void start() {
		mState.setState(SyncCloudState.State.RUNNING);
		super.start();
	}

	public void run() {
		if (Constants.LOG_DEBUG)
				APLog.d(TAG, "run()");
		// The failures for type, network and roaming set a message, while a null network response
		// later on sets only FAILURE with no message.
		if(Cloud.checkType(mCmd) == false) {
			mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_unknown_type));
			mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}
		if (PlatformUtility.isNetworkAvailable(mContext) == false) {
			mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_network_unavaible));
			mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}
		boolean flgRoaming = APUtility.isRoamingUpdate(mContext);
		boolean flgRoaming2 = PlatformUtility.isNetworkRoaming(mContext);
		// Fails only when the network is roaming and the roaming-update preference is off; roaming
		// with the preference on, or no roaming, both continue.
		if (flgRoaming2 == true && flgRoaming == false) {
			mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_roaming));
			mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}
		
		String oauthCode = APUtility.getPreferenceOAuthCode(mContext);
		// A stored code takes precedence and skips the uid and password login completely, even if
		// they were supplied.
		if (oauthCode != null) {
			AccessCodeInfo accessCodeInfo = AuthenticationUtility.getAccessCode(oauthCode);
			if (accessCodeInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			else {
				String oauthAccessToken = accessCodeInfo.getAccessToken();
				String oauthRefreshToken = accessCodeInfo.getRefreshToken();
				String expires = accessCodeInfo.getExpireIn();
				long expirationTime = 0;
				// expire_in arrives in seconds and is stored in milliseconds, so "3600" becomes
				// 3600000; a null or non-numeric value leaves 0.
				try { expirationTime = Long.valueOf(expires) * 1000; }
				catch(NumberFormatException e) {}
				APUtility.setOAuthPreferences(mContext, oauthCode, oauthRefreshToken, oauthAccessToken, expirationTime);
				mState.setResult(SyncCloudState.Result.SUCCESS_LOGIN);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
		}
		
		AuthTokenInfo authTokenInfo = AuthenticationUtility.getAuthToken();
		String message;
		if (authTokenInfo == null) {
			mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		} else if (authTokenInfo != null) {
			// Only the result string "1" counts as success; any other value fails with the first
			// login-failure message.
			if (!authTokenInfo.getResult().equals("1")) {
				message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_1);
				mState.setMessage(message);
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
		}
		// Cancellation is only polled between network requests, so a cancel made during a request
		// takes effect at the next check.
		if (mState.isCancled()) {
			mState.setResult(SyncCloudState.Result.CANCELED);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}
		
		String authtoken = authTokenInfo.getAuthToken();
		ClientAuthenticationInfo clientAuthenticationInfo = AuthenticationUtility.getClientAuthentication(authtoken, mUid, mPassword);
		int resValue;
		if (clientAuthenticationInfo == null) {
			mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		} 
		else if (clientAuthenticationInfo != null) {
			if (!clientAuthenticationInfo.getResult().equals("1")) {
				// -99 is a placeholder that keeps a non-numeric result out of every case, so "abc"
				// falls to the default failure_11 message, and so does any number outside -91 to
				// -96.
				resValue = -99;
				try { resValue = Integer.parseInt(clientAuthenticationInfo.getResult());}
				catch(NumberFormatException e) { }
				switch (resValue) {
				case -91:
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_2);
					break;
				case -92:
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_3);
					break;
				case -93:
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_4);
					break;
				case -94:
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_5);
					break;
				case -95:
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_6);
					break;
				case -96:
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_7);
					break;
				default:
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_11);
				}
				mState.setMessage(message);
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
		}
		if (mState.isCancled()) {
			mState.setResult(SyncCloudState.Result.CANCELED);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}
		
		String otpw = clientAuthenticationInfo.getOtpw();
		AccessTokenInfo accessTokenInfo = AuthenticationUtility.getAccessToken(otpw);
		if (accessTokenInfo == null) {
			mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}
		else if (accessTokenInfo != null) {
			if (!accessTokenInfo.getResult().equals("1")) {
				String resValue2 = accessTokenInfo.getResult();
				// These codes are compared as strings; "M25" matches anywhere in the result, and
				// codes 100014 and M25 put literal code text into the message instead of a
				// resource string.
				if (resValue2.equals("900001"))
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_2);
				else if (resValue2.equals("100002"))
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_9);
				else if (resValue2.equals("100012"))
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_10);
				else if (resValue2.equals("100014"))
					message = "100014";
				else if (resValue2.contains("M25"))
					message = "100025";
				else
					message = mContext.getResources().getString(R.string.alert_msg_failure_login_failure_11);
				mState.setMessage(message);
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
		}
		
		String code = accessTokenInfo.getCode();
		String accessToken = accessTokenInfo.getAccessToken();
		String expiresSeconds = accessTokenInfo.getExpireIn();
		long expiresSecondsLong = 0;
		try {
			expiresSecondsLong = Long.parseLong(expiresSeconds) * 1000;
		} catch (NumberFormatException e) {}
		// This path stores no refresh token (null), unlike the stored-code path, which saves the
		// refresh token from the response.
		APUtility.setOAuthPreferences(mContext, code, null, accessToken, expiresSecondsLong);
		// The previously saved SN is read before being overwritten, so the comparison detects a
		// switch to another account; a missing saved SN also counts as different.
		String originalSN = APUtility.getPreferenceAuthSN(mContext);
		String newSN = accessTokenInfo.getSN();
		// A different account logged in: drop the cached lists and quota
		if (!newSN.equals(originalSN)) {
			CloudDBUtility.removeAllDBCloudList(mContext);
			CloudDBUtility.removeAllDBGalleryList(mContext);
			APUtility.setPreferenceLastQuota(mContext, null);
		}
		// Saved on every successful login, whether or not the SN changed, so the next login
		// compares against this account.
		APUtility.setPreferenceAuthSN(mContext, newSN);
		APUtility.setPreferenceUid(mContext, accessTokenInfo.getUid());
		mState.setResult(SyncCloudState.Result.SUCCESS_LOGIN);
		mState.setState(SyncCloudState.State.FINISHED);
		return;
	}

}
