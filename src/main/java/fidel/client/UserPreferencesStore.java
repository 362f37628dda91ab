/*
 * Loads and saves UserPreferences in .fidelbox/.fidel.properties under the user's home directory,
 * creating the file if needed. getUserPreferences loads once and caches the result.
 * saveUserPreferences writes that cached object, so it must follow a getUserPreferences call.
 */
package fidel.client;

import fidel.util.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserPreferencesStore {

	private UserPreferences userPreferences;

	public UserPreferencesStore() {
		super();
	}

	public UserPreferences getUserPreferences() throws IOException {
		if (userPreferences == null) {
			userPreferences = loadUserPreferences();
		}
		return userPreferences;
	}

	private UserPreferences loadUserPreferences() throws IOException {
		File prefFile = LocalFileStore.getLocalFile(".fidel.properties",
				".fidelbox", true);
		OrderedProperties userProperties = new OrderedProperties();
		FileInputStream fin = new FileInputStream(prefFile);
		userProperties.load(fin);
		fin.close();
		UserPreferences result = new UserPreferences();
		// An empty file, or one naming no existing directory, falls back to the home directory.
		if (!result.parse(userProperties)) {
			result = createDefaultUserPreferences();
		}
		return result;
	}

	private UserPreferences createDefaultUserPreferences() {
		UserPreferences result = new UserPreferences();
		result.setLastDownloadDirectory(new File(System
				.getProperty("user.home")));
		return result;
	}

	public void saveUserPreferences() throws IOException {
		OrderedProperties store = new OrderedProperties();
		// The path is written in canonical form, with relative parts and symbolic links resolved.
		// A null cached object or null directory makes this throw NullPointerException.
		store.put(UserPreferences.LAST_DOWNLOAD_DIRECTORY, userPreferences
				.getLastDownloadDirectory().getCanonicalPath());

		File prefFile = LocalFileStore.getLocalFile(".fidel.properties",
				".fidelbox", true);
		// Opening the stream truncates the file, so only the one key put into store is kept, and
		// any other keys in the file are lost.
		FileOutputStream fout = new FileOutputStream(prefFile);
		store.store(fout, "Fidel File Delivery Applet Preferences");
		fout.close();
	}

}
