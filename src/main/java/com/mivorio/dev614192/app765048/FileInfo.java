package com.mivorio.dev614192.app765048;

/**
 * The result of a track lookup: the Shoutcast status of a live stream, or the tags of a file.
 * The shared empty() instance, compared by identity, means nothing was found.
 */
public class FileInfo {
    /**
     * empty() returns this one instance, so callers can test for "nothing found" with ==; it must
     * never be filled in.
     */
    private static final FileInfo EMPTY = new FileInfo();

    // Shoutcast status page values; status is non-zero when the stream is up.
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    // Embedded tags of a file.
    public String artist = "";
    public String album = "";
    public String year = "";

    public static FileInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
