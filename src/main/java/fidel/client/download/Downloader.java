/*
 * Downloads a file in encrypted chunks into one preallocated working file, then decrypts it in
 * place, compacts it and moves it to its final name. setDestinationFolder must be called before
 * run: it fixes the target and working files and, when the working file already exists, reopens it
 * and estimates progress from the saved per-chunk metadata. run drives the stages in order:
 * transfer all chunks, obtain the key salt and derive the key, decrypt each chunk, close the gaps
 * between chunks, truncate, confirm receipt to the server and rename. It updates the state field
 * and notifies listeners between stages. Per-chunk progress is kept as a properties section stored
 * after the first fileBlockLength bytes of the working file and rewritten on every state change,
 * so an interrupted run can skip finished work. stop may be called from another thread; the
 * volatile flag is polled between chunks and inside copy loops, while observers read the
 * Statistics object the worker updates.
 */
package fidel.client.download;

import fidel.Constants;
import fidel.client.ClientConstants;
import fidel.client.applet.Messages;
import fidel.crypto.FidelCryptoEngine;
import fidel.crypto.FidelCryptoException;
import fidel.crypto.FidelKey;
import fidel.crypto.FidelKeyGenerator;
import fidel.util.FileCopy;
import fidel.util.OrderedProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.io.FileSystemUtils;

/**
 * The Downloader controls where the file is being stored, how its managed and
 * when its downloaded.
 * 
 */
public class Downloader implements Runnable
{
	
	
	/**
	 * Coarse stage reported by getState; run moves it through TRANSFERRING, DECRYPTING,
	 * CLEANING_UP and FINISHED, and sets STOPPED when the user stops or any exception ends the
	 * run.
	 */
	public enum ProcessState 
	{
		TRANSFERRING, DECRYPTING, CLEANING_UP, STOPPED, FINISHED;
		
	}

	private final FidelConnector connector;

	/**
	 * Copy-on-write list, so listeners can be added or removed from other threads while a fire
	 * method iterates over a snapshot.
	 */
	private final List<DownloaderListener> listeners= new CopyOnWriteArrayList<DownloaderListener>();
	/**
	 * Final target file and the working file beside it (the filename plus ".fidel"); both stay
	 * null until setDestinationFolder succeeds.
	 */
	private  File destinationFile;
	private File downloadFile;

	/**
	 * Open handle on the working file in "rws" mode, so each write of content and metadata reaches
	 * storage before returning; non-null after setDestinationFolder found an existing working file
	 * or during run, and reset to null when run ends.
	 */
	private RandomAccessFile raFile;

	private final DownloaderContext context;

	/**
	 * In-memory copy of the per-chunk metadata, keyed as chunk.<id>.<field>, mirrored into the
	 * tail of the working file by writeMetaData.
	 */
	private final Properties metaData = new OrderedProperties();
	/**
	 * Byte length of the chunk area of the working file; the metadata section starts at this
	 * offset.
	 */
	private final long fileBlockLength;
	private final long fileEncyptedLength;
	private final long filePlainLength;

	/**
	 * Set by downloadKeySalt once a password yields a key whose digest matches the server's, and
	 * used by every decryptChunk call.
	 */
	private FidelKey key;

	/**
	 * Written by the worker thread and read by others; stop only sets shouldStopProcess, and the
	 * worker notices it at its next checkShouldStopProcess call.
	 */
	private volatile boolean isRunning = false;
	private volatile boolean shouldStopProcess = false;
	
	

	private volatile ProcessState state = ProcessState.STOPPED;

	private final Statistics statistics = new Statistics();

	private final int index;
	
	/**
	 * Copies the three sizes from the connector info once; no destination is set here, so
	 * setDestinationFolder must follow before run. A null context is rejected with
	 * IllegalArgumentException.
	 */
	public Downloader(final FidelConnector aConnector, final DownloaderContext aContext, int aIndex) throws IOException,UnexpectedDataException {
		statistics.reset();
		connector = aConnector;
		
		if (aContext == null) {
			throw new IllegalArgumentException(Messages.getString("error.callbacknull"));
		}
		context = aContext;
		fileBlockLength = aConnector.getInfo().getFileBlockSize();
		fileEncyptedLength = aConnector.getInfo().getFileEncryptedSize();
		filePlainLength = aConnector.getInfo().getFilePlainSize();
		index=aIndex;
		
		String filename = aConnector.getInfo().getFilename();
		System.out.println("Filename is " + filename);
		System.out.println("Downloader created");
	}

	/**
	 * Resolves the target and working files inside the folder and seeds the initialization
	 * progress: the first half covers digesting an existing target file, the second half scanning
	 * saved chunk metadata.
	 */
	private void setDestinationFolder(final File destinationFolder, final String filename) throws IOException, UnexpectedDataException {
		
		if (destinationFolder == null || (!destinationFolder.exists()) || (!destinationFolder.isDirectory())) {
			throw new IllegalArgumentException(Messages.getString("error.destfolder"));
		}
		final File targetFile = new File(destinationFolder, filename);
		final String downloadFilename = filename + ".fidel";
		System.out.println("Temporary filename is " + downloadFilename);
		final File targetDownloadFile = new File(destinationFolder, downloadFilename);
		// Rejects a filename that would resolve outside the folder after canonicalization, for
		// either file.
		if (!isInsideFolder(destinationFolder, targetFile) || !isInsideFolder(destinationFolder, targetDownloadFile)) {
			throw new UnexpectedDataException(Messages.getString("error.destfolder"));
		}
		destinationFile = targetFile;
		downloadFile = targetDownloadFile;
		
		statistics.downloadedBytes = 0;
		statistics.initializationProgress = 0;
		// An existing target whose MD5 matches the expected plain digest counts as fully
		// downloaded; any other existing target makes downloadedBytes negative. run refuses to
		// start in either case.
		if (destinationFile.exists()) {
			if (getConnectionInfo().getFilePlainDigest().equals(toHexString(getMessageDigest(destinationFile)))) {
				statistics.downloadedBytes = fileBlockLength;
			} else {
				statistics.downloadedBytes = -fileBlockLength;
			}
		}
		statistics.initializationProgress = 50;
		if (downloadFile.exists()) {
			// file will be resumed
			System.out.println("Found existing file, trying to resume");
			// Reopening the working file restores metaData, so the chunk lookups below and in run
			// see the saved states.
			raFile = new RandomAccessFile(downloadFile, "rws");
		
			
			readMetaData();
			final int chunkCount = getConnectionInfo().getChunkCount();
			for (int i = 1; i <= chunkCount; ++i) {
				// Maps chunk i of chunkCount onto 50..100; for example chunk 2 of 4 gives 75.
				statistics.initializationProgress = (int) (50 + (((double) i) / chunkCount) * 50);
				ChunkClientInfo chunkClientInfo = loadChunkClientInfo(i);
				if (chunkClientInfo != null) {
					final ChunkClientInfo.State chunkState = chunkClientInfo.getState();
					// Weights each chunk by how far it got: downloaded or decrypting counts 95% of
					// its block, decrypted or cleaning 98%, verified 100%; a 1000-byte block in
					// DOWNLOADED adds 950, the compound assignment truncating to long.
					if (chunkState.equals(ChunkClientInfo.State.DOWNLOADED) || chunkState.equals(ChunkClientInfo.State.DECRYPTING)) {
						statistics.downloadedBytes += 0.95 * chunkClientInfo.getBlockLength();
					} else if (chunkState.equals(ChunkClientInfo.State.DECRYPTED) || chunkState.equals(ChunkClientInfo.State.CLEANING)) {
						statistics.downloadedBytes += 0.98 * chunkClientInfo.getBlockLength();
					} else if (chunkState.equals(ChunkClientInfo.State.VERYFIED)) {
						statistics.downloadedBytes += chunkClientInfo.getBlockLength();
					}
				}
			}
			// A sum equal to the whole block length is shown as 99%, e.g. 990 for 1000, since
			// decryption and clean-up still remain.
			if (statistics.downloadedBytes == fileBlockLength) {
				statistics.downloadedBytes = (long) (0.99 * fileBlockLength);
			}

		}
		statistics.initializationProgress = 100;
	}
	public void setDestinationFolder(final File destFolder) throws IOException, UnexpectedDataException {
		setDestinationFolder(destFolder, connector.getInfo().getFilename());
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator stops a sibling
	 * with a longer name from matching: with folder /data, /data/../etc/x becomes /etc/x, and
	 * /database/x does not start with "/data/"; the folder itself fails too.
	 */
	private static boolean isInsideFolder(final File folder, final File file) throws IOException {
		final String base = folder.getCanonicalPath();
		final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Main routine to download, decrypt and store the file.
	 */
	public void run() {
		// A second start while it runs is reported and leaves the running download alone.
		if (isRunning) {
			handleException(Messages.getString("error.download"), new IllegalStateException(Messages.getString("error.alreadyrunning")));
			return;
		}
		try {
			isRunning = true;
			shouldStopProcess = false;
			// An existing destination file ends the run before anything is written, through the
			// general exception path.
			if (destinationFile.exists()) {
				throw new IllegalArgumentException(Messages.getString("error.fileexists"));
			}

			
			// reset leaves downloadStartTime and transferRate untouched, so the start time is set
			// right after.
			statistics.reset();
			statistics.downloadStartTime = System.currentTimeMillis();
			
			// raFile is non-null only when setDestinationFolder reopened an existing working file;
			// otherwise a fresh one is created and sized.
			if (raFile == null) {
				System.out.println("Creating new file");
				// -1 remains when free space cannot be measured, which skips the check below; the
				// comparison is in KB, so 10 MB of blocks needs 10240 KB free.
				long freeKB = -1;
				try {
					final String path = downloadFile.getParentFile().getAbsolutePath();
					freeKB = FileSystemUtils.freeSpaceKb(path);
				} catch (Throwable t) {
					// ignore
				}
				if (freeKB >= 0 && freeKB < fileBlockLength / 1024) {
					throw new NotEnoughDiskSpaceException();
				}
				downloadFile.createNewFile();
				raFile = new RandomAccessFile(downloadFile, "rws");
				try {
					// Preallocating the full block area lets each chunk be written at its block
					// position; on failure the partial file is closed and deleted, and the exact
					// "No space left on device" message becomes NotEnoughDiskSpaceException.
					raFile.setLength(fileBlockLength);
				} catch (final IOException e) {
					raFile.close();
					downloadFile.delete();
					if ("No space left on device".equals(e.getMessage())) {
						throw new NotEnoughDiskSpaceException(e);
					} else {
						throw e;
					}
				}
			}

			boolean downloadFinished = false;

			// Repeats the transfer while the server reports corrupt chunks and the user agrees; on
			// each pass downloadChunk skips chunks whose saved info reports them downloaded.
			while (!downloadFinished) {
				state = ProcessState.TRANSFERRING;
				fireDownloadStarted();
				downloadChunks();

				final boolean keyIsAvailable = downloadKeySalt();
				if (keyIsAvailable) {
					downloadFinished = true;
				} else {
					final boolean downloadAgain = context.promptYesNo(Messages.getString("confirm.download"),
							Messages.getString("error.datacorrupt"));
					if (!downloadAgain) {
						throw new UserStoppedProcessException();
					}
				}
			}
			statistics.downloadEndTime = System.currentTimeMillis();

			state = ProcessState.DECRYPTING;
			fireDownloadFinished();
			
			
			
			
			// Decryption needs the key set by downloadKeySalt; removeGaps then moves the plain
			// lengths the chunks were decrypted to, and removeMetaData truncates to the plain
			// size, so it must come after the compaction or plain data would be cut off.
			decryptChunks();
			state = ProcessState.CLEANING_UP;
			fireDecryptionFinished();
			removeGaps();
			
			removeMetaData();
			// Receipt is confirmed from the truncated working file, before it is renamed.
			confirmReceipt();
			closeAndRenameFile();
			state = ProcessState.FINISHED;
			fireProcessFinished();
		} catch (final UserStoppedProcessException ex) {
			state = ProcessState.STOPPED;
			fireProcessStopped();
		} catch (final Exception ex) {
			handleException(Messages.getString("error.download"), ex);
			state = ProcessState.STOPPED;
			fireProcessStopped();
		} finally {
			// Closing and clearing raFile here means a later run takes the new-file branch unless
			// setDestinationFolder is called again to reopen the working file.
			isRunning = false;

			try {
				if (raFile != null) {
					raFile.close();
				}
			} catch (final IOException e) {
				// ignore, nothing to do
			}
			raFile = null;

		}

	}

	/**
	 * Resets downloadedBytes and rebuilds it from skipped chunks plus streamed bytes; chunk ids
	 * run from 1 to chunkCount.
	 */
	private void downloadChunks() throws IOException, UserStoppedProcessException, NoSuchAlgorithmException, UnexpectedDataException {
		checkShouldStopProcess();
		statistics.downloadedBytes = 0;

		final int chunks = getConnectionInfo().getChunkCount();
		for (int chunkId = 1; chunkId <= chunks; ++chunkId) {
			checkShouldStopProcess();
			downloadChunk(chunkId);
		}
	}

	/**
	 * Fetches one chunk through the retry executor, which may call doRecovery to renew connection
	 * parameters between attempts. DOWNLOADING is saved before any byte is written, and DOWNLOADED
	 * with the MD5 of the received bytes only after the length check, so a crash mid-transfer
	 * leaves the chunk in DOWNLOADING.
	 */
	private void downloadChunk(final int chunkId) throws IOException, NoSuchAlgorithmException, UserStoppedProcessException, UnexpectedDataException {
		System.out.println("Downloading chunk " + chunkId + ".");
		final long startTime = System.currentTimeMillis();
		
		final ChunkClientInfo chunkInfo = loadChunkClientInfo(chunkId);
		if (chunkInfo != null && chunkInfo.isDownloaded()) {
			System.out.println("Skipping already downloaded chunk " + chunkId);
			statistics.downloadedBytes += chunkInfo.getBlockLength();
			return;
		}

		IoRetryOperationExecutor.execute(new RetryOperation() {

			public boolean doRecovery() {
				return connector.renewConnectionParameters();
			}

			public Object execute() throws IOException, UnexpectedDataException {
				final URLConnection conn = connector.openChunkConnection(chunkId);
				final Properties header = connector.readHeader(conn);
				// The chunk's id, block position and lengths come from the response header, not
				// from saved metadata.
				final ChunkClientInfo chunkInfo = parseChunkClientInfo(header);
				chunkInfo.setStateDownloading();
				saveChunkInfo(chunkInfo);

				// Writes go to the chunk's own block position in the preallocated area.
				if (raFile.getFilePointer() != chunkInfo.getBlockPos()) {
					raFile.seek(chunkInfo.getBlockPos());
				}
				MessageDigest md5;
				try {
					md5 = MessageDigest.getInstance(Constants.ALGORITHM_MESSAGE_DIGEST_5);
				} catch (final NoSuchAlgorithmException e1) {
					throw new RuntimeException(e1);
				}
				final InputStream in = conn.getInputStream();
				final byte[] buf = new byte[ClientConstants.BUFFER_SIZE];
				int len;
				long processedLength = 0;
				// The stop flag is checked per buffer, and the stream is closed before the stop
				// propagates.
				while ((len = in.read(buf)) > 0) {
					try {
						checkShouldStopProcess();
					} catch (UserStoppedProcessException e) {
						in.close();
						throw e;
					}
					md5.update(buf, 0, len);
					raFile.write(buf, 0, len);
					processedLength += len;
					statistics.downloadedBytes += len;
				}
				in.close();
				// The received byte count must equal the encrypted length announced in the header.
				if (chunkInfo.getEncryptedLength() != processedLength) {
					throw new IllegalStateException(Messages.getString("error.unexpectedlength") + "\n" + new String(buf));
				}

				final byte[] hash = md5.digest();
				chunkInfo.setEncryptedMessageDigest(toHexString(hash));
				chunkInfo.setStateDownloaded();
				saveChunkInfo(chunkInfo);
				final long duration = System.currentTimeMillis() - startTime;
				// Bytes per millisecond over the whole call, retries included; e.g. 500000 bytes
				// in 2000 ms gives 250.
				statistics.transferRate = ((double) processedLength) / duration;
				return Boolean.TRUE;
			}
		});

	}

	int count = 0;

	/**
	 * Refreshed by each getConnectionInfo call.
	 */
	private long submissionId;

	/**
	 * Requests the key salt for the downloaded chunks and derives the key from the user's password.
	 * 
	 * @return true if key is available or false if response indicates that chunks should be downloaded again.
	 * 
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws UnexpectedDataException
	 */
	private boolean downloadKeySalt() throws IOException, NoSuchAlgorithmException, UnexpectedDataException {
		checkShouldStopProcess();

		System.out.println("Downloading key.");

		// The server receives the MD5 of every chunk's encrypted bytes and answers with either the
		// key salt or the ids of chunks whose digests did not match, told apart by the content
		// type.
		final String[] chunkHashes = getEncryptedMessageDigestsForAllChunks();
		final URLConnection conn = connector.openKeySaltConnection(chunkHashes);
		final Properties header = connector.readHeader(conn);
		header.store(System.out, "Key Request Header:");
		final String contentType = header.getProperty(ClientConstants.HEADER_CONTENT_TYPE);
		final int contentLength = Integer.parseInt(header.getProperty(Constants.HEADER_CONTENT_LENGTH));

		if (Constants.MIME_TYPE_FIDEL_KEY_SALT.equals(contentType)) {
			final byte[] keySalt = new byte[contentLength];
			final InputStream in = conn.getInputStream();
			int offset = 0;
			// Reads until contentLength bytes of salt have arrived, since one read may return
			// fewer.
			while (offset < contentLength) {
				offset += in.read(keySalt, offset, contentLength - offset);
			}
			in.close();
			String expectedKeyDigestAsHexString = header.getProperty(Constants.HEADER_KEY_DIGEST);

			// Each attempt derives a key from the current password and the salt and compares the
			// hex MD5 of the encoded key with the digest header; a failed derivation counts as a
			// wrong password. The loop goes on while the context supplies a new password and
			// otherwise ends as a user stop.
			final FidelKeyGenerator keyGenerator = new FidelKeyGenerator();
			do {
				try {
					key = keyGenerator.getKey(context.getPassword(), keySalt);
				} catch (final IllegalArgumentException e) {
					System.err.println("Could not generate key: " + e.getMessage());
					e.printStackTrace();
					key = null;
				}
				if (key != null) {
					final String actualKeyDigestAsHexString = toHexString(getMessageDigest(key.getEncoded()));
					if (actualKeyDigestAsHexString.equals(expectedKeyDigestAsHexString)) {
						return true;
					}
				}
			} while (context.getNewPassword());
			throw new UserStoppedProcessException();

		} else if (Constants.MIME_TYPE_FIDEL_CHUNK_IDS.equals(contentType)) {
			// The body is a sequence of 4-byte big-endian ints: bytes 00 00 01 02 decode to 258,
			// and contentLength 12 yields three ids.
			final int[] chunkIds = new int[contentLength / 4];
			final DataInputStream in = new DataInputStream(conn.getInputStream());
			final byte[] buf = new byte[4];
			for (int i = 0; i < chunkIds.length; i++) {
				in.readFully(buf, 0, 4);
				chunkIds[i] = ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
			}
			in.close();

			// mark corrupted chunks
			for (int i = 0; i < chunkIds.length; ++i) {
				final int chunkId = chunkIds[i];
				System.out.println("Chunk id " + chunkId + " marked as corrupt");
				// A reported id with no saved metadata is unexpected data; each known one is saved
				// as corrupt and its block length taken back out of the progress.
				final ChunkClientInfo info = loadChunkClientInfo(chunkId);
				if (info == null) {
					throw new UnexpectedDataException(Messages.getString("error.corruptchunkmissing") + chunkId);
				}
				info.setStateCorrupt();
				saveChunkInfo(info);
				statistics.downloadedBytes -= info.getBlockLength();
			}

			// false makes run ask the user whether to download again.
			return false;
		} else {
			// Any other content type ends the run with the response body in the message.
			final byte[] buffer = new byte[contentLength];
			final InputStream in = conn.getInputStream();
			in.read(buffer, 0, contentLength);
			in.close();
			throw new IllegalStateException(Messages.getString("error.unexpected") + new String(buffer));
		}
	}

	/**
	 * Decrypts chunks in id order, polling the stop flag before each.
	 */
	private void decryptChunks() throws IOException, UserStoppedProcessException, FidelCryptoException, UnexpectedDataException {
		checkShouldStopProcess();
		final int chunks = getConnectionInfo().getChunkCount();
		for (int chunkId = 1; chunkId <= chunks; ++chunkId) {
			checkShouldStopProcess();
			decryptChunk(chunkId);
		}
	}

	/**
	 * Decrypts one chunk in place over its own block. A chunk already decrypted only adds its
	 * plain length to the statistics, so resumed runs skip it.
	 */
	private void decryptChunk(final int chunkId) throws IOException, FidelCryptoException {
		try {
			System.out.println("Decrypting chunk " + chunkId + ".");
			final ChunkClientInfo chunkInfo = loadChunkClientInfo(chunkId);
			if (chunkInfo.isDecrypted()) {
				statistics.decryptedBytes += chunkInfo.getPlainLength();
				return;
			}

			chunkInfo.setStateDecrypting();
			saveChunkInfo(chunkInfo);
			raFile.seek(chunkInfo.getBlockPos());

			// A fresh cipher per chunk, so each chunk is decrypted as a separate message, with
			// doFinal applied to its last buffer.
			final Cipher ciper = new FidelCryptoEngine(key).createDecryptionCipher();

			final byte[] buf = new byte[ClientConstants.BUFFER_SIZE];
			long rest = chunkInfo.getEncryptedLength();
			long decryptedSizeWritten = 0;
			long encryptedSizeRead = 0;
			byte[] tmpBuf;
			int len;
			final ByteArrayOutputStream bout = new ByteArrayOutputStream(buf.length);
			// Reads at most rest bytes, so decryption stops at the chunk's encrypted length and
			// never reads into the next block.
			while (rest > 0 && (len = raFile.read(buf, 0, (int) Math.min(rest, buf.length))) > 0) {
				checkShouldStopProcess();
				rest -= len;
				encryptedSizeRead += len;
				if (rest == 0) {
					tmpBuf = ciper.doFinal(buf, 0, len);
				} else {
					tmpBuf = ciper.update(buf, 0, len);
				}

				bout.write(tmpBuf, 0, tmpBuf.length);
				// Decrypted output is flushed only while it fits behind the read position, so
				// plaintext never overwrites ciphertext not yet read; the pointer then returns to
				// the next unread encrypted byte.
				if (decryptedSizeWritten + bout.size() <= encryptedSizeRead) {
					bout.close();
					raFile.seek(chunkInfo.getBlockPos() + decryptedSizeWritten);
					raFile.write(bout.toByteArray());
					decryptedSizeWritten += bout.size();
					statistics.decryptedBytes += bout.size();
					bout.reset();
					raFile.seek(chunkInfo.getBlockPos() + encryptedSizeRead);
				}
			}
			// make sure we write the remaining bytes
			if (bout.size() > 0) {
				bout.close();
				raFile.seek(chunkInfo.getBlockPos() + decryptedSizeWritten);
				raFile.write(bout.toByteArray());
				decryptedSizeWritten += bout.size();
				statistics.decryptedBytes += bout.size();

			}
			// overwrite trailing bytes with zeros
			long diff = chunkInfo.getEncryptedLength() - chunkInfo.getPlainLength();
			if (diff > 0) {
				raFile.seek(chunkInfo.getBlockPos() + chunkInfo.getPlainLength());
				while (diff > 0) {
					raFile.write(0);
					--diff;
				}
			}
			chunkInfo.setStateDecrypted();
			saveChunkInfo(chunkInfo);
		} catch (final IllegalBlockSizeException e) {
			throw new FidelCryptoException(e);
		} catch (final BadPaddingException e) {
			throw new FidelCryptoException(e);
		}
	}

	/**
	 * Removes the gap between the blocks.
	 */
	private void removeGaps() throws IOException, UserStoppedProcessException, UnexpectedDataException {
		// Compacts the plain data of all chunks to the front of the file in id order, each chunk
		// landing at the sum of the plain lengths before it: chunk 1 with 1000 plain bytes at
		// block 0 and chunk 2 at block 1024 leaves chunk 2 starting at 1000.
		checkShouldStopProcess();
		final int chunks = getConnectionInfo().getChunkCount();
		long destPos = 0;
		for (int chunkId = 1; chunkId <= chunks; ++chunkId) {
			System.out.println("Removing gap after chunk " + chunkId + ".");
			checkShouldStopProcess();
			final ChunkClientInfo chunkInfo = loadChunkClientInfo(chunkId);
			final long length = chunkInfo.getPlainLength();

			// Chunks already ready are skipped but still advance destPos; saving CLEANING first
			// marks a chunk whose move was interrupted.
			if (!chunkInfo.isReady()) {
				chunkInfo.setStateCleaning();
				saveChunkInfo(chunkInfo);
				final long fromPos = chunkInfo.getBlockPos();
				moveChunk(fromPos, length, destPos);
				chunkInfo.setStateReady();
				saveChunkInfo(chunkInfo);
			} else {
				statistics.cleanedUpBytes += length;
			}

			destPos += length;
		}

	}

	/**
	 * Copies length bytes from srcPos to destPos within raFile a buffer at a time: each piece is
	 * read before it is written at destPos+lengthWritten, and the pointer then returns to the next
	 * source byte.
	 */
	private void moveChunk(final long srcPos, final long length, final long destPos) throws IOException {
		final byte[] buf = new byte[ClientConstants.BUFFER_SIZE];
		long rest = length;
		int len;
		long lengthWritten = 0;
		long lengthRead = 0;
		raFile.seek(srcPos);
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(buf.length);
		while (rest > 0 && (len = raFile.read(buf, 0, (int) Math.min(rest, buf.length))) > 0) {
			checkShouldStopProcess();
			rest -= len;
			lengthRead += len;
			bout.write(buf, 0, len);
			if (lengthWritten + bout.size() <= lengthRead) {
				bout.close();
				raFile.seek(destPos + lengthWritten);
				raFile.write(bout.toByteArray());
				lengthWritten += bout.size();
				statistics.cleanedUpBytes += bout.size();
				bout.reset();
				raFile.seek(srcPos + lengthRead);
			}
		}
		// make sure we write the remaining bytes
		if (bout.size() > 0) {
			bout.close();
			raFile.seek(destPos + lengthWritten);
			raFile.write(bout.toByteArray());
			lengthWritten += bout.size();
			statistics.cleanedUpBytes += bout.size();
		}
	}

	/**
	 * Cutting the file to the plain size drops the space after the last compacted chunk together
	 * with the metadata section.
	 */
	private void removeMetaData() throws IOException, UnexpectedDataException {
		raFile.setLength(getConnectionInfo().getFilePlainSize());
	}

	/**
	 * The MD5 of the final plain content is sent to the server; the response stream is only
	 * closed, its body not read.
	 */
	private void confirmReceipt() throws IOException, NoSuchAlgorithmException {
		System.out.println("confirming receipt.");
		final String plainFileMessageDigest = toHexString(getMessageDigest(downloadFile));
		final URLConnection conn = connector.openConfirmConnection(plainFileMessageDigest);
		conn.getInputStream().close();
	}

	/**
	 * An existing destination is deleted first; if renaming fails the file is copied instead, and
	 * a failing copy is reported with both paths.
	 */
	private void closeAndRenameFile() throws IOException {
		raFile.close();
		if (destinationFile.exists()) {
			destinationFile.delete();
		}
		if (!downloadFile.renameTo(destinationFile)) {
			System.out.println("Could not copy file " + downloadFile.getCanonicalPath() + " into " + destinationFile.getCanonicalPath()
					+ " trying to copy instead");
			try {
				FileCopy.fastCopy(downloadFile, destinationFile);
			} catch (final IOException e) {
				throw new IOException(Messages.getString("error.rename") + downloadFile.getCanonicalPath() + Messages.getString("error.rename.in")
						+ destinationFile.getCanonicalPath());
			}
		}
		System.out.println("Submission of " + destinationFile.getCanonicalPath() + " finished.");
	}

	/**
	 * Only raises the flag; the worker stops at its next check with UserStoppedProcessException,
	 * and run then sets STOPPED.
	 */
	public void stop() {
		shouldStopProcess = true;

	}

	private void checkShouldStopProcess() throws UserStoppedProcessException, IOException {
		if (shouldStopProcess) {
			throw new UserStoppedProcessException();
		}
	}

	public ProcessState getState() {
		return state;
	}

	public File getDestinationFile() {
		return destinationFile;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public Statistics getStatistics() {
		return statistics;
	}

	/**
	 * Returns the connector's info and records its submission id as a side effect.
	 */
	public ConnectionInfo getConnectionInfo() throws IOException, UnexpectedDataException {
		final ConnectionInfo retrieveInfo = connector.getInfo();
		submissionId = retrieveInfo.getSubmissionId();
		return retrieveInfo;
	}

	public void addDownloadListener(final DownloaderListener l) {
		listeners.add(l);
	}

	public void removeDownloadListener(final DownloaderListener l) {
		listeners.remove(l);
	}

	protected void fireDownloadStarted() {
		for (final DownloaderListener l : listeners) {
			l.downloadStarted(this);
		}
	}

	protected void fireDownloadFinished() {
		for (final DownloaderListener l : listeners) {
			l.downloadFinished(this);
		}
	}

	protected void fireDecryptionFinished() {
		for (final DownloaderListener l : listeners) {
			l.decryptionFinished(this);
		}

	}

	protected void fireProcessFinished() {
		for (final DownloaderListener l : listeners) {
			l.processFinished(this);
		}
	}

	protected void fireProcessStopped() {
		for (final DownloaderListener l : listeners) {
			l.processStopped(this);
		}
	}

	private void handleException(final String message, final Throwable t) {
		context.handleException(message, t);
	}

	/**
	 * BigInteger with signum 1 reads the bytes as unsigned, and toString(16) drops leading zeros,
	 * so the result is left-padded to 32 digits, the length of a 16-byte MD5; a digest starting
	 * 0x0a gives 31 digits and one pad zero.
	 */
	private String toHexString(final byte[] bytes) {
		final StringBuffer hexString = new StringBuffer(new BigInteger(1, bytes).toString(16));
		final StringBuffer padded = new StringBuffer();
		int pad = 32 - hexString.length();
		while (pad-- > 0) {
			padded.append("0");
		}
		padded.append(hexString);
		return padded.toString();
	}

	private byte[] getMessageDigest(final byte[] bytes) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(Constants.ALGORITHM_MESSAGE_DIGEST_5).digest(bytes);

	}

	/**
	 * Streams the file through MD5 and reports progress on the 0..50 scale against
	 * fileBlockLength; if MD5 is unavailable it reports to the context and returns null.
	 */
	private byte[] getMessageDigest(final File file) throws IOException {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance(Constants.ALGORITHM_MESSAGE_DIGEST_5);
		} catch (final NoSuchAlgorithmException e) {
			handleException(file.getName() + ":" + Messages.getString("error.unknown"), e);
			return null;
		}

		final FileInputStream fin = new FileInputStream(file);
		final byte[] buf = new byte[ClientConstants.BUFFER_SIZE];
		int len;
		long read = 0;
		while ((len = fin.read(buf)) >= 0) {
			md5.update(buf, 0, len);
			read += len;
			statistics.initializationProgress = (int) (((double) read / fileBlockLength) * 50);
		}
		fin.close();
		return md5.digest();
	}

	/**
	 * Index i holds the stored digest of chunk i+1's encrypted bytes.
	 */
	private String[] getEncryptedMessageDigestsForAllChunks() throws IOException, UnexpectedDataException {
		final int chunks = getConnectionInfo().getChunkCount();
		final String[] result = new String[chunks];
		for (int i = 0; i < result.length; i++) {
			final int chunkId = i + 1;
			final ChunkClientInfo info = loadChunkClientInfo(chunkId);
			result[i] = info.getEncryptedMessageDigest();
		}
		return result;
	}

	/**
	 * Returns null when no metadata is saved for the chunk or a stored number cannot be parsed.
	 */
	private ChunkClientInfo loadChunkClientInfo(final int chunkId) {
		try {
			final ChunkClientInfo result = new ChunkClientInfo();
			if (result.parse(metaData, chunkId)) {
				return result;
			} else {
				return null;
			}
		} catch (final NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * Header fields are parsed with 0 as the key index; returns null if parsing fails.
	 */
	private ChunkClientInfo parseChunkClientInfo(final Properties header) {
		final ChunkClientInfo result = new ChunkClientInfo();
		if (!result.parse(header, 0)) {
			return null;
		} else {
			return result;
		}
	}

	/**
	 * Rewrites the whole metadata section after each change, so the file holds the latest state of
	 * every chunk.
	 */
	private void saveChunkInfo(final ChunkClientInfo info) throws IOException {
		final int chunkId = info.getChunkId();
		metaData.put("chunk." + chunkId + ".blockPos", "" + info.getBlockPos());
		metaData.put("chunk." + chunkId + ".blockLength", "" + info.getBlockLength());
		metaData.put("chunk." + chunkId + ".plainPos", "" + info.getPlainPos());
		metaData.put("chunk." + chunkId + ".plainLength", "" + info.getPlainLength());
		metaData.put("chunk." + chunkId + ".encryptedPos", "" + info.getEncryptedPos());
		metaData.put("chunk." + chunkId + ".encryptedLength", "" + info.getEncryptedLength());
		metaData.put("chunk." + chunkId + ".encryptedMessageDigest", info.getEncryptedMessageDigest());

		metaData.put("chunk." + chunkId + ".state", info.getState().toString());
		writeMetaData();
	}

	/**
	 * Loads properties from the bytes after the block area through a byte-at-a-time stream;
	 * raFile.read returns -1 at end of file, which ends loading. The old pointer is restored only
	 * if it lies inside the file.
	 */
	private void readMetaData() throws IOException {
		final long oldPos = raFile.getFilePointer();
		raFile.seek(fileBlockLength);

		final InputStream in = new InputStream() {

			@Override
			public int read() throws IOException {
				return raFile.read();
			}
		};
		
		
		metaData.load(in);
		if (oldPos < raFile.length()) {
			raFile.seek(oldPos);
		}
	}

	/**
	 * Truncating to the block area first removes the old section, so a shorter new section leaves
	 * no stale bytes behind.
	 */
	private void writeMetaData() throws IOException {
		final long oldPos = raFile.getFilePointer();
		raFile.setLength(fileBlockLength);
		raFile.seek(fileBlockLength);
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		metaData.store(bout, "Meta Data Section");
		raFile.write(bout.toByteArray());
		if (oldPos < raFile.length()) {
			raFile.seek(oldPos);
		}
	}

	/**
	 * Progress counters written by the worker thread and read by observers; volatile makes each
	 * value visible across threads without locking.
	 */
	public class Statistics {
		public volatile long downloadedBytes;
		public volatile long downloadStartTime;
		public volatile long downloadEndTime;
		public volatile long decryptedBytes;
		public volatile long cleanedUpBytes;
		public volatile double transferRate; // in bytes / msec
		public volatile int initializationProgress;

		/**
		 * Zero before a start, the running time while downloadEndTime is 0, and a fixed span once
		 * the transfer has ended.
		 */
		public long getElapsedTime() {
			if (downloadStartTime == 0) {
				return 0;
			}
			if (downloadEndTime == 0) {
				return System.currentTimeMillis() - downloadStartTime;
			}
			return downloadEndTime - downloadStartTime;
		}

		public int getInitializationProgress() {
			return initializationProgress;
		}

		public long getDownloadedBytes() {
			return downloadedBytes;
		}

		public long getDownloadStartTime() {
			return downloadStartTime;
		}

		public double getTransferRate() {
			return transferRate;
		}

		public long getRemainingSize() {
			return fileEncyptedLength - downloadedBytes;
		}

		/**
		 * transferRate is bytes per millisecond, so the result is in milliseconds: 5000 bytes
		 * remaining at 2.5 gives 2000; a zero rate yields Long.MAX_VALUE.
		 */
		public long getTimeRemaining() {
			if (transferRate == 0.0) {
				return Long.MAX_VALUE;
			}
			return (long) (getRemainingSize() / transferRate);
		}

		/**
		 * Percentage truncated toward zero: 999 of 1000 bytes gives 99.
		 */
		public int getTransferProgress() {
			final double percentageBytes = (double) downloadedBytes / fileBlockLength;
			return (int) (100 * percentageBytes);
		}

		/**
		 * Decryption and clean-up progress are measured against the plain file size.
		 */
		public int getDecryptionProgress() {
			final double percentageBytes = (double) decryptedBytes / filePlainLength;
			return (int) (100 * percentageBytes);
		}

		public int getCleanUpProgress() {
			final double percentageBytes = (double) cleanedUpBytes / filePlainLength;
			return (int) (100 * percentageBytes);
		}

		public long getFileEncyptedLength() {
			return fileEncyptedLength;
		}

		/**
		 * Clears the counters for a new run; downloadStartTime and transferRate keep their values.
		 */
		void reset() {
			downloadEndTime = 0L;
			downloadedBytes = 0L;
			decryptedBytes = 0L;
			cleanedUpBytes = 0L;
			initializationProgress = 0;
		}

	}

	public long getSubmissionId()
	{
		return submissionId;
	}

	public int getIndex()
	{
		return index;
	}
}
