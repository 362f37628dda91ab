/*
 * Adds client-side settings to the shared Constants: applet parameter names, extra header names,
 * server request paths, and buffer, timeout and retry values. Because it extends Constants, the
 * shared values can also be reached through this class.
 */
package fidel.client;

import fidel.Constants;

public class ClientConstants extends Constants {

	public static final String APPLET_PARAM_SUBMISSION_ID = "paramSubmissionID";

	public static final String APPLET_PARAM_SERVER_URL = "paramServerUrl";

	public static final String APPLET_PARAM_CLIENT_ID = "paramClientID";

	public static final String APPLET_PARAM_CONTEXT_ROOT = "paramContextRoot";

	public static final String APPLET_PARAM_USER_NAME = "paramUserName";

	public static final String APPLET_PARAM_TRUSTSTORE = "paramTrustStore";

	public static final String HEADER_CONTENT_TYPE = "Content-Type";

	public static final String HEADER_URL = "Url";

	/**
	 * Each path already carries its query string, so any further parameter appended to it must
	 * begin with "&" rather than "?".
	 */
	public static final String SERVER_PATH_CONFIRM_RECEIPT = "index.php?request=confirm";

	public static final String SERVER_PATH_DOWNLOAD_KEY = "index.php?request=getkey";

	public static final String SERVER_PATH_DOWNLOAD_CHUNK = "index.php?request=getchunk";

	public static final String SERVER_PATH_GET_FILES_FOR_CLIENT = "index.php?request=getfilesforclient";

	public static final String CLIENT_ID = "client_id";

	public static final String USERNAME = "username";

	/**
	 * 1024 * 512 = 524,288 bytes, that is 512 KiB.
	 */
	public static final int BUFFER_SIZE = 1024 * 512;

	/**
	 * Passed to setConnectTimeout, which takes milliseconds, so this is 8 seconds.
	 */
	public static final int CONNECT_TIMEOUT = 8000;

	public static final int MAX_RETRIES = 10;

	/**
	 * 1000 * 30 = 30,000 milliseconds, that is 30 seconds.
	 */
	public static final long SLEEP_MILLIS_BEFORE_RETRY = 1000 * 30;

	public static final String GET_IP_FROM_CENTRAL_SERVER_URL = "https://www.central-server.example/server.php?request=getuserip";

}
