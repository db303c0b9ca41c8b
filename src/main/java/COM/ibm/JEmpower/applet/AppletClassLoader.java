/*
 * Loads applet classes for one code base. A class is looked up among classes already defined, then
 * on the system class path, then among raw byte buffers queued by defineClassFromBytes, and
 * finally fetched from a URL built from the code base. The downloaded bytes are then defined as a
 * class. The steps that define or download classes run under one static lock shared by every
 * instance, so those steps are serialized across all code bases. Resources come from the system
 * class path first and otherwise from the AppletResourceLoader, and each loader lazily creates a
 * daemon thread group for its applets.
 */
package COM.ibm.JEmpower.applet;

import java.awt.Window;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 ***************************************************************************
 * An AppletClassLoader is associated with every codebase.  This is what
 * actually loads up classes for the corresponding applets, from the
 * codebase url.
 ***************************************************************************
 */

public class AppletClassLoader extends ClassLoader {

    /* ------------ */
    /* ATTRIBUTES   */
    /* ------------ */

    // Debugging flags.
    static boolean debug              = false;
    /**
     * Static, so one monitor guards downloads and definitions in every AppletClassLoader at once;
     * the private loadClass takes it again inside loadCode and findClassJ, which works because
     * Java monitors are reentrant.
     */
    static Object  lock               = new Object();
    Vector         archives           = new Vector();
    static boolean verboseClassLoading= false;

    // The code base URL.
    URL    base;

    // The parent applet's window.
    Window embedder;

    // The resource loader associated with this classloader.
    AppletResourceLoader resources;

    // The ubiquitous ThreadGroup
    AppletThreadGroup threadGroup;

    // Class bytes waiting to be defined, keyed by class name
    // and by the entry itself.
    protected Hashtable rawClasses    = new Hashtable();


    /* --------------  */
    /* CONSTRUCTORS    */
    /* --------------  */

    /**
     ***********************************************************************
     * Constructor for AppletClassLoader.  Provides a classloader for an
     * applet from a specified URL base.  
     ***********************************************************************
     */

    protected AppletClassLoader(URL base) { 

        this.base      = base;
        this.resources = new AppletResourceLoader(this);
    }

    protected AppletClassLoader(final URL base, final Window embedder) { 

        this.base      = base;
        this.embedder  = embedder;
        this.resources = new AppletResourceLoader(this);
    }

    /**
     * Unlike the other two constructors, this one reuses a resource loader supplied by the caller
     * instead of creating one bound to this loader, and it leaves the embedder null.
     */
    protected AppletClassLoader(final URL base, final AppletResourceLoader resources) {

        this.base      = base;
        this.resources = resources;
    }

    protected URL getCodeBase() {

        return base;
    }

    protected Window getEmbedder() {

        return embedder;
    }

    /**
     ************************************************************************
     * loadClass - load an applet class from the given URL.
     ***********************************************************************
     */

    private Class loadClass(String className, URL appletUrl) throws IOException {

        int    count               = 0;
        int    contentLength       = 0;
        int    bytesRead           = 0;
        // With no Content-Length the buffer starts at 4096 bytes and doubles each time it fills: a
        // 10000-byte class grows it from 4096 to 8192 to 16384, and only the first 10000 bytes
        // reach defineClass.
        int    initialBufferLength = 0x1000;
        Class  justLoadedClass     = null;
        byte[] buffer              = null;

        synchronized (lock) {

            InputStream stream = null;

            try  {
                URLConnection connection = appletUrl.openConnection();

                // Reading class bytes must not raise any dialog or prompt.
                connection.setAllowUserInteraction(false);

                stream = connection.getInputStream();

                // When the server gives a length, the buffer is sized exactly and the loop stops
                // as soon as it is full, without waiting for end of stream.
                if ((contentLength = connection.getContentLength()) == -1)
                    buffer = new byte[initialBufferLength];
                else
                    buffer = new byte[contentLength];

                Thread theThread = Thread.currentThread();

                while((count = stream.read(buffer, bytesRead, buffer.length - bytesRead)) >= 0) {

                    // isInterrupted does not clear the flag, so the check after the loop still
                    // sees it and throws instead of defining a partly read class.
                    if (theThread.isInterrupted())
                        break;

                    bytesRead += count;

                    if (bytesRead == buffer.length) {

                        if (contentLength >= 0)
                            break;
                        else {

                            byte[] newBuffer = new byte[bytesRead * 2];

                            System.arraycopy(buffer, 0, newBuffer, 0, bytesRead);

                            buffer = newBuffer;
                        }
                    }
                }

                if (theThread.isInterrupted())
                    throw new AppletIOException("loadclass.throw.interrupted", appletUrl);

                // Only the first bytesRead bytes are defined; the unused tail of a doubled buffer
                // is ignored.
                justLoadedClass = defineClass(className, buffer, 0, bytesRead);
            } 
            catch (IOException e) {

                // IOExceptions reach the caller unchanged; anything else thrown while reading or
                // defining, such as a ClassFormatError, is printed and replaced by an
                // AppletIOException naming the URL.
                if (debug)
                    e.printStackTrace();

                throw e;
            } 
            catch (Throwable err) {
                err.printStackTrace();
                throw new AppletIOException("loadclass.throw.notloaded", appletUrl);
            } 
            finally {

                // The stream is closed on every path, whether the load succeeded or failed.
                if (stream != null)
                    stream.close();
            }

            return justLoadedClass;
        }
    }

    /*
     * Load the class without resolving it.
     *
     * @param name the name of the class.
     */
    public Class loadClass(String name) throws ClassNotFoundException {

        return loadClass(name, false);
    }

    /*
     * Look for an already loaded or system class first, then for one
     * from the code base.
     *
     * @param resolveClass true if the class has to be resolved.
     */
    protected Class loadClass(String name, boolean resolveClass) throws ClassNotFoundException {

        // A system class found here is returned at once, so resolveClass is applied only to
        // classes that were already loaded or that findClassJ supplies.
        Class c = findLoadedClass(name);

        if (c == null) {

            try {

                return findSystemClass(name);

            } catch (ClassNotFoundException e) {

                // findClassJ reports its own failures and returns null, which becomes the
                // ClassNotFoundException below.
                c = findClassJ(name);
            }
        }

        if (c == null)
            throw new ClassNotFoundException(name);
        else if (resolveClass)
            resolveClass(c);

        return c;
    }

    /*
     * Load the class, given filename info and the URL of the
     * classloader.
     */
    private Class loadCode(String path, String suffix, String className) 
                           throws ClassNotFoundException, IOException {

        // Lookup order: a class already defined, then queued raw bytes, then the system class
        // path, then a download from the code base plus path and suffix.
        synchronized (lock) {

            Class c = findLoadedClass(className);

            if (c != null)
               return c;

            AppletClassEntry entry = (AppletClassEntry) 
                                  rawClasses.get(className);

            if (entry != null) {

                try {

                    // The queued entry is used at most once: the finally removes its name key even
                    // when defineClass throws, so a later request will not find the same buffer
                    // again.
                    c = super.defineClass(entry.classBuf, entry.start, entry.len);

                    if (entry.ids != null) {

	                // Signer identities are attached only when the entry carries them;
	                // defineClassFromBytes queues its entries with none.
	                setSigners(c, entry.ids);
                    }
                } 
                finally {
                    rawClasses.remove(className);
                }

                return c;
            }

            // Package access is checked on the package part before any download; a class in the
            // default package has no dot and skips the check.
            SecurityManager security = System.getSecurityManager(); 

            if (security != null) {

        	/* check package access on the precise class */
                int col = className.lastIndexOf('.');

                if(col >= 0)
                security.checkPackageAccess(className.substring(0, col));
            }
            
            try {

                return findSystemClass(className);

            } catch (ClassNotFoundException e) {}

            try {

                // path and suffix are concatenated: "a/b/C" + ".class".
                URL url = new URL(base, path + suffix);

                if (verboseClassLoading) {
                    verbose(amh.getMessage("loadcode.verbose",
                                            url.toString(),
                                            className));
                }

                // Unlike findClassJ, an IOException other than FileNotFoundException is rethrown
                // here, so the name-parsing loadCode can try its next interpretation. A missing
                // file, a format error or another failure only prints a message and leaves c null.
                // ThreadDeath is reported and rethrown.
                c = loadClass(className, url);

            } 
            catch (FileNotFoundException e) {   errorMsg("filenotfound", className);  } 
            catch (ClassFormatError      e) {   errorMsg("fileformat", className);    } 
            catch (IOException           e) {   throw e;                              } 
            catch (Exception             e) {   errorMsg("fileexception", e.toString(), className);}  
            catch (ThreadDeath           e) {   errorMsg("filedeath", e.toString(), className); throw e; } 
            catch (Error                 e) {   errorMsg("fileerror", e.toString(), className);}

            // Only a class that was actually fetched is resolved; a null result goes back to the
            // caller as is.
            if (c != null)  
                resolveClass(c);

            return c;
        }
    }

    /**
     * Load a class, trying several file name interpretations of the given name.
     */
    Class loadCode(String name) throws ClassNotFoundException {
    
        // Interpretations are tried in order, and a later one runs only when an earlier attempt
        // throws; an attempt that returns null ends the search with null.
        debug("AppletClassLoader(" + base.toString() + ").loadCode(" + name + ")");

        String className;

        String fileSuffix = ".class";
        String dotJava = ".java";

        String suffix = "";
        // dotPos marks the last dot; for a dotless name such as "Foo" the suffix stays empty.
        int dotPos = name.lastIndexOf('.');
        String path;

        if (dotPos != -1) {

            suffix = name.substring(dotPos);
        }

        // A path-style name: "a/b/C.class" gives path "a/b/C", suffix ".class" and class "a.b.C".
        if ((dotPos != -1) && (name.indexOf('/') != -1)) {

            path = name.substring(0, dotPos);

            className = path.replace('/','.');

            try {

                return loadCode(path, suffix, className);

            } catch (IOException e) {

                throw new ClassNotFoundException(className);
            }
        }

        // A dotted name with a file suffix: "a.b.C.class" gives path "a/b/C" and class "a.b.C".
        if ((suffix.equals(dotJava)) || (suffix.equals(fileSuffix))) {

            // A .java name is loaded from the compiled file: "a.b.C.java" fetches "a/b/C.class".
            path = name.substring(0, dotPos).replace('.','/');
             className = path.replace('/','.');

             try {

                 return loadCode(path, fileSuffix, className);
             }
             catch (IOException e) {

                 throw new ClassNotFoundException(className);
             }
        } 

        // Plain class name: "a.b.C" fetches "a/b/C.class" and expects class "a.b.C".
        path = name.replace('.','/');
        fileSuffix = ".class";
        className = path.replace('/','.');

        try {

            return loadCode(path, fileSuffix, className);
        }
        catch (IOException e) { } 
        catch (ClassNotFoundException e) { }

        // For a dotless name dotPos becomes the length, so the next attempts use the whole name as
        // the path with an empty suffix: "Foo" fetches "Foo".
        if (dotPos < 0) 
            dotPos = name.length();

        // Treats the text after the last dot as a file suffix: "a.b.C" fetches "a/b.C" and expects
        // a class named "a.b".
        path = name.substring(0, dotPos).replace('.','/');

        suffix = name.substring(dotPos);
        className = path.replace('/','.');
        
        try {

            return loadCode(path, suffix, className);
        } 
        catch (IOException e) {   } 
        catch (ClassNotFoundException e) {   }

        path = name.substring(0, dotPos).replace('.','/');

        suffix = name.substring(dotPos);
        // Same URL as the previous attempt, but expecting the full name "a.b.C"; as the final
        // fallback, an IOException here becomes a ClassNotFoundException.
        className = name.replace('/','.');

        try {

            return loadCode(path, suffix, className);
        } 
        catch (IOException e) { throw new ClassNotFoundException(className); }
    }

    /**
     * Defines a class for the given name on the given buffer.
     */
    AppletClassEntry defineClassFromBytes(
        String    className, 
        byte[]    buffer, 
        int       start, 
        int       length)
    {
        // Bytes are only queued here, not defined; loadCode or findClassJ defines them on the
        // first request. The package definition check runs first, with an empty package name for a
        // class in the default package.
        String packageName = "";

        SecurityManager security = System.getSecurityManager();

        int lastDot = className.lastIndexOf('.');

        if (lastDot >= 0)
            packageName = className.substring(0, lastDot);

        if (security != null)
            security.checkPackageDefinition(packageName);

        AppletClassEntry rawClass = new AppletClassEntry(buffer, 
                                                         start, 
                                                         length,
                                                         className, 
                                                         null);

        // The entry is stored under itself and under its name; lookups by class name use the
        // second key.
        rawClasses.put(rawClass, rawClass);
        rawClasses.put(className, rawClass);

        return rawClass;
    }

    /**
     * Print a localized error message.
     */
    void errorMsg(String keyword, String info) {

        // The text comes from amh for the given keyword and always goes to standard error.
        System.err.println(amh.getMessage(keyword, info));
    }

    void errorMsg(String keyword, String info, String info2) {

        System.err.println(amh.getMessage(keyword, info, info2));
    }

    /**
     * This is the last resort of loadClass(String, boolean). It handles queued bytes the same way
     * loadCode does, but it checks package definition rather than access. It always fetches the
     * dotted name as a .class path, so "a.b.C" becomes "a/b/C.class".
     */
    private Class findClassJ(String className) {

        synchronized (lock) { // Synchronize entire method.

            
            Class c = findLoadedClass(className);

            if (c != null)
               return c;

            AppletClassEntry entry = (AppletClassEntry) rawClasses.get(className);

            if (entry != null) {

                try {

                    c = super.defineClass(entry.classBuf, entry.start, entry.len);

                    if (entry.ids != null) {

	                setSigners(c, entry.ids);
                    }

                } finally {
                    rawClasses.remove(className);
                }

                return c;
            }

            if (verboseClassLoading) {

                verbose(amh.getMessage("findclass.verbose.findclass", 
                              Thread.currentThread().getName(), className));
            }

            SecurityManager security = System.getSecurityManager();

            if (security != null) {

        	// Check package definition on the precise class 
                int col = className.lastIndexOf('.');

                if(col >= 0) {

                security.checkPackageDefinition(className.substring(0, col));
                }
            }

            String url    = className.replace('.', '/') + ".class";

            try {

                URL appletUrl = new URL(base, url);

                if (verboseClassLoading) {
                    verbose(amh.getMessage("findclass.verbose.openstream",
                                            appletUrl.toString(),
                                            className));
                }

                // Every failure from the fetch, including a plain IOException, is printed and
                // yields null; only ThreadDeath propagates.
                c = loadClass(className, appletUrl);


            } 
            catch (FileNotFoundException e) {   errorMsg("filenotfound", className);     } 
            catch (ClassFormatError      e) {   errorMsg("fileformat", className);       } 
            catch (IOException           e) {   errorMsg("fileioexception", className);  } 
            catch (Exception             e) {   errorMsg("fileexception", e.toString(), className);} 
            catch (ThreadDeath           e) {   errorMsg("filedeath", e.toString(), className);  throw e; } 
            catch (Error                 e) {   errorMsg("fileerror", e.toString(), className);}

            return c;
        }
    }

    public AppletResourceLoader getResourceLoader() {

        return resources;
    }


    /**
     * HTTP 200 means present and a status of 400 or above means absent; any other status, such as
     * a redirect, falls through and counts as present. Non-HTTP URLs are probed by opening and
     * closing a stream, and any exception counts as absent.
     */
    private boolean resourceExists(URL appletUrl) {

        boolean exists = true;

        try {

            URLConnection connection = appletUrl.openConnection();

            if (connection instanceof HttpURLConnection) {

                HttpURLConnection huc = (HttpURLConnection) connection;

                int response = huc.getResponseCode();
                // Only the response code is wanted, so the connection is let go at once.
                huc.disconnect();

                if (response == HttpURLConnection.HTTP_OK) {

                    // Retrieved resource
                    return true;
                } 
                else if (response >= 400) {

                    // Failed to retrieve resource
                    return false;
                }
            }
            else {

                appletUrl.openStream().close();
            }
        } 
        catch (Exception e) {

            exists = false;
        }

        return exists;
    }

    /**
     * Find a resource defined by this classloader.  Return a URL to the resource.
     * We will return null if this classloader cannot find the resource.
     */
    public URL getResource(String name) {

        if (verboseClassLoading) {

            verbose(amh.getMessage("getresource.verbose.forname", name));
        }

        /* Check the system classpath */
        URL systemResourceURL = ClassLoader.getSystemResource(name);

        if (systemResourceURL != null) {

            if (verboseClassLoading)
                verbose(amh.getMessage("getresource.verbose.found", name));

            return systemResourceURL;
        }

        // The resource loader turns the name into a URL string; a malformed result or a failed
        // existence probe makes this method return null.
        String resourceName = resources.getResourceAsName(name);

        URL theURL = null;

        try {

            URL url = new URL(resourceName);

            if (resourceExists(url))
               theURL = url;
        } 
        catch (Exception e){}

        return theURL;
    }

    public InputStream getResourceAsStream(String name) {

        if (verboseClassLoading) 
            verbose("AppletClassLoader.getResourceAsStream for name: " + name);

        /* Check the system classpath */
        InputStream systemResourceStream = ClassLoader.getSystemResourceAsStream(name);

        if (systemResourceStream != null) {

            if (verboseClassLoading)
                verbose(amh.getMessage("getresourceasstream.verbose", name));

            return systemResourceStream;
        }
    
        // Anything not on the system class path is delegated to the resource loader, whose result,
        // possibly null, is returned unchanged.
        InputStream is = resources.getResourceAsStream(name);

        return is;
    }

    /**
     * Returns the applet's thread group.
     *
     * Constructs one if it hasn't been constructed yet.
     */
    protected synchronized ThreadGroup getThreadGroup() {

        // A destroyed group cannot accept new threads, so a new group is built under the same code
        // base name.
        if ((threadGroup == null) || threadGroup.isDestroyed()) {

            threadGroup = new AppletThreadGroup(base + "-threadGroup");

            // Set daemon status and task priority for new ThreadGroup.
            threadGroup.setDaemon(true);
            // Thread.NORM_PRIORITY is 5, so applet threads run at priority 4 at most, below normal
            // threads; the daemon flag lets the group be destroyed once its last thread ends.
            threadGroup.setMaxPriority(Thread.NORM_PRIORITY - 1);
        }

        return threadGroup;
    }

    private void debug(String message) {

        if(debug)
            System.err.println(message);
    }

    private void verbose(String message) {

        if (verboseClassLoading)
            System.out.println(message);
    }

    /**
     * Shared by every instance to look up the localized text used by errorMsg and the verbose
     * output.
     */
    private static AppletMessageHandler amh = new AppletMessageHandler("appletclassloader");

    public void dumpState(PrintStream outStream, final int indentLevel) {

        // Prints this loader at the given indent, then its URL and thread group one level deeper,
        // then lets the resource loader dump itself at that deeper level.
        AppletGroup.dumpLine(outStream, indentLevel, this.toString());
        AppletGroup.dumpLine(outStream, indentLevel + 1, "url = " + base);
        AppletGroup.dumpLine(outStream, indentLevel + 1, "threadgroup = " + threadGroup);
        resources.dumpState(outStream, indentLevel + 1);
    }
}
