/*
 * Runs as an AsyncTask that handles one stream URL. doInBackground derives the status-page URL
 * from that URL, downloads the page and parses it, leaving the URL and an error code in fields.
 * onPostExecute, on the main thread, then passes either the parsed StreamInfo, or the URL and the
 * code, to the callback. The code is the HTTP status for a non-200 answer, or one of the negative
 * constants when the server can't be reached or the page doesn't parse.
 */
package com.mivorio.dev455392.app1067059;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTCAST status page (/7.html on the stream's server) and hands its
 * StreamInfo to the callback, or the stream's URL to its error path.
 */
public class ShoutcastTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * The timeout applies separately to connecting and to reading, so a stalled server fails after
     * 15 seconds of either.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * These codes are negative, so they can't be mistaken for HTTP status codes passed through the
     * same field.
     */
    private static final int UNREACHABLE = -1;
    private static final int NOT_A_STATUS_PAGE = -3;

    private final MetadataTask.PlaylistCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible to the main thread.
     */
    private String url;
    private int errorCode;

    public ShoutcastTask(MetadataTask.PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Only the first URL is used.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the status page only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 becomes the error code, for example 404.
                    errorCode = connection.getResponseCode();
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                // disconnect runs whether the status check returns early or reading throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a malformed URL as well as connection and read failures.
            errorCode = UNREACHABLE;
            return null;
        }
        StreamInfo info = parse(page);
        if (info == null)
            errorCode = NOT_A_STATUS_PAGE;
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null)
            callback.onStreamInfo(info);
        else
            callback.onError(url, errorCode);
    }

    /**
     * The page's text is currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle (the title may hold commas); null when it is not that.
     */
    private static StreamInfo parse(String page) {
        // Tags are stripped first, then the text is split into at most seven parts so that commas
        // stay inside the title. For example, "<body>3,1,10,100,2,128,A, B</body>" gives six
        // numbers and the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven parts, as with an empty page or raw stream bytes, means the text is not
        // a status page.
        if (fields.length != 7)
            return null;
        int[] numbers = new int[6];
        try {
            // Each of the first six fields must be a decimal int after trimming; one bad field
            // rejects the whole page.
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            // The whole body is buffered in memory before it is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
