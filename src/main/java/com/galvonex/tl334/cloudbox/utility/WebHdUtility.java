/*
 * Builds signed request URLs for a remote file-storage web API, with one static method per remote
 * operation: listing, upload and download preparation, sharing, renaming, searching, gallery
 * queries and app login. Each method joins the developer secret key, the developer API key and the
 * request's values into one string. It hashes that string with DigestUtility.MD5 into api_sig,
 * then appends api_key, api_sig, method, auth and the operation's own parameters to a base URL.
 * The methods keep no state and never contact the server; they log the URL through APLog and
 * return it for a caller to fetch. In every signature the values after the secret key appear in
 * the alphabetical order of their query parameter names, so a new parameter must be inserted at
 * its sorted position.
 */
package com.galvonex.tl334.cloudbox.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Holds only static members and constants, so callers use it without an instance and calls can
 * come in any order.
 */
public class WebHdUtility {

	/**
	 * Each method constant is sent as the method query value and is also one of the values hashed
	 * into the signature. Editing one text therefore changes every api_sig built from it.
	 */
	private static final String
			JALVEMEX_API_URL = "https://api.jalvemex.net/api.php?",
			METHOD_PREPARE_GET_FILE = "jalvemex.webhd.prepare.cloudbox.getFile", 
			METHOD_PREPARE_PUT_FILE = "jalvemex.webhd.prepare.cloudbox.putFile", 
			METHOD_PRIVATE_CREATE_FOLDER = "jalvemex.webhd.private.cloudbox.createFolder", 
			METHOD_PRIVATE_DELETE_FILE = "jalvemex.webhd.private.cloudbox.deleteFile",
			METHOD_PRIVATE_GET_LIST = "jalvemex.webhd.private.cloudbox.getList",
			METHOD_PRIVATE_RENAME_FILE = "jalvemex.webhd.private.cloudbox.renameFile",
			METHOD_PRIVATE_GETLEVEL = "jalvemex.webhd.private.getLevel",
			METHOD_PRIVATE_GET_QUOTA = "jalvemex.webhd.private.cloudbox.getQuota",
			METHOD_PRIVATE_SHARE_FILE = "jalvemex.webhd.private.cloudbox.shareFile",
			METHOD_PRIVATE_GETIMAGE = "jalvemex.webhd.private.cloudbox.gallery.getImage",
			METHOD_PRIVATE_GETTHUMBNAIL = "jalvemex.webhd.private.cloudbox.gallery.getThumbnail",
			METHOD_PRIVATE_GETMEDIA = "jalvemex.webhd.private.cloudbox.gallery.getMedia",
			METHOD_PRIVATE_GET_SINGLE_MEDIA = "jalvemex.webhd.private.cloudbox.gallery.getSingleMedia",
			METHOD_PRIVATE_SHEARCH_FILE = "jalvemex.webhd.private.cloudbox.searchFile",
			METHOD_PRIVATE_GET_MAIL_POST_ADDRESS = "jalvemex.webhd.private.cloudbox.getMailPostAddress",
			METHOD_PRIVATE_SET_MAIL_POST_ADDRESS = "jalvemex.webhd.private.cloudbox.setMailPostAddress",
			METHOD_PRIVATE_GET_PRINTCODE = "jalvemex.webhd.private.cloudbox.printcode.get",
			METHOD_PRIVATE_APP_LOGIN = "jalvemex.webhd.private.cloudbox.app.login",
			METHOD_PRIVATE_GET_RECENT_FILE = "jalvemex.webhd.private.cloudbox.getRecentFile",
			METHOD_PRIVATE_GET_FAVORITE_FILE = "jalvemex.webhd.private.cloudbox.Favorite",
			METHOD_PRIVATE_CLOUDBOX_PRINTCODE_LIST = "jalvemex.webhd.private.cloudbox.printcode.list",
			METHOD_PRIVATE_SHARE_FOLDER = "jalvemex.webhd.private.cloudbox.shareFolder";
			
	
	//使用 get file url 
	public static String getApiPrepareGetFileUrl(String access_token, String parent, String key, String shareLink, String targetId){
		// If either share argument is null, both are cleared. For example, shareLink "abc" with a
		// null targetId signs and sends empty share_link and target_id values, not "abc". Empty
		// values still appear in the URL as bare share_link= and target_id= parameters.
		if(shareLink == null ||	targetId == null) {
			shareLink = "";
			targetId = "";
		}
		
		// The values follow the sorted parameter names auth, key, method, parent, share_link,
		// target_id. The same raw values are later appended to the query without encoding.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + 
				key + METHOD_PREPARE_GET_FILE + parent + shareLink + targetId;
		// getBytes without a charset uses the platform default, which on Android is UTF-8, so
		// non-ASCII values are hashed as their UTF-8 bytes.
		String api_sig = DigestUtility.MD5(sig.getBytes());
		
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PREPARE_GET_FILE)
				.append("&key=" + key)
				.append("&parent=" + parent)
				.append("&auth=" + access_token)
				.append("&share_link=" + shareLink)
				.append("&target_id=" + targetId);
		
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	
	/**
	 * Signs only the token, the method name and parent, in the sorted order auth, method, parent.
	 */
	public static String getApiPreparePutFileUrl(String access_token, String parent){
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + 
				METHOD_PREPARE_PUT_FILE + parent ;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PREPARE_PUT_FILE)
				.append("&parent=" + parent)
				.append("&auth=" + access_token);
		
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	
	public static String getApiPrivateCreateFolder(String access_token, String parent, String name){
		// method sorts before name, which is why name comes before parent here. name is hashed in
		// raw form but sent through APUtility.toUrlEncode in the query.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token +  
				 METHOD_PRIVATE_CREATE_FOLDER + name + parent ;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_CREATE_FOLDER)
				.append("&parent=" + parent)
				.append("&name=" + APUtility.toUrlEncode(name))
				.append("&auth=" + access_token);
		
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	
	public static String getApiPrivateDeleteFile(String access_token, String parent, String key){
		// The sorted order auth, key, method, parent puts the file key before the method name.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + key + 
				METHOD_PRIVATE_DELETE_FILE + parent;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_DELETE_FILE)
				.append("&key=" + key)
				.append("&parent=" + parent)
				.append("&auth=" + access_token);
		
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	
	public static String getApiPrivateGetRecentFileUrl(
			String access_token, String uniqid, String key, String cache_id){
		// sort and limit are fixed at mtime and 10 and sent with every call. Because they are
		// signed, changing either requires no other edit to stay consistent.
		String sort = "mtime";
		String limit = "10";
		// uniqid comes before the token because its parameter app_uniqid sorts before auth. The
		// order app_uniqid, auth, limit, method, sort puts limit ahead of the method name.
		String signature = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + uniqid + access_token + limit + METHOD_PRIVATE_GET_RECENT_FILE + sort;
		String api_sig = DigestUtility.MD5(signature .getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&app_uniqid=" + uniqid)
				.append("&method=" + METHOD_PRIVATE_GET_RECENT_FILE)
				.append("&sort=" + sort)
				.append("&auth=" + access_token)
				.append("&limit=" + limit);
		
		APLog.e("API Connector", sb.toString());
		return sb.toString();
	}

	public static String getApiPrivateCloudboxPrintcodeList(
			String access_token, String uniqid, String key, String cache_id){
		// kiosk_type is fixed to "all" and sorts before method, so it is placed just ahead of the
		// method name in the signature.
		String kiosk_type = "all";	
		String signature = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + uniqid + access_token + kiosk_type + METHOD_PRIVATE_CLOUDBOX_PRINTCODE_LIST ;
		String api_sig = DigestUtility.MD5(signature .getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&app_uniqid=" + uniqid)
				.append("&method=" + METHOD_PRIVATE_CLOUDBOX_PRINTCODE_LIST)
				.append("&kiosk_type=" + kiosk_type)
                .append("&auth=" + access_token );
		
		APLog.e("API Connector", sb.toString());
		return sb.toString();
	}

	public static String getApiPrivateGetFavoriteFileUrl(
			String access_token, String uniqid, String key, String cache_id){
		// op and type are fixed to list and file. Both sort after method, so they trail the method
		// name in the signature.
		String op="list";
		String type="file";
		String signature = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + uniqid + access_token  + METHOD_PRIVATE_GET_FAVORITE_FILE + op + type;
		String api_sig = DigestUtility.MD5(signature .getBytes());
		
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&app_uniqid=" + uniqid)
                .append("&auth=" + access_token )
				.append("&method=" + METHOD_PRIVATE_GET_FAVORITE_FILE)
				.append("&op=" + op)
				.append("&type=" + type);
		
		APLog.e("API Connector", sb.toString());
		return sb.toString();
	}
	
	public static String getApiPrivateGetListUrl(
			String access_token, String uniqid, String key, String cache_id){
		String signature = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + uniqid + access_token 
					+ cache_id + key + METHOD_PRIVATE_GET_LIST + 1;
		String api_sig = DigestUtility.MD5(signature .getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&app_uniqid=" + uniqid)
				.append("&method=" + METHOD_PRIVATE_GET_LIST)
				.append("&key=" + key)
				.append("&auth=" + access_token )
				.append("&cache_id=" + cache_id)
				.append("&sharetome_option=" + 1);
		APLog.e("API Connector", sb.toString());
		return sb.toString();
	}
	
	public static String getApiPrivateGetShareListUrl(
			String access_token, String uniqid, String key, String cache_id
			, String share_link, String target_id){
		// Unlike the download URL, null share arguments are not replaced here, so they become the
		// text null in both the signature and the URL.
		String signature = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + uniqid + access_token 
					+ cache_id + key + METHOD_PRIVATE_GET_LIST + share_link + 1 + target_id;
		String api_sig = DigestUtility.MD5(signature .getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&app_uniqid=" + uniqid)
				.append("&method=" + METHOD_PRIVATE_GET_LIST)
				.append("&key=" + key)
				.append("&auth=" + access_token )
				.append("&share_link=" + share_link)
				.append("&target_id=" + target_id)
				.append("&cache_id=" + cache_id)
				.append("&sharetome_option=" + 1);
		APLog.e("API Connector", sb.toString());
		return sb.toString();
	}

	public static String getApiPrivateRenameFile(String access_token, String parent, String key, String newname, String newdesc){
		// newdesc sorts before newname, and both come after method. The two texts are hashed raw
		// but URL-encoded in the query.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + key + METHOD_PRIVATE_RENAME_FILE + newdesc + newname + parent;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_RENAME_FILE)
				.append("&parent=" + parent)
				.append("&key=" + key)
				.append("&newname=" + APUtility.toUrlEncode(newname))
				.append("&newdesc=" + APUtility.toUrlEncode(newdesc))
				.append("&auth=" + access_token);
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	
	public static String getApiPrivateGetLevelUri(String access_token){
		// Only the token and method name are signed, because the request carries no other
		// parameters.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + METHOD_PRIVATE_GETLEVEL;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_GETLEVEL)
				.append("&auth=" + access_token);
		APLog.d("API Connector", sb.toString());
		return sb.toString();	
	}
	
	public static String getApiPrivateGetQuotaUrl(String access_token){
		// Same shape as the level request, differing only in the method constant.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + METHOD_PRIVATE_GET_QUOTA;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_GET_QUOTA)
				.append("&auth=" + access_token);
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	
	
	// File type "1" is shared as a folder, anything else as a single file
	public static String getApiPrivateShareFile(String access_token, String parent, String key,String fileType){
		
		// Both locals are assigned in exactly one branch, so the shared return below always has a
		// built URL.
		StringBuilder sb;
		String api_sig;
		
		// fileType must be non-null, since equalsIgnoreCase is called on it. Only "1", in any
		// case, takes the folder branch; any other value shares a single file.
		if(fileType.equalsIgnoreCase("1")){
			String action = "open";
			// action sorts before api_key, so its value sits between the secret key and the API
			// key rather than after them. The agent_name in app login follows the same rule.
			String sig = KeyUtility.getDeveloperSecretKey() + action
					    + KeyUtility.getDeveloperApiKey()
					    + access_token + key + METHOD_PRIVATE_SHARE_FOLDER  + parent;			
			api_sig = DigestUtility.MD5(sig.getBytes());
			sb = new StringBuilder()
					.append(JALVEMEX_API_URL)
					.append("api_key=" + KeyUtility.getDeveloperApiKey())
					.append("&api_sig=" + api_sig)
					.append("&method=" + METHOD_PRIVATE_SHARE_FOLDER)
					.append("&parent=" + parent)
					.append("&action=" + action)
					.append("&key=" + key)
					.append("&auth=" + access_token);
			APLog.d("API Connector", sb.toString());
		}
		else{
			// The file branch has no action parameter, so the API key directly follows the secret
			// key as in most methods.
			String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + key + METHOD_PRIVATE_SHARE_FILE + parent;
			api_sig = DigestUtility.MD5(sig.getBytes());
			sb = new StringBuilder()
					.append(JALVEMEX_API_URL)
					.append("api_key=" + KeyUtility.getDeveloperApiKey())
					.append("&api_sig=" + api_sig)
					.append("&method=" + METHOD_PRIVATE_SHARE_FILE)
					.append("&parent=" + parent)
					.append("&key=" + key)
					.append("&auth=" + access_token);
			APLog.d("API Connector", sb.toString());	
		}
				
		
		return sb.toString();
		
		
	}
	
	public static String getApiPrivateGetImage(String access_token, String start, String limit, String public_type){
		// public_type is sent under the parameter name public, and its position in the signature
		// follows that name: auth, limit, method, public, start.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + limit + METHOD_PRIVATE_GETIMAGE + public_type + start;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_GETIMAGE)
				.append("&start=" + start)
				.append("&limit=" + limit)
				.append("&public=" + public_type)
				.append("&auth=" + access_token);
		
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	
	public static String getApiPrivateGetMedia(String access_token, String start, String limit, String media_type, String public_type) {
		// media_type is sent as type, the last name in sort order, so its value comes after start
		// even though the query lists it before auth.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + limit + METHOD_PRIVATE_GETMEDIA + public_type
				+ start + media_type;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_GETMEDIA)
				.append("&start=" + start)
				.append("&limit=" + limit)
				.append("&public=" + public_type)
				.append("&type=" + media_type)
				.append("&auth=" + access_token);
		
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	
	public static String getApiPrivateSearchFile(String access_token, String pattern, String start, String limit, String case_sensitive) {
		// case_sensitive sorts first after auth, and pattern falls between method and start. The
		// pattern is hashed raw but URL-encoded in the query.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + case_sensitive + limit + METHOD_PRIVATE_SHEARCH_FILE
				+ pattern + start;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_SHEARCH_FILE)
				.append("&pattern=" + APUtility.toUrlEncode(pattern))
				.append("&start=" + start)
				.append("&limit=" + limit)
				.append("&case_sensitive=" + case_sensitive)
				.append("&auth=" + access_token);
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}

	public static String getApiPrivateSingleMedia(String access_token, String parent, String key) {
		// Signs auth, key, method, parent in that order, the same layout as delete and file
		// sharing.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + key + METHOD_PRIVATE_GET_SINGLE_MEDIA + parent;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_GET_SINGLE_MEDIA)
				.append("&parent=" + parent)
				.append("&key=" + key)
				.append("&auth=" + access_token);
		
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	public static String getApiPrivatePrintCode(String access_token, String key, String kioskType){
		// key sorts before kiosk_type, and both come before method, so the method name is the last
		// value here.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + key + kioskType + METHOD_PRIVATE_GET_PRINTCODE;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_GET_PRINTCODE)
				.append("&key=" + key)
				.append("&kiosk_type=" + kioskType)
				.append("&auth=" + access_token);
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	
	public static String getApiPrivateThumbnail(String access_token, String key, String shareLink, String targetId) {
		// Applies the same rule as the download URL: one null share argument clears both to empty
		// strings before signing.
		if(shareLink == null || targetId == null) {
			shareLink = "";
			targetId = "";
		}
		
	
		String sig1,api_sig;
		// type is fixed to image. The signature order auth, keys, method, share_link, target_id,
		// type places it last.
		String type = "image"; 
		sig1 = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token
				+ key + METHOD_PRIVATE_GETTHUMBNAIL	+	shareLink	   
			    + targetId  + type ;
		
		api_sig = DigestUtility.MD5(sig1.getBytes());
		
		// Uses its own endpoint path instead of the shared base constant, and sends the key under
		// the plural parameter name keys.
		StringBuilder sb = new StringBuilder()
		.append("https://api.jalvemex.net/api_rename_modifier.php?")
		.append("api_key=" + KeyUtility.getDeveloperApiKey())
		.append("&api_sig=" + api_sig)
		.append("&method=" + METHOD_PRIVATE_GETTHUMBNAIL)
		.append("&type=" + type)
		.append("&keys=" + key)
		.append("&auth=" + access_token)
		.append("&share_link=" + shareLink)
		.append("&target_id=" + targetId);
		
				
		String result=	sb.toString();
		APLog.d("API Connector", result);
		return result;	
		
	}
	
	public static String getApiPrivateMailPostAddress(String access_token) {
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + METHOD_PRIVATE_GET_MAIL_POST_ADDRESS;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_GET_MAIL_POST_ADDRESS)
				.append("&auth=" + access_token);
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}
	
	public static String setApiPrivateMailPostAddress(String access_token, String email_key) {
		// email_key sorts between auth and method, so it precedes the method name in the
		// signature.
		String sig = KeyUtility.getDeveloperSecretKey() + KeyUtility.getDeveloperApiKey() + access_token + email_key + METHOD_PRIVATE_SET_MAIL_POST_ADDRESS;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_SET_MAIL_POST_ADDRESS)
				.append("&email_key=" + email_key)
				.append("&auth=" + access_token);
		APLog.d("API Connector", sb.toString());
		return sb.toString();
	}

	/**
	 * Gathers app and device details at call time to build the login URL; context must be non-null
	 * because it is dereferenced before any try block.
	 */
	public static String setApiCloudboxAppLogin(String access_token, Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// appver stays "Unknown" when the package lookup fails. Otherwise it is versionName and
		// versionCode joined by an underscore, such as "2.1_45".
		String appver="Unknown";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			 appver = pinfo.versionName + "_" + pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		APLog.e(" context.getPackageManager().getPackageInfo", appver);

		// Spaces are removed before encoding. For example, manufacturer "Acme Corp" and model "Tab
		// 7" give "Android-AcmeCorp-Tab7", and encoding then escapes any other reserved
		// characters.
		String appname = "Android-" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
		appname=appname.replace(" ","").trim();
		try {
			// The encoded appname is the value used in both the signature and the query. UTF-8
			// must be supported by every Java platform, so the catch does not run in practice.
			appname = URLEncoder.encode(appname.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		APLog.e(" android.os.Build.MANUFACTURER", appname);
		// The default keeps agent_name non-empty when the identifier cannot be read.
		String agent_name="android-imei-unknown";
		try {
			// The call runs inside the try, so any exception keeps the "-unknown" default,
			// including one from a null TelephonyManager or a missing permission. A null return is
			// concatenated as the text null.
			agent_name = "android-imei-" + mTelephonyMgr.getDeviceId();
		} catch (Exception e) {}

		APLog.e("android-imei-", agent_name);
		// device_name is hashed without encoding but URL-encoded when appended. appname, by
		// contrast, is encoded before both uses.
		String device_name = (android.os.Build.MODEL.replace(" ",""));
		APLog.e(" android.os.Build.MODEL", device_name);
		// The sorted order agent_name, api_key, appname, appver, auth, device_name, method puts
		// agent_name ahead of the API key and the method name last.
		String sig = KeyUtility.getDeveloperSecretKey() + agent_name + KeyUtility.getDeveloperApiKey() + appname + appver 
				+ access_token + device_name + METHOD_PRIVATE_APP_LOGIN;
		String api_sig = DigestUtility.MD5(sig.getBytes());
		StringBuilder sb = new StringBuilder()
				.append(JALVEMEX_API_URL)
				.append("api_key=" + KeyUtility.getDeveloperApiKey())
				.append("&api_sig=" + api_sig)
				.append("&method=" + METHOD_PRIVATE_APP_LOGIN)
				.append("&appname=" + appname)
				.append("&appver=" + appver)
				.append("&agent_name=" + agent_name)
				.append("&device_name=" + URLEncoder.encode(device_name))
				.append("&auth=" + access_token);
		APLog.e("API Connector", sb.toString());
		return sb.toString();
	}
	
}
