package welretro.VideoReg;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part: the phone's widget host shows new views on every widget of the provider
 * named, where Robolectric updates widgets only by their ids.
 */
@Implements(AppWidgetManager.class)
public class DeviceWidgets extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName cProvider, RemoteViews cViews)
	{
		updateAppWidget(getAppWidgetIds(cProvider), cViews);
	}
}
