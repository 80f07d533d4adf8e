package io.solnenor.music.model;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Holder whose metadata can be replaced, e.g. when album art is loaded.
 */
public class MutableMediaMetadata {

    public MediaMetadataCompat metadata;
    public final String trackId;

    public MutableMediaMetadata(String trackId, MediaMetadataCompat metadata) {
        this.metadata = metadata;
        this.trackId = trackId;
    }
}
