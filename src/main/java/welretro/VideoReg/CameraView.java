package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import welretro.common.CFilesHelper;
import welretro.common.DebugLog;
import welretro.common.KitKatFile;
import welretro.common.LEDControl;
import welretro.common.MpegWriter;
import welretro.common.OBDManager;
import welretro.common.OsmGeocoder;
import welretro.common.PhotoSaveThread;

/**
 * One object serves as broadcast receiver, surface, recorder, location, sensor, click, camera,
 * preview and OBD listener, so all these callbacks read and write the same fields below.
 */
@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver  
								implements SurfaceHolder.Callback,
												   MediaRecorder.OnInfoListener,
												   MediaRecorder.OnErrorListener,
												   LocationListener,
												   SensorEventListener,
												   View.OnClickListener,
												   View.OnLongClickListener,
												   Camera.PictureCallback,
												   Camera.PreviewCallback,
												   OBDManager.OBDSensorListener
{	
	
	public static final int METERS = 0;
	public static final int MILES = 1;
	public static final int KNOTS = 2;
	public static KitKatFile m_cKKHelper = null;
	public CRootApp m_cApp = null;
	private MediaRecorder m_cRecorder = null;
	
	protected Point m_ptSize = new Point(320, 240);
	protected Point m_ptSizeFront = new Point(320, 240);
	protected Point m_ptSizeNight = new Point(320, 240);
	
	protected int m_nEncoder = 1;
	protected boolean m_bSoundRecord = true;
	private boolean m_bStarted = false;
	protected int m_nMaxDuration = 60;
	
	private Time m_cCurTime = new Time();
	private long m_lSrtTime = 0;
	private int m_nSrtIndex = 0;
	private long m_lLastRescueTime = 0;
	private SensorManager m_cSensorManager = null;
	
	protected LocationManager m_cLocManager = null;
	
	protected boolean m_bExtCameraControl = false;

	private Camera m_cCamera = null;
	
	private Camera.Parameters m_cCamParam = null; 
	private String m_strWB = ""; 
	private String m_strScene = "";
	private String m_strAntiBanding = "";
	private String m_strEffect = "";
	private String m_strISOValue = "";
	private String m_strFocusMode = "";
	private String m_strAutoExposure = "";
	private int m_nFrameRates = 0;
	private int m_nExposure = 0;
	public int m_nCurCamera = 0;
	private AudioManager m_cAudioManager = null;
	private boolean m_bMuted = false;
	public boolean m_bTurnOffGPS = false;
	protected boolean m_bTurnOffSystemSound = true;
	protected boolean m_bNoTitle = false;
	protected int m_nMaxRescueFilesCount = 2;
	protected int m_nMaxRescueFilesCountAfter = 0;
	private Vector <String> m_strArLastFiles = new Vector <String>(); 
	
	/**
	 * The default 0 equals METERS.
	 */
	protected int m_nMeasureUnit = 0;
	/**
	 * -1 leaves the pause-to-stop and seconds-to-stop features off.
	 */
	protected int m_nPauseToStop = -1;
	private int m_nSecondsToStop = -1;
	
	protected boolean m_bUseCoordinate = false;
	/**
	 * -9999 marks "no value yet" for the coordinate and GPS fields below. Code that reads them
	 * must check for it before using them.
	 */
	private double m_fLastX = -9999;
	private double m_fLastY = -9999;
	private double m_fLastZ = -9999;
	private double m_fAlpha = 3.3528036437928677E-3;
	/**
	 * Derived from m_fAlpha as 2a - a². With a = 0.0033528036, this gives 0.0067056073 -
	 * 0.0000112413 = 0.0066943660.
	 */
	private double m_fE = 2*m_fAlpha-m_fAlpha*m_fAlpha;
	private double m_fRZ = 6378136.0;
	protected double m_dLatitude = -9999;
	protected double m_dLongitude = -9999;
	private float m_fAltitude = -9999;
	private float m_fSpeed = -9999;
	/**
	 * The timer thread is a daemon, so it never keeps the process alive by itself.
	 */
	private Timer m_cAddGPSDataTimer = new Timer(true);
	
	protected float m_fMaxG = 3;
	
		
	private CFilesHelper m_cDirHelper = null;
	private StringBuilder m_cSubTitleBuilder = new StringBuilder();
	
	private int m_nSubTitlesThreadCount = 0;
		
	protected boolean m_bAddDate = true;
	protected boolean m_bAddSpeed = true;
	protected boolean m_bAddGPSLocation = true;
	protected boolean m_bAddAltitude = true;
	protected String m_strAdditionalText = "";
	private boolean m_bSubTitlesOnlyEnglish = false;
	
	protected int m_nVideoFormat = 1;
	private int m_nBitRate = 1000000;
	private int m_nBitRateNight = 1000000;
	public boolean m_bDebugLog = false;
	private PowerManager.WakeLock m_cWakeLock = null;
	
	private SurfaceHolder m_cBackViewHolder = null;
	private SurfaceHolder m_cMainViewHolder = null;
	private SurfaceHolder m_cLastRecordHolder = null;
	
	private TelephonyManager m_cTelManager = null;
	
	protected boolean m_bStartOnEnterCarDock = false;
	protected boolean m_bStartOnPowerOn = false;
	protected boolean m_bStopOnLeaveCarDock = false;
	
	
	private KeyguardManager.KeyguardLock m_cLock = null;
	
	protected COverlayItemSettings m_cOverlaySettings = new COverlayItemSettings();
	
	protected boolean m_bKeepAspectRatio = true;
	private boolean m_bNeedAutoFocus = true;
	private String m_strBrightness = "";
	private String m_strSaturation = "";
	private String m_strSharpness = "";
	private String m_strContrast = "";
	private int m_nRescueRemainCount = 0;
	/**
	 * Subtitle text is fully opaque white. The background at 167 has alpha 0, so it is fully
	 * transparent.
	 */
	protected int m_nSubTitleColor = Color.argb(255, 255, 255, 255);
	protected int m_nSubTitleBGColor = Color.argb(0, 0, 0, 0);
	
	private float m_fLastG = 0; 
	protected int m_nDateFormat = 0;
	protected boolean m_b12Hour = false;
	
	private int m_nLocalization = 0;
	
	private VRPhoneStateListener m_cPhoneStateListener = new VRPhoneStateListener();
	
	protected boolean m_bShowGSensor = true;
	
	protected int m_nRescueOnKey = 0;
	
	// all about night recording
	private String m_strBrightnessNight = ""; 
	private String m_strSaturationNight = "";
	private String m_strSharpnessNight = "";
	private String m_strContrastNight = "";
	private String m_strFocusModeNight = "";
	private int m_nExposureNight = 0;
	private String m_strWBNight = ""; 
	private String m_strSceneNight = "";
	private String m_strEffectNight = "";
	private String m_strISOValueNight = "";
	protected Time m_cStartNight = new Time();
	protected Time m_cEndNight = new Time();
	protected boolean m_bEnableNightMode = false;
	protected boolean m_bAutoNightMode = true;
	private int m_nSamplingRate = 16000;
	private int m_nAudioBitRate = 23850;
	private int m_nAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB; 
	private int m_nStreamCount = 1;
	protected boolean m_bReinitCamera = false;
	protected boolean m_bReinitCameraPhoto = false;
	protected boolean m_bShowMainWindowOnPreviewLongClick = false;
	private int m_nGPSTimeOut = -1;
	private int m_nMuteTimeOut = -1;
	/**
	 * Counts timer ticks while armed and is compared against m_nMaxDuration.
	 */
	protected int m_nRecordTime = -1;
	private boolean m_bSystemPriority = false;
	private Handler m_cHandler = new Handler();
	private boolean m_bMultiCamera = false;
	private int m_nManufacturer = 0;
	private int m_nModel = 0;
	private int m_nErrorAttempt = 0;
	
	protected String m_strSRTRow1 = "";
	protected String m_strSRTRow2 = "";
	private ToneGenerator m_cToneGen = null;
	protected int m_nMinLightNight = -1;
	protected int m_nMaxLightValue = -1;
	protected boolean m_bUpSideDown = false;
	
	private Time m_cRiseSunCalc = new Time();
	private Time m_cSetSunCalc = new Time();
	
	private PowerManager m_cPowerManager = null;
	private PowerManager.WakeLock m_CPULock = null;
	
	private boolean m_bLastStartedSound = false;
	private String m_strISOParamName = "";
	
	private List<String> m_strArSupportedAB = null;
	private List<String> m_cArAutoExposures = null;
	private List<String> m_cArBrightnessValues = null;
	private List<String> m_cArSupportedCE = null;
	private List<String> m_cArContrastValues = null;
	private List<String> m_cArSupportedExposure = null;
	private List<String> m_cArFocusMode = null;
	private List<String> m_cArISOValues = null;
	private List<String> m_cArSaturationValues = null;
	private List<String> m_cArScenes = null;
	private List<String> m_cArSharpnessValues = null;
	private List<Point> m_cArVideoSize = null;
	private List<Point> m_cArPhotoRes = null;
	private List<Point> m_cArPreviewSize = null;
	private List<String> m_cArSupportedWB = null;
	
	protected boolean m_bIntelliPause = false;
	
	private boolean m_bCanStopIntell = false;	
	private float m_fLastSpeed = -9999;
	
	protected boolean m_bWriteKMLTrack = false;
	private StringBuilder m_cKMLBuilder = new StringBuilder();
	private String m_strKMLHead = "";
	protected int m_nExtraPause = 0;
	protected boolean m_bShowAsGallery = true;
	protected int m_nSnapshotCount = 5;
	protected int m_nSnapshotDelay = 500;
	private boolean m_bLastNightMode = false;
	
	protected int m_nAutoStartDelayMS = 0;
	protected boolean m_bOldPlay = false;
	
	private String m_strVersion = "";
	protected boolean m_bRoundToInt = false;
	protected Point m_ptPhotoSize = new Point(640, 480); 
	protected int m_nPreviewClickAction = 0;
	protected String m_strFocusModePhoto = "";
	protected boolean m_bForceAF = false;
	private String m_strModel = "";
	private boolean m_bICSPhotoBusy = false;
	protected int m_nSDK = 0;
	protected boolean m_bVideoStab = false;
	
	protected int m_nProximityAction = 0;
	private long m_lLastProximityTimeEvent = 0;
	protected boolean m_bBeepOnMove = true;
	protected boolean m_bStartOnMove = false;
	private boolean m_bStartOnMovePermit = true;	
	private boolean m_bFocusProgress = false;
	private long m_lLastTimeAF = 0;
	private int m_nAFCount = 0;
	private int m_nExposureComp = 0;
	
	protected int m_nExynos = 0;
	
	protected boolean m_bMuteOnCall = true;
	protected boolean m_bUseOverlay = false;
	
	protected boolean m_bUseAE = false;
	
	private StringBuilder m_cTempBuilder = new StringBuilder(); 
	private int m_nOldRingerMode = -1;
	
	
	private int m_nOnErrorCount = 0;
	
	protected boolean m_bSortLastFirst = true;
	private boolean m_bChangingFile = false;
	
	protected int m_nTrackColor = Color.argb(255, 192, 255, 192);
	protected int m_nTrackWidth = 3;
	protected int m_nSelTrackColor = Color.argb(255, 192, 192, 255);
	protected int m_nSelTrackWidth = 5;
	protected int m_nMarkerColor = Color.argb(255, 255, 0, 0);
	protected int m_nMarkerSize = 7;
	protected boolean m_bPlaybackShowMap = true;
	
	protected int m_nMapSize = 0;
	protected boolean m_bUseGeoCoding = true;
	private OsmGeocoder m_cOsmGeoCoder = null;
	protected int m_nGeoProvider = 0;
	private int m_nAdressFieldCount = 3;
	protected boolean m_bShowCamSettings = true;
	protected boolean m_bMTK65xx = false;
	public boolean m_bTaskerEnable = true;
	protected boolean m_bOnlyIframes = false;
	
	private boolean m_bNeedPrepare = true;
	private MediaRecorder m_cStoppingRecorder = null;
	public MpegWriter m_cMPGWriter = new MpegWriter(this);
	protected String m_strPhotoFolder = "";
	private String m_strFileName = ""; 
	private PhotoSaveThread m_cSaveThread = new PhotoSaveThread();
	protected boolean m_bChangeXY = false;
	protected String m_strScript = ""; 
	protected String m_strScriptDefault = "";
	public boolean m_bShowNotifications = true;
	private Object m_cRegOject = null;
	protected boolean m_bShowNotifyAlways = false;
	protected boolean m_bShowNotifyAtBoot = false;
	
	public boolean m_bUseNativeCamera = false;
	private int m_nLastSoundVolume = 0;
	protected boolean m_bTurnOffFilmStrip = false;
	private boolean m_bUseOBDSpeed = false;
	private AlertDialog m_cAlertRegDlg;
	private String m_strAlt;
	private String m_strDate;
	private String m_strEL;
	private String m_strFeet;
	private String m_strKMPH;
	private String m_strKnots;
	private String m_strMPH;
	private String m_strMeter;
	private String m_strNA;
	private String m_strNL;
	private String m_strSL;
	private String m_strSpeed;
	private String m_strWL;
	
	private Camera.PictureCallback m_cPictCaptureStartRecord = new Camera.PictureCallback(){
        @Override
        public void onPictureTaken(byte[] data, Camera camera) 
        {
        	// Preview halts after a picture is taken, so it is restarted before recording starts.
        	// A failure here is ignored so recording and saving still go ahead.
        	try {camera.startPreview();} catch (Exception e) {}
        	DebugLog.WriteDebug(m_cApp, "onPictureTaken - StartPreview");
        	MainWindow cMainWindow = m_cApp.getMainWindow();
        	// start record from the visible window or from background
        	if (cMainWindow != null && cMainWindow.IsVisible())
        	{
        		if (m_bDebugLog) DebugLog.WriteDebug(m_cApp, "onPictureTaken - StartRecord");        		
        		StartRecord(true);	
        		if (m_bDebugLog) DebugLog.WriteDebug(m_cApp, "StartRecord(true); invoked");
        		Log.d("CameraView", "StartRecord from onPictureTaken");
        	}
        	else
        	{        		
        		if (m_bDebugLog) DebugLog.WriteDebug(m_cApp, "onPictureTaken - StartRecord from background");
        		m_cApp.StartRecordFromBackViewActivity();
        		if (m_bDebugLog) DebugLog.WriteDebug(m_cApp, "m_cApp.StartRecordFromBackViewActivity(); invoked");
        	}
        	
        	try
        	{
        		if (m_bDebugLog) DebugLog.WriteDebug(m_cApp, "onPictureTaken - Overlay data");
	        	String strFileName = getNewFileNameJPG(m_strPhotoFolder);
	        	// The photo folder applies to one shot only. It is cleared after use, so later
	        	// shots fall back to whatever getNewFileNameJPG does with an empty folder.
	        	m_strPhotoFolder = "";
	        	// Saving and text overlay happen on the save thread, so this callback returns
	        	// without waiting for the file to be written.
	        	m_cSaveThread.AddPhoto(data, strFileName, m_strSRTRow1, m_strSRTRow2, m_nSubTitleColor);  	            	
            }
        	catch (Exception ex)
        	{
        		if (m_bDebugLog) DebugLog.WriteDebug(m_cApp, "Photo captured error " + ex.getMessage());
        		ex.printStackTrace();
        	}        	
        }
    };
    
    private Camera.PictureCallback m_cPictCaptureICS  = new Camera.PictureCallback(){
        @Override
        public void onPictureTaken(byte[] data, Camera camera) 
        {
        	if (m_bDebugLog) DebugLog.WriteDebug(m_cApp, "onPictureTaken (ICS mode)");
        	try {camera.startPreview();} catch (Exception e) {}
    		try
        	{
        		String strFileName = getNewFileNameJPG(m_strPhotoFolder);
        		m_strPhotoFolder = "";
        		m_cSaveThread.AddPhoto(data, strFileName, m_strSRTRow1, m_strSRTRow2, m_nSubTitleColor);  	            	
            	if (m_bDebugLog) DebugLog.WriteDebug(m_cApp, "Photo captured (ICS mode) success");
            }
        	catch (Exception ex)
        	{
        		if (m_bDebugLog) DebugLog.WriteDebug(m_cApp, "Photo captured error (ICS mode) " + ex.getMessage());
        		ex.printStackTrace();
        	}
        	// The busy flag is cleared after the try block, so it is released even when saving
        	// throws.
        	m_bICSPhotoBusy = false;
        }
    };
    
    private TimerTask m_cAddSRTTimerTask = new TimerTask()
    {
		@Override
		public void run() 
		{
			// Timer tasks run on the timer's own thread; posting moves the periodic work onto the
			// thread whose looper m_cHandler was bound to when this object was built.
			m_cHandler.post(m_cTimerSyncTask);
		}    	
    };
    
    /**
     * Each tick advances several counters where -1 means disarmed and any value from 0 up means
     * counting.
     */
    private Runnable m_cTimerSyncTask = new Runnable()
    {
		@Override
		public void run() 
		{
			UpdateLocation();
			AddNewGPSSubTitre();			
	        // An armed GPS timeout that passes 10 ticks drops every position field back to the
	        // -9999 "no fix" mark and disarms itself. Starting at 0, the reset happens on the 11th
	        // tick.
	        if (m_nGPSTimeOut >=0)
	        {
	        	m_nGPSTimeOut++;
	        	if (m_nGPSTimeOut > 10)
	        	{
	        		m_dLatitude = -9999;
	        		m_dLongitude = -9999;
	        		m_fAltitude = -9999;
	        		m_fLastX = -9999;
	        		m_fLastY = -9999;
	        		m_fLastZ = -9999;
	        		m_fSpeed = -9999;
	        		m_nGPSTimeOut = -1;
	        	}
	        }
	        // This counter is not disarmed here, so it keeps growing after 5; UnMuteSound is only
	        // reached while m_bMuted is still set.
	        if (m_nMuteTimeOut >= 0)
	        {
	        	m_nMuteTimeOut++;
	        	if (m_nMuteTimeOut > 5)
	        	{
	        		if (m_bMuted) UnMuteSound();	        		
	        	}
	        }
	        // Once m_nRecordTime ticks reach m_nMaxDuration, sound is muted, the counter is
	        // disarmed, and the overlay recording is restarted, but only if the MPEG writer is
	        // running.
	        if (m_nRecordTime >= 0)
	        {
	        	m_nRecordTime++;
	        	if (m_nRecordTime >= m_nMaxDuration) 
		        {
		        	MuteSound();		      
		        	m_nRecordTime = -1;
		        	if (m_cMPGWriter.IsStarted()) RestartRecordOverlay();
		        }
	        }
	        
	        // The auto-stop countdown runs only while recording and while above 0, so 0 or -1
	        // leave it off.
	        if (m_bStarted && m_nSecondsToStop > 0)
	        {
	        	m_nSecondsToStop--;
	        	// On reaching 0, recording stops and the camera view is released. The early return
	        	// skips the notification and LED update for this tick.
	        	if (m_nSecondsToStop == 0)
	        	{
	        		Log.d("CameraView", "m_cAddSRTTimerTask");
	        		StopRecord();
	        		m_cApp.ReleaseCameraView();
	        		return;
	        	}
	        	
	        	Resources cRes = m_cApp.getResources();	        	        	
	        	String strText = cRes.getString(R.string.ToastRecordStarted);
	        	strText+= String.format(" %d %s", m_nSecondsToStop, cRes.getString(R.string.SecondsToExit));
	        	
            	Notification cNote;
            	if (m_bStarted) cNote = new Notification(R.drawable.camerarecord, strText, System.currentTimeMillis());
            	else
            	{
            		strText = cRes.getString(R.string.ToastRecordStopped);
            		cNote = new Notification(R.drawable.camera, strText, System.currentTimeMillis());
            	}            		            		
            	
            	Intent notificationIntent = new Intent(m_cApp, MainWindow.class);
            	// Request code 0 and flags 0. Each notification points at MainWindow through this
            	// same pending intent.
            	PendingIntent contentIntent = PendingIntent.getActivity(m_cApp, 0, notificationIntent, 0);
            	// Reusing id 1 replaces the previous notification on each tick, and
            	// FLAG_ONLY_ALERT_ONCE keeps those updates from sounding again.
            	cNote.flags = Notification.FLAG_ONLY_ALERT_ONCE;
            	cNote.setLatestEventInfo(m_cApp, cRes.getString(R.string.app_name), strText, contentIntent);            	
            	
				NotificationManager cNotificationManager = (NotificationManager) m_cApp.getSystemService(Context.NOTIFICATION_SERVICE);
				cNotificationManager.notify(1, cNote);
	        }
	        	        
	        // The LED blinks while recording and is switched off otherwise, and only when LED
	        // control is enabled.
	        if (LEDControl.m_bUseLEDControl)
	        {
	        	if (m_bStarted) LEDControl.LEDBlink(m_bStarted);
	        	else  LEDControl.TurnLEDOff();
	        }
		}
    };
    private Runnable m_cUpdateViewAsync = new Runnable()
    {

		@Override
		public void run() 
		{
			// The main window may be missing or already gone; any exception while updating
			// subtitles is swallowed so this posted task never crashes the handler thread.
			try
			{
				MainWindow cMainWindow = m_cApp.getMainWindow();
	        	cMainWindow.UpdateSubTitresText();
			}
			catch (Exception ex)
			{
				
			}
		}    	
    };
    
    private OBDManager m_cOBD;
    
}
