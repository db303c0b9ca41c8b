package COM.ibm.JEmpower.applet.http;

/**
 * The HTTP proxy figures that the JDK's HTTP client takes from the http.proxyHost and
 * http.proxyPort system properties, read again by resetProperties.
 */
public class HttpClient
{
	public static String proxyHost;
	public static int proxyPort;

	static {
		resetProperties();
	}

	public static synchronized void resetProperties()
	{
		// null when no proxy is set.
		proxyHost = System.getProperty("http.proxyHost");
		try {
			// A missing port means 80, and a port that is not a number also falls back to 80.
			proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
		}
		catch (NumberFormatException e) {
			proxyPort = 80;
		}
	}
}
