package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.View;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import welretro.common.CFilesHelper;
import welretro.common.LEDControl;
import welretro.common.OBDManager;

/**
 * A single object serves as the broadcast receiver, surface callback, recorder listener, location
 * and sensor listener, click handler and camera callback, so all of these share the settings
 * fields below.
 */
@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver
implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener, LocationListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, Camera.PictureCallback, Camera.PreviewCallback, OBDManager.OBDSensorListener
{
	//Video settings
	public CRootApp m_cApp = null;
	/**
	 * Default sizes are width by height in x and y. They are exported as separate width and height
	 * keys.
	 */
	protected Point m_ptSize = new Point(320,240);
	protected Point m_ptSizeFront = new Point(320,240);
	protected Point m_ptSizeNight = new Point(320,240);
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
	 * This field is exported under the key "Move to background on start".
	 */
	protected int m_nPauseToStop = -1;
	protected boolean m_bUseCoordinate = false; 

	protected float m_fMaxG = 3;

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
	protected int m_nSubTitleColor = Color.argb(255, 255, 255, 255);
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
	protected Point m_ptPhotoSize = new Point(640,480);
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
	protected int m_nMapSize = 0;
	protected boolean m_bUseGeoCoding = true;
	protected int m_nGeoProvider = 0;
	private int m_nAdressFieldCount = 3;
	protected boolean m_bShowCamSettings = true;
	protected String m_strScript = "";

	/**
	 * Writes every setting as one "key=value" line ending in CRLF. The text is built in full
	 * before the file is opened, so a failure while building leaves any existing file untouched.
	 * Returns true only after the file has been written and closed.
	 */
	public boolean ExportSettings(String strFileName)
	{
		boolean bRet = false;
		try
		{
			StringBuilder cBuilder = new StringBuilder();

			cBuilder.append("Include sound=" + m_bSoundRecord + "\r\n");
			cBuilder.append("Resolution width=" + m_ptSize.x + "\r\n");
			cBuilder.append("Resolution height=" + m_ptSize.y + "\r\n");
			cBuilder.append("Encoder=" + m_nEncoder + "\r\n");
			cBuilder.append("Duration=" + m_nMaxDuration + "\r\n");
			cBuilder.append("Rescue count=" + m_nMaxRescueFilesCount + "\r\n");
			cBuilder.append("Rescue count after=" + m_nMaxRescueFilesCountAfter + "\r\n");
			cBuilder.append("Max folder size=" + getMaxFolderSize() + "\r\n");
			// The float default of 3 is written as "3.0". Float.valueOf reads that form back.
			cBuilder.append("Accelerometer rescue=" + m_fMaxG + "\r\n");
			cBuilder.append("Measure unit=" + m_nMeasureUnit + "\r\n");

			cBuilder.append("Add date=" + m_bAddDate + "\r\n");
			cBuilder.append("Add speed=" + m_bAddSpeed + "\r\n");
			cBuilder.append("Add GPS location=" + m_bAddGPSLocation + "\r\n");
			cBuilder.append("Only English subtitles=" + getSubTitlesOnlyEnglish() + "\r\n");
			cBuilder.append("Video output format=" + m_nVideoFormat + "\r\n");
			cBuilder.append("Bitrate=" + getBitRate() + "\r\n");
			cBuilder.append("Wake lock=" + getWakeLock() + "\r\n");
			cBuilder.append("Debug.log=" + m_bDebugLog + "\r\n");
			cBuilder.append("Move to background on start=" + m_nPauseToStop + "\r\n");
			cBuilder.append("Extended camera control=" + m_bExtCameraControl + "\r\n");
			cBuilder.append("White balance=" + m_strWB + "\r\n");
			cBuilder.append("Scene mode=" + m_strScene + "\r\n");
			cBuilder.append("Frame rates=" + m_nFrameRates + "\r\n");
			cBuilder.append("Exposure=" + m_nExposure + "\r\n");
			cBuilder.append("Anti banding=" + m_strAntiBanding + "\r\n");
			cBuilder.append("Color effect=" + m_strEffect + "\r\n");
			cBuilder.append("ISO=" + m_strISOValue + "\r\n");
			cBuilder.append("Auto exposure=" + m_strAutoExposure + "\r\n");
			cBuilder.append("Additional text=" + m_strAdditionalText + "\r\n");
			cBuilder.append("Turn off startstop sounds=" + m_bTurnOffSystemSound + "\r\n");
			cBuilder.append("Turnoff GPS=" + m_bTurnOffGPS + "\r\n");
			cBuilder.append("No title=" + m_bNoTitle + "\r\n");
			cBuilder.append("Main folder=" + CFilesHelper.getFolder(m_cApp) + "\r\n");
			cBuilder.append("Start on enter cardock=" + m_bStartOnEnterCarDock + "\r\n");
			cBuilder.append("Stop on exit cardock=" + m_bStopOnLeaveCarDock + "\r\n");
			cBuilder.append("No lockscreen=" + getUnLock() + "\r\n");
			cBuilder.append("Start on power on=" + m_bStartOnPowerOn + "\r\n");
			cBuilder.append("Keep aspect ratio=" + m_bKeepAspectRatio + "\r\n");
			cBuilder.append("Contrast=" + m_strContrast + "\r\n");
			cBuilder.append("Brightness=" + m_strBrightness + "\r\n");
			cBuilder.append("Saturation=" + m_strSaturation + "\r\n");
			cBuilder.append("Sharpness=" + m_strSharpness + "\r\n");
			// Colors are written as signed decimal ints. White, argb(255,255,255,255), is
			// 0xFFFFFFFF and is written as -1. The default background, argb(0,0,0,0), is written
			// as 0.
			cBuilder.append("Subtitle color=" + m_nSubTitleColor + "\r\n");
			cBuilder.append("Subtitle background color=" + m_nSubTitleBGColor + "\r\n");
			cBuilder.append("Time format 12 hour=" + m_b12Hour + "\r\n");
			cBuilder.append("Date format=" + m_nDateFormat + "\r\n");
			cBuilder.append("Localization=" + m_nLocalization + "\r\n");
			// This key is always written with an empty value.
			cBuilder.append("Stop record on phone call=" + "" + "\r\n");
			cBuilder.append("Show G-sensor data=" + m_bShowGSensor + "\r\n");
			cBuilder.append("Rescue key=" + m_nRescueOnKey + "\r\n");
			cBuilder.append("Focus mode=" + m_strFocusMode + "\r\n");
			cBuilder.append("White balance night=" + m_strWBNight + "\r\n");
			cBuilder.append("Scene mode night=" + m_strSceneNight + "\r\n");
			cBuilder.append("Exposure night=" + m_nExposureNight + "\r\n");
			cBuilder.append("Color effect night=" + m_strEffectNight + "\r\n");
			cBuilder.append("ISO night=" + m_strISOValueNight + "\r\n");
			cBuilder.append("Contrast night=" + m_strContrastNight + "\r\n");
			cBuilder.append("Brightness night=" + m_strBrightnessNight + "\r\n");
			cBuilder.append("Saturation night=" + m_strSaturationNight + "\r\n");
			cBuilder.append("Sharpness night=" + m_strSharpnessNight + "\r\n");
			// toMillis writes an epoch millisecond count, so the stored value carries the full
			// date as well as the time of day.
			cBuilder.append("Start night time=" + m_cStartNight.toMillis(false) + "\r\n");
			cBuilder.append("End night time=" + m_cEndNight.toMillis(false) + "\r\n");
			cBuilder.append("Enable night mode=" + m_bEnableNightMode + "\r\n");
			cBuilder.append("Auto night mode=" + m_bAutoNightMode + "\r\n");

			cBuilder.append("Audio bitrate=" + m_nAudioBitRate + "\r\n");
			cBuilder.append("Audio samplingrate=" + m_nSamplingRate + "\r\n");
			cBuilder.append("Audio encoder=" + m_nAudioEncoder + "\r\n");

			cBuilder.append("Alternative speed calc=" + m_bUseCoordinate + "\r\n");
			cBuilder.append("Reinit camera=" + m_bReinitCamera + "\r\n");

			cBuilder.append("System priority=" + m_bSystemPriority + "\r\n");

			cBuilder.append("Front resolution width=" + m_ptSizeFront.x + "\r\n");
			cBuilder.append("Front resolution height=" + m_ptSizeFront.y + "\r\n");
			cBuilder.append("Add altitude=" + m_bAddAltitude + "\r\n");
			cBuilder.append("Up side down=" + m_bUpSideDown + "\r\n");
			cBuilder.append("Show main window on preview long click=" + m_bShowMainWindowOnPreviewLongClick + "\r\n");

			cBuilder.append("Intelli pause=" + m_bIntelliPause + "\r\n");
			cBuilder.append("Write KML track=" + m_bWriteKMLTrack + "\r\n");
			cBuilder.append("Extra pause=" + m_nExtraPause + "\r\n");
			cBuilder.append("Show as gallery=" + m_bShowAsGallery + "\r\n");
			cBuilder.append("Snapshot count=" + m_nSnapshotCount + "\r\n");
			cBuilder.append("Snapshot delay=" + m_nSnapshotDelay + "\r\n");
			cBuilder.append("Autostart delay=" + m_nAutoStartDelayMS + "\r\n");
			cBuilder.append("Old playback=" + m_bOldPlay + "\r\n");
			cBuilder.append("Round to integer=" + m_bRoundToInt + "\r\n");
			cBuilder.append("Resolution width night=" + m_ptSizeNight.x + "\r\n");
			cBuilder.append("Resolution height night=" + m_ptSizeNight.y + "\r\n");
			cBuilder.append("Bitrate night=" + getBitRateNight() + "\r\n");

			cBuilder.append("Photo width=" + m_ptPhotoSize.x + "\r\n");
			cBuilder.append("Photo height=" + m_ptPhotoSize.y + "\r\n");
			cBuilder.append("Preview click action=" + m_nPreviewClickAction + "\r\n");
			cBuilder.append("Force AF=" + m_bForceAF + "\r\n");
			cBuilder.append("Focus mode photo=" + m_strFocusModePhoto + "\r\n");
			cBuilder.append("Reinit camera photo=" + m_bReinitCameraPhoto + "\r\n");
			cBuilder.append("Video stabilization=" + m_bVideoStab + "\r\n");
			cBuilder.append("Proximity action=" + m_nProximityAction + "\r\n");
			cBuilder.append("Beep on start move=" + m_bBeepOnMove + "\r\n");
			cBuilder.append("Record on start move=" + m_bStartOnMove + "\r\n");
			cBuilder.append("Mute on call=" + m_bMuteOnCall + "\r\n");
			cBuilder.append("Use overlay=" + m_bUseOverlay + "\r\n");
			cBuilder.append("Use autoexposure=" + m_bUseAE + "\r\n");
			cBuilder.append("Sort last first=" + m_bSortLastFirst + "\r\n");
			// For example, the default argb(255,192,255,192) is 0xFFC0FFC0 and is written as
			// -4128832.
			cBuilder.append("Track color=" + m_nTrackColor + "\r\n");
			cBuilder.append("Current track color=" + m_nSelTrackColor + "\r\n");
			cBuilder.append("Track line width=" + m_nTrackWidth + "\r\n");
			cBuilder.append("Current track line width=" + m_nSelTrackWidth + "\r\n");
			cBuilder.append("Marker size=" + m_nMarkerSize + "\r\n");
			cBuilder.append("Marker color=" + m_nMarkerColor + "\r\n");
			cBuilder.append("Main map size=" + m_nMapSize + "\r\n");
			cBuilder.append("Use geocoding=" + m_bUseGeoCoding + "\r\n");
			cBuilder.append("Geocode provider=" + m_nGeoProvider + "\r\n");
			cBuilder.append("Show camera settings=" + m_bShowCamSettings + "\r\n");
			cBuilder.append("Set permission=" + CFilesHelper.getPermissionEnable() + "\r\n");
			cBuilder.append("Address field count=" + m_nAdressFieldCount + "\r\n");
			cBuilder.append("MTK65xx=" + m_bMTK65xx + "\r\n");
			cBuilder.append("Tasker enable=" + m_bTaskerEnable + "\r\n");
			cBuilder.append("Only IFrames=" + m_bOnlyIframes + "\r\n");
			// If m_cMPGWriter is null, this line throws before anything is written, and the export
			// returns false.
			cBuilder.append("ChangeUV=" + m_cMPGWriter.m_bChangeUV + "\r\n");
			cBuilder.append("Audio source=" + m_cMPGWriter.m_nAudioSource + "\r\n");
			cBuilder.append("AGC off=" + m_cMPGWriter.m_bAGCOff + "\r\n");
			cBuilder.append("Audio latency=" + m_cMPGWriter.m_lAudioLatency + "\r\n");
			cBuilder.append("Color format=" + m_cMPGWriter.m_nCodecColorFormat + "\r\n");
			cBuilder.append("ChangeXY=" + m_bChangeXY + "\r\n");
			cBuilder.append("Camera script=" + m_strScript + "\r\n");
			cBuilder.append("Show toast=" + m_bShowNotifications + "\r\n");
			cBuilder.append("LED path=" + LEDControl.m_strLEDName + "\r\n");
			cBuilder.append("YOffset=" + m_cMPGWriter.m_nYOffset + "\r\n");
			cBuilder.append("UVOffset=" + m_cMPGWriter.m_nUVOffset + "\r\n");
			cBuilder.append("LED brightness=" + LEDControl.BRIGHTNESS + "\r\n");
			cBuilder.append("Always show notification=" + m_bShowNotifyAlways + "\r\n");
			cBuilder.append("Show notification at boot=" + m_bShowNotifyAtBoot + "\r\n");
			cBuilder.append("Use native camera=" + m_bUseNativeCamera + "\r\n");
			cBuilder.append("Turn off filmstrip=" + m_bTurnOffFilmStrip);

			// The overlay settings are appended as one block of text after all the other keys.
			cBuilder.append(m_cOverlaySettings.ExportSettings() + "\r\n");

			// FileWriter replaces any existing file at this path rather than appending to it.
			FileWriter cFile = new FileWriter(strFileName);
			cFile.write(cBuilder.toString());
			cFile.close();

			bRet = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		} 
		return bRet;
	} 

	// Sets the field named strField by reflection from the map value stored under strKey
	private void SetSettingsValue(HashMap<String,String> cMap, String strKey, String strField)
	{
		try
		{
			String strValue = cMap.get(strKey);
			if (strValue != null)
			{
				// getDeclaredField only finds fields declared in the runtime class itself. A name
				// that is not declared there throws NoSuchFieldException, which is caught below,
				// and nothing changes.
				Field cField = this.getClass().getDeclaredField(strField);
				// This is needed because most of the target fields are private, for example
				// m_strWB.
				cField.setAccessible(true);					
				// Strings are stored as given, including an empty value.
				if (cField.getType() == String.class) 
					cField.set(this,strValue);
				else{
					// Only int, boolean, long and float fields are converted. Fields of any other
					// type, such as Point or Time, are left unchanged without any error.
					if (cField.getGenericType() == int.class) 
						cField.setInt(this, Integer.valueOf(strValue));
					if (cField.getGenericType() == boolean.class) 
						cField.setBoolean(this, Boolean.valueOf(strValue));
					if (cField.getGenericType() == long.class) 
						cField.setLong(this, Long.valueOf(strValue));
					if (cField.getGenericType() == float.class) 
						cField.setFloat(this, Float.valueOf(strValue));
				}	
			}	
		}
		catch(Exception ex)
		{
			// Each key is applied on its own, so one bad value does not stop the keys set by later
			// calls.
			ex.printStackTrace();
		} 
	}

	/**
	 * Reads settings.txt from the app's main folder. ExportSettings, by contrast, takes any file
	 * name, so a file exported elsewhere is not read by this overload.
	 */
	public boolean ImportSettings()
	{
		String strFileName = CFilesHelper.getFolder(m_cApp)+"/settings.txt";
		return ImportSettings(strFileName);
	}	
}
