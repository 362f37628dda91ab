/*
 * Walks StartPanel's Download button through its enabling rule with no server in use, a null SSL
 * context and port 1. The button stays off, with a tooltip naming the first unmet need, until a
 * password, a folder and at least one ticked row are all present.
 */
package fidel.client.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartPanelInputTest {

	@Test
	void downloadIsEnabledOnlyWithPasswordFolderAndTickedRow(@TempDir Path folder) throws Exception {
		StartPanel panel = new StartPanel(new FidelMain(new JPanel()), "https://localhost:1", "fidelbox", "c1", "u1", null);
		JButton download = panel.getBtnNext();
		assertFalse(download.isEnabled());
		assertTrue(download.getToolTipText().startsWith(Messages.getString("tooltip.passwordCharacters")));

		panel.setPassword("open sesame");
		assertFalse(download.isEnabled());
		assertEquals(Messages.getString("tooltip.noDestinationFile"), download.getToolTipText());

		panel.setDestinationFolder(folder.toFile());
		assertFalse(download.isEnabled());
		assertEquals(Messages.getString("tooltip.selectOneFile"), download.getToolTipText());

		panel.getFileTable().addRow(1, true, "a.txt", 10L, 0);
		assertTrue(download.isEnabled());

		// "open-sesame" disables the button where "open sesame" did not, so the password's
		// characters count, not only its presence. Unticking the only row disables it again, and
		// the tooltip goes back to asking for a file.
		panel.setPassword("open-sesame");
		assertFalse(download.isEnabled());
		panel.setPassword("open sesame");
		panel.getFileTable().setShouldDownload(0, false);
		assertFalse(download.isEnabled());
		assertEquals(Messages.getString("tooltip.selectOneFile"), download.getToolTipText());
	}
}
