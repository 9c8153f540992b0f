package com.jalbetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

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
 * Starts the app on Robolectric, which stands in for Android; the plain test run leaves it out.
 * It opens MainActivity with the link in -Dstation (and the title in -Dtitle) as a user would, does
 * the host's part of handing the started service intent to RadioService, and prints every STATE
 * broadcast and the notification; then it taps the notification's Stop action. Robolectric's media
 * player stands in for the device's: it plays an address only when an HTTP request to it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void run() throws Exception {
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                System.out.println("state " + i.getStringExtra(RadioService.EXTRA_STATE) + ": " + i.getStringExtra(RadioService.EXTRA_MSG));
            }
        }, new IntentFilter(RadioService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
        ShadowMediaPlayer.setMediaInfoProvider(RunApp::answering);

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("station", "")));
        view.putExtra(RadioService.EXTRA_TITLE, System.getProperty("title"));
        Robolectric.buildActivity(MainActivity.class, view).create();
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class, start).create();
        service.startCommand(0, 1);
        runLooper(3000);
        Notification shown = printNotification();
        if (shown != null) {
            System.out.println("tapping Stop");
            service.withIntent(shadowOf(shown.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
            runLooper(500);
            printNotification();
        }
        if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
    }

    /** Runs the main looper for about the given time, letting background fetches post their results. */
    private static void runLooper(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private Notification printNotification() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        if (n == null) System.out.println("notification: none");
        else System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return n;
    }

    /** Media info for an address that answers an HTTP request; null makes setDataSource fail. */
    private static MediaInfo answering(DataSource source) {
        try {
            Field address = DataSource.class.getDeclaredField("dataSource");
            address.setAccessible(true);
            HttpURLConnection c = (HttpURLConnection) new URL((String) address.get(source)).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            c.disconnect();
            return code < 400 ? new MediaInfo(24 * 3600 * 1000, 0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
