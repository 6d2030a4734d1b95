/*
 * Robolectric tests of push handling. Pushes are sent as the broadcast Parse delivers. The tests
 * then read the posted notifications, the chat screen's text, the tap path through
 * NotificationActivity to MainActivity, and the analytics log lines.
 */
package com.quarotor.branded;

import static com.quarotor.branded.MainActivityTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.parse.ParseReset;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    private final BrandedApplication app = BrandedApplication.getContext();
    /**
     * Robolectric's shadow of this manager records every notification posted or cancelled.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /** Sends the push as Parse does. */
    private void push(String data) {
        // Limited to the package so that the broadcast reaches the app's manifest receiver; idling
        // the looper delivers it before push returns.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The posted notifications that are not the group summary. */
    private List<Notification> posted() {
        // Dropping summaries leaves index 0 as the push's own notification.
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0).collect(Collectors.toList());
    }

    /** Waits for the image loader's thread to post the notification. */
    private void awaitPosted() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, idling the looper each time
        // so that work posted back from the loader thread runs. On timeout it returns quietly and
        // leaves the caller's get(0) to fail.
        for (int i = 0; i < 100 && posted().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Title and alert become the notification's title, text and expanded big text.
     */
    @Test
    public void pushPostsANotificationAndItsSummary() {
        push("{\"title\":\"News\",\"alert\":\"Tune in\"}");
        assertNotNull(shadowOf(notifications).getNotification(888888));
        Notification notification = posted().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tune in", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Tune in", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    /**
     * Without a title the app name is used; a push with no alert, or data that is not JSON, posts
     * nothing. cancelAll clears the first notification, so the last check covers only the two
     * later pushes.
     */
    @Test
    public void pushWithoutTitleOrAlert() {
        push("{\"alert\":\"Tune in\"}");
        assertEquals("Branded Radio", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        notifications.cancelAll();
        push("{\"title\":\"News\"}");
        push("not json");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Writes a 40 by 20 solid blue PNG to a temp file that media-url points at with a file URL. A
     * missing file still posts the notification, with its text and no picture.
     */
    @Test
    public void pushWithMediaUrlShowsThePicture() throws Exception {
        File png = File.createTempFile("media", ".png");
        png.deleteOnExit();
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        push("{\"alert\":\"Tune in\",\"media-url\":\"file://" + png.getAbsolutePath() + "\"}");
        awaitPosted();
        Bitmap shown = posted().get(0).extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(40, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(10, 10));

        notifications.cancelAll();
        push("{\"alert\":\"Still on\",\"media-url\":\"file://" + png.getAbsolutePath() + ".missing\"}");
        awaitPosted();
        assertEquals("Still on", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertNull(posted().get(0).extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    /**
     * While the chat screen is open, a push whose url is a chat link switches the open chat to its
     * show and posts no notification.
     */
    @Test
    public void chatPushGoesToTheOpenChatScreen() {
        Intent chat = new Intent(app, MainActivity.class).putExtra("com.parse.Data", "{\"url\":\"app://chat/Morning%20Show\"}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, chat).setup().get();
        push("{\"alert\":\"Hi\",\"url\":\"app://chat/Drive%20Time\"}");
        assertEquals("Chat: Drive Time", ((TextView) activity.findViewById(R.id.sectionTextView)).getText().toString());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * The tap's content intent targets NotificationActivity. Creating that activity rebroadcasts
     * the open action, which logs the tap and a chat entry and starts MainActivity with the push
     * JSON unchanged. Building MainActivity from that intent opens the linked chat.
     */
    @Test
    public void tappedPushOpensItsLink() {
        String data = "{\"alert\":\"Join us\",\"url\":\"app://chat/Morning%20Show\",\"pushStatusId\":\"p1\"}";
        push(data);
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());

        Robolectric.buildActivity(NotificationActivity.class, tap).create();
        // Delivers the open broadcast sent from NotificationActivity.onCreate.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("push_notification_tap", "message=Join us", "url=app://chat/Morning%20Show", "alert_id=p1"));
        assertTrue(logged("live_chat", "action=entry", "origin=message push"));

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(data, main.getStringExtra("com.parse.Data"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("Chat: Morning Show", ((TextView) activity.findViewById(R.id.sectionTextView)).getText().toString());
    }
}
