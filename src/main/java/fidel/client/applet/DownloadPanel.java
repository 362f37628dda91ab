/*
 * A Swing panel that runs a queue of downloaders one at a time and shows their progress.
 * startDownloads takes the next entry from the shared set, and startDownload makes it current,
 * registers the listener, starts it on a new thread and waits for it to report running. Listener
 * callbacks start and stop a refresh timer whose ticks redraw every label and bar from the current
 * downloader's statistics. When a downloader finishes, its bytes are subtracted from the running
 * total, it is removed from the set, and the next one is started. Two buttons change their action
 * command with the downloader's state, and Back or an emptied queue hands control to the owning
 * FidelMain.
 */
package fidel.client.applet;

import fidel.client.download.Downloader;
import fidel.client.download.Downloader.ProcessState;
import fidel.client.download.DownloaderListener;
import fidel.client.download.NotEnoughDiskSpaceException;
import fidel.client.download.UnexpectedDataException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.NumberFormat;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class DownloadPanel extends JPanel {

    private static final long serialVersionUID = 7908688008247524340L;

	/**
	 * Unit names indexed by powers of 1024, so index i labels a value divided by 1024 i times; the
	 * texts are looked up through Messages once, when the class is loaded.
	 */
	public static final String[] SIZE_LABLES = {
                Messages.getString("$BYTES"),
                Messages.getString("$KB"),
                Messages.getString("$MB"),
                Messages.getString("$GB"),
                Messages.getString("$TB"),
                Messages.getString("$PB"),
                Messages.getString("$EB"),
                Messages.getString("$ZB"),
                Messages.getString("$YB"), };

	/**
	 * The downloader whose details and progress the panel shows; null until setDownloader is first
	 * called, and refresh does nothing while it is null.
	 */
	private Downloader currentDownloader;

    private FidelMain fidelMain;
	
	/**
	 * Default-locale number format shared by formatBytes and formatBytesPerSecond, so sizes and
	 * rates use the same digit grouping and decimal separator.
	 */
	private final NumberFormat format = NumberFormat.getInstance();

	/**
	 * Registered on each downloader through setDownloader; it stops and starts the refresh timer,
	 * wakes startDownload's wait loop with notify on the panel's monitor, and chains the queue by
	 * starting the next download when one finishes.
	 */
	private final DownloaderListener downloaderListener = new DownloaderListener() {

		@Override
		public void processFinished(Downloader downloader) {
			getRefreshTimer().stop();
			// The finished file's downloaded bytes leave the remaining total, so the overall bar's
			// base moves forward before the next file begins.
			remainingTotalFileSize -= currentDownloader.getStatistics()
			        .getDownloadedBytes();
			// Removal must come before startDownloads below, which always takes the first element
			// the set's iterator returns; otherwise the finished downloader would be picked again.
			downloaderSet.remove(downloader);
			refresh();
			// Wakes a thread blocked in startDownload, which waits on this same panel monitor.
			synchronized (DownloadPanel.this) {
				DownloadPanel.this.notify();
			}
			// Starts the next queued downloader, or, if the set is now empty, switches the buttons
			// to Show files and Back.
			startDownloads();
		}

		@Override
		public void decryptionFinished(Downloader downloader) {

		}

		@Override
		public void downloadStarted(Downloader downloader) {
			// Notifies under the panel's lock so the wait loop in startDownload re-checks
			// isRunning at once instead of after its one-second timeout.
			synchronized (DownloadPanel.this) {
				DownloadPanel.this.notify();
				getRefreshTimer().start();
			}

		}

		@Override
		public void downloadFinished(Downloader downloader) {
		}

		// Called when a downloader halts before finishing; the downloader stays in the set, so a
		// later RESUME press picks it up again through startDownloads.
		@Override
		public void processStopped(Downloader downloader) {
			getRefreshTimer().stop();
			synchronized (DownloadPanel.this) {
				DownloadPanel.this.notify();
			}
			refresh();
		}
	};

	private Timer refreshTimer;
	private JPanel statusPanel;
	private JLabel lblConstSourceFile;
	private JLabel lbSourceFile;
	private JLabel lblTransferRate;
	private JLabel lblETA;
	private JPanel buttonPanel;
	private JButton btnStopResume;
	private JProgressBar transferProgressBar;
	private JLabel lblConstFileSize;
	private JLabel lbFileSize;
	private JProgressBar decryptionProgressBar;
	private JProgressBar cleanUpProgressBar;
	private JLabel lblTransfer;
	private JLabel lblStepDecrypt;
	private JLabel lblStepClean;
	private JLabel lblConstDestinationFile;
	private JLabel lbDestinationFile;
	private JLabel lblState;
	private JLabel lbState;
	/**
	 * The same set object the caller passed in; this panel removes entries as files finish or are
	 * skipped, and its size is shown as the file count.
	 */
	private Set<Downloader> downloaderSet;
	private JPanel overallStatusPanel;
	private JLabel lblConstFileCount;
	private JLabel lbFileCount;
	private JLabel lblConstOverallTransfer;
	/**
	 * Byte total of the whole queue at construction; it never changes and is the denominator of
	 * the overall progress fraction.
	 */
	private long initialTotalFileSize;
	private JProgressBar overallTransferProgressBar;
	/**
	 * Bytes of the queue not yet accounted for; decreased by downloaded bytes when a file finishes
	 * and by the encrypted length when a file is skipped.
	 */
	private long remainingTotalFileSize;
	private JButton btnSkipBack;

	/**
	 * Create the panel.
	 */
	public DownloadPanel(FidelMain fidelMain, Set<Downloader> downloaderSet, long totalFileSize) {
		this.fidelMain = fidelMain;
		this.downloaderSet = downloaderSet;
		// Both totals start equal, so the overall bar begins at zero percent.
		this.remainingTotalFileSize = totalFileSize;
		this.initialTotalFileSize = totalFileSize;
		setOpaque(false);
		setLayout(new BorderLayout(0, 0));
		// Building the three regions runs every lazy getter once; nothing is downloaded until
		// startDownloads is called, either by the owner or by a RESUME press.
		add(getOverallStatusPanel(), BorderLayout.NORTH);
		add(getStatusPanel(), BorderLayout.CENTER);
		add(getButtonPanel(), BorderLayout.SOUTH);
	}

    /**
     * Returns null before any downloader has been set.
     */
    public Downloader getDownload() {
		return currentDownloader;
	}

	public void setDownloader(Downloader aDownloader) {
		
		// Rejected here because refresh, the listener and both button handlers all dereference
		// currentDownloader without checking it.
		if(aDownloader ==null)
			throw new IllegalArgumentException("aDownloader==null");
		
		this.currentDownloader = aDownloader;
		
		// A downloader that is already running will not send downloadStarted again to this panel,
		// so the timer is started here instead.
		if(currentDownloader.isRunning())
			getRefreshTimer().start();
		
	
		// The listener must be in place before the downloader thread starts, or its first events
		// would not reach this panel.
		// A resumed downloader already holds it, so it is removed first and is called once.
		this.currentDownloader.removeDownloadListener(downloaderListener);
		this.currentDownloader.addDownloadListener(downloaderListener);
		
		// Fills the labels straight away, without waiting for the timer's first tick.
		refresh();
	}

	/**
	 * Copies the current downloader's connection info, destination path, state and statistics into
	 * the labels and bars; it is called by the timer on each tick and by the listener callbacks.
	 * Any exception is rethrown as an Error, so a failing read is not silently skipped.
	 */
	private void refresh() {
		if(currentDownloader == null)
			return;
		
		try{
			getLbFileCount().setText(""+downloaderSet.size());
			getLbSourceFile().setText(currentDownloader.getConnectionInfo().getFilename());
			getLbDestinationFile().setText(currentDownloader.getDestinationFile().getAbsolutePath());
			getLbDestinationFile().setToolTipText(currentDownloader.getDestinationFile().getAbsolutePath());
			getLbFileSize().setText(formatBytes(currentDownloader.getConnectionInfo().getFilePlainSize()));
			getLbState().setText(formatState(currentDownloader.getState()));
			
			if(currentDownloader.getState() == ProcessState.TRANSFERRING){
				getOverallTransferProgressBar().setMaximum(100);
				// The current file's downloaded bytes are subtracted on top of the remaining
				// total, which still includes them until processFinished. Example: initial 1000,
				// remaining 600 and 100 bytes done gives (600 - 100) / 1000 = 0.5, so the bar
				// shows 100 - 50 = 50.
				double remainingPart =((double)( remainingTotalFileSize - currentDownloader.getStatistics().getDownloadedBytes()))/initialTotalFileSize;
				getOverallTransferProgressBar().setValue(100 - (int) (remainingPart * 100));
			}
			
			getTransferProgressBar().setMaximum(100);
			// The statistics values are used directly as percentages, matching the maximum of 100
			// set just above; the same holds for the decryption and clean-up bars.
			getTransferProgressBar().setValue(currentDownloader.getStatistics().getTransferProgress());	
			
			if(currentDownloader.getState() == ProcessState.TRANSFERRING){
				getLblTransferRate().setText(
                    formatBytesPerSecond(currentDownloader.getStatistics()
                            .getTransferRate()));
				
				long timeRemaining = currentDownloader.getStatistics().getTimeRemaining();
				// Long.MAX_VALUE and 0 are both treated as having no estimate, and the label is
				// set to a single space.
				if(timeRemaining == Long.MAX_VALUE || timeRemaining == 0)
					getLblETA().setText(" ");
				else{
					// The remaining time is divided by 1000 before formatting, because formatTime
					// works in whole seconds.
					getLblETA().setText(Messages.getString("DownloadPanel.lblRemaining")+formatTime(timeRemaining/1000));
				}
			} else {
				getLblTransferRate().setText(" ");
			}
			
			getDecryptionProgressBar().setMaximum(100);
			getDecryptionProgressBar().setValue(currentDownloader.getStatistics().getDecryptionProgress());
			
			getCleanUpProgressBar().setMaximum(100);
			getCleanUpProgressBar().setValue(currentDownloader.getStatistics().getCleanUpProgress());
			
			refreshBtnStopResume();
			
		} catch(Exception e){
			throw new Error("Unexpected Error", e);
		}
	}

	/**
	 * Builds an hours, minutes and seconds text from a count of seconds, each part padded to two
	 * digits except the hours. Example: 3725 gives 1 hour with 125 left, then 2 minutes with 5
	 * left, so the result is 1h:02m:05s.
	 */
	private String formatTime(long time) {
		StringBuffer timeStr = new StringBuffer();
		// Both tests are strict, so exactly 3600 skips the hours and prints 60m:00s, and exactly
		// 60 prints 60s.
		if(time > 3600){
			int hrs = (int) (time/3600);
			timeStr.append(hrs);
			timeStr.append("h:");
			time -= hrs*3600;
		}
		
		if(time > 60){
			int mts = (int) (time/60);
			if(mts<10){
				timeStr.append("0");
			}
			
			timeStr.append(mts);
			timeStr.append("m:");
			time -= mts*60;
		}
		
		if(time<10){
			timeStr.append("0");
		}
		
		timeStr.append(time);
		timeStr.append("s");
	
		return timeStr.toString();
    }

	private String formatState(ProcessState state) {
	    return Messages.getString(state.name());
    }

	/**
	 * Divides by 1024 until the value drops below 1024 and appends the matching unit. Example:
	 * 1536 takes one step to 1.5, so it prints 1.5 with the KB label; values below 1024, including
	 * negative ones, keep the bytes label.
	 */
	private String formatBytes(long bytes) {
		double newSize = bytes;
		int i;
		// The largest long is below 1024 to the seventh power, so i never passes 6 for any long
		// input.
		for (i = 0; i < SIZE_LABLES.length && newSize >= 1024; newSize /= 1024.0, i++) {

		}
		return format.format(newSize) + " " + SIZE_LABLES[i];
	}

	/**
	 * Multiplies the rate by 1000 and divides by 1024 before adding the KB per second label; for
	 * example, a rate of 2.048 gives 2048 / 1024 = 2.
	 */
	private String formatBytesPerSecond(double transferRate) {
		double value = (transferRate*1000)/1024;
		return format.format(value)+" "+Messages.getString("$KB/SEC");
	}

	/**
	 * Two rows: the file count, then the overall progress bar. Column 1 carries the only non-zero
	 * weight, so it takes all extra width and lets the bar stretch.
	 */
	private JPanel getOverallStatusPanel() {
		if (overallStatusPanel == null) {
			overallStatusPanel = new JPanel();
			overallStatusPanel.setOpaque(false);
			overallStatusPanel.setBorder(new TitledBorder(new EtchedBorder(
			        EtchedBorder.LOWERED, new Color(1, 18, 255), Color.BLACK),
			        Messages
			                .getString("DownloadPanel.overallStatusPanel.border.title"),
			        TitledBorder.LEADING, TitledBorder.TOP, new Font("Georgia",
			                Font.BOLD, 14), new Color(1, 18, 255)));
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
			gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			gridBagLayout.columnWeights = new double[] { 0.0, 1.0,
			        Double.MIN_VALUE };
			gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0,
			        0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
			overallStatusPanel.setLayout(gridBagLayout);
			GridBagConstraints gbcFileCountLabel = new GridBagConstraints();
			gbcFileCountLabel.anchor = GridBagConstraints.WEST;
			gbcFileCountLabel.insets = new Insets(0, 5, 5, 5);
			gbcFileCountLabel.gridx = 0;
			gbcFileCountLabel.gridy = 0;
			overallStatusPanel.add(getLblConstFileCount(), gbcFileCountLabel);
			GridBagConstraints gbcFileCount = new GridBagConstraints();
			gbcFileCount.anchor = GridBagConstraints.WEST;
			gbcFileCount.insets = new Insets(0, 0, 5, 0);
			gbcFileCount.gridx = 1;
			gbcFileCount.gridy = 0;
			overallStatusPanel.add(getLbFileCount(), gbcFileCount);
			GridBagConstraints gbcOverallTransferLabel = new GridBagConstraints();
			gbcOverallTransferLabel.anchor = GridBagConstraints.WEST;
			gbcOverallTransferLabel.insets = new Insets(5, 5, 5, 5);
			gbcOverallTransferLabel.gridx = 0;
			gbcOverallTransferLabel.gridy = 1;
			overallStatusPanel.add(getLblConstOverallTransfer(), gbcOverallTransferLabel);
			GridBagConstraints gbcOverallTransferBar = new GridBagConstraints();
			// HORIZONTAL fill makes the bar grow with the column, and the right inset of 20 keeps
			// it off the border.
			gbcOverallTransferBar.fill = GridBagConstraints.HORIZONTAL;
			gbcOverallTransferBar.insets = new Insets(5, 5, 5, 20);
			gbcOverallTransferBar.gridx = 1;
			gbcOverallTransferBar.gridy = 1;
			overallStatusPanel.add(getOverallTransferProgressBar(), gbcOverallTransferBar);
		}
		return overallStatusPanel;
	}

	/**
	 * Rows 0 to 2 hold the source, destination and size, row 3 is left empty, and rows 4 to 8 hold
	 * the transfer, rate and ETA, decryption, clean-up and state. Column 1 takes the extra width.
	 */
	private JPanel getStatusPanel() {
		if (statusPanel == null) {
			statusPanel = new JPanel();
			statusPanel.setOpaque(false);
			statusPanel.setBorder(new TitledBorder(new EtchedBorder(
			        EtchedBorder.LOWERED, new Color(1, 18, 255), Color.BLACK),
			        Messages
			                .getString("DownloadPanel.statusPanel.border.title"),
			        TitledBorder.LEADING, TitledBorder.TOP, new Font("Georgia",
			                Font.BOLD, 14), new Color(1, 18, 255)));
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
			gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			gridBagLayout.columnWeights = new double[] { 0.0, 1.0,
			        Double.MIN_VALUE };
			gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0,
			        0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
			statusPanel.setLayout(gridBagLayout);
			GridBagConstraints gbcSourceFileLabel = new GridBagConstraints();
			gbcSourceFileLabel.anchor = GridBagConstraints.WEST;
			gbcSourceFileLabel.insets = new Insets(0, 5, 5, 5);
			gbcSourceFileLabel.gridx = 0;
			gbcSourceFileLabel.gridy = 0;
			statusPanel.add(getLblConstSourceFile(), gbcSourceFileLabel);
			GridBagConstraints gbcSourceFile = new GridBagConstraints();
			gbcSourceFile.anchor = GridBagConstraints.WEST;
			gbcSourceFile.insets = new Insets(0, 0, 5, 0);
			gbcSourceFile.gridx = 1;
			gbcSourceFile.gridy = 0;
			// Value cells span two columns because row 5 splits the space below the transfer bar
			// into the rate in column 1 and the ETA in column 2.
			gbcSourceFile.gridwidth = 2;
			statusPanel.add(getLbSourceFile(), gbcSourceFile);
			GridBagConstraints gbcDestinationFileLabel = new GridBagConstraints();
			gbcDestinationFileLabel.anchor = GridBagConstraints.WEST;
			gbcDestinationFileLabel.insets = new Insets(0, 5, 5, 5);
			gbcDestinationFileLabel.gridx = 0;
			gbcDestinationFileLabel.gridy = 1;
			statusPanel.add(getLblConstDestinationFile(), gbcDestinationFileLabel);
			GridBagConstraints gbcDestinationFile = new GridBagConstraints();
			gbcDestinationFile.anchor = GridBagConstraints.WEST;
			gbcDestinationFile.insets = new Insets(0, 0, 5, 0);
			gbcDestinationFile.gridx = 1;
			gbcDestinationFile.gridy = 1;
			gbcDestinationFile.gridwidth = 2;
			statusPanel.add(getLbDestinationFile(), gbcDestinationFile);
			GridBagConstraints gbcFileSizeLabel = new GridBagConstraints();
			gbcFileSizeLabel.anchor = GridBagConstraints.WEST;
			gbcFileSizeLabel.insets = new Insets(0, 5, 5, 5);
			gbcFileSizeLabel.gridx = 0;
			gbcFileSizeLabel.gridy = 2;
			statusPanel.add(getLblConstFileSize(), gbcFileSizeLabel);
			GridBagConstraints gbcFileSize = new GridBagConstraints();
			gbcFileSize.anchor = GridBagConstraints.SOUTHWEST;
			gbcFileSize.insets = new Insets(0, 0, 5, 0);
			gbcFileSize.gridx = 1;
			gbcFileSize.gridy = 2;
			gbcFileSize.gridwidth = 2;
			statusPanel.add(getLbFileSize(), gbcFileSize);
			GridBagConstraints gbcTransferLabel = new GridBagConstraints();
			gbcTransferLabel.anchor = GridBagConstraints.WEST;
			gbcTransferLabel.insets = new Insets(5, 5, 5, 5);
			gbcTransferLabel.gridx = 0;
			gbcTransferLabel.gridy = 4;
			statusPanel.add(getLblTransfer(), gbcTransferLabel);
			GridBagConstraints gbcTransferBar = new GridBagConstraints();
			gbcTransferBar.fill = GridBagConstraints.HORIZONTAL;
			gbcTransferBar.insets = new Insets(5, 5, 5, 20);
			gbcTransferBar.gridx = 1;
			gbcTransferBar.gridy = 4;
			gbcTransferBar.gridwidth = 2;
			statusPanel.add(getTransferProgressBar(), gbcTransferBar);
			// Rate and ETA share row 5 under the transfer bar, each in one of the two columns the
			// bar spans.
			GridBagConstraints gbcTransferRate = new GridBagConstraints();
			gbcTransferRate.insets = new Insets(5, 5, 5, 0);
			gbcTransferRate.anchor = GridBagConstraints.WEST;
			gbcTransferRate.gridx = 1;
			gbcTransferRate.gridy = 5;
			statusPanel.add(getLblTransferRate(), gbcTransferRate);
			GridBagConstraints gbcEta = new GridBagConstraints();
			gbcEta.insets = new Insets(5, 5, 5, 20);
			gbcEta.anchor = GridBagConstraints.WEST;
			gbcEta.gridx = 2;
			gbcEta.gridy = 5;
			statusPanel.add(getLblETA(), gbcEta);
			GridBagConstraints gbcDecryptLabel = new GridBagConstraints();
			gbcDecryptLabel.anchor = GridBagConstraints.WEST;
			gbcDecryptLabel.insets = new Insets(5, 5, 5, 5);
			gbcDecryptLabel.gridx = 0;
			gbcDecryptLabel.gridy = 6;
			statusPanel.add(getLblStepDecrypt(), gbcDecryptLabel);
			GridBagConstraints gbcDecryptBar = new GridBagConstraints();
			gbcDecryptBar.fill = GridBagConstraints.HORIZONTAL;
			gbcDecryptBar.insets = new Insets(5, 5, 5, 20);
			gbcDecryptBar.gridx = 1;
			gbcDecryptBar.gridy = 6;
			gbcDecryptBar.gridwidth = 2;
			statusPanel.add(getDecryptionProgressBar(), gbcDecryptBar);
			GridBagConstraints gbcCleanLabel = new GridBagConstraints();
			gbcCleanLabel.anchor = GridBagConstraints.WEST;
			gbcCleanLabel.insets = new Insets(5, 5, 5, 5);
			gbcCleanLabel.gridx = 0;
			gbcCleanLabel.gridy = 7;
			statusPanel.add(getLblStepClean(), gbcCleanLabel);
			GridBagConstraints gbcCleanBar = new GridBagConstraints();
			gbcCleanBar.fill = GridBagConstraints.HORIZONTAL;
			gbcCleanBar.insets = new Insets(5, 5, 5, 20);
			gbcCleanBar.gridx = 1;
			gbcCleanBar.gridy = 7;
			gbcCleanBar.gridwidth = 2;
			statusPanel.add(getCleanUpProgressBar(), gbcCleanBar);
			GridBagConstraints gbcStateLabel = new GridBagConstraints();
			gbcStateLabel.anchor = GridBagConstraints.WEST;
			gbcStateLabel.insets = new Insets(5, 5, 0, 5);
			gbcStateLabel.gridx = 0;
			gbcStateLabel.gridy = 8;
			statusPanel.add(getLblState(), gbcStateLabel);
			GridBagConstraints gbcState = new GridBagConstraints();
			gbcState.insets = new Insets(5, 5, 0, 0);
			gbcState.anchor = GridBagConstraints.WEST;
			gbcState.gridx = 1;
			gbcState.gridy = 8;
			statusPanel.add(getLbState(), gbcState);
		}
		return statusPanel;
	}

	private JLabel getLblConstSourceFile() {
		if (lblConstSourceFile == null) {
			// Fixed captions use JFidelLabel, while the value cells that refresh rewrites use
			// JFidelVarLabel; every getter here creates its component on first call and returns
			// the cached one afterwards.
			lblConstSourceFile = new JFidelLabel(
			        Messages.getString("DownloadPanel.lblConstFilename.text")); //$NON-NLS-1$
		}
		return lblConstSourceFile;
	}

	private JLabel getLblConstFileCount() {
		if (lblConstFileCount == null) {
			lblConstFileCount = new JFidelLabel(
			        Messages.getString("DownloadPanel.lblConstFileCount.text")); //$NON-NLS-1$
		}
		return lblConstFileCount;
	}

	private JLabel getLbSourceFile() {
		if (lbSourceFile == null) {
			lbSourceFile = new JFidelVarLabel();
		}
		return lbSourceFile;
	}

	private JLabel getLbFileCount() {
		if (lbFileCount == null) {
			lbFileCount = new JFidelVarLabel();
		}
		return lbFileCount;
	}

	private JLabel getLblConstOverallTransfer() {
		if (lblConstOverallTransfer == null) {
			lblConstOverallTransfer = new JFidelLabel(
			        Messages
			                .getString("DownloadPanel.lblConstOverallTransfer.text")); //$NON-NLS-1$
		}
		return lblConstOverallTransfer;
	}

	private JLabel getLblTransferRate() {
		if (lblTransferRate == null) {
			lblTransferRate = new JFidelVarLabel();
		}
		return lblTransferRate;
	}

	private JLabel getLblETA() {
		if (lblETA == null) {
			lblETA = new JFidelVarLabel();
		}
		return lblETA;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setOpaque(false);
			// Column 0 has weight 1 and anchors its button EAST, so the extra space falls to its
			// left and both buttons sit together at the right edge.
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[] { 0, 0 };
			gridBagLayout.rowHeights = new int[] { 0, 0 };
			gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
			gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
			buttonPanel.setLayout(gridBagLayout);
			GridBagConstraints gbcSkipBack = new GridBagConstraints();
			gbcSkipBack.anchor = GridBagConstraints.EAST;
			gbcSkipBack.gridx = 0;
			gbcSkipBack.gridy = 0;
			buttonPanel.add(getBtnSkipBack(), gbcSkipBack);
			GridBagConstraints gbcStopResume = new GridBagConstraints();
			gbcStopResume.anchor = GridBagConstraints.EAST;
			gbcStopResume.gridx = 1;
			gbcStopResume.gridy = 0;
			buttonPanel.add(getBtnStopResume(), gbcStopResume);
		}
		return buttonPanel;
	}

	/**
	 * One button whose meaning follows its action command: RESUME starts the queue, STOP halts the
	 * current downloader, and SHOW_FILES opens the destination folder. refreshBtnStopResume and
	 * startDownloads set the command.
	 */
	private JButton getBtnStopResume() {
		if (btnStopResume == null) {
			btnStopResume = new JButton(Messages.getString("$Pause"));
			// The button starts with the Pause text but the RESUME command, so its first press
			// calls startDownloads.
			btnStopResume.setActionCommand("RESUME");
			btnStopResume.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if("RESUME".equals(e.getActionCommand())){
						System.out.println("Got RESUME event");
						startDownloads();
						}
					else if("STOP".equals(e.getActionCommand()))	{
						System.out.println("Got STOP event");
						// After asking the downloader to stop, the handler does not return until
						// isRunning turns false. The lock and wait here belong to this listener
						// object, not the panel, so each check follows the one-second timeout, and
						// an interrupt only leads to another check.
						currentDownloader.stop();
						
						synchronized (this) {
							while(currentDownloader.isRunning()){
								System.out.println("Waiting for download of "+currentDownloader.getDestinationFile().getName()+" to stop");
								try{
									wait(1000);
								} catch(InterruptedException ie){
									
								}
							}
						}
						System.out.println("Download of "+currentDownloader.getDestinationFile().getName()+" has stopped");
					} else if("SHOW_FILES".equals(e.getActionCommand())){
						try {
							// Opens the destination's parent folder as a file URL; if openURL
							// returns false, the folder path is shown in an info dialog instead.
							if(!BareBonesBrowserLaunch.openURL(currentDownloader.getDestinationFile().getParentFile().toURI().toURL(), DownloadPanel.this))
								DialogHelper.showInfo(Messages.getString("info.destfolder.title"), Messages.getString("info.destfolder.text")+"\n"+currentDownloader.getDestinationFile().getParent(), DownloadPanel.this);
						} catch (MalformedURLException ex) {
							DialogHelper.showError(Messages.getString("error.launchbrowser.title"), ""+currentDownloader.getDestinationFile().getParent()+"\n"+ex.getMessage(), DownloadPanel.this);
						}
					}
					// Runs after every command, so the button text and commands always match the
					// downloader's new state.
					refreshBtnStopResume();
					System.out.println("Event handled");
				}
				
			});
		}
		return btnStopResume;
	}

	/**
	 * SKIP drops the current file from the queue after a yes or no prompt, and BACK stops the
	 * downloader and returns to the owner without touching the set.
	 */
	private JButton getBtnSkipBack() {
		if (btnSkipBack == null) {
			btnSkipBack = new JButton(Messages.getString("$Skip"));
			btnSkipBack.setActionCommand("SKIP");
			btnSkipBack.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if("SKIP".equals(e.getActionCommand())){
						if(DialogHelper.promptYesNo(Messages.getString("confirm.skip.title"), Messages.getString("confirm.skip"), DownloadPanel.this)){
						currentDownloader.stop();
						// The skipped downloader is removed after stop, so startDownloads below
						// picks a different entry.
						downloaderSet.remove(currentDownloader);
						// With nothing left, the panel hides and hands control back before the
						// remaining total is adjusted; startDownloads then only switches the
						// buttons.
						if(downloaderSet.isEmpty()){
							setVisible(false);
							fidelMain.doContinue();
						}
						// A skipped file is subtracted by its encrypted length rather than its
						// downloaded bytes.
						remainingTotalFileSize -= currentDownloader.getStatistics().getFileEncyptedLength();
						startDownloads();
						}
						}
					
					if("BACK".equals(e.getActionCommand())){
						currentDownloader.stop();
						setVisible(false);
						fidelMain.doContinue();
					}
					// Re-syncs both buttons to the current downloader's state after either
					// command.
					refreshBtnStopResume();
				}
				
			});
		}
		return btnSkipBack;
	}

	/**
	 * Starts the first element the set's iterator returns, so the order depends on the set
	 * implementation the caller passed in. An empty set instead turns the buttons into Show files
	 * and Back.
	 */
	public void startDownloads(){
		getLbFileCount().setText(""+downloaderSet.size());
		if(!downloaderSet.isEmpty()){
			try{
				startDownload(downloaderSet.iterator().next());
			} catch(NotEnoughDiskSpaceException ex){
				DialogHelper.showError(Messages.getString("error.aborted.title"), Messages.getString("error.notenoughspace"), DownloadPanel.this);
			} catch(UnexpectedDataException e){
				DialogHelper.showError(Messages.getString("error.aborted.title"), Messages.getString("error.unexpecteddata"), DownloadPanel.this);
			} catch(Throwable t){
				fidelMain.handleException(Messages.getString("error.unknown"), t);
			}
		} else {
			getBtnStopResume().setText(Messages.getString("$ShowFiles"));
			getBtnStopResume().setActionCommand("SHOW_FILES");
			getBtnSkipBack().setText(Messages.getString("$Back"));
			getBtnSkipBack().setActionCommand("BACK");
		}
	}
	
	/**
	 * The downloader is set first, so the listener is registered before its thread runs. The
	 * caller then blocks until isRunning is true or the thread has ended, re-checking at least once
	 * a second even if a notify is missed.
	 */
	private void startDownload(Downloader downloader) throws NotEnoughDiskSpaceException, IOException, UnexpectedDataException {
		System.out.println("Setting downloader for file "+downloader.getDestinationFile().getAbsolutePath());
		setDownloader(downloader);
		System.out.println("Creating Downloader Thread");
		Thread t = new Thread(downloader);
		System.out.println("Starting thread "+t.getName());
		t.start();
		
		// This is the panel's own monitor, the one the listener's notify calls use, so a
		// downloadStarted or stop event ends the wait early.
		synchronized (this) {
			// Checking t.isAlive stops the loop from waiting forever when the thread ends without
			// ever reporting running.
			while(!downloader.isRunning() && t.isAlive()){
				System.out.println("Waiting for download of "+currentDownloader.getDestinationFile().getName()+" to start");
				try{
					wait(1000);
				} catch(InterruptedException ie){
					
				}
			}
		}
	
		System.out.println("Thread "+t.getName()+" for download of "+downloader.getDestinationFile().getName()+" started");
		
	}

	/**
	 * STOPPED offers Resume and Back, FINISHED offers Show files and leaves the second button as
	 * it was, and every other state offers Pause and Skip.
	 */
	private void refreshBtnStopResume() {
		if(currentDownloader.getState() == ProcessState.STOPPED){
			getBtnStopResume().setActionCommand("RESUME");
			getBtnStopResume().setText(Messages.getString("$Resume"));
			getBtnSkipBack().setActionCommand("BACK");
			getBtnSkipBack().setText(Messages.getString("$Back"));
		} else if(currentDownloader.getState() == ProcessState.FINISHED){
			getBtnStopResume().setText(Messages.getString("$ShowFiles"));
			getBtnStopResume().setActionCommand("SHOW_FILES");
		} else {
			getBtnStopResume().setActionCommand("STOP");
			getBtnStopResume().setText(Messages.getString("$Pause"));
			getBtnSkipBack().setActionCommand("SKIP");
			getBtnSkipBack().setText(Messages.getString("$Skip"));
		}	
	}

	/**
	 * Transfer, overall, decryption and clean-up bars are plain JProgressBars; refresh sets their
	 * maximum to 100 on each pass before writing a value.
	 */
	private JProgressBar getTransferProgressBar() {
		if (transferProgressBar == null) {
			transferProgressBar = new JProgressBar();
		}
		return transferProgressBar;
	}
	private JProgressBar getOverallTransferProgressBar() {
		if (overallTransferProgressBar == null) {
			overallTransferProgressBar = new JProgressBar();
		}
		return overallTransferProgressBar;
	}
	
	private Timer getRefreshTimer() {
		if (refreshTimer == null) {
			// Swing's Timer fires on the event dispatch thread, so refresh updates the labels
			// there; one lazily created instance is shared by setDownloader and the listener.
			refreshTimer = new Timer(200, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refresh();
				}
			});
			// The first tick comes 500 ms after start, then one every 200 ms until the listener
			// stops the timer.
			refreshTimer.setInitialDelay(500);
		}
		return refreshTimer;
	}

	private JLabel getLblConstFileSize() {
		if (lblConstFileSize == null) {
			lblConstFileSize = new JFidelLabel(Messages
			        .getString("DownloadPanel.lblConstFileSize.text")); //$NON-NLS-1$
		}
		return lblConstFileSize;
	}

	private JLabel getLbFileSize() {
		if (lbFileSize == null) {
			lbFileSize = new JFidelVarLabel();
		}
		return lbFileSize;
	}

	private JProgressBar getDecryptionProgressBar() {
		if (decryptionProgressBar == null) {
			decryptionProgressBar = new JProgressBar();
		}
		return decryptionProgressBar;
	}

	private JProgressBar getCleanUpProgressBar() {
		if (cleanUpProgressBar == null) {
			cleanUpProgressBar = new JProgressBar();
		}
		return cleanUpProgressBar;
	}

	private JLabel getLblTransfer() {
		if (lblTransfer == null) {
			lblTransfer = new JFidelLabel(Messages
			        .getString("DownloadPanel.lblTransfer.text")); //$NON-NLS-1$
		}
		return lblTransfer;
	}

	private JLabel getLblStepDecrypt() {
		if (lblStepDecrypt == null) {
			lblStepDecrypt = new JFidelLabel(Messages
			        .getString("DownloadPanel.lblStepDecrypt.text")); //$NON-NLS-1$
		}
		return lblStepDecrypt;
	}

	private JLabel getLblStepClean() {
		if (lblStepClean == null) {
			lblStepClean = new JFidelLabel(Messages
			        .getString("DownloadPanel.lblStepClean.text")); //$NON-NLS-1$
		}
		return lblStepClean;
	}

	private JLabel getLblConstDestinationFile() {
		if (lblConstDestinationFile == null) {
			lblConstDestinationFile = new JFidelLabel(
			        Messages
			                .getString("DownloadPanel.lblConstDestinationFile.text")); //$NON-NLS-1$
		}
		return lblConstDestinationFile;
	}

	private JLabel getLbDestinationFile() {
		if (lbDestinationFile == null) {
			lbDestinationFile = new JFidelVarLabel();
		}
		return lbDestinationFile;
	}

	private JLabel getLblState() {
		if (lblState == null) {
			lblState = new JFidelLabel(Messages
			        .getString("DownloadPanel.lblState.text")); //$NON-NLS-1$
		}
		return lblState;
	}

	private JLabel getLbState() {
		if (lbState == null) {
			lbState = new JFidelVarLabel();
		}
		return lbState;
	}
}
