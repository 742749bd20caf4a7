/*
 * Wraps one HttpURLConnection opened for a fixed URL at construction; execute asks for the
 * response code, which sends the request. The streaming flags are only stored here, for other code
 * to read. reuse swaps in a new connection with the old request method and output flag so the
 * method can be sent again. releaseConnection and getStatusLine cope with a null connection, while
 * setTimeOut and execute need one.
 */
package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP method on a connection to one URL. As it stands it sends a GET;
 * subclasses set another request method and send a body.
 */
public class Method {

	// Logger
	private static final Log log = LogFactory.getLog(Method.class);

	private String url = null;

	/*  the connection of this method  */
	protected HttpURLConnection connection = null;

	private String encoding = null;

	private boolean streamingMode = true; // Data will be streamed
	private boolean chunkedStreaming = false; // Uses a chunked encoding

	/**
	 * Create a method and open its connection to the given url
	 */
	public Method(String url) {
		this.url = url;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
		} catch (IOException e) {
			// The failure is only logged, as in PutMethod; the connection stays null.
			log.error(e);
		}
	}

	public HttpURLConnection getConnection() {
		return this.connection;
	}

	public void setEncoding(String e) {
		this.encoding = e;
	}

	/**
	 * Set the read timeout in milliseconds
	 */
	public void setTimeOut(int timeOut) {
		connection.setReadTimeout(timeOut);
	}

	public boolean isStreamingMode() {
		return this.streamingMode;
	}

	public void setStreamingMode(boolean value) {
		this.streamingMode = value;
	}

	public boolean isChunkedStreaming() {
		return this.chunkedStreaming;
	}

	public void setChunkedStreaming(boolean chunk) {
		this.chunkedStreaming = chunk;
	}

	/**
	 * Send the request and return the HTTP response code
	 */
	public int execute() throws IOException {
		// HttpURLConnection connects on this call and returns its stored code on later calls, so
		// resending needs reuse first.
		return connection.getResponseCode();
	}

	/**
	 * Open a fresh connection to the same url, with the same request method
	 * and output setting, so that the method can be sent again.
	 */
	public void reuse() {
		HttpURLConnection used = connection;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(used.getRequestMethod());
			// Only these two settings carry over; request headers and timeouts set on the old
			// connection are not copied.
			connection.setDoOutput(used.getDoOutput());
		} catch (IOException e) {
			// ProtocolException included: logged only, like the constructor.
			log.error(e);
		}
	}

	/**
	 * Close the connection
	 */
	public void releaseConnection() {
		if (connection != null)
			connection.disconnect();
	}

	/**
	 * The first line of the response, or null when there is none
	 */
	public String getStatusLine() {
		// Header field 0 is the status line, such as HTTP/1.1 201 Created.
		return connection == null ? null : connection.getHeaderField(0);
	}
}
