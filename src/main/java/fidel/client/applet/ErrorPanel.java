/*
 * Panel used as the body of an error dialog. It has a read-only message area on top, a hidden
 * read-only details area below, and a button that toggles the details and repacks the enclosing
 * JDialog so the dialog grows or shrinks to fit. The scroll panes are built lazily and cached, so
 * any getter call after the first ignores its text argument.
 */
package fidel.client.applet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class ErrorPanel extends JPanel {

	private static final long serialVersionUID = 6505537483543589050L;
	private JScrollPane messageScrollPane;
	private JScrollPane detailsScrollPane;
	private JButton btnDetails;
	
	/**
	 * Create the panel.
	 */
	public ErrorPanel(String message, String details) {
		setOpaque(false);
		setLayout(new BorderLayout(0, 0));
		add(getMessageScrollPane(message), BorderLayout.NORTH);
		// The details pane is created here with the real text; the later calls with null only
		// return this cached instance.
		getDetailsScrollPane(details).setVisible(false);
		add(getDetailsScrollPane(details), BorderLayout.CENTER);
		
		JPanel buttonHolderPanel = new JPanel();
		((FlowLayout)buttonHolderPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		buttonHolderPanel.add(getDetailsButton());
		add(buttonHolderPanel, BorderLayout.SOUTH);
		

	}

	private JButton getDetailsButton() {
		if (btnDetails == null) {
			btnDetails = new JButton(Messages.getString("$Details"));
			// The action command also holds the toggle state: SHOW means the details are hidden,
			// and HIDE means they are shown.
			btnDetails.setActionCommand("SHOW");
			btnDetails.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if ("SHOW".equals(e.getActionCommand())){
						getDetailsScrollPane(null).setVisible(true);
						((JButton)e.getSource()).setText(Messages.getString("$Hide"));
						((JButton)e.getSource()).setActionCommand("HIDE");
					} if ("HIDE".equals(e.getActionCommand())){
						getDetailsScrollPane(null).setVisible(false);
						((JButton)e.getSource()).setText(Messages.getString("$Details"));
						((JButton)e.getSource()).setActionCommand("SHOW");
					}
					
					// After toggling, walks up to the enclosing JDialog and packs it so its size
					// follows the details pane. Outside a dialog, nothing is resized.
					Component parent = ErrorPanel.this;
					while(parent != null && !(parent instanceof JDialog)) {
						parent = parent.getParent();
					}
					if (parent != null){
						((JDialog)parent).pack();
					}
				}
			});
		}
		return btnDetails;
	}
	
	private JScrollPane getDetailsScrollPane(String details) {
		if(detailsScrollPane == null) {
			JTextArea detailsTextArea = new JTextArea(details);
			detailsTextArea.setEditable(false);
			detailsScrollPane = new JScrollPane(detailsTextArea);
			// Caps the preferred height at 300 pixels while keeping the width, so a long stack
			// trace scrolls instead of making the dialog taller.
			if (detailsScrollPane.getPreferredSize().height > 300){
				detailsScrollPane.setPreferredSize(
						new Dimension(
								detailsScrollPane.getPreferredSize().width,
								300));
			}

			detailsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			detailsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		return detailsScrollPane;
	}
	
	private JScrollPane getMessageScrollPane(String message) {
		if(messageScrollPane == null) {
			JTextArea messageTextArea = new JTextArea(message);
			messageTextArea.setEditable(false);
			messageScrollPane = new JScrollPane(messageTextArea);
			messageScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			messageScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		return messageScrollPane;
	}
	
}
