/*
 * Checks Main's console and log file across startup with and without the test module, a
 * working-folder log config and bin jar manifest, and a broken log config. It also covers the
 * single-instance socket on a port chosen per test and a shutdown that a listener can cancel.
 * start writes each JVM's console to console-N.txt, numbered by runs. run waits for the process
 * and reads that file, and await polls console-0.txt, the first process of the test.
 */
package com.ixleria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts Main in JVMs of its own, in an empty working folder, as a user does. The tests that open
 * a window need a display (the README's test command runs them under Xvfb).
 */
public class MainTest {

	/**
	 * Names TestModule as the one module, so Modules.loadModules creates it and adds it to the
	 * Bus.
	 */
	private static final String MODULE = "-Dmodules=" + TestModule.class.getName();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Child JVMs get this JVM's class path; a test may put a jar or folder in front of it.
	 */
	private String classPath = System.getProperty("java.class.path");
	private int port;
	private int runs = 0;

	@Before
	public void choosePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed at once so that Main can
		// listen there through listener.port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
	}

	@Test
	public void startsTheModulesAndLogsToConsoleAndFile() throws Exception {
		String out = run(0, MODULE, "a", "b");
		assertTrue(out, out.contains("|   - id      = ixleria_app"));
		assertTrue(out, out.contains("|   - version = 0.0.0"));
		assertTrue(out, out.contains("|   - build   = development"));
		assertTrue(out, out.contains("startup=a b"));
		// Equal first and last indexes mean the startup banner appears at most once.
		assertEquals(out, out.indexOf("Application Started - "), out.lastIndexOf("Application Started - "));
		String log = read("logs/ixleria_app.log");
		assertTrue(log, log.contains("[out] startup=a b"));

		// Without modules nothing listens to the startup topic, so the console reports the null
		// chain.
		out = run(0);
		assertTrue(out, out.contains("main.starup chain is null"));
		assertTrue(out, out.contains("Application Started - "));

		out = run(1, MODULE, "-Dtest.fail=true");
		assertTrue(out, out.contains("Error starting application"));
		assertFalse(out, out.contains("Application Started - "));
	}

	@Test
	public void readsTheBinJarAndTheLogConfigOfTheWorkingFolder() throws Exception {
		// The jar sits in bin/123, and the output shows 123 as the build, next to the version from
		// its manifest.
		File jar = new File(folder.newFolder("bin", "123"), "app.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("ixleria-version-number", "7.7.7");
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		String config = new String(Main.class.getResourceAsStream("/log-config.xml").readAllBytes());
		// The copied config puts CFG before each message, so the output shows that this
		// working-folder file was read.
		write("log-config.xml", config.replace("\"%m%n\"", "\"CFG %m%n\""));
		classPath = jar + File.pathSeparator + classPath;
		String out = run(0);
		assertTrue(out, out.contains("logging config     = " + new File(folder.getRoot(), "log-config.xml").getCanonicalPath()));
		assertTrue(out, out.contains("CFG main.starup chain is null"));
		assertTrue(out, out.contains("|   - version = 7.7.7"));
		assertTrue(out, out.contains("|   - build   = 123"));
	}

	@Test
	public void loggingThatFailsGoesToDesignerOut() throws Exception {
		// The unfinished tag in a config folder placed first on the class path makes the log
		// config fail to parse, and the run exits with 1.
		write("config/log-config.xml", "<log4j:configuration");
		classPath = new File(folder.getRoot(), "config") + File.pathSeparator + classPath;
		String out = run(1);
		assertTrue(out, out.contains("SAXParseException"));
		assertTrue(out, out.contains("System could not be started"));
		String log = read("logs/designer.out");
		assertTrue(log, log.contains("SAXParseException"));
	}

	@Test
	public void aSecondStartHandsItsArgsOnAndShutsTheFirstDown() throws Exception {
		Process first = start(MODULE, "-Dtest.window=true");
		await("Application Started - ");
		// A second start while the first runs exits with 1 and hands x y to the first, which
		// prints them.
		String out = run(1, "x", "y");
		assertTrue(out, out.contains("Another instance is running!  Shutting Down"));
		await("newInstance=x y");

		out = run(0, "-DallowMultipleInstances=true", "z");
		assertTrue(out, out.contains("Application Started - "));

		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		// A greeting carrying another application's id gets the connection closed with no reply
		// line.
		new PrintWriter(socket.getOutputStream(), true).println("hello anyone home? another_app");
		assertNull(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		socket.close();
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		// A connection that sends nothing is closed too: read gives -1 within the 10-second
		// timeout.
		assertEquals(-1, socket.getInputStream().read());
		socket.close();

		// The shutdown argument stops the first process with status 0, and its window closes.
		run(1, "shutdown");
		assertTrue(first.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, first.exitValue());
		await("window closed");

		// With nothing left running, the shutdown argument alone ends this run with status 1.
		out = run(1, "shutdown");
		assertTrue(out, out.contains("The shutdown command was given!  Shutting Down"));
	}

	@Test
	public void aListenerCanCancelTheShutdown() throws Exception {
		Process first = start(MODULE, "-Dtest.window=true", "-Dtest.cancel=true");
		try {
			await("Application Started - ");
			run(1, "shutdown");
			await("newInstance=shutdown");
			// With test.cancel set, the first process is still running two seconds after the
			// shutdown reached it, and its window stays open.
			assertFalse(first.waitFor(2, TimeUnit.SECONDS));
			assertFalse(read("console-0.txt").contains("window closed"));
		} finally {
			first.destroyForcibly();
		}
	}

	/**
	 * Starts Main in the working folder; the arguments that start with -D are JVM options. Its
	 * console goes to console-N.txt there.
	 */
	private Process start(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", classPath, "-Dlistener.port=" + port));
		List<String> mainArgs = new ArrayList<String>();
		for (String arg : args) {
			(arg.startsWith("-D") ? command : mainArgs).add(arg);
		}
		command.add(Main.class.getName());
		command.addAll(mainArgs);
		// runs goes up on each start, so each process gets its own console file in start order.
		return new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true)
				.redirectOutput(new File(folder.getRoot(), "console-" + (runs++) + ".txt")).start();
	}

	/**
	 * Runs Main to its end, checks its exit status and gives its console.
	 */
	private String run(int exit, String... args) throws Exception {
		String name = "console-" + runs + ".txt";
		Process process = start(args);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String out = read(name);
		assertEquals(out, exit, process.exitValue());
		return out;
	}

	/**
	 * Waits for the first process's console to show the text.
	 */
	private void await(String text) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Polls every 100 ms and fails after 30 seconds, showing the console so far.
		while (!read("console-0.txt").contains(text)) {
			assertTrue(read("console-0.txt"), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
	}

	private void write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}
}
