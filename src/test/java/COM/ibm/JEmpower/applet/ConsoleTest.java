/*
 * Drives the console window directly. The open method builds a console and installs it as
 * AppletGroup's console, and close restores the saved System streams and disposes the window. Key
 * events go straight to keyTyped as if typed in the text area. The shows method polls the text for
 * up to five seconds (100 tries of 50 ms), because output need not appear at once.
 */
package COM.ibm.JEmpower.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The console window: it shows System.out and System.err, and keys typed in it are debug commands.
 */
public class ConsoleTest
{
	/**
	 * Saved before each test, because showConsole replaces System.out, System.err and System.in
	 * and they must be put back after it.
	 */
	PrintStream out = System.out, err = System.err;
	InputStream in = System.in;
	Console console;

	@Before
	public void open()
	{
		console = new Console(AppletGroup.amh);
		AppletGroup.console = console;
	}

	@After
	public void close()
	{
		System.setOut(out);
		System.setErr(err);
		System.setIn(in);
		console.dispose();
	}

	void type(char c)
	{
		console.keyTyped(new KeyEvent(console.text, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	void shows(String text) throws Exception
	{
		for (int i = 0; i < 100 && !console.text.getText().contains(text); i++)
			Thread.sleep(50);
		assertTrue(console.text.getText(), console.text.getText().contains(text));
	}

	@Test
	public void job15_showsOutputAndAnswersKeys() throws Exception
	{
		AppletGroup.showConsole();
		assertTrue(console.isVisible());
		System.out.println("to out");
		System.err.println("to err");
		shows("to out\nto err\n");
		// While the console is shown, System.in is at end of stream at once.
		assertEquals(-1, System.in.read());

		type('h');
		shows("d    dump state");
		type('v');
		shows("Java Version Information");
		type('m');
		shows("bytes free");
		// The proxy setting is seen only after flushCachedProperties. The port shows as 80 because
		// http.proxyPort is unset. The property is then cleared and flushed again so later tests
		// see no proxy.
		System.setProperty("http.proxyHost", "proxy.test");
		AppletGroup.flushCachedProperties();
		type('d');
		shows("HTTP: proxy.test:80");
		System.clearProperty("http.proxyHost");
		AppletGroup.flushCachedProperties();

		console.actionPerformed(new ActionEvent(console.reset, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals("", console.text.getText());
		console.actionPerformed(new ActionEvent(console.hide, ActionEvent.ACTION_PERFORMED, ""));
		assertFalse(console.isVisible());
		AppletGroup.showConsole();
		AppletGroup.hideConsole();
		assertFalse(console.isVisible());
	}

	/**
	 * One entry per debug level. Where a level sets two flags, both must be true for its entry to
	 * read true.
	 */
	boolean[] flags()
	{
		return new boolean[] { AppletFrame.debug && AppletGroup.debug, AppletResourceLoader.debug,
			AppletClassLoader.debug, AppletSecurity.debug,
			AppletClassLoader.verboseClassLoading && AppletResourceLoader.verboseResourceLoading };
	}

	@Test
	public void digitsSetTheirFlagsAndTheLowerOnes() throws Exception
	{
		// A digit turns on the levels up to it and turns the rest off: '3' gives the first three,
		// '9' gives all five, and '0' gives none and reports level 0.
		type('3');
		assertEquals("[true, true, true, false, false]", java.util.Arrays.toString(flags()));
		type('9');
		assertEquals("[true, true, true, true, true]", java.util.Arrays.toString(flags()));
		type('0');
		assertEquals("[false, false, false, false, false]", java.util.Arrays.toString(flags()));
		shows("Debug level set to 0");
	}
}
