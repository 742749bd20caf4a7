/*
 * Drives the client against an in-process HttpServer on a loopback port the system picks. The
 * handler records each request's headers in seen, keeps or counts the body, and answers with the
 * code from answer, adding a Basic challenge for 401 and 407. The tests cover PUT bodies sent
 * fixed, chunked and buffered, a body past the int range, one retry each for server and proxy
 * authentication, preemptive credentials, user agent, cookies and the read timeout. stopServer
 * clears the proxy properties and the default cookie handler, which are JVM-wide.
 */
package zalderex.transfer.client.http.builtin;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

public class ClientTest {

	/**
	 * The Authorization value the server requires; the tests expect the client to send exactly
	 * this for the credentials user and secret.
	 */
	private static final String USER_SECRET = "Basic dXNlcjpzZWNyZXQ=";

	private HttpServer server;
	private String url;
	/**
	 * A Vector, since handler threads add to it while the test thread reads it.
	 */
	private final List<Headers> seen = new Vector<Headers>();
	private byte[] body;
	private long received;
	// Status code the server answers for the request headers it got
	private Function<Headers, Integer> answer = h -> 200;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			seen.add(ex.getRequestHeaders());
			// A chunked request has no Content-Length, so its body is always read into body.
			String length = ex.getRequestHeaders().getFirst("Content-Length");
			// A body too long for an array is only counted
			if (length != null && Long.parseLong(length) > 1 << 20)
				received = ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
			else
				body = ex.getRequestBody().readAllBytes();
			int code = answer.apply(ex.getRequestHeaders());
			if (code == 401)
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"t\"");
			if (code == 407)
				ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"t\"");
			// A length of -1 sends the response with no body.
			ex.sendResponseHeaders(code, -1);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up/f.bin";
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		CookieHandler.setDefault(null);
	}

	/**
	 * Gives 200 only when the header equals value exactly; a missing header gets the refusal code
	 * too.
	 */
	private static Function<Headers, Integer> require(String header, String value, int refused) {
		return h -> value.equals(h.getFirst(header)) ? 200 : refused;
	}

	private static Cookie cookie(String name, String value) {
		Cookie c = new Cookie();
		c.setName(name);
		c.setValue(value);
		return c;
	}

	private int put(Client client, byte[] data, boolean withLength) throws IOException {
		PutMethod put = new PutMethod(url);
		put.setRequestBody(new ByteArrayInputStream(data));
		if (withLength)
			put.setBodyLength(data.length);
		int status = client.executeMethod(put);
		// Every caller sets answer to 201, so this checks the status line as well as the code.
		assertEquals("HTTP/1.1 201 Created", put.getStatusLine());
		put.releaseConnection();
		return status;
	}

	@Test
	public void putSendsBodyFixedChunkedAndBuffered() throws IOException {
		answer = h -> 201;
		// Each mode runs with a 5-byte and a 20000-byte patterned body, so the bytes received must
		// match in order.
		for (int size : new int[] { 5, 20000 }) {
			byte[] data = new byte[size];
			for (int i = 0; i < size; i++)
				data[i] = (byte) (i * 7);

			Client fixed = new Client();
			assertEquals(201, put(fixed, data, true));
			assertArrayEquals(data, body);
			assertEquals(String.valueOf(size), seen.get(seen.size() - 1).getFirst("Content-Length"));

			Client chunked = new Client();
			chunked.setChunkedStreaming(true);
			assertEquals(201, put(chunked, data, true));
			assertArrayEquals(data, body);
			// Chunked mode sends Transfer-Encoding: chunked instead of a length.
			assertEquals("chunked", seen.get(seen.size() - 1).getFirst("Transfer-Encoding"));

			Client buffered = new Client();
			buffered.setStreamingMode(false);
			assertEquals(201, put(buffered, data, false));
			assertArrayEquals(data, body);
		}
	}

	@Test
	public void putStreamsBodyPastTheIntRange() throws IOException {
		answer = h -> 201;
		// 2^31 = 2147483648 bytes, one more than an int holds; the stream hands out zeros without
		// storing them, and the handler only counts them, since the length is above 1 << 20.
		final long size = Integer.MAX_VALUE + 1L;
		PutMethod put = new PutMethod(url);
		put.setRequestBody(new InputStream() {
			long left = size;

			public int read() {
				return left-- > 0 ? 0 : -1;
			}

			public int read(byte[] b, int off, int len) {
				int n = (int) Math.min(len, left);
				left -= n;
				return n > 0 ? n : -1;
			}
		});
		put.setBodyLength(size);
		assertEquals(201, new Client().executeMethod(put));
		assertEquals(size, received);
	}

	@Test
	public void webAuthRetriesOnceAfter401() throws IOException {
		answer = require("Authorization", USER_SECRET, 401);
		Client client = new Client();
		client.setCredentials(new Credentials("user", "secret"));
		assertEquals(200, client.executeMethod(new Method(url)));
		// The first request goes without Authorization and gets 401, and the retry with
		// credentials gets 200; with a wrong password the second 401 is returned, with no third
		// try.
		assertEquals(2, seen.size());
		assertNull(seen.get(0).getFirst("Authorization"));

		seen.clear();
		client.setCredentials(new Credentials("user", "wrong"));
		assertEquals(401, client.executeMethod(new Method(url)));
		assertEquals(2, seen.size());
	}

	@Test
	public void preemptiveWebAuthSendsCredentialsWithFirstPut() throws IOException {
		answer = h -> USER_SECRET.equals(h.getFirst("Authorization")) ? 201 : 401;
		Client client = new Client();
		client.setCredentials(new Credentials("user", "secret"));
		client.setAuthenticationPreemptive(true);
		assertEquals(201, put(client, "hello".getBytes(), true));
		// Preemptive mode sends the credentials at once, so one request suffices.
		assertEquals(1, seen.size());
	}

	@Test
	public void proxyAndServerAuthRetryEachOnce() throws IOException {
		// The test server is the proxy, and answers for the server behind it too
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
		Function<Headers, Integer> www = require("Authorization", USER_SECRET, 401);
		// Without the right proxy header the answer is 407, then comes the server check, so 407,
		// 401 and 200 make three requests.
		answer = h -> USER_SECRET.equals(h.getFirst("Proxy-Authorization")) ? www.apply(h) : 407;
		Client client = new Client();
		client.setProxyCredentials(new Credentials("user", "secret"));
		client.setCredentials(new Credentials("user", "secret"));
		assertEquals(200, client.executeMethod(new Method(url)));
		assertEquals(3, seen.size());

		seen.clear();
		client.setAuthenticationPreemptive(true);
		assertEquals(200, client.executeMethod(new Method(url)));
		assertEquals(1, seen.size());

		seen.clear();
		client.setAuthenticationPreemptive(false);
		client.setProxyCredentials(new Credentials("user", "wrong"));
		assertEquals(407, client.executeMethod(new Method(url)));
		// A wrong proxy password ends after one retry with the second 407.
		assertEquals(2, seen.size());
	}

	@Test
	public void userAgentAndConnectionCookies() throws IOException {
		Client client = new Client();
		client.setUserAgent("tester/1");
		client.setConnectionCookie(cookie("a", "0"));
		client.setConnectionCookie(cookie("b", "2"));
		client.setConnectionCookie(cookie("a", "1"));

		assertEquals(200, client.executeMethod(new Method(url)));
		assertEquals("tester/1", seen.get(0).getFirst("User-Agent"));
		// Setting a again replaces its value but keeps its place, and each cookie goes as its own
		// Cookie header.
		assertEquals(Arrays.asList("a=1", "b=2"), seen.get(0).get("Cookie"));

		client.setSingleCookieHeader(true);
		client.executeMethod(new Method(url));
		// A single header joins the cookies with a semicolon and a space.
		assertEquals(Arrays.asList("a=1; b=2"), seen.get(1).get("Cookie"));

		// Cookies go without a user agent too
		Client plain = new Client();
		plain.setConnectionCookie(cookie("c", "3"));
		plain.executeMethod(new Method(url));
		assertEquals("c=3", seen.get(2).getFirst("Cookie"));

		Client.setHostConfiguration("example.test", 8080, "http");
		assertEquals("http://example.test:8080", Client.getHostConfiguration());
	}

	@Test(expected = SocketTimeoutException.class)
	public void readTimeoutEndsSlowAnswer() throws IOException {
		answer = h -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return 200;
		};
		Client client = new Client();
		// 300 milliseconds against a 2-second sleep in the handler, so reading the answer times
		// out.
		client.setTimeout(300);
		client.executeMethod(new Method(url));
	}

	@Test
	public void cookiesKeptByDefaultHandler() throws IOException {
		// With no default CookieHandler, getCookies returns null.
		assertNull(new Client().getCookies(url));

		CookieHandler.setDefault(new CookieManager());
		Client client = new Client();
		client.setCookie(url, cookie("a", "1"));
		client.setCookie(url, cookie("b", "2"));

		Cookie[] cookies = client.getCookies(url);
		assertEquals(2, cookies.length);
		assertEquals("a", cookies[0].getName());
		assertEquals("1", cookies[0].getValue());
		assertEquals("b", cookies[1].getName());
		assertEquals("2", cookies[1].getValue());

		client.executeMethod(new Method(url));
		// Cookies kept by the handler go out together in one header, in the order they were set.
		assertEquals("a=1; b=2", seen.get(0).getFirst("Cookie"));
	}
}
