/*
 * Builds StartPanel directly on a FidelMain around a plain JPanel. It loads the file list from a
 * StandIn server and waits for FidelMain.isBusy to clear before checking the table. The tests
 * cover one ticked row per offered file with its size and downloader, the empty-list label for an
 * unknown client, a double refresh, and how choosing a folder that already holds the files sets
 * progress and the Download column's editability.
 */
package fidel.client.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fidel.testsupport.StandIn;

/** The start panel's file list and folder recheck, against the server stand-in. */
class StartPanelFileListTest {

	@TempDir
	Path dir;

	static StartPanel loaded(StandIn standIn, String clientId, File folder) throws Exception {
		FidelMain main = new FidelMain(new JPanel());
		StartPanel panel = new StartPanel(main, standIn.url, "fidelbox", clientId, "alice", standIn.sslContext);
		panel.setDestinationFolder(folder);
		panel.loadFileList();
		awaitLoaded(main);
		return panel;
	}

	static void awaitLoaded(FidelMain main) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms for up to 20 s. The assertFalse afterwards turns a timeout into a
		// failure instead of checks against a half-loaded table.
		while (main.isBusy() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse(main.isBusy());
	}

	static int progress(StartPanel panel, int row) {
		// The progress column holds an Integer. The tests expect 0 after a fresh load, 100 for a
		// complete copy in the folder, and a negative value for a file whose content differs.
		return (Integer) panel.getFileTable().getValueAt(row, FileTableModel.PROGRESS_COLUMN);
	}

	static boolean showsLabel(StartPanel panel, String key) {
		for (JLabel label : MainFrameTest.findAll(panel, JLabel.class, new java.util.ArrayList<>())) {
			if (Messages.getString(key).equals(label.getText())) {
				return true;
			}
		}
		return false;
	}

	@Test
	void fileListHasOneTickedRowPerOfferedFile() throws Exception {
		StandIn standIn = new StandIn(dir);
		File folder = Files.createDirectories(dir.resolve("received")).toFile();
		StartPanel panel = loaded(standIn, StandIn.CLIENT, folder);
		FileTable table = panel.getFileTable();
		assertEquals(2, table.getRowCount());
		assertEquals(StandIn.BIG, table.getFilename(0));
		assertEquals(100000L, table.getFileSize(0));
		assertEquals(StandIn.SMALL, table.getFilename(1));
		assertEquals(11L, table.getFileSize(1));
		for (int row = 0; row < 2; row++) {
			assertTrue(table.isShouldDownload(row));
			assertEquals(0, progress(panel, row));
			assertNotNull(panel.getDownloader(row));
		}
		assertTrue(showsLabel(panel, "FilesPanel.title.available"));
		// Sizes are shown in KB of 1024 bytes. 100000 bytes is 97.65625 KB, shown as 97.65
		// followed by the $KB text, so the digits past the second decimal are dropped rather than
		// rounded up.
		assertEquals("97.65 " + Messages.getString("$KB"), FileTable.formatFileSize(100000));

		// Same server with a client id that has no offer: the table is empty and the not-available
		// title shows.
		StartPanel nothingOffered = loaded(standIn, "someone else", folder);
		assertEquals(0, nothingOffered.getFileTable().getRowCount());
		assertTrue(showsLabel(nothingOffered, "FilesPanel.title.notavailable"));
	}

	@Test
	void refreshPressedDuringALoadIsIgnored() throws Exception {
		StandIn standIn = new StandIn(dir);
		// Set so that the first load is still in progress when the second click arrives.
		standIn.server.pauseMillis = 100;
		FidelMain main = new FidelMain(new JPanel());
		StartPanel panel = new StartPanel(main, standIn.url, "fidelbox", StandIn.CLIENT, "alice", standIn.sslContext);
		panel.setDestinationFolder(Files.createDirectories(dir.resolve("received")).toFile());
		for (JButton refresh : MainFrameTest.findAll(panel, JButton.class, new java.util.ArrayList<>())) {
			if (Messages.getString("$Refresh").equals(refresh.getText())) {
				SwingUtilities.invokeAndWait(() -> {
					// Both clicks run in one event-thread task, so the second one lands while the
					// first load is busy. Two rows, not four, show that the second click was
					// ignored.
					refresh.doClick();
					refresh.doClick();
				});
			}
		}
		awaitLoaded(main);
		assertEquals(2, panel.getFileTable().getRowCount());
		assertEquals(StandIn.SMALL, panel.getFileTable().getFilename(1));
	}

	@Test
	void changedFolderRechecksEveryRow() throws Exception {
		StandIn standIn = new StandIn(dir);
		StartPanel panel = loaded(standIn, StandIn.CLIENT, Files.createDirectories(dir.resolve("empty")).toFile());
		File other = Files.createDirectories(dir.resolve("other")).toFile();
		// BIG gets exactly the offered bytes and SMALL gets other content, so the recheck has to
		// tell a complete file from a differing one.
		Files.write(new File(other, StandIn.BIG).toPath(), standIn.offered(StandIn.BIG));
		Files.write(new File(other, StandIn.SMALL).toPath(), "changed".getBytes("UTF-8"));

		panel.setDestinationFolder(other);
		FileTable table = panel.getFileTable();
		// The complete file shows progress 100, unticked and locked. The differing file shows
		// negative progress and stays ticked and editable.
		assertEquals(100, progress(panel, 0));
		assertFalse(table.isShouldDownload(0));
		assertFalse(table.getModel().isCellEditable(0, FileTableModel.DOWNLOAD_COLUMN));
		assertTrue(progress(panel, 1) < 0);
		assertTrue(table.isShouldDownload(1));
		assertTrue(table.getModel().isCellEditable(1, FileTableModel.DOWNLOAD_COLUMN));

		// the locked row goes; the row that moves up into its place stays editable
		((FileTableModel) table.getModel()).removeRow(0);
		assertTrue(table.getModel().isCellEditable(0, FileTableModel.DOWNLOAD_COLUMN));
	}
}
