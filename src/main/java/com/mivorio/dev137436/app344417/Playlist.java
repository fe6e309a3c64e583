/*
 * Keeps an ordered item list and a cursor, currentIndex, where -1 means none; advance and previous
 * move it under the repeat and shuffle rules, and index lookups answer out-of-range values with
 * null or -1. PlaylistExpander turns a screen's parallel string arrays into items, fetching .pls
 * or .m3u files and RSS feeds over HTTP on the calling thread, then builds the Playlist with its
 * settings copied in. PlaylistLoader round-trips a Playlist, items and settings, through a private
 * JSON file. Both helpers keep volatile state so another thread can watch or cancel them.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current index and the repeat and shuffle modes that
 * AudioService follows. Built from the screen's resource arrays by PlaylistExpander, saved and
 * loaded by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL keeps the resource arrays' order; AUTOMATIC is the order the expansion gives. */
    public enum SortOrder { MANUAL, AUTOMATIC }

    /** Why the index moves: MANUAL (next button) or TRACK_END (a track finished). */
    public enum AdvanceTrigger { MANUAL, TRACK_END }

    /**
     * Shared by all playlists and created lazily under the class lock by ensureInitialized.
     */
    private static Random random;

    /**
     * build and fromJson each hand in a list of their own, so later changes to the expander's
     * items do not reach a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current item; setCurrentIndex maps any invalid index to -1.
     */
    private int currentIndex = -1;

    /** "Screen/name": identifies the playlist; the part before '/' is its screen. */
    public String playlistId;
    public String baseUrl;
    /** Asset folder of its ASSET items. */
    public String audioFolder;
    /** The activity that shows its items, and a part of that name that matches it. */
    public String className;
    public String classNameFragment;
    public SortOrder sortOrder = SortOrder.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String artworkUrl;
    public String author;
    public int countOverrides;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Prepares what the playlists share (the random source of shuffle). */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when a track type of the arrays names an entry that must be expanded (a playlist file
     * or a podcast feed).
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        // Types past the end of files are ignored; e.g. 5 types and 3 files check only the first
        // 3.
        int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.SourceType.fromWord(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** A valid index whose item the player can play. */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // Embedded items and unexpanded playlist or feed entries are listed but never handed to
        // the player.
        return item != null && !item.isEmbedded() && !item.sourceType.isExpandable();
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return item != null ? items.indexOf(item) : -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals matches null with null, so a null uri finds the first item without
            // one.
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), whatever its items; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        // With both ids null only the very same object counts.
        return other == this || (playlistId != null && playlistId.equals(other.playlistId));
    }

    /** The same playlist with the same items. */
    public boolean contentEquals(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Items are compared with List.equals, so their order matters.
        return TextUtils.equals(playlistId, other.playlistId) && items.equals(other.items);
    }

    /** Moves to the previous item, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From no item (-1) or the first one it wraps to the last; e.g. size 4 and index 0
            // become index 3.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves to the item that plays next and returns false when there is none. At a track's end
     * ONE_TRACK stays on it and the end of the list goes on only with ALL_TRACKS; the next button
     * always moves, from the last item to the first. SHUFFLE picks another item at random.
     */
    public boolean advance(AdvanceTrigger trigger) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Repeat-one holds the position only for a track end with a current item; a manual next
        // still moves.
        if (trigger == AdvanceTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            ensureInitialized();
            // Draws among the other items: count 5 and current 2 pick 0 to 3, and draws from 2 up
            // shift by one, giving 0, 1, 3 or 4, so the same track never comes twice in a row.
            // With no current item any of the 5 can come.
            int next = random.nextInt(currentIndex < 0 ? count : count - 1);
            currentIndex = currentIndex >= 0 && next >= currentIndex ? next + 1 : next;
            return true;
        }
        if (currentIndex + 1 < count) {
            currentIndex++;
            return true;
        }
        // At the end of the list a manual next always wraps to 0 and a track end wraps only with
        // ALL_TRACKS; otherwise the index stays on the last item and false is returned.
        if (trigger == AdvanceTrigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four arrays (files, titles, descriptions, track types),
     * and expands the entries that name a playlist file or a podcast feed.
     */
    public static class PlaylistExpander {
        /**
         * Lifecycle of one expansion, read through isPending and isRunning.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        /** "Screen/name": the new playlist's id; its folder is the asset folder. */
        public String assetPath;
        public String baseUrl;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String description;
        public String artworkUrl;
        public String author;
        public int countOverrides;

        /**
         * Replaced by fromResources or by a finished expand; build copies whatever it holds at
         * that moment.
         */
        private List<AudioItem> items = new ArrayList<>();
        private Playlist expanded;
        /**
         * Volatile so a thread other than the one running expand sees state and the cancel flag.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String assetPath, String baseUrl) {
            this.assetPath = assetPath;
            this.baseUrl = baseUrl;
        }

        /** Takes the items of the four arrays as they are. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            items = toItems(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.playlistId = assetPath;
            playlist.baseUrl = baseUrl;
            // Example: "Podcasts/news" gives screen "Podcasts" for both audioFolder and
            // classNameFragment; "news" without a slash gives an empty folder and the fragment
            // "news"; a null path gives "" and a null fragment.
            String screen = assetPath == null ? "" : assetPath.substring(0, Math.max(0, assetPath.lastIndexOf('/')));
            playlist.audioFolder = screen;
            playlist.classNameFragment = screen.length() > 0 ? screen : assetPath;
            playlist.className = detailActivityClassName;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.artworkUrl = artworkUrl;
            playlist.author = author;
            playlist.countOverrides = countOverrides;
            return playlist;
        }

        /**
         * Replaces each playlist file with its streams and each podcast feed with its episodes,
         * and keeps the other entries. Blocks on the network. When a fetch fails or cancel() is
         * called, getPlaylist() gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clearing expanded first means a failed or cancelled rerun never leaves an older
            // result visible.
            state = RUNNING;
            expanded = null;
            try {
                List<AudioItem> result = new ArrayList<>();
                for (AudioItem item : toItems(files, titles, descriptions, types)) {
                    // Checked before each entry, so a cancel during a slow fetch takes effect once
                    // that fetch returns.
                    if (cancelled) {
                        return this;
                    }
                    if (item.sourceType == AudioItem.SourceType.PLAYLIST) {
                        // A failing fetch throws out of the loop and drops the whole expansion,
                        // not just that entry.
                        result.addAll(readPlaylistFile(item));
                    } else if (item.sourceType == AudioItem.SourceType.PODCAST) {
                        result.addAll(readFeed(item));
                    } else {
                        result.add(item);
                    }
                }
                if (!cancelled) {
                    // Items are replaced only on success, so a later build() still reflects the
                    // last complete list.
                    items = result;
                    expanded = build();
                }
            } catch (IOException | XmlPullParserException e) {
                // The error is printed and swallowed; callers see it only as a null getPlaylist().
                e.printStackTrace();
            } finally {
                // DONE is set on every exit, including the early return on cancel.
                state = DONE;
            }
            return this;
        }

        /** The expanded playlist, or null. */
        public Playlist getPlaylist() {
            return expanded;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Safe from any thread; the expansion stops before its next entry. */
        public void cancel() {
            cancelled = true;
        }

        private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            List<AudioItem> list = new ArrayList<>();
            // files sets the length; missing titles and descriptions become null and a missing
            // type is passed to fromWord as null.
            for (int i = 0; i < files.length; i++) {
                list.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        AudioItem.SourceType.fromWord(i < types.length ? types[i] : null)));
            }
            return list;
        }

        private InputStream open(String address) throws IOException {
            // Relative addresses resolve against baseUrl: a base ending in /dir/list and the
            // address a.pls resolve to /dir/a.pls on the same host.
            URL url = baseUrl != null ? new URL(new URL(baseUrl), address) : new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200 fails, including other 2xx codes and redirects that were not
            // followed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return connection.getInputStream();
        }

        /** A .pls (FileN=, TitleN=) or .m3u (#EXTINF:seconds,title then the address) file. */
        private List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException {
            List<String> uris = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Read as UTF-8; closing the reader also closes the connection's stream.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(entry.uri), "UTF-8"))) {
                String extTitle = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    // Case-insensitive: in "File2=url" the '=' sits at 5, so the number "2" fills
                    // slot 1 of uris, padding earlier slots with null.
                    if (line.regionMatches(true, 0, "File", 0, 4) && eq > 4) {
                        setAt(uris, line.substring(4, eq), line.substring(eq + 1).trim());
                    } else if (line.regionMatches(true, 0, "Title", 0, 5) && eq > 5) {
                        setAt(names, line.substring(5, eq), line.substring(eq + 1).trim());
                    } else if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:123,Song" keeps "Song" for the next address line and
                        // drops the duration.
                        extTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && eq < 0) {
                        uris.add(line);
                        names.add(extTitle);
                        extTitle = null;
                    }
                }
            }
            List<AudioItem> streams = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                // Null slots, left by gaps in the FileN numbering, are skipped.
                if (uris.get(i) != null) {
                    String name = i < names.size() ? names.get(i) : null;
                    // An empty or missing title falls back to the entry's own title; every result
                    // is a STREAM carrying the entry's description.
                    streams.add(new AudioItem(uris.get(i), TextUtils.isEmpty(name) ? entry.title : name,
                            entry.description, AudioItem.SourceType.STREAM));
                }
            }
            return streams;
        }

        private static void setAt(List<String> list, String number, String value) {
            try {
                // FileN counts from 1; "File0" gives -1, which pads nothing and sets nothing.
                int index = Integer.parseInt(number.trim()) - 1;
                while (list.size() <= index) {
                    list.add(null);
                }
                if (index >= 0) {
                    list.set(index, value);
                }
            } catch (NumberFormatException e) {
                // Not a numbered entry (e.g. NumberOfEntries)
            }
        }

        /** The episodes of an RSS feed: those items that have an enclosure. */
        private List<AudioItem> readFeed(AudioItem entry) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            try (InputStream in = open(entry.uri)) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work it out from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.END_TAG) {
                        // End tags close an item, kept only when an enclosure gave it a url, or
                        // close an image block.
                        String name = localName(parser.getName());
                        if ("item".equals(name) && episode != null) {
                            if (episode.uri != null) {
                                episodes.add(episode);
                            }
                            episode = null;
                        } else if ("image".equals(name)) {
                            inImage = false;
                        }
                        continue;
                    }
                    // Only start tags matter below; text and other events are skipped.
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // Namespace prefixes are dropped, so itunes:duration is handled as duration.
                    String name = localName(parser.getName());
                    if ("item".equals(name)) {
                        // Each item starts as a REMOTE episode with every field null.
                        episode = new AudioItem(null, null, null, AudioItem.SourceType.REMOTE);
                    } else if ("enclosure".equals(name) && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("image".equals(name) && parser.getAttributeValue(null, "href") != null) {
                        artworkUrl = parser.getAttributeValue(null, "href");
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if (episode != null) {
                        if ("title".equals(name)) {
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            episode.pubDate = parser.nextText().trim();
                        } else if ("duration".equals(name)) {
                            // e.g. "1:02:05" becomes 3725 seconds.
                            episode.duration = parseDuration(parser.nextText().trim());
                        } else if ("author".equals(name)) {
                            episode.artist = parser.nextText().trim();
                        }
                    } else if ("url".equals(name) && inImage) {
                        artworkUrl = parser.nextText().trim();
                    } else if ("description".equals(name) && description == null) {
                        description = parser.nextText().trim();
                    } else if ("author".equals(name) && author == null) {
                        author = parser.nextText().trim();
                    }
                }
            }
            return episodes;
        }

        private static String localName(String name) {
            // A name without a prefix gives indexOf -1, so the whole name is kept.
            return name.substring(name.indexOf(':') + 1);
        }

        /** "3725", "62:05" or "1:02:05" in seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each part shifts the earlier ones by 60: "1:02:05" is (1*60+2)*60+5 = 3725,
                    // and "62:05" also gives 3725. An empty part fails the parse and gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /** Saves a playlist to a JSON file in the app's files and loads it back. */
    public static class PlaylistLoader {
        public enum LoadCancelReason { CANCELLED }

        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        /** When the loaded file was saved, in ms since the epoch. */
        public long lastModifiedMillis;
        /**
         * Volatile so another thread can set it; load checks it between lines.
         */
        public volatile LoadCancelReason cancelReason;

        private Playlist playlist;
        private volatile int state = PENDING;
        /**
         * Set when the JSON cannot be read or written; never reset.
         */
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads fileName from the app's files; FileNotFoundException when it isn't there. */
        public void load(Context context, String fileName) throws IOException {
            state = RUNNING;
            try {
                File file = context.getFileStreamPath(fileName);
                // A missing file or a directory gives FileNotFoundException, with failed left
                // false.
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
                    // Stops reading between lines once a cancel reason is set.
                    for (String line; (line = reader.readLine()) != null && cancelReason == null; ) {
                        text.append(line).append('\n');
                    }
                }
                // A cancelled load keeps the previous playlist and returns without an exception.
                if (cancelReason == null) {
                    JSONObject json = new JSONObject(text.toString());
                    // Falls back to the file's modification time when the saved JSON has no
                    // timestamp.
                    lastModifiedMillis = json.optLong("timestamp", file.lastModified());
                    playlist = fromJson(json);
                }
            } catch (JSONException e) {
                failed = true;
                // Malformed JSON or a missing required member is rethrown as an IOException naming
                // the file.
                throw new IOException("Unreadable playlist " + fileName, e);
            } finally {
                state = DONE;
            }
        }

        /** Writes the playlist to fileName in the app's files, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException {
            state = RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Playlist not saved to " + fileName, e);
            } finally {
                state = DONE;
            }
        }

        /** The loaded playlist. */
        public Playlist createPlaylist(Context context) {
            // Null until a load succeeds, unless the constructor was given a playlist.
            return playlist;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put removes a key whose value is null, so null fields are simply absent
            // and text() reads them back as null.
            json.put("timestamp", timestamp);
            json.put("playlistId", playlist.playlistId);
            json.put("baseUrl", playlist.baseUrl);
            json.put("audioFolder", playlist.audioFolder);
            json.put("className", playlist.className);
            json.put("classNameFragment", playlist.classNameFragment);
            json.put("sortOrder", playlist.sortOrder.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("description", playlist.description);
            json.put("artworkUrl", playlist.artworkUrl);
            json.put("author", playlist.author);
            json.put("countOverrides", playlist.countOverrides);
            JSONArray items = new JSONArray();
            // Reads the outer class's private items list directly.
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.sourceType.name());
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                o.put("pubDate", item.pubDate);
                o.put("duration", item.duration);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        AudioItem.SourceType.valueOf(o.getString("type")));
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.year = text(o, "year");
                item.pubDate = text(o, "pubDate");
                // optInt gives 0 when duration is missing.
                item.duration = o.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.playlistId = text(json, "playlistId");
            playlist.baseUrl = text(json, "baseUrl");
            playlist.audioFolder = text(json, "audioFolder");
            playlist.className = text(json, "className");
            playlist.classNameFragment = text(json, "classNameFragment");
            playlist.sortOrder = SortOrder.valueOf(json.getString("sortOrder"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.description = text(json, "description");
            playlist.artworkUrl = text(json, "artworkUrl");
            playlist.author = text(json, "author");
            playlist.countOverrides = json.optInt("countOverrides");
            return playlist;
        }

        /** A string member; absent (JSON null) stays null. */
        private static String text(JSONObject json, String name) {
            // isNull is true both for a missing member and for JSON null; any other value comes
            // back as its string form.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
