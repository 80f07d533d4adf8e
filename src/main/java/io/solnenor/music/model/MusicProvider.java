/*
 * Loads track metadata once from a MusicProviderSource, indexes it in memory by id, album, artist,
 * genre, folder and favourite flag, and answers browse requests as MediaItem lists.
 * retrieveMediaAsync runs retrieveMedia on an AsyncTask and reports through Callback; until the
 * state reaches INITIALIZED, the state-gated getters return empty lists. Playlists, favourites and
 * root counts also read or write ORM records (Song, Playlist, Album and others) directly, so they
 * do not depend on the caches alone. getChildren picks a branch from the media id: a bare category
 * id lists its groups as browsable items, and a longer id under that category lists the group's
 * tracks as playable items. Category caches are built into fresh maps and then assigned to the
 * fields, so a reader sees either the previous map or the complete new one.
 */
package io.solnenor.music.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import io.solnenor.music.R;
import io.solnenor.music.model.orm.Album;
import io.solnenor.music.model.orm.Artist;
import io.solnenor.music.model.orm.Folder;
import io.solnenor.music.model.orm.Itemplaylist;
import io.solnenor.music.model.orm.Playlist;
import io.solnenor.music.model.orm.Song;
import io.solnenor.music.utils.LogHelper;
import io.solnenor.music.utils.MediaIDHelper;
import io.solnenor.music.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Simple data provider for music tracks. The actual metadata source is delegated to a
 * MusicProviderSource defined by a constructor argument of this class.
 */
public class MusicProvider {

    private static final String TAG = LogHelper.makeLogTag(MusicProvider.class);

    // Categorized caches for music track data:
    private ConcurrentMap<String, List<MediaMetadataCompat>> mMusicListByGenre;
    /**
     * Favourite tracks keyed by the string form of the Song id. Built by buildListsByFav and then
     * edited in place by setFavorite.
     */
    private ConcurrentMap<String, MediaMetadataCompat> mMusicListFav;
    /**
     * Keys are album names with every "/" removed, taken from Album records, so albums without
     * tracks still appear with an empty list.
     */
    private ConcurrentMap<String, List<MediaMetadataCompat>> mMusicListByAlbum;
    /**
     * Keys are artist names with "/" removed, built the same way as the album map.
     */
    private ConcurrentMap<String, List<MediaMetadataCompat>> mMusicListByArtist;
    /**
     * Keys are Folder record names; a folder with no songs keeps an empty list.
     */
    private ConcurrentMap<String, List<MediaMetadataCompat>> mMusicListByFolder;
    /**
     * Final and filled in place, never replaced. Each entry wraps the metadata so updateMusicArt
     * can swap it without re-keying. The category lists hold the original objects, so art updates
     * show only through lookups that go via this map.
     */
    private final ConcurrentMap<String, MutableMediaMetadata> mMusicListById;
    /**
     * Tracks in the order the source iterator returned them.
     */
    private ArrayList<MediaMetadataCompat> mMusicListAll;

    private MusicProviderSource mSource;

    /**
     * Called once per retrieveMediaAsync request, with true only when loading reached INITIALIZED.
     */
    public interface Callback {
        void onMusicCatalogReady(boolean success);
    }

    enum State {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }

    /**
     * Volatile so the unsynchronized getters see the state written by retrieveMedia on the
     * background thread.
     */
    private volatile State mCurrentState = State.NON_INITIALIZED;

    private Context mContext;

    /**
     * Does no loading; getters stay empty until retrieveMediaAsync has completed successfully.
     */
    public MusicProvider(MusicProviderSource source, Context context) {
        mContext = context;
        mSource = source;
        mMusicListByGenre = new ConcurrentHashMap<>();
        mMusicListById = new ConcurrentHashMap<>();

        mMusicListAll = new ArrayList<>();
        mMusicListFav = new ConcurrentHashMap<>();
        mMusicListByAlbum = new ConcurrentHashMap<>();
        mMusicListByArtist = new ConcurrentHashMap<>();
        mMusicListByFolder = new ConcurrentHashMap<>();
    }

    /**
     * Uses a LocalMediaSource as the metadata source.
     */
    public MusicProvider(Context context) {
        this(new LocalMediaSource(), context);
    }

    /**
     * Get an iterable of genres
     */
    public Iterable<String> getGenres() {
        if (mCurrentState != State.INITIALIZED) {
            return Collections.emptyList();
        }
        // Copies the keys before sorting, so the cache map itself is never reordered.
        return sortKeys(new ArrayList<>(mMusicListByGenre.keySet()));
    }

    /**
     * Not gated on the state, because it reads Playlist records straight from the database.
     * Records with a null or empty name are skipped.
     */
    public List<String> getPlaylist() {

        Iterator<Playlist> list = Playlist.findAll(Playlist.class);

        ArrayList<String> playlist = new ArrayList<>();
        while(list.hasNext()) {
            String name = list.next().getName();
            if (!TextUtils.isEmpty(name))
                playlist.add(name);
        }
        return playlist;
    }


    /**
     * Get an iterable of albums
     */
    public List<String> getAlbums() {
        if (mCurrentState != State.INITIALIZED) {
            return Collections.emptyList();
        }
        return sortKeys(new ArrayList<>(mMusicListByAlbum.keySet()));
    }

    /**
     * Get an iterable of artist
     */
    public List<String> getArtist() {
        if (mCurrentState != State.INITIALIZED) {
            return Collections.emptyList();
        }
        return sortKeys(new ArrayList<>(mMusicListByArtist.keySet()));
    }


    public List<String> getFolder() {
        if (mCurrentState != State.INITIALIZED) {
            return Collections.emptyList();
        }
        return sortKeys(new ArrayList<>(mMusicListByFolder.keySet()));
    }

    /**
     * Sorts the given list in place, ignoring case, and returns that same list; for example
     * "beta", "Alpha" becomes "Alpha", "beta". Keys come from ConcurrentHashMap key sets, which
     * never hold null.
     */
    private List<String> sortKeys(List<String> media) {
        Collections.sort(media, new Comparator<String>() {
            @Override
            public int compare(String media1, String media2) {
                return media1.toLowerCase().compareTo(media2.toLowerCase());
            }
        });
        return media;
    }


    /**
     * Get all music tracks in random order
     */
    public Iterable<MediaMetadataCompat> getShuffledMusic() {
        // Built from the id map rather than mMusicListAll, so it reflects art set by
        // updateMusicArt. A new list is shuffled on each call.
        List<MediaMetadataCompat> shuffled;
        if (mCurrentState != State.INITIALIZED) {
            shuffled = Collections.emptyList();
        } else {
            shuffled = new ArrayList<>(mMusicListById.size());
            for (MutableMediaMetadata mutableMetadata: mMusicListById.values()) {
                shuffled.add(mutableMetadata.metadata);
            }
            Collections.shuffle(shuffled);
        }
        return shuffled;
    }

    public List<MediaMetadataCompat> getMusicsByGenre(String genre) {

        // Returns the cached list itself, not a copy, so a caller that changes it changes the
        // cache.
        if (mCurrentState != State.INITIALIZED || !mMusicListByGenre.containsKey(genre)) {
            return Collections.emptyList();
        }
        return mMusicListByGenre.get(genre);
    }

    public List<MediaMetadataCompat> getMusicByFav() {
        if (mCurrentState != State.INITIALIZED) {
            return Collections.emptyList();
        }
        // Copies the values, in the hash map's iteration order rather than any sorted order.
        return new ArrayList<>(mMusicListFav.values());
    }

    public List<MediaMetadataCompat> getMusicsByAlbum(String album) {
        if (mCurrentState != State.INITIALIZED || !mMusicListByAlbum.containsKey(album)) {
            return Collections.emptyList();
        }
        return mMusicListByAlbum.get(album);
    }

    public List<MediaMetadataCompat> getMusicsByPlaylist(String playlist) {
        // Looks up the playlist by exact name, and only the first matching record is used.
        List<Playlist> playlists = Playlist.find(Playlist.class, "name = ?", playlist);

        List<MediaMetadataCompat> items = new ArrayList<MediaMetadataCompat>();

        if (playlists.size() > 0) {
            // Any exception ends collection, and the tracks gathered so far are returned. Before
            // loading, the id map is empty, so the first lookup yields null, its dereference
            // throws, and the result is an empty list.
            try {
                for (Itemplaylist itm :  playlists.get(0).getItems()) {
                    items.add(mMusicListById.get(String.valueOf(itm.getSong().getId())).metadata);
                }
            } catch (Exception e) {
            }
        }

        return items;
    }

    public List<MediaMetadataCompat> getMusicsByArtist(String artist) {
        if (mCurrentState != State.INITIALIZED || !mMusicListByArtist.containsKey(artist)) {
            return Collections.emptyList();
        }
        return mMusicListByArtist.get(artist);
    }

    public List<MediaMetadataCompat> getMusicsByFolder(String folder) {
        if (mCurrentState != State.INITIALIZED || !mMusicListByFolder.containsKey(folder)) {
            return Collections.emptyList();
        }
        return mMusicListByFolder.get(folder);
    }


    /**
     * Returns the icon of one randomly chosen track, so repeated calls can give different art; for
     * an empty list it returns null.
     */
    public Uri getAlbumImageFromList(List<MediaMetadataCompat> list) {
        if (list.size() > 0) {
            Random r = new Random();
            return list.get(r.nextInt(list.size())).getDescription().getIconUri();
        } else
            return null;
    }

    public List<MediaMetadataCompat> getAllMusics() {
        if (mCurrentState != State.INITIALIZED) {
            return Collections.emptyList();
        }
        // Returns the live list, not a copy.
        return mMusicListAll;
    }

    public Iterable<MediaMetadataCompat> searchMusicBySongTitle(String query) {
        return searchMusic(MediaMetadataCompat.METADATA_KEY_TITLE, query);
    }

    public Iterable<MediaMetadataCompat> searchMusicByAlbum(String query) {
        return searchMusic(MediaMetadataCompat.METADATA_KEY_ALBUM, query);
    }

    public Iterable<MediaMetadataCompat> searchMusicByArtist(String query) {
        return searchMusic(MediaMetadataCompat.METADATA_KEY_ARTIST, query);
    }

    /**
     * Not a substring search: it needs the exact folder name used as a cache key.
     */
    public Iterable<MediaMetadataCompat> searchMusicByFolder(String query) {
        return getMusicsByFolder(query);
    }

    /**
     * Takes no query and returns every favourite.
     */
    public Iterable<MediaMetadataCompat> searchMusicByFav() {
        return getMusicByFav();
    }

    /**
     * Needs the exact playlist name; this path is not gated on the load state.
     */
    public Iterable<MediaMetadataCompat> searchMusicByPlaylist(String query) {
        return getMusicsByPlaylist(query);
    }

    /**
     * Case-insensitive substring match using Locale.US on both sides. For example, the query
     * "Love" becomes "love" and matches the title "Lovely Day". An empty query matches every
     * track.
     */
    Iterable<MediaMetadataCompat> searchMusic(String metadataField, String query) {
        if (mCurrentState != State.INITIALIZED) {
            return Collections.emptyList();
        }
        ArrayList<MediaMetadataCompat> result = new ArrayList<>();
        query = query.toLowerCase(Locale.US);
        for (MutableMediaMetadata track : mMusicListById.values()) {
            if (track.metadata.getString(metadataField).toLowerCase(Locale.US)
                    .contains(query)) {
                result.add(track.metadata);
            }
        }
        return result;
    }


    /**
     * Return the MediaMetadataCompat for the given musicID.
     *
     * @param musicId The unique, non-hierarchical music ID.
     */
    public MediaMetadataCompat getMusic(String musicId) {
        // Returns null for an id that is not in the cache.
        return mMusicListById.containsKey(musicId) ? mMusicListById.get(musicId).metadata : null;
    }

    /**
     * Synchronized with retrieveMedia and the list builders, so an art update cannot interleave
     * with a rebuild. The builder copies all existing fields and adds the two bitmaps.
     */
    public synchronized void updateMusicArt(String musicId, Bitmap albumArt, Bitmap icon) {
        MediaMetadataCompat metadata = getMusic(musicId);
        metadata = new MediaMetadataCompat.Builder(metadata)

                // high resolution album art
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)

                // small version of the album art for the description
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)

                .build();

        MutableMediaMetadata mutableMetadata = mMusicListById.get(musicId);
        if (mutableMetadata == null) {
            throw new IllegalStateException("Unexpected error: Inconsistent data structures in " +
                    "MusicProvider");
        }

        // Only the wrapper in the id map changes. The album, artist, genre, folder, favourite and
        // all-track lists keep the old object.
        mutableMetadata.metadata = metadata;
    }


    /**
     * Writes the flag to the Song record first, then updates the cache even when no record exists.
     * musicId must parse as a long. Setting a favourite also needs the id to be in the id cache,
     * because its metadata is copied from there.
     */
    public void setFavorite(String musicId, boolean favorite) {
        Song song = Song.findById(Song.class, Long.valueOf(musicId));
        if (song != null) {
            song.setFavourite(favorite);
            song.save();
        }
        if (favorite)
            mMusicListFav.put(musicId, mMusicListById.get(musicId).metadata);
        else
            mMusicListFav.remove(musicId);
    }

    public boolean isFavorite(String musicId) {
        // Answers from the cache only, without querying the database.
        return mMusicListFav.keySet().contains(musicId);
    }

    /**
     * When already loaded, the callback runs at once on the caller's thread. Otherwise it runs
     * later from onPostExecute.
     */
    public void retrieveMediaAsync(final Callback callback) {
        LogHelper.d(TAG, "retrieveMediaAsync called");

        if (mCurrentState == State.INITIALIZED) {
            // Already initialized, so call back immediately.
            if (callback != null) {
                callback.onMusicCatalogReady(true);
            }
            return;
        }

        // Overlapping calls are serialized by the synchronized retrieveMedia. A second task waits,
        // finds the state no longer NON_INITIALIZED, skips loading, and reports the state it
        // finds.
        new AsyncTask<Void, Void, State>() {
            @Override
            protected State doInBackground(Void... params) {
                retrieveMedia();
                // Returns the state after the attempt: INITIALIZED on success, or NON_INITIALIZED
                // after the finally block resets it.
                return mCurrentState;
            }

            @Override
            protected void onPostExecute(State current) {
                if (callback != null) {
                    callback.onMusicCatalogReady(current == State.INITIALIZED);
                }
            }
        }.execute();
    }

    /**
     * Must run after the id map is filled, because each favourite Song's metadata is taken from it
     * by id. A favourite whose id is missing there would fail on the null wrapper.
     */
    private synchronized void buildListsByFav() {
        ConcurrentMap<String, MediaMetadataCompat> favs = new ConcurrentHashMap<>();

        // Selects the songs whose favourite column equals 1, which is how setFavorite's flag is
        // stored.
        List<Song> songs = Song.find(Song.class, "favourite = 1");
        for (Song song : songs) {
            favs.put(String.valueOf(song.getId()), mMusicListById.get(String.valueOf(song.getId())).metadata);
        }
        mMusicListFav = favs;
    }

    /**
     * Creates an empty list for each Folder record first, then adds songs. A song's folder name
     * must match one of those keys, and songs without a folder are skipped.
     */
    private synchronized void buildListsByFolder() {
        ConcurrentMap<String, List<MediaMetadataCompat>> newMusicListByFolder = new ConcurrentHashMap<>();

        Iterator<Folder> folders = Folder.findAll(Folder.class);
        while (folders.hasNext()) {
            Folder folder = folders.next();
            newMusicListByFolder.put(folder.getName(), new ArrayList<MediaMetadataCompat>());
        }

        Iterator<Song> songs = Song.findAll(Song.class);
        while(songs.hasNext()) {
            Song song = songs.next();

            if (song.getFolder() != null) {
                // Looks the track up by Song id, so the id map must already hold every song that
                // has a folder.
                MutableMediaMetadata m = mMusicListById.get(String.valueOf(song.getId()));
                newMusicListByFolder.get(song.getFolder().getName()).add(m.metadata);
            }
        }
        mMusicListByFolder = newMusicListByFolder;
    }

    /**
     * Loads only from NON_INITIALIZED, so once the state is INITIALIZED later calls do nothing.
     * Album and artist keys are created from database records before the tracks are read, and each
     * track's album and artist, also stripped of "/", must match one of them; "AC/DC" becomes the
     * key "ACDC".
     */
    private synchronized void retrieveMedia() {
        try {
            if (mCurrentState == State.NON_INITIALIZED) {
                // Marks loading in progress so the finally block can tell success from failure.
                mCurrentState = State.INITIALIZING;

                ConcurrentMap<String, List<MediaMetadataCompat>> newMusicListByGenre = new ConcurrentHashMap<>();
                ConcurrentMap<String, List<MediaMetadataCompat>> newMusicListByAlbum = new ConcurrentHashMap<>();
                Iterator<Album> albums = Album.findAll(Album.class);
                while (albums.hasNext()) {
                    newMusicListByAlbum.put(albums.next().getName().replaceAll("/", ""), new ArrayList<MediaMetadataCompat>());
                }

                ConcurrentMap<String, List<MediaMetadataCompat>> newMusicListByArtist = new ConcurrentHashMap<>();
                Iterator<Artist> artists = Artist.findAll(Artist.class);
                while (artists.hasNext()) {
                    newMusicListByArtist.put(artists.next().getName().replaceAll("/", ""), new ArrayList<MediaMetadataCompat>());
                }

                ArrayList<MediaMetadataCompat> newMusicListByAll = new ArrayList<>();

                Iterator<MediaMetadataCompat> tracks = mSource.iterator();
                while (tracks.hasNext()) {
                    MediaMetadataCompat item = tracks.next();
                    String musicId = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                    // The id map is filled directly rather than swapped in, so entries from a
                    // failed attempt remain for the next try.
                    mMusicListById.put(musicId, new MutableMediaMetadata(musicId, item));
                    newMusicListByAll.add(item);

                    String album = item.getString(MediaMetadataCompat.METADATA_KEY_ALBUM).replaceAll("/", "");
                    // The list is fetched without a null check, so a track whose album has no
                    // Album record stops the load.
                    newMusicListByAlbum.get(album).add(item);
                    String artist = item.getString(MediaMetadataCompat.METADATA_KEY_ARTIST).replaceAll("/", "");
                    newMusicListByArtist.get(artist).add(item);

                    String genre = item.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
                    // Tracks with a null or empty genre are grouped under "None".
                    if (TextUtils.isEmpty(genre)) {
                        genre = "None";
                    }
                    // Genre keys, unlike album and artist keys, come only from the tracks and are
                    // created on first use.
                    List<MediaMetadataCompat> list = newMusicListByGenre.get(genre);
                    if (list == null) {
                        list = new ArrayList<>();
                        newMusicListByGenre.put(genre, list);
                    }
                    list.add(item);
                }
                // The finished maps are assigned only after the whole source has been read, so
                // readers never see a half-built category map.
                mMusicListAll = newMusicListByAll;
                mMusicListByAlbum = newMusicListByAlbum;
                mMusicListByArtist = newMusicListByArtist;
                mMusicListByGenre = newMusicListByGenre;

                // Folders and favourites are built after the id map is full, because both look
                // tracks up in it.
                buildListsByFolder();
                buildListsByFav();

                mCurrentState = State.INITIALIZED;
            }
        } finally {
            // When an exception escapes, the state returns to NON_INITIALIZED so a later
            // retrieveMediaAsync can try again. The exception itself still propagates.
            if (mCurrentState != State.INITIALIZED) {
                // Something bad happened, so we reset state to NON_INITIALIZED to allow
                // retries
                mCurrentState = State.NON_INITIALIZED;
            }
        }
    }

    /**
     * Exact-match checks for the bare category ids come before the startsWith checks for the same
     * prefix. Otherwise "__BY_ALBUM__" would be read as a track listing and index a missing
     * hierarchy element. The favourites and all-tracks ids use startsWith alone, because both
     * forms list tracks.
     */
    public List<MediaItem> getChildren(String mediaId, Resources resources) {
        List<MediaItem> mediaItems = new ArrayList<>();


        // Ids that MediaIDHelper does not treat as browsable yield an empty list.
        if (!MediaIDHelper.isBrowseable(mediaId)) {
            return mediaItems;
        }

        if ("__ROOT__".equals(mediaId)) {
            getRootItems(mediaItems, resources);

        } else if ("__BY_GENRE__".equals(mediaId)) {

            for (String genre : getGenres()) {
                // The subtitle carries the genre's track count, for example "12" for a genre with
                // twelve tracks.
                mediaItems.add(createBrowsableMediaItemForGenre(genre, String.valueOf(getMusicsByGenre(genre).size()), resources));
            }

        } else if (mediaId.startsWith("__BY_FAV__")) {
            for (MediaMetadataCompat metadata : getMusicByFav()) {
                mediaItems.add(createMediaItem(metadata, "__BY_FAV__", "Favourite"));
            }

        } else if (mediaId.startsWith("__BY_GENRE__")) {
            // Takes the second hierarchy element as the genre name.
            String genre = MediaIDHelper.getHierarchy(mediaId)[1];
            for (MediaMetadataCompat metadata : getMusicsByGenre(genre)) {
                mediaItems.add(createMediaItem(metadata, "__BY_GENRE__", genre));
            }


        } else if (mediaId.startsWith("__ALL__")) {
            for (MediaMetadataCompat metadata : getAllMusics()) {
                mediaItems.add(createMediaItem(metadata, "__ALL__", "All"));
            }

        } else if ("__BY_PLAYLIST__".equals(mediaId))  {

            for (String playlist : getPlaylist()) {

                // Loads each playlist's tracks once here to get both the count and a random cover.
                List<MediaMetadataCompat> tmpList = getMusicsByPlaylist(playlist);

                String size = String.valueOf(tmpList.size());
                Uri art = getAlbumImageFromList(tmpList);
                // The child id is built from "__BY_PLAYLIST__" and the playlist name, which the
                // startsWith branch below splits apart again.
                mediaItems.add(createAnyBrowsableMediaItem(playlist, "__BY_PLAYLIST__", size, resources, art));

            }

        } else if (mediaId.startsWith("__BY_PLAYLIST__")) {
            // The name is matched exactly against Playlist records.
            String playlist = MediaIDHelper.getHierarchy(mediaId)[1];
            for (MediaMetadataCompat metadata : getMusicsByPlaylist(playlist)) {
                mediaItems.add(createMediaItem(metadata, "__BY_PLAYLIST__", playlist));
            }

        } else if ("__BY_ALBUM__".equals(mediaId)) {

            for (String album : getAlbums()) {

                List<MediaMetadataCompat> tmpList = getMusicsByAlbum(album);

                String size = String.valueOf(tmpList.size());
                // The cover comes from a randomly chosen track, so it may change between browses;
                // an empty album gets a null icon.
                Uri art = getAlbumImageFromList(tmpList);
                mediaItems.add(createAnyBrowsableMediaItem(album, "__BY_ALBUM__", size, resources, art));
            }

        } else if (mediaId.startsWith("__BY_ALBUM__")) {
            // Takes the second hierarchy element as the album key, which already has "/" removed.
            String album = MediaIDHelper.getHierarchy(mediaId)[1];
            for (MediaMetadataCompat metadata : getMusicsByAlbum(album)) {
                mediaItems.add(createMediaItem(metadata, "__BY_ALBUM__", album));
            }

        } else if ("__BY_ARTIST__".equals(mediaId)) {

            for (String artist : getArtist()) {

                List<MediaMetadataCompat> tmpList = getMusicsByArtist(artist);

                String size = String.valueOf(tmpList.size());
                Uri art = getAlbumImageFromList(tmpList);

                // An artist with no tracks is still listed, with a count of 0 and no icon.
                mediaItems.add(createAnyBrowsableMediaItem(artist, "__BY_ARTIST__", size, resources, art));
            }

        } else if (mediaId.startsWith("__BY_ARTIST__")) {
            // Takes the second hierarchy element as the artist key.
            String artist = MediaIDHelper.getHierarchy(mediaId)[1];
            for (MediaMetadataCompat metadata : getMusicsByArtist(artist)) {
                mediaItems.add(createMediaItem(metadata, "__BY_ARTIST__", artist));
            }

        } else if ("__BY_FOLDER__".equals(mediaId)) {
            for (String folder : getFolder()) {
                List<MediaMetadataCompat> tmpList = getMusicsByFolder(folder);

                String size = String.valueOf(tmpList.size());
                Uri art = getAlbumImageFromList(tmpList);
                // An empty folder is still listed, with a count of 0 and a null icon.
                mediaItems.add(createAnyBrowsableMediaItem(folder, "__BY_FOLDER__", size, resources, art));
            }

        } else if (mediaId.startsWith("__BY_FOLDER__")) {
            String folder = MediaIDHelper.getHierarchy(mediaId)[1];
            for (MediaMetadataCompat metadata : getMusicsByFolder(folder)) {
                mediaItems.add(createMediaItem(metadata, "__BY_FOLDER__", folder));
            }

        } else {
            // Ids that are browsable but match no branch yield an empty list.
            LogHelper.w(TAG, "Skipping unmatched mediaId: ", mediaId);
        }
        return mediaItems;
    }

    /**
     * Adds seven entries in a fixed order: all, artist, album, folder, genre, favourites,
     * playlist. Counts come from database count queries, except favourites, which use the cache
     * size.
     */
    private void getRootItems(List<MediaBrowserCompat.MediaItem> mediaItems, Resources resources) {

        mediaItems.add(createBrowsableMediaItem("__ALL__", resources.getString(R.string.browse_all), Song.count(Song.class) + " songs", ResourceHelper.getUriToResource(mContext, R.drawable.ic_cast_dark)));
        mediaItems.add(createBrowsableMediaItem("__BY_ARTIST__", resources.getString(R.string.browse_artist), Artist.count(Artist.class) + " artists", ResourceHelper.getUriToResource(mContext, R.drawable.ic_av_close_sm_dark)));
        mediaItems.add(createBrowsableMediaItem("__BY_ALBUM__", resources.getString(R.string.browse_albums), Album.count(Album.class) + " albums", ResourceHelper.getUriToResource(mContext, R.drawable.ic_av_close_sm_dark)));

        mediaItems.add(createBrowsableMediaItem("__BY_FOLDER__", resources.getString(R.string.browse_folder), Folder.count(Folder.class) + " folders", ResourceHelper.getUriToResource(mContext, R.drawable.ic_audiotrack)));
        // The genre entry uses a fixed subtitle instead of a count.
        mediaItems.add(createBrowsableMediaItemForRoot(resources));

        mediaItems.add(createBrowsableMediaItem("__BY_FAV__", resources.getString(R.string.browse_fav), mMusicListFav.size() + " songs", ResourceHelper.getUriToResource(mContext, R.drawable.ic_av_close_sm_dark)));
        mediaItems.add(createBrowsableMediaItem("__BY_PLAYLIST__", resources.getString(R.string.browse_playlist), Playlist.count(Playlist.class) + " playlists", ResourceHelper.getUriToResource(mContext, R.drawable.ic_audiotrack)));
    }

    /**
     * The icon URI is built from an android.resource path naming the package and a drawable, not
     * from a resource id.
     */
    private MediaItem createBrowsableMediaItemForRoot(Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("__BY_GENRE__")
                .setTitle(resources.getString(R.string.browse_genres))
                .setSubtitle(resources.getString(R.string.browse_genre_subtitle))
                .setIconUri(Uri.parse("android.resource://"
                        + "io.solnenor.music"
                        + "/drawable/ic_by_genre"))
                .build();
        return new MediaItem(description, MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Used for the root categories, where the caller supplies the id, title, subtitle and icon.
     */
    private MediaItem createBrowsableMediaItem(String mediaID, String title, String subtitle, Uri uri) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaID)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIconUri(uri)
                .build();
        return new MediaItem(description, MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Genre groups get no icon, unlike the album, artist, folder and playlist groups.
     */
    private MediaItem createBrowsableMediaItemForGenre(String genre,
                                                       String size,
                                                       Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createMediaID(null, "__BY_GENRE__", genre))
                .setTitle(genre)
                .setSubtitle(resources.getString(R.string.browse_musics_by_genre_subtitle, size))
                .build();
        return new MediaItem(description, MediaItem.FLAG_BROWSABLE);
    }

    /**
     * The media id combines the category and the group name. The subtitle reuses the genre
     * subtitle string, filled with the track count.
     */
    private MediaItem createAnyBrowsableMediaItem(String Name, String Type, String size, Resources resources, Uri iconUri) {


        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createMediaID(null, Type, Name))
                .setTitle(Name)
                .setIconUri(iconUri)
                .setSubtitle(resources.getString(R.string.browse_musics_by_genre_subtitle, size))
                .build();
        return new MediaItem(description, MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Builds a copy whose media id combines the track id with the category and group name. The
     * cached metadata keeps its plain id, and only the returned playable item carries the combined
     * one.
     */
    private MediaItem createMediaItem(MediaMetadataCompat metadata, String categorie, String name) {
        String hierarchyAwareMediaID = MediaIDHelper.createMediaID(
                metadata.getDescription().getMediaId(), categorie, name);
        MediaMetadataCompat copy = new MediaMetadataCompat.Builder(metadata)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, hierarchyAwareMediaID)
                .build();
        return new MediaItem(copy.getDescription(), MediaItem.FLAG_PLAYABLE);
    }

}
