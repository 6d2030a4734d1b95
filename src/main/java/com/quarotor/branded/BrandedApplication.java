/*
 * Runs once per process before any activity or service starts. It stores itself in a static field
 * so that code without a Context can reach it through getContext. It then sets up Realm, the image
 * loader and Parse, and on Android O and later registers the channel that the player notifications
 * post to. The rest is plain mutable state that services, activities and receivers read and write
 * through the getters and setters: which player last started, whether it is playing, the podcast
 * chosen for the podcast player, and whether the chat section is in front.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.quarotor.branded.model.GenericPodcast;

import io.realm.Realm;

/**
 * Sets up Realm, the image loader, Parse and the notification channel, and holds the player state
 * that the bar, the services and the receivers share.
 */
public class BrandedApplication extends Application {

    /** STREAM is the live stream. */
    public enum PlayerType {STREAM, PODCASTS}

    /**
     * Assigned in onCreate, so getContext returns null until Application.onCreate has run.
     */
    private static BrandedApplication context;

    /**
     * Null until a PlayerService starts playback; PlayerService.play stores its own type here.
     */
    private PlayerType currentPlayer;
    /**
     * PlayerService.play sets it true once preparation is queued; every stop sets it false,
     * including completion and player errors.
     */
    private boolean playing;
    /**
     * PodcastService reads its URL and title from this at each command, so it has to be set before
     * PodcastService is told to play.
     */
    private GenericPodcast selectedPodcast;
    /**
     * MainActivity.updateChatScreen sets this to whether it is resumed and its section is chat.
     */
    private boolean onChatScreen;

    public static BrandedApplication getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the library setup, so getContext already works for everything that runs
        // after this line.
        context = this;
        Realm.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
        // Notification channels exist only from API 26. The id must match the one PlayerService
        // passes to NotificationCompat.Builder, or its notifications are not shown on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "branded_notification_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public GenericPodcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(GenericPodcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }
}
