package io.solnenor.music.model.orm;

import com.orm.SugarRecord;

public class Artist extends SugarRecord {

    private String name;

    public Artist() {
    }

    public Artist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
