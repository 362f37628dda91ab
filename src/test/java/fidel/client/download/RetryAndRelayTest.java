/*
 * First checks IoRetryOperationExecutor's retry counts with a fake RetryOperation. It then shows a
 * FidelConnector pointed at an unreachable address still reading the offer through a
 * DownloadServer relay on port 443. The default HTTPS socket factory is swapped for the test
 * SSLContext's factory; it is restored, and the relay stopped, in finally.
 */
package fidel.client.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fidel.client.FidelConnection;
import fidel.testsupport.StandIn;
import standin.DownloadServer;

class RetryAndRelayTest {

	/** Fails with an IOException a given number of times; recovery succeeds, so nothing waits. */
	static class Failing implements RetryOperation {
		int calls;
		final int failures;

		Failing(int failures) {
			this.failures = failures;
		}

		public Object execute() throws IOException {
			calls++;
			if (calls <= failures) {
				throw new IOException("failure " + calls);
			}
			return "done";
		}

		public boolean doRecovery() {
			return true;
		}
	}

	@Test
	void ioFailuresAreRetriedTenTimesAndUnexpectedDataIsNot() throws Exception {
		Failing twice = new Failing(2);
		// Two failures and then success take three calls. With endless failures the executor gives
		// up after 11 calls, one try plus ten retries, and rethrows the last IOException.
		assertEquals("done", IoRetryOperationExecutor.execute(twice));
		assertEquals(3, twice.calls);

		Failing always = new Failing(Integer.MAX_VALUE);
		IOException last = assertThrows(IOException.class, () -> IoRetryOperationExecutor.execute(always));
		assertEquals(11, always.calls);
		assertEquals("failure 11", last.getMessage());

		int[] calls = { 0 };
		// An UnexpectedDataException passes straight through after one call, even though
		// doRecovery would allow a retry.
		assertThrows(UnexpectedDataException.class, () -> IoRetryOperationExecutor.execute(new RetryOperation() {
			public Object execute() throws UnexpectedDataException {
				calls[0]++;
				throw new UnexpectedDataException("bad");
			}

			public boolean doRecovery() {
				return true;
			}
		}));
		assertEquals(1, calls[0]);
	}

	@Test
	void unreachableServerIsFoundThroughTheRelayAtOnce(@TempDir Path dir) throws Exception {
		StandIn standIn = new StandIn(dir);
		// the relay on port 443 of this machine (the hosts file of the test JVM maps its name here)
		DownloadServer relay = new DownloadServer(standIn.folder, StandIn.CLIENT, StandIn.PASSWORD, 16384);
		relay.start(443, new File(StandIn.stores(), "server.p12"), "changeit".toCharArray(), standIn.url);
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(standIn.sslContext.getSocketFactory());
		try {
			// Port 9 on localhost is the address that cannot be reached. The file name has to
			// arrive through the relay.
			FidelConnector connector = new FidelConnector("https://localhost:9", "fidelbox", 1, StandIn.CLIENT, "alice",
					standIn.sslContext);
			long start = System.currentTimeMillis();
			assertEquals(StandIn.BIG, connector.getInfo().getFilename());
			// The 20 s bound shows that the connector switched to the relay without waiting for a
			// retry first.
			assertTrue(System.currentTimeMillis() - start < 20000, "waited before the retry");
			// The chunk URL is built from the address the relay gave, standIn.url, not from port
			// 9.
			assertEquals(standIn.url + "/fidelbox/index.php?request=getchunk", connector.getDownloadChunkUrl().toString());
			// the relay's connection checks the host name: an address its certificate lacks is refused
			URL unnamed = new URL(standIn.url.replace("localhost", "127.0.0.2") + "/fidelbox/index.php?request=getfilesforclient");
			// getResponseCode forces the connection to open, which is where the IOException is
			// expected.
			assertThrows(IOException.class, () -> FidelConnection.sendHttpsPostRequest(unnamed, "client_id=x", null).getResponseCode());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
			relay.stop();
		}
	}
}
