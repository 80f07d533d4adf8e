/*
 * Drives the playlist screen under Robolectric against a seeded catalogue. setUp loads the CSV
 * songs into the MediaStore and scans them, then saves playlist Road holding songs 1 and 3 and an
 * empty playlist Calm before binding the service, loading the catalogue and showing
 * PlaylistActivity. Each test reads the screen as row strings through rows(), drives the toolbar
 * menu through tap() and the dialogs it opens, and checks both the rows shown and the database
 * counts left behind.
 */
package io.solnenor.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.solnenor.music.AppHost;
import io.solnenor.music.R;
import io.solnenor.music.model.orm.Itemplaylist;
import io.solnenor.music.model.orm.Playlist;
import io.solnenor.music.model.orm.Song;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    private PlaylistActivity activity;

    @Before
    public void setUp() throws Exception {
        // Song ids 1 and 3 used below come from this scan, so it has to run before the playlist
        // items are built.
        AppHost.fillMediaStore(new FileReader("stubs/songs.csv"));
        AppHost.scan();
        Playlist road = new Playlist("Road");
        road.save();
        // Items are saved in the order song 1 then song 3, which is the order
        // opensAPlaylistAndComesBack expects when Road is opened.
        new Itemplaylist(road, Song.findById(Song.class, 1L)).save();
        new Itemplaylist(road, Song.findById(Song.class, 3L)).save();
        new Playlist("Calm").save();
        AppHost.bindMusicService();
        AppHost.loadCatalog();
        activity = AppHost.show(PlaylistActivity.class, null);
    }

    /**
     * Static and typed on MusicPlayerActivity so ScreensTest can reuse it for its own activity.
     */
    static List<String> rows(MusicPlayerActivity activity) {
        List<String> rows = new ArrayList<>();
        for (View row : AppHost.rows(activity)) {
            rows.add(AppHost.text(row));
        }
        return rows;
    }

    private boolean visible(int id) {
        // Menu.findItem returns null for an id not in the menu, so this only works for ids the
        // toolbar menu holds.
        return activity.mToolbar.getMenu().findItem(id).isVisible();
    }

    private void tap(int id) {
        activity.mToolbar.getMenu().performIdentifierAction(id, 0);
        // Every menu action is followed by this idle before the caller asserts on rows, menu items
        // or dialogs.
        AppHost.idle(500);
    }

    private void addPlaylist(String name) {
        tap(R.id.menu_add_playlist);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so flags such as capitalisation
        // on the input do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT,
                dialog.getInputEditText().getInputType() & InputType.TYPE_MASK_CLASS);
        dialog.getInputEditText().setText(name);
        View ok = dialog.getActionButton(DialogAction.POSITIVE);
        // The positive button is clicked only when enabled, so a name the dialog rejects saves
        // nothing; the dialog is dismissed either way so the next getLatestDialog call finds a new
        // one.
        if (ok.isEnabled()) {
            ok.performClick();
        }
        dialog.dismiss();
        AppHost.idle(500);
    }

    @Test
    public void listsPlaylistsAndAddsOnlyValidNewNames() {
        // Road shows the two items saved in setUp and Calm shows none.
        assertEquals(List.of("Road | 2 songs", "Calm | 0 songs"), rows(activity));
        assertEquals("Playlists", activity.getTitle().toString());
        assertTrue(visible(R.id.menu_add_playlist) && visible(R.id.menu_delete_playlist));
        assertFalse(visible(R.id.menu_search));
        // The analytics stub writes each event through Log.i, which ShadowLog captures.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("sc_play_list")));

        addPlaylist("Gym");
        addPlaylist("ab");
        // "ab" and the existing name "Road" must be refused, so only Gym is added and the count is
        // three.
        addPlaylist("Road");
        assertEquals(List.of("Road | 2 songs", "Calm | 0 songs", "Gym | 0 songs"), rows(activity));
        assertEquals(3, Playlist.count(Playlist.class));
    }

    @Test
    public void deleteModeDeletesTheTappedPlaylistWithItsItems() {
        tap(R.id.menu_delete_playlist);
        assertEquals(MediaItemViewHolder.STATE_EDITING,
                AppHost.rows(activity).get(0).getTag(R.id.tag_mediaitem_state_cache));

        // Row 0 is Road; in delete mode the tap deletes it, and an item count of 0 shows both of
        // its items went with it.
        AppHost.click(activity, 0);
        assertEquals(List.of("Calm | 0 songs"), rows(activity));
        assertEquals(0, Itemplaylist.count(Itemplaylist.class));

        // A second tap on the same entry leaves delete mode and resets the row state.
        tap(R.id.menu_delete_playlist);
        assertEquals(MediaItemViewHolder.STATE_NONE,
                AppHost.rows(activity).get(0).getTag(R.id.tag_mediaitem_state_cache));
    }

    @Test
    public void opensAPlaylistAndComesBack() {
        AppHost.click(activity, 0);
        assertEquals(List.of("Morning Light | Ana Reyes", "City Rain | The Lanterns"),
                rows(activity));
        assertTrue(visible(R.id.menu_search));
        // Inside a playlist the menu swaps: search appears while add and delete hide.
        assertFalse(visible(R.id.menu_add_playlist) || visible(R.id.menu_delete_playlist));

        activity.onBackPressed();
        AppHost.idle(500);
        assertEquals(List.of("Road | 2 songs", "Calm | 0 songs"), rows(activity));
        assertTrue(visible(R.id.menu_add_playlist) && !visible(R.id.menu_search));
    }

    @Test
    public void longPressAddsTheSongToTheChosenPlaylist() {
        AllActivity all = AppHost.show(AllActivity.class, null);
        ListView list = (ListView) all.getBrowseFragment().getView();
        View row = AppHost.rows(all).get(3);
        // Long-presses the fourth song on the all-songs screen, with position and id both 3.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 3, 3);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Idling lets the dialog's list lay out, since findViewHolderForAdapterPosition returns
        // null for a position with no bound holder.
        AppHost.idle(500);
        // Position 1 is the second playlist, Calm, so the song is added there and shows up when
        // Calm is opened from the playlist screen.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idle(500);

        AppHost.click(activity, 1);
        assertEquals(List.of("Old Engine | The Lanterns"), rows(activity));
    }
}
