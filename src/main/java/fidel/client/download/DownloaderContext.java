package fidel.client.download;

/**
 * How the download reaches the user: passwords, yes/no decisions and error reports.
 */
public interface DownloaderContext {

	public boolean getNewPassword();

	public void handleException(String message, Throwable exception);

	/**
	 * called, if there is a yes/no decision which must be retrieved from the user
	 * @param text
	 * @param caption
	 * @return yes: true no: false
	 */
	public boolean promptYesNo(String text, String caption);

	public String getPassword();
}
