/*
 * Keeps every placed instance of this clock widget showing one fixed layout whose indicator image
 * is set to a fixed drawable. Both the resize callback and the periodic update rebuild the views
 * and push them to all instances at once.
 */
package com.raltario.common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

public class ClockWidgetProvider extends AppWidgetProvider {

  @Override
  public void onAppWidgetOptionsChanged(
          Context context,
          AppWidgetManager appWidgetManager,
          int appWidgetId,
          Bundle newOptions) {
    update(context);
  }

  @Override
  public void onUpdate(
          Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    update(context);
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  private void update(Context context) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    // Updating by ComponentName replaces the views of every instance of this provider, so the ids
    // passed to the callbacks are not needed here.
    appWidgetManager.updateAppWidget(
            new ComponentName(context, ClockWidgetProvider.class), getRemoteViews(context));
  }

  private RemoteViews getRemoteViews(Context context) {
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.clock_widget);

    remoteViews.setImageViewResource(R.id.connectivity_indicator, R.drawable.partnericon);

    return remoteViews;
  }
}
