/*
 * Home-screen widget that shows the station and whether it plays. RadioService calls refresh on
 * every notification update; its button pauses or resumes the service the way the notification's
 * button does.
 */
package com.jalbetix.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class RadioWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        draw(context, manager, ids);
    }

    /**
     * Redraws every placed widget of this provider; with none placed it does nothing.
     */
    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        draw(context, manager, manager.getAppWidgetIds(new ComponentName(context, RadioWidget.class)));
    }

    private static void draw(Context context, AppWidgetManager manager, int[] ids) {
        if (ids.length == 0) return;
        boolean playing = RadioService.isPlayingNow();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_radio);
        rv.setTextViewText(R.id.w_title, RadioService.currentTitleText());
        rv.setTextViewText(R.id.w_sub, RadioService.currentSubText());
        rv.setImageViewResource(R.id.w_play, playing ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play);
        Intent intent = new Intent(context, RadioService.class);
        intent.setAction(playing ? RadioService.ACTION_PAUSE : RadioService.ACTION_RESUME);
        rv.setOnClickPendingIntent(R.id.w_play, PendingIntent.getService(context, 3, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(ids, rv);
    }
}
