/*
 * Turns the songs stored in the local database into MediaMetadataCompat tracks for a music
 * provider. Each call to iterator queries all songs sorted by title and converts each non-null one
 * through buildFromObject. It then returns an iterator over a newly built list, so the query runs
 * again on every iteration.
 */
package io.solnenor.music.model;

import android.support.v4.media.MediaMetadataCompat;

import io.solnenor.music.model.orm.Song;
import io.solnenor.music.utils.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides the music tracks stored in the local song database, ordered by title.
 */
public class LocalMediaSource implements MusicProviderSource {

    private static final String TAG = LogHelper.makeLogTag(LocalMediaSource.class);

    @Override
    public Iterator<MediaMetadataCompat> iterator() {
        ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
        List<Song> songs =
                Song.findWithQuery(Song.class, "Select * from Song order by title");

        for (Song song : songs) {
            if (song != null) {
                // A null artist becomes an empty name, but the album is read with no such check,
                // so every stored song is expected to have an album.
                tracks.add(buildFromObject(String.valueOf(song.getId()),
                        song.getArtist() == null ? "" : song.getArtist().getName(), song.getTitle(),
                        song.getUri(), song.getAlbum().getName(), song.getAlbum().getCoverUri(),
                        song.getGeners(), song.getDuration(), song.getTrack()));
            }
        }
        return tracks.iterator();
    }

    private MediaMetadataCompat buildFromObject(String id, String artist, String title, String path,
            String album, String albumArtUrl, String genre, int duration, int trackNumber) {

        // Duration and track number are widened from int to long. The file path goes under
        // CUSTOM_METADATA_TRACK_SOURCE, a key reached through MusicProviderSource since this class
        // does not declare it.
        return new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(CUSTOM_METADATA_TRACK_SOURCE, path)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration).putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber)
                .build();
    }
}
