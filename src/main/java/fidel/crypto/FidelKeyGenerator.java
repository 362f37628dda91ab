package fidel.crypto;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import fidel.client.applet.Messages;

import java.security.SecureRandom;

public class FidelKeyGenerator
{
	public static final String MESSAGE_PASSWORD_CHARACTER_SET =
		"'a'-'z', 'A'-'Z', '0'-'9', '+', ' '";
	
	public FidelKey generateKey(final String passwordString)
	{
		byte[] salt = new byte[7];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		return getKey(passwordString, salt);
	}
	
	public FidelKey getKey(final String passwordString, byte[] salt)
	{
		if (passwordString == null || passwordString.length() == 0)
			throw new IllegalArgumentException(
					Messages.getString("error.passwordempty")); //$NON-NLS-1$
		if (salt.length != 7)
			throw new IllegalArgumentException(
					Messages.getString("error.saltlength") + " " + salt.length); //$NON-NLS-1$ //$NON-NLS-2$
		
		byte[] encodedKeyBytes = new byte[16];
		System.arraycopy(salt, 0, encodedKeyBytes, 9, 7);
		
		// decode 12 character password string into 9 bytes using Base64 decoder
		String password = adjustPassword(passwordString);
		byte[] decode = Base64.decode(password);
		if (decode == null)
		{
			throw new IllegalArgumentException(Messages.getString("error.illegalchars")
				+ MESSAGE_PASSWORD_CHARACTER_SET + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		System.arraycopy(decode, 0, encodedKeyBytes, 0, 9);

		return new FidelKey(encodedKeyBytes);
	}
	
	
	/**
	 * Replace ' ' with '/' and make the password exactly 12 characters long.
	 * 
	 * @param passwordString The password from the user.
	 * @return Adjusted password, or null if the password is null or empty.
	 */
	protected static String adjustPassword(final String passwordString)
	{
		if (passwordString == null || passwordString.length() == 0)
			return null;
		String password = passwordString.replace(' ', '/');
		while (password.length() < 12)
			password += password;
		return password.substring(0,12);
	}
	
	/**
	 * Check if the password can be decoded.
	 * 
	 * @param passwordString The password to check.
	 * @return true if the password is valid.
	 */
	public static boolean validatePassword(final String passwordString)
	{
		String password = adjustPassword(passwordString);
		return password != null && Base64.decode(password) != null;
	}

}
