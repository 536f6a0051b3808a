package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One blocking HTTP GET. connect() never throws: when the request fails the body stays null
 * and the status code is the one received, or -1 when none was.
 */
public class CloudConnector {

	private static final String TAG = CloudConnector.class.getSimpleName();

	private String mUrl;
	private String mResponseBody = null;
	private int mStatusCode = -1;

	public CloudConnector(String url) {
		mUrl = url;
	}

	public void connect() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(encode(mUrl)).openConnection();
			connection.setConnectTimeout(Constants.CONNECTION_TIME_OUT);
			connection.setReadTimeout(Constants.CONNECTION_TIME_OUT);
			mStatusCode = connection.getResponseCode();
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				mResponseBody = out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			if (Constants.LOG_ERROR)
				APLog.e(TAG, "connect() " + e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The callers put names into the query unencoded: spaces, non-ASCII and unsafe characters are
	 * percent-encoded (UTF-8) as the platform's HTTP stack does; '%' and '+' stay as they are.
	 */
	private static String encode(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			int c = b & 0xff;
			if (c <= 0x20 || c >= 0x7f || "\"<>'#{}|\\^`".indexOf(c) >= 0) {
				sb.append(String.format("%%%02X", c));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	public String getResponseBody() {
		return mResponseBody;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
