/*
 * Holds a span of raw class bytes, the class name and optional signer identities; the hash code
 * follows the name, while equality keeps the default identity comparison.
 */
package COM.ibm.JEmpower.applet;

import java.security.Identity;

class AppletClassEntry {

    byte[] classBuf;

    int           start;
    int           len;

    String name;
    Identity[]    ids;

    AppletClassEntry(
        byte[]    classBuf, 
        int       start, 
        int       len,
        String    name, 
        Identity[] ids) {

        this.classBuf = classBuf;
	this.start    = start;
	this.len      = len;
	this.name     = name;
        this.ids      = ids;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "className=" + name;
    }
}
