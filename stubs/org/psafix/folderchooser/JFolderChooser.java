/*
 * Stand-in for the psafix folder chooser, which no registry here serves. It hands the work to
 * Swing's JFileChooser in directories-only mode; StartPanel calls setCurrentDirectory,
 * showSaveDialog and getSelectedFile.
 */
package org.psafix.folderchooser;

import javax.swing.JFileChooser;

public class JFolderChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public JFolderChooser() {
		setFileSelectionMode(DIRECTORIES_ONLY);
	}
}
