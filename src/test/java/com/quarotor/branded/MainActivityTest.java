/*
 * Robolectric tests of the main screen. Each test seeds shared state, either a stored OnAir row or
 * the player fields of BrandedApplication, then builds MainActivity and clicks the bar's button or
 * widget. It checks the texts shown, the button icon, which player service was started with which
 * action, and which analytics events were logged. The other test classes import the helpers here.
 * Parse is reset after every test so that the next test's application can set it up again.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseReset;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.parsepush.ParseReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Actions the player services take; assertStarted compares started intents with them.
     */
    static final String PLAY = "com.quarotor.kissfm931.ACTION_PLAYER_PLAY";
    static final String STOP = "com.quarotor.kissfm931.ACTION_PLAYER_STOP";

    /**
     * Taken when the test instance is built; the tests rely on the application already existing at
     * that point.
     */
    private final BrandedApplication app = BrandedApplication.getContext();
    private MainActivity activity;

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /**
     * Writes one OnAir row to the default Realm inside a transaction. Realm must already be
     * initialised, as BrandedApplication.onCreate does.
     */
    static void storeOnAir(String name, boolean goToOnDemand) {
        OnAir onAir = new OnAir();
        onAir.setName(name);
        onAir.setGoToOnDemand(goToOnDemand);
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(onAir));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The centre pixel of the button's icon: green for play, amber for pause. */
    private int icon() {
        Button button = activity.findViewById(R.id.listenNowButton);
        // Index 2 is the right-hand compound drawable; the pixel read here is compared with the
        // two colour constants below.
        return ((BitmapDrawable) button.getCompoundDrawables()[2]).getBitmap().getPixel(5, 6);
    }

    private static final int PLAY_ICON = 0xFF388E3C;
    private static final int PAUSE_ICON = 0xFFF57C00;

    /**
     * Pops the next started service from the application's shadow queue, so successive calls check
     * successive starts in order.
     */
    static void assertStarted(Class<?> service, String action) {
        Intent started = shadowOf(BrandedApplication.getContext()).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    /** Whether FirebaseAnalytics logged the event with all of these parameters. */
    static boolean logged(String event, String... params) {
        // The message has to begin with the event name and a space, which keeps "podcast" from
        // matching podcast_player lines. It must also contain each key=value text, for example
        // action=play.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(item ->
                item.msg.startsWith(event + " ") && Arrays.stream(params).allMatch(item.msg::contains));
    }

    /**
     * The stored show name appears upper-cased on the bar.
     */
    @Test
    public void startsWithTheBar() {
        storeOnAir("Morning Show", false);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("MORNING SHOW", text(R.id.onAirTextView));
    }

    /**
     * Before anything has played, the button only navigates: to listen live normally, or to
     * podcasts when the stored row asks for on-demand, in which case the bar reads RADIO ON
     * DEMAND.
     */
    @Test
    public void barBeforePlayingOpensListenLiveOrPodcasts() {
        storeOnAir("Morning Show", false);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Listen now", text(R.id.listenNowButton));
        assertEquals(PLAY_ICON, icon());
        click(R.id.listenNowButton);
        assertEquals("Listen live", text(R.id.sectionTextView));

        Realm.init(app);
        storeOnAir("Morning Show", true);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("RADIO ON DEMAND", text(R.id.onAirTextView));
        click(R.id.listenLiveWidgetView);
        assertEquals("Podcasts", text(R.id.sectionTextView));
    }

    /**
     * With no OnAir row, both clicks do nothing and both views keep the default app-name text.
     */
    @Test
    public void barWithoutOnAirKeepsItsTextAndOpensNothing() {
        activity = Robolectric.setupActivity(MainActivity.class);
        click(R.id.listenNowButton);
        click(R.id.listenLiveWidgetView);
        assertEquals("Branded Radio", text(R.id.onAirTextView));
        assertEquals("Branded Radio", text(R.id.sectionTextView));
    }

    /**
     * With the stream marked playing, the button sends STOP to StreamService and the icon flips to
     * play at once. Once playing is cleared, it sends PLAY. The widget still opens the live
     * section.
     */
    @Test
    public void streamBarPlaysAndStopsTheStream() {
        storeOnAir("Morning Show", false);
        app.setCurrentPlayer(BrandedApplication.PlayerType.STREAM);
        app.setPlaying(true);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Now playing", text(R.id.listenNowButton));
        assertEquals(PAUSE_ICON, icon());
        click(R.id.listenNowButton);
        assertStarted(StreamService.class, STOP);
        assertEquals(PLAY_ICON, icon());

        app.setPlaying(false);
        click(R.id.listenNowButton);
        assertStarted(StreamService.class, PLAY);
        click(R.id.listenLiveWidgetView);
        assertEquals("Listen live", text(R.id.sectionTextView));
    }

    /**
     * The podcast player shows "Now playing" even though it is not marked playing. The bar joins
     * show and title in upper case, and the button sends PLAY to PodcastService and logs both
     * podcast events with source listen now bar.
     */
    @Test
    public void podcastBarPlaysAndPausesThePodcast() {
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        app.setSelectedPodcast(new GenericPodcast("Morning Show", "Episode 1", "http://localhost/1.mp3"));
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Now playing", text(R.id.listenNowButton));
        assertEquals("MORNING SHOW: EPISODE 1", text(R.id.onAirTextView));
        click(R.id.listenNowButton);
        assertStarted(PodcastService.class, PLAY);
        assertTrue(logged("podcast", "action=play", "show=Morning Show", "title=Episode 1"));
        assertTrue(logged("podcast_player", "event=audio_playback", "source=listen now bar", "title=Episode 1"));
        click(R.id.listenLiveWidgetView);
        assertEquals("Podcasts", text(R.id.sectionTextView));
    }

    /**
     * A podcast with a null show is shown by title alone, because GenericPodcast stores an empty
     * show. With no podcast selected, the button starts nothing and logs nothing; ShadowLog.reset
     * clears the earlier lines so the check sees only this click.
     */
    @Test
    public void podcastBarWithoutShowOrPodcast() {
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        app.setPlaying(true);
        app.setSelectedPodcast(new GenericPodcast(null, "Episode 1", "http://localhost/1.mp3"));
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("EPISODE 1", text(R.id.onAirTextView));
        click(R.id.listenNowButton);
        assertStarted(PodcastService.class, STOP);

        app.setSelectedPodcast(null);
        ShadowLog.reset();
        click(R.id.listenNowButton);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    /**
     * The launch intent carries push data the way Parse does, opening chat and setting the chat
     * flag. A chat broadcast while resumed switches the show. After pause the receiver is gone, so
     * a later broadcast leaves the text unchanged and the flag false.
     */
    @Test
    public void chatLinkOpensTheChatScreen() {
        Intent push = new Intent(app, MainActivity.class).putExtra("com.parse.Data", "{\"url\":\"app://chat/Morning%20Show\"}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        activity = controller.get();
        assertEquals("Chat: Morning Show", text(R.id.sectionTextView));
        assertTrue(app.isOnChatScreen());

        // The category is what lets this intent match MainActivity's filter.
        Intent message = new Intent(ParseReceiver.ACTION_RESP_MESSAGE).addCategory(Intent.CATEGORY_DEFAULT);
        app.sendBroadcast(message.putExtra("deepLinkShowName", "Drive Time"));
        // Broadcasts are delivered on the main looper, which has to be idled before the text is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chat: Drive Time", text(R.id.sectionTextView));

        controller.pause();
        assertFalse(app.isOnChatScreen());
        // putExtra on the same intent replaces the show name before it is sent again.
        app.sendBroadcast(message.putExtra("deepLinkShowName", "Late Show"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chat: Drive Time", text(R.id.sectionTextView));
    }
}
