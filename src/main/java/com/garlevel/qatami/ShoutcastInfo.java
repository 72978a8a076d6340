package com.garlevel.qatami;

/**
 * What a live stream's server tells about itself on its status page (/7.html), a body of seven
 * comma-separated fields: currentListeners,streamStatus,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one shared marker for "no info", compared by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a status page. The song title is the rest of the line after the sixth comma, so it
     * may hold commas itself. Returns empty() for anything that is not such a page.
     */
    static ShoutcastInfo parse(final String page) {
        final String body = page.replaceAll("<[^>]*>", "").trim();
        final String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        final ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return EMPTY;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    /** Never null; empty when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
