/*
 * Stand-in for the browser's Java plug-in that hosts DownloadApplet; no machine here has one. It
 * does the host's part and no more: creates the applet, hands it a stub whose getParameter serves
 * the same name=value arguments MainFrame takes, puts it into a frame while hidden, calls init(),
 * then shows it (which makes FidelMain load the file list) and calls start(). Run it with
 * --limit-modules java.se,jdk.crypto.ec so that the JSObject stand-in in stubs/ is the one loaded.
 *
 * java --limit-modules java.se,jdk.crypto.ec --add-exports java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED
 *     -cp target/fidel-client.jar standin.AppletHost paramServerUrl=... paramContextRoot=... ...
 */
package standin;

import fidel.client.applet.DownloadApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub {

	private final String[] args;
	private boolean active;

	public AppletHost(String[] args) {
		this.args = args;
	}

	/** As a plug-in does for a parameter the page lacks, a missing one is null. */
	public String getParameter(String name) {
		for (String arg : args) {
			if (arg.trim().startsWith(name + "=")) {
				return arg.trim().substring(name.length() + 1);
			}
		}
		return null;
	}

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new File(".").getAbsoluteFile().toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** No page is here to hand out. */
	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	public static void main(String[] args) throws Exception {
		final AppletHost host = new AppletHost(args);
		final DownloadApplet applet = new DownloadApplet();
		applet.setStub(host);
		final JFrame frame = new JFrame("Applet host stand-in");
		// the room a page gives the applet
		frame.getContentPane().setPreferredSize(new Dimension(600, 400));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				applet.setVisible(false);
				frame.add(applet);
				frame.pack();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setVisible(true);
			}
		});
		applet.init();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				applet.setVisible(true);
				frame.validate();
			}
		});
		host.active = true;
		applet.start();
	}
}
