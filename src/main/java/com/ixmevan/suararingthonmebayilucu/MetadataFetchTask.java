/*
 * Requests the stream server's status page on a background thread, parses the body into a
 * ShoutcastInfo and reports it on the main thread. A failure is recorded in the url and error
 * fields during the background work. onPostExecute reads those fields to call onError before
 * onResult receives an empty info.
 */
package com.ixmevan.suararingthonmebayilucu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server: the 7.html page at the root of the
 * stream's host and port, whose body is one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The listener is called on the main thread; a cancelled task calls it not at all.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** The server answered, but with an HTTP error instead of the status page. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or the answer could not be read. */
    private static final int ERROR_IO = -2;
    /** The page holds no status line. */
    static final int ERROR_BAD_STATUS = -3;

    /**
     * Receives the stream's status. On a failure onError comes first, then onResult with
     * ShoutcastInfo.empty(), so the screen still gets its answer.
     */
    interface ResultListener {
        void onResult(ShoutcastInfo info);

        /**
         * @param url the stream URL the task was given
         * @param error ERROR_NO_STATUS_PAGE or ERROR_BAD_STATUS when the server answered without
         *        a status (it is no SHOUTcast server: asking again will not help), ERROR_IO when it
         *        could not be reached or read
         */
        void onError(String url, int error);
    }

    private final ResultListener listener;
    private String url;
    /**
     * Stays 0 on success and is set to one of the ERROR_ codes just before doInBackground returns
     * null.
     */
    private int error;

    MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the page to a browser and the audio to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            String html = page.toString("UTF-8");
            // The tags are searched in a lowercased copy so "<BODY>" matches too, while the values
            // are cut from the original text so the title keeps its case.
            String lowerHtml = html.toLowerCase();
            int start = lowerHtml.indexOf("<body>");
            int end = lowerHtml.indexOf("</body>", start);
            // The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,Artist, Song"
            // splits into six numbers and "Artist, Song". Missing tags give an empty array.
            String[] values = (start < 0 || end < 0) ? new String[0]
                    : html.substring(start + "<body>".length(), end).split(",", 7);
            // An empty array and a line of fewer than seven fields both count as a bad status.
            if (values.length < 7) {
                error = ERROR_BAD_STATUS;
                return null;
            }
            // The numbers are trimmed before parsing, while the title is passed as it stands. A
            // field that is not an int is caught below as ERROR_BAD_STATUS.
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            error = ERROR_BAD_STATUS;
            return null;
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }
}
