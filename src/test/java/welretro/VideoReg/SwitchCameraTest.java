/*
 * With a front-facing camera added as id 1, checks that the camera change button is visible and
 * that each click opens the other camera: first id 1, then id 0 again.
 */
package welretro.VideoReg;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SwitchCameraTest {
	@Test
	public void switchesBetweenTheTwoCameras()
	{
		Phone.Setup();
		Phone.AddCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		Phone.CreateSurface((SurfaceView)cMain.findViewById(R.id.CameraView));
		View cButton = cMain.findViewById(R.id.ButtonCameraChange);
		assertEquals(View.VISIBLE, cButton.getVisibility());
		cButton.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		cButton.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}
}
