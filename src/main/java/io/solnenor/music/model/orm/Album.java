package io.solnenor.music.model.orm;

import com.orm.SugarRecord;

/**
 * An album; its id is the MediaStore album id.
 */
public class Album extends SugarRecord {

    private String name;
    private String coverUri;

    public Album() {
    }

    public Album(Long id) {
        setId(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverUri() {
        return coverUri;
    }

    public void setCoverUri(String coverUri) {
        this.coverUri = coverUri;
    }
}
