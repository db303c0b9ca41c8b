package COM.ibm.JEmpower.applet;

/**
 * The security questions of one applet: a restricted action is put to the host, which answers
 * through setResponse.
 */
class AppletSecurityContext
{
	// Possible values of response
	private static final int NO_RESPONSE = 999;
	private static final int ALLOW = 1;

	private int groupId;
	private int appletId;
	private int response = NO_RESPONSE;

	AppletSecurityContext(int groupId, int appletId)
	{
		this.groupId = groupId;
		this.appletId = appletId;
	}

	/**
	 * Stores the host's answer and wakes the thread waiting for it.
	 */
	synchronized void setResponse(int status)
	{
		response = status;
		notifyAll();
	}

	/**
	 * Asks the host whether the applet may have the permission, and waits for its answer.
	 */
	boolean checkAccess(String permission)
	{
		synchronized (this) {
			// Cleared before asking, so an answer left over from an earlier question cannot count
			// for this one.
			response = NO_RESPONSE;
		}
		if (!pCheckSecurity(groupId, appletId, permission)) {
			// The host could not put the question, so the action is refused without waiting.
			return false;
		}
		synchronized (this) {
			// As in AppletAuth, an interrupt does not end the wait.
			while (response == NO_RESPONSE) {
				try {
					wait();
				}
				catch (InterruptedException e) {
				}
			}
			// Only ALLOW (1) grants the permission; any other answer, such as 0, refuses it.
			return response == ALLOW;
		}
	}

	/**
	 * Asks the host to put the question to the user; false when it cannot.
	 */
	private native boolean pCheckSecurity(int groupId, int appletId, String permission);
}
