/*
 * Records through the main window on the simulated phone and checks the results on disk and in the
 * UI. The tests cover recorder state and settings, the subtitle and KML files written beside the
 * video, rescue of the current file by tap, camera key or shock, and photos with text drawn in.
 * They also cover the camera parameter panel, recording on in a small back window after
 * minimizing, trimming of Temp, and beeps and alarms. setUp builds the window, creates its surface
 * and idles the looper so the camera view is ready. Files written by saving threads are awaited by
 * polling.
 */
package welretro.VideoReg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import welretro.common.CFilesHelper;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	private ActivityController<MainWindow> m_cController;
	private MainWindow m_cMain;
	private CameraView m_cView;

	@Before
	public void setUp()
	{
		Phone.Setup();
		m_cController = Robolectric.buildActivity(MainWindow.class).setup();
		m_cMain = m_cController.get();
		Phone.CreateSurface((SurfaceView)m_cMain.findViewById(R.id.CameraView));
		// Pass(0) runs the posted work that is due now without moving the looper clock.
		Pass(0);
		m_cView = ((CRootApp)m_cMain.getApplication()).getCameraView(false);
	}

	private void Pass(int nSeconds)
	{
		// idleFor moves the main looper's clock forward by nSeconds and runs every message that
		// falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(nSeconds));
	}

	private void Click(int nId)
	{
		m_cMain.findViewById(nId).performClick();
		Pass(0);
	}

	private ShadowMediaRecorder Recorder()
	{
		// The camera view's private recorder is read on each call, so callers see whatever
		// recorder the field holds at that moment.
		return shadowOf((MediaRecorder)ReflectionHelpers.getField(m_cView, "m_cRecorder"));
	}

	private File Folder(String strName)
	{
		return new File(CFilesHelper.getFolder(m_cMain), strName);
	}

	private int Icon(int nId)
	{
		// The resource id the button's drawable was created from tells which icon is showing.
		return shadowOf(((ImageView)m_cMain.findViewById(nId)).getDrawable()).getCreatedFromResId();
	}

	/** The start/stop button takes a press only five seconds after the last one: the user waits. */
	private void PressStartStopAgain()
	{
		// Moves the last-click time five seconds back so the press is taken at once instead of
		// being ignored.
		ReflectionHelpers.setField(m_cMain, "m_lLastStartStopClickedTime", System.currentTimeMillis() - 5000);
		Click(R.id.ButtonStartStop);
	}

	/** Waits for a file that a saving thread writes. */
	private static String Read(File cFile) throws Exception
	{
		// Waits up to five seconds for the file to appear, then another 100 ms so the writer can
		// finish.
		for (int n = 0; n < 50 && !cFile.exists(); n++)
			Thread.sleep(100);
		Thread.sleep(100);
		// Subtitles are written in Windows-1251.
		return new String(Files.readAllBytes(cFile.toPath()), "Windows-1251");
	}

	@Test
	public void startAndStopRecording() throws Exception
	{
		Click(R.id.ButtonStartStop);
		assertTrue(m_cView.IsStarted());
		ShadowMediaRecorder cRecorder = Recorder();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, cRecorder.getState());
		File cVideo = new File(cRecorder.getOutputPath());
		assertEquals(Folder("Temp"), cVideo.getParentFile());
		assertTrue(cVideo.getName().endsWith(".mp4"));
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, cRecorder.getOutputFormat());
		// 640x480 and 2000000 come from the high-quality profile registered by
		// Phone.AddBackCamera.
		assertEquals(640, cRecorder.getVideoWidth());
		assertEquals(480, cRecorder.getVideoHeight());
		assertEquals(2000000, cRecorder.getVideoEncodingBitRate());
		assertEquals(R.drawable.bigstop, Icon(R.id.ButtonStartStop));
		assertEquals(m_cMain.getString(R.string.ToastRecordStarted),
				((TextView)ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

		// The subtitle timer ticks each second of real time.
		Thread.sleep(2300);
		// Real time let the timer tick; Pass(6) then runs its posted updates, so the timer text
		// matches "0:0" followed by a digit from 1 to 9.
		Pass(6);
		assertTrue(((TextView)m_cMain.findViewById(R.id.TextViewTimer)).getText().toString().matches("0:0[1-9]"));
		// Runs the services the app asked to start; after that, the notification under the
		// app_name id shows the recording icon.
		Phone.RunStartedServices();
		NotificationManager cManager = (NotificationManager)m_cMain.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(R.drawable.camerarecord, shadowOf(cManager).getNotification(R.string.app_name).icon);

		PressStartStopAgain();
		assertFalse(m_cView.IsStarted());
		// The recorder object kept from before stop is the one now released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, cRecorder.getState());
		assertEquals(R.drawable.bigrecord, Icon(R.id.ButtonStartStop));
		Phone.RunStartedServices();
		assertEquals(R.drawable.camera, shadowOf(cManager).getNotification(R.string.app_name).icon);
		// The .srt path is the video path with .mp4 replaced; a saving thread writes it, hence
		// Read's wait.
		String strSRT = Read(new File(cVideo.getPath().replace(".mp4", ".srt")));
		// The first entry spans seconds 0 to 1, with CRLF line ends as in an .srt file.
		assertTrue(strSRT, strSRT.startsWith("1\r\n00:00:00,000 --> 00:00:01,000\r\nDate: "));
		assertTrue(strSRT, strSRT.contains("Speed: "));
	}

	/** The phone's recorder writes the file it was given. */
	private File Recorded() throws Exception
	{
		File cVideo = new File(Recorder().getOutputPath());
		// The shadow recorder writes nothing, so three bytes give the rescue a real file to move.
		Files.write(cVideo.toPath(), new byte[] { 1, 2, 3 });
		return cVideo;
	}

	private static void WaitFor(File cFile) throws Exception
	{
		for (int n = 0; n < 50 && !cFile.exists(); n++)
			Thread.sleep(100);
		assertTrue(cFile.toString(), cFile.exists());
	}

	@Test
	public void rescueByTapKeyAndShock() throws Exception
	{
		Click(R.id.ButtonStartStop);
		File cFirst = Recorded();
		// Tapping the camera view moves the current file from Temp to Rescue while recording goes
		// on.
		Click(R.id.CameraView);
		WaitFor(new File(Folder("Rescue"), cFirst.getName()));
		assertFalse(cFirst.exists());
		assertTrue(m_cView.IsStarted());

		Pass(2);
		// With m_nRescueOnKey set to 1, the camera-button broadcast below rescues the second file.
		m_cView.m_nRescueOnKey = 1;
		File cSecond = Recorded();
		m_cMain.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		Pass(0);
		WaitFor(new File(Folder("Rescue"), cSecond.getName()));

		// A shock over the threshold rescues too, and the next file is recorded into Rescue.
		Pass(31);
		m_cView.m_nMaxRescueFilesCountAfter = 1;
		File cThird = Recorded();
		SensorManager cSensors = (SensorManager)m_cMain.getSystemService(Context.SENSOR_SERVICE);
		// A z reading of 50 is sent to every accelerometer listener as the shock.
		shadowOf(cSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				cSensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 0, 50 }).build());
		Pass(0);
		WaitFor(new File(Folder("Rescue"), cThird.getName()));
		// The recorder now in the field writes into Rescue.
		assertEquals(Folder("Rescue"), new File(Recorder().getOutputPath()).getParentFile());
	}

	/** True where some pixel of the rows differs clearly between the two pictures. */
	private static boolean RowsDiffer(Bitmap cOne, Bitmap cOther, int nFrom, int nTo)
	{
		// Only the red channel is compared, and the loop returns at the first pixel that differs
		// by more than 64. The plain picture's red is about 0x40 = 64, so only pixels with red
		// above roughly 128 count.
		for (int y = nFrom; y < nTo; y++)
			for (int x = 0; x < cOne.getWidth(); x++)
				if (Math.abs(Color.red(cOne.getPixel(x, y)) - Color.red(cOther.getPixel(x, y))) > 64)
					return true;
		return false;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoIsSavedInSnapshotWithItsText() throws Exception
	{
		Click(R.id.ButtonPhoto);
		// Waits up to five seconds until Snapshot holds a file and the native helper no longer
		// reports the photo as busy.
		for (int n = 0; n < 50 && !(Folder("Snapshot").exists() && Folder("Snapshot").list().length > 0
				&& !CFilesHelper.getNativeHelper().IsPhotoBusy()); n++)
			Thread.sleep(100);
		String[] strArFiles = Folder("Snapshot").list();
		assertEquals(1, strArFiles.length);
		assertTrue(strArFiles[0].endsWith(".jpg"));
		Bitmap cPhoto = BitmapFactory.decodeFile(new File(Folder("Snapshot"), strArFiles[0]).getPath());
		byte[] byArPlain = Phone.Picture();
		Bitmap cPlain = BitmapFactory.decodeByteArray(byArPlain, 0, byArPlain.length);
		// The photo keeps the 160x120 size of Phone.Picture, with the text drawn into it.
		assertEquals(cPlain.getWidth(), cPhoto.getWidth());
		assertEquals(cPlain.getHeight(), cPhoto.getHeight());
		// The date and speed at the top, the position at the bottom.
		assertTrue(RowsDiffer(cPhoto, cPlain, 0, 30));
		assertTrue(RowsDiffer(cPhoto, cPlain, 90, 120));
	}

	@Test
	public void cameraSettingsPanelSetsPickedValues()
	{
		// The first click hides the parameter panel and the second shows it again.
		Click(R.id.imageButtonHideShowSettings);
		assertEquals(View.GONE, m_cMain.findViewById(R.id.linearCameraParameters).getVisibility());
		Click(R.id.imageButtonHideShowSettings);
		assertEquals(View.VISIBLE, m_cMain.findViewById(R.id.linearCameraParameters).getVisibility());

		ListView cList = (ListView)m_cMain.findViewById(R.id.ListViewParams);
		int nShown = 0;
		for (int nId : new int[] { R.id.ImageButtonWB, R.id.ImageButtonSceneMode, R.id.ImageButtonExposure,
				R.id.ImageButtonAntiBanding, R.id.ImageButtonCE, R.id.ImageButtonISO, R.id.ImageButtonAutoExposure,
				R.id.ImageButtonFocus, R.id.ImageButtonContrast, R.id.ImageButtonBrightness,
				R.id.ImageButtonSaturation, R.id.ImageButtonSharpness })
		{
			// Buttons for parameters the camera does not offer are not visible and are skipped.
			if (m_cMain.findViewById(nId).getVisibility() != View.VISIBLE)
				continue;
			nShown++;
			Click(nId);
			assertEquals(View.VISIBLE, cList.getVisibility());
			// The last entry of each list is picked; for white balance, that is incandescent, the
			// last value in Phone's camera parameters.
			int nLast = cList.getAdapter().getCount() - 1;
			assertTrue(nLast > 0);
			shadowOf(cList).performItemClick(nLast);
			assertEquals(View.GONE, cList.getVisibility());
			// Opened again, the list marks the value that was picked.
			Click(nId);
			assertEquals(nLast, cList.getCheckedItemPosition());
			// Clicking the last item again closes the list before the next button.
			shadowOf(cList).performItemClick(nLast);
		}
		// The phone's camera offers white balance, scene, exposure, anti-banding, colour effect and focus.
		assertEquals(6, nShown);
		assertEquals("incandescent", m_cView.getWB());
	}

	private View BackView()
	{
		// Searches the views added to the window manager for the one holding surfaceView1; returns
		// null when there is none.
		for (View cView : ((ShadowWindowManagerImpl)Shadow.extract(m_cMain.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (cView.findViewById(R.id.surfaceView1) != null)
				return cView;
		return null;
	}

	@Test
	public void minimizeRecordsOnInTheBackView() throws Exception
	{
		Click(R.id.ButtonStartStop);
		Click(R.id.ButtonMinimize);
		// The window is paused and stopped and its surface destroyed, as when it goes to the
		// background.
		m_cController.pause().stop();
		Phone.DestroySurface((SurfaceView)m_cMain.findViewById(R.id.CameraView));
		View cBackView = BackView();
		// On a fresh install the window is an eighth of the picture, not a single pixel.
		assertEquals(m_cView.m_ptSize.x / 8, cBackView.getLayoutParams().width);
		// Recording goes on once the back window's surface exists.
		Phone.CreateSurface((SurfaceView)cBackView.findViewById(R.id.surfaceView1));
		Pass(0);
		assertTrue(m_cView.IsStarted());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, Recorder().getState());

		// Restarting and resuming the window removes the back window.
		m_cController.restart().resume();
		assertEquals(null, BackView());
		Phone.CreateSurface((SurfaceView)m_cMain.findViewById(R.id.CameraView));
		Pass(0);
		assertTrue(m_cView.IsStarted());
	}

	@Test
	public void tempFolderIsTrimmedOldestFirst() throws Exception
	{
		File cTemp = Folder("Temp");
		cTemp.mkdirs();
		File cOld = new File(cTemp, "old.mp4"), cNewer = new File(cTemp, "newer.mp4");
		// Two files of 600 bytes make 1200, over the 1000-byte limit set below; removing one
		// leaves 600, under it.
		Files.write(cOld.toPath(), new byte[600]);
		Files.write(cNewer.toPath(), new byte[600]);
		// The modification time picks which file goes: cOld is a minute old and cNewer half a
		// minute.
		cOld.setLastModified(System.currentTimeMillis() - 60000);
		cNewer.setLastModified(System.currentTimeMillis() - 30000);
		m_cView.setMaxFolderSize(1000);

		Click(R.id.ButtonStartStop);
		PressStartStopAgain();
		// Temp is checked only after the services the app started have run.
		Phone.RunStartedServices();
		assertFalse(cOld.exists());
		assertTrue(cNewer.exists());
	}

	@Test
	public void beepOnMoveAndAlarmAfterRecorderErrors() throws Exception
	{
		java.util.List<MediaPlayer> cArPlayers = new java.util.ArrayList<MediaPlayer>();
		// Every player the app creates reports a 500 ms length and is collected for the Plays
		// checks.
		ShadowMediaPlayer.setMediaInfoProvider(cSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((cPlayer, cShadow) -> cArPlayers.add(cPlayer));

		m_cView.m_bBeepOnMove = true;
		Location cFix = new Location(LocationManager.GPS_PROVIDER);
		cFix.setLatitude(55.75);
		cFix.setLongitude(37.62);
		cFix.setSpeed(10);
		cFix.setTime(System.currentTimeMillis());
		m_cView.onLocationChanged(cFix);
		// The location is read on the next tick of the one-second timer; each tick beeps while the car moves.
		Thread.sleep(1200);
		Pass(0);
		// One moving fix at 10 m/s is enough for a beep and no alarm.
		assertTrue(Plays(cArPlayers, R.raw.beep));
		assertFalse(Plays(cArPlayers, R.raw.alarm));

		Click(R.id.ButtonStartStop);
		// Four errors from the recorder's error listener stop recording and start the alarm sound.
		for (int n = 0; n < 4; n++)
			Recorder().getErrorListener().onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		Pass(0);
		assertFalse(m_cView.IsStarted());
		assertTrue(Plays(cArPlayers, R.raw.alarm));
	}

	/** Whether one of the app's players plays the given sound of the app's. */
	private boolean Plays(java.util.List<MediaPlayer> cArPlayers, int nSound)
	{
		// Sounds are matched by their android.resource URI, built from the package name and the
		// raw resource id.
		DataSource cSound = DataSource.toDataSource("android.resource://" + m_cMain.getPackageName() + "/" + nSound);
		for (MediaPlayer cPlayer : cArPlayers)
			if (cPlayer.isPlaying() && cSound.equals(shadowOf(cPlayer).getDataSource()))
				return true;
		return false;
	}

	@Test
	public void overlayWithoutTheNativeEncoderRecordsThroughMediaRecorder()
	{
		m_cView.m_bUseOverlay = true;
		Click(R.id.ButtonStartStop);
		assertTrue(m_cView.IsStarted());
		// Only the recorder state is checked: the MediaRecorder is recording with the overlay on.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, Recorder().getState());
	}

	@Test
	public void subtitleRowsAndKmlFollowTheSettings() throws Exception
	{
		m_cView.m_bAddDate = false;
		m_cView.m_bShowGSensor = false;
		m_cView.m_strAdditionalText = "Car 7";
		m_cView.m_bWriteKMLTrack = true;
		Location cFix = new Location(LocationManager.GPS_PROVIDER);
		cFix.setLatitude(55.5);
		// A negative longitude is west, so the row reads W37°15'; 10 m/s times 3.6 gives the 36.0
		// km/h expected below.
		cFix.setLongitude(-37.25);
		cFix.setAltitude(150);
		cFix.setSpeed(10);
		m_cView.onLocationChanged(cFix);

		Click(R.id.ButtonStartStop);
		File cVideo = new File(Recorder().getOutputPath());
		// 1.5 s of real time lets the subtitle timer tick before recording stops.
		Thread.sleep(1500);
		Pass(0);
		PressStartStopAgain();
		String strSRT = Read(new File(cVideo.getPath().replace(".mp4", ".srt")));
		assertFalse(strSRT, strSRT.contains("Date:"));
		assertFalse(strSRT, strSRT.contains("G\r\n"));
		assertTrue(strSRT, strSRT.contains("Speed: 36.0 km/h"));
		assertTrue(strSRT, strSRT.contains("N55°30'0'', W37°15'0'', Altitude: 150.0 m"));
		assertTrue(strSRT, strSRT.contains("Car 7"));
		String strKML = Read(new File(cVideo.getPath().replace(".mp4", ".kml")));
		// The KML keeps the signed decimal longitude.
		assertTrue(strKML, strKML.contains("-37.25"));
	}
}
