/*
 * Robolectric tests of the two player services. They drive onStartCommand with play and stop
 * intents, watch the shadow MediaPlayer's data source and state, and read the shared flags in
 * BrandedApplication. They also fire the foreground notification's action to check that the
 * lock-screen receivers start the right service and log the right events.
 */
package com.quarotor.branded;

import static com.quarotor.branded.MainActivityTest.PLAY;
import static com.quarotor.branded.MainActivityTest.STOP;
import static com.quarotor.branded.MainActivityTest.assertStarted;
import static com.quarotor.branded.MainActivityTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseReset;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PlayerService;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final BrandedApplication app = BrandedApplication.getContext();
    /**
     * Each MediaPlayer created during a test is recorded here by the shadow's create listener, in
     * creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<? extends PlayerService> service;

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    private void command(String action) {
        // Passes flags 0 and start id 1. Idling the looper lets prepareAsync finish and the
        // prepared listener start playback.
        service.withIntent(new Intent(action)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player notification's one action, checked to be the broadcast for the receiver. */
    private PendingIntent control(String broadcast, Class<?> receiver) {
        // Reads the notification from the latest startForeground call, so it reflects the most
        // recent command.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        PendingIntent control = notification.actions[0].actionIntent;
        Intent sent = shadowOf(control).getSavedIntent();
        assertEquals(broadcast, sent.getAction());
        assertEquals(receiver.getName(), sent.getComponent().getClassName());
        return control;
    }

    /** PLAY starts a MediaPlayer on the URL and shows stop; STOP releases it and shows play. */
    private void assertPlaysAndStops(Class<? extends PlayerService> serviceClass, String url,
                                     BrandedApplication.PlayerType player, Class<?> receiver) {
        // The shadow player loads only data sources registered beforehand; 60000 is the media's
        // duration in milliseconds and 0 its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        service = Robolectric.buildService(serviceClass).create();

        command(PLAY);
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        // STARTED shows that the prepared listener ran once the looper was idled.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(app.isPlaying());
        assertEquals(player, app.getCurrentPlayer());
        control("com.quarotor.kissfm931.BROADCAST_PLAYER_STOP", receiver);

        command(STOP);
        // END is the state after release, so STOP freed the player rather than pausing it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertFalse(app.isPlaying());
        control("com.quarotor.kissfm931.BROADCAST_PLAYER_PLAY", receiver);
    }

    /**
     * Uses the URL from resources, the same value StreamService reads.
     */
    @Test
    public void streamServicePlaysAndStopsTheStream() {
        assertPlaysAndStops(StreamService.class, app.getString(R.string.stream_url),
                BrandedApplication.PlayerType.STREAM, NotificationPlayerBroadcastReceiver.class);
    }

    @Test
    public void podcastServicePlaysAndStopsThePodcast() {
        app.setSelectedPodcast(new GenericPodcast("Morning Show", "Episode 1", "http://localhost/1.mp3"));
        assertPlaysAndStops(PodcastService.class, "http://localhost/1.mp3",
                BrandedApplication.PlayerType.PODCASTS, NotificationPodcastPlayerBroadcastReceiver.class);
    }

    private void tap(PendingIntent control) throws PendingIntent.CanceledException {
        control.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starting from STOP gives a play action; tapping it makes the stream receiver start
     * StreamService with PLAY and log play from the lock screen. After PLAY the action becomes
     * stop, and tapping it starts STOP and logs pause.
     */
    @Test
    public void lockScreenControlsTheStream() throws Exception {
        service = Robolectric.buildService(StreamService.class).create();
        command(STOP);
        tap(control("com.quarotor.kissfm931.BROADCAST_PLAYER_PLAY", NotificationPlayerBroadcastReceiver.class));
        assertStarted(StreamService.class, PLAY);
        assertTrue(logged("streaming_player", "action=play", "source=lock screen"));

        // The stream URL has to be registered with the shadow player before PLAY reaches
        // setDataSource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        command(PLAY);
        tap(control("com.quarotor.kissfm931.BROADCAST_PLAYER_STOP", NotificationPlayerBroadcastReceiver.class));
        assertStarted(StreamService.class, STOP);
        assertTrue(logged("streaming_player", "action=pause", "source=lock screen"));
    }

    /**
     * The same PendingIntent is fired twice. With a podcast selected, it starts PodcastService and
     * logs both podcast events; with the selection cleared, it starts nothing and logs nothing.
     */
    @Test
    public void lockScreenControlsTheSelectedPodcast() throws Exception {
        app.setSelectedPodcast(new GenericPodcast("Morning Show", "Episode 1", "http://localhost/1.mp3"));
        service = Robolectric.buildService(PodcastService.class).create();
        command(STOP);
        PendingIntent play = control("com.quarotor.kissfm931.BROADCAST_PLAYER_PLAY", NotificationPodcastPlayerBroadcastReceiver.class);
        tap(play);
        assertStarted(PodcastService.class, PLAY);
        assertTrue(logged("podcast", "action=play", "title=Episode 1"));
        assertTrue(logged("podcast_player", "event=audio_playback", "source=lock screen", "title=Episode 1"));

        app.setSelectedPodcast(null);
        // Clears the earlier log lines so the emptiness check sees only the second tap.
        ShadowLog.reset();
        tap(play);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }
}
