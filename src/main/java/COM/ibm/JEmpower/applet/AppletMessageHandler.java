/*
 * Turns a key into a message text. Each getMessage overload wraps its zero to three arguments in
 * an array. The private one looks up baseKey, a dot and the key in the one bundle shared by all
 * handlers, and MessageFormat then fills the {0}, {1}, {2} placeholders.
 */
package COM.ibm.JEmpower.applet;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up the runtime's message texts, stored under baseKey + "." + key, and puts the arguments
 * in with MessageFormat.
 */
class AppletMessageHandler
{
	private static ResourceBundle rb =
		ResourceBundle.getBundle("COM.ibm.JEmpower.applet.resources.AppletMessages");

	private String baseKey;

	AppletMessageHandler(String baseKey)
	{
		this.baseKey = baseKey;
	}

	String getMessage(String key)
	{
		return getMessage(key, new Object[0]);
	}

	String getMessage(String key, Object arg)
	{
		return getMessage(key, new Object[] { arg });
	}

	String getMessage(String key, Object arg1, Object arg2)
	{
		return getMessage(key, new Object[] { arg1, arg2 });
	}

	String getMessage(String key, Object arg1, Object arg2, Object arg3)
	{
		return getMessage(key, new Object[] { arg1, arg2, arg3 });
	}

	private String getMessage(String key, Object[] args)
	{
		// A key that is not in the bundle makes getString throw MissingResourceException.
		// MessageFormat also treats a single quote as an escape, so a literal quote must be
		// doubled in the bundle text.
		return MessageFormat.format(rb.getString(baseKey + "." + key), args);
	}
}
