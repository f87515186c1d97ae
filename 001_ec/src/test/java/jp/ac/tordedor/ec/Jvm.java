package jp.ac.tordedor.ec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The JVMs a test starts (each a node of program A, run from its own folder with the
 * test's classpath); a JUnit rule that ends them after the test.
 */
public class Jvm extends ExternalResource {

	/**
	 * Public so tests can add files. It is created in before() and deleted in after().
	 */
	public final TemporaryFolder folder = new TemporaryFolder();
	private final List<Process> processes = new ArrayList<Process>();
	/** DISPLAY for the JVMs started after it is set */
	private String display;

	/** the output of one JVM */
	public static class Out {
		final StringBuffer text = new StringBuffer();
		final OutputStream in;

		Out(OutputStream in) {
			this.in = in;
		}

		/** waits until what stands times in the output after position from; returns the output from there */
		public synchronized String await(int from, String what, int times) throws InterruptedException {
			// Gives up after 15 s and returns what is there, so callers must check the result.
			long end = System.currentTimeMillis() + 15000;
			// The -1 keeps trailing empty parts, so n occurrences give n + 1 parts. For example,
			// "a end\n" split on "end\n" gives ["a ", ""]: one occurrence.
			while (text.substring(from).split(Pattern.quote(what), -1).length <= times
					&& System.currentTimeMillis() < end) {
				// wait releases the monitor, so the reader thread can append and notify.
				wait(100);
			}
			return text.substring(from);
		}

		public String await(String what) throws InterruptedException {
			return await(0, what, 1);
		}

		/** writes a line to standard input */
		public void send(String line) throws Exception {
			in.write((line + "\n").getBytes("UTF-8"));
			in.flush();
		}

		/** sends a command line to a Node and returns its answer's lines (no log lines) */
		public String ask(String command) throws Exception {
			// Taken before sending, so the "end" of an earlier answer is not matched.
			int from = text.length();
			send(command);
			String answer = await(from, "end\n", 1);
			// If "end\n" never came, indexOf is -1 and the answer is "". Log lines between answer
			// lines are dropped.
			return answer.substring(0, Math.max(0, answer.indexOf("end\n")))
					.replaceAll("(?m)^(?!hit |entity |true|false).*\n", "");
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}

	/**
	 * Starts main of the class in a new folder holding config/entities.xml with the
	 * given entity elements.
	 * @param options JVM options, then the class name, then its arguments
	 */
	public Out start(String entities, String... options) throws Exception {
		File dir = folder.newFolder();
		new File(dir, "config").mkdir();
		FileWriter w = new FileWriter(new File(dir, "config/entities.xml"));
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<entities>" + entities + "</entities>\n");
		w.close();
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home")
				+ "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(options));
		// stderr is merged so that await also sees log output.
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		if (display != null) {
			builder.environment().put("DISPLAY", display);
		}
		final Process p = builder.start();
		processes.add(p);
		final Out out = new Out(p.getOutputStream());
		new Thread() {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					for (String line; (line = r.readLine()) != null;) {
						// The same monitor as await, so a waiting await wakes at once.
						synchronized (out) {
							out.text.append(line).append('\n');
							out.notifyAll();
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return out;
	}

	/**
	 * Gives the JVMs started after it a display: DISPLAY, else a new Xvfb.
	 */
	public void useDisplay() throws Exception {
		display = System.getenv("DISPLAY");
		if (display == null) {
			// With -displayfd 1, Xvfb prints the display number on stdout once it is ready. The
			// readLine waits for that.
			Process x = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp").start();
			processes.add(x);
			display = ":" + new BufferedReader(new InputStreamReader(x.getInputStream())).readLine();
		}
	}

	/** a TCP port free now */
	public static int port() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	@Override
	protected void before() throws Throwable {
		folder.create();
	}

	@Override
	protected void after() {
		for (Process p : processes) {
			// Destroys all processes first, then waits, so they end together.
			p.destroy();
		}
		for (Process p : processes) {
			try {
				p.waitFor();
			} catch (InterruptedException e) {
			}
		}
		// Deleted last, after the processes that used it have ended.
		folder.delete();
	}
}
