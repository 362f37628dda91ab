package fidel.client.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display (the README's test command runs under Xvfb). */
class MainFrameTest {

	@TempDir
	static Path home;

	@BeforeEach
	void setHome() {
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	static String emptyTrustStore() throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, "changeit".toCharArray());
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	@Test
	void desktopProgramOpensTheStartPanel() throws Exception {
		MainFrame.main(new String[] { "paramServerUrl=https://localhost:9", "paramContextRoot=fidelbox",
				"paramClientID=c1", "paramUserName=u1", "paramTrustStore=" + emptyTrustStore() });
		MainFrame frame = waitFor(MainFrame.class, 10000);
		assertEquals(600, frame.getWidth());
		assertEquals(400, frame.getHeight());
		StartPanel panel = find(frame, StartPanel.class);
		assertNotNull(panel);
		assertFalse(panel.getBtnNext().isEnabled());
		assertTrue(panel.getBtnNext().getToolTipText().startsWith(Messages.getString("tooltip.passwordCharacters")));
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
		return found.isEmpty() ? null : found.get(0);
	}

	static <T> java.util.List<T> findAll(Container root, Class<T> type, java.util.List<T> found) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				findAll((Container) c, type, found);
			}
		}
		return found;
	}
}
