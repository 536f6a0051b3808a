/*
 * Runs HttpRequest against a JDK HttpServer bound to a free loopback port (port 0 lets the system
 * pick one), started before and stopped after each test. The server answers /hello with 200 and
 * "got " followed by the raw query, and answers any other path with 404.
 */
package com.jalvemex.uploader.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequestTest {

	private HttpServer server;
	private String base;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean found = ex.getRequestURI().getPath().equals("/hello");
			byte[] body = ("got " + ex.getRequestURI().getQuery()).getBytes("UTF-8");
			// A length of -1 tells HttpServer that the 404 reply has no body.
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void getReturnsTheBodyAndGetCodeTheStatus() {
		assertEquals("got a=1", HttpRequest.get(base + "/hello?a=1").content);
		assertEquals(200, HttpRequest.getCode(base + "/hello"));
		assertEquals(404, HttpRequest.getCode(base + "/missing"));
	}
}
