/*
 * Talks to the download server over HTTPS POST for one submission and client: it builds
 * form-encoded request bodies, sends them to URLs derived from a changeable server address, and
 * parses submission metadata from response header fields. Metadata fetches run through
 * IoRetryOperationExecutor, whose recovery step calls renewConnectionParameters to ask a fixed
 * renewal service for a new address; a successful renewal replaces serverHostAddress, so every URL
 * built afterwards targets the new host. getInfo caches its result, while the open*Connection
 * methods hand back raw connections for the caller to read and close.
 */
package fidel.client.download;

import fidel.Constants;
import fidel.SubmissionHeader;
import fidel.client.ClientConstants;
import fidel.client.FidelConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

public class FidelConnector {
		
	private final long submissionId;
	private final String clientId;
	/**
	 * Null until getInfo first succeeds, then kept for the connector's lifetime.
	 */
	private ConnectionInfo info;
	/**
	 * Not final: renewConnectionParameters replaces it, and each URL getter reads it anew.
	 */
	private String serverHostAddress;
	private String contextRoot;
	private String userName;
	private SSLContext sslContext;

	public FidelConnector(String serverHostAddress, String contextRoot, long submissionId, String clientId, String userName, SSLContext sc) {
		this.submissionId = submissionId;
		this.clientId = clientId;
		this.serverHostAddress = serverHostAddress;
		this.userName = userName;
		this.contextRoot = contextRoot;
		this.sslContext = sc;
	}
	
	/**
	 * Only the first successful call contacts the server; later calls return the cached value.
	 * Metadata is requested as chunk 1 of the submission, and the header is built from the
	 * response's header fields rather than its body.
	 */
	public ConnectionInfo getInfo() throws UnexpectedDataException, IOException {
		if (info == null) {
			
			info = (ConnectionInfo) IoRetryOperationExecutor.execute(new RetryOperation() {

				public Object execute() throws IOException, UnexpectedDataException {
					System.out.println("Loading connection info data");
					String data = formatChunkRequestData(1);
					
					SubmissionHeader submissionInfo = null;							
					URLConnection conn = FidelConnection.sendHttpsPostRequest(getDownloadChunkUrl(), data, sslContext);
					
					System.out.println("Received response, type="+conn.getContentType());
					
					Properties header = readHeader(conn);
					
					// If the header fields do not form a valid submission header, the response
					// body is read as text and becomes the exception message, so the server's
					// wording reaches the caller; the executor does not retry
					// UnexpectedDataException.
					try {
						submissionInfo = new SubmissionHeader(header);
					} catch (UnexpectedDataException e) { // print response text
						StringBuffer msg = new StringBuffer();
						int c;
						while ((c=conn.getInputStream().read()) > 0)
							msg.append((char)c);		

						throw new UnexpectedDataException(msg.toString(), e);
					}
					
					closeConnection(conn);

					System.out.println("Successfully loaded connection info data");
					return new ConnectionInfo(clientId, submissionInfo);
				}

				// Called by the executor after an IOException; true means a new address was found,
				// so the retry runs without waiting.
				public boolean doRecovery() {
					return renewConnectionParameters();
				}
			});

		}
		
		
		return info;
	}

	public URL getDownloadChunkUrl() throws MalformedURLException {
		return new URL(serverHostAddress+"/"+contextRoot+"/"+ClientConstants.SERVER_PATH_DOWNLOAD_CHUNK);
	}
	
	public URL getDownloadKeyUrl() throws MalformedURLException {
		return new URL(serverHostAddress+"/"+contextRoot+"/"+ClientConstants.SERVER_PATH_DOWNLOAD_KEY);
	}
	
	public URL getFilelistUrl() throws MalformedURLException {
		return new URL(serverHostAddress+"/"+contextRoot+"/"+ClientConstants.SERVER_PATH_GET_FILES_FOR_CLIENT);		
	}
	
	public URL getConfirmUrl() throws MalformedURLException {
		return new URL(serverHostAddress+"/"+contextRoot+"/"+ClientConstants.SERVER_PATH_CONFIRM_RECEIPT);
	}
	
	/**
	 * Lists the submissions available to clientId. The body is split on <br>, e.g. 12<br>34<br>
	 * gives 12 and 34 because split drops the trailing empty piece; a body with no <br> yields an
	 * empty list. Each id is looked up by a new FidelConnector sharing this address and SSL
	 * context, so each getInfo call retries on its own.
	 */
	public List<ConnectionInfo> retrieveConnectionInfoList(final String clientId) throws UnexpectedDataException, IOException {
		
		Properties args = new Properties();
		args.setProperty(ClientConstants.CLIENT_ID, clientId);
		final String data = formatPostData(args);

		List<ConnectionInfo> connectionInfoList =  (List<ConnectionInfo>) IoRetryOperationExecutor.execute(new RetryOperation(){
		
			public boolean doRecovery() {
				return renewConnectionParameters();
			}

			public Object execute() throws IOException, UnexpectedDataException {

				List<ConnectionInfo> connectionInfoList = new ArrayList<ConnectionInfo>();

				URLConnection conn = FidelConnection.sendHttpsPostRequest(getFilelistUrl(), data, sslContext);

				StringBuffer returnText = new StringBuffer();
				int c;
				while ((c=conn.getInputStream().read()) > 0)
					returnText.append((char)c);		
				
				closeConnection(conn);
				
				if (returnText.toString().contains("<br>")) {
					String[] arr = returnText.toString().split("<br>");
					for (String submissionIdString : arr) {
						try {
							long submissionId = Long.parseLong(submissionIdString);
	
							FidelConnector fidelConnector = new FidelConnector(serverHostAddress, contextRoot, submissionId, clientId, userName, sslContext);
	
							ConnectionInfo connectionInfo = fidelConnector.getInfo();
							
							connectionInfoList.add(connectionInfo);
						} catch (NumberFormatException e) {
							System.out.println("Exception while parsing '"+returnText+"'");
							// One non-numeric piece aborts the whole list, and as an
							// UnexpectedDataException it is not retried.
							throw new UnexpectedDataException("Expected submission ID, but received: "+submissionIdString);
						}
					}
				}
				
				return connectionInfoList;
			}});
		

		return connectionInfoList;
	}

	/**
	 * Returns the connection unread and without retries; the caller reads the response and closes
	 * it.
	 */
	public URLConnection openKeySaltConnection(String[] chunkHashes) throws IOException {

		String data = formatKeyRequestData(chunkHashes);
		
		return FidelConnection.sendHttpsPostRequest(getDownloadKeyUrl(), data, sslContext);
	}

	public URLConnection openChunkConnection(int chunkId) throws IOException {
				
		String data = formatChunkRequestData(chunkId);

		return FidelConnection.sendHttpsPostRequest(getDownloadChunkUrl(), data, sslContext);
	}
	
	public URLConnection openConfirmConnection(String plainFileHash) throws IOException {
				
		String data = formatConfirmRequestData(plainFileHash);

		return FidelConnection.sendHttpsPostRequest(getConfirmUrl(), data, sslContext);
	}

	/**
	 * 
	 * @return all named header fields of the connection's response
	 */
	public Properties readHeader(URLConnection conn) {
		Properties result = new Properties();
		String headerName, headerValue;
		
		int i=0;
		while (true) {
			// Index 0 of an HTTP response is the status line, whose key is null but value is not,
			// so it is skipped rather than ending the loop; the loop stops at the first index
			// where both are null.
			headerName = conn.getHeaderFieldKey(i);
			headerValue = conn.getHeaderField(i);
			
			if ((headerName == null) && (headerValue == null))
				break;

			if (headerName != null)
				result.put(headerName, headerValue);

			i++;
		} 		
		return result;
	}

	/**
	 * 
	 * @return false if renew was unsucessful, true otherwise
	 */
	public boolean renewConnectionParameters() {
		// Returns true only when the renewal service answers HTTP 200 with a URL header that is
		// present and differs from the current address; an unchanged address gives false, so the
		// executor sleeps before its retry. I/O errors are printed and also give false.
		System.out.println("Getting new IP address for host from relaybox server");
		HttpURLConnection connection = null;
		try {
			connection = openRenewConnection();
			
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// someThing is wrong
				System.out.println("Renew connection parameters failed with response "+connection.getResponseMessage());
				return false;
			} 
			Properties header = readHeader(connection);

			header.store(System.out, "Renew Request Header:");

			String newServerHostAddress = header.getProperty(ClientConstants.HEADER_URL);
				
			if (newServerHostAddress == null)
				return false;
			
			if (newServerHostAddress.equals(serverHostAddress))
				return false;
			
			serverHostAddress = newServerHostAddress;
			return true;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends client id and user name to the renewal service; unlike the other requests it passes no
	 * SSL context.
	 */
	private HttpURLConnection openRenewConnection() throws IOException {
		
		Properties args = new Properties();		
		args.setProperty(ClientConstants.CLIENT_ID, clientId);
		args.setProperty(ClientConstants.USERNAME, userName);

		String data = formatPostData(args);
		
		return FidelConnection.sendHttpsPostRequest(new URL("https://www.relaybox.example/server.php?request=getuserip"), data, null);
	}
	
	private String formatChunkRequestData(int chunkId) throws UnsupportedEncodingException {
		String submissionIdStr = String.valueOf(submissionId);
		String clientIdStr = String.valueOf(clientId);
		String chunkIdStr = String.valueOf(chunkId);
		
		Properties args = new Properties();
		args.setProperty(Constants.SERVLET_PARAMETER_SUBMISSION_ID, submissionIdStr);
		args.setProperty(Constants.SERVLET_PARAMETER_CLIENT_ID, clientIdStr);
		args.setProperty(Constants.SERVLET_PARAMETER_CHUNK_ID, chunkIdStr);

		return formatPostData(args);
	}
	
	/**
	 * Chunk ids are 1-based: chunkHashes[0] goes under the CHUNK_MD constant plus ".1", so three
	 * hashes produce keys ending .1, .2 and .3.
	 */
	private String formatKeyRequestData(String[] chunkHashes) throws UnsupportedEncodingException {
		String submissionIdStr = String.valueOf(submissionId);
		String clientIdStr = String.valueOf(clientId);
		
		Properties args = new Properties();
		args.setProperty(Constants.SERVLET_PARAMETER_SUBMISSION_ID, submissionIdStr);
		args.setProperty(Constants.SERVLET_PARAMETER_CLIENT_ID, clientIdStr);
		for (int i=0; i < chunkHashes.length; i++) {
			int chunkId = i+1;
			String key = Constants.SERVLET_PARAMETER_CHUNK_MD+"."+chunkId;
			args.setProperty(key, chunkHashes[i]);
		}

		return formatPostData(args);
	}

	private String formatConfirmRequestData(String plainFileHash) throws IOException {
		String submissionIdStr = String.valueOf(submissionId);
		String clientIdStr = String.valueOf(clientId);
		
		Properties args = new Properties();
		args.setProperty(Constants.SERVLET_PARAMETER_SUBMISSION_ID, submissionIdStr);
		args.setProperty(Constants.SERVLET_PARAMETER_CLIENT_ID, clientIdStr);
		args.setProperty(Constants.SERVLET_PARAMETER_PLAIN_FILE_HASH, plainFileHash);

		return formatPostData(args);
	}
	
	/**
	 * Encodes each key and value with URLEncoder in UTF-8 and joins pairs with &, e.g. a space
	 * becomes +. Pair order follows Properties key-set iteration, which is hash order, not
	 * insertion order.
	 */
	private String formatPostData(Properties arguments) throws UnsupportedEncodingException {

		StringBuilder builder = new StringBuilder();

		Iterator itKeys = arguments.keySet().iterator();
		while (itKeys.hasNext()) {
			String key = (String) itKeys.next();
			String value = arguments.getProperty(key);

			if (builder.length() > 0 )
				builder.append("&");			

			builder.append(URLEncoder.encode(key, Constants.ENCODING_UTF8));
			builder.append("=");
			builder.append(URLEncoder.encode(value, Constants.ENCODING_UTF8));
		}
		return builder.toString();
	}

	/**
	 * Closing failures are only logged, so a response already read still counts as a success.
	 */
	private void closeConnection(URLConnection conn) {
		System.out.println("Close connection");
		try {
			conn.getInputStream().close();
		} catch (IOException e) {
			System.out.println("Closing connection failed");
			e.printStackTrace();
		}
		
	}
}
