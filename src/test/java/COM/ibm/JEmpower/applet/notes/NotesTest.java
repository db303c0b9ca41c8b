/*
 * Tests the notes: URL handler and the attachment input stream. A fake database thread runs on a
 * daemon thread. It waits on the shared NotesDBThreadInterface monitor for a command, fills the
 * buffer or answers an open, and then replies. The streams under test post their commands to the
 * same interface. The tests cover parsing a URL into server, database, UNID and class name,
 * reading whole and short attachments, redirection, missing files, and an open that is
 * interrupted.
 */
package COM.ibm.JEmpower.applet.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

/**
 * The notes: URL and the attachment stream.
 */
public class NotesTest
{
	static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField looks only at the object's own class, so the field must be declared on
		// the connection class itself.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void handlerFoldsTheHostIntoTheFile() throws Exception
	{
		// The host part "a%2fb" is folded into the file: the host becomes empty and the port is 1.
		URL u = new URL(null, "notes://a%2fb/apps/db.nsf/U1/$FILE/pkg/C.class", new Handler());
		assertEquals("", u.getHost());
		assertEquals(1, u.getPort());
		assertEquals("//a%2fb/apps/db.nsf/U1/$FILE/pkg/C.class", u.getFile());
		// Resolving ".class" against the URL replaces the last segment with "data"; the next line
		// shows the same at $FILE directly.
		assertEquals("//a%2fb/apps/db.nsf/U1/$FILE/pkg/data", new URL(u, ".class").getFile());
		assertEquals("//srv/db/U/$FILE/data", new URL(null, "notes://srv/db/U/$FILE/.class", new Handler()).getFile());

		NotesURLConnection c = (NotesURLConnection) u.openConnection();
		// The server has %2f decoded to "/", the database path uses backslashes, and the class
		// name is everything after $FILE.
		assertEquals("a/b", field(c, "server"));
		assertEquals("apps\\db.nsf", field(c, "db"));
		assertEquals("U1", field(c, "unid"));
		assertEquals("pkg/C.class", field(c, "className"));
	}

	/** Plays the database thread's side: "data" is found, "moved" redirected, all else missing. */
	static void database(NotesDBThreadInterface ndti, byte[] data)
	{
		// The monitor is held for the whole loop; wait releases it while the thread is idle.
		synchronized (ndti) {
			try {
				while (true) {
					// A command of 0 means no request is pending.
					while (ndti.getCommand() == 0)
						ndti.wait();
					if (ndti.getCommand() == NotesDBThreadInterface.FILL_BUFFER) {
						// FILL_BUFFER copies length bytes from offset start into the buffer.
						System.arraycopy(data, (int) ndti.getStart(), ndti.getBuffer(), 0, (int) ndti.getLength());
					} else if (ndti.getFile().equals("data")) {
						// Any other command is treated as an open: "data" gets object ID 7, the
						// first buffer's worth of bytes and its full length.
						ndti.setObjectID(7);
						System.arraycopy(data, 0, ndti.getBuffer(), 0, Math.min(data.length, (int) ndti.getLength()));
						ndti.setLength(data.length);
					} else {
						if (ndti.getFile().equals("moved"))
							ndti.setRedirection("U2");
						// Object ID 0 tells the stream the file was not found; "moved" also
						// carries a redirection to U2.
						ndti.setObjectID(0);
					}
					ndti.reply();
				}
			}
			catch (InterruptedException e) {
			}
		}
	}

	/** Starts a database thread that serves data through ndti. */
	static void serve(NotesDBThreadInterface ndti, byte[] data)
	{
		Thread db = new Thread(() -> database(ndti, data));
		db.setDaemon(true);
		db.start();
	}

	@Test(timeout = 10000)
	public void attachmentStreamReadsThroughTheDatabaseThread() throws Exception
	{
		// Each byte is i*31, so a chunk copied to the wrong place would break the comparison.
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		NotesDBThreadInterface ndti = new NotesDatabaseThread(null, "s", "d", "u").getInterface();
		serve(ndti, data);

		InputStream in = new NotesAttInputStream("data", ndti);
		assertArrayEquals(data, in.readAllBytes());
		in.close();
		try {
			new NotesAttInputStream("moved", ndti);
			fail("moved");
		}
		catch (NotesRedirectionException e) {
			assertEquals("U2", e.getRedirectedUNID());
		}
		// The redirection of the last open is not that of the next.
		try {
			// A missing file throws FileNotFoundException with the file name as its message.
			new NotesAttInputStream("missing", ndti);
			fail("missing");
		}
		catch (FileNotFoundException e) {
			assertEquals("missing", e.getMessage());
		}

		// An attachment smaller than the buffer ends without asking for a negative length.
		NotesDBThreadInterface small = new NotesDatabaseThread(null, "s", "d", "v").getInterface();
		serve(small, Arrays.copyOf(data, 100));
		in = new NotesAttInputStream("data", small);
		assertArrayEquals(Arrays.copyOf(data, 100), in.readAllBytes());
		in.close();
	}

	@Test(timeout = 10000)
	public void interruptedOpenLeavesTheDatabaseThreadFree() throws Exception
	{
		// No database thread serves this interface yet, so the opener blocks waiting for a reply.
		NotesDBThreadInterface ndti = new NotesDatabaseThread(null, "s", "d", "w").getInterface();
		IOException[] failure = new IOException[1];
		Thread opener = new Thread(() -> {
			try {
				new NotesAttInputStream("data", ndti);
			}
			catch (IOException e) {
				failure[0] = e;
			}
		});
		opener.start();
		// Poll until the opener has posted its command, so the interrupt lands while it waits.
		while (ndti.getCommand() == 0)
			Thread.sleep(10);
		opener.interrupt();
		opener.join();
		assertTrue(String.valueOf(failure[0]), failure[0] instanceof InterruptedIOException);

		// After the interrupted open, a newly served thread answers a fresh open, so the interface
		// is free to take a new command.
		serve(ndti, new byte[] { 1, 2 });
		InputStream in = new NotesAttInputStream("data", ndti);
		assertArrayEquals(new byte[] { 1, 2 }, in.readAllBytes());
		in.close();
	}
}
