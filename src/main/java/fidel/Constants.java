/*
 * Shared string constants for the character encoding, the digest algorithm, content types, HTTP
 * header names and servlet parameter names. ClientConstants extends this class to add client-only
 * values.
 */
package fidel;

public class Constants {

	/**
	 * "UTF8" is an alias that Java's charset lookup accepts for UTF-8.
	 */
	public static final String ENCODING_UTF8 = "UTF8";

	public static final String ALGORITHM_MESSAGE_DIGEST_5 = "MD5";

	// content types
	public static final String MIME_TYPE_FIDEL_CHUNK = "application/fidel-chunk";
	public static final String MIME_TYPE_FIDEL_KEY_SALT = "application/fidel-key-salt";
	public static final String MIME_TYPE_FIDEL_CHUNK_IDS = "application/fidel-chunk-ids";

	// http headers
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_KEY_DIGEST = "Key-Digest";

	// servlet parameters
	public static final String SERVLET_PARAMETER_SUBMISSION_ID = "submission-id";
	public static final String SERVLET_PARAMETER_CHUNK_ID = "chunk-id";
	public static final String SERVLET_PARAMETER_CLIENT_ID = "client-id";
	public static final String SERVLET_PARAMETER_CHUNK_MD = "chunk-message-digest";
	public static final String SERVLET_PARAMETER_PLAIN_FILE_HASH = "plain-file-hash";
}
