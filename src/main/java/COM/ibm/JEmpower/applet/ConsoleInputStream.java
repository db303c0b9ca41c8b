package COM.ibm.JEmpower.applet;

import java.io.InputStream;

/**
 * System.in while the console has taken over. The console has no input line (keys typed in its
 * text area are debug commands), so there is never anything to read.
 */
class ConsoleInputStream extends InputStream
{
	ConsoleInputStream(Console console)
	{
	}

	public int read()
	{
		// Always end of stream, so readers return at once instead of blocking.
		return -1;
	}
}
