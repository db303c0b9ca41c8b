/*
 * Builds an AWT window that takes over standard input, output and error so that printed text lands
 * in a read-only text area, with a status line underneath and buttons to clear or hide it.
 * Characters typed into the text area act as commands: digits set debug flags held in other
 * classes, and letters dump applet group state, run garbage collection or finalization, report
 * memory, print help or show Java version details.
 */
package COM.ibm.JEmpower.applet;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.PrintStream;

class Console
  extends Frame
  implements ActionListener, KeyListener, WindowListener
{
	/**
	 * Supplies localized text by key, some messages taking extra arguments that are filled into
	 * the result.
	 */
	AppletMessageHandler amh;
	TextArea         text;
	TextField        status;

	Button           reset;
	Button           hide;

	Console(AppletMessageHandler amh)
	{
		super();

		this.amh = amh;

		// The text area exists before the streams are taken over, so output from any thread has a
		// place to go. A failure here leaves the standard streams as they were, but the window is
		// still built.
		text = new TextArea(20, 60);
		try {
			ConsoleInputStream cis = new ConsoleInputStream(this);
			System.setIn(cis);
			ConsoleOutputStream cos = new ConsoleOutputStream(this);
			System.setOut(new PrintStream(cos));
			// Error shares the same PrintStream as output, so both streams are interleaved in the
			// one text area.
			System.setErr(System.out);
		}
		catch(Throwable t) {
			System.err.println("Exception creating console");
			t.printStackTrace();
		}
		// A consoleTitle system property, when set, takes precedence over the localized title.
		String t = System.getProperty("consoleTitle");
		if(t == null) {
			t = amh.getMessage("consoletitle");
		}
		setTitle(t);

		Panel p = new Panel();
		p.setLayout(new BorderLayout());
		add("Center", p);

		text.setEditable(false);
		p.add(text, "Center");
		// The area is not editable, but key events still arrive, which is what lets typed
		// characters work as commands.
		text.addKeyListener(this);
		
		status= new TextField(60);
		status.setEditable(false);
		p.add("South", status);

		p = new Panel();
		add("South", p);

		reset = new Button(amh.getMessage("consoleclear"));
		p.add(reset);

		hide = new Button(amh.getMessage("consoleclose"));
		p.add(hide);

		reset.addActionListener(this);
		hide.addActionListener(this);

		addWindowListener(this);
		pack();
	}

	/**
	 * Each dimension is the smaller of the preferred size and half the screen, e.g. preferred
	 * 800x500 on a 1024x768 screen gives 512x384, while preferred 400x300 stays 400x300.
	 */
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		Dimension s = getToolkit().getScreenSize();
		// Never larger than half the size of the screen.
		s.height /= 2;
		s.width /= 2;
		if(d.height < s.height) s.height = d.height;
		if(d.width  < s.width)  s.width  = d.width;
		return s;
	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
		char c = e.getKeyChar();
		// Set only by 'g', 'f' and 'm'; it names the message printed with the memory figures once
		// the switch is done.
		String memref = null;

		if(c >= '0' && c <= '9') {
			// The level message is printed for every digit, including '0', before any flags
			// change.
			System.out.println(amh.getMessage("debuglevel", String.valueOf(c)));
			switch(c) {
				// By design, these cases are intended to fall through
				// i.e. each higher number turns on everything below it,
				// so typing a 9 gives the most output, a 1 the least.
				case '9':
					AppletClassLoader.verboseClassLoading = true;
					AppletResourceLoader.verboseResourceLoading = true;
				case '8':
				case '7':
				case '6':
				case '5':
				case '4':
					AppletSecurity.debug = true;
				case '3':
					AppletClassLoader.debug = true;
				case '2':
					AppletResourceLoader.debug = true;
				case '1':
					AppletFrame.debug = true;
					AppletGroup.debug = true;
					break;
				// Clears all seven flags that the higher digits can set.
				case '0':
					AppletClassLoader.debug = false;
					AppletFrame.debug = false;
					AppletGroup.debug = false;
					AppletResourceLoader.debug = false;
					AppletSecurity.debug = false;
					AppletClassLoader.verboseClassLoading = false;
					AppletResourceLoader.verboseResourceLoading = false;
					break;
				default:
					break;
			}
		}
		else {
			switch(c) {
				case 'd':
					AppletGroup.dumpAllStates(System.out, 0);
					break;
				case 'g':
					System.out.println(amh.getMessage("gc.start"));
					System.gc();
					memref = "gc.done";
					break;
				case 'f':
					System.out.println(amh.getMessage("finalize.start"));
					System.runFinalization();
					memref = "finalize.done";
					break;
				case 'm':
					memref = "memory";
					break;
				case 'h':
					System.out.println(amh.getMessage("help"));
					break;
				case 'v':
					String ver = System.getProperty("java.version");
					String vmname = System.getProperty("java.vm.name");
					String vmver = System.getProperty("java.vm.version");
					String vmvend = System.getProperty("java.vm.vendor");
					String rtver = System.getProperty("java.runtime.version");
					System.out.println("Java Version Information");
					System.out.println("\tVersion = "+ver);
					System.out.println("\tVM = "+vmname+", v"+vmver+" "+vmvend);
					System.out.println("\tRuntime version = "+rtver);
					break;
			}
		}

		if(memref != null) {
			long free = Runtime.getRuntime().freeMemory();
			long total = Runtime.getRuntime().totalMemory();
			// Percentage free, truncated by integer division, e.g. 30 MB free of 64 MB total gives
			// 3000/64 = 46.
			long pct = (100 * free) / total;
			// The message arguments are passed in the order total, free, percentage.
			System.out.println(amh.getMessage(memref,
				Long.toString(total),
				Long.toString(free),
				Long.toString(pct)));
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == hide) {
			// Only hides the window; nothing restores the standard streams, so later output keeps
			// collecting in the text area.
			setVisible(false);
		}
		else
			if(e.getSource() == reset) {
				reset();
			}
			else {
				System.out.println("action: "+e);
			}
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		// Closing the window disposes the frame, unlike the hide button, which only makes it
		// invisible.
		dispose();
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	/**
	 * Empties both the text area and the status line; this is what the clear button runs.
	 */
	void reset()
	{
		text.setText("");
		status.setText("");
	}

	void showStatus(String s)
	{
		status.setText(s);
	}
}
