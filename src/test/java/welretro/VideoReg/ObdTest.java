/*
 * Drives the OBD side of the app against an Elm327 simulator attached to a Robolectric Bluetooth
 * socket. The tests cover speed reaching the camera view and its subtitle row, listener events for
 * failed and lost connections, the OBD settings screen writing into the camera view and
 * preferences, and the donation page. OBD work answers asynchronously, so the tests poll with
 * Wait, a sleep plus a main-looper idle, until a value or event shows up or about ten seconds
 * pass.
 */
package welretro.VideoReg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import elm327.Elm327;
import pt.lighthouselabs.obd.commands.ObdCommand;
import welretro.common.OBDManager;

@RunWith(RobolectricTestRunner.class)
public class ObdTest {
	/**
	 * Both the simulated car and the app are given this address.
	 */
	private static final String ADAPTER = "00:11:22:33:44:55";
	private MainWindow m_cMain;
	private CameraView m_cView;

	@Before
	public void setUp()
	{
		Phone.Setup();
		m_cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		// Fires the surfaceCreated callbacks registered on the camera view's holder, which
		// Robolectric does not do by itself.
		Phone.CreateSurface((SurfaceView)m_cMain.findViewById(R.id.CameraView));
		m_cView = ((CRootApp)m_cMain.getApplication()).getCameraView(false);
	}

	/** A tenth of a second passes; what the OBD thread hands to the main thread runs. */
	private static void Wait() throws InterruptedException
	{
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The adapter's serial link, as the phone's Bluetooth gives it to the app. */
	private static BluetoothSocket Link() throws IOException
	{
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADAPTER)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	private static Elm327 Car(int nSpeed) throws IOException
	{
		BluetoothSocket cLink = Link();
		// The simulator reads what the app writes into the socket's output sink and feeds its
		// answers into the socket's input, reporting nSpeed as the car's speed.
		return new Elm327(shadowOf(cLink).getOutputStreamSink(), shadowOf(cLink).getInputStreamFeeder(), nSpeed);
	}

	@Test
	public void obdSpeedReachesTheSubtitles() throws Exception
	{
		// The returned simulator is not kept: building it is enough for the app to read 60 from
		// the link.
		Car(60);
		m_cView.SetOBDDevice(ADAPTER);
		m_cView.SetUseOBDSpeed(true);
		// Polls at most 100 times, about ten seconds, until the speed is within 0.1 of 60; the
		// assertEquals below then reports the actual value if it never got there.
		for (int n = 0; n < 100 && Math.abs(m_cView.getSpeed() - 60) > 0.1; n++)
			Wait();
		assertEquals(60, m_cView.getSpeed(), 0.1);
		// Just over a second of real time lets the once-a-second subtitle update pick up the new
		// speed before the looper is idled.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		String strRow = ((TextView)m_cMain.findViewById(R.id.TextViewFirstRow)).getText().toString();
		assertTrue(strRow, strRow.contains("Speed: 60.0 km/h"));
	}

	/** What the OBD manager tells its listener. */
	private static class Events implements OBDManager.OBDSensorListener {
		/**
		 * Synchronized because listener calls can come from a thread other than the test thread
		 * that reads the list.
		 */
		final List<String> m_cArEvents = Collections.synchronizedList(new ArrayList<String>());
		public void onOneReadTickEnd(float fSpeed) { m_cArEvents.add("speed " + fSpeed); }
		public void onOBDConnected() { m_cArEvents.add("connected"); }
		public void onErrorConnection() { m_cArEvents.add("no connection"); }
		public void onErrorOBDInit() { m_cArEvents.add("init error"); }
		public void onConnectionLost() { m_cArEvents.add("lost"); }

		void WaitFor(String strEvent) throws InterruptedException
		{
			// toString in the failure message lists every event seen if the wait runs out.
			for (int n = 0; n < 100 && !m_cArEvents.contains(strEvent); n++)
				Wait();
			assertTrue(m_cArEvents.toString(), m_cArEvents.contains(strEvent));
		}
	}

	@Test
	public void failedAndLostConnections() throws Exception
	{
		// A wrong adapter address: the connection fails.
		Events cFailed = new Events();
		OBDManager cManager = new OBDManager(m_cMain, cFailed);
		// A truncated address, so the first event reported must be "no connection".
		cManager.SetBTDevice("00:11:22");
		cManager.StartWork();
		cFailed.WaitFor("no connection");
		assertEquals("no connection", cFailed.m_cArEvents.get(0));
		// The first manager is stopped before a second one is made on the same activity.
		cManager.StopWork();

		// Connected, then the car stops answering: after ten failed reads the connection is lost.
		Elm327 cCar = Car(30);
		Events cLost = new Events();
		cManager = new OBDManager(m_cMain, cLost);
		cManager.SetBTDevice(ADAPTER);
		cManager.StartWork();
		cLost.WaitFor("speed 30.0");
		assertEquals("connected", cLost.m_cArEvents.get(0));
		// WaitFor's ten-second limit must cover the failed reads that end in "lost".
		cCar.SetSpeed(-1);
		cLost.WaitFor("lost");
	}

	@Test
	public void obdSettingsScreenKeepsWhatItSets()
	{
		// Settings are changed on the live screen, and the screen is then finished, paused,
		// stopped and destroyed; the assertions after that show the values have reached the camera
		// view by then.
		ActivityController<OBDSettingsActivity> cScreen = Robolectric.buildActivity(OBDSettingsActivity.class).setup();
		OBDSettingsActivity cObd = cScreen.get();
		((Spinner)cObd.findViewById(R.id.spinnerConnectionType)).setSelection(1);
		((EditText)cObd.findViewById(R.id.editTextIP)).setText("10.0.0.5");
		((EditText)cObd.findViewById(R.id.editTextPort)).setText("35001");
		((EditText)cObd.findViewById(R.id.editTextDelay)).setText("200");
		((CheckBox)cObd.findViewById(R.id.checkBoxHarshBraking)).setChecked(true);
		((SeekBar)cObd.findViewById(R.id.seekBarHarshBraking)).setProgress(10);
		// Harsh-braking progress 10 is shown as -1.5G, and the same -1.5 lands in
		// m_fHarshBrakingG.
		assertTrue(((TextView)cObd.findViewById(R.id.textViewHarshBraking)).getText().toString().endsWith("(-1.5G)"));
		cObd.finish();
		cScreen.pause().stop().destroy();

		assertEquals(1, m_cView.getOBDDeviceConType());
		assertEquals("10.0.0.5", m_cView.getOBDDeviceIP());
		assertEquals(35001, m_cView.getOBDDevicePort());
		// The read delay lives in a static on ObdCommand, which Phone.Setup resets to 0 at the
		// start of each test.
		assertEquals(200, ObdCommand.m_nReadDelay);
		assertTrue(m_cView.m_bDetectHarshBraking);
		assertEquals(-1.5f, m_cView.m_fHarshBrakingG, 0.001f);

		// Writing the preferences and building a fresh CameraView from the app shows that the
		// values survive a reload.
		m_cView.WritePrefs();
		CameraView cNew = new CameraView((CRootApp)m_cMain.getApplication());
		try
		{
			assertEquals(1, cNew.getOBDDeviceConType());
			assertEquals("10.0.0.5", cNew.getOBDDeviceIP());
			assertEquals(-1.5f, cNew.m_fHarshBrakingG, 0.001f);
		}
		finally
		{
			// The app does not hold this CameraView: the test stops its one-second timer.
			cNew.ReleaseAndStop();
		}
	}

	@Test
	public void donationScreenShowsItsPage()
	{
		DonationActivity cDonation = Robolectric.buildActivity(DonationActivity.class).setup().get();
		WebView cPage = (WebView)cDonation.findViewById(R.id.webViewDonation);
		// The screen loads a page bundled in the app's assets.
		assertEquals("file:///android_asset/yandex_money.html", shadowOf(cPage).getLastLoadedUrl());
	}
}
