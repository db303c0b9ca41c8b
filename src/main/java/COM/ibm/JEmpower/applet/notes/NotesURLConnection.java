/*
 * Serves a URL whose path, after Handler's rewrite, names a server, database, unid and class file.
 * It reads that attachment through a NotesAttInputStream or writes it through a
 * NotesAttOutputStream. Reads go through one NotesDatabaseThread per server, db and unid, started
 * when none is alive. A redirection repeats the lookup with the new unid.
 */
package COM.ibm.JEmpower.applet.notes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

public class NotesURLConnection extends URLConnection {
	private NotesAttInputStream stream;

	private String server;
	private String db;
	private String unid;
	private String className;

	protected NotesURLConnection(URL url) {
		super(url);

		// Drops the "//" that Handler adds; e.g. "//srv/apps/x.nsf/ABC/$FILE/p\A.class" gives
		// className "p/A.class", unid "ABC", db "apps\x.nsf" and server "srv".
		String file = url.getFile().substring(2);
		String separatorString = "$FILE";
		int separator = file.lastIndexOf(separatorString);
		if (separator == -1) {
		    // No $FILE part: the fields stay unset.
		    return;
		}
		className = file.substring(separator + separatorString.length() + 1);
		className = className.replace('\\', '/');

		separator = file.lastIndexOf('/', separator-1);
		int prevSep = file.lastIndexOf('/', separator-1);
		unid = file.substring(prevSep+1, separator);

		int firstSep = file.indexOf('/');
		db = file.substring(firstSep+1, prevSep);
		db = db.replace('/', '\\');

		server = file.substring(0, firstSep);

		// Change an encoded / to the real thing
		int encodedSlash;
		// Only the lowercase "%2f" is matched; "%2F" stays as it is.
		while ((encodedSlash = server.indexOf("%2f")) != -1)
			server = server.substring(0, encodedSlash) + "/" + server.substring(encodedSlash + 3, server.length()); 
	}

	public void connect() throws IOException {
		System.err.println("In NotesURLConnection connect");
	}

	public int getContentLength() {
		if (stream != null) {
			// Reports the length of the stream made by the last getInputStream call, or -1 before
			// one.
			return (int) stream.length();
		} else {
			return -1;
		}
	}

	public InputStream getInputStream() throws IOException {
		// Each call opens a new stream, possibly null, and replaces the one that getContentLength
		// reports on.
		stream = createInputStream(server, db, unid, className, Thread.currentThread().getThreadGroup());
		return stream;
	}

	public OutputStream getOutputStream() throws IOException {
		if (className == null || className.equals(""))
			throw new IOException();
		else {
			try {
				// className is passed as the view or document name, and any open failure is
				// reported as FileNotFoundException.
				return new NotesAttOutputStream(server,db,className,unid);
			} catch (IOException e) {
				throw new FileNotFoundException(className);
			}
		}
	}

	public String getContentType() {
		return URLConnection.guessContentTypeFromName(url.getFile());
	}

	private NotesAttInputStream createInputStream (String server,String db,String unid,String className,ThreadGroup group) throws IOException {
		NotesAttInputStream stream = null;

		if (className == null || className.equals("")) {
			throw new IOException();
		} else {
			NotesDatabaseThread thread = NotesDatabaseThread.getThread(server,db,unid);

			if (thread == null || ((thread != null) && (!thread.isAlive()))) {
				Thread threads[] = new Thread[group.activeCount()];
				group.enumerate(threads,false);

				boolean isEmpty = true;
				// If no thread in the caller's thread group is alive, null is returned instead of
				// starting a database thread.
				for (int i=0;i<threads.length;i++) {
					if (threads[i].isAlive()) {
						isEmpty = false;
						break;
					}
				}

				if (isEmpty)
					return null;

				thread = new NotesDatabaseThread(group,server,db,unid);
				thread.start();
			}

			try {
				stream = new NotesAttInputStream(className,thread.getInterface());
			} catch (NotesRedirectionException e) {
				// The redirected unid forms a new key, so the recursive call finds or starts a
				// separate database thread in the same group.
				stream = createInputStream(server,db,e.getRedirectedUNID(),className,thread.getThreadGroup());
			}
		}

		return stream;
	}

	public Permission getPermission() throws IOException {
		return null;
	}

}
