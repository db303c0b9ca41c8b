/*
 * Runs as a background loop that drains byte buffers queued by ConsoleOutputStream, joins them
 * into one string and appends it to the console's text area. Writers add buffers to strVector and
 * call notify while holding this object's monitor; the loop waits here while the vector is empty.
 */
package COM.ibm.JEmpower.applet;

import java.util.Enumeration;
import java.util.Vector;

class ConsoleOutputPoster implements Runnable {

	private Console console;
	Vector strVector; //collection of buffers
	Enumeration vectEnum;

	ConsoleOutputPoster(Console con)
	{
	  console = con;
	  strVector = new Vector();
	}

    public void run()
	{
		String str = null;
		while(true)
		{
			str = null;
			synchronized(this)
			{
				while (strVector.size() == 0) {
					try {
						wait();
					} catch (InterruptedException ex) {
						;
					}
				}

				int length = 0;
				vectEnum = strVector.elements();
				while(vectEnum.hasMoreElements()) {
					byte[] baBuffer = (byte[])vectEnum.nextElement();
					length += baBuffer.length;
				}

				// The first pass only sums lengths so that a single array of the exact size can
				// hold every queued buffer.
				byte[] baResult	= new byte[length];
				int currentPos = 0;

				vectEnum = strVector.elements();
				while(vectEnum.hasMoreElements()) {
					byte[] baBuffer = (byte[])vectEnum.nextElement();
					System.arraycopy(baBuffer, 0, baResult, currentPos, baBuffer.length);
					currentPos += baBuffer.length;
				}
				strVector.removeAllElements();
				vectEnum = null;
				str = new String(baResult);
			}
			// The append happens after the lock is released, so writers can keep queuing while the
			// text area is updated.
			console.text.appendText(str);
		}
	}
}
