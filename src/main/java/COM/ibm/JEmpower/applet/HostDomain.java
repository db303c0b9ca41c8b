package COM.ibm.JEmpower.applet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import java.util.Hashtable;

/**
 * Handles connection privilege domains given as lists of
 * numeric IP masks and host name masks.
 */
public
class HostDomain
{
	/* Fields */

	// If true, ANY host is allowed.
	boolean allMask;

	// Numeric IP addresses from numeric IP masks. Each int[]
	// contains an array of 4 integers that are either
	// in the range 0..255 or the wildcard (as -1). Integers
	// greater than 127 should use an unsigned byte value, such
	// that 128 -> 128 and not -128 etc.
	int[][] numericMasks;

	// Names from name masks. A name mask may contain at most one '*',
	// must not begin or end with '.', nor can there be two consecutive
	// '.' characters anywhere in the mask.
	String[] nameMasks;

	/* Constructors */
	/** Disallow empty constructor */
	private
	HostDomain()
	{
		// Do Nothing
	}

	/**
	 * Create a new HostDomain object from the servers HostAllow or HostDeny
	 * property.
	 * @param masks A list of IP masks and/or DNS masks
	 */
	public
	HostDomain(String masks)
	{
		numericMasks = null;
		nameMasks = null;
		// A null mask list allows any host
		if(masks != null)
		{
			allMask = false;
			StringTokenizer st = new StringTokenizer(masks);
			int nTokens = st.countTokens();
			Vector numericIPs = new Vector();
			Vector nameMasks = new Vector();
			for(int i = 0; i < nTokens; i++)
			{
				String t = st.nextToken();
				if(t.equals("*") == true) allMask = true;
				else {
					parseMask(t, nameMasks, numericIPs);
				}
			}
			if(allMask == false)
			{
				if(numericIPs.size() != 0)
				{
					numericMasks = new int[numericIPs.size()][];
					numericIPs.copyInto(numericMasks);
				}
				if(nameMasks.size() != 0)
				{
					this.nameMasks = new String[nameMasks.size()];
					nameMasks.copyInto(this.nameMasks);
				}
			}
		}
		else {
			allMask = true;
		}
	}

	/* Static members */

	private static native String getHostByAddr(byte[] hostAddress)
		throws UnknownHostException;

	/**
	 * The cast requires any installed security manager to be an AppletSecurity.
	 */
	private static InetAddress
    safeGetByName(String hostname) throws UnknownHostException
    {
        // Resolve the name with the security manager's in-check flag set
    	InetAddress rv = null;
        AppletSecurity sm = (AppletSecurity)System.getSecurityManager();
        if (sm == null) {
            rv = InetAddress.getByName(hostname);
        } else {
            // Locking the manager keeps another thread from seeing or changing the in-check flag
            // during the lookup; the previous value is restored even on failure.
            synchronized(sm) {			
                boolean prev = sm.setInCheck(true);
                try
                {
                    rv = InetAddress.getByName(hostname);
                }
                finally
                {
                    sm.setInCheck(prev);
                }	
            }		
		}
		return rv;
	}

	// We cache the IP to hostname mappings to avoid the expense of looking up a
	// hostname repeatedly for the same client address.
	private static synchronized String
    getHostnameByAddr(InetAddress addr)
    {
    	byte[] haddr = addr.getAddress();
    	// Uses the deprecated byte constructor that sets each char's high byte to zero, so each
    	// address byte maps to one char key.
    	String cacheEntry = new String(haddr, 0);

    	String hn = (String)hostsByAddr.get(cacheEntry);
    	if(hn == null)
    	{
    		try
    		{
				hn = getHostByAddr(haddr);
			}
			catch(UnknownHostException uhe)
			{
                hn = null;
			}

			try
			{
				// A reverse name is kept only if it resolves forward to the same address.
				if(hn != null)
				{
                    InetAddress hna = safeGetByName(hn);
                    if(hna.equals(addr) == false)
                        hn = null;
				}
			}
			catch(UnknownHostException UHEx)
			{
				hn = null;
			}
			
			if(hn == null)
			{
				// Failed lookups are cached too, as an empty string, so they are not retried;
				// callers treat empty as no name.
				hn = ""; // Save space in HashMap
			}
            hostsByAddr.put(cacheEntry, hn);
    	}
		return hn;
	}

	/* Instance Methods */
	/** Determine if a host name is likely to refer to a numeric IP address or
	 *  host name / domain name.
	 *  @param host name to check.
	 *  @return true if looks numeric (only contains pieces 0..9 and .)
	 */
	private boolean
	isHostNumeric(String host)
	{
		int hlen = host.length();
		for(int i = 0; i < hlen; i++)
		{
			char next = host.charAt(i);
			if(next != '.')
			{
				if(next < '0' || next > '9')
				{
					return false;
				}
			}
		}
		return true;
	}

	/** Parse a single mask into either a numeric IP mask or a name mask; invalid masks are ignored. */
	private static void
	parseMask(String mask, Vector nameMasks, Vector numericIPs)
	{
		// Scans while characters are digits, dots or '*'; stopping early means the mask is a name.
		int mlen = mask.length();
		int i = 0;
		int dotCount = 0;
		for(; i < mlen; i++)
		{
			char next = mask.charAt(i);
			if( (next == '.') || (next == '*') || (next >= '0' && next <= '9'))
			{
				if(next == '.') dotCount++;
			}
			else
			{
				break;
			}
		}
		if(i != mlen)
		{
			// Name masks with several '*', a doubled dot, or a leading or trailing dot are
			// dropped.
			if(mask.indexOf('*') != mask.lastIndexOf('*') ||
				mask.indexOf("..") != -1 ||
				mask.charAt(0) == '.' || mask.charAt(mask.length()-1) == '.'
			)
			{
				return;
			}

			if(mask.indexOf('*') != -1)
			{
				nameMasks.addElement(mask);
			}
			else
			{
				// A name without '*' is resolved once now and stored as its numeric address; if it
				// cannot be resolved it stays a name mask.
				InetAddress addr = null;
				try
				{
					addr = safeGetByName(mask);
				}
				catch(UnknownHostException un)
				{
					// Treat it as a name
					nameMasks.addElement(mask);
					return;
				}
                byte[] haddr = addr.getAddress();
                int[] tmp = new int[4];
                // Turns signed bytes into 0..255, e.g. byte -64 becomes 192.
                for (int j = 0; j < 4; j++)
                {
                    if(haddr[j] >= 0)
                        tmp[j] = haddr[j];
                    else
                        tmp[j] = 256+haddr[j];
                }
				numericIPs.addElement(tmp);
				return;
			}
		}
		else
		{
			// Numeric masks need exactly four parts, e.g. "9.20.*.1".
			if(dotCount != 3)
			{
				return;
			}
			int[] tmp = new int[4];
			int s = 0;
			for(i = 0; i < 4; i++)
			{
				int e;
				if(i == 3) e = mlen;
				else
				{
					e = mask.indexOf('.',s);
				}
				String num = mask.substring(s,e);
				int nlen = num.length();
				if(nlen == 0 )
				{
					return;
				}
				else
				{
					if(num.equals("*") == true)
					{
						tmp[i] = -1;
					}
					else
					{
						// A '*' is allowed only as a whole part, so "1*" is rejected, and more
						// than three digits are never 0..255 without a leading zero.
						if(num.indexOf('*') != -1 || nlen > 3) return; // This one fails bad mask
						int a = Integer.parseInt(num);
						if(a > 255)
						{
							return;
						}

						else if(a == 0)
						{
							// Leading zeros are rejected, so "00" or "010" drop the mask.
							if(num.equals("0") == false)
							{
								return;
							}
						}
						else if(num.charAt(0) == '0')
						{
							return;
						}
						tmp[i] = a;
					}
				}
				s = e+1;
			}
			numericIPs.addElement(tmp);
		}
	}

	/** Does THIS PARTICULAR NUMERIC IP - numericMasks[index] match a client address? */
	private boolean
	numericMatches(byte[] client, int[] meIP)
	{
		int len = client.length;

		// IPv6 just won't work here
		if(len != meIP.length)
		{
			return false;
		}
		else
		{
			int i;
			for(i = 0; i < len; i++)
			{
				// Casting to byte lets 192 match the signed client byte -64.
				if(meIP[i] != -1 && (byte)meIP[i] != client[i])
				{
					break;
				}
			}
			if(i == len)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * A mask has at most one '*', which matches any run of characters, possibly none; comparisons
	 * ignore case.
	 */
	private boolean
	nameMatches(String inquiringHN, String meDN)
	{
		int star = meDN.indexOf('*');
		if(star == -1) return inquiringHN.equalsIgnoreCase(meDN);
		else
		{
			int hlen = inquiringHN.length();
			int mlen = meDN.length();
			// The host must be at least as long as the mask without its '*'.
			if(hlen < mlen-1)
			{
				return false;
			}
			if(star > 0)
			{
				if(meDN.regionMatches(true,0,inquiringHN,0,star) == false) return false;
			}
			if(star < mlen -1)
			{
				// Compares the text after '*' with the tail of the host; e.g. "*.example.com"
				// checks the last 12 characters.
				if(meDN.regionMatches(true,star+1,inquiringHN,hlen - (mlen - star - 1),mlen - star - 1) == false) return false;
			}
			return true;
		}
	}

	/**
	 * Determine if a host is allowed to receive content (applet
	 * files, jar files) to support the system.
	 * @param clientEA The host name or numeric IP address string.
	 * @return true if the host is allowed to receive content
	 * from the system.
	 */
	public boolean
	inDomain(String clientEA)
	{
		return inDomain(clientEA, false);
	}

	/**
	 * Determine if a host is allowed to receive content (applet
	 * files, jar files) to support the system.
	 * @param clientEA The host name or numeric IP address string.
	 * @param euid If true, an unresolvable name is never matched
	 * against the name masks, even when trustProxy is set.
	 * @return true if the host is allowed to receive content
	 * from the system.
	 */
	public boolean
	inDomain(String clientEA, boolean euid)
	{
		boolean answer = false;

		if(allMask == true)
		{
			answer = true;
		}
		else
		{
			if( (numericMasks == null) && (nameMasks == null) )
			{
				answer = false;
			}
			else
			{
				InetAddress ia = null;
				try
				{
					ia = safeGetByName(clientEA);
				}
				catch(UnknownHostException uhe)
				{
				}

				// Numeric clients are matched by address first, then by their verified reverse
				// name.
				if(isHostNumeric(clientEA) == true)
				{
					if(ia != null)
					{
						if(numericMasks != null)
						{
							int l = numericMasks.length;
							byte[] addr = ia.getAddress();
							for(int i = 0; i < l; i++)
							{
								if(numericMatches(addr, numericMasks[i]) )
								{
									answer = true;
									break;
								}
							}
						}
						// Need to send through some host names as well...
						if(answer == false && nameMasks != null)
						{
							String inquiringHN = getHostnameByAddr(ia);
							if(inquiringHN != null && inquiringHN.length() > 0)
							{
								int l = nameMasks.length;
								for(int i = 0; i < l; i++)
								{
									if(nameMatches(inquiringHN, nameMasks[i]))
									{
										answer = true;
										break;
									}
								}
							}
						}
					}
				}
				else
				{
					// An unresolvable name is still matched against name masks only when
					// trustProxy is set and euid is false.
					if(nameMasks != null && (ia != null || ((euid == false) && (Boolean.getBoolean("trustProxy") == true) ) ))
					{
						int l = nameMasks.length;
						for(int i = 0; i < l; i++)
						{
							if(nameMatches(clientEA, nameMasks[i]))
							{
								answer = true;
								break;
							}
						}
					}
					// A resolved name also matches if its address fits a numeric mask.
					if( (answer == false) && numericMasks != null && ia != null)
					{
						int l = numericMasks.length;
						byte[] addr = ia.getAddress();
						for(int i = 0; i < l; i++)
						{
							if(numericMatches(addr, numericMasks[i]) )
							{
								answer = true;
								break;
							}
						}
					}
				}
			}
		}
		return answer;
	}

	/**
	 * This method provides a ',' delimited string explaining what the
	 * HostDomain represents.
	 * @return The ',' delimited list of names and numeric
	 * ranges
	 */
	protected String
	elementsString()
	{
		String rstr = "";
		if(allMask == true)
		{
			rstr = "*";
		}
		else
		{
			boolean first = true;

			if(numericMasks != null)
			{
				int l = numericMasks.length;

				// numericMasks will be an array of int[4]'s
				for(int i = 0; i < l; i++)
				{
					int[] d = numericMasks[i];

					int dl = d.length;
					if(!first) {
						rstr += ",";
					} else {
						first = false;
					}
					for(int dx = 0; dx < dl; dx++) {
						int nextN = d[dx];
						if(dx != 0) rstr += ".";
						if(nextN == -1) rstr += "*";
						else rstr += nextN;
					}
				}
			}

			if(nameMasks != null)
			{
				int l = nameMasks.length;
				// nameMasks will be an array of Strings
				for(int i = 0; i < l; i++)
				{
					if(first) first = false;
					else rstr += ",";
					rstr += nameMasks[i];
				}
			}
		}
		return rstr;
	}
	/**
	 * caching table from IP to host name mappings.
	 */

	private static Hashtable hostsByAddr = new Hashtable();
}
