/*
 * Resolves a file under the user's home directory, optionally inside a subdirectory that is
 * created on demand. It returns the file if it exists, or if it may be and can be created.
 */
package fidel.client;

import java.io.File;
import java.io.IOException;

public class LocalFileStore {

	/**
	 * Returns null only when the file is absent and createIfNotExists is false. A null
	 * directoryStr puts the file directly in the home directory. Example: ("a.txt", "dir", true)
	 * yields <home>/dir/a.txt.
	 */
	public static File getLocalFile(String fileStr, String directoryStr,
			boolean createIfNotExists) throws IOException {
		String homeDirStr = System.getProperty("user.home");
		File homeDir = new File(homeDirStr);
		if (!homeDir.isDirectory()) {
			throw new IOException("Cannot access user home " + homeDirStr);
		}
		File localDir = null;
		if (directoryStr != null) {
			String localDirStr = homeDirStr + File.separatorChar + directoryStr;
			localDir = new File(localDirStr);
			if (localDir.exists() && !localDir.isDirectory()) {
				throw new IOException(localDirStr + " is not a directory");
			}
			if (!localDir.exists() && !localDir.mkdirs()) {
				throw new IOException("Cannot create directory " + localDirStr);
			}
		} else {
			localDir = homeDir;
		}
		File result = new File(localDir, fileStr);
		if (result.exists())
			return result;
		if (createIfNotExists) {
			// createNewFile returns false if the file appeared between the exists check and this
			// call, and that case is reported as an error.
			if (!result.createNewFile())
				throw new IOException("Cannot create file in user home "
						+ result.getAbsolutePath());
			return result;
		}
		return null;
	}

}
