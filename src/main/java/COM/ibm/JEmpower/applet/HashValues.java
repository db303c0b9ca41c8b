package COM.ibm.JEmpower.applet;

/**
 * Container class for two byte arrays - the sha and md5
 * hash values of some data.
 */
class HashValues
{
	/**
	 * Both arrays are stored as given, without copying.
	 */
	byte[] sha;
	byte[] md5;

	HashValues(byte[] sha, byte[] md5)
	{
        this.sha = sha;
        this.md5 = md5;		
	}	
}
