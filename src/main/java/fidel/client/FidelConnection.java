package fidel.client;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class FidelConnection {
	
	/**
	 * Accepts any host name, on the connections that trust the given store alone; all other
	 * https connections, such as the relay's, keep the default host name check.
	 */
	private static final HostnameVerifier ANY_HOST = new HostnameVerifier() {
	    @Override
	    public boolean verify(String hostname, SSLSession session) {
	        return true;
	    }
	};

	public static HttpsURLConnection sendHttpsPostRequest(URL url, String data,
			SSLContext sc) throws IOException {
		System.out.println("Sending data to " + url.toExternalForm());
		HttpsURLConnection result = (HttpsURLConnection) url.openConnection();
		if (sc != null) {
			System.out.println("Opening connection with provided SSL context");
			result.setSSLSocketFactory(sc.getSocketFactory());
			result.setHostnameVerifier(ANY_HOST);
		} else {
			System.out.println("Opening connection with default SSL context");
		}
		System.out.println("Connection opened to URL " + url.toExternalForm());
		result.setDoOutput(true);
		result.setConnectTimeout(ClientConstants.CONNECT_TIMEOUT);

		// Send request
		OutputStreamWriter writer = new OutputStreamWriter(result
				.getOutputStream());
		writer.write(data);
		writer.flush();
		return result;
	}

}
