package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;
import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import welretro.common.CFilesHelper;
import welretro.common.DebugLog;
import welretro.common.InvokeHelper;
import welretro.common.MpegWriter;
import welretro.common.OBDManager;

@SuppressLint("NewApi")
public class CameraView  extends BroadcastReceiver  implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener,
															   LocationListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, Camera.PictureCallback, Camera.PreviewCallback, OBDManager.OBDSensorListener {

	private AlertDialog m_cAlertRegDlg;
    
	public CRootApp m_cApp=null;

	private MediaRecorder m_cRecorder=null;// рекордер видео

	// Настройки
	protected Point  m_ptSize=new Point(320, 240); // разрешение видео
	protected int    m_nEncoder=MediaRecorder.VideoEncoder.H263; // вид кодирования видео файла

	private boolean  m_bStarted=false;
	
	// GPS section
	protected LocationManager m_cLocManager=null;
	protected boolean m_bExtCameraControl=false;

	private Camera m_cCamera=null;
	private int    m_nFrameRates=0;
	public  int    m_nCurCamera=0;
	protected boolean m_bTurnOffSystemSound=true;
	private Vector<String> m_strArLastFiles=new Vector<String>();

	private CFilesHelper m_cDirHelper=null;

	// Настройки видео
	protected int    m_nVideoFormat=MediaRecorder.OutputFormat.THREE_GPP; // формат видео файла
	private int    m_nBitRate=1000000;
	public  boolean  m_bDebugLog=false;
	private SurfaceHolder m_cMainViewHolder=null;
	
	private int m_nSamplingRate=16000;
	private int m_nAudioBitRate=23850;
	private int m_nAudioEncoder=MediaRecorder.AudioEncoder.AMR_NB;
	private int m_nStreamCount=1;

	protected boolean m_bReinitCamera=false;
	private int       m_nMuteTimeOut=-1; 
	private boolean   m_bSystemPriority=false;
	private boolean   m_bMultiCamera=false;
	
	private int m_nManufacturer=0;
	
	private int m_nErrorAttempt=0;
    
	private PowerManager m_cPowerManager=null;
	protected int m_nExtraPause=0;
	
	protected Point  m_ptPhotoSize=new Point(640, 480); // разрешение фото	
    
	protected int m_nPreviewClickAction=0;
	
	private boolean m_bChangingFile=false;
	public MpegWriter m_cMPGWriter=new MpegWriter(this);
	
	public synchronized void AutoConfigure()
	{    	
		boolean bVideoParamsSet=false;
		try
		{
        	CamcorderProfile cCamCorderProfile=CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH); 
        	m_nBitRate=cCamCorderProfile.videoBitRate;
            m_nEncoder=cCamCorderProfile.videoCodec;
            m_nVideoFormat=cCamCorderProfile.fileFormat;
            m_ptSize.x=cCamCorderProfile.videoFrameWidth;
            m_ptSize.y=cCamCorderProfile.videoFrameHeight;
            m_nFrameRates=cCamCorderProfile.videoFrameRate;
            m_nAudioEncoder=cCamCorderProfile.audioCodec;
            m_nAudioBitRate=cCamCorderProfile.audioBitRate;
            m_nSamplingRate=cCamCorderProfile.audioSampleRate;
            m_nStreamCount=cCamCorderProfile.audioChannels;
            m_bExtCameraControl=true;
            bVideoParamsSet=true;     
            
            // Snap the profile bit rate down to the nearest step of a fixed ladder, e.g.
            // 17,000,000 becomes 15,000,000 and anything under 250,000 becomes 100,000.
            if(m_nBitRate>=20000000)
            {
            	m_nBitRate=20000000;      	
            }           	
            else
            	if(m_nBitRate>=15000000)
            	{
            		m_nBitRate=15000000;           		
            	}
            else
            if(m_nBitRate>=13000000)
        	{
        		m_nBitRate=13000000;        		
        	}            	
            else
            if(m_nBitRate>=8000000)
        	{
        		m_nBitRate=8000000;        		
        	}            	
            else   
            if(m_nBitRate>=5000000)
            {
            	m_nBitRate=5000000;       	
            }           	
            else        	     	
            if(m_nBitRate>=3000000)
        	{
        		m_nBitRate=3000000;        		
        	}            	
            else
            if(m_nBitRate>=2000000)
        	{
        		m_nBitRate=2000000;        		
        	}
            else
            if(m_nBitRate>=1000000)
        	{
        		m_nBitRate=1000000;        		
        	}
            else
            if(m_nBitRate>=500000)
        	{
        		m_nBitRate=500000;        		
        	}
            else
            if(m_nBitRate>=250000)
        	{
        		m_nBitRate=250000;        		
        	}
            else
        	{
        		m_nBitRate=100000;        		
        	}
		}
		catch(Exception ex)
		{
			// If the profile cannot be read, bVideoParamsSet stays false and the size and bit rate
			// are taken from the preview sizes further down.
			ex.printStackTrace();
		}

		// Only a camera opened here is released at the end, so an already running preview keeps
		// its camera.
		boolean bNeedClose=false;
		if(m_cCamera==null)
		{
			bNeedClose=true;
			try
			{
        		Log.e("CameraView", "Autoconfigure open camera");
				m_cCamera=Camera.open(0);
				if(m_cCamera==null)
					m_cCamera=Camera.open();
			}
			catch(Exception e)
			{
				// If no camera can be opened, photo and fallback video settings keep their current
				// values.
				return;
			}
		}
		
		Log.e("CameraView", "Autoconfigure get supported photo res");
		List<Point> cArPhotoRes=getSupportedPhotoRes(false);
		if(cArPhotoRes!=null)
		{
			Point cCurSize=null;
			for(int n=0;n<cArPhotoRes.size();n++)
			{
				cCurSize=cArPhotoRes.get(n);
				// This compares pixel area against the current photo size, so the photo size only
				// grows and never drops below its previous value, 640x480 by default.
				if(cCurSize.x*cCurSize.y>m_ptPhotoSize.x*m_ptPhotoSize.y)
				{
					m_ptPhotoSize.x=cCurSize.x;
					m_ptPhotoSize.y=cCurSize.y;
				}
			}
		}

		Log.e("CameraView", "Autoconfigure get supported preview res");
		List<Point> cArPoints=getSupportedPreviewSizes(false);
		getSupportedVideoSizes(false);
		if(!bVideoParamsSet && cArPoints!=null)
		{
			Point ptMax=new Point(0, 0);
			for(int n=0;n<cArPoints.size();n++)
				if(cArPoints.get(n).x>ptMax.x)
					ptMax=cArPoints.get(n);
			if(ptMax.x>0)	
				m_ptSize=ptMax;
			
			// The bit rate follows the chosen width, e.g. 720 wide gives 3,000,000 and 1280 wide
			// gives 5,000,000.
			if(m_ptSize.x<480)
				m_nBitRate=1000000;
			else
			if(m_ptSize.x<=640)
				m_nBitRate=2000000;
			else
			if(m_ptSize.x<=800)
				m_nBitRate=3000000;
			else
				m_nBitRate=5000000;
		}
		if(bNeedClose)
		{
        	Log.e("CameraView", "Autoconfigure close camera");
			m_cCamera.release();
			m_cCamera=null;
		}
	}
		
	public void StopGPS()
	{
		// m_cLocManager must be set before this is called.
		m_cLocManager.removeUpdates(this);
	}
	
	public void StartGPS()
	{
		StartGPSIsNeeded();
		StartOBDIsNeeded();
	}
	
	@Override
	public void onClick(View v)
	{
		// Any action other than 1 or 2, including 0, makes a click do nothing.
		switch(m_nPreviewClickAction)
		{
			case 1: RescueVideo(false); break;
			case 2: CapturePhoto(""); break;
		}
	}
	
	protected void DismissAlertDialog()
	{
		try
		{
			// Any exception is ignored, including the case where no dialog has been created.
			m_cAlertRegDlg.dismiss();
		}
		catch(Exception e) {}		
	}
	
	public synchronized void SwitchCamera()
	{
		if(m_cCamera==null || !m_bMultiCamera)
			return;
		
		boolean bStartRecord=false;
		
		if(IsStarted())
		{
			bStartRecord=true;
			StopRecord();
		}
		try
		{
			int nCameraCount=Camera.getNumberOfCameras();
			ReleaseCamera();
			// Wraps around after the last camera, e.g. with 2 cameras index 1 goes back to 0.
			m_nCurCamera++;
			if(m_nCurCamera>=nCameraCount)
				m_nCurCamera=0;
				
			StartPreview();
			// Recording resumes only if it was running before the switch.
			if(bStartRecord)
				StartRecord(true);
			else
				if(m_cApp.getMainWindow()!=null)
					m_cApp.getMainWindow().UpdateStartStopBtn();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private synchronized void RestartRecord()
    {
    	// While the MPEG writer is active, the overlay path restarts the file and this recorder is
    	// not touched.
    	if(m_cMPGWriter.IsStarted())
    	{
    		RestartRecordOverlay();
    		return;
    	}
	
        long lStart=SystemClock.uptimeMillis();

        // Stays true while the file is being changed and is cleared at the end.
        m_bChangingFile=true;
        MuteSound();
        if(m_bDebugLog)
        	DebugLog.WriteDebug(m_cApp, "Restarting record on minspeed");
    	try 
    	{
    		if(m_cRecorder==null)
    		{
    			return;
    		} 			
    		// Listeners are cleared before stop() so that stopping cannot raise error or info
    		// callbacks during the restart.
    		m_cRecorder.setOnErrorListener(null);
    		m_cRecorder.setOnInfoListener(null);
    		try
    		{
    			m_cRecorder.stop();
    			m_cRecorder.setOnErrorListener(null);
    			m_cRecorder.setOnInfoListener(null);
    		}
    		catch(Exception ex1){}    			
    		m_cRecorder.reset();
    		m_cRecorder.release();
    		if(m_nExtraPause>0)
    			Thread.sleep(m_nExtraPause);
    	}
		catch(Exception ex) 
		{
			ex.printStackTrace();
        }
    	// All timings below are measured from lStart, so each value includes the steps before it.
    	if(m_bDebugLog)
        	DebugLog.WriteDebug(m_cApp, String.format("Recorder released in %d mS", SystemClock.uptimeMillis()-lStart)); 
        SaveSubTitles();
        if(m_bDebugLog)
        	DebugLog.WriteDebug(m_cApp, String.format("Subtitles saved in %d mS", SystemClock.uptimeMillis()-lStart));

    	m_cRecorder=null;

    	m_cDirHelper.AdjustFolderSize(m_cApp);
        if(m_bDebugLog)
        	DebugLog.WriteDebug(m_cApp, String.format("Folder size adjusted in %d mS", SystemClock.uptimeMillis()-lStart));
    	try 
	    {
    		if(m_bSystemPriority)
    			SetOOM();
    		
    		if(m_cCamera!=null && m_bReinitCamera)
    		{
	            m_cCamera.reconnect();
	            try
	            {
	            	m_cCamera.stopPreview();
	            } catch (Exception e2){e2.printStackTrace();};          
				Log.e("CameraView", "m_cCamera.reconnect");
				// Для производителя 1 камера после переподключения не освобождается
            	if(m_nManufacturer!=1)
					ReleaseCamera();
    		}
    		if(m_bDebugLog)
    			DebugLog.WriteDebug(m_cApp, String.format("Camera restarted in %d mS", SystemClock.uptimeMillis()-lStart));

    	    MainWindow cMainWindow=m_cApp.getMainWindow();
    	    if(cMainWindow!=null && cMainWindow.IsVisible() && m_cMainViewHolder!=null)
    	    {
    	    	// Если работали с главного окна - стартуем с главного окна.
	    		StartRecord(false);
	    		Log.d("CameraView", "StartRecord from m_cVideoRestartRunnable");
	    		if(m_bDebugLog)
	    			DebugLog.WriteDebug(m_cApp, "StartRecord(true); invoked");
    	    }
    	    else
    	    {
    	    	// Если работали с окна стартовой активити - вызываем её 
    	    	m_cApp.StartRecordFromBackViewActivity();
                if(m_bDebugLog)
                	DebugLog.WriteDebug(m_cApp, "m_cApp.ShowBackViewActivity(); invoked");
    	    }
    	    if(m_bDebugLog)
            	DebugLog.WriteDebug(m_cApp, String.format("Record started in %d mS", SystemClock.uptimeMillis()-lStart));
		}
	    catch (Exception e2) 
		{
	    	// If the camera cannot be restarted, the camera is released and recording is started
	    	// again from the main window path.
	    	e2.printStackTrace();
	    	ReleaseCamera();
	    	StartRecord(false);
		}

        // Zero starts the mute countdown, -1 leaves system sounds unmuted.
        if(m_bTurnOffSystemSound)
        	m_nMuteTimeOut=0;
        else
        	m_nMuteTimeOut=-1;
      	long lEnd=SystemClock.uptimeMillis();
       	String strLog=String.format("Record restarted in %d mS", lEnd-lStart);
       	Log.e("CameraView", strLog);
       	if(m_bDebugLog)
            DebugLog.WriteDebug(m_cApp, strLog);
       	m_bChangingFile=false;
    }

	private void RestartRecordingOnError()
	{
		try
		{
			if(m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "StartRecord error! Attempting restart record in 1 second");
			// Counts every failed start and is never reset here.
			m_nErrorAttempt++;
			try
			{
				if(m_cRecorder!=null)
		    	{
		    		m_cRecorder.setOnErrorListener(null);
		    		m_cRecorder.setOnInfoListener(null);			
		    		m_cRecorder.stop();
		    		m_cRecorder.reset();			
		    		m_cRecorder.release();
		    		m_cRecorder=null;
		    	} 				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				 if(m_cCamera!=null)
				 {
					 // The camera is locked back before stopping the preview, because after
					 // recording the recorder may still hold it.
					 m_cCamera.lock();
					 m_cCamera.stopPreview();
					 m_cCamera.reconnect();
				 }
			}
			catch(Exception e3) 
			{
			} 
			ReleaseCamera();	
			m_bStarted=false;
			// Must run after the recorder is released, so the file is closed before its size is
			// checked.
			DeleteLastWrongFile();
			Timer cTimer=new Timer();
			try
			{
				Toast.makeText(m_cApp, R.string.ErrorAttempRestart, Toast.LENGTH_SHORT).show();
			}
			catch(Exception ex)
			{
			}
			// The retry runs one second later on the Timer thread, not on the thread that got the
			// error.
			cTimer.schedule(new TimerTask() 
			{
				@Override
				public void run()
				{
					StartRecord(false);
				}
			} ,1000L);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
		
	private void TurnOnScreen()
	{
		try
		{
    		m_cPowerManager.userActivity(SystemClock.uptimeMillis(), false);    			
			// Done through reflection, so on devices without this class the failure is only
			// printed.
			InvokeHelper.InvokeStaticMethod(Class.forName("android.os.Power"), "setScreenState", true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}    			
	}
	
	private void DeleteLastWrongFile()
	{				
		try
		{
			// Only the newest file is checked; files of 1000 bytes or more are kept.
			if(m_strArLastFiles.size()>0)
			{
				String strFile=m_strArLastFiles.get(m_strArLastFiles.size()-1);
				File cFile=new File(strFile);
				// A missing file has length 0, so its entry is removed from the list as well.
				if(cFile.length()<1000) // меньше одного кб
				{
					m_strArLastFiles.remove(strFile);
					cFile.delete();
				}			
			}								
		} 
		catch (Exception e) {} 
	}
	
	@Override
	public boolean onLongClick(View v)
	{
		m_cApp.ShowMainWindow();
		// Returning true consumes the long press, so onClick is not also fired.
		return true;
	}

	public boolean ExportSettings()
	{
		String strFileName=CFilesHelper.getFolder(m_cApp)+"/settings.txt";		
		return ExportSettings(strFileName);
	}
}
