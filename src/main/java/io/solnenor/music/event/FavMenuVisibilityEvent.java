/*
 * Event object carrying two flags, visible and toggle. Both are fixed at construction and can only
 * be read through getters.
 */
package io.solnenor.music.event;

public class FavMenuVisibilityEvent {


    private boolean visible;
    private boolean toggle;

    public FavMenuVisibilityEvent(boolean visible, boolean toggle) {
        this.visible = visible;
        this.toggle = toggle;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isToggle() {
        return toggle;
    }
}
