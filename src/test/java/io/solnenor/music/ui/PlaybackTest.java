/*
 * Plays songs through MusicService from AllActivity and checks row states, the queue each category
 * builds, and the current playlist the splash reopens. setUp scans the CSV songs, saves a playlist
 * Road of songs 3 and 2 in that order, and marks song 4 as favourite. Only then does it bind the
 * service and load the catalog. Each song lasts AppHost.SONG_MILLIS, so advancing the main looper
 * by that much ends it.
 */
package io.solnenor.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ListView;

import es.dmoral.prefs.Prefs;

import io.solnenor.music.AppHost;
import io.solnenor.music.MusicService;
import io.solnenor.music.R;
import io.solnenor.music.model.orm.Itemplaylist;
import io.solnenor.music.model.orm.Playlist;
import io.solnenor.music.model.orm.Song;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AllActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.fillMediaStore(new FileReader("stubs/songs.csv"));
        AppHost.scan();
        Playlist road = new Playlist("Road");
        road.save();
        new Itemplaylist(road, Song.findById(Song.class, 3L)).save();
        new Itemplaylist(road, Song.findById(Song.class, 2L)).save();
        Song fav = Song.findById(Song.class, 4L);
        fav.setFavourite(true);
        fav.save();
        AppHost.bindMusicService();
        AppHost.loadCatalog();
        activity = AppHost.show(AllActivity.class, null);
    }

    private MediaControllerCompat controller() {
        return MediaControllerCompat.getMediaController(activity);
    }

    /**
     * The playback state cached in the row view's tag.
     */
    private Object rowState(int position) {
        return AppHost.rows(activity).get(position).getTag(R.id.tag_mediaitem_state_cache);
    }

    private String current() {
        return controller().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /** The titles played from mediaId until the list ends. */
    private List<String> played(String mediaId) {
        controller().getTransportControls().playFromMediaId(mediaId, null);
        List<String> titles = new ArrayList<>();
        // Each round lets the service react, records the playing title, then advances the clock
        // past the song's length so the next one starts. The loop ends once the state is no longer
        // playing, which happens after the list's last song.
        for (AppHost.idle(200); controller().getPlaybackState().getState()
                == PlaybackStateCompat.STATE_PLAYING; AppHost.idle(200)) {
            titles.add(current());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.SONG_MILLIS));
        }
        return titles;
    }

    @Test
    public void tappingASongPlaysItsFileAndPauseCommandsPause() {
        AppHost.click(activity, 1);
        // __SOURCE__ carries the file path of the tapped song, row 1 being City Rain.
        assertEquals("/sdcard/Music/Night Roads/city_rain.mp3",
                controller().getMetadata().getString("__SOURCE__"));
        assertEquals(MediaItemViewHolder.STATE_PLAYING, rowState(1));
        assertEquals(MediaItemViewHolder.STATE_PLAYABLE, rowState(0));

        controller().getTransportControls().pause();
        AppHost.idle(200);
        assertEquals(MediaItemViewHolder.STATE_PAUSED, rowState(1));
        ListView list = (ListView) activity.getBrowseFragment().getView();
        View paused = list.getAdapter().getView(1, null, list);
        // Rebinds the same view, as happens to a recycled row, and play_eq must still be visible
        // for the paused song.
        list.getAdapter().getView(1, paused, list);
        assertEquals(View.VISIBLE, paused.findViewById(R.id.play_eq).getVisibility());

        controller().getTransportControls().play();
        AppHost.idle(200);
        assertEquals(MediaItemViewHolder.STATE_PLAYING, rowState(1));
        // The same pause, reached as a start command with CMD_PAUSE rather than through the
        // session.
        AppHost.service.onStartCommand(new Intent(MusicService.ACTION_CMD)
                .putExtra(MusicService.CMD_NAME, MusicService.CMD_PAUSE), 0, 2);
        AppHost.idle(200);
        assertEquals(MediaItemViewHolder.STATE_PAUSED, rowState(1));
    }

    @Test
    public void theEndOfASongPlaysTheNextOfTheSameList() {
        AppHost.click(activity, 1);
        // Advances past City Rain's length so it ends; the next song in All songs order is Morning
        // Light at row 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.SONG_MILLIS));
        AppHost.idle(200);

        assertEquals("Morning Light", current());
        assertEquals(MediaItemViewHolder.STATE_PLAYING, rowState(2));
    }

    @Test
    public void eachCategoryQueuesItsOwnSongs() {
        // Each media id ends in "|" and the id of the song to start from. Playback runs from there
        // to the end of the category's list without wrapping. So from Blue Harbour in folder
        // Sunrise only that song plays, while Road plays in the order its items were saved.
        assertEquals(List.of("Blue Harbour", "City Rain", "Morning Light", "Old Engine"),
                played("__ALL__/All|2"));
        assertEquals(List.of("City Rain", "Old Engine"), played("__BY_ARTIST__/The Lanterns|3"));
        assertEquals(List.of("Morning Light", "Blue Harbour"), played("__BY_ALBUM__/Sunrise|1"));
        assertEquals(List.of("Blue Harbour"), played("__BY_FOLDER__/Sunrise|2"));
        assertEquals(List.of("Old Engine"), played("__BY_GENRE__/None|4"));
        assertEquals(List.of("City Rain", "Blue Harbour"), played("__BY_PLAYLIST__/Road|3"));
        assertEquals(List.of("Old Engine"), played("__BY_FAV__/Favourite|4"));
    }

    @Test
    public void playingFromAPlaylistMakesItTheCurrentOneAtTheNextStart() throws Exception {
        PlaylistActivity playlists = AppHost.show(PlaylistActivity.class, null);
        // Taps Road, then its second song, so playback comes from the playlist.
        AppHost.click(playlists, 0);
        AppHost.click(playlists, 1);
        assertEquals("Road", Prefs.with(activity).read("PREFS_CURRENT_PLAYLIST", ""));

        // Granted so the new splash goes straight on to its next activity.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        MusicPlayerActivity next = (MusicPlayerActivity) AppHost.nextActivity();
        assertTrue(next instanceof CurrentPlayListActivity);
        // The reopened screen lists Road in its saved order.
        assertEquals(List.of("City Rain | The Lanterns", "Blue Harbour | Ana Reyes"),
                PlaylistActivityTest.rows(next));

        // Playing from outside a playlist clears the stored name.
        AppHost.click(activity, 0);
        assertEquals("", Prefs.with(activity).read("PREFS_CURRENT_PLAYLIST", ""));
    }
}
