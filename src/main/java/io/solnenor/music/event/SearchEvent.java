/*
 * Event carrying one keyword string, set once at construction.
 */
package io.solnenor.music.event;

public class SearchEvent {

    private String keyword;

    public String getKeyword() {
        return keyword;
    }

    public SearchEvent(String keyword) {
        this.keyword = keyword;
    }
}
