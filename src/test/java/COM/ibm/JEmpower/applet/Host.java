package COM.ibm.JEmpower.applet;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

/**
 * The program run as its host runs it: a child JVM started with JEmpower, host calls written to
 * its standard input, the host stand-in's lines read from its standard output.
 */
class Host
{
	/** An applet that shows each of its steps, and its "greeting" parameter, as a status. */
	static final String HELLO = """
		public class Hello extends java.applet.Applet {
			public void init() { showStatus("Hello init " + getParameter("greeting")); }
			public void start() { showStatus("Hello start"); }
			public void stop() { showStatus("Hello stop"); }
			public void destroy() { showStatus("Hello destroy"); }
		}
		""";

	/** An applet whose state is counted starts. */
	static final String COUNT = """
		public class Count extends java.applet.Applet {
			int n;
			public void start() { n++; showStatus("count=" + n + " " + getParameter("id")); }
		}
		""";

	/** An applet that reads the user's home folder, which its host must allow. */
	static final String HOME = """
		public class Home extends java.applet.Applet {
			public void start() {
				try { showStatus("home=" + System.getProperty("user.home")); }
				catch (SecurityException e) { showStatus("refused " + e.getMessage()); }
			}
		}
		""";

	final Process process;
	final PrintStream in;
	/**
	 * Every output line of the child, in order, filled by the reader thread.
	 */
	final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	/**
	 * Every line taken off the queue so far, used by never and by failure messages.
	 */
	final List<String> seen = new ArrayList<String>();
	/**
	 * Lines taken while waiting for other text; later expects look here first.
	 */
	final List<String> pending = new ArrayList<String>();

	/** Starts the program in folder cwd, with JEMP_DATA (when not null), JVM options (-D...) and its arguments. */
	Host(File cwd, String jempData, String classPath, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Djava.library.path=" + new File("target").getAbsolutePath()));
		List<String> rest = new ArrayList<String>(List.of("-cp", new File("target/classes").getAbsolutePath()
			+ (classPath == null ? "" : File.pathSeparator + classPath), "COM.ibm.JEmpower.applet.JEmpower"));
		// The JVM only takes -D options before the class name; every other argument goes to the
		// program.
		for (String a : args)
			(a.startsWith("-D") ? cmd : rest).add(a);
		cmd.addAll(rest);
		// Standard error is merged into the same line stream.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true);
		if (jempData != null)
			pb.environment().put("JEMP_DATA", jempData);
		process = pb.start();
		in = new PrintStream(process.getOutputStream(), true);
		// Reads in its own thread so the child never blocks on a full pipe, and expect can wait
		// with a timeout.
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String l; (l = r.readLine()) != null; )
					lines.add(l);
			}
			catch (Exception e) {
			}
		});
		// A daemon, so a child that never ends does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/** Starts the program with key 1 in a new folder. */
	static Host start() throws Exception
	{
		return new Host(tempDir(), null, null, "1");
	}

	/** Sends one host call. */
	Host send(String call)
	{
		in.println(call);
		return this;
	}

	/** Waits for a line that contains text, not matched before, and returns it. */
	String expect(String text) throws Exception
	{
		for (String l : pending) {
			if (l.contains(text)) {
				// Removed so one line matches only one expect; returning at once ends the loop
				// right after the removal.
				pending.remove(l);
				return l;
			}
		}
		// One 30 s deadline for the whole wait, not per line. poll gets the time left and returns
		// null once it has run out.
		long end = System.currentTimeMillis() + 30000;
		for (String l; (l = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
			seen.add(l);
			if (l.contains(text))
				return l;
			pending.add(l);
		}
		fail("no line with \"" + text + "\" in " + seen);
		return null;
	}

	/** Sends a call and returns its answer. */
	String call(String call) throws Exception
	{
		String name = call.split(" ")[0];
		send(call);
		// Answers read "name -> value"; 4 is the length of " -> ".
		return expect(name + " -> ").substring(name.length() + 4);
	}

	/** True when none of the lines seen so far contains text. */
	boolean never(String text)
	{
		return seen.stream().noneMatch(l -> l.contains(text));
	}

	/** Quits the program; it must exit with 0. */
	void quit() throws Exception
	{
		send("jeQuit");
		assertTrue("exit", process.waitFor(30, TimeUnit.SECONDS));
		assertTrue("exit code " + process.exitValue(), process.exitValue() == 0);
	}

	static File tempDir() throws Exception
	{
		File d = Files.createTempDirectory("jemp").toFile();
		d.deleteOnExit();
		return d;
	}

	/** Compiles the class source (its name first) into folder out. */
	static void compile(File out, String name, String source) throws Exception
	{
		// javac needs a public class in a file named after its simple name: "a.b.C" gives C.java.
		File src = new File(tempDir(), name.substring(name.lastIndexOf('.') + 1) + ".java");
		Files.writeString(src.toPath(), source);
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-nowarn", "-d", out.getPath(), src.getPath());
		// 0 is the compiler's success code.
		assertTrue("compiled " + name, rc == 0);
	}

	/** Serves the files of root on 127.0.0.1, behind auth when not null; returns its URL. */
	static String serve(File root, com.sun.net.httpserver.Authenticator auth) throws Exception
	{
		// Port 0 takes a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			File f = new File(root, x.getRequestURI().getPath());
			byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			// A length of -1 sends no body, which is what a missing file gets.
			x.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? b.length : -1);
			try (OutputStream o = x.getResponseBody()) {
				o.write(b);
			}
		}).setAuthenticator(auth);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
