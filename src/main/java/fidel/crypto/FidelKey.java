package fidel.crypto;

import java.security.Key;
import java.util.Arrays;

/**
 * The secret key for FidelBox. Uses AES.
 * Also carries the client salt.
 */
public class FidelKey implements Key
{
	private final static long serialVersionUID = -9015262366250966643L;
	private final String algorithm = "AES"; //$NON-NLS-1$
	private final String format = "RAW"; //$NON-NLS-1$
	
	private byte[] encodedKeyBytes;
	
	FidelKey(byte[] encodedKeyBytes)
	{
		if (encodedKeyBytes.length != 16)
			throw new IllegalArgumentException("key bytes length must be 16");
		this.encodedKeyBytes = encodedKeyBytes;
	}
	
	public byte[] getSalt()
	{
		byte[] result = new byte[8];
		System.arraycopy(encodedKeyBytes, 8, result, 0, 8);
		return result;
	}
	
	public String getAlgorithm()
	{
		return algorithm;
	}
	
	public byte[] getEncoded()
	{
		// a copy: the JDK's ciphers zero the array they are given once they hold the key
		return encodedKeyBytes.clone();
	}
	
	public String getFormat()
	{
		return format;
	}
	
	/**
	 * Prints all 128 bits of the key; within the first 64 bits they are
	 * grouped by spaces so that it is easy to see whether the key is valid.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		int chars = 0;
		for (int i=0; i < 16; i++)
		{
			for (int bit=7; bit>=0; bit--)
			{
				if ((encodedKeyBytes[i] & (1<<bit)) > 0)
					builder.append("1");
				else
					builder.append("0");
				chars++;
				if (chars % 6 == 0 && chars <= 60 || chars == 64) 
					builder.append(" ");
			}
		}
		return builder.toString();
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((algorithm == null) ? 0 : algorithm.hashCode());
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + Arrays.hashCode(encodedKeyBytes);
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FidelKey other = (FidelKey) obj;
		if (algorithm == null)
		{
			if (other.algorithm != null)
				return false;
		}
		else if (!algorithm.equals(other.algorithm))
			return false;
		if (!Arrays.equals(encodedKeyBytes, other.encodedKeyBytes))
			return false;
		if (format == null)
		{
			if (other.format != null)
				return false;
		}
		else if (!format.equals(other.format))
			return false;
		return true;
	}
}
