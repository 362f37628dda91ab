/*
 * Drives MainFrame through its main method against a StandIn server. It checks the start panel,
 * the skip, pause/resume and show-files flows, and the error dialog shown when paramTrustStore is
 * not passed. The helpers poll the live window tree every 100 ms: waitFor finds a showing window
 * or component, button finds a showing JButton by its text, and findAll walks containers
 * depth-first. click queues doClick on the event thread so that the test thread stays free to poll
 * while the panels react. user.home is set to a per-test temp folder before each test, and every
 * window is disposed afterwards.
 */
package fidel.client.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fidel.testsupport.StandIn;

/** Needs a display (the README's test command runs under Xvfb). */
class MainFrameTest {

	@TempDir
	Path home;

	@BeforeEach
	void setHome() {
		// Set before MainFrame.main runs, since the first test expects the start panel's
		// destination folder to equal this path.
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void closeWindows() throws Exception {
		// invokeAndWait disposes on the event thread and returns only when that is done, so the
		// next test's waitFor cannot pick up a leftover frame.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/**
	 * Returns once the StartPanel exists and has a downloader for row 1, which the tests treat as
	 * the list being loaded. The frame and the list each get their own timeout: 10 s, then 20 s.
	 */
	static MainFrame start(StandIn standIn) throws Exception {
		MainFrame.main(new String[] { "paramServerUrl=" + standIn.url, "paramContextRoot=fidelbox",
				"paramClientID=" + StandIn.CLIENT, "paramUserName=alice", "paramTrustStore=" + StandIn.trustStoreBase64() });
		MainFrame frame = waitFor(MainFrame.class, 10000);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			StartPanel panel = find(frame, StartPanel.class);
			if (panel != null && panel.getDownloader(1) != null) {
				return frame;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the file list did not load");
	}

	@Test
	void desktopProgramOpensTheStartPanelAndLoadsTheFileList(@TempDir Path dir) throws Exception {
		MainFrame frame = start(new StandIn(dir));
		assertEquals(600, frame.getWidth());
		assertEquals(400, frame.getHeight());
		StartPanel panel = find(frame, StartPanel.class);
		assertEquals(2, panel.getFileTable().getRowCount());
		assertEquals(home.toFile().getAbsoluteFile(), panel.getDestinationFolder().getAbsoluteFile());
		assertFalse(panel.getBtnNext().isEnabled());
		assertTrue(panel.getBtnNext().getToolTipText().startsWith(Messages.getString("tooltip.passwordCharacters")));
	}

	@Test
	void skipDropsTheCurrentFileThenShowFilesAndBack(@TempDir Path dir) throws Exception {
		StandIn standIn = new StandIn(dir);
		MainFrame frame = start(standIn);
		// Set after start, so only requests made from here on see the pause.
		standIn.server.pauseMillis = 1500;
		java.io.File chosen = java.nio.file.Files.createDirectories(home.resolve("chosen")).toFile();
		DownloadPanel downloadPanel = download(frame, chosen);
		// Whichever file is downloading when Skip is pressed gets dropped. kept is then computed
		// as the other one, so the test passes in either order.
		String skipped = downloadPanel.getDownload().getConnectionInfo().getFilename();
		click(button(downloadPanel, "$Skip"));
		// The confirmation is found as any showing JDialog. Its title is checked against
		// confirm.skip.title, and the look-and-feel's Yes text is pressed.
		click(button(waitFor(JDialog.class, 10000), Messages.getString("confirm.skip.title"), UIManager.getString("OptionPane.yesButtonText")));

		// Waiting for $ShowFiles is how the test knows the run has ended before it checks the
		// files on disk.
		JButton showFiles = button(downloadPanel, "$ShowFiles");
		String kept = skipped.equals(StandIn.BIG) ? StandIn.SMALL : StandIn.BIG;
		assertArrayEquals(standIn.offered(kept), java.nio.file.Files.readAllBytes(chosen.toPath().resolve(kept)));
		assertFalse(new java.io.File(chosen, skipped).exists());
		// the folder is offered at the next start
		assertEquals(chosen.getCanonicalFile(), new fidel.client.UserPreferencesStore().getUserPreferences().getLastDownloadDirectory());

		click(showFiles);
		JDialog info = waitFor(JDialog.class, 10000);
		assertEquals(Messages.getString("info.destfolder.title"), info.getTitle());
		SwingUtilities.invokeAndWait(info::dispose);

		click(button(downloadPanel, "$Back"));
		waitFor(frame, StartPanel.class);
	}

	@Test
	void pauseThenResumeStartsEachFileOnce(@TempDir Path dir) throws Exception {
		StandIn standIn = new StandIn(dir);
		MainFrame frame = start(standIn);
		standIn.server.pauseMillis = 1000;
		DownloadPanel downloadPanel = download(frame, home.toFile());
		JButton pause = button(downloadPanel, "$Pause");
		// Pause is clicked only after the button's action command reads STOP.
		while (!"STOP".equals(pause.getActionCommand())) {
			Thread.sleep(50);
		}
		click(pause);
		JButton resume = button(downloadPanel, "$Resume");
		// The pause is removed before resuming. The assertions below then check that no dialog
		// opened and that each file arrived whole.
		standIn.server.pauseMillis = 0;
		click(resume);

		button(downloadPanel, "$ShowFiles");
		button(downloadPanel, "$Back");
		// The isShowing check matters because getWindows also lists windows that were disposed but
		// not yet collected.
		for (Window w : Window.getWindows()) {
			assertFalse(w instanceof JDialog && w.isShowing(), "a dialog opened");
		}
		assertArrayEquals(standIn.offered(StandIn.BIG), java.nio.file.Files.readAllBytes(home.resolve(StandIn.BIG)));
		assertArrayEquals(standIn.offered(StandIn.SMALL), java.nio.file.Files.readAllBytes(home.resolve(StandIn.SMALL)));
	}

	/** Sets the password and the folder and presses Download, with every file ticked as the list comes. */
	static DownloadPanel download(MainFrame frame, java.io.File folder) throws Exception {
		StartPanel startPanel = find(frame, StartPanel.class);
		// Password and folder are set on the event thread. The checked exception from
		// setDestinationFolder is wrapped so that it surfaces from invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			startPanel.setPassword(StandIn.PASSWORD);
			try {
				startPanel.setDestinationFolder(folder);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// invokeLater does not hold the test thread while the click's work runs, so the test can
		// go on to poll for the DownloadPanel.
		SwingUtilities.invokeLater(() -> startPanel.getBtnNext().doClick());
		return waitFor(frame, DownloadPanel.class);
	}

	static void click(JButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for a button with the text of that key, in a dialog with that title when one is given. */
	static JButton button(Container root, String key) throws InterruptedException {
		// The key is resolved through Messages, so the button text must match the bundle. A key
		// the bundle lacks becomes !key!, and the search then times out.
		return button(root, null, Messages.getString(key));
	}

	static JButton button(Container root, String title, String text) throws InterruptedException {
		if (title != null) {
			// When a title is given, root must be a JDialog. Its title is asserted at once,
			// without waiting.
			assertEquals(title, ((JDialog) root).getTitle());
		}
		// Polls for up to 30 s. A button that exists but is not showing does not count, so a
		// hidden button on another panel cannot match.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (JButton b : findAll(root, JButton.class, new java.util.ArrayList<>())) {
				if (text.equals(b.getText()) && b.isShowing()) {
					return b;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no button " + text);
	}

	static <T extends Component> T waitFor(Container root, Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			T found = find(root, type);
			// find returns the first match in depth-first order, which may still be hidden, so
			// polling goes on until that one shows.
			if (found != null && found.isShowing()) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " showed");
	}

	@Test
	void missingTrustStoreShowsTheErrorDialogWithDetails() throws Exception {
		MainFrame.main(new String[] { "paramServerUrl=https://localhost:9", "paramContextRoot=fidelbox",
				"paramClientID=c1", "paramUserName=u1" });
		JDialog dialog = waitFor(JDialog.class, 10000);
		ErrorPanel error = find(dialog, ErrorPanel.class);
		assertNotNull(error);
		JButton details = null;
		for (JButton button : findAll(error, JButton.class, new java.util.ArrayList<>())) {
			if (Messages.getString("$Details").equals(button.getText())) {
				details = button;
			}
		}
		assertNotNull(details);
		// Pressing Details must flip the button text to $Hide and reveal a text area whose trace
		// mentions paramTrustStore.
		SwingUtilities.invokeAndWait(details::doClick);
		assertEquals(Messages.getString("$Hide"), details.getText());
		JTextArea trace = null;
		for (JTextArea area : findAll(error, JTextArea.class, new java.util.ArrayList<>())) {
			if (area.getText().contains("paramTrustStore")) {
				trace = area;
			}
		}
		assertNotNull(trace);
		assertTrue(trace.isShowing());
	}

	static <T extends Window> T waitFor(Class<T> type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				// Returns the first showing window of the type in getWindows order. When several
				// are showing, this code does not fix which one wins.
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " showed");
	}

	static <T> T find(Container root, Class<T> type) {
		java.util.List<T> found = findAll(root, type, new java.util.ArrayList<>());
		// Returns null when nothing matches; callers either assertNotNull or keep polling.
		return found.isEmpty() ? null : found.get(0);
	}

	static <T> java.util.List<T> findAll(Container root, Class<T> type, java.util.List<T> found) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			// Every Container child is searched, and each match is added before its own children.
			// The list is therefore in pre-order, outermost first.
			if (c instanceof Container) {
				findAll((Container) c, type, found);
			}
		}
		return found;
	}
}
