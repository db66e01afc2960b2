/*
 * Runs HttpRequest against a local JDK HttpServer whose /GetHistory context echoes back the raw
 * query string, then checks what the HttpResult callback receives. send starts a request, then
 * pumps the Robolectric main looper until the callback fills content. It records the result type,
 * the body and whether the callback ran on the main thread.
 */
package com.galravio.company.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	private HttpServer server;
	private String base;
	private int type;
	private String content;
	private boolean onMain;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound,
		// so no fixed port is needed.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// 回显收到的原始查询串
		server.createContext("/GetHistory", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				// getRawQuery leaves percent escapes such as %20 undecoded, so the success test
				// can compare the body with the exact query it sent.
				byte[] body = ex.getRequestURI().getRawQuery().getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void send(String url) throws InterruptedException {
		new HttpRequest(RuntimeEnvironment.getApplication()).doSend(url, new HttpResult() {
			@Override
			public void result(int t, String c) {
				type = t;
				content = c;
				onMain = Looper.myLooper() == Looper.getMainLooper();
			}
		});
		// Runs up to 500 rounds of 10 ms, about 5 s in all. Each round idles the main looper so
		// that a callback posted there can run, and the loop ends as soon as content is set.
		for (int i = 0; i < 500 && content == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void successDeliversBodyOfRawUrlOnMainThread() throws Exception {
		send(base + "GetHistory?&from=2024-03-05%2000:00&index=0");
		assertEquals(16, type);
		assertEquals("&from=2024-03-05%2000:00&index=0", content);
		assertTrue(onMain);
	}

	@Test
	public void httpErrorIsNotSuccess() throws Exception {
		// No context matches /missing, so the server answers 404, and the request must report that
		// as a result other than success.
		send(base + "missing");
		assertEquals("HTTP 404", content);
		assertNotEquals(16, type);
	}
}
