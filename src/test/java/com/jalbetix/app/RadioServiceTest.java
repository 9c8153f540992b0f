/*
 * Tests RadioService end to end through its intents and static helpers, with no device. A loopback
 * HTTP server answers playlist and logo requests from the static served map, and that map persists
 * across tests. Each test gets a fresh receiver that records every state broadcast as
 * "state:message", and each media player the service creates is appended to players. deliver()
 * does the host's part of handing queued start intents to a single service controller and then
 * runs the main looper. until() polls, so that fetches done off the main thread can post back
 * before assertions run.
 */
package com.jalbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the app as Android would: the activity, widget and static helpers start the service by
 * intent, the host hands each intent to RadioService, and Robolectric's media player, audio,
 * notification and widget managers stand in for the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    /**
     * The stream address used where no HTTP request is made; the shadow media player accepts it
     * without contacting anything.
     */
    private static final String STREAM = "http://radio.example/live.mp3";
    /** A live stream never ends on its own. */
    private static final int LIVE = 24 * 3600 * 1000;
    /**
     * Path-to-body table read by the server's handler; it is static, so entries added by one test
     * remain for later tests.
     */
    private static final Map<String, byte[]> served = new HashMap<>();
    private static HttpServer server;

    /**
     * The Robolectric application every intent, receiver and system service goes through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry joins EXTRA_STATE and EXTRA_MSG with a colon, in broadcast order, so tests can
     * compare whole sequences.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Filled by the shadow's create listener, so its size counts how many players the service has
     * built and last() is the newest one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Created lazily by deliver() from the first started intent, so a test that starts nothing
     * leaves it null and end() skips destroy.
     */
    private ServiceController<RadioService> controller;
    /**
     * Incremented for every startCommand so each command carries a new start id, as the host would
     * give.
     */
    private int startId;

    @BeforeClass public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; local() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A path missing from served gets 404 with length -1, which tells HttpServer that no
            // body follows; otherwise the body length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass public static void shutDown() { server.stop(0); }

    private static void serve(String path, String body) { served.put(path, body.getBytes(StandardCharsets.UTF_8)); }

    private static String local(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    @Before public void listen() {
        // A new receiver is registered before each test, so states only holds broadcasts from the
        // current test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                states.add(i.getStringExtra(RadioService.EXTRA_STATE) + ":" + i.getStringExtra(RadioService.EXTRA_MSG));
            }
        }, new IntentFilter(RadioService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every data source reports a 24-hour duration with a preparation delay of 0, so prepare
        // completes at once unless a test changes the provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LIVE, 0));
    }

    @After public void end() {
        // Destroying the service lets it release its player, session and notification before the
        // next test.
        if (controller != null) controller.destroy();
        // Skip handlers are set through a static method, so they are cleared here to keep one
        // test's lambdas out of the next.
        RadioService.setSkipHandlers(null, null);
    }

    /** The host's part: hands each service intent the app started to RadioService, then runs the looper. */
    private void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // The service is created once, from the first intent; later intents reuse the same
            // instance, as the host keeps one running service.
            if (controller == null) controller = Robolectric.buildService(RadioService.class, i).create();
            controller.withIntent(i).startCommand(0, ++startId);
        }
        // Runs anything the start commands posted to the main looper, such as state broadcasts and
        // delayed callbacks that are due.
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Lets background fetches finish and post their results. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Waits up to 250 rounds of 20 ms, about 5 seconds, idling the looper each round so posted
        // results from background threads get run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
        // Asserting after the loop turns a timeout into a test failure instead of a silent pass.
        assertTrue(done.getAsBoolean());
    }

    private MediaPlayer play(String url) throws InterruptedException {
        // Recording the count first makes the wait require a newly created player, not one left
        // from an earlier play.
        int before = players.size();
        RadioService.play(app, url, "Jazz FM", "Smooth", null);
        deliver();
        until(() -> players.size() > before && RadioService.isPlayingNow());
        return last();
    }

    private MediaPlayer last() { return players.get(players.size() - 1); }

    /**
     * The address the shadow player was given, which tests compare to check playlist resolution
     * and scheme switching.
     */
    private static String source(MediaPlayer p) { return shadowOf(p).getSourceUri().toString(); }

    private String lastState() { return states.get(states.size() - 1); }

    private Notification notification() {
        // Notification id 1001 is the one the service posts; null means it has been removed or
        // never shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
    }

    private String layoutText(int id) {
        // Inflates the notification's custom content view, so the text read is what the user would
        // see in the layout.
        return ((TextView) notification().contentView.apply(app, null).findViewById(id)).getText().toString();
    }

    /** Reads a private field, such as the service's media session or equalizer. */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private MediaSession session() throws Exception { return (MediaSession) field(controller.get(), "mediaSession"); }

    /** The callback the system runs for lock-screen, headset and Bluetooth controls. */
    private MediaSession.Callback sessionCallback() throws Exception {
        // The session's private mCallback holds an object whose own mCallback is the callback the
        // service registered; both are read by reflection.
        return (MediaSession.Callback) field(field(session(), "mCallback"), "mCallback");
    }

    private int sessionState() throws Exception { return ((PlaybackState) field(session(), "mPlaybackState")).getState(); }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // The listener given in the most recent focus request, so tests can send focus changes
        // straight to the service.
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
    }

    @Test public void openStationFromLinkPlaysFirstStreamOfPlaylistWithLogo() throws Exception {
        serve("/station.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + STREAM + "\n");
        // The logo is served from a real drawable file so the service has actual image bytes to
        // fetch and decode.
        served.put("/logo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_radio.png")));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(local("/station.pls")))
                .putExtra(RadioService.EXTRA_TITLE, "Jazz FM").putExtra(RadioService.EXTRA_LOGO, local("/logo.png"));
        Robolectric.buildActivity(MainActivity.class, view).create();
        deliver();
        until(RadioService::isPlayingNow);
        assertEquals(STREAM, source(last()));
        assertEquals("Jazz FM", RadioService.currentTitleText());
        // The first broadcast is the connecting state, sent before the playlist fetch finishes.
        assertEquals("buffering:Connecting…", states.get(0));
        assertEquals("playing:Live now", lastState());
        // The large icon appears only after the logo has been fetched in the background, so it is
        // polled for, not checked once.
        until(() -> notification().getLargeIcon() != null);
    }

    @Test public void activityWithoutLinkStartsNothing() {
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).create();
        // With no data in the intent, the activity queues no service start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void playlistsResolveTheirFirstStreamAtMostTwoLevelsDeep() throws Exception {
        serve("/a.m3u", "#EXTM3U\n\n#EXTINF:-1,Jazz\n" + STREAM + "\nhttp://radio.example/second.mp3\n");
        // For an M3U list, comment and blank lines are skipped and the first address is played,
        // not the second.
        assertEquals(STREAM, source(play(local("/a.m3u"))));
        serve("/b.asx", "<asx version=\"3.0\">\n<entry>\n<ref href=\"" + STREAM + "\" />\n</entry>\n</asx>\n");
        assertEquals(STREAM, source(play(local("/b.asx"))));
        serve("/outer.pls", "[playlist]\nFile1=" + local("/inner.m3u") + "\n");
        serve("/inner.m3u", local("/third.pls") + "\n");
        serve("/third.pls", "File1=" + STREAM + "\n");
        // outer.pls points to inner.m3u, and inner.m3u to third.pls; the expected source is
        // third.pls itself, so resolution stops after two levels and plays that address
        // unresolved.
        assertEquals(local("/third.pls"), source(play(local("/outer.pls"))));
        // A playlist URL that answers 404 is handed to the player as it stands.
        assertEquals(local("/missing.pls"), source(play(local("/missing.pls"))));
        // This play is stopped before its fetch can finish, and the wait below checks that no late
        // result creates a player.
        RadioService.play(app, local("/a.m3u"), null, null, null);
        deliver();
        RadioService.stop(app);
        deliver();
        Thread.sleep(500);
        idle();
        // Four players, one each for a.m3u, b.asx, outer.pls and missing.pls; the stopped fetch
        // added none.
        assertEquals(4, players.size());
    }

    @Test public void emptyUrlReportsErrorAndStops() {
        RadioService.play(app, "", null, null, null);
        deliver();
        // An empty URL fails before any player exists, and the service stops itself.
        assertEquals("error:No stream URL", lastState());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(players.isEmpty());
    }

    @Test public void pauseKeepsPlayerAndResumeOrToggleRestartsIt() throws Exception {
        MediaPlayer p = play(STREAM);
        RadioService.pause(app);
        deliver();
        assertFalse(p.isPlaying());
        assertEquals("paused:Paused", lastState());
        assertEquals("Play", notification().actions[0].title);
        assertEquals("PAUSED", layoutText(R.id.n_status));
        RadioService.toggle(app);
        deliver();
        assertTrue(p.isPlaying());
        assertEquals("playing:Live now", lastState());
        // Starting a buffering stall, then pausing, checks that pausing cancels the stall's
        // pending reconnect: after 9 seconds the player is still paused and players still has one
        // entry.
        shadowOf(p).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        RadioService.toggle(app);
        deliver();
        idleFor(9_000);
        assertFalse(p.isPlaying());
        RadioService.resume(app);
        deliver();
        // The noisy broadcast, as when headphones are unplugged, pauses playback without any
        // service intent.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(p.isPlaying());
        assertEquals(1, players.size());
        // A 1-second preparation delay keeps the player preparing while the pause command arrives,
        // so the test expects prepare to finish without starting playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LIVE, 1_000));
        RadioService.play(app, STREAM, "Jazz FM", "Smooth", null);
        RadioService.pause(app);
        deliver();
        idleFor(1_000);
        assertFalse(RadioService.isPlayingNow());
        assertEquals("PAUSED", layoutText(R.id.n_status));
    }

    @Test public void stopReleasesPlayerRemovesNotificationAndStopsService() throws Exception {
        // With no service running, pause and stop queue no start intents.
        RadioService.pause(app);
        RadioService.stop(app);
        assertNull(shadowOf(app).getNextStartedService());
        MediaPlayer p = play(STREAM);
        // A pending stall reconnect must not fire after stop; the 9-second idle below would
        // otherwise create a second player.
        shadowOf(p).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        RadioService.stop(app);
        deliver();
        idleFor(9_000);
        assertEquals(1, players.size());
        assertEquals("stopped:Stopped", lastState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertNull(notification());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test public void volumeStepsSevenPercentClampedAndResetsToFull() throws Exception {
        // Before any play the volume reads 85 percent.
        assertEquals(85, RadioService.currentVolumePercent());
        MediaPlayer p = play(STREAM);
        // Play sets the volume to 100, so one step down gives 100 − 7 = 93 percent and a left
        // volume of 0.93.
        RadioService.nudgeVolume(-1);
        idle();
        assertEquals("volume:93", lastState());
        assertEquals(0.93f, shadowOf(p).getLeftVolume(), 0.001f);
        // Twenty steps of 7 would go below zero; the value is clamped at 0, and twenty steps up
        // are clamped at 100.
        for (int i = 0; i < 20; i++) RadioService.nudgeVolume(-1);
        assertEquals(0, RadioService.currentVolumePercent());
        for (int i = 0; i < 20; i++) RadioService.nudgeVolume(1);
        assertEquals(100, RadioService.currentVolumePercent());
        RadioService.nudgeVolume(-1);
        // After setVolumeLevel(30) the test expects 100 percent and a left volume of 1.
        RadioService.setVolumeLevel(app, 30);
        assertEquals(100, RadioService.currentVolumePercent());
        assertEquals(1f, shadowOf(p).getLeftVolume(), 0.001f);
    }

    @Test public void sleepTimerReplacesOldOneThenFadesAndStops() throws Exception {
        MediaPlayer p = play(STREAM);
        // The second call replaces the first, so nothing happens at 60 seconds and playback still
        // runs at 90 seconds.
        RadioService.setSleepTimer(app, 1);
        RadioService.setSleepTimer(app, 2);
        idleFor(90_000);
        assertTrue(p.isPlaying());
        // At 124 seconds, 4 seconds after the 2-minute timer fires, the fade has reached half
        // volume, 0.5; 4 seconds later the service has stopped.
        idleFor(30_000 + 4_000);
        assertTrue(states.contains("sleep:Sleep timer finished"));
        assertEquals(0.5f, shadowOf(p).getLeftVolume(), 0.001f);
        idleFor(4_000);
        assertEquals("stopped:Stopped", lastState());
    }

    @Test public void cancelledOrZeroSleepTimerLeavesPlaybackRunning() throws Exception {
        MediaPlayer p = play(STREAM);
        RadioService.setSleepTimer(app, 1);
        // Cancelling, and setting zero minutes, each leave no timer: after two minutes the player
        // still plays and no sleep broadcast was sent.
        RadioService.cancelSleepTimer();
        idleFor(120_000);
        RadioService.setSleepTimer(app, 1);
        RadioService.setSleepTimer(app, 0);
        idleFor(120_000);
        assertTrue(p.isPlaying());
        assertFalse(states.contains("sleep:Sleep timer finished"));
    }

    @Test public void equalizerPresetSetsBandsAndIsReappliedToEachNewPlayer() throws Exception {
        play(STREAM);
        RadioService.setEqualizer(app, 1);
        Equalizer eq = (Equalizer) field(controller.get(), "equalizer");
        // The band level range is set to ±1500 before the preset is applied again, so the expected
        // levels are known: the maximum 1500 on three bands and half the minimum, −750, on two.
        eq.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1500});
        RadioService.setEqualizer(app, 1);
        short[] levels = new short[eq.getNumberOfBands()];
        for (short b = 0; b < levels.length; b++) levels[b] = eq.getBandLevel(b);
        assertEquals("[1500, 1500, 1500, -750, -750]", Arrays.toString(levels));
        // Retry builds a new player, and the test expects a new, enabled equalizer attached to it
        // with no further call.
        RadioService.retry(app);
        Equalizer next = (Equalizer) field(controller.get(), "equalizer");
        assertTrue(next != eq && next.getEnabled());
    }

    @Test public void resumeAndRetryDoNothingUntilAStreamWasPlayedThenRetryReconnects() throws Exception {
        // Before any stream was played, resume posts no notification and retry creates no player.
        RadioService.resume(app);
        deliver();
        assertNull(notification());
        RadioService.retry(app);
        assertTrue(players.isEmpty());
        assertFalse(states.contains("playing:Live now"));
        MediaPlayer first = play(STREAM);
        // Retry acts at once, with no deliver(): the old player is released to END and a new one
        // plays the same address.
        RadioService.retry(app);
        idle();
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(STREAM, source(last()));
        assertTrue(RadioService.isPlayingNow());
    }

    @Test public void mediaSessionControlsPlaybackAndSkips() throws Exception {
        MediaPlayer p = play(STREAM);
        MediaSession.Callback controls = sessionCallback();
        // Skipping before any handlers are set must not fail; afterwards each skip runs the
        // matching handler once.
        controls.onSkipToNext();
        List<String> skips = new ArrayList<>();
        RadioService.setSkipHandlers(() -> skips.add("next"), () -> skips.add("prev"));
        controls.onSkipToNext();
        controls.onSkipToPrevious();
        assertEquals(List.of("next", "prev"), skips);
        // Session controls act on the player directly and set the session's playback state to
        // match.
        controls.onPause();
        assertFalse(p.isPlaying());
        assertEquals(PlaybackState.STATE_PAUSED, sessionState());
        controls.onPlay();
        assertTrue(p.isPlaying());
        controls.onStop();
        idle();
        assertEquals("stopped:Stopped", lastState());
        assertEquals(PlaybackState.STATE_STOPPED, sessionState());
    }

    @Test public void nowPlayingShowsStationOrDefaults() throws Exception {
        // Before any play the title falls back to "Tune Radio" and the subtitle to empty.
        assertEquals("Tune Radio", RadioService.currentTitleText());
        assertEquals("", RadioService.currentSubText());
        play(STREAM);
        assertEquals("Jazz FM", RadioService.currentTitleText());
        assertEquals("Smooth", RadioService.currentSubText());
        assertTrue(RadioService.isPlayingNow());
    }

    @Test public void notificationShowsStationAndItsActionsDriveTheService() throws Exception {
        MediaPlayer p = play(STREAM);
        Notification n = notification();
        assertEquals("Jazz FM", layoutText(R.id.n_title));
        assertEquals("Smooth", layoutText(R.id.n_sub));
        assertEquals("LIVE", layoutText(R.id.n_status));
        // Tapping the notification opens MainActivity, which with no link leaves playback as it
        // is.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The host would deliver a tapped action's intent to the running service; here it is
        // started directly on the controller.
        controller.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, ++startId);
        assertFalse(p.isPlaying());
        // The notification is read again because after pausing its first action resumes instead of
        // pausing.
        controller.withIntent(shadowOf(notification().actions[0].actionIntent).getSavedIntent()).startCommand(0, ++startId);
        assertTrue(p.isPlaying());
        // The second action stops the service, which removes the notification.
        controller.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, ++startId);
        assertNull(notification());
    }

    @Test public void audioFocusLossPausesTransientLossResumesAndDuckingLowers() throws Exception {
        MediaPlayer p = play(STREAM);
        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        // Ducking scales the full volume of 1 down to 0.25; regaining focus restores 1 and resumes
        // after a transient loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.25f, shadowOf(p).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(p.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(p.isPlaying());
        assertEquals(1f, shadowOf(p).getLeftVolume(), 0.001f);
        // After a permanent loss, regaining focus does not restart playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(p.isPlaying());
    }

    @Test public void failingStreamRetriesPlainThenOtherSchemeThenReportsFriendlyError() throws Exception {
        // A 5-second preparation delay keeps each player preparing, so the errors below arrive
        // before playback starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LIVE, 5_000));
        RadioService.play(app, STREAM, "Jazz FM", "", null);
        deliver();
        // The first error retries the same address.
        shadowOf(last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(STREAM, source(last()));
        // The second error switches the scheme from http to https.
        shadowOf(last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("https://radio.example/live.mp3", source(last()));
        // With both tries used, a MALFORMED error gives the offline message, an error session
        // state and a self-stop, after three players in all.
        shadowOf(last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        idle();
        assertEquals(3, players.size());
        assertEquals("error:This stream is offline", lastState());
        assertEquals(PlaybackState.STATE_ERROR, sessionState());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test public void setupFailuresEndInGenericError() {
        // Making setDataSource throw for both schemes drives the whole retry chain without any
        // prepare, ending in the generic error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://radio.example/live.mp3"), new IOException("refused"));
        RadioService.play(app, STREAM, null, null, null);
        deliver();
        assertEquals(List.of("buffering:Connecting…", "buffering:Retrying…", "buffering:Retrying…",
                "error:Stream unavailable — try again"), states);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test public void stallReconnectsThreeTimesThenReportsError() throws Exception {
        play(STREAM);
        // Each stall plus a 9-second idle triggers one reconnect, so the count goes 2, 3, 4; the
        // fourth stall adds no player and reports an error instead.
        for (int i = 1; i <= 4; i++) {
            shadowOf(last()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            idleFor(9_000);
            assertEquals(Math.min(i, 3) + 1, players.size());
        }
        assertEquals("error:Stream keeps dropping — check your connection", lastState());
    }

    @Test public void endedStreamReconnectsUnlessPaused() throws Exception {
        MediaPlayer p = play(STREAM);
        // A completed stream is reconnected with a new player while playing; after a pause,
        // completion creates none.
        shadowOf(p).invokeCompletionListener();
        idle();
        assertEquals(2, players.size());
        assertTrue(RadioService.isPlayingNow());
        RadioService.pause(app);
        deliver();
        shadowOf(last()).invokeCompletionListener();
        idle();
        assertEquals(2, players.size());
    }

    @Test public void widgetShowsStationAndItsButtonPausesAndResumes() throws Exception {
        // The widget has to exist before play so the service's refresh finds it and draws the
        // station.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RadioWidget.class, R.layout.widget_radio);
        MediaPlayer p = play(STREAM);
        // The first click uses the view drawn while playing, so its button pauses.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("Jazz FM", ((TextView) widget.findViewById(R.id.w_title)).getText().toString());
        assertEquals("Smooth", ((TextView) widget.findViewById(R.id.w_sub)).getText().toString());
        widget.findViewById(R.id.w_play).performClick();
        deliver();
        assertFalse(p.isPlaying());
        // The view is fetched again because the redrawn widget's button now carries the resume
        // action.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.w_play).performClick();
        deliver();
        assertTrue(p.isPlaying());
    }
}
