/*
 * Manages groups of applet frames for a native host: the static table `history` maps an integer
 * group id to an AppletGroup, and each group maps integer frame ids to AppletFrame objects. The
 * public static entry points look up the group by id, create it on the first initApplet and drop
 * it once it holds no frames, then delegate to a synchronized instance method that returns one of
 * the int status codes. Native methods hand document, status and teardown requests to the host.
 * Class loaders and security contexts are found by scanning frames across all groups, so applets
 * can share a loader. init or the Mac* methods must run first to create the console, properties,
 * security manager and periodic thread.
 */
package COM.ibm.JEmpower.applet;

import COM.ibm.JEmpower.applet.http.HttpURLConnection;

import java.applet.Applet;
import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import COM.ibm.JEmpower.applet.http.HttpClient;

class AppletGroup
{
    /**
     * Status codes returned by the int entry points: INVALID_CONTEXT when no group has the id,
     * INVALID_APPLET when the frame id is unknown or the frame is in the wrong state,
     * INVALID_PARAMETER for a bad code base URL or failed frame creation, and EXCEPTION_OCCURRED
     * when writing an applet throws IOException.
     */
    static final int OK = 0;
    static final int INVALID_APPLET = 1;
    static final int INVALID_CONTEXT = 2;
    static final int INVALID_PARAMETER = 3;
    static final int EXCEPTION_OCCURRED = 997;
    /**
     * Only gates the trace that showDocument prints.
     */
    static boolean debug = false;
    /**
     * Keyed by Integer group id; getClassLoader and getAppletSecurityContext lock it while they
     * search all groups.
     */
    static Hashtable  history = new Hashtable();
    /**
     * Filled from the JavaNotes.properties file by MacInitLoadLibrary.
     */
    static Properties JavaNotesProperties = new Properties();
    /**
     * Keyed by Integer frame id; destroy sets it to null, so a destroyed group has to be removed
     * from history as well, which the static methods do.
     */
    Hashtable appletFrames;
    int id;
    static Console console;
    /**
     * Counts applets across all groups: incremented in initApplet once a frame is created and
     * decremented in destroyApplet.
     */
    static int totalApplets;
    /**
     * Daemon thread running AppletPeriodic, started by init or MacInitConsole and stopped by
     * jeQuit.
     */
    static Thread perThread = null;
    /**
     * Shared by every group; setAuthResponse stores credentials in it and wakes threads waiting on
     * its LOCK.
     */
    static AppletAuth auth = new AppletAuth();
    static AppletMessageHandler amh =
    			new AppletMessageHandler("appletloader");

    /**
     * Each new group installs the same shared authenticator as the HTTP default, so the default
     * does not change between groups.
     */
    AppletGroup(int id){
        this.id = id;
        appletFrames = new Hashtable();
        HttpURLConnection.setDefaultAuthenticator(auth);
    }

    void destroy(){
	appletFrames = null;
    }

    /**
     * The af argument is overwritten by the loop, so the caller's frame plays no part. Matching
     * ignores case, so a request for "Clock" finds an applet with name=clock. Frames with no
     * applet yet are skipped. When the security manager refuses the matching frame's code base,
     * the search moves on to the remaining frames and ends with null.
     */
    public Applet getApplet(AppletFrame af, String name) {
        AppletSecurity sm = (AppletSecurity) System.getSecurityManager();

        name = name.toLowerCase();
        for (Enumeration e = appletFrames.elements() ;
	     e.hasMoreElements() ;) {
            af = (AppletFrame)e.nextElement();

	    if (af.applet == null)
	    	continue;

	    String parName = af.applet.getParameter("name");
	    if (parName != null) parName=parName.toLowerCase();

	    // Only return the applet if its code base may be connected to.
	    if (name.equals(parName)) {
		try {
		    if (sm != null)
	    		sm.checkURLConnect(af.getCodeBase());
		    return af.applet;
		}
		catch (SecurityException xx) {
		}
	    }
        }
        return null;
    }


    /**
     * Unlike getApplet, a frame whose applet is not yet created still adds a null element. The
     * value returned when the quiet flag is set is treated as the previous state, so the finally
     * block clears the flag only when this call was the one that turned it on.
     */
    public Enumeration getApplets(AppletFrame caf)
    {
        AppletSecurity sm = (AppletSecurity) System.getSecurityManager();
        AppletFrame af;
        Vector v = new Vector();

	boolean isQuiet = false;
	if (sm != null)
	    isQuiet = sm.setCurrentThreadQuiet(true);
	try {
	    for (Enumeration e = appletFrames.elements() ;
		    e.hasMoreElements() ;) {
		af = (AppletFrame)e.nextElement();
		// Don't return applet that does not reside on CodeBase
		try {
		    if (sm != null)
			sm.checkURLConnect(af.getCodeBase());
		    v.addElement(af.applet);
		}
		catch (SecurityException xx) {
		}
	    }
	}
	finally {
	    if ((sm != null) && (!isQuiet)) 
		sm.setCurrentThreadQuiet(false);
	}
        return v.elements();
    }

    /**
     * The frame argument is unused. Only the URL's external form and the target, which may be
     * null, reach the host.
     */
    public void showDocument(AppletFrame af, URL url, String target) {
        if (debug) {
	   System.out.println("Show document request: " + url.toString() +
				    (target == null ? ""
						    : "  (" + target + ")"));
	}
	pShowDocument(url.toExternalForm(), target);
    }

    private native void pShowDocument(String url, String target);

    /**
     * The host status line is tried first, and the text goes to the console only when the native
     * call returns false. The console must already exist, created by init or MacInitConsole.
     */
    public void showStatus(AppletFrame af, String status) {
        if (pShowStatus(status)) {
	    return;
	}

	console.showStatus(status);
    }
    private native boolean pShowStatus(String status);

    /**
     * Returns the loader of the first frame in this group whose code base equals the argument, and
     * holds the appletFrames lock during the scan.
     */
    AppletClassLoader findClassLoader(URL codeBase) {
	synchronized (appletFrames) {
	    for (Enumeration e = appletFrames.elements();
		 e.hasMoreElements(); ) {
		AppletClassLoader loader =
			((AppletFrame)(e.nextElement())).loader;
	        if (codeBase.equals(loader.getCodeBase())){
		    return loader;
		}
	    }
	}
	return null;
    }
    /**
     * With a parent window the match is the embedder window's identity, and the code base is
     * ignored. A null parent falls back to matching by code base.
     */
    AppletClassLoader findClassLoader(URL codeBase, Window parent) {
	if (parent != null){
	    synchronized (appletFrames) {
		for (Enumeration e = appletFrames.elements();
		     e.hasMoreElements(); ) {
		    AppletClassLoader loader =
			((AppletFrame)(e.nextElement())).loader;
		    if (parent == loader.getEmbedder() ){
			return loader;
		    }
		}
	    }
	    return null;
	}
	else{
	    return findClassLoader(codeBase);
	}
    }

    /**
     * Reuse order is this group first, then any other group in history, and only then a new
     * loader. Applets from one code base therefore share a loader even across groups.
     */
    static AppletClassLoader getClassLoader(AppletGroup ag, URL codeBase) {
	AppletClassLoader loader = ag.findClassLoader(codeBase);
	if (loader != null) {
	    return loader;
	}
	// Search other groups for an available codeBase
	synchronized (history) {
	    for (Enumeration enm = history.elements();
		 enm.hasMoreElements(); ) {
		AppletGroup xag = (AppletGroup)enm.nextElement();
		if (xag != ag  &&  xag != null) {
		    loader = xag.findClassLoader(codeBase);
		    if (loader != null) {
			return loader;
		    }
                }
	    }
	}
	// None available, so make one.
	return new AppletClassLoader(codeBase);
    }
    /**
     * Unlike the two-argument form, a null parent always yields a new loader with no search. With
     * a parent, a loader embedded in the same window is reused from any group before a new one is
     * tied to that window.
     */
    static AppletClassLoader getClassLoader(AppletGroup ag, URL codeBase, Window parent) {
    	AppletClassLoader loader;
	if (parent != null) {
	    loader = ag.findClassLoader(codeBase, parent);
	    if (loader != null) {
		return loader;
	    }
	    // Search other groups for an available codeBase
	    synchronized (history) {
		for (Enumeration enm = history.elements();
		     enm.hasMoreElements(); ) {
		    AppletGroup xag = (AppletGroup)enm.nextElement();
		    if (xag != ag  &&  xag != null) {
			loader = xag.findClassLoader(codeBase, parent);
			if (loader != null) {
			    return loader;
			}
		    }
		}
	    }
	    // None available, so make one.
	    return new AppletClassLoader(codeBase, parent);
	}
	else {
	    return new AppletClassLoader(codeBase);
	}
    }

    /**
     * Matches the loader by identity and returns the security context of the first frame using it.
     */
    AppletSecurityContext findAppletSecurityContext(AppletClassLoader
							loader) {
	synchronized (appletFrames) {
	    for (Enumeration e = appletFrames.elements();
		 e.hasMoreElements(); ) {
		AppletFrame af = ((AppletFrame)(e.nextElement()));
		if (loader == af.loader) {
		    return af.security;
		}
	    }
	}
	return null;
    }

    /**
     * Loaders can be shared across groups, so this returns the context of the first frame found
     * using the loader, in history's enumeration order.
     */
    static AppletSecurityContext getAppletSecurityContext(AppletClassLoader
							      loader) {
	synchronized (history) {
	    for (Enumeration enm = history.elements();
		 enm.hasMoreElements(); ) {
		AppletGroup ag = (AppletGroup)enm.nextElement();
		if (ag != null){
		    AppletSecurityContext context =
			ag.findAppletSecurityContext(loader);
		    if (context != null) {
			return context;
		    }
		}
	    }
	}
	return null;
    }

    synchronized int initApplet(int fid, String[] argv) {
	// Initialize etc
	Hashtable aps = new Hashtable();
	URL theCodeBase = null;
	int j = 1;

	for ( ; j<argv.length ; j++) {
	    int k = argv[j].indexOf('=');
	    if (k < 0)
		break;
	    aps.put(argv[j].substring(0,k).toLowerCase(),
		    argv[j].substring(k+1));
	}

	try {
	    theCodeBase = new URL(argv[0]);
	} catch(MalformedURLException e) {
	    System.out.println(amh.getMessage("badurl",argv[0]));
	    return INVALID_PARAMETER;
	}

	// A null frame maps to INVALID_PARAMETER. In that case totalApplets is not incremented and
	// nothing is registered.
	AppletFrame af = AppletFrame.createAppletFrame(fid,
		theCodeBase,aps,this);
	if (af == null) {
	    return INVALID_PARAMETER;
	}

	totalApplets++;

	af.init();

	af.sendEvent(AppletFrame.APPLET_LOAD);
	af.sendEvent(AppletFrame.APPLET_INIT);
	// The frame is registered only after the LOAD and INIT events are sent. Because these methods
	// are synchronized on the group, no other synchronized call can look it up before then.
	appletFrames.put(new Integer(fid), af);
	return OK;
    }

    synchronized int resizeApplet(int fid, int width, int height) {
	AppletFrame af = (AppletFrame)appletFrames.get(new Integer(fid));
	if (af == null) {
	    return INVALID_APPLET;
	}
	af.appletResize(width, height, true);
	return OK;
    }

    /**
     * INVALID_APPLET covers both an unknown frame and a frame that has not failed, so OK means the
     * applet exists and has failed.
     */
    synchronized int appletFailed(int fid) {
	AppletFrame af = (AppletFrame)appletFrames.get(new Integer(fid));
	if (af == null || !af.hasFailed()) {
	    return INVALID_APPLET;
	}
	return OK;
    }

    /**
     * The applet's object graph is written with Java serialization to the output stream of a
     * connection opened on the location URL. A malformed location is an IOException, so it also
     * yields EXCEPTION_OCCURRED, and the outer finally still calls start on that path.
     */
    synchronized int serializeApplet(int fid, String location) {
	AppletFrame af = (AppletFrame)appletFrames.get(new Integer(fid));
	if (af == null || af.getApplet() == null) {
	    return INVALID_APPLET;
	}
	try {
	    URL url = new URL(location);
	    OutputStream os = url.openConnection().getOutputStream();
	    try {
		BufferedOutputStream bos = new BufferedOutputStream(os);
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		// The applet is stopped so its state is written while it is not running; the outer
		// finally block restarts it whether or not the write succeeded.
		af.getApplet().stop();
		oos.writeObject(af.getApplet());
		oos.flush();
	    } finally {
		// Closes the connection stream even when the write fails. The preceding flush is what
		// pushes the buffered bytes through before the close.
		os.close();
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	    return EXCEPTION_OCCURRED;
	} finally {
	    af.getApplet().start();
	}
	return OK;
    }

    /**
     * Requires an active applet. An applet that is not Externalizable gets a console message and
     * OK with nothing written. Unlike serializeApplet, the applet is not stopped, and only what
     * its writeExternal emits is stored.
     */
    synchronized int externalizeApplet(int fid, String location) {
	AppletFrame af = (AppletFrame)appletFrames.get(new Integer(fid));
	if (af == null || af.getApplet() == null
		|| !af.getApplet().isActive()) {
	    return INVALID_APPLET;
	}
	try {
	    Externalizable ext;

	    if (af.getApplet() instanceof Externalizable) {
		ext = (Externalizable)af.getApplet();
	    } else {
		System.out.println(amh.getMessage("notexternalizable"));
		return OK;
	    }

	    URL url = new URL(location);
	    OutputStream os = url.openConnection().getOutputStream();
	    try {
		BufferedOutputStream bos = new BufferedOutputStream(os);
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		ext.writeExternal(oos);

		oos.flush();
	    } finally {
		os.close();
	    }
	    return OK;
	} catch (IOException e) {
	    e.printStackTrace();
	    return EXCEPTION_OCCURRED;
	}
    }

    /**
     * getAppletFrame throws IllegalArgumentException for an unknown group or frame, so a null
     * result here means only that the frame has no embedder.
     */
    public static Window getAppletEmbedder(int groupID, int fid){
	Window w = null;
	AppletFrame af = AppletGroup.getAppletFrame(groupID, fid);
	if (af != null){
	    w = af.embedder;
	}
	return w;
    }


    /**
     * Passes the host's answer to the frame's security context.
     */
    synchronized int setSecurityResponse(int appletId, int status) {
	AppletFrame af = (AppletFrame)appletFrames.get(new Integer(appletId));
	if (af == null) {
	    return INVALID_APPLET;
	}
	af.security.setResponse(status);
	return OK;
    }


    synchronized int startApplet(int appletId) {
	AppletFrame af = (AppletFrame)appletFrames.get(new Integer(appletId));
	if (af == null) {
	    return INVALID_APPLET;
	}
	af.sendEvent(AppletFrame.APPLET_START);
	return OK;
    }

    synchronized int stopApplet(int appletId) {
	AppletFrame af = (AppletFrame)appletFrames.get(new Integer(appletId));
	if (af == null) {
	    return INVALID_APPLET;
	}
	af.sendEvent(AppletFrame.APPLET_STOP);
	return OK;
    }

    /**
     * The frame is hidden, counted out and unregistered before teardown, so later lookups by this
     * id fail. When getThreadGroup returns null (for example because the handler thread has
     * ended), teardown runs directly. Otherwise the group's monitor is held, which wait requires:
     * wait up to 100 ms, stop any threads still active, wait again, then destroy the native window
     * and the thread group. Any exception from that last step, such as destroy on a group that is
     * not empty, is swallowed and OK is still returned.
     */
    synchronized int destroyApplet(int appletId) {
        AppletFrame af = (AppletFrame)appletFrames.get(new Integer(appletId));
        if (af == null) {
            return INVALID_APPLET;
        }
	af.embedder.setVisible(false);
	totalApplets--;
	appletFrames.remove(new Integer(appletId));
		ThreadGroup th = af.handler.getThreadGroup();
		if(th == null){
			// stopLoading runs before QUITALL on both paths.
			af.stopLoading();
			af.sendEvent(AppletFrame.APPLET_QUITALL);
			pDestroyApplet(af, af.embeddingHwnd);
			af.embedder.removeNotify();
			return OK;
		}
		synchronized(th) {
			af.stopLoading();
			af.sendEvent(AppletFrame.APPLET_QUITALL);
			try {
				th.wait(100); // Give child threads a chance to finish
			}
			catch (InterruptedException ie) {
			}
			if (th.activeCount() > 0) {
			   	th.stop();
				try {
					th.wait(100); // Give child threads a chance to finish
				}
				catch (InterruptedException ie) {
				}
			}
			try {
				pDestroyApplet(af, af.embeddingHwnd);
				af.embedder.removeNotify();
				th.destroy();
			}
			catch (Exception e1) {}
		}
        return OK;
	}

    native void pDestroyApplet(AppletFrame af, int embeddingHwnd);

    /**
     * Sends STOP to every frame in the group. uniconifyApplets below sends START in the same way.
     */
    synchronized int iconifyApplets() {
        AppletFrame af;

        for (Enumeration e = appletFrames.elements() ; e.hasMoreElements() ;) {
            af = (AppletFrame)e.nextElement();
	    af.sendEvent(AppletFrame.APPLET_STOP);
        }
	return OK;
    }

    synchronized int uniconifyApplets() {
	AppletFrame af;

        for (Enumeration e = appletFrames.elements() ; e.hasMoreElements() ;) {
            af = (AppletFrame)e.nextElement();
	    af.sendEvent(AppletFrame.APPLET_START);	    
	}
	return OK;
    }

    /**
     * Each destroyApplet call removes its own entry from appletFrames while the keys enumeration
     * is still being read.
     */
    synchronized int destroyApplets() {
        for (Enumeration e = appletFrames.keys() ; e.hasMoreElements() ;) {
            Integer i = (Integer)e.nextElement();
	    destroyApplet(i.intValue());
	}
	return OK;
    }


    static native boolean pCallStartupMain(String r, String[] argv);

    /**
     * The startup routine r runs before the applet security manager is installed, and any error it
     * throws, including a missing native method, is ignored so startup continues.
     */
    static void init(String r, String[] argv) {
	console = new Console(amh);
	System.setProperties(new AppletProperties());
	if (r != null) {
	    try {
		pCallStartupMain(r, argv);
	    } catch (NoSuchMethodError e) {
		// Ignore
	    } catch (Throwable t) {
		// Ignore -- any exception means we should just continue
	    }
	}

	System.setSecurityManager(new AppletSecurity());

	// Marked as a daemon so it does not keep the JVM alive.
	perThread = new Thread( new AppletPeriodic(), "Periodic-Thread");
	perThread.setDaemon(true);
	perThread.start();
    }

    /**
     * Both this method and MacSyncConsole lock AppletGroup.class. A thread waiting in
     * MacSyncConsole releases that lock, and consoledone's notify wakes one such waiter once the
     * console exists. The periodic thread starts even when console creation fails.
     */
    static synchronized void MacInitConsole() {
	try {
	    console = new Console(amh);
	    consoledone();
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	perThread = new Thread( new AppletPeriodic(), "Periodic-Thread");
	perThread.setDaemon(true);
	perThread.start();
    }

    /**
     * Returns when notified by consoledone or when interrupted.
     */
    public static synchronized void MacSyncConsole() {
        try {
	    AppletGroup.class.wait();
	} catch (InterruptedException ee) {
	    //
	    //  Just wake up and continue.
	}
    }

    private static synchronized void consoledone() {
	AppletGroup.class.notify();
    }

    /**
     * A failed library load is only logged. If JavaNotes.properties cannot be read from the
     * working directory, the method returns before the system properties are replaced.
     */
    static synchronized void MacInitLoadLibrary() {
	String dllName = JEmpower.dllname;
	try {
	    System.loadLibrary(dllName);
	} catch (Throwable e) {
	    System.out.println("Load of dll failed: \""+
			       dllName + "\"");
	    e.printStackTrace();
	}
	/*
	  Load JavaNotes.properties
	  */
	try (FileInputStream in = new FileInputStream( "JavaNotes.properties" )) {
	    JavaNotesProperties.load( in );
	} catch (Throwable e) {
	    return; // Leave the system properties unchanged
	}
	System.setProperties(new AppletProperties());
    }

    /**
     * A security manager can be installed only once, so a second call reports the existing one
     * instead of failing.
     */
    static synchronized void MacSecurityManager() {
	try {
	    System.setSecurityManager(new AppletSecurity());
	} catch (Throwable e) {
	    System.out.println("Security manager already exists: "+
			       System.getSecurityManager());
	    e.printStackTrace();
	}
    }

    /**
     * Does nothing with the state it is given.
     */
    static void setConsoleState(int state) {
    }

    public static void showConsole() {
	console.setVisible(true);
    }
    public static void hideConsole() {
        console.setVisible(false);
    }


    /**
     * Throws IllegalArgumentException rather than returning null for an unknown group id.
     */
    public static AppletGroup getAppletGroup(int groupId) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup == null) {
	    throw new IllegalArgumentException();
	}
	return appletGroup;
    }

    public static AppletFrame getAppletFrame(int groupId, int appletId) {
	Integer intKey = new Integer(appletId);
	AppletFrame appletFrame =
	    (AppletFrame)AppletGroup.getAppletGroup(groupId).appletFrames.get(intKey);
	if (appletFrame == null) {
	    throw new IllegalArgumentException();
	}
	return appletFrame;
    }








    /**
     * Creates the group on its first applet. If that init fails and leaves the group with no
     * frames, the group is destroyed and removed, so no empty group lingers. A group that already
     * holds frames survives a failed init.
     */
    public static int initApplet(int groupId, int appletId,
				 String[] argv) {
	AppletGroup appletGroup;
	Integer intKey = new Integer(groupId);

	appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup == null) {
	    appletGroup = new AppletGroup(groupId);
	    history.put(intKey, appletGroup);
	}
	int theRC = appletGroup.initApplet(appletId, argv);
	if (theRC != OK && appletGroup.appletFrames.isEmpty()) {
	    appletGroup.destroy();
	    history.remove(intKey);
	}
	return theRC;

    }

    /**
     * Never throws. It returns null for an unknown group, an unknown frame, or a frame whose
     * applet is not yet created.
     */
    public static Object getApplet(int groupId, int appletId) {
	Applet applet = null;
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup;
	if ((appletGroup = (AppletGroup)history.get(intKey)) != null) {
	    intKey = new Integer(appletId);
	    AppletFrame appletFrame;
	    if ((appletFrame =
	         (AppletFrame)appletGroup.appletFrames.get(intKey)) != null) {
		applet = appletFrame.getApplet();	// Could be null
            }
        }
	return applet;
    }

    /**
     * Like the wrappers below, this returns INVALID_CONTEXT when the group id is unknown and
     * otherwise returns the instance method's code unchanged.
     */
    public static int resizeApplet(int groupId, int appletId, int width, int height) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    return appletGroup.resizeApplet(appletId, width, height);
	} else {
	    return INVALID_CONTEXT;
	}
    }
    public static int startApplet(int groupId, int appletId) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    return appletGroup.startApplet(appletId);
	} else {
	    return INVALID_CONTEXT;
	}
    }
    public static int stopApplet(int groupId, int appletId) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    return appletGroup.stopApplet(appletId);
	} else {
	    return INVALID_CONTEXT;
	}
    }
    /**
     * The group is dropped once it holds no frames, even when the result is INVALID_APPLET for an
     * id that was already gone.
     */
    public static int destroyApplet(int groupId, int appletId) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    int theRC = appletGroup.destroyApplet(appletId);
	    if (appletGroup.appletFrames.isEmpty()) {
		appletGroup.destroy();
		history.remove(intKey);
	    }
	    return theRC;
	} else {
	    return INVALID_CONTEXT;
	}
    }
    public static int iconifyApplets(int groupId) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    return appletGroup.iconifyApplets();
	} else {
	    return INVALID_CONTEXT;
	}
    }
    public static int uniconifyApplets(int groupId) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    return appletGroup.uniconifyApplets();
	} else {
	    return INVALID_CONTEXT;
	}
    }
    /**
     * Unlike destroyApplet, this removes the group unconditionally after tearing down its frames.
     */
    public static int destroyApplets(int groupId) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    int theRC = appletGroup.destroyApplets();
	    appletGroup.destroy();
	    history.remove(intKey);
	    return theRC;
	} else {
	    return INVALID_CONTEXT;
	}
    }
    public static int appletFailed(int groupId, int appletId) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    return appletGroup.appletFailed(appletId);
	} else {
	    return INVALID_CONTEXT;
	}
    }
    public static int serializeApplet(int groupId, int appletId,
				      String location)   {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    return appletGroup.serializeApplet(appletId, location);
	} else {
	    return INVALID_CONTEXT;
	}
    }
    public static int externalizeApplet(int groupId, int appletId,
				        String location) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    return appletGroup.externalizeApplet(appletId, location);
	} else {
	    return INVALID_CONTEXT;
	}
    }
    public static int setSecurityResponse(int groupId, int appletId, int status) {
	Integer intKey = new Integer(groupId);
	AppletGroup appletGroup = (AppletGroup)history.get(intKey);
	if (appletGroup != null) {
	    return appletGroup.setSecurityResponse(appletId, status);
	} else {
	    return INVALID_CONTEXT;
	}
    }

    /**
     * The lock must be held to call notifyAll, which wakes every thread waiting for credentials,
     * not just one.
     */
    public static int setAuthResponse(int authResponse,
		String userName, String password) {
	synchronized (auth.LOCK) {
		auth.setAuthInfo(authResponse, userName, password);
		auth.LOCK.notifyAll();
	}
	return OK;
    }

    /**
     * The periodic thread is stopped before the quit message is printed and the JVM exits with
     * status 0.
     */
    public static void jeQuit() {
	if (perThread != null) {
	    perThread.stop();
	    perThread = null;
	}
	System.out.println(amh.getMessage("quitmessage"));
        System.exit(0);
    }

    /**
     * Clears cached HTTP client settings and, when the applet security manager is installed,
     * resets it.
     */
    public static void flushCachedProperties() {
        HttpClient.resetProperties();

        AppletSecurity sm = (AppletSecurity) System.getSecurityManager();
        if(sm != null){
                sm.reset();
        }
    }

    /**
     * Indents four spaces per level, so tab 2 prints eight spaces before s.
     */
    static  void dumpLine(PrintStream o, int tab, String s) {
	for (int i = 0; i < tab; i++)
	    o.print("    ");
	o.println(s);
    }

    /*
      Dump unique strings from URL's in table.
      */

    private void dumpOneStateHelper(PrintStream o, int tab,
				    Hashtable h, String s) {
	// Prints nothing for a null or empty table. Otherwise it prints the heading at tab and each
	// key, which must be a URL, one level deeper.
	if (h == null || h.size() <= 0)
	    return;
	dumpLine(o, tab, s);
	tab++;
	for (Enumeration e = h.keys(); e.hasMoreElements() ;) {
	    URL u = (URL)e.nextElement();
	    dumpLine(o, tab, u.toString());
 	}
    }

    /**
     * Prints the group id, then each frame's own dump one level deeper.
     */
    void dumpState(PrintStream o, int tab) {
	dumpLine(o, tab, "AppletGroup id="+id);
	tab++;
	AppletFrame af;
	for (Enumeration e = appletFrames.elements() ;
		e.hasMoreElements() ;) {
            af = (AppletFrame)e.nextElement();
	    af.dumpState(o, tab);
	}
    }


    /**
     * The proxy line appears only when a proxy host is set. Under ClassLoader Info, the table c
     * gives each loader's dump once, because put returns null only the first time a loader is
     * added, even when the loader is shared by frames in several groups.
     */
    static void dumpAllStates(PrintStream o, int tab) {
	dumpLine(o, tab, "Java Debug Info");
	tab++;
	dumpLine(o, tab, "Proxy Info");
	if (HttpClient.proxyHost != null) {
	    dumpLine(o, tab+1, "HTTP: "+HttpClient.proxyHost+":"
		+HttpClient.proxyPort);
	}

	dumpLine(o, tab, "ClassLoader Info");
	Hashtable c = new Hashtable();
	for (Enumeration e = history.elements(); e.hasMoreElements() ;) {
	    AppletGroup ag = (AppletGroup)e.nextElement();
	    for (Enumeration f = ag.appletFrames.elements(); f.hasMoreElements() ;) {
		AppletFrame af = (AppletFrame)f.nextElement();
		AppletClassLoader cl = af.loader;
		if (c.put(cl,cl) == null) {
		    cl.dumpState(o, tab+1);
		}
	    }
	}

	// Each group then dumps its frames under Applet Info.
	dumpLine(o, tab, "Applet Info");
	Enumeration enm = history.elements();
	while (enm.hasMoreElements()) { // For each AG...
	    AppletGroup ag = (AppletGroup)enm.nextElement();
	    ag.dumpState(o, tab+1);
	}

	dumpLine(o, tab, "--End--");
    }
}
