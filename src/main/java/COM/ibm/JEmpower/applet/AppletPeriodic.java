package COM.ibm.JEmpower.applet;

/**
 * Body of the Periodic-Thread: collects garbage and runs finalization at a fixed interval, so that
 * streams an applet dropped without closing them are finalized in bounded time.
 */
class AppletPeriodic implements Runnable
{
	static final long INTERVAL = 30000;

	public void run()
	{
		// Runs until the thread is stopped.
		while (true) {
			try {
				// An interrupt only cuts one wait short; the loop still collects and finalizes,
				// and goes on.
				Thread.sleep(INTERVAL);
			}
			catch (InterruptedException e) {
			}
			System.gc();
			System.runFinalization();
		}
	}
}
