package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;
import java.io.RandomAccessFile;
import java.util.HashMap;
import welretro.common.CFilesHelper;
import welretro.common.LEDControl;
import welretro.common.MpegWriter;
import welretro.common.OBDManager;

/**
 * One object serves as broadcast receiver and as surface, recorder, location, sensor, click,
 * camera and OBD listener, so all of those callbacks share the fields below.
 */
@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver
		implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener,
		MediaRecorder.OnErrorListener, LocationListener, SensorEventListener, View.OnClickListener,
		View.OnLongClickListener, Camera.PictureCallback, Camera.PreviewCallback, OBDManager.OBDSensorListener{

	
	public CRootApp m_cApp=null;
	/** Capture size */
	protected Point m_ptSize = new Point(320, 240);
	/** Capture front camera size */
	protected Point m_ptSizeFront = new Point(320, 240);
	/** Capture size in night mode */
	protected Point m_ptSizeNight = new Point(320, 240);
	/** Capture sound */
	protected boolean m_bSoundRecord=true;
	/** Current selected camera */
	public int m_nCurCamera=0;
	/** Audiomanager from system */
	private AudioManager m_cAudioManager=null;
	/** Is sound muted (or was) */
	private boolean m_bMuted=false;
	/** Turn off system start stop sound */
	protected boolean m_bTurnOffSystemSound=true;
	/** Telephony manager for handling telephony events */
	private TelephonyManager m_cTelManager=null;
	/** Overlay settings */
	protected COverlayItemSettings m_cOverlaySettings=new COverlayItemSettings();
	/** Beginning of the night mode */
	protected Time m_cStartNight=new Time();
	/** End of the night mode */
	protected Time m_cEndNight=new Time(); 
	/** Counter for mute timeouts if on in other app */
	private int m_nMuteTimeOut=-1;
	/** Snapshot size */
	protected Point m_ptPhotoSize=new Point(640, 480);
	/** SDK version */
	protected int m_nSDK=0;
	/** Exynos */
	protected int m_nExynos=0;
	/** Mute on call */
	protected boolean m_bMuteOnCall=true;
	/** Old Ringer mode */
	private int m_nOldRingerMode=-1;
	/** Address field count */
	private int m_nAdressFieldCount=3;
	/** MPG Writer */
	public MpegWriter m_cMPGWriter= new MpegWriter(this);
	/** Show non removable notify */
	protected boolean m_bShowNotifyAlways=false;
	/** Show notification icon at boot */
	protected boolean m_bShowNotifyAtBoot=false;
	/** Volume of stream 7 before muting */
	private int m_nLastSoundVolume=0;

	
	/** Reads settings from selected file
	 * 
	 * @param strFileName - name of file to import
	 * @return success
	 */
	public boolean ImportSettings(String strFileName)
	{
		// Settings are "key=value" lines split on CRLF. Keys not in the file keep their current
		// values. A value that fails to parse is skipped silently and the field keeps its value.
		boolean bOK=false;
		try
		{
			RandomAccessFile cFile=new RandomAccessFile(strFileName, "r");
			// The file length is cast to int, so the whole file is read into memory at once.
			byte[] byArData=new byte[(int) cFile.length()];
			cFile.read(byArData);
			// The bytes are decoded with the platform default charset.
			String[] strArFields=new String(byArData).split("\r\n");
			cFile.close();
			
			HashMap<String,String> cMap=new HashMap<String, String>();
			for (int n=0;n<strArFields.length;n++)
			{
				// Splitting at the first '=' lets values contain '=' themselves. For "A=b=c" the
				// key is "A" and the value is "b=c". Lines without '=' are ignored, and a repeated
				// key keeps its last value.
				int nPos=strArFields[n].indexOf('=');
				if (nPos!=-1)
				{
					cMap.put(strArFields[n].substring(0,nPos),strArFields[n].substring(nPos+1));
				}
			}
			
			SetSettingsValue(cMap, "Include sound", "m_bSoundRecord");
			String strRes=cMap.get("Resolution height");
			if (strRes!=null)
			{
				try
				{
					m_ptSize.y=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			strRes=cMap.get("Resolution width");
			if (strRes!=null)
			{
				try
				{
					m_ptSize.x=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}

			SetSettingsValue(cMap, "Encoder", "m_nEncoder");
			SetSettingsValue(cMap, "Duration", "m_nMaxDuration");
			SetSettingsValue(cMap, "Rescue count", "m_nMaxRescueFilesCount");
			SetSettingsValue(cMap, "Rescue count after", "m_nMaxRescueFilesCountAfter");
			
			strRes=cMap.get("Max folder size");
			if (strRes!=null)
			{
				try
				{
					setMaxFolderSize(Long.valueOf(strRes));
				}
				catch (Exception e)
				{
	
				}
			}
			SetSettingsValue(cMap, "Accelerometer rescue", "m_fMaxG");
			SetSettingsValue(cMap, "Measure unit", "m_nMeasureUnit");
			SetSettingsValue(cMap, "Add date", "m_bAddDate");
			SetSettingsValue(cMap, "Add speed", "m_bAddSpeed");
			SetSettingsValue(cMap, "Add GPS location", "m_bAddGPSLocation");
			// Boolean.valueOf never throws: any value other than "true" (any case) sets false, so
			// these try blocks only guard the setter.
			strRes=cMap.get("Only English subtitles");
			if (strRes!=null)
			{
				try
				{
					setSubTitlesOnlyEnglish(Boolean.valueOf(strRes));
				}
				catch (Exception e)
				{
	
				}
			}
			SetSettingsValue(cMap, "Video output format", "m_nVideoFormat");
			strRes=cMap.get("Bitrate");
			if (strRes!=null)
			{
				try
				{
					setBitRate(Integer.valueOf(strRes));
				}
				catch (Exception e)
				{
	
				}
			}
			strRes=cMap.get("Wake lock");
			if (strRes!=null)
			{
				try
				{
					setWakeLock(Boolean.valueOf(strRes));
				}
				catch (Exception e)
				{
	
				}
			}

			SetSettingsValue(cMap, "Debug.log", "m_bDebugLog");
			SetSettingsValue(cMap, "Pause to exit", "m_nPauseToStop");
			SetSettingsValue(cMap, "Extended camera control", "m_bExtCameraControl");
			SetSettingsValue(cMap, "White balance", "m_strWB");
			SetSettingsValue(cMap, "Scene mode", "m_strScene");
			SetSettingsValue(cMap, "Frame rates", "m_nFrameRates");
			SetSettingsValue(cMap, "Exposure", "m_nExposure");
			SetSettingsValue(cMap, "Anti banding", "m_strAntiBanding");
			SetSettingsValue(cMap, "Color effect", "m_strEffect");
			SetSettingsValue(cMap, "ISO", "m_strISOValue");
			SetSettingsValue(cMap, "Auto exposure", "m_strAutoExposure");
			SetSettingsValue(cMap, "Additional text", "m_strAdditionalText");
			SetSettingsValue(cMap, "Turn off startstop sounds", "m_bTurnOffSystemSound");
			SetSettingsValue(cMap, "Turnoff GPS", "m_bTurnOffGPS");
			SetSettingsValue(cMap, "No title", "m_bNoTitle");
			// The folder is passed on as written, with no parsing or check.
			strRes=cMap.get("Main folder");
			if (strRes!=null)
			{
				CFilesHelper.setFolder(strRes);
			}
			SetSettingsValue(cMap, "Start on enter cardock", "m_bStartOnEnterCarDock");
			SetSettingsValue(cMap, "Stop on exit cardock", "m_bStopOnLeaveCarDock");
			strRes=cMap.get("No lockscreen");
			if (strRes!=null)
			{
				try
				{
					setUnLock(Boolean.valueOf(strRes));
				}
				catch (Exception e)
				{
	
				}
			}
			SetSettingsValue(cMap, "Start on power on", "m_bStartOnPowerOn");
			SetSettingsValue(cMap, "Keep aspect ratio", "m_bKeepAspectRatio");
			SetSettingsValue(cMap, "Contrast", "m_strContrast");
			SetSettingsValue(cMap, "Brightness", "m_strBrightness");
			SetSettingsValue(cMap, "Saturation", "m_strSaturation");
			SetSettingsValue(cMap, "Sharpness", "m_strSharpness");
			SetSettingsValue(cMap, "Subtitle color", "m_nSubTitleColor");
			SetSettingsValue(cMap, "Subtitle background color", "m_nSubTitleBGColor");
			SetSettingsValue(cMap, "Time format 12 hour", "m_b12Hour");
			SetSettingsValue(cMap, "Date format", "m_nDateFormat");
			SetSettingsValue(cMap, "Localization", "m_nLocalization");
			SetSettingsValue(cMap, "Stop record on phone call", "m_bStopOnTelephonyCall");
			SetSettingsValue(cMap, "Show G-sensor data", "m_bShowGSensor");
			SetSettingsValue(cMap, "Rescue key", "m_nRescueOnKey");
			SetSettingsValue(cMap, "Focus mode", "m_strFocusMode");
			SetSettingsValue(cMap, "White balance night", "m_strWBNight");
			SetSettingsValue(cMap, "Scene mode night", "m_strSceneNight");
			SetSettingsValue(cMap, "Exposure night", "m_nExposureNight");
			SetSettingsValue(cMap, "Color effect night", "m_strEffectNight");
			SetSettingsValue(cMap, "ISO night", "m_strISOValueNight");
			SetSettingsValue(cMap, "Contrast night", "m_strContrastNight");
			SetSettingsValue(cMap, "Brightness night", "m_strBrightnessNight");
			SetSettingsValue(cMap, "Saturation night", "m_strSaturationNight");
			SetSettingsValue(cMap, "Sharpness night", "m_strSharpnessNight");
			SetSettingsValue(cMap, "Snapshot count", "m_nSnapshotCount");
			SetSettingsValue(cMap, "Snapshot delay", "m_nSnapshotDelay");
			
			// Night start and end are stored as millisecond values for Time.set(long).
			strRes=cMap.get("Start night time");
			if (strRes!=null)
			{
				try
				{
					m_cStartNight.set(Long.valueOf(strRes));
				}
				catch (Exception e)
				{
	
				}
			}
			strRes=cMap.get("End night time");
			if (strRes!=null)
			{
				try
				{
					m_cEndNight.set(Long.valueOf(strRes));
				}
				catch (Exception e)
				{
	
				}
			}
			SetSettingsValue(cMap, "Enable night mode", "m_bEnableNightMode");
			SetSettingsValue(cMap, "Auto night mode", "m_bAutoNightMode");
			SetSettingsValue(cMap, "Audio bitrate", "m_nAudioBitRate");
			SetSettingsValue(cMap, "Audio samplingrate", "m_nSamplingRate");
			SetSettingsValue(cMap, "Audio encoder", "m_nAudioEncoder");
			SetSettingsValue(cMap, "Alternative speed calc", "m_bUseCoordinate");
			SetSettingsValue(cMap, "Reinit camera", "m_bReinitCamera");
			SetSettingsValue(cMap, "Rescue on preview click", "m_bSaveRescueOnPreviewClick");
			SetSettingsValue(cMap, "System priority", "m_bSystemPriority");
			strRes=cMap.get("Front resolution width");
			if (strRes!=null)
			{
				try
				{
					m_ptSizeFront.x=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			strRes=cMap.get("Front resolution height");
			if (strRes!=null)
			{
				try
				{
					m_ptSizeFront.y=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			SetSettingsValue(cMap, "Add altitude", "m_bAddAltitude");
			SetSettingsValue(cMap, "Up side down", "m_bUpSideDown");
			SetSettingsValue(cMap, "Show main window on preview long click", "m_bShowMainWindowOnPreviewLongClick");
			SetSettingsValue(cMap, "Intelli pause", "m_bIntelliPause");
			SetSettingsValue(cMap, "Write KML track", "m_bWriteKMLTrack");
			SetSettingsValue(cMap, "Extra pause", "m_nExtraPause");
			SetSettingsValue(cMap, "Show as gallery", "m_bShowAsGallery");
			SetSettingsValue(cMap, "Autostart delay", "m_nAutoStartDelayMS");
			SetSettingsValue(cMap, "Old playback", "m_bOldPlay");
			SetSettingsValue(cMap, "Round to integer", "m_bRoundToInt");
			SetSettingsValue(cMap, "Preview click action", "m_nPreviewClickAction");
			SetSettingsValue(cMap, "Force AF", "m_bForceAF");
			SetSettingsValue(cMap, "Focus mode photo", "m_strFocusModePhoto");
			SetSettingsValue(cMap, "Reinit camera photo", "m_bReinitCameraPhoto");
			SetSettingsValue(cMap, "Video stabilization", "m_bVideoStab");
			SetSettingsValue(cMap, "Proximity action", "m_nProximityAction");
			SetSettingsValue(cMap, "Beep on start move", "m_bBeepOnMove");
			SetSettingsValue(cMap, "Record on start move", "m_bStartOnMove");
			SetSettingsValue(cMap, "Mute on call", "m_bMuteOnCall");
			SetSettingsValue(cMap, "Use overlay", "m_bUseOverlay");
			SetSettingsValue(cMap, "Use autoexposure", "m_bUseAE");
			SetSettingsValue(cMap, "Sort last first", "m_bSortLastFirst");
			SetSettingsValue(cMap, "Track color", "m_nTrackColor");
			SetSettingsValue(cMap, "Current track color", "m_nSelTrackColor");
			SetSettingsValue(cMap, "Track line width", "m_nTrackWidth");
			SetSettingsValue(cMap, "Current track line width", "m_nSelTrackWidth");
			SetSettingsValue(cMap, "Marker size", "m_nMarkerSize");
			SetSettingsValue(cMap, "Marker color", "m_nMarkerColor");
			SetSettingsValue(cMap, "Main map size", "m_nMapSize");
			SetSettingsValue(cMap, "Use geocoding", "m_bUseGeoCoding");
			SetSettingsValue(cMap, "Geocode provider", "m_nGeoProvider");
			SetSettingsValue(cMap, "Show camera settings", "m_bShowCamSettings");
			SetSettingsValue(cMap, "Address field count", "m_nAdressFieldCount");
			SetSettingsValue(cMap, "Force use front camera", "m_bForceFrontCamera");
			SetSettingsValue(cMap, "MTK65xx", "m_bMTK65xx");
			SetSettingsValue(cMap, "Tasker enable", "m_bTaskerEnable");
			SetSettingsValue(cMap, "Only IFrames", "m_bOnlyIframes");
			SetSettingsValue(cMap, "ChangeXY", "m_bChangeXY");
			SetSettingsValue(cMap, "Camera script", "m_strScript");
			SetSettingsValue(cMap, "Show toast", "m_bShowNotifications");
			SetSettingsValue(cMap, "Use native camera", "m_bUseNativeCamera");
			SetSettingsValue(cMap, "Turn off filmstrip", "m_bTurnOffFilmStrip");
			// Unlike the other keys, a missing "LED path" entry resets the LED name to empty
			// rather than keeping the old value.
			strRes=cMap.get("LED path");
			if (strRes!=null)
			{
				LEDControl.m_strLEDName=strRes;
			}
			else
				LEDControl.m_strLEDName="";
			
			// An empty LED name sets the model to -1. Any configured path sets Integer.MAX_VALUE.
			if (LEDControl.m_strLEDName.length()==0)
			{
				LEDControl.m_nModel=-1;
			}
			else
			{
				LEDControl.m_nModel=Integer.MAX_VALUE;
			}

			// This must come after the "Address field count" entry, which names
			// m_nAdressFieldCount, so the imported count is applied here.
			setAddressFieldCount(m_nAdressFieldCount);
			strRes=cMap.get("ChangeUV");
			if (strRes!=null)
			{
				try
				{
					m_cMPGWriter.m_bChangeUV=Boolean.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			strRes=cMap.get("Audio latency");
			if (strRes!=null)
			{
				try
				{
					m_cMPGWriter.m_lAudioLatency=Long.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			
			strRes=cMap.get("Color format");
			if (strRes!=null)
			{
				try
				{
					m_cMPGWriter.m_nCodecColorFormat=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			
			strRes=cMap.get("Set permission");
			if (strRes!=null)
			{
				try
				{
					CFilesHelper.setPermissionEnable(Boolean.valueOf(strRes));
				}
				catch (Exception e)
				{
	
				}
			}
			
			strRes=cMap.get("Resolution height night");
			if (strRes!=null)
			{
				try
				{
					m_ptSizeNight.y=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			strRes=cMap.get("Resolution width night");
			if (strRes!=null)
			{
				try
				{
					m_ptSizeNight.x=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			
			strRes=cMap.get("Bitrate night");
			if (strRes!=null)
			{
				try
				{
					setBitRateNight(Integer.valueOf(strRes));
				}
				catch (Exception e)
				{
	
				}
			}
			
			strRes=cMap.get("Photo height");
			if (strRes!=null)
			{
				try
				{
					m_ptPhotoSize.y=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			strRes=cMap.get("Photo width");
			if (strRes!=null)
			{
				try
				{
					m_ptPhotoSize.x=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			
			strRes=cMap.get("YOffset");
			if (strRes!=null)
			{
				try
				{
					m_cMPGWriter.m_nYOffset=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			
			strRes=cMap.get("UVOffset");
			if (strRes!=null)
			{
				try
				{
					m_cMPGWriter.m_nUVOffset=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}
			
			// This key is looked up with a trailing '='. The parser above cuts keys at the first
			// '=', so the key must match that spelling exactly to be found.
			strRes=cMap.get("Audio source=");
			if (strRes!=null)
			{
				try
				{
					m_cMPGWriter.m_nAudioSource=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}

			strRes=cMap.get("AGC off=");
			if (strRes!=null)
			{
				try
				{
					m_cMPGWriter.m_bAGCOff=Boolean.valueOf(strRes);
				}
				catch (Exception e)
				{
	
				}
			}

			
			strRes=cMap.get("LED brightness");
			if (strRes!=null)
			{
				try
				{
					LEDControl.BRIGHTNESS=Integer.valueOf(strRes);
				}
				catch (Exception e)
				{

				}
			}
			strRes=cMap.get("Always show notification");
			if (strRes!=null)
			{
				try
				{
					m_bShowNotifyAlways=Boolean.valueOf(strRes);
				}
				catch (Exception e)
				{

				}
			}
			strRes=cMap.get("Show notification at boot");
			if (strRes!=null)
			{
				try
				{
					m_bShowNotifyAtBoot=Boolean.valueOf(strRes);
				}
				catch (Exception e)
				{

				}
			}

			// Overlay settings read their own keys from the same map.
			m_cOverlaySettings.ImportSettings(cMap);
			// If this toast throws, for example when m_cApp is null, every setting above is
			// already applied, but the method still returns false.
			Toast.makeText(m_cApp, m_cApp.getResources().getText(R.string.ImportedSettings),
							Toast.LENGTH_SHORT).show();
			UpdateSensorsState();
			bOK=true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Sensor state is refreshed on both paths, since a failure part way through may have
			// changed some settings already.
			UpdateSensorsState();
		}
		// True only when the file was read and every step up to the toast ran without an
		// exception.
		return bOK;
	}
	private boolean IsSoundRecording() {
		boolean bOK=true;
		// m_cTelManager must be set before this is called. An active or ringing call always
		// disables sound when m_bMuteOnCall is set, whatever the camera.
		if ( m_cTelManager.getCallState()!=TelephonyManager.CALL_STATE_IDLE &&
				 m_bMuteOnCall)
		{
			bOK=false;//Disable sound on call
		}
		else
		{
			// The front camera records sound even when m_bSoundRecord is false.
			if (m_nCurCamera==Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				bOK=true;//Camera 1 always records sound
			}
			else
			{
				bOK=m_bSoundRecord;
			}
		}
		return bOK;
	}

	/**
	 * Mute system sound while recording.
	 */
	public void MuteSound()
	{
		// The m_bMuted guard matters: a second call while muted would otherwise save the already
		// zeroed volume of stream 7 as m_nLastSoundVolume, and unmuting would then leave it at 0.
		if ((m_bTurnOffSystemSound==true) && (m_bMuted==false) && m_cTelManager.getCallState()==TelephonyManager.CALL_STATE_IDLE)
		{
			Log.e("VideoReg","Muting sounds");
			//media = 3; ring = 2; system=1; 7 = hidden system enforced stream
			if (m_nSDK>14)
			{
				m_nLastSoundVolume = m_cAudioManager.getStreamVolume(7);
				m_cAudioManager.setStreamVolume (7, 0, 0);
			}
			m_cAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			if (m_nExynos>0)
			{
				if (m_nSDK>=14)
				{
					// The saved ringer mode is restored by UnMuteSound only when it is 0 or above;
					// -1 means it was never saved.
					m_nOldRingerMode=m_cAudioManager.getRingerMode();
					m_cAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				}
				else
					m_cAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			}
			m_bMuted=true;
			// A mute timeout of 0 means muted with the counter started; UnMuteSound puts it back
			// to -1.
			m_nMuteTimeOut=0;
		}
	}
	/**
	 * Unmute all audio streams muted previously.
	 */
	private void UnMuteSound()
	{
		// Does nothing unless MuteSound actually muted, so unmatched calls leave the user's
		// volumes alone.
		if (m_bMuted)
		{
			Log.e("CameraView", "Unmuting streams");
			// This must follow the same SDK test as MuteSound; m_nLastSoundVolume is only saved
			// when that test held there.
			if (m_nSDK>14)
				m_cAudioManager.setStreamVolume (7, m_nLastSoundVolume,0);
			if (m_nExynos>0)
			{
				if (m_nSDK>=14)
				{
					// Ringer mode is restored first, then the ring stream is adjusted with
					// direction 0 and no flags.
					if (m_nOldRingerMode>=0)
						m_cAudioManager.setRingerMode(m_nOldRingerMode);
					m_cAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,0,0);
				}
				else
					m_cAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			}
			m_cAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			// Clears the flag last, so a later MuteSound saves fresh volumes again.
			m_bMuted=false;
			m_nMuteTimeOut=-1;
		}
	}
	
}
