/*
 * Checks that the WebHdUtility URL builders and JalvemexLibrary.generateApiSign sign their
 * parameters the same way. Robolectric is used so that android.net.Uri and the application context
 * work off a device. Each check recomputes the signature from a URL's own query through expected
 * and compares it with the api_sig that URL carries. The helpers keep no state, so the order of
 * the calls does not matter.
 */
package com.galvonex.tl334.cloudbox.utility;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import com.galvonex.tl334.cloudbox.Constants;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** api_sig = lowercase hex MD5(secret + the values of every other parameter, in ascending order of name). */
@RunWith(RobolectricTestRunner.class)
public class ApiSignatureTest {

	/**
	 * Rebuilds the signature from the URL alone. getQueryParameter returns decoded values, so the
	 * hash covers decoded text. The TreeMap sorts by name, so the order of parameters in the URL
	 * plays no part. A repeated name counts once, with its first value.
	 */
	private static String expected(String url) throws Exception {
		Uri uri = Uri.parse(url);
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			if (!name.equals("api_sig")) sorted.put(name, uri.getQueryParameter(name));
		}
		StringBuilder sb = new StringBuilder(Constants.JALVEMEX_SECRET_KEY);
		for (String v : sorted.values()) sb.append(v);
		byte[] d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
		// BigInteger with signum 1 reads the 16 digest bytes as a positive number, and %032x pads
		// with leading zeros; a digest whose first byte is zero would otherwise print fewer than
		// 32 hex digits.
		return String.format("%032x", new BigInteger(1, d));
	}

	private static void check(String url) throws Exception {
		// The URL is the assertion message, so a failure shows which call signed wrongly. A URL
		// with no api_sig gives null and fails.
		assertEquals(url, expected(url), Uri.parse(url).getQueryParameter("api_sig"));
	}

	@Test
	public void everyWebHdCallIsSignedByTheSortedRule() throws Exception {
		String t = "tok";
		check(WebHdUtility.getApiPrivateGetListUrl(t, "u1", "k1", "c1"));
		check(WebHdUtility.getApiPrivateGetShareListUrl(t, "u1", "k1", "", "link", "tid"));
		check(WebHdUtility.getApiPrivateGetRecentFileUrl(t, "u1", "k1", "c1"));
		check(WebHdUtility.getApiPrivateGetFavoriteFileUrl(t, "u1", "k1", "c1"));
		check(WebHdUtility.getApiPrivateCloudboxPrintcodeList(t, "u1", "k1", "c1"));
		check(WebHdUtility.getApiPrepareGetFileUrl(t, "p1", "k1", "link", "tid"));
		// Null link and target id must still give a URL whose signature matches its own query.
		check(WebHdUtility.getApiPrepareGetFileUrl(t, "p1", "k1", null, null));
		check(WebHdUtility.getApiPreparePutFileUrl(t, "p1"));
		check(WebHdUtility.getApiPrivateCreateFolder(t, "p1", "new"));
		check(WebHdUtility.getApiPrivateDeleteFile(t, "p1", "k1"));
		check(WebHdUtility.getApiPrivateRenameFile(t, "p1", "k1", "n2", ""));
		check(WebHdUtility.getApiPrivateGetLevelUri(t));
		check(WebHdUtility.getApiPrivateGetQuotaUrl(t));
		check(WebHdUtility.getApiPrivateShareFile(t, "p1", "k1", "0"));
		check(WebHdUtility.getApiPrivateShareFile(t, "p1", "k1", "1"));
		check(WebHdUtility.getApiPrivateGetImage(t, "0", "20", "0"));
		check(WebHdUtility.getApiPrivateGetMedia(t, "0", "20", "1", "0"));
		check(WebHdUtility.getApiPrivateSearchFile(t, "abc", "0", "20", "0"));
		check(WebHdUtility.getApiPrivateSingleMedia(t, "p1", "k1"));
		check(WebHdUtility.getApiPrivatePrintCode(t, "k1", "ibon"));
		check(WebHdUtility.getApiPrivateThumbnail(t, "k1,k2", "link", "tid"));
		check(WebHdUtility.getApiPrivateMailPostAddress(t));
		check(WebHdUtility.setApiPrivateMailPostAddress(t, "mykey"));
		// This builder needs a Context, here the Robolectric application.
		check(WebHdUtility.setApiCloudboxAppLogin(t, RuntimeEnvironment.getApplication()));
	}

	@Test
	public void generateApiSignSortsByName() throws Exception {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("method", "jalvemex.webhd.private.getLevel");
		m.put("auth", "tok");
		m.put("api_key", Constants.JALVEMEX_API_KEY);
		// A HashMap gives no order, so matching the hash of the same three values shows that
		// generateApiSign sorts the names itself. The host and path of the made-up URL play no
		// part in expected.
		String sig = new JalvemexLibrary(RuntimeEnvironment.getApplication()).generateApiSign(m);
		assertEquals(expected("http://h/api.php?method=jalvemex.webhd.private.getLevel&auth=tok&api_key="
				+ Constants.JALVEMEX_API_KEY), sig);
	}
}
