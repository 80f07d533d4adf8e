package io.solnenor.music.model.orm;

import com.orm.SugarRecord;

/**
 * A directory holding songs, named after its last path segment.
 */
public class Folder extends SugarRecord {

    private String name;
    private String path;

    public Folder() {
    }

    public Folder(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }
}
