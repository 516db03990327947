package com.valneno.android.widget.battery;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part: what a provider pushes for its ComponentName goes to each of its bound
 * widgets, as a launcher applies it.
 */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Sends a push by ComponentName to every id bound to that provider, so getViewFor shows it
        // for each widget.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
