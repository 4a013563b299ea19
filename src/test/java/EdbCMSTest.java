/*
 * Tests version handling: the program runs with -version in a separate JVM and its stdout and
 * stderr are checked, and the version-comparison helpers are called directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

//--------------------------------------------------------------------
// EdbCMSTest
//--------------------------------------------------------------------
class EdbCMSTest {
    @Test
    void versionJobPrintsVersionAndUsage() throws Exception
    {
	// Starts the running JVM's own java binary on target/classes, so the main classes must be
	// compiled first.
	Process proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					  "-cp", "target/classes", "EdbCMS", "-version").start();
	String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	String err = new String(proc.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
	assertEquals(0, proc.waitFor());
	assertEquals("1.0", out.strip());
	assertTrue(err.contains("Usage: EdbCMS open-folder folder"), err);
	assertTrue(err.contains("Usage: EdbCMS -version"), err);
    }

    @Test
    void versionsCompareNumericallyByPart()
    {
	// Parts compare as numbers, a missing part counts as zero, and 4b reads as 4, so 10.4b equals
	// 10.4.
	assertEquals(0, EdbCMS.compareVersion("10.4", "10.4.0"));
	assertTrue(EdbCMS.compareVersion("10.10", "10.7") > 0);
	assertEquals(4, EdbCMS.versionPart("4b"));
	assertEquals(0, EdbCMS.compareVersion("10.4b", "10.4"));
	assertTrue(EdbCMS.compareVersion("10.3.9", "10.4") < 0);
	assertTrue(EdbCMS.compareVersion("10.5", "10.4") > 0);
    }
}
