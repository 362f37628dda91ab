/*
 * Stand-in for the download server and its relay, which are not in this repository. It serves,
 * over HTTPS, the files of one folder to one client id under one password, as the client's code
 * reads the protocol (shared server-protocol.md): getfilesforclient, getchunk, getkey, confirm,
 * testdownload, and the relay's server.php?request=getuserip. Each chunk is encrypted with the
 * project's FidelKeyGenerator and FidelCryptoEngine under a key from the password and a random
 * salt. It writes its own status line and headers, since the client reads header names
 * case-sensitively.
 *
 * java --add-exports java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED
 *     -cp target/fidel-client.jar standin.DownloadServer --folder DIR --client ID --password PW
 *     [--port 8443] [--chunk-size 65536] [--pause-ms 0] [--spoil SUBMISSION:CHUNK]
 *     [--url https://localhost:PORT] [--keystore stubs/certs/server.p12] [--storepass changeit]
 *     [--write-size BYTES]
 */
package standin;

import fidel.crypto.FidelCryptoEngine;
import fidel.crypto.FidelKey;
import fidel.crypto.FidelKeyGenerator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadServer {

	/** One offered file: its layout, digests and key. */
	static class Submission {
		long id;
		File file;
		long plainLength;
		String plainDigest;
		int chunkCount;
		long[] chunkPlainPos;
		long[] chunkPlainLength;
		long[] chunkEncryptedPos;
		long[] chunkEncryptedLength;
		String[] chunkDigest;
		long encryptedTotal;
		FidelKey key;
		byte[] salt = new byte[7];
	}

	private final String clientId;
	private final List<Submission> submissions = new ArrayList<Submission>();
	private final Map<String, Integer> timesSent = new HashMap<String, Integer>();
	private ServerSocket serverSocket;
	private String baseUrl;

	/** Milliseconds to wait before each chunk is sent, so that Pause can be pressed in time. */
	public volatile long pauseMillis;
	/** The first sending of this chunk of this submission has one byte changed; 0 for none. */
	public volatile long spoilSubmission;
	public volatile int spoilChunk;
	/** Each answer's body goes out in writes of at most this many bytes, as a slow network hands it on. */
	public volatile int writeSize = Integer.MAX_VALUE;
	/** Ids of the submissions whose receipt was confirmed with the right digest. */
	public final java.util.Set<Long> confirmed = java.util.Collections.synchronizedSet(new java.util.HashSet<Long>());

	public DownloadServer(File folder, String clientId, String password, int chunkSize) throws Exception {
		this.clientId = clientId;
		File[] files = folder.listFiles();
		if (files == null) {
			throw new IOException("Not a folder: " + folder);
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile()) {
				submissions.add(describe(submissions.size() + 1, file, password, chunkSize));
			}
		}
	}

	private static Submission describe(long id, File file, String password, int chunkSize) throws Exception {
		Submission s = new Submission();
		s.id = id;
		s.file = file;
		s.plainLength = file.length();
		s.plainDigest = md5(java.nio.file.Files.readAllBytes(file.toPath()));
		s.key = new FidelKeyGenerator().generateKey(password);
		System.arraycopy(s.key.getEncoded(), 9, s.salt, 0, 7);
		// at least one chunk: the client reads the file's header from chunk 1
		s.chunkCount = (int) Math.max(1, (s.plainLength + chunkSize - 1) / chunkSize);
		s.chunkPlainPos = new long[s.chunkCount];
		s.chunkPlainLength = new long[s.chunkCount];
		s.chunkEncryptedPos = new long[s.chunkCount];
		s.chunkEncryptedLength = new long[s.chunkCount];
		s.chunkDigest = new String[s.chunkCount];
		for (int i = 0; i < s.chunkCount; i++) {
			s.chunkPlainPos[i] = (long) i * chunkSize;
			s.chunkPlainLength[i] = Math.min(chunkSize, s.plainLength - s.chunkPlainPos[i]);
			s.chunkEncryptedPos[i] = s.encryptedTotal;
			s.chunkEncryptedLength[i] = 16 * (s.chunkPlainLength[i] / 16 + 1);
			s.chunkDigest[i] = md5(encryptChunk(s, i + 1));
			s.encryptedTotal += s.chunkEncryptedLength[i];
		}
		System.out.println("Offering submission " + id + ": " + file.getName() + ", " + s.plainLength + " bytes in "
				+ s.chunkCount + " chunks");
		return s;
	}

	private static byte[] encryptChunk(Submission s, int chunkId) throws Exception {
		byte[] plain = new byte[(int) s.chunkPlainLength[chunkId - 1]];
		RandomAccessFile raf = new RandomAccessFile(s.file, "r");
		try {
			raf.seek(s.chunkPlainPos[chunkId - 1]);
			raf.readFully(plain);
		} finally {
			raf.close();
		}
		return new FidelCryptoEngine(s.key).encryptBytes(plain);
	}

	/** Listens on the port (0 for any free one) and answers in the background; returns the port. */
	public int start(int port, File keyStore, char[] storePassword, String url) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keyStore);
		try {
			store.load(in, storePassword);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, storePassword);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		serverSocket = context.getServerSocketFactory().createServerSocket(port);
		baseUrl = url != null ? url : "https://localhost:" + serverSocket.getLocalPort();
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}).start();
					} catch (IOException e) {
						if (!serverSocket.isClosed()) {
							e.printStackTrace();
						}
					}
				}
			}
		}, "stand-in server");
		acceptor.start();
		System.out.println("Stand-in server listening at " + baseUrl);
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	/** How often this chunk was sent (the chunk-1 header requests of the file list included). */
	public synchronized int timesSent(long submissionId, int chunkId) {
		Integer n = timesSent.get(submissionId + ":" + chunkId);
		return n == null ? 0 : n;
	}

	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null) {
				return;
			}
			int contentLength = 0;
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					contentLength = Integer.parseInt(line.substring(colon + 1).trim());
				}
			}
			byte[] body = new byte[contentLength];
			int read = 0;
			while (read < contentLength) {
				int n = in.read(body, read, contentLength - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			String[] parts = requestLine.split(" ");
			String target = parts.length > 1 ? parts[1] : "/";
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			Map<String, String> query = parseForm(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
			Map<String, String> form = parseForm(new String(body, "UTF-8"));
			System.out.println("Request " + parts[0] + " " + target);
			answer(socket.getOutputStream(), path, query.get("request"), form);
		} catch (java.net.SocketException e) {
			System.out.println("Client closed the connection: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	private void answer(OutputStream out, String path, String request, Map<String, String> form) throws Exception {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		if (path.endsWith("/server.php") && "getuserip".equals(request)) {
			headers.put("Url", baseUrl);
			respond(out, "text/plain", headers, new byte[0]);
			return;
		}
		if (!path.endsWith("/index.php")) {
			respond(out, "text/plain", headers, ("error: unknown path " + path).getBytes("UTF-8"));
			return;
		}
		if ("testdownload".equals(request)) {
			ByteArrayOutputStream ids = new ByteArrayOutputStream();
			if (!submissions.isEmpty()) {
				for (int chunkId = 1; chunkId <= submissions.get(0).chunkCount; chunkId++) {
					ids.write(intBytes(chunkId));
				}
			}
			respond(out, "application/fidel-chunk-ids", headers, ids.toByteArray());
			return;
		}
		if ("getfilesforclient".equals(request)) {
			StringBuilder ids = new StringBuilder();
			if (clientId.equals(form.get("client_id"))) {
				for (Submission s : submissions) {
					ids.append(s.id).append("<br>");
				}
			}
			respond(out, "text/html", headers, ids.toString().getBytes("UTF-8"));
			return;
		}
		Submission s = null;
		try {
			int index = Integer.parseInt(form.get("submission-id")) - 1;
			if (clientId.equals(form.get("client-id")) && index >= 0 && index < submissions.size()) {
				s = submissions.get(index);
			}
		} catch (NumberFormatException e) {
			// answered below
		}
		if (s == null) {
			respond(out, "text/plain", headers, "error: no such submission for this client".getBytes("UTF-8"));
		} else if ("getchunk".equals(request)) {
			sendChunk(out, s, form.get("chunk-id"), headers);
		} else if ("getkey".equals(request)) {
			ByteArrayOutputStream wrongIds = new ByteArrayOutputStream();
			for (int chunkId = 1; chunkId <= s.chunkCount; chunkId++) {
				if (!s.chunkDigest[chunkId - 1].equals(form.get("chunk-message-digest." + chunkId))) {
					wrongIds.write(intBytes(chunkId));
				}
			}
			if (wrongIds.size() > 0) {
				System.out.println("getkey for submission " + s.id + ": " + wrongIds.size() / 4 + " chunks wrong");
				respond(out, "application/fidel-chunk-ids", headers, wrongIds.toByteArray());
			} else {
				headers.put("Key-Digest", md5(s.key.getEncoded()));
				respond(out, "application/fidel-key-salt", headers, s.salt);
			}
		} else if ("confirm".equals(request)) {
			boolean matches = s.plainDigest.equals(form.get("plain-file-hash"));
			if (matches) {
				confirmed.add(s.id);
			}
			System.out.println("confirm: submission " + s.id + " (" + s.file.getName() + ") received by client " + clientId
					+ (matches ? ": digest matches" : ": DIGEST DOES NOT MATCH"));
			respond(out, "text/plain", headers, new byte[0]);
		} else {
			respond(out, "text/plain", headers, ("error: unknown request " + request).getBytes("UTF-8"));
		}
	}

	private void sendChunk(OutputStream out, Submission s, String chunkIdText, Map<String, String> headers) throws Exception {
		int chunkId;
		try {
			chunkId = Integer.parseInt(chunkIdText);
		} catch (NumberFormatException e) {
			chunkId = 0;
		}
		if (chunkId < 1 || chunkId > s.chunkCount) {
			respond(out, "text/plain", headers, ("error: no chunk " + chunkIdText).getBytes("UTF-8"));
			return;
		}
		if (pauseMillis > 0) {
			Thread.sleep(pauseMillis);
		}
		int sent;
		synchronized (this) {
			String counterKey = s.id + ":" + chunkId;
			sent = timesSent(s.id, chunkId);
			timesSent.put(counterKey, sent + 1);
		}
		headers.put("id", "" + s.id);
		headers.put("fileName", URLEncoder.encode(s.file.getName(), "UTF-8"));
		headers.put("filePlainLength", "" + s.plainLength);
		headers.put("fileEncryptedLength", "" + s.encryptedTotal);
		headers.put("fileBlockLength", "" + s.encryptedTotal);
		headers.put("chunkCount", "" + s.chunkCount);
		headers.put("filePlainDigest", s.plainDigest);
		String prefix = "chunk." + chunkId + ".";
		headers.put("chunkId", "" + chunkId);
		headers.put(prefix + "plainPos", "" + s.chunkPlainPos[chunkId - 1]);
		headers.put(prefix + "encryptedPos", "" + s.chunkEncryptedPos[chunkId - 1]);
		headers.put(prefix + "blockPos", "" + s.chunkEncryptedPos[chunkId - 1]);
		headers.put(prefix + "plainLength", "" + s.chunkPlainLength[chunkId - 1]);
		headers.put(prefix + "encryptedLength", "" + s.chunkEncryptedLength[chunkId - 1]);
		headers.put(prefix + "blockLength", "" + s.chunkEncryptedLength[chunkId - 1]);
		headers.put(prefix + "encryptedMessageDigest", s.chunkDigest[chunkId - 1]);
		byte[] encrypted = encryptChunk(s, chunkId);
		if (s.id == spoilSubmission && chunkId == spoilChunk && sent == 0) {
			System.out.println("Spoiling the first sending of chunk " + chunkId + " of submission " + s.id);
			encrypted[encrypted.length / 2] ^= 0x55;
		}
		respond(out, "application/fidel-chunk", headers, encrypted);
	}

	private void respond(OutputStream out, String contentType, Map<String, String> headers, byte[] body)
			throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
		head.append("Content-Type: ").append(contentType).append("\r\n");
		head.append("Content-Length: ").append(body.length).append("\r\n");
		head.append("Connection: close\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		head.append("\r\n");
		out.write(head.toString().getBytes("ISO-8859-1"));
		for (int pos = 0; pos < body.length; pos += writeSize) {
			out.write(body, pos, Math.min(writeSize, body.length - pos));
			out.flush();
		}
		out.flush();
	}

	private static Map<String, String> parseForm(String data) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : data.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return c < 0 && line.length() == 0 ? null : line.toString();
	}

	private static byte[] intBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/** MD5 as lowercase hex, left-padded to 32 characters, as the client writes it. */
	static String md5(byte[] data) throws Exception {
		String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16);
		while (hex.length() < 32) {
			hex = "0" + hex;
		}
		return hex;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		if (!options.containsKey("--folder") || !options.containsKey("--client") || !options.containsKey("--password")) {
			System.out.println("Options: --folder DIR --client ID --password PW [--port 8443] [--chunk-size 65536]"
					+ " [--pause-ms 0] [--spoil SUBMISSION:CHUNK] [--url BASE] [--keystore stubs/certs/server.p12]"
					+ " [--storepass changeit] [--write-size BYTES]");
			System.exit(2);
		}
		int chunkSize = Integer.parseInt(option(options, "--chunk-size", "65536"));
		DownloadServer server = new DownloadServer(new File(options.get("--folder")), options.get("--client"),
				options.get("--password"), chunkSize);
		server.pauseMillis = Long.parseLong(option(options, "--pause-ms", "0"));
		server.writeSize = Integer.parseInt(option(options, "--write-size", "" + Integer.MAX_VALUE));
		if (options.containsKey("--spoil")) {
			String[] spoil = options.get("--spoil").split(":");
			server.spoilSubmission = Long.parseLong(spoil[0]);
			server.spoilChunk = Integer.parseInt(spoil[1]);
		}
		server.start(Integer.parseInt(option(options, "--port", "8443")),
				new File(option(options, "--keystore", "stubs/certs/server.p12")),
				option(options, "--storepass", "changeit").toCharArray(), options.get("--url"));
	}

	private static String option(Map<String, String> options, String name, String fallback) {
		return options.containsKey(name) ? options.get(name) : fallback;
	}
}
