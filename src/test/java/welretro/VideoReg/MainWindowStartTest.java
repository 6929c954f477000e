/*
 * Starts the main window under Robolectric on a phone prepared by Phone.Setup, then checks the
 * first screen, the back key and the options menu. Each test prepares the phone before building
 * the activity and idles the main looper before asserting. Without that idle, work the window
 * posted during startup has not run yet.
 */
package welretro.VideoReg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainWindowStartTest {
	@Test
	public void mainWindowStartsThroughRootAppAndCameraView()
	{
		// Setup resets the app's statics and registers the camera and accelerometer. It must run
		// before buildActivity so the window starts against that phone.
		Phone.Setup();
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		// Anything the activity posted to the main looper while starting runs only when the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		CRootApp cApp = (CRootApp)RuntimeEnvironment.getApplication();

		// The application holds the very instance the test built, so the window registered itself
		// with the app while starting.
		assertSame(cMain, cApp.getMainWindow());
		assertNotNull(cApp.getCameraView(false));
		for (int nId : new int[] { R.id.ButtonStartStop, R.id.ButtonSettings, R.id.ButtonPlay })
			assertEquals(View.VISIBLE, cMain.findViewById(nId).getVisibility());
		assertTrue(cMain.findViewById(R.id.CameraView).isShown());
		// One camera: nothing to switch to.
		assertEquals(View.GONE, cMain.findViewById(R.id.ButtonCameraChange).getVisibility());
		// Unregistered: the registration object put the app in demo mode.
		assertTrue(cMain.m_bFreeVersion);
	}

	/**
	 * The common start for the other tests, in the same order as the first test: Setup, build,
	 * idle.
	 */
	private MainWindow Start()
	{
		Phone.Setup();
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return cMain;
	}

	/**
	 * Reads an alert dialog's body through the framework's standard message view id; a dialog
	 * without that view makes getText throw.
	 */
	private static String Message(Dialog cDialog)
	{
		return ((TextView)cDialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void backTwiceExits()
	{
		MainWindow cMain = Start();
		// The first back press is consumed and only shows a toast, so the window keeps running.
		assertTrue(cMain.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(cMain.getString(R.string.PressBack), ShadowToast.getTextOfLatestToast());
		assertFalse(cMain.isFinishing());
		// A second press straight after the first finishes the activity.
		cMain.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(cMain.isFinishing());
	}

	@Test
	public void optionsMenu()
	{
		MainWindow cMain = Start();
		ShadowActivity cShadow = shadowOf(cMain);

		// Item ids are offsets from Menu.FIRST: +6 opens the file grid, +5 opens settings, +3 and
		// +1 show alerts, +4 shows registration and +2 finishes the window.
		cShadow.clickMenuItem(Menu.FIRST + 6);
		// getNextStartedActivity takes the intent off the queue, so each check sees only the start
		// caused by the click just before it.
		assertEquals(FileGridActivity.class.getName(), cShadow.getNextStartedActivity().getComponent().getClassName());
		cShadow.clickMenuItem(Menu.FIRST + 5);
		assertEquals(CSettingsActivity.class.getName(), cShadow.getNextStartedActivity().getComponent().getClassName());

		cShadow.clickMenuItem(Menu.FIRST + 3);
		assertTrue(Message(ShadowAlertDialog.getLatestAlertDialog()).contains("http://www.openstreetmap.org"));

		cShadow.clickMenuItem(Menu.FIRST + 1);
		String strVersion = Message(ShadowAlertDialog.getLatestAlertDialog());
		// The version alert must contain the IMEI label, ": ", and the device ID the camera view
		// reports.
		assertTrue(strVersion, strVersion.contains(cMain.getString(R.string.RegDlgIMEI) + ": "
				+ ((CRootApp)cMain.getApplication()).getCameraView(false).getDeviceID()));

		// Demo mode offers registration, and the dialog refuses the key.
		cShadow.clickMenuItem(Menu.FIRST + 4);
		Dialog cReg = ShadowDialog.getLatestDialog();
		((EditText)cReg.findViewById(R.id.EditTextKey)).setText("12345-67890");
		// Applying the typed key shows the failure alert rather than registering the app.
		cReg.findViewById(R.id.ButtonApply).performClick();
		assertEquals(cMain.getString(R.string.RegDlgFailed), Message(ShadowAlertDialog.getLatestAlertDialog()));

		cShadow.clickMenuItem(Menu.FIRST + 2);
		assertTrue(cMain.isFinishing());
	}
}
