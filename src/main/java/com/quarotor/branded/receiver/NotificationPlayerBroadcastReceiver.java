/*
 * Turns the play and stop broadcasts from the lock-screen player into play and stop commands for
 * StreamService. It also logs a Firebase streaming event with source "lock screen" for each
 * command.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null guard for direct or test calls; the system always supplies both.
        if (context == null || intent == null) {
            return;
        }
        if (intent.getAction().equals("com.quarotor.kissfm931.BROADCAST_PLAYER_STOP")) {
            // Send the action to StreamService

            Intent toPlayerService = new Intent(context, StreamService.class);
            toPlayerService.setAction("com.quarotor.kissfm931.ACTION_PLAYER_STOP");
            // On Android 8.0+ the service started this way must call startForeground shortly
            // after, or the system stops it and raises an error.
            ContextCompat.startForegroundService(context, toPlayerService);
            // A stop command is reported to analytics as "pause".
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        }
        else if (intent.getAction().equals("com.quarotor.kissfm931.BROADCAST_PLAYER_PLAY")) {

            Intent toPlayerService = new Intent(context, StreamService.class);
            toPlayerService.setAction("com.quarotor.kissfm931.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, toPlayerService);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }

}
