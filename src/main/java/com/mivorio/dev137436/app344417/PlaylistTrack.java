/*
 * Holds one parsed reading of a stream's status page. Callers get either a new instance from
 * parse, null when the page can't be read, or the shared empty instance as a marker for no data.
 */
package com.mivorio.dev137436.app344417;

/**
 * What a Shoutcast server's status page (7.html) tells about a live stream: its status (non-zero
 * when online), listener figures, bitrate (kbit/s) and the song now playing.
 */
public final class PlaylistTrack {
    /**
     * Shared instance with every figure 0 and the title "".
     */
    private static final PlaylistTrack EMPTY = new PlaylistTrack();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /** The "no data" value; callers compare with it by ==. */
    public static PlaylistTrack empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server gives none. */
    public String getTitle() {
        return title;
    }

    /**
     * Reads the page's text, "current,status,peak,max,unique,bitrate,song title" (the title may
     * hold commas), tags stripped. Returns null when the figures are not there.
     */
    static PlaylistTrack parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps any commas in the title, so
        // "<body>12,1,40,100,30,128,Song, Live</body>" gives a title of "Song, Live".
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // For example, "12,1,40" gives three parts and returns null.
        if (parts.length < 6) {
            return null;
        }
        PlaylistTrack track = new PlaylistTrack();
        try {
            track.currentListeners = Integer.parseInt(parts[0].trim());
            track.status = Integer.parseInt(parts[1].trim());
            track.peakListeners = Integer.parseInt(parts[2].trim());
            track.maxListeners = Integer.parseInt(parts[3].trim());
            track.uniqueListeners = Integer.parseInt(parts[4].trim());
            track.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // With exactly six parts the title stays "".
        if (parts.length > 6) {
            track.title = parts[6].trim();
        }
        return track;
    }
}
