/*
 * Runs a RetryOperation, repeating it after each IOException until it returns a non-null value or
 * ClientConstants.MAX_RETRIES retries have failed. Between attempts it calls doRecovery and sleeps
 * SLEEP_MILLIS_BEFORE_RETRY only when recovery reports failure; UnexpectedDataException passes
 * straight through.
 */
package fidel.client.download;

import fidel.client.ClientConstants;

import java.io.IOException;

public class IoRetryOperationExecutor {

	public static Object execute(RetryOperation op) throws IOException, UnexpectedDataException {
		int numberOfRetries = 0;
		Object retVal = null;
		while (retVal == null) {
			try {	
				retVal = op.execute();
			} catch (IOException exception) {

				++numberOfRetries;
				// With MAX_RETRIES of 3, the fourth failed attempt raises the count to 4, which
				// exceeds 3, so that IOException is rethrown after four attempts in total.
				if (numberOfRetries > ClientConstants.MAX_RETRIES) {
					System.out.println("Could not connect: Abandoning after "+(numberOfRetries-1)+" retries");
					throw exception; // client shouldn't retry anymore
				}
				
				exception.printStackTrace();

				if (!op.doRecovery()) {
					System.out.println("Waiting "+ClientConstants.SLEEP_MILLIS_BEFORE_RETRY+" milliseconds before retry");
					try {
						Thread.sleep(ClientConstants.SLEEP_MILLIS_BEFORE_RETRY);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} else {
					System.out.println("Recovery was successful, doing a retry immediately");
				}

				System.out.println("Starting connection retry #"+numberOfRetries);
			}
		}
		return retVal;
	}
}
