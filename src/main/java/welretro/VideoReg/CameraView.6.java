package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;
import welretro.common.CFilesHelper;
import welretro.common.DebugLog;
import welretro.common.InvokeHelper;
import welretro.common.LEDControl;
import welretro.common.MpegWriter;
import welretro.common.OBDManager;
import welretro.common.OsmGeocoder;
import welretro.common.PhotoSaveThread;
import welretro.common.RecordService;

/**
 * Recording controller for the video recorder: drives MediaRecorder or the overlay MpegWriter, and
 * reacts to recorder, location, sensor, OBD and view events. Public record methods are
 * synchronized on this object.
 */
@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener, LocationListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, Camera.PictureCallback, Camera.PreviewCallback, OBDManager.OBDSensorListener {
    private String m_strDate;

    
    public CRootApp  m_cApp=null;
    private MediaRecorder m_cRecorder = null;
    private boolean m_bStarted = false;
    private Time m_cCurTime = new Time();
    private SensorManager m_cSensorManager = null;
	protected LocationManager m_cLocManager = null;
    private Camera m_cCamera = null;

    private boolean m_bMuted = false;
    protected boolean m_bTurnOffSystemSound = true;
    protected int m_nMaxRescueFilesCount = 2;
    /**
     * Paths of the most recent recording files, oldest first, capped at m_nMaxRescueFilesCount.
     * RescueVideo hands them to SaveSubTitles.
     */
    private Vector<String> m_strArLastFiles = new Vector<String>();
    
    protected boolean m_bUseCoordinate = false;
	/**
	 * -9999 marks "no fix yet". getSubTitreRow2 skips the address lookup while either coordinate
	 * still holds it.
	 */
	protected double m_dLatitude = -9999d;
	protected double m_dLongitude = -9999d;
	private float m_fAltitude = -9999f;
	private float m_fSpeed = -9999f;
	/**
	 * Daemon timer, so it never keeps the process alive. Once ReleaseAndStop cancels it, it cannot
	 * be scheduled again.
	 */
	private Timer m_cAddGPSDataTimer = new Timer(true);
	
	private CFilesHelper m_cDirHelper = null;
	private int m_nSubTitlesThreadCount = 0;
    
    protected boolean m_bAddDate = true; 
    protected boolean m_bAddSpeed = true;
    protected boolean m_bAddGPSLocation = true;
    protected boolean m_bAddAltitude = true;
    protected String m_strAdditionalText = "";
    private boolean m_bSubTitlesOnlyEnglish = false;
    
    public boolean m_bDebugLog = false;

    private PowerManager.WakeLock m_cWakeLock = null;
	private SurfaceHolder m_cMainViewHolder = null;
	private KeyguardManager.KeyguardLock m_cLock = null;
    private int m_nRescueRemainCount = 0;
    private float m_fLastG = 0;
    
    protected int m_nDateFormat = 0;
    protected boolean m_b12Hour = false;
    protected boolean m_bShowGSensor=true;
    protected boolean m_bReinitCamera = false;
    
    private int m_nGPSTimeOut = -1;
    private int m_nMuteTimeOut = -1;
    protected int m_nRecordTime = -1;
    private boolean m_bSystemPriority = false;
    
    private int m_nManufacturer = 0;
    private int m_nErrorAttempt = 0;
    
    protected String m_strSRTRow1="";
    protected String m_strSRTRow2="";
    
    private ToneGenerator m_cToneGen=null;
    private PowerManager.WakeLock m_CPULock=null;
    
    protected int m_nExtraPause=0;
    
    protected int m_nSDK=0;
    
    protected int m_nExynos = 0;
    
    protected boolean m_bUseOverlay=false;
    
    /**
     * Shared scratch buffer for both subtitle rows, so getSubTitreRow1 and getSubTitreRow2 must
     * not run at the same time.
     */
    private StringBuilder m_cTempBuilder = new StringBuilder();
    
    private int m_nOnErrorCount=0;
    private boolean m_bChangingFile=false;
    protected boolean m_bUseGeoCoding=true;
    private OsmGeocoder m_cOsmGeoCoder = null;
    protected int m_nGeoProvider=0;
    private int m_nAdressFieldCount=3;
    
    public MpegWriter m_cMPGWriter=new MpegWriter(this);
    
    private PhotoSaveThread m_cSaveThread = new PhotoSaveThread();
    
    public boolean m_bShowNotifications=true;
    
    private boolean m_bUseOBDSpeed=false;
    
    public synchronized void StartRecord(boolean bToastUpdate)
    {
    	Log.e("VideoReg","StartRecord(boolean bToastUpdate)");
    	StartOBDIsNeeded();
    	try
    	{   
    		   	
    		if ((m_bUseOverlay)&&(m_cMPGWriter.CanWriteOverlay()))
    		{
    			if (!StartRecordOverlay(bToastUpdate))
    			{
    				throw new Exception("StartRecordOverlay failed");
    			}
    			
    		}
    		else
    		{
    			
	    		long lTime=System.currentTimeMillis();
	    		
	    		String strFileName=getNewFileName();
	    		Log.e("VideoReg","String strFileName=getNewFileName();");
	    		PrepareRecorder(strFileName);
	    		Log.e("VideoReg","PrepareRecorder(strFileName);");
	    		m_cRecorder.start();
	    		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, "m_cRecorder.start(); invoked");
	
	    		
	    		Log.e("CameraView",String.format("Record started in %d ms",System.currentTimeMillis()-lTime));
	    		
	    		m_nRecordTime=0;
	    		
	    		m_bStarted = true;
	    		m_strArLastFiles.add(strFileName);
	    		
	    		// Drops the oldest entries first. With a cap of 2, the list [a, b] plus c becomes
	    		// [b, c].
	    		while (m_strArLastFiles.size()>m_nMaxRescueFilesCount)
	    		{
	    			m_strArLastFiles.remove(0);
	    		}
	    		
	    		UpdateRemoteViews();
	    		// 0 starts the mute timeout when system sounds are to be silenced; -1 leaves it
	    		// inactive.
	    		if (m_bTurnOffSystemSound)
				{
					m_nMuteTimeOut=0;
				}
	    		else
	    		{
	    			m_nMuteTimeOut=-1; 
	    		}
	    		m_nErrorAttempt=0;
	    		if((bToastUpdate)&&(m_bShowNotifications))
	    		{
	    			CFilesHelper.MakeToast(m_cApp, R.string.ToastRecordStarted,Toast.LENGTH_SHORT);
	    		}
	    		
	    		// Takes the camera back from the running recorder so its parameters can still be
	    		// changed. Failures are only logged and do not abort the recording that already
	    		// started.
	    		if ((m_cCamera!=null)&&(m_nSDK>=14))
	    		{
	    			try
	    			{
	    				m_cCamera.reconnect(); 
	    				if (m_nExynos==1)
	    				{
	    					Camera.Parameters cParams = m_cCamera.getParameters();
	    					Log.e("VideoReg","lock exposure");
	    					InvokeHelper.InvokeMethodFast(cParams, "setAutoExposureLock", false);
	    					m_cCamera.setParameters(cParams);
	    				}
	    			}
	    			catch (Exception ex)
	    			{
	    				ex.printStackTrace();
	    			}
	    		}
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
			if (m_bTurnOffSystemSound)
			{
				m_nMuteTimeOut=0;
			}
    		// Drops a half-prepared recorder so the retry or the next start builds a fresh one.
    		if (m_cRecorder!=null) m_cRecorder.release();
    		m_cRecorder=null;
    		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, "StartRecord() exception "+ex.getMessage()+" "+ex.toString());
    		// Fewer than 5 attempts retries. Otherwise the user is alerted and the counter is
    		// reset, so the next failure starts a new series of retries.
    		if (m_nErrorAttempt<5)
    		{
    			RestartRecordingOnError();
    		}
    		else
    		{
    			TurnOnScreen();
    			if (m_cToneGen==null) m_cToneGen=new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        		m_cToneGen.startTone(12,5000);
        		m_nErrorAttempt=0;
        		m_cApp.ShowMainWindow();
        		StartPreview();
        		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, "StartPreview(); invoked");
        		UpdateRemoteViews();
        		if(m_bShowNotifications)
        		{
        			CFilesHelper.MakeToast(m_cApp, R.string.ToastRecordFailed,Toast.LENGTH_SHORT);
        		}

    		}
    	}
    	
    }
    
    public synchronized void StopRecord()
    {
    	m_nRecordTime=-1;
    	m_nOnErrorCount=0;
        // Even when nothing is recording, the remote views and LED are refreshed so they match the
        // stopped state.
        if (!m_bStarted) 
        {
        	UpdateRemoteViews();
        	LEDControl.LEDBlink(m_bStarted);
        	return;
        }
        
        // Turns the automatic gain control back on before releasing it, when the writer had
        // switched it off. Failures are ignored.
        if ((m_cMPGWriter.m_bAGCOff)&&(m_cMPGWriter.m_oAGC!=null))
        {
        	try
        	{
	    		InvokeHelper.InvokeMethodFast(m_cMPGWriter.m_oAGC,"setEnabled",true);
	    		InvokeHelper.InvokeMethodFast(m_cMPGWriter.m_oAGC,"release",true);
        	}
        	catch (Exception ex)
        	{
        		
        	}
        }
        
        try
        {
	        if(m_cMPGWriter.IsStarted()) 
	        {
	        	m_cMPGWriter.Stop();
	        	
	        	if (!m_bTurnOffSystemSound)
	        	{
	        		PlaySound(m_cApp,"/system/media/audio/ui/VideoRecord.ogg");
	        	}
	        }
        	if (m_cRecorder!=null) 
	        {
	        	MuteSound();
	        	Log.e("VideoReg","m_cRecorder.setOnErrorListener(null);");
	        	// Listeners are cleared before stop so that stopping produces no further onInfo or
	        	// onError calls into this object.
	        	m_cRecorder.setOnErrorListener(null);
	        	Log.e("VideoReg","m_cRecorder.setOnInfoListener(null);");
	        	m_cRecorder.setOnInfoListener(null);
	        	// With m_nExynos nonzero on API 14 or later, stop is skipped and the recorder is
	        	// only released.
	        	if ((m_nExynos==0)||(m_nSDK<14))
	        	{
	        		Log.e("VideoReg","m_cRecorder.stop();");
	        		m_cRecorder.stop();
	        	}
	        	Log.e("VideoReg","m_cRecorder.release();");
	            m_cRecorder.release();
	            m_cRecorder = null;
	        }
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        try
        {
        	
	        // Cleared before touching the camera, so a camera failure below still leaves the state
	        // "not recording".
	        m_bStarted = false;
	        if (m_cCamera!=null)
	        {
	        	// lock takes the camera back from MediaRecorder before it is reconnected or
	        	// released.
	        	m_cCamera.lock();
	        	m_cCamera.reconnect();
	        	if (m_bReinitCamera)
	        	{
	        		ReleaseCamera();
	        	}
	        }
        } catch (Exception ex)
        {
        }
        
        m_cDirHelper.AdjustFolderSize(m_cApp);
        SaveSubTitles();
        UpdateRemoteViews();
        LEDControl.LEDBlink(m_bStarted);
    }
    
    
    
    public synchronized void RescueVideo(boolean bFromGSensor)
    {
    	
        
        
        // A G-sensor trigger always rescues. Any other trigger rescues only when
        // m_nRescueRemainCount is 0.
        if ((bFromGSensor)||(m_nRescueRemainCount==0))
        {
        	MuteSound();
            m_nRecordTime=-1;
        	if (m_bTurnOffSystemSound)
			{
				m_nMuteTimeOut=0;
			}
        	// In overlay mode m_cRecorder is null. The resulting exception is swallowed here, and
        	// the MpegWriter is stopped below instead.
        	try
            {
                m_cRecorder.setOnErrorListener(null);
                m_cRecorder.setOnInfoListener(null);
                m_cRecorder.stop();
                
                m_cRecorder.release();
                m_cRecorder = null;
                m_bStarted = false;
            } catch (Exception ex){}
            if (m_cMPGWriter.IsStarted()) 
            {
            	m_cMPGWriter.Stop();
            	if (!m_bTurnOffSystemSound)
            	{
            		PlaySound(m_cApp,"/system/media/audio/ui/VideoRecord.ogg");
            	}
            }
            // SaveSubTitles gets a copy, because the field is replaced by an empty list before
            // recording restarts.
            Vector<String> cArFiles=new Vector<String>();
            cArFiles.addAll(m_strArLastFiles);
            SaveSubTitles(cArFiles);
            StartPreview();
            m_strArLastFiles=new Vector<String>();
            if(m_bShowNotifications)
	        {
	        	CFilesHelper.MakeToast(m_cApp, R.string.ToastRescueSaved,Toast.LENGTH_SHORT);
	        }
            // Starts a new file at once, without the "record started" toast.
            StartRecord(false);
        }
    }
    
    public synchronized void ReleaseAndStop()
    {
    	m_cSaveThread.SetStop();
    	
    	// The CPU lock may already be null. The exception is caught so shutdown continues.
    	try 
        {
    		m_CPULock.release();
    		m_CPULock=null;
        } catch(Exception ex) {ex.printStackTrace();}
    	
    	
    	StopRecord();
    	try
    	{
    		Intent cIntent=new Intent();
        	cIntent.setClass(m_cApp, RecordService.class);
        	cIntent.setAction(RecordService.ACTION_STOPSERVICE);
        	m_cApp.startService(cIntent);
    	}
    	catch (Exception ex)
    	{
    		Log.e("Record service","Error = "+ex.getMessage()+" "+ex.toString());
    	}
        ReleaseCamera();

    	if (m_cLock!=null) m_cLock.reenableKeyguard();
    	m_nMuteTimeOut=-1;
        m_cAddGPSDataTimer.cancel();
        Log.e("SRTTimer", "cancel");
        
        // unregisterReceiver throws if this receiver was never registered, which would abort the
        // remaining cleanup.
        m_cApp.unregisterReceiver(this);
        m_cSensorManager.unregisterListener(this);
        WritePrefs();
        if (m_cWakeLock!=null)
        {
        	m_cWakeLock.release();
        	m_cWakeLock=null;
        }
        if (m_cToneGen!=null)
        {
        	m_cToneGen.stopTone();
        	m_cToneGen.release();
        	m_cToneGen=null;
        }
        
        // wait for the subtitle writer threads to finish
        while (m_nSubTitlesThreadCount>0)
        {
        	try
        	{
				Thread.sleep(200);
			} catch (Exception e) {
			}
        }
        
        UnMuteSound();
        m_bMuted=false;
        m_bTurnOffSystemSound=false;
        if (m_cLocManager!=null) m_cLocManager.removeUpdates(this);
    }
    
	@Override
	public void onError(MediaRecorder mr, int what, int extra) 
	{
		Log.e("VideoReg","onError "+String.valueOf(what));
		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("onError(MediaRecorder mr, what=%d, extra=%d) reached",what,extra));
		m_nOnErrorCount++;
		// Below 4, recording is restarted. Otherwise the user is alerted and the counter is reset.
		if (m_nOnErrorCount<4) 
		{
			if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("trying to restart, errors attempt=%d",m_nOnErrorCount));
			
			// Order matters: stop the recorder, release the camera, restart preview, then record.
			// This way the new recorder gets a freshly opened camera.
			StopRecord();
			ReleaseCamera();
			StartPreview();
			StartRecord(false);
		}
		else
		{

			m_nOnErrorCount=0;
			StopRecord();
			m_cApp.ShowMainWindow();
			PlaySound(m_cApp, R.raw.alarm);
		}
		
	}
	
	
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) 
	{ 
		switch(what)
		{
			case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
	        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
	        	{
	        		// the current file is full: close it and start recording the next one
		        	if(m_bDebugLog) 
		        	{
		        		if (what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
		        		{
		        			DebugLog.WriteDebug(m_cApp, "onInfo stop reached, reason: MAX duration reached");
		        		}
		        		else
		        		{
		        			DebugLog.WriteDebug(m_cApp, "onInfo stop reached, reason: MAX filesize reached");
		        		}
		        	}
		        	
		        	m_nOnErrorCount=0;
		        	// Stays true while the old file is closed and the next one is started. It is
		        	// cleared only after the whole switch.
		        	m_bChangingFile=true;
		        	long lStart=SystemClock.uptimeMillis();
		        	
	        	
    	        	if((mr != null)&&(m_cRecorder != null))
    	        	{
    	        		try
    		        	{
    		        		m_cRecorder.setOnErrorListener(null);
    		        		m_cRecorder.setOnInfoListener(null);
    		        		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("m_cRecorder.setOnInfoListener(null) in %d mS", SystemClock.uptimeMillis()-lStart));
    		        		
    		        		// stop is guarded on its own, so that reset and release still run when
    		        		// stop throws.
    		        		try
    		        		{
    		        			m_cRecorder.stop();
    		        			m_cRecorder.setOnErrorListener(null);
    		        			m_cRecorder.setOnInfoListener(null);
    		        		}
    		        		catch (Exception ex)
    		        		{
    		        			ex.printStackTrace();
    		        		}
    		        		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("Recorder stopped in %d mS", SystemClock.uptimeMillis()-lStart));
    		        		

    		        		m_cRecorder.reset();
    		                m_cRecorder.release();
    		                // An optional delay after release before a new recorder is created.
    		                if (m_nExtraPause>0) Thread.sleep(m_nExtraPause);
    		                m_cRecorder = null;
    		        	}
	    	        	catch (Exception ex)
	    		        {
	    		        	ex.printStackTrace();
	    		        }
    	        		
    	        		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("Recorder released in %d mS", SystemClock.uptimeMillis()-lStart));
    	        	}
    	        	
    	        	SaveSubTitles();
    	            if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("Subtitles saved in %d mS", SystemClock.uptimeMillis()-lStart));

    	            // Cleared again here so the old recorder is dropped even when release threw
    	            // above.
    	            m_cRecorder = null;
    	        	m_cDirHelper.AdjustFolderSize(m_cApp);
    	        	if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("Folder size adjusted in %d mS", SystemClock.uptimeMillis()-lStart));
    	        	try
    	        	{
    	        		if (m_bSystemPriority) SetOOM();
    	        		if ((m_cCamera!=null)&&(m_bReinitCamera))
    	    	        {
    	    	        	m_cCamera.reconnect();
    	    	        	try
    	    	        	{
    	    	        		m_cCamera.stopPreview();
    	    	        	}
    	    	        	catch(Exception ex)
    	    	        	{
    	    	        		ex.printStackTrace();
    	    	        	}
    	    	        	Log.e("CameraView","m_cCamera.reconnect");
    	    	        	if (m_nManufacturer!=1)
    	    	        	{
    	    	        		ReleaseCamera();
    	    	        	}
    	    
    	    	        }
    	        		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("Camera restarted in %d mS", SystemClock.uptimeMillis()-lStart));
    	        		MainWindow cMainWindow=m_cApp.getMainWindow();
    	        		// A visible main window with a surface restarts directly. Otherwise
    	        		// recording is restarted through the back-view activity.
    	        		if ((cMainWindow!=null)&&(cMainWindow.IsVisible())&&(m_cMainViewHolder!=null))
    	        		{
    	        			StartRecord(false);
    	    	        	Log.d("CameraView","StartRecord from m_cVideoRestartRunnable");
    	    	        	if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, "StartRecord(true); invoked");
    	        		}
    	        		else
    	        		{
    	        			
    	        			m_cApp.StartRecordFromBackViewActivity();
    	        			if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, "m_cApp.ShowBackViewActivity(); invoked");
    	        		}
    	        		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("Record started in %d mS", SystemClock.uptimeMillis()-lStart));

	    	        }
	    	        catch(Exception ex)
	    	        {
	    	        	ex.printStackTrace();
	    	        	ReleaseCamera();
	    				// After any restart failure the camera is released and recording is tried
	    				// once more from a clean camera state.
	    				StartRecord(false);
	    	    		
	    	        }
	    			
	    			
    	        	if (m_bTurnOffSystemSound)
    				{
    					m_nMuteTimeOut=0;
    				}
    	        	else
    	        	{
    	        		m_nMuteTimeOut=-1;
    	        	}
        		
    	        	long lEnd=SystemClock.uptimeMillis();
    	        	String strLog = String.format("Record restarted in %d mS", lEnd-lStart);
    	        	if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, strLog);
    	        	m_bChangingFile=false;
	        	}
                
                
                break;
        }
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{
		m_dLatitude=location.getLatitude();
		m_dLongitude=location.getLongitude();
		m_fAltitude=(float) location.getAltitude();
		// GPS speed is used only when neither m_bUseCoordinate nor OBD speed is active, so it
		// never overwrites those sources.
		if ((!m_bUseCoordinate)&&(!m_bUseOBDSpeed))
		{
			m_fSpeed = location.getSpeed();
		}
		m_nGPSTimeOut = 0;
	}
	
	/**
	 * Builds a Time.format (strftime-style) pattern from m_nDateFormat. 0 and any unknown value
	 * give dd/MM/yyyy. Formats 2 and 6 put the day before the month after the year. In 12-hour
	 * mode AM/PM follows the seconds with no space, e.g. "dd.MM.yyyy hh:mm:ssPM" for format 4.
	 */
	private String getDateTimeStringFormatted(Time cTime)
	{
		StringBuilder cBuilder=new StringBuilder();
		switch(m_nDateFormat)
		{
			case 1:
				cBuilder.append("%m/%d/%Y");
			break;
			case 2:
				cBuilder.append("%Y/%d/%m");
			break;
			case 3:
				//yyyy/MM/dd
				cBuilder.append("%Y/%m/%d");
			break;
			case 4:
				//dd.MM.yyyy
				cBuilder.append("%d.%m.%Y");
			break;
			case 5:
				//MM.dd.yyyy
				cBuilder.append("%m.%d.%Y");
			break;
			case 6:
				//yyyy.dd.MM
				cBuilder.append("%Y.%d.%m");
			break;
			case 7:
				//yyyy.MM.dd
				cBuilder.append("%Y.%m.%d");
			break;
			default:
				//dd/MM/yyyy
				cBuilder.append("%d/%m/%Y");
			break;
		}
		
		
		if (m_b12Hour)
		{
			cBuilder.append(" %I:%M:%S%p");
		}
		else
		{
			cBuilder.append(" %H:%M:%S");
		}
		return cTime.format(cBuilder.toString());
	}
	
	/**
	 * Row 1 is additional text, then "<m_strDate>: <date time>", then speed, joined by ", ".
	 * Example: text "Car" with date and speed gives "Car, <m_strDate>: <date time>, <speed>".
	 */
	private void getSubTitreRow1()
	{
		
		
		m_cCurTime.setToNow();
		
		m_cTempBuilder.setLength(0);
		m_cTempBuilder.append(m_strAdditionalText);
		
		if (m_bAddDate)
		{
			if (m_cTempBuilder.length()>0)
			{
				m_cTempBuilder.append(", ");
			}
			m_cTempBuilder.append(m_strDate);
			m_cTempBuilder.append(": ");
			m_cTempBuilder.append(getDateTimeStringFormatted(m_cCurTime));
		}
		
		if (m_bAddSpeed)
		{
			if (m_cTempBuilder.length()>0)
			{
				m_cTempBuilder.append(", ");
			}
			m_cTempBuilder.append(getSpeedString());
		}
		
		// Row 1 is never empty: with every part switched off it becomes a single space.
		if(m_cTempBuilder.length()==0) m_cTempBuilder.append(" ");
		
		m_strSRTRow1=m_cTempBuilder.toString();
	}
	
	/**
	 * Row 2 is coordinates, altitude, G value and address, joined by ", ". Unlike row 1, it can be
	 * an empty string.
	 */
	private void getSubTitreRow2()
	{
		m_cTempBuilder.setLength(0);
		if (m_bAddGPSLocation)
		{
			m_cTempBuilder.append(getLatitudeString());
			m_cTempBuilder.append(", ");
			m_cTempBuilder.append(getLongitudeString());
		}
		
		if (m_bAddAltitude)
		{
			if (m_cTempBuilder.length()>0)
			{
				m_cTempBuilder.append(", ");
			}
			m_cTempBuilder.append(getAltitudeString());
		}
		
		if(m_bShowGSensor)
		{
			if (m_cTempBuilder.length()>0)
			{
				m_cTempBuilder.append(", ");
			}
			// Locale.US keeps the decimal point a dot in every locale, e.g. 0.98 becomes
			// "0.9800G".
			m_cTempBuilder.append(String.format(Locale.US,"%.4fG",m_fLastG));	
		}
		
		if (m_bUseGeoCoding)
		{
			// The geocoder is created once. Its locale and field count are fixed at that point, so
			// later changes to m_bSubTitlesOnlyEnglish or m_nAdressFieldCount do not reach it.
			if (m_cOsmGeoCoder==null)
			{
				if (m_bSubTitlesOnlyEnglish)
				{
					m_cOsmGeoCoder=new OsmGeocoder(m_cApp, Locale.US);
				}
				else
				{
					m_cOsmGeoCoder=new OsmGeocoder(m_cApp, Locale.getDefault());
				}
				m_cOsmGeoCoder.m_nMaxFieldCount = m_nAdressFieldCount;
			}
			if ((m_dLongitude!=-9999.0d)&&(m_dLatitude!=-9999.0d))
			{
				m_cOsmGeoCoder.SetLocation(m_dLatitude, m_dLongitude, m_nGeoProvider);
				String strAddress=m_cOsmGeoCoder.getAddress();
				if ((strAddress!=null)&&(strAddress.length()>0))
				{
					if (m_cTempBuilder.length()>0)
					{
						m_cTempBuilder.append(", ");
					}
					m_cTempBuilder.append(strAddress);
				}
			}
		}
		
		m_strSRTRow2=m_cTempBuilder.toString();
		
	}
	
}
