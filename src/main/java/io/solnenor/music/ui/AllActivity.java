package io.solnenor.music.ui;

/**
 * The full song list.
 */
public class AllActivity extends MusicPlayerActivity {

    @Override
    protected String getDefaultBrowseMedia() {
        return "__ALL__";
    }
}
