/*
 * Runs open-folder end to end through stubs/macos/run, with a temporary directory as the Mac's
 * file system and environment variables choosing the dialog answer and OS version. The helpers
 * build server folders under webdav/ and write the Volume preference under defaults/. run returns
 * stdout, where the dialogs and the mount and open commands appear, and keeps the exit code in
 * status.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//--------------------------------------------------------------------
// OpenFolderTest: open-folder on the stand-in Mac (stubs/macos/run)
//--------------------------------------------------------------------
class OpenFolderTest {
    static final String VOLUME = "/Volumes/cms.university.example";
    @TempDir Path mac;
    int status;

    // runs the program on the stand-in Mac and returns its stdout
    String run(String answer, String version, String... args) throws Exception
    {
	ProcessBuilder pb = new ProcessBuilder("stubs/macos/run");
	pb.command().addAll(List.of(args));
	pb.environment().put("MAC", mac.toString());
	pb.environment().put("MACOS_ANSWER", answer);
	pb.environment().put("MACOS_VERSION", version);
	// stderr is inherited, so only stdout is read, and waitFor takes the exit code once the output
	// has ended.
	Process proc = pb.redirectError(ProcessBuilder.Redirect.INHERIT).start();
	String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	status = proc.waitFor();
	return out;
    }

    Path server(String folder) throws Exception
    {
	return Files.createDirectories(mac.resolve("webdav/cms.university.example/" + folder));
    }

    void setVolume(String volume) throws Exception
    {
	Path domain = Files.createDirectories(mac.resolve("defaults/jp.ac.tokushima-u.db.cms"));
	Files.writeString(domain.resolve("Volume"), volume + "\n");
    }

    void assertAlert(String message, String... args) throws Exception
    {
	String out = run("ok", "10.15", args);
	assertTrue(out.contains("Alert: " + message + "\n"), out);
	assertEquals(1, status);
    }

    @Test
    void freshMacMountsAndOpensFolder() throws Exception
    {
	Files.createFile(server("doc").resolve("cms.html"));
	server("授業 資料");
	setVolume("/Volumes/EDB");
	// The open URL holds the folder name percent-encoded, while the path after the colon keeps it
	// plain.
	String opened = "mount_webdav: https://cms.university.example on /Volumes/EDB\n"
	    + "open file:////Volumes/EDB/%E6%8E%88%E6%A5%AD%20%E8%B3%87%E6%96%99/./: /Volumes/EDB/授業 資料\n";
	assertEquals("Confirm: フォルダ /Volumes/EDB を作成して\nEDB/CMSをマウントします．\n" + opened,
		     run("ok", "10.15", "open-folder", "授業 資料"));
	assertEquals(0, status);
	// The second run finds /Volumes/EDB already made by the first, so the confirm text no longer
	// offers to create it.
	assertEquals("Confirm: フォルダ /Volumes/EDB に\nEDB/CMSをマウントします．\n" + opened,
		     run("ok", "10.15", "open-folder", "授業 資料"));
    }

    @Test
    void volumeOutsideVolumesIsIgnoredAndMountedVolumeOpensAsPath() throws Exception
    {
	// A Volume outside /Volumes is not used, and the default volume, already holding doc/cms.html,
	// opens as a path with no prompt.
	setVolume("/tmp/EDB");
	Files.createFile(Files.createDirectories(mac.resolve("Volumes/cms.university.example/doc")).resolve("cms.html"));
	assertEquals("open " + VOLUME + "/.: " + VOLUME + "\n", run("ok", "10.6.8"));
	assertEquals(0, status);
    }

    @Test
    void cancelOrCloseLeavesEverythingAsItWas() throws Exception
    {
	server("doc");
	// Both the cancel button and closing the window must stop before anything is created.
	for(String answer : List.of("cancel", "close")){
	    assertEquals("Confirm: フォルダ " + VOLUME + " を作成して\nEDB/CMSをマウントします．\n", run(answer, "10.15"));
	    assertEquals(0, status);
	    assertFalse(Files.exists(mac.resolve("Volumes/cms.university.example")));
	}
    }

    @Test
    void failuresAlertAndExitWithOne() throws Exception
    {
	// /Volumes/missing does not exist, so making the volume folder fails.
	setVolume("/Volumes/missing/EDB");
	assertAlert("フォルダ /Volumes/missing/EDB の作成に失敗しました．");
	// No webdav content exists yet at this point, so the mount is expected to fail.
	setVolume(VOLUME);
	assertAlert("EDB/CMSのマウントに失敗しました．");
	Files.createFile(server("doc").resolve("cms.html"));
	assertAlert("EDB/CMSの接続を確認できませんでした．", "open-folder", "none");
    }

    @Test
    void macBefore10_4IsRefused() throws Exception
    {
	// 10.3.9 is below 10.4, so the program stops after the alert yet still exits with 0.
	assertEquals("Alert: MacOS X (\u226710.4) 専用プログラムです．\n(OS: Mac OS X, Version: 10.3.9)\n実行を中止します．\n",
		     run("ok", "10.3.9"));
	assertEquals(0, status);
    }
}
