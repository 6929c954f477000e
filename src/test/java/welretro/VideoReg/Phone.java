package welretro.VideoReg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import pt.lighthouselabs.obd.commands.ObdCommand;
import welretro.common.CFilesHelper;
import welretro.common.CFolderHelper;
import welretro.common.LEDControl;
import welretro.common.NativeHelper;

/**
 * The host's part: the phone's devices and what the phone does with the app's windows.
 */
public class Phone {
	/** What the phone's camera reports before the app sets anything. */
	private static final String CAMERA_PARAMETERS = "whitebalance=auto;whitebalance-values=auto,daylight,cloudy-daylight,incandescent"
			+ ";scene-mode=auto;scene-mode-values=auto,night,action;antibanding=auto;antibanding-values=auto,50hz,60hz,off"
			+ ";effect=none;effect-values=none,mono,sepia;focus-mode=auto;focus-mode-values=auto,infinity,continuous-video"
			+ ";exposure-compensation=0;min-exposure-compensation=-2;max-exposure-compensation=2;exposure-compensation-step=1"
			+ ";preview-size=640x480;preview-size-values=640x480,320x240;video-size=640x480;video-size-values=640x480,320x240"
			+ ";picture-size=1280x960;picture-size-values=1280x960,640x480;preview-format=yuv420sp;picture-format=jpeg";

	/** The phone at its start: its clock shows the time of day, it has a back camera and an accelerometer. */
	public static void Setup()
	{
		// A new process: the app's statics start anew.
		CFilesHelper.m_cFolderHelper = new CFolderHelper();
		CFilesHelper.m_cNativeHelper = new NativeHelper();
		LEDControl.m_bUseLEDControl = false;
		LEDControl.m_strLEDName = "";
		LEDControl.m_nModel = -1;
		ObdCommand.m_nReadDelay = 0;
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		AddBackCamera();
		SensorManager cSensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(cSensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** A back camera (id 0) that records 640x480 H.264 in MP4 at 30 frames a second. */
	public static void AddBackCamera()
	{
		AddCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	public static void AddCamera(int nId, int nFacing)
	{
		Camera.CameraInfo cInfo = new Camera.CameraInfo();
		cInfo.facing = nFacing;
		ShadowCamera.addCameraInfo(nId, cInfo);
		Camera cCamera = Camera.open(nId);
		cCamera.getParameters().unflatten(CAMERA_PARAMETERS);
		cCamera.release();
	}

	/** The picture that the phone's camera takes: 160x120, all of one blue-grey. */
	public static byte[] Picture() throws IOException
	{
		BufferedImage cImage = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < cImage.getHeight(); y++)
			for (int x = 0; x < cImage.getWidth(); x++)
				cImage.setRGB(x, y, 0x406080);
		ByteArrayOutputStream cOut = new ByteArrayOutputStream();
		ImageIO.write(cImage, "jpg", cOut);
		return cOut.toByteArray();
	}

	/** The phone's camera hands its JPEG callback a real picture, where Robolectric hands an empty one. */
	@Implements(Camera.class)
	public static class CameraDevice extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback cShutter, Camera.PictureCallback cRaw, Camera.PictureCallback cJpeg)
		{
			super.takePicture(cShutter, cRaw, cJpeg == null ? null : (byArData, cCamera) -> {
				try
				{
					cJpeg.onPictureTaken(Picture(), cCamera);
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			});
		}
	}

	/**
	 * The app as the phone runs it. When the phone ends the app's process after a test, the app closes
	 * by its own path, which also ends its one-second timer, so that nothing of one test runs in the next.
	 */
	public static class App extends CRootApp {
		@Override
		public void onTerminate()
		{
			ReleaseCameraView();
			super.onTerminate();
		}
	}

	/** The window's surface is made, as when the window shows. */
	public static void CreateSurface(SurfaceView cView)
	{
		ShadowSurfaceView.FakeSurfaceHolder cHolder = ((ShadowSurfaceView)shadowOf(cView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cCallback : cHolder.getCallbacks())
			cCallback.surfaceCreated(cHolder);
	}

	/** Runs the services that the app asked to start, as Android does, in the order asked. */
	@SuppressWarnings("unchecked")
	public static void RunStartedServices() throws Exception
	{
		Intent cIntent;
		while ((cIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			Class<? extends Service> cClass = (Class<? extends Service>)Class.forName(cIntent.getComponent().getClassName());
			Robolectric.buildService(cClass, cIntent).create().startCommand(0, 1);
		}
	}

	/** The window's surface is gone, as when the window hides. */
	public static void DestroySurface(SurfaceView cView)
	{
		ShadowSurfaceView.FakeSurfaceHolder cHolder = ((ShadowSurfaceView)shadowOf(cView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cCallback : cHolder.getCallbacks())
			cCallback.surfaceDestroyed(cHolder);
	}
}
