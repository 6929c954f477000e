/*
 * Runs as a started service that turns action-named intents into commands on the application's
 * camera view and main window. Each onStart first cancels any pending delayed record start. The
 * car-dock entry action then schedules StartRecordFromCardock on a Handler after a delay read from
 * the "Common" preferences, and the service stays running so that callback can fire. Every other
 * action calls stopSelf at once, then dispatches on the action string: it fetches the camera view
 * or main window from CRootApp and returns early when the object it needs is null.
 */
package welretro.VideoReg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import welretro.common.CFilesHelper;

public class BackGroundService extends Service
{
	public static String ACTION_ENTERCARDOCK="welretro.EnterCarDock";
	public static String ACTION_LEAVECARDOCK="welretro.LeaveCarDock";
	public static String ACTION_STARTRECORD="welretro.StartRecord";
	public static String ACTION_STOPRECORD="welretro.StopRecord";
	public static String ACTION_RESCUEVIDEO="welretro.RescueVideo";
	public static String ACTION_SHOWMAINWINDOW="welretro.ShowMainWindow";
	public static String ACTION_HIDEMAINWINDOW="welretro.HideMainWindow";
	public static String ACTION_CAPTUREPHOTO="welretro.CapturePhoto";
	public static String ACTION_EXITPROGRAM="welretro.ExitProgram";
	public static String ACTION_IMPORTSETTINGS="welretro.ImportSettings";
	public static String ACTION_EXPORTSETTINGS="welretro.ExportSettings";
	public static String ACTION_SWITCHCAMERA="welretro.SwitchCamera";
	public static String ACTION_GPSON="welretro.GPSOn";
	public static String ACTION_GPSOFF="welretro.GPSOff";
	
	/**
	 * Bound to the looper of the thread that creates the service, so the delayed record start runs
	 * on that thread.
	 */
	private Handler m_cHandler=new Handler();
	
	private Runnable m_cStartRecord=new Runnable()
	{
		public void run()
		{
			StartRecordFromCardock();
		}
	};
	
	//---------------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	//---------------------------------------------------------------------------
	@Override
	public void onStart(Intent intent, int startId)
	{
		CRootApp cApp=(CRootApp)getApplication();
		// A sticky restart brings no intent: nothing to do but stop.
		String strAction=(intent==null||intent.getAction()==null)?"":intent.getAction();
		// Because this runs for every action, a second dock entry restarts the delay instead of
		// queuing a second start, and any other action, such as a stop, cancels a start that is
		// still waiting.
		m_cHandler.removeCallbacks(m_cStartRecord);
		if(strAction.equalsIgnoreCase(ACTION_ENTERCARDOCK))
		{
			//delayed start, delay taken from settings
			SharedPreferences prefs=getSharedPreferences("Common", Context.MODE_PRIVATE);
			// The value goes straight to postDelayed, so it is in milliseconds; the default 0 runs
			// the start as soon as the handler's queue reaches it.
			int nDelay=prefs.getInt("Autostart delay", 0);
			m_cHandler.postDelayed(m_cStartRecord, nDelay);
		}else
		{
			stopSelf(); //otherwise no need to be started anymore
			CameraView cCameraView;
			// The checks are separate ifs, but each action string matches at most one branch; an
			// empty action matches none and only stops the service.
			if(strAction.equalsIgnoreCase(ACTION_STARTRECORD))
			{
				cCameraView=cApp.getCameraView(false);
				if((cCameraView==null)||(!cCameraView.IsStarted()))
				{
					//start video activity
					MainWindow cWnd=cApp.getMainWindow();
					if(cWnd!=null&&cWnd.IsVisible()&&cCameraView!=null) //show main window = just enable
					{
						cCameraView.StartRecord(true);
					}
					else //else it will be started soon anyway, so do record start there
						cApp.StartRecordFromBackViewActivity();
				}
			}
			if(strAction.equalsIgnoreCase(ACTION_STOPRECORD))
			{
				cCameraView=cApp.getCameraView(false);
				if(cCameraView==null)
				{
					stopSelf();
					return;
				}
				
				MainWindow cWnd=cApp.getMainWindow();
				if(cWnd==null)
				{
					cApp.ReleaseCameraView();
				}else
				{
					cApp.RemoveBackView();
					cCameraView.StopRecord();
					// The extra defaults to true, so a sender must pass false explicitly to keep
					// the main window hidden after stopping.
					if(intent.getBooleanExtra("Show main", true)==true)
						cApp.ShowMainWindow();
					cWnd.UpdateButtons();
					CFilesHelper.MakeToast(this, R.string.ToastRecordStopped, Toast.LENGTH_SHORT);
				}
			}
			if(strAction.equalsIgnoreCase(ACTION_RESCUEVIDEO))
			{
				cCameraView=cApp.getCameraView(true);
				if(cCameraView==null)
				{
					stopSelf();
					return;
				}
				
				if(cCameraView.IsStarted())
					cCameraView.RescueVideo(false);
			}
			if(strAction.equalsIgnoreCase(ACTION_SHOWMAINWINDOW))
			{
				cApp.ShowMainWindow();
			}
			if(strAction.equalsIgnoreCase(ACTION_HIDEMAINWINDOW))
			{
				MainWindow cWnd=cApp.getMainWindow();
				if(cWnd==null)
				{
					stopSelf();
					return;
				}
				// A main window that is already hidden is left alone; moveTaskToBack(true) sends
				// its whole task to the background.
				if(cWnd.IsVisible())
				{
					cWnd.moveTaskToBack(true);
				}
			}
			if(strAction.equalsIgnoreCase(ACTION_CAPTUREPHOTO))
			{
				CameraView cCameraView1=cApp.getCameraView(false);
				if(cCameraView1==null)
				{
					stopSelf();
					return;
				}
				cCameraView1.CapturePhoto("");
			}
			if(strAction.equalsIgnoreCase(ACTION_SWITCHCAMERA))
			{
				CameraView cCameraView1=cApp.getCameraView(false);
				if(cCameraView1==null)
				{
					stopSelf();
					return;
				}
				cCameraView1.SwitchCamera();
			}
			if(strAction.equalsIgnoreCase(ACTION_GPSON))
			{
				CameraView cCameraView1=cApp.getCameraView(false);
				if(cCameraView1==null)
				{
					stopSelf();
					return;
				}
				// The flag is the inverse of the action: GPS on clears the turn-off flag and GPS
				// off sets it.
				cCameraView1.setTurnOffGPS(false);
			}
			if(strAction.equalsIgnoreCase(ACTION_GPSOFF))
			{
				CameraView cCameraView1=cApp.getCameraView(false);
				if(cCameraView1==null)
				{
					stopSelf();
					return;
				}
				cCameraView1.setTurnOffGPS(true);
			}
			if(strAction.equalsIgnoreCase(ACTION_EXITPROGRAM))
			{
				CameraView cCameraView1=cApp.getCameraView(false);
				if(cCameraView1==null)
				{
					stopSelf();
					return;
				}
				cCameraView1.StopRecord();
				cApp.ReleaseCameraView();
			}
			if(strAction.equalsIgnoreCase(ACTION_IMPORTSETTINGS))
			{
				CameraView cCameraView1=cApp.getCameraView(false);
				if(cCameraView1==null)
				{
					stopSelf();
					return;
				}
				String strFileName=intent.getStringExtra("File name");
				// A missing or empty "File name" extra selects the no-argument import; otherwise
				// the name is passed on. Export below follows the same rule.
				if(strFileName==null||strFileName.length()==0)
					cCameraView1.ImportSettings();
				else
					cCameraView1.ImportSettings(strFileName);
			}
			if(strAction.equalsIgnoreCase(ACTION_EXPORTSETTINGS))
			{
				CameraView cCameraView1=cApp.getCameraView(false);
				if(cCameraView1==null)
				{
					stopSelf();
					return;
				}
				String strFileName=intent.getStringExtra("File name");
				if(strFileName==null||strFileName.length()==0)
					cCameraView1.ExportSettings();
				else
					cCameraView1.ExportSettings(strFileName);
			}
		}
	}
	//---------------------------------------------------------------------------
	private void StartRecordFromCardock()
	{
		// Runs from the Handler once the autostart delay has passed and repeats the STARTRECORD
		// decision. Nothing happens if the camera view is already started. A visible main window
		// with an existing view just enables recording; otherwise the back-view activity path
		// starts it.
		CRootApp cApp=(CRootApp)getApplication();
		CameraView cCameraView=cApp.getCameraView(false);
		if((cCameraView==null)||(!cCameraView.IsStarted()))
		{
			//start video activity
			MainWindow cMainWnd=cApp.getMainWindow();
			if(cMainWnd!=null&&cMainWnd.IsVisible()&&cCameraView!=null) //show main window = just enable
			{
				cCameraView.StartRecord(true);
			}
			else //else it will be started soon anyway, so do record start there
			{
				cApp.StartRecordFromBackViewActivity();
			}
		}
	}
}
