/*
 * Immutable value holding an episode's show, title and audio URL, which the podcast service, the
 * analytics calls and the main screen's bar read.
 */
package com.quarotor.branded.model;

/**
 * A podcast episode: its show, its title and the URL of its audio.
 */
public class GenericPodcast {

    private final String show;
    private final String title;
    private final String audioUrl;

    public GenericPodcast(String show, String title, String audioUrl) {
        // getShow is never null: a podcast without a show has an empty one.
        this.show = show == null ? "" : show;
        // Title and URL are kept exactly as given, null included.
        this.title = title;
        this.audioUrl = audioUrl;
    }

    public String getShow() {
        return show;
    }

    public String getTitle() {
        return title;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
