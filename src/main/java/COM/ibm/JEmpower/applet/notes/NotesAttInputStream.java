/*
 * Reads an attachment in chunks of up to 8192 bytes by posting open and fill requests through a
 * NotesDBThreadInterface to the database thread that serves it. The constructor opens the object
 * and gets the first chunk. That chunk goes either into a class-wide buffer that the open request
 * fills at once, or into a buffer of the stream's own. The read methods serve bytes from the chunk
 * and ask for the next one when it runs out. Only one stream at a time holds the shared buffer,
 * which close or finalize gives back.
 */
package COM.ibm.JEmpower.applet.notes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class NotesAttInputStream extends InputStream {

   private static final int BUFSIZE = 8192;

   /**
    * Used by at most one stream at a time, as tracked by bBufferInUse; holding it lets the open
    * request return the first chunk with no separate fill.
    */
   private static byte staticData[] = new byte[BUFSIZE];

   private byte data[];

   private static boolean bBufferInUse = false;

   private boolean bStaticBuffer = false;

   private int objectID              = 0;
   /**
    * length is the object's total size; currentOffset counts bytes fetched into buffers, bytesRead
    * bytes handed to callers, bufferCount the valid bytes in data, and currentByte the next index
    * to read in it.
    */
   private long length               = 0;
   private NotesDBThreadInterface ndti;
   private int currentByte              = 0;
   private long currentOffset              = 0;
   private long bytesRead              = 0;
   private long bufferCount        = 0;

   public NotesAttInputStream(String fileName, NotesDBThreadInterface _ndti) throws IOException {

      ndti = _ndti;

      // The flag is tested and set under the class lock, so only one stream at a time claims the
      // static buffer.
      synchronized (NotesAttInputStream.class) {
         if (bBufferInUse == false) {
            data = staticData;
            bStaticBuffer = true;
            bBufferInUse = true;
         }
      }

      try {
         open(fileName);

         // An object ID of 0 after open means the object was not opened; a redirection left on the
         // interface turns that into a NotesRedirectionException carrying the other unid.
         if (objectID == 0) {
            if (ndti.getRedirection() != null)
               throw new NotesRedirectionException(ndti.getRedirection());
            else
               throw new FileNotFoundException(fileName);
         }

         if (bStaticBuffer == false) {
            if (length>BUFSIZE)
               data = new byte[BUFSIZE];
            else
               data = new byte[(int)length];

            fillBuffer();
         } else {
            // The static buffer was already filled during open, so only its valid byte count is
            // recorded here, and marked as fetched.
            if (length>BUFSIZE)
               bufferCount = BUFSIZE;
            else
               bufferCount = length;
            currentOffset = bufferCount;
         }
      } catch (IOException e) {
         close();
         throw e;
      }

   }

   public void close() {

	   synchronized (NotesAttInputStream.class) {
	      if (bStaticBuffer == true && bBufferInUse == true) {
	         bStaticBuffer = false;
	         bBufferInUse = false;
	      }
	   }

      // With objectID 0, both read methods return -1 from now on.
      objectID = 0;
   }

   private void fillBuffer() throws IOException {
      // Example: length 10000 gives a first chunk of 8192 and a second of 1808; after that count
      // is 0.
      long count = length - currentOffset;

      if (count > BUFSIZE)
         count = BUFSIZE;

      try {
         ndti.fillBuffer(objectID,bytesRead,count,data);
      } catch(InterruptedException e) {
         // The interface has dropped the request; the buffer holds nothing new.
         close();
         throw new InterruptedIOException();
      }

      // Reset clears the reply flag; without it, the next request on the interface would wait for
      // ever.
      ndti.reset();

      bufferCount = count;
      currentOffset += count;
      currentByte = 0;
   }

   public long length() {
      return length;
   }

   private void open(String fileName) throws IOException {

      try {
			if (bStaticBuffer == true) {
	         ndti.openObject(fileName, BUFSIZE, data);
			} else {
	         ndti.openObject(fileName, 0, null);
			}

         length = ndti.getLength();
         objectID = ndti.getObjectID();

         // Reset leaves the redirection set, so the constructor can still read it afterwards.
         ndti.reset();
      } catch(InterruptedException e) {
         // The interface has dropped the request, so later requests are not held up.
         close();
         throw new InterruptedIOException(fileName);
      }
   }

   public int read() throws IOException {
      int i = -1;

      if (objectID != 0) {
		  if (bytesRead >= length) {
			 i = -1;
		  } else {
			 if (currentByte >= BUFSIZE)
				fillBuffer();

			i = data[currentByte++] & 0xff;
            bytesRead++;
		}
      }

      return i;

   }

   public int read(byte b[], int off, int len) throws IOException {
      int result;
	  long bytesAvailable;

      if (objectID == 0)
         return -1;

	  bytesAvailable = bufferCount - currentByte;
	  if (bytesAvailable <= 0) {
		  fillBuffer();

		  bytesAvailable = bufferCount - currentByte;
		  // A refill that yields no bytes means the whole object has been fetched, so end of
		  // stream is reported.
		  if (bytesAvailable <= 0)
			  return -1;
	  }

      // Only the rest of the current chunk is copied, so a call may return fewer than len bytes.
      if (bytesAvailable < len)
		 len = (int) bytesAvailable;

      System.arraycopy(data,currentByte,b,off,len);

      bytesRead += len;
      currentByte += len;

      return len;

   }

   public void finalize() {
		close();
   }
}
