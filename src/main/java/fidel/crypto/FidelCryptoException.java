/*
 * Checked exception the crypto engine throws, wrapping the JCE and I/O exceptions it catches with
 * the original kept as cause.
 */
package fidel.crypto;

public class FidelCryptoException extends Exception
{

	private static final long serialVersionUID = 7933364872115939690L;

	public FidelCryptoException()
	{
		super();
	}


	public FidelCryptoException(String message, Throwable cause)
	{
		super(message,cause);
	}


	public FidelCryptoException(String message)
	{
		super(message);
	}


	public FidelCryptoException(Throwable cause)
	{
		super(cause);
	}
}
