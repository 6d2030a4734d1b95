/*
 * Builds a parameter Bundle for each event and logs it through FirebaseAnalytics under one of
 * three event names: podcast, podcast_player and streaming_player. The two podcast events take
 * show and title from the podcast; the streaming event carries only action and source. One shared
 * instance serves every caller, and each call's context is used only to reach FirebaseAnalytics.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;

/**
 * Logs the players' events to Firebase Analytics.
 */
public class Analytics {

    public enum PodcastPlayerEvent {AUDIO_PLAYBACK, AUDIO_PAUSE}

    private static final Analytics instance = new Analytics();

    /**
     * The context argument is ignored; the same instance always comes back.
     */
    public static Analytics getInstance(Context context) {
        return instance;
    }

    /** Logs "podcast" with the action and the podcast, and the origin when there is one. */
    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String origin, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        if (origin != null) {
            params.putString("origin", origin);
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        // Example: AUDIO_PLAYBACK is logged as event=audio_playback.
        params.putString("event", event.name().toLowerCase());
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", params);
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    private Bundle podcastParams(GenericPodcast podcast) {
        Bundle params = new Bundle();
        // GenericPodcast never returns a null show; title is passed on as stored and may be null.
        params.putString("show", podcast.getShow());
        params.putString("title", podcast.getTitle());
        return params;
    }
}
