/*
 * Encrypts and decrypts files, byte arrays and streams with the one key given at construction.
 * Each operation builds a fresh Cipher from that key, so calls share no cipher state. The file
 * methods open streams and hand them to the stream methods, which read 2048 bytes at a time and
 * close both streams when they finish. Checked JCE and I/O exceptions surface as
 * FidelCryptoException.
 */
package fidel.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class FidelCryptoEngine
{
	/**
	 * Every cipher this engine creates takes both its algorithm name and its key material from
	 * this field.
	 */
	private final FidelKey key;
	
	public FidelCryptoEngine(FidelKey key)
	{
		this.key = key;
	}
	
	public void encryptFile(File srcFile, File destFile) throws FidelCryptoException
	{
		try
		{
			// Opening the destination first creates or truncates it even if the source cannot be
			// opened; encryptStream closes both streams when it completes.
			FileOutputStream fout = new FileOutputStream(destFile);
			FileInputStream fin = new FileInputStream(srcFile);
			encryptStream(fin, fout);
		}
		catch (IOException e)
		{
			throw new FidelCryptoException(e);
		}
	}

	public void decryptFile(File srcFile, File destFile) throws FidelCryptoException
	{
		try
		{
			FileInputStream fin = new FileInputStream(srcFile);
			FileOutputStream fout = new FileOutputStream(destFile);
			decryptStream(fin, fout);
		}
		catch (IOException e)
		{
			throw new FidelCryptoException(e);
		}
	}

	public byte[] encryptBytes(byte[] bytes) throws FidelCryptoException
	{
		try
		{
			Cipher cipher = createEncryptionCipher();
			// A single doFinal call processes the whole array and returns the complete ciphertext.
			return cipher.doFinal(bytes);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new FidelCryptoException(e);
		}
		catch (BadPaddingException e)
		{
			throw new FidelCryptoException(e);
		}
	}


	public byte[] encryptBytes(byte[] bytes, int offset, int length) throws FidelCryptoException
	{
		try
		{
			Cipher cipher = createEncryptionCipher();
			// Only the range from offset to offset + length is used; for example, offset 4 and
			// length 16 encrypt indexes 4 through 19.
			return cipher.doFinal(bytes, offset, length);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new FidelCryptoException(e);
		}
		catch (BadPaddingException e)
		{
			throw new FidelCryptoException(e);
		}
	}

	public byte[] decryptBytes(byte[] bytes) throws FidelCryptoException
	{
		try
		{
			Cipher cipher = createDecryptionCipher();
			// A wrong key or altered ciphertext usually shows up here as BadPaddingException,
			// which is wrapped like the other failures.
			return cipher.doFinal(bytes);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new FidelCryptoException(e);
		}
		catch (BadPaddingException e)
		{
			throw new FidelCryptoException(e);
		}
	}

	
	public Cipher createEncryptionCipher() throws FidelCryptoException
	{
		try
		{
			// Giving only the algorithm name leaves mode and padding to the provider's defaults,
			// and createDecryptionCipher resolves the same name so both directions agree.
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher;
		}
		catch (InvalidKeyException e)
		{
			throw new FidelCryptoException(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new FidelCryptoException(e);
		}
		catch (NoSuchPaddingException e)
		{
			throw new FidelCryptoException(e);
		}
	}
	
	public void encryptStream(InputStream in, OutputStream out) throws FidelCryptoException
	{
		try
		{
			Cipher cipher = createEncryptionCipher();
			CipherOutputStream cos = new CipherOutputStream(out, cipher);
			byte[] buffer = new byte[2048]; // TODO: use variable buffer size
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1)
			{
				cos.write(buffer, 0, bytesRead);
			}
			// Closing the CipherOutputStream finishes the cipher and writes the last block to out;
			// without this the tail of the ciphertext would be lost.
			cos.close();
			out.close();
			in.close();
			Arrays.fill(buffer, (byte) 0);
		}
		catch (IOException e)
		{
			throw new FidelCryptoException(e);
		}
	}

	public Cipher createDecryptionCipher() throws FidelCryptoException
	{
		try
		{
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher;
		}
		catch (InvalidKeyException e)
		{
			throw new FidelCryptoException(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new FidelCryptoException(e);
		}
		catch (NoSuchPaddingException e)
		{
			throw new FidelCryptoException(e);
		}
	}


	public void decryptStream(InputStream in, OutputStream out) throws FidelCryptoException
	{
		try
		{
			Cipher cipher = createDecryptionCipher();
			byte[] buffer = new byte[2048]; // TODO: use variable buffer size
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1)
			{
				// A call to update can hold back a partial block until more input arrives or
				// doFinal runs.
				out.write(cipher.update(buffer, 0, bytesRead));
			}
			// doFinal emits the withheld bytes and checks the padding, so truncated or corrupted
			// input fails here.
			out.write(cipher.doFinal());
			out.flush();
			out.close();
			in.close();
		}
		catch (IllegalBlockSizeException e)
		{
			throw new FidelCryptoException(e);
		}
		catch (BadPaddingException e)
		{
			throw new FidelCryptoException(e);
		}
		catch (IOException e)
		{
			throw new FidelCryptoException(e);
		}
	}
}
