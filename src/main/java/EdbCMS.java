/*
 * Opens a folder of a WebDAV-mounted CMS share in the Mac OS X file browser. main normalises the
 * requested folder path and refuses OS versions older than 10.4. It then reads an optional volume
 * path from the user defaults into CMS_PATH and mounts the share there when the mount point or its
 * marker file is missing. Last, it opens the target folder. Subprocesses run through execute and
 * openFolder, which both block until the child exits, while confirm and alert_and_exit show the
 * dialogs.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Permission;

import javax.swing.JOptionPane;

//--------------------------------------------------------------------
// EdbCMS
//--------------------------------------------------------------------
public class EdbCMS {
    private static final double EdbCMS_VERSION = 1.00;
    private static String[] usage = {
	"Usage: EdbCMS open-folder folder",
	"Usage: EdbCMS -version"};
    /**
     * Exits with status 0 even after printing usage, which main also relies on right after
     * printing the version.
     */
    private static void usage_and_exit(){
	for(int i=0; i<usage.length; i++) System.err.println(usage[i]);
	System.exit(0);
    }

    //----------------------------------------------------------------
    // LaxSecurityManager
    //----------------------------------------------------------------
    public static class LaxSecurityManager extends SecurityManager {
	/**
	 * Ignores every permission passed to it by doing nothing.
	 */
	public void checkPermission(Permission p) {
	    // do nothing
	}
    }

    //----------------------------------------------------------------
    // confirm
    //----------------------------------------------------------------
    static boolean confirm(String message)
    {
	int result = JOptionPane.showConfirmDialog(null, message, "Confirm", JOptionPane.OK_CANCEL_OPTION);
	// Only Cancel or closing the dialog returns false; OK and any other result count as consent.
	switch(result){
	case JOptionPane.CANCEL_OPTION:
	case JOptionPane.CLOSED_OPTION: return false;
	default: return true;
	}
    }

    //----------------------------------------------------------------
    // alert_and_exit
    //----------------------------------------------------------------
    static void alert_and_exit(int status, String s)
    {
	JOptionPane.showMessageDialog(null, s, "Alert", JOptionPane.ERROR_MESSAGE);
	System.exit(status);
    }

    //----------------------------------------------------------------
    // MAIN
    //----------------------------------------------------------------

    static final String WEBDAV_MOUNTER = "/sbin/mount_webdav";
    static final String FOLDER_OPENER  = "/usr/bin/open";

    static String CMS_PATH = "/Volumes/cms.university.example";
    static final String CMS_URL = "https://cms.university.example";

    /**
     * Returns the child's exit status after waiting for it, or -1 if it cannot be started or the
     * wait is interrupted, so callers treat any nonzero value as failure.
     */
    static int execute(String[] command)
    {
	try {
	    Process proc = Runtime.getRuntime().exec(command);
	    return proc.waitFor();
	} catch (IOException ex) {} catch (InterruptedException ex) {}
	return -1; // execution failed
    }

    public static String textURLEncode(String s)
    {
	try {
	    return URLEncoder.encode(s, "UTF-8");
	} catch (UnsupportedEncodingException ex) {
	    System.err.println(ex);
	}
	// Falls back to the unencoded text if UTF-8 is reported as unsupported.
	return s;
    }

    // compares dot-separated version strings numerically
    static int compareVersion(String a, String b)
    {
	String[] as = a.split("\\.");
	String[] bs = b.split("\\.");
	// Missing parts count as 0, so "10.4" equals "10.4.0"; "10.4" against "10.10" yields -1 at the
	// second part because 4 < 10 numerically.
	for(int i=0; i<Math.max(as.length, bs.length); i++){
	    int x = i < as.length ? versionPart(as[i]) : 0;
	    int y = i < bs.length ? versionPart(bs[i]) : 0;
	    if(x != y) return x < y ? -1 : 1;
	}
	return 0;
    }

    // numeric value of the leading digits of a version part
    static int versionPart(String s)
    {
	int n = 0;
	// Stops at the first non-digit, so "3b" gives 3; once n reaches 100000 further digits are
	// dropped, keeping n within int range.
	for(int i=0; i<s.length() && Character.isDigit(s.charAt(i)) && n < 100000; i++)
	    n = n*10 + (s.charAt(i) - '0');
	return n;
    }

    static int openFolder(File folder)
    {
	String path = "";
	for (String s : folder.toString().split("/"))
	    path += textURLEncode(s).replace("+", "%20")+"/";
	try {
	    Process proc = Runtime.getRuntime().exec(new String[]{FOLDER_OPENER,
								  "file:///"+path});
	    return proc.waitFor();
	} catch (IOException ex) {} catch (InterruptedException ex) {}
	return -1; // execution failed
    }

    public static void main(String[] args) throws Exception
    {
	// Rewraps both streams to print UTF-8 with autoflush.
	System.setOut(new PrintStream(System.out, true, "UTF-8"));
	System.setErr(new PrintStream(System.err, true, "UTF-8"));
	String path = "/";
	// Arguments in any other form leave path as "/", the root of the volume.
	if(args.length >= 1 && args[0].equals("-version")){
	    System.out.println(Double.toString(EdbCMS_VERSION));
	    usage_and_exit();
	}
	else if(args.length >= 2 && args[0].equals("open-folder")){ 
	    path = args[1];
	}
	// Normalises to a leading and trailing slash, so "docs" becomes "/docs/".
	if(!path.startsWith("/")) path = "/" + path;
	if(!path.endsWith("/")) path += "/";

        // set the LaxSecurityManager
        System.setSecurityManager(new LaxSecurityManager());

	// OS のバージョンチェック
	String os_name = System.getProperty("os.name");
	String os_version = System.getProperty("os.version");
	// Rejects non-Mac systems and versions where "10.4" compares greater than os.version, i.e.
	// older than 10.4.
	if(os_name == null || os_version == null
	   || !"Mac OS X".equals(os_name)
	   || compareVersion("10.4", os_version) > 0){
	    alert_and_exit(0, "MacOS X (\u2267" + "10.4) 専用プログラムです．\n"
			   +"(OS: " + os_name + ", Version: " + os_version + ")\n"
			   +"実行を中止します．");
	}

	// CMS_PATH の設定値の取得
	try {
	    // Only the first output line is read; an exec error leaves the built-in CMS_PATH.
	    Process proc = Runtime.getRuntime().exec(new String[]{"/usr/bin/defaults",
								  "read", "jp.ac.tokushima-u.db.cms",
								  "Volume"});
	    BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	    String dir = br.readLine();
	    if(dir != null){
		// Only a path under /Volumes/ replaces the default mount point.
		if(dir.startsWith("/Volumes/")) CMS_PATH = dir;
	    }
	    br.close();
	} catch (IOException ex) {}

	// マウント状態のチェック
	File mountDir = new File(CMS_PATH);
	// An existing folder without this file is treated as an unmounted, empty mount point.
	File checkPath = new File(CMS_PATH + "/doc/cms.html");
	// Appending "." makes exists() test the target directory itself, e.g. CMS_PATH + "/docs/.".
	File targetPath = new File(CMS_PATH + path+".");
	// A missing mount point is created before mounting, but only after the user confirms.
	if(!mountDir.exists()) { // ディレクトリが存在しない
	    if(!confirm("フォルダ " + CMS_PATH + " を作成して\nEDB/CMSをマウントします．")){
		System.exit(0);
	    }
	    if(!mountDir.mkdir()){
		alert_and_exit(1, "フォルダ " + CMS_PATH + " の作成に失敗しました．");
	    }
	    if(execute(new String[]{WEBDAV_MOUNTER, CMS_URL, CMS_PATH}) != 0)
		alert_and_exit(1, "EDB/CMSのマウントに失敗しました．");
	} else if(!checkPath.exists()) { // ディレクトリが空である
	    if(!confirm("フォルダ " + CMS_PATH + " に\nEDB/CMSをマウントします．")){
		System.exit(0);
	    }
	    if(execute(new String[]{WEBDAV_MOUNTER, CMS_URL, CMS_PATH}) != 0)
		alert_and_exit(1, "EDB/CMSのマウントに失敗しました．");
	}
	
	// 接続状態のチェック
	if(!targetPath.exists()){
	    // Also reached when a mount succeeds but the share lacks the requested folder.
	    alert_and_exit(1, "EDB/CMSの接続を確認できませんでした．");
	}

	// フォルダを開く
	if(compareVersion("10.7", os_version) > 0) { // before 10.7 (Lion)
	    // Before 10.7 the plain file path is passed to open; later versions get a percent-encoded
	    // file URL from openFolder.
	    execute(new String[]{FOLDER_OPENER, targetPath.toString()});
	} else {
	    openFolder(targetPath);
	}
	
	// Exits explicitly, since the earlier dialogs may have started GUI threads that would keep the
	// JVM alive.
	System.exit(0);
    }
}
// EOF
