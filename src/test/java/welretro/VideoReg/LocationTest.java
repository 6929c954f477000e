/*
 * Feeds simulated GPS fixes, satellite status and geocoder answers into the main window and checks
 * what the camera view shows in its subtitle rows, speed display, satellite count and map. setUp
 * starts a local HTTP geocoder server on a free port, points both online geocoder settings at it,
 * and only then builds MainWindow through Start; tearDown stops the server. Each test sets
 * CameraView fields directly, sends a fix with Fix and lets the one-second subtitle timer run with
 * Tick before reading the TextViews. Satellites go through the DeviceLocationManager shadow.
 */
package welretro.VideoReg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import geocoder.GeocoderServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private ActivityController<MainWindow> m_cController;
	private MainWindow m_cMain;
	private CameraView m_cView;
	private LocationManager m_cLocations;
	private GeocoderServer m_cServer;

	@Before
	public void setUp() throws Exception
	{
		Phone.Setup();
		// Port 0 lets the server take any free port, which getPort then gives to the settings
		// below.
		m_cServer = GeocoderServer.Start(0);
		// The setting that points the geocoder at the stand-in server.
		RuntimeEnvironment.getApplication().getSharedPreferences("Geocoder", Context.MODE_PRIVATE).edit()
				.putString("OSM geocoder address", "http://127.0.0.1:" + m_cServer.getPort() + "/reverse")
				.putString("Yandex geocoder address", "http://127.0.0.1:" + m_cServer.getPort() + "/1.x/").commit();
		Start();
		m_cLocations = (LocationManager)m_cMain.getSystemService(Context.LOCATION_SERVICE);
	}

	private void Start()
	{
		m_cController = Robolectric.buildActivity(MainWindow.class).setup();
		m_cMain = m_cController.get();
		Phone.CreateSurface((SurfaceView)m_cMain.findViewById(R.id.CameraView));
		m_cView = ((CRootApp)m_cMain.getApplication()).getCameraView(false);
	}

	@After
	public void tearDown()
	{
		m_cServer.Stop();
	}

	private void Fix(double dLat, double dLon, float fSpeed)
	{
		Location cFix = new Location(LocationManager.GPS_PROVIDER);
		cFix.setLatitude(dLat);
		cFix.setLongitude(dLon);
		cFix.setAltitude(150);
		cFix.setSpeed(fSpeed);
		// Wall time and boot-relative time are both set to now, so the fix carries current times
		// on both clocks.
		cFix.setTime(System.currentTimeMillis());
		cFix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(m_cLocations).simulateLocation(cFix);
	}

	/** The one-second timer of the subtitles ticks, on real time. */
	private void Tick(int nTimes) throws Exception
	{
		for (int n = 0; n < nTimes; n++)
		{
			// Each tick sleeps 1.1 s of real time and moves the main looper's clock on by one
			// second; Tick(2) takes about 2.2 s.
			Thread.sleep(1100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private String Text(int nId)
	{
		return ((TextView)m_cMain.findViewById(nId)).getText().toString();
	}

	@Test
	public void gpsFixReachesSubtitlesSpeedMapAndSatellites() throws Exception
	{
		m_cView.m_bUseGeoCoding = false;
		m_cView.m_nMapSize = 2;
		m_cView.m_cOverlaySettings.m_bShowSpeed = true;
		Fix(55.7558, 37.6173, 20);
		GnssStatus.Builder cSats = new GnssStatus.Builder();
		for (int n = 1; n <= 5; n++)
			cSats.addSatellite(GnssStatus.CONSTELLATION_GPS, n, 30, 45, 90, true, true, n <= 3, false, 0, false, 0);
		((DeviceLocationManager)Shadow.extract(m_cLocations)).SendSatellites(cSats.build());
		Tick(2);

		// The fix's 20 m/s is 20 × 3.6 = 72 km/h.
		assertTrue(Text(R.id.TextViewBigSpeed), Text(R.id.TextViewBigSpeed).startsWith("72"));
		// 55.7558° is 55° and 0.7558 × 60 = 45.348'; 0.348 × 60 = 20.88'' rounds to 21''. 37.6173°
		// gives 37°37' and 2.28'', shown as 2''.
		assertTrue(Text(R.id.TextViewSecondRow), Text(R.id.TextViewSecondRow).startsWith("N55\u00b045'21'', E37\u00b037'2'', Altitude: 150.0 m"));
		assertEquals(m_cMain.getString(R.string.Sattelites) + ": 3/5", Text(R.id.TextViewSat));
		// The map centre follows the fix to within 0.001 degrees.
		assertEquals(55.7558, ((MapView)m_cMain.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6() / 1E6, 0.001);

		// "Turn off GPS" stops the fixes.
		m_cView.setTurnOffGPS(true);
		assertTrue(shadowOf(m_cLocations).getLocationUpdateListeners().isEmpty());
		m_cView.setTurnOffGPS(false);
		// Turned back on, exactly one listener returns, not one per toggle.
		assertEquals(1, shadowOf(m_cLocations).getLocationUpdateListeners().size());
	}

	@Test
	public void unitsAndHemispheres() throws Exception
	{
		m_cView.m_bUseGeoCoding = false;
		m_cView.m_nMeasureUnit = 1;
		m_cView.m_bRoundToInt = true;
		// A negative latitude and longitude give the S and W hemispheres.
		Fix(-33.8568, -151.2153, 10);
		Tick(2);
		// With measure unit 1 and rounding on, 10 m/s is 22.37 mph, shown as 22, and the 150 m
		// altitude is 492.1 ft, shown as 492.
		assertTrue(Text(R.id.TextViewFirstRow), Text(R.id.TextViewFirstRow).contains("Speed: 22 mph"));
		// 33.8568° gives 51' and 24.48'', shown as 24''; 151.2153° gives 12' and 55.08'', shown as
		// 55''.
		assertTrue(Text(R.id.TextViewSecondRow), Text(R.id.TextViewSecondRow).startsWith("S33\u00b051'24'', W151\u00b012'55'', Altitude: 492 ft"));
	}

	@Test
	public void addressInTheSubtitlesFromEachProvider() throws Exception
	{
		// Android's geocoder: the first lines of the address, as many as the field count.
		Address cAddress = new Address(Locale.US);
		cAddress.setAddressLine(0, "Tverskaya Street, 7");
		cAddress.setAddressLine(1, "Moscow");
		cAddress.setAddressLine(2, "Russia");
		// The settings list closes and writes the settings; the app exits and starts anew.
		m_cMain.findViewById(R.id.ButtonSettings).performClick();
		ActivityController<CSettingsActivity> cSettings = Robolectric.buildActivity(CSettingsActivity.class, shadowOf(m_cMain).getNextStartedActivity()).setup();
		// The settings activity closes before the main window, and idling then runs the closing
		// work before the window is built again.
		for (ActivityController<?> cController : Arrays.asList(cSettings, m_cController))
		{
			cController.get().finish();
			cController.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
		Start();
		Tick(1);
		// The platform Geocoder sits inside the camera view's m_cOsmGeoCoder object; its shadow is
		// given this address to return for any location.
		Object cOsmGeocoder = ReflectionHelpers.getField(m_cView, "m_cOsmGeoCoder");
		shadowOf((Geocoder)ReflectionHelpers.getField(cOsmGeocoder, "m_cGeoCoder")).setFromLocation(Arrays.asList(cAddress));
		m_cView.setAddressFieldCount(2);
		m_cView.m_nGeoProvider = 0;
		Fix(55.7560, 37.6170, 0);
		Tick(2);
		assertTrue(Text(R.id.TextViewSecondRow), Text(R.id.TextViewSecondRow).endsWith(", Tverskaya Street, 7, Moscow"));

		// The OSM service: the smallest fields first.
		m_cView.m_nGeoProvider = 1;
		Tick(2);
		assertTrue(Text(R.id.TextViewSecondRow), Text(R.id.TextViewSecondRow).endsWith("G, Red Square, 1"));

		// The Yandex service names the country first: the last fields are kept.
		m_cView.m_nGeoProvider = 2;
		Tick(2);
		assertTrue(Text(R.id.TextViewSecondRow), Text(R.id.TextViewSecondRow).endsWith("G, , Red Square, 1"));
		// Elsewhere, the nearest place.
		Fix(59.9340, 30.3350, 0);
		Tick(3);
		// The address follows the new fix, so the geocoder is asked again after the position
		// moves.
		assertTrue(Text(R.id.TextViewSecondRow), Text(R.id.TextViewSecondRow).endsWith("G, , Nevsky Prospect, 28"));
	}
}
