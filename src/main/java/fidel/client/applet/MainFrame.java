package fidel.client.applet;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Main frame class for running the client from the command line; parameters
 * are read from the program arguments.
 * 
 */
public class MainFrame extends JFrame implements ParameterizedContainer {

	private static final long serialVersionUID = -6568170158625566215L;
	private String[] args;

	/**
	 * Main startup method
	 * 
	 */
	public static void main(final String[] args) {
		// Both objects are built on the main thread. Showing the frame and doContinue run later on
		// the event thread.
		final MainFrame mainFrame = new MainFrame(args);
		final FidelMain fidelMain = new FidelMain(mainFrame);
		// This catch sees only failures up to scheduling. Exceptions thrown inside run() occur
		// later on the event thread.
		try {
			try {
				System.setSecurityManager(null);
			} catch (UnsupportedOperationException e) {
				// a runtime without security managers has none to remove
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mainFrame
							.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					mainFrame.setVisible(true);
					fidelMain.doContinue();
				}
			});
		} catch (Throwable t) {
			fidelMain
					.handleException(Messages.getString("error.initialize"), t); //$NON-NLS-1$
		}
	}

	public MainFrame(String[] args) {
		super();
		this.args = args;
	}

	/**
	 * @see fidel.client.applet.ParameterizedContainer#getParameter(String)
	 */
	public String getParameter(String parameter) {
		// Arguments look like "name=value" and are trimmed; the first match wins. The "=" keeps
		// "port" from matching "portal=1". "port=8080" gives "8080".
		String searchPattern = parameter.trim() + "=";
		for (String arg : args) {
			arg = arg.trim();
			if (arg.startsWith(searchPattern)) {
				return arg.substring(searchPattern.length());
			}
		}
		// A missing parameter throws instead of returning null.
		throw new IllegalArgumentException("Parameter " + parameter
				+ " not given in command line");
	}

}
