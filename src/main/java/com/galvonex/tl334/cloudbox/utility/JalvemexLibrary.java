/*
 * Builds, signs and sends requests to a remote HTTP API, and holds the host names, paths and keys
 * those requests need. Each call starts from a parameter map. generateApiSign copies it into a
 * TreeMap, joins the secret key with the values in key order, and MD5-hashes the result into hex.
 * request or requestPost then adds that hash as api_sig and turns the map into a URL with
 * urlBuilder. request issues a GET and returns the body, while requestPost moves the content value
 * into a form-encoded POST body and reports whether the server answered 200.
 */
package com.galvonex.tl334.cloudbox.utility;

import android.content.Context;
import android.net.Uri;

import com.galvonex.tl334.cloudbox.Constants;
import com.jalvemex.uploader.net.HttpData;
import com.jalvemex.uploader.net.HttpRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JalvemexLibrary {

	public static final String ACCESS_TOKEN_INVALID_ERROR_CODE = "1001010004";
	public static final String ACCESS_TOKEN_EXPIRE_ERROR_CODE = "1001010003";
	private static final String LOG_TAG = JalvemexLibrary.class.getSimpleName();
	private static final String clientId = Constants.JALVEMEX_API_KEY;
	private static final String secretKey = Constants.JALVEMEX_SECRET_KEY;
	private static final String baseUrl = "api.jalvemex.net";
	private static final String mobileBaseUrl = "m.jalvemex.net";
	private static final String mobileSearchPath = "rpc/search";
	private static final String tokenBaseUrl = "my.jalvemex.net";
	private static final String tokenPath = "service/account/token.php";
	private static final String authorizeBaseUrl = "my.jalvemex.net";
	public static final String videoApiBaseUrl = "vlog.jalvemex.net";
	public static final String videoApiBasePath = "_my2/upload/traditionupload";
	public static final String photoApiBaseUrl = "photo.jalvemex.net";
	public static final String photoApiBasePath = "_intl/api";
	public static final String photoApiInitialAccountPath = "@ack";

	private Context context;

	private static final String basePath = "api.php";
	private static final String pClientId = "client_id";
	private static final String pResponseType = "response_type";
	private static final String pRedirectUri = "redirect_uri";
	private static final String pInvokeCall = "invoke_call";

	public JalvemexLibrary(Context ctx) {

		context = ctx;

		APLog.d(LOG_TAG, "init CONTEXT");
	}

	
	/**
	 * Returns true only when cbJson parses as a JSON object with a non-empty access_token string.
	 * Malformed JSON or a missing key throws JSONException, which is swallowed and leaves the
	 * result false.
	 */
	public boolean checkApiRsp(String cbJson) {

		boolean isOK = false;
		JSONObject cbJsonObj = null;
		try {

			cbJsonObj = new JSONObject(cbJson);
			String at = (String) cbJsonObj.getString("access_token");
			if (at.length() > 0)
				isOK = true;

		} catch (JSONException e) {

		}

		return isOK;
	}

	public void flushUserCache(String chennelId, String token) {

		// Builds the path from the channel id and token exactly as given; the reply from
		// HttpRequest.get is discarded.
		String url = "http://m.jalvemex.net/recache/" + chennelId + "/" + token;
		HttpRequest.get(url);

	}

	/**
	 * Same as the four-argument overload with the scheme fixed to http.
	 */
	public String urlBuilder(String base, String path,
			Map<String, Object> pQuery) {

		return urlBuilder(base, path, pQuery, "http");
	}

	public String urlBuilder(String base, String path,
			Map<String, Object> pQuery, String scheme) {

		Uri.Builder b = new Uri.Builder();
		b.scheme(scheme);
		b.authority(base);
		b.path(path);

		if (pQuery != null) {
			for (Map.Entry<String, Object> map : pQuery.entrySet()) {
				b.appendQueryParameter(map.getKey(), map.getValue().toString());
			}
		}

		return b.toString();
	}

	public String authPageUrl() {

		// The TreeMap keeps the query parameters in key order, so every call produces the same
		// URL.
		TreeMap<String, Object> m = new TreeMap<String, Object>();
		m.put(pClientId, clientId);
		m.put(pResponseType, "code_and_token");
		m.put(pRedirectUri, "dummy.php");
		m.put(pInvokeCall, "acb");

		// Uses https, unlike the two-argument urlBuilder default.
		String url = urlBuilder(authorizeBaseUrl, "service/account/authorize.php", m, "https");
		
		
		
		return url;
	}

	/**
	 * Returns the MD5 digest of s, read as bytes in the platform default charset, as lowercase
	 * hex. It is always 32 characters when MD5 is available, and the empty string if it is not.
	 */
	private String md5(String s) {

		String result = "";

		try {
			
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" rather
				// than a sign-extended value.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads one-digit values, e.g. 0x0a becomes "0a", so each byte adds exactly two
				// characters.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}

			result = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return result;
	}

	public String request(Map<String, Object> m) {

		return request(m, baseUrl, basePath);
	}

	public boolean requestPost(Map<String, Object> m, boolean fromMyCloud) {
		return requestPost(m, baseUrl, basePath, true);
	}
	/**
	 * Same signed GET as request, but against the mobile search host and path.
	 */
	public String requestSearch(Map<String, Object> m) {
		
		return request(m, mobileBaseUrl, mobileSearchPath);
	}

	public void checkUserAuthorization(String token) {

	}

	/**
	 * Adds api_sig to the caller's map, so the signature covers only the parameters present before
	 * this call. The URL is logged after the GET, and the response's content field is returned.
	 */
	public String request(Map<String, Object> m, String currentUrl, String currentPath) {

		String sign = generateApiSign(m);
		m.put("api_sig", sign);

		String url = urlBuilder(currentUrl, currentPath, m);
		HttpData data = HttpRequest.get(url);
		
		APLog.d(LOG_TAG, url);

		return data.content;
	}

	/**
	 * Requires m to hold a content entry, or toString on null throws before any request. Content
	 * is URL-encoded as UTF-8 and signed in that encoded form. It is then removed from m, so only
	 * the other parameters and api_sig go in the query while content travels in the form body,
	 * where the form entity applies its own encoding on top. The caller's map ends without content
	 * and with api_sig.
	 */
	public boolean requestPost(Map<String, Object> m, String currentUrl, String currentPath, boolean fromMyCloud) {
		try {
			m.put("content", URLEncoder.encode(m.get("content").toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String sign = generateApiSign(m);
		
		m.put("api_sig", sign);
		
		APLog.d("param size", "api_sie" + m.size());
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("content", m.get("content").toString()));
		
		m.remove("content");
		
		String url = urlBuilder(currentUrl, currentPath, m);
		boolean posted = false;
		
		try {
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(url);
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    
		    APLog.d("param size", "api url" + url);
		    APLog.d("param size", nameValuePairs.toString());
		    
		    // Any exception from building the entity or executing the post is caught and leaves
		    // posted false.
		    HttpResponse response = (HttpResponse)httpclient.execute(httppost);
		    
		    // Only status 200 counts as success; the body is read here just for logging.
		    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		         
		         APLog.d("respppppppppp", EntityUtils.toString(response.getEntity()));
		         posted = true;
			}
		    
		} catch(ClientProtocolException e) {
		    e.printStackTrace();
		} catch(IOException e) {
		    e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return posted;
	}
	
	/**
	 * Hashes the secret key followed by each value, in ascending key order, with the keys
	 * themselves left out. For example, {b=2, a=1} hashes secretKey + "12". Copying into a TreeMap
	 * leaves the caller's map untouched; a null key or value throws.
	 */
	public String generateApiSign(Map<String, Object> param_map) 
	{
		TreeMap<String, Object> m = new TreeMap<String, Object>(param_map);
		
		String sorted_param = secretKey;
		for (Map.Entry<String, Object> map : m.entrySet()) {
			sorted_param = sorted_param + map.getValue().toString();
		}
		String apiSign = md5(sorted_param);

		return apiSign;
	}

	
	public String getClientId() {
		return clientId;
	}

	public String getSecretKey() {
		return secretKey;
	}


	public String getVideoUploadBaseUrl() {
		return videoApiBaseUrl;
	}

	public String getVideoUploadBasePath() {
		return videoApiBasePath;
	}

	public String getPhotoUploadBaseUrl() {
		return photoApiBaseUrl;
	}

	public String getPhotoUploadBasePath() {
		return photoApiBasePath;
	}

	public String getPhotoApiInitialAccountPath() {
		return photoApiInitialAccountPath;
	}
}
