/*
 * Home-screen widget provider whose update builds one set of remote views and applies it to every
 * instance of this widget. Each control in those views is wired to open the Home activity, with
 * extras marking the launch as coming from the widget.
 */
package com.app.downloadmanager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.app.downloadmanager.views.Home;

public class AudioPlayerAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context ctxt, AppWidgetManager mgr,
			int appWidgetIds[]) {
		ComponentName me = new ComponentName(ctxt,
				AudioPlayerAppWidgetProvider.class);

		// Updating by ComponentName instead of per widget id pushes the same views to every placed
		// instance of this provider.
		mgr.updateAppWidget(me, buildUpdate(ctxt, appWidgetIds));
	}

	private RemoteViews buildUpdate(Context context, int[] appWidgetIds) {
		RemoteViews updateViews = null;
		updateViews = new RemoteViews(context.getPackageName(),
				R.layout.appwidget_provider_layout);

		Intent i = new Intent(context, Home.class);
		i.putExtra("from_remoteview", true);
		i.putExtra("from_widget", true);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 6 and an equal
		// intent, so the new one carries these extras.
		PendingIntent pi = PendingIntent.getActivity(context, 6, i,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// The title, the art and all four playback buttons share this one intent, so any tap opens
		// Home and none of them acts on playback directly.
		updateViews.setOnClickPendingIntent(R.id.widget_song_title, pi);
		updateViews.setOnClickPendingIntent(R.id.art, pi);
		updateViews.setOnClickPendingIntent(R.id.widget_play, pi);
		updateViews.setOnClickPendingIntent(R.id.widget_pause, pi);
		updateViews.setOnClickPendingIntent(R.id.widget_next, pi);
		updateViews.setOnClickPendingIntent(R.id.widget_previous, pi);

		return updateViews;
	}
}
