/*
 * Each command arrives through onStartCommand. A play action builds a fresh MediaPlayer for the
 * subclass's URL and prepares it asynchronously, starting it once it is prepared; any other action
 * stops. Both paths first re-post the foreground notification so that its one action flips, then
 * update the shared playing state in BrandedApplication. Subclasses supply only the URL, the
 * title, the player type and the receiver class. The service cannot be bound, and the system does
 * not recreate it after it is killed.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

import java.io.IOException;

/**
 * What StreamService and PodcastService share: ACTION_PLAYER_PLAY plays the audio with a
 * MediaPlayer, ACTION_PLAYER_STOP stops and releases it. Every command first makes the service
 * foreground with a notification whose one action, sent to the lock-screen control receiver, is stop
 * while playing and play while stopped.
 */
public abstract class PlayerService extends Service {

    /**
     * Play and stop use the same id, so each startForeground replaces the earlier notification
     * rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Copied into BrandedApplication's current player when playback starts.
     */
    private final BrandedApplication.PlayerType playerType;
    /**
     * Receiver class that the notification action is explicitly addressed to.
     */
    private final Class<? extends BroadcastReceiver> controlReceiver;
    /**
     * Null whenever nothing is loaded; release() restores that after every stop.
     */
    private MediaPlayer mediaPlayer;

    protected PlayerService(BrandedApplication.PlayerType playerType, Class<? extends BroadcastReceiver> controlReceiver) {
        this.playerType = playerType;
        this.controlReceiver = controlReceiver;
    }

    protected abstract String getAudioUrl();

    /** What the notification says plays. */
    protected abstract String getAudioTitle();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action other than play, a missing one included, stops.
        if ("com.quarotor.kissfm931.ACTION_PLAYER_PLAY".equals(intent.getAction())) {
            play();
        } else {
            stop();
        }
        // Not sticky: if the process is killed, the system does not restart the service to
        // redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player if the service is destroyed during playback.
        release();
        super.onDestroy();
    }

    private void play() {
        // Entered before preparation, so the notification already offers stop while the audio
        // buffers.
        startForeground(NOTIFICATION_ID, buildNotification(true));
        // Drops any previous player, so a second play command starts over on a new player rather
        // than running two at once.
        release();
        mediaPlayer = new MediaPlayer();
        // Audio starts only when prepareAsync completes; until then nothing plays, although
        // playing is already true.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        // Reaching the end acts like a stop command: the notification flips to play and the player
        // is released.
        mediaPlayer.setOnCompletionListener(player -> stop());
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            stop();
            return true;
        });
        try {
            mediaPlayer.setDataSource(getAudioUrl());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            return;
        }
        // Reached only once preparation is queued, so a failed setDataSource leaves the current
        // player as it was.
        BrandedApplication.getContext().setCurrentPlayer(playerType);
        BrandedApplication.getContext().setPlaying(true);
    }

    private void stop() {
        // Stop also calls startForeground, so the service stays in the foreground and its
        // notification remains, now with a play action.
        startForeground(NOTIFICATION_ID, buildNotification(false));
        release();
        BrandedApplication.getContext().setPlaying(false);
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * When playing is true, the action sends the stop broadcast with the pause icon and the stop
     * label; otherwise it sends the play broadcast with the play icon.
     */
    private Notification buildNotification(boolean playing) {
        Intent control = new Intent(playing ? "com.quarotor.kissfm931.BROADCAST_PLAYER_STOP"
                : "com.quarotor.kissfm931.BROADCAST_PLAYER_PLAY").setClass(this, controlReceiver);
        // Play and stop intents differ in action, so each gets its own PendingIntent.
        // FLAG_IMMUTABLE is required when targeting API 31 or later.
        PendingIntent controlIntent = PendingIntent.getBroadcast(this, 0, control,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel id must equal the one BrandedApplication creates. Public visibility lets the
        // title and action show on a locked screen.
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getAudioTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? R.drawable.listen_live_player_pause : R.drawable.listen_live_player_play,
                        getString(playing ? R.string.stop : R.string.play), controlIntent)
                .build();
    }
}
