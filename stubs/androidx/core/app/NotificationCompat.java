/*
 * Stand-in for androidx.core's NotificationCompat, which no registry here serves: just the
 * members that NotificationHelper and ForegroundService call, handing on to
 * android.app.Notification.Builder (without the channel below Android 8, as NotificationCompat does).
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Hands each builder call to the platform Notification.Builder, passing the channel only from
 * Android 8 on.
 */
public class NotificationCompat {
	public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

	public static class Builder {
		private final Notification.Builder m_cBuilder;

		@SuppressWarnings("deprecation")
		public Builder(Context cContext, String strChannelId)
		{
			m_cBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? new Notification.Builder(cContext, strChannelId) : new Notification.Builder(cContext);
		}

		public Builder setContentTitle(CharSequence strTitle) { m_cBuilder.setContentTitle(strTitle); return this; }
		public Builder setContentText(CharSequence strText) { m_cBuilder.setContentText(strText); return this; }
		public Builder setSmallIcon(int nIcon) { m_cBuilder.setSmallIcon(nIcon); return this; }
		/**
		 * Always calls the platform setVisibility, unlike androidx, which skips visibility below
		 * Android 5.0.
		 */
		public Builder setVisibility(int nVisibility) { m_cBuilder.setVisibility(nVisibility); return this; }
		public Builder setOngoing(boolean bOngoing) { m_cBuilder.setOngoing(bOngoing); return this; }
		public Builder setOnlyAlertOnce(boolean bOnce) { m_cBuilder.setOnlyAlertOnce(bOnce); return this; }
		@SuppressWarnings("deprecation")
		public Builder setSound(Uri cSound) { m_cBuilder.setSound(cSound); return this; }
		public Builder setTicker(CharSequence strTicker) { m_cBuilder.setTicker(strTicker); return this; }
		public Builder setContentIntent(PendingIntent cIntent) { m_cBuilder.setContentIntent(cIntent); return this; }
		@SuppressWarnings("deprecation")
		public Builder setContent(RemoteViews cViews) { m_cBuilder.setContent(cViews); return this; }
		public Notification build() { return m_cBuilder.build(); }
	}
}
