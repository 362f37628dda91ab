/*
 * Unit of work for IoRetryOperationExecutor: execute performs it, doRecovery runs between failed
 * attempts.
 */
package fidel.client.download;

import java.io.IOException;

public interface RetryOperation {
	Object execute() throws IOException, UnexpectedDataException;
	boolean doRecovery();
}
