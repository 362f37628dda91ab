/*
 * Header strip above the file list, with a label on the left saying whether files are available
 * and a right-aligned Refresh button. It uses a one-row GridBagLayout whose second column takes
 * all extra width. Callers reach the private button only through addRefreshBtnActionListener.
 */
package fidel.client.applet;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FilesPanel extends JPanel{
	private static final long serialVersionUID = -5560243435785807634L;
	private JLabel lblAvailableFiles;
	private JButton btnRefresh;

	public FilesPanel() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0};
		// Weight 1.0 on column 1 gives all spare width to the button holder, which pushes the
		// right-aligned button to the panel's edge.
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		GridBagConstraints gbc_lblAvailableFiles = new GridBagConstraints();
		gbc_lblAvailableFiles.insets = new Insets(5, 5, 5, 5);
		gbc_lblAvailableFiles.gridx = 0;
		gbc_lblAvailableFiles.gridy = 0;
		add(getLblAvailableFiles(), gbc_lblAvailableFiles);
		GridBagConstraints gbc_btnRefresh = new GridBagConstraints();
		gbc_btnRefresh.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnRefresh.insets = new Insets(5, 5, 5, 5);
		gbc_btnRefresh.gridx = 1;
		gbc_btnRefresh.gridy = 0;
		JPanel buttonHolderPanel = new JPanel();
		// The holder is transparent, so the panel's own background shows behind the button.
		buttonHolderPanel.setOpaque(false);
		((FlowLayout)buttonHolderPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		buttonHolderPanel.add(getBtnRefresh());
		add(buttonHolderPanel, gbc_btnRefresh);
	}

	private JButton getBtnRefresh() {
		if (btnRefresh == null) {
			btnRefresh = new JButton(Messages.getString("$Refresh"));
		}
		return btnRefresh;
	}
	public void addRefreshBtnActionListener(ActionListener al) {
		getBtnRefresh().addActionListener(al);
	}

	
	public void setIsFilesAvailable(boolean filesAvailable) {
		if (filesAvailable) {
			getLblAvailableFiles().setText(Messages.getString("FilesPanel.title.available"));
		} else {
			getLblAvailableFiles().setText(Messages.getString("FilesPanel.title.notavailable"));
		}
	}
	
	private JLabel getLblAvailableFiles() {
		if (lblAvailableFiles == null) {
			// The label starts with the not-available text until setIsFilesAvailable is called.
			lblAvailableFiles = new JFidelLabel(Messages.getString("FilesPanel.title.notavailable"));
		}
		return lblAvailableFiles;
	}
	
}
