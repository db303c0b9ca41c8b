/*
 * Serves as the entry point: it loads a native library, initializes AppletGroup from the arguments
 * and hands control to native message dispatching. The first argument must be the numeric start
 * key; an optional second argument is a debug tag, and any further ones are passed on as untagged
 * arguments. A native check decides whether dispatching runs on the calling thread or on a new
 * listener thread.
 */
package COM.ibm.JEmpower.applet;

import java.awt.Window;

import lotus.domino.util.Platform;

public class JEmpower
  implements Runnable
{
	static int debugLevel = 0;
	public static String dllname;
	public static boolean MacOS = false;
	private static String osname = System.getProperty("os.name");
	
	int startKey;

	static native boolean pRunServerLoopInPrimordial();
	
	static {

	if (Platform.getName().equalsIgnoreCase("Mac OS")) {
						MacOS = true;
	}

	// The library name comes from the platform helper in the static initializer, so it is ready
	// before main loads it.
	dllname = Platform.getLibName("jemp");

	}
	private JEmpower(int key)
	{
		startKey = key;
	}

	public static native boolean removeFromWindowList(Window w);
	public native static void dispatchMessage(int key);
	public static native Object execute(Object target, String method, Object param);

	static void printStackTrace(Throwable t) {
		synchronized(System.err) {
			t.printStackTrace(System.err);
		}
	}

	public void run() {
	 	dispatchMessage(startKey);
	}

	public static void main()
	{
		String[] s = new String[1];
		// The no-argument form behaves as if the start key were 0.
		s[0] = "0";
		main(s);
	}
	
	public static void main(String[] args)
	{
		// get argument
		JEmpower empower = null;

		try {
		if (args.length == 0) {
			System.out.println("Syntax is blah blah blah blah...");
			return;
		}
		// Load the native library before initializing the AppletGroup
		System.loadLibrary(dllname);

		String debugTag = null;
		String[] nonTaggedArgs=null;
		if (args.length > 1) {
			debugTag = args[1];
			// With exactly two arguments this is an empty array; with one argument, both debugTag
			// and nonTaggedArgs stay null.
			nonTaggedArgs = new String[args.length-2];
			for (int i=2;i<args.length;i++) {
					nonTaggedArgs[i-2] = args[i];
			}
		}
		AppletGroup.init(debugTag, nonTaggedArgs);
		
	  	// A non-numeric key throws here; the catch prints the trace and returns before any
	  	// dispatching starts.
	  	empower = new JEmpower(Integer.parseInt(args[0]));
	  	} catch(Throwable t) {
	  		t.printStackTrace();
	  		return;
	  	}
	  	// The native check decides whether the loop runs on this thread or a new one.
	  	if(pRunServerLoopInPrimordial() == true) {
	  		empower.run();
	  	} else {
	  		new Thread(empower,"JEmpower listener").start();
	  	}
		
	}
}
