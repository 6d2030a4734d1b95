/*
 * Handles Parse push broadcasts by parsing the JSON string in the "com.parse.Data" extra. On
 * receipt, a chat deep link that arrives while the chat screen is open is rebroadcast as
 * ACTION_RESP_MESSAGE; anything else becomes a system notification, after an asynchronous image
 * download when "media-url" is present. On tap, Firebase Analytics events are logged and
 * MainActivity is started with the push extras. generateNotification serves both receipt branches:
 * on Android 7.0+ it posts a group summary under the fixed NOTIFICATION_ID, and it always posts a
 * child under a random id. Its sound comes from the payload "sound" key and the "PushSounds"
 * preference.
 */
package com.quarotor.branded.parsepush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

    /**
     * Shared by the summary and every child notification so that Android bundles them into one
     * group.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.kissfm931.NOTIFICATION_GROUP";
    /**
     * Fixed id for the group summary, so each new push replaces the previous summary instead of
     * adding another one.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Action of the broadcast sent for chat pushes while the chat screen is open; a receiver must
     * register for this exact string to get the message.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";


    /**
     * Runs when the user taps a push; without a parsable "com.parse.Data" payload it neither logs
     * events nor opens any screen.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent) {
        //if we getExtras != null and there is a push message data inside, then we should track firebase event push_notification_tap
        if(intent != null && intent.getExtras() != null) {
            if(null != intent.getStringExtra("com.parse.Data")) {
                try {
                    JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
                    // optString returns "" rather than null for a missing key, so the check below
                    // passes whenever the JSON parses, and the tap event is then logged with empty
                    // values.
                    String url = json.optString("url");
                    String message = json.optString("alert");
                    String pushId = json.optString("pushStatusId");

                    if (url != null && message != null) {
                        Bundle eventAttributes = new Bundle();
                        // Values are cut to 97 characters with Utility.truncate, which keeps them
                        // within Firebase Analytics' 100-character limit for parameter values.
                        eventAttributes.putString("message", Utility.truncate(message, 97));
                        eventAttributes.putString("url", Utility.truncate(url, 97));
                        eventAttributes.putString("source", "push_notification");
                        if (pushId != null && !pushId.isEmpty()) {
                            // Custom parameter
                            eventAttributes.putString("alert_id", pushId);
                        }
                        FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", eventAttributes);

                        // A chat deep link also counts as a live_chat entry, so a tap on such a
                        // push logs two events.
                        if (url != null && url.startsWith("app://chat")) {
                            Bundle chatEventAttributes = new Bundle();
                            chatEventAttributes.putString("action", "entry");
                            chatEventAttributes.putString("origin", "message push");
                            FirebaseAnalytics.getInstance(context).logEvent("live_chat", chatEventAttributes);
                        }
                    }

                    System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                    Intent intentMain = new Intent(context, MainActivity.class);


                    //BE SURE TO PASS ORIGINAL INTENT EXTRAS to SUCCEEDING INTENT
                    if(intent.getExtras() != null) {
                        // Copying the extras passes the same com.parse.Data payload on to
                        // MainActivity.
                        intentMain.putExtras(intent.getExtras());
                    }

                    // NEW_TASK is required because a receiver context has no activity task;
                    // CLEAR_TOP brings an existing MainActivity forward and closes the activities
                    // above it.
                    intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intentMain);

                } catch (JSONException e) {
                    // A malformed payload ends up here before the activity is started, so the tap
                    // has no visible effect.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does not call super, so Parse's built-in notification is never shown and this method decides
     * alone what the user sees.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {

        if (intent != null && intent.getExtras() != null) {
            if(null != intent.getStringExtra("com.parse.Data")) {

                try {
                    JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));

                    System.out.println("PUSH RECEIVED");

                    boolean isInAppChat = BrandedApplication.getContext().isOnChatScreen();
                    String deepLink = json.optString("url");

                    // Both conditions must hold: a chat link received while the user is elsewhere,
                    // or a non-chat link, falls through to a regular notification.
                    if ((deepLink != null && deepLink.startsWith("app://chat") && isInAppChat )) {   // open chat activity and display individual message
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(ACTION_RESP_MESSAGE);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        String[] linkParts = deepLink.split("app://");
                        linkParts = linkParts[1].split("/");
                        if(linkParts.length > 1 && !linkParts[1].isEmpty()) {
                            try {
                                String showName = URLDecoder.decode(linkParts[1], "UTF-8");
                                messageIntent.putExtra("deepLinkShowName", showName);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        context.sendBroadcast(messageIntent);
                    }
                    else {
                        // With no "title", null is passed on and generateNotification falls back
                        // to the app name.
                        String titleNotification = null;
                        if(json.has("title")){
                            titleNotification = json.getString("title");
                        }

                        // With no "alert", message stays null and no notification is posted on
                        // either branch below.
                        String message = null;
                        if(json.has("alert")){
                            message = json.getString("alert");
                        }

                        // Mapping: no "sound" key gives vibrate only, "push-sound.wav" gives the
                        // bundled push_sound, and any other value gives the system default sound.
                        boolean isCustomSound = false;
                        boolean isDefaultSound = true;
                        if(json.has("sound")) {
                            isCustomSound = true;
                            String sound = json.getString("sound");
                            if(sound.equals("push-sound.wav")) {
                                isDefaultSound = false;
                            } else {
                                isDefaultSound = true;
                            }
                        }


                        // display regular push notification
                        if (json.has("media-url")) {
                            //  if there is mediaUrl, try to get bitmap from internet link and then generate notification

                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                                    .cacheOnDisk(true)
                                    .build();

                            // Copies into final locals because the anonymous listener below can
                            // only capture effectively final values.
                            final String finalMessage = message;
                            final String finalTitle = titleNotification;
                            final boolean finalSound = isCustomSound;
                            final boolean finalDefaultSound = isDefaultSound;
                            // The image loads asynchronously, so the notification is posted later
                            // from this callback. A null bitmap or a failed load falls back to the
                            // text-only style.
                            ImageLoader.getInstance().loadImage(json.getString("media-url"), options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // With "media-url" but no "alert", the image is still
                                    // downloaded but nothing is posted.
                                    if (loadedImage != null && null != finalMessage) {
                                        generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalSound, finalDefaultSound);
                                    } else if (null != finalMessage){ // load image failed
                                        generateNotification(context, intent, finalTitle, finalMessage, null, finalSound, finalDefaultSound);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    // Delegates with a null bitmap, so a failed load takes the
                                    // same text-only path as a null image.
                                    onLoadingComplete(imageUri, view, null);
                                }
                            });

                        } else if (null != message) { // just send regular notification based on "alert" field in payload
                            generateNotification(context, intent, titleNotification, message, null, isCustomSound, isDefaultSound);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The original push extras go into NotificationActivity's intent, so a tap on the notification
     * delivers the same payload. The summary and the child share the content, style and sound
     * settings.
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap bitmap, boolean isCustomSound, boolean isDefaultSound) {

        Random random = new Random();

        Intent intentNotification = new Intent(context, NotificationActivity.class);

        //BE SURE TO PASS ORIGINAL INTENT EXTRAS
        if(intent.getExtras() != null) {
            intentNotification.putExtras(intent.getExtras());
        }

        intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentNotification.setPackage(context.getPackageName());
        PendingIntent pIntentNotification;
        // nextInt(8999) returns 0..8998, so request codes run 999..9997; distinct codes keep each
        // notification's PendingIntent, and its extras, from being overwritten by
        // FLAG_UPDATE_CURRENT on a later push.
        int requestId = random.nextInt(8999) + 999;
        // FLAG_IMMUTABLE exists from API 23, and Android 12+ demands an explicit mutability flag
        // when the PendingIntent is created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntentNotification = PendingIntent.getActivity(context, requestId, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntentNotification = PendingIntent.getActivity(context, requestId, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        //Need a NOTIFICATION MANAGER TO handle NOTIFICATIONS
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        String titleTxt = title == null ? context.getResources().getString(R.string.app_name) : title;
        // The channel id must match a channel registered on Android 8.0+, or the system drops the
        // notification.
        NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(titleTxt)
                .setContentText(message)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setGroupSummary(true)
                .setContentIntent(pIntentNotification)
                .setAutoCancel(true);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(titleTxt)
                .setContentText(message)
                .setContentIntent(pIntentNotification)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);


        if(bitmap != null) {
            groupBuilder.setLargeIcon(bitmap);
            // bigLargeIcon(null) hides the large icon in the expanded view so the picture is not
            // shown twice.
            groupBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap).bigLargeIcon(null));

            notificationBuilder.setLargeIcon(bitmap);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap).bigLargeIcon(null));
        } else {
            // check if delivering text with long lines, try to style for wrapping text
            groupBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }


        // Missing "PushSounds" counts as sounds on; only a stored false silences pushes down to
        // vibration.
        SharedPreferences preferences = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        boolean areAudioSettingsOn = false;
        if(preferences.contains("PushSounds")) {
            areAudioSettingsOn = preferences.getBoolean("PushSounds", false);
        } else {
            areAudioSettingsOn = true;
        }


        if (areAudioSettingsOn) {

            // custom sound which is :push_sound
            if (isCustomSound && !isDefaultSound) {
                groupBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            }
            // default sound
            else if (isCustomSound && isDefaultSound) {
                groupBuilder.setDefaults(Notification.DEFAULT_ALL);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
            // vibrate only (mode: silent)
            else {
                groupBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

        } else {
            groupBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }


        // Child ids run 1000..9998, never 888888, so a child cannot replace the summary; two
        // pushes drawing the same id replace each other.
        int notificationId = random.nextInt(8999)+1000;
        // Group summaries are posted only on Android 7.0+, where the system bundles the group;
        // older versions get just the child.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mNotifyMgr.notify(NOTIFICATION_ID, groupBuilder.build());
        }
        mNotifyMgr.notify(notificationId, notificationBuilder.build());
    }
}
