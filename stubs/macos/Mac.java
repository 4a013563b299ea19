// Stand-in Mac, not the real host: the Mac's Java launcher for EdbCMS on Linux. AWT first loads
// its fonts and look and feel as on Linux, then os.name and os.version are those of a Mac
// ($MACOS_VERSION). With MACOS_ANSWER set (ok, cancel or close) it stands in for the person at
// the screen: it prints each dialog's title and message and answers it that way, a tick after it
// shows, once JOptionPane has reset its value.
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;

public class Mac {
    public static void main(String[] args) throws Exception
    {
	new JOptionPane().getFontMetrics(UIManager.getFont("OptionPane.font"));
	System.setProperty("os.name", "Mac OS X");
	System.setProperty("os.version", System.getenv().getOrDefault("MACOS_VERSION", "10.15"));
	String answer = System.getenv("MACOS_ANSWER");
	Set<Window> seen = new HashSet<>();
	if(answer != null) new Timer(100, e -> {
	    for(Window w : Window.getWindows())
		if(w.isShowing() && w instanceof JDialog d
		   && d.getContentPane().getComponent(0) instanceof JOptionPane pane && !seen.add(d)){
		    System.out.println(d.getTitle() + ": " + pane.getMessage());
		    if(answer.equals("close")) d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
		    else pane.setValue(answer.equals("ok") ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
		}
	}).start();
	EdbCMS.main(args);
    }
}
