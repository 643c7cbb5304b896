/*
 * Runs the preprocessor's command-line entry point in a separate JVM whose working folder is a
 * temporary directory, then checks which files under work/src reach work/dst and in what form.
 */
package rhp.aof4oop.framework.preproc;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CliTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void weavesWorkSrcIntoWorkDstOfTheWorkingFolder() throws Exception {
		File src = tmp.newFolder("work", "src");
		File dst = tmp.newFolder("work", "dst");
		String plain = "/* no root here */\nclass Plain {\n\tint x = 0x1F; // kept\n}\n";
		WeaverTest.write(new File(src, "bank/Bank.java"), WeaverTest.BANK);
		WeaverTest.write(new File(src, "Plain.java"), plain);
		WeaverTest.write(new File(src, "Broken.java"), "class Broken { int x }\n");
		WeaverTest.write(new File(src, "notes.txt"), "not java\n");

		// Starts the running JVM's own java binary with the test classpath and no arguments, so
		// Cli can only find work/src and work/dst relative to its working folder; inheritIO sends
		// the child's output to the test log.
		Process cli = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Cli.class.getName())
				.directory(tmp.getRoot()).inheritIO().start();
		assertEquals(0, cli.waitFor());

		String woven = WeaverTest.read(new File(dst, "bank/Bank.java"));
		assertTrue(woven.contains("return $aof4oop$getAccount_balance$v0(psRoot.getRootObject(),id);"));
		assertTrue(woven.contains("private static <T> T $aof4oop$getAccount_balance$v0(Object object_0,int id)"));
		// A file with no psRoot chain is copied byte for byte, comment and hex literal included.
		assertEquals(plain, WeaverTest.read(new File(dst, "Plain.java")));
		// Neither malformed Java nor a non-Java file is written to the output.
		assertFalse(new File(dst, "Broken.java").exists());
		assertFalse(new File(dst, "notes.txt").exists());
	}
}
