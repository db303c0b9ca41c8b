package COM.ibm.JEmpower.applet;

import COM.ibm.JEmpower.applet.http.HttpAuthenticator;

import java.net.URL;

import java.util.Base64;

/**
 ***************************************************************************
 * Coordinates the authentication handshake between the native and
 * Java sides.  The Java side blocks until the user's credentials
 * have been supplied through setAuthInfo.
 ***************************************************************************
 */

class AppletAuth implements HttpAuthenticator {

    // Auth information
    private String user     =  null;
    private String pwd      =  null;
    /**
     * Starts at -999, which differs from AUTH_NO_RESPONSE (999); authString resets it to 999
     * before it prompts.
     */
    private int    response = -999;

    /**
     * authString waits on this object, so a response stored through setAuthInfo is only picked up
     * once LOCK is notified.
     */
    public Object LOCK = new Object();

    // Authentication types.
    private static final int    BASIC             = 1;

    // Strings that represent the authentication types supported.
    private static final String STR_BASIC         = "basic";

    // Possible values returned from getAuthResponse()
    private static final int AUTH_NO_RESPONSE = 999;

    // Debug flag.
    private static final boolean debug = false;

    /**
     * Returns true if the authentication type specified by the argument is
     * supported by the system.
     */
    public boolean schemeSupported(String scheme) { 
   
        // The comparison ignores case, so "Basic" matches. A null scheme throws
        // NullPointerException.
        if (scheme.equalsIgnoreCase(STR_BASIC)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Performs the Basic Authentication dance.
     *
     * Step1: Ask the native side to prompt for the user's username / password.
     * Step2: Combine them into a single string and BASE64 encode it.
     * Step3: Return the string.
     *
     * This method blocks between steps 1 and 3.
     */
    public String authString(URL url, 
                             String scheme, 
                             String realm, 
                             boolean isProxy) {

        String  authstr    = null;
        int     authType   = 0;
        int     schemeType = BASIC;
        String  credStr    = null;
        byte[]  authBytes  = null;
	
        // Returns null without prompting when url, scheme or realm is null.
        if (url == null || scheme == null || realm == null) {
            return authstr;
        }

        // schemeType already starts as BASIC, so every scheme ends up reported as BASIC.
        if (scheme.equalsIgnoreCase(STR_BASIC))     { schemeType = BASIC; }
        if (authType == -1)                         { authType = 0; }

        // STEP 1
        // Reset auth info.
        setAuthInfo(AUTH_NO_RESPONSE, null, null);

        // We're ready for user input. Make the native call.
        pCheckAuth(url.getHost(), 
                   realm, 
                   authType, 
                   schemeType, 
                   isProxy);

        // Wait until setAuthInfo supplies a response.
        synchronized (LOCK) {
            // The loop ends only when a response other than AUTH_NO_RESPONSE has been stored.
            // Spurious wakeups are rechecked, and an interrupt is swallowed, so it does not end
            // the wait.
            while (getAuthResponse() == AUTH_NO_RESPONSE) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {}
            }
        }

        // STEPS 2 & 3: Encode and return string.
        credStr  = getUser() + ":" + getPassword();
        // getBytes uses the platform default charset. A null user or password becomes the text
        // "null". For example, user "a" with password "b" gives "a:b", which encodes to "YTpi".
        authBytes= credStr.getBytes();
        authstr  = Base64.getEncoder().encodeToString(authBytes);

        return authstr;
    }
    

    /**
     * Returns the current state of our response variable.
     */
    public synchronized int getAuthResponse() {
        return response;
    }


    /**
     * Sets the users authentication data and our response variable.
     */
    public synchronized void setAuthInfo(final int    resp, 
                                         final String usr, 
                                         final String pswd) {
        // All three fields are written under the object's monitor, so getAuthResponse never sees
        // the new response before the user and password are in place.
        this.user     = usr;
        this.pwd      = pswd;
        this.response = resp;
    }

    /**
     * Gets the username set in setAuthInfo.
     */
    public synchronized String getUser() { return user; }

    /**
     * Gets the password set in setAuthInfo.
     */
    public synchronized String getPassword() { return pwd; }


    /***************************************************************************
      NATIVE METHODS
    ***************************************************************************/

    /**
     * Causes the Authenticator to prompt the user for authentication.
     */
    private native boolean pCheckAuth(String  host, 
                                      String  realm, 
                                      int     authType,  
                                      int     schemeType, 
                                      boolean isProxy);
}
