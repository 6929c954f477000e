/*
 * Robolectric tests that drive the app's control paths from end to end: the BackGroundService
 * actions, photo saving, the Tasker and car-dock receivers, the widgets, the record notification,
 * ForegroundService and CopyService. Each test starts from a MainWindow that is built and shown
 * with a camera with id 1 facing front and a created preview surface. Results are checked on the
 * shared CameraView, on shadowed system services and on files in the app folder. Robolectric does
 * not run the services the app asks to start: NextService takes them from the shadow's queue, and
 * a test starts them itself when it needs their effect.
 */
package welretro.VideoReg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import welretro.common.BackGroundService;
import welretro.common.CFilesHelper;
import welretro.common.CarDockReceiver;
import welretro.common.CopyService;
import welretro.common.ForegroundService;
import welretro.common.PhotoSaveThread;
import welretro.common.RecordService;
import welretro.common.TaskerReceiver;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	private Application m_cApp;
	private MainWindow m_cMain;

	@Before
	public void setUp()
	{
		// The front camera with id 1 added here is the one that the switch-camera action is
		// expected to open later.
		Phone.Setup();
		Phone.AddCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		m_cMain = Robolectric.buildActivity(MainWindow.class).setup().visible().get();
		Phone.CreateSurface((SurfaceView)m_cMain.findViewById(R.id.CameraView));
		// This runs the main looper's due tasks, so the work posted while the activity and surface
		// start is done before a test begins.
		Pass(0);
		m_cApp = m_cMain.getApplication();
		// What the start asked for is done.
		while (NextService() != null);
	}

	private static void Pass(int nSeconds)
	{
		// idleFor moves the paused main looper's clock forward by the given seconds and runs
		// whatever comes due. Pass(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(nSeconds));
	}

	private CameraView View()
	{
		// This is the app's current CameraView. After ACTION_EXITPROGRAM it is null.
		return ((CRootApp)m_cApp).getCameraView(false);
	}

	/** Android starts the service with this action. */
	private void Start(Class<? extends Service> cClass, String strAction, String strExtra, String strValue)
	{
		Intent cIntent = new Intent(m_cApp, cClass).setAction(strAction);
		if (strExtra != null)
			cIntent.putExtra(strExtra, strValue);
		// This creates a fresh service and delivers one start command with start id 1. Pass(0)
		// then finishes any work it posted.
		Robolectric.buildService(cClass, cIntent).create().startCommand(0, 1);
		Pass(0);
	}

	private void Background(String strAction)
	{
		Start(BackGroundService.class, strAction, null, null);
	}

	/** The next service that the app asked Android to start. */
	private Intent NextService()
	{
		// Each call removes one intent from the queue. A loop on it empties the queue, so old
		// start requests cannot match later asserts.
		return shadowOf(m_cApp).getNextStartedService();
	}

	private static void WaitFor(File cFile) throws InterruptedException
	{
		// This polls up to 50 times at 100 ms, about five seconds, and then fails with the file
		// path as the message if the file never appeared.
		for (int n = 0; n < 50 && !cFile.exists(); n++)
			Thread.sleep(100);
		assertTrue(cFile.toString(), cFile.exists());
	}

	@Test
	public void backgroundServiceActions() throws Exception
	{
		Background(BackGroundService.ACTION_STARTRECORD);
		assertTrue(View().IsStarted());

		// The output path of the view's private recorder is read through its shadow. One byte is
		// written there so the rescue action has a file to place under the same name in Rescue.
		File cVideo = new File(shadowOf((android.media.MediaRecorder)org.robolectric.util.ReflectionHelpers.getField(View(), "m_cRecorder")).getOutputPath());
		Files.write(cVideo.toPath(), new byte[] { 1 });
		Background(BackGroundService.ACTION_RESCUEVIDEO);
		WaitFor(new File(CFilesHelper.getFolder(m_cApp), "Rescue/" + cVideo.getName()));

		Background(BackGroundService.ACTION_MUTEAUDIO);
		// Mute and unmute act on the m_bMute flag of the view's MPG writer.
		assertTrue(View().m_cMPGWriter.m_bMute);
		Background(BackGroundService.ACTION_UNMUTEAUDIO);
		assertFalse(View().m_cMPGWriter.m_bMute);

		LocationManager cLocations = (LocationManager)m_cApp.getSystemService(Context.LOCATION_SERVICE);
		Background(BackGroundService.ACTION_GPSOFF);
		// GPS off must remove every location update listener, and GPS on must register at least
		// one again.
		assertTrue(shadowOf(cLocations).getLocationUpdateListeners().isEmpty());
		Background(BackGroundService.ACTION_GPSON);
		assertFalse(shadowOf(cLocations).getLocationUpdateListeners().isEmpty());

		// The "Show main" extra is given as the string "false".
		Start(BackGroundService.class, BackGroundService.ACTION_STOPRECORD, "Show main", "false");
		assertFalse(View().IsStarted());

		File cFolder = new File(CFilesHelper.getFolder(m_cApp), "Tasker");
		cFolder.mkdirs();
		// The target folder is passed with a trailing '/'. The loop waits up to about five seconds
		// for the first file to appear, which must be a .jpg.
		Start(BackGroundService.class, BackGroundService.ACTION_CAPTUREPHOTO, "Folder", cFolder.getPath() + "/");
		for (int n = 0; n < 50 && cFolder.list().length == 0; n++)
			Thread.sleep(100);
		assertTrue(cFolder.list()[0].endsWith(".jpg"));

		Background(BackGroundService.ACTION_SWITCHCAMERA);
		// With the camera added in setUp, switching must open camera id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		String strSettings = CFilesHelper.getFolder(m_cApp) + "/tasker.txt";
		View().m_strAdditionalText = "Exported";
		// Export, change, then import: the value read back must be the exported one, which proves
		// a round trip through tasker.txt.
		Start(BackGroundService.class, BackGroundService.ACTION_EXPORTSETTINGS, "File name", strSettings);
		View().m_strAdditionalText = "Changed";
		Start(BackGroundService.class, BackGroundService.ACTION_IMPORTSETTINGS, "File name", strSettings);
		assertEquals("Exported", View().m_strAdditionalText);

		Background(BackGroundService.ACTION_HIDEMAINWINDOW);
		// Hiding moves the activity's task to the back. Showing must ask Android to start
		// MainWindow, read from the shadow's queue of started activities.
		assertTrue(shadowOf(m_cMain).isTaskMovedToBack());
		Background(BackGroundService.ACTION_SHOWMAINWINDOW);
		assertEquals(MainWindow.class.getName(), shadowOf(m_cApp).getNextStartedActivity().getComponent().getClassName());

		// Car dock: recording starts after the autostart delay.
		m_cApp.getSharedPreferences("Common", Context.MODE_PRIVATE).edit().putInt("Autostart delay", 3000).commit();
		// The 3000 ms autostart delay written just above holds the start back. Nothing records at
		// once, and after three looper seconds the recording is on.
		Background(BackGroundService.ACTION_ENTERCARDOCK);
		assertFalse(View().IsStarted());
		Pass(3);
		assertTrue(View().IsStarted());

		// Restarted by the system, the services get no intent, or one without an action.
		Robolectric.buildService(welretro.VideoReg.BackGroundService.class).create().get().onStart(null, 1);
		// These two calls need only to finish without throwing. The first gives VideoReg's own
		// BackGroundService a null intent through the old onStart. The second gives the common one
		// an intent with no action.
		Robolectric.buildService(BackGroundService.class, new Intent()).create().startCommand(0, 1);

		Background(BackGroundService.ACTION_EXITPROGRAM);
		// Exiting must release the camera view, so getCameraView then returns null.
		assertNull(View());
	}

	@Test
	public void photosAddedTogetherAreAllSaved() throws Exception
	{
		// Two one-byte photos are queued with no wait between them, with empty text rows and
		// colour 0. Both files must appear, and SetStop then ends the saver.
		PhotoSaveThread cSave = new PhotoSaveThread();
		File cFirst = new File(CFilesHelper.getFolder(m_cApp), "first.jpg"), cSecond = new File(CFilesHelper.getFolder(m_cApp), "second.jpg");
		cSave.AddPhoto(new byte[] { 1 }, cFirst.getPath(), "", "", 0);
		cSave.AddPhoto(new byte[] { 2 }, cSecond.getPath(), "", "", 0);
		WaitFor(cFirst);
		WaitFor(cSecond);
		cSave.SetStop();
	}

	@Test
	public void taskerBroadcastsOnlyWhileEnabled()
	{
		TaskerReceiver cReceiver = new TaskerReceiver();
		Intent cStart = new Intent("welretro.VideoReg.StartRecord");
		cReceiver.onReceive(m_cApp, cStart);
		// While Tasker is enabled, a StartRecord broadcast becomes a BackGroundService start with
		// ACTION_STARTRECORD.
		assertEquals(BackGroundService.ACTION_STARTRECORD, NextService().getAction());

		// The troubleshooting screen switches it off in the preferences "Common".
		View().m_bTaskerEnable = false;
		// The flag matters to the receiver only once it is written to the preferences, so
		// WritePrefs follows each change.
		View().WritePrefs();
		cReceiver.onReceive(m_cApp, cStart);
		assertNull(NextService());

		// Declared in the manifest, it takes the ordered broadcast and ends it.
		View().m_bTaskerEnable = true;
		View().WritePrefs();
		// Addressed to this package and sent as an ordered broadcast, it reaches the receiver
		// declared in the manifest. The resulting stop request must carry "Show main" as false.
		m_cApp.sendOrderedBroadcast(new Intent("welretro.VideoReg.StopRecord").setPackage(m_cApp.getPackageName()), null);
		Pass(0);
		Intent cStop = NextService();
		assertEquals(BackGroundService.ACTION_STOPRECORD, cStop.getAction());
		assertFalse(cStop.getBooleanExtra("Show main", true));
	}

	@Test
	public void carDockPowerAndBoot() throws Exception
	{
		CarDockReceiver cReceiver = new CarDockReceiver();
		View().m_bStartOnEnterCarDock = true;
		View().m_bStartOnPowerOn = true;
		View().m_bShowNotifyAtBoot = true;
		// All three start options are written to the preferences before the receiver is called.
		View().WritePrefs();

		// A dock event whose state is car must lead to ACTION_ENTERCARDOCK.
		cReceiver.onReceive(m_cApp, new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		assertEquals(BackGroundService.ACTION_ENTERCARDOCK, NextService().getAction());

		// Power on: PowerOnStartService waits for the accelerometer, then starts the recording.
		cReceiver.onReceive(m_cApp, new Intent(Intent.ACTION_POWER_CONNECTED));
		Intent cPower = NextService();
		assertEquals(PowerOnStartService.class.getName(), cPower.getComponent().getClassName());
		// The power service is started by hand and then given one accelerometer event. Only after
		// that event must the car-dock start request appear.
		Robolectric.buildService(PowerOnStartService.class, cPower).create().startCommand(0, 1);
		SensorManager cSensors = (SensorManager)m_cApp.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(cSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				cSensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 9.8f, 0.5f, 0.3f }).build());
		assertEquals(BackGroundService.ACTION_ENTERCARDOCK, NextService().getAction());

		// Boot completion with the notify-at-boot option asks RecordService to show its
		// notification.
		cReceiver.onReceive(m_cApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(RecordService.ACTION_SHOWNOTIFICATION, NextService().getAction());
	}

	@Test
	public void widgetButtonsAndState()
	{
		AppWidgetManager cWidgets = AppWidgetManager.getInstance(m_cApp);
		// Two widgets, the large one and the 1x1 one, are created from their layouts. A click on
		// the large one's start/stop button queues the start action, which is then run here.
		int nWidget = shadowOf(cWidgets).createWidget(WidgetProvider.class, R.layout.widget);
		int nSmall = shadowOf(cWidgets).createWidget(WidgetProvider1x1.class, R.layout.widget1x1);
		shadowOf(cWidgets).getViewFor(nWidget).findViewById(R.id.ImageButtonStartStop).performClick();
		Intent cStart = NextService();
		assertEquals(BackGroundService.ACTION_STARTRECORD, cStart.getAction());
		Robolectric.buildService(BackGroundService.class, cStart).create().startCommand(0, 1);
		assertTrue(View().IsStarted());

		// CameraView shows the recording on both widgets; their buttons now stop it and rescue.
		for (int nId : new int[] { nWidget, nSmall })
		{
			ImageView cButton = (ImageView)shadowOf(cWidgets).getViewFor(nId).findViewById(R.id.ImageButtonStartStop);
			// getCreatedFromResId gives the drawable resource the button image came from, and both
			// widgets must show the stop image.
			assertEquals(R.drawable.stop, shadowOf(cButton.getDrawable()).getCreatedFromResId());
		}
		while (NextService() != null);
		// Once recording is on, rescue on the large widget and start/stop on the small one map to
		// the rescue and stop actions.
		shadowOf(cWidgets).getViewFor(nWidget).findViewById(R.id.ImageButtonRescue).performClick();
		assertEquals(BackGroundService.ACTION_RESCUEVIDEO, NextService().getAction());
		shadowOf(cWidgets).getViewFor(nSmall).findViewById(R.id.ImageButtonStartStop).performClick();
		assertEquals(BackGroundService.ACTION_STOPRECORD, NextService().getAction());
	}

	@Test
	public void recordNotification() throws Exception
	{
		NotificationManager cManager = (NotificationManager)m_cApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Start(RecordService.class, RecordService.ACTION_SHOWNOTIFICATION, null, null);
		// The notification is looked up by the id R.string.app_name. While nothing records, its
		// icon is the plain camera.
		Notification cNote = shadowOf(cManager).getNotification(R.string.app_name);
		assertEquals(R.drawable.camera, cNote.icon);

		// Its start button starts the recording through BackGroundService.
		View cViews = cNote.contentView.apply(m_cApp, null);
		while (NextService() != null);
		// The content view is inflated so its start button can be clicked, which queues the start
		// request.
		cViews.findViewById(R.id.ImageButtonStartStop).performClick();
		Intent cStart = NextService();
		assertEquals(BackGroundService.ACTION_STARTRECORD, cStart.getAction());
		Robolectric.buildService(BackGroundService.class, cStart).create().startCommand(0, 1);
		// Showing it again after recording began switches the icon to the recording one.
		Start(RecordService.class, RecordService.ACTION_STARTRECORD, null, null);
		cNote = shadowOf(cManager).getNotification(R.string.app_name);
		assertEquals(R.drawable.camerarecord, cNote.icon);

		// At night the icon says so.
		View().m_bEnableNightMode = true;
		View().m_bAutoNightMode = false;
		// A night window from 00:00 to 23:59 with auto mode off covers the test's clock except the
		// last minute of the day, so the icon turns to the night one.
		View().m_cStartNight.hour = 0;
		View().m_cStartNight.minute = 0;
		View().m_cEndNight.hour = 23;
		View().m_cEndNight.minute = 59;
		Start(RecordService.class, RecordService.ACTION_STARTRECORD, null, null);
		assertEquals(R.drawable.camerarecord_night, shadowOf(cManager).getNotification(R.string.app_name).icon);

		while (NextService() != null);
		// The photo button of the notification's content view must send ACTION_CAPTUREPHOTO.
		cNote.contentView.apply(m_cApp, null).findViewById(R.id.ImageButtonPhoto).performClick();
		assertEquals(BackGroundService.ACTION_CAPTUREPHOTO, NextService().getAction());
	}

	@Test
	public void foregroundServiceActionsAndItsReceivers()
	{
		Intent cIntent = new Intent(m_cApp, ForegroundService.class).setAction(BackGroundService.ACTION_STARTRECORD);
		// ForegroundService is given the start action directly. It must start recording and have a
		// foreground notification.
		ForegroundService cService = Robolectric.buildService(ForegroundService.class, cIntent).create().startCommand(0, 1).get();
		Pass(0);
		assertTrue(View().IsStarted());
		assertNotNull(shadowOf(cService).getLastForegroundNotification());

		// The Tasker receiver that it registers takes the broadcasts.
		while (NextService() != null);
		// The broadcast names no package, so only receivers registered at run time, such as the
		// service's Tasker receiver, can take it.
		m_cApp.sendBroadcast(new Intent("welretro.VideoReg.StopRecord"));
		Pass(0);
		assertEquals(BackGroundService.ACTION_STOPRECORD, NextService().getAction());

		String strSettings = CFilesHelper.getFolder(m_cApp) + "/settings.txt";
		View().m_strAdditionalText = "Exported";
		// ExportSettings must write settings.txt in the app folder. ForegroundService's import
		// action reads it back, so the text returns to "Exported".
		View().ExportSettings();
		View().m_strAdditionalText = "Changed";
		Robolectric.buildService(ForegroundService.class, new Intent(m_cApp, ForegroundService.class)
				.setAction(ForegroundService.ACTION_IMPORTSETTINGS)).create().startCommand(0, 1);
		assertEquals("Exported", View().m_strAdditionalText);
		assertTrue(new File(strSettings).exists());
	}

	@Test
	public void copyServiceMovesFiles() throws Exception
	{
		// One service object takes all 100 moves through direct onStartCommand calls.
		CopyService cService = Robolectric.buildService(CopyService.class).create().get();
		// One file after another: each move starts a new worker, which must find its file.
		for (int k = 0; k < 100; k++)
		{
			File cOld = new File(CFilesHelper.getFolder(m_cApp), "Temp/old" + k + ".mp4");
			File cNew = new File(CFilesHelper.getFolder(m_cApp), "Rescue/old" + k + ".mp4");
			cOld.getParentFile().mkdirs();
			cNew.getParentFile().mkdirs();
			Files.write(cOld.toPath(), new byte[100000]);
			cService.onStartCommand(new Intent(m_cApp, CopyService.class).setAction(CopyService.ACTION_COPYFILES)
					.putExtra("Old file", cOld.getPath()).putExtra("New file", cNew.getPath()), 0, 1);
			// This waits up to about five seconds per file for the worker field to be cleared,
			// which marks that move as done.
			for (int n = 0; n < 500 && ReflectionHelpers.getField(cService, "m_cWorkThread") != null; n++)
				Thread.sleep(10);
			assertFalse(cOld.exists());
			// The old file must be gone and the new one must hold the full 100000 bytes.
			assertEquals(100000, cNew.length());
		}
		// Its "moving files" notification kept it in the foreground until the move was done.
		assertTrue(shadowOf(cService).isForegroundStopped());
		// The service must also have stopped itself once the last move finished.
		assertTrue(shadowOf(cService).isStoppedBySelf());
	}
}
