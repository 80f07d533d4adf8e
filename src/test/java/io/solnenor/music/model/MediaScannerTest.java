/*
 * Checks MediaScanner against the MediaStore filled from stubs/songs.csv. A first scan turns each
 * MediaStore song into a stored Song that links to shared artist, album and folder records. Later
 * scans add nothing new, but they delete songs that have left the MediaStore, together with their
 * playlist items.
 */
package io.solnenor.music.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import io.solnenor.music.AppHost;
import io.solnenor.music.model.orm.Album;
import io.solnenor.music.model.orm.Artist;
import io.solnenor.music.model.orm.Folder;
import io.solnenor.music.model.orm.Itemplaylist;
import io.solnenor.music.model.orm.Playlist;
import io.solnenor.music.model.orm.Song;

import java.io.FileReader;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

    @Before
    public void setUp() throws Exception {
        AppHost.fillMediaStore(new FileReader("stubs/songs.csv"));
    }

    @Test
    public void newSongsGetTheirArtistAlbumAndFolderOnce() throws Exception {
        // Four CSV rows give four new songs; the two artists, two albums and three folders they
        // share are each stored once.
        assertEquals(4, AppHost.scan());

        assertEquals(4, Song.count(Song.class));
        assertEquals(2, Artist.count(Artist.class));
        assertEquals(2, Album.count(Album.class));
        assertEquals(3, Folder.count(Folder.class));
        Song song = Song.findById(Song.class, 2L);
        assertEquals("Blue Harbour", song.getTitle());
        assertEquals("Ana Reyes", song.getArtist().getName());
        // The cover comes from the album row keyed by the song's album id, which AppHost.addSong
        // fills from the album_art column.
        assertEquals("/sdcard/Music/Covers/sunrise.jpg", song.getAlbum().getCoverUri());
        assertEquals("Sunrise", song.getFolder().getName());
        assertEquals("Pop", song.getGeners());
        assertEquals(203000, song.getDuration());
        assertEquals("None", Song.findById(Song.class, 4L).getGeners());
        // Fails if CloseGuard recorded a resource left open by code under scanForNewMedia.
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(
                e -> Arrays.toString(e.getStackTrace()).contains("scanForNewMedia")));
    }

    @Test
    public void aSongGoneFromTheDeviceIsDeletedWithItsPlaylistItems() throws Exception {
        AppHost.scan();
        // A second scan over the same MediaStore adds nothing.
        assertEquals(0, AppHost.scan());

        Playlist playlist = new Playlist("Road");
        playlist.save();
        new Itemplaylist(playlist, Song.findById(Song.class, 3L)).save();
        new Itemplaylist(playlist, Song.findById(Song.class, 1L)).save();
        // Removes song 3 from the MediaStore only; the database still holds it and the playlist
        // keeps two items until the next scan.
        AppHost.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + " = ?", new String[]{"3"});

        // The scan counts only added songs, so a deletion still returns 0.
        assertEquals(0, AppHost.scan());
        assertEquals(3, Song.count(Song.class));
        assertEquals(null, Song.findById(Song.class, 3L));
        assertEquals(1, playlist.getItems().size());
    }
}
