package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.View;
import welretro.common.CFilesHelper;
import welretro.common.LEDControl;
import welretro.common.OBDManager;

/**
 * Lint's new-API check is off for the whole class, so calls to APIs above the minimum SDK raise no
 * build warning and need their own runtime guards.
 */
@SuppressLint ("NewApi")
public class CameraView extends BroadcastReceiver implements SurfaceHolder.Callback, 
																MediaRecorder.OnInfoListener,
																MediaRecorder.OnErrorListener,
																LocationListener,
																SensorEventListener,
																View.OnClickListener ,
																View.OnLongClickListener,
																Camera.PictureCallback ,
																Camera.PreviewCallback,
																OBDManager.OBDSensorListener
{
    public CRootApp 		m_cApp = null;

	protected Point 		m_ptSize = new Point(320, 240);
	protected Point 		m_ptSizeFront = new Point(320, 240);
    protected Point 		m_ptSizeNight = new Point(320, 240);

	protected int 			m_nEncoder = 1;
	protected boolean 		m_bSoundRecord = true;
	protected int 			m_nMaxDuration = 60;
	protected boolean 		m_bExtCameraControl = false;

	private String 			m_strWB = "";
	private String 			m_strScene = "";
	private String 			m_strAntiBanding = "";
	private String 			m_strEffect = "";
	private String 			m_strISOValue = "";
	private String 			m_strFocusMode = "";
	private String 			m_strAutoExposure = "";
	private int 			m_nFrameRates = 0;
	private int 			m_nExposure = 0;
	public boolean 			m_bTurnOffGPS = false;

	protected boolean 		m_bTurnOffSystemSound = true;

	protected boolean 		m_bNoTitle = false;
	protected int 			m_nMaxRescueFilesCount = 2;
	protected int 			m_nMaxRescueFilesCountAfter = 0;
	protected int 			m_nMeasureUnit = 0;
	protected int 			m_nPauseToStop = -1;
	protected boolean 		m_bUseCoordinate = false; 
	protected float 		m_fMaxG = 3.0f; 

	protected boolean 		m_bAddDate = true; 
	protected boolean 		m_bAddSpeed = true;
	protected boolean 		m_bAddGPSLocation = true;
	protected boolean 		m_bAddAltitude = true;
	protected String 		m_strAdditionalText = "";
	protected int 			m_nVideoFormat = 1;
	
	private int				m_nBitRate = 1000000;
	
	public boolean			m_bDebugLog = false;

	protected boolean		m_bStartOnEnterCarDock	 = false;
	protected boolean		m_bStartOnPowerOn		 = false;
	protected boolean		m_bStopOnLeaveCarDock 	 = false;
	
	protected COverlayItemSettings m_cOverlaySettings = new COverlayItemSettings();
	
	protected boolean 		m_bKeepAspectRatio = true;
	
	private String			m_strBrightness = "";
	private String			m_strSaturation = "";
	private String			m_strSharpness = "";
	private String			m_strContrast = "";
	
	// The subtitle text defaults to opaque white and its background to alpha 0, which is fully
	// transparent.
	protected int			m_nSubTitleColor = android.graphics.Color.argb(255, 255, 255, 255); 	
	protected int			m_nSubTitleBGColor = android.graphics.Color.argb(0, 0, 0, 0);
	
	protected int			m_nDateFormat = 0; 
	protected boolean		m_b12Hour = false; 
	private   int			m_nLocalization = 0;
	protected boolean		m_bShowGSensor = true;
	protected int			m_nRescueOnKey = 0;
	
	private String			m_strBrightnessNight = "";
	private String			m_strSaturationNight = "";
	private String			m_strSharpnessNight = "";
	private String			m_strContrastNight = "";
	private String 			m_strFocusModeNight = "";
	private	int 			m_nExposureNight = 0;
	private	String 			m_strWBNight = "";
	private	String 			m_strSceneNight = "";
	private	String 			m_strEffectNight = "";
	private	String 			m_strISOValueNight = "";
	
	protected Time 			m_cStartNight = new Time();
	protected Time 			m_cEndNight = new Time();
	
	protected boolean 		m_bEnableNightMode = false;
	protected boolean 		m_bAutoNightMode = true;
	
	private int				m_nSamplingRate = 16000;
	private int				m_nAudioBitRate = 23850;
	private int				m_nAudioEncoder = 1;
		
	protected boolean		m_bReinitCamera = false;
	protected boolean		m_bReinitCameraPhoto = false;
	protected boolean 		m_bShowMainWindowOnPreviewLongClick = false;
	
	private boolean 		m_bSystemPriority = false;
	
	protected boolean		m_bUpSideDown = false;
	
	protected boolean 		m_bIntelliPause = false;
	protected boolean		m_bWriteKMLTrack = false;
	protected int 			m_nExtraPause = 0;
	protected boolean		m_bShowAsGallery = true;
	
	protected int			m_nSnapshotCount = 5;
	protected int 			m_nSnapshotDelay = 500;
	
	protected int			m_nAutoStartDelayMS = 0;
	protected boolean		m_bOldPlay = false; 
	protected boolean		m_bRoundToInt = false;
	protected Point 		m_ptPhotoSize = new Point(640, 480);
	
	protected int 			m_nPreviewClickAction = 0;
	protected String		m_strFocusModePhoto = "";
	protected boolean		m_bForceAF = false;
	
	protected boolean		m_bVideoStab = false;	
	protected int 			m_nProximityAction = 0;	
	protected boolean 		m_bBeepOnMove = true;
	protected boolean 		m_bStartOnMove = false;
	protected boolean 		m_bMuteOnCall = true;
	protected boolean 		m_bUseOverlay = false;
	protected boolean 		m_bUseAE = false;
	protected boolean 		m_bSortLastFirst = true;
	protected int			m_nTrackColor = android.graphics.Color.argb(255, 192, 255, 192);
	protected int			m_nTrackWidth = 3;
	
	protected int			m_nSelTrackColor = android.graphics.Color.argb(255, 192, 192, 255);
	protected int			m_nSelTrackWidth = 5;
	protected int			m_nMarkerColor = android.graphics.Color.argb(255, 255, 0, 0);	
	protected int			m_nMarkerSize = 7;	
	protected boolean		m_bPlaybackShowMap = true;
	protected int			m_nMapSize = 0;
	protected boolean 		m_bUseGeoCoding = true;
	protected String		m_strScript = "";
	
	// Loads every setting from the private "Common" preferences file. Most reads fall back to the
	// field's current value, so a missing key leaves that field as it was. Reads with a literal
	// default reset the field whenever the key is absent. The key strings must match the ones used
	// when saving, so renaming one, even a misspelt one, drops the stored value.
	private void ReadPrefs()
	{
		// m_cApp starts out null and must be set before this runs, or this call throws.
		SharedPreferences cPrefs = m_cApp.getSharedPreferences("Common", android.content.Context.MODE_PRIVATE);
		m_bSoundRecord = cPrefs.getBoolean("Include sound",m_bSoundRecord);
		// Width and height are stored as separate keys, and each falls back on its own to the
		// current size.
		Point ptRes = new Point(cPrefs.getInt("Resolution width", m_ptSize.x), cPrefs.getInt("Resolution height",m_ptSize.y));
		m_ptSize = ptRes;
		
		m_nEncoder = cPrefs.getInt("Encoder", m_nEncoder);

		// This falls back to 60, not to the current m_nMaxDuration, so an absent key undoes any
		// earlier assignment.
		m_nMaxDuration = cPrefs.getInt("Duration", 60);
		m_nMaxRescueFilesCount = cPrefs.getInt("Rescue count",2);
		m_nMaxRescueFilesCountAfter = cPrefs.getInt("Rescue count after",0);
		// The casts keep the product in long arithmetic. 2*1024*1024*1024 is 2147483648, which
		// overflows int to -2147483648.
		setMaxFolderSize(cPrefs.getLong("Max folder size", ((long)2 * (long)1024*(long)1024*(long)1024)));
		// An absent key gives 2.0, not the 3.0 the field starts with.
		m_fMaxG = cPrefs.getFloat("Accelerometer rescue", 2.0f);
		m_nMeasureUnit = cPrefs.getInt("Measure unit",0);

		m_bAddDate = cPrefs.getBoolean("Add date", true);
		m_bAddSpeed = cPrefs.getBoolean("Add speed", true);
		m_bAddGPSLocation = cPrefs.getBoolean("Add GPS location", true);
		setSubTitlesOnlyEnglish(cPrefs.getBoolean("Only English subtitles", false));
		
		m_nVideoFormat = cPrefs.getInt("Video output format", m_nVideoFormat);
		setBitRate(cPrefs.getInt("Bitrate", m_nBitRate));
		
		// Like the debug flag and "System priority", this uses a fixed false default rather than
		// the current state.
		setWakeLock(cPrefs.getBoolean("Wake lock", false));
		m_bDebugLog = cPrefs.getBoolean("Debug.log", false);
		
		m_nPauseToStop = cPrefs.getInt("Pause to exit", -1);
		m_strWB = cPrefs.getString("White balance",m_strWB);
		m_strScene = cPrefs.getString("Scene mode",m_strScene);
		m_nExposure = cPrefs.getInt("Exposure", m_nExposure);
		m_strAntiBanding = cPrefs.getString("Anti banding", m_strAntiBanding);
		m_strEffect = cPrefs.getString("Color effect", m_strEffect);
		m_bExtCameraControl = cPrefs.getBoolean("Extended camera control", m_bExtCameraControl);
		m_strISOValue = cPrefs.getString("ISO", m_strISOValue);
		m_strAutoExposure = cPrefs.getString("Auto exposure", m_strAutoExposure);

		m_strAdditionalText = cPrefs.getString("Additional text",m_strAdditionalText);
		m_nFrameRates = cPrefs.getInt("Frame rates",m_nFrameRates);
		
		m_bTurnOffSystemSound = cPrefs.getBoolean("Turn off startstop sounds", m_bTurnOffSystemSound);
		m_bTurnOffGPS = cPrefs.getBoolean("Turnoff GPS", m_bTurnOffGPS);
		m_bNoTitle = cPrefs.getBoolean("No title", m_bNoTitle);

		// CFilesHelper's permission flag and folder are static, so these two reads affect every
		// user of that class, not just this instance.
		CFilesHelper.setPermissionEnable(cPrefs.getBoolean("Set permission", CFilesHelper.getPermissionEnable()));
		// When no folder is stored, the fallback comes from CFilesHelper itself, resolved through
		// m_cApp.
		CFilesHelper.setFolder(cPrefs.getString("Main folder", CFilesHelper.getFolder(m_cApp)));

		m_bStartOnEnterCarDock = cPrefs.getBoolean("Start on enter cardock", m_bStartOnEnterCarDock);
		m_bStopOnLeaveCarDock = cPrefs.getBoolean("Stop on exit cardock", m_bStopOnLeaveCarDock);
		// An absent "No lockscreen" key turns unlocking on.
		setUnLock(cPrefs.getBoolean("No lockscreen", true));
		
		m_bStartOnPowerOn = cPrefs.getBoolean("Start on power on", m_bStartOnPowerOn);
		// The overlay settings read their own keys from the same preferences object.
		m_cOverlaySettings.ReadPrefs(cPrefs);
		
		m_bKeepAspectRatio = cPrefs.getBoolean("Keep aspect ratio", m_bKeepAspectRatio);

		m_strContrast = cPrefs.getString("Contrast", m_strContrast);
		m_strBrightness = cPrefs.getString("Brightness", m_strBrightness);
		m_strSaturation = cPrefs.getString("Saturation", m_strSaturation);
		m_strSharpness = cPrefs.getString("Sharpness", m_strSharpness);
		
		m_nSubTitleColor = cPrefs.getInt("Subtitle color", m_nSubTitleColor); 	
		m_nSubTitleBGColor = cPrefs.getInt("Subtitle background color", m_nSubTitleBGColor); 
		m_nDateFormat = cPrefs.getInt("Date format", m_nDateFormat); 
		m_b12Hour = cPrefs.getBoolean("Time format 12 hour", m_b12Hour); 
		m_nLocalization = cPrefs.getInt("Localization", m_nLocalization);
		m_bShowGSensor = cPrefs.getBoolean("Show G-sensor data", m_bShowGSensor);
		m_nRescueOnKey = cPrefs.getInt("Rescue key", m_nRescueOnKey);
		
		m_strFocusMode = cPrefs.getString("Focus mode",m_strFocusMode);
		m_strWBNight = cPrefs.getString("White balance night",m_strWBNight);
		m_strSceneNight = cPrefs.getString("Scene mode night",m_strSceneNight);
		m_nExposureNight = cPrefs.getInt("Exposure night", m_nExposureNight);
		m_strEffectNight	= cPrefs.getString("Color effect night", m_strEffectNight);
		m_strISOValueNight	= cPrefs.getString("ISO night", m_strISOValueNight);

		m_strContrastNight   = cPrefs.getString("Contrast night", m_strContrastNight);
		m_strBrightnessNight = cPrefs.getString("Brightness night", m_strBrightnessNight);
		m_strSaturationNight = cPrefs.getString("Saturation night", m_strSaturationNight);
		m_strSharpnessNight  = cPrefs.getString("Sharpness night", m_strSharpnessNight);
		
		// The night window is stored as epoch milliseconds. When the key is absent, the current
		// Time round-trips through toMillis(false), where false means DST is not ignored.
		m_cStartNight.set(cPrefs.getLong("Start night time", m_cStartNight.toMillis(false)));
		m_cEndNight.set(cPrefs.getLong("End night time", m_cEndNight.toMillis(false)));
		m_bEnableNightMode = cPrefs.getBoolean("Enable night mode", m_bEnableNightMode);
		m_bAutoNightMode = cPrefs.getBoolean("Auto night mode", m_bAutoNightMode);
		
		m_nAudioBitRate = cPrefs.getInt("Audio bitrate", m_nAudioBitRate); 
		m_nSamplingRate = cPrefs.getInt("Audio samplingrate", m_nSamplingRate);
		m_nAudioEncoder = cPrefs.getInt("Audio encoder", m_nAudioEncoder);
		
		m_bUseCoordinate = cPrefs.getBoolean("Alternative speed calc", m_bUseCoordinate);

		m_bReinitCamera = cPrefs.getBoolean("Reinit camera", m_bReinitCamera);
		m_bSystemPriority = cPrefs.getBoolean("System priority", false);
		
		// The "Fron" spelling is the stored key name. Unlike the main size, this Point is changed
		// in place rather than replaced.
		m_ptSizeFront.x = cPrefs.getInt("Fron resolution width", m_ptSizeFront.x);
		m_ptSizeFront.y = cPrefs.getInt("Fron resolution height", m_ptSizeFront.y);
		m_bAddAltitude = cPrefs.getBoolean("Add altitude", m_bAddAltitude);
		
		m_bUpSideDown = cPrefs.getBoolean("Up side down", m_bUpSideDown);
		
		m_bShowMainWindowOnPreviewLongClick = cPrefs.getBoolean("Show main window on preview long click", m_bShowMainWindowOnPreviewLongClick);
		m_bIntelliPause = cPrefs.getBoolean("Intelli pause", m_bIntelliPause);
		m_bWriteKMLTrack = cPrefs.getBoolean("Write KML track", m_bWriteKMLTrack);
		
		m_nExtraPause = cPrefs.getInt("Extra pause", m_nExtraPause);
		m_bShowAsGallery = cPrefs.getBoolean("Show as gallery", m_bShowAsGallery);
		// The fallback is the day focus mode, so this must stay after the "Focus mode" read above.
		// Otherwise an absent night key would pick up the old day value.
		m_strFocusModeNight = cPrefs.getString("Focus mode night", m_strFocusMode);
		
		m_nSnapshotCount = cPrefs.getInt("Snapshot count", m_nSnapshotCount);
		m_nSnapshotDelay = cPrefs.getInt("Snapshot delay", m_nSnapshotDelay);
		
		m_nAutoStartDelayMS = cPrefs.getInt("Autostart delay", m_nAutoStartDelayMS);
		m_bOldPlay = cPrefs.getBoolean("Old playback", m_bOldPlay);
		m_bRoundToInt = cPrefs.getBoolean("Round to integer", m_bRoundToInt);

		// The night resolution falls back to m_ptSize, which was already reloaded above, so it
		// keeps the same ordering dependency.
		Point ptRes1 = new Point(cPrefs.getInt("Resolution width night", m_ptSize.x), cPrefs.getInt("Resolution height night",m_ptSize.y));
		m_ptSizeNight = ptRes1;
		// The night bitrate falls back to whatever m_nBitRate holds once setBitRate has run.
		setBitRateNight(cPrefs.getInt("Bitrate night", m_nBitRate));

		Point ptRes2 = new Point(cPrefs.getInt("Photo width", m_ptPhotoSize.x), cPrefs.getInt("Photo height",m_ptPhotoSize.y));
		m_ptPhotoSize = ptRes2;
		
		m_nPreviewClickAction = cPrefs.getInt("Preview click action", m_nPreviewClickAction);
		
		m_bForceAF = cPrefs.getBoolean("Force AF", m_bForceAF);
		m_strFocusModePhoto = cPrefs.getString("Focus mode photo",m_strFocusModePhoto);
		m_bReinitCameraPhoto = cPrefs.getBoolean("Reinit camera photo", m_bReinitCameraPhoto);
		
		m_bVideoStab = cPrefs.getBoolean("Video stabilization", m_bVideoStab);

		m_nProximityAction = cPrefs.getInt("Proximity action", m_nProximityAction);		
		m_bBeepOnMove = cPrefs.getBoolean("Beep on start move", m_bBeepOnMove);
		m_bStartOnMove = cPrefs.getBoolean("Record on start move", m_bStartOnMove);
		m_bMuteOnCall = cPrefs.getBoolean("Mute on call", m_bMuteOnCall);
		m_bUseOverlay = cPrefs.getBoolean("Use overlay", m_bUseOverlay);
		m_bUseAE = cPrefs.getBoolean("Use autoexposure", m_bUseAE);
		m_bSortLastFirst = cPrefs.getBoolean("Sort last first", m_bSortLastFirst);
		
		// LEDControl's flag, path and brightness are static, so they apply process-wide.
		LEDControl.m_bUseLEDControl = cPrefs.getBoolean("Use LED control", LEDControl.m_bUseLEDControl);
		
		m_nTrackColor = cPrefs.getInt("Track color", m_nTrackColor);
		m_nSelTrackColor = cPrefs.getInt("Current track color", m_nSelTrackColor);
		m_nTrackWidth = cPrefs.getInt("Track line width", m_nTrackWidth);
		m_nSelTrackWidth = cPrefs.getInt("Current track line width", m_nSelTrackWidth);
		m_nMarkerColor = cPrefs.getInt("Marker color", m_nMarkerColor);
		
		m_nMarkerSize = cPrefs.getInt("Marker size", m_nMarkerSize);
		
		m_bPlaybackShowMap = cPrefs.getBoolean("Playback show map", m_bPlaybackShowMap);
		m_nMapSize =cPrefs.getInt("Main map size", m_nMapSize);
		m_bUseGeoCoding = cPrefs.getBoolean("Use geocoding", m_bUseGeoCoding);
		m_nGeoProvider = cPrefs.getInt("Geocode provider", m_nGeoProvider);
		
		m_bShowCamSettings = cPrefs.getBoolean("Show camera settings", m_bShowCamSettings); 
		setAddressFieldCount(cPrefs.getInt("Address field count", getAddressFieldCount()));
		
		m_bMTK65xx = cPrefs.getBoolean("MTK65xx", m_bMTK65xx);
		// This always falls back to true, whatever the field held before.
		m_bTaskerEnable = cPrefs.getBoolean("Tasker receiver enabled", true);
		m_bOnlyIframes = cPrefs.getBoolean("Only IFrames", m_bOnlyIframes);
		
		// m_cMPGWriter must already exist, because this and the following writer fields are
		// assigned straight onto it.
		m_cMPGWriter.m_bChangeUV = cPrefs.getBoolean("ChangeUV", m_cMPGWriter.m_bChangeUV);
		m_cMPGWriter.m_lAudioLatency = cPrefs.getLong("Audio latency", m_cMPGWriter.m_lAudioLatency);

		// An absent key always sets -1, discarding any color format the writer already had.
		m_cMPGWriter.m_nCodecColorFormat =cPrefs.getInt("Color format", -1);
		
		m_bChangeXY = cPrefs.getBoolean("ChangeXY", m_bChangeXY);
		m_strScript = cPrefs.getString("Camera script", m_strScript);
		
		LEDControl.m_strLEDName = cPrefs.getString("LED path", LEDControl.m_strLEDName);
		
		m_bShowNotifications = cPrefs.getBoolean("Show toast", m_bShowNotifications);
		m_cMPGWriter.m_nYOffset = cPrefs.getInt("YOffset", m_cMPGWriter.m_nYOffset);
		m_cMPGWriter.m_nUVOffset = cPrefs.getInt("UVOffset", m_cMPGWriter.m_nUVOffset);

		LEDControl.BRIGHTNESS = cPrefs.getInt("LED brightness", LEDControl.BRIGHTNESS);
		
		m_bShowNotifyAlways = cPrefs.getBoolean("Always show notification", m_bShowNotifyAlways);
		m_bShowNotifyAtBoot = cPrefs.getBoolean("Show notification at boot", m_bShowNotifyAtBoot);
		
		m_bUseNativeCamera = cPrefs.getBoolean("Use native camera", m_bUseNativeCamera);
		
		m_bTurnOffFilmStrip = cPrefs.getBoolean("Turn off filmstrip", m_bTurnOffFilmStrip);
		
		// The OBD device goes through its setter, with the current device as the fallback.
		m_cOBD.SetBTDevice(cPrefs.getString("OBD device", m_cOBD.getBTDevice()));
		m_bUseOBDSpeed = cPrefs.getBoolean("Use OBD speed", m_bUseOBDSpeed);

		m_cMPGWriter.m_nAudioSource = cPrefs.getInt("Audio source", m_cMPGWriter.m_nAudioSource);
		
		m_cMPGWriter.m_bAGCOff = cPrefs.getBoolean("AGC off", m_cMPGWriter.m_bAGCOff);
	}

}
