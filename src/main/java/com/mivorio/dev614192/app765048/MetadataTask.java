package com.mivorio.dev614192.app765048;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page 7.html of a live stream. Its body holds
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * Error codes: -1 the page is not a status page (data = the body), -2 no page could be read
 * (data = the reason), -3 the server answered with an error status (data = the body).
 */
public class MetadataTask extends TrackInfoLoader<String> {

    public MetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected FileInfo doInBackground(String... uris) {
        // Only the first URI is looked up; more arguments are ignored.
        Uri stream = Uri.parse(uris[0]);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // Shoutcast sends the audio instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // From 400 up getInputStream throws, so the body comes from the error stream, which
            // may be null; the page is then "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String page = in != null ? read(in) : "";
            // Any code but 200, including 204 or a redirect not followed, is reported as -3.
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onError(page, -3);
                return FileInfo.empty();
            }
            FileInfo info = parse(page);
            if (info == null) {
                callback.onError(page, -1);
                return FileInfo.empty();
            }
            return info;
        } catch (IOException e) {
            callback.onError(String.valueOf(e), -2);
            return FileInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Returns null when the page does not have the seven fields of a status page. */
    private static FileInfo parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The song title may itself hold commas, so it takes the rest of the line.
        String[] fields = page.substring(start + 6, end).trim().split(",", 7);
        // With the limit there are never more than seven fields; fewer means a field is missing.
        if (fields.length < 7) {
            return null;
        }
        FileInfo info = new FileInfo();
        try {
            // Order follows the page: current listeners first, stream status second, then peak,
            // max, unique and bitrate.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
