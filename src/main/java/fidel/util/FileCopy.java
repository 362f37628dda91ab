/*
 * Copies one file's bytes into another through NIO channel transfer, closing the output stream and
 * then the input stream even when the copy throws.
 */
package fidel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileCopy {

	/**
	 * Copies source to target through file channels, replacing what target held.
	 */
	public static void fastCopy(File source, File target) throws IOException {
		FileInputStream in = new FileInputStream(source);
		try {
			FileOutputStream out = new FileOutputStream(target);
			try {
				FileChannel inChannel = in.getChannel();
				FileChannel outChannel = out.getChannel();
				long size = inChannel.size();
				long position = 0;
				// transferTo may move fewer bytes than asked, so each returned count is added to
				// position until the size read at the start is reached. An empty source skips the
				// loop and leaves an empty target.
				while (position < size) {
					position += inChannel.transferTo(position, size - position, outChannel);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
