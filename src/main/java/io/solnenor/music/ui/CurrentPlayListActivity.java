package io.solnenor.music.ui;

import es.dmoral.prefs.Prefs;

import io.solnenor.music.utils.MediaIDHelper;

/**
 * The songs of the playlist that was last played from.
 */
public class CurrentPlayListActivity extends MusicPlayerActivity {

    @Override
    protected String getDefaultBrowseMedia() {
        return MediaIDHelper.createMediaID(null, "__BY_PLAYLIST__",
                Prefs.with(getBaseContext()).read("PREFS_CURRENT_PLAYLIST", ""));
    }
}
