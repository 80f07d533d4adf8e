/*
 * Brings the local song database in line with the device's media store music rows. scanForNewMedia
 * runs the query and passes the cursor to a single-thread background task. When the row count
 * differs from the stored song count, that task adds rows whose ids are not yet stored. It also
 * deletes stored songs missing from the cursor, together with their playlist items. New songs are
 * linked to an artist, album and folder that are found or created on demand, and the listener
 * receives the number of songs added. The background task closes the cursor.
 */
package io.solnenor.music.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import io.solnenor.music.model.orm.Album;
import io.solnenor.music.model.orm.Artist;
import io.solnenor.music.model.orm.Folder;
import io.solnenor.music.model.orm.Itemplaylist;
import io.solnenor.music.model.orm.Song;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaScanner {
    /**
     * Used by getGeners, which reads only the NAME column from it.
     */
    private static String[] genresProjection =
            {MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID};
    private Context mContext;

    public MediaScanner(Context context) {
        mContext = context;
    }

    // Column order matters: scanned rows are read by index.
    private String[] songProjection =
            {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.TRACK, MediaStore.Audio.AlbumColumns.ALBUM_ID};

    /**
     * Only the query runs on the calling thread, and the method returns at once. The result
     * arrives later through the listener, which is called from the worker thread.
     */
    public void scanForNewMedia(final ScanListener listener) {

        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        Cursor cursor =
                mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songProjection, selection, null, null);

        processInBackground(cursor, listener);
    }

    private void processInBackground(Cursor cursor, ScanListener listener) {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Equal counts are taken to mean nothing changed, and the whole diff is skipped.
                // For example, 10 device rows and 10 stored songs with one file replaced by
                // another leave the counts equal, so the change goes unseen until the counts
                // differ.
                if (cursor.getCount() != Song.count(Song.class)) {
                    int addedSongs = 0;
                    Iterator<Song> rawSongs = Song.findAll(Song.class);
                    // Stored songs are indexed by id, which is the media store _ID, so each cursor
                    // row is matched with one map lookup.
                    Map<Long, Song> allSongs = new HashMap<Long, Song>();
                    while (rawSongs.hasNext()) {
                        Song s = rawSongs.next();
                        allSongs.put(s.getId(), s);
                    }

                    while (cursor.moveToNext()) {
                        // Column 0 is _ID in songProjection, and the new song is saved under that
                        // same id so later scans match it.
                        Long songId = Long.valueOf(cursor.getString(0));

                        Song song = allSongs.get(songId);
                        if (song == null) {
                            song = new Song(Long.valueOf(cursor.getString(0)));
                            song.setTitle(cursor.getString(2));
                            song.setUri(cursor.getString(3));
                            // Duration and track are parsed from column strings, and
                            // Integer.valueOf throws on a null or non-numeric value.
                            song.setDuration(Integer.valueOf(cursor.getString(6)));
                            song.setTrack(Integer.valueOf(cursor.getString(7)));
                            // Genre comes from a separate per-song query in getGeners.
                            song.setGeners(getGeners(Integer.valueOf(cursor.getString(0))));

                            Artist artist = getOrCreateArtist(cursor.getString(1));
                            song.setArtist(artist);
                            // Column 8 is ALBUM_ID and column 4 the album name. The album row
                            // reuses the media store album id as its own id.
                            Album album = getOrCreateAlbum(Long.valueOf(cursor.getString(8)),
                                    cursor.getString(4));
                            song.setAlbum(album);

                            // The folder is derived from the file's DATA path with the file name
                            // removed.
                            Folder folder = getOrCreateFolder(cursor.getString(3));
                            song.setFolder(folder);
                            song.save();
                            addedSongs++;
                        }
                        // Both new and already-stored ids are removed here, which is what makes
                        // the leftover set exactly the songs absent from the cursor.
                        allSongs.remove(songId);
                    }
                    cursor.close();
                    // Songs left in the map are no longer on the device.
                    deleteSong(allSongs.values());
                    listener.onCompleted(addedSongs);
                } else {
                    cursor.close();
                    listener.onCompleted(0);
                }
            }
        });
        // The worker thread ends once the scan has run.
        executor.shutdown();
    }

    /**
     * Playlist items go first so that none refers to a song id that no longer exists.
     */
    private void deleteSong(Collection<Song> song) {
        for (Song s : song) {
            deleteSongFromPlaylist(s);
            s.delete();
        }
    }

    private void deleteSongFromPlaylist(Song song) {
        // Matches playlist rows whose song column holds this song's id as text.
        List<Itemplaylist> playItem =
                Itemplaylist.find(Itemplaylist.class, "song = ?", String.valueOf(song.getId()));
        for (Itemplaylist item : playItem) {
            item.delete();
        }
    }

    private void deleteEmptyBrowsableItems() {
    }

    /**
     * Looks up the folder by its directory path and creates and saves one on first sight. If
     * several rows match, the first is used.
     */
    private Folder getOrCreateFolder(String path) {
        String folderPathWithoutFileName = getFolderPathWithoutFileName(path);
        List<Folder> folders =
                Folder.find(Folder.class, "path = ?", folderPathWithoutFileName);
        Folder folder;
        if (folders.size() == 0) {
            folder = new Folder(getFolderName(folderPathWithoutFileName),
                    folderPathWithoutFileName);
            folder.save();
        } else {
            folder = folders.get(0);
        }
        return folder;
    }

    private String getFolderPathWithoutFileName(String path) {

        // Cuts at the last slash, so /music/a/b.mp3 gives /music/a. A null path maps to /, and a
        // non-null path with no slash makes substring throw.
        return path != null ? path.substring(0, path.lastIndexOf("/")) : "/";
    }

    private String getFolderName(String path) {

        String s;

        if (path != null) {
            // Keeps the last segment: /music/a gives /a, and stripping slashes leaves a. The root
            // path / gives an empty name.
            int lastPathSep = path.lastIndexOf("/");
            s = path.substring(lastPathSep).replaceAll("/", "");
        } else {
            s = "";
        }

        return s;
    }

    /**
     * Artists are matched by exact name, and an unseen name creates and saves a new artist row.
     */
    private Artist getOrCreateArtist(String name) {
        List<Artist> artists = Artist.find(Artist.class, "name = ?", name);
        Artist artist;
        if (artists.size() == 0) {
            artist = new Artist(name);
            artist.save();
        } else {
            artist = artists.get(0);
        }
        return artist;
    }

    private Album getOrCreateAlbum(Long id, String albumName) {

        // Albums are keyed by the media store album id, so two albums with the same name but
        // different ids stay separate.
        Album album = Album.findById(Album.class, id);
        if (album == null) {

            album = new Album(id);
            album.setName(albumName);
            // Cover art is read only when the album row is first created. A later change on the
            // device is not picked up by this method.
            album.setCoverUri(getAlbumArt(id));

            album.save();
        }

        return album;
    }

    public boolean hasNewMedia() {
        return false;
    }

    private String getAlbumArt(Long id) {
        ContentResolver contentResolver = mContext.getContentResolver();
        String[] projection = new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART};
        String selection = MediaStore.Audio.Albums._ID + "=?";
        String[] args = {String.valueOf(id)};
        Cursor cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, args, null);
        try {
            // An album id with no media store row yields an empty string. A row whose ALBUM_ART is
            // null still returns null.
            if (!cursor.moveToFirst()) {
                return "";
            } else {
                return cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
            }
        } finally {
            cursor.close();
        }
    }

    private String getGeners(int musicId) {
        // Genres are queried per audio id on the external volume.
        Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", musicId);

        Cursor genresCursor = mContext.getContentResolver().query(uri, genresProjection, null, null,
                null);

        int genre_column_index = genresCursor
                .getColumnIndexOrThrow(MediaStore.Audio.GenresColumns.NAME);

        try {
            // A song with no genre gets the literal None, and with several genres only the first
            // row's name is used.
            if (!genresCursor.moveToFirst()) {
                return "None";
            } else {
                return genresCursor.getString(genre_column_index);
            }
        } finally {
            genresCursor.close();
        }

    }

    /**
     * Receives the scan result: the number of songs added, which is 0 when the counts matched and
     * the diff was skipped.
     */
    public interface ScanListener {

        public void onCompleted(int newSongs);

    }
}
