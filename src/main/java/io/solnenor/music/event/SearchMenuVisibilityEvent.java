/*
 * Event carrying one visible flag, set at construction and read through its getter.
 */
package io.solnenor.music.event;

public class SearchMenuVisibilityEvent {

    private boolean visible;

    public SearchMenuVisibilityEvent(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
