/*
 * Holds a name and value; toString gives the name=value form used in Cookie headers, printing null
 * for an unset part.
 */
package zalderex.transfer.client.http.builtin;

/**
 * A cookie with a name and a value.
 */
public class Cookie {

	private String name = null;
	private String value = null;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The cookie as it is sent in a Cookie header: name=value
	 */
	@Override
	public String toString() {
		return name + "=" + value;
	}
}
