/*
 * Plays BrandedApplication's selected podcast, reading its URL and title each time a command
 * arrives, and sends its notification action to the podcast control receiver.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Plays the selected podcast.
 */
public class PodcastService extends PlayerService {

    public PodcastService() {
        super(BrandedApplication.PlayerType.PODCASTS, NotificationPodcastPlayerBroadcastReceiver.class);
    }

    @Override
    protected String getAudioUrl() {
        // Read at every play and every notification build, so choosing another podcast and sending
        // play again switches episodes.
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected String getAudioTitle() {
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }
}
