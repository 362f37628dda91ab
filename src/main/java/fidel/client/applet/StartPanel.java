/*
 * Shows the files a server offers for download, collects a destination folder and password, and
 * enables the download button only when the input is complete. loadFileList fetches the file list
 * on a background thread, refills the table, and builds one Downloader per row, keyed by the row
 * index that the table returns. Choosing a new folder points every stored Downloader at it and
 * refreshes each row's progress and checkbox. Changes to the table model, the password field and
 * the folder all go through revalidateContent, which enables the button when the password, the
 * folder and the selection all pass. getProgress reads the downloader map, the file list and the
 * downloader under construction to report how far loading has got.
 */
package fidel.client.applet;

import fidel.client.download.ConnectionInfo;
import fidel.client.download.Downloader;
import fidel.client.download.DownloaderContext;
import fidel.client.download.FidelConnector;
import fidel.client.download.UnexpectedDataException;
import fidel.crypto.FidelKeyGenerator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.psafix.folderchooser.JFolderChooser;

public class StartPanel extends JPanel {
    private static final long serialVersionUID = 262826238724433903L;
    private FidelMain fidelMain;
    /**
     * Maps a table row index to the Downloader built for that row. It is cleared and refilled by
     * the loader thread, and read by getDownloader, setDestinationFolder and getProgress.
     */
    private Map<Integer, Downloader> downloaders = new HashMap<Integer, Downloader>();
    private String serverUrl;
    private String contextRoot;
    private String clientId;
    private String userName;
    private JPanel centerPanel;
    private JPanel infoPanel;
    private JScrollPane scrollPane;
    private JPanel inputPanel;
    private JTextField tfDestinationFile;
    private JButton btnChooseDestinationFile;
    private JLabel lblDestinationFile;
    private JPanel navigationPanel;
    private JButton btnNext;
    private JLabel lblPassword;
    private JPasswordField tfPassword;
    private FilesPanel filesPanel;
    private FileTable fileTable;
    private JPanel progressPanel;
    private JProgressBar progressBar;
    private JLabel lblProgress;
    /**
     * Holds the downloader that has been constructed but not yet stored in the map, so getProgress
     * can add its initialization progress. It is reset to null once stored, so a finished
     * downloader is not counted twice.
     */
    private Downloader currentDownloader;
    /**
     * Stays null until the first list retrieval succeeds; getProgress returns 0 while it is null.
     */
    private List<ConnectionInfo> connectionInfoList;
    private SSLContext sslContext;

    /**
     * Create the panel.
     */
    public StartPanel(FidelMain fidelMain, String serverUrl, String contextRoot, String clientId, String userName, SSLContext sc) {
        this.fidelMain = fidelMain;
        this.serverUrl = serverUrl;
        this.contextRoot = contextRoot;
        this.clientId = clientId;
        this.userName = userName;
        sslContext = sc;
        setOpaque(false);
        setLayout(new BorderLayout(0, 0));
        add(getCenterPanel(), BorderLayout.CENTER);
        // The destination field is still empty here, so checkDestinationFile fails and the button
        // starts disabled.
        revalidateContent();
    }

    public void loadFileList() {
        // Set on the calling thread before the loader starts, so refresh and folder-change clicks
        // are ignored at once; the finally block clears it on every exit, including the early
        // return for an empty list.
        fidelMain.setBusy(true);
        Runnable fileLoaderThread = new Runnable() {
            @Override
            public void run() {
                try {
                    System.out.println("Creating Fidel connector for list of available files");
                    // Submission id 0 is used for the connector that only lists the available
                    // files; per-file connectors get their real id below.
                    FidelConnector connector = new FidelConnector(serverUrl, contextRoot, 0L, clientId, userName, sslContext);
                    connectionInfoList = connector.retrieveConnectionInfoList(clientId);
                    System.out.println("Found " + connectionInfoList.size() + " available files");
                    // Old downloaders and rows are dropped before refilling, so no row index from
                    // a previous load stays reachable through getDownloader.
                    downloaders.clear();
                    while (getFileTable().getModel().getRowCount() > 0) {
                        ((DefaultTableModel) getFileTable().getModel()).removeRow(0);
                    }
                    // With no files the panel is told there is nothing to show and the loop is
                    // skipped; the finally block still clears the busy flag.
                    if (connectionInfoList.size() == 0) {
                        getFilesPanel().setIsFilesAvailable(false);
                        return;
                    }
                    getFilesPanel().setIsFilesAvailable(true);
                    for (ConnectionInfo info : connectionInfoList) {
                        // The returned index is the key used in the map and is also passed to the
                        // Downloader, which reports it back through getIndex.
                        int index = getFileTable().addRow(info.getSubmissionId(), true, info.getFilename(), info.getFilePlainSize(), 0);
                        System.out.println("Creating Fidel connector for " + info.getFilename());
                        FidelConnector downloadConnector = new FidelConnector(serverUrl, contextRoot, info.getSubmissionId(), clientId, userName, sslContext);
                        System.out.println("Creating Downloader");
                        try {
                            // The context routes the downloader's dialogs, password access and
                            // error reports through this panel and its main window.
                            currentDownloader = new Downloader(downloadConnector, new DownloaderContext() {
                                @Override
                                public boolean getNewPassword() {
                                    // The new password is written into the field, which triggers
                                    // revalidation through the document listener. Returning false
                                    // on a cancelled dialog (null) tells the downloader that no
                                    // new password was given.
                                    String newPassword = DialogHelper.promptForPassword(Messages.getString("error.title.passwordnomatch"),
                                            StartPanel.this);
                                    StartPanel.this.setPassword(newPassword);
                                    return newPassword != null;
                                }

                                @Override
                                public String getPassword() {
                                    // Reads the field on each call, so the downloader always sees
                                    // the current text rather than a copy taken when it was built.
                                    return StartPanel.this.getPassword();
                                }

                                @Override
                                public void handleException(String message, Throwable t) {
                                    fidelMain.handleException(message, t);
                                }

                                @Override
                                public boolean promptYesNo(String text, String caption) {
                                    return DialogHelper.promptYesNo(caption, text, StartPanel.this);
                                }
                            }, index);
                            currentDownloader.setDestinationFolder(getDestinationFolder());
                            System.out.println(
                                    "Progress for " + currentDownloader.getDestinationFile().getName() + " is " + currentDownloader.getStatistics().getTransferProgress());
                            getFileTable().setProgress(currentDownloader.getIndex(), currentDownloader.getStatistics().getTransferProgress());
                            // A file already at 100 is locked and unchecked so it is not
                            // downloaded again. At 40, for example, the row stays selectable and
                            // checked.
                            if (currentDownloader.getStatistics().getTransferProgress() == 100) {
                                getFileTable().setSelectable(currentDownloader.getIndex(), false);
                                getFileTable().setShouldDownload(currentDownloader.getIndex(), false);
                            } else {
                                getFileTable().setSelectable(currentDownloader.getIndex(), true);
                                getFileTable().setShouldDownload(currentDownloader.getIndex(), true);
                            }
                            downloaders.put(index, currentDownloader);
                            currentDownloader = null;
                        } catch (IOException e) {
                            fidelMain.handleException(info.getFilename() + ":" + Messages.getString("error.io"), e);
                        } catch (UnexpectedDataException e) {
                            fidelMain.handleException(info.getFilename() + ":" + Messages.getString("error.unexpecteddata"), e);
                        }
                    }
                } catch (IOException e) {
                    // Reached when listing fails or a per-file connector cannot be created; the
                    // message is prefixed with the current destination folder.
                    fidelMain.handleException(getDestinationFolder() + ":" + Messages.getString("error.io"), e);
                    return;
                } catch (UnexpectedDataException e) {
                    fidelMain.handleException(Messages.getString("error.unexpecteddata"), e);
                    return;
                } catch (Throwable t) {
                    fidelMain.handleException(Messages.getString("error.unknown"), t);
                    return;
                } finally {
                    fidelMain.setBusy(false);
                }
            }
        };
        // Runs the loader on a new thread so the caller returns immediately while the busy flag
        // stays set.
        new Thread(fileLoaderThread).start();
    }

    /**
     * Built once on first call. Its five rows are, in order, the files panel, progress, table,
     * inputs and the download button. Only the table row has vertical weight, so it takes any
     * extra height.
     */
    private JPanel getCenterPanel() {
        if (centerPanel == null) {
            centerPanel = new JPanel();
            centerPanel.setOpaque(false);
            GridBagLayout gridBagLayout = new GridBagLayout();
            gridBagLayout.columnWidths = new int[] { 0, 0 };
            gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0 };
            gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
            gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE };
            centerPanel.setLayout(gridBagLayout);
            GridBagConstraints filesConstraints = new GridBagConstraints();
            filesConstraints.insets = new Insets(0, 0, 5, 0);
            filesConstraints.fill = GridBagConstraints.HORIZONTAL;
            filesConstraints.gridx = 0;
            filesConstraints.gridy = 0;
            centerPanel.add(getFilesPanel(), filesConstraints);
            // The bar's scale of 0 to 100 matches the percentage that getProgress returns.
            getProgressBar().setMaximum(100);
            GridBagConstraints progressConstraints = new GridBagConstraints();
            progressConstraints.insets = new Insets(0, 0, 5, 0);
            progressConstraints.fill = GridBagConstraints.HORIZONTAL;
            progressConstraints.gridx = 0;
            progressConstraints.gridy = 1;
            centerPanel.add(getProgressPanel(), progressConstraints);
            getFilesPanel().addRefreshBtnActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Ignored while a load is running, so that one loader fills the table.
                    if (fidelMain.isBusy()) {
                        return;
                    }
                    loadFileList();
                }
            });
            GridBagConstraints infoConstraints = new GridBagConstraints();
            infoConstraints.insets = new Insets(0, 0, 5, 0);
            infoConstraints.fill = GridBagConstraints.BOTH;
            infoConstraints.gridx = 0;
            infoConstraints.gridy = 2;
            centerPanel.add(getInfoPanel(), infoConstraints);
            GridBagConstraints inputConstraints = new GridBagConstraints();
            inputConstraints.insets = new Insets(0, 0, 5, 0);
            inputConstraints.fill = GridBagConstraints.BOTH;
            inputConstraints.gridx = 0;
            inputConstraints.gridy = 3;
            centerPanel.add(getInputPanel(), inputConstraints);
            GridBagConstraints navigationConstraints = new GridBagConstraints();
            navigationConstraints.fill = GridBagConstraints.BOTH;
            navigationConstraints.gridx = 0;
            navigationConstraints.gridy = 4;
            centerPanel.add(getNavigationPanel(), navigationConstraints);
        }
        return centerPanel;
    }

    private JPanel getInfoPanel() {
        if (infoPanel == null) {
            infoPanel = new JPanel();
            infoPanel.setOpaque(false);
            infoPanel.setLayout(new BorderLayout(0, 0));
            infoPanel.add(getScrollPane(), BorderLayout.CENTER);
        }
        return infoPanel;
    }

    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setOpaque(false);
            scrollPane.setViewportView(getFileTable());
        }
        return scrollPane;
    }

    public FileTable getFileTable() {
        if (fileTable == null) {
            fileTable = new FileTable();
            fileTable.setOpaque(false);
            // Any model change, whether from the loader or from the user toggling a row, re-runs
            // validation, because the selection check reads the table.
            fileTable.getModel().addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                    revalidateContent();
                }
            });
        }
        return fileTable;
    }

    /**
     * Lays out the destination label in row 0, the folder field and change button in row 1, the
     * password label in row 2 and the password field in row 3. Only column 0 stretches.
     */
    private JPanel getInputPanel() {
        if (inputPanel == null) {
            inputPanel = new JPanel();
            inputPanel.setOpaque(false);
            GridBagLayout gridBagLayout = new GridBagLayout();
            gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
            gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0 };
            gridBagLayout.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
            gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
            inputPanel.setLayout(gridBagLayout);
            GridBagConstraints tfDestinationConstraints = new GridBagConstraints();
            tfDestinationConstraints.insets = new Insets(0, 0, 5, 5);
            tfDestinationConstraints.fill = GridBagConstraints.HORIZONTAL;
            tfDestinationConstraints.gridx = 0;
            tfDestinationConstraints.gridy = 1;
            GridBagConstraints lblDestinationConstraints = new GridBagConstraints();
            lblDestinationConstraints.anchor = GridBagConstraints.WEST;
            lblDestinationConstraints.insets = new Insets(5, 5, 5, 5);
            lblDestinationConstraints.gridx = 0;
            lblDestinationConstraints.gridy = 0;
            inputPanel.add(getLblDestinationFile(), lblDestinationConstraints);
            GridBagConstraints btnChooseConstraints = new GridBagConstraints();
            btnChooseConstraints.insets = new Insets(0, 0, 5, 0);
            btnChooseConstraints.gridx = 1;
            btnChooseConstraints.gridy = 1;
            inputPanel.add(getTfDestinationFolder(), tfDestinationConstraints);
            inputPanel.add(getBtnChooseDestinationFile(), btnChooseConstraints);
            GridBagConstraints lblPasswordConstraints = new GridBagConstraints();
            lblPasswordConstraints.anchor = GridBagConstraints.WEST;
            lblPasswordConstraints.insets = new Insets(5, 5, 5, 5);
            lblPasswordConstraints.gridx = 0;
            lblPasswordConstraints.gridy = 2;
            inputPanel.add(getLblPassword(), lblPasswordConstraints);
            GridBagConstraints tfPasswordConstraints = new GridBagConstraints();
            tfPasswordConstraints.insets = new Insets(0, 0, 5, 5);
            tfPasswordConstraints.fill = GridBagConstraints.HORIZONTAL;
            tfPasswordConstraints.gridx = 0;
            tfPasswordConstraints.gridy = 3;
            inputPanel.add(getTfPassword(), tfPasswordConstraints);
        }
        return inputPanel;
    }

    private JTextField getTfDestinationFolder() {
        if (tfDestinationFile == null) {
            tfDestinationFile = new JTextField();
            // Read-only, so the folder can only be changed through the chooser button or
            // setDestinationFolder. This keeps every stored downloader in step with the field.
            tfDestinationFile.setEditable(false);
            tfDestinationFile.setColumns(20);
        }
        return tfDestinationFile;
    }

    private JButton getBtnChooseDestinationFile() {
        if (btnChooseDestinationFile == null) {
            btnChooseDestinationFile = new JButton(Messages.getString("$Change"));
            btnChooseDestinationFile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Ignored during a load, because the loader is still adding downloaders that
                    // setDestinationFolder would iterate over.
                    if (fidelMain.isBusy()) {
                        return;
                    }
                    try {
                        File destFolder = chooseDestinationFolder(getDestinationFolder());
                        // A cancelled dialog returns null, and a selection that is not an existing
                        // directory is also ignored; in both cases the current folder is kept.
                        if (destFolder == null || !destFolder.isDirectory()) {
                            return;
                        } else {
                            setDestinationFolder(destFolder);
                        }
                    } catch (Throwable t) {
                        fidelMain.handleException(Messages.getString("error.unknown"), t);
                    }
                }
            });
        }
        return btnChooseDestinationFile;
    }

    private JLabel getLblDestinationFile() {
        if (lblDestinationFile == null) {
            lblDestinationFile = new JFidelLabel(Messages.getString("$DestFile"));
        }
        return lblDestinationFile;
    }

    private JPanel getNavigationPanel() {
        if (navigationPanel == null) {
            navigationPanel = new JPanel();
            navigationPanel.setOpaque(false);
            GridBagLayout gridBagLayout = new GridBagLayout();
            gridBagLayout.columnWidths = new int[] { 0, 0 };
            gridBagLayout.rowHeights = new int[] { 0, 0 };
            gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
            gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
            navigationPanel.setLayout(gridBagLayout);
            GridBagConstraints buttonConstraints = new GridBagConstraints();
            buttonConstraints.anchor = GridBagConstraints.CENTER;
            buttonConstraints.gridx = 0;
            buttonConstraints.gridy = 0;
            navigationPanel.add(getBtnNext(), buttonConstraints);
        }
        return navigationPanel;
    }

    public JButton getBtnNext() {
        if (btnNext == null) {
            btnNext = new JFidelButton(Messages.getString("StartPanel.btnDownload"), "start_download", JButton.CENTER,
                    20, Color.WHITE);
        }
        return btnNext;
    }

    /**
     * Returns null for empty or whitespace-only text, which is what makes checkDestinationFile
     * fail.
     */
    public File getDestinationFolder() {
        if (getTfDestinationFolder().getText().trim().length() == 0) {
            return null;
        } else {
            return new File(getTfDestinationFolder().getText().trim());
        }
    }

    /**
     * Passing null only clears the field and leaves the downloaders unchanged. Otherwise each
     * downloader is pointed at the new folder and its row is refreshed with the same 100-percent
     * rule the loader uses, since progress depends on what is already in that folder.
     */
    public void setDestinationFolder(File destFolder) throws IOException, UnexpectedDataException {
        if (destFolder == null) {
            getTfDestinationFolder().setText("");
        } else {
            getTfDestinationFolder().setText(destFolder.getAbsolutePath());
            for (Downloader downloader : downloaders.values()) {
                downloader.setDestinationFolder(destFolder);
                System.out.println("Progress for " + downloader.getDestinationFile().getName() + " is " + downloader.getStatistics().getTransferProgress());
                getFileTable().setProgress(downloader.getIndex(), downloader.getStatistics().getTransferProgress());
                if (downloader.getStatistics().getTransferProgress() == 100) {
                    getFileTable().setSelectable(downloader.getIndex(), false);
                    getFileTable().setShouldDownload(downloader.getIndex(), false);
                } else {
                    getFileTable().setSelectable(downloader.getIndex(), true);
                    getFileTable().setShouldDownload(downloader.getIndex(), true);
                }
            }
        }
        // The text field has no document listener, so validation must be re-run here for the new
        // folder to enable or disable the button.
        revalidateContent();
    }

    private JLabel getLblPassword() {
        if (lblPassword == null) {
            lblPassword = new JFidelLabel(Messages.getString("$Password"));
        }
        return lblPassword;
    }

    private JPasswordField getTfPassword() {
        if (tfPassword == null) {
            tfPassword = new JPasswordField();
            // Each insert, removal or attribute change re-runs validation, so the button follows
            // the password as it is typed.
            tfPassword.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    revalidateContent();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    revalidateContent();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    revalidateContent();
                }
            });
        }
        return tfPassword;
    }

    /**
     * Synchronized because it is reached both from the event thread and from the loader thread
     * through the table model listener. When validation fails, the tooltip has already been set by
     * the check that failed.
     */
    private synchronized void revalidateContent() {
        if (!isContentValid()) {
            getBtnNext().setEnabled(false);
        } else {
            getBtnNext().setEnabled(true);
            getBtnNext().setToolTipText(Messages.getString("$Next"));
        }
    }

    private boolean isContentValid() {
        // Because && short-circuits, only the first failing check runs and writes its tooltip.
        // With an invalid password and no folder, for example, the tooltip names the password
        // problem.
        return checkPassword() && checkDestinationFile() && checkSelectedFiles();
    }

    private boolean checkSelectedFiles() {
    	// One checked row is enough; a table with zero rows gives false.
    	for (int index = 0; index < getFileTable().getRowCount(); index++) {
    		if (getFileTable().isShouldDownload(index)) return true;
    	}
    	getBtnNext().setToolTipText(Messages.getString("tooltip.selectOneFile"));
        return false;
	}

	private boolean checkPassword() {
        // The rule comes from FidelKeyGenerator; the tooltip appends its allowed character set so
        // the user sees what to type.
        if (!FidelKeyGenerator.validatePassword(getPassword())) {
            getBtnNext().setToolTipText(Messages.getString("tooltip.passwordCharacters") + FidelKeyGenerator.MESSAGE_PASSWORD_CHARACTER_SET);
            return false;
        }
        return true;
    }

    private boolean checkDestinationFile() {
        boolean result = getDestinationFolder() != null;
        if (!result) {
            getBtnNext().setToolTipText(Messages.getString("tooltip.noDestinationFile"));
        }
        return result;
    }

    public String getPassword() {
        // Builds a new String from the field's char array on each call.
        return new String(getTfPassword().getPassword());
    }

    public void setPassword(String newPassword) {
        // Triggers the password field's document listener, so validation runs again with the new
        // value.
        getTfPassword().setText(newPassword);
    }

    public File chooseDestinationFolder(File initialDirectory) {
        JFolderChooser fc = new JFolderChooser();

        /* Open the dialog at the current destination folder */
        if (initialDirectory != null) {
            fc.setCurrentDirectory(initialDirectory);
        } else {
            // Set to root folder
            fc.setCurrentDirectory(File.listRoots()[0]);
        }
        // Only an approved dialog returns the chosen file; a cancelled or closed dialog falls
        // through to null.
        int result = fc.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile();
        }

        return null;
    }

    private FilesPanel getFilesPanel() {
        if (filesPanel == null) {
            filesPanel = new FilesPanel();
            filesPanel.setOpaque(false);
        }
        return filesPanel;
    }

    private JPanel getProgressPanel() {
        if (progressPanel == null) {
            progressPanel = new JPanel();
            progressPanel.setOpaque(false);
            GridBagLayout gridBagLayout = new GridBagLayout();
            gridBagLayout.columnWidths = new int[] { 0, 0 };
            // Gives all extra width to column 1, so the progress bar stretches and the label keeps
            // its preferred width.
            gridBagLayout.columnWeights = new double[] { Double.MIN_VALUE, 1.0 };
            progressPanel.setLayout(gridBagLayout);
            GridBagConstraints labelConstraints = new GridBagConstraints();
            labelConstraints.fill = GridBagConstraints.HORIZONTAL;
            labelConstraints.insets = new Insets(5, 5, 5, 20);
            labelConstraints.gridx = 0;
            labelConstraints.gridy = 1;
            progressPanel.add(getLblProgress(), labelConstraints);
            GridBagConstraints barConstraints = new GridBagConstraints();
            barConstraints.fill = GridBagConstraints.HORIZONTAL;
            barConstraints.insets = new Insets(5, 5, 5, 5);
            barConstraints.gridx = 1;
            barConstraints.gridy = 1;
            progressPanel.add(getProgressBar(), barConstraints);
        }
        return progressPanel;
    }

    private JLabel getLblProgress() {
        if (lblProgress == null) {
            lblProgress = new JFidelLabel(Messages.getString("StartPanel.lblProgress.text"));
        }
        return lblProgress;
    }

    /**
     * Package-private so other classes in this package can drive the bar, whose maximum is set to
     * 100 in getCenterPanel.
     */
    JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar();
        }
        return progressBar;
    }

    public Downloader getDownloader(int index) {
        // Returns null for a row whose downloader failed to build, or for an index not in the map.
        return downloaders.get(index);
    }

    public int getProgress() {
        if (connectionInfoList == null) {
            return 0;
        }
        int totalDownloaders = connectionInfoList.size();
        int createdDownloaders = downloaders.size();
        // Counts finished downloaders as a share of all files. For example, 2 of 4 built gives 50.
        // An empty list gives 0.0/0, which is NaN, and casting NaN to int gives 0.
        int currentProgress = (int) ((double) createdDownloaders / totalDownloaders * 100);
        // read once: the loader thread clears the field while this runs on the event thread
        Downloader downloader = currentDownloader;
        if (downloader != null) {
            // The current downloader's initialization progress is scaled by the file count.
            // Continuing the example, if it reports 60, then 60/4 adds 15, for 65 in total.
            currentProgress += (int) ((double) downloader.getStatistics().getInitializationProgress() / totalDownloaders);
        }
        return currentProgress;
    }
}
