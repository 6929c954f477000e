package welretro.VideoReg;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part: a phone keeps the GpsStatus listener calls for apps that target Android 11
 * or lower, as this one does, where Robolectric refuses them on Android 12 and later.
 */
@Implements(LocationManager.class)
public class DeviceLocationManager extends ShadowLocationManager {
	public final List<GpsStatus.Listener> m_cArGpsListeners = new ArrayList<GpsStatus.Listener>();

	private static boolean IsBlocked()
	{
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
	}

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener cListener)
	{
		if (IsBlocked())
			return super.addGpsStatusListener(cListener);
		return m_cArGpsListeners.add(cListener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener cListener)
	{
		if (IsBlocked())
			super.removeGpsStatusListener(cListener);
		m_cArGpsListeners.remove(cListener);
	}
}
