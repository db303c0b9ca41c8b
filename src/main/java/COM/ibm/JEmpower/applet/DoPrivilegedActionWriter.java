/*
 * A Writer that stores nothing and only records whether the text of any single write contained the
 * full AccessController.doPrivileged name; once the flag is true, later writes are not scanned.
 */
package COM.ibm.JEmpower.applet;

import java.io.IOException;
import java.io.Writer;

class DoPrivilegedActionWriter extends Writer {
	boolean detectedDoPrivilegedString;
	
	static final String doPrivilegedString = "java.security.AccessController.doPrivileged";
	
	DoPrivilegedActionWriter() {
		detectedDoPrivilegedString = false;
	}

	public void write(char[] str, int off, int len) throws IOException 
	{
		if (!detectedDoPrivilegedString) {
			if (new String(str, off, len).indexOf(doPrivilegedString) >= 0) {
				detectedDoPrivilegedString = true;
			}
		}		
	}
	
	public void close() throws IOException {
		
	}
	
	public void flush() throws IOException {
	
	}

}
