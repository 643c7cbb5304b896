/*
 * Drives Weaver on small sources written under a temporary src folder. Each chain starting at
 * psRoot.getRootObject() should become a call to a generated generic static helper that walks the
 * chain by reflection, with helper parameters typed from the variables the chain uses. Output goes
 * either to an output folder or, when none is given, to System.out, which the tests swap for a
 * buffer and restore after each test. Other tests cover malformed files, bad folders and errors
 * that stop the whole run.
 */
package rhp.aof4oop.framework.preproc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeaverTest {

	/**
	 * One chain that calls a method and then reads a field, getAccount(id).balance; CliTest reuses
	 * it.
	 */
	static final String BANK = "package bank;\n\npublic class Bank {\n\tprivate CPersistentRoot psRoot;\n\n"
			+ "\tpublic int balance(int id) {\n\t\treturn psRoot.getRootObject().getAccount(id).balance;\n\t}\n}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@After
	public void restoreStdout() {
		System.setOut(stdout);
	}

	/**
	 * Creates missing parent folders first, because sources go into package subfolders such as
	 * bank/.
	 */
	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private File source(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), "src/" + name);
		write(file, text);
		return file;
	}

	private void captureStdout() {
		// Autoflush makes the printed text reach the buffer before the test reads it.
		System.setOut(new PrintStream(out, true));
	}

	@Test
	public void weavesTreeToStdoutWhenNoOutputFolder() throws Exception {
		source("bank/Bank.java", BANK);
		captureStdout();
		// A null output folder means the woven tree is printed to stdout.
		new Weaver().weave(tmp.getRoot() + "/src", null);
		String woven = out.toString("UTF-8");
		assertTrue(woven.startsWith("package bank;"));
		assertTrue(woven.contains("return $aof4oop$getAccount_balance$v0(psRoot.getRootObject(),id);"));
		// Hop results are named object_0, object_1 and so on, each found by reflection on the
		// previous one; the helper name joins the segments, getAccount_balance, and ends with
		// counter v0.
		assertTrue(woven.contains("Object object_1=object_0.getClass().getMethod(\"getAccount\",new Class[]{int.class}).invoke(object_0,new Object[]{id});"));
		assertTrue(woven.endsWith("return (T) object_1.getClass().getField(\"balance\").get(object_1);\n\t}\n}\n"));
	}

	@Test
	public void typesHelperParametersFromDeclarationsAndExpressions() throws Exception {
		File file = source("Shop.java", "public class Shop {\n\tprivate CPersistentRoot psRoot;\n"
				+ "\tpublic Object byName(String name) {\n\t\tint total = 0;\n\t\ttotal++;\n"
				+ "\t\tObject r = psRoot.getRootObject().find(name);\n\t\treturn r;\n\t}\n"
				+ "\tpublic int f(int x) { return 1; }\n"
				+ "\tpublic Object label(int n) { return psRoot.getRootObject().label(n+\"x\").half(n/2); }\n}\n");
		captureStdout();
		new Weaver().weaveFile("/Shop.java", file.getPath());
		String woven = out.toString("UTF-8");
		assertTrue(woven.contains("Object r = $aof4oop$find$v0(psRoot.getRootObject(),name);"));
		assertTrue(woven.contains("$aof4oop$find$v0(Object object_0,String name)"));
		assertTrue(woven.contains("getMethod(\"find\",new Class[]{String.class})"));
		assertTrue(woven.contains("getMethod(\"label\",new Class[]{String.class})"));
		// The test expects String for the argument n+"x" and float for n/2, and String for name,
		// which is taken from its parameter declaration.
		assertTrue(woven.contains("getMethod(\"half\",new Class[]{float.class})"));
	}

	@Test
	public void weavesChainsInNestedBlocksAcrossLinesAndWithOtherLiterals() throws Exception {
		File file = source("Desk.java", "class Desk {\n\tCPersistentRoot psRoot;\n"
				+ "\tObject f(boolean ok, int[] ids) {\n\t\tif (ok) {\n\t\t\tint n = 2;\n"
				+ "\t\t\tuse(psRoot.getRootObject()\n\t\t\t\t.pick(n, n), 1);\n\t\t}\n"
				+ "\t\tObject a = psRoot.getRootObject().at(1);\n\t\tObject b = psRoot.getRootObject().at(2);\n"
				+ "\t\treturn psRoot.getRootObject().all(ids);\n\t}\n}\n");
		captureStdout();
		new Weaver().weaveFile("/Desk.java", file.getPath());
		String woven = out.toString("UTF-8");
		// A chain split across lines keeps its newline and indent, and the repeated argument n, n
		// becomes a single helper parameter.
		assertTrue(woven.contains("use($aof4oop$pick$v0(psRoot.getRootObject()\n\t\t\t\t,n), 1);"));
		assertTrue(woven.contains("$aof4oop$pick$v0(Object object_0,int n)"));
		// The counter runs per chain in file order: pick is v0, at(1) is v1, at(2) is v2 and all
		// is v3. A literal argument is not made a parameter; it is passed inside the helper's
		// invoke.
		assertTrue(woven.contains("Object b = $aof4oop$at$v2(psRoot.getRootObject());"));
		assertTrue(woven.contains("invoke(object_0,new Object[]{2})"));
		assertTrue(woven.contains("$aof4oop$all$v3(Object object_0,int[] ids)"));
		assertTrue(woven.contains("new Class[]{int[].class}"));
	}

	@Test
	public void skipsMalformedFiles() throws Exception {
		source("Semi.java", "class Semi { int x }\n");
		source("Brace.java", "class Brace { void f() { }\n");
		source("Stray.java", "class Stray { }\nstray\n");
		File dst = tmp.newFolder("dst");
		new Weaver().weave(tmp.getRoot() + "/src", dst.getPath());
		// A missing semicolon, an unclosed brace and a stray token each make the file be skipped,
		// so no output file appears.
		assertEquals(0, dst.list().length);
	}

	@Test
	public void rejectsBadFolders() throws Exception {
		File file = source("A.java", "class A { }\n");
		try {
			// A source path that is a file, or an output folder that does not exist, is rejected
			// with IllegalArgumentException.
			new Weaver().weave(file.getPath(), null);
			fail("source is a file");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new Weaver().weave(tmp.getRoot() + "/src", tmp.getRoot() + "/missing");
			fail("output folder is missing");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void nameDeclaredTwiceInOneBlockStopsTheRunWithNoOutput() throws Exception {
		source("Dup.java", "class Dup {\n\tvoid f() {\n\t\tint a;\n\t\tint a;\n\t}\n}\n");
		File dst = tmp.newFolder("dst");
		try {
			new Weaver().weave(tmp.getRoot() + "/src", dst.getPath());
			fail("a declared twice");
		} catch (IllegalArgumentException expected) {
		}
		// The error stops the run before this file is written.
		assertFalse(new File(dst, "Dup.java").exists());
	}

	@Test(expected = IllegalArgumentException.class)
	public void chainArgumentWithNoDeclarationStopsTheRun() throws Exception {
		source("Lost.java", "class Lost {\n\tCPersistentRoot psRoot;\n\tObject f() {\n\t\treturn psRoot.getRootObject().find(nowhere);\n\t}\n}\n");
		captureStdout();
		new Weaver().weave(tmp.getRoot() + "/src", null);
	}
}
