/*
 * Builds an immutable description of one submitted file from a Properties header. It parses and
 * checks each required field in turn and stops at the first bad one with UnexpectedDataException.
 * The file name is URL-decoded as UTF-8 and a missing comment becomes empty. All fields are final
 * and are read through getters only.
 */
package fidel;

import fidel.client.download.UnexpectedDataException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

public class SubmissionHeader {

	protected final long id;
	protected final String filename;
	protected final long filePlainLength;
	protected final long fileEncryptedLength;
	protected final long fileBlockLength;
	protected final int chunkCount;
	protected final String comment;
	protected final String filePlainDigest;

	/**
	 * Fields are checked in a fixed order: id, fileName, the three lengths, chunkCount, comment
	 * and then filePlainDigest. A missing numeric key passes null to Long.valueOf or
	 * Integer.valueOf, which throws NumberFormatException, so the message reads "got null".
	 * UnsupportedEncodingException can only come from the decode call.
	 */
	public SubmissionHeader(Properties header)
			throws UnexpectedDataException, UnsupportedEncodingException {
		try {
			this.id = Long.valueOf(header.getProperty("id"));
		} catch (NumberFormatException e) {
			throw new UnexpectedDataException(
					"Could not parse property 'id', expected 'long', got "
							+ header.getProperty("id"));
		}

		if (header.getProperty("fileName") == null) {
			throw new UnexpectedDataException(
					"Could not find property 'fileName'");
		}
		// URL decoding turns "+" into a space and %XX escapes into UTF-8 bytes, so
		// "my%20file+1.txt" becomes "my file 1.txt". A malformed escape makes URLDecoder throw
		// IllegalArgumentException, which is not wrapped.
		this.filename = URLDecoder.decode(header.getProperty("fileName"),
				"UTF-8");

		try {
			this.filePlainLength = Long
					.valueOf(header.getProperty("filePlainLength"));
		} catch (NumberFormatException e) {
			throw new UnexpectedDataException(
					"Could not parse property 'filePlainLength', expected 'long', got "
							+ header.getProperty("filePlainLength"));
		}

		try {
			this.fileEncryptedLength = Long
					.valueOf(header.getProperty("fileEncryptedLength"));
		} catch (NumberFormatException e) {
			throw new UnexpectedDataException(
					"Could not parse property 'fileEncryptedLength', expected 'long', got "
							+ header.getProperty("fileEncryptedLength"));
		}

		try {
			this.fileBlockLength = Long
					.valueOf(header.getProperty("fileBlockLength"));
		} catch (NumberFormatException e) {
			throw new UnexpectedDataException(
					"Could not parse property 'fileBlockLength', expected 'long', got "
							+ header.getProperty("fileBlockLength"));
		}

		try {
			this.chunkCount = Integer.valueOf(header.getProperty("chunkCount"));
		} catch (NumberFormatException e) {
			throw new UnexpectedDataException(
					"Could not parse property 'chunkCount', expected 'int', got "
							+ header.getProperty("chunkCount"));
		}

		// Unlike every other field, comment is optional and defaults to the empty string.
		if (header.get("comment") == null) {
			this.comment = "";
		} else {
			this.comment = (String) header.get("comment");
		}

		if (header.get("filePlainDigest") == null) {
			throw new UnexpectedDataException(
					"Could not find property 'filePlainDigest'");
		}
		this.filePlainDigest = (String) header.get("filePlainDigest");
	}

	public long getId() {
		return id;
	}

	public String getFilename() {
		return filename;
	}

	public long getFilePlainLength() {
		return filePlainLength;
	}

	public long getFileEncryptedLength() {
		return fileEncryptedLength;
	}

	public long getFileBlockLength() {
		return fileBlockLength;
	}

	public int getChunkCount() {
		return chunkCount;
	}

	public String getComment() {
		return comment;
	}

	public String getFilePlainDigest() {
		return filePlainDigest;
	}
}
