/*
 * Runs one cloud-storage command on a background thread and reports its outcome through a shared
 * SyncCloudState. start marks the state RUNNING. run then checks the command type, network and
 * roaming, refreshes the OAuth access token through AuthenticationUtility when the stored expiry
 * has passed, and obtains an app unique id. Next it sends a getLevel request whose fixed error
 * replies clear stored login data, dispatches the command to a SyncCloudUtility call, and writes
 * message, result and payload into the state before setting FINISHED. Command 1 and cases 2, 5 and
 * 7 end in a folder listing; command 1 reads it from the CloudDBUtility cache when it can, and
 * otherwise it is fetched and stored back.
 */
package com.galvonex.tl334.cloudbox.action;

import android.content.Context;

import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.data.AccessCodeInfo;
import com.galvonex.tl334.cloudbox.data.AppLoginInfo;
import com.galvonex.tl334.cloudbox.data.Cloud;
import com.galvonex.tl334.cloudbox.data.ListExInfo;
import com.galvonex.tl334.cloudbox.data.WebHdCreateFolderInfo;
import com.galvonex.tl334.cloudbox.data.WebHdDeleteFileInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetLevelInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetListInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetMailPostAddressInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetPrintCodeInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetPrintCodeListInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetQuotaInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetSingleMediaInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetThumbnailInfo;
import com.galvonex.tl334.cloudbox.data.WebHdRenameFileInfo;
import com.galvonex.tl334.cloudbox.data.WebHdShareFileInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;
import com.galvonex.tl334.cloudbox.utility.JalvemexLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Each instance carries one command; callers read the outcome from the SyncCloudState passed in,
 * not from the thread itself.
 */
public class SyncCloudThread extends Thread {

	private static final String TAG = "SyncCloudThread";

	private Context mContext;
	private SyncCloudState mState;
	/**
	 * Positional arguments whose meaning depends on mCmd; index 0 is the folder key for listing
	 * paths, and some paths read indexes up to 5, so callers must supply enough entries for the
	 * chosen command.
	 */
	private ArrayList<String> mParameters;
	/**
	 * Command code checked by Cloud.checkType; the switch handles 2, 5 to 10 and 13 to 21, and any
	 * other code that passes the check goes to the listing block at the end.
	 */
	private int mCmd;

	/**
	 * Stores references only; the parameter list is read later on the worker thread, so callers
	 * must not change it after start.
	 */
	public SyncCloudThread(Context context, SyncCloudState state, int cmd, ArrayList<String> parameter) {
		mContext = context;
		mState = state;
		mCmd = cmd;
		mParameters = parameter;
	}

	/**
	 * Sets RUNNING on the calling thread before the worker exists, so an observer sees RUNNING as
	 * soon as start returns and the FINISHED written by run always comes after it.
	 */
	@Override
	public void start() {

		mState.setState(SyncCloudState.State.RUNNING);
		super.start();
	}

	@Override
	public void run() {

		if (Constants.LOG_DEBUG) {
			APLog.d(TAG, "run()");
		}
		// Unknown commands fail before any network or preference access, with a localized message.
		if (!Cloud.checkType(mCmd)) {
			mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_unknown_type));
			mState.setResult(SyncCloudState.Result.FAILURE);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}

		// Stays null unless the command-1 cache lookup or a list case fills it; the final block
		// treats null as "list still has to be fetched".
		ListExInfo cloudListExInfos = null;
				
		// command 1 lists a folder and may be served from the local cache
		if(mCmd == 1) {
			cloudListExInfos = CloudDBUtility.getDBCloudListByParentKey(mContext, mParameters.get(0));
		}
		
		// Skips the online checks only for command 1 with a cached list and a stored OAuth code.
		// For example, command 1 with a cached list but no code still takes this branch and ends
		// with FAILURE_NO_LOGIN at the code check. The cached path still continues to the
		// unique-id step and the getLevel request below.
		if(mCmd != 1 || (mCmd == 1 && cloudListExInfos == null) || APUtility.getPreferenceOAuthCode(mContext) == null) {
			
			if (!PlatformUtility.isNetworkAvailable(mContext)) {
				mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_network_unavaible));
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			
			// A request is blocked only if the device is roaming and the app setting does not
			// allow updates while roaming.
			boolean settingRoaming = APUtility.isRoamingUpdate(mContext);
			boolean systemRoaming = PlatformUtility.isNetworkRoaming(mContext);
			
			if (systemRoaming && !settingRoaming) {
				mState.setMessage(mContext.getResources().getString(R.string.alert_msg_failure_roaming));
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
					
			String code = APUtility.getPreferenceOAuthCode(mContext);

			// With no stored code the result asks for login rather than reporting a plain failure.
			if (code == null) {
				mState.setResult(SyncCloudState.Result.FAILURE_NO_LOGIN);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}

			long expireIn = APUtility.getPreferenceOAuthExpireIn(mContext);
			String accessToken = APUtility.getPreferenceOAuthAccessToken(mContext);

			// A refresh happens only when the stored expiry is earlier than now; a stored 0, which
			// is written when login data is cleared, always triggers one.
			if (expireIn < System.currentTimeMillis()) {
				// inquiry access code info from Jalvemex OAuth server
				AccessCodeInfo accessCodeInfo = AuthenticationUtility.getAccessCode(code);
				if (accessCodeInfo == null) {
					mState.setResult(SyncCloudState.Result.FAILURE);
					mState.setState(SyncCloudState.State.FINISHED);

					return;
				}

				// set OAuth access token, refresh token and expire time
				accessToken = accessCodeInfo.getAccessToken();
				String refreshToken = accessCodeInfo.getRefreshToken();

				// The server's expiry string is multiplied by 1000, e.g. "3600" gives 3600000; if
				// it does not parse, expireIn keeps the stored value read above and is written
				// back unchanged.
				try {
					expireIn = Long.valueOf(accessCodeInfo.getExpireIn()) * 1000;
				} catch (NumberFormatException e) {
				}

				// Persisted here so the access-token read after this block picks up the refreshed
				// value.
				APUtility.setOAuthPreferences(mContext, code, refreshToken, accessToken, expireIn);
			}
		}

		// Read from preferences so the refreshed path and the already-valid path both use the same
		// source.
		String accessToken = APUtility.getPreferenceOAuthAccessToken(mContext);

		String uniqId = APUtility.getPreferenceUniqueId(mContext);

		// The unique id is fetched and stored once; later runs reuse it until one of the getLevel
		// replies below clears it.
		if (uniqId == null) {
			AppLoginInfo uniqueIdInfo = AuthenticationUtility.getAppUniqueId(accessToken, mContext);
			if (uniqueIdInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE_NO_LOGIN);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}
			uniqId = uniqueIdInfo.getAppUniqueId();
			APUtility.setUniqIdPreferences(mContext, uniqId);
		}
		
		APLog.e("app-uniq-id",uniqId);
		String accessT = APUtility.getPreferenceOAuthAccessToken(mContext);
		// The getLevel request runs for every command, cached or not, whenever an access token is
		// stored, and its exact reply strings decide the session cleanup below.
		if (accessT != null){
			uniqId = APUtility.getPreferenceUniqueId(mContext);

			// The instance's client id is sent as api_key; the TreeMap keeps the request
			// parameters sorted by name.
			JalvemexLibrary xConnect = new JalvemexLibrary(mContext);

			TreeMap<String, Object> mapParam = new TreeMap<String, Object>();
			mapParam.put("api_key", xConnect.getClientId());
			mapParam.put("app_uniqid", uniqId);
			mapParam.put("method", "jalvemex.webhd.private.getLevel");
			mapParam.put("auth", APUtility.getPreferenceOAuthAccessToken(mContext));
	     	
			String xResult = xConnect.request(mapParam);
			
			// A revoked id clears the auth SN, OAuth data and unique id but does not stop this
			// run. The local uniqId and accessToken still hold the old values, so only later runs
			// see the cleared login and stop with FAILURE_NO_LOGIN at the code check.
			if(xResult!=null && xResult.equalsIgnoreCase("{\"ok\":false,\"msg\":[\"10043\",\"app_uniqid revoked\"]}")){
				APUtility.setPreferenceAuthSN(mContext, null);
				APUtility.setOAuthPreferences(mContext, null, null, null, 0);
				APUtility.setUniqIdPreferences(mContext, null);	
				//reLogin
			}
			// An expired id clears only the stored unique id, so the next run fetches a new one
			// through getAppUniqueId while keeping the OAuth tokens.
			if(xResult!=null && xResult.equalsIgnoreCase("{\"ok\":false,\"msg\":[\"10043\",\"app_uniqid expired\"]}")){
				APUtility.setUniqIdPreferences(mContext, null);
			}
			// Only this reply ends the run here, reporting FAILURE_NO_LOGIN and clearing the same
			// data as the revoked case. All three checks are case-insensitive whole-string
			// matches, so any difference in spacing or field order makes them miss.
			if (xResult!=null && xResult.equalsIgnoreCase("{\"ok\":false,\"rsp\":[],\"msg\":[\"1001010004\",\"Status reset , please relogin.\"]}")){
				mState.setResult(SyncCloudState.Result.FAILURE_NO_LOGIN);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceAuthSN(mContext, null);
				APUtility.setOAuthPreferences(mContext, null, null, null, 0);
				APUtility.setUniqIdPreferences(mContext, null);
				return;
			}
			APLog.e("xResult", xResult);
		}
		// Cases that return publish their own result. Cases 2, 5 and 7 break instead, so the run
		// continues to the listing block with cloudListExInfos still null; that block refreshes
		// the folder named by parameter 0 and reports SUCCESS_LIST.
		switch (mCmd) {
		case 2:
			
			// A null reply and a reply whose result is false both fail; only the latter carries a
			// server message into the state.
			WebHdCreateFolderInfo hdCreateFolderInfo = SyncCloudUtility.createCloudFolder(accessToken, mParameters);

			if (hdCreateFolderInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}

			if (hdCreateFolderInfo != null && hdCreateFolderInfo.getResult() == false) {
				mState.setMessage(hdCreateFolderInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}
			break;

		case 5:
			WebHdDeleteFileInfo hdDeleteFileInfo = SyncCloudUtility.deleteCloudFile(accessToken, mParameters);

			if (hdDeleteFileInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}

			if (hdDeleteFileInfo != null && hdDeleteFileInfo.getResult() == false) {
				mState.setMessage(hdDeleteFileInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}

			// After a successful delete, the cached list keyed by parameter 1 is removed from the
			// local DB before the listing refresh below.
			CloudDBUtility.removeDBCloudList(mContext, mParameters.get(1));
			break;

		case 6:
			// On a null or false reply this case, like the list cases further down, also calls
			// setPreferenceOAuthExpired before returning.
			WebHdGetQuotaInfo hdGetQuotaInfo = SyncCloudUtility.getCloudQuota(accessToken);

			if (hdGetQuotaInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}

			if (hdGetQuotaInfo != null && hdGetQuotaInfo.getResult() == false) {
				mState.setMessage(hdGetQuotaInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}

			// Packs the three quota values into one message as total/used/maxFs, e.g. "100/40/2",
			// for the caller to split on the slashes.
			mState.setMessage(hdGetQuotaInfo.getTotal() + "/" + hdGetQuotaInfo.getUsed() + "/"
					+ hdGetQuotaInfo.getMaxFs());
			mState.setResult(SyncCloudState.Result.SUCCESS_QUOTA);
			mState.setState(SyncCloudState.State.FINISHED);

			return;

		case 7:
			
			WebHdRenameFileInfo hdRenameFileInfo = SyncCloudUtility.renameCloudFile(accessToken, mParameters);

			if (hdRenameFileInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}

			if (hdRenameFileInfo != null && hdRenameFileInfo.getResult() == false) {
				mState.setMessage(hdRenameFileInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}

			// Updates the cached entry from parameters 1, 2 and 4; parameter 4 must be a decimal
			// long, since Long.parseLong throws NumberFormatException otherwise.
			CloudDBUtility.renameDBCloudList(mContext, mParameters.get(1), mParameters.get(2),
					Long.parseLong(mParameters.get(4)));
			break;

		case 8:
			WebHdGetLevelInfo hdGetLevelInfo = SyncCloudUtility.getCloudLevel(accessToken);

			if (hdGetLevelInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}

			if (hdGetLevelInfo != null && hdGetLevelInfo.getResult() == false) {
				mState.setMessage(hdGetLevelInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}

			// The level reply's getCloudBox value is handed back as the message.
			mState.setMessage(hdGetLevelInfo.getCloudBox());
			mState.setResult(SyncCloudState.Result.SUCCESS_LEVEL);
			mState.setState(SyncCloudState.State.FINISHED);

			return;

		case 9:
			WebHdShareFileInfo hdShareFileInfo = SyncCloudUtility.shareCloudFile(accessToken, mParameters);

			if (hdShareFileInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}

			if (hdShareFileInfo != null && hdShareFileInfo.getResult() == false) {
				mState.setMessage(hdShareFileInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);

				return;
			}

			// The returned URL goes in the message; parameter 2 equal to "0" selects
			// SUCCESS_SHARE_LINK, and any other value selects SUCCESS_COPY_LINK.
			mState.setMessage(hdShareFileInfo.getUrl());

			if (mParameters.get(2).equals("0")) {
				mState.setResult(SyncCloudState.Result.SUCCESS_SHARE_LINK);
			} else {
				mState.setResult(SyncCloudState.Result.SUCCESS_COPY_LINK);
			}

			mState.setState(SyncCloudState.State.FINISHED);
			return;

		case 10:
			
			WebHdGetListInfo hdSearchFileInfo = SyncCloudUtility.searchCloudFile(accessToken, mParameters);

			if (hdSearchFileInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			if (hdSearchFileInfo != null && hdSearchFileInfo.getResult() == false) {
				mState.setMessage(hdSearchFileInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}

			// Search results are converted but not written to the DB cache, and parameter 0 is
			// echoed back as the message.
			ListExInfo cloudSearchListExInfos = SyncCloudUtility.setHdInfoToListInfo(mContext, hdSearchFileInfo);

			mState.setListInfo(cloudSearchListExInfos.getListInfos());
			mState.setMessage(mParameters.get(0));
			mState.setResult(SyncCloudState.Result.SUCCESS_SEARCH_FILE);
			mState.setState(SyncCloudState.State.FINISHED);

			return;
		case 13:
			
			WebHdGetSingleMediaInfo hdGetSingleMediaInfo = SyncCloudUtility.getSingleMedia(accessToken, mParameters);

			// This case reports the media-specific failure result for both null and false replies.
			if (hdGetSingleMediaInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE_GET_MEDIA);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			if (hdGetSingleMediaInfo != null && hdGetSingleMediaInfo.getResult() == false) {
				mState.setMessage(hdGetSingleMediaInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE_GET_MEDIA);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			mState.setMediaInfo(hdGetSingleMediaInfo.getInfo());

			mState.setResult(SyncCloudState.Result.SUCCESS_GET_MEDIA);
			mState.setState(SyncCloudState.State.FINISHED);

			return;

		case 14:
			WebHdGetThumbnailInfo hdGetThumbnailInfo = SyncCloudUtility.getThumbnail(accessToken, mParameters);
			if (hdGetThumbnailInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			// Unlike the other cases, a false reply here sets no message, so the state keeps
			// whatever message it held before.
			if (hdGetThumbnailInfo != null && hdGetThumbnailInfo.getResult() == false) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}

			// Starts as success and is downgraded to FAILURE_GET_MEDIA when the thumbnail list is
			// empty; the list, empty or not, is still stored in the state.
			mState.setResult(SyncCloudState.Result.SUCCESS_GET_MEDIA);
			if(hdGetThumbnailInfo.getThumbnailInfoFromList().size()==0){
				mState.setResult(SyncCloudState.Result.FAILURE_GET_MEDIA);
			}
			ArrayList<HashMap<String, String>> cloudPhotoThumbnailInfos = hdGetThumbnailInfo.getThumbnailInfoFromList();
			mState.setMinerHashInfo(cloudPhotoThumbnailInfos);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		case 15:
			
			WebHdGetMailPostAddressInfo hdGetMailPostAddressInfo = SyncCloudUtility.getMailPostAddress(accessToken);

			if (hdGetMailPostAddressInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			if (hdGetMailPostAddressInfo != null && hdGetMailPostAddressInfo.getResult() == false) {
				mState.setMessage(hdGetMailPostAddressInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			// On success the address from the reply is returned as the message; case 16 does the
			// same with the reply to its set request.
			mState.setMessage(hdGetMailPostAddressInfo.getAddress());
			mState.setResult(SyncCloudState.Result.SUCCESS_GET_POST_MAIL_ADDRESS);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		case 16:
			
			WebHdGetMailPostAddressInfo hdSetMailPostAddressInfo = SyncCloudUtility.setMailPostAddress(accessToken,
					mParameters);

			if (hdSetMailPostAddressInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			if (hdSetMailPostAddressInfo != null && hdSetMailPostAddressInfo.getResult() == false) {
				mState.setMessage(hdSetMailPostAddressInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			mState.setMessage(hdSetMailPostAddressInfo.getAddress());
			mState.setResult(SyncCloudState.Result.SUCCESS_SET_POST_MAIL_ADDRESS);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		case 17:
			WebHdGetPrintCodeInfo hdGetPrintCodeInfo = SyncCloudUtility.getPrintCode(accessToken, mParameters);
			if (hdGetPrintCodeInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE_GET_PRINTCODE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			if (hdGetPrintCodeInfo != null && hdGetPrintCodeInfo.getResult() == false) {
				mState.setMessage(hdGetPrintCodeInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE_GET_PRINTCODE);
				mState.setState(SyncCloudState.State.FINISHED);
				return;
			}
			mState.setMessage(hdGetPrintCodeInfo.getUrl());
			mState.setResult(SyncCloudState.Result.SUCCESS_GET_PRINTCODE);
			// An empty URL counts as failure even though the server reported success, and the
			// empty message is still set.
			if(hdGetPrintCodeInfo.getUrl().equalsIgnoreCase("")){
				mState.setResult(SyncCloudState.Result.FAILURE_GET_PRINTCODE);
			}
			mState.setState(SyncCloudState.State.FINISHED);
			return;

		case 18:
			WebHdGetListInfo hdGetListInfo = SyncCloudUtility.getCloudRecentList(accessToken, uniqId, mParameters.get(0), "");
			if (hdGetListInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}
			if (hdGetListInfo != null && hdGetListInfo.getResult() == false) {
				mState.setMessage(hdGetListInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}
			
			// Recent, favorite and print-code lists are all converted with
			// setHdRecentInfoToListRecentInfo and cached under fixed path constants, which become
			// the now-key in place of parameter 0.
			cloudListExInfos = SyncCloudUtility.setHdRecentInfoToListRecentInfo(mContext, hdGetListInfo);
			String key = com.galvonex.tl334.cloudbox.Constants.CLOUD_RECENT_PATH;
			
			CloudDBUtility.updateDBCloudList(mContext, key, cloudListExInfos, hdGetListInfo.getCacheId());

			mState.setListInfo(cloudListExInfos.getListInfos());
			mState.setParent(cloudListExInfos.getAmaParent());
			mState.setNowKey(key);
			mState.setRoot(cloudListExInfos.getRoot());
			mState.setResult(SyncCloudState.Result.SUCCESS_LIST);
			mState.setState(SyncCloudState.State.FINISHED);
			
			return;	
		case 19:
			WebHdGetListInfo hdGetFavListInfo = SyncCloudUtility.getCloudFavoriteList(accessToken, uniqId, mParameters.get(0), "");
			if (hdGetFavListInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}
			if (hdGetFavListInfo != null && hdGetFavListInfo.getResult() == false) {
				mState.setMessage(hdGetFavListInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}
			
			cloudListExInfos = SyncCloudUtility.setHdRecentInfoToListRecentInfo(mContext, hdGetFavListInfo);

			String keyFav = com.galvonex.tl334.cloudbox.Constants.CLOUD_FAVORITE_PATH;
			CloudDBUtility.updateDBCloudList(mContext, keyFav, cloudListExInfos, hdGetFavListInfo.getCacheId());

			mState.setListInfo(cloudListExInfos.getListInfos());
			mState.setParent(cloudListExInfos.getAmaParent());
			mState.setNowKey(keyFav);
			mState.setRoot(cloudListExInfos.getRoot());
			mState.setResult(SyncCloudState.Result.SUCCESS_LIST);
			mState.setState(SyncCloudState.State.FINISHED);
			
			return;
		case 20:
			WebHdGetPrintCodeListInfo hdGetPrintCodeListInfo = SyncCloudUtility.getPrintCodeList(accessToken, uniqId,
					mParameters.get(0), "");
			if (hdGetPrintCodeListInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}
			if (hdGetPrintCodeListInfo != null && hdGetPrintCodeListInfo.getResult() == false) {
				mState.setMessage(hdGetPrintCodeListInfo.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}
			cloudListExInfos = SyncCloudUtility.setHdRecentInfoToListRecentInfo(mContext, hdGetPrintCodeListInfo);

			String key_print = com.galvonex.tl334.cloudbox.Constants.CLOUD_PRINT_CODE_LIST;
			
			CloudDBUtility.updateDBCloudList(mContext, key_print, cloudListExInfos, hdGetPrintCodeListInfo.getCacheId());

			mState.setListInfo(cloudListExInfos.getListInfos());
			mState.setParent(cloudListExInfos.getAmaParent());
			mState.setNowKey(key_print);
			mState.setRoot(cloudListExInfos.getRoot());
			mState.setResult(SyncCloudState.Result.SUCCESS_LIST);
			mState.setState(SyncCloudState.State.FINISHED);
			
			return;
		case 21:
			// Parameters 0 to 3 are required here: 1 and 2 go into the request, and together with
			// 3 they are stored in the state for the next listing step.
			WebHdGetListInfo hdGetListInfo2 = SyncCloudUtility.getShareCloudList(accessToken, uniqId,mParameters.get(0), "",mParameters.get(1),mParameters.get(2));
			
			if (hdGetListInfo2 == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}
			if (hdGetListInfo2 != null && hdGetListInfo2.getResult() == false) {
				mState.setMessage(hdGetListInfo2.getMessage());
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}
			cloudListExInfos = SyncCloudUtility.setHdInfoToListInfo(mContext,
					hdGetListInfo2);			
			String key2 = mParameters.get(0);
			
			// When the share-to-me root is listed, a record for that key is written through
			// updateDBData before its child list is stored.
			if(key2.equals(com.galvonex.tl334.cloudbox.Constants.CLOUD_ROOT_SHARE_TO_ME_PATH)){
				CloudDBUtility.updateDBData(mContext, key2, "", "", "", 0, 0, null, 1, null, null,
						null);
			}
			
			CloudDBUtility.updateDBCloudList(mContext, key2, cloudListExInfos, hdGetListInfo2.getCacheId());
			
			mState.setListInfo(cloudListExInfos.getListInfos());
			mState.setParent(cloudListExInfos.getAmaParent());
			mState.setNowKey(mParameters.get(0));
			mState.setNowShareLink(mParameters.get(1));
			mState.setNowTargetId(mParameters.get(2));
			mState.setNowOwner(mParameters.get(3));
			mState.setRoot(cloudListExInfos.getRoot());
			mState.setResult(SyncCloudState.Result.SUCCESS_LIST);
			mState.setState(SyncCloudState.State.FINISHED);
			return;
		}
		APLog.e("uniq-id-",uniqId);
		// Reached on a command-1 cache miss, by cases 2, 5 and 7, and by any other command that
		// passed checkType without a case. A non-null list at this point can only come from the
		// command-1 cache.
		if(cloudListExInfos == null){
			
			WebHdGetListInfo hdGetListInfo;
			
			// The list type comes from parameter 2 or parameter 5 matching the recent or favorite
			// path constant; the size checks keep shorter lists from failing the lookup, and
			// everything else gets a normal listing of parameter 0.
			if((mParameters.size() > 2 && mParameters.get(2).equalsIgnoreCase(com.galvonex.tl334.cloudbox.Constants.CLOUD_RECENT_PATH)) || (mParameters.size() > 5 && mParameters.get(5).equalsIgnoreCase(com.galvonex.tl334.cloudbox.Constants.CLOUD_RECENT_PATH))){
				hdGetListInfo = SyncCloudUtility.getCloudRecentList(accessToken, uniqId, mParameters.get(0), "");
			}else if((mParameters.size() > 2 && mParameters.get(2).equalsIgnoreCase(com.galvonex.tl334.cloudbox.Constants.CLOUD_FAVORITE_PATH)) || (mParameters.size() > 5 && mParameters.get(5).equalsIgnoreCase(com.galvonex.tl334.cloudbox.Constants.CLOUD_FAVORITE_PATH))){
				hdGetListInfo = SyncCloudUtility.getCloudFavoriteList(accessToken, uniqId, mParameters.get(0), "");
			}else{
				hdGetListInfo = SyncCloudUtility.getCloudList(accessToken, uniqId, mParameters.get(0), "");
			}
			
			if (hdGetListInfo == null) {
				mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}
			if (hdGetListInfo != null && hdGetListInfo.getResult() == false) {
				// A server message containing "Status reset" is reported as FAILURE_NO_LOGIN
				// instead of FAILURE, while the message itself is passed on in both cases.
				if(hdGetListInfo.getMessage().contains("Status reset")){
					mState.setResult(SyncCloudState.Result.FAILURE_NO_LOGIN);
				}
				else
					mState.setResult(SyncCloudState.Result.FAILURE);
				mState.setMessage(hdGetListInfo.getMessage());
				mState.setState(SyncCloudState.State.FINISHED);
				APUtility.setPreferenceOAuthExpired(mContext);
				return;
			}
			
			cloudListExInfos = SyncCloudUtility.setHdInfoToListInfo(mContext,
					hdGetListInfo);
			String key = mParameters.get(0);
			
			// The root path constant is replaced by the server's root key for the DB record and
			// list, but the now-key set at the end stays parameter 0, the constant.
			if(key.equals(com.galvonex.tl334.cloudbox.Constants.CLOUD_ROOT_PATH)){
				key = hdGetListInfo.getRoot();
				CloudDBUtility.updateDBData(mContext, key, "", "", "", 0, 0, null, 1, null, null,
						null);
			}
			
			CloudDBUtility.updateDBCloudList(mContext, key, cloudListExInfos, hdGetListInfo.getCacheId());
		}

		// Publishes either the cached list from a command-1 cache hit or the freshly stored one;
		// the fields are written before FINISHED so a reader waiting for FINISHED finds them
		// filled.
		mState.setListInfo(cloudListExInfos.getListInfos());
		mState.setParent(cloudListExInfos.getAmaParent());
		mState.setNowKey(mParameters.get(0));
		mState.setRoot(cloudListExInfos.getRoot());
		mState.setResult(SyncCloudState.Result.SUCCESS_LIST);
		mState.setState(SyncCloudState.State.FINISHED);
	}
}
