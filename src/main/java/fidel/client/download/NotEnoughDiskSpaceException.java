/*
 * Subclass of IOException, so any catch of IOException also catches it, including the retry loop
 * in IoRetryOperationExecutor when thrown inside an operation.
 */
package fidel.client.download;

import java.io.IOException;

public class NotEnoughDiskSpaceException extends IOException {
	private static final long serialVersionUID = 7771702174601020178L;

	public NotEnoughDiskSpaceException() {
		super();
	}

	public NotEnoughDiskSpaceException(String message) {
		super(message);
	}
	
	public NotEnoughDiskSpaceException(Throwable cause) {
		super(cause.getMessage());
	}

	public NotEnoughDiskSpaceException(String message, Throwable cause) {
		super(message);
	}


}
