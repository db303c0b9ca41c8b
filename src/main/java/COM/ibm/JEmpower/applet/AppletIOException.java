package COM.ibm.JEmpower.applet;

import java.io.IOException;

/**
 * An IOException whose message is the appletioexception text for a key.
 */
class AppletIOException extends IOException
{
	AppletIOException(String key, Object arg)
	{
		super(amh.getMessage(key, arg));
	}

	/**
	 * One handler shared by every instance; a key k is looked up as "appletioexception.k".
	 */
	private static AppletMessageHandler amh = new AppletMessageHandler("appletioexception");
}
