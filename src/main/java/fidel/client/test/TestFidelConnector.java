package fidel.client.test;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class TestFidelConnector
{
	public static void main(String[] args) throws Exception
	{
		// the address is a setting: the first argument, this one by default
		URL url = new URL(args.length > 0 ? args[0] : "http://192.168.0.123/fidelbox/index.php?request=testdownload");
		URLConnection conn = url.openConnection();
		InputStream in = conn.getInputStream();
		byte[] buf = new byte[4];
		int read;
		while ((read = in.read(buf,0,4)) > 0)
		{
			// a chunk id can arrive in pieces
			new DataInputStream(in).readFully(buf, read, 4 - read);
			int chunkId = ((buf[0] & 0xff) << 24) |
			((buf[1] & 0xff) << 16) |
		  	((buf[2] & 0xff) << 8) |
		  	((buf[3] & 0xff));
			System.out.println("Chunk IDs: " + chunkId);
		}
		in.close();
	}
}
