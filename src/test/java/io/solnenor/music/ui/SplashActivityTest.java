/*
 * Launches the splash screen over a MediaStore that has been filled but not scanned, so the scan
 * these tests see is the one the splash runs. The tests check which screen follows, what the
 * splash reports and what it sends to the music service, and what happens when the splash is
 * destroyed early or storage permission is refused. launch() grants the read permission before
 * building the activity; the refusal test builds it without the grant and answers the captured
 * request itself.
 */
package io.solnenor.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.TextView;

import es.dmoral.prefs.Prefs;

import io.solnenor.music.AppHost;
import io.solnenor.music.MusicService;
import io.solnenor.music.R;
import io.solnenor.music.model.orm.Song;

import java.io.FileReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.fillMediaStore(new FileReader("stubs/songs.csv"));
        AppHost.bindMusicService();
    }

    private SplashActivity launch() {
        // Granted before the activity is built, since without it the splash requests the
        // permission, as the last test uses.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void scansStartsTheServicePausedAndOpensAllSongs() throws Exception {
        SplashActivity splash = launch();
        Activity next = AppHost.nextActivity();

        // The CSV holds four songs, matching the count in the database and the four rows on the
        // next screen.
        assertEquals("4 songs added",
                ((TextView) splash.findViewById(R.id.splash_text2)).getText().toString());
        assertEquals(4, Song.count(Song.class));
        // The last service start carries the pause command.
        assertEquals(MusicService.CMD_PAUSE,
                AppHost.lastServiceStart.getStringExtra(MusicService.CMD_NAME));
        assertTrue(next instanceof AllActivity);
        assertTrue(splash.isFinishing());
        assertEquals(4, AppHost.rows(next).size());
    }

    @Test
    public void savedPlaylistOpensTheCurrentPlaylist() throws Exception {
        Prefs.with(AppHost.app()).write("PREFS_CURRENT_PLAYLIST", "Road");
        launch();
        Activity next = AppHost.nextActivity();

        assertTrue(next instanceof CurrentPlayListActivity);
        // The media id is the fixed playlist prefix and the saved preference value joined by a
        // slash.
        assertEquals("__BY_PLAYLIST__/Road",
                ((MusicPlayerActivity) next).getBrowseFragment().getMediaId());
    }

    @Test
    public void aSplashLeftBeforeTheCatalogIsReadyOpensNoScreen() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The splash is taken through pause, stop and destroy straight away; the wait below lets
        // the catalogue load finish afterwards, and no screen may be started for the destroyed
        // splash.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        AppHost.idleUntil(AppHost::catalogReady);
        AppHost.idle(500);

        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionFinishesTheSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Answers the splash's own request code with a denial for the requested permission.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(splash.isFinishing());
        // No songs show that the scan never ran.
        assertEquals(0, Song.count(Song.class));
    }
}
