/*
 * Hosts one applet inside a native embedding window and serves as both its stub and its context.
 * Callers queue lifecycle events with sendEvent. A handler thread started by init takes them off a
 * linked queue in run() and moves the applet through the status values DISPOSE, LOAD, INIT, START
 * and back again. Loading runs on a separate loader thread that also enters run() but branches to
 * runLoader, while the handler thread blocks on join until it finishes. Context requests such as
 * documents, status text and the applet lookup go to the shared AppletGroup, and images and audio
 * come from the class loader's resource loader.
 */
package COM.ibm.JEmpower.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Image;
import java.awt.Window;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class AppletFrame implements AppletContext, AppletStub, Runnable {

    /**
     * When set, debug() writes its messages to standard error and debug(String, Throwable) also
     * prints the stack trace.
     */
    static boolean debug = false;

    Applet applet;

    AppletClassLoader loader;

    /**
     * True when the next APPLET_INIT must call applet.init(). It is false after deserializing an
     * applet, because the stream already holds its state.
     */
    boolean doInit;

    /**
     * Set only when applet.init() actually ran for the current load. getApplet() returns null
     * until then.
     */
    boolean isAppletInited = false;

    /**
     * One of the APPLET_* status values. It starts at 0, which is APPLET_DISPOSE, so the first
     * load is allowed.
     */
    protected int status;

    Thread handler;

    /**
     * Values 0 to 8 serve both as event ids for the handler and as status values. The large values
     * below are event ids only.
     */
    public final static int APPLET_DISPOSE = 0;

    public final static int APPLET_LOAD = 1;

    public final static int APPLET_INIT = 2;

    public final static int APPLET_START = 3;

    public final static int APPLET_STOP = 4;

    public final static int APPLET_DESTROY = 5;

    public final static int APPLET_QUIT = 6;

    public final static int APPLET_ERROR = 7;

    public final static int APPLET_QUITALL = 8;

    public final static int APPLET_RESIZE_PARENT = 51233;

    public final static int APPLET_RESIZE = 51234;

    public final static int APPLET_LOADING = 51235;

    public final static int APPLET_LOADING_COMPLETED = 51236;

    Dimension appletSize = new Dimension(100, 100);

    Thread loaderThread = null;

    /**
     * Set by stopLoading when no loader thread is running. The next APPLET_LOAD is then skipped,
     * and the flag is cleared after each event is handled.
     */
    boolean loadAbortRequest = false;

    /**
     * Set when START arrives before the applet was initialized. hasFailed() reports it.
     */
    boolean appletFailed = false;

    URL documentURL;

    URL baseURL;

    /**
     * Applet attributes keyed by lowercase names, because getParameter lowercases every lookup.
     */
    Hashtable atts;

    AppletGroup group;

    /**
     * Native handle of the host window. It also serves as the applet id in dumpState and as input
     * to the security context.
     */
    int embeddingHwnd;

    Window embedder;
    
    AppletSecurityContext security;

    /**
     * Picks the code base in order: zipbase (only when it does not end in "/"), then codebase with
     * "/" appended, then the document's directory, and finally the document URL itself. For a
     * document file "/docs/page.html" the slash is at index 5, so the base becomes "/docs/". For
     * "/page.html" the slash is at 0 and for "/docs/" it is the last character, so both fall back
     * to the URL. A malformed candidate is ignored and the next rule is tried.
     */
    private static URL computeBaseURL(URL url, Hashtable atts) {
        URL base = null;
        String at = (String) atts.get("zipbase");
        if (at != null && !at.endsWith("/")) {
            try {
                base = new URL(url, at);
            } catch (MalformedURLException ex) {
            }
        }
        if (base == null) {
            at = (String) atts.get("codebase");
            if (at != null) {
                if (!at.endsWith("/"))
                    at = at + "/";
                try {
                    base = new URL(url, at);
                } catch (MalformedURLException ex) {
                }
            }
        }
        if (base == null) {
            at = url.getFile();
            int slash = at.lastIndexOf('/');
            if (slash > 0 && slash < at.length() - 1) {
                try {
                    base = new URL(url, at.substring(0, slash + 1));
                } catch (MalformedURLException ex) {
                }
            }
        }
        if (base == null) {
            base = url;
        }
        return base;
    }

    private AppletFrame(Window embedder, int embeddingHwnd, URL documentURL,
                        URL baseURL, Hashtable atts, AppletGroup group) {
        this.embedder = embedder;
        this.documentURL = documentURL;
        this.baseURL = baseURL;
        this.atts = atts;
        this.group = group;
        this.embeddingHwnd = embeddingHwnd;
        this.security = new AppletSecurityContext(group.id, embeddingHwnd);
    }

    static native Window pCreateEmbeddingWindow(int parentHwnd);

    static native void pHideEmbeddingWindow(int embeddingHwnd);

    /**
     * Factory for frames. It returns null without creating a native window when the installed
     * AppletSecurity refuses the computed code base.
     */
    static AppletFrame createAppletFrame(int hwnd, URL documentURL,
                                         Hashtable atts, AppletGroup agroup) {
        URL codeBase = computeBaseURL(documentURL, atts);

        if (codeBase == null)
            return null;

        AppletSecurity security = (AppletSecurity)
                                  System.getSecurityManager();

        if (security != null) {
            try {
                security.checkEnabled(codeBase);
            } catch (SecurityException ex) {
                return null;
            }
        }

        Window embedder = pCreateEmbeddingWindow(hwnd);

        return new AppletFrame(embedder, hwnd, documentURL,
                               codeBase, atts, agroup);
    }

    public String getParameter(String name) {
        // Lowercasing the name makes lookups case-insensitive. For example, "ReadExternalData" is
        // looked up as "readexternaldata".
        return (String) atts.get(name.toLowerCase());
    }

    public URL getDocumentBase() {
        return documentURL;
    }

    public URL getCodeBase() {
        return baseURL;
    }

    protected String getCode() {
        return getParameter("code");
    }

    protected String getJarFiles() {
        return getParameter("archive");
    }

    protected String getSerializedObject() {
        return getParameter("object");
    }

    protected String getExternalData() {
        return getParameter("ReadExternalData");
    }

    native void pUpdateFrame();

    /**
     * Width and height attributes override the 100x100 default, and a value that does not parse
     * leaves the default in place. The handler thread lives in a child of the loader's thread
     * group and is named after the code attribute, so it and any threads the applet creates are
     * grouped per applet.
     */
    public void init() {
        embedder.setLayout(new BorderLayout());

        String sw = getParameter("width");
        if (sw != null) {
            try {
              appletSize.width = Integer.valueOf(sw).intValue();
            } catch (NumberFormatException e) {
              debug("invalid width parameter");
            }
        }
        sw = getParameter("height");
        if (sw != null) {
            try {
              appletSize.height = Integer.valueOf(sw).intValue();
            } catch (NumberFormatException e) {
              debug("invalid height parameter");
            }
        }

        loader = AppletGroup.getClassLoader(group, getCodeBase(), embedder);
        String appletId = "applet-" + getCode();

        ThreadGroup tg = new ThreadGroup(loader.getThreadGroup(),
                                   "threadgroup " + appletId);
        handler = new Thread(tg, this, "thread " + appletId);
        handler.start();

        // The embedder gets its native peer but stays hidden. It is shown only when APPLET_INIT
        // succeeds.
        embedder.addNotify();
        embedder.setVisible(false);
        pUpdateFrame();
    }

    /**
     * Returns a new Dimension, so callers cannot change appletSize through it.
     */
    public java.awt.Dimension minimumSizeHandler() {
        return new Dimension(appletSize.width, appletSize.height);
    }

    /**
     * Head of a singly linked FIFO of pending events. Each queued Event's target field points to
     * the next event, and null marks the tail.
     */
    Event queue = null;

    public void sendEvent(int id) {
        sendEvent(new Event(null, id, null));
    }

    /**
     * Appends at the tail by following target links. Only a push onto an empty queue needs
     * notifyAll, because the handler waits only while the queue is null. The event passed in must
     * have a null target, or the chain would continue past it.
     */
    protected synchronized void sendEvent(Event e) {
        if (queue != null) {
            Event ptr = queue;
            while (ptr.target != null)
                ptr = (Event) ptr.target;
            ptr.target = e;
        } else {
            e.target = queue;
            queue = e;
            this.notifyAll();
        }
    }

    /**
     * Blocks until an event is queued, then unlinks the head. Its target is reset to this frame,
     * so the returned event no longer points into the queue.
     */
    synchronized Event getNextEvent() throws InterruptedException {
        while (queue == null)
            this.wait();
        Event e = queue;
        queue = (Event) queue.target;
        e.target = this;
        return e;
    }

    public void show() {
        embedder.show();
    }

    /**
     * Two threads enter here. The loader thread goes to runLoader and exits. The handler thread
     * loops on events until QUIT, QUITALL, an interrupt or ThreadDeath. Both threads run one
     * priority above the handler's original priority.
     */
    public void run() {

        Thread me = Thread.currentThread();
        if (me == loaderThread) {
            runLoader();
            return;
        }

        int pri = me.getPriority();
        me.setPriority(pri + 1);

        while (true) {

            Event event;
            try {
                event = getNextEvent();
            } catch (InterruptedException ex) {
                // exit applet frame thread
                showAppletStatus("bail");
                return;
            }

            try {
                switch (event.id) {

                case APPLET_QUIT:
                    return;

                // No break here: after the native parent is resized, control falls into
                // APPLET_RESIZE so the embedder is resized and laid out as well.
                case APPLET_RESIZE_PARENT:
                    pResize(appletSize.width, appletSize.height);
                case APPLET_RESIZE:
                    embedder.resize(appletSize);
                    embedder.setLocation(0, 0);
                    embedder.validate();
                    break;

                case APPLET_LOAD:
                    // The handler waits on join, so no other queued event is processed until
                    // loading ends. A prior abort request skips the load entirely.
                    isAppletInited = false;
                    if (okToLoad() && loaderThread == null) {
                        Thread t = new Thread(this, "AppletLoader");
                        setLoaderThread(t);
                        loaderThread.setPriority(pri + 1);
                        loaderThread.start();
                        loaderThread.join();
                        setLoaderThread(null);
                    }
                    break;

                case APPLET_INIT:
                    // INIT needs a loaded applet. After an error, a null status text leaves the
                    // error message on display.
                    if (status != APPLET_LOAD || applet == null) {
                        showAppletStatus(status == APPLET_ERROR ? null
                                                                : "notloaded");
                    } else {
                        show();

                        applet.resize(appletSize);

                        // For a deserialized applet, init() is skipped the first time. doInit then
                        // becomes true, so a re-init after DESTROY does call init().
                        if (doInit) {
                            applet.init();
                            isAppletInited = true;
                        }
                        doInit = true;

                        embedder.validate();

                        // External data is read only into applets that implement Externalizable.
                        // If opening or reading the URL fails, the exception reaches the generic
                        // handler below and status stays APPLET_LOAD.
                        String extobject = getExternalData();
                        if (extobject != null) {
                            if (applet instanceof Externalizable) {
                                Externalizable ext = (Externalizable) applet;
                                InputStream in = new URL(extobject)
                                                 .openConnection()
                                                 .getInputStream();
                                try {
                                    ext.readExternal(new
                                                     ObjectInputStream(in));
                                } finally {
                                    in.close();
                                }
                            }
                        }
                        status = APPLET_INIT;
                        showAppletStatus("inited");
                    }
                    break;

                case APPLET_START:
                    // Starting an applet that was never initialized marks the frame as failed and
                    // hides both the AWT and the native embedding window.
                    if (status != APPLET_INIT) {
                        showAppletStatus(status == APPLET_ERROR ? null
                                                                : "notinited");
                        appletFailed = true;
			embedder.setVisible(false);
			pHideEmbeddingWindow(embeddingHwnd);
                    } else {
                        applet.resize(appletSize);
                        applet.start();
                        embedder.validate();
                        applet.setVisible(true);
                        status = APPLET_START;
                        showAppletStatus("started");
                    }
                    break;

                case APPLET_DISPOSE:
                    // Dispose is accepted only from LOAD, meaning after a load or a destroy. It
                    // removes the applet and disposes the embedder window.
                    if (status != APPLET_LOAD) {
                        showAppletStatus(status == APPLET_ERROR ? null
                                                             : "notdestroyed");
                    } else {
                        status = APPLET_DISPOSE;
                        if (applet != null) {
                            embedder.remove(applet);
                        }
                        showAppletStatus("disposed");
                        embedder.dispose();
                    }
                    break;

                case APPLET_STOP:
                    if (status != APPLET_START) {
                        showAppletStatus(status == APPLET_ERROR ? null
                                                                : "notstarted");
                    } else {
                        // Stopping returns status to INIT, so the applet can be started again or
                        // destroyed.
                        status = APPLET_INIT;
                        applet.setVisible(false);
                        applet.stop();
                        showAppletStatus("stopped");
                    }
                    break;

                case APPLET_DESTROY:
                    if (status != APPLET_INIT) {
                        showAppletStatus(status == APPLET_ERROR ? null
                                                                : "notstopped");
                    } else {
                        // Destroying returns status to LOAD, which allows INIT or DISPOSE next.
                        status = APPLET_LOAD;
                        applet.destroy();
                        showAppletStatus("destroyed");
                    }
                    break;

                case APPLET_QUITALL:
                    // Walks down from the current status one step at a time: START to INIT to LOAD
                    // to DISPOSE. A frame in START therefore gets stop, destroy and dispose in
                    // order. From DISPOSE or ERROR nothing runs, and the thread exits in every
                    // case.
                    if (status == APPLET_START) {
                        status = APPLET_INIT;
                        applet.setVisible(false);
                        applet.stop();
                        showAppletStatus("stopped");
                    }
                    if (status == APPLET_INIT) {
                        status = APPLET_LOAD;
                        applet.destroy();
                        showAppletStatus("destroyed");
                    }
                    if (status == APPLET_LOAD) {
                        status = APPLET_DISPOSE;
                        if (applet != null) {
                            embedder.remove(applet);
                        }
                        applet = null;
                        showAppletStatus("disposed");
                        embedder.dispose();
                    }
                    return; // just exit thread
                }
            } catch (ThreadDeath ex) {
                if (applet != null) {
		    applet.destroy();
		    embedder.remove(applet);
                }
                applet = null;
                embedder.dispose();
                showAppletStatus("death");
                // exit applet frame thread
                return;
            } catch (Exception ex) {
                String s = ex.getMessage();
                if (s == null)
                    showAppletStatus("exception", ex.getClass().getName());
                else
                    showAppletStatus("exception2", ex.getClass().getName(), s);
                showAppletException(ex);
            } catch (Error ex) {
                String s = ex.getMessage();
                if (s == null)
                    showAppletStatus("error", ex.getClass().getName());
                else
                    showAppletStatus("error2", ex.getClass().getName(), s);
                showAppletException(ex);
            }
            // An abort request lasts only until the current event finishes. A request made while
            // some other event was being handled is dropped here.
            clearLoadAbortRequest();
        }
    }

    private void runLoader() {
        // Loading is allowed only from DISPOSE, either the initial state or after a dispose or an
        // interrupted load.
        if (status != APPLET_DISPOSE) {
            showAppletStatus(status == APPLET_ERROR ? null : "notdisposed");
            return;
        }

        // Status becomes LOAD before anything is fetched. Every exit below posts
        // APPLET_LOADING_COMPLETED, including the early returns inside the try, through its
        // finally.
        embedder.postEvent(new Event(this, APPLET_LOADING, null));
        status = APPLET_LOAD;

        String jarFileList = getJarFiles();
        if (jarFileList != null) {
            debug("archive parameter is \"" + jarFileList + "\"");
            AppletResourceLoader resloader = loader.getResourceLoader();
            // The archive attribute is a comma-separated list, and each entry is trimmed. An
            // archive that fails to load is only logged in debug mode, and loading continues with
            // the rest. For example, "a.jar, b.jar" loads "a.jar" and "b.jar" against the code
            // base.
            StringTokenizer st = new StringTokenizer(jarFileList, ",", false);
            while (st.hasMoreTokens()){
                String jarFile = st.nextToken().trim();
                debug("load archive for codebase "+ getCodeBase() + ", file " + jarFile);
                try { resloader.loadJar(getCodeBase(), jarFile); }
                catch (IOException ex) { debug("error loading archive " + jarFile,ex); }
            }
        }

        String serializedObject = getSerializedObject();
        String code = getCode();

        // Exactly one of code and object must be present. Both or neither ends the load with
        // status APPLET_ERROR.
        if (code != null && serializedObject != null) {
            status = APPLET_ERROR;
            System.err.println(amh.getMessage("runloader.err"));  
            System.out.println(amh.getMessage("runloader.err"));  
            embedder.postEvent(new Event(this, APPLET_LOADING_COMPLETED, null));
            return;
        }

        if (code == null && serializedObject == null) {
            status = APPLET_ERROR;
            System.out.println("Both code & serName are null"); 
            System.err.println("Both code & serName are null"); 
            showAppletLog("nocode");
            embedder.repaint();
            embedder.postEvent(new Event(this, APPLET_LOADING_COMPLETED, null));
            return;
        }

        boolean loaded = false;

        try {

            Class clazz = null;

            if (code != null) {
                clazz = loader.loadCode(code);

                // On this return status stays APPLET_LOAD with no applet, so a later INIT reports
                // "notloaded".
                if (clazz == null)
                    return;

                applet = (Applet) clazz.newInstance();
                if (applet==null) { 
                  System.err.println("clazz.newInstance returned null"); 
                  System.out.println("clazz.newInstance returned null"); 
                } else doInit = true;
            } else {
                InputStream in = null;
                try {
                in = loader.getResourceAsStream(serializedObject);
                // This inner catch takes every exception from reading the serialized applet, so
                // the outer ClassNotFoundException and related clauses apply only to the code
                // path. The stream is closed in finally either way.
                applet = (Applet) new AppletObjectInputStream(in, 
                                                              loader).readObject();
                    if (applet==null) { 
                      System.err.println("serObject/applet is null"); 
                      System.out.println("serObject/applet is null"); 
                    }
                    doInit = false;
            } catch (Exception e) {
                    status = APPLET_ERROR;
                    System.err.println(amh.getMessage("runloader.exception",serializedObject));
                    e.printStackTrace();
                    return;
                } finally {
                    if (in != null)
                        in.close();
                }
            }

            // Thread.interrupted() clears the flag, which stopLoading may have set during the
            // load. An interrupted load discards the applet and returns to DISPOSE, and the flag
            // is set again so the interruption stays visible.
            if (Thread.interrupted()) {
                try {
                    status = APPLET_DISPOSE;
                    applet = null;
                    showAppletStatus("death");
                } finally {
                    Thread.currentThread().interrupt();
                }
            } else {
                loaded = true;
            }
        } catch (ClassNotFoundException ex) {
            status = APPLET_ERROR;
            showAppletLog("notfound", code);
            showAppletException(ex);
        } catch (InstantiationException ex) {
            status = APPLET_ERROR;
            showAppletLog("nocreate", code);
            showAppletException(ex);
        } catch (IllegalAccessException ex) {
            status = APPLET_ERROR;
            showAppletLog("noconstruct", code);
            showAppletException(ex);
        } catch (Exception ex) {
            status = APPLET_ERROR;
            String s = ex.getMessage();
            if (s == null)
                showAppletStatus("exception", ex.getClass().getName());
            else
                showAppletStatus("exception2", ex.getClass().getName(), s);
            showAppletException(ex);
        } catch (ThreadDeath ex) {
            status = APPLET_ERROR;
            showAppletStatus("death");
        } catch (Error ex) {
            status = APPLET_ERROR;
            String s = ex.getMessage();
            if (s == null)
                showAppletStatus("error", ex.getClass().getName());
            else
                showAppletStatus("error2", ex.getClass().getName(), s);
            showAppletException(ex);
        } finally {
            // This event is posted before the applet is attached below, so listeners receive it
            // while the applet is not yet in the embedder.
            embedder.postEvent(new Event(this, APPLET_LOADING_COMPLETED, null));
        }

        // the applet is attached only after a load that was not interrupted
        if (loaded) {
            if (applet == null) {
               System.out.println("Applet is null!");
            } else {
               // The applet is added hidden with this frame as its stub. It becomes visible only
               // on APPLET_START.
               applet.setStub(this);
               applet.setVisible(false);
               embedder.add("Center", applet);
               showAppletStatus("loaded");
               embedder.validate();
            }
        }
    }

    /**
     * Interrupts a load in progress. With no loader thread, it leaves a request that skips the
     * next APPLET_LOAD.
     */
    protected synchronized void stopLoading() {
        if (loaderThread != null)
            loaderThread.interrupt();
        else
            setLoadAbortRequest();
    }

    protected synchronized boolean okToLoad() {
        return !loadAbortRequest;
    }

    protected synchronized void clearLoadAbortRequest() {
        loadAbortRequest = false;
    }

    protected synchronized void setLoadAbortRequest() {
        loadAbortRequest = true;
    }

    private synchronized void setLoaderThread(Thread t) {
        loaderThread = t;
    }

    public boolean isActive() {
        return status == APPLET_START;
    }

    public boolean hasFailed() {
        return appletFailed;
    }

    public Applet getApplet() {
        // Hides the applet from other applets until init() has run. A deserialized applet
        // therefore stays hidden after its first INIT.
        return isAppletInited ? applet : null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int w, int h) {
        appletResize(w, h, false);
    }

    /**
     * Stores the new size and queues a resize event. The handler reads appletSize, not the event's
     * preferred-size argument. With parentFirst set, the native parent is resized before the
     * embedder.
     */
    public void appletResize(int w, int h, boolean parentFirst) {
        appletSize.width = w;
        appletSize.height = h;
        int id = parentFirst ? APPLET_RESIZE_PARENT : APPLET_RESIZE;
        sendEvent(new Event(null, id, embedder.getPreferredSize()));
    }

    private native void pResize(int width, int height);

    String currentStatus = null;

    /**
     * Builds the status text from the applet's name attribute, or its class name, or a no-applet
     * format. A null message keeps the previous text and shows it again through the group.
     */
    protected void showAppletStatus1(String s) {
        if (s != null) {
            if (applet == null) {
                currentStatus = amh.getMessage("shownoappletstatusfmt", s);
            } else {
                String str = getParameter("name");
                if (str == null)
                    str = applet.getClass().getName();
                currentStatus = amh.getMessage("showappletstatusfmt", str, s);
            }
        }
        if (currentStatus != null) {
            getAppletContext().showStatus(currentStatus);
        }
    }

    protected void showAppletStatus(String s) {
        // A null key passes through as null, which only redisplays the current status.
        showAppletStatus1((s == null) ? null : amh.getMessage(s));
    }

    protected void showAppletStatus(String s, Object p1) {
        showAppletStatus1(amh.getMessage(s, p1));
    }

    protected void showAppletStatus(String s, Object p1, Object p2) {
        showAppletStatus1(amh.getMessage(s, p1, p2));
    }

    protected void showAppletLog(String s) {
        showAppletLog1(amh.getMessage(s));
    }

    protected void showAppletLog(String s, Object p1) {
        showAppletLog1(amh.getMessage(s, p1));
    }

    /**
     * Shows the message as status and also prints it to standard error, using the same naming
     * rules as the status text.
     */
    protected void showAppletLog1(String s) {
        showAppletStatus1(s);
        String str;
        if (applet == null) {
            str = amh.getMessage("shownoappletlogfmt", s);
        } else {
            str = getParameter("name");
            if (str == null)
                str = applet.getClass().getName();
            str = amh.getMessage("showappletlogfmt", str, s);
        }
        System.err.println(str);
    }

    protected void showAppletException(Throwable t) {
        JEmpower.printStackTrace(t);
        embedder.repaint();
    }

    /**
     * Entering the applet area shows its last status again, and leaving it clears the status line.
     */
    public boolean mouseEnterHandler(Event e, int x, int y) {
        getAppletContext().showStatus(currentStatus);
        return true;
    }

    public boolean mouseExitHandler(Event e, int x, int y) {
        getAppletContext().showStatus("");
        return true;
    }

    /**
     * Produces one "key=value" entry per attribute, plus a final "!source!=" entry holding the
     * document base, which is why the array has size()+1 slots. It pairs keys and values by
     * position across the two enumerations. For example, attributes {code=A.class} give
     * ["code=A.class", "!source!=" followed by the document URL].
     */
    String[] asStringArray() {
        String[] result = new String[atts.size() + 1];
        Enumeration e = atts.keys();
        Enumeration f = atts.elements();
        int i = 0;
        final int limit = atts.size();

        while (i < limit) {
            String key = e.nextElement().toString();
            String value = f.nextElement().toString();
            result[i++] = key + "=" + value;
        }
        result[i] = "!source!=" + getDocumentBase();

        return result;
    }

    public AudioClip getAudioClip(URL url) {
        return loader.getResourceLoader().getAudioClip(url);
    }

    public Image getImage(URL url) {
        return loader.getResourceLoader().getImage(url);
    }

    public Applet getApplet(String name) {
        return group.getApplet(this,name);
    }

    public Enumeration getApplets() {
        return group.getApplets(this);
    }

    public void showDocument(URL url) {
        showDocument(url, "_top");
    }

    public void showDocument(URL url, String target) {
        group.showDocument(this, url, target);
    }

    public void showStatus(String status) {
        group.showStatus(this, status);
    }

    Hashtable streams = new Hashtable();

    /**
     * A null stream removes the key, because a Hashtable cannot store a null value. getStream
     * returns null for a key that is not present.
     */
    public void setStream(String key, InputStream stream) {
        if (stream == null)
            streams.remove(key);
        else
            streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }

    /**
     * Writes a header with the id and the status name, with the last status text appended when
     * there is one. The loader, URLs and every attribute follow at lc+1. A status with no name in
     * the switch prints as "unknown(n)".
     */
    void dumpState(PrintStream ps, int lc) {
        String sts;
        switch (status) {
        case APPLET_DISPOSE:sts = "dispose"; break;
        case APPLET_LOAD:   sts = "load"; break;
        case APPLET_INIT:   sts = "init"; break;
        case APPLET_START:  sts = "start"; break;
        case APPLET_STOP:   sts = "stop"; break;
        case APPLET_DESTROY:sts = "destroy"; break;
        case APPLET_ERROR:  sts = "error"; break;
        default:
            sts = "unknown(" + status + ")";
            break;
        }
        if (currentStatus != null)
            sts += "(" + currentStatus + ")";
        AppletGroup.dumpLine(ps, lc, "Applet id=" + embeddingHwnd + " status=" + sts);
        lc++;
        AppletGroup.dumpLine(ps, lc, "loader=" + loader.toString());
        AppletGroup.dumpLine(ps, lc, "url=" + documentURL.toString());
        AppletGroup.dumpLine(ps, lc, "codebase=" + baseURL.toString());

        Enumeration enumt = atts.keys();
        while (enumt.hasMoreElements()) {
            String str = (String)enumt.nextElement();
            AppletGroup.dumpLine(ps, lc, str + "=" + atts.get(str));
        }
    }

    static void debug(String msg) {
        if (debug)
            System.err.println("AppletFrame:::" + msg);
    }

    /**
     * In debug mode the stack trace is printed before the message.
     */
    static void debug(String msg, Throwable t) {
        if (debug) {
            t.printStackTrace();
            debug(msg);
        }
    }

    /**
     * Resolves the message keys used by the status and log methods, such as "loaded" or
     * "notfound", with up to two arguments.
     */
    private static AppletMessageHandler amh = new AppletMessageHandler("appletloader");

}
