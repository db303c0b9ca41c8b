/*
 * A single-slot request and reply channel between reader threads and one NotesDatabaseThread,
 * guarded by this object's monitor. A requester waits until command and result are both 0, stores
 * its parameters, sets command and waits. The database thread carries out the command and calls
 * reply, which clears command and sets result to 1. The requester must then call reset to clear
 * result so that the next request can start.
 */
package COM.ibm.JEmpower.applet.notes;

public class NotesDBThreadInterface {
   public static final int OPEN_OBJECT        = 1;
   public static final int FILL_BUFFER        = 2;

   private int             command;
   private int             result;
   private int             objectID;
   /**
    * length carries the buffer size in a request and, after an open, the object's total length as
    * set by the database thread.
    */
   private long            length;
   private long            start;
   private String          file;
   private NotesDatabaseThread NotesThread;
   private int             NotesPriority;
   private Thread          requesterThread;
   private byte buffer[];
   private String          redirection;

   public NotesDBThreadInterface(NotesDatabaseThread NotesThread) {
      this.NotesThread = NotesThread;
      NotesPriority = NotesThread.getPriority();
   }

   public synchronized void fillBuffer(int objectID,long start,long length,byte buffer[]) throws InterruptedException {
      int requesterPriority;

      try {
         while(this.command != 0 || this.result != 0)
			wait();

		this.objectID = objectID;
		this.start = start;
		this.length = length;
		this.buffer = buffer;

		requesterThread = Thread.currentThread();
		requesterPriority = requesterThread.getPriority();
		// Priorities stay swapped until reply, which restores the database thread's priority saved
		// in the constructor and raises the requester; the requester then returns to its own saved
		// priority.
		NotesThread.setPriority(Thread.MAX_PRIORITY);
		requesterThread.setPriority(Thread.MIN_PRIORITY);
		command = FILL_BUFFER;
		notifyAll();

		while(this.result == 0)
			wait();

		requesterThread.setPriority(requesterPriority);
      } catch(InterruptedException e) {
         // A request this thread posted is dropped, so the channel is free for the next one.
         if (requesterThread == Thread.currentThread())
            reset();
         throw e;
      }

   }

   public synchronized byte[] getBuffer() {
      return buffer;
   }

   public synchronized int getCommand() {
      return command;
   }

   public synchronized String getFile() {
      return file;
   }

   public synchronized long getLength() {
      return length;
   }

   public synchronized long getStart() {
      return start;
   }

   public synchronized int getObjectID() {
      return objectID;
   }

   public synchronized String getRedirection() {
      return redirection;
   }

   public synchronized void openObject(String file,long length,byte buffer[]) throws InterruptedException {
      int requesterPriority;

      try {
         while(this.command != 0 || this.result != 0)
			wait();

		this.file = file;
		this.length = length;
		this.buffer = buffer;
		// Cleared on each open but kept by reset, so a redirection set during this open lasts
		// until the next open.
		this.redirection = null;

		requesterThread = Thread.currentThread();
		requesterPriority = requesterThread.getPriority();
		NotesThread.setPriority(Thread.MAX_PRIORITY);
		requesterThread.setPriority(Thread.MIN_PRIORITY);
		command = OPEN_OBJECT;
		notifyAll();

		while(this.result == 0)
			wait();

		requesterThread.setPriority(requesterPriority);
      } catch(InterruptedException e) {
         // A request this thread posted is dropped, so the channel is free for the next one.
         if (requesterThread == Thread.currentThread())
            reset();
         throw e;
      }

   }

   public synchronized void reply() {
		this.command = 0;
		// result stays 1 until reset, which keeps other requesters waiting until this one has read
		// its reply.
		this.result = 1;

		NotesThread.setPriority(NotesPriority);
		requesterThread.setPriority(Thread.MAX_PRIORITY);
		notifyAll();
   }

   public synchronized void reset() {
		objectID = 0;
		start = 0;
		length = 0;
		buffer = null;
		this.command = 0;
		this.result = 0;
		requesterThread = null;
		file = null;
		notifyAll();

   }

   public synchronized void setLength(long length) {
      this.length = length;
   }

   public synchronized void setObjectID(int id) {
      this.objectID = id;
   }

   public synchronized void setRedirection(String redirection) {
      this.redirection = redirection;
   }

}
