/*
 * A dialog asks for a password, and its OK button is enabled only while
 * FidelKeyGenerator.validatePassword accepts the typed text. Every document edit rechecks this. OK
 * copies the entered characters into result and disposes the dialog. Cancel clears result and
 * disposes it. Callers read getResult after the dialog closes, where null means the password was
 * not confirmed. Components are created lazily by getters, so each is built once and shared by the
 * layout code and the listeners.
 */
package fidel.client.applet;

import fidel.crypto.FidelKeyGenerator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordDialog extends JDialog {

	private static final long serialVersionUID = 2245649690486953495L;
	
	/**
	 * Stays null unless OK is pressed, so closing the window by other means also reads as no
	 * password.
	 */
	private char[] result = null;

	private JPanel centerPanel;
	private JPanel buttonPanel;
	private JButton btnOk;
	private JButton btnCancel;
	private JLabel lblPassword;
	private JPasswordField passwordField;
	private JLabel lbMessage;

	public PasswordDialog(Window owner, boolean modal) {
		// The owner must be a Frame, or this cast throws ClassCastException.
		super((Frame) owner);

		// When modal, setVisible blocks until OK or Cancel disposes the dialog, so the caller can
		// read getResult right afterwards.
		setModal(modal);
		setTitle(Messages.getString( "passworddialog.title" )); 
		setBounds(100, 100, 351, 181 );
		getContentPane().setLayout(new BorderLayout());
		{
			getContentPane().add(getCenterPanel(), BorderLayout.CENTER);
		}
		{
			getContentPane().add(getButtonPanel(), BorderLayout.SOUTH);
		}
		// Enter activates OK, but only while OK is enabled, that is, while the password is valid.
		getRootPane().setDefaultButton(getBtnOk());
		// Sets OK's initial state for the untouched field, because the document listener fires
		// only on later edits.
		revalidateContent();
	}

	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
			gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
			// Column 1 gets all the extra width, so the password field stretches while the label
			// column keeps its preferred size.
			gridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
			gridBagLayout.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
			centerPanel.setLayout(gridBagLayout);
			GridBagConstraints gbcMessage = new GridBagConstraints();
			// The message spans both columns above the label and field row.
			gbcMessage.gridwidth = 2;
			gbcMessage.insets = new Insets(20, 20, 20, 20);
			gbcMessage.gridx = 0;
			gbcMessage.gridy = 0;
			centerPanel.add(getLbMessage(), gbcMessage );
			GridBagConstraints gbcLabel = new GridBagConstraints();
			gbcLabel.insets = new Insets(5, 20, 0, 5);
			gbcLabel.anchor = GridBagConstraints.EAST;
			gbcLabel.gridx = 0;
			gbcLabel.gridy = 1;
			centerPanel.add(getLblPassword(), gbcLabel);
			GridBagConstraints gbcField = new GridBagConstraints();
			gbcField.insets = new Insets(5, 5, 0, 20);
			gbcField.fill = GridBagConstraints.HORIZONTAL;
			gbcField.gridx = 1;
			gbcField.gridy = 1;
			centerPanel.add(getPasswordField(), gbcField);
		}
		return centerPanel;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
			gridBagLayout.rowHeights = new int[] { 0, 0 };
			gridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
			gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
			buttonPanel.setLayout(gridBagLayout);
			GridBagConstraints gbcOk = new GridBagConstraints();
			gbcOk.insets = new Insets(0, 0, 0, 5);
			gbcOk.gridx = 0;
			gbcOk.gridy = 0;
			buttonPanel.add(getBtnOk(), gbcOk);
			GridBagConstraints gbcCancel = new GridBagConstraints();
			gbcCancel.anchor = GridBagConstraints.EAST;
			gbcCancel.gridx = 1;
			gbcCancel.gridy = 0;
			buttonPanel.add(getBtnCancel(), gbcCancel);
		}
		return buttonPanel;
	}

	private JButton getBtnOk() {
		if (btnOk == null) {
			btnOk = new JButton(Messages.getString("passworddialog.ok"));
			btnOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// getPassword returns a new char array holding the current text, and result
					// keeps that array.
					result = getPasswordField().getPassword();
					dispose();
				}
			});
		}
		return btnOk;
	}

	private JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new JButton(Messages.getString("passworddialog.cancel"));
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Null tells the caller the dialog was cancelled.
					result = null;
					dispose();
				}
			});
		}
		return btnCancel;
	}

	private JLabel getLblPassword() {
		if (lblPassword == null) {
			lblPassword = new JLabel(Messages.getString("passworddialog.password"));
		}
		return lblPassword;
	}

	private JPasswordField getPasswordField() {
		if (passwordField == null) {
			passwordField = new JPasswordField();
			// Insert, remove and attribute changes all rerun the check, so OK always reflects the
			// current text.
			passwordField.getDocument().addDocumentListener(new DocumentListener() {
				public void removeUpdate(DocumentEvent e) {
					revalidateContent();
				}
				public void insertUpdate(DocumentEvent e) {
					revalidateContent();
				}
				public void changedUpdate(DocumentEvent e) {
					revalidateContent();
				}

			});
		}
		return passwordField;
	}

	private void revalidateContent() {
		if (isPasswordValid()) {
			getBtnOk().setEnabled( true);
		} else {
			getBtnOk().setEnabled(false);
		}
	}

	private boolean isPasswordValid() {
		// The characters are turned into a String because the validator takes text.
		return FidelKeyGenerator.validatePassword(new String( getPasswordField().getPassword()) );
	}

	/**
	 * Non-null only after OK was pressed with a password the validator accepted.
	 */
	public char[] getResult() {
		return result;
	}

	/**
	 * Public so callers can put an explanatory message above the field. It is empty by default.
	 */
	public JLabel getLbMessage() {
		if (lbMessage == null) {
			lbMessage = new JLabel();
		}
		return lbMessage;
	}
}
