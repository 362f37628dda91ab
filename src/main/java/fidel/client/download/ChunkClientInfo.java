package fidel.client.download;

import fidel.ChunkHeader;

import java.util.Properties;

/**
 * Client-side chunk record: the shared chunk header plus this client's encrypted digest and
 * processing state.
 */
public class ChunkClientInfo extends ChunkHeader {
	
	public enum State {
		DOWNLOADING, //!< Chunk is currently being downloaded
		DOWNLOADED, //!< Chunk has been downloaded  
		/**
		 * Constant names are the values stored under "chunk.<id>.state" and read back with
		 * valueOf, so renaming one, this spelling included, breaks parsing of saved data.
		 */
		VERYFIED, //!< Chunk has been downloaded and verified 
		DECRYPTING, //!< Chunk is currently being decrypted
		DECRYPTED, //!< Chunk has been downloaded and decrypted
		CLEANING, //!< Chunk is currently being cleaned
		READY, //!< Chunk has been downloaded, verified, decrypted, and cleaned
		CORRUPT //!< Chunk is corrupt 
	};
	
	/**
	 * Client private data
	 */
	private State state;
	private String encryptedMessageDigest;
		
	@Override
	public boolean parse(Properties properties, int chunkId) {

		// parse the common chunk properties
		if (!super.parse(properties, chunkId))
			return false;

		String encryptedMessageDigestProperty = properties.getProperty("chunk."+this.chunkId+".encryptedMessageDigest");
		String stateProperty = properties.getProperty("chunk." + this.chunkId + ".state");

		// A missing digest rejects the chunk even when the common properties parsed.
		if (encryptedMessageDigestProperty == null)
			return false;

		encryptedMessageDigest = encryptedMessageDigestProperty;
		
		// No state property means a fresh chunk, so DOWNLOADING. An unknown name makes valueOf
		// throw IllegalArgumentException rather than returning false.
		if (stateProperty != null)
			state = State.valueOf(stateProperty);
		else
			state = State.DOWNLOADING;
		
		return true;
	}

	/**
	 * @return the digest value of this chunk
	 */
	public String getEncryptedMessageDigest() {
		return encryptedMessageDigest;
	}

	/**
	 * Sets the digest value of this chunk.
	 */
	public void setEncryptedMessageDigest(String encryptedMessageDigest) {
		this.encryptedMessageDigest = encryptedMessageDigest;
	}

	/**
	 * 
	 * @return the chunk's state variable (downloaded, decrypted, cleaned...)
	 */
	public State getState() {
		return state;
	}
	
	private void setState(State state) {		
		this.state = state;
	}
	
	/**
	 * True for DOWNLOADED, VERYFIED, DECRYPTED and READY; DECRYPTING, CLEANING and CORRUPT count
	 * as not downloaded.
	 */
	public boolean isDownloaded() {
		
		if (state == null)
			return false;
		
		if (state == State.DECRYPTED)
			return true;
		
		if (state == State.DOWNLOADED)
			return true;
		
		if (state == State.VERYFIED)
			return true;
		
		if (state == State.READY)
			return true;
		
		return false;
	}
	
	public boolean isDecrypted() {
		
		if (state == null)
			return false;
		
		if (state.equals(State.DECRYPTED))
			return true;
		
		if (state.equals(State.READY))
			return true;
		
		return false;
	}
	
	public boolean isReady() {
		
		if (state == null)
			return false;
		
		if (state.equals(State.READY))
			return true;
				
		return false;
	}

	public void setStateDownloaded() {
		setState(State.DOWNLOADED);		
	}

	public void setStateDecrypting() {
		setState(State.DECRYPTING);		
	}

	public void setStateDecrypted() {
		setState(State.DECRYPTED);				
	}

	public void setStateCleaning() {
		setState(State.CLEANING);
	}

	public void setStateReady() {
		setState(State.READY);
	}

	public void setStateDownloading() {
		setState(State.DOWNLOADING);		
	}
	
	public void setStateCorrupt() {
		setState(State.CORRUPT);
	}

}
