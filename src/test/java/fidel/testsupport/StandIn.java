/*
 * Builds a running HTTPS download server for tests. It fills an "offered" folder with two files
 * and starts the server on a free port. It also builds a TLS context that trusts the test
 * certificate, so clients can reach that server. The stores come from a shell script run by each
 * call that needs them.
 */
package fidel.testsupport;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.DownloadServer;

/** The server stand-in of stubs/, started by a test on a free port over a folder of test files. */
public class StandIn {

	public static final String CLIENT = "client1";
	public static final String PASSWORD = "open sesame";
	public static final String BIG = "big.bin";
	public static final String SMALL = "grüße.txt";

	public final File folder;
	public final DownloadServer server;
	public final String url;
	public final SSLContext sslContext;

	public StandIn(Path dir) throws Exception {
		folder = Files.createDirectories(dir.resolve("offered")).toFile();
		byte[] big = new byte[100000];
		// The fixed seed gives the same 100000 bytes on every run.
		new Random(7).nextBytes(big);
		Files.write(new File(folder, BIG).toPath(), big);
		Files.write(new File(folder, SMALL).toPath(), "hello world".getBytes("UTF-8"));
		// With 16384-byte chunks the big file needs 7 chunks (100000 / 16384 rounded up), so
		// chunked download paths are exercised.
		server = new DownloadServer(folder, CLIENT, PASSWORD, 16384);
		int port = server.start(0, new File(stores(), "server.p12"), "changeit".toCharArray(), null);
		url = "https://localhost:" + port;
		sslContext = SSLContext.getInstance("TLS");
		// No key managers are needed on the client side, only the trust managers from the test
		// truststore.
		sslContext.init(null, trustManagers(), null);
	}

	/** Runs stubs/make-stores.sh, which makes the key and trust stores on its first run. */
	public static synchronized File stores() throws Exception {
		Process p = new ProcessBuilder("bash", "stubs/make-stores.sh").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("stubs/make-stores.sh failed");
		}
		return new File("stubs/certs");
	}

	public static javax.net.ssl.TrustManager[] trustManagers() throws Exception {
		KeyStore trust = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(new File(stores(), "truststore.jks"))) {
			trust.load(in, null);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		return tmf.getTrustManagers();
	}

	public static String trustStoreBase64() throws Exception {
		// The trim drops the line break the file ends with.
		return new String(Files.readAllBytes(new File(stores(), "truststore.b64").toPath()), "US-ASCII").trim();
	}

	public byte[] offered(String name) throws Exception {
		return Files.readAllBytes(new File(folder, name).toPath());
	}
}
