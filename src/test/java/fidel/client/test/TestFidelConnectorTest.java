/*
 * Runs TestFidelConnector.main against the testdownload request, with the default HTTPS socket
 * factory set to the test SSLContext's and System.out captured, then checks the printed chunk ids.
 * Both globals are restored in finally.
 */
package fidel.client.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fidel.testsupport.StandIn;

class TestFidelConnectorTest {

	@Test
	void printsTheChunkIdsOfTheTestDownload(@TempDir Path dir) throws Exception {
		StandIn standIn = new StandIn(dir);
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(standIn.sslContext.getSocketFactory());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			TestFidelConnector.main(new String[] { standIn.url + "/fidelbox/index.php?request=testdownload" });
		} finally {
			System.setOut(out);
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
		}
		String text = printed.toString("UTF-8");
		// the first offered file, 100000 bytes in chunks of 16384
		for (int id = 1; id <= 7; id++) {
			// Ids 1 to 7 must each appear on their own line, because 6 × 16384 = 98304 falls short
			// of 100000, so 7 chunks are needed. The check for 8 rules out an extra chunk.
			assertTrue(text.contains("Chunk IDs: " + id + "\n"), text);
		}
		assertFalse(text.contains("Chunk IDs: 8"), text);
	}
}
