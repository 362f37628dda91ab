/*
 * Checked exception FidelConnector throws when a server response cannot be parsed;
 * IoRetryOperationExecutor passes it on instead of retrying.
 */
package fidel.client.download;

public class UnexpectedDataException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public UnexpectedDataException() {
		super();
	}
	public UnexpectedDataException(String message) {
		super(message);
	}
	public UnexpectedDataException(Throwable cause) {
		super(cause);
	}
	public UnexpectedDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
