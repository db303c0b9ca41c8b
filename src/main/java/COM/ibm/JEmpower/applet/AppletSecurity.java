package COM.ibm.JEmpower.applet;

import java.io.File;
import java.io.FilePermission;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLPermission;
import java.security.Permission;
import java.util.Hashtable;

/**
 * The runtime's security manager. The runtime and the host are trusted; an applet may reach its
 * own code base, and any other restricted action is put to the host, which answers through
 * AppletGroup.setSecurityResponse. Code bases are allowed by the HostAllow and HostDeny
 * properties.
 */
class AppletSecurity extends SecurityManager
{
	static boolean debug = false;

	// While set, every check passes; HostDomain sets it around its name lookups.
	private volatile boolean inCheck = false;

	// The threads whose refusals are thrown without asking the host.
	private Hashtable quietThreads = new Hashtable();

	// The threads inside checkPermission.
	private Hashtable checkingThreads = new Hashtable();

	private HostDomain allow;
	private HostDomain deny;

	AppletSecurity()
	{
		reset();
	}

	/**
	 * Builds the host lists again from the current properties.
	 */
	void reset()
	{
		String denied = System.getProperty("HostDeny");
		// A missing HostAllow allows every host, since a HostDomain of null matches anything.
		allow = new HostDomain(System.getProperty("HostAllow"));
		// Without HostDeny nothing is denied.
		deny = (denied == null) ? null : new HostDomain(denied);
	}

	synchronized boolean setInCheck(boolean value)
	{
		boolean prev = inCheck;
		inCheck = value;
		return prev;
	}

	boolean setCurrentThreadQuiet(boolean quiet)
	{
		Thread t = Thread.currentThread();
		boolean prev = quietThreads.containsKey(t);
		if (quiet)
			quietThreads.put(t, t);
		else
			quietThreads.remove(t);
		return prev;
	}

	/**
	 * Refuses a code base whose host is not allowed, or is denied.
	 */
	void checkEnabled(URL codeBase)
	{
		String host = codeBase.getHost();
		// Deny wins over allow: a host that is in both lists is refused.
		if (!allow.inDomain(host) || (deny != null && deny.inDomain(host))) {
			refuse("code base " + codeBase);
		}
	}

	void checkURLConnect(URL url)
	{
		checkConnect(url.getHost(), url.getPort());
	}

	public void checkPermission(Permission perm)
	{
		Thread t = Thread.currentThread();
		// A check raised by the manager's own work is passed.
		if (inCheck || checkingThreads.containsKey(t))
			return;
		// The thread is marked before the check, so any permission check raised inside it passes
		// instead of recursing. Such checks can come from the stack walk, URL parsing or the host
		// call.
		checkingThreads.put(t, t);
		try {
			check(perm);
		}
		finally {
			checkingThreads.remove(t);
		}
	}

	private void check(Permission perm)
	{
		AppletClassLoader loader = currentAppletLoader();
		// No applet class is on the stack, so runtime and host code pass.
		if (loader == null)
			return;

		if (inDoPrivileged() || reachesCodeBase(perm, loader.getCodeBase()))
			return;

		AppletSecurityContext context = AppletGroup.getAppletSecurityContext(loader);
		// refuse always throws, so the host is asked only when this thread is not quiet and the
		// applet has a context.
		if (quietThreads.containsKey(Thread.currentThread()) || context == null)
			refuse(perm.toString());

		if (debug)
			System.err.println("AppletSecurity: asking the host for " + perm);
		// Blocks until the host answers.
		if (!context.checkAccess(perm.toString()))
			refuse(perm.toString());
	}

	/**
	 * The loader of the innermost applet class on the stack, or null when there is none.
	 */
	private AppletClassLoader currentAppletLoader()
	{
		Class[] classes = getClassContext();
		// getClassContext lists the innermost frame first, so the first applet loader found
		// belongs to the nearest applet caller.
		for (int i = 0; i < classes.length; i++) {
			ClassLoader cl = classes[i].getClassLoader();
			if (cl instanceof AppletClassLoader)
				return (AppletClassLoader) cl;
		}
		return null;
	}

	private boolean inDoPrivileged()
	{
		DoPrivilegedActionWriter writer = new DoPrivilegedActionWriter();
		PrintWriter pw = new PrintWriter(writer);
		// The current stack is printed into the writer, which sets detectedDoPrivilegedString from
		// the text it receives.
		new Throwable().printStackTrace(pw);
		pw.flush();
		return writer.detectedDoPrivilegedString;
	}

	/**
	 * True for a connection to the code base's host, or a read under the folder of a file: code
	 * base.
	 */
	private boolean reachesCodeBase(Permission perm, URL codeBase)
	{
		if (codeBase == null)
			return false;
		if (perm instanceof SocketPermission) {
			String host = perm.getName();
			int colon = host.indexOf(':');
			// A SocketPermission name may carry ports after ':', as in "h:80" or "h:1024-"; only
			// the host part is compared.
			if (colon >= 0)
				host = host.substring(0, colon);
			return host.equalsIgnoreCase(codeBase.getHost());
		}
		// The JDK's HTTP client and image loading ask for a URLPermission instead.
		if (perm instanceof URLPermission) {
			try {
				return new URL(perm.getName()).getHost().equalsIgnoreCase(codeBase.getHost());
			}
			catch (MalformedURLException e) {
				return false;
			}
		}
		if (perm instanceof FilePermission && codeBase.getProtocol().equals("file")) {
			// For file:/d/app/ the folder is /d/app. For file:/d/app/x.html the path has no
			// trailing '/', so its parent /d/app is taken.
			String folder = new File(codeBase.getPath()).getPath();
			if (!codeBase.getPath().endsWith("/"))
				folder = new File(folder).getParent();
			// "-" covers every file below the folder, with read access only.
			return new FilePermission(folder + File.separator + "-", "read").implies(perm);
		}
		return false;
	}

	private void refuse(String what)
	{
		if (debug)
			System.err.println("AppletSecurity: refused " + what);
		throw new SecurityException(what);
	}
}
