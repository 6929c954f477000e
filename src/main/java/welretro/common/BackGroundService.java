/*
 * Receives commands as intent actions from widgets and other callers and applies them to the app's
 * camera view and main window, both reached through the CRootApp application object. Entering the
 * car dock schedules a delayed recording start on a handler and keeps the service alive until it
 * fires; every other action makes the service stop itself at once and then runs its branch. Most
 * branches return early when no camera view exists. Action names are compared without regard to
 * case.
 */
package welretro.common;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import welretro.VideoReg.CRootApp;
import welretro.VideoReg.CameraView;
import welretro.VideoReg.MainWindow;
import welretro.VideoReg.R;

public class BackGroundService extends Service{
    /**
     * Action strings matched in onStart; the widget providers build their intents from these.
     */
    public static String ACTION_ENTERCARDOCK    =  "welretro.EnterCarDock";
    public static String ACTION_LEAVECARDOCK    =  "welretro.LeaveCarDock";
    public static String ACTION_STARTRECORD     =  "welretro.StartRecord";
    public static String ACTION_STOPRECORD      =  "welretro.StopRecord";
    public static String ACTION_RESCUEVIDEO     =  "welretro.RescueVideo";
    public static String ACTION_SHOWMAINWINDOW  =  "welretro.ShowMainWindow";
    public static String ACTION_HIDEMAINWINDOW  =  "welretro.HideMainWindow";
    public static String ACTION_CAPTUREPHOTO    =  "welretro.CapturePhoto";
    public static String ACTION_EXITPROGRAM     =  "welretro.ExitProgram";
    public static String ACTION_IMPORTSETTINGS  =  "welretro.ImportSettings";
    public static String ACTION_EXPORTSETTINGS  =  "welretro.ExportSettings";
    public static String ACTION_SWITCHCAMERA  	=  "welretro.SwitchCamera";
    public static String ACTION_GPSON     		=  "welretro.GPSOn";
    public static String ACTION_GPSOFF    		=  "welretro.GPSOff";
    public static String ACTION_STARTNEXTFILE   =  "welretro.StartNextFile";
    public static String ACTION_MUTEAUDIO       =  "welretro.MuteAudio";
    public static String ACTION_UNMUTEAUDIO     =  "welretro.UnmuteAudio";
    
    /**
     * Created with the service, so it posts to the thread that constructs it; it carries only the
     * delayed dock autostart.
     */
    private Handler m_cHandler = new Handler();
    private Runnable m_cStartRecord = new Runnable() {
		@Override
		public void run() {
			StartRecordFromCardock();
		}
    };
    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
    @Override
    public void onStart(Intent cIntent, int nStartId) {
    	CRootApp cApp = (CRootApp)getApplication();
        CameraView cCameraView;
        MainWindow cMainWnd;
        
    	// A missing intent or action leaves this empty, which matches no branch, so the service
    	// simply stops itself.
    	String strAction = "";
        if (cIntent != null && cIntent.getAction() != null)
    	    strAction = cIntent.getAction();
    	
    	// Cancelling first means a repeated dock event restarts the delay, and any other action
    	// cancels an autostart that has not fired yet.
    	m_cHandler.removeCallbacks(m_cStartRecord);

		if (strAction.equalsIgnoreCase(ACTION_ENTERCARDOCK))
		{
			SharedPreferences cPreferences = getSharedPreferences("Common", 0);
			// Delay in milliseconds, default 0; postDelayed with 0 runs the start on the next
			// handler turn. The service is not stopped here so it stays alive until the runnable
			// fires.
			int nDelay = cPreferences.getInt("Autostart delay", 0);
			m_cHandler.postDelayed(m_cStartRecord, nDelay);
		}
		else
		{
			// stopSelf only requests the stop; the branches below still run in this call.
			this.stopSelf();
       
    		if (strAction.equalsIgnoreCase(ACTION_STARTRECORD))
			{
				cCameraView = cApp.getCameraView(false);
	   			cMainWnd = cApp.getMainWindow();
				// If recording is already running, it is stopped and started again: directly on
				// the camera view when the main window is visible, otherwise through the back-view
				// activity.
				if (cCameraView != null && cCameraView.IsStarted())
				{
					if (cCameraView != null && cCameraView.IsStarted())
					{
						cCameraView.StopRecord();
				    	if (cMainWnd != null && cMainWnd.IsVisible())
				    		cCameraView.StartRecord(false);
						else
							cApp.StartRecordFromBackViewActivity();
					}
				}
		    	else
		    	{
		    		// Not recording yet: a visible main window with an existing camera view starts
		    		// directly, every other case goes through the back-view activity.
		    		if (cMainWnd != null && cMainWnd.IsVisible() && cCameraView != null)
		    			cCameraView.StartRecord(true);
		    		else
		    			cApp.StartRecordFromBackViewActivity();
		    	}
			}
			
        	if (strAction.equalsIgnoreCase(ACTION_STOPRECORD))
			{
				cCameraView = cApp.getCameraView(false);
				if (cCameraView == null)
				{
					this.stopSelf();
					return;
				}
				cMainWnd = cApp.getMainWindow();
				// Without a main window the whole camera view is released; with one, the back view
				// is removed, recording stops, the window is shown unless the intent's "Show main"
				// extra is false, and its buttons are refreshed.
				if (cMainWnd == null)
				{
					cApp.ReleaseCameraView();
				}
				else
				{
					cApp.RemoveBackView();
					cCameraView.StopRecord();
					boolean bShowMain = cIntent.getBooleanExtra("Show main", true);
					if (bShowMain)
						cApp.ShowMainWindow();
					cMainWnd.UpdateButtons();
			    	if (cCameraView.m_bShowNotifications)
			    		CFilesHelper.MakeToast(this, R.string.ToastRecordStopped, Toast.LENGTH_SHORT);
				}
			}
				
        	if (strAction.equalsIgnoreCase(ACTION_RESCUEVIDEO))
			{
				// The only branch that passes true to getCameraView; the rescue runs only while
				// the view is started.
				cCameraView = cApp.getCameraView(true);
				if (cCameraView == null)
				{
					this.stopSelf();
					return;
				}
				if (cCameraView.IsStarted())
					cCameraView.RescueVideo(false);
			}
			
        	if (strAction.equalsIgnoreCase(ACTION_SHOWMAINWINDOW))
			{
				cApp.ShowMainWindow();
			}
			
			if (strAction.equalsIgnoreCase(ACTION_HIDEMAINWINDOW))
			{
	   			cMainWnd = cApp.getMainWindow();
	   			if (cMainWnd == null)
				{
					this.stopSelf();
					return;
				}
				if (cMainWnd.IsVisible())
					cMainWnd.moveTaskToBack(true);
			}			
			
        	if (strAction.equalsIgnoreCase(ACTION_CAPTUREPHOTO))
			{
        		cCameraView = cApp.getCameraView(false);
				if (cCameraView == null)
				{
					this.stopSelf();
					return;
				}
        		// The photo name is read from the "Folder" extra; a missing extra becomes an empty
        		// string.
        		String strFileName = cIntent.getStringExtra("Folder");
        		if (strFileName == null)
        			strFileName = "";
        		cCameraView.CapturePhoto(strFileName);
			}
			
        	if (strAction.equalsIgnoreCase(ACTION_SWITCHCAMERA))
			{
        		cCameraView = cApp.getCameraView(false);
				if (cCameraView == null)
				{
					this.stopSelf();
					return;
				}
        		cCameraView.SwitchCamera();
			}

        	if (strAction.equalsIgnoreCase(ACTION_GPSON))
			{
        		cCameraView = cApp.getCameraView(false);
				if (cCameraView == null)
				{
					this.stopSelf();
					return;
				}
				cCameraView.setTurnOffGPS(false);
			}
			
        	if (strAction.equalsIgnoreCase(ACTION_GPSOFF))
			{
        		cCameraView = cApp.getCameraView(false);
				if (cCameraView == null)
				{
					this.stopSelf();
					return;
				}
				cCameraView.setTurnOffGPS(true);
			}
			
        	if (strAction.equalsIgnoreCase(ACTION_MUTEAUDIO))
			{
        		cCameraView = cApp.getCameraView(false);
				if (cCameraView == null)
				{
					this.stopSelf();
					return;
				}
				cCameraView.m_cMPGWriter.m_bMute = true;
			}
			
        	if (strAction.equalsIgnoreCase(ACTION_UNMUTEAUDIO))
			{
        		cCameraView = cApp.getCameraView(false);
				if (cCameraView == null)
				{
					this.stopSelf();
					return;
				}
				cCameraView.m_cMPGWriter.m_bMute = false;
			}
					
        	if (strAction.equalsIgnoreCase(ACTION_EXITPROGRAM))
			{
				cCameraView = cApp.getCameraView(false);
				if (cCameraView == null)
				{
					this.stopSelf();
					return;
				}
				cApp.ReleaseCameraView();
			}

        	if (strAction.equalsIgnoreCase(ACTION_IMPORTSETTINGS))
			{
				cCameraView = cApp.getCameraView(false);
				if (cCameraView == null)
				{
					this.stopSelf();
					return;
				}
 				String strFileName = cIntent.getStringExtra("File name");
				boolean bNeedStart = false;
				// An active recording is stopped and its camera and back view released before
				// importing, and bNeedStart restarts it afterwards the same way as the
				// start-record action.
				if (cCameraView.IsStarted())
				{
					cCameraView.StopRecord();
					cCameraView.ReleaseCamera();
					cApp.RemoveBackView();
					bNeedStart = true;
				}
				// A null or empty file name selects the no-argument overload.
				if (strFileName == null || strFileName.length() == 0)
					cCameraView.ImportSettings();
				else
					cCameraView.ImportSettings(strFileName);
				if (bNeedStart)
				{
			    	MainWindow cWnd = cApp.getMainWindow();
			    	if (cWnd != null && cWnd.IsVisible())
				    	cCameraView.StartRecord(false);
					else
				    	cApp.StartRecordFromBackViewActivity();
				}
			}

        	if (strAction.equalsIgnoreCase(ACTION_EXPORTSETTINGS))
			{
				cCameraView = cApp.getCameraView(false);
				// Unlike the other branches, a missing camera view here falls through without
				// returning, which has the same effect since this is the last branch.
				if (cCameraView == null)
				{
					this.stopSelf();
				}
 				else
				{
 					String strFileName = cIntent.getStringExtra("File name");
 					if (strFileName == null || strFileName.length() == 0)
 						cCameraView.ExportSettings();
 					else
 						cCameraView.ExportSettings(strFileName);
				}
			}

		}
    }

    /**
     * Runs from the handler after the dock delay; it starts only when no recording is active,
     * choosing the direct or back-view path by main window visibility as the start-record action
     * does.
     */
    private void StartRecordFromCardock()
    {
    	CRootApp cApp = (CRootApp)getApplication();
		CameraView cCameraView = cApp.getCameraView(false);

    	if (cCameraView == null || !cCameraView.IsStarted())
    	{
    		MainWindow cMainWnd = cApp.getMainWindow();
    		if (cMainWnd != null && cMainWnd.IsVisible() && cCameraView != null)
    			cCameraView.StartRecord(true);
    		else
    			cApp.StartRecordFromBackViewActivity();
    	}
     }
}
