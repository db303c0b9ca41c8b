/*
 * Compiles a.b.C into a temporary folder and uses that folder as a code base. It checks that
 * loadCode accepts the dotted name, the path form and the dotted form with .class, and defines the
 * class in the loader that was asked. A class that is absent gives null, not an exception.
 */
package COM.ibm.JEmpower.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.URL;

import org.junit.Test;

/**
 * Class lookup from a code base.
 */
public class AppletClassLoaderTest
{
	@Test
	public void loadCodeTakesEachFormOfName() throws Exception
	{
		File dir = Host.tempDir();
		Host.compile(dir, "a.b.C", "package a.b; public class C { }");
		URL base = dir.toURI().toURL();
		for (String name : new String[] { "a.b.C", "a/b/C.class", "a.b.C.class" }) {
			// A new loader for each form, so each name is really looked up and not found already
			// defined by an earlier pass.
			AppletClassLoader loader = new AppletClassLoader(base);
			Class c = loader.loadCode(name);
			assertEquals(name, "a.b.C", c.getName());
			assertSame(loader, c.getClassLoader());
		}
		assertNull(new AppletClassLoader(base).loadCode("a.b.Missing"));
	}
}
