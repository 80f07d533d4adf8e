package io.solnenor.music.model.orm;

import com.orm.SugarRecord;

/**
 * One song of a playlist.
 */
public class Itemplaylist extends SugarRecord {

    private Playlist playlist;
    private Song song;

    public Itemplaylist() {
    }

    public Itemplaylist(Playlist playlist, Song song) {
        this.playlist = playlist;
        this.song = song;
    }

    public Song getSong() {
        return song;
    }
}
