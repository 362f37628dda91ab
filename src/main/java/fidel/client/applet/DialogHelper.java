/*
 * Static helpers that show modal Swing dialogs (a password prompt, a yes/no question, error and
 * info messages) over the nearest enclosing frame or dialog of a given component. Each public
 * method first resolves that window through getWindowForComponent, so callers may pass any nested
 * component or null.
 */
package fidel.client.applet;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;

import javax.swing.JOptionPane;

public class DialogHelper {

	public static String promptForPassword(String message, Component aParentComponent)  {
		Window parentComponent = getWindowForComponent(aParentComponent);
		
		PasswordDialog dlg = new PasswordDialog( parentComponent, true );
		dlg.getLbMessage().setText( message );
		dlg.setLocationRelativeTo(parentComponent);
		dlg.setVisible( true );
		
		// The result is read only after setVisible returns.
		char[] pw = dlg.getResult();
		// A null result from the dialog is passed on as null, so callers can tell it apart from an
		// empty password, which becomes "".
		if (pw == null) return null;
		return new String( pw );
	}

	/**
	 * @param aParentComponent -
	 *            the parent is set to make the dialog front and hence modal
	 */
	public static boolean promptYesNo(String title, String message,
			Component aParentComponent) {
		Window parentComponent = getWindowForComponent(aParentComponent);

		int option = JOptionPane.showConfirmDialog(parentComponent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		// Any answer other than YES, including closing the dialog, yields false.
		if (option == JOptionPane.YES_OPTION)
			return true;
		else
			return false;
	}

	public static void showError(String title, String message, Component aParentComponent) {
		Window parentComponent = getWindowForComponent(aParentComponent);
		JOptionPane.showMessageDialog(parentComponent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void showInfo(String title, String message, Component aParentComponent) {
		Window parentComponent = getWindowForComponent(aParentComponent);
		JOptionPane.showMessageDialog(parentComponent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Walks up the parent chain until it meets a Frame or Dialog. A null component or parent falls
	 * back to JOptionPane's shared root frame, which throws HeadlessException in a headless
	 * environment.
	 */
	private static Window getWindowForComponent(Component aParentComponent) throws HeadlessException {
		if (aParentComponent == null){
			return JOptionPane.getRootFrame();
		} else if ((aParentComponent instanceof Frame) || (aParentComponent instanceof Dialog) ) {
			return (Window)aParentComponent;
		} else {
			return getWindowForComponent(aParentComponent.getParent());
		}
	}

}
