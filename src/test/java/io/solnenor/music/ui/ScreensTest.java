/*
 * Checks the main browse screen after seeding one empty playlist: that each overflow entry starts
 * its screen, that the root playlists row leads to the playlist list, and how the ad row at the
 * end of the list reacts to the ad callbacks. The ad stub never fills a request; its loadAd posts
 * onAdFailedToLoad to the main thread, so the filled case is produced by calling onAdLoaded
 * directly.
 */
package io.solnenor.music.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.NativeExpressAdView;

import io.solnenor.music.AppHost;
import io.solnenor.music.R;
import io.solnenor.music.model.orm.Playlist;

import java.io.FileReader;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private MusicPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.fillMediaStore(new FileReader("stubs/songs.csv"));
        AppHost.scan();
        new Playlist("Road").save();
        AppHost.bindMusicService();
        AppHost.loadCatalog();
        activity = AppHost.show(MusicPlayerActivity.class, null);
    }

    @Test
    public void eachOverflowEntryOpensItsScreen() {
        int[] entries = {R.id.menu_all, R.id.menu_library, R.id.menu_playlists};
        // Paired by index with entries: the library entry starts MusicPlayerActivity again.
        Class<?>[] screens = {AllActivity.class, MusicPlayerActivity.class, PlaylistActivity.class};
        for (int i = 0; i < entries.length; i++) {
            activity.mToolbar.getMenu().performIdentifierAction(entries[i], 0);
            // getNextStartedActivity removes the intent it returns, so each pass reads the one
            // started by its own menu action.
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theRootPlaylistsEntryListsThePlaylists() {
        // Row 6 is the playlists entry; the count of 1 is the single playlist saved in setUp.
        assertEquals("Playlists | 1 playlists", AppHost.text(AppHost.rows(activity).get(6)));
        AppHost.click(activity, 6);
        // The playlist list is shown inside the same activity, so its rows are read from it.
        assertEquals(List.of("Road | 0 songs"), PlaylistActivityTest.rows(activity));
    }

    @Test
    public void theAdRowHidesWithoutFillAndShowsTheAdOnFill() {
        ListView list = (ListView) activity.getBrowseFragment().getView();
        ListAdapter adapter = list.getAdapter();
        // The last adapter position is the ad row; the idle runs the stub's posted no-fill
        // callback, which should hide it.
        View noFill = adapter.getView(adapter.getCount() - 1, null, list);
        AppHost.idle(100);
        assertEquals(View.GONE, noFill.getVisibility());

        View filled = adapter.getView(adapter.getCount() - 1, null, list);
        ((NativeExpressAdView) filled.findViewById(R.id.adView)).getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, filled.findViewById(R.id.adView).getVisibility());
        // After a fill the ad shows while the row's title and thumbnail become INVISIBLE rather
        // than GONE.
        assertEquals(View.INVISIBLE, filled.findViewById(R.id.title).getVisibility());
        assertEquals(View.INVISIBLE, filled.findViewById(R.id.play_thumb).getVisibility());

        View reused = adapter.getView(adapter.getCount() - 1, null, list);
        // Binding position 0 into a view made as an ad row checks that a recycled row is made
        // visible again.
        adapter.getView(0, reused, list);
        AppHost.idle(100);
        assertEquals(View.VISIBLE, reused.getVisibility());
    }
}
