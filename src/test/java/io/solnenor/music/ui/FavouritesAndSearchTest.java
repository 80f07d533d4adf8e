/*
 * Checks the toolbar's favourite and search items on AllActivity, which opens after a scan, a
 * bound MusicService and a loaded catalog. The favourite item follows the playing song and updates
 * the Favourites list, and a search query narrows the shown rows.
 */
package io.solnenor.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import io.solnenor.music.AppHost;
import io.solnenor.music.R;
import io.solnenor.music.model.orm.Song;

import java.io.FileReader;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouritesAndSearchTest {

    private AllActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.fillMediaStore(new FileReader("stubs/songs.csv"));
        AppHost.scan();
        AppHost.bindMusicService();
        AppHost.loadCatalog();
        activity = AppHost.show(AllActivity.class, null);
    }

    /**
     * Reads the item from the activity's toolbar menu, so its visibility and checked state are
     * what the toolbar currently shows.
     */
    private MenuItem item(MusicPlayerActivity activity, int id) {
        return activity.mToolbar.getMenu().findItem(id);
    }

    private List<String> favourites() {
        // Opens a new root library on each call; row 5 of the root is Favourites, as the root
        // order in MusicProviderTest shows.
        MusicPlayerActivity library = AppHost.show(MusicPlayerActivity.class, null);
        AppHost.click(library, 5);
        return PlaylistActivityTest.rows(library);
    }

    @Test
    public void togglingThePlayingSongsFavourite() {
        // Hidden while nothing plays; tapping row 1 plays City Rain, and the item then shows
        // unchecked.
        assertFalse(item(activity, R.id.menu_favourite).isVisible());
        AppHost.click(activity, 1);
        assertTrue(item(activity, R.id.menu_favourite).isVisible());
        assertFalse(item(activity, R.id.menu_favourite).isChecked());

        activity.mToolbar.getMenu().performIdentifierAction(R.id.menu_favourite, 0);
        assertTrue(item(activity, R.id.menu_favourite).isChecked());
        assertEquals(List.of("City Rain | The Lanterns"), favourites());
        // The mark is stored on the Song record, not only shown.
        assertEquals(1, Song.count(Song.class, "favourite = 1", null));

        activity.mToolbar.getMenu().performIdentifierAction(R.id.menu_favourite, 0);
        assertFalse(item(activity, R.id.menu_favourite).isChecked());
        assertEquals(List.of(), favourites());
    }

    @Test
    public void aKeywordNarrowsTheRowsAndClosingRestoresThem() {
        MenuItem search = item(activity, R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("RAIN", false);
        // The query matches regardless of case, leaving only City Rain.
        assertEquals(List.of("City Rain | The Lanterns"), PlaylistActivityTest.rows(activity));

        search.collapseActionView();
        // Collapsing clears the filter, and all four rows return.
        assertEquals(4, AppHost.rows(activity).size());
    }

    @Test
    public void theSearchItemShowsOnASongListAndHidesOnTheRoot() {
        assertTrue(item(activity, R.id.menu_search).isVisible());
        MusicPlayerActivity library = AppHost.show(MusicPlayerActivity.class, null);
        assertFalse(item(library, R.id.menu_search).isVisible());
    }
}
