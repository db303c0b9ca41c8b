/*
 * Carries the unid to retry with as its message, which getRedirectedUNID returns.
 */
package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;

public class NotesRedirectionException extends IOException {

	public NotesRedirectionException(String unid) {
		super(unid);
	}

	public String getRedirectedUNID() {
		return this.getMessage();
	}

}
