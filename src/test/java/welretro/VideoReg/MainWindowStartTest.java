package welretro.VideoReg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainWindowStartTest {
	@Test
	public void mainWindowStartsThroughRootAppAndCameraView()
	{
		Phone.Setup();
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		CRootApp cApp = (CRootApp)RuntimeEnvironment.getApplication();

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
}
