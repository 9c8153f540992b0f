/*
 * Runs internet radio playback as a foreground service. Static helpers either send action intents,
 * which onStartCommand dispatches to startStream, pauseInternal, resumeInternal or stopPlayback,
 * or reach the live service through the static instance field. startStream resolves .pls/.m3u/.asx
 * playlists on a background thread before openPlayer builds a MediaPlayer that prepares
 * asynchronously. Errors walk retryOrFail through a header-less retry and a scheme swap before
 * giving up, while the info listener and watchStall reopen a stream that stays buffering. Every
 * state change goes out three ways: a package-local STATE broadcast, the notification (which also
 * refreshes the widget) and the MediaSession state. Background threads post their results to the
 * main-looper handler before touching any field.
 */
package com.jalbetix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The service is itself the prepared, error and completion listener on every new MediaPlayer, and
 * the audio focus listener, so all of those callbacks land on this one instance.
 */
public class RadioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Actions that onStartCommand accepts. Pause, resume and stop carry no extras.
     */
    public static final String ACTION_PLAY = "com.jalbetix.app.action.PLAY";
    public static final String ACTION_PAUSE = "com.jalbetix.app.action.PAUSE";
    public static final String ACTION_RESUME = "com.jalbetix.app.action.RESUME";
    public static final String ACTION_STOP = "com.jalbetix.app.action.STOP";
    /**
     * Outgoing broadcast action that carries EXTRA_STATE and EXTRA_MSG. It is not handled by
     * onStartCommand.
     */
    public static final String ACTION_STATE = "com.jalbetix.app.action.STATE";

    /**
     * Extras for ACTION_PLAY. A missing title, subtitle or logo is replaced by a default in
     * onStartCommand.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUB = "subtitle";
    public static final String EXTRA_LOGO = "logo";
    /**
     * State values sent are buffering, playing, paused, stopped, error, volume and sleep. The
     * message is user-facing text, or the volume percent for "volume".
     */
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_MSG = "message";

    private static final String CHANNEL_ID = "jalbetix_playback";
    /**
     * startForeground and every notify call use this same id, so each update replaces the one
     * foreground notification.
     */
    private static final int NOTIF_ID = 1001;
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Static so isPlayingNow and the volume helpers can reach it without an instance.
     * releasePlayer sets it to null, so null means no stream is open.
     */
    private static MediaPlayer player;
    /**
     * Set in onCreate and cleared in onDestroy. The static helpers that act directly do nothing
     * while it is null.
     */
    private static RadioService instance;
    /**
     * Holds the resolved stream address after playlist resolution, so reconnects, retries, resume
     * and onCompletion reuse it without fetching the playlist again. Empty means there is nothing
     * to restart.
     */
    private String currentUrl = "";
    private String currentTitle = "Tune Radio";
    private String currentSub = "";
    private String currentLogo = "";
    /**
     * Written only on the main thread by loadArtwork's posted runnable. Null makes the
     * notification and widget fall back to the app icon.
     */
    private Bitmap artwork = null;
    private android.media.audiofx.Equalizer equalizer = null;
    /**
     * Kept across players so openPlayer can reapply it to each new audio session.
     */
    private int eqPreset = 0; // 0 flat, 1 bass, 2 vocal, 3 treble
    /**
     * Friendly text from the last onError. retryOrFail shows it when the fallbacks run out.
     */
    private String lastErrorText = "";
    /**
     * True between BUFFERING_START and BUFFERING_END. The stall watchdog only acts while it is
     * set.
     */
    private boolean buffering = false;
    /**
     * Counts consecutive stall reconnects. It is reset when buffering ends, and watchStall stops
     * reconnecting after 3.
     */
    private int reconnectCount = 0;
    private Runnable stallCheck = null;
    /**
     * True from startStream until onPrepared or the final failure. buildNotification counts it as
     * playing, so Pause is offered while connecting.
     */
    private boolean preparing = false;
    /**
     * Number of failures of the current open. retryOrFail picks the next fallback from it, and
     * startStream and onPrepared reset it to 0.
     */
    private int attempt = 0;
    /**
     * Set by pause and stop so that onCompletion does not reconnect the stream, onPrepared does
     * not start it and a late playlist result is dropped.
     */
    private boolean pausedByUser = false;
    /**
     * Set only by a transient focus loss that happened while playing, so regaining focus resumes
     * just that case.
     */
    private boolean resumeOnFocusGain = false;

    /**
     * Player gain from 0 to 1. It is applied to every new player and is the base that ducking and
     * fading scale.
     */
    private float volumeLevel = 1f;

    /**
     * Main-looper handler shared by the sleep timer, fade-out steps, stall watchdog and the
     * results of background fetches.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable sleepRunnable;

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private MediaSession mediaSession;
    /**
     * Registered at most once per service life, because openPlayer skips it when already set. It
     * is removed in onDestroy.
     */
    private BroadcastReceiver noisyReceiver = null;

    /**
     * On API 26+ start() uses startForegroundService, so onStartCommand must promote the service
     * with a notification, which it does for PLAY and RESUME. Pause and stop send nothing while no
     * service runs.
     */
    public static void play(Context context, String url, String title, String subtitle, String logo) {
        Intent i = new Intent(context, RadioService.class);
        i.setAction(ACTION_PLAY);
        i.putExtra(EXTRA_URL, url);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_SUB, subtitle);
        i.putExtra(EXTRA_LOGO, logo);
        start(context, i);
    }

    public static void pause(Context context) {
        if (instance == null) return;
        Intent i = new Intent(context, RadioService.class);
        i.setAction(ACTION_PAUSE);
        start(context, i);
    }

    public static void resume(Context context) {
        Intent i = new Intent(context, RadioService.class);
        i.setAction(ACTION_RESUME);
        start(context, i);
    }

    public static void stop(Context context) {
        if (instance == null) return;
        Intent i = new Intent(context, RadioService.class);
        i.setAction(ACTION_STOP);
        start(context, i);
    }

    public static void setVolumeLevel(Context context, int percent) {
        // The percent argument is ignored: playback always runs at 100% of the
        // device music stream, so the hardware volume buttons control loudness.
        RadioService svc = instance;
        // Also undoes any level lowered by stepVolume, so the next nudge starts again from 100%.
        if (svc != null) svc.volumeLevel = 1f;
        if (svc != null && player != null) {
            try { player.setVolume(1f, 1f); } catch (Exception e) {}
        }
    }

    /**
     * Needs no Context. It does nothing while the service is not running.
     */
    public static void nudgeVolume(int direction) {
        RadioService svc = instance;
        if (svc == null) return;
        svc.stepVolume(direction);
    }

    /**
     * Returns 85 when there is no service, otherwise the level rounded to a percent, e.g. 0.79
     * gives 79.
     */
    public static int currentVolumePercent() {
        RadioService svc = instance;
        if (svc == null) return 85;
        return Math.round(svc.volumeLevel * 100f);
    }

    public static void setSleepTimer(Context context, int minutes) {
        RadioService svc = instance;
        if (svc != null) svc.scheduleSleep(minutes);
    }

    public static void setEqualizer(Context context, int preset) {
        RadioService svc = instance;
        if (svc != null) svc.applyEqualizer(preset);
    }

    /**
     * Reconnects the saved stream from scratch. It does nothing if no URL has been played yet.
     */
    public static void retry(Context context) {
        RadioService svc = instance;
        if (svc != null && svc.currentUrl.length() > 0) { svc.attempt = 0; svc.startStream(svc.currentUrl); }
    }

    public static void cancelSleepTimer() {
        RadioService svc = instance;
        if (svc != null) svc.cancelSleep();
    }

    /**
     * Moves the level 0.07 per call, clamped to 0..1; e.g. from 1.0 one step down gives 0.93, then
     * 0.86. The broadcast carries the rounded percent, such as 93.
     */
    private void stepVolume(int direction) {
        float step = 0.07f;
        float next = volumeLevel + (direction > 0 ? step : -step);
        if (next < 0f) next = 0f;
        if (next > 1f) next = 1f;
        volumeLevel = next;
        try { if (player != null) player.setVolume(next, next); } catch (Exception e) {}
        broadcast("volume", String.valueOf(Math.round(volumeLevel * 100f)));
        updateNotification(currentSub.length() > 0 ? currentSub : "Live now");
    }

    /**
     * Any pending timer is replaced first, and zero or negative minutes only cancels it. The delay
     * is computed in long, e.g. 30 minutes is 1,800,000 ms.
     */
    private void scheduleSleep(int minutes) {
        cancelSleep();
        if (minutes <= 0) return;
        sleepRunnable = new Runnable() {
            @Override
            public void run() {
                broadcast("sleep", "Sleep timer finished");
                fadeOutAndStop();
            }
        };
        mainHandler.postDelayed(sleepRunnable, minutes * 60L * 1000L);
    }

    /**
     * Posts 16 steps 500 ms apart, an 8 s fade, and step i sets start*(1 - i/16). From 1.0, step 4
     * gives 0.75 and step 16 gives 0.
     */
    private void fadeOutAndStop() {
        final float start = volumeLevel;
        final int steps = 16;
        for (int i = 1; i <= steps; i++) {
            final int step = i;
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        if (player != null) {
                            float v = start * (1f - (float) step / steps);
                            if (v < 0f) v = 0f;
                            player.setVolume(v, v);
                        }
                    } catch (Exception e) {}
                    // The last step puts the pre-fade level back on the player, then stops
                    // playback and the service.
                    if (step == steps) {
                        try { if (player != null) player.setVolume(start, start); } catch (Exception e) {}
                        stopPlayback();
                    }
                }
            }, i * 500L);
        }
    }

    private void cancelSleep() {
        if (sleepRunnable != null) {
            mainHandler.removeCallbacks(sleepRunnable);
            sleepRunnable = null;
        }
    }

    // Skip-station handlers so the media-session buttons (lock screen, headset,
    // Bluetooth) can move between stations.
    private static Runnable skipNextHandler = null;
    private static Runnable skipPrevHandler = null;

    /**
     * Stores the callbacks the media session runs on skip next and previous. Passing null makes
     * that button do nothing, and being static they outlive any one service instance.
     */
    public static void setSkipHandlers(Runnable next, Runnable prev) {
        skipNextHandler = next;
        skipPrevHandler = prev;
    }

    /**
     * The fallback matches currentTitle's default, so callers see the same title before and after
     * the service runs.
     */
    public static String currentTitleText() {
        RadioService svc = instance;
        return svc != null ? svc.currentTitle : "Tune Radio";
    }

    public static String currentSubText() {
        RadioService svc = instance;
        return svc != null ? svc.currentSub : "";
    }

    /**
     * Decides from the player's state at the moment of the call. If nothing is loaded, resume
     * reconnects the saved URL, or stops the service when there is none.
     */
    public static void toggle(Context context) {
        if (isPlayingNow()) pause(context);
        else resume(context);
    }

    /**
     * isPlaying can throw IllegalStateException on a player in an invalid state, so any exception
     * counts as not playing.
     */
    public static boolean isPlayingNow() {
        try {
            return player != null && player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * From API 26 a background start needs startForegroundService, which obliges the service to
     * call startForeground soon after.
     */
    private static void start(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    /**
     * Publishes the instance for the static helpers, then creates the channel before any
     * notification is built and the session that notifications and metadata refer to.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createChannel();
        setupMediaSession();
    }

    /**
     * Low importance with no sound keeps the ongoing playback notification silent. Creating a
     * channel that already exists does no harm.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Radio playback", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Playback controls for Tune Radio");
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Maps lock-screen, headset and Bluetooth controls onto the same internal methods the intents
     * use. The session activity reopens MainActivity, and FLAG_IMMUTABLE, available from API 23,
     * satisfies the mutability flag later versions demand.
     */
    private void setupMediaSession() {
        mediaSession = new MediaSession(this, "JalbeTix");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resumeInternal(); }
            @Override public void onPause() { pauseInternal(); }
            @Override public void onStop() { stopPlayback(); }
            @Override public void onSkipToNext() { if (skipNextHandler != null) skipNextHandler.run(); }
            @Override public void onSkipToPrevious() { if (skipPrevHandler != null) skipPrevHandler.run(); }
        });
        PendingIntent launch = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(launch);
        mediaSession.setActive(true);
    }

    /**
     * PLAY and RESUME enter the foreground with a Connecting notification before any other work. A
     * null intent from a sticky restart matches no action and only returns START_STICKY, which
     * asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) || ACTION_RESUME.equals(action)) startForegroundCompat("Connecting…");

        if (ACTION_PLAY.equals(action)) {
            String url = intent.getStringExtra(EXTRA_URL);
            // Artwork is cleared so the previous station's logo is not shown while the new one
            // loads.
            currentTitle = intent.getStringExtra(EXTRA_TITLE) != null ? intent.getStringExtra(EXTRA_TITLE) : "Tune Radio";
            currentSub = intent.getStringExtra(EXTRA_SUB) != null ? intent.getStringExtra(EXTRA_SUB) : "";
            currentLogo = intent.getStringExtra(EXTRA_LOGO) != null ? intent.getStringExtra(EXTRA_LOGO) : "";
            artwork = null;
            loadArtwork(currentLogo);
            // An empty or missing URL reports an error and leaves the foreground state at once.
            if (url != null && url.length() > 0) startStream(url);
            else { broadcast("error", "No stream URL"); stopSelfSafely(); }
        } else if (ACTION_PAUSE.equals(action)) {
            pauseInternal();
        } else if (ACTION_RESUME.equals(action)) {
            resumeInternal();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        return START_STICKY;
    }

    /**
     * Only logos starting with http, so http and https, are fetched, on a throwaway thread with 8
     * s connect and read timeouts. A decoded bitmap is handed to the main handler, which stores it
     * and rebuilds the notification and metadata while the logo is still the station's. A failed
     * download or an undecodable image leaves artwork null.
     */
    private void loadArtwork(final String logoUrl) {
        if (logoUrl == null || logoUrl.length() == 0) return;
        if (!logoUrl.startsWith("http")) return;
        new Thread(new Runnable() {
            @Override public void run() {
                InputStream stream = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(logoUrl).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "JalbeTix/1.0");
                    stream = conn.getInputStream();
                    final Bitmap bmp = BitmapFactory.decodeStream(stream);
                    if (bmp != null) {
                        mainHandler.post(new Runnable() {
                            @Override public void run() {
                                if (!logoUrl.equals(currentLogo)) return;
                                artwork = bmp;
                                // Status text follows the state at arrival time: the subtitle or
                                // Live now while playing, otherwise Paused.
                                updateNotification(isPlayingNow() ? (currentSub.length() > 0 ? currentSub : "Live now") : "Paused");
                                updateMetadata();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Artwork is optional; ignore failures and fall back to app icon.
                } finally {
                    if (stream != null) { try { stream.close(); } catch (Exception e) {} }
                }
            }
        }).start();
    }

    /**
     * Lazily attaches an Equalizer to the current player's audio session; with no player it only
     * records the preset for openPlayer. Preset 1 sets bands 0-2 to the maximum and the rest to
     * half the minimum. Preset 2 sets bands 3-5 to half the maximum and the rest to a third of the
     * minimum. Preset 3 sets the top three bands to the maximum and the rest to half the minimum,
     * and any other preset sets 0. Example: with 5 bands and a range of -1500..1500, bass gives
     * 1500,1500,1500,-750,-750.
     */
    private void applyEqualizer(int preset) {
        eqPreset = preset;
        try {
            if (equalizer == null && player != null) {
                equalizer = new android.media.audiofx.Equalizer(0, player.getAudioSessionId());
                equalizer.setEnabled(true);
            }
            if (equalizer == null) return;
            short bands = equalizer.getNumberOfBands();
            short[] range = equalizer.getBandLevelRange();
            short low = range[0], high = range[1];
            for (short b = 0; b < bands; b++) {
                short level = 0;
                if (preset == 1) level = (b < 3) ? high : (short) (low / 2);     // bass
                else if (preset == 2) level = (b >= 3 && b <= 5) ? (short) (high / 2) : (short) (low / 3); // vocal
                else if (preset == 3) level = (b > bands - 4) ? high : (short) (low / 2); // treble
                equalizer.setBandLevel(b, level);
            }
        } catch (Exception e) { /* ignore equalizer failures */ }
    }

    /**
     * Always clears the field, so the next applyEqualizer builds an effect for the new session.
     */
    private void releaseEqualizer() {
        try { if (equalizer != null) { equalizer.setEnabled(false); equalizer.release(); } } catch (Exception e) {}
        equalizer = null;
    }

    /**
     * Starts a fresh connection: it frees the old player, resets the per-stream flags and the
     * attempt count, and shows Connecting. It then requests focus and resolves playlists starting
     * at depth 0.
     */
    private void startStream(String url) {
        releasePlayer();
        currentUrl = url;
        pausedByUser = false;
        attempt = 0;
        preparing = true;
        broadcast("buffering", "Connecting…");
        updateNotification("Connecting…");
        requestFocus();
        resolveAndOpen(url, 0);
    }

    private boolean isPlaylistUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        int q = u.indexOf('?');
        if (q > 0) u = u.substring(0, q);
        if (u.endsWith(".m3u8")) return false; // HLS, handled natively
        return u.endsWith(".pls") || u.endsWith(".m3u") || u.endsWith(".asx");
    }

    /**
     * Non-playlist URLs, and any URL past depth 1, open directly, so at most two playlist
     * downloads happen. The first line starting with http within 300 lines is taken on a
     * background thread. Unless a pause, stop or another station came first, the main handler then
     * recurses with depth+1, or opens the playlist URL itself if nothing was found.
     */
    private void resolveAndOpen(final String url, final int depth) {
        if (depth > 1 || !isPlaylistUrl(url)) { openPlayer(url, true); return; }
        new Thread(new Runnable() {
            @Override public void run() {
                String found = null;
                BufferedReader reader = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "JalbeTix/1.0");
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line; int n = 0;
                    // The counter bounds the scan, so reading stops after 300 lines even without a
                    // match.
                    while ((line = reader.readLine()) != null && n++ < 300) {
                        line = line.trim();
                        if (line.length() == 0 || line.startsWith("#")) continue;
                        // PLS uses "File1=", M3U is a bare URL, ASX uses href="..."
                        int eq = line.indexOf("File1=");
                        if (eq >= 0) line = line.substring(eq + 6).trim();
                        int hi = line.indexOf("href=");
                        // Keeps only the href value: the text after href= up to its closing
                        // single or double quote, before testing for http.
                        if (hi >= 0) line = line.substring(hi + 5).trim().replaceAll("^[\"']([^\"']*)[\"'].*$", "$1");
                        if (line.startsWith("http")) { found = line; break; }
                    }
                } catch (Exception e) {
                    // Could not read playlist; fall back to the original URL below.
                } finally {
                    if (reader != null) { try { reader.close(); } catch (Exception e) {} }
                }
                final String res = found;
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // A result that arrives after a pause, a stop or another station is
                        // dropped. currentUrl takes the resolved address, so later reconnects
                        // and retries skip the playlist fetch.
                        if (pausedByUser || player != null || !url.equals(currentUrl)) return;
                        if (res != null) { currentUrl = res; resolveAndOpen(res, depth + 1); }
                        else openPlayer(url, true);
                    }
                });
            }
        }).start();
    }

    /**
     * Armed when buffering starts. If still buffering 9 s later, it reopens the stream and re-arms
     * itself, up to 3 reconnects; the fourth consecutive stall ends in an error broadcast.
     * BUFFERING_END cancels it and resets the count, while onPrepared, pause and stopping only
     * cancel it.
     */
    private void watchStall() {
        cancelStallWatch();
        stallCheck = new Runnable() {
            @Override public void run() {
                if (!buffering) return;
                reconnectCount += 1;
                if (reconnectCount <= MAX_ATTEMPTS) {
                    broadcast("buffering", "Reconnecting…");
                    releasePlayer();
                    openPlayer(currentUrl, true);
                    buffering = true;
                    watchStall();
                } else {
                    buffering = false;
                    broadcast("error", "Stream keeps dropping — check your connection");
                }
            }
        };
        mainHandler.postDelayed(stallCheck, 9000);
    }

    private void cancelStallWatch() {
        if (stallCheck != null) { mainHandler.removeCallbacks(stallCheck); stallCheck = null; }
    }

    /**
     * Builds a player with media attributes, a partial wake lock so streaming continues with the
     * screen off, and the current volume. Custom headers are sent unless retryOrFail asked for the
     * plain form. Any exception during setup goes to retryOrFail, the same path as a later
     * onError.
     */
    private void openPlayer(String url, boolean withHeaders) {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(audioAttributes());
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setVolume(volumeLevel, volumeLevel);
            if (withHeaders) {
                java.util.Map<String, String> headers = new java.util.HashMap<String, String>();
                headers.put("User-Agent", "JalbeTix/1.0 (Android)");
                headers.put("Accept", "*/*");
                player.setDataSource(this, Uri.parse(url), headers);
            } else {
                player.setDataSource(this, Uri.parse(url));
            }
            player.setOnPreparedListener(this);
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                // BUFFERING_START arms the stall watchdog, and BUFFERING_END disarms it and
                // reports playing again. Returning false leaves the event otherwise unhandled.
                @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        buffering = true;
                        broadcast("buffering", "Buffering…");
                        watchStall();
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        buffering = false;
                        cancelStallWatch();
                        reconnectCount = 0;
                        broadcast("playing", "Live now");
                    }
                    return false;
                }
            });
            registerNoisyReceiver();
            // An equalizer is tied to one audio session, so the old one is dropped and the saved
            // preset is reapplied to this player's session.
            releaseEqualizer();
            if (eqPreset != 0) applyEqualizer(eqPreset);
            player.setOnErrorListener(this);
            player.setOnCompletionListener(this);
            player.prepareAsync();
        } catch (Exception e) {
            retryOrFail();
        }
    }

    private void retryOrFail() {
        attempt += 1;
        releasePlayer();
        if (attempt == 1) {
            broadcast("buffering", "Retrying…");
            openPlayer(currentUrl, false);            // retry without custom headers
        } else if (attempt == 2) {
            broadcast("buffering", "Retrying…");
            String url = currentUrl;
            if (url.startsWith("https://")) url = "http://" + url.substring(8);
            else if (url.startsWith("http://")) url = "https://" + url.substring(7);
            openPlayer(url, true);                    // try the other protocol
        } else {
            preparing = false;
            broadcast("error", lastErrorText.length() > 0 ? lastErrorText : "Stream unavailable — try again");
            updateNotification("Stream unavailable");
            setSessionState(PlaybackState.STATE_ERROR);
            stopSelfSafely();
        }
    }

    /**
     * Success clears the connection and stall state and resets attempt, so a later failure starts
     * the fallback chain from the beginning. A player prepared after the user paused is not
     * started.
     */
    @Override public void onPrepared(MediaPlayer mp) {
        preparing = false;
        attempt = 0;
        buffering = false;
        cancelStallWatch();
        if (pausedByUser) { updateNotification("Paused"); return; }
        try {
            mp.start();
            broadcast("playing", "Live now");
            updateNotification(currentSub.length() > 0 ? currentSub : "Live now");
            setSessionState(PlaybackState.STATE_PLAYING);
        } catch (Exception e) {
            broadcast("error", "Playback failed");
        }
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not also call onCompletion for
     * it.
     */
    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        lastErrorText = describeError(what, extra);
        retryOrFail();
        return true;
    }

    /**
     * Only MEDIA_ERROR_UNKNOWN is refined by its extra code. Anything unmatched gets the generic
     * retry message.
     */
    private String describeError(int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) return "The player stopped responding — try again";
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            if (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) return "No internet connection";
            if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) return "This stream is offline";
            if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) return "This stream format is not supported";
            if (extra == -1002 || extra == -1014) return "The broadcaster closed this stream";
        }
        return "Stream unavailable — try again";
    }

    /**
     * An ended live stream is reconnected from scratch unless the user paused or stopped it.
     */
    @Override public void onCompletion(MediaPlayer mp) {
        if (!pausedByUser && currentUrl.length() > 0) startStream(currentUrl);
    }

    /**
     * Keeps the prepared player so resume can continue it, and pause is only called while playing.
     * Focus loss and the headphones-unplugged broadcast also come here.
     */
    private void pauseInternal() {
        pausedByUser = true;
        cancelStallWatch();
        if (player != null) { try { if (player.isPlaying()) player.pause(); } catch (Exception e) {} }
        broadcast("paused", "Paused");
        updateNotification("Paused");
        setSessionState(PlaybackState.STATE_PAUSED);
    }

    /**
     * With no player it reconnects the saved URL, or stops the service if there is none. Otherwise
     * it takes focus again and restarts the existing player, watching again a stall that pause
     * interrupted, and falls back to a fresh connection if start throws.
     */
    private void resumeInternal() {
        if (player == null) {
            if (currentUrl.length() > 0) startStream(currentUrl);
            else stopSelfSafely();
            return;
        }
        pausedByUser = false;
        requestFocus();
        try {
            player.start();
            if (buffering) watchStall();
            broadcast("playing", "Live now");
            updateNotification(currentSub.length() > 0 ? currentSub : "Live now");
            setSessionState(PlaybackState.STATE_PLAYING);
        } catch (Exception e) {
            startStream(currentUrl);
        }
    }

    /**
     * Frees the player, focus and foreground state and ends the service. pausedByUser keeps
     * onCompletion from reconnecting.
     */
    private void stopPlayback() {
        pausedByUser = true;
        releasePlayer();
        broadcast("stopped", "Stopped");
        abandonFocus();
        setSessionState(PlaybackState.STATE_STOPPED);
        stopSelfSafely();
    }

    /**
     * Disarms the stall watchdog and removes the notification along with the foreground state,
     * using STOP_FOREGROUND_REMOVE from API 24 and the boolean form before. stopForeground failures
     * are ignored so stopSelf still runs.
     */
    private void stopSelfSafely() {
        cancelStallWatch();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Exception e) {}
        stopSelf();
    }

    /**
     * Unplugging headphones or losing a Bluetooth output sends ACTION_AUDIO_BECOMING_NOISY, which
     * pauses playback. API 33+ registration must state an export flag.
     */
    private void registerNoisyReceiver() {
        if (noisyReceiver != null) return;
        noisyReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) pauseInternal();
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisyReceiver, filter);
    }

    private void unregisterNoisyReceiver() {
        try { if (noisyReceiver != null) unregisterReceiver(noisyReceiver); } catch (Exception e) {}
        noisyReceiver = null;
    }

    /**
     * reset and release are guarded separately, so a failing reset still releases. Nulling the
     * field lets isPlayingNow and the helpers see that no stream is open.
     */
    private void releasePlayer() {
        releaseEqualizer();
        if (player != null) {
            try { player.reset(); } catch (Exception e) {}
            try { player.release(); } catch (Exception e) {}
            player = null;
        }
    }

    private AudioAttributes audioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * On API 26+ the request is built once and reused, because abandonFocus must pass that same
     * object. Older versions use the listener form.
     */
    private void requestFocus() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes())
                        .setOnAudioFocusChangeListener(this)
                        .setWillPauseWhenDucked(false)
                        .build();
            }
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonFocus() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
        else audioManager.abandonAudioFocus(this);
    }

    /**
     * Permanent loss pauses. Transient loss pauses and remembers whether it was playing, so GAIN
     * can resume it. A duckable loss drops the player to a quarter of volumeLevel, e.g. 0.8
     * becomes 0.2, and GAIN restores the full level.
     */
    @Override public void onAudioFocusChange(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
                resumeOnFocusGain = false;
                pauseInternal();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                resumeOnFocusGain = isPlayingNow();
                pauseInternal();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) { try { player.setVolume(volumeLevel * 0.25f, volumeLevel * 0.25f); } catch (Exception e) {} }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player != null) { try { player.setVolume(volumeLevel, volumeLevel); } catch (Exception e) {} }
                if (resumeOnFocusGain) { resumeOnFocusGain = false; resumeInternal(); }
                break;
            default: break;
        }
    }

    /**
     * The three-argument form with the media playback type exists from API 29. Older versions use
     * the two-argument call.
     */
    private void startForegroundCompat(String text) {
        Notification n = buildNotification(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIF_ID, n);
    }

    /**
     * Calls RadioWidget.refresh first, then reposts the same notification id. Failures are
     * swallowed so a status update never interrupts playback.
     */
    private void updateNotification(String text) {
        refreshWidget();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIF_ID, buildNotification(text));
        } catch (Exception e) {}
    }

    /**
     * Treats connecting and buffering as playing, so the button offers Pause and the notification
     * stays ongoing then. Request codes 0, 1 and 2 keep the three PendingIntents distinct.
     * FLAG_UPDATE_CURRENT replaces the play or pause action on each rebuild.
     */
    private Notification buildNotification(String text) {
        boolean playing = isPlayingNow() || preparing || buffering;
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);

        // Tapping the notification (or logo / title) reopens the app.
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playIntent = new Intent(this, RadioService.class);
        playIntent.setAction(playing ? ACTION_PAUSE : ACTION_RESUME);
        PendingIntent playPending = PendingIntent.getService(this, 1, playIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stopIntent = new Intent(this, RadioService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPending = PendingIntent.getService(this, 2, stopIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        if (artwork != null) b.setLargeIcon(artwork);
        b.setColor(0xFFFF5A3C)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(currentTitle)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(buildAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Pause" : "Play", playPending))
                .addAction(buildAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPending));

        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        b.setCategory(Notification.CATEGORY_TRANSPORT);

        // Custom layout with logo, title, live status and play button.
        try {
            // The same RemoteViews serves both the collapsed and expanded view, and its play
            // button, logo and title reuse the PendingIntents above. If building it throws, a
            // MediaStyle tied to the session is used instead, with both actions in the compact
            // view.
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notif_player);
            rv.setTextViewText(R.id.n_title, currentTitle);
            rv.setTextViewText(R.id.n_sub, currentSub.length() > 0 ? currentSub : text);
            rv.setTextViewText(R.id.n_status, playing ? "LIVE" : "PAUSED");
            rv.setImageViewResource(R.id.n_play, playing ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play);
            // The logo is rounded with a 16 dp corner radius.
            if (artwork != null) rv.setImageViewBitmap(R.id.n_logo, roundBitmap(artwork, dp(16)));
            else rv.setImageViewResource(R.id.n_logo, R.drawable.ic_stat_radio);
            rv.setOnClickPendingIntent(R.id.n_play, playPending);
            rv.setOnClickPendingIntent(R.id.n_logo, contentIntent);
            rv.setOnClickPendingIntent(R.id.n_title, contentIntent);
            b.setCustomContentView(rv);
            b.setCustomBigContentView(rv);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) b.setStyle(new Notification.DecoratedCustomViewStyle());
        } catch (Exception e) {
            // Fall back to the standard media notification style if the custom view fails.
            if (mediaSession != null) b.setStyle(new Notification.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1));
        }
        return b.build();
    }

    /**
     * From API 23 the resource is wrapped in an Icon. Older versions only have the deprecated
     * int-icon builder.
     */
    @SuppressWarnings("deprecation")
    private Notification.Action buildAction(int icon, String title, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Notification.Action.Builder(Icon.createWithResource(this, icon), title, intent).build();
        }
        return new Notification.Action.Builder(icon, title, intent).build();
    }

    /**
     * Converts dp to pixels with rounding, e.g. 16 dp at density 2.75 gives 44 + 0.5, which
     * truncates to 44.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /** Clip a bitmap to rounded corners. */
    private Bitmap roundBitmap(Bitmap src, int radius) {
        // Draws an anti-aliased rounded rectangle on a transparent bitmap of the same size, then
        // paints the source with SRC_IN so only pixels inside the shape remain. Any failure
        // returns the source unclipped.
        try {
            int w = src.getWidth(), h = src.getHeight();
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(out);
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setAntiAlias(true);
            android.graphics.RectF rect = new android.graphics.RectF(0, 0, w, h);
            android.graphics.Path path = new android.graphics.Path();
            path.addRoundRect(rect, radius, radius, android.graphics.Path.Direction.CW);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawPath(path, paint);
            paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(src, 0, 0, paint);
            return out;
        } catch (Exception e) {
            return src;
        }
    }

    /**
     * The station name becomes the title and the subtitle the artist. When artwork is loaded it is
     * used as both album art and display icon.
     */
    private void updateMetadata() {
        if (mediaSession == null) return;
        MediaMetadata.Builder md = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, currentSub);
        if (artwork != null) {
            md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
            md.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, artwork);
        }
        mediaSession.setMetadata(md.build());
    }

    /**
     * Every state offers the same actions, so controllers always show play, pause and stop. Speed
     * is 1 only while playing, position is unknown for a live stream, and metadata is refreshed on
     * each state change.
     */
    private void setSessionState(int state) {
        if (mediaSession == null) return;
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP;
        PlaybackState.Builder pb = new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, state == PlaybackState.STATE_PLAYING ? 1f : 0f);
        mediaSession.setPlaybackState(pb.build());
        updateMetadata();
    }

    private void refreshWidget() {
        try { RadioWidget.refresh(getApplicationContext()); } catch (Exception e) {}
    }

    /**
     * setPackage limits delivery to this app's own receivers.
     */
    private void broadcast(String state, String message) {
        Intent i = new Intent(ACTION_STATE);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_STATE, state);
        i.putExtra(EXTRA_MSG, message);
        sendBroadcast(i);
    }

    /**
     * Unregisters the receiver and clears the static instance before freeing the timer, player,
     * focus and session, so static helpers stop acting on a service that is shutting down.
     */
    @Override public void onDestroy() {
        unregisterNoisyReceiver();
        instance = null;
        cancelSleep();
        releasePlayer();
        abandonFocus();
        if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release(); mediaSession = null; }
        super.onDestroy();
    }

    /**
     * Binding is not supported. Clients control the service only through start intents and the
     * static helpers.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
