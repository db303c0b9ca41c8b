package COM.ibm.JEmpower.applet.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Base64;

/**
 * Hands an HttpAuthenticator to the JDK's HTTP client, which fetches the code bases.
 */
public class HttpURLConnection
{
	public static void setDefaultAuthenticator(final HttpAuthenticator auth)
	{
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				String scheme = getRequestingScheme();
				if (!auth.schemeSupported(scheme)) {
					// null gives no credentials for this request.
					return null;
				}
				String s = auth.authString(getRequestingURL(), scheme, getRequestingPrompt(),
						getRequestorType() == RequestorType.PROXY);
				if (s == null) {
					return null;
				}
				// The answer is "user:password" in Base64; the user name ends at the first ':'.
				String credentials = new String(Base64.getDecoder().decode(s));
				// "a:b" gives user a and password b. Because the split is at the first ':', the
				// password may itself contain ':'.
				int colon = credentials.indexOf(':');
				return new PasswordAuthentication(credentials.substring(0, colon),
						credentials.substring(colon + 1).toCharArray());
			}
		});
	}
}
