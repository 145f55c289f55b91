/*
 * Opens a GET connection and follows each redirect response by hand, resolving a Location header
 * against the current URL. It returns the connection once the status is below 300 or a 3xx has no
 * Location. download() then takes over that connection: it copies the body in 8 KB reads, calls
 * the listener after each chunk, and always disconnects. It deletes the file unless the whole body
 * arrived.
 */
package com.mivorio.dev455392.app1067059;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads: opening a connection that follows redirects, checking its content type, and
 * streaming its body into a file while reporting progress.
 */
final class HttpTransfer {
	/**
	 * The number of redirects followed before openConnection gives up.
	 */
	private static final int MAX_REDIRECTS = 5;

	/** Told how a transfer goes; it can stop the transfer. */
	interface TransferListener {
		/** Called every getChunkSize() bytes with the bytes so far; true stops the transfer. */
		boolean onProgress(long progressBytes);

		int getChunkSize();

		/** The body's length from Content-Length, or 0 when unknown; told before the first byte. */
		void setTotalBytes(long total);
	}

	private HttpTransfer() {}

	/**
	 * Opens an HTTP(S) connection for a GET of the URL and reads its response status, following
	 * redirects also across http and https, which HttpURLConnection does not do by itself.
	 *
	 * @param acceptHeader the Accept header, or null
	 * @param userAgent    the User-Agent header, or null for the default
	 * @throws IOException for a URL that is not http(s), too many redirects, or an error status
	 */
	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		URL location = new URL(url);
		// Each pass handles one response. With MAX_REDIRECTS 5, responses 1 to 5 may redirect; a
		// sixth redirect throws.
		for (int redirects = 0; ; redirects++) {
			URLConnection urlConnection = location.openConnection();
			if (!(urlConnection instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP URL: " + location);
			}
			HttpURLConnection connection = (HttpURLConnection) urlConnection;
			// Automatic redirects are turned off so that every hop, including a scheme change,
			// passes through this loop and its redirect count.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			// getResponseCode() sends the request. The connection returned to the caller has
			// therefore already been answered.
			int status = connection.getResponseCode();
			String target = connection.getHeaderField("Location");
			// A 3xx without a Location header is not followed. Since it is below 400, it is
			// returned like a success.
			if ((status >= 300) && (status < 400) && (target != null)) {
				connection.disconnect();
				if (redirects == MAX_REDIRECTS) {
					throw new IOException("Too many redirects: " + url);
				}
				// The two-argument URL constructor resolves a relative Location, such as "/a.mp3",
				// against the current URL's scheme and host.
				location = new URL(location, target);
				continue;
			}
			if (status >= 400) {
				connection.disconnect();
				// The message names the URL that failed, which after redirects may differ from the
				// one first asked for.
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + location);
			}
			return connection;
		}
	}

	/**
	 * True when the connection's Content-Type, without its parameters, is one of the types
	 * (compared ignoring case).
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		// Despite its name, the method only tests membership: the caller decides that the listed
		// types are the ones to refuse. A missing Content-Type header is never refused.
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		int end = contentType.indexOf(';');
		// Example: "Text/HTML; charset=utf-8" becomes "Text/HTML", which matches "text/html"
		// because case is ignored.
		String mimeType = ((end < 0) ? contentType : contentType.substring(0, end)).trim();
		for (String type : types) {
			if (mimeType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the connection's body into the file. When the listener stops the transfer, or the
	 * transfer fails, the partial file is deleted.
	 */
	static void download(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
		boolean complete = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			// getContentLength() gives -1 when the length is unknown. Clamping it gives the
			// listener the 0 its contract promises.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			int chunkSize = listener.getChunkSize();
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long bytes = 0;
			// Reports are spaced from the last report, not at fixed multiples. With a chunk of
			// 100000 and full 8192-byte reads, the first call comes at 106496 bytes and the next
			// at 212992. Bytes after the last boundary are never reported.
			long nextReport = chunkSize;
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
				bytes += read;
				if (bytes >= nextReport) {
					nextReport = bytes + chunkSize;
					if (listener.onProgress(bytes)) {
						// Returning here skips complete = true, so the finally block deletes the
						// partial file.
						return;
					}
				}
			}
			complete = true;
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			// The connection is always released here, so a caller of download() must not
			// disconnect it again or reuse it.
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
