/*
 * Feeds canned JSON replies to the app's response parsers and checks the info objects they fill.
 * File-API replies wrap their payload as ok and rsp, built by ok(), and report failure as ok false
 * with a msg array, the ERROR reply. Sign-in replies are flat objects. Most parsers return true
 * for any readable reply, refusals included, and report failure through getResult. Parsing returns
 * false for null or unreadable input, and also for the refusals sent to AccessCodeResponse and
 * AppLoginResponse. CloudConnector is run against a local HttpServer on loopback.
 */
package com.galvonex.tl334.cloudbox.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvonex.tl334.cloudbox.data.AccessTokenInfo;
import com.galvonex.tl334.cloudbox.data.ClientAuthenticationInfo;
import com.galvonex.tl334.cloudbox.data.MediaInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetFileInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetListInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetPrintCodeListInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetQuotaInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class ParsersTest {

	/**
	 * The shared failure reply: a parser reading it should set its result to false and keep the
	 * message text.
	 */
	private static final String ERROR = "{\"ok\":false,\"msg\":[\"1001010004\",\"Status reset , please relogin.\"]}";

	private static String ok(String rsp) {
		return "{\"ok\":true,\"rsp\":" + rsp + "}";
	}

	@Test
	public void recentAndSearchParseTheListShape() {
		// One reply goes to both parsers because recent files and search results share the list
		// shape of root, cache id, dirs and files.
		String json = ok("{\"ama\":\"\",\"root\":\"r1\",\"cache_id\":\"c1\",\"cache_status\":0,"
				+ "\"dir\":[{\"key\":\"d1\",\"parent\":\"r1\",\"name\":\"Docs\"}],"
				+ "\"file\":[{\"key\":\"f1\",\"parent\":\"r1\",\"name\":\"a.txt\",\"size\":12,\"mtime\":1500}]}");
		WebHdGetRecentListResponse recent = new WebHdGetRecentListResponse();
		assertTrue(recent.parse(json));
		WebHdSearchFileResponse search = new WebHdSearchFileResponse();
		assertTrue(search.parse(json));
		for (WebHdGetListInfo info : new WebHdGetListInfo[] { recent.getWebHdGetListInfo(), search.getWebHdSearchFileInfo() }) {
			assertTrue(info.getResult());
			assertEquals("r1", info.getRoot());
			assertEquals("c1", info.getCacheId());
			assertEquals("d1", info.getDirInfoToList().get(0).get("key"));
			// Fields come back as strings in maps, so a numeric size of 12 is read as "12".
			assertEquals("12", info.getFileInfoToList().get(0).get("size"));
			assertEquals("1500", info.getFileInfoToList().get(0).get("mtime"));
		}
		// A refusal still parses; only the info's result marks it as a failure.
		assertTrue(search.parse(ERROR));
		assertFalse(search.getWebHdSearchFileInfo().getResult());
		assertTrue(search.getWebHdSearchFileInfo().getMessage().contains("Status reset"));
	}

	@Test
	public void printCodeListGroupsRowsByKioskTypeAfterAHeaderRow() {
		WebHdGetPrintCodeListResponse response = new WebHdGetPrintCodeListResponse();
		// Files carry a kiosk_type; the parser groups them by type, each group after a header row.
		assertTrue(response.parse(ok("{\"ama\":\"\",\"root\":\"r1\",\"cache_id\":\"c2\",\"dir\":[],\"file\":["
				+ "{\"key\":\"f1\",\"parent\":\"I111\",\"name\":\"a.pdf\",\"mtime\":99,\"kiosk_type\":\"ibon\"},"
				+ "{\"key\":\"f2\",\"parent\":\"F222\",\"name\":\"b.pdf\",\"kiosk_type\":\"fami\"},"
				+ "{\"key\":\"f3\",\"parent\":\"I333\",\"name\":\"c.pdf\",\"kiosk_type\":\"ibon\"}]}")));
		WebHdGetPrintCodeListInfo info = response.getWebHdGetListInfo();
		assertTrue(info.getResult());
		assertEquals("c2", info.getCacheId());
		ArrayList<HashMap<String, String>> rows = info.getFileInfoToList();
		String[] names = { "ibon_print_code_label_head", "a.pdf", "c.pdf", "fami_print_code_label_head", "b.pdf" };
		// For this input, three files and two header rows make five rows: the first type's header,
		// a.pdf and c.pdf, then the second type's header and b.pdf.
		assertEquals(names.length, rows.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], rows.get(i).get("name"));
		}
		// The header keeps a key (the list cache compares keys) and has no parent to print.
		assertEquals("ibon_print_code_label_head", rows.get(0).get("key"));
		assertNull(rows.get(0).get("parent"));
		// File rows keep their own parent, unlike the header above.
		assertEquals("I111", rows.get(1).get("parent"));

		assertTrue(response.parse(ERROR));
		assertFalse(response.getWebHdGetListInfo().getResult());
		// Here the message holds the numeric code from the msg array, where other parsers are
		// checked for the text.
		assertTrue(response.getWebHdGetListInfo().getMessage().contains("1001010004"));
		// Input that is not JSON makes parse itself return false.
		assertFalse(response.parse("not json"));
	}

	@Test
	public void galleryRepliesBecomeMapsAndMediaInfos() {
		WebHdGetImageResponse image = new WebHdGetImageResponse();
		// Image fields keep the server's upper-case key names in the result maps.
		assertTrue(image.parse(ok("{\"total\":\"1\",\"images\":[{\"THUMB_PIC\":\"http://h/p_t.jpg\",\"TITLE\":\"p.jpg\","
				+ "\"PICTURE_URL\":\"http://h/p_s.jpg\",\"FILEKEY\":\"k1\"}]}")));
		assertEquals("1", image.getWebHdGetImageInfo().getTotal());
		HashMap<String, String> photo = image.getWebHdGetImageInfo().getImageInfoFromList().get(0);
		assertEquals("http://h/p_t.jpg", photo.get("THUMB_PIC"));
		assertEquals("k1", photo.get("FILEKEY"));
		assertTrue(image.parse(ERROR));
		assertFalse(image.getWebHdGetImageInfo().getResult());
		// After a refusal the image list is empty, so rows from the earlier reply do not linger.
		assertTrue(image.getWebHdGetImageInfo().getImageInfoFromList().isEmpty());

		WebHdGetSingleMediaResponse single = new WebHdGetSingleMediaResponse();
		assertTrue(single.parse(ok("{\"total\":\"1\",\"vlogs\":[{\"vlog_id\":\"v1\",\"title\":\"t\",\"description\":\"d\","
				+ "\"video_url\":\"http://h/v?q=n\",\"pub_time\":\"5\",\"duration\":\"60\",\"thumb\":\"http://h/n_t.jpg\",\"key\":\"k2\"}]}")));
		assertTrue(single.getWebHdSingleMediaInfo().getResult());
		MediaInfo media = single.getWebHdSingleMediaInfo().getInfo().get(0);
		assertEquals("v1", media.getVlogId());
		assertEquals("http://h/v?q=n", media.getVideoUrl());
		assertEquals("60", media.getDuration());
		assertEquals("k2", media.getFileKey());
		assertTrue(single.parse(ERROR));
		assertFalse(single.getWebHdSingleMediaInfo().getResult());
		assertTrue(single.getWebHdSingleMediaInfo().getMessage().contains("Status reset"));

		WebHdGetThumbnailResponse thumbs = new WebHdGetThumbnailResponse();
		// The thumbnail reply is a plain object of file key to URL.
		assertTrue(thumbs.parse(ok("{\"k1\":\"http://h/1_t.jpg\",\"k2\":\"http://h/2_t.jpg\"}")));
		ArrayList<HashMap<String, String>> list = thumbs.getWebHdGetThumbnailInfo().getThumbnailInfoFromList();
		// Two pairs give two maps.
		assertEquals(2, list.size());
		for (HashMap<String, String> map : list) {
			// The photo pager reads the key and URL from the set's string form: one pair a map.
			assertEquals(1, map.size());
		}
		assertTrue(thumbs.parse(ERROR));
		assertFalse(thumbs.getWebHdGetThumbnailInfo().getResult());
	}

	@Test
	public void fileTransferQuotaAndSingleValueReplies() {
		// The get and put replies share one shape of url, auth key, checksum and one-time
		// password, so the same text is parsed by both.
		String transfer = ok("{\"url\":\"https://h/dl\",\"auth_key\":\"a\",\"checksum\":\"c\",\"otp\":\"o\"}");
		WebHdGetFileResponse get = new WebHdGetFileResponse();
		assertTrue(get.parse(transfer));
		WebHdGetFileInfo file = get.getWebHdGetFileInfo();
		assertEquals("https://h/dl", file.getUrl());
		assertEquals("a", file.getAuthKey());
		assertEquals("c", file.getChecksum());
		assertEquals("o", file.getOtp());
		assertTrue(get.parse(ERROR));
		assertFalse(get.getWebHdGetFileInfo().getResult());
		WebHdPutFileResponse put = new WebHdPutFileResponse();
		assertTrue(put.parse(transfer));
		assertEquals("o", put.getWebHdPutFileInfo().getOtp());
		assertTrue(put.parse(ERROR));
		assertFalse(put.getWebHdPutFileInfo().getResult());

		WebHdGetQuotaResponse quota = new WebHdGetQuotaResponse();
		// total and used stay strings, as sent; max_fs is turned into a long, 100.
		assertTrue(quota.parse(ok("{\"total\":\"2048\",\"used\":\"1024.5\",\"max_fs\":\"100\"}")));
		WebHdGetQuotaInfo info = quota.getWebHdGetQuotaInfo();
		assertEquals("2048", info.getTotal());
		assertEquals("1024.5", info.getUsed());
		assertEquals(100L, info.getMaxFs());

		WebHdShareFileResponse share = new WebHdShareFileResponse();
		assertTrue(share.parse(ok("{\"url\":\"https://h/s/1\"}")));
		assertEquals("https://h/s/1", share.getWebHdShareFileInfo().getUrl());
		WebHdGetPrintCodeResponse code = new WebHdGetPrintCodeResponse();
		assertTrue(code.parse(ok("{\"code\":\"12345678\"}")));
		// The print code is read back through getUrl.
		assertEquals("12345678", code.getWebHdGetPrintCodeInfo().getUrl());
		WebHdGetLevelResponse level = new WebHdGetLevelResponse();
		assertTrue(level.parse(ok("{\"cloudbox\":\"0\"}")));
		assertEquals("0", level.getWebHdGetLevelInfo().getCloudBox());
		assertTrue(level.parse(ERROR));
		assertFalse(level.getWebHdGetLevelInfo().getResult());
	}

	@Test
	public void folderChangesReportOkOrTheServerMessage() {
		WebHdCreateFolderResponse create = new WebHdCreateFolderResponse();
		// A bare ok true with no rsp is enough for a folder change to succeed.
		assertTrue(create.parse("{\"ok\":true}"));
		assertTrue(create.getWebHdCreateFolderInfo().getResult());
		WebHdRenameFileResponse rename = new WebHdRenameFileResponse();
		assertTrue(rename.parse(ERROR));
		assertFalse(rename.getWebHdRenameFileInfo().getResult());
		assertTrue(rename.getWebHdRenameFileInfo().getMessage().contains("Status reset"));
		WebHdDeleteFileResponse delete = new WebHdDeleteFileResponse();
		assertTrue(delete.parse(ERROR));
		assertFalse(delete.getWebHdDeleteFileInfo().getResult());
		assertFalse(delete.parse(null));
		// Null and HTML input both make parse return false.
		assertFalse(delete.parse("<html>"));
	}

	@Test
	public void signInReplies() {
		AuthTokenResponse authToken = new AuthTokenResponse();
		// Sign-in replies carry result as a string, kept as sent.
		assertTrue(authToken.parse("{\"result\":\"1\",\"authtoken\":\"t1\"}"));
		assertEquals("1", authToken.getAuthTokenInfo().getResult());
		assertEquals("t1", authToken.getAuthTokenInfo().getAuthToken());

		ClientAuthenticationResponse client = new ClientAuthenticationResponse();
		assertTrue(client.parse("{\"result\":\"1\",\"otpw\":\"otp1\"}"));
		assertEquals("otp1", client.getClientAuthenticationInfo().getOtpw());
		// A refusal such as -92 still parses; the caller reads the code from getResult.
		assertTrue(client.parse("{\"result\":\"-92\"}"));
		ClientAuthenticationInfo refused = client.getClientAuthenticationInfo();
		assertEquals(-92, Integer.parseInt(refused.getResult()));

		AccessTokenResponse access = new AccessTokenResponse();
		assertTrue(access.parse("{\"result\":\"1\",\"code\":\"c1\",\"access_token\":\"a1\",\"expires_in\":\"3600\",\"sn\":\"s1\",\"uid\":\"u1\"}"));
		AccessTokenInfo token = access.getAccessTokenInfo();
		assertEquals("c1", token.getCode());
		assertEquals("a1", token.getAccessToken());
		// expires_in is kept as the string "3600".
		assertEquals("3600", token.getExpireIn());
		assertEquals("s1", token.getSN());
		assertEquals("u1", token.getUid());

		AccessCodeResponse code = new AccessCodeResponse();
		assertTrue(code.parse("{\"access_token\":\"a2\",\"refresh_token\":\"r2\",\"expires_in\":\"3600\"}"));
		assertEquals("a2", code.getAccessCodeInfo().getAccessToken());
		assertEquals("r2", code.getAccessCodeInfo().getRefreshToken());
		// A refusal carries no token; the caller must see a failure, not an empty token.
		assertFalse(code.parse("{\"error\":\"invalid_grant\"}"));

		AppLoginResponse app = new AppLoginResponse();
		assertTrue(app.parse(ok("{\"app_uniqid\":\"u-1\"}")));
		assertEquals("u-1", app.getmAppLoginInfo().getAppUniqueId());
		// Unlike the file-API parsers, the app-login parser returns false on an ok-false reply.
		assertFalse(app.parse(ERROR));
	}

	@Test
	public void connectorReadsTheBodyOnlyOfASuccessfulGet() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"ok\":true}".getBytes("UTF-8");
			// Only the path /api.php answers 200; the path excludes the query string, so
			// /api.php?method=x matches too.
			int status = exchange.getRequestURI().getPath().equals("/api.php") ? 200 : 404;
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
		try {
			CloudConnector con = new CloudConnector(base + "/api.php?method=x");
			con.connect();
			assertEquals(200, con.getStatusCode());
			assertEquals("{\"ok\":true}", con.getResponseBody());

			con = new CloudConnector(base + "/missing");
			con.connect();
			assertEquals(404, con.getStatusCode());
			// The server sent a body with the 404, but the connector keeps the body only for a
			// successful reply.
			assertNull(con.getResponseBody());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
		CloudConnector down = new CloudConnector(base + "/api.php");
		down.connect();
		// With the server stopped, the connection fails: the status is -1 and there is no body.
		assertEquals(-1, down.getStatusCode());
		assertNull(down.getResponseBody());
	}
}
