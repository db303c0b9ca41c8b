package COM.ibm.JEmpower.applet.http;

import java.net.URL;

/**
 * Supplies the credentials for an HTTP server or proxy that asks for them.
 */
public interface HttpAuthenticator
{
	/**
	 * Returns true if the authentication scheme can be answered.
	 */
	boolean schemeSupported(String scheme);

	/**
	 * Returns the Base64 encoded "user:password" for the realm, or null.
	 */
	String authString(URL url, String scheme, String realm, boolean isProxy);
}
