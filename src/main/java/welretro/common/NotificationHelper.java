/*
 * Manages one notification channel, "channel-videoreg-01", and builds and posts silent
 * notifications on it. ShowNotification makes sure the channel exists before posting, and
 * CreateNotification can also be called alone to get a Notification for other uses. Channel calls
 * have effect only on Android O and later.
 */
package welretro.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class NotificationHelper 
{
	// The id of the channel.
	private static final String m_channelId = "channel-videoreg-01";
	private static final String m_channelName = "videoreg";
	/**
	 * Default importance shows the notification; sound and vibration are turned off on the channel
	 * itself.
	 */
	private static final int m_importance = NotificationManager.IMPORTANCE_DEFAULT;
	private static String TAG = NotificationHelper.class.getName();

	public static void CreateChannel(Context cTarget)
	{
		NotificationManager mNotificationManager = (NotificationManager) cTarget.getSystemService(Context.NOTIFICATION_SERVICE);
		// Below Android O channels do not exist, so those versions take the else branch and only
		// log.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(m_channelId) == null)
		{
			Log.e(TAG, "Create notification channel");
			NotificationChannel mChannel = new NotificationChannel(m_channelId, m_channelName, m_importance);
			mChannel.enableVibration(false);
			// A null sound together with disabled vibration makes the channel silent.
			mChannel.setSound(null, null);
			mNotificationManager.createNotificationChannel(mChannel);
		}
		else
		{
			Log.e(TAG, "Notification channel already created");
		}
	}

	public static void CloseChannel(Context cTarget)
	{
		NotificationManager mNotificationManager = (NotificationManager) cTarget.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(m_channelId) != null)
		{
			Log.e(TAG, "Delete notification channel");
			mNotificationManager.deleteNotificationChannel (m_channelId);
		}
		else
		{
			Log.e(TAG, "Notification channel already deleted");
		}
	}

	public static void ShowNotification(Context cTarget, int nId, String csTitle, String csText, int nIcon, PendingIntent cPendingIntent, RemoteViews cView, String csToast)
	{
		// Checking the channel on every post is cheap after the first call, because creation is
		// skipped once the channel exists.
		CreateChannel(cTarget);
		NotificationManager mNotificationManager = (NotificationManager) cTarget.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same nId replaces the earlier notification instead of adding
		// another one.
		mNotificationManager.notify(nId, CreateNotification(cTarget,  csTitle,  csText,  nIcon,  cPendingIntent,  cView,  csToast));
	}

	public static Notification CreateNotification(Context cTarget, String csTitle, String csText, int nIcon, PendingIntent cPendingIntent, RemoteViews cView, String csToast)
	{
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(cTarget, m_channelId)
			.setContentTitle(csTitle)
			.setSmallIcon(nIcon)
			.setContentText(csText)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setOngoing(false)
			.setOnlyAlertOnce(true)
			.setSound(null)
			.setTicker(csToast);

		if (cPendingIntent != null)
		{
			mBuilder.setContentIntent(cPendingIntent);
		}
		if (cView != null)
		{
			// A custom RemoteViews replaces the standard title and text layout.
			mBuilder.setContent(cView);
		}

		Log.e(TAG, "Notification built");
		return mBuilder.build();
	}

	/**
	 * Exposes the channel id so other code can build notifications on the same channel.
	 */
	public static String getChannelId()
	{
		return  m_channelId;
	}
}
