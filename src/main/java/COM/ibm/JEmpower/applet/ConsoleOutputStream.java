/*
 * An output stream, installed as System.out, that queues a copy of every write on a
 * ConsoleOutputPoster, which then appends the text to the console on its own thread.
 */
package COM.ibm.JEmpower.applet;

import java.io.OutputStream;

class ConsoleOutputStream extends OutputStream
{
	Console console;
	Thread copThread;
	ConsoleOutputPoster cop;

	ConsoleOutputStream(Console console)
	{
		this.console = console;

		cop = new ConsoleOutputPoster(this.console);

		copThread = new Thread(cop, "ConsoleOutputPoster");
		// As a daemon thread, the poster does not keep the JVM running.
		copThread.setDaemon(true);
		copThread.start();
		tmpByte = new byte[1];
	}

	private native boolean pWriteInternal(String s);

	private synchronized void writeInternal(String s)
	{
		if(!pWriteInternal(s)) {
			// Fall back to the console's text area
			console.text.append(s);
		}
	}

	byte [] tmpByte;
	public void write(int b)
	{
		tmpByte[0] = (byte)b;
		write(tmpByte,0,1);
	}

	public void write(byte[] baBuffer)
	{
		write(baBuffer,0,baBuffer.length);
	}

	public void write(byte[] baBuffer,int iStart, int iCount)
	{

		synchronized(cop)
		{
			// The bytes are copied because a caller may reuse its array as soon as write returns.
			byte[] buffer = new byte[iCount];
			System.arraycopy(baBuffer, iStart, buffer, 0, iCount);
			cop.strVector.addElement(buffer);
			cop.notify();
		}
	}

}
