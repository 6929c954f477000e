package welretro.VideoReg;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: a phone keeps the GpsStatus listener calls for apps that target Android 11
 * or lower, as this one does, where Robolectric refuses them on Android 12 and later.
 */
@Implements(LocationManager.class)
public class DeviceLocationManager extends ShadowLocationManager {
	public final List<GpsStatus.Listener> m_cArGpsListeners = new ArrayList<GpsStatus.Listener>();
	private GnssStatus m_cSatellites = new GnssStatus.Builder().build();

	/** The receiver sees these satellites, and tells the GpsStatus listeners. */
	public void SendSatellites(GnssStatus cSatellites)
	{
		m_cSatellites = cSatellites;
		for (GpsStatus.Listener cListener : new ArrayList<GpsStatus.Listener>(m_cArGpsListeners))
			cListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus cStatus)
	{
		return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
				ReflectionHelpers.ClassParameter.from(GnssStatus.class, m_cSatellites),
				ReflectionHelpers.ClassParameter.from(int.class, 0));
	}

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
