/*
 * Stand-in for the host's own platform class, which the host ships and no registry serves:
 * just the two calls the runtime makes.
 */
package lotus.domino.util;

public class Platform
{
	/**
	 * The name of the platform the program runs on.
	 */
	public static String getName()
	{
		return System.getProperty("os.name");
	}

	/**
	 * The name to hand to System.loadLibrary for a library on this platform.
	 */
	public static String getLibName(String name)
	{
		return name;
	}
}
