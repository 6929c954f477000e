package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;
import welretro.common.CFilesHelper;
import welretro.common.DebugLog;
import welretro.common.LEDControl;
import welretro.common.OBDManager;

//Main worker class  : camera surface handler + recording.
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
	public CRootApp m_cApp = null;
	protected Point m_ptSize = new Point(320, 240);
	protected Point m_ptSizeFront = new Point(320, 240);
	protected Point m_ptSizeNight = new Point(320, 240);
	protected int m_nEncoder = 1;
	protected boolean m_bSoundRecord = true;
	protected int m_nMaxDuration = 60;
	protected boolean m_bExtCameraControl = false;
	private String m_strWB = "";
	private String m_strScene = "";
	private String m_strAntiBanding = "";
	private String m_strEffect = "";
	private String m_strISOValue = "";
	private String m_strFocusMode = "";
	private String m_strAutoExposure = "";
	private int m_nFrameRates = 0;
	private int m_nExposure = 0;
	public boolean m_bTurnOffGPS = false;
	protected boolean m_bTurnOffSystemSound = true;
	protected boolean m_bNoTitle = false;
	protected int m_nMaxRescueFilesCount = 2;
	protected int m_nMaxRescueFilesCountAfter = 0;
	protected int m_nMeasureUnit = 0;
	/**
	 * Seconds before stopping after power is lost. onReceive copies it into m_nSecondsToStop, and
	 * -1 is also the value written there when power returns.
	 */
	protected int m_nPauseToStop = -1;
	protected boolean m_bUseCoordinate = false;
	/**
	 * Threshold in g above gravity, compared with m_fLastG in onSensorChanged. A value of 0.3 or
	 * less disables the trigger.
	 */
	protected float m_fMaxG = 3.0F;
	protected boolean m_bAddDate = true;
	protected boolean m_bAddSpeed = true;
	protected boolean m_bAddGPSLocation = true;
	protected boolean m_bAddAltitude = true;
	protected String m_strAdditionalText = "";
	protected int m_nVideoFormat = 1;
	public boolean m_bDebugLog = false;
	protected boolean m_bStartOnEnterCarDock = false;
	protected boolean m_bStartOnPowerOn = false;
	protected boolean m_bStopOnLeaveCarDock = false;
	protected COverlayItemSettings m_cOverlaySettings = new COverlayItemSettings();
	protected boolean m_bKeepAspectRatio = true;
	private String m_strBrightness = "";
	private String m_strSaturation = "";
	private String m_strSharpness = "";
	private String m_strContrast = "";
	/**
	 * Opaque white text.
	 */
	protected int m_nSubTitleColor = Color.argb(255, 255, 255, 255);
	/**
	 * Alpha 0, so subtitles have no visible background by default.
	 */
	protected int m_nSubTitleBGColor = Color.argb(0, 0, 0, 0);
	protected int m_nDateFormat = 0;
	protected boolean m_b12Hour = false;
	private int m_nLocalization = 0;
	protected boolean m_bShowGSensor = true;
	protected int m_nRescueOnKey = 0;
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
	private int m_nAudioEncoder = 1;
	//Some phones didn't reinitialize camera after pause, for such phone recreate camera parameters
	protected boolean m_bReinitCamera = false;
	protected boolean m_bReinitCameraPhoto = false;
	protected boolean m_bShowMainWindowOnPreviewLongClick = false;
	private boolean m_bSystemPriority = false;
	protected boolean m_bUpSideDown = false;
	protected boolean m_bIntelliPause = false;
	protected boolean m_bWriteKMLTrack = false;
	protected int m_nExtraPause = 0;
	protected boolean m_bShowAsGallery = true;
	protected int m_nSnapshotCount = 5;
	protected int m_nSnapshotDelay = 500;
	protected int m_nAutoStartDelayMS = 0;
	protected boolean m_bOldPlay = false;
	protected boolean m_bRoundToInt = false;
	protected Point m_ptPhotoSize = new Point(640, 480);
	protected int m_nPreviewClickAction = 0;
	protected String m_strFocusModePhoto = "";
	protected boolean m_bForceAF = false;
	protected boolean m_bVideoStab = false;
	protected int m_nProximityAction = 0;
	protected boolean m_bBeepOnMove = true;
	protected boolean m_bStartOnMove = false;
	protected boolean m_bMuteOnCall = true;
	protected boolean m_bUseOverlay = false;
	protected boolean m_bUseAE = false;
	protected boolean m_bSortLastFirst = true;
	protected int m_nTrackColor = Color.argb(255, 192, 255, 192);
	protected int m_nTrackWidth = 3;
	protected int m_nSelTrackColor = Color.argb(255, 192, 192, 255);
	protected int m_nSelTrackWidth = 5;
	protected int m_nMarkerColor = Color.argb(255, 255, 0, 0);
	protected int m_nMarkerSize = 7;
	protected boolean m_bPlaybackShowMap = true;
	protected int m_nMapSize = 0;
	protected boolean m_bUseGeoCoding = true;
	protected int m_nGeoProvider = 0;
	protected String m_strScript = "";

	//Save all settings to shared preferences
	public synchronized void WritePrefs()
	{
		// clear() wipes every key in "Common" before the writes below. Any setting not written
		// here is lost on commit, so a new setting must also get a put call here.
		SharedPreferences.Editor cPrefs = m_cApp.getSharedPreferences("Common", 0).edit();
		cPrefs.clear();
		cPrefs.putBoolean("Include sound", m_bSoundRecord);
	    cPrefs.putInt("Resolution width", m_ptSize.x);
	    cPrefs.putInt("Resolution height", m_ptSize.y);
	    cPrefs.putInt("Encoder", m_nEncoder);
	    cPrefs.putInt("Duration", m_nMaxDuration);
	    cPrefs.putInt("Rescue count", m_nMaxRescueFilesCount);
	    cPrefs.putInt("Rescue count after", m_nMaxRescueFilesCountAfter);
	    cPrefs.putLong("Max folder size",getMaxFolderSize());
	    cPrefs.putFloat("Accelerometer rescue", m_fMaxG);
	    cPrefs.putInt("Measure unit", m_nMeasureUnit);
	    cPrefs.putBoolean("Add date", m_bAddDate);
	    cPrefs.putBoolean("Add speed", m_bAddSpeed);
	    cPrefs.putBoolean("Add GPS location", m_bAddGPSLocation);
	    cPrefs.putBoolean("Only English subtitles", getSubTitlesOnlyEnglish());
	    cPrefs.putInt("Video output format", m_nVideoFormat);
	    cPrefs.putInt("Bitrate", getBitRate());
	    cPrefs.putBoolean("Wake lock", getWakeLock());
	    cPrefs.putBoolean("Debug.log" , m_bDebugLog);
	    cPrefs.putInt("Pause to exit", m_nPauseToStop);
	    cPrefs.putBoolean("Extended camera control", m_bExtCameraControl);
	    cPrefs.putString("White balance", m_strWB);
	    cPrefs.putString("Scene mode", m_strScene);
	    cPrefs.putInt("Frame rates", m_nFrameRates);
	    cPrefs.putInt("Exposure", m_nExposure);
	    cPrefs.putString("Anti banding", m_strAntiBanding);
	    cPrefs.putString("Color effect", m_strEffect);
	    cPrefs.putString("ISO", m_strISOValue);
        cPrefs.putString("Auto exposure", m_strAutoExposure);
        cPrefs.putString("Additional text", m_strAdditionalText);
        cPrefs.putBoolean("Turn off startstop sounds", m_bTurnOffSystemSound);
        cPrefs.putBoolean("Turnoff GPS", m_bTurnOffGPS);
        cPrefs.putBoolean("No title", m_bNoTitle);
        cPrefs.putString("Main folder", CFilesHelper.getFolder(m_cApp));
        cPrefs.putBoolean("Start on enter cardock", m_bStartOnEnterCarDock);
        cPrefs.putBoolean("Stop on exit cardock", m_bStopOnLeaveCarDock);
        cPrefs.putBoolean("No lockscreen", getUnLock());
        cPrefs.putBoolean("Start on power on", m_bStartOnPowerOn);
        m_cOverlaySettings.WritePrefs(cPrefs);
        cPrefs.putBoolean("Keep aspect ratio", m_bKeepAspectRatio);
        cPrefs.putString("Contrast", m_strContrast);
        cPrefs.putString("Brightness", m_strBrightness);
        cPrefs.putString("Saturation", m_strSaturation);
        cPrefs.putString("Sharpness", m_strSharpness);
        cPrefs.putInt("Subtitle color", m_nSubTitleColor);
        cPrefs.putInt("Subtitle background color", m_nSubTitleBGColor);
        cPrefs.putBoolean("Time format 12 hour", m_b12Hour);
        cPrefs.putInt("Date format", m_nDateFormat);
        cPrefs.putInt("Localization", m_nLocalization);
        cPrefs.putBoolean("Show G-sensor data", m_bShowGSensor);
        cPrefs.putInt("Rescue key", m_nRescueOnKey);
        cPrefs.putString("Focus mode", m_strFocusMode);
        cPrefs.putString("White balance night", m_strWBNight);
        cPrefs.putString("Scene mode night", m_strSceneNight);
        cPrefs.putInt("Exposure night", m_nExposureNight);
        cPrefs.putString("Color effect night", m_strEffectNight);
        cPrefs.putString("ISO night", m_strISOValueNight);
        cPrefs.putString("Contrast night", m_strContrastNight);
        cPrefs.putString("Brightness night", m_strBrightnessNight);
        cPrefs.putString("Saturation night", m_strSaturationNight);
        cPrefs.putString("Sharpness night", m_strSharpnessNight);
        // Night start and end are stored as epoch milliseconds of the full Time values, not as
        // time of day alone.
        cPrefs.putLong("Start night time", m_cStartNight.toMillis(false));
        cPrefs.putLong("End night time", m_cEndNight.toMillis(false));
        cPrefs.putBoolean("Enable night mode", m_bEnableNightMode);
        cPrefs.putBoolean("Auto night mode", m_bAutoNightMode);
        cPrefs.putInt("Audio bitrate", m_nAudioBitRate);
        cPrefs.putInt("Audio samplingrate", m_nSamplingRate);
        cPrefs.putInt("Audio encoder", m_nAudioEncoder);
        cPrefs.putBoolean("Alternative speed calc", m_bUseCoordinate);
        cPrefs.putBoolean("Reinit camera", m_bReinitCamera);
        cPrefs.putBoolean("Reinit camera photo", m_bReinitCameraPhoto);
        cPrefs.putBoolean("System priority", m_bSystemPriority);
        // These key strings must match the reader exactly. Changing the spelling orphans values
        // already stored on devices.
        cPrefs.putInt("Fron resolution width", m_ptSizeFront.x);
        cPrefs.putInt("Fron resolution height", m_ptSizeFront.y);
        cPrefs.putBoolean("Add altitude", m_bAddAltitude);
        cPrefs.putBoolean("Up side down", m_bUpSideDown);
        cPrefs.putBoolean("Show main window on preview long click", m_bShowMainWindowOnPreviewLongClick);
        cPrefs.putBoolean("Intelli pause", m_bIntelliPause);
        cPrefs.putBoolean("Write KML track", m_bWriteKMLTrack);
        cPrefs.putInt("Extra pause", m_nExtraPause);
        cPrefs.putBoolean("Show as gallery", m_bShowAsGallery);
        cPrefs.putString("Focus mode night", m_strFocusModeNight);
        cPrefs.putInt("Snapshot count", m_nSnapshotCount);
        cPrefs.putInt("Snapshot delay", m_nSnapshotDelay);
        cPrefs.putInt("Autostart delay", m_nAutoStartDelayMS);
        cPrefs.putBoolean("Old playback", m_bOldPlay);
        cPrefs.putBoolean("Round to integer", m_bRoundToInt);
        cPrefs.putInt("Resolution width night", m_ptSizeNight.x);
        cPrefs.putInt("Resolution height night", m_ptSizeNight.y);
        cPrefs.putInt("Bitrate night", getBitRateNight());
        cPrefs.putInt("Photo width", m_ptPhotoSize.x);
        cPrefs.putInt("Photo height", m_ptPhotoSize.y); 
        cPrefs.putInt("Preview click action", m_nPreviewClickAction);
        cPrefs.putBoolean("Force AF", m_bForceAF);
        cPrefs.putString("Focus mode photo", m_strFocusModePhoto);
        cPrefs.putBoolean("Video stabilization", m_bVideoStab);
        cPrefs.putInt("Proximity action", m_nProximityAction);
        cPrefs.putBoolean("Beep on start move", m_bBeepOnMove);
        cPrefs.putBoolean("Record on start move", m_bStartOnMove);
        cPrefs.putBoolean("Mute on call", m_bMuteOnCall);
        cPrefs.putBoolean("Use overlay", m_bUseOverlay);
        cPrefs.putBoolean("Use autoexposure", m_bUseAE);
        cPrefs.putBoolean("Sort last first", m_bSortLastFirst);
        cPrefs.putBoolean("Use LED control", LEDControl.m_bUseLEDControl);
        cPrefs.putInt("Track color", m_nTrackColor);
        cPrefs.putInt("Current track color", m_nSelTrackColor);
        cPrefs.putInt("Track line width", m_nTrackWidth);
        cPrefs.putInt("Current track line width", m_nSelTrackWidth);
        cPrefs.putInt("Marker color", m_nMarkerColor);
        cPrefs.putInt("Marker size", m_nMarkerSize);
        cPrefs.putBoolean("Playback show map", m_bPlaybackShowMap);
        cPrefs.putInt("Main map size", m_nMapSize);
        cPrefs.putBoolean("Use geocoding", m_bUseGeoCoding);
        cPrefs.putInt("Geocode provider", m_nGeoProvider);
        cPrefs.putBoolean("Set permission", CFilesHelper.getPermissionEnable());
        cPrefs.putBoolean("Show camera settings", m_bShowCamSettings);
        cPrefs.putInt("Address field count", getAddressFieldCount());
        cPrefs.putBoolean("MTK65xx", m_bMTK65xx);
        cPrefs.putBoolean("Tasker receiver enabled", m_bTaskerEnable);
        cPrefs.putBoolean("Only IFrames", m_bOnlyIframes);
        
        
        cPrefs.putBoolean("ChangeUV", m_cMPGWriter.m_bChangeUV);
        cPrefs.putLong("Audio latency", m_cMPGWriter.m_lAudioLatency);
        cPrefs.putInt("Color format", m_cMPGWriter.m_nCodecColorFormat);
        cPrefs.putBoolean("ChangeXY", m_bChangeXY);
        cPrefs.putString("Camera script", m_strScript);
        cPrefs.putString("LED path", LEDControl.m_strLEDName);
        
        
        cPrefs.putBoolean("Show toast", m_bShowNotifications);
        cPrefs.putInt("YOffset", m_cMPGWriter.m_nYOffset);
        cPrefs.putInt("UVOffset", m_cMPGWriter.m_nUVOffset);
        cPrefs.putInt("LED brightness", LEDControl.BRIGHTNESS);
        cPrefs.putBoolean("Always show notification", m_bShowNotifyAlways);
        cPrefs.putBoolean("Show notification at boot", m_bShowNotifyAtBoot);
        cPrefs.putBoolean("Use native camera", m_bUseNativeCamera);
        cPrefs.putBoolean("Turn off filmstrip", m_bTurnOffFilmStrip);
        cPrefs.putString("OBD device", m_cOBD.getBTDevice());
        cPrefs.putBoolean("Use OBD speed", m_bUseOBDSpeed);
        cPrefs.putInt("Audio source", m_cMPGWriter.m_nAudioSource);
        cPrefs.putBoolean("AGC off", m_cMPGWriter.m_bAGCOff);
        // commit() writes synchronously. It runs while holding this object's lock, because the
        // method is synchronized.
        cPrefs.commit();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;

		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Converts the accelerometer reading into g with gravity removed. The vector magnitude
			// is multiplied by 0.102 (about 1/9.8) to turn m/s² into g, then 1 g is subtracted. At
			// rest, (0, 0, 9.81) gives 1.0006 - 1 = about 0.0006. A reading of (3, 4, 12) gives 13
			// * 0.102 - 1 = 0.326.
			m_fLastG = (float) Math.sqrt(Math.pow(values[0], 2) + Math.pow(values[1], 2) + Math.pow(values[2], 2));
			m_fLastG = m_fLastG * 0.102f;
			//Acceleration in G minus gravity
			m_fLastG = m_fLastG-1;
			// Clamps to zero, so free fall or sensor noise below 1 g never yields a negative
			// value.
			if (m_fLastG < 0) m_fLastG=0;
			// A rescue fires only while recording, when no after-rescue countdown is pending, and
			// when the threshold is above 0.3 g. Setting m_fMaxG to 0.3 or less turns the
			// accelerometer trigger off.
			if ((m_fLastG >= m_fMaxG) && (m_fMaxG > .3f) && (IsStarted()) && (m_nRescueRemainCount == 0)) {
				Time cTime = new Time();
				cTime.setToNow();
				//Prevent repeated rescue within 30 seconds of the previous one
				if (cTime.toMillis(true) - m_lLastRescueTime > 30000)	{
				  m_lLastRescueTime = cTime.toMillis(true);
				  // Arms the countdown from the "after" setting. While it is non-zero, further
				  // G-triggered rescues are blocked by the check above.
				  m_nRescueRemainCount = m_nMaxRescueFilesCountAfter;
				  RescueVideo(true);
				  Toast.makeText(m_cApp, R.string.ToastRescueSaved, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case Sensor.TYPE_PROXIMITY :
			Log.e("VideoReg", "Proximity sensor event");
			// A distance of 3 or less counts as covered. Nothing happens unless a camera is open
			// and an action is configured.
			if ((event.values[0] <= 3) && (m_cCamera!=null) && (m_nProximityAction>0)){
        	  // event.timestamp is in nanoseconds, so 10000000000L is a 10 second debounce.
        	  // Proximity actions are also skipped whenever a call is ringing or active.
        	  if ( (m_cTelManager!=null) && (m_cTelManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) && 
        			  (event.timestamp-m_lLastProximityTimeEvent >= 10000000000L)) {
                  m_lLastProximityTimeEvent = event.timestamp;
                  // Action 1 saves a rescue copy, but only while recording. Action 2 takes a photo
                  // whether or not recording is running.
                  if ((m_nProximityAction==1) && (IsStarted()))
        	          RescueVideo(false);
                  if (m_nProximityAction==2)
                	  CapturePhoto("");
        	  }
        	}    		
        	break;
		default:
			break;
		}
	}

	//Dialog for ask user for registration key if PRO version not installed
	private void ShowDemoDlg()
	{
      // Posted through m_cHandler so the dialog is built on the handler's thread rather than the
      // caller's.
      m_cHandler.post( new Runnable() {
				
				@Override
				public void run() {
					MainWindow cMainWindow = m_cApp.getMainWindow();
				    // Without a main window there is no activity context for an AlertDialog, so
				    // only a toast is shown.
				    if (cMainWindow==null)
				       Toast.makeText(m_cApp, R.string.AlertDemoDialogMessage, Toast.LENGTH_LONG).show();
				    else
				    {
				      // The flag is set and the activity brought forward before the dialog is
				      // attached to it.
				      cMainWindow.m_bFreeVersion = true;
				      cMainWindow.ShowActivity();
				      AlertDialog.Builder cBuilder = new AlertDialog.Builder(cMainWindow);
				      cBuilder.setTitle("Demo version!");
				      cBuilder.setMessage(R.string.AlertDemoDialogMessage);
				      cBuilder.setPositiveButton(R.string.AlertDemoBuy, new DialogInterface.OnClickListener() {
				    	  @Override
				    	  public void onClick(DialogInterface dialog, int which) {
						  Intent i = new Intent(Intent.ACTION_VIEW);
				          Uri u = Uri.parse("market://details?id=welretro.VideoRegPro");
				          i.setData(u);
				          // startActivity throws if no installed app can handle the intent. The
				          // failure is only logged and the dialog just closes.
				          try {
				        	  m_cApp.getMainWindow().startActivity(i);
				          } catch(Exception e) {
				        	  DebugLog.WriteDebug(m_cApp, "Market error: "+e.getMessage()+ " " + e.toString()); 
				          }
				        }
				      });
				      cBuilder.setNeutralButton(R.string.AlertDemoKey, new DialogInterface.OnClickListener() {
				    	  @Override
				    	  public void onClick(DialogInterface dialog, int which) {
						    RegistrationDialog cDlg;
							// The main window is looked up again at click time, because it may
							// have changed since the dialog was built.
							MainWindow cMainWindow = m_cApp.getMainWindow();
						    cDlg = new RegistrationDialog(cMainWindow);
						    cDlg.show();
				          }
				        });
				      
				      // Does nothing, so choosing demo simply dismisses the dialog.
				      cBuilder.setNegativeButton(R.string.AlertDemoDemo, new DialogInterface.OnClickListener() {
				    	  @Override
				    	  public void onClick(DialogInterface dialog, int which) {
				          }
				        });
				      
				      // The reference is kept in m_cAlertRegDlg so other code can reach the dialog
				      // after it is shown.
				      m_cAlertRegDlg = cBuilder.create();
					 m_cAlertRegDlg.show();
				    }
				}
	      });
	}
	
	public void ShowRegDialog()
	{
		 RegistrationDialog cDlg;
		 MainWindow cMainWindow = m_cApp.getMainWindow();
		 cDlg = new RegistrationDialog(cMainWindow);
		 cDlg.show();
	}
	
	/**
	 * Returns the first non-empty value from: the telephony device id, Build.SERIAL, Build.ID,
	 * then a fixed string. The result is never null or empty. m_cTelManager must be set before
	 * this is called.
	 */
	public String getDeviceID()
	{
		String strIMEI = m_cTelManager.getDeviceId();
		if ((strIMEI==null)||(strIMEI.length()==0))
		{
			strIMEI = Build.SERIAL;
			if ((strIMEI==null)||(strIMEI.length()==0))
			{
			 strIMEI = Build.ID;
			 if ((strIMEI==null)||(strIMEI.length()==0))
				 strIMEI = "1234567890";
			}
		}
		return strIMEI;
	}
	
	
	//Used for stop recording when exit from cardock and power off...
	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction =intent.getAction();
		Log.e("CameraView onReceive", strAction);
		// Unplugging while recording starts the stop countdown. Unplugging while idle changes
		// nothing.
		if (strAction.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)&&(m_bStarted))
		{
			    m_nSecondsToStop = m_nPauseToStop;
		}
		if (strAction.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED))
		{	
		    // Reconnecting power cancels any pending countdown.
		    m_nSecondsToStop = -1;
		}
		if (strAction.equalsIgnoreCase(Intent.ACTION_DOCK_EVENT)&&(m_bStopOnLeaveCarDock))
		{
			// If the extra is missing, the default is the car-dock state, so such an event is
			// never treated as undocking.
			if ((intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR) == Intent.EXTRA_DOCK_STATE_UNDOCKED) && (IsStarted()))
			{
				  Log.d("CameraView", "android.intent.extra.DOCK_STATE");
				  // Recording is stopped before the camera view is released.
				  StopRecord();
				  m_cApp.ReleaseCameraView();
			}
		}
		// Rescue key 1 means the camera button and 2 means a long press of search. Any other value
		// ignores both.
		if ((strAction.equalsIgnoreCase("android.intent.action.CAMERA_BUTTON")&&(m_nRescueOnKey==1))||
			(strAction.equalsIgnoreCase("android.intent.action.SEARCH_LONG_PRESS") && (m_nRescueOnKey==2))
			) {
		  if (IsStarted())
				RescueVideo(false);
		  // The broadcast is aborted even when not recording, so the configured key never reaches
		  // lower-priority receivers of an ordered broadcast.
		  abortBroadcast();
		}
	}
	
	
}
