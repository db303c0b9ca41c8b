package COM.ibm.JEmpower.applet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a serialized applet, loading its classes through the applet's class loader, so that
 * classes found only in its code base can be restored.
 */
class AppletObjectInputStream extends ObjectInputStream
{
	private AppletClassLoader loader;

	AppletObjectInputStream(InputStream in, AppletClassLoader loader) throws IOException
	{
		super(in);
		this.loader = loader;
	}

	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		// Resolving through the applet's loader finds classes that only its code base has; false
		// leaves class initialization to first use.
		return Class.forName(desc.getName(), false, loader);
	}
}
