/*
 * Checks the password-based key derivation and the engine built on its key, using only the public
 * calls: the key from generateKey must equal the one getKey rebuilds from the same password and
 * the salt cut out of the key's encoding. It then sends one input through bytes, streams and files
 * and expects the input back each time. The last two tests cover a wrong key and passwords outside
 * the allowed characters.
 */
package fidel.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FidelCryptoTest {

	/**
	 * Seven bytes, the salt length getKey accepts; the last test shows that an eight-byte salt is
	 * refused.
	 */
	private static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7 };

	@Test
	void roundTripThroughBytesStreamsAndFilesGivesBackTheInput(@TempDir Path dir) throws Exception {
		FidelKeyGenerator generator = new FidelKeyGenerator();
		FidelKey generated = generator.generateKey("secret pass");
		byte[] salt = new byte[7];
		System.arraycopy(generated.getEncoded(), 9, salt, 0, 7);
		// the receiver derives the same key from the password and the salt alone
		assertEquals(generated, generator.getKey("secret pass", salt));

		FidelCryptoEngine engine = new FidelCryptoEngine(generated);
		byte[] plain = "some plain text that spans more than one AES block".getBytes("UTF-8");
		byte[] encrypted = engine.encryptBytes(plain);
		// The output is padded to the next multiple of 16, with a whole extra block when the
		// length is already a multiple: the 50-byte text gives 16 * (3 + 1) = 64 bytes.
		assertEquals(16 * (plain.length / 16 + 1), encrypted.length);
		assertArrayEquals(plain, engine.decryptBytes(encrypted));
		// Equal output for the same key and input shows that encryption is deterministic, and that
		// the offset-and-length form over the whole array matches the plain form.
		assertArrayEquals(encrypted, engine.encryptBytes(plain, 0, plain.length));

		ByteArrayOutputStream encryptedOut = new ByteArrayOutputStream();
		engine.encryptStream(new ByteArrayInputStream(plain), encryptedOut);
		ByteArrayOutputStream decryptedOut = new ByteArrayOutputStream();
		engine.decryptStream(new ByteArrayInputStream(encryptedOut.toByteArray()), decryptedOut);
		assertArrayEquals(plain, decryptedOut.toByteArray());

		File src = dir.resolve("plain.bin").toFile();
		File enc = dir.resolve("plain.enc").toFile();
		File dec = dir.resolve("plain.dec").toFile();
		// 5000 zero bytes, so the file spans many cipher blocks.
		Files.write(src.toPath(), new byte[5000]);
		engine.encryptFile(src, enc);
		engine.decryptFile(enc, dec);
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dec.toPath()));
	}

	@Test
	void wrongKeyIsRefused() throws Exception {
		FidelKeyGenerator generator = new FidelKeyGenerator();
		// Both keys share one salt, so only the password differs between them.
		byte[] encrypted = new FidelCryptoEngine(generator.getKey("right", SALT)).encryptBytes(new byte[40]);
		FidelCryptoEngine wrong = new FidelCryptoEngine(generator.getKey("wrong", SALT));
		assertThrows(FidelCryptoException.class, () -> wrong.decryptBytes(encrypted));
	}

	@Test
	void passwordsOutsideTheCharacterSetAreRefused() {
		// Letters, digits, space and plus pass; a hyphen or the empty string fails, and getKey
		// then throws rather than deriving a key.
		assertTrue(FidelKeyGenerator.validatePassword("aZ09 +"));
		assertFalse(FidelKeyGenerator.validatePassword("pass-word"));
		assertFalse(FidelKeyGenerator.validatePassword(""));
		FidelKeyGenerator generator = new FidelKeyGenerator();
		assertThrows(IllegalArgumentException.class, () -> generator.getKey("pass-word", SALT));
		assertThrows(IllegalArgumentException.class, () -> generator.getKey("", SALT));
		assertThrows(IllegalArgumentException.class, () -> generator.getKey("password", new byte[8]));
	}
}
