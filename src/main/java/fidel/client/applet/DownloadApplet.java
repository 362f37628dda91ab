/*
 * Applet entry point that builds the FidelMain UI on itself in init and leaves parameter reading
 * and start-panel creation to the event thread.
 */
package fidel.client.applet;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.text.html.parser.ParserDelegator;

public class DownloadApplet extends JApplet implements
		ParameterizedContainer {

	private static final long serialVersionUID = 1L;
	ParserDelegator workaround;

	@Override
	public void init() {
		final FidelMain fidelMain = new FidelMain(this);
		try {
			workaround = new ParserDelegator();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fidelMain.doContinue();
				}
			});
		} catch (Throwable t) {
			// Any Throwable here is shown in FidelMain's error dialog rather than passed to the
			// applet host.
			fidelMain.handleException(Messages.getString("error.initialize"), t);
		}
	}
}
