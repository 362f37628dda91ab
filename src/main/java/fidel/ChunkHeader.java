/*
 * Holds where one chunk lies and how long it is in three measures (plain, encrypted and block),
 * filled either by the full constructor or by parse from a Properties object. parse reads keys of
 * the form chunk.<id>.<field>. When the id argument is zero, it first takes the id from a
 * top-level "chunkId" property. The getters then return whatever was stored.
 */
package fidel;

import java.util.Properties;

public class ChunkHeader {

	protected int chunkId;
	protected long plainPos;
	protected long encryptedPos;
	protected long blockPos;
	protected long plainLength;
	protected long encryptedLength;
	protected long blockLength;

	public ChunkHeader() {
	}

	public ChunkHeader(int chunkId, long plainPos, long encryptedPos,
			long blockPos, long plainLength, long encryptedLength,
			long blockLength) {
		this.chunkId = chunkId;
		this.plainPos = plainPos;
		this.encryptedPos = encryptedPos;
		this.blockPos = blockPos;
		this.plainLength = plainLength;
		this.encryptedLength = encryptedLength;
		this.blockLength = blockLength;
	}

	/**
	 * Returns false without setting the six position and length fields when any of the six keys is
	 * missing, but this.chunkId has already been overwritten by then. Example: an id of 3 reads
	 * "chunk.3.plainPos", "chunk.3.encryptedPos" and so on. Each value must be a String holding a
	 * decimal number, or the cast or Long.valueOf throws.
	 */
	public boolean parse(Properties properties, int chunkId) {
		// Zero means the id comes from the properties; if "chunkId" is absent, Integer.valueOf
		// receives null and throws NumberFormatException.
		if (chunkId == 0) {
			Object chunkIdProperty = properties.get("chunkId");
			this.chunkId = Integer.valueOf((String) chunkIdProperty);
		} else {
			this.chunkId = chunkId;
		}
		String property = "chunk." + this.chunkId + ".";
		Object plainPosProperty = properties.get(property + "plainPos");
		Object encryptedPosProperty = properties
				.get(property + "encryptedPos");
		Object blockPosProperty = properties.get(property + "blockPos");
		Object plainLengthProperty = properties
				.get(property + "plainLength");
		Object encryptedLengthProperty = properties.get(property
				+ "encryptedLength");
		Object blockLengthProperty = properties.get(property + "blockLength");

		if (plainPosProperty == null || encryptedPosProperty == null
				|| blockPosProperty == null || plainLengthProperty == null
				|| encryptedLengthProperty == null
				|| blockLengthProperty == null)
			return false;

		this.plainPos = Long.valueOf((String) plainPosProperty);
		this.encryptedPos = Long.valueOf((String) encryptedPosProperty);
		this.blockPos = Long.valueOf((String) blockPosProperty);
		this.plainLength = Long.valueOf((String) plainLengthProperty);
		this.encryptedLength = Long.valueOf((String) encryptedLengthProperty);
		this.blockLength = Long.valueOf((String) blockLengthProperty);
		return true;
	}

	public int getChunkId() {
		return chunkId;
	}

	public long getPlainPos() {
		return plainPos;
	}

	public long getEncryptedPos() {
		return encryptedPos;
	}

	public long getBlockPos() {
		return blockPos;
	}

	public long getPlainLength() {
		return plainLength;
	}

	public long getEncryptedLength() {
		return encryptedLength;
	}

	public long getBlockLength() {
		return blockLength;
	}

}
