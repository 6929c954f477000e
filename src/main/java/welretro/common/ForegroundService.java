/*
 * Receives named action intents and turns them into calls on the application's camera view and
 * main window: start, stop or restart recording, rescue video, capture a photo, switch camera,
 * toggle GPS or audio mute, and import or export settings. Every start command re-registers a
 * CarDockReceiver for dock and power-connected broadcasts and a TaskerReceiver for a set of
 * "welretro.VideoReg." action strings. On Android O and later the service then enters the
 * foreground, and the intent's action is dispatched through MakeAction. Entering the car dock does
 * not record at once: it posts a delayed Runnable that calls StartRecordFromCardock.
 */
package welretro.common;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Date;

import welretro.VideoReg.CRootApp;
import welretro.VideoReg.CameraView;
import welretro.VideoReg.MainWindow;
import welretro.VideoReg.R;

public class ForegroundService extends Service
{
	/**
	 * MakeAction matches these strings against the incoming intent's action with equalsIgnoreCase,
	 * so letter case in callers does not matter.
	 */
	public static String ACTION_STARTRECORD = "welretro.StartRecord"; 
	public static String ACTION_STOPRECORD = "welretro.StopRecord"; 
	public static String ACTION_RESCUEVIDEO = "welretro.RescueVideo"; 
	public static String ACTION_ENTERCARDOCK = "welretro.EnterCarDock"; 
	public static String ACTION_LEAVECARDOCK = "welretro.LeaveCarDock";
	public static String ACTION_SHOWMAINWINDOW = "welretro.ShowMainWindow";
	public static String ACTION_HIDEMAINWINDOW = "welretro.HideMainWindow";
	public static String ACTION_EXITPROGRAM = "welretro.ExitProgram";
	public static String ACTION_STARTNEXTFILE = "welretro.StartNextFile";
	public static String ACTION_SWITCHCAMERA = "welretro.SwitchCamera";
	public static String ACTION_GPSON = "welretro.GPSOn";
	public static String ACTION_GPSOFF = "welretro.GPSOff";
	public static String ACTION_MUTEAUDIO = "welretro.MuteAudio";
	public static String ACTION_UNMUTEAUDIO = "welretro.UnmuteAudio";
	public static String ACTION_CAPTUREPHOTO = "welretro.CapturePhoto";
	public static String ACTION_IMPORTSETTINGS = "welretro.ImportSettings";
	public static String ACTION_EXPORTSETTINGS = "welretro.ExportSettings";

	/**
	 * The receivers are kept so that the next RegisterReceiver call can unregister them before
	 * creating new ones.
	 */
	private CarDockReceiver m_cCarDockReceiver = null;
	private TaskerReceiver m_cTaskerReceiver = null;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so the delayed
	 * autostart runs on that thread.
	 */
	private Handler m_cHandler = new Handler(); 
	/**
	 * ACTION_ENTERCARDOCK posts this Runnable with the configured delay.
	 */
	private Runnable m_cStartRecord = new Runnable() 
	{ 
		public void run() 
		{ 
			StartRecordFromCardock();
		} 
	}; 
	
	public ForegroundService() 
	{
		super();
	}		

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// This runs on every start command, not once in onCreate; RegisterReceiver unregisters the
		// previous pair first, so registrations do not pile up.
		RegisterReceiver(); 

		String csAction = null;
		// With START_STICKY the system may restart the service with a null intent; the action then
		// stays null and nothing is dispatched.
		if(intent!=null) csAction = intent.getAction();

		// The id is the current time in milliseconds modulo 10000, so it falls in 0..9999; for
		// example 123456789 ms gives 6789.
		int nId =(int)(new Date().getTime()%10000);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// разворачиваем нотификацию в статус бар
			Notification nf = new NotificationCompat.Builder(this, "chanel").build();
			startForeground(nId, nf);
		}

		if(csAction != null)
		{
			MakeAction(csAction, intent);
		}

		// START_STICKY asks the system to recreate the service after it is killed, which is where
		// the null intent above comes from.
		return START_STICKY;
	}

	/**
	 * Each unregister has its own try block, so a failure on the first receiver does not skip the
	 * second; any exception is swallowed.
	 */
	private void UnregisterReceiver()
	{
    	try
    	{
    		if(m_cCarDockReceiver != null)
    		{
    			unregisterReceiver(m_cCarDockReceiver);
    		}
    	}
    	catch(Exception e) {};
		
    	try
    	{
    		if(m_cTaskerReceiver != null)
    		{
    			unregisterReceiver(m_cTaskerReceiver);
    		}
    	}
    	catch(Exception e) {};

	}
	
	private void RegisterReceiver()
	{
		UnregisterReceiver();
		
		m_cCarDockReceiver =  new CarDockReceiver();
		IntentFilter cDockFilter = new IntentFilter();
		cDockFilter.addAction(Intent.ACTION_DOCK_EVENT);             
		cDockFilter.addAction(Intent.ACTION_POWER_CONNECTED);             
		registerReceiver(m_cCarDockReceiver, cDockFilter);

		// These strings use the "welretro.VideoReg." prefix and, for exit, the word "Exit", unlike
		// the ACTION_ constants above.
		IntentFilter cTaskerFilter = new IntentFilter();
		cTaskerFilter.addAction("welretro.VideoReg.StopRecord");             
		cTaskerFilter.addAction("welretro.VideoReg.StartRecord");             
		cTaskerFilter.addAction("welretro.VideoReg.RescueVideo");             
		cTaskerFilter.addAction("welretro.VideoReg.CapturePhoto");             
		cTaskerFilter.addAction("welretro.VideoReg.ShowMainWindow");             
		cTaskerFilter.addAction("welretro.VideoReg.HideMainWindow");             
		cTaskerFilter.addAction("welretro.VideoReg.Exit");             
		cTaskerFilter.addAction("welretro.VideoReg.SwitchCamera");             
		cTaskerFilter.addAction("welretro.VideoReg.GPSOn");             
		cTaskerFilter.addAction("welretro.VideoReg.GPSOff");             
		cTaskerFilter.addAction("welretro.VideoReg.MuteAudio");             
		cTaskerFilter.addAction("welretro.VideoReg.UnmuteAudio");             
		cTaskerFilter.addAction("welretro.VideoReg.ImportSettings");             
		cTaskerFilter.addAction("welretro.VideoReg.ExportSettings");             
		m_cTaskerReceiver = new TaskerReceiver();
		registerReceiver(m_cTaskerReceiver,  cTaskerFilter);
	}

	/**
	 * Returning null means clients cannot bind; the service is only driven by start intents.
	 */
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	/**
	 * Unknown actions match no branch and do nothing. The start branch has no return, so control
	 * falls through the remaining checks, none of which match it.
	 */
	private void MakeAction(String csAction, Intent cIntent)
	{
		CRootApp cApp = (CRootApp)getApplication();

		if(csAction.equalsIgnoreCase(ACTION_STARTRECORD)) // Старт записи
		{
			CameraView cCamera = cApp.getCameraView(false);
			MainWindow cMain = cApp.getMainWindow();
			// If a camera is already recording, it is stopped and started again with false;
			// otherwise a fresh start passes true. Either way, when the main window is not
			// visible, recording goes through StartRecordFromBackViewActivity instead.
			if(cCamera != null && cCamera.IsStarted() == true)
			{
				if(cCamera != null && cCamera.IsStarted() == true)
				{
					cCamera.StopRecord();
						
					if(cMain != null && cMain.IsVisible() == true) cCamera.StartRecord(false);
					else cApp.StartRecordFromBackViewActivity();
				}
			}
			else
			{
				if(cMain != null && cMain.IsVisible() == true && cCamera != null) cCamera.StartRecord(true);
				else cApp.StartRecordFromBackViewActivity();
			}
		}
		
		if(csAction.equalsIgnoreCase(ACTION_ENTERCARDOCK)) // Вошли в автодок
		{
    		// The delay comes from the "Common" preferences key "Autostart delay" in milliseconds
    		// and defaults to 0. For example, 5000 starts recording five seconds after docking,
    		// and 0 runs it on the next handler pass.
    		SharedPreferences cPrf = getSharedPreferences("Common", MODE_PRIVATE); 
    		int nDelay = cPrf.getInt("Autostart delay", 0);

    		m_cHandler.postDelayed(m_cStartRecord, nDelay); 		
			return;
		}
		
		if(csAction.equalsIgnoreCase(ACTION_STOPRECORD)) // Стоп записи
		{
			CameraView cCamera = cApp.getCameraView(false);
			if(cCamera == null) return;
			
			MainWindow cMain = cApp.getMainWindow();
			// With no main window there is nothing to update, so the whole camera view is released
			// instead of just stopping the recording.
			if(cMain == null)
			{
				cApp.ReleaseCameraView();
				return;
			}

			cCamera.StopRecord();		
			cApp.RemoveBackView(); // убираем фоновый экран

			// The "Show main" extra defaults to true, so the main window comes forward unless the
			// caller passes false.
			if(cIntent.getBooleanExtra("Show main", true) == true)
			{
				cApp.ShowMainWindow(); // поверх окон показываем главный экран				
			}
			cMain.UpdateButtons();
			if(cCamera.m_bShowNotifications == true)
			{
				CFilesHelper.MakeToast(this, R.string.ToastRecordStopped, Toast.LENGTH_SHORT);
			}
			return;
		}
		
		if(csAction.equalsIgnoreCase(ACTION_RESCUEVIDEO)) // RESCUEVIDEO
		{
			// This is the only branch that passes true to getCameraView, and the rescue runs only
			// while the camera is started.
			CameraView cCamera = cApp.getCameraView(true);
			if(cCamera != null && cCamera.IsStarted() == true)
			{
				cCamera.RescueVideo(false);
			}
			return;					
		}
		
		if(csAction.equalsIgnoreCase(ACTION_SHOWMAINWINDOW)) // показать главный экран
		{
			cApp.ShowMainWindow();
			return;			
		}

		if(csAction.equalsIgnoreCase(ACTION_HIDEMAINWINDOW)) // спрятать главный экран
		{
			MainWindow cMain = ((CRootApp)getApplication()).getMainWindow();
			if(cMain != null && cMain.IsVisible() == true)
			{
				// moveTaskToBack(true) sends the whole task to the back even when this activity is
				// not the task's root.
				cMain.moveTaskToBack(true);
			}
			return;			
		}

		if(csAction.equalsIgnoreCase(ACTION_CAPTUREPHOTO)) // сохранить изображение с экрана
		{
			CameraView cCamera = cApp.getCameraView(false);

			if(cCamera != null)
			{
				String csFolder = cIntent.getStringExtra("Folder");
				// A missing "Folder" extra becomes an empty string before it is passed on.
				if(csFolder == null) csFolder = "";
				cCamera.CapturePhoto(csFolder);
			}
			return;		
		}

		if(csAction.equalsIgnoreCase(ACTION_SWITCHCAMERA)) // сменить камеру
		{
			CameraView cCamera = cApp.getCameraView(false);
			if(cCamera != null)
			{
				cCamera.SwitchCamera();
			}
			return;			
		}

		if(csAction.equalsIgnoreCase(ACTION_GPSON)) // включить gps
		{
			CameraView cCamera = cApp.getCameraView(false);
			if(cCamera != null)
			{
				cCamera.setTurnOffGPS(false);
			}
			return;			
		}

		if(csAction.equalsIgnoreCase(ACTION_GPSOFF)) // выключить gps
		{
			CameraView cCamera = cApp.getCameraView(false);
			if(cCamera != null)
			{
				cCamera.setTurnOffGPS(true);
			}
			return;			
		}

		if(csAction.equalsIgnoreCase(ACTION_MUTEAUDIO)) // mute audio
		{
			CameraView cCamera = cApp.getCameraView(false);
			if(cCamera != null)
			{
				// Mute is set by writing the flag directly on the camera view's writer object.
				cCamera.m_cMPGWriter.m_bMute = true;
			}
			return;			
		}

		if(csAction.equalsIgnoreCase(ACTION_UNMUTEAUDIO)) // unmute audio
		{
			CameraView cCamera = cApp.getCameraView(false);
			if(cCamera != null)
			{
				cCamera.m_cMPGWriter.m_bMute = false;
			}
			return;			
		}

		if(csAction.equalsIgnoreCase(ACTION_EXITPROGRAM)) // Выход из программы
		{
			if(cApp.getCameraView(false) != null)
			{
				cApp.ReleaseCameraView();
			}
			return;			
		}

		if(csAction.equalsIgnoreCase(ACTION_IMPORTSETTINGS)) // import settings
		{
			CameraView cCamera = cApp.getCameraView(false);
			if(cCamera == null) return;
			
			boolean bRecordsStarted = false;

			String csFileName  = cIntent.getStringExtra("File name");
			// A running recording is stopped and its camera released before importing. It is
			// restarted afterwards with false, as in the start branch, through the main window or
			// the back-view path.
			if(cCamera.IsStarted() == true) 
			{
				bRecordsStarted = true;
				cCamera.StopRecord();		
				cCamera.ReleaseCamera();
				cApp.RemoveBackView(); // убираем фоновый экран
			}

			// A missing or empty "File name" extra selects the no-argument import; the export
			// branch below uses the same rule.
			if(csFileName == null || csFileName.length()==0) cCamera.ImportSettings();
			else cCamera.ImportSettings(csFileName);

			if(bRecordsStarted == true) 
			{
				MainWindow cMain = cApp.getMainWindow();
				if(cMain != null && cMain.IsVisible() == true) 
				{
					cCamera.StartRecord(false);
				}
				else cApp.StartRecordFromBackViewActivity();
			}
			return;			
		}

		if(csAction.equalsIgnoreCase(ACTION_EXPORTSETTINGS)) // export settings
		{
			CameraView cCamera = cApp.getCameraView(false);
			if(cCamera == null) return;
			
			String csFileName  = cIntent.getStringExtra("File name");
			if(csFileName == null || csFileName.length()==0) cCamera.ExportSettings();
			else cCamera.ExportSettings(csFileName);

			return;			
		}
	}

	/**
	 * Unlike ACTION_STARTRECORD, this never restarts a recording that is already running; it only
	 * starts one when there is no camera view or it is stopped.
	 */
	private void StartRecordFromCardock()
	{
		CRootApp cApp = (CRootApp)getApplication();
		
		CameraView cCamera = cApp.getCameraView(false);
		if(cCamera == null || cCamera.IsStarted() == false)
		{
			MainWindow cMain = cApp.getMainWindow(); 
			if(cMain != null && cMain.IsVisible() == true && cCamera != null) 
			{
				cCamera.StartRecord(true);
			}
			else cApp.StartRecordFromBackViewActivity();
		}
	}

}
