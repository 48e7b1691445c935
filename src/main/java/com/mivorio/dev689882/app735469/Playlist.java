/*
 * Holds an ordered list of AudioItems with a current index that is either -1 or a valid position,
 * and moves that index in next and previous according to the shuffle and repeat modes. Three
 * nested helpers create instances: Builder from four parallel resource string arrays,
 * PlaylistExpander by fetching RSS feeds in place of FEED entries, and PlaylistFile by reading
 * JSON from the app's private files. PlaylistFile also writes a list back out as JSON. The
 * expander and the file helper keep volatile state flags, so another thread can watch their
 * progress, and the expander can be cancelled.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index and shuffle and repeat modes. Lists whose
 * track types name a feed are expanded by a playlist manager: the feed is fetched and replaced by
 * its episodes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: a user's request, or the end of the current track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** How the list was made: by the screen on its own, or at a user's request. */
    public enum LoadMode { AUTOMATIC, MANUAL }

    private static final Random random = new Random();

    /** The source key; also the asset folder of the tracks. */
    public String id;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public String ownerClassName;
    public String description, author, imageUrl, link;
    /** The player service's state while it plays this list; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by the constructor; shuffle reorders it in place, so indexes held elsewhere can
     * point to other items after a shuffle.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item; otherwise it is a valid index into items.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.title = title;
        // The items are copied into this list, so later changes to the caller's list don't reach
        // the playlist.
        this.items.addAll(items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Nothing needs preparing before a playlist is synced with the player service: playlists are
     * plain objects that the screens and the service share.
     */
    public static void prepare() {
    }

    /**
     * True when an entry of the arrays is a feed that a manager must fetch before the list can be
     * shown.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array; a FEED entry counts only when its file entry is non-empty.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> result = new ArrayList<AudioItem>();
        // files sets the length; shorter titles, descriptions or types arrays give null for the
        // missing entries, and TrackType.parse then receives null.
        for (int i = 0; i < files.length; i++) {
            result.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                    i < descriptions.length ? descriptions[i] : null,
                    AudioItem.TrackType.parse(i < types.length ? types[i] : null)));
        }
        return result;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.location : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, for example 5 in a three-item list, clears the selection to -1
        // instead of clamping it.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means no index ever matches an empty selection.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameItem, not equals, and returns the first match.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfLocation(String location) {
        // A null location ends the loop at once and gives -1.
        for (int i = 0; location != null && i < items.size(); i++) {
            if (location.equals(items.get(i).location)) {
                return i;
            }
        }
        return -1;
    }

    /** The same source: this instance, or another with the same id. */
    public boolean isSameSource(Playlist other) {
        // A playlist with a null id is the same source only as the same instance.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same source, holding the same items in the same order. */
    public boolean contentEquals(Object other) {
        // Order matters: the same items in a different order are not equal.
        return other instanceof Playlist && isSameSource((Playlist) other) && hasSameOrder((Playlist) other);
    }

    public boolean hasSameOrder(Playlist other) {
        // Sizes are compared first, so the loop can index other.items without going out of range.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the items in a random order; the current item stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // Looks the same item up again after the reorder, so the index follows it: a current
            // item at 0 that lands at 2 makes currentIndex 2.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next item: at the end, to the first only when repeating all tracks. The end of a
     * track repeated alone plays it again.
     *
     * @return false when there is no item to move to
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that ends on its own under ONE_TRACK keeps its index and returns true, so it
        // plays again; a manual next still advances.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the end, ALL_TRACKS wraps to 0, so index 2 of 3 becomes 0; otherwise the index stays
        // and false is returned.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous item: at the start, to the last only when repeating all tracks.
     *
     * @return false when there is no item to move to
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // previous ignores ONE_TRACK and never repeats the current item.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // This branch is also reached from -1 with no selection, which then picks the last
            // item.
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Builds a playlist on the screen side, from the four parallel resource arrays. */
    public static class Builder {
        public String id;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public String ownerClassName;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
            // The default title is the app's label, read from the application's label resource.
            title = context.getString(context.getApplicationInfo().labelRes);
        }

        public Builder loadFromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            // Appends to the items, so calling this twice joins both sets of arrays.
            items.addAll(toItems(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types)));
            return this;
        }

        public Playlist build() {
            // The constructor copies the items, so building twice gives two independent playlists.
            Playlist playlist = new Playlist(id, title, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.loadMode = loadMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Builds a playlist on the manager side: each feed entry is fetched and replaced by its
     * episodes, the other entries stay. Cancellable from another thread.
     */
    public static class PlaylistExpander {
        public String description, author, imageUrl, link;
        private final String id;
        private final String title;
        private String[] files = new String[0], titles = new String[0], descriptions = new String[0], types = new String[0];
        /**
         * These fields are volatile, so cancel, called from another thread, and the state getters
         * see build's latest flags and connection.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean finished;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * True only before build starts and while not cancelled; once build returns, finished
         * keeps it false.
         */
        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            // Read once into a local, because readFeed may set the field to null between the check
            // and disconnect.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /** The expanded playlist, or null when cancelled. A feed that can't be read adds nothing. */
        public Playlist build() {
            // running is set here and cleared in finally, which also sets finished even when the
            // build is cancelled or fails.
            running = true;
            try {
                List<AudioItem> result = new ArrayList<AudioItem>();
                for (AudioItem item : toItems(files, titles, descriptions, types)) {
                    // Cancellation is checked before each entry and again after the loop, so a
                    // cancel during the last feed still gives null.
                    if (cancelled) {
                        return null;
                    }
                    if (item.type != AudioItem.TrackType.FEED) {
                        result.add(item);
                        continue;
                    }
                    try {
                        // A feed's episodes take its place in order: entries A, FEED with 3
                        // episodes, B give A, e1, e2, e3, B.
                        result.addAll(readFeed(item.location));
                    } catch (IOException | XmlPullParserException e) {
                        // A failed feed adds no episodes but does not stop the remaining entries.
                        e.printStackTrace();
                    }
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, title, result);
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                return playlist;
            } finally {
                running = false;
                finished = true;
            }
        }

        /** The episodes of an RSS feed: each item's title, description and enclosure URL. */
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            // Stored in the field so that cancel can disconnect it from another thread.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                // Ends early on cancel and returns the episodes parsed so far; build then sees
                // cancelled and discards them.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        // Each item starts a new WEB episode; title, description and enclosure
                        // tags outside an item are skipped because episode is null there.
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.WEB);
                    } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(name)) {
                        // nextText consumes the text up to the matching end tag, so the loop's
                        // next event comes after it.
                        episode.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(name)) {
                        episode.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(name)) {
                        episode.location = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && episode != null) {
                        // Items without an enclosure url are dropped.
                        if (episode.location != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                // Disconnects and clears the field even on failure, so a later cancel does not
                // reach this connection.
                connection.disconnect();
                connection = null;
            }
            return episodes;
        }
    }

    /** Loads a playlist from, or saves it to, a JSON file in the app's private files. */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so another thread can read the progress, or set CANCELLED, while load or save
         * runs.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, read back by load. */
        public long savedTimeMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        private void finish(FileState next) {
            // Once set, CANCELLED is never overwritten by an outcome.
            if (state != FileState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that holds no
         * playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Starting a load sets RUNNING unconditionally, which replaces an earlier CANCELLED.
            state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8))) {
                // Each line gets its newline back; a cancel stops reading early, the partial text
                // is still parsed, and finish then keeps CANCELLED whatever the parse gives.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                finish(FileState.FAILED);
                // The IOException, such as FileNotFoundException for a missing file, is rethrown
                // after FAILED is recorded.
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                // json is already assigned when this throws, so createPlaylist can still read a
                // file that lacks savedTimeMillis even though the state is FAILED.
                savedTimeMillis = json.getLong("savedTimeMillis");
                finish(FileState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(FileState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The JSON is indented by two spaces and written as UTF-8; savedTimeMillis is the
                // time of this save.
                out.write(toJson(playlist, System.currentTimeMillis()).toString(2).getBytes(StandardCharsets.UTF_8));
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                // Only JSON errors are wrapped here; an IOException from the stream propagates
                // with the state left RUNNING.
                throw new IOException(e);
            }
        }

        /** The playlist that load read, or null when nothing was read. */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                // A missing playlist or tracks key throws, and the method then returns null;
                // toJson's put leaves out keys with null values, so optString's null default
                // brings those fields back as null.
                JSONObject source = json.getJSONObject("playlist");
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray tracks = source.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("location", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.parse(track.optString("type", null)));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // The constructor sets folder to id; the stored folder then replaces it.
                Playlist result = new Playlist(source.optString("id", null), source.optString("title", null), items);
                result.folder = source.optString("folder", null);
                result.description = source.optString("description", null);
                result.author = source.optString("author", null);
                result.imageUrl = source.optString("imageUrl", null);
                result.link = source.optString("link", null);
                result.ownerClassName = source.optString("ownerClassName", null);
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // turns into null.
                result.shuffleMode = ShuffleMode.valueOf(source.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(source.getString("repeatMode"));
                // setCurrentIndex turns a stored index that no longer fits, for example 4 with
                // three tracks, into -1.
                result.setCurrentIndex(source.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }

        private static JSONObject toJson(Playlist playlist, long savedTimeMillis) throws JSONException {
            JSONArray tracks = new JSONArray();
            // Reads the private items directly; a null type is stored as null, which the put then
            // leaves out.
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
                        .put("description", item.description).put("type", item.type != null ? item.type.name() : null)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            JSONObject source = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder).put("description", playlist.description)
                    .put("author", playlist.author).put("imageUrl", playlist.imageUrl).put("link", playlist.link)
                    .put("ownerClassName", playlist.ownerClassName).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("tracks", tracks);
            // The save time and the playlist sit side by side at the top level, where load and
            // createPlaylist read them.
            return new JSONObject().put("savedTimeMillis", savedTimeMillis).put("playlist", source);
        }
    }
}
