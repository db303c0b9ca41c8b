/*
 * Writes bytes to a document object through native methods. The constructor opens a native stream
 * and fails unless both the stream handle and objectID are nonzero. The write calls hand their
 * bytes to writeBuffer, and close ends the native stream and zeroes the handles.
 */
package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;
import java.io.OutputStream;

public class NotesAttOutputStream extends OutputStream {
   private int objectID              = 0;
   private int hStream               = 0;
   private int hDB                   = 0;

   // called to open the output stream
   public NotesAttOutputStream(String server, String db, String viewOrDocName, String unid) throws IOException  {
      try {
         hStream = openStream(server,db,viewOrDocName,unid);

         if (hStream == 0 || objectID == 0)
            throw new IOException();
      } catch (IOException e) {
         close();
         throw e;
      }
   }

   // called to close the output stream
   public void close() {
		closeStream();
		hStream = 0;
		objectID = 0;
		hDB = 0;
   }

   private native void closeStream();
   private native int openStream(String server, String db, String viewOrDocName, String unid) throws IOException;

   // called from the client
   public void write(int b) {
      byte    buffer[] = new byte[1];

      // Only the low eight bits of b are written, as a one-byte buffer.
      buffer[0] = (byte)(b&0xff);
      writeBuffer(buffer,0,buffer.length);
   }

   // called from the client
   public void write(byte b[]) throws IOException {
		writeBuffer(b,0,b.length);
   }

   public void write(byte b[], int off, int len) throws IOException {
		writeBuffer(b,off,len);
   }

   private native void writeBuffer(byte b[], long off, long len);

}
