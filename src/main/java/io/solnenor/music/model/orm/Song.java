package io.solnenor.music.model.orm;

import com.orm.SugarRecord;

/**
 * A scanned song; its id is the MediaStore audio id.
 */
public class Song extends SugarRecord {

    private String title;
    private String uri;
    private int duration;
    private int track;
    private String geners;
    private boolean favourite;
    private Artist artist;
    private Album album;
    private Folder folder;

    public Song() {
    }

    public Song(Long id) {
        setId(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public String getGeners() {
        return geners;
    }

    public void setGeners(String geners) {
        this.geners = geners;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }
}
