/*
 * Checks how HostDomain parses a space-separated list of host masks and matches hosts against it.
 * Numeric masks take '*' for one part, name masks take a single '*', and malformed masks are
 * dropped. A name that is not found matches only under a trusted proxy.
 */
package COM.ibm.JEmpower.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Host masks. Names resolve from src/test/resources/hosts.
 */
public class HostDomainTest
{
	@Test
	public void numericMasksMatchPartByPart()
	{
		HostDomain d = new HostDomain("9.20.*.1 192.168.0.0");
		assertTrue(d.inDomain("9.20.7.1"));
		assertFalse(d.inDomain("9.20.7.2"));
		assertTrue(d.inDomain("192.168.0.0"));
		assertEquals("9.20.*.1,192.168.0.0", d.elementsString());
	}

	@Test
	public void badMasksAreDropped()
	{
		// Each mask breaks a rule: a leading zero, a part over 255, three parts, '*' inside a
		// number, two stars, or a leading, trailing or doubled dot. So none is kept and nothing
		// matches.
		HostDomain d = new HostDomain("01.2.3.4 256.1.1.1 1.2.3 1*.2.3.4 a*b*.com .x.com x.com. a..b.com");
		assertEquals("", d.elementsString());
		assertFalse(d.inDomain("1.2.3.4"));
	}

	@Test
	public void nameMasksHaveOneStar()
	{
		HostDomain d = new HostDomain("*.example.com hostx*");
		assertTrue(d.inDomain("www.example.com"));
		assertTrue(d.inDomain("hostx.test"));
		assertFalse(d.inDomain("localhost"));
		assertEquals("*.example.com,hostx*", d.elementsString());
		// A name without '*' is kept as its address.
		assertEquals("127.0.0.5", new HostDomain("www.example.com").elementsString());
		assertEquals("*", new HostDomain("a.b *").elementsString());
		// A null list matches every host.
		assertTrue(new HostDomain(null).inDomain("anything"));
	}

	@Test
	public void numericClientsMatchNameMasksByTheirCheckedName()
	{
		System.loadLibrary("jemp");
		assertTrue(new HostDomain("local*").inDomain("127.0.0.1"));
		assertFalse(new HostDomain("*.example.com").inDomain("127.0.0.1"));
	}

	@Test
	public void unresolvedNamesMatchOnlyWhenTheProxyIsTrusted()
	{
		HostDomain d = new HostDomain("*.proxy.test");
		assertFalse(d.inDomain("a.proxy.test"));
		// With trustProxy set, a name that does not resolve can match a name mask, but not when
		// the second argument of inDomain is true. The property is cleared so other tests see the
		// default.
		System.setProperty("trustProxy", "true");
		try {
			assertTrue(d.inDomain("a.proxy.test"));
			assertFalse(d.inDomain("a.proxy.test", true));
		}
		finally {
			System.clearProperty("trustProxy");
		}
	}
}
