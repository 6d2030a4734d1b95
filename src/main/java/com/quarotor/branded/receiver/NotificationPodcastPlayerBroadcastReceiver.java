/*
 * Turns lock-screen play and stop broadcasts into commands for PodcastService, using the same
 * action strings as the streaming player receiver. Each command sends two Firebase events: a
 * general podcast event and a podcast player event with source "lock screen". Nothing happens when
 * BrandedApplication has no selected podcast.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (intent.getAction().equals("com.quarotor.kissfm931.BROADCAST_PLAYER_STOP")) {
            // Without a selected podcast the broadcast is ignored entirely: no service command and
            // no analytics event, since both events need the podcast.
            if(BrandedApplication.getContext().getSelectedPodcast() == null) {
                return;
            }
            // Send the action to PodcastService
            Intent toPlayerService = new Intent(context, PodcastService.class);
            toPlayerService.setAction("com.quarotor.kissfm931.ACTION_PLAYER_STOP");
            // On Android 8.0+ PodcastService must promote itself with startForeground shortly
            // after this call.
            ContextCompat.startForegroundService(context, toPlayerService);
            // The "pause" podcast event is paired with the AUDIO_PAUSE player event, so one stop
            // yields two analytics records.
            Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        }
        else if (intent.getAction().equals("com.quarotor.kissfm931.BROADCAST_PLAYER_PLAY")) {
            // Same guard as the stop branch; the play command is sent only for a selected podcast.
            if(BrandedApplication.getContext().getSelectedPodcast() == null) {
                return;
            }
            Intent toPlayerService = new Intent(context, PodcastService.class);
            toPlayerService.setAction("com.quarotor.kissfm931.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, toPlayerService);
            // The "play" podcast event is paired with AUDIO_PLAYBACK, mirroring the stop branch's
            // pair.
            Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        }
    }

}
