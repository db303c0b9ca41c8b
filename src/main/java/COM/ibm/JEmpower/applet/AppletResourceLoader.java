package COM.ibm.JEmpower.applet;

import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 ***************************************************************************
 * The resources of one AppletClassLoader: the archives named by an
 * applet's archive parameter, and the resources of its code base.
 * Classes found in an archive are handed to the class loader; every
 * other entry is kept here by name.
 ***************************************************************************
 */

public class AppletResourceLoader {

    // Debugging flags.
    static boolean debug                  = false;
    static boolean verboseResourceLoading = false;

    // The class loader these resources belong to.
    AppletClassLoader loader;

    // Bytes of the kept archive entries, by entry name.
    Hashtable entries     = new Hashtable();

    // The archive URL each kept entry came from, by entry name.
    Hashtable entryArchive = new Hashtable();

    AppletResourceLoader(AppletClassLoader loader) {

        this.loader = loader;
    }

    /**
     * Fetch an archive once per class loader: its classes go to the class
     * loader, every other entry is kept.
     */
    void loadJar(URL codeBase, String jarFile) throws IOException {

        URL url = new URL(codeBase, jarFile);

        // The check and the add share one lock, so two threads never both fetch one archive. The
        // URL is recorded before the fetch, so an archive that fails to read is not tried again by
        // this loader.
        synchronized (loader.archives) {

            if (loader.archives.contains(url))
                return;
            loader.archives.addElement(url);
        }

        debug("loading archive " + url);

        ZipInputStream zis = new ZipInputStream(url.openStream());

        try {

            ZipEntry entry;

            // Directory entries carry no bytes and are skipped.
            while ((entry = zis.getNextEntry()) != null) {

                if (entry.isDirectory())
                    continue;

                // readAllBytes stops at the end of the current entry, so this is exactly one
                // entry's content.
                byte[] bytes = zis.readAllBytes();
                String name  = entry.getName();

                if (name.endsWith(".class")) {

                    // Drops the six characters of ".class": "a/b/C.class" becomes "a.b.C".
                    String className = name.substring(0, name.length() - 6).replace('/', '.');

                    verbose("class " + className + " from " + url);
                    loader.defineClassFromBytes(className, bytes, 0, bytes.length);
                } else {

                    verbose("resource " + name + " from " + url);
                    // An entry of the same name in a later archive replaces both the bytes and the
                    // archive it is said to come from.
                    entries.put(name, bytes);
                    entryArchive.put(name, url);
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * An absolute URL string for a resource: inside its archive for a kept
     * entry, else in the code base.
     */
    String getResourceAsName(String name) {

        URL archive = (URL) entryArchive.get(name);

        if (archive != null)
            return "jar:" + archive + "!/" + name;

        try {

            return new URL(loader.getCodeBase(), name).toString();

        } catch (MalformedURLException e) {

            // null when the name does not form a URL against the code base.
            return null;
        }
    }

    /**
     * The kept bytes of a resource, else the stream from the code base, or
     * null when it cannot be opened.
     */
    InputStream getResourceAsStream(String name) {

        byte[] bytes = (byte[]) entries.get(name);

        if (bytes != null) {

            verbose("resource " + name + " from archive");
            return new ByteArrayInputStream(bytes);
        }

        try {

            URL url = new URL(loader.getCodeBase(), name);

            verbose("resource " + name + " from " + url);
            // Any failure to open, including a malformed name (a subclass of IOException), gives
            // null rather than an exception.
            return url.openStream();

        } catch (IOException e) {

            debug("resource " + name + " not found: " + e);
            return null;
        }
    }

    /**
     * The kept bytes for a URL that names an archive entry under the code
     * base, or null.
     */
    private byte[] getEntryBytes(URL url) {

        String base = loader.getCodeBase().toString();
        String s    = url.toString();

        if (s.startsWith(base))
            return (byte[]) entries.get(s.substring(base.length()));

        return null;
    }

    Image getImage(URL url) {

        byte[] bytes = getEntryBytes(url);

        // Kept bytes are used directly, with no fetch.
        if (bytes != null)
            return Toolkit.getDefaultToolkit().createImage(bytes);

        return Toolkit.getDefaultToolkit().createImage(url);
    }

    AudioClip getAudioClip(URL url) {

        byte[] bytes = getEntryBytes(url);

        // Kept bytes are used directly, with no fetch.
        if (bytes != null)
            return new AppletAudioClip(bytes);

        return new AppletAudioClip(url);
    }

    void dumpState(PrintStream o, int tab) {

        AppletGroup.dumpLine(o, tab, "archives = " + loader.archives);

        // One line for each kept entry, indented one level deeper than the archive list.
        for (Enumeration e = entries.keys(); e.hasMoreElements(); )
            AppletGroup.dumpLine(o, tab + 1, (String) e.nextElement());
    }

    private void debug(String message) {

        if (debug)
            System.err.println("AppletResourceLoader:::" + message);
    }

    private void verbose(String message) {

        if (verboseResourceLoading)
            System.out.println(message);
    }
}
