/*
 * Wraps an Apache DefaultHttpClient behind three calls: newInstance builds it, execute sends
 * requests, and close shuts down its connection pool. The constructor registers plain http on port
 * 80 and https on port 443, and sets the same Constants.CONNECTION_TIME_OUT for both connecting
 * and reading. https connections go through TlsSocketFactory. That factory first opens a plain TCP
 * socket, then wraps it in a platform SSLSocket whose handshake checks the server certificate
 * against the requested host name. close must come after every response body has been read.
 */
package com.galvonex.tl334.cloudbox.utility;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP client with the calls of the old android.net.http.AndroidHttpClient: newInstance, execute,
 * close.
 */
public class HTTPClient {

	private final DefaultHttpClient mClient;

	/**
	 * Private so that instances come only through newInstance; a null userAgent leaves the
	 * client's default User-Agent header.
	 */
	private HTTPClient(String userAgent) {
		// Like AndroidHttpClient, the schemes are registered here; https goes through the platform's
		// own SSL sockets with host name verification.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new TlsSocketFactory()));
		// The pooling manager shares connections among the execute calls of one instance, and
		// every registered scheme draws on that pool.
		mClient = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
		HttpParams params = mClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, Constants.CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, Constants.CONNECTION_TIME_OUT);
		if (userAgent != null) {
			params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		}
	}

	public static HTTPClient newInstance(String userAgent) {
		return new HTTPClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	/** Releases the connections; the response bodies can no longer be read after this. */
	public void close() {
		mClient.getConnectionManager().shutdown();
	}

	private static class TlsSocketFactory implements SchemeLayeredSocketFactory {

		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		/**
		 * The connect timeout bounds the TCP connect, and the read timeout is set on the plain
		 * socket before TLS wraps it.
		 */
		public Socket connectSocket(Socket sock, InetSocketAddress remote, InetSocketAddress local,
				HttpParams params) throws IOException {
			// An HttpInetSocketAddress carries the host name from the request, which the
			// certificate check needs; other addresses fall back to the name the resolved address
			// reports.
			String host = remote instanceof HttpInetSocketAddress
					? ((HttpInetSocketAddress) remote).getHttpHost().getHostName() : remote.getHostName();
			Socket plain = sock != null ? sock : new Socket();
			if (local != null) {
				plain.bind(local);
			}
			plain.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			return createLayeredSocket(plain, host, remote.getPort(), params);
		}

		public Socket createLayeredSocket(Socket plain, String host, int port, HttpParams params)
				throws IOException {
			// Wraps the already connected socket; autoClose true makes closing the TLS socket also
			// close the plain one underneath.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(plain, host, port, true);
			SSLParameters sslParams = ssl.getSSLParameters();
			// Setting "HTTPS" makes the handshake reject a certificate that does not match host.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sslParams);
			// Handshaking here means a failed handshake or certificate check surfaces as an
			// IOException from connectSocket, not on the first read.
			ssl.startHandshake();
			return ssl;
		}

		/**
		 * Reports every socket as secure, because each one this factory returns is a TLS socket.
		 */
		public boolean isSecure(Socket sock) {
			return true;
		}
	}
}
