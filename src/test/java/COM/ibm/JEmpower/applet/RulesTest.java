/*
 * Tests three rules of the applet host, driving a host through text commands with call and
 * checking its output with expect and never. Lifecycle events sent out of order are refused. The
 * security manager lets an applet read its own code base and run privileged code, but asks the
 * host about other permissions. A credential lookup gives null when the URL, scheme or realm is
 * missing. Each test starts its own host and quits it at the end.
 */
package COM.ibm.JEmpower.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;

import org.junit.Test;

/**
 * The rules the jobs rest on: the order of an applet's events, the security manager's rules and
 * the questions for credentials.
 */
public class RulesTest
{
	@Test
	public void eventsOutOfOrderAreRefused() throws Exception
	{
		Host h = Host.start();
		// No class named Missing can be found in the fresh temporary directory, so init fails at
		// loading.
		h.call("initApplet 1 1 " + Host.tempDir().toURI() + "doc.html code=Missing");
		h.expect("status: Applet not initialized: the applet is not loaded");
		// After the failed init, appletFailed answers "1" for group 1, applet 1.
		assertEquals("1", h.call("appletFailed 1 1"));
		// Start is refused because the applet never reached the initialized state.
		h.call("startApplet 1 1");
		h.expect("status: Applet not started: the applet is not initialized");
		JobsTest.await(h, "appletFailed 1 1", "0");

		// An applet that was never started is destroyed without being stopped.
		h.call("initApplet 2 1 " + JobsTest.hello().toURI() + "doc.html code=Hello");
		h.expect("Applet Hello initialized");
		h.call("destroyApplet 2 1");
		h.expect("status: Hello destroy");
		// The host never reports a stop for the applet that was only initialized.
		assertTrue(h.never("Hello stop"));
		h.quit();
	}

	@Test
	public void securityManagerPassesOwnCodeBaseAndPrivilegedCodeAndAsksForTheRest() throws Exception
	{
		File dir = JobsTest.hello();
		Host.compile(dir, "Sec", """
			import java.applet.*; import java.security.*; import java.util.*;
			public class Sec extends Applet {
				public void start() {
					String home = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("user.home"));
					int n = 0;
					for (Enumeration e = getAppletContext().getApplets(); e.hasMoreElements(); e.nextElement()) n++;
					boolean own;
					try { new java.net.URL(getCodeBase(), "Sec.class").openStream().close(); own = true; }
					catch (Exception e) { own = false; }
					showStatus("sec home=" + (home != null) + " applets=" + n + " own=" + own);
					showStatus("sec other=" + (getAppletContext().getApplet("other") != null));
				}
			}
			""");
		String url = Host.serve(dir, null);
		Host h = Host.start();
		h.call("initApplet 1 2 " + url.replace("127.0.0.1", "localhost") + "doc.html code=Hello name=other");
		h.expect("Applet other initialized");
		h.call("initApplet 1 1 " + url + "doc.html code=Sec");
		h.call("startApplet 1 1");
		h.expect("status: sec home=true applets=1 own=true");
		// The first status arrives with no security question, so the privileged property read, the
		// applet enumeration and the read from Sec's own code base all passed.
		assertTrue(h.never("security:"));
		// Looking up the applet from the other host raises a SocketPermission question for
		// localhost.
		h.expect("security: group 1 applet 1 asks (\"java.net.SocketPermission\" \"localhost:");
		// Answering 0 makes getApplet return null, as the next status shows.
		h.call("setSecurityResponse 1 1 0");
		h.expect("status: sec other=false");
		h.quit();
	}

	@Test
	public void credentialsNeedUrlSchemeAndRealm() throws Exception
	{
		// Asking the host would need its library, which this JVM has not loaded.
		AppletAuth auth = new AppletAuth();
		URL url = new URL("http://127.0.0.1/");
		// Each call has one of URL, scheme or realm set to null, and each returns null.
		assertNull(auth.authString(null, "Basic", "r", false));
		assertNull(auth.authString(url, null, "r", false));
		assertNull(auth.authString(url, "Basic", null, false));
	}
}
