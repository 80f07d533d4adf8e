/*
 * Checks what MusicProvider offers over the scanned CSV songs in two ways. The first is through
 * the browse lists a MusicPlayerActivity shows once MusicService has loaded its catalog. The
 * second is direct: searches, lookups, shuffling and art updates on a provider built without the
 * service. setUp fills the MediaStore and runs a scan first, so the provider has songs to read.
 */
package io.solnenor.music.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;

import io.solnenor.music.AppHost;
import io.solnenor.music.ui.MusicPlayerActivity;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicProviderTest {

    @Before
    public void setUp() throws Exception {
        AppHost.fillMediaStore(new FileReader("stubs/songs.csv"));
        AppHost.scan();
    }

    private static List<String> titles(Iterable<MediaMetadataCompat> tracks) {
        List<String> titles = new ArrayList<>();
        for (MediaMetadataCompat track : tracks) {
            titles.add(track.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        }
        return titles;
    }

    /**
     * Row texts as "title | subtitle", without the ad row.
     */
    private static List<String> rows(MusicPlayerActivity activity) {
        List<String> rows = new ArrayList<>();
        for (View row : AppHost.rows(activity)) {
            rows.add(AppHost.text(row));
        }
        return rows;
    }

    /**
     * Pops every fragment off the back stack to reach the root list, then taps each position in
     * turn; open(activity, 1, 1) taps Artists and then its second row, The Lanterns.
     */
    private static List<String> open(MusicPlayerActivity activity, int... positions) {
        while (activity.getFragmentManager().getBackStackEntryCount() > 0) {
            activity.onBackPressed();
            // Lets the pop finish before the stack count is read again.
            AppHost.idle(100);
        }
        for (int position : positions) {
            AppHost.click(activity, position);
        }
        return rows(activity);
    }

    @Test
    public void theServiceBrowseTreeListsEachCategoryAndItsSongs() throws Exception {
        AppHost.bindMusicService();
        AppHost.loadCatalog();
        MusicPlayerActivity activity = AppHost.show(MusicPlayerActivity.class, null);

        // Root rows in order, with Favourites at position 5 and Playlists at 6; both are empty
        // because nothing has been marked or saved yet.
        assertEquals(List.of("All songs | 4 songs", "Artists | 2 artists", "Albums | 2 albums",
                "Folders | 3 folders", "Genres | Songs by genre", "Favourites | 0 songs",
                "Playlists | 0 playlists"), rows(activity));
        assertEquals(List.of("Blue Harbour | Ana Reyes", "City Rain | The Lanterns",
                "Morning Light | Ana Reyes", "Old Engine | The Lanterns"), open(activity, 0));
        assertEquals("All songs", activity.getTitle().toString());
        assertEquals(List.of("Ana Reyes | 2 songs", "The Lanterns | 2 songs"), open(activity, 1));
        assertEquals(List.of("City Rain | The Lanterns", "Old Engine | The Lanterns"),
                open(activity, 1, 1));
        assertEquals("The Lanterns", activity.getTitle().toString());
        assertEquals(List.of("Blue Harbour | Ana Reyes", "Morning Light | Ana Reyes"),
                open(activity, 2, 1));
        // Folder rows in this order, so open(activity, 3, 0) below opens Download.
        assertEquals(List.of("Download | 1 songs", "Night Roads | 1 songs", "Sunrise | 2 songs"),
                open(activity, 3));
        assertEquals(List.of("Old Engine | The Lanterns"), open(activity, 3, 0));
        assertEquals(List.of("None | 1 songs", "Pop | 2 songs", "Rock | 1 songs"),
                open(activity, 4));
        assertEquals(List.of("Old Engine | The Lanterns"), open(activity, 4, 0));
    }

    @Test
    public void searchLookupShuffleAndArt() {
        MusicProvider provider = new MusicProvider(AppHost.app());
        boolean[] ready = new boolean[1];
        // idleUntil waits on this flag; a failed load leaves it false, so the wait then runs out
        // after twenty seconds.
        provider.retrieveMediaAsync(success -> ready[0] = success);
        AppHost.idleUntil(() -> ready[0]);

        // Search ignores case: "cITY" finds City Rain.
        assertEquals(List.of("City Rain"), titles(provider.searchMusicBySongTitle("cITY")));
        assertEquals(2, titles(provider.searchMusicByAlbum("night roads")).size());
        assertEquals(2, titles(provider.searchMusicByArtist("ANA")).size());
        assertNull(provider.getMusic("99"));
        // Compared as sets, so only membership counts, not the shuffled order.
        assertEquals(new HashSet<>(titles(provider.getAllMusics())),
                new HashSet<>(titles(provider.getShuffledMusic())));

        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap icon = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // The same Bitmap objects come back for song 3, as assertSame checks.
        provider.updateMusicArt("3", art, icon);
        assertSame(art, provider.getMusic("3").getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        assertSame(icon,
                provider.getMusic("3").getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON));
    }
}
