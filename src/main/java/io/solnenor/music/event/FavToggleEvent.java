/*
 * Marker event with no fields, so its type alone is the signal.
 */
package io.solnenor.music.event;

public class FavToggleEvent {
}
