/*
 * End-to-end tests. Each one starts the runtime in a child JVM through Host, writes host calls to
 * its standard input and waits for the lines it prints. Applets are compiled from source strings
 * into temporary folders. They are reached as file: code bases, through a local HTTP server, or
 * under the data folder given as JEMP_DATA for notes: URLs. Answers come back as "name -> result",
 * and the numbers compared are the codes each call returns for the case the test sets up.
 */
package COM.ibm.JEmpower.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * One test a job of the runtime, run as the host runs it.
 */
public class JobsTest
{
	/**
	 * Run as the main class named after the key. It prints its arguments and the current security
	 * manager, so "null" shows it ran before the runtime installed its own. It writes through a
	 * new stream on FileDescriptor.out, so the line reaches the process's real standard output
	 * whatever System.out is then.
	 */
	static final String HOOK = """
		public class Hook {
			public static void main(String[] a) {
				System.setOut(new java.io.PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true));
				System.out.println("hook " + String.join(",", a) + " " + System.getSecurityManager());
			}
		}
		""";

	/** An applet that shows a resource and a second class of its own. */
	static final String RES = """
		public class Res extends java.applet.Applet {
			public void start() {
				try { showStatus("res " + new String(getClass().getResourceAsStream("msg.txt").readAllBytes()) + " " + Two.hi()); }
				catch (Exception e) { showStatus("res failed " + e); }
			}
		}
		class Two { static String hi() { return "two"; } }
		""";

	/**
	 * A new folder holding the compiled Hello applet, used as a code base.
	 */
	static File hello() throws Exception
	{
		File dir = Host.tempDir();
		Host.compile(dir, "Hello", Host.HELLO);
		return dir;
	}

	/** Res's classes and msg.txt in folder dir. */
	static File res(File dir) throws Exception
	{
		Host.compile(dir, "Res", RES);
		Files.writeString(new File(dir, "msg.txt").toPath(), "hi");
		return dir;
	}

	/** Calls until the answer contains text. */
	static String await(Host h, String call, String text) throws Exception
	{
		String answer = h.call(call);
		// Asks again up to 50 more times, 100 ms apart, because the answer can lag behind the
		// applet's own thread.
		for (int i = 0; i < 50 && !answer.contains(text); i++) {
			Thread.sleep(100);
			answer = h.call(call);
		}
		assertTrue(answer, answer.contains(text));
		return answer;
	}

	@Test
	public void job01_startsAndAnswersTheHost() throws Exception
	{
		// With no arguments the program prints its usage and exits with 0.
		Host h = new Host(Host.tempDir(), null, null);
		h.expect("Syntax is");
		assertEquals(0, h.process.waitFor());

		// With key 1 it reports ready. An unknown call and a call with too few words are each
		// answered by a message, and the program keeps running.
		h = Host.start();
		h.expect("host ready, key 1");
		assertEquals("null", h.call("getApplet 1 1"));
		h.send("nosuch 1");
		h.expect("nosuch: unknown call");
		h.send("startApplet 1");
		h.expect("startApplet: wrong number of words");
		h.quit();
	}

	@Test
	public void job02_startupHookRunsBeforeTheSecurityManager() throws Exception
	{
		File dir = Host.tempDir();
		Host.compile(dir, "Hook", HOOK);
		// The words after the key name a main class and its arguments. The runtime still reaches
		// ready after the class has run.
		Host h = new Host(Host.tempDir(), null, dir.getPath(), "1", "Hook", "a", "b");
		h.expect("hook a,b null");
		h.expect("host ready");
		h.quit();
	}

	@Test
	public void job03_loadsInitsAndStartsApplets() throws Exception
	{
		File dir = hello();
		String url = Host.serve(dir, null);
		Host h = Host.start();
		// The initApplet words are group, applet, document URL and name=value pairs. "code" names
		// the class, and other names such as greeting reach getParameter.
		assertEquals("0", h.call("initApplet 1 1 " + url + "doc.html code=Hello greeting=hi"));
		h.expect("status: Applet Hello loaded");
		h.expect("status: Hello init hi");
		h.expect("status: Applet Hello initialized");
		assertEquals("0", h.call("startApplet 1 1"));
		h.expect("status: Hello start");
		h.expect("status: Applet Hello started");
		// The same class from a file: code base, in a second applet slot.
		assertEquals("0", h.call("initApplet 1 2 " + dir.toURI() + "doc.html code=Hello greeting=file"));
		h.expect("status: Hello init file");
		h.quit();
	}

	@Test
	public void job04_loadsClassesAndResourcesFromArchives() throws Exception
	{
		// Only r.jar is served, while the compiled files stay in another folder. So "res hi two"
		// proves that both classes and msg.txt came from the archive.
		File classes = res(Host.tempDir()), web = Host.tempDir();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(web, "r.jar")))) {
			for (String name : new String[] { "Res.class", "Two.class", "msg.txt" }) {
				jar.putNextEntry(new ZipEntry(name));
				jar.write(Files.readAllBytes(new File(classes, name).toPath()));
			}
		}
		Host h = Host.start();
		h.call("initApplet 1 1 " + Host.serve(web, null) + "doc.html archive=r.jar code=Res");
		h.call("startApplet 1 1");
		h.expect("status: res hi two");
		h.quit();
	}

	@Test
	public void job05_loadsFromTheDocumentDatabase() throws Exception
	{
		File data = Host.tempDir();
		res(new File(data, "a/b/apps/db.nsf/U1"));
		Host h = new Host(Host.tempDir(), data.getPath(), null, "1");
		h.call("initApplet 1 1 notes://a%2fb/apps/db.nsf/U1/$FILE/doc code=Res");
		h.call("startApplet 1 1");
		h.expect("status: res hi two");
		h.quit();
	}

	@Test
	public void job06_stopsStartsIconifiesAndUniconifies() throws Exception
	{
		Host h = Host.start();
		h.call("initApplet 1 1 " + hello().toURI() + "doc.html code=Hello");
		h.expect("Applet Hello initialized");
		h.call("stopApplet 1 1");
		// Stopping an applet that was never started is refused with a status line, not with a
		// failed call.
		h.expect("status: Applet Hello not stopped: the applet is not started");
		h.call("startApplet 1 1");
		h.expect("status: Hello start");
		h.call("stopApplet 1 1");
		h.expect("status: Hello stop");
		// uniconifyApplets starts the group's stopped applet and iconifyApplets stops it. Group 7
		// does not exist and answers 2.
		assertEquals("0", h.call("uniconifyApplets 1"));
		h.expect("status: Hello start");
		assertEquals("0", h.call("iconifyApplets 1"));
		h.expect("status: Hello stop");
		assertEquals("2", h.call("iconifyApplets 7"));
		h.call("startApplet 1 1");
		h.expect("status: Applet Hello started");
		h.call("startApplet 1 1");
		h.expect("status: Applet Hello not started: the applet is not initialized");
		h.quit();
	}

	@Test
	public void job07_resizes() throws Exception
	{
		Host h = Host.start();
		h.call("initApplet 1 1 " + hello().toURI() + "doc.html code=Hello width=50 height=40");
		h.call("startApplet 1 1");
		// The answer's text includes the size from width and height once the applet is laid out,
		// so it is polled.
		await(h, "getApplet 1 1", "50x40");
		// The new size is passed to the host as pResize and reaches both the embedding frame and
		// the applet. Applet 2 does not exist and answers 1.
		assertEquals("0", h.call("resizeApplet 1 1 300 200"));
		h.expect("pResize 300 200");
		await(h, "getAppletEmbedder 1 1", "300x200");
		await(h, "getApplet 1 1", "300x200");
		assertEquals("1", h.call("resizeApplet 1 2 300 200"));
		h.quit();
	}

	@Test
	public void job08_destroysAppletsAndGroups() throws Exception
	{
		File dir = hello();
		// Spin's own thread prints a status every 100 ms, so it shows whether destroying the
		// applet ends the threads it started.
		Host.compile(dir, "Spin", """
			public class Spin extends java.applet.Applet {
				public void start() {
					new Thread(() -> { while (true) { try { Thread.sleep(100); } catch (InterruptedException e) { }
						showStatus("tick"); } }).start();
				}
			}
			""");
		Host h = Host.start();
		h.call("initApplet 1 1 " + dir.toURI() + "doc.html code=Spin");
		h.call("initApplet 1 2 " + dir.toURI() + "doc.html code=Hello");
		h.call("startApplet 1 1");
		h.expect("status: tick");
		assertEquals("0", h.call("destroyApplet 1 1"));
		h.expect("status: Applet Spin stopped");
		h.expect("status: Applet Spin destroyed");
		h.expect("pDestroyApplet 1");
		assertEquals("null", h.call("getApplet 1 1"));
		// pending is emptied and half a second passes. The getApplet call then gathers the lines
		// printed meanwhile, and none may be a tick.
		h.pending.clear();
		Thread.sleep(500);
		h.call("getApplet 1 2");
		assertTrue("the applet's thread is stopped", h.pending.stream().noneMatch(l -> l.contains("tick")));

		// destroyApplets ends the rest of group 1, after which starting applet 2 answers 2.
		assertEquals("0", h.call("destroyApplets 1"));
		h.expect("status: Hello destroy");
		h.expect("pDestroyApplet 2");
		assertEquals("2", h.call("startApplet 1 2"));
		h.quit();
	}

	@Test
	public void job09_answersQueries() throws Exception
	{
		Host h = Host.start();
		h.call("initApplet 1 1 " + hello().toURI() + "doc.html code=Hello");
		await(h, "getApplet 1 1", "Hello[");
		// appletFailed answers 1 for a loaded applet and 2 for an unknown group. getAppletEmbedder
		// for a missing applet answers with an IllegalArgumentException text.
		assertEquals("1", h.call("appletFailed 1 1"));
		assertTrue(h.call("getAppletEmbedder 1 1").startsWith("java.awt.Frame["));
		assertEquals("null", h.call("getApplet 1 2"));
		assertEquals("2", h.call("appletFailed 2 1"));
		assertTrue(h.call("getAppletEmbedder 1 2").contains("IllegalArgumentException"));
		h.quit();
	}

	@Test
	public void job10_serializesAndRestores() throws Exception
	{
		// serializeApplet writes c.ser into the document folder, and an applet made with
		// object=c.ser resumes from it. Count's n was 1 after the first start, so the restored
		// copy's start shows 2, with the new id parameter.
		File data = Host.tempDir(), doc = new File(data, "srv/db.nsf/U1");
		Host.compile(doc, "Count", Host.COUNT);
		String base = "notes://srv/db.nsf/U1/$FILE/";
		Host h = new Host(Host.tempDir(), data.getPath(), null, "1");
		h.call("initApplet 1 1 " + base + "doc code=Count id=one");
		h.call("startApplet 1 1");
		h.expect("count=1 one");
		assertEquals("0", h.call("serializeApplet 1 1 " + base + "c.ser"));
		assertTrue(new File(doc, "c.ser").length() > 0);
		h.call("initApplet 1 2 " + base + "doc object=c.ser id=two");
		h.call("startApplet 1 2");
		h.expect("count=2 two");
		h.quit();
	}

	@Test
	public void job11_externalizesAndRestores() throws Exception
	{
		File data = Host.tempDir();
		Host.compile(new File(data, "srv/db.nsf/U1"), "Ext", """
			import java.io.*;
			public class Ext extends java.applet.Applet implements Externalizable {
				int n;
				public void init() { if (getParameter("n") != null) n = Integer.parseInt(getParameter("n")); }
				public void start() { showStatus("n=" + n + " " + getParameter("id")); }
				public void writeExternal(ObjectOutput o) throws IOException { o.writeInt(n); }
				public void readExternal(ObjectInput i) throws IOException { n = i.readInt(); }
			}
			""");
		String base = "notes://srv/db.nsf/U1/$FILE/";
		Host h = new Host(Host.tempDir(), data.getPath(), null, "1");
		// Ext's n comes from n=42 at init. The second applet has no n parameter, so its 42 can
		// only come from readExternal on the ext.dat named by ReadExternalData.
		h.call("initApplet 1 1 " + base + "doc code=Ext n=42 id=one");
		h.call("startApplet 1 1");
		h.expect("Applet Ext started");
		assertEquals("0", h.call("externalizeApplet 1 1 " + base + "ext.dat"));
		h.call("initApplet 1 2 " + base + "doc code=Ext id=two ReadExternalData=" + base + "ext.dat");
		h.call("startApplet 1 2");
		h.expect("n=42 two");
		h.quit();
	}

	@Test
	public void job12_givesAppletsTheirContext() throws Exception
	{
		File dir = hello();
		Files.write(new File(dir, "pic.gif").toPath(), new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0,
			',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 0, ';' });
		Host.compile(dir, "Ctx", """
			import java.applet.*; import java.net.*; import java.util.*;
			public class Ctx extends Applet {
				public void start() {
					AppletContext c = getAppletContext();
					int k = 0;
					for (Enumeration e = c.getApplets(); e.hasMoreElements(); e.nextElement()) k++;
					try { c.setStream("s", new java.io.ByteArrayInputStream(new byte[1])); } catch (Exception e) { }
					showStatus("ctx other=" + (c.getApplet("OTHER") != null) + " applets=" + k
						+ " image=" + (getImage(getCodeBase(), "pic.gif") != null)
						+ " audio=" + (getAudioClip(getCodeBase(), "a.wav") != null)
						+ " stream=" + (c.getStream("s") != null) + " " + c.getStreamKeys().next()
						+ " p=" + getParameter("p") + " doc=" + getDocumentBase() + " code=" + getCodeBase());
					try { c.showDocument(new URL(getDocumentBase(), "next.html"), "_blank"); } catch (Exception e) { }
				}
			}
			""");
		String url = Host.serve(dir, null);
		Host h = Host.start();
		// The first applet is named "other", and Ctx finds it with getApplet("OTHER"), so the
		// lookup ignores case. codebase=.. resolves against sub/doc.html to the served root.
		h.call("initApplet 1 1 " + url + "doc.html code=Hello name=other");
		h.call("initApplet 1 2 " + url + "sub/doc.html codebase=.. code=Ctx p=42");
		h.call("startApplet 1 2");
		// Each part of the status is one context call. a.wav does not exist, yet getAudioClip
		// still returns a clip. showDocument is reported to the host relative to the document
		// base.
		h.expect("status: ctx other=true applets=2 image=true audio=true stream=true s p=42 doc="
			+ url + "sub/doc.html code=" + url);
		h.expect("showDocument: " + url + "sub/next.html _blank");
		// None of these context calls made the runtime put a security question to the host.
		assertTrue(h.never("security:"));
		h.quit();
	}

	@Test
	public void job13_refusesCodeBasesAndAsksForRestrictedActions() throws Exception
	{
		File dir = Host.tempDir();
		Host.compile(dir, "Home", Host.HOME);
		Host h = new Host(Host.tempDir(), null, null, "-DHostDeny=127.0.0.2", "1");
		assertEquals("3", h.call("initApplet 1 1 http://127.0.0.2:1/doc.html code=Home"));
		assertEquals("0", h.call("initApplet 1 1 " + dir.toURI() + "doc.html code=Home"));
		h.call("startApplet 1 1");
		// Reading user.home is put to the host as a security line, and response 1 lets the read
		// through. After a restart the question is asked again, and response 0 makes the applet
		// catch a SecurityException.
		h.expect("security: group 1 applet 1 asks (\"java.util.PropertyPermission\" \"user.home\" \"read\")");
		assertEquals("0", h.call("setSecurityResponse 1 1 1"));
		h.expect("status: home=" + System.getProperty("user.home"));
		h.call("stopApplet 1 1");
		h.call("startApplet 1 1");
		h.expect("security: group 1 applet 1 asks");
		h.call("setSecurityResponse 1 1 0");
		h.expect("status: refused");
		h.quit();
	}

	@Test
	public void job14_asksTheHostForHttpCredentials() throws Exception
	{
		// The server accepts only user a with password b in realm apps. The runtime asks the host
		// with an authenticate line, and setAuthResponse supplies the pair, after which Hello
		// loads.
		String url = Host.serve(hello(), new BasicAuthenticator("apps") {
			public boolean checkCredentials(String user, String password) {
				return user.equals("a") && password.equals("b");
			}
		});
		Host h = Host.start();
		h.call("initApplet 1 1 " + url + "doc.html code=Hello");
		h.expect("authenticate: host 127.0.0.1 realm apps");
		assertEquals("0", h.call("setAuthResponse 1 a b"));
		h.expect("status: Hello init");
		h.quit();
	}

	@Test
	public void job16_flushRereadsTheHostLists() throws Exception
	{
		File cwd = Host.tempDir();
		Files.writeString(new File(cwd, "JavaNotes.properties").toPath(), "HostDeny=127.0.0.1\n");
		String url = Host.serve(hello(), null) + "doc.html code=Hello";
		Host h = new Host(cwd, null, null, "1");
		h.call("MacInitLoadLibrary");
		assertEquals("0", h.call("initApplet 1 1 " + url));
		assertEquals("done", h.call("flushCachedProperties"));
		assertEquals("3", h.call("initApplet 1 2 " + url));
		h.quit();
	}

	@Test
	public void job17_quits() throws Exception
	{
		File dir = Host.tempDir();
		Host.compile(dir, "Hook", HOOK);
		Host h = new Host(Host.tempDir(), null, dir.getPath(), "1", "Hook");
		h.expect("host ready");
		// quit already checks exit code 0. The closing message is taken from the lines read before
		// the exit.
		h.quit();
		h.expect("Java applet runtime quitting");
	}

	@Test
	public void job18_startsOnTheOtherPlatformsHost() throws Exception
	{
		File cwd = Host.tempDir();
		Files.writeString(new File(cwd, "JavaNotes.properties").toPath(), "HostAllow=127.0.0.2\n");
		Host h = new Host(cwd, null, null, "1");
		h.send("MacSyncConsole");
		assertEquals("done", h.call("MacInitLoadLibrary"));
		assertEquals("done", h.call("MacSecurityManager"));
		assertTrue(h.never("MacSyncConsole ->"));
		assertEquals("done", h.call("MacInitConsole"));
		h.expect("MacSyncConsole -> done");
		assertEquals("3", h.call("initApplet 1 1 " + Host.serve(hello(), null) + "doc.html code=Hello"));
		h.quit();
	}
}
