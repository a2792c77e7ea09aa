/*
 * Runs the launcher in separate JVMs against jars built in a temporary folder from the compiled
 * Echo class, and calls LauncherUtils.find directly on a small folder tree. The JVM cases cover a
 * wildcard class path, a missing main class and a jar nested in another. launch passes the main
 * class and the class path as launcher.* system properties, runs in the temporary root, and
 * returns the merged output once exit status 0 is asserted.
 */
package com.ixleria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void launchesTheMainClassFromAWildcardClassPath() throws Exception {
		File jar = jar(new File(folder.getRoot(), "echo-1.jar"), "com/ixleria/launcher/Echo.class", echoClass(),
				"com/ixleria/launcher/echo.txt", "hello".getBytes());
		// The pattern is relative, so it resolves in the working folder, which launch sets to the
		// temporary root, where it matches echo-1.jar.
		String out = launch("com.ixleria.launcher.Echo", "?cho-?.jar", "a", "b");
		assertTrue(out, out.contains("java.class.path    = " + jar.getCanonicalPath()));
		assertTrue(out, out.contains("launcher.classpath = ?cho-?.jar"));
		assertTrue(out, out.contains("args=a b resource=jar:file:" + jar.getCanonicalPath() + "!/com/ixleria/launcher/echo.txt text=hello"));

		out = launch("no.Such", folder.getRoot() + "/*.jar");
		assertTrue(out, out.contains("error launching: no.Such"));
		assertTrue(out, out.contains("java.lang.ClassNotFoundException: no.Such"));
	}

	@Test
	public void oneJarLoadsClassesAndResourcesOfNestedJars() throws Exception {
		// inner.jar is written to disk, read back as bytes and stored as entry lib/inner.jar of
		// outer.jar, so Echo exists only inside the nested jar.
		byte[] inner = Files.readAllBytes(jar(folder.newFile("inner.jar"), "com/ixleria/launcher/Echo.class", echoClass(),
				"com/ixleria/launcher/echo.txt", "nested".getBytes()).toPath());
		jar(new File(folder.newFolder("app"), "outer.jar"), "lib/inner.jar", inner);
		String out = launch("com.ixleria.launcher.Echo", folder.getRoot() + "/app/outer.jar",
				"-Dlauncher.onejar=true", "-Dlauncher.info=true", "x");
		// The resource URL uses the launcher: protocol that JarClassLoader.findResource gives to
		// entries of nested jars.
		assertTrue(out, out.contains("args=x resource=launcher:com/ixleria/launcher/echo.txt text=nested"));
		assertTrue(out, out.contains("Launcher URL Handler: com/ixleria/launcher/echo.txt"));
	}

	@Test
	public void findExpandsWildcardsAndFolderLevels() throws Exception {
		File root = folder.getRoot();
		new File(root, "bin/12/deep").mkdirs();
		for (String name : new String[] {"a.jar", "ab.jar", "bin/c.jar", "bin/12/d.jar", "bin/12/deep/e.jar", "bin/12/f.txt"}) {
			new File(root, name).createNewFile();
		}
		assertEquals(files(root, "a.jar", "ab.jar"), LauncherUtils.find(root + "/*.jar"));
		assertEquals(files(root, "ab.jar"), LauncherUtils.find(root + "/a?.jar"));
		// The '+' level matches bin itself and each folder below it, so the sorted walk finds
		// c.jar, then d.jar, then e.jar, and f.txt fails the *.jar part.
		assertEquals(files(root, "bin/c.jar", "bin/12/d.jar", "bin/12/deep/e.jar"), LauncherUtils.find(root + "/bin/+/*.jar"));
		assertEquals(files(root), LauncherUtils.find(root + "/none/*.jar"));
	}

	private static List<File> files(File root, String... names) {
		List<File> files = new ArrayList<File>();
		for (String name : names) {
			files.add(new File(root, name));
		}
		return files;
	}

	private static byte[] echoClass() throws Exception {
		return Echo.class.getResourceAsStream("Echo.class").readAllBytes();
	}

	/**
	 * Arguments alternate entry name and byte array, so their count must be even.
	 */
	private static File jar(File file, Object... namesAndBytes) throws Exception {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		for (int i = 0; i < namesAndBytes.length; i += 2) {
			out.putNextEntry(new JarEntry((String) namesAndBytes[i]));
			out.write((byte[]) namesAndBytes[i + 1]);
		}
		out.close();
		return file;
	}

	/**
	 * Runs the launcher in its own JVM, with only the main classes on its class path; the
	 * arguments that start with -D are JVM options.
	 */
	private String launch(String mainClass, String classPath, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(),
				"-Dlauncher.mainclass=" + mainClass, "-Dlauncher.classpath=" + classPath));
		List<String> mainArgs = new ArrayList<String>();
		// Arguments starting with -D go before the class name as JVM options; the rest go after it
		// as program arguments.
		for (String arg : args) {
			(arg.startsWith("-D") ? command : mainArgs).add(arg);
		}
		command.add(Launcher.class.getName());
		command.addAll(mainArgs);
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		process.getInputStream().transferTo(out);
		// The output is read to its end first, so the child can't block on a full pipe while
		// waitFor waits.
		assertEquals(out.toString(), 0, process.waitFor());
		return out.toString();
	}
}
