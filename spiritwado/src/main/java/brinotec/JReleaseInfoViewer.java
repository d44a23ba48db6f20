/*
 * Instantiates the given release info class reflectively and renders its values as an aligned
 * block of labelled lines. `showText` prints that block to standard output and `showInfo` shows it
 * in a read-only window; both build it through `text()`.
 */
package brinotec;

import com.spirit.releaseinfo.ReleaseInfo;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows the values of a release info class, as text on standard output or in a window.
 */
public class JReleaseInfoViewer {

	private final ReleaseInfo info;

	public JReleaseInfoViewer(Class releaseInfoClass) throws Exception {
		// The class needs a no-argument constructor and must implement `ReleaseInfo`; otherwise
		// the reflective call or the cast throws, and the constructor passes that on.
		info = (ReleaseInfo) releaseInfoClass.getDeclaredConstructor().newInstance();
	}

	private String text() {
		return "Project:        " + info.getProject() + "\n"
				+ "Version:        " + info.getVersion() + "\n"
				+ "Build number:   " + info.getBuildNumber() + "\n"
				+ "Build revision: " + info.getBuildRevision() + "\n"
				+ "Build date:     " + info.getBuildDate() + "\n"
				+ "Build time:     " + info.getBuildTimeStamp() + "\n"
				+ "Build host:     " + info.getBuildHost() + "\n"
				+ "Company:        " + info.getCompany() + "\n"
				+ "Copyright:      " + info.getCopyright() + "\n"
				+ "Mail:           " + info.getMail() + "\n"
				+ "Home:           " + info.getHome() + "\n";
	}

	public void showText() {
		System.out.print(text());
	}

	public void showInfo() {
		// The frame is built on the Swing event thread, so `showInfo` returns before the window
		// appears.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
				JTextArea area = new JTextArea(text());
				area.setEditable(false);
				// A monospaced font keeps the padded labels lined up in one column.
				area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
				frame.add(area);
				// Closing disposes only this window rather than exiting the JVM.
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
