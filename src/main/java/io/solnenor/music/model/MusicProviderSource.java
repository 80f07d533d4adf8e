package io.solnenor.music.model;

import android.support.v4.media.MediaMetadataCompat;

import java.util.Iterator;

/**
 * Interface to be implemented by any class that wants to act as a Media
 * repository, providing metadata for individual media items.
 */
public interface MusicProviderSource {
    /**
     * Custom metadata key that sources can use alongside the standard METADATA_KEY_ names.
     */
    String CUSTOM_METADATA_TRACK_SOURCE = "__SOURCE__";

    /**
     * @return An iterator for all the known metadata.
     */
    Iterator<MediaMetadataCompat> iterator();
}
