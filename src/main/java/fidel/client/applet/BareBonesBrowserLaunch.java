package fidel.client.applet;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URL;

/**
 * Opens a URL, such as the destination folder, in the system's browser or file manager.
 */
public class BareBonesBrowserLaunch {

	/**
	 * @return true if a browser or file manager was started for the URL, false if nothing here can
	 *         open it
	 */
	public static boolean openURL(URL url, Component parent) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(url.toURI());
				return true;
			}
		} catch (Exception e) {
			System.out.println("Desktop browse of " + url + " failed: " + e);
		}
		String os = System.getProperty("os.name").toLowerCase();
		String[] command;
		if (os.startsWith("windows")) {
			command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url.toString() };
		} else if (os.startsWith("mac")) {
			command = new String[] { "open", url.toString() };
		} else {
			command = new String[] { "xdg-open", url.toString() };
		}
		try {
			Runtime.getRuntime().exec(command);
			return true;
		} catch (Exception e) {
			System.out.println("Could not start " + command[0] + " for " + url + ": " + e);
			return false;
		}
	}
}
