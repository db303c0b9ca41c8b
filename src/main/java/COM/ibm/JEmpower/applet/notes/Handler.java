/*
 * Rewrites URLs of this protocol as they are parsed so that the host becomes part of the path,
 * then opens them as NotesURLConnection objects.
 */
package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	/**
	 * Open a connection to the resource referred to by this URL.
	 */
	protected URLConnection openConnection(URL u) throws IOException {
		return new NotesURLConnection(u);
	}

	protected void parseURL(URL u, String spec, int start, int limit) {
		super.parseURL(u, spec, start, limit);

		String file = u.getFile();
		if (file.length() >= 7) {
			// A trailing "/.class" becomes "/data", e.g. "/x.nsf/ABC/$FILE/p/.class" ends as
			// ".../p/data".
			if (file.substring(file.length() - 7).equals("/.class")) {
				file = file.substring(0, file.length() - 7) + "/data";
				setURL(u, u.getProtocol(), u.getHost(), u.getPort(), file, u.getRef());
			}
		}

		// Port 1 marks a host already folded into the path: host "srv" with file "/x.nsf" becomes
		// host "", port 1, file "//srv/x.nsf", and a later parse leaves the path alone.
		if (u.getPort() != 1) {
			setURL(u, u.getProtocol(), "", 1, "//" + u.getHost() + u.getFile(), u.getRef());
		} else {
			setURL(u, u.getProtocol(), "", 1, u.getFile(), u.getRef());
		}
	}
}
