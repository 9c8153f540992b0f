/*
 * The app's start. Opened with a stream or playlist link as its data, as when the user opens such a
 * link with the app, it hands the link and the title, subtitle and logo extras to RadioService.play.
 * Opened without a link (launcher, notification, media session) it leaves playback as it is.
 */
package com.jalbetix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri link = intent.getData();
        if (link != null) {
            RadioService.play(this, link.toString(), intent.getStringExtra(RadioService.EXTRA_TITLE),
                    intent.getStringExtra(RadioService.EXTRA_SUB), intent.getStringExtra(RadioService.EXTRA_LOGO));
        }
    }
}
