/*
 * Lists the offers with a FidelConnector whose submission id is 0. Each offer then gets its own
 * connector for its submission id and a Downloader indexed by its position. Answers acts as the
 * DownloaderContext: it hands out queued passwords, records questions and errors, and gives one
 * fixed answer to every yes/no prompt. The tests run downloads on the test thread or on their own
 * thread. They check the final ProcessState, the bytes written, the .fidel partial file, and how
 * often the server sent each chunk.
 */
package fidel.client.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fidel.client.applet.Messages;
import fidel.testsupport.StandIn;

/** FidelConnector and Downloader joined as StartPanel joins them, against the server stand-in. */
class DownloaderTest {

	@TempDir
	Path dir;

	/**
	 * The first constructor password is the current one. Each getNewPassword call takes the next
	 * password and returns false once the queue is empty; in the cancel test that ends the run as
	 * STOPPED.
	 */
	static class Answers implements DownloaderContext {
		final Deque<String> passwords;
		String password;
		boolean downloadAgain;
		int newPasswordRequests;
		final List<String> questions = new ArrayList<String>();
		final List<Throwable> errors = new ArrayList<Throwable>();

		Answers(String... passwords) {
			this.passwords = new ArrayDeque<String>(Arrays.asList(passwords));
			this.password = this.passwords.poll();
		}

		public String getPassword() {
			return password;
		}

		public boolean getNewPassword() {
			newPasswordRequests++;
			password = passwords.poll();
			return password != null;
		}

		public void handleException(String message, Throwable exception) {
			errors.add(exception);
		}

		/**
		 * Every question gets the same answer, downloadAgain. The text is kept so that tests can
		 * check which question was asked.
		 */
		public boolean promptYesNo(String text, String caption) {
			questions.add(text);
			return downloadAgain;
		}
	}

	/** One Downloader per offered file, in the server's order, pointed at the folder. */
	static List<Downloader> downloaders(StandIn standIn, DownloaderContext context, File folder) throws Exception {
		FidelConnector lister = new FidelConnector(standIn.url, "fidelbox", 0L, StandIn.CLIENT, "alice", standIn.sslContext);
		List<Downloader> result = new ArrayList<Downloader>();
		for (ConnectionInfo info : lister.retrieveConnectionInfoList(StandIn.CLIENT)) {
			FidelConnector connector = new FidelConnector(standIn.url, "fidelbox", info.getSubmissionId(), StandIn.CLIENT,
					"alice", standIn.sslContext);
			// Reading result.size() before the add gives indexes 0, 1 and so on, in the server's
			// list order.
			Downloader downloader = new Downloader(connector, context, result.size());
			downloader.setDestinationFolder(folder);
			result.add(downloader);
		}
		return result;
	}

	File destination() throws Exception {
		return Files.createDirectories(dir.resolve("received")).toFile();
	}

	@Test
	void downloadGivesBackTheOfferedFiles() throws Exception {
		StandIn standIn = new StandIn(dir);
		Answers answers = new Answers(StandIn.PASSWORD);
		File folder = destination();
		for (Downloader downloader : downloaders(standIn, answers, folder)) {
			// run() on the test thread finishes each download before the next starts, so writeSize
			// set at the end of the loop only affects the second file.
			downloader.run();
			assertEquals(Downloader.ProcessState.FINISHED, downloader.getState());
			// the next file's answers come in pieces of three bytes; its key salt is read whole
			standIn.server.writeSize = 3;
		}
		// Comparing with an empty list puts any recorded exceptions into the failure message.
		assertEquals(Arrays.asList(), answers.errors);
		assertArrayEquals(standIn.offered(StandIn.BIG), Files.readAllBytes(new File(folder, StandIn.BIG).toPath()));
		assertArrayEquals(standIn.offered(StandIn.SMALL), Files.readAllBytes(new File(folder, StandIn.SMALL).toPath()));
		// The .fidel partial file is gone once the download is complete.
		assertFalse(new File(folder, StandIn.BIG + ".fidel").exists());
		// The server recorded two confirmations, one for each finished file.
		assertEquals(2, standIn.server.confirmed.size());
	}

	@Test
	void wrongPasswordAsksAgainAndCancelStops() throws Exception {
		StandIn standIn = new StandIn(dir);
		// The first password is wrong and the second is right, so exactly one new password is
		// requested.
		Answers answers = new Answers("wrong pass", StandIn.PASSWORD);
		File folder = destination();
		Downloader big = downloaders(standIn, answers, folder).get(0);
		big.run();
		assertEquals(Downloader.ProcessState.FINISHED, big.getState());
		assertEquals(1, answers.newPasswordRequests);
		assertArrayEquals(standIn.offered(StandIn.BIG), Files.readAllBytes(big.getDestinationFile().toPath()));

		// Only a wrong password is queued, so getNewPassword returns false. The run stops without
		// errors and leaves no destination file.
		Answers cancelling = new Answers("wrong pass");
		Downloader small = downloaders(standIn, cancelling, folder).get(1);
		small.run();
		assertEquals(Downloader.ProcessState.STOPPED, small.getState());
		assertFalse(small.getDestinationFile().exists());
		assertEquals(Arrays.asList(), cancelling.errors);
	}

	@Test
	void spoiledChunkIsFetchedAgainOnYesAndStopsOnNo() throws Exception {
		StandIn standIn = new StandIn(dir);
		// Spoils chunk 3 of submission 1. With downloadAgain true, chunk 3 is sent twice and chunk
		// 4 once, so only the bad chunk is fetched again.
		standIn.server.spoilSubmission = 1;
		standIn.server.spoilChunk = 3;
		Answers yes = new Answers(StandIn.PASSWORD);
		yes.downloadAgain = true;
		Downloader big = downloaders(standIn, yes, destination()).get(0);
		big.run();
		assertEquals(Downloader.ProcessState.FINISHED, big.getState());
		assertEquals(Arrays.asList(Messages.getString("confirm.download")), yes.questions);
		assertEquals(2, standIn.server.timesSent(1, 3));
		assertEquals(1, standIn.server.timesSent(1, 4));
		// the second pass counts every chunk once, so the time left never goes below zero
		assertEquals(0, big.getStatistics().getRemainingSize());
		assertArrayEquals(standIn.offered(StandIn.BIG), Files.readAllBytes(big.getDestinationFile().toPath()));

		StandIn spoiling = new StandIn(dir.resolve("second"));
		spoiling.server.spoilSubmission = 1;
		spoiling.server.spoilChunk = 3;
		// each answer comes in pieces of three bytes; the wrong chunk id is read whole
		spoiling.server.writeSize = 3;
		Answers no = new Answers(StandIn.PASSWORD);
		// A separate StandIn in its own folder keeps the first run's files and send counts apart.
		Downloader stopped = downloaders(spoiling, no, Files.createDirectories(dir.resolve("second/received")).toFile()).get(0);
		stopped.run();
		assertEquals(Downloader.ProcessState.STOPPED, stopped.getState());
		assertEquals(Arrays.asList(), no.errors);
		assertEquals(1, no.questions.size());
		assertFalse(stopped.getDestinationFile().exists());
	}

	@Test
	void stoppedDownloadGoesOnInTheSameRunAndAfterARestart() throws Exception {
		StandIn standIn = new StandIn(dir);
		// Set so that the run is still going when runUntilChunkRequested calls stop.
		standIn.server.pauseMillis = 100;
		Answers answers = new Answers(StandIn.PASSWORD);
		File folder = destination();
		Downloader big = downloaders(standIn, answers, folder).get(0);
		runUntilChunkRequested(standIn, big, 3);
		assertEquals(Downloader.ProcessState.STOPPED, big.getState());

		// Resume in the same run: chunk 2 was complete once chunk 3 was sent
		runUntilChunkRequested(standIn, big, 5);
		assertEquals(Downloader.ProcessState.STOPPED, big.getState());
		// Chunk 2 was sent once in total, so the resume did not fetch it again.
		assertEquals(1, standIn.server.timesSent(1, 2));
		assertTrue(new File(folder, StandIn.BIG + ".fidel").exists());
		assertFalse(new File(folder, StandIn.BIG).exists());
		// Recorded so the restart can be shown not to fetch chunk 4 again.
		int sentOfChunk4 = standIn.server.timesSent(1, 4);

		// a chunk saved as verified is still encrypted
		Path partial = new File(folder, StandIn.BIG + ".fidel").toPath();
		// ISO-8859-1 maps each byte to one char and back, so the rewrite below changes only the
		// state text and keeps every other byte.
		String saved = new String(Files.readAllBytes(partial), "ISO-8859-1");
		assertTrue(saved.contains("chunk.1.state=DOWNLOADED"));
		// Changes chunk 1's saved state from DOWNLOADED to VERYFIED. The final byte comparison
		// then shows that the restarted download still produces the offered bytes for that chunk.
		Files.write(partial, saved.replace("chunk.1.state=DOWNLOADED", "chunk.1.state=VERYFIED").getBytes("ISO-8859-1"));

		// Restart: a new downloader finds the partial file and its metadata
		Downloader restarted = downloaders(standIn, answers, folder).get(0);
		// Read before running, so the value comes from the partial file alone; it must lie
		// strictly between 0 and 100.
		int progress = restarted.getStatistics().getTransferProgress();
		assertTrue(progress > 0 && progress < 100, "partial progress " + progress);
		Thread running = new Thread(restarted);
		running.start();
		// Spins until isRunning turns true or the thread ends, so the second run() below really
		// overlaps the first.
		while (!restarted.isRunning() && running.isAlive()) {
			Thread.sleep(5);
		}
		// a second start while it runs is refused and leaves the running download alone
		restarted.run();
		running.join(20000);
		assertEquals(1, answers.errors.size());
		// Removed so that the final empty-errors check covers only the restarted download itself.
		assertEquals(Messages.getString("error.alreadyrunning"), answers.errors.remove(0).getMessage());
		assertEquals(Downloader.ProcessState.FINISHED, restarted.getState());
		assertArrayEquals(standIn.offered(StandIn.BIG), Files.readAllBytes(restarted.getDestinationFile().toPath()));
		assertEquals(1, standIn.server.timesSent(1, 2));
		assertEquals(sentOfChunk4, standIn.server.timesSent(1, 4));
		assertEquals(0, restarted.getStatistics().getRemainingSize());
		assertEquals(Arrays.asList(), answers.errors);
	}

	/** Runs the download in its own thread and stops it once the server sends the chunk. */
	static void runUntilChunkRequested(StandIn standIn, Downloader downloader, int chunkId) throws Exception {
		Thread thread = new Thread(downloader);
		thread.start();
		long end = System.currentTimeMillis() + 20000;
		while (standIn.server.timesSent(1, chunkId) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// stop() is called once the chunk has been sent, or after 20 s if it never is. join waits
		// up to 20 s more, so the state has settled when the caller checks it.
		downloader.stop();
		thread.join(20000);
	}
}
