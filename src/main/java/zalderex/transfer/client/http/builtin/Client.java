package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import zalderex.transfer.client.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Built-in HTTP client that executes methods with optional basic
 * authentication and cookies.
 */
public class Client {

	// Logger
	private static final Log log = LogFactory.getLog(Client.class);

	public static final String WWWAUTHORIZATION = "Authorization";
	public static final String PROXYAUTHORIZATION = "Proxy-Authorization";

	public static final String BASICSCHEME = "Basic";

	public static final String USERAGENT = "User-Agent";

	// Configuration

	private String encoding = "ISO-8859-1";

	private Credentials wwwCredentials = null; // Web authorization
	private Credentials proxyCredentials = null; // Proxy authorization

	private Base64 base64 = null;

	private String userAgent = null;
	private CookieHandler cookieHandler = null; // Cookie handler

	/**
	 * The read timeout is in milliseconds. A value of -1 means it is not set.
	 */
	private int timeOut = -1; // Read time out

	private boolean streamingMode = true; // Data will be streamed
	private boolean chunkedStreaming = false; // Uses a chunked encoding

	/**
	 * A value of -1 means no size was chosen for the receive buffer.
	 */
	private int receiveBufferSize = -1;

	private int sendBufferSize = -1;

	private boolean singleCookieHeader = false; // Use a single cookie header to
												// send cookies

	private boolean authenticationPreemptive = false; // Use preemptive
														// authentication

	// Hold configuration information on the host, ex
	// protocol://host:port
	private static String hostConfiguration = null;

	// Contains a list of cookies created by the client
	private List<Cookie> connectionCookies = null;

	public Client() {
		this.base64 = new Base64();

		// Store cookies and used by network connections
		this.cookieHandler = CookieHandler.getDefault();

		// CookieHandler.getDefault() is shared by the whole JVM. When it is null, setCookie stores
		// nothing and getCookies returns null.
		if (cookieHandler == null)
			log.info("Using custom CookieHandler");
		else
			log.info("Using built-in CookieHandler");

		this.connectionCookies = new Vector<Cookie>();
	}

	// Set the Host configuration
	public static void setHostConfiguration(String host, int httpPort, String protocol) {
		String str = "";
		if (protocol != null)
			str += protocol + "://";
		if (host != null)
			str += host;
		if (httpPort > 0)
			str += ":" + httpPort;

		hostConfiguration = str;
	}

	public static String getHostConfiguration() {
		return hostConfiguration;
	}

	public String getEncoding() {
		return this.encoding;
	}

	public void setEncoding(String e) {
		this.encoding = e;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	/**
	 * Set the credentials used for Web access.
	 */
	public void setCredentials(Credentials credentials) {
		this.wwwCredentials = credentials;
	}

	/**
	 * Set the credentials used for proxy access.
	 */
	public void setProxyCredentials(Credentials credentials) {
		this.proxyCredentials = credentials;
	}

	/**
	 * Get timeout in milliseconds
	 */
	public int getTimeout() {
		return this.timeOut;
	}

	/**
	 * Get the receive buffer size in bytes
	 */
	public int getReceiveBufferSize() {
		return this.receiveBufferSize;
	}

	/**
	 * Set the receive buffer size for HTTP connections, in bytes.
	 */
	public void setReceiveBufferSize(int size) {
		this.receiveBufferSize = size;
	}

	/**
	 * Get the send buffer size in bytes
	 */
	public int getSendBufferSize() {
		return this.sendBufferSize;
	}

	/**
	 * Set the send buffer size for HTTP connections, in bytes.
	 */
	public void setSendBufferSize(int size) {
		this.sendBufferSize = size;
	}

	/**
	 * Check if using preemptive authentication
	 */
	public boolean isAuthenticationPreemptive() {
		return this.authenticationPreemptive;
	}

	/**
	 * Set to true to use preemptive authentication. If not set, the
	 * credentials are only sent after the server or proxy answers that
	 * authentication is required.
	 */
	public void setAuthenticationPreemptive(boolean value) {
		this.authenticationPreemptive = value;
	}

	/**
	 * Check if using a single cookie header
	 */
	public boolean isSingleCookieHeader() {
		return this.singleCookieHeader;
	}

	/**
	 * Set to true to use a single cookie header
	 */
	public void setSingleCookieHeader(boolean value) {
		this.singleCookieHeader = value;
	}

	/**
	 * Set timeout in milliseconds
	 */
	public void setTimeout(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Check if uses stream mode
	 */
	public boolean isStreamingMode() {
		return this.streamingMode;
	}

	/**
	 * Set streaming mode
	 */
	public void setStreamingMode(boolean value) {
		this.streamingMode = value;
	}

	/**
	 * Check if uses chunk encoding
	 */
	public boolean isChunkedStreaming() {
		return this.chunkedStreaming;
	}

	/**
	 * Set whether streamed data is sent with a chunked encoding
	 * 
	 * @param chunk true to use a chunked encoding
	 */
	public void setChunkedStreaming(boolean chunk) {
		this.chunkedStreaming = chunk;
	}

	/**
	 * Execute the method
	 */
	public int executeMethod(Method method) throws IOException {
		// Count proxy and web authorization attempts
		return executeMethod(method,false,false);
	}

	/**
	 * Execute the method; when not preemptive, retries once with proxy
	 * credentials on 407 and once with web credentials on 401.
	 */
	private int executeMethod(Method method, boolean proxyAuthAttempted, boolean wwwAuthAttempted) throws IOException {
		// Set user agent and cookies
		if (userAgent != null) {
			method.getConnection().setRequestProperty(USERAGENT, userAgent);
		}

		// Set the cookies, joined in one header or in a header each
		String single = null;
		for(Cookie cookie : connectionCookies) {
			if (singleCookieHeader)
				single = (single == null ? "" : single + "; ") + cookie.toString();
			else
				method.getConnection().addRequestProperty("Cookie", cookie.toString());
		}
		if (single != null)
			method.getConnection().setRequestProperty("Cookie", single);

		// Set proxy authentication
		if (proxyCredentials != null) {
			// Set preemptive authentication
			if (authenticationPreemptive)
				setProxyAuthHeader(method);
			else {
				// Retry after a 407 answer
				if (proxyAuthAttempted)
					setProxyAuthHeader(method);
			}
		} // No proxy authorization

		// Set Web authentication
		if (wwwCredentials != null) {
			// Set preemptive authentication
			if (authenticationPreemptive)
				setWWWAuthHeader(method);
			else {
				// Retry after a 401 answer
				if (wwwAuthAttempted)
					setWWWAuthHeader(method);
			}
		} // No web authorization

		// Set character encoding
		if (this.encoding != null)
			method.setEncoding(this.encoding);

		// The default of -1, or 0, leaves the method's own timeout unchanged.
		if (timeOut > 0)
			method.setTimeOut(timeOut);

		// Determines if data uploaded w/o caching
		method.setStreamingMode(streamingMode);

		// Chunks stream data
		if (chunkedStreaming)
			method.setChunkedStreaming(chunkedStreaming);

		// Execute method
		int status = method.execute();

		// Proxy returns code '407' when authentication is required and
		// we are not using preemptive authentication
		if (proxyCredentials != null && !authenticationPreemptive &&
				// Requires proxy authentication
				status == 407 &&
				// Not yet attempted w/ proxy server
				!proxyAuthAttempted) {
			// Again with proxy attempt
			method.reuse();
			// The flags record which credentials to add on the retry. A call that already has a
			// flag set never retries that same status again, so each branch recurses at most once.
			status = executeMethod(method, true, wwwAuthAttempted);
		}

		// Web server returns code '401' when authentication is required and
		// we are not using preemptive authentication
		if (wwwCredentials != null && !authenticationPreemptive &&
				// Require web authentication
				status == 401 &&
				// Not yet attempted for web server
				!wwwAuthAttempted) {
			// Again, w/ web attempt
			method.reuse();
			// This passes on the status of the retry, so a second 401 goes back to the caller
			// unchanged.
			status = executeMethod(method, proxyAuthAttempted, true);
		}

		return status;
	}

	// Set WWW authentication
	protected void setWWWAuthHeader(Method method) {
		log.debug("Set WWW authentication");

		// Username and password used to access a WWW server
		String auth = wwwCredentials.getUsername() + ":" + wwwCredentials.getPassword();

		// Basic credentials are "user:password" encoded in Base64. A header value cannot contain a
		// line break, so any trailing CRLF is removed below.
		auth = this.base64.encodeBase64(auth);

		// Strip trailing line break
		if (auth.endsWith("\r\n"))
			auth = auth.substring(0, auth.length() - 2);

		// Set the basic authentication header
		method.getConnection().setRequestProperty(WWWAUTHORIZATION, BASICSCHEME + " " + auth);
	}

	// Set Proxy authentication
	protected void setProxyAuthHeader(Method method) {
		log.debug("Set Proxy authentication");

		// Username and password used to access a proxy
		String auth = proxyCredentials.getUsername() + ":" + proxyCredentials.getPassword();

		auth = this.base64.encodeBase64(auth);

		// Strip trailing line break
		if (auth.endsWith("\r\n"))
			auth = auth.substring(0, auth.length() - 2);

		// Set the basic authentication header
		method.getConnection().setRequestProperty(PROXYAUTHORIZATION, BASICSCHEME + " " + auth);
	}

	// Set a single cookie explicitly
	public void setConnectionCookie(Cookie cookie) {
		boolean found = false;

		// Check for matching cookies and replace value
		for(Cookie c : connectionCookies) {
			// Same key
			if (c.getName() == null ? cookie.getName() == null : c.getName().equals(cookie.getName())) {
				// Only the value is copied into the stored cookie, so its other fields are kept.
				// Every stored cookie with the same name, including a null name, is updated.
				c.setValue(cookie.getValue());
				found = true;
			}
		}

		// A new cookie is appended only when no name matched, so the list holds one entry per name
		// unless duplicates were already present.
		if (found == false)
			connectionCookies.add(cookie);

		log.info("Adding cookie passed in during initialization:"+cookie.toString());
	}

	// Set a cookie locally using a set-cookie header
	// Otherwise, call setConnectionCookie(...)
	public void setCookie(String _url, Cookie cookie) {
		try {
			URL url = new URL(_url);

			if (cookieHandler != null) {
				Map map = new HashMap();
				List list = new Vector();
				list.add(cookie.toString());
				map.put("Set-Cookie", list);

				// The cookie is offered to the JVM-wide handler as if the server had sent a
				// Set-Cookie header for this URL. With no handler, nothing is stored.
				cookieHandler.put(url.toURI(), map);
			}
		} catch (MalformedURLException e) {
			// URL and handler errors are only logged, never thrown to the caller.
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		} catch (URISyntaxException e) {
			log.error(e);
		}
	}

	// Get client specific cookies
	public Cookie[] getCookies(String _url) {
		Cookie[] cookies = null;

		if (cookieHandler != null) {
			try {
				URL url = new URL(_url);

				Map map = cookieHandler.get(url.toURI(), new HashMap());

				if (map != null) {
					// The handler gives one entry per cookie. Joined they give "a=1; b=2";
					// splitting on spaces gives "a=1;" and "b=2", and the semicolon is cut off
					// below. An empty list gives "", which splits into one empty string.
					String cookieHeader = String.join("; ", (List) map.get("Cookie"));

					if (cookieHeader != null) {
						String[] split = cookieHeader.split(" ");

						cookies = new Cookie[split.length];

						// Create a cookie for each individual cookie string

						if (split.length > 0) {
							for (int i = 0; i < split.length; i++) {
								String cstr = split[i];

								// Get equal sign
								int equalsIndex = cstr.indexOf("=");

								// May not exist
								int semicolonIndex = cstr.indexOf(";");

								// An entry with no '=' at index 1 or later stays null in the
								// returned array, so callers must skip null elements.
								if (equalsIndex > 0) {
									if (semicolonIndex < 0)
										semicolonIndex = cstr.length();

									// Cookie key
									cookies[i] = new Cookie();
									cookies[i].setName(cstr.substring(0, equalsIndex));
									cookies[i].setValue(cstr.substring(equalsIndex + 1, semicolonIndex));
								}
							}
						}
					}
				}
			} catch (MalformedURLException e) {
				log.error(e);
			} catch (IOException e) {
				log.error(e);
			} catch (URISyntaxException e) {
				log.error(e);
			}
		}

		// This is null when there is no cookie handler, when the handler returns no map, or when
		// the URL cannot be parsed.
		return cookies;
	}
}
