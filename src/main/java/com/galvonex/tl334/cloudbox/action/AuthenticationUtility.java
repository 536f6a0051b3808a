/*
 * Static helpers for each authentication request, and each follows one pattern: build the request
 * URL, make a single CloudConnector call, and parse the body. A parsed info object is returned
 * only when the body is non-null, the status is exactly 200, and parse() succeeds. Every other
 * outcome, including other 2xx statuses and bodies that fail to parse, returns null, and callers
 * treat that as a failure with no detail. No helper holds state, so any of them can be called from
 * a worker thread.
 */
package com.galvonex.tl334.cloudbox.action;

import android.content.Context;

import com.galvonex.tl334.cloudbox.data.AccessCodeInfo;
import com.galvonex.tl334.cloudbox.data.AccessTokenInfo;
import com.galvonex.tl334.cloudbox.data.AppLoginInfo;
import com.galvonex.tl334.cloudbox.data.AuthTokenInfo;
import com.galvonex.tl334.cloudbox.data.ClientAuthenticationInfo;
import com.galvonex.tl334.cloudbox.update.AccessCodeResponse;
import com.galvonex.tl334.cloudbox.update.AccessTokenResponse;
import com.galvonex.tl334.cloudbox.update.AppLoginResponse;
import com.galvonex.tl334.cloudbox.update.AuthTokenResponse;
import com.galvonex.tl334.cloudbox.update.ClientAuthenticationResponse;
import com.galvonex.tl334.cloudbox.update.CloudConnector;
import com.galvonex.tl334.cloudbox.utility.AuthUtility;
import com.galvonex.tl334.cloudbox.utility.WebHdUtility;

public class AuthenticationUtility {
	
	/**
	 * Exchanges a stored OAuth code for access and refresh tokens; AuthenticationThread uses it
	 * when a code is saved in preferences.
	 */
	public static AccessCodeInfo getAccessCode(String code) {
		String urlStr = AuthUtility.getAuthRequestAccessTokenFromCodeUrl(code);

		CloudConnector cloudConnector = new CloudConnector(urlStr);
		cloudConnector.connect();
		String res = cloudConnector.getResponseBody();
		int resCode = cloudConnector.getStatusCode();
		if(res != null && resCode == 200) {
			AccessCodeResponse accessCodeResponse = new AccessCodeResponse();
			if(accessCodeResponse.parse(res)) {
				return accessCodeResponse.getAccessCodeInfo();
			}
		}
		return null;
	}
	
	/**
	 * Last step of the password login: turns the one-time otpw from client authentication into the
	 * access token, code and SN.
	 */
	public static AccessTokenInfo getAccessToken(String otpw) {
		String urlStr = AuthUtility.getAccessTokenUrl(otpw);

		CloudConnector cloudConnector = new CloudConnector(urlStr);
		cloudConnector.connect();
		String res = cloudConnector.getResponseBody();
		int resCode = cloudConnector.getStatusCode();
		if(res != null && resCode == 200) {
			AccessTokenResponse accessTokenResponse = new AccessTokenResponse();
			if(accessTokenResponse.parse(res)) {
				return accessTokenResponse.getAccessTokenInfo();
			}
		}
		return null;
	}
	
	/**
	 * Sends the uid and password together with the auth token from getAuthToken(), so it must
	 * follow a successful getAuthToken() call.
	 */
	public static ClientAuthenticationInfo getClientAuthentication(String authtoken, String uid, String password) {
		String urlStr = AuthUtility.getClientAuthenticationUrl(authtoken, uid, password);

		CloudConnector cloudConnector = new CloudConnector(urlStr);
		cloudConnector.connect();
		String res = cloudConnector.getResponseBody();
		int resCode = cloudConnector.getStatusCode();
		if(res != null && resCode == 200) {
			ClientAuthenticationResponse clientAuthenticationResponse = new ClientAuthenticationResponse();
			if(clientAuthenticationResponse.parse(res)) {
				return clientAuthenticationResponse.getClientAuthenticationInfo();
			}
		}
		return null;
	}
	
	/**
	 * First step of the password login; it takes no arguments and supplies the token that
	 * getClientAuthentication() needs.
	 */
	public static AuthTokenInfo getAuthToken() {
		String urlStr = AuthUtility.getAuthTokenUrl();

		CloudConnector cloudConnector = new CloudConnector(urlStr);
		cloudConnector.connect();
		String res = cloudConnector.getResponseBody();
		int resCode = cloudConnector.getStatusCode();
		if(res != null && resCode == 200) {
			AuthTokenResponse authTokenResponse = new AuthTokenResponse();
			if(authTokenResponse.parse(res)) {
				return authTokenResponse.getAuthTokenInfo();
			}
		}
		return null;
	}
	
	/**
	 * Builds its URL through WebHdUtility rather than AuthUtility, and passes the access token and
	 * context; it returns the parsed AppLoginInfo or null.
	 */
	public static AppLoginInfo getAppUniqueId(String accessToken, Context context) {
		String urlStr = WebHdUtility.setApiCloudboxAppLogin(accessToken, context);

		CloudConnector cloudConnector = new CloudConnector(urlStr);
		cloudConnector.connect();
		String res = cloudConnector.getResponseBody();
		int resCode = cloudConnector.getStatusCode();
		if(res != null && resCode == 200) {
			AppLoginResponse appLoginResponse = new AppLoginResponse();
			if(appLoginResponse.parse(res)) {
				return appLoginResponse.getmAppLoginInfo();
			}
		}
		return null;
	}

}
