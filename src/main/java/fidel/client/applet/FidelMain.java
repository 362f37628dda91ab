/*
 * Controller for the download UI. It installs a white center panel in the host container, reads
 * the host parameters (server URL, client ID, user name, context root and a Base64 truststore) and
 * swaps in a StartPanel. On the Next button it collects the checked files and swaps in a
 * DownloadPanel that starts them. The container must implement ParameterizedContainer, because
 * doContinue and createSSLContext cast it. A Swing timer copies StartPanel's progress into its
 * progress bar, showing the container reloads the file list, and errors go to handleException's
 * dialog.
 */
package fidel.client.applet;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import fidel.client.ClientConstants;
import fidel.client.UserPreferencesStore;
import fidel.client.download.Downloader;
import fidel.client.download.UnexpectedDataException;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import netscape.javascript.JSObject;

public class FidelMain implements ComponentListener{
	
	private final UserPreferencesStore preferencesStore = new UserPreferencesStore();
	private JPanel centerPanel;
	private boolean isBusy;
	private StartPanel startPanel;
	private Timer refreshTimer;
	
	private Container container;

	public FidelMain(Container container) {
		this.container = container;
		container.add(getCenterPanel(), BorderLayout.CENTER);
		// The timer starts before any StartPanel exists; its listener skips work until
		// createStartPanel sets one.
		getRefreshTimer().start();
		container.addComponentListener(this);
		container.setSize(600, 400);
	}


	public Container getContainer() {
		return container;
	}


	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setBackground(Color.WHITE);
			centerPanel.setLayout(new BorderLayout(0, 0));
		}
		return centerPanel;
	}
	
	public void doContinue(){
		try {
			// A container that does not implement ParameterizedContainer fails here with
			// ClassCastException, which the catch below shows in the error dialog.
			final String paramServerHost = ((ParameterizedContainer)container).getParameter(ClientConstants.APPLET_PARAM_SERVER_URL); 
			final String paramClientID = ((ParameterizedContainer)container).getParameter(ClientConstants.APPLET_PARAM_CLIENT_ID);
			final String paramUserName = ((ParameterizedContainer)container).getParameter(ClientConstants.APPLET_PARAM_USER_NAME);
			final String paramContextRoot = ((ParameterizedContainer)container).getParameter(ClientConstants.APPLET_PARAM_CONTEXT_ROOT);
			
			createStartPanel(paramServerHost, paramClientID, paramUserName, paramContextRoot, getDefaultDownloadDirectory(), createSSLContext(paramUserName));
		}catch(Throwable t){
			handleException(Messages.getString("error.unknown"), t);
		}
	}
	
	
	/**
	 * Builds an SSLContext whose trust anchors come from the keystore passed Base64-encoded in the
	 * truststore parameter. The keystore uses the platform's default type and is loaded without a
	 * password. No key managers are given, so no client certificate is offered.
	 */
	private SSLContext createSSLContext(String userName) throws NoSuchAlgorithmException, GeneralSecurityException, IOException {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		
		String trustStoreEncoded = ((ParameterizedContainer)container).getParameter(ClientConstants.APPLET_PARAM_TRUSTSTORE);
		
		InputStream keystoreStream = new ByteArrayInputStream(Base64.decode(trustStoreEncoded));
		keystore.load(keystoreStream, null);
		trustManagerFactory.init(keystore);
		TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
		
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustManagers, null);
		
		return sc;
	}

	private void createStartPanel(String aServerUrl, String aClientId, String aUserName, String aContextRoot, File initialDownloadDirectory, SSLContext sc) throws IOException, UnexpectedDataException {
		startPanel = new StartPanel(this, aServerUrl, aContextRoot, aClientId, aUserName, sc);
		startPanel.setDestinationFolder(initialDownloadDirectory);
		
		showPanel(startPanel);
		
		startPanel.getBtnNext().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Clicks are ignored while the busy flag is set.
				if (isBusy()) return;
				
				try{
					// The chosen folder is saved as the last download directory before any row is
					// checked, so it is kept even when nothing gets downloaded.
					preferencesStore.getUserPreferences().setLastDownloadDirectory(startPanel.getDestinationFolder());
					preferencesStore.saveUserPreferences();
					
					Set<Downloader> downloaderSet = new HashSet<Downloader>();
					long totalSize = 0;
					for (int index = 0; index < startPanel.getFileTable().getRowCount(); index++) {
						if (startPanel.getFileTable().isShouldDownload(index)) {
							File destFile = new File(startPanel
									.getDestinationFolder(), startPanel
									.getFileTable().getFilename(index));
							// Rows whose name resolves outside the destination folder, for example
							// through "..", are skipped without a prompt.
							if (!isInsideFolder(startPanel.getDestinationFolder(), destFile)) {
								continue;
							}
							// An existing file is deleted only after the user agrees; declining
							// drops that row from this round.
							if (destFile.exists()) {
								boolean doDelete = DialogHelper.promptYesNo(
										Messages.getString("confirm.overwrite.title"),
										Messages.getString("confirm.overwrite") + destFile.getName() + "'?",
										container);
								if (!doDelete)
									continue;
								destFile.delete();
							}
							totalSize += startPanel.getFileTable().getFileSize(index);
							downloaderSet.add(startPanel.getDownloader(index));
						}
					}
					// Nothing opens when no checked row remains or the remaining sizes total zero.
					if (totalSize > 0) {
						// The page's showAds() script is called only when the container is a
						// browser applet. A failure is logged, and the download still proceeds.
						if (container instanceof Applet) {
							try {
								JSObject win = JSObject
										.getWindow((Applet) container);
								win.eval("showAds();");
							} catch (Exception e1) {
								System.out.println("Call to JavaScript function showAds() failed: " + e1);
								e1.printStackTrace();
							}
						}
						openDownloadPanel(downloaderSet, totalSize);
					}
				}catch(Throwable t){
					handleException(Messages.getString("error.unknown"), t);
				}
			}
		});
		
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
	 * the folder so that a sibling such as /data/dl2 does not count as inside /data/dl. A null
	 * folder stands for the current working directory.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = (folder == null ? new File("") : folder).getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	private File getDefaultDownloadDirectory() throws IOException {
		return preferencesStore.getUserPreferences().getLastDownloadDirectory();
	}


	private void openDownloadPanel(Set<Downloader> downloaderSet, long totalFileSize) throws IOException {
		DownloadPanel panel = new DownloadPanel(this, downloaderSet, totalFileSize);
		showPanel(panel);
		panel.startDownloads();
	}


	/**
	 * Replaces whatever panel was shown. The revalidate and repaint calls make Swing lay out and
	 * draw the new child after removeAll and add.
	 */
	private void showPanel(JPanel nextPanel) {
		getCenterPanel().removeAll();
		getCenterPanel().add(nextPanel, BorderLayout.CENTER);
		getCenterPanel().revalidate();
		getCenterPanel().repaint();
	}
	

	/**
	 * Renders the full stack trace into a string for the ErrorPanel details and shows it in a
	 * resizable modal error dialog over the container. It then also prints the trace to standard
	 * error.
	 */
	public void handleException(String message, Throwable t){
		StringWriter writer = new StringWriter();
		PrintWriter pWriter = new PrintWriter(writer);
		t.printStackTrace(pWriter);
		pWriter.close();
		String stackTrace = writer.toString();
		
		JOptionPane optionPane = new JOptionPane(new ErrorPanel(message, stackTrace), JOptionPane.ERROR_MESSAGE);
		JDialog dialog = optionPane.createDialog(container, Messages.getString("error.title"));
		dialog.setResizable(true);
		dialog.pack();
		dialog.setVisible(true);
		
		t.printStackTrace();
	}

	/**
	 * Also swaps the container's cursor between wait and default, so the busy state is visible to
	 * the user.
	 */
	public void setBusy(boolean isBusy) {
		if (isBusy) {
			container.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			container.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		this.isBusy = isBusy;
	}
	
	public boolean isBusy() {
		return this.isBusy;
	}
	
	private Timer getRefreshTimer() {
		if (refreshTimer == null) {
			// Polls every 200 ms after a 500 ms initial delay. It pulls the value from StartPanel
			// rather than being told of changes.
			refreshTimer = new Timer(200, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (startPanel != null) {
						startPanel.getProgressBar().setValue(startPanel.getProgress());
					}
				}
				
			});
			refreshTimer.setInitialDelay(500);
		}
		return refreshTimer;
	}

	public void componentHidden(ComponentEvent e) {}


	public void componentMoved(ComponentEvent e) {}


	public void componentResized(ComponentEvent e) {}


	/**
	 * Each time the container becomes shown, the file list is reloaded, but only once the start
	 * panel exists.
	 */
	public void componentShown(ComponentEvent e) {
		if (startPanel != null) {
			startPanel.loadFileList();
		}
	}
}
