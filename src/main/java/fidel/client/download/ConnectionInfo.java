/*
 * Pairs a client id with one submission's header and exposes the submission's metadata through
 * read-only getters that delegate to that header; toString lists the same fields, one "name:
 * value" pair per line.
 */
package fidel.client.download;

import fidel.SubmissionHeader;

public final class ConnectionInfo {
	
	private final String clientId;
	/**
	 * Set only by the constructor; every getter except getClientId reads through it, so a null
	 * header makes those getters throw NullPointerException.
	 */
	private SubmissionHeader submission;
	
	public ConnectionInfo(String clientId, SubmissionHeader header) {
		this.clientId = clientId;
		submission = header;
	}
		
	public String getClientId() {
		return clientId;
	}
	
	public String getFilename() {
		return submission.getFilename();
	}
	
	public long getFilePlainSize() {
		return submission.getFilePlainLength();
	}
	
	public long getFileEncryptedSize() {
		return submission.getFileEncryptedLength();
	}
		
	public int getChunkCount() {
		return submission.getChunkCount();
	}
	
	public String getComment() {
		return submission.getComment();
	}
	
	public long getFileBlockSize() {
		return submission.getFileBlockLength();
	}
		
	public long getSubmissionId() {
		return submission.getId();
	}
		
	@Override
	public String toString() {
		return new StringBuilder()
		.append("submissionId: ").append(submission.getId()).append("\n")
		.append("clientId: ").append(clientId).append("\n")
		.append("filename: ").append(submission.getFilename()).append("\n")
		.append("filePlainSize: ").append(submission.getFilePlainLength()).append("\n")
		.append("fileEncryptedSize: ").append(submission.getFileEncryptedLength()).append("\n")
		.append("fileBlockSize: ").append(submission.getFileBlockLength()).append("\n")
		.append("chunkCount: ").append(submission.getChunkCount()).append("\n")
		.append("comment: ").append(submission.getComment()).append("\n")
		.toString();
	}

	public String getFilePlainDigest() {
		return submission.getFilePlainDigest();
	}
}
