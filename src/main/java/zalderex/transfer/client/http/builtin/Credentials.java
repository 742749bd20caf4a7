/*
 * User name and password, set once in the constructor and only read afterwards, for server or
 * proxy authentication.
 */
package zalderex.transfer.client.http.builtin;

/**
 * User name and password for Basic authentication.
 */
public class Credentials {

	private String username = null;
	private String password = null;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}
}
