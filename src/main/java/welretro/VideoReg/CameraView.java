/*
 * Records car video through one Android camera, using either MediaRecorder or the MpegWriter
 * overlay path, and writes SRT, KML and parameter-log files beside each clip. A one-second timer
 * task is posted to the Handler of the constructing thread. It builds two subtitle rows from GPS,
 * OBD and accelerometer data, appends one cue, and drives the mute, power-loss and clip counters.
 * A clip runs StartRecord → PrepareRecorder → start, rotates through onInfo or
 * RestartRecordOverlay, and ends in StopRecord, whose SaveSubTitles hands the text to a writer
 * thread. PrepareCamera picks the day or night setting pairs through IsNightMode, and most entry
 * points synchronize on this object.
 */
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
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Toast;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import welretro.common.BackGroundService;
import welretro.common.InvokeHelper;
import welretro.common.RecordService;
import welretro.common.ScriptCompile;
import pt.lighthouselabs.obd.commands.ObdCommand;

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
	
	/**
	 * Unit codes kept in m_nMeasureUnit. getSpeed, getSpeedString and getAltitudeString switch on
	 * them, and any value other than MILES or KNOTS is treated the same as METERS.
	 */
	public static final int METERS = 0;
	public static final int MILES = 1;
	public static final int KNOTS = 2;
	/**
	 * Static helper for writing through the content resolver, replaced each time a CameraView is
	 * built. PrepareRecorder and SaveSubTitresThread use it whenever IsKitKatWrite returns true.
	 */
	public static KitKatFile m_cKKHelper = null;
	/**
	 * Application object that owns this view. It supplies resources, system services and windows,
	 * and it starts recording from the background activity when the main window is not showing.
	 */
	public CRootApp m_cApp = null;
	/**
	 * Recorder for the clip in progress on the MediaRecorder path. PrepareRecorder creates it.
	 * StopRecord, RescueVideo, onInfo, RestartRecord, RestartRecordingOnError and StartPreview
	 * release it and set it back to null, so null means no MediaRecorder clip is open.
	 */
	private MediaRecorder m_cRecorder = null;
	
	/**
	 * Recording size for the rear camera by day. When m_nCurCamera is 1 the front size is used
	 * instead, and when the last PrepareCamera chose night mode the night size is used.
	 * AutoConfigure and ReadPrefs replace the 320x240 defaults.
	 */
	protected Point m_ptSize = new Point(320, 240);
	protected Point m_ptSizeFront = new Point(320, 240);
	protected Point m_ptSizeNight = new Point(320, 240);
	
	/**
	 * MediaRecorder video encoder constant passed to setVideoEncoder and to MpegWriter.Start.
	 * AutoConfigure takes it from the high-quality camcorder profile.
	 */
	protected int m_nEncoder = 1;
	protected boolean m_bSoundRecord = true;
	private boolean m_bStarted = false;
	/**
	 * Clip length in seconds. PrepareRecorder passes it to setMaxDuration multiplied by 1000. The
	 * timer compares m_nRecordTime against it for the overlay path, which has no recorder-side
	 * limit.
	 */
	protected int m_nMaxDuration = 60;
	
	/**
	 * Scratch Time reused by IsNightMode, getNewFileName, getNewFileNameJPG, getSubTitreRow1 and
	 * CalcRiseSetSunTime. Each of them sets it to now before reading it.
	 */
	private Time m_cCurTime = new Time();
	/**
	 * Seconds into the current clip, used for SRT cue times. AddNewSubTitles advances it by one
	 * per cue, and PrepareRecorder and both SaveSubTitles overloads reset it to 0.
	 */
	private long m_lSrtTime = 0;
	private int m_nSrtIndex = 0;
	/**
	 * Wall-clock milliseconds of the last accelerometer rescue. onSensorChanged needs more than
	 * 30000 ms to have passed since this value before it triggers another.
	 */
	private long m_lLastRescueTime = 0;
	private SensorManager m_cSensorManager = null;
	
	protected LocationManager m_cLocManager = null;
	
	/**
	 * Extended camera control. When true, the app's own camera is handed to MediaRecorder rather
	 * than released before recording. AutoConfigure turns it on whenever a camcorder profile is
	 * found.
	 */
	protected boolean m_bExtCameraControl = false;

	/**
	 * The open camera, or null. InitCamera sets it and ReleaseCamera clears it. Several capability
	 * queries open and close it around their reads when asked to.
	 */
	private Camera m_cCamera = null;
	
	/**
	 * Parameters read back after the last PrepareCamera. StartPreview reapplies them on some
	 * models, and they are written to the per-clip parameter log.
	 */
	private Camera.Parameters m_cCamParam = null; 
	/**
	 * Day camera settings. An empty string means nothing chosen yet. InitCamera fills empty ones
	 * from the camera's current values, and PrepareCamera applies them outside night hours.
	 */
	private String m_strWB = ""; 
	private String m_strScene = "";
	private String m_strAntiBanding = "";
	private String m_strEffect = "";
	private String m_strISOValue = "";
	private String m_strFocusMode = "";
	private String m_strAutoExposure = "";
	private int m_nFrameRates = 0;
	private int m_nExposure = 0;
	/**
	 * Index passed to Camera.open. Index 1 selects the front-camera size and always records audio,
	 * and SwitchCamera cycles this index.
	 */
	public int m_nCurCamera = 0;
	private AudioManager m_cAudioManager = null;
	/**
	 * True while the changes made by MuteSound are in effect. UnMuteSound acts only when this is
	 * set.
	 */
	private boolean m_bMuted = false;
	public boolean m_bTurnOffGPS = false;
	/**
	 * When true, MuteSound silences system sounds around recording starts and stops. When false,
	 * the overlay path plays a start sound instead.
	 */
	protected boolean m_bTurnOffSystemSound = true;
	protected boolean m_bNoTitle = false;
	/**
	 * How many recent clips m_strArLastFiles keeps, which is also how many a rescue moves. The
	 * "after" count is how many following clips an accelerometer rescue writes straight into
	 * Rescue.
	 */
	protected int m_nMaxRescueFilesCount = 2;
	protected int m_nMaxRescueFilesCountAfter = 0;
	/**
	 * Paths of the most recent clips, oldest first, trimmed to m_nMaxRescueFilesCount after each
	 * start. The last entry names the clip being written; SaveSubTitles uses it to place the .srt,
	 * and RescueVideo moves the whole list into the Rescue folder.
	 */
	private Vector <String> m_strArLastFiles = new Vector <String>(); 
	
	protected int m_nMeasureUnit = METERS;
	/**
	 * Seconds to keep recording after external power is lost. onReceive copies it into
	 * m_nSecondsToStop. A value of -1 or 0 means the countdown never runs, because the timer only
	 * counts values above 0.
	 */
	protected int m_nPauseToStop = -1;
	private int m_nSecondsToStop = -1;
	
	/**
	 * Alternative speed: when true, UpdateLocation derives speed from successive coordinates, and
	 * onLocationChanged no longer takes GPS-reported speed.
	 */
	protected boolean m_bUseCoordinate = false;
	/**
	 * Previous Cartesian position used by the coordinate-based speed in UpdateLocation, -9999
	 * until the first fix. As in every location field, -9999 means unknown and is tested by
	 * equality.
	 */
	private double m_fLastX = -9999;
	private double m_fLastY = -9999;
	private double m_fLastZ = -9999;
	/**
	 * Constants of the geodetic conversion in UpdateLocation. m_fE is derived as 2·m_fAlpha −
	 * m_fAlpha², and m_fRZ is the R in N = R / √(1 − m_fE·sin²φ).
	 */
	private double m_fAlpha = 3.3528036437928677E-3;
	private double m_fE = 2*m_fAlpha-m_fAlpha*m_fAlpha;
	private double m_fRZ = 6378136.0;
	/**
	 * Latest fix from onLocationChanged. The timer task resets every location field to -9999 once
	 * more than 10 ticks pass without a new fix.
	 */
	protected double m_dLatitude = -9999;
	protected double m_dLongitude = -9999;
	private float m_fAltitude = -9999;
	/**
	 * Speed in metres per second, or -9999 when unknown. It comes from GPS, from coordinate
	 * differences, or from OBD after conversion from km/h.
	 */
	private float m_fSpeed = -9999;
	/**
	 * Daemon timer that runs m_cAddSRTTimerTask every second, from construction until
	 * ReleaseAndStop cancels it.
	 */
	private Timer m_cAddGPSDataTimer = new Timer(true);
	
	/**
	 * Acceleration threshold in G above gravity for an automatic rescue. onSensorChanged ignores
	 * it unless it is above 0.3. UpdateLocation treats 30 percent of it as the calm-car limit for
	 * IntelliPause.
	 */
	protected float m_fMaxG = 3;
	
		
	/**
	 * Folder-size keeper. AdjustFolderSize is called after each clip ends, and its maximum comes
	 * from prefs through setMaxFolderSize.
	 */
	private CFilesHelper m_cDirHelper = null;
	/**
	 * SRT text collected for the current clip. SaveSubTitles hands it to a writer thread and
	 * replaces it with a new builder.
	 */
	private StringBuilder m_cSubTitleBuilder = new StringBuilder();
	
	/**
	 * Number of SaveSubTitresThread instances still running. Each thread increments it on entry
	 * and decrements it on exit, and ReleaseAndStop polls until it reaches 0.
	 */
	private int m_nSubTitlesThreadCount = 0;
		
	/**
	 * Switches for what the subtitle rows contain, read by AddNewGPSSubTitre and the two row
	 * builders. m_strAdditionalText leads row 1.
	 */
	protected boolean m_bAddDate = true;
	protected boolean m_bAddSpeed = true;
	protected boolean m_bAddGPSLocation = true;
	protected boolean m_bAddAltitude = true;
	protected String m_strAdditionalText = "";
	/**
	 * When true, subtitle labels are the English resources, and a geocoder created afterwards uses
	 * the US locale.
	 */
	private boolean m_bSubTitlesOnlyEnglish = false;
	
	/**
	 * MediaRecorder output format. getNewFileName uses .mp4 for MPEG_4 and .3gp for any other
	 * value.
	 */
	protected int m_nVideoFormat = 1;
	/**
	 * Video bitrates in bits per second for day and night. PrepareRecorder calls
	 * setVideoEncodingBitRate only when the rate for the chosen mode is above 0.
	 */
	private int m_nBitRate = 1000000;
	private int m_nBitRateNight = 1000000;
	public boolean m_bDebugLog = false;
	/**
	 * Screen wake lock, held while the Wake lock setting is on. It is separate from m_CPULock.
	 */
	private PowerManager.WakeLock m_cWakeLock = null;
	
	/**
	 * Preview surfaces: the background-activity surface, the main-window surface stored by
	 * surfaceCreated, and the surface the preview was last bound to for recording. The last one
	 * lets PrepareRecorder skip rebinding when the surface has not changed.
	 */
	private SurfaceHolder m_cBackViewHolder = null;
	private SurfaceHolder m_cMainViewHolder = null;
	private SurfaceHolder m_cLastRecordHolder = null;
	
	/**
	 * Telephony manager used for call-state checks and for registering the phone-state listener.
	 */
	private TelephonyManager m_cTelManager = null;
	
	/**
	 * Dock and power options stored in prefs. onReceive stops recording on undocking when
	 * m_bStopOnLeaveCarDock is set.
	 */
	protected boolean m_bStartOnEnterCarDock = false;
	protected boolean m_bStartOnPowerOn = false;
	protected boolean m_bStopOnLeaveCarDock = false;
	
	
	/**
	 * Keyguard lock obtained by setUnLock(true). It is non-null exactly while this object has the
	 * lock screen disabled.
	 */
	private KeyguardManager.KeyguardLock m_cLock = null;
	
	/**
	 * Overlay drawing settings, persisted through their own ReadPrefs, WritePrefs, export and
	 * import methods.
	 */
	protected COverlayItemSettings m_cOverlaySettings = new COverlayItemSettings();
	
	protected boolean m_bKeepAspectRatio = true;
	/**
	 * Starts true and is cleared by AutoFocusCamera once a focus request is issued. After that,
	 * StartPreview no longer asks for autofocus.
	 */
	private boolean m_bNeedAutoFocus = true;
	private String m_strBrightness = "";
	private String m_strSaturation = "";
	private String m_strSharpness = "";
	private String m_strContrast = "";
	/**
	 * How many upcoming clips getNewFileName writes straight into the Rescue folder instead of
	 * Temp. onSensorChanged sets it from m_nMaxRescueFilesCountAfter. While it is above 0, further
	 * accelerometer and key rescues are skipped.
	 */
	private int m_nRescueRemainCount = 0;
	/**
	 * Subtitle text colour passed to the overlay writer and to the photo saver.
	 */
	protected int m_nSubTitleColor = Color.argb(255, 255, 255, 255);
	protected int m_nSubTitleBGColor = Color.argb(0, 0, 0, 0);
	
	/**
	 * Latest acceleration magnitude in G, with gravity removed and clamped at 0. It is printed in
	 * the second subtitle row with four decimals.
	 */
	private float m_fLastG = 0; 
	/**
	 * Index into the date patterns of getDateTimeStringFormatted. 0 and any unknown value give
	 * day/month/year.
	 */
	protected int m_nDateFormat = 0;
	protected boolean m_b12Hour = false;
	
	private int m_nLocalization = 0;
	
	/**
	 * Phone listener registered in the constructor for call-state changes.
	 */
	private VRPhoneStateListener m_cPhoneStateListener = new VRPhoneStateListener();
	
	/**
	 * Whether row 2 includes the G value.
	 */
	protected boolean m_bShowGSensor = true;
	
	/**
	 * Which hardware key triggers RescueVideo in onReceive: 1 the camera button, 2 a long press of
	 * search, any other value none.
	 */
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
	/**
	 * Manual night window. IsNightMode uses only the hour and minute. The constructor sets these
	 * to 20:00 and 08:00 today, and ReadPrefs can replace them with stored millisecond values.
	 */
	protected Time m_cStartNight = new Time();
	protected Time m_cEndNight = new Time();
	/**
	 * Night mode applies only when enabled. With auto mode on and a location known, sunrise and
	 * sunset set the window; otherwise m_cStartNight and m_cEndNight do.
	 */
	protected boolean m_bEnableNightMode = false;
	protected boolean m_bAutoNightMode = true;
	/**
	 * Audio settings passed to MediaRecorder for AAC and AMR_WB, and to MpegWriter. AutoConfigure
	 * fills them from the camcorder profile, and setAudioEncoder forces 128000 bps and 44100 Hz
	 * for AAC.
	 */
	private int m_nSamplingRate = 16000;
	private int m_nAudioBitRate = 23850;
	private int m_nAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB; 
	private int m_nStreamCount = 1;
	/**
	 * When true, the camera is not locked before recording and is released after each clip ends.
	 * The constructor turns it on for three model names, and prefs may override that.
	 */
	protected boolean m_bReinitCamera = false;
	protected boolean m_bReinitCameraPhoto = false;
	protected boolean m_bShowMainWindowOnPreviewLongClick = false;
	/**
	 * Ticks since the last location fix, or -1 when no fix is pending. onLocationChanged sets it
	 * to 0, and the timer clears the location after more than 10 ticks.
	 */
	private int m_nGPSTimeOut = -1;
	/**
	 * Ticks since sound was muted, or -1 when idle. The timer unmutes once the count passes 5, so
	 * sounds stay muted for about six ticks after a start.
	 */
	private int m_nMuteTimeOut = -1;
	/**
	 * Seconds the current clip has run, or -1 when not counting. A successful start sets it to 0,
	 * and PrepareRecorder, StopRecord and RescueVideo set it to -1.
	 */
	protected int m_nRecordTime = -1;
	private boolean m_bSystemPriority = false;
	/**
	 * Created on the constructing thread, so posted work such as the timer task and the demo
	 * dialog runs on that thread's looper.
	 */
	private Handler m_cHandler = new Handler();
	private boolean m_bMultiCamera = false;
	/**
	 * Manufacturer code from the constructor: 0 when none matched, 1 to 5 for the five tested
	 * names. For makers other than code 2 there is also a model code from 1 to 5, picked by
	 * model-name substrings. Both codes steer device-specific camera keys.
	 */
	private int m_nManufacturer = 0;
	private int m_nModel = 0;
	/**
	 * Consecutive failed starts. RestartRecordingOnError increments it, a successful start resets
	 * it to 0, and at 5 StartRecord stops retrying.
	 */
	private int m_nErrorAttempt = 0;
	
	/**
	 * Subtitle rows from the last timer tick. They feed SRT cues and the overlay, and are stamped
	 * on photos.
	 */
	protected String m_strSRTRow1 = "";
	protected String m_strSRTRow2 = "";
	/**
	 * Created on the first final start failure and reused for every later alarm tone.
	 */
	private ToneGenerator m_cToneGen = null;
	protected int m_nMinLightNight = -1;
	protected int m_nMaxLightValue = -1;
	/**
	 * Upside-down mounting: rotates photos, the preview and the recorder orientation hint by 180
	 * degrees.
	 */
	protected boolean m_bUpSideDown = false;
	
	/**
	 * Today's sunrise and sunset, written by CalcRiseSetSunTime. Only their hour and minute are
	 * read.
	 */
	private Time m_cRiseSunCalc = new Time();
	private Time m_cSetSunCalc = new Time();
	
	private PowerManager m_cPowerManager = null;
	/**
	 * Partial wake lock acquired in the constructor and released in ReleaseAndStop, keeping the
	 * CPU running in between.
	 */
	private PowerManager.WakeLock m_CPULock = null;
	
	/**
	 * Whether the last MediaRecorder start included audio. On an incoming call, the phone listener
	 * restarts a clip only when it did.
	 */
	private boolean m_bLastStartedSound = false;
	/**
	 * Cached ISO parameter key from getISOParameterName, empty until the first call.
	 */
	private String m_strISOParamName = "";
	
	/**
	 * Capability lists cached by the getSupported* methods. Once a list is non-null it is returned
	 * as is. Only a failed preview-size, photo-size or video-size query sets its list back to
	 * null.
	 */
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
	
	/**
	 * IntelliPause: when on, UpdateLocation may end a clip early in its last quarter if the car is
	 * slow and then stops or speeds up.
	 */
	protected boolean m_bIntelliPause = false;
	
	/**
	 * IntelliPause state: whether the current tick qualifies, and the speed of the previous
	 * qualifying tick, -9999 when there is none.
	 */
	private boolean m_bCanStopIntell = false;	
	private float m_fLastSpeed = -9999;
	
	/**
	 * Whether to build a KML track. AddNewGPSSubTitre also builds it whenever the overlay writer
	 * is running.
	 */
	protected boolean m_bWriteKMLTrack = false;
	private StringBuilder m_cKMLBuilder = new StringBuilder();
	/**
	 * KML prologue built once in the constructor. It ends with an open name element that
	 * AddNewGPSSubTitre completes with the clip name.
	 */
	private String m_strKMLHead = "";
	/**
	 * Milliseconds to sleep after releasing a recorder during rotation, before the next clip
	 * starts.
	 */
	protected int m_nExtraPause = 0;
	protected boolean m_bShowAsGallery = true;
	protected int m_nSnapshotCount = 5;
	protected int m_nSnapshotDelay = 500;
	/**
	 * Night-mode choice made by the last PrepareCamera. Recording size and bitrate follow it
	 * rather than the clock at the moment recording starts.
	 */
	private boolean m_bLastNightMode = false;
	
	protected int m_nAutoStartDelayMS = 0;
	protected boolean m_bOldPlay = false;
	
	/**
	 * Version name and code for the parameter log, empty if the package lookup failed.
	 */
	private String m_strVersion = "";
	/**
	 * Print speed and altitude with no decimals instead of one.
	 */
	protected boolean m_bRoundToInt = false;
	/**
	 * Photo size. AutoConfigure raises it to the largest supported picture area, and PrepareCamera
	 * applies it on every preparation.
	 */
	protected Point m_ptPhotoSize = new Point(640, 480); 
	/**
	 * Action for a tap on the preview: 1 rescue, 2 photo, any other value nothing.
	 */
	protected int m_nPreviewClickAction = 0;
	/**
	 * Focus mode used in photo mode. InitCamera copies the day mode into it while it is empty.
	 */
	protected String m_strFocusModePhoto = "";
	/**
	 * Force autofocus before each full photo capture in CapturePhoto.
	 */
	protected boolean m_bForceAF = false;
	/**
	 * Upper-cased Build.MODEL, searched for substrings by many device rules.
	 */
	private String m_strModel = "";
	/**
	 * Set while an in-recording snapshot is pending, so CapturePhoto takes only one at a time. The
	 * snapshot callback and ReleaseCamera clear it.
	 */
	private boolean m_bICSPhotoBusy = false;
	/**
	 * Build.VERSION.SDK_INT, set in the constructor after AutoConfigure has run.
	 */
	protected int m_nSDK = 0;
	/**
	 * Video stabilization switch applied by PrepareCamera. It also keeps devices with m_nExynos
	 * above 1 from taking snapshots during recording unless the camera reports snapshot support.
	 */
	protected boolean m_bVideoStab = false;
	
	/**
	 * Proximity sensor action: 0 none, 1 rescue while recording, 2 photo. UpdateSensorsState
	 * registers the sensor only when this is above 0.
	 */
	protected int m_nProximityAction = 0;
	/**
	 * Sensor timestamp in nanoseconds of the last accepted proximity event, used for the
	 * ten-second gap.
	 */
	private long m_lLastProximityTimeEvent = 0;
	/**
	 * Beep on every tick while idle and moving, and start recording on movement. UpdateLocation
	 * checks both.
	 */
	protected boolean m_bBeepOnMove = true;
	protected boolean m_bStartOnMove = false;
	/**
	 * Allows the start-on-move trigger once. UpdateLocation clears it after the first trigger, and
	 * nothing in this class sets it again.
	 */
	private boolean m_bStartOnMovePermit = true;	
	/**
	 * Autofocus bookkeeping: whether a request is pending, when it was made, and a counter in
	 * -6..6 that onPreviewFrame uses to limit repeated focus in dark or bright scenes.
	 */
	private boolean m_bFocusProgress = false;
	private long m_lLastTimeAF = 0;
	private int m_nAFCount = 0;
	/**
	 * Exposure compensation chosen by onPreviewFrame, kept within -4..4.
	 */
	private int m_nExposureComp = 0;
	
	/**
	 * Device group taken from model names for manufacturer code 2: 1, 2 or 3, and 0 otherwise.
	 * Many recording and camera steps branch on it.
	 */
	protected int m_nExynos = 0;
	
	/**
	 * Drop audio while a call is active, and restart a running clip without it. Group 1 defaults
	 * to false.
	 */
	protected boolean m_bMuteOnCall = true;
	/**
	 * Draw subtitles into the video with MpegWriter instead of only writing an .srt.
	 */
	protected boolean m_bUseOverlay = false;
	
	protected boolean m_bUseAE = false;
	
	/**
	 * Shared builder for the two subtitle rows. Each row builder resets its length first, so the
	 * two must not run at the same time; both run from the timer task.
	 */
	private StringBuilder m_cTempBuilder = new StringBuilder(); 
	/**
	 * Ringer mode saved by MuteSound on group devices, or -1 when none is saved.
	 */
	private int m_nOldRingerMode = -1;
	
	
	/**
	 * Recorder errors since the last normal rotation. onError restarts three times and gives up on
	 * the fourth.
	 */
	private int m_nOnErrorCount = 0;
	
	protected boolean m_bSortLastFirst = true;
	/**
	 * True while a clip is being rotated. The phone listener does not stop recording during that
	 * time.
	 */
	private boolean m_bChangingFile = false;
	
	/**
	 * Map track and marker styling, stored and exported with the other settings.
	 */
	protected int m_nTrackColor = Color.argb(255, 192, 255, 192);
	protected int m_nTrackWidth = 3;
	protected int m_nSelTrackColor = Color.argb(255, 192, 192, 255);
	protected int m_nSelTrackWidth = 5;
	protected int m_nMarkerColor = Color.argb(255, 255, 0, 0);
	protected int m_nMarkerSize = 7;
	protected boolean m_bPlaybackShowMap = true;
	
	protected int m_nMapSize = 0;
	/**
	 * Geocoding adds an address to row 2. The provider index is passed to the geocoder on every
	 * lookup.
	 */
	protected boolean m_bUseGeoCoding = true;
	private OsmGeocoder m_cOsmGeoCoder = null;
	protected int m_nGeoProvider = 0;
	/**
	 * Maximum number of address parts. Once the geocoder exists, its own value is authoritative.
	 */
	private int m_nAdressFieldCount = 3;
	protected boolean m_bShowCamSettings = true;
	/**
	 * m_bMTK65xx sets cam-mode 2 for video and 1 for photo in PrepareCamera.
	 */
	protected boolean m_bMTK65xx = false;
	public boolean m_bTaskerEnable = true;
	/**
	 * Passes an I-frame interval of 0 to the recorder.
	 */
	protected boolean m_bOnlyIframes = false;
	
	/**
	 * Whether PrepareRecorder must apply camera parameters. InitCamera sets it, and StartPreview
	 * and PrepareRecorder clear it.
	 */
	private boolean m_bNeedPrepare = true;
	/**
	 * PrepareRecorder waits on this object's monitor while this field is non-null.
	 */
	private MediaRecorder m_cStoppingRecorder = null;
	/**
	 * Encoder for the overlay path, where subtitles are drawn into the video. It also holds the
	 * audio source and AGC settings used by the MediaRecorder path.
	 */
	public MpegWriter m_cMPGWriter = new MpegWriter(this);
	/**
	 * Folder for the next photo. CapturePhoto sets it and a photo callback clears it after use;
	 * empty means the default Snapshot folder.
	 */
	protected String m_strPhotoFolder = "";
	/**
	 * Last clip path from getNewFileName, sent to RecordService by UpdateRemoteViews.
	 */
	private String m_strFileName = ""; 
	/**
	 * Background photo saver. Photo callbacks queue JPEG bytes with the subtitle rows, and
	 * ReleaseAndStop stops it.
	 */
	private PhotoSaveThread m_cSaveThread = new PhotoSaveThread();
	protected boolean m_bChangeXY = false;
	/**
	 * Camera script: key=value pairs that PrepareCamera applies, with placeholders for the
	 * preferred and video sizes. The constructor fills it from ScriptCompile when no stored script
	 * exists.
	 */
	protected String m_strScript = ""; 
	/**
	 * Device default camera script from ScriptCompile, kept even when a stored script is in use.
	 */
	protected String m_strScriptDefault = "";
	/**
	 * Show toasts for start, stop, rescue and failure.
	 */
	public boolean m_bShowNotifications = true;
	/**
	 * Object returned by the native helper's Initialize. The registration dialog calls its
	 * ApplyKey method by reflection.
	 */
	private Object m_cRegOject = null;
	protected boolean m_bShowNotifyAlways = false;
	protected boolean m_bShowNotifyAtBoot = false;
	
	public boolean m_bUseNativeCamera = false;
	/**
	 * Volume of stream 7 saved by MuteSound and restored by UnMuteSound.
	 */
	private int m_nLastSoundVolume = 0;
	protected boolean m_bTurnOffFilmStrip = false;
	/**
	 * When true, speed comes from OBD and GPS speed is ignored, and StartGPSIsNeeded may stop GPS
	 * entirely.
	 */
	private boolean m_bUseOBDSpeed = false;
	// OBD settings screen: connection (0 Bluetooth, 1 WiFi with its address and port), and the
	// rear-impact and harsh-braking thresholds in G, braking stored negative
	private int m_nOBDConType = 0;
	private String m_strOBDDeviceIP = "";
	private int m_nOBDDevicePort = 35000;
	public boolean m_bDetectRearImpact = false;
	public boolean m_bDetectHarshBraking = false;
	public float m_fRearImpactG = 2.0f;
	public float m_fHarshBrakingG = -1.0f;
	/**
	 * Alert built by ShowDemoDlg, kept so DismissAlertDialog can close it.
	 */
	private AlertDialog m_cAlertRegDlg;
	/**
	 * Subtitle labels loaded by setSubTitlesOnlyEnglish. ReadPrefs calls that setter in the
	 * constructor, so the labels exist before the timer builds its first row.
	 */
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
	
	/**
	 * Photo callback for a capture that interrupted a recording. It restarts the preview and
	 * starts a new clip, from the main window if visible or through the background activity
	 * otherwise. Only then does it queue the JPEG with the current subtitle rows.
	 */
	private Camera.PictureCallback m_cPictCaptureStartRecord = new Camera.PictureCallback(){
        @Override
        public void onPictureTaken(byte[] data, Camera camera) 
        {
        	// Camera.takePicture leaves the preview stopped, so the preview is restarted before
        	// anything else. A failure here is ignored.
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
	        	// The name is built before the folder is cleared, so a folder given to
	        	// CapturePhoto applies to this photo only.
	        	String strFileName = getNewFileNameJPG(m_strPhotoFolder);
	        	m_strPhotoFolder = "";
	        	m_cSaveThread.AddPhoto(data, strFileName, m_strSRTRow1, m_strSRTRow2, m_nSubTitleColor);  	            	
            }
        	catch (Exception ex)
        	{
        		if (m_bDebugLog) DebugLog.WriteDebug(m_cApp, "Photo captured error " + ex.getMessage());
        		ex.printStackTrace();
        	}        	
        }
    };
    
    /**
     * Callback for snapshots taken while recording continues. It restarts the preview and queues
     * the photo. It clears m_bICSPhotoBusy at the end even when saving failed, so the next
     * CapturePhoto can take another snapshot.
     */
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
        	m_bICSPhotoBusy = false;
        }
    };
    
    /**
     * Runs on the timer thread every second and only posts m_cTimerSyncTask to m_cHandler, so the
     * real work runs on the constructing thread's looper.
     */
    private TimerTask m_cAddSRTTimerTask = new TimerTask()
    {
		@Override
		public void run() 
		{
			m_cHandler.post(m_cTimerSyncTask);
		}    	
    };
    
    /**
     * One-second heartbeat. It first updates speed and subtitles, then ages the GPS fix, the mute
     * counter and the clip counter, runs the power-loss countdown, and finally drives the LED.
     */
    private Runnable m_cTimerSyncTask = new Runnable()
    {
		@Override
		public void run() 
		{
			UpdateLocation();
			AddNewGPSSubTitre();			
	        // Example: a fix sets the counter to 0, and ticks raise it to 1, 2 … 11. At 11 every
	        // location field returns to -9999 and the counter to -1 until the next fix arrives.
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
	        // After more than five ticks the sound is unmuted. UnMuteSound also sets this counter
	        // back to -1.
	        if (m_nMuteTimeOut >= 0)
	        {
	        	m_nMuteTimeOut++;
	        	if (m_nMuteTimeOut > 5)
	        	{
	        		if (m_bMuted) UnMuteSound();	        		
	        	}
	        }
	        // Clip timer. For MediaRecorder clips onInfo handles the limit, so reaching
	        // m_nMaxDuration here only restarts a clip when the overlay writer is running; the
	        // counter stops at -1 either way. Example: with 60 s clips, the 60th tick after a
	        // start mutes and rotates.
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
	        
	        // Power-loss countdown started by onReceive. Example: with m_nPauseToStop at 30, the
	        // notification shows 29 down to 1 seconds. At 0, recording stops, the app releases
	        // this view, and the rest of the tick is skipped.
	        if (m_bStarted && m_nSecondsToStop > 0)
	        {
	        	m_nSecondsToStop--;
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
            	
            	// Notification id 1 is reused, so each tick replaces the previous text, and
            	// FLAG_ONLY_ALERT_ONCE keeps the updates from alerting again. Tapping it opens
            	// MainWindow.
            	Intent notificationIntent = new Intent(m_cApp, MainWindow.class);
            	PendingIntent contentIntent = PendingIntent.getActivity(m_cApp, 0, notificationIntent, 0);
            	cNote.flags = Notification.FLAG_ONLY_ALERT_ONCE;
            	cNote.setLatestEventInfo(m_cApp, cRes.getString(R.string.app_name), strText, contentIntent);            	
            	
				NotificationManager cNotificationManager = (NotificationManager) m_cApp.getSystemService(Context.NOTIFICATION_SERVICE);
				cNotificationManager.notify(1, cNote);
	        }
	        	        
	        // With LED control on, the LED blinks while recording and is turned off otherwise,
	        // checked on every tick.
	        if (LEDControl.m_bUseLEDControl)
	        {
	        	if (m_bStarted) LEDControl.LEDBlink(m_bStarted);
	        	else  LEDControl.TurnLEDOff();
	        }
		}
    };
    /**
     * Refreshes the subtitle text in the main window. It runs on the UI thread through
     * runOnUiThread, and any failure, such as a missing window, is ignored.
     */
    private Runnable m_cUpdateViewAsync = new Runnable()
    {

		@Override
		public void run() 
		{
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
    
    /**
     * OBD reader whose speed arrives through onOneReadTickEnd. StartOBDIsNeeded starts it only
     * when OBD speed is on and a preview surface exists.
     */
    private OBDManager m_cOBD;
    

    /**
     * Builds the recorder in a fixed order: helpers, camcorder-profile defaults (AutoConfigure),
     * device detection, stored prefs, camera script, sensors, listeners, camera, location and OBD,
     * record service, timer and CPU wake lock. Later steps read fields that earlier ones set.
     * Moving ReadPrefs before AutoConfigure or before device detection would let the defaults
     * overwrite stored values.
     */
    public CameraView(CRootApp cApp) {
        m_cApp = cApp;
        // The returned path is not used. The call makes the platform create the app's external
        // files directory.
        m_cApp.getExternalFilesDir(null).getAbsolutePath();
        // Created before ReadPrefs, which restores the stored OBD device into it.
        m_cOBD=new OBDManager(m_cApp, this);
        m_cKKHelper = new KitKatFile(m_cApp.getContentResolver());
        // Profile defaults and capability caches come first. AutoConfigure opens the camera only
        // for the duration of the call.
        AutoConfigure();
        m_nSDK = android.os.Build.VERSION.SDK_INT;
        Time cTime = new Time();
        cTime.setToNow();
        // Default manual night window from 20:00 to 08:00. ReadPrefs keeps these when no stored
        // times exist.
        m_cStartNight.set(0, 0, 20, cTime.monthDay, cTime.month, cTime.year);
        m_cEndNight.set(0, 0, 8, cTime.monthDay, cTime.month, cTime.year);
        m_cPowerManager = (PowerManager) m_cApp.getSystemService(Context.POWER_SERVICE);

        m_cAudioManager =  (AudioManager) m_cApp.getSystemService(Context.AUDIO_SERVICE);

        // Maps the manufacturer string to a code. The tests are independent, so a later match
        // overwrites an earlier one, and no match leaves 0.
        String strManufacturer = android.os.Build.MANUFACTURER.toUpperCase();
        if (strManufacturer.equalsIgnoreCase("samsung"))
            m_nManufacturer = 2;
        if (strManufacturer.equalsIgnoreCase("htc"))
            m_nManufacturer = 1;
            if (strManufacturer.indexOf("LG") == 0)
                m_nManufacturer = 3;
        if (strManufacturer.indexOf("SONY") == 0)
            m_nManufacturer = 4;
        if (strManufacturer.indexOf("XIAOMI") >= 0)
            m_nManufacturer = 5;
        m_strModel = android.os.Build.MODEL.toUpperCase();
        // Default day focus mode. The model rules below, and then ReadPrefs, may replace it.
        m_strFocusMode=Camera.Parameters.FOCUS_MODE_INFINITY;
        if (m_nManufacturer == 2) {
            // Group 1 models get continuous-video focus and keep audio during calls by default.
            // Groups 2 and 3 follow, and group 3 also defaults to the central-rectangle metering
            // entry offered by getSupportedAutoExposures.
            if (((m_strModel.indexOf("I9100") >= 0) && (m_strModel.indexOf("I9100G") < 0)) || (m_strModel.indexOf("N7000") >= 0)
                    || (m_strModel.indexOf("P6200") >= 0) || (m_strModel.indexOf("P6201") >= 0)
                    || (m_strModel.indexOf("P6211") >= 0) || (m_strModel.indexOf("P6210") >= 0)
                    || (m_strModel.indexOf("P6800") >= 0) || (m_strModel.indexOf("P6810") >= 0)
                    || (m_strModel.indexOf("P3100") >= 0) || (m_strModel.indexOf("P3110") >= 0)
                    || (m_strModel.indexOf("I777")>=0) || (m_strModel.indexOf("SPH-D710")>=0)) {
                m_nExynos = 1;
                m_strFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                m_bMuteOnCall = false;
            }
            if ((m_strModel.indexOf("I9300") >= 0) || (m_strModel.indexOf("I9305") >= 0)
                    || (m_strModel.indexOf("N7100") >= 0) || (m_strModel.indexOf("N7105") >= 0)
                    || (m_strModel.indexOf("N7102") >= 0)
                    || (m_strModel.indexOf("E210") >= 0)
                    || (m_strModel.indexOf("N8000") >= 0)
                    || (m_strModel.indexOf("N5100") >= 0)
                    || (m_strModel.indexOf("GC100") >= 0))
                m_nExynos = 2;

            if (
                    ((m_strModel.indexOf("I9500") >= 0) || (m_strModel.indexOf("I9502") >= 0))) {
                m_nExynos = 3;
                m_strAutoExposure = "central rect";
            }
        } else {
            // For these three model names the camera is released after each clip.
            if ((m_strModel.indexOf("EVO3D") >= 0) || (m_strModel.indexOf("SENSATION") >= 0)
                    || (m_strModel.indexOf("PYRAMID") >= 0)) {
                m_bReinitCamera = true;
            }
            // The longer model substring is tested before its shorter prefix, because the shorter
            // one is contained in it. A model matching the longer substring gets 3, not 1. The
            // bare prefix word gets 5 only when no variant matched.
            if (m_strModel.indexOf("ONE XL") >= 0) {
                m_nModel = 3;
            } else if (m_strModel.indexOf("ONE X") >= 0) {
                m_nModel = 1;
            } else if (m_strModel.indexOf("ONE S") >= 0)
                m_nModel = 2;
            else if (m_strModel.indexOf("ONE V") >= 0)
                m_nModel = 4;
            else if (m_strModel.indexOf("ONE") >= 0)
                m_nModel = 5;
        }
        Log.e("Focus-mode", m_strFocusMode);
        // Folder-size helper with an initial limit. ReadPrefs replaces the limit through
        // setMaxFolderSize.
        m_cDirHelper = new CFilesHelper(((long) 1) * 0x8000000);
        m_cRegOject = CFilesHelper.m_cNativeHelper.Initialize(cApp, this);
        Log.e("CameraView","Native initialized");
        ReadPrefs();
        Log.e("CameraView","Read prefs");
            // ScriptCompile returns a default camera script in [0] and an LED path in [1] for this
            // device. A stored script or LED path wins over these. When an LED path is known, the
            // LED model is marked Integer.MAX_VALUE.
            ScriptCompile cScriptCompile = new ScriptCompile();
            String[] strArRes = cScriptCompile.MakeScript(m_cApp, strManufacturer, m_strModel);
            if (strArRes[1].length() > 0)
                LEDControl.m_strDefaultLEDName = strArRes[1];
            m_strScriptDefault = strArRes[0];
            if ((m_strScript.length() == 0) || (LEDControl.m_strLEDName.length() == 0)) {
                if (m_strScript.length() == 0)
                    m_strScript = strArRes[0];
                if (LEDControl.m_strLEDName.length() == 0)
                    LEDControl.m_strLEDName = strArRes[1];
                if (LEDControl.m_strLEDName.length() != 0)
                    LEDControl.m_nModel = Integer.MAX_VALUE;
            }
        CFilesHelper.UpdateLocale(m_cApp, m_nLocalization);
        Log.e("CameraView","CFilesHelper.UpdateLocale(m_cApp, m_nLocalization)");
        m_cSensorManager = (SensorManager) m_cApp.getSystemService(Context.SENSOR_SERVICE);
        Log.e("CameraView","m_cSensorManager=(SensorManager)m_cApp.getSystemService(Context.SENSOR_SERVICE);");
        UpdateSensorsState();
        m_cTelManager = (TelephonyManager) m_cApp.getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state changes reach VRPhoneStateListener, which restarts a clip without audio when
        // a call begins.
        m_cTelManager.listen(m_cPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Receives camera-button, power, dock and search broadcasts at the highest priority. This
        // lets onReceive abort the ordered camera-button broadcast before lower-priority receivers
        // get it.
        IntentFilter cFilter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
        cFilter.setPriority(Integer.MAX_VALUE);
        cFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        cFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        cFilter.addAction(Intent.ACTION_DOCK_EVENT);
        cFilter.addAction(Intent.ACTION_SEARCH_LONG_PRESS);
        cFilter.addAction(Intent.ACTION_SEARCH);
        m_cApp.registerReceiver(this, cFilter);
        // The camera stays open after construction. No preview surface exists yet, so
        // StartOBDIsNeeded below only stops OBD.
        InitCamera(false);
        Log.d("CameraView", "InitCamera();");
        m_cLocManager = (LocationManager) m_cApp.getSystemService(Context.LOCATION_SERVICE);
        StartGPSIsNeeded();
        StartOBDIsNeeded();
        try {
            // RecordService starts here and is stopped through ACTION_STOPSERVICE in
            // ReleaseAndStop. A failure only logs.
            Intent cIntent = new Intent();
            cIntent.setClass(m_cApp, RecordService.class);
            m_cApp.startService(cIntent);
        } catch (Exception e) {
            Log.e("Record service","Error = "+e.getMessage()+" "+e.toString());
        }
        if (m_bSystemPriority)
            SetOOM();
        // The first tick runs immediately, then one every 1000 ms at a fixed rate.
        m_cAddGPSDataTimer.scheduleAtFixedRate(m_cAddSRTTimerTask, 0, 1000);
        m_CPULock = m_cPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoReg");
        m_CPULock.acquire();
        // KML prologue: XML declaration, kml root and an open Placemark name element.
        // AddNewGPSSubTitre appends the clip name and the coordinate list.
        StringBuilder cBuilder = new StringBuilder();
        cBuilder.append("<?xml version=");
        cBuilder.append('"');
        cBuilder.append("1.0");
        cBuilder.append('"');
        cBuilder.append(" encoding=");
        cBuilder.append('"');
        cBuilder.append("UTF-8");
        cBuilder.append('"');
        cBuilder.append("?>\r\n<kml xmlns=");
        cBuilder.append('"');
        cBuilder.append("http://earth.google.com/kml/2.1");
        cBuilder.append('"');
        cBuilder.append(">\r\n<Placemark>\r\n\t<name>");
        m_strKMLHead = cBuilder.toString();
        try {
            // Version name and code go into the per-clip parameter log when debug logging is on. A
            // failed lookup leaves the string empty.
            PackageInfo cPackInfo = m_cApp.getPackageManager().getPackageInfo(m_cApp.getPackageName(), PackageManager.GET_SIGNATURES);
            m_strVersion = "Version: " + cPackInfo.versionName;
            m_strVersion = m_strVersion + ", Code: " + String.valueOf(cPackInfo.versionCode);
        } catch (Exception e1) {
        }
        Log.e("CameraView","End constructor");

    }

    public int getOBDDeviceConType() {
        return m_nOBDConType;
    }

    public String getOBDDeviceIP() {
        return m_strOBDDeviceIP;
    }

    public int getOBDDevicePort() {
        return m_nOBDDevicePort;
    }

    /**
     * Connection type, address and port are stored first. The OBD worker restarts only when the
     * Bluetooth device name changes, ignoring case, so changing only the address or port takes
     * effect at the next StartOBDIsNeeded call.
     */
    public void SetOBDSettings(int nConType, String strBTDevice, String strIP, int nPort) {
        m_nOBDConType = nConType;
        m_strOBDDeviceIP = strIP;
        m_nOBDDevicePort = nPort;
        SetOBDDevice(strBTDevice);
    }

    public String GetOBDDevice() {
        return m_cOBD.getBTDevice();
    }

    public void SetOBDDevice(String strOBDDevice) {
        if (!m_cOBD.getBTDevice().equalsIgnoreCase(strOBDDevice)) {
            m_cOBD.SetBTDevice(strOBDDevice);
            StartOBDIsNeeded();
        }
    }

    public boolean IsUseOBDSpeed() {
        return m_bUseOBDSpeed;
    }

    /**
     * Turning OBD speed on starts the reader if a surface exists. Turning it off leaves the reader
     * running until the next StartOBDIsNeeded or ReleaseCamera call.
     */
    public void SetUseOBDSpeed(boolean bUse) {
        if (m_bUseOBDSpeed != bUse) {
            m_bUseOBDSpeed = bUse;
            if (m_bUseOBDSpeed)
                StartOBDIsNeeded();
        }
    }

    /**
     * Always stops the reader first, so each call either restarts it cleanly or leaves it stopped.
     * It runs only with OBD speed on and a main or background preview surface present.
     */
    private void StartOBDIsNeeded() {
        m_cOBD.StopWork();
        if (m_bUseOBDSpeed && ((m_cMainViewHolder != null) || (m_cBackViewHolder != null))) {
            m_cOBD.StartWork();
        }
    }

    /**
     * Stops GPS when it is turned off, or when OBD supplies speed and no location, altitude or
     * geocoding needs a fix. Otherwise it requests GPS updates every 1000 ms with no minimum
     * distance. Example: OBD speed on with location text on keeps GPS running.
     */
    private void StartGPSIsNeeded() {
        if ((m_bTurnOffGPS) || ((m_bUseOBDSpeed) && (!m_bAddAltitude) && (!m_bAddGPSLocation) && (!m_bUseGeoCoding))) {
            m_cLocManager.removeUpdates(this);
        }
        else {
            m_cLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    /**
     * Once the geocoder exists, its own field count is authoritative and is copied back before
     * returning.
     */
    public int getAddressFieldCount() {
        if (m_cOsmGeoCoder!=null)
            m_nAdressFieldCount=m_cOsmGeoCoder.m_nMaxFieldCount;
        return m_nAdressFieldCount;
    }

    public void setAddressFieldCount(int nCount) {
        m_nAdressFieldCount = nCount;
        if (m_cOsmGeoCoder!=null)
            m_cOsmGeoCoder.m_nMaxFieldCount=m_nAdressFieldCount;
    }

    public boolean IsMultiCamera() {
        return m_bMultiCamera;
    }

    public boolean getSystemPriority() {
        return m_bSystemPriority;
    }

    /**
     * Turning priority on calls SetOOM immediately. Turning it off changes nothing already
     * written.
     */
    public void setSystemPriority(boolean bValue) {
        m_bSystemPriority = bValue;
        if (m_bSystemPriority)
            SetOOM();
    }

    /**
     * Reads the process's oom_adj value and returns if it is already negative. Otherwise,
     * including when the read fails, it passes a shell command that writes -17 into the same file
     * to LEDControl.MakeSUCommand.
     */
    private void SetOOM() {
        String strDevice = String.format("/proc/%d/oom_adj", android.os.Process.myPid());
        try {
            FileInputStream cReader = new FileInputStream(strDevice);
            DataInputStream cStream = new DataInputStream(cReader);
            String strRead = cStream.readLine();
            cReader.close();
            // already protected from the OOM killer
            if (Integer.valueOf(strRead) < 0) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String strCommand = String.format("echo -17 > %s\n", strDevice);
        LEDControl.MakeSUCommand(strCommand);
    }

    public int getAudioEncoder() {
        return m_nAudioEncoder;
    }

    /**
     * Only AAC changes the audio bitrate and sample rate. Switching to another encoder keeps
     * whatever values were set before.
     */
    public void setAudioEncoder(int nEncoder) {
        m_nAudioEncoder = nEncoder;
        if (m_nAudioEncoder == MediaRecorder.AudioEncoder.AAC) {
            m_nAudioBitRate = 128000;
            m_nSamplingRate = 44100;
        }
    }

    /**
     * Returns the cached list once one exists. With no open camera and bOpenCamera false it
     * returns null. Otherwise the camera may be opened to query it, and it is released afterwards
     * only if it was opened here.
     */
    public List<Point> getSupportedPreviewSizes(boolean bOpenCamera) {
        if (m_cArPreviewSize != null) {
            return m_cArPreviewSize;
        }
        if ((m_cCamera == null) && (!bOpenCamera)) {
            return null;
        }
        boolean bCloseCamera = false;
        if (m_cCamera == null) {
            bCloseCamera = true;
            // If InitCamera cannot open a camera, the following getParameters throws; the cache is
            // cleared and null is returned.
            InitCamera(false);
        }
        try {
            m_cArPreviewSize = new Vector<Point>();
            List<Camera.Size> cArCameraRes = m_cCamera.getParameters().getSupportedPreviewSizes();
            if (cArCameraRes != null) {
                for (int n = 0; n < cArCameraRes.size(); n++) {
                    m_cArPreviewSize.add(new Point(cArCameraRes.get(n).width, cArCameraRes.get(n).height));
                }
            }
            return m_cArPreviewSize;
        } catch (Exception e) {
            m_cArPreviewSize = null;
        } finally {
            if (bCloseCamera)
                try {
                    m_cCamera.release();
                    m_cCamera = null;
                } catch (Exception ex) {
                }
        }
        return null;
    }

    /**
     * Decides whether night settings apply now. With auto mode and a known location, the computed
     * sunset and sunrise bound the night with strict comparisons. Otherwise the manual window
     * applies with inclusive ones. With night mode disabled the result is always false.
     */
    public boolean IsNightMode() {
        m_cCurTime.setToNow();
        boolean bRes = false;
        if (m_bEnableNightMode) {
            if ((m_bAutoNightMode) && (CalcRiseSetSunTime())) {
                // When the rise hour is later than the set hour, night is the span after set and
                // before rise, both required. In the usual order, for example rise at 06:10 and
                // set at 19:40, night is after set or before rise: 21:00 and 05:00 are night,
                // 12:00 is not.
                if (m_cRiseSunCalc.hour > m_cSetSunCalc.hour) {
                    if (((m_cCurTime.hour > m_cSetSunCalc.hour) || (m_cCurTime.hour == m_cSetSunCalc.hour && m_cCurTime.minute > m_cSetSunCalc.minute))
                            && ((m_cCurTime.hour < m_cRiseSunCalc.hour) || (m_cCurTime.hour == m_cRiseSunCalc.hour
                            && m_cCurTime.minute < m_cRiseSunCalc.minute)))
                            bRes = true;
                } else {
                    if (((m_cCurTime.hour > m_cSetSunCalc.hour) || (m_cCurTime.hour == m_cSetSunCalc.hour && m_cCurTime.minute > m_cSetSunCalc.minute))
                            || ((m_cCurTime.hour < m_cRiseSunCalc.hour) || (m_cCurTime.hour == m_cRiseSunCalc.hour
                            && m_cCurTime.minute < m_cRiseSunCalc.minute)))
                            bRes = true;
                }
            } else {
                // Window crossing midnight, for example 20:00 to 08:00: night when at or after the
                // start or at or before the end, so 20:00 and 07:59 are night and 08:01 is not. A
                // window inside one day, for example 01:00 to 05:00, needs both conditions.
                if (m_cStartNight.hour > m_cEndNight.hour) {
                    if (((m_cCurTime.hour > m_cStartNight.hour) || (m_cCurTime.hour == m_cStartNight.hour && m_cCurTime.minute >= m_cStartNight.minute))
                            || ((m_cCurTime.hour < m_cEndNight.hour) || (m_cCurTime.hour == m_cEndNight.hour && m_cCurTime.minute <= m_cEndNight.minute)))
                        bRes = true;
                } else {
                    if (((m_cCurTime.hour > m_cStartNight.hour) || (m_cCurTime.hour == m_cStartNight.hour && m_cCurTime.minute >= m_cStartNight.minute))
                            && ((m_cCurTime.hour < m_cEndNight.hour) || (m_cCurTime.hour == m_cEndNight.hour && m_cCurTime.minute <= m_cEndNight.minute)))
                        bRes = true;
                }
            }
        }
        return bRes;
    }

    public String getBrightnessNight() {
        return m_strBrightnessNight;
    }

    /**
     * Stores the value, then applies it at once if the camera is open and reports a brightness
     * range. It uses a setBrightness method when the parameters class has one, otherwise the raw
     * brightness key. On the reflective path a non-numeric value throws and the change is skipped,
     * though the stored string stays. The preview is restarted only while not recording.
     */
    public void setBrightnessNight(String strValue) {
        m_strBrightnessNight = strValue;
        if ((m_cCamera != null) && (m_strBrightnessNight.length() > 0)) {
            List<String> cArBrightness = getSupportedBrightnessValues(m_cCamera);
            int nCount = cArBrightness.size();
            try {
                if (nCount > 0) {
                    Camera.Parameters cCamParam = m_cCamera.getParameters();
                    if (InvokeHelper.IsMethodExist(cCamParam, "setBrightness"))
                        InvokeHelper.InvokeMethodFast(cCamParam, "setBrightness", Integer.valueOf(m_strBrightnessNight));
                    else
                        cCamParam.set("brightness", m_strBrightnessNight);
                    m_cCamera.setParameters(cCamParam);
                    if (!m_bStarted)
                        m_cCamera.startPreview();
                }
            } catch (Exception e) {
            }
        }
    }

    public String getSaturationNight() {
        return m_strSaturationNight;
    }

    /**
     * Saturation counterpart of setBrightnessNight, with the same support check and fallback key.
     */
    public void setSaturationNight(String strValue) {
        m_strSaturationNight = strValue;
        if ((m_cCamera != null) && (m_strSaturationNight.length() > 0)) {
            List<String> cArSaturation = getSupportedSaturationValues(m_cCamera);
            int nCount = cArSaturation.size();
            try {
                if (nCount > 0) {
                    Camera.Parameters cCamParam = m_cCamera.getParameters();
                    if (InvokeHelper.IsMethodExist(cCamParam, "setSaturation"))
                        InvokeHelper.InvokeMethodFast(cCamParam, "setSaturation", Integer.valueOf(m_strSaturationNight));
                    else
                        cCamParam.set("saturation", m_strSaturationNight);
                    m_cCamera.setParameters(cCamParam);
                    if (!m_bStarted)
                        m_cCamera.startPreview();
                }
            } catch (Exception e) {
            }
        }
    }

    public String getContrastNight() {
        return m_strContrastNight;
    }

    /**
     * Contrast counterpart of setBrightnessNight. Unlike setContrast, only the contrast key itself
     * is written.
     */
    public void setContrastNight(String strValue) {
        m_strContrastNight = strValue;
        if ((m_cCamera != null) && (m_strContrastNight.length() > 0)) {
            List<String> cArContrast = getSupportedContrastValues(m_cCamera);
            int nCount = cArContrast.size();
            try {
                if (nCount > 0) {
                    Camera.Parameters cCamParam = m_cCamera.getParameters();
                    if (InvokeHelper.IsMethodExist(cCamParam, "setContrast"))
                        InvokeHelper.InvokeMethodFast(cCamParam, "setContrast", Integer.valueOf(m_strContrastNight));
                    else
                        cCamParam.set("contrast", m_strContrastNight);
                    m_cCamera.setParameters(cCamParam);
                    if (!m_bStarted)
                        m_cCamera.startPreview();
                }
            } catch (Exception e) {
            }
        }
    }

    public String getSharpnessNight() {
        return m_strSharpnessNight;
    }

    /**
     * Sharpness counterpart of setBrightnessNight, with the same support check and fallback key.
     */
    public void setSharpnessNight(String strValue) {
        m_strSharpnessNight = strValue;
        if ((m_cCamera != null) && (m_strSharpnessNight.length() > 0)) {
            List<String> cArSharpness = getSupportedSharpnessValues(m_cCamera);
            int nCount = cArSharpness.size();
            try {
                if (nCount > 0) {
                    Camera.Parameters cCamParam = m_cCamera.getParameters();
                    if (InvokeHelper.IsMethodExist(cCamParam, "setSharpness"))
                        InvokeHelper.InvokeMethodFast(cCamParam, "setSharpness", Integer.valueOf(m_strSharpnessNight));
                    else
                        cCamParam.set("sharpness", m_strSharpnessNight);
                    m_cCamera.setParameters(cCamParam);
                    if (!m_bStarted)
                        m_cCamera.startPreview();
                }
            } catch (Exception e) {
            }
        }
    }

    public String getEffectNight() {
        return m_strEffectNight;
    }

    /**
     * Applied with no support check. An unsupported effect makes setParameters throw and the
     * camera keeps its previous effect, though the stored value changes.
     */
    public void setEffectNight(String strValue) {
        m_strEffectNight = strValue;
        if (m_cCamera != null) {
            try {
                Camera.Parameters cCamParam = m_cCamera.getParameters();
                cCamParam.setColorEffect(m_strEffectNight);
                m_cCamera.setParameters(cCamParam);
                if (!m_bStarted)
                    m_cCamera.startPreview();
            } catch (Exception e) {
            }
        }
    }

    public int getExposureNight() {
        return m_nExposureNight;
    }

    /**
     * Night exposure compensation, applied live like the night effect.
     */
    public void setExposureNight(int nValue) {
        m_nExposureNight = nValue;
        if (m_cCamera != null) {
            try {
                Camera.Parameters cCamParam = m_cCamera.getParameters();
                cCamParam.setExposureCompensation(m_nExposureNight);
                m_cCamera.setParameters(cCamParam);
                if (!m_bStarted)
                    m_cCamera.startPreview();
            } catch (Exception e) {
            }
        }
    }

    public String getWBNight() {
        return m_strWBNight;
    }

	// Is ExtCameraControl enabled
	public boolean getExtCameraControl(){
		return m_bExtCameraControl;
	}

	/**
	 * Forces a full camera cycle: release, reopen and apply parameters. If reopening fails,
	 * PrepareCamera does nothing because m_cCamera stays null.
	 */
	public void setExtCameraControl(boolean bValue)
	{
		m_bExtCameraControl = bValue;
		// Force to reinit
		ReleaseCamera();
		InitCamera(false);
		PrepareCamera(false);
	}

	// Is Back Camera initialized
	public synchronized boolean IsCameraInitialized()
	{
		return (m_cCamera != null); 
	}

	/**
	 * Converts m/s to the display unit: 10 m/s gives 36 km/h, 22.37 mph or 19.44 knots. Negative
	 * input, including the -9999 marker, returns -9999.
	 */
	public float getSpeed(){
		float ret;
		if (m_fSpeed >= 0)
		{
			switch(m_nMeasureUnit)
			{
			case MILES:
				ret = m_fSpeed*2.236936f; // MPH
				break;
			case KNOTS:
				ret = m_fSpeed*1.943884f; // Knots
				break;
			default:
				ret = m_fSpeed*3.6f; //KPH
				break;
			}
		}
		else
		{
			ret = -9999;
		}
		return ret;
	}

	public boolean getWakeLock()
	{
		return m_cWakeLock != null;
	}

	/**
	 * Repeated true calls keep the single lock, and false releases it. The lock wakes the screen
	 * when acquired and keeps it bright.
	 */
	public synchronized void setWakeLock(boolean bValue)
	{
		if (bValue)
		{
			if (m_cWakeLock == null)
			{
				m_cWakeLock = m_cPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "VideoReg");
				m_cWakeLock.acquire();
			}
		}
		else
		{
			if (m_cWakeLock != null)
			{
				m_cWakeLock.release();
				m_cWakeLock = null;
			}
		}
	}

	/**
	 * Night white balance, applied live with no support check.
	 */
	public void setWBNight(String strWBNight){
		m_strWBNight = strWBNight;
		if (m_cCamera != null)
		{
			try{
				Camera.Parameters cCamParam = m_cCamera.getParameters();
				cCamParam.setWhiteBalance(m_strWBNight);
				m_cCamera.setParameters(cCamParam);
				if (!m_bStarted) m_cCamera.startPreview();
			} catch (Exception e) {
			}
		}
	}

	public String getSceneModeNight(){
		return m_strSceneNight;
	}

	/**
	 * Night scene mode, applied live with no support check.
	 */
	public void setSceneModeNight(String strSceneNight){
		m_strSceneNight = strSceneNight;
		if (m_cCamera != null)
		{
			try{
				Camera.Parameters cCamParam = m_cCamera.getParameters();
				cCamParam.setSceneMode(m_strSceneNight);
				m_cCamera.setParameters(cCamParam);
				if (!m_bStarted) m_cCamera.startPreview();
			} catch (Exception e) {
			}
		}
	}

	public String getISONight(){
		return m_strISOValueNight;
	}

	/**
	 * Night ISO uses the key found by getISOParameterName, because cameras name it differently.
	 */
	public void setISONight(String strISONight){
		m_strISOValueNight = strISONight;
		if (m_cCamera != null)
		{
			try{
				Camera.Parameters cCamParam = m_cCamera.getParameters();
				cCamParam.set(getISOParameterName(), m_strISOValueNight);
				m_cCamera.setParameters(cCamParam);
				if (!m_bStarted) m_cCamera.startPreview();
			} catch (Exception e) {
			}
		}
	}

	public int getLocalization(){
		return m_nLocalization;
	}

	/**
	 * Updates the app locale at once. The subtitle labels keep their loaded strings until
	 * setSubTitlesOnlyEnglish runs again.
	 */
	public void setLocalization(int nLocale){
		m_nLocalization = nLocale;
		CFilesHelper.UpdateLocale(m_cApp, m_nLocalization);
	}

	/**
	 * Returns the cached day brightness. When the cache is empty and the camera is open with a
	 * brightness range, it reads the current value once, through getBrightness by reflection or
	 * the integer brightness key. A missing key leaves the cache empty.
	 */
	public String getBrightness()
	{
		if (m_cCamera != null)
		{
			if (m_strBrightness.length() == 0)
			{
				List<String> cArValues = getSupportedBrightnessValues(null);
				if (cArValues.size() > 0)
				{
					try{
						Camera.Parameters cCamParam = m_cCamera.getParameters();
						if (InvokeHelper.IsMethodExist(cCamParam,"getBrightness"))
						{
				             final Object oValue = InvokeHelper.InvokeMethodFast(cCamParam,"getBrightness");
				             if (oValue != null)
				             {
				            	 m_strBrightness = oValue.toString();
				             }
						}
						else
						{
							int nValue = cCamParam.getInt("brightness");
							m_strBrightness = String.valueOf(nValue);
						}
					} catch (Exception CamEx) {
					}
				}
			}
		}
		return m_strBrightness;
	}

	/**
	 * While night mode is active the value goes to the night setting and the day value is
	 * untouched. Otherwise it is stored and applied live the same way as in setBrightnessNight.
	 */
	public void setBrightness(String strValue)
	{
		if (IsNightMode())
		{
			setBrightnessNight(strValue);
		}
		else
		{
			m_strBrightness = strValue;
			if (m_cCamera != null)
			{
				if (m_strBrightness.length() > 0)
				{
					List<String> cArValues = getSupportedBrightnessValues(null);
					if (cArValues.size() > 0)
					{
						try{
				            Camera.Parameters cCamParam = m_cCamera.getParameters();
							if (InvokeHelper.IsMethodExist(cCamParam,"setBrightness"))
							{
								InvokeHelper.InvokeMethodFast(cCamParam,"setBrightness",Integer.valueOf(m_strBrightness));
							}
							else
							{
								cCamParam.set("brightness",m_strBrightness);
							}
					        //apply the Parameters to the Camera Object
				            m_cCamera.setParameters(cCamParam);
				            if (!m_bStarted) m_cCamera.startPreview();
						} catch (Exception CamEx) {
						}
					}
				}
			}
		}
	}

	/**
	 * Same lazy read as getBrightness, for saturation.
	 */
	public String getSaturation()
	{
		if (m_cCamera != null)
		{
			if (m_strSaturation.length() == 0)
			{
				List<String> cArValues = getSupportedSaturationValues(null);
				if (cArValues.size() > 0)
				{
					try{
						Camera.Parameters cCamParam = m_cCamera.getParameters();
						if (InvokeHelper.IsMethodExist(cCamParam,"getSaturation"))
						{
				             final Object oValue = InvokeHelper.InvokeMethodFast(cCamParam,"getSaturation");
				             if (oValue != null)
				             {
				            	 m_strSaturation = oValue.toString();
				             }
						}
						else
						{
							int nValue = cCamParam.getInt("saturation");
							m_strSaturation = String.valueOf(nValue);
						}
					} catch (Exception CamEx) {
					}
				}
			}
		}
		return m_strSaturation;
	}

	/**
	 * Same routing as setBrightness, for saturation.
	 */
	public void setSaturation(String strValue)
	{
		if (IsNightMode())
		{
			setSaturationNight(strValue);
		}
		else
		{
			m_strSaturation = strValue;
			if (m_cCamera != null)
			{
				if (m_strSaturation.length() > 0)
				{
					List<String> cArValues = getSupportedSaturationValues(null);
					if (cArValues.size() > 0)
					{
						try{
				            Camera.Parameters cCamParam = m_cCamera.getParameters();
							if (InvokeHelper.IsMethodExist(cCamParam,"setSaturation"))
							{
								InvokeHelper.InvokeMethodFast(cCamParam,"setSaturation",Integer.valueOf(m_strSaturation));
							}
							else
							{
								cCamParam.set("saturation",m_strSaturation);
							}
					        //apply the Parameters to the Camera Object
				            m_cCamera.setParameters(cCamParam);
				            if (!m_bStarted) m_cCamera.startPreview();
						} catch (Exception CamEx) {
						}
					}
				}
			}
		}
	}

	/**
	 * Same lazy read as getBrightness, for contrast.
	 */
	public String getContrast()
	{
		if (m_cCamera != null)
		{
			if (m_strContrast.length() == 0)
			{
				List<String> cArValues = getSupportedContrastValues(null);
				if (cArValues.size() > 0)
				{
					try{
						Camera.Parameters cCamParam = m_cCamera.getParameters();
						if (InvokeHelper.IsMethodExist(cCamParam,"getContrast"))
						{
				             final Object oValue = InvokeHelper.InvokeMethodFast(cCamParam,"getContrast");
				             if (oValue != null)
				             {
				            	 m_strContrast = oValue.toString();
				             }
						}
						else
						{
							int nValue = cCamParam.getInt("contrast");
							m_strContrast = String.valueOf(nValue);
						}
					} catch (Exception CamEx) {
					}
				}
			}
		}
		return m_strContrast;
	}

	/**
	 * Contrast is pushed to several keys at once: a setContrast method by reflection, the contrast
	 * key, the wdr key and, except for model code 1, nv-contrast. If any step fails, for example
	 * on a non-numeric value, setParameters is skipped entirely.
	 */
	public void setContrast(String strValue)
	{
		if (IsNightMode())
		{
			setContrastNight(strValue);
		}
		else
		{
			m_strContrast = strValue;
			if (m_cCamera != null)
			{
				if (m_strContrast.length() > 0)
				{
					List<String> cArValues = getSupportedContrastValues(null);
					if (cArValues.size() > 0)
					{
						try{
				            Camera.Parameters cCamParam = m_cCamera.getParameters();
							InvokeHelper.InvokeMethodFast(cCamParam,"setContrast",Integer.valueOf(m_strContrast));
							cCamParam.set("contrast",Integer.valueOf(m_strContrast).intValue());
				            cCamParam.set("wdr",Integer.valueOf(m_strContrast).intValue());
				            if (m_nModel != 1) cCamParam.set("nv-contrast",Integer.valueOf(m_strContrast).intValue());
					        //apply the Parameters to the Camera Object
				            m_cCamera.setParameters(cCamParam);
				            if (!m_bStarted) m_cCamera.startPreview();
						} catch (Exception CamEx) {
						}
					}
				}
			}
		}
	}

	/**
	 * Same lazy read as getBrightness, for sharpness.
	 */
	public String getSharpness()
	{
		if (m_cCamera != null)
		{
			if (m_strSharpness.length() == 0)
			{
				List<String> cArValues = getSupportedSharpnessValues(null);
				if (cArValues.size() > 0)
				{
					try{
						Camera.Parameters cCamParam = m_cCamera.getParameters();
						if (InvokeHelper.IsMethodExist(cCamParam,"getSharpness"))
						{
				             final Object oValue = InvokeHelper.InvokeMethodFast(cCamParam,"getSharpness");
				             if (oValue != null)
				             {
				            	 m_strSharpness = oValue.toString();
				             }
						}
						else
						{
							int nValue = cCamParam.getInt("sharpness");
							m_strSharpness = String.valueOf(nValue);
						}
					} catch (Exception CamEx) {
					}
				}
			}
		}
		return m_strSharpness;
	}

	/**
	 * Same routing as setBrightness, for sharpness.
	 */
	public void setSharpness(String strValue)
	{
		if (IsNightMode())
		{
			setSharpnessNight(strValue);
		}
		else
		{
			m_strSharpness = strValue;
			if (m_cCamera != null)
			{
				if (m_strSharpness.length() > 0)
				{
					List<String> cArValues = getSupportedSharpnessValues(null);
					if (cArValues.size() > 0)
					{
						try{
				            Camera.Parameters cCamParam = m_cCamera.getParameters();
							if (InvokeHelper.IsMethodExist(cCamParam,"setSharpness"))
							{
								InvokeHelper.InvokeMethodFast(cCamParam,"setSharpness",Integer.valueOf(m_strSharpness));
							}
							else
							{
								cCamParam.set("sharpness",m_strSharpness);
							}
					        //apply the Parameters to the Camera Object
				            m_cCamera.setParameters(cCamParam);
				            if (!m_bStarted) m_cCamera.startPreview();
						} catch (Exception CamEx) {
						}
					}
				}
			}
		}
	}

	// Detects which ISO parameter key the camera uses, cached after the first call
	private String getISOParameterName(){
		// Even the fallback 'iso' is stored, so a first call made while the camera is closed fixes
		// that key for good.
		if (m_strISOParamName.length() > 0)
		{
			return m_strISOParamName;
		}
		else
		{
			m_strISOParamName = "iso";
			if (m_cCamera != null)
			{
				try{
					Camera.Parameters cCamParam = m_cCamera.getParameters();
					String strParent = cCamParam.flatten();
					String[] strArFields = strParent.split(";");
					// The first field of the flattened string whose name starts with one of the
					// three value-list names decides. For example, a field
					// 'picture-iso-values=auto,100' selects 'picture-iso'.
					for (int n = 0; n < strArFields.length; n++) {
						if (strArFields[n].indexOf("nv-picture-iso-values") == 0)
						{
							m_strISOParamName = "nv-picture-iso";
							break;
						}
						else if (strArFields[n].indexOf("picture-iso-values") == 0)
						{
							m_strISOParamName = "picture-iso";
							break;
						}
						else if (strArFields[n].indexOf("iso-values") == 0)
						{
							m_strISOParamName = "iso";
							break;
						}
					}
				} catch (Exception CamEx) {
				}
			}
		}
		return m_strISOParamName;
	}

	/**
	 * True while this object has the lock screen disabled.
	 */
	public boolean getUnLock(){
		return (m_cLock != null);
	}

	/**
	 * The keyguard lock is obtained once and disabled on every true call. False re-enables it and
	 * drops the lock, so a later true call gets a new one.
	 */
	public synchronized void setUnLock(boolean bValue)
	{
		if (bValue)
		{
			if (m_cLock == null)
			{
				KeyguardManager cKeyguardManager = (KeyguardManager)m_cApp.getSystemService(Context.KEYGUARD_SERVICE);
				m_cLock = cKeyguardManager.newKeyguardLock("VideoReg");
			}
			m_cLock.disableKeyguard();
		}
		else
		{
			if (m_cLock != null) m_cLock.reenableKeyguard();
			m_cLock = null;
		}
	}

	public boolean getTurnOffGPS() {
		return m_bTurnOffGPS;
	}

	/**
	 * Applied at once through StartGPSIsNeeded when the location manager exists, which it does
	 * after construction.
	 */
	public void setTurnOffGPS(boolean bValue){
		m_bTurnOffGPS = bValue;
		if (m_cLocManager != null)
		{
			StartGPSIsNeeded();
		}
	}

	public synchronized SurfaceHolder getBackViewSurface(){
		return m_cBackViewHolder;
	}

	/**
	 * Only stores the holder. StartPreview and PrepareRecorder prefer the main-window holder when
	 * both exist.
	 */
	public synchronized void setBackViewSurface(SurfaceHolder cHolder){
		Log.e("CameraView","setBackViewSurface(SurfaceHolder cHolder");
		m_cBackViewHolder = cHolder;
	}

	/**
	 * Registers this object for surface callbacks; surfaceCreated stores the holder itself.
	 * PUSH_BUFFERS is the type older platform versions required for camera preview surfaces.
	 */
	public synchronized void setMainViewSurface(SurfaceHolder cHolder)
	{
    	Log.e("CameraView","Surface creating");
	    cHolder.addCallback(this);
	    cHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Collects ISO values from the flattened parameters under four list names and appends every
	 * matching list. The names are tested as prefixes, so 'iso-values' does not also match
	 * 'picture-iso-values'. An empty result gets fixed lists for devices with m_nExynos above 0
	 * and for two model names. Returns null while no camera is open and nothing is cached.
	 */
	public List<String> getSupportedISOValues(Camera cCamera)
	{
		List<String> ret;
		if (m_cArISOValues != null)
		{
			ret = m_cArISOValues;
		}
		else
		{
			Camera cCam;
			if (cCamera == null)
			{
				cCam = m_cCamera;
			}
			else
			{
				cCam = cCamera;
			}
			if (cCam != null)
			{
				try{
					Camera.Parameters cCamParam = cCam.getParameters();
					m_cArISOValues = new Vector<String>();
					String strParent = cCamParam.flatten();
					String[] strArFields = strParent.split(";");
					for (int n = 0; n < strArFields.length; n++) {
						if (strArFields[n].indexOf("iso-values") == 0)
						{
							String[] strValues = strArFields[n].substring("iso-values=".length()).split(",");
							for (String strValue:strValues)
							{
								m_cArISOValues.add(strValue);
							}
						}
						if (strArFields[n].indexOf("iso-mode-values") == 0)
						{
							String[] strValues = strArFields[n].substring("iso-mode-values=".length()).split(",");
							for (String strValue:strValues)
							{
								m_cArISOValues.add(strValue);
							}
						}
						if (strArFields[n].indexOf("picture-iso-values") == 0)
						{
							String[] strValues = strArFields[n].substring("picture-iso-values=".length()).split(",");
							for (String strValue:strValues)
							{
								m_cArISOValues.add(strValue);
							}
						}
						if (strArFields[n].indexOf("nv-picture-iso-values") == 0)
						{
							String[] strValues = strArFields[n].substring("nv-picture-iso-values=".length()).split(",");
							for (String strValue:strValues)
							{
								m_cArISOValues.add(strValue);
							}
						}
					}
					if (m_cArISOValues.size() == 0)
					{
						// Fallback lists for devices that report no ISO values
						if (m_nExynos > 0)
						{
							m_cArISOValues.add("auto");
							m_cArISOValues.add("50");
							m_cArISOValues.add("100");
							m_cArISOValues.add("200");
							m_cArISOValues.add("400");
							m_cArISOValues.add("800");
							m_cArISOValues.add("sports");
							m_cArISOValues.add("night");
						}
						if (m_strModel.indexOf("P970") >= 0||m_strModel.indexOf("P920") >= 0)
						{
							m_cArISOValues.add("auto");
							m_cArISOValues.add("100");
							m_cArISOValues.add("200");
							m_cArISOValues.add("400");
							m_cArISOValues.add("800");
						}
					}
					ret = m_cArISOValues;
				} catch (Exception CamEx) {
					ret = m_cArISOValues;
				}
			}
			else
			{
				ret = m_cArISOValues;
			}
		}
		return ret;
	}

	/**
	 * Builds the inclusive range of sharpness steps and caches it. Example: min 0 and max 6 give
	 * the seven entries "0" to "6". The list is stored before parsing, so a failed parse leaves an
	 * empty or partial list cached, and this call returns it too.
	 */
	public List<String> getSupportedSharpnessValues(Camera cCamera)
	{
		List<String> ret;
		if (m_cArSharpnessValues != null)
		{
			ret = m_cArSharpnessValues;
		}
		else
		{
			Camera cCam;
			if (cCamera == null)
			{
				cCam = m_cCamera;
			}
			else
			{
				cCam = cCamera;
			}
			if (cCam != null)
			{
				try{
					m_cArSharpnessValues = new Vector<String>();
					Camera.Parameters cCamParam = cCam.getParameters();
					int nMinValue = -9999;
					String strValue;
					int nMaxValue;
					nMaxValue = -9999;
					int nValue = -9999;
					String strParent = cCamParam.flatten();
					String[] strArFields = strParent.split(";");

					// Reflective path: the minimum is taken as 0, and both the maximum and the
					// current value must be read. If either call fails its value stays -9999 and
					// no range is built.
					if (InvokeHelper.IsMethodExist(cCamParam,"getMaxSharpness"))
					{
						nMinValue = 0;
						try{
				             final Object oValue = InvokeHelper.InvokeMethodFast(cCamParam,"getMaxSharpness");
				             if (oValue != null)
				             {
				            	 nMaxValue = Integer.valueOf(oValue.toString());
				             }
				             final Object oValueS = InvokeHelper.InvokeMethodFast(cCamParam,"getSharpness");
				             if (oValueS != null)
				             {
				            	 nValue = Integer.valueOf(oValueS.toString());
				             }
				         } catch (Exception CamEx) {
				     	}
					}
					else
					{
						// Flattened path: min and max may be spelled either way round, and the
						// current-value field also seeds m_strSharpness when it is empty. The loop
						// stops early once a valid range and a current value are known.
						for (int n = 0; n < strArFields.length; n++)
						{
							if (	(strArFields[n].indexOf("max-sharpness=") == 0)||
									(strArFields[n].indexOf("sharpness-max=") == 0))
							{
								int nPos = strArFields[n].indexOf("=");
								if (nPos > 0)
								{
									strValue = strArFields[n].substring(nPos+1);
									nMaxValue = Integer.valueOf(strValue);
								}
							}else
							if (	(strArFields[n].indexOf("min-sharpness=") == 0)||
									(strArFields[n].indexOf("sharpness-min=") == 0))
							{
								int nPos = strArFields[n].indexOf("=");
								if (nPos > 0)
								{
									strValue = strArFields[n].substring(nPos+1);
									nMinValue = Integer.valueOf(strValue);
								}
							}else
							{
								if (strArFields[n].indexOf("sharpness=") == 0)
								{
									int nPos = strArFields[n].indexOf("=");
									if (nPos > 0)
									{
										strValue = strArFields[n].substring(nPos+1);
										nValue = Integer.valueOf(strValue);
										if (m_strSharpness.length() == 0)
										{
											m_strSharpness = strValue;
										}
									}
								}
								if (	(nMinValue != -9999)&&
										(nMaxValue != -9999)&&
										(nValue != -9999)&&
										(nMaxValue > nMinValue)
									)
								{
									break;
								}
							}
						} //for..
					}

					if (	(nMinValue != -9999)&&
							(nMaxValue != -9999)&&
							(nValue != -9999)&&
							(nMaxValue > nMinValue)
						)
					{
						for (int nValI = nMinValue; nValI <= nMaxValue; nValI++)
						{
							m_cArSharpnessValues.add(String.valueOf(nValI));
						}
					}

					// Two model names with no range get 0 to 100 in steps of 10, which is eleven
					// entries.
					if ((m_strModel.indexOf("P970") >= 0)||m_strModel.indexOf("P920") >= 0)
					{
						if (m_cArSharpnessValues.size() == 0)
						{
							nMinValue = 0;
							nMaxValue = 100;
							for (int nValI = nMinValue; nValI <= nMaxValue; nValI += 10)
							{
								m_cArSharpnessValues.add(String.valueOf(nValI));
							}
						}
					}
					ret = m_cArSharpnessValues;
				} catch (Exception CamEx) {
					ret = m_cArSharpnessValues;
				}
			}
			else
			{
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Same parsing as sharpness. On error the partially filled cached list is returned.
	 */
	public List<String> getSupportedBrightnessValues(Camera cCamera)
	{
		List<String> ret;
		if (m_cArBrightnessValues != null)
		{
			ret = m_cArBrightnessValues;
		}
		else
		{
			Camera cCam;
			if (cCamera == null)
			{
				cCam = m_cCamera;
			}
			else
			{
				cCam = cCamera;
			}
			if (cCam != null)
			{
				try{
					m_cArBrightnessValues = new Vector<String>();
					Camera.Parameters cCamParam = cCam.getParameters();
					int nMinValue = -9999;
					String strValue;
					int nMaxValue;
					nMaxValue = -9999;
					int nValue = -9999;
					String strParent = cCamParam.flatten();
					String[] strArFields = strParent.split(";");

					if (InvokeHelper.IsMethodExist(cCamParam,"getMaxBrightness"))
					{
						nMinValue = 0;
						try{
				             final Object oValue = InvokeHelper.InvokeMethodFast(cCamParam,"getMaxBrightness");
				             if (oValue != null)
				             {
				            	 nMaxValue = Integer.valueOf(oValue.toString());
				             }
				             final Object oValueS = InvokeHelper.InvokeMethodFast(cCamParam,"getBrightness");
				             if (oValueS != null)
				             {
				            	 nValue = Integer.valueOf(oValueS.toString());
				             }
				         } catch (Exception CamEx) {
				     	}
					}
					else
					{
						for (int n = 0; n < strArFields.length; n++)
						{
							if (	(strArFields[n].indexOf("max-brightness=") == 0)||
									(strArFields[n].indexOf("brightness-max=") == 0))
							{
								int nPos = strArFields[n].indexOf("=");
								if (nPos > 0)
								{
									strValue = strArFields[n].substring(nPos+1);
									nMaxValue = Integer.valueOf(strValue);
								}
							}else
							if (	(strArFields[n].indexOf("min-brightness=") == 0)||
									(strArFields[n].indexOf("brightness-min=") == 0))
							{
								int nPos = strArFields[n].indexOf("=");
								if (nPos > 0)
								{
									strValue = strArFields[n].substring(nPos+1);
									nMinValue = Integer.valueOf(strValue);
								}
							}else
							{
								if (strArFields[n].indexOf("brightness=") == 0)
								{
									int nPos = strArFields[n].indexOf("=");
									if (nPos > 0)
									{
										strValue = strArFields[n].substring(nPos+1);
										nValue = Integer.valueOf(strValue);
										if (m_strBrightness.length() == 0)
										{
											m_strBrightness = strValue;
										}
									}
								}
								if (	(nMinValue != -9999)&&
										(nMaxValue != -9999)&&
										(nValue != -9999)&&
										(nMaxValue > nMinValue)
									)
								{
									break;
								}
							}
						} //for..
					}

					if (	(nMinValue != -9999)&&
							(nMaxValue != -9999)&&
							(nValue != -9999)&&
							(nMaxValue > nMinValue)
						)
					{
						for (int nValI = nMinValue; nValI <= nMaxValue; nValI++)
						{
							m_cArBrightnessValues.add(String.valueOf(nValI));
						}
					}

					// The brightness fallback covers a third model name besides the two in the
					// sharpness fallback, again 0 to 100 in steps of 10.
					if ((m_strModel.indexOf("P970") >= 0)||m_strModel.indexOf("P920") >= 0||m_strModel.indexOf("GALAXY NEXUS") >= 0)
					{
						if (m_cArBrightnessValues.size() == 0)
						{
							nMinValue = 0;
							nMaxValue = 100;
							for (int nValI = nMinValue; nValI <= nMaxValue; nValI += 10)
							{
								m_cArBrightnessValues.add(String.valueOf(nValI));
							}
						}
					}
					ret = m_cArBrightnessValues;
				} catch (Exception CamEx) {
					ret = m_cArBrightnessValues;
				}
			}
			else
			{
				// With no camera the cache is returned, and it is null here.
				ret = m_cArBrightnessValues;
			}
		}
		return ret;
	}

    /**
     * Builds the contrast list in stages, each tried only while the list is still empty: a fixed
     * five-value list for manufacturer 1 model 1, a reflective or flattened min/max range, the
     * nv-contrast-values list, and 1..10 for group 2 (starting at 0 for one model). Two model
     * names then get 0..100 in tens, and a third model name always has any earlier list replaced
     * by that range.
     */
    public List<String> getSupportedContrastValues(Camera cCamera)
    {        
        if (m_cArContrastValues != null)
            return m_cArContrastValues;

    	if (cCamera == null)
            cCamera = m_cCamera;

        if (cCamera != null)
        {	        
	    	try
	    	{
	    		m_cArContrastValues = new Vector<String>();
	    		
	    		if ((m_nManufacturer == 1) && (m_nModel == 1))
	    		{
	    			m_cArContrastValues.add("-100");
	    			m_cArContrastValues.add("-50");
	    			m_cArContrastValues.add("0");
	    			m_cArContrastValues.add("50");
	    			m_cArContrastValues.add("100");
	    			return m_cArContrastValues;
	    		}

		    	Camera.Parameters cCamParam = cCamera.getParameters();
		    	String strParam = cCamParam.flatten();	    	
		    	String[] strArFields = strParam.split(";");
				int nMinValue = -9999; 
				int nMaxValue = -9999;
				int nValue = -9999;
				if (InvokeHelper.IsMethodExist(cCamParam, "getMaxContrast"))
				{
					nMinValue = 0;
					Object oValue = InvokeHelper.InvokeMethodFast(cCamParam, "getMaxContrast");
					try
					{
						nMaxValue = Integer.valueOf(String.valueOf(oValue));
						nValue = Integer.valueOf(String.valueOf(InvokeHelper.InvokeMethodFast(cCamParam, "getContrast")));
					}
					catch (Exception ex)
					{ }
				}
				else
				{
			    	for(int n = 0; n < strArFields.length; n++)
			    	{
						if ((strArFields[n].indexOf("max-contrast=") == 0) || (strArFields[n].indexOf("contrast-max=") == 0))
			    		{
			    			int nPos = strArFields[n].indexOf("=");
			    			if (nPos > 0)
			    			{
			    				String strValue = strArFields[n].substring(nPos+1);
			    				nMaxValue = Integer.valueOf(strValue);
			    			}			
			    		}
			    		else if ((strArFields[n].indexOf("min-contrast=") == 0) || (strArFields[n].indexOf("contrast-min=") == 0))
			    		{
			    			int nPos = strArFields[n].indexOf("=");
			    			if (nPos > 0)
			    			{
			    				String strValue = strArFields[n].substring(nPos+1);
			    				nMinValue = Integer.valueOf(strValue);
			    			}			
			    		}					
			    		else
			    		{
				    		if (strArFields[n].indexOf("contrast=") == 0)
				    		{
				    			int nPos = strArFields[n].indexOf("=");
				    			if (nPos > 0)
				    			{
				    				String strValue = strArFields[n].substring(nPos+1);
				    				nValue = Integer.valueOf(strValue);
				    				if (m_strContrast.length() == 0)
				    					m_strContrast = strValue;
				    			}			
				    		}
							if ((nMinValue != -9999) && (nMaxValue != -9999) && (nValue != -9999))
				    		{
				    			if (nMaxValue > nMinValue)
				    				break;
				    		}
			    		}
			    	}
				}
		    	
				if ((nMinValue != -9999) && (nMaxValue != -9999) && (nValue != -9999))
				{
					if (nMaxValue > nMinValue)
		        	{
		        		for(int n = nMinValue; n <= nMaxValue; n++)
		        		{
		        			m_cArContrastValues.add(String.valueOf(n));
		        		}
		        	}
				}
	        	
	        	if (m_cArContrastValues.size() == 0)
	        	{
					try
					{
						String strSaturation = cCamParam.get("nv-contrast-values");
						String[] strArCEnum = strSaturation.split(";");
						if (strArCEnum != null)
						{
							for(int n = 0; n < strArCEnum.length; n++)
							{
								m_cArContrastValues.add(strArCEnum[n]);
							}
						}
					}
					catch (Exception ex)
					{ }	        		
	        	}
	        	
	    		if (m_nManufacturer == 2)
	    		{	    		
		        	if ((m_cArContrastValues.size() == 0) && (m_nExynos == 2))
		        	{
		        		nMinValue = 1;
		        		
			    		if (m_strModel.indexOf("GC100") >= 0)
			    			nMinValue = 0;
			    		
		        		nMaxValue = 10;
		        		for(int n = nMinValue; n <= nMaxValue; n++)
		        		{
		        			m_cArContrastValues.add(String.valueOf(n));
		        		}
		        	}
	    		}	        	
	        	
	    		if ((((m_strModel.indexOf("P970") >= 0) || (m_strModel.indexOf("P920") >= 0)) && (m_cArContrastValues.size() == 0)) ||
	    			(m_strModel.indexOf("GALAXY NEXUS") >= 0))
	    		{
	    			m_cArContrastValues.clear();

		    		nMinValue = 0;
		    		nMaxValue = 100;
	    			for(int n = nMinValue; n <= nMaxValue; n+= 10)
	    			{
	    				m_cArContrastValues.add(String.valueOf(n));
	    			}			    				    			
	    		}
	        	
	        	return m_cArContrastValues;
			} 
	    	catch (Exception cEx)
	        {           
	            cEx.printStackTrace();
	        }
        }        
        
        return m_cArContrastValues;
    }	

    /**
     * Same range stages as contrast, for saturation, without the vendor and group fallbacks; only
     * two model names get 0..100 in tens. Errors are swallowed, and the list built so far stays
     * cached, possibly empty.
     */
    public List<String> getSupportedSaturationValues(Camera cCamera)
    {
        
    	if (m_cArSaturationValues != null)
            return m_cArSaturationValues;

    	if (cCamera == null)
            cCamera = m_cCamera;

        if (cCamera != null)
        {	        

	    	try
	    	{
	    		m_cArSaturationValues = new Vector<String>();
	    		
		    	Camera.Parameters cCamParam = cCamera.getParameters();
		    	String strParam = cCamParam.flatten();	    	
		    	String[] strArFields = strParam.split(";");
				int nMinValue = -9999; 
				int nMaxValue = -9999;
				int nValue = -9999;
				if (InvokeHelper.IsMethodExist(cCamParam, "getMaxSaturation"))
				{
					nMinValue = 0;
					try
					{
						Object oValue = InvokeHelper.InvokeMethodFast(cCamParam, "getMaxSaturation");
						nMaxValue = Integer.valueOf(String.valueOf(oValue));
						oValue = InvokeHelper.InvokeMethodFast(cCamParam, "getSaturation");
						nValue = Integer.valueOf(String.valueOf(oValue));
					}
					catch (Exception ex)
					{ }
				}
				else
				{
			    	for(int n = 0; n < strArFields.length; n++)
			    	{
						if ((strArFields[n].indexOf("max-saturation=") == 0) || (strArFields[n].indexOf("saturation-max=") == 0))
			    		{
			    			int nPos = strArFields[n].indexOf("=");
			    			if (nPos > 0)
			    			{
			    				String strValue = strArFields[n].substring(nPos+1);
			    				nMaxValue = Integer.valueOf(strValue);
			    			}			
			    		}
			    		else if ((strArFields[n].indexOf("min-saturation=") == 0) || (strArFields[n].indexOf("saturation-min=") == 0))
			    		{
			    			int nPos = strArFields[n].indexOf("=");
			    			if (nPos > 0)
			    			{
			    				String strValue = strArFields[n].substring(nPos+1);
			    				nMinValue = Integer.valueOf(strValue);
			    			}			
			    		}					
			    		else
			    		{
				    		if (strArFields[n].indexOf("saturation=") == 0)
				    		{
				    			int nPos = strArFields[n].indexOf("=");
				    			if (nPos > 0)
				    			{
				    				String strValue = strArFields[n].substring(nPos+1);
				    				nValue = Integer.valueOf(strValue);
				    				if (m_strSaturation.length() == 0)
				    					m_strSaturation = strValue;
				    			}			
				    		}
							if ((nMinValue != -9999) && (nMaxValue != -9999) && (nValue != -9999))
				    		{
				    			if (nMaxValue > nMinValue)
				    				break;
				    		}
			    		}
			    	}
				}
		    	
				if ((nMinValue != -9999) && (nMaxValue != -9999) && (nValue != -9999))
				{
					if (nMaxValue > nMinValue)
		        	{
		        		for(int n = nMinValue; n <= nMaxValue; n++)
		        		{
		        			m_cArSaturationValues.add(String.valueOf(n));
		        		}
		        	}
				}
	    	
		    	if (((m_strModel.indexOf("P970") >= 0) || (m_strModel.indexOf("P920") >= 0)) && (m_cArSaturationValues.size() == 0))
		        {
		    		nMinValue = 0;
		    		nMaxValue = 100;
	    			for(int n = nMinValue; n <= nMaxValue; n+= 10)
	    			{
	    				m_cArSaturationValues.add(String.valueOf(n));
	    			}			    	
		        }
	    	

			}
	    	catch(Exception cEx)
	        {
	        	
	        }
        }    
        
        return m_cArSaturationValues;

    }

	/**
	 * Metering choices, tried in order. If the camera supports metering areas, four area-based
	 * labels that PrepareCamera turns into areas. Otherwise a getSupportedAutoexposure method by
	 * reflection. Then, for manufacturers other than 2, the flattened auto-exposure or metering
	 * lists, then fixed lists for two model names. Manufacturer 2 gets center, spot and matrix.
	 */
	public List<String> getSupportedAutoExposures()
    {
        
        if (m_cArAutoExposures != null)
            return m_cArAutoExposures;

        if (m_cCamera != null)
        {	        

	    	try
	    	{
	        	Camera.Parameters cCamParam = m_cCamera.getParameters();
	    		// getMaxNumMeteringAreas exists only from API level 14. On older platforms the
	    		// reflective call fails and the area labels are skipped.
	    		Object oValue = InvokeHelper.InvokeMethod(cCamParam, "getMaxNumMeteringAreas");
	        	int nMetCount = Integer.valueOf(String.valueOf(oValue));
	        	Log.e("VideoReg", String.format("Metering count=%d", nMetCount));
	        	if (nMetCount > 0)
	        	{
	        		m_cArAutoExposures = new Vector<String>();
	        		m_cArAutoExposures.add("central rect");
	        		m_cArAutoExposures.add("lower third");
	        		m_cArAutoExposures.add("upper third");
	        		m_cArAutoExposures.add("frame average");
	        		return m_cArAutoExposures;
	        	}
	    	}
	    	catch (Exception cEx)
	    	{

	    	}
	    	
	    	try
	    	{
	    		Camera.Parameters cCamParam = m_cCamera.getParameters();
	    		Object oValue = InvokeHelper.InvokeMethodFast(cCamParam, "getSupportedAutoexposure");
	    		m_cArAutoExposures = (List<String>)oValue;
	    	}
	    	catch (Exception cEx)
	    	{
	
	    	}
	
	    	try
	    	{
		    	if ((m_cArAutoExposures == null) || (m_cArAutoExposures.size() == 0))
		    	{
		    		if (m_nManufacturer != 2)
		    		{
				    	Camera.Parameters cCamParam = m_cCamera.getParameters();
				    	String strParam = cCamParam.flatten();
				
				    	String[] strArFields = strParam.split(";");
				    	for(int n = 0; n < strArFields.length; n++)
				    	{
				    		if (strArFields[n].indexOf("auto-exposure-value") == 0)
				    		{
				    			int nPos = strArFields[n].indexOf('=');
				    			if (nPos >= 0)
				    			{
				    				String strValue = strArFields[n].substring(nPos+1);
				    				String[] strArValues = strValue.split(",");
				    				m_cArAutoExposures = new Vector<String>();
				    				for(int m = 0; m < strArValues.length; m++)
				    				{
				    					m_cArAutoExposures.add(strArValues[m]);
				    				}				
				    			}
				    			break;
				    		}
				    	}
				    	
				    	if ((m_cArAutoExposures == null) || (m_cArAutoExposures.size() == 0))
				    	{
					    	for(int n = 0; n < strArFields.length; n++)
					    	{
					    		if ((strArFields[n].indexOf("meter-mode-value") == 0) ||
					    			(strArFields[n].indexOf("metering-mode-value") == 0))
					    		{
					    			int nPos = strArFields[n].indexOf('=');
					    			if (nPos >= 0)
					    			{
					    				String strValue = strArFields[n].substring(nPos+1);
					    				String[] strArValues = strValue.split(",");
					    				m_cArAutoExposures = new Vector<String>();
					    				for(int m = 0; m < strArValues.length; m++)
					    				{
					    					m_cArAutoExposures.add(strArValues[m]);
					    				}				
					    			}
					    			break;
					    		}				
					    	}
				    	}
		
				    	if ((((m_cArAutoExposures == null) || (m_cArAutoExposures.size() == 0))) && (m_nManufacturer == 3))
				    	{
				    		if (m_strModel.indexOf("P970") >= 0)
				    		{
				    			m_cArAutoExposures = new Vector<String>();
				    			m_cArAutoExposures.add("average");
				    			m_cArAutoExposures.add("spot");				    		
				    			m_cArAutoExposures.add("center");
				    		}
				    		if (m_strModel.indexOf("P920") >= 0)
				    		{
				    			m_cArAutoExposures = new Vector<String>();
				    			m_cArAutoExposures.add("off");
				    			m_cArAutoExposures.add("auto");
				    			m_cArAutoExposures.add("night");
				    			m_cArAutoExposures.add("backlighting");
				    			m_cArAutoExposures.add("spotlight");
				    			m_cArAutoExposures.add("sports");
				    			m_cArAutoExposures.add("snow");
				    			m_cArAutoExposures.add("beach");
				    			m_cArAutoExposures.add("aperture");
				    			m_cArAutoExposures.add("smallaperture");
				    			m_cArAutoExposures.add("face-priority");			    			
				    		}			    		
				    	}			    	
		    		}
		    		else
		    		{
		    			m_cArAutoExposures = new Vector<String>();
		    			m_cArAutoExposures.add("center");
		    			m_cArAutoExposures.add("spot");
		    			m_cArAutoExposures.add("matrix");
		    		}
		    	}
	    	}
	    	catch (Exception cEx)
	    	{
	
	    	}
        }
        
        return m_cArAutoExposures;

    }	    

    /**
     * Anti-banding modes from the platform, cached once non-null. A null answer is asked for again
     * on the next call.
     */
    public List<String> getSupportedAntiBanding()
    {

        if (m_strArSupportedAB != null)
            return m_strArSupportedAB;

        if (m_cCamera != null)
        {	        
			try
	        {
		    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    m_strArSupportedAB = cCamParam.getSupportedAntibanding();			
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }
		
		return m_strArSupportedAB;
    }    

    /**
     * Focus modes from the platform, with 'infinity' appended when missing so it is always
     * offered; StartPreview skips autofocus for it. The platform's list object itself is extended
     * and cached.
     */
    public List<String> getSupportedFocusMode(Camera cCamera)
    {    	        
        if (m_cArFocusMode != null)
            return m_cArFocusMode;        	
        
        Camera _cCam = null;
        if (cCamera != null)
        	_cCam = cCamera;
        else _cCam = m_cCamera;

        if (_cCam != null)
        {	        
			try
	        {
		    	Camera.Parameters cCamParam = _cCam.getParameters();
			    m_cArFocusMode = cCamParam.getSupportedFocusModes();
			    if (m_cArFocusMode.indexOf("infinity") == -1)
			    	m_cArFocusMode.add("infinity");
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }
		
		return m_cArFocusMode;        	
    }

    /**
     * Scene modes, cached once non-null. A null platform answer, which means the feature is
     * unsupported, is asked for again on the next call.
     */
    public List<String> getSupportedScenes(Camera cCamera)
    {        
        if (m_cArScenes != null)
            return m_cArScenes;        	

        Camera cCam = null;
        if (cCamera != null)
        	cCam = cCamera;
        else cCam = m_cCamera;

        if (cCam != null)
        {	        
			try
	        {
		    	Camera.Parameters cCamParam = cCam.getParameters();
			    m_cArScenes = cCamParam.getSupportedSceneModes();
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }
		
		return m_cArScenes;        	
    }    

    /**
     * White-balance modes, cached and retried like the scene modes.
     */
    public List<String> getSupportedWB(Camera cCamera)
    {        
        if (m_cArSupportedWB != null)
            return m_cArSupportedWB;        	

        Camera cCam = null;
        if (cCamera != null)
        	cCam = cCamera;
        else cCam = m_cCamera;

        if (cCam != null)
        {	        
			try
	        {
		    	Camera.Parameters cCamParam = cCam.getParameters();
			    m_cArSupportedWB = cCamParam.getSupportedWhiteBalance();
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }
		
		return m_cArSupportedWB;        	
    }    

    /**
     * Colour effects, cached and retried like the scene modes.
     */
    public List<String> getSupportedCE(Camera cCamera)
    {       
        if (m_cArSupportedCE != null)
            return m_cArSupportedCE;        	
        
        Camera cCam = null;
        if (cCamera != null)
        	cCam = cCamera;
        else cCam = m_cCamera;

        if (cCam != null)
        {	        
			try
	        {
		    	Camera.Parameters cCamParam = cCam.getParameters();
			    m_cArSupportedCE = cCamParam.getSupportedColorEffects();
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }
		
		return m_cArSupportedCE;        	
    }               

    /**
     * Integer steps from the minimum to the maximum exposure compensation; for example -2 and 2
     * give '-2' to '2', five entries. The list is cached even when reading failed, in which case
     * it stays empty.
     */
    public List<String> getSupportedExposure(Camera cCamera)
    {        
        
        if (m_cArSupportedExposure != null)
            return m_cArSupportedExposure;        	
        
        Camera cCam = null;
        if (cCamera != null)
        	cCam = cCamera;
        else cCam = m_cCamera;

        if (cCam != null)
        {	        
        	m_cArSupportedExposure = new Vector<String>();
        	
			try
	        {
		    	Camera.Parameters cCamParam = cCam.getParameters();
		    	
		    	int nMinExposure = cCamParam.getMinExposureCompensation();
		    	int nMaxExposure = cCamParam.getMaxExposureCompensation();

		    	for(int n = nMinExposure; n <= nMaxExposure; n++)
		    	{
		    		m_cArSupportedExposure.add(String.valueOf(n));
		    	}
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }
		
		return m_cArSupportedExposure;        	
    }    

    public String getFocusMode()
    {
        return m_strFocusMode;
    }

    /**
     * Routed to the night focus mode while night mode is active. Otherwise it is stored and
     * applied live, and the preview restarts when not recording.
     */
    public void setFocusMode(String strFocusMode)
    {
    	if (IsNightMode())
    		setFocusModeNight(strFocusMode);
    	else
    	{
	        m_strFocusMode = strFocusMode;
	        
	        if (m_cCamera != null)
	        {	        
		        try
		        {
			    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    	cCamParam.setFocusMode(m_strFocusMode);
			    	m_cCamera.setParameters(cCamParam);
			    	
			    	if (!m_bStarted)
			    		m_cCamera.startPreview();
				} 
				catch (Exception cEx)
		        {
		        	
		        }
	        }	        	    
    	}
    }	    

    public String getFocusModeNight()
    {
        return m_strFocusModeNight;
    }

    /**
     * Applied live regardless of the clock. Outside night hours it changes the running camera
     * until the next PrepareCamera restores the day mode.
     */
    public void setFocusModeNight(String strFocusMode)
    {
        m_strFocusModeNight = strFocusMode;
        
        if (m_cCamera != null)
        {	        
	        try
	        {
		    	Camera.Parameters cCamParam = m_cCamera.getParameters();
		    	cCamParam.setFocusMode(m_strFocusModeNight);
		    	m_cCamera.setParameters(cCamParam);
		    	
		    	if (!m_bStarted)
		    		m_cCamera.startPreview();
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }	        	
    }                

    public String getEffect()
    {
    	return m_strEffect;
    }

    public void setEffect(String strValue)
    {
    	if (IsNightMode())
    		setEffectNight(strValue);
    	else
    	{
	        m_strEffect = strValue;
	        
	        if (m_cCamera != null)
	        {	        
		        try
		        {
			    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    	cCamParam.setColorEffect(m_strEffect);
			    	m_cCamera.setParameters(cCamParam);
			    	
			    	if (!m_bStarted)
			    		m_cCamera.startPreview();
				} 
				catch (Exception cEx)
		        {
		        	
		        }
	        }	        	
    	}
    }    

    public int getFrameRates()
    {
    	return m_nFrameRates;
    }

    /**
     * Only stored. PrepareCamera and PrepareRecorder use it at the next preparation, and 0 leaves
     * the frame rate to the device.
     */
    public void setFrameRates(int nValue)
    {
        m_nFrameRates = nValue;
    }    

    public int getExposure()
    {
    	return m_nExposure;
    }

    /**
     * Day exposure compensation, routed to the night value while night mode is active.
     */
    public void setExposure(int nValue)
    {
    	if (IsNightMode())
    		setExposureNight(nValue);
    	else
    	{
	        m_nExposure = nValue;
	        
	        if (m_cCamera != null)
	        {	        
		        try
		        {
			    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    	cCamParam.setExposureCompensation(m_nExposure);
			    	m_cCamera.setParameters(cCamParam);
			    	
			    	if (!m_bStarted)
			    		m_cCamera.startPreview();
				} 
				catch (Exception cEx)
		        {
		        	
		        }
	        }	        	
    	}
    }     

    public String getWB()
    {
    	return m_strWB;
    }

    /**
     * Day white balance, routed to the night value while night mode is active.
     */
    public void setWB(String strWB)
    {
    	if (IsNightMode())
    		setWBNight(strWB);
    	else
    	{
	        m_strWB = strWB;
	        
	        if (m_cCamera != null)
	        {	        
		        try
		        {
			    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    	cCamParam.setWhiteBalance(m_strWB);
			    	m_cCamera.setParameters(cCamParam);
			    	
			    	if (!m_bStarted)
			    		m_cCamera.startPreview();
				} 
				catch (Exception cEx)
		        {
		        	
		        }
	        }	        	
    	}
    }    

    public String getSceneMode()
    {
    	return m_strScene;
    }

    /**
     * Day scene mode, routed to the night value while night mode is active.
     */
    public void setSceneMode(String strValue)
    {
    	if (IsNightMode())
    		setSceneModeNight(strValue);
    	else
    	{
	        m_strScene = strValue;
	        
	        if (m_cCamera != null)
	        {	        
		        try
		        {
			    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    	cCamParam.setSceneMode(m_strScene);
			    	m_cCamera.setParameters(cCamParam);
			    	
			    	if (!m_bStarted)
			    		m_cCamera.startPreview();
				} 
				catch (Exception cEx)
		        {
		        	
		        }
	        }	        	
    	}
    }        

    public String getISO()
    {
    	return m_strISOValue;
    }

    /**
     * Same routing for ISO. The ISO key name comes from getISOParameterName.
     */
    public void setISO(String strISO)
    {
    	
    	if (IsNightMode())
    		setISONight(strISO);
    	else
    	{
	        m_strISOValue = strISO;
	        
	        if (m_cCamera != null)
	        {	        
		        try
		        {
			    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    	String strField = getISOParameterName();
			    	cCamParam.set(strField, m_strISOValue);
			    	m_cCamera.setParameters(cCamParam);
			    	
			    	if (!m_bStarted)
			    		m_cCamera.startPreview();
				} 
				catch (Exception cEx)
		        {
		        	
		        }
	        }
    	}
    }

    public String getAutoExposure()
    {
    	return m_strAutoExposure;
    }    

	/**
	 * Stores the metering choice. The two third-of-frame labels are not applied here; they take
	 * effect through metering areas at the next PrepareCamera. Other values go through a
	 * setAutoExposure method and vendor keys: metering for manufacturer 2, otherwise
	 * metering-mode, meter-mode and auto-exposure.
	 */
	public void setAutoExposure(String szValue)
	{
		m_strAutoExposure=szValue;		
		if(m_cCamera!=null&&!m_strAutoExposure.equals("lower third")&&!m_strAutoExposure.equals("upper third"))
		{
			try
			{
				Camera.Parameters cParam=m_cCamera.getParameters();
								
				InvokeHelper.InvokeMethodFast(cParam, "setAutoExposure", m_strAutoExposure);
				if(m_nManufacturer==2)
					cParam.set("metering",m_strAutoExposure);
				else
				{					
					cParam.set("metering-mode",m_strAutoExposure);    
				    cParam.set("meter-mode",m_strAutoExposure);
				    cParam.set("auto-exposure", m_strAutoExposure);							
				}
	            m_cCamera.setParameters(cParam);
	            if(!m_bStarted)
	            	m_cCamera.startPreview();
			}
			catch(Exception ex)
			{				
			}
		}
		
	}

	public String getAntiBanding()
	{
		return m_strAntiBanding;
	}

	/**
	 * Anti-banding applied live with no support check. The preview restarts when not recording.
	 */
	public void setAntiBanding(String szValue)
	{
		m_strAntiBanding=szValue;
		if(m_cCamera!=null)
		{
			try
			{
				Camera.Parameters cParam=m_cCamera.getParameters();
				cParam.setAntibanding(m_strAntiBanding);
				m_cCamera.setParameters(cParam);
				if(!m_bStarted)
	            	m_cCamera.startPreview();
			}
			catch(Exception ex){			
			}
		}
		
	}

	public int getBitRateNight()
	{
		return m_nBitRateNight;
	}

	/**
	 * Only stored; read at the next recording start.
	 */
	public void setBitRateNight(int nValue)
	{
		m_nBitRateNight=nValue;
		
	}

	public int getBitRate()
	{
		return m_nBitRate;
	}

	public void setBitRate(int nValue)
	{
		m_nBitRate = nValue;	
	}

	public boolean getSubTitlesOnlyEnglish()
	{
		return m_bSubTitlesOnlyEnglish;
	}	

	/**
	 * Loads the subtitle labels from resources, English-only or localized. The compass-direction
	 * labels come from the same resources either way.
	 */
	public synchronized void setSubTitlesOnlyEnglish(boolean bValue)
	{
		m_bSubTitlesOnlyEnglish=bValue;	
		Resources cRes=m_cApp.getResources();

	   	if(m_bSubTitlesOnlyEnglish)
	   	{
	   		m_strFeet=cRes.getString(R.string.feetEng);
		   	m_strMeter=cRes.getString(R.string.metersEng);
		   	m_strAlt=cRes.getString(R.string.AltitudeEng);
		   	m_strKnots=cRes.getString(R.string.knotsEng);
		   	m_strKMPH=cRes.getString(R.string.kmphEng);
		    m_strMPH=cRes.getString(R.string.mphEng);
		   	m_strDate=cRes.getString(R.string.DateEng);
		   	m_strNA=cRes.getString(R.string.NAEng);
		   	m_strSpeed=cRes.getString(R.string.SpeedEng);
	   	}
	   	else
	   	{
	   		m_strFeet=cRes.getString(R.string.feet);
		   	m_strMeter=cRes.getString(R.string.meters);
		   	m_strAlt=cRes.getString(R.string.Altitude);
		   	m_strKnots=cRes.getString(R.string.knots);
		   	m_strKMPH=cRes.getString(R.string.kmph);
		    m_strMPH=cRes.getString(R.string.mph);
		   	m_strDate=cRes.getString(R.string.Date);
		   	m_strSpeed=cRes.getString(R.string.Speed);
		   	m_strNA=cRes.getString(R.string.NA);
	   	}
	   	m_strNL=cRes.getString(R.string.NL);	   	
	   	m_strSL=cRes.getString(R.string.SL);	   	
	   	m_strEL=cRes.getString(R.string.EL);	   	
	   	m_strWL=cRes.getString(R.string.WL);	   	
		
	}

	/**
	 * Synchronized, so callers on other threads see the recording flag as last set under the lock.
	 */
	public synchronized boolean IsStarted()
	{
		return m_bStarted;
	}

	public long getMaxFolderSize()
	{
		return m_cDirHelper.getMaxFolderSize();
	}

	public void setMaxFolderSize(long lMaxFolderSize)
	{
		m_cDirHelper.setMaxFolderSize(lMaxFolderSize);		
	}

	/**
	 * Clip folders under the main folder: Temp for normal clips, Rescue for kept ones.
	 */
	public String getTempFolder()
	{
		return CFilesHelper.getFolder(m_cApp)+"/Temp";
	}

	public String getRescueFolder()
	{
		return CFilesHelper.getFolder(m_cApp)+"/Rescue";
	}			

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		return;		
	}

	/**
	 * The main window's surface replaces the background one. While recording, the clip is stopped
	 * and a new one started on this surface; otherwise a preview starts here. The camera is
	 * released first in both cases, so StartPreview opens it fresh.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e("CameraView","Surface created");
		m_cMainViewHolder=holder;
		m_cBackViewHolder=null;		
		if(m_bStarted)
		{
			Log.e("CameraView","StartRecord from surfaceCreated m_bStarted=true;");
			StopRecord();
			ReleaseCamera();
			StartPreview();
			StartRecord(false);
		}
		else
		{
			ReleaseCamera();
			StartPreview();
		}
		UpdateRemoteViews();		
		
 	}

	/**
	 * Sounds are muted first. When idle, any leftover recorder and the camera are released. While
	 * recording, the clip is stopped and recording is handed to the background activity.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		MuteSound();
		if(m_bDebugLog)
		{
			DebugLog.WriteDebug(m_cApp,"surfaceDestroyed(SurfaceHolder holder) reached");
		}
		m_cMainViewHolder=null;
		if(!m_bStarted)
		{
			if(m_cRecorder!=null)
			{
				m_cRecorder.release();
				m_cRecorder=null;
				if(m_bDebugLog)
				{
					DebugLog.WriteDebug(m_cApp,"m_cRecorder.release(); invoked");
				}
			}
		}
		
		if(!m_bStarted)
		{
			ReleaseCamera();
			if(m_bDebugLog)
			{
				DebugLog.WriteDebug(m_cApp,"ReleaseCamera(); invoked");
			}
		}
		else
		{
			StopRecord();
			ReleaseCamera();			
			
			m_cApp.StartRecordFromBackViewActivity();
		}
	}

	/**
	 * Builds <main folder>/Temp/yyyy_MM_dd__HH_mm_ss.<ext>, or the Rescue folder while rescue
	 * clips remain, using up one of them. Time.month counts from 0, hence the +1. Two names
	 * requested within the same second are identical. The name is also kept in m_strFileName, and
	 * null is returned on any failure.
	 */
	private String getNewFileName() {		
		try
		{			
			m_cCurTime.setToNow();
	
			StringBuilder cBuilder=new StringBuilder();
			cBuilder.append(CFilesHelper.getFolder(m_cApp));
			if(m_nRescueRemainCount==0)
			{
				cBuilder.append("/Temp");
			}
			else
			{
				m_nRescueRemainCount--;				
				cBuilder.append("/Rescue");
			}
			File cDir=new File(cBuilder.toString());
			cDir.mkdirs();
			
			cBuilder.append(String.format("/%04d_%02d_%02d__%02d_%02d_%02d.", new Object[]{
					m_cCurTime.year,m_cCurTime.month+1,m_cCurTime.monthDay,
					m_cCurTime.hour,m_cCurTime.minute,m_cCurTime.second}));			

			if(this.m_nVideoFormat==MediaRecorder.OutputFormat.MPEG_4)
				cBuilder.append("mp4");
			else
				cBuilder.append("3gp");

			
			m_strFileName=cBuilder.toString();
			return m_strFileName;
			
		}
		catch(Exception ex)
		{			
		}
		
		return null;
	}

	/**
	 * Binds the camera preview to the main-window surface, or to the background surface when there
	 * is no main window, opening and preparing the camera if needed. Any leftover recorder is
	 * released first. With no surface at all it returns at once, before the OBD and GPS checks at
	 * the end.
	 */
	public synchronized void StartPreview()
	{		
		if(m_bDebugLog)
		{
			DebugLog.WriteDebug(m_cApp,"entering StartPreview()");
		}
		try
		{
			if(m_cRecorder!=null)
			{
				if(m_bDebugLog)
				{
					DebugLog.WriteDebug(m_cApp,"if(m_cRecorder!=null)");
				}
				m_cRecorder.release();					
				if(m_bDebugLog)
				{
					DebugLog.WriteDebug(m_cApp,"m_cRecorder.release(); invoking");
				}
				m_cRecorder=null;
			}
		}
		catch(Exception ex)
		{
		}
		
		try
		{		
			SurfaceHolder cHolder=m_cMainViewHolder;
			if(cHolder==null)
				cHolder=m_cBackViewHolder;
			
			if(cHolder==null)
				return;			
			if(m_cCamera==null)
				InitCamera(false);
			
	        if(m_cCamera!=null)
	        {	
	        	m_cCamera.setPreviewDisplay(cHolder);	        	 
	        	PrepareCamera(false);	    		
	    		m_cCamera.startPreview();
	    		// For model codes 1 to 4, the prepared parameters are applied again after the
	    		// preview starts.
	    		if(m_nModel>=1&&m_nModel<=4)
	    			m_cCamera.setParameters(m_cCamParam);
	    		m_nAFCount=0;
	    		Log.e("CameraView","m_cCamera.startPreview();");	    		
	    		// Autofocus is requested only while m_bNeedAutoFocus is still true and the focus
	    		// mode for the current period is not infinity.
	    		if(m_bNeedAutoFocus&&((IsNightMode()&&!m_strFocusModeNight.equals("infinity"))||(!IsNightMode()&&!m_strFocusMode.equals("infinity"))))
	            {
			        AutoFocusCamera();
			        Log.e("CameraView","invoked Autofocus");
	         	}
	        	
	        	// Parameters are applied now, so the next PrepareRecorder skips PrepareCamera.
	        	m_bNeedPrepare=false;	        	
	        }
	        
	        
		}
        catch (Exception ex){        	
        	if(m_bDebugLog)
        		DebugLog.WriteDebug(m_cApp,"StartPreview failed: "+ex.getMessage()+" "+ex.toString());
        }
		StartOBDIsNeeded();
		StartGPSIsNeeded();
	}

	/**
	 * Configures m_cRecorder for sFileName in the order MediaRecorder requires: sources, output
	 * format, frame rate and size, bitrate and encoders, preview, output file, orientation,
	 * maximum duration, then prepare. It is reached only from the synchronized StartRecord, so the
	 * wait() below owns the monitor. Errors while handing the camera over are printed and
	 * configuration continues.
	 */
	private int PrepareRecorder(String sFileName) throws Exception {		
		
		try
		{			
			// Sounds are muted and the clip counter is stopped before the new recorder exists.
			MuteSound();
			m_nRecordTime=-1;
			
			// Without extended camera control the camera is closed, and the recorder, created
			// without setCamera, uses its own. With extended control the camera is opened if
			// needed and handed to the recorder below.
			if(m_cCamera!=null&&!m_bExtCameraControl)
			{					
				ReleaseCamera();
			}
			if(m_cCamera==null&&m_bExtCameraControl)
			{
				InitCamera(false);	
			}
			
			if(m_cCamera!=null)
			{
				// Locked here unless the camera is reinitialised per clip. It is unlocked again
				// before setCamera.
				if(!m_bReinitCamera)
				{				
					m_cCamera.lock();
					if(m_bDebugLog)
						DebugLog.WriteDebug(m_cApp,"m_cCamera.lock invoked from StartRecord" );
				}
				if(m_bNeedPrepare)
					PrepareCamera(false);
				m_bNeedPrepare=false;
				if(m_bDebugLog)
					DebugLog.WriteDebug(m_cApp,"PrepareCamera() invoked from StartRecord" );
				// Group 1 devices stop the preview before binding on SDK levels below 14, and
				// after binding on 14 and later.
				if(m_nManufacturer==2&&m_nExynos==1&&m_nSDK<14)
				{
					m_cCamera.stopPreview();
	        	}
				
				if(m_cMainViewHolder!=null)
				{
					// restart the preview only when the recording surface changed
					if(m_cLastRecordHolder!=m_cMainViewHolder)
					{
						m_cCamera.setPreviewDisplay(m_cMainViewHolder);
						m_cCamera.startPreview();
					}
					m_cLastRecordHolder=m_cMainViewHolder;
					if(m_bDebugLog)
						DebugLog.WriteDebug(m_cApp,"m_cCamera.setPreviewDisplay(m_cMainViewHolder) invoked from StartRecord" );	 
					Log.e("CameraView","SetMainview surface");
				}
				else
				{
					if(m_cLastRecordHolder!=m_cBackViewHolder)
					{
						m_cCamera.setPreviewDisplay(m_cBackViewHolder);
						m_cCamera.startPreview();

					}
					m_cLastRecordHolder=m_cBackViewHolder;
					Log.e("CameraView","SetBackview surface");
				}
				if(m_nExynos==1&&m_nSDK>=14)
				{					
					m_cCamera.stopPreview();
				}
				
	        	// MediaRecorder.setCamera needs the camera unlocked. An unlock failure is ignored
	        	// because the camera may already be unlocked.
	        	m_cRecorder=new MediaRecorder();
	        	try
	        	{
	        		m_cCamera.unlock();
	        		if(m_bDebugLog)
	        			DebugLog.WriteDebug(m_cApp,"m_cCamera.unlock invoked from StartRecord" );
	        	}
	        	catch(Exception ex){}
	        	m_cRecorder.setCamera(m_cCamera);	
	        	if(m_bDebugLog)
	        		DebugLog.WriteDebug(m_cApp,"m_cRecorder.setCamera(m_cCamera); invoked from StartRecord" );	        	
			}
			else
			{
				m_cRecorder = new MediaRecorder();
			}
		}
		catch(Exception ex)
		{
			
			ex.printStackTrace();
		}
		
		int nVideoSource=MediaRecorder.VideoSource.CAMERA;
		// The audio source has to be set before the output format, so the sound decision is made
		// now. The flag also records whether this clip has audio, for the phone listener.
		boolean bSoundRecord=IsSoundRecording();
		if(bSoundRecord)
		{
			m_bLastStartedSound=true;
			m_cRecorder.setAudioSource(m_cMPGWriter.m_nAudioSource);
			if(m_bDebugLog)
	    		DebugLog.WriteDebug(m_cApp,"m_cRecorder.setAudioSource("+m_cMPGWriter.m_nAudioSource+"); invoked" );			
		}
		else
		{
			m_bLastStartedSound=false;
		}
		
		m_cRecorder.setVideoSource(nVideoSource);
		if(m_bDebugLog)
    		DebugLog.WriteDebug(m_cApp,"m_cRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); invoked" );
		m_cRecorder.setOutputFormat(m_nVideoFormat);		
		if(m_bDebugLog)
    		DebugLog.WriteDebug(m_cApp,String.format("m_cRecorder.setOutputFormat(%d); invoked",m_nVideoFormat) );
		
		if(m_nFrameRates!=0)
		{
			m_cRecorder.setVideoFrameRate(m_nFrameRates);
			if(m_bDebugLog)
	    		DebugLog.WriteDebug(m_cApp,String.format("m_cRecorder.setVideoFrameRate(%d); invoked",m_nFrameRates) );
		}
						
		// Camera index 1 uses the front size. Any other index uses the night or day size,
		// following the choice of the last PrepareCamera.
		if(m_nCurCamera!=1)
		{
			if(m_bLastNightMode)
				m_cRecorder.setVideoSize(m_ptSizeNight.x, m_ptSizeNight.y);
			else
				m_cRecorder.setVideoSize(m_ptSize.x, m_ptSize.y);
		}
		else
		{
			m_cRecorder.setVideoSize(m_ptSizeFront.x, m_ptSizeFront.y);
		}
				
		
		if(m_bDebugLog)
    		DebugLog.WriteDebug(m_cApp,String.format("m_cRecorder.setVideoSize(%d,%d); invoked",m_ptSize.x,m_ptSize.y) );
		
		// The bitrate is set only when the rate for the chosen mode is positive; otherwise the
		// encoder default applies.
		if((m_nBitRateNight>0&&m_bLastNightMode)||(!m_bLastNightMode&&m_nBitRate>0)) 
		{
			if(m_bLastNightMode)
				m_cRecorder.setVideoEncodingBitRate(m_nBitRateNight);
			else
				m_cRecorder.setVideoEncodingBitRate(m_nBitRate);
		}
		
		// Passes an I-frame interval of 0 through a setParameter method found by reflection.
		if(m_bOnlyIframes)
		{
			InvokeHelper.InvokeMethodFast(m_cRecorder,"setParameter","video-param-i-frames-interval=0");
		}
		
		m_cRecorder.setVideoEncoder(m_nEncoder);
		
		if(m_bDebugLog)
    		DebugLog.WriteDebug(m_cApp,String.format("m_cRecorder.setVideoEncoder(%d); invoked",m_nEncoder) );
		
		if(bSoundRecord)
		{
		
			if(m_nAudioEncoder==MediaRecorder.AudioEncoder.AAC||m_nAudioEncoder==MediaRecorder.AudioEncoder.AMR_WB)
			{
				if(m_nAudioBitRate>0)
					m_cRecorder.setAudioEncodingBitRate(m_nAudioBitRate);
				if(m_nSamplingRate>0)
					m_cRecorder.setAudioSamplingRate(m_nSamplingRate);
				m_cRecorder.setAudioChannels(m_nStreamCount);
			}
			m_cRecorder.setAudioEncoder(m_nAudioEncoder);
			if(m_bDebugLog)
	    		DebugLog.WriteDebug(m_cApp,"m_cRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT); invoked" );
		}
		 	Log.e("CameraView","set preview for recorder");

		 	if(m_cBackViewHolder==null)
			{
				m_cRecorder.setPreviewDisplay(m_cMainViewHolder.getSurface());
				if(m_bDebugLog)
		    		DebugLog.WriteDebug(m_cApp,"m_cRecorder.setPreviewDisplay(m_cMainViewHolder.getSurface()); invoked" );
			}
			else
			{	 	
				m_cRecorder.setPreviewDisplay(m_cBackViewHolder.getSurface());
				if(m_bDebugLog)
		    		DebugLog.WriteDebug(m_cApp,"m_cRecorder.setPreviewDisplay(m_cBackViewHolder.getSurface()); invoked" );		 			 	
			}
			// Step 2: Set output file						
			if(sFileName!=null)
			{
				if(m_nSDK<8)
				{
					try
					{
						File file = new File(sFileName);
						file.createNewFile();	
					}
					catch(Exception ex){	
						ex.printStackTrace();
					};
				}
				Log.e("CameraView","StartRecord file "+sFileName);
				if(IsKitKatWrite())
				{
					m_cRecorder.setOutputFile(m_cKKHelper.write(sFileName));
				}
				else
				{
									
					m_cRecorder.setOutputFile(sFileName);
				}
				if(m_bDebugLog)
		    		DebugLog.WriteDebug(m_cApp,String.format("m_cRecorder.setOutputFile(%s); invoked",sFileName) );
				
			}
			
			
			if(m_bUpSideDown)
			{
				m_cRecorder.setOrientationHint(180);
				Log.e("CameraView","Set orientation hint to 180");
			}
			else
				m_cRecorder.setOrientationHint(0);
			
			if(m_dLongitude!=-9999&&m_dLatitude!=-9999){
				InvokeHelper.InvokeMethodFast(m_cRecorder,"setLocation",(float)m_dLatitude,(float)m_dLongitude);
			}
						
			m_cRecorder.setMaxDuration(m_nMaxDuration*1000);
														
		
			Log.e("VideoReg","before recorder prepare");
			// wait until the previous recorder has been released
			while(m_cStoppingRecorder!=null)
			{
				try {
					Log.e("VideoReg","main thread waiting to release recorder");
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
			try
        	{
        		m_cCamera.unlock();
        		if(m_bDebugLog)
        			DebugLog.WriteDebug(m_cApp,"m_cCamera.unlock invoked from StartRecord" );
        	}
        	catch(Exception ex){}
			
			// Step 3: Prepare configured MediaRecorder			
			 m_cRecorder.prepare();	
			 Log.e("VideoReg","recorder prepared");
			 if(m_bDebugLog)
				 DebugLog.WriteDebug(m_cApp,"m_cRecorder.prepare(); invoked" );
			 m_cRecorder.setOnErrorListener(this);
			 m_cRecorder.setOnInfoListener(this);
			 Log.e("VideoReg","set listeners");
			 m_lSrtTime=0;
			
			 
				 
				
			 if(m_cMPGWriter.m_bAGCOff)
			 {
				try
				{					
					Class<?> cAgcClass=Class.forName("android.media.audiofx.AutomaticGainControl");					
					m_cMPGWriter.m_oAGC=InvokeHelper.InvokeStaticMethod(cAgcClass,"create",0);
					InvokeHelper.InvokeMethodFast(m_cMPGWriter.m_oAGC,"setEnabled",false);		
				}
				catch(Exception ex){}
			}
			
			 return nVideoSource;
	}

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
	    		
	    		while (m_strArLastFiles.size()>m_nMaxRescueFilesCount)
	    		{
	    			m_strArLastFiles.remove(0);
	    		}
	    		
	    		UpdateRemoteViews();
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
    		if (m_cRecorder!=null) m_cRecorder.release();
    		m_cRecorder=null;
    		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, "StartRecord() exception "+ex.getMessage()+" "+ex.toString());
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
        if (!m_bStarted) 
        {
        	UpdateRemoteViews();
        	LEDControl.LEDBlink(m_bStarted);
        	return;
        }
        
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
	        	m_cRecorder.setOnErrorListener(null);
	        	Log.e("VideoReg","m_cRecorder.setOnInfoListener(null);");
	        	m_cRecorder.setOnInfoListener(null);
	        	if ((m_nExynos==0)||(m_nSDK<14))
	        	{
	        		Log.e("VideoReg","m_cRecorder.stop();");
	        		// stop throws when nothing was recorded yet. The recorder is released anyway.
	        		try { m_cRecorder.stop(); } catch (RuntimeException exStop) {}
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
        	
	        m_bStarted = false;
	        if (m_cCamera!=null)
	        {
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
    	
        
        
        if ((bFromGSensor)||(m_nRescueRemainCount==0))
        {
        	MuteSound();
            m_nRecordTime=-1;
        	if (m_bTurnOffSystemSound)
			{
				m_nMuteTimeOut=0;
			}
        	try
            {
                m_cRecorder.setOnErrorListener(null);
                m_cRecorder.setOnInfoListener(null);
                try { m_cRecorder.stop(); } catch (RuntimeException exStop) {}
                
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
            Vector<String> cArFiles=new Vector<String>();
            cArFiles.addAll(m_strArLastFiles);
            SaveSubTitles(cArFiles);
            StartPreview();
            m_strArLastFiles=new Vector<String>();
            if(m_bShowNotifications)
	        {
	        	CFilesHelper.MakeToast(m_cApp, R.string.ToastRescueSaved,Toast.LENGTH_SHORT);
	        }
            StartRecord(false);
        }
    }

    public synchronized void ReleaseAndStop()
    {
    	m_cSaveThread.SetStop();
    	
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
		if (m_nOnErrorCount<4) 
		{
			if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("trying to restart, errors attempt=%d",m_nOnErrorCount));
			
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
		        	m_bChangingFile=true;
		        	long lStart=SystemClock.uptimeMillis();
		        	
	        	
    	        	if((mr != null)&&(m_cRecorder != null))
    	        	{
    	        		try
    		        	{
    		        		m_cRecorder.setOnErrorListener(null);
    		        		m_cRecorder.setOnInfoListener(null);
    		        		if(m_bDebugLog) DebugLog.WriteDebug(m_cApp, String.format("m_cRecorder.setOnInfoListener(null) in %d mS", SystemClock.uptimeMillis()-lStart));
    		        		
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
		if ((!m_bUseCoordinate)&&(!m_bUseOBDSpeed))
		{
			m_fSpeed = location.getSpeed();
		}
		m_nGPSTimeOut = 0;
	}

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
		
		if(m_cTempBuilder.length()==0) m_cTempBuilder.append(" ");
		
		m_strSRTRow1=m_cTempBuilder.toString();
	}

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
			m_cTempBuilder.append(String.format(Locale.US,"%.4fG",m_fLastG));	
		}
		
		if (m_bUseGeoCoding)
		{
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

	private void AddNewGPSSubTitre()
	{
	    if ((m_bAddDate==true)||(m_bAddSpeed==true)||(m_bAddGPSLocation==true)||(m_strAdditionalText.length()>0))
	    {
	    	if (((m_bAddDate==true)||(m_bAddSpeed==true)||(m_strAdditionalText.length()>0))
	    			&&
	    			((m_bAddGPSLocation==true)||(m_bAddAltitude==true)||(m_bShowGSensor==true)||(m_bUseGeoCoding==true)))
	    	{	
	    		//row1 - row2
	    		getSubTitreRow1();
	    		getSubTitreRow2();
	    	}//end if ((m_bAddDate==true)||(m_bAddSpeed==true)||(m_strAdditionalText.length()>0)
	    	else if (((m_bAddDate==true)||(m_bAddSpeed==true)||(m_strAdditionalText.length()>0)))
	    	{//row1
	    		getSubTitreRow1();
	    		m_strSRTRow2="";
	    	}//end else if
	    	else
	    	{//row2
	    		m_strSRTRow1="";
	    		getSubTitreRow2();
	    	}//end else
	    }//end if ((m_bAddDate==true)||(m_bAddSpeed==true)||(m_bAddGPSLocation==true)||(m_strAdditionalText.length()>0))
	    //now add new subtitles item
	    if (m_bStarted==true)
	    {
		    AddNewSubTitles();		    
		    if ((m_bWriteKMLTrack==true)||(m_cMPGWriter.IsStarted()==true))
		    {
		    	if ((m_dLongitude!=-9999)&&(m_dLatitude!=-9999)&&(m_fAltitude!=-9999))
		    	{
			    	if ((m_cKMLBuilder.length()==0)&&(m_strArLastFiles.size()>0))
			    	{
			    		m_cKMLBuilder.append(m_strKMLHead);
			    		String strName=m_strArLastFiles.get(m_strArLastFiles.size()-1); 
			    		int    nPos=strName.lastIndexOf("/");
			    		if (nPos>=0)
			    		{
			    			strName=strName.substring(nPos+1);
			    		}//end if (nPos>=0)
			    		nPos=strName.lastIndexOf(".");
			    		if (nPos>=0)
			    		{
			    			strName=strName.substring(0, nPos);
			    		}//end if (nPos>=0)
			    		m_cKMLBuilder.append(strName);
			    		
			    		m_cKMLBuilder.append("</name>\r\n");
			    		m_cKMLBuilder.append("	<LineString>\r\n");
			    		m_cKMLBuilder.append("		<extrude>0</extrude>\r\n");
			    		m_cKMLBuilder.append("		<tessellate>1</tessellate>\r\n");
			    		m_cKMLBuilder.append("		<altitudeMode>clampToGround</altitudeMode>\r\n");
			    		m_cKMLBuilder.append("		<coordinates>\r\n");			    		
			    	}//end if (m_cKMLBuilder.length()==0)
			    	m_cKMLBuilder.append(m_dLongitude);
			    	m_cKMLBuilder.append(",");
			    	m_cKMLBuilder.append(m_dLatitude);
			    	m_cKMLBuilder.append(",");
			    	m_cKMLBuilder.append(m_fAltitude);
			    	m_cKMLBuilder.append("\r\n");		    		    
		    	}//end if ((m_dLongitude!=-9999)&&(m_dLatitude!=-9999)&&(m_fAltitude!=-9999))
		    }//end if ((m_bWriteKMLTrack==true)||(m_cMPGWriter.IsStarted()==true))
	    }//end if (m_bStarted==true)
	    MainWindow cMainWindow=m_cApp.getMainWindow();
	    if (m_cMainViewHolder!=null && cMainWindow!=null)
	    {	    
	    	cMainWindow.runOnUiThread(m_cUpdateViewAsync);	    
	    }//end if (m_cMainViewHolder!=null && cMainWindow!=null)
	    else
	    {
	    	m_cApp.UpdateSpeed();
	    }//end else
	}//private void AddNewGPSSubTitre()

	private String getLatitudeString()
	{
	    String strValue=null;
	    if (m_dLatitude!=-9999)
	    {
			String strFmt="%s%d\u00b0%02d'%.0f''";	    	
			double fValue=m_dLatitude;
			if (fValue<0)
			{
				fValue=(-fValue);
			}//end if (fValue<0)
			int nDegree=(int) fValue;
			int nDegMinutes=(int) (60*(fValue-nDegree));
			double fSeconds=(60*(60*(fValue-nDegree)-nDegMinutes));		    
			if (m_dLatitude<0)
			{//south
				strValue=String.format(Locale.US, strFmt,m_strSL,nDegree,nDegMinutes,fSeconds);
			}//end if (m_dLatitude<0)
			else
			{//north
				strValue=String.format(Locale.US, strFmt,m_strNL,nDegree,nDegMinutes,fSeconds);
			}//end else		    
	    }//end if (m_dLatitude!=-9999)
	    else
	    {
	    	strValue=String.format("%s",m_strNA);
	    }//end else
	    return strValue;
	}//private String getLatitudeString()

	private String getLongitudeString()
	{
	   	String strValue=null;
	   	if (m_dLongitude!=-9999)
	   	{
			String strFmt="%s%d\u00b0%02d'%.0f''";
			double fValue=m_dLongitude;
			if (fValue<0)
			{
				fValue=(-fValue);
			}//end if (fValue<0)		    	
			int    nDegree=(int) fValue;
			int    nDegMinutes=(int) (60*(fValue-nDegree));
			double fSeconds=(60*(60*(fValue-nDegree)-nDegMinutes));
		    if (m_dLongitude<0)
		    {//west
		    	strValue=String.format(Locale.US, strFmt,m_strWL,nDegree,nDegMinutes,fSeconds);
		    }//end if (m_dLongitude<0)
		    else
		    {//east
		    	strValue=String.format(Locale.US, strFmt,m_strEL,nDegree,nDegMinutes,fSeconds);
		    }//end else		    
	   	}//end if (m_dLongitude!=-9999)
	   	else
	   	{
	    	strValue=String.format("%s",m_strNA);
	   	}//end else
	   	return strValue;
	}//private String getLongitudeString()

	private String getSpeedString()
	{
	    String strValue=null;
	    float  dSpeed=-1;
	    dSpeed=getSpeed();
	    if (dSpeed>=0)
	    {
	    	String strFmt;
	    	if (m_bRoundToInt==true)
	    		strFmt="%s: %.0f %s";
	    	else
	    		strFmt="%s: %.1f %s";
	        // MILES labels the value mph, KNOTS knots, and any other value km/h. The number from
	        // getSpeed() is printed unchanged.
	        switch (m_nMeasureUnit)
	        { 		
	        	case KNOTS:
	        		strValue=String.format(Locale.US,strFmt,m_strSpeed,dSpeed,m_strKnots);
	        		break;
	        	case MILES:
	        		strValue=String.format(Locale.US,strFmt,m_strSpeed,dSpeed,m_strMPH);
	        		break;
	        	default:
	        		strValue=String.format(Locale.US,strFmt,m_strSpeed,dSpeed,m_strKMPH);
	        		break;
	        }//end switch (m_nMeasureUnit)
	    }//end if (dSpeed>=0)
	    else
	    {
	    	strValue=String.format(Locale.US,"%s: %s",m_strSpeed,m_strNA);
	    }//end else
	    return strValue;
	}//private String getSpeedString()

	private String getAltitudeString()
	{
		String strValue=null;
		if (m_fAltitude!=-9999)
		{
	    	String strFmt;
	    	if (m_bRoundToInt==true)
	    		strFmt="%s: %.0f %s";
	    	else
	    		strFmt="%s: %.1f %s";
			// MILES and KNOTS show feet and any other value metres. For example, 100 m prints as
			// 328.1 ft.
			switch (m_nMeasureUnit)
	        { 		
				case MILES:
				case KNOTS:
					strValue=String.format(Locale.US,strFmt,m_strAlt,m_fAltitude*3.2808456f,m_strFeet);
					break;
				default:
					strValue=String.format(Locale.US,strFmt,m_strAlt,m_fAltitude,m_strMeter);
					break;
	        }//end switch (m_nMeasureUnit)			
		}//end if (m_fAltitude!=-9999)
		else
		{
			strValue=String.format("%s: N/A",m_strAlt);
		}//end else
		return strValue;
	}//private String getAltitudeString()

	private String getTimeHMS(long lTime)
	{	
		long nHour=lTime/3600;
		long lOst=lTime%3600;
		long nMinutes=lOst/60;
		long nSeconds=lOst%60;
		
		return String.format("%02d:%02d:%02d", nHour,nMinutes,nSeconds);
	}//private String getTimeHMS(long lTime)

	private void AddNewSubTitles()
	{		
		try
		{
			if (m_strArLastFiles.size()>0)
			{
			   	if (m_bStarted==true)
			   	{
					if (m_bUseOverlay==true)
					{
						m_cMPGWriter.OverlayData(m_strSRTRow1, m_strSRTRow2,m_nSubTitleColor);
					}//end if (m_bUseOverlay==true)
				   	m_nSrtIndex++;
				   	m_cSubTitleBuilder.append(m_nSrtIndex);
				   	m_cSubTitleBuilder.append("\r\n");
				   	m_cSubTitleBuilder.append(getTimeHMS(m_lSrtTime)+",000 --> ");
				   	m_lSrtTime++;
				   	m_cSubTitleBuilder.append(getTimeHMS(m_lSrtTime)+",000\r\n");
				   	m_cSubTitleBuilder.append(m_strSRTRow1);
				   	m_cSubTitleBuilder.append("\r\n");
				   	m_cSubTitleBuilder.append(m_strSRTRow2);
				   	m_cSubTitleBuilder.append("\r\n\r\n");
			   	}//end if (m_bStarted==true)
			}//end if (m_strArLastFiles.size()>0)					
		}//end try
		catch (Exception cExe)
		{
		}//end catch (Exception cExe)
	}//private void AddNewSubTitles()

	public void SaveSubTitles()
	{
		if (m_strArLastFiles.size()>0)
		{
			String strLog="";
			if (m_cCamParam!=null && m_bDebugLog==true)
			{
				try
				{
					if (m_bLastNightMode==true)
					{
						strLog=String.format("%s\r\nNight mode\r\nModel: %s\r\n%s",m_strVersion,m_strModel,m_cCamParam.flatten());
					}//end if (m_bLastNightMode==true)
					else
					{
						strLog=String.format("%s\r\nDaylight mode\r\nModel: %s\r\n%s",m_strVersion,m_strModel,m_cCamParam.flatten());
					}//end else
				}//end try
				catch (Exception cExe)
				{
				}//end catch (Exception cExe)
			}//end if (m_cCamParam!=null && m_bDebugLog==true)
			SaveSubTitresThread cSaveThread=new SaveSubTitresThread(m_cSubTitleBuilder,m_strArLastFiles.get(m_strArLastFiles.size()-1),m_cKMLBuilder,strLog);
			cSaveThread.start();
			m_cSubTitleBuilder=new StringBuilder();
			m_cKMLBuilder=new StringBuilder();
			m_nSrtIndex=0;
			m_lSrtTime=0;
		}//end if (m_strArLastFiles.size()>0)		
	}//public void SaveSubTitles()

	private void SaveSubTitles(Vector<String> strArRescueFiles)
	{
		if (strArRescueFiles.size()>0)
		{
			String strLog="";
			if (m_cCamParam!=null && m_bDebugLog==true)
			{
				try
				{
					if (m_bLastNightMode==true)
					{
						strLog=String.format("%s\r\nNight mode\r\nModel: %s\r\n%s",m_strVersion,m_strModel,m_cCamParam.flatten());
					}//end if (m_bLastNightMode==true)
					else
					{
						strLog=String.format("%s\r\nDaylight mode\r\nModel: %s\r\n%s",m_strVersion,m_strModel,m_cCamParam.flatten());
					}//end else
				}//end try
				catch (Exception cExe)
				{
				}//end catch (Exception cExe)
			}//end if (m_cCamParam!=null && m_bDebugLog==true)
			SaveSubTitresThread cSaveThread=new SaveSubTitresThread(m_cSubTitleBuilder,strArRescueFiles.get(strArRescueFiles.size()-1),strArRescueFiles,m_cKMLBuilder,strLog);
			cSaveThread.start();
			m_cSubTitleBuilder=new StringBuilder();
			m_cKMLBuilder=new StringBuilder();
			m_nSrtIndex=0;
			m_lSrtTime=0;
		}//end if (strArRescueFiles.size()>0)		
	}//private void SaveSubTitles(Vector strArRescueFiles)

	public void UpdateRemoteViews() 
	{	
		try
		{
			Intent cIntent=new Intent();
			cIntent.setClass(m_cApp, RecordService.class);
			if (m_bStarted==true)
			{
				cIntent.setAction(RecordService.ACTION_STARTRECORD);
			}//end if (m_bStarted==true)
			else
			{
				cIntent.setAction(RecordService.ACTION_STOPRECORD);
			}//end else			
			cIntent.putExtra("FileName", m_strFileName);
			m_cApp.startService(cIntent);
		}//end try
		catch(Exception ex)
		{			
			Log.e("Record service", "Error = "+ex.getMessage()+" "+ex.toString());
		}//end catch(Exception ex)
	
    	// Update the widgets
	    RemoteViews updateViews = new RemoteViews(m_cApp.getPackageName(),R.layout.widget);
	    ComponentName thisWidget = new ComponentName(m_cApp, WidgetProvider.class);
	    AppWidgetManager manager = AppWidgetManager.getInstance(m_cApp);
	    PendingIntent  pending;
	    if (m_bStarted==true)
	    {
		     updateViews.setImageViewResource(R.id.ImageButtonRescue,R.drawable.rescue);
		     updateViews.setImageViewResource(R.id.ImageButtonStartStop,R.drawable.stop);
		     {
			     Intent i2 = new Intent();
		         i2.setAction(BackGroundService.ACTION_STOPRECORD);
		         i2.setClass(m_cApp,BackGroundService.class );
		         pending = PendingIntent.getService(m_cApp, 0,i2,0);
		         updateViews.setOnClickPendingIntent(R.id.ImageButtonStartStop,pending);
		     }
		     Intent i3 = new Intent();                
		     i3.setAction(BackGroundService.ACTION_RESCUEVIDEO);
		     i3.setClass(m_cApp,BackGroundService.class );
		     pending = PendingIntent.getService(m_cApp, 0,i3,0);
		     updateViews.setOnClickPendingIntent(R.id.ImageButtonRescue,pending);
	    }//end if (m_bStarted==true)
	    else
	    {
	    	updateViews.setImageViewResource(R.id.ImageButtonRescue,R.drawable.show);
	    	updateViews.setImageViewResource(R.id.ImageButtonStartStop,R.drawable.record);
	    	Intent i1 = new Intent();
            i1.setClass(m_cApp,BackGroundService.class );
            i1.setAction(BackGroundService.ACTION_STARTRECORD);                
	    	pending = PendingIntent.getService(
                    m_cApp, 0,i1,0);
	    	updateViews.setOnClickPendingIntent(R.id.ImageButtonStartStop,pending);
	        Intent intent = new Intent();                
	        intent.setAction(BackGroundService.ACTION_SHOWMAINWINDOW);
	        intent.setClass(m_cApp,BackGroundService.class);
	        pending = PendingIntent.getService(m_cApp, 0 ,intent, 0);
	        updateViews.setOnClickPendingIntent(R.id.ImageButtonRescue, pending);                
	    }//end else
	    manager.updateAppWidget(thisWidget, updateViews);
	    // update 1x1 widget
	    updateViews = new RemoteViews(m_cApp.getPackageName(),R.layout.widget1x1);
	    thisWidget = new ComponentName(m_cApp, WidgetProvider1x1.class);
	    manager = AppWidgetManager.getInstance(m_cApp);
	    if (m_bStarted==true)
	    {
		     updateViews.setImageViewResource(R.id.ImageButtonStartStop,R.drawable.stop);
		     Intent i2 = new Intent();
	         i2.setAction(BackGroundService.ACTION_STOPRECORD);
	         i2.setClass(m_cApp,BackGroundService.class );
	         pending = PendingIntent.getService(m_cApp, 0,i2,0);
	         updateViews.setOnClickPendingIntent(R.id.ImageButtonStartStop,pending);
	    }//end if (m_bStarted==true)
	    else
	    {
	    	updateViews.setImageViewResource(R.id.ImageButtonStartStop,R.drawable.record);
	    	Intent i1 = new Intent();
            i1.setClass(m_cApp,BackGroundService.class );
            i1.setAction(BackGroundService.ACTION_STARTRECORD);                
	    	pending = PendingIntent.getService(
                    m_cApp, 0,i1,0);
	    	updateViews.setOnClickPendingIntent(R.id.ImageButtonStartStop,pending);
	    }//end else
	    manager.updateAppWidget(thisWidget, updateViews);
	    if (m_cApp.getMainWindow()!=null)
	    {
	    	m_cApp.getMainWindow().UpdateStartStopBtn();
	    }//end if (m_cApp.getMainWindow()!=null)
	}//public void UpdateRemoteViews()

	private void ReadPrefs()
	{
		SharedPreferences cPrefs = m_cApp.getSharedPreferences("Common", android.content.Context.MODE_PRIVATE);
		m_bSoundRecord = cPrefs.getBoolean("Include sound",m_bSoundRecord);
		Point ptRes = new Point(cPrefs.getInt("Resolution width", m_ptSize.x), cPrefs.getInt("Resolution height",m_ptSize.y));
		m_ptSize = ptRes;
		
		m_nEncoder = cPrefs.getInt("Encoder", m_nEncoder);

		m_nMaxDuration = cPrefs.getInt("Duration", 60);
		m_nMaxRescueFilesCount = cPrefs.getInt("Rescue count",2);
		m_nMaxRescueFilesCountAfter = cPrefs.getInt("Rescue count after",0);
		setMaxFolderSize(cPrefs.getLong("Max folder size", ((long)2 * (long)1024*(long)1024*(long)1024)));
		m_fMaxG = cPrefs.getFloat("Accelerometer rescue", 2.0f);
		m_nMeasureUnit = cPrefs.getInt("Measure unit",METERS);

		m_bAddDate = cPrefs.getBoolean("Add date", true);
		m_bAddSpeed = cPrefs.getBoolean("Add speed", true);
		m_bAddGPSLocation = cPrefs.getBoolean("Add GPS location", true);
		setSubTitlesOnlyEnglish(cPrefs.getBoolean("Only English subtitles", false));
		
		m_nVideoFormat = cPrefs.getInt("Video output format", m_nVideoFormat);
		setBitRate(cPrefs.getInt("Bitrate", m_nBitRate));
		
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

		CFilesHelper.setPermissionEnable(cPrefs.getBoolean("Set permission", CFilesHelper.getPermissionEnable()));
		CFilesHelper.setFolder(cPrefs.getString("Main folder", CFilesHelper.getFolder(m_cApp)));

		m_bStartOnEnterCarDock = cPrefs.getBoolean("Start on enter cardock", m_bStartOnEnterCarDock);
		m_bStopOnLeaveCarDock = cPrefs.getBoolean("Stop on exit cardock", m_bStopOnLeaveCarDock);
		setUnLock(cPrefs.getBoolean("No lockscreen", true));
		
		m_bStartOnPowerOn = cPrefs.getBoolean("Start on power on", m_bStartOnPowerOn);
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
		
		m_ptSizeFront.x = cPrefs.getInt("Fron resolution width", m_ptSizeFront.x);
		m_ptSizeFront.y = cPrefs.getInt("Fron resolution height", m_ptSizeFront.y);
		m_bAddAltitude = cPrefs.getBoolean("Add altitude", m_bAddAltitude);
		
		m_bUpSideDown = cPrefs.getBoolean("Up side down", m_bUpSideDown);
		
		m_bShowMainWindowOnPreviewLongClick = cPrefs.getBoolean("Show main window on preview long click", m_bShowMainWindowOnPreviewLongClick);
		m_bIntelliPause = cPrefs.getBoolean("Intelli pause", m_bIntelliPause);
		m_bWriteKMLTrack = cPrefs.getBoolean("Write KML track", m_bWriteKMLTrack);
		
		m_nExtraPause = cPrefs.getInt("Extra pause", m_nExtraPause);
		m_bShowAsGallery = cPrefs.getBoolean("Show as gallery", m_bShowAsGallery);
		m_strFocusModeNight = cPrefs.getString("Focus mode night", m_strFocusMode);
		
		m_nSnapshotCount = cPrefs.getInt("Snapshot count", m_nSnapshotCount);
		m_nSnapshotDelay = cPrefs.getInt("Snapshot delay", m_nSnapshotDelay);
		
		m_nAutoStartDelayMS = cPrefs.getInt("Autostart delay", m_nAutoStartDelayMS);
		m_bOldPlay = cPrefs.getBoolean("Old playback", m_bOldPlay);
		m_bRoundToInt = cPrefs.getBoolean("Round to integer", m_bRoundToInt);

		Point ptRes1 = new Point(cPrefs.getInt("Resolution width night", m_ptSize.x), cPrefs.getInt("Resolution height night",m_ptSize.y));
		m_ptSizeNight = ptRes1;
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
		m_bTaskerEnable = cPrefs.getBoolean("Tasker receiver enabled", true);
		m_bOnlyIframes = cPrefs.getBoolean("Only IFrames", m_bOnlyIframes);
		
		m_cMPGWriter.m_bChangeUV = cPrefs.getBoolean("ChangeUV", m_cMPGWriter.m_bChangeUV);
		m_cMPGWriter.m_lAudioLatency = cPrefs.getLong("Audio latency", m_cMPGWriter.m_lAudioLatency);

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
		
		m_cOBD.SetBTDevice(cPrefs.getString("OBD device", m_cOBD.getBTDevice()));
		m_bUseOBDSpeed = cPrefs.getBoolean("Use OBD speed", m_bUseOBDSpeed);
		m_nOBDConType = cPrefs.getInt("OBD connection type", m_nOBDConType);
		m_strOBDDeviceIP = cPrefs.getString("OBD IP", m_strOBDDeviceIP);
		m_nOBDDevicePort = cPrefs.getInt("OBD port", m_nOBDDevicePort);
		ObdCommand.m_nReadDelay = cPrefs.getInt("OBD read delay", ObdCommand.m_nReadDelay);
		m_bDetectRearImpact = cPrefs.getBoolean("Detect rear impact", m_bDetectRearImpact);
		m_bDetectHarshBraking = cPrefs.getBoolean("Detect harsh braking", m_bDetectHarshBraking);
		m_fRearImpactG = cPrefs.getFloat("Rear impact G", m_fRearImpactG);
		m_fHarshBrakingG = cPrefs.getFloat("Harsh braking G", m_fHarshBrakingG);

		m_cMPGWriter.m_nAudioSource = cPrefs.getInt("Audio source", m_cMPGWriter.m_nAudioSource);
		
		m_cMPGWriter.m_bAGCOff = cPrefs.getBoolean("AGC off", m_cMPGWriter.m_bAGCOff);
	}

	//Save all settings to shared preferences
	public synchronized void WritePrefs()
	{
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
        cPrefs.putInt("OBD connection type", m_nOBDConType);
        cPrefs.putString("OBD IP", m_strOBDDeviceIP);
        cPrefs.putInt("OBD port", m_nOBDDevicePort);
        cPrefs.putInt("OBD read delay", ObdCommand.m_nReadDelay);
        cPrefs.putBoolean("Detect rear impact", m_bDetectRearImpact);
        cPrefs.putBoolean("Detect harsh braking", m_bDetectHarshBraking);
        cPrefs.putFloat("Rear impact G", m_fRearImpactG);
        cPrefs.putFloat("Harsh braking G", m_fHarshBrakingG);
        cPrefs.putInt("Audio source", m_cMPGWriter.m_nAudioSource);
        cPrefs.putBoolean("AGC off", m_cMPGWriter.m_bAGCOff);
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
			m_fLastG = (float) Math.sqrt(Math.pow(values[0], 2) + Math.pow(values[1], 2) + Math.pow(values[2], 2));
			m_fLastG = m_fLastG * 0.102f;
			//Acceleration in G minus gravity
			m_fLastG = m_fLastG-1;
			if (m_fLastG < 0) m_fLastG=0;
			if ((m_fLastG >= m_fMaxG) && (m_fMaxG > .3f) && (IsStarted()) && (m_nRescueRemainCount == 0)) {
				Time cTime = new Time();
				cTime.setToNow();
				//Prevent repeated rescue within 30 seconds of the previous one
				if (cTime.toMillis(true) - m_lLastRescueTime > 30000)	{
				  m_lLastRescueTime = cTime.toMillis(true);
				  m_nRescueRemainCount = m_nMaxRescueFilesCountAfter;
				  RescueVideo(true);
				  Toast.makeText(m_cApp, R.string.ToastRescueSaved, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case Sensor.TYPE_PROXIMITY :
			Log.e("VideoReg", "Proximity sensor event");
			if ((event.values[0] <= 3) && (m_cCamera!=null) && (m_nProximityAction>0)){
        	  if ( (m_cTelManager!=null) && (m_cTelManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) && 
        			  (event.timestamp-m_lLastProximityTimeEvent >= 10000000000L)) {
                  m_lLastProximityTimeEvent = event.timestamp;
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
      m_cHandler.post( new Runnable() {
				
				@Override
				public void run() {
					MainWindow cMainWindow = m_cApp.getMainWindow();
				    if (cMainWindow==null)
				       Toast.makeText(m_cApp, R.string.AlertDemoDialogMessage, Toast.LENGTH_LONG).show();
				    else
				    {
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
							MainWindow cMainWindow = m_cApp.getMainWindow();
						    cDlg = new RegistrationDialog(cMainWindow);
						    cDlg.show();
				          }
				        });
				      
				      cBuilder.setNegativeButton(R.string.AlertDemoDemo, new DialogInterface.OnClickListener() {
				    	  @Override
				    	  public void onClick(DialogInterface dialog, int which) {
				          }
				        });
				      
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
		if (strAction.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)&&(m_bStarted))
		{
			    m_nSecondsToStop = m_nPauseToStop;
		}
		if (strAction.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED))
		{	
		    m_nSecondsToStop = -1;
		}
		if (strAction.equalsIgnoreCase(Intent.ACTION_DOCK_EVENT)&&(m_bStopOnLeaveCarDock))
		{
			if ((intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR) == Intent.EXTRA_DOCK_STATE_UNDOCKED) && (IsStarted()))
			{
				  Log.d("CameraView", "android.intent.extra.DOCK_STATE");
				  StopRecord();
				  m_cApp.ReleaseCameraView();
			}
		}
		if ((strAction.equalsIgnoreCase("android.intent.action.CAMERA_BUTTON")&&(m_nRescueOnKey==1))||
			(strAction.equalsIgnoreCase("android.intent.action.SEARCH_LONG_PRESS") && (m_nRescueOnKey==2))
			) {
		  if (IsStarted())
				RescueVideo(false);
		  abortBroadcast();
		}
	}

private void InitCamera(boolean bPhoto)
{
			
	Camera cCamera = null;
	try {
		cCamera = Camera.open(m_nCurCamera);
		if (m_bDebugLog)
			DebugLog.WriteDebug(m_cApp, "cCamera=Camera.open(0); invoked from InitCamera");
	} catch (Exception ex) {
		Log.e("VideoReg", "invoking Camera.open(0) failed " + ex.getMessage());
		if (m_bDebugLog)
			DebugLog.WriteDebug(m_cApp, "cCamera=Camera.open(0) failed from InitCamera ex=" + ex.getMessage() + " " + ex.toString());
	}
	if (cCamera==null)
	{
		Log.d("VideoReg", "invoking Camera.open");
		try {
			cCamera=Camera.open();
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "cCamera=Camera.open(); invoked from InitCamera");
		}
		catch (Exception ex) 
		{	
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "cCamera=Camera.open() failed from InitCamera ex=" + ex.getMessage() + " " + ex.toString());
			return;
		}
	}
		
	
	if (cCamera!=null)
	{
		m_cCamera=cCamera;
		if (m_bDebugLog)
			DebugLog.WriteDebug(m_cApp, "m_cCamera=cCamera; invoked from InitCamera");

		try
		{
			Camera.Parameters cParams=m_cCamera.getParameters();
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "Camera.Parameters cParams=m_cCamera.getParameters(); invoked from InitCamera");
		
			
			if (m_strISOValue.length()==0)
				m_strISOValue=String.valueOf(InvokeHelper.InvokeMethodFast(cParams,"getISOValue"));
			if (m_strISOValue.equalsIgnoreCase("null"))
				m_strISOValue="auto";
			
			if (m_strAutoExposure.length()==0)
				m_strAutoExposure=String.valueOf(InvokeHelper.InvokeMethodFast(cParams,"getAutoExposure"));
			
			if (m_strWB.length()==0)
				m_strWB=cParams.getWhiteBalance();
			
			if (m_strScene.length()==0)
				m_strScene=cParams.getSceneMode();
		
			if (m_strAntiBanding.length()==0)
				m_strAntiBanding=cParams.getAntibanding();
		
			if (m_strEffect.length()==0)
				m_strEffect=cParams.getColorEffect();
		
			if (m_strFocusMode.length()==0)
				m_strFocusMode=cParams.getFocusMode();
			
			if (m_strContrast.length()==0)
				m_strContrast=getContrast();
			
			if (m_strBrightness.length()==0)
				m_strBrightness=getBrightness();
			
			if (m_strSaturation.length()==0)
				m_strSaturation=getSaturation();
			
			if (m_strSharpness.length()==0)
				m_strSharpness=getSharpness();
			
			
			// night settings default to the day settings
			if (m_strWBNight.length()==0)
				m_strWBNight=m_strWB;
			if (m_strSceneNight.length()==0)
				m_strSceneNight=m_strScene;
			if (m_strEffectNight.length()==0)
				m_strEffectNight=m_strEffect;
			if (m_strISOValueNight.length()==0)
				m_strISOValueNight=m_strISOValue;
			if (m_strContrastNight.length()==0)
				m_strContrastNight=m_strContrast;
			if (m_strBrightnessNight.length()==0)
				m_strBrightnessNight=m_strBrightness;
			if (m_strSaturationNight.length()==0)
				m_strSaturationNight=m_strSaturation;
			if (m_strSharpnessNight.length()==0)
				m_strSharpnessNight=m_strSharpness;
			
			
			
			if (m_strFocusModeNight.length()==0)
				m_strFocusModeNight=m_strFocusMode;
			
			if (m_strFocusModePhoto.length()==0)
				m_strFocusModePhoto=m_strFocusMode;
		}
		catch (Exception ex)
		{
		}
		try
		{
			int nCameraCount=Camera.getNumberOfCameras();
			if (nCameraCount>1)
				m_bMultiCamera=true;
			else
				m_bMultiCamera=false;
		}
		catch(Exception ex)
		{
			
		}
		m_bNeedPrepare=true;
	}
}

private void PrepareCamera(boolean bPhoto)
{
	if (m_cCamera!=null) 
	{
		boolean bNightMode=IsNightMode();
		m_bLastNightMode=bNightMode;
		Camera.Parameters cParams=null;
		try {
				cParams=m_cCamera.getParameters();
				if (bNightMode)
				{
					if ((m_strISOValueNight.length()>0) && (!m_strISOValueNight.equalsIgnoreCase("null")))
						cParams.set(getISOParameterName(), m_strISOValueNight);
					
					if ((m_strSaturationNight.length()>0) && (!m_strSaturationNight.equalsIgnoreCase("null")))
						cParams.set("saturation", m_strSaturationNight);
					if ((m_strSharpnessNight.length()>0)  && (!m_strSharpnessNight.equalsIgnoreCase("null")))
						cParams.set("sharpness", m_strSharpnessNight);
					if ((m_strBrightnessNight.length()>0) && (!m_strBrightnessNight.equalsIgnoreCase("null")))
						cParams.set("brightness", m_strBrightnessNight);
					if ((m_strContrastNight.length()>0) && (!m_strContrastNight.equalsIgnoreCase("null")))
						cParams.set("contrast", m_strContrastNight);
				}
				else
				{
					if ((m_strSaturation.length()>0) && (!m_strSaturation.equalsIgnoreCase("null")))
						cParams.set("saturation", m_strSaturation);
					if ((m_strSharpness.length()>0) && (!m_strSharpness.equalsIgnoreCase("null")))
						cParams.set("sharpness", m_strSharpness);
					if ((m_strBrightness.length()>0)  && (!m_strBrightness.equalsIgnoreCase("null")))
						cParams.set("brightness", m_strBrightness);
					if ((m_strContrast.length()>0) && (!m_strContrast.equalsIgnoreCase("null")))
						cParams.set("contrast", m_strContrast);
				}
				
							
				if (bNightMode)
				{
					cParams.setWhiteBalance(m_strWBNight);
					cParams.setSceneMode(m_strSceneNight);
					cParams.setExposureCompensation(m_nExposureNight);
					cParams.setColorEffect(m_strEffectNight);
				} else
				{
					cParams.setWhiteBalance(m_strWB);
					cParams.setSceneMode(m_strScene);
					cParams.setExposureCompensation(m_nExposure);
					cParams.setColorEffect(m_strEffect);
				}
				
				// area-based metering modes use metering areas, the others are passed as auto exposure values
				if ((m_strAutoExposure.equals("lower third"))||(m_strAutoExposure.equals("upper third"))||(m_strAutoExposure.equals("central rect"))||(m_strAutoExposure.equals("frame average")))
				{
					List<Object> cArList=new Vector<Object>();
					
					Rect rcArea=null;
					
					if (m_strAutoExposure.equals("lower third"))
						rcArea=new Rect(-1000,400,1000,1000);
					if (m_strAutoExposure.equals("upper third"))
						rcArea=new Rect(-1000,-1000,1000,-400);
					
					if (m_strAutoExposure.equals("central rect"))
						rcArea=new Rect(-100,-100,100,100);
					
					if (rcArea!=null)
					{
						Object cCamArea=InvokeHelper.CreateCameraArea("android.hardware.Camera$Area", rcArea, 1000);
						if (cCamArea!=null)
							cArList.add(cCamArea);
						if (cArList.size()>0)
							InvokeHelper.InvokeMethodFast(cParams, "setMeteringAreas", cArList);
					}
					else
						InvokeHelper.InvokeMethodFast(cParams, "setMeteringAreas", (List)null);
					
				} else
				{
					if ((m_strAutoExposure.length()>0)  && (!m_strAutoExposure.equalsIgnoreCase("null")))
					{
						InvokeHelper.InvokeMethodFast(cParams,"setAutoExposure",m_strAutoExposure);
						if ((m_nManufacturer==3)&&(m_strModel.indexOf("P920")>=0))
							cParams.set("exposure", m_strAutoExposure);
						
						if ((m_nManufacturer==2))
							cParams.set("metering", m_strAutoExposure);
						
					}	
				}
				
				
				m_cCamera.setParameters(cParams);
				
				
			} 
			
		
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, ex.getMessage());
			Log.e("CameraView",String.valueOf(ex.getMessage()));
		}
		try
		{
			
			cParams = m_cCamera.getParameters();
				
			Point ptSize;
			if (m_nCurCamera!=1)
				ptSize=(bNightMode)?m_ptSizeNight :m_ptSize;
			else 
				ptSize=m_ptSizeFront;

			
				
			if (m_nFrameRates != 0)
				cParams.setPreviewFrameRate(m_nFrameRates);
	
			if (bPhoto==false)
			{
				boolean bOverlay=((m_bUseOverlay)&&(m_cMPGWriter.CanWriteOverlay()));
				
				InvokeHelper.InvokeMethodFast(cParams,"setRecordingHint",true);
				Camera.Size szPref=null;
				try {
					if ((m_nExynos!=1)&&(m_strModel.indexOf("FLYER")==-1)) 
						szPref = (Camera.Size)InvokeHelper.InvokeMethodFast(cParams,"getPreferredPreviewSizeForVideo");
				} catch(Exception ex) {
				}
				if ((szPref != null) && (szPref.width < 320)) 
				{
					// preferred size too small: take the largest supported preview size
					List<Camera.Size> szArPrev=cParams.getSupportedPreviewSizes();
					szPref=szArPrev.get(0);
					for (int n=0; n < szArPrev.size();n++)
					{
						Camera.Size szPrev=szArPrev.get(n);
						if (szPrev.width>szPref.width)
							szPref=szPrev;
						if (szPrev.width==szPref.width)
							if (szPrev.height > szPref.height)
								szPref=szPrev;
					}
				}
				
				String strComScript=m_strScript;
				
				if (m_bDebugLog)
					DebugLog.WriteDebug(m_cApp, "Using script: \n"+strComScript);
				
				if (szPref!=null)
				{
					strComScript=strComScript.replace("%pref_width%", String.valueOf(szPref.width));
					strComScript=strComScript.replace("%pref_height%", String.valueOf(szPref.height));
				}
				else
				{
					strComScript=strComScript.replace("%pref_width%", String.valueOf(ptSize.x));
					strComScript=strComScript.replace("%pref_height%", String.valueOf(ptSize.y));
				}
				
				strComScript=strComScript.replace("%video_width%", String.valueOf(ptSize.x));
				strComScript=strComScript.replace("%video_height%", String.valueOf(ptSize.y));
				
				// script is a ';'-separated list of key=value camera parameters
				String [] strArFields=strComScript.split(";");
				for (String strField : strArFields)
				{
					int nPos=strField.indexOf('=');
					if (nPos==-1)
					{
						if (m_bDebugLog)
							DebugLog.WriteDebug(m_cApp, "Error script line: "+strField);
						continue;
					}
					cParams.set(strField.substring(0,nPos), strField.substring(nPos+1));
				}
				
				if (bOverlay==false)
				{
					if ((szPref!=null)&&((szPref.height < ptSize.y)||(szPref.width < ptSize.x)))
					{
						Log.e("VideoReg", String.format("Setting preffered size %dx%d", szPref.width,szPref.height));
						cParams.setPreviewSize(szPref.width, szPref.height);
					} else
					{
					  cParams.setPreviewSize(ptSize.x, ptSize.y);
					}  
				}  else
				{
					if (m_cMPGWriter.m_nCodecColorFormat == 19)
						cParams.setPreviewFormat(842094169);
					else
						cParams.setPreviewFormat(ImageFormat.NV21);
					
					if ((m_nExynos==1) && (ptSize.x>800))
					{
						if (m_strModel.indexOf("7000")!=-1)
							cParams.setPreviewSize(ptSize.x, ptSize.y);
						else	
							cParams.setPreviewSize(800, 480);
					}
					else
					  cParams.setPreviewSize(ptSize.x, ptSize.y);
				}
				

				
				
				if (m_bVideoStab == true) {
					if (m_nSDK < 15) {
						switch (m_nManufacturer) {
						case 2:
							cParams.set("video-stabilization", "true");
							cParams.set("antishake", 1);
							cParams.set("anti-shake", 1);
							break;
						case 3:
							cParams.set("vstab", 1);
							cParams.set("anti-shaking", 1);
							break;
						case 4:
							cParams.set("semc-vs", "on");
							break;
						default:
							break;
						}
					} else 
					{
						InvokeHelper.InvokeMethodFast(cParams,"setVideoStabilization",true);
						if (m_bDebugLog)
							DebugLog.WriteDebug(m_cApp, "setVideoStabilization(true)");
					}
				}
				else 
				{
					if (m_nSDK < 15) {
						switch (m_nManufacturer) {
						case 2:
							cParams.set("video-stabilization", "false");
							cParams.set("antishake", 0);
							cParams.set("anti-shake", 0);
							break;
						case 3:
							cParams.set("vstab", 0);
							cParams.set("anti-shaking", 0);
							break;
						case 4:
							cParams.set("semc-vs", "off");
							break;
						default:
							break;
						}
					} else
					{
						InvokeHelper.InvokeMethodFast(cParams,"setVideoStabilization",false);
						if (m_bDebugLog)
							DebugLog.WriteDebug(m_cApp, "setVideoStabilization(false)");
					}
				}
				if (m_bMTK65xx==true)
					cParams.set("cam-mode", "2");
				
			} 	
			else {
				if(m_bDebugLog)
					DebugLog.WriteDebug(m_cApp, "setRecordingHint(false)");
				InvokeHelper.InvokeMethodFast(cParams,"setRecordingHint",false);
				if (m_nManufacturer==1)
					cParams.set("cam-mode", "0");
				if (m_bMTK65xx==true)
					cParams.set("cam-mode", "1");
				if (m_nManufacturer==4)
					cParams.set("semc-video-mode", "off");
				
				
					if(m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "cam_mode=0");
					cParams.set("cam_mode", 0);
					if(m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "setFocusMode");
					cParams.setFocusMode(m_strFocusModePhoto);
					if(m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "remove mode");
					cParams.remove("mode");

					Point ptPreviewRes=new Point(640,480);
					if ((ptSize.x<ptPreviewRes.x)||(ptSize.y<ptPreviewRes.y))
					{
						ptPreviewRes.x=ptSize.x;
						ptPreviewRes.y=ptSize.y;
					}
					if(m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "setPreviewSize(ptPreviewRes.x, ptPreviewRes.y)");
					cParams.setPreviewSize(ptPreviewRes.x , ptPreviewRes.y);
			}
			
			cParams.setJpegQuality(100);
			cParams.setPictureSize(m_ptPhotoSize.x,m_ptPhotoSize.y);
			
			if (m_strModel.indexOf("P970")>=0) 
			{
				cParams.set("low-light", "1");
				cParams.set("dynamic-lighting","1");
			}
			
			if (m_nSDK >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if (m_nExynos!=1)
					InvokeHelper.InvokeMethodFast(cParams, "setAutoExposureLock", false);
				InvokeHelper.InvokeMethodFast(cParams, "setAutoWhiteBalanceLock", false);
			}
			if ((m_nExynos==1)&&(m_nCurCamera==1)) {
				cParams.remove("auto-whitebalance-lock");
				cParams.remove("auto-exposure-lock");
			}
			
			
			if (m_bUpSideDown)
			{
				cParams.setRotation(180);
				Log.e("CameraView", "Setting rotation to 180");
			} else
				cParams.setRotation(0);
			
			
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "Camera params: " + cParams.flatten());
			
			if (bNightMode)
			{
				cParams.setFocusMode(m_strFocusModeNight);
			}
			else
				cParams.setFocusMode(m_strFocusMode);
			
			m_cCamera.setParameters(cParams);
			if (m_bUpSideDown)
			{
				m_cCamera.setDisplayOrientation(180);
				Log.e("CameraView", "Setting rotation to 180");
			}	
			else
				m_cCamera.setDisplayOrientation(0);
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, ex.getMessage());
		}
		
		try
		{
			m_cCamParam=m_cCamera.getParameters();
		}
		catch(Exception ex)
		{
			
		}
	}
	
} 	

public void ReleaseCamera()
{
	m_bICSPhotoBusy=false;

	if (m_cCamera != null) 
	{
		try {
			m_cCamera.setOneShotPreviewCallback(null);
		} catch (Exception exErr) {
		}
		try {
			m_cCamera.stopPreview();
		} catch (Exception err) {
		}
		try {
			m_cCamera.setOneShotPreviewCallback(null);
		} catch (Exception exErr) {
		}
		try {
			m_cCamera.release();
		} catch (Exception exErr) {}
				
		m_cCamera = null;
		m_cOBD.StopWork();
	}
	
	
}

public synchronized void AutoFocusCamera(){
	try
	{
		long lTime=System.currentTimeMillis();
		// a focus request still pending after 5 s is treated as lost
		if ((m_cCamera!=null)&&((m_bFocusProgress==false) || (lTime-m_lLastTimeAF>5000)))
		{
			m_bFocusProgress=true;
			m_lLastTimeAF=lTime;
			m_cCamera.autoFocus(new Camera.AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
			m_bFocusProgress=false;
				
		} });
			m_bNeedAutoFocus=false;
		} else
		{
			Log.e("CameraView", "Autofocus canceled");
		}
	} catch (Exception ex)
	{
		
	}
				
}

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
			ex.printStackTrace();
		}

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
			m_nCurCamera++;
			if(m_nCurCamera>=nCameraCount)
				m_nCurCamera=0;
				
			StartPreview();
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
    	if(m_cMPGWriter.IsStarted())
    	{
    		RestartRecordOverlay();
    		return;
    	}
	
        long lStart=SystemClock.uptimeMillis();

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
	    	e2.printStackTrace();
	    	ReleaseCamera();
	    	StartRecord(false);
		}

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
			DeleteLastWrongFile();
			Timer cTimer=new Timer();
			try
			{
				Toast.makeText(m_cApp, R.string.ErrorAttempRestart, Toast.LENGTH_SHORT).show();
			}
			catch(Exception ex)
			{
			}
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
			if(m_strArLastFiles.size()>0)
			{
				String strFile=m_strArLastFiles.get(m_strArLastFiles.size()-1);
				File cFile=new File(strFile);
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
		return true;
	}

	public boolean ExportSettings()
	{
		String strFileName=CFilesHelper.getFolder(m_cApp)+"/settings.txt";		
		return ExportSettings(strFileName);
	}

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
			cBuilder.append("Subtitle color=" + m_nSubTitleColor + "\r\n");
			cBuilder.append("Subtitle background color=" + m_nSubTitleBGColor + "\r\n");
			cBuilder.append("Time format 12 hour=" + m_b12Hour + "\r\n");
			cBuilder.append("Date format=" + m_nDateFormat + "\r\n");
			cBuilder.append("Localization=" + m_nLocalization + "\r\n");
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

			cBuilder.append(m_cOverlaySettings.ExportSettings() + "\r\n");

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
				Field cField = this.getClass().getDeclaredField(strField);
				cField.setAccessible(true);					
				if (cField.getType() == String.class) 
					cField.set(this,strValue);
				else{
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
			ex.printStackTrace();
		} 
	}

	public boolean ImportSettings()
	{
		String strFileName = CFilesHelper.getFolder(m_cApp)+"/settings.txt";
		return ImportSettings(strFileName);
	}	

	/** Reads settings from selected file
	 * 
	 * @param strFileName - name of file to import
	 * @return success
	 */
	public boolean ImportSettings(String strFileName)
	{
		boolean bOK=false;
		try
		{
			RandomAccessFile cFile=new RandomAccessFile(strFileName, "r");
			byte[] byArData=new byte[(int) cFile.length()];
			cFile.read(byArData);
			String[] strArFields=new String(byArData).split("\r\n");
			cFile.close();
			
			HashMap<String,String> cMap=new HashMap<String, String>();
			for (int n=0;n<strArFields.length;n++)
			{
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
			SetSettingsValue(cMap, "Move to background on start", "m_nPauseToStop");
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
			strRes=cMap.get("LED path");
			if (strRes!=null)
			{
				LEDControl.m_strLEDName=strRes;
			}
			else
				LEDControl.m_strLEDName="";
			
			if (LEDControl.m_strLEDName.length()==0)
			{
				LEDControl.m_nModel=-1;
			}
			else
			{
				LEDControl.m_nModel=Integer.MAX_VALUE;
			}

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
			
			strRes=cMap.get("Audio source");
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

			strRes=cMap.get("AGC off");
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

			m_cOverlaySettings.ImportSettings(cMap);
			Toast.makeText(m_cApp, m_cApp.getResources().getText(R.string.ImportedSettings),
							Toast.LENGTH_SHORT).show();
			UpdateSensorsState();
			bOK=true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			UpdateSensorsState();
		}
		return bOK;
	}

	private boolean IsSoundRecording() {
		boolean bOK=true;
		if ( m_cTelManager.getCallState()!=TelephonyManager.CALL_STATE_IDLE &&
				 m_bMuteOnCall)
		{
			bOK=false;//Disable sound on call
		}
		else
		{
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
					m_nOldRingerMode=m_cAudioManager.getRingerMode();
					m_cAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				}
				else
					m_cAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			}
			m_bMuted=true;
			m_nMuteTimeOut=0;
		}
	}

	/**
	 * Unmute all audio streams muted previously.
	 */
	private void UnMuteSound()
	{
		if (m_bMuted)
		{
			Log.e("CameraView", "Unmuting streams");
			if (m_nSDK>14)
				m_cAudioManager.setStreamVolume (7, m_nLastSoundVolume,0);
			if (m_nExynos>0)
			{
				if (m_nSDK>=14)
				{
					if (m_nOldRingerMode>=0)
						m_cAudioManager.setRingerMode(m_nOldRingerMode);
					m_cAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,0,0);
				}
				else
					m_cAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			}
			m_cAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			m_bMuted=false;
			m_nMuteTimeOut=-1;
		}
	}

	// Computes today's sunrise and sunset times from the last known location
	private boolean CalcRiseSetSunTime()
	{
        Location cLoc = m_cLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (cLoc == null) {
        	cLoc = m_cLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	if (cLoc == null) {
        		return false;
        	}
        }
        
        double dLatitude = cLoc.getLatitude();
        double dLongitude = cLoc.getLongitude();
        
        m_cCurTime.setToNow();
        double fDayOfYear = m_cCurTime.yearDay;
        
		double fLongHour = dLongitude / 15.0f;

        double dGrad2Rad = Math.PI/180.0f;
        double dRad2Grad = 180.0f/Math.PI;
        
		double fApproxRiseTime = fDayOfYear + (6.0 - fLongHour)/24.0f;
		double fApproxSetTime = fDayOfYear + (18.0 - fLongHour)/24.0f;
		double fSunAnomRise = dGrad2Rad*(0.9856f*fApproxRiseTime - 3.289f);
		double fSunAnomSet = dGrad2Rad*(0.9856f*fApproxSetTime - 3.289f);
		
		double fSunTrueLongRise = (dRad2Grad*fSunAnomRise) + 1.916f*Math.sin(fSunAnomRise) + 0.02f*Math.sin(2.0*fSunAnomRise) + 282.634f;
		while(fSunTrueLongRise > 360)
			fSunTrueLongRise -= 360.0f;
		while(fSunTrueLongRise < 0)
			fSunTrueLongRise += 360.0f;

		double fSunTrueLongSet = (dRad2Grad*fSunAnomSet) + 1.916f*Math.sin(fSunAnomSet) + 0.02f*Math.sin(2.0*fSunAnomSet) + 282.634f;
		while(fSunTrueLongSet > 360)
			fSunTrueLongSet -= 360.0f;
		while(fSunTrueLongSet < 0)
			fSunTrueLongSet += 360.0f;
		
		double fSunRightAscenRise = (dRad2Grad*Math.atan(0.91764f * Math.tan(dGrad2Rad*fSunTrueLongRise)));
		double fSunRightAscenSet = (dRad2Grad*Math.atan(0.91764f * Math.tan(dGrad2Rad*fSunTrueLongSet)));
		
		double fLQuadRise = (Math.floor( fSunTrueLongRise/90.0f))*90.0f;
		double fRAQuadRise = (Math.floor( fSunRightAscenRise/90.0f))*90.0f;
		fSunRightAscenRise = fSunRightAscenRise + (fLQuadRise - fRAQuadRise);
		
		double fLQuadSet = (Math.floor( fSunTrueLongSet/90.0f))*90.0f;
		double fRAQuadSet = (Math.floor(fSunRightAscenSet/90.0f))*90.0f;
		fSunRightAscenSet = fSunRightAscenSet + (fLQuadSet - fRAQuadSet);
		
		fSunRightAscenRise = fSunRightAscenRise / 15.0f;
		fSunRightAscenSet = fSunRightAscenSet / 15.0f;
		
		double fSunDeclinationSinRise = 0.39782 * Math.sin(dGrad2Rad*fSunTrueLongRise);
		double fSunDeclinationCosRise = Math.cos(Math.asin(fSunDeclinationSinRise));

		double fSunDeclinationSinSet = 0.39782 * Math.sin(dGrad2Rad*fSunTrueLongSet);
		double fSunDeclinationCosSet = Math.cos(Math.asin(fSunDeclinationSinSet));
		
		// -0.01454 is the cosine of the sun's zenith angle at rise/set
		double fSunLocalHourSinRise = (-0.01454 - (fSunDeclinationSinRise*Math.sin(dGrad2Rad*dLatitude))) 
				/ (fSunDeclinationCosRise*Math.cos(dGrad2Rad*dLatitude));
		double fSunLocalHourSinSet = (-0.01454 - (fSunDeclinationSinSet*Math.sin(dGrad2Rad*dLatitude))) 
				/ (fSunDeclinationCosSet*Math.cos(dGrad2Rad*dLatitude));
		
		double fHRise = (360.0f - (dRad2Grad*Math.acos(fSunLocalHourSinRise))) / 15.0f;
		double fHSet = (dRad2Grad*Math.acos(fSunLocalHourSinSet)) / 15.0f;

		double fTRise = fHRise + fSunRightAscenRise - 0.06571*fApproxRiseTime - 6.622 - fLongHour;
        double fTSet = fHSet + fSunRightAscenSet - 0.06571*fApproxSetTime - 6.622 - fLongHour;
        
        int nHour = (int) fTRise;
        int nMin = (int)((fTRise - nHour)*60.0f);
        int nHourAdd = (int) (m_cCurTime.gmtoff / 3600);
        nHour += nHourAdd; 
        m_cRiseSunCalc.set(0, nMin, nHour, m_cCurTime.monthDay, m_cCurTime.month, m_cCurTime.year);
        m_cRiseSunCalc.normalize(false);
        Log.e("CameraView","Sun rising time " + m_cRiseSunCalc.format("%H:%M:%S"));
        
        nHour = (int) fTSet;
        nMin = (int)((fTSet - nHour)*60.0f);        
        nHour += nHourAdd;
        m_cSetSunCalc.set(0, nMin, nHour, m_cCurTime.monthDay, m_cCurTime.month, m_cCurTime.year);
        m_cSetSunCalc.normalize(false);
        Log.e("CameraView","Sun setting time " + m_cSetSunCalc.format("%H:%M:%S"));

        return true;
	}

	public void CopyDaylightMode()
	{
		m_strBrightnessNight	= m_strBrightness;
		m_strSaturationNight 	= m_strSaturation;
		m_strSharpnessNight		= m_strSharpness;
		m_strContrastNight		= m_strContrast;
		m_strFocusModeNight		= m_strFocusMode;
		m_nExposureNight		= m_nExposure;
		m_strWBNight			= m_strWB;
		m_strSceneNight			= m_strScene;
		m_strEffectNight		= m_strEffect;
		m_strISOValueNight		= m_strISOValue;
		m_ptSizeNight			= m_ptSize;
		m_nBitRateNight			= m_nBitRate;
	}

	public void CapturePhoto(String strFolder) 
	{
		if (m_bDebugLog)
			DebugLog.WriteDebug(m_cApp, "CameraView:CapturePhoto()");
		
		m_strPhotoFolder = strFolder;
		
		if (CFilesHelper.getNativeHelper().IsPhotoBusy()) {
			Toast.makeText(m_cApp, R.string.PhotoBusy, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (IsStarted() && !m_bReinitCameraPhoto) {
			try
			{
				Camera.Parameters cCamParam = m_cCamera.getParameters();
				
                if (m_bDebugLog)
                	DebugLog.WriteDebug(m_cApp, "ICS mode checking Video snapshot supporting");

            	Object oInvoke = InvokeHelper.InvokeMethodFast(cCamParam, "isVideoSnapshotSupported");
				if (Boolean.valueOf(String.valueOf(oInvoke)) || m_nExynos > 1 && !m_bVideoStab) {

					if (m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "ICS mode checking Video snapshot supporting true");
					
					if (!m_bICSPhotoBusy) {

						if (m_bDebugLog)
							DebugLog.WriteDebug(m_cApp, "Photo capturing (ICS mode)");
					
						m_cCamera.takePicture(null, null, m_cPictCaptureICS);

						if(m_bDebugLog)
							DebugLog.WriteDebug(m_cApp, "ICS mode takePicture invoked");
					
						m_bICSPhotoBusy = true;
					}
					else {
						if(m_bDebugLog)
							DebugLog.WriteDebug(m_cApp, "ICS mode taking photo busy");						

					}
					return;
				}
			} catch (Exception ex) {
				if (m_bDebugLog)
					DebugLog.WriteDebug(m_cApp, "Photo capturing error (ICS mode) " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		
		boolean bNeedStartRecord = false;
		
		if (IsStarted()) {			
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "Capturing photo-stoping record");
			
			StopRecord();
			bNeedStartRecord = true;
		}
		
		try {
			if (m_bReinitCameraPhoto) {
				if (m_bDebugLog)
					DebugLog.WriteDebug(m_cApp, "Capturing photo-releasing camera");
				
				ReleaseCamera();
			}
			
			if (m_cCamera == null) {
				if (m_bDebugLog)
					DebugLog.WriteDebug(m_cApp, "Capturing photo-init camera");

				InitCamera(true);		
			} else {
				m_cCamera.stopPreview();
				if (m_bDebugLog)
					DebugLog.WriteDebug(m_cApp, "Capturing photo-prepare camera");
				
				PrepareCamera(true);				
			}
	        
			if (m_cBackViewHolder == null) {
				if (m_bDebugLog)
					DebugLog.WriteDebug(m_cApp, "Capturing photo-set MainViewHolder");
				
		        m_cCamera.setPreviewDisplay(m_cMainViewHolder);
			} else {
				if (m_bDebugLog)
					DebugLog.WriteDebug(m_cApp, "Capturing photo-set BackViewHolder");
				
				m_cCamera.setPreviewDisplay(m_cBackViewHolder);
			}
			
			m_cCamera.startPreview();   
			
			if (m_bForceAF) {
				if (!bNeedStartRecord) {
					if (m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "Capturing photo-autofocusing");

					m_cCamera.autoFocus(new Camera.AutoFocusCallback() {

						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							if (m_bDebugLog)
								DebugLog.WriteDebug(m_cApp, "Capturing photo-simple take picture");
							
							m_cCamera.takePicture(null, null, CameraView.this);
							
						}} );
				} else {
					
					if (m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "Capturing photo-autofocusing");
					
					m_cCamera.autoFocus(new Camera.AutoFocusCallback() {

						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							
							if (m_bDebugLog)
								DebugLog.WriteDebug(m_cApp, "Capturing photo-take picture and start record");
							
							m_cCamera.takePicture(null, null, m_cPictCaptureStartRecord);
						}} );					
				}
				
			} else {
				if (bNeedStartRecord) {
					if (m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "Capturing photo-simple take picture and start record");
					
					m_cCamera.takePicture(null, null, m_cPictCaptureStartRecord);
				} else {
					if (m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "Capturing photo-simple take picture");
					
					m_cCamera.takePicture(null, null, CameraView.this);	
				}
			}

			if(m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "Capture photo - after take picture");
			
			 Log.e("CameraView","m_cCamera.takePicture(null, null, this);");
			 
		} catch (Exception ex) {
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "Photo capturing error " + ex.getMessage());
			ex.printStackTrace();
			// No picture will start the recording again, so it starts here.
			if (bNeedStartRecord) StartRecord(true);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		
		if(m_bDebugLog)
			DebugLog.WriteDebug(m_cApp, "onPictureTaken - StartPreview");

		if (!m_bStarted)
			StartPreview();
		else
        	if (m_cMPGWriter.IsStarted())
    			camera.startPreview();
		
		try {
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "onPictureTaken - Overlay data");
			
			String strFileName = getNewFileNameJPG(m_strPhotoFolder);
			m_strPhotoFolder = "";
			m_cSaveThread.AddPhoto(data, strFileName, m_strSRTRow1, m_strSRTRow2, m_nSubTitleColor);
			
		} catch (Exception ex) {
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "Photo captured error " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public List<Point> getSupportedPhotoRes(boolean bOpenCamera) {
		// The first list built is cached for good. A failed query caches nothing.
		if (m_cArPhotoRes != null)
			return m_cArPhotoRes;
		if (m_cCamera != null || bOpenCamera) {
			boolean bCloseCamera = false;
			if (m_cCamera == null) {
				bCloseCamera = true;
				InitCamera(false);
			}
			try {
				m_cArPhotoRes = new Vector<Point>();
				Camera.Parameters cParams = m_cCamera.getParameters();
				List<Camera.Size> cArCameraRes = cParams.getSupportedPictureSizes();
				
				if (cArCameraRes != null) {
					for(int n=0; n<cArCameraRes.size(); n++) {
						m_cArPhotoRes.add(new Point(cArCameraRes.get(n).width, cArCameraRes.get(n).height));
					}
				}
				return m_cArPhotoRes;
			} catch (Exception e) {
				m_cArPhotoRes = null;
			} finally {
				if (bCloseCamera) {
					try {
						m_cCamera.release();
						m_cCamera = null;
					} catch (Exception ec) {
						
					}
				}
			}
		}
		return null;
	}

	private String getNewFileNameJPG(String strFolder) {
		String strResult = null;
		try {
			m_cCurTime.setToNow();
			
			StringBuilder cBuilder = new StringBuilder();
			if (strFolder != null && strFolder.length() != 0) {
				if (strFolder.charAt(strFolder.length() - 1) != '/')
					strFolder = strFolder + "/";
				
				cBuilder.append(strFolder);
			} else {
				cBuilder.append(CFilesHelper.getFolder(m_cApp));
				cBuilder.append("/Snapshot/");
			}

			File cDir = new File(cBuilder.toString());
			cDir.mkdirs();
			
			cBuilder.append(String.format("%04d_%02d_%02d__%02d_%02d_%02d.jpg", 
					m_cCurTime.year, m_cCurTime.month+1, m_cCurTime.monthDay, 
					m_cCurTime.hour, m_cCurTime.minute, m_cCurTime.second));
			
			strResult = cBuilder.toString();
		} catch (Exception e) {}
		
		return strResult;
	}

    public void PlaySound(Context cContext, int nSound) {
        UnMuteSound();
        MediaPlayer cPlayer = MediaPlayer.create(cContext, nSound);

        if (cPlayer != null) {
            cPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        cPlayer.start();
        }
    }

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long lTime = System.currentTimeMillis();
		if (m_bFocusProgress) {
				
			if (lTime - m_lLastTimeAF < 3000) {
				Log.e("CameraView","Autofocing");
					
				try {
					if (IsStarted())
						m_cCamera.setOneShotPreviewCallback(this);
				} catch (Exception e) {
						
				}
					
				return;
			}
		}
		
		int nAllBrightness = CFilesHelper.getNativeHelper().GetBrightness(data);
			
		try {
			int nOldEC = m_nExposureComp;
			boolean bAF = false;
							
			if (nAllBrightness < 90) {
				m_nExposureComp ++;		
				if (m_nExposureComp >= 4) {
					if (nAllBrightness < 60) {
						m_nAFCount--;
						if (m_nAFCount >= -6) {
							bAF = true;
						}
						else							
							m_nAFCount = -6;
					}
					m_nExposureComp = 4;
				}
			}
				
			if (nAllBrightness > 150) {
				m_nExposureComp--;
				if (m_nExposureComp <= -4) {
					if (nAllBrightness > 200) {
						if (m_nAFCount < 0)
							m_nAFCount = 0;
						else
							m_nAFCount++;
						
						if (m_nAFCount <= 6) {
							bAF = true;
						}
						else
							m_nAFCount = 6;
					}
					m_nExposureComp = -4;
				}
			}
				
			if (bAF)
				m_nExposureComp = 0;
							
			Log.e("CameraView",String.format("Old EC=%d, new EC=%d, Y=%d", nOldEC, m_nExposureComp, nAllBrightness));
				
			if (nOldEC != m_nExposureComp) {
				Camera.Parameters cParams = m_cCamera.getParameters();
				cParams.setExposureCompensation(m_nExposureComp);
				m_cCamera.setParameters(cParams);
			}
				
			if (bAF)
				AutoFocusCamera();
				
		} catch (Exception e) {
				
		}	

		try {
			if (IsStarted())
				m_cCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
				
		}	
	}

	public void UpdateSensorsState() {
		m_cSensorManager.unregisterListener(this);
		List<Sensor> cArSensors = m_cSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		int n;
		for(n = 0;n<cArSensors.size();n++)
			m_cSensorManager.registerListener(this, cArSensors.get(n), SensorManager.SENSOR_DELAY_NORMAL);
		
		if (m_nProximityAction > 0) {
			cArSensors = m_cSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
			for(n = 0;n<cArSensors.size();n++)
				m_cSensorManager.registerListener(this, cArSensors.get(n), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public boolean StartRecordOverlay(boolean bToastUpdate)
	{
		long lTime = System.currentTimeMillis();
		
		try
		{
			if (m_cCamera == null)
			{
				InitCamera(false);
			}
			
			if (m_cCamera != null)
			{			
				PrepareCamera(false);
				if (m_bDebugLog)
				{
					DebugLog.WriteDebug(m_cApp, "PrepareCamera() invoked from StartRecordOverlay");
				}
				
				if (m_cMainViewHolder != null)
				{
					m_cLastRecordHolder = m_cMainViewHolder;
				}
				else
				{
					m_cLastRecordHolder = m_cBackViewHolder;	
				}
				
				m_cCamera.setPreviewDisplay(m_cLastRecordHolder);
				m_cCamera.startPreview();
				
				Log.e("CameraView", String.format("Camera prepared in %d ms", (System.currentTimeMillis() - lTime)));
				
				int nBitRate = m_nBitRate;
				Point ptSize = m_ptSize;
				if (m_bLastNightMode)
				{
					nBitRate = m_nBitRateNight;
					ptSize = m_ptSizeNight;
				}
				
				String strFileName = getNewFileName();
				
				boolean bStarted = false;
				
				m_cMPGWriter.m_bUpSideDown = m_bUpSideDown;
				boolean bSoundRecord = IsSoundRecording();
				if (m_cMPGWriter.CanWriteOverlay())
				{
					if ((m_bSoundRecord) && (bSoundRecord))
					{
						bStarted = m_cMPGWriter.Start(m_cCamera, m_cLastRecordHolder, strFileName, m_nEncoder,
								 	nBitRate, m_nFrameRates,
								 	ptSize.x, ptSize.y,
								 	m_nSamplingRate, m_nAudioBitRate);	
					}
					else
					{
						bStarted = m_cMPGWriter.Start(m_cCamera, m_cLastRecordHolder, strFileName, m_nEncoder,
							 	nBitRate, m_nFrameRates,
							 	ptSize.x, ptSize.y,
							 	0, 0);
					}
				}
				
				if (bStarted) 
				{
					if (m_bDebugLog)
					{
						DebugLog.WriteDebug(m_cApp, String.format("m_cOverlay.StartRecord"));
					}
					
					Log.e("CameraView", String.format("Record started in %d ms", (System.currentTimeMillis() - lTime)));
					
					m_nRecordTime = 0;
					m_bStarted = true;
					
					m_strArLastFiles.add(strFileName);
					while (m_strArLastFiles.size() > m_nMaxRescueFilesCount)
					{
						m_strArLastFiles.remove(0);
					}
					
					UpdateRemoteViews();
					
					if (m_bTurnOffSystemSound)
					{
						m_nMuteTimeOut = 0;
					}
					else
					{
						PlaySound(m_cApp, "/system/media/audio/ui/VideoRecord.ogg");
						m_nMuteTimeOut = -1;
					}
					
					m_nErrorAttempt = 0;
							
					if (bToastUpdate && m_bShowNotifications)
					{
						CFilesHelper.MakeToast(m_cApp, R.string.ToastRecordStarted, Toast.LENGTH_SHORT);
					}
					
					return true; 
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			if (m_bDebugLog)
			{
				DebugLog.WriteDebug(m_cApp, "StartRecordOverlay() exception " + ex.getMessage() + " " + ex.toString());
			}
			m_nErrorAttempt = 0;
			m_cApp.ShowMainWindow();
			StartPreview();
			if (m_bDebugLog)
			{
				DebugLog.WriteDebug(m_cApp, "StartPreview();" + " invoked");
			}
			UpdateRemoteViews();
			if (m_bShowNotifications)
			{
				CFilesHelper.MakeToast(m_cApp, R.string.ToastRecordFailed, Toast.LENGTH_SHORT);
			}
		} 
		return false;
	}

	public void PlaySound(Context cContext, String strFileName)
	{
		UnMuteSound();
		try
		{		    	
			MediaPlayer cPlayer = MediaPlayer.create(cContext, Uri.parse(strFileName));
			
			cPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{	
				@Override
				public void onCompletion(MediaPlayer arg0) 
				{
					arg0.release();
				}
			});
			
			cPlayer.start();
		}
		catch (Exception e)
		{}
	}

	private void RestartRecordOverlay()
	{
		long lStart = SystemClock.uptimeMillis();
		
		m_cDirHelper.AdjustFolderSize(m_cApp);
		
		if (m_bDebugLog)
		{
			DebugLog.WriteDebug(m_cApp, String.format("Folder size adjusted in %d mS", (SystemClock.uptimeMillis() - lStart)));	
		}
		

		int nBitRate = m_nBitRate;
		Point ptSize = m_ptSize;
		if (m_bLastNightMode)
		{
			nBitRate = m_nBitRateNight;
			ptSize = m_ptSizeNight;
		}

		String strFileName = getNewFileName();
		
		SaveSubTitles();
		
		try 
		{	
			boolean bStarted = false;
			
			if (m_cMPGWriter.CanWriteOverlay())
			{		
				if (m_bSoundRecord)
				{
					bStarted = m_cMPGWriter.Start(m_cCamera, m_cLastRecordHolder, strFileName, m_nEncoder,
							nBitRate, m_nFrameRates,
							ptSize.x, ptSize.y,
							m_nSamplingRate, m_nAudioBitRate);
				}
				else
				{
					bStarted = m_cMPGWriter.Start(m_cCamera, m_cLastRecordHolder, strFileName, m_nEncoder,
							nBitRate, m_nFrameRates,
							ptSize.x, ptSize.y,
							0, 0);
				}
			}
			
			if (bStarted)
			{
				if (m_bDebugLog)
				{
					DebugLog.WriteDebug(m_cApp, String.format("m_cOverlay.StartRecord"));
				}
		
				m_nRecordTime = 0;
				m_bStarted = true;
				
				m_strArLastFiles.add(strFileName);
				while (m_strArLastFiles.size() > m_nMaxRescueFilesCount)
				{
					m_strArLastFiles.remove(0);
				}
				
				UpdateRemoteViews();
				
				if (m_bTurnOffSystemSound)
				{
					m_nMuteTimeOut = 0;
				}
				else
				{
					PlaySound(m_cApp, "/system/media/audio/ui/VideoRecord.ogg");
					m_nMuteTimeOut = -1;
				}
				
				m_nErrorAttempt = 0;
			}
			
			long lEnd = SystemClock.uptimeMillis();

			String strLog = String.format("Record restarted in %d mS", (lEnd - lStart));
			
			if (m_bDebugLog)
			{
				DebugLog.WriteDebug(m_cApp, strLog);
			}
			
			m_bChangingFile = false;
		} 
		catch (Exception ex) 
		{
			m_cApp.ShowMainWindow();
			StartPreview();
		} 
	}

	public List<Point> getSupportedVideoSizes(boolean bOpenCamera)
	{
		if (m_cArVideoSize != null)
		{
			return m_cArVideoSize;
		}
		
		if ((m_cCamera != null) || (bOpenCamera))
		{
			boolean bCloseCamera = false;
			if (m_cCamera == null)
			{
				bCloseCamera = true;
				InitCamera(false);	
			}
			try
			{
				m_cArVideoSize = new Vector<Point>();
				List<Camera.Size> cArCameraRes = (List<Camera.Size>) InvokeHelper.InvokeMethodFast(m_cCamera.getParameters(), "getSupportedVideoSizes");
				if (cArCameraRes != null)
				{
					for (int n = 0; n < cArCameraRes.size(); n++)
					{
						m_cArVideoSize.add(new Point(cArCameraRes.get(n).width, cArCameraRes.get(n).height));	
					}
				}
				return m_cArVideoSize;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if (bCloseCamera)
				{
					try 
					{
						m_cCamera.release();
						m_cCamera = null;
					} 
					catch (Exception e) 
					{}
				}
			}
		}
		
		m_cArVideoSize = null;
		return m_cArVideoSize;
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void UpdateLocation()
	{		
		if (!m_bStarted)
		{
			if (m_fSpeed > 2f) //more than 7km/h start beep
			{
				if (m_bBeepOnMove)
				{
					PlaySound(m_cApp, R.raw.beep);
				}
				
				if (m_bStartOnMovePermit)
				{
					if (m_bStartOnMove)
					{
						MainWindow cMainWindow = m_cApp.getMainWindow();
						if ((cMainWindow != null) && (cMainWindow.IsVisible()))
						{
							StartRecord(true);
							if (m_bDebugLog)
							{
								DebugLog.WriteDebug(m_cApp, "StartRecord(true); invoked");
							}
							Log.d("CameraView", "StartRecord from onLocationChanged");
						}
						else
						{
							m_cApp.StartRecordFromBackViewActivity();
							if (m_bDebugLog)
							{
								DebugLog.WriteDebug(m_cApp, "m_cApp.StartRecordFromBackViewActivity(); invoked");
							}
						}
					}
					m_bStartOnMovePermit = false;
				}
			}
		}
			
		
		if ((m_bUseCoordinate) && (m_fAltitude != -9999f) && 
				(m_dLatitude != -9999f) && (m_dLongitude != -9999f))
		{

			double fLatRad = Math.PI * m_dLatitude / 180.0;
			double fLongRad = Math.PI * m_dLongitude / 180.0;
			
			double fN = m_fRZ / 
					Math.sqrt(1 - m_fE * (Math.pow(Math.sin(fLatRad), 2))) ;

			double fRH = fN + m_fAltitude;
			double fCosLat = Math.cos(fLatRad);
			double fX = fRH * fCosLat * Math.cos(fLongRad);
			double fY = fRH * fCosLat * Math.sin(fLongRad);
			double fZ = ((1 - m_fE) * fN + m_fAltitude) * Math.sin(fLatRad);

			if ((m_fLastX != -9999f) && (m_fLastY != -9999f) && (m_fLastZ != -9999f))
			{
				m_fSpeed = (float) Math.sqrt(Math.pow(fX - m_fLastX, 2) + 
					 Math.pow(fY - m_fLastY, 2) + 
					 0 * Math.pow(fZ - m_fLastZ, 2));
			}
			else
			{
				m_fSpeed = -9999f;
			}
			
			m_fLastX = fX;
			m_fLastY = fY;
			m_fLastZ = fZ;
		}
		
		if ((m_bStarted) && (m_bIntelliPause) && (m_fSpeed >= 0) && //used speed from coordinate or observd tachometer
				(m_nRecordTime >= m_nMaxDuration*3/4) && //intellipause works only in rest 1/4 of recording time
				(m_fSpeed < 10f)) //it's seems car moves slow 
		{
			m_bCanStopIntell = true;
		}
		else
		{
			m_bCanStopIntell = false;
		}
		
		if ((m_bStarted) && (m_bIntelliPause) && (m_bCanStopIntell) && (m_fSpeed >= 0)) //stops record
		{
			if  (m_fLastSpeed >=0) //allow 1 tick with (-9999f) and 1 (rest..)
			{
				if (((m_fSpeed < 0.5f) || (m_fSpeed > m_fLastSpeed)) && 
					(m_fLastG < 0.3f*m_fMaxG))
				{
					//stop recording
					m_bCanStopIntell = false;
					RestartRecord();
				}
				else
				{
					m_fLastSpeed = m_fSpeed;
				}
			}
			else
			{
				m_fLastSpeed = m_fSpeed;
			}
		}
		else
		{
			m_fLastSpeed = -9999f;
		}
		
	}

	@SuppressLint("NewApi")
	public boolean IsKitKatWrite()
	{
		if (m_nSDK > 18)
		{
			String strFolder = CFilesHelper.getFolder(m_cApp);
			if ((strFolder.indexOf("/Android/data/welretro.VideoReg") == -1)&& 
					(strFolder.indexOf(Environment.getExternalStorageDirectory().getAbsolutePath()) == -1))
			{
				return true;
			}
		}
		
		return false;
	}

	protected class RegistrationDialog extends Dialog implements android.view.View.OnClickListener
	{
		private Button m_btnApply;
	    private Button m_btnCancel;
	    private Button m_btnHelp;
	    
	    private EditText m_editTextIMEI;
	    private EditText m_editTextKey;
		
		public RegistrationDialog(Context context) 
		{
			super(context);
				    
			setContentView(R.layout.regdialog);
	
			m_btnApply = (Button)findViewById(R.id.ButtonApply);
			m_btnCancel = (Button)findViewById(R.id.ButtonCancel);
			m_btnHelp = (Button)findViewById(R.id.ButtonHelp);
			
			m_editTextIMEI = (EditText)findViewById(R.id.EditTextIMEI);
			m_editTextKey = (EditText)findViewById(R.id.EditTextKey);
			
			setTitle(R.string.RegDlgTitle);
			
			SharedPreferences cPrefs = context.getSharedPreferences("Registration", Context.MODE_PRIVATE);
			m_editTextIMEI.setText(cPrefs.getString("Registration info", CameraView.this.getDeviceID() ));
			m_editTextIMEI.setEnabled(false);
			m_editTextKey.setText(cPrefs.getString("Registration key", ""));
			
			m_btnApply.setOnClickListener(this);
			m_btnHelp.setOnClickListener(this);
			m_btnCancel.setOnClickListener(this);
		}
		
		private void ShowCompleteDlg(boolean bRes)
		{
			AlertDialog.Builder cBuilder = new AlertDialog.Builder(getContext());
			cBuilder.setTitle(R.string.RegDlgTitle);
			
			if (bRes)
			{
				cBuilder.setMessage(R.string.RegDlgComplete);
			}
			else
			{
				cBuilder.setMessage(R.string.RegDlgFailed);
			}
				
			cBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{	
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					RegistrationDialog.this.dismiss();	
				}
			});
			
			cBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{	
				@Override
				public void onCancel(DialogInterface arg0) 
				{
					RegistrationDialog.this.dismiss();
				}
			});
			
			cBuilder.create().show();
		}

		@Override
		public void onClick(View arg0) 
		{
			switch (arg0.getId())
			{
				case R.id.ButtonCancel:
				{
					cancel();
				}
				break;
				
				case R.id.ButtonApply:
				{
					String strKey = m_editTextKey.getText().toString();
					InvokeHelper.InvokeMethodFast(m_cRegOject, "ApplyKey", strKey, this);
				}
				break;
				
				case R.id.ButtonHelp:
				{
					Resources cRes = m_cApp.getResources();
					String strText = cRes.getString(R.string.RegEmailRegCant) + "\r\n" +
							cRes.getString(R.string.RegEmailRegInfo) + " " +
							m_editTextIMEI.getText().toString() + "\r\n" +
							cRes.getString(R.string.RegEmailRegKey) + " " +
							m_editTextKey.getText().toString() + "\r\n" +
							m_cApp.getPackageName();
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
				    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@example.com"});
				    sendIntent.putExtra(Intent.EXTRA_SUBJECT, cRes.getString(R.string.RegEmailRegProblem));
					sendIntent.putExtra(Intent.EXTRA_TEXT, strText);
				    sendIntent.setType("text/plain");
					m_cApp.getMainWindow().startActivity(Intent.createChooser(sendIntent, cRes.getString(R.string.RegEmailIntent)));
				}
			}
		}

	};

	@Override
	public void onErrorConnection() 
	{

		
	}

	@Override
	public void onErrorOBDInit() {

		
	}

	@Override
	public void onOneReadTickEnd(float fMeasuredSpeed) 
	{
		m_fSpeed = fMeasuredSpeed/3.6f; //m/s
	}

	@Override
	public void onConnectionLost() 
	{

	}

	@Override
	public void onOBDConnected() 
	{

	}

    protected class SaveSubTitresThread extends Thread{
		private StringBuilder m_strWrite = new StringBuilder();
		private String m_strFile3GP = "";
		private StringBuilder m_strKML = new StringBuilder();
		private String m_strLog;
    	private Vector<String> m_strArCopyFiles = new Vector<String>();
    	
    	public SaveSubTitresThread(StringBuilder strToWrite, String strFile3GP, StringBuilder strKML, String strLog) {
    		m_strWrite.append(strToWrite); 
    		m_strKML.append(strKML);
    		m_strLog = strLog;
    		if (m_strKML.length() > 50)
    			m_strKML.append("\t\t</coordinates>\r\n\t</LineString></Placemark>\r\n</kml>");
    		m_strFile3GP = strFile3GP;
    		m_strArCopyFiles = null;
    	}

    	public SaveSubTitresThread(StringBuilder strToWrite, String strFile3GP,
				Vector<String> strArFiles, StringBuilder strKML,
				String strLog) {
    		m_strWrite.append(strToWrite); 
    		m_strKML.append(strKML);
    		m_strLog = strLog;
    		if (m_strKML.length() > 50)
    			m_strKML.append("\t\t</coordinates>\r\n\t</LineString></Placemark>\r\n</kml>");
    		m_strFile3GP = strFile3GP;
    		m_strArCopyFiles.addAll(strArFiles);
		}

		@Override
		public void run(){
    		++m_nSubTitlesThreadCount;
    		try{
    			String strFileName = m_strFile3GP;
    			int nPos = strFileName.lastIndexOf('.');
    			if (nPos >= 0){
    				strFileName = strFileName.substring(0, nPos) + ".srt";            			
    			}
    			FileOutputStream cFile;
    			byte[] byArData;
    			// subtitles go to a separate file unless they are drawn into the video
    			if (!m_bUseOverlay || !m_cMPGWriter.CanWriteOverlay() || m_nCurCamera != 0){
	    			if (IsKitKatWrite())
	    				cFile = m_cKKHelper.writeStream(strFileName);
	    			else
	    				cFile = new FileOutputStream(strFileName);
	    			byArData = m_strWrite.toString().getBytes("Windows-1251");
	    			cFile.write(byArData);
                    cFile.close();
    			}
				if (m_strKML.length() > 50){
					if (nPos >= 0){
						strFileName = strFileName.substring(0, nPos) + ".kml";            			
					}
					if (IsKitKatWrite())
						cFile = m_cKKHelper.writeStream(strFileName);
					else
						cFile = new FileOutputStream(strFileName);
	                byArData = m_strKML.toString().getBytes();
	                cFile.write(byArData);
	                cFile.close();
    			}
				if (m_strLog.length() > 0){
					m_strLog = m_strLog.replace(";", "\r\n");
					if (nPos >= 0){
						strFileName = strFileName.substring(0, nPos) + ".log";            			
					}
					if (IsKitKatWrite())
						cFile = m_cKKHelper.writeStream(strFileName);
					else
						cFile = new FileOutputStream(strFileName);
	                byArData = m_strLog.toString().getBytes();
	                cFile.write(byArData);
	                cFile.close();
    			}
    		} catch (Exception ex){
    		}
    		if (m_strArCopyFiles != null){
    			String strFolderRescue = CFilesHelper.getFolder(m_cApp) + "/Rescue";
    			try {
					File cDir = new File(strFolderRescue);
					cDir.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	for (int n = m_strArCopyFiles.size() - 1; n >= 0; n--){
		        	String strFileName = m_strArCopyFiles.get(n);
		    		CFilesHelper.MoveToFolderFile(m_cApp, strFolderRescue, strFileName);    			
		    	}
    		}
    		--m_nSubTitlesThreadCount;
    	}
    }

    private class VRPhoneStateListener extends PhoneStateListener {
    	@Override
        public void onCallStateChanged(int nState, String str)
        {
            if(nState != TelephonyManager.CALL_STATE_IDLE && m_bMuteOnCall) {
            	if (IsStarted() && m_bLastStartedSound && !m_bChangingFile){
            		StopRecord();
					final MainWindow cMainWindow = m_cApp.getMainWindow();
					if (cMainWindow == null || !cMainWindow.IsVisible() || m_cMainViewHolder == null) { 
						m_cApp.StartRecordFromBackViewActivity();
						if (m_bDebugLog)
							DebugLog.WriteDebug(m_cApp, "m_cApp.ShowBackViewActivity(); invoked");
					} else {
		            	StartRecord(false);
						Log.d("CameraView", "StartRecord from m_cVideoRestartRunnable");
						if (m_bDebugLog)
							DebugLog.WriteDebug(m_cApp, "StartRecord(true); invoked");
					}
            	}
            }
        }
    }
}
