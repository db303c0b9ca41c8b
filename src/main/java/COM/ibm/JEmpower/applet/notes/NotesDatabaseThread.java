/*
 * Serves one database on its own thread, registered in a static table under server, db and unid.
 * run opens the database natively, then handles requests from its NotesDBThreadInterface one at a
 * time. This goes on until the thread is interrupted or the open fails; it then closes the
 * database and removes the table entry.
 */
package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;
import java.util.Hashtable;

public class NotesDatabaseThread extends Thread {

   String server;
   String db;
   String unid;

   private boolean bDone = false;
   private boolean bCloseNote = true;

   private int hDB=0;
   private int hNote=0;

   private NotesDBThreadInterface ndti = null;
   private static Hashtable threads = new Hashtable();

   public NotesDatabaseThread(ThreadGroup group,String server,String db,String unid) {
      super(group,"Notes Database Thread");

      this.server = server;
      this.db = db;
      this.unid = unid;

      ndti = new NotesDBThreadInterface(this);

      String key = server + db + unid;
      threads.put(key,this);
   }

   private void cleanup() {
     close();

     String key = server + db + unid;
     threads.remove(key);
   }

   private native void close();

   private void executeCommand() {

		try {
			// The interface's monitor is held from the wait through reply, so no requester can
			// change the parameters while they are in use; wait releases it while idle.
			synchronized(ndti) {
				while(ndti.getCommand() == 0)
					ndti.wait();

				switch(ndti.getCommand()) {
					case NotesDBThreadInterface.FILL_BUFFER:
						fillBuffer(ndti.getObjectID(),ndti.getStart(),ndti.getLength(),ndti.getBuffer());
					break;
					case NotesDBThreadInterface.OPEN_OBJECT:
						int result;

						try {
							// An object ID of 0 reports failure to the requester; a redirection
							// also leaves its unid on the interface.
							result = openObject(ndti.getFile());
						} catch (NotesRedirectionException e) {
							result = 0;
							ndti.setRedirection(e.getMessage());
						} catch (IOException e) {
							result = 0;
						}

						ndti.setObjectID(result);

						if (result != 0) {
					  		long objectLength = getObjectLength(result);

							if (ndti.getBuffer() != null) {
								// The preload is capped by both sizes, e.g. an 8192-byte buffer
								// and a 300-byte object load 300 bytes.
								long length = ndti.getLength();
								if (objectLength < length)
									length = objectLength;

						  		fillBuffer(result,0,length,ndti.getBuffer());
							}

							// This overwrites the requested buffer size read above with the
							// object's length, which the requester reads back.
							ndti.setLength(objectLength);
						}
				  	break;
				  	default:
					System.err.println("Unknown NotesDatabaseThread command");
				}

				// Reply is sent after every command, unknown ones included, so the waiting
				// requester is woken in each case.
				ndti.reply();
			}

		} catch(InterruptedException e) {
			System.err.println("NotesDatabaseThread interrupted");
			bDone = true;
		}

   }

   private native void fillBuffer(int objectID,long start,long length,byte buffer[]);

   public NotesDBThreadInterface getInterface() {
      return ndti;
   }

   private native long getObjectLength(int objectID);

   public static NotesDatabaseThread getThread(String server,String db,String unid) {
      String key = server + db + unid;

      return (NotesDatabaseThread)threads.get(key);
   }

   private native void open(String server,String db,String unid) throws IOException;

   private native int openObject(String fileName) throws IOException;

   public void run() {
      try {
         try {
            open(server,db,unid);
         } catch (IOException e) {
            bDone = true;
         }

         while(!bDone) {
            executeCommand();
         }
      } catch(ThreadDeath e) {
         throw e;
      } finally {
         cleanup();
      }
   }

	public void finalize() {
	}
}
