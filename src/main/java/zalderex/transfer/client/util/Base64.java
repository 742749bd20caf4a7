/*
 * Encodes a string's UTF-8 bytes with the standard JDK Base64 alphabet and padding, without line
 * breaks.
 */
package zalderex.transfer.client.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding of strings, as used by Basic authentication.
 */
public class Base64 {

	/**
	 * Encode the UTF-8 bytes of a string in Base64
	 */
	public String encodeBase64(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
