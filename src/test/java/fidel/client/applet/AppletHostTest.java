/*
 * Runs AppletHost.main with the server parameters and waits for the JFrame that holds a
 * DownloadApplet and its StartPanel. It then enters the password and presses Next until the
 * DownloadPanel shows its $ShowFiles button. System.out is captured around the run so the test can
 * check the printed page-script call. user.home points at a temp folder, where both downloaded
 * files must match the offered bytes. Every window is disposed after the test.
 */
package fidel.client.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fidel.testsupport.StandIn;
import standin.AppletHost;

/** The applet in the applet-host stand-in; needs a display, and the JVM limited to java.se. */
class AppletHostTest {

	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	@Test
	void appletShowsTheFilesAndRunsThePageScriptOnDownload(@TempDir Path dir) throws Exception {
		Path home = Files.createDirectories(dir.resolve("home"));
		// Set before the host starts so that downloads land in this temp home, which the final
		// byte comparisons read.
		System.setProperty("user.home", home.toString());
		StandIn standIn = new StandIn(dir);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			AppletHost.main(new String[] { "paramServerUrl=" + standIn.url, "paramContextRoot=fidelbox",
					"paramClientID=" + StandIn.CLIENT, "paramUserName=alice", "paramTrustStore=" + StandIn.trustStoreBase64() });
			JFrame frame = MainFrameTest.waitFor(JFrame.class, 10000);
			assertNotNull(MainFrameTest.find(frame, DownloadApplet.class));
			StartPanel panel = MainFrameTest.waitFor(frame, StartPanel.class);
			long end = System.currentTimeMillis() + 20000;
			// The list loads on another thread, and a downloader for row 1 means both rows exist.
			// After 20 s the loop gives up and the row-count assertion reports the failure.
			while (panel.getDownloader(1) == null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertEquals(2, panel.getFileTable().getRowCount());

			SwingUtilities.invokeAndWait(() -> panel.setPassword(StandIn.PASSWORD));
			MainFrameTest.click(panel.getBtnNext());
			MainFrameTest.button(MainFrameTest.waitFor(frame, DownloadPanel.class), "$ShowFiles");
		} finally {
			// Restored in finally so that a failure does not leave later tests printing into the
			// buffer.
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").contains("evaluates showAds();"));
		assertArrayEquals(standIn.offered(StandIn.BIG), Files.readAllBytes(home.resolve(StandIn.BIG)));
		assertArrayEquals(standIn.offered(StandIn.SMALL), Files.readAllBytes(home.resolve(StandIn.SMALL)));
	}
}
