/*
 * Builds the widget's RemoteViews and wires its two buttons to BackGroundService: the start/stop
 * button sends the start-record action and the rescue button sends the show-main-window action.
 * The same views are pushed to every widget id in one call.
 */
package welretro.VideoReg;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import welretro.common.BackGroundService;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

        Intent cIntent = new Intent();
        cIntent.setClass(context, BackGroundService.class);
        cIntent.setAction(BackGroundService.ACTION_STARTRECORD);
        // Both PendingIntents use request code 0, yet they stay distinct because their actions
        // differ, and intent matching compares the action.
        PendingIntent br = PendingIntent.getService (context, 0, cIntent, 0);
        updateViews.setOnClickPendingIntent(R.id.ImageButtonStartStop, br);

        cIntent = new Intent();
        cIntent.setClass(context, BackGroundService.class);
        cIntent.setAction(BackGroundService.ACTION_SHOWMAINWINDOW);
        br = PendingIntent.getService (context, 0, cIntent, 0);
        updateViews.setOnClickPendingIntent(R.id.ImageButtonRescue, br);

        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
