/*
 * Opens the connection and checks the status and MIME type, then copies the body in 8 KB reads.
 * The listener sets the report interval, learns the total length and can cancel at each report.
 * Every way out (success, cancel or exception) passes through the finally, which disconnects and
 * deletes any part file.
 */
package com.ixmevan.suararingthonmebayilucu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP GET of a URL into a local file. The data goes to a ".part" file that is renamed once
 * complete, so a failed or cancelled download leaves no file behind.
 */
final class FileDownloadHelper
{
	interface DownloadListener
	{
		/** @return true when the download is cancelled */
		boolean onProgress(long downloadedBytes);
		void setTotalBytes(long bytes);
		int getChunkSize();
	}

	/**
	 * Reports progress after every chunk and at the end. A cancelled download returns normally.
	 * @throws IOException on a connection or write failure, an HTTP status other than 2xx or a
	 *                     response of an unacceptable MIME type
	 */
	static void download(String fromUri, File localFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
	{
		File partFile = new File(localFile.getPath() + ".part");
		HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
		try
		{
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int status = connection.getResponseCode();
			// Any 2xx passes: 204 / 100 is 2 and passes, while 304 gives 3 and throws.
			if (status / 100 != 2)
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			String contentType = connection.getContentType();
			// Parameters and case are dropped first, so "Audio/MPEG; charset=x" is matched as
			// "audio/mpeg". The set's entries must therefore be lowercase.
			if (contentType != null && unacceptableMimeTypes != null
				&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);

			// An unknown length is reported as 0
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			int chunkSize = listener.getChunkSize();
			long downloaded = 0;
			long reported = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
			{
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					downloaded += count;
					// With a chunk size of 100000 and full 8192-byte reads, the first report comes
					// after 13 reads, at 106496 bytes. A chunk size of 0 or less reports after
					// every read.
					if (downloaded - reported >= chunkSize)
					{
						reported = downloaded;
						if (listener.onProgress(downloaded)) return;
					}
				}
				// A last report goes out only for bytes not yet reported, so a download that ends
				// exactly on a report is not reported twice.
				if (reported != downloaded && listener.onProgress(downloaded)) return;
			}
			if (!partFile.renameTo(localFile))
				throw new IOException("Unable to write " + localFile);
		}
		finally
		{
			connection.disconnect();
			// After a successful rename no part file is left to find; after a failure or cancel
			// this removes the partial data.
			partFile.delete();
		}
	}
}
