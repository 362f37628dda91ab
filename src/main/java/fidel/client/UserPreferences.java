/*
 * Holds the user's last download directory and loads it from properties; parse reports whether a
 * usable directory was found.
 */
package fidel.client;

import java.io.File;
import java.util.Properties;

public class UserPreferences {

	public static final String LAST_DOWNLOAD_DIRECTORY = "lastDownloadDirectory";

	private File lastDownloadDirectory;

	public UserPreferences() {
	}

	public File getLastDownloadDirectory() {
		return lastDownloadDirectory;
	}

	public void setLastDownloadDirectory(File lastDownloadDirectory) {
		this.lastDownloadDirectory = lastDownloadDirectory;
	}

	/**
	 * Returns false when the key is missing or names something that is not an existing directory.
	 * In the second case the field is still set to that path.
	 */
	public boolean parse(Properties userProperties) {
		if (userProperties.get(LAST_DOWNLOAD_DIRECTORY) == null) {
			return false;
		}
		this.lastDownloadDirectory = new File(
				(String) userProperties.get(LAST_DOWNLOAD_DIRECTORY));
		if (!this.lastDownloadDirectory.isDirectory()) {
			return false;
		}
		return true;

	}

}
