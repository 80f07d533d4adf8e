/*
 * Shows the playlist screen on top of MusicPlayerActivity, with "__BY_PLAYLIST__" as the browse
 * root. At the root the toolbar shows delete and add actions and hides search, and after moving
 * into a playlist it shows search and hides both again. Delete asks the browse fragment to switch
 * its delete mode. Add opens a name dialog; a new name is saved as a Playlist, the root list is
 * rebuilt by replacing the fragment, and an analytics event is logged.
 */
package io.solnenor.music.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;

import io.solnenor.music.R;
import io.solnenor.music.model.orm.Playlist;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PlaylistActivity extends MusicPlayerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.drawer_playlists_title));

        Bundle bundle = new Bundle();
        // Logs a screen event with an empty bundle each time the activity is created.
        mFirebaseAnalytics.logEvent("sc_play_list", bundle);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected String getDefaultBrowseMedia() {
        return "__BY_PLAYLIST__";
    }

    @Override
    protected void navigateToBrowser(String mediaId) {
        super.navigateToBrowser(mediaId);

        // A null id or the playlist root leaves the toolbar as it is; any other id is a single
        // playlist, where search replaces the edit actions.
        if (mediaId != null && !mediaId.equals(getDefaultBrowseMedia())) {
            mToolbar.getMenu().findItem(R.id.menu_search).setVisible(true);
            mToolbar.getMenu().findItem(R.id.menu_delete_playlist).setVisible(false);
            mToolbar.getMenu().findItem(R.id.menu_add_playlist).setVisible(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The edit actions are set after the parent builds the menu, since the items must exist
        // before they can be shown or given listeners.
        showEditPlaylistToolbar();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The root toolbar is restored after every back press, whatever screen the press leads to.
        showEditPlaylistToolbar();
    }

    private void showEditPlaylistToolbar() {
        mToolbar.getMenu().findItem(R.id.menu_search).setVisible(false);

        mToolbar.getMenu().findItem(R.id.menu_delete_playlist).setVisible(true);
        mToolbar.getMenu().findItem(R.id.menu_delete_playlist)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        toggleDeleteMode();
                        // Returning false leaves the click unconsumed, so the activity's usual
                        // menu handling still runs.
                        return false;
                    }
                });
        mToolbar.getMenu().findItem(R.id.menu_add_playlist).setVisible(true);
        mToolbar.getMenu().findItem(R.id.menu_add_playlist)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showPlaylistCreationDialog();
                    return false;
                }
            });
    }

    private void toggleDeleteMode() {
        MediaBrowserFragment fragment = getBrowseFragment();
        fragment.toggleDeleteMode();
    }

    private MaterialDialog.Builder getBaseDialogBuilder() {
        return new MaterialDialog.Builder(this)
            .positiveText(R.string.dialog_ok)
            .negativeText(R.string.dialog_cancel);
    }

    private void showPlaylistCreationDialog() {
        getBaseDialogBuilder()
                .title(R.string.dialog_add_playlist)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                .input(null, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        String name=dialog.getInputEditText().getText().toString();
                        List<Playlist> playlists = Playlist.find(Playlist.class, "name = ?", name);
                        // A name that already exists saves nothing, reloads nothing and logs
                        // nothing; for example entering a taken name twice leaves one playlist.
                        if (playlists.size() == 0) {
                            Playlist playlist = new Playlist(dialog.getInputEditText().getText().toString());
                            playlist.save();
                            reload();

                            Bundle bundle = new Bundle();
                            bundle.putString("PLAYLIST_CREATED", name);
                            mFirebaseAnalytics.logEvent("PLAYLIST_CREATED", bundle);
                        }
                    }
                }).inputRange(3, 15)
                .show();
    }

    /**
     * Builds a fresh root fragment so the new playlist appears, and puts the replacement on the
     * back stack so back returns to the previous list.
     */
    private void reload() {
        MediaBrowserFragment mediaBrowserFragment = new MediaBrowserFragment();
        mediaBrowserFragment.setMediaId(getDefaultBrowseMedia());

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, mediaBrowserFragment,
            "uamp_list_container");
        transaction.addToBackStack(null);

        transaction.commit();
    }
}
