package COM.ibm.JEmpower.applet;

import java.util.Properties;

/**
 * The runtime's system properties: the current ones, the entries of JavaNotes.properties on top,
 * and this package added to the protocol handler packages, so that notes: URLs reach
 * COM.ibm.JEmpower.applet.notes.Handler.
 */
class AppletProperties extends Properties
{
	AppletProperties()
	{
		putAll(System.getProperties());
		// Added after the system properties, so its entries replace any with the same name.
		putAll(AppletGroup.JavaNotesProperties);

		String pkgs = getProperty("java.protocol.handler.pkgs");
		String ours = "COM.ibm.JEmpower.applet";
		if (pkgs == null || pkgs.length() == 0) {
			pkgs = ours;
		}
		else if (("|" + pkgs + "|").indexOf("|" + ours + "|") < 0) {
			pkgs = pkgs + "|" + ours;
		}
		put("java.protocol.handler.pkgs", pkgs);
	}
}
