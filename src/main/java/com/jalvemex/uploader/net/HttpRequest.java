/*
 * Offers two static GET helpers that share open(), which sets 10-second connect and read timeouts.
 * get reads the whole response body, including the body of an error status, into HttpData.content.
 * getCode returns only the status. Both disconnect in finally, whether the request worked or
 * failed.
 */
package com.jalvemex.uploader.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests. Failures are not thrown: get() leaves the content null and getCode() gives -1.
 */
public class HttpRequest {

	private static final int TIME_OUT = 10000;

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIME_OUT);
		connection.setReadTimeout(TIME_OUT);
		return connection;
	}

	/** The body, also of an error status, as UTF-8 text. */
	public static HttpData get(String url) {
		HttpData data = new HttpData();
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			// getResponseCode sends the request; a status of 400 or above reads the error stream,
			// which can be null, leaving content null.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				in.close();
				// Decoded as UTF-8 whatever charset the response declares.
				data.content = body.toString("UTF-8");
			}
		} catch (IOException e) {
			// content stays null
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return data;
	}

	public static int getCode(String url) {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			return connection.getResponseCode();
		} catch (IOException e) {
			// -1 lies outside the HTTP status range, so it marks a request that got no status at
			// all.
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
