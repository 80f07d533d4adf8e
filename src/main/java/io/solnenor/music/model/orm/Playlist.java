package io.solnenor.music.model.orm;

import com.orm.SugarRecord;

import java.util.List;

public class Playlist extends SugarRecord {

    private String name;

    public Playlist() {
    }

    public Playlist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Itemplaylist> getItems() {
        return Itemplaylist.find(Itemplaylist.class, "playlist = ?", String.valueOf(getId()));
    }
}
