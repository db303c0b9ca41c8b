package COM.ibm.JEmpower.applet;

/**
 * The thread group of one code base; the thread groups of its applets are made inside it.
 */
class AppletThreadGroup extends ThreadGroup
{
	AppletThreadGroup(String name)
	{
		// ThreadGroup(String) makes it a child of the creating thread's group.
		super(name);
	}
}
