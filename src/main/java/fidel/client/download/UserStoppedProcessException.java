/*
 * Unchecked exception carrying an optional message and cause; as a RuntimeException it propagates
 * through methods that declare no throws clause.
 */
package fidel.client.download;

public class UserStoppedProcessException extends RuntimeException {

	private static final long serialVersionUID = -3459783331964182510L;

	public UserStoppedProcessException() {
		super();
	}

	public UserStoppedProcessException(String message) {
		super(message);
	}

	public UserStoppedProcessException(Throwable cause) {
		super(cause);
	}

	public UserStoppedProcessException(String message, Throwable cause) {
		super(message, cause);
	}
	


}
