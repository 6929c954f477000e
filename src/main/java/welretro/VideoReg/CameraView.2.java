package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import welretro.common.CFilesHelper;
import welretro.common.InvokeHelper;
import welretro.common.KitKatFile;
import welretro.common.LEDControl;
import welretro.common.OBDManager;
import welretro.common.OsmGeocoder;
import welretro.common.RecordService;
import welretro.common.ScriptCompile;

/**
 * Central controller that receives broadcasts and listens to sensors, location, OBD, call state,
 * the recorder and the camera. It is created with the app object and sets everything up in its
 * constructor.
 */
@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver implements SensorEventListener,
        LocationListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, View.OnClickListener, View.OnLongClickListener,
        MediaRecorder.OnInfoListener, OBDManager.OBDSensorListener, Camera.PictureCallback, Camera.PreviewCallback {
    public static KitKatFile m_cKKHelper = null;
    public CRootApp m_cApp = null;
    private boolean m_bStarted = false;
    @SuppressWarnings("FieldCanBeLocal")
    private Time m_cCurTime = new Time();
    private SensorManager m_cSensorManager = null;
    protected LocationManager m_cLocManager = null;
    private Camera m_cCamera = null;
    private String m_strFocusMode = "";
    private String m_strAutoExposure = "";
    private AudioManager m_cAudioManager = null;
    public boolean m_bTurnOffGPS = false;
    private Timer m_cAddGPSDataTimer = new Timer(true);
    private CFilesHelper m_cDirHelper = null;
    protected boolean m_bAddGPSLocation = true;
    protected boolean m_bAddAltitude = true;
    private SurfaceHolder m_cBackViewHolder = null;
    private SurfaceHolder m_cMainViewHolder = null;
    private TelephonyManager m_cTelManager = null;
    private int m_nLocalization = 0;
    private VRPhoneStateListener m_cPhoneStateListener = new VRPhoneStateListener();
    private String m_strBrightnessNight = "";
    private String m_strSaturationNight = "";
    private String m_strSharpnessNight = "";
    private String m_strContrastNight = "";
    private int m_nExposureNight = 0;
    private String m_strWBNight = "";
    private String m_strEffectNight = "";
    protected Time m_cStartNight = new Time();
    protected Time m_cEndNight = new Time();
    protected boolean m_bEnableNightMode = false;
    protected boolean m_bAutoNightMode = true;
    private int m_nSamplingRate = 16000;
    private int m_nAudioBitRate = 23850;
    private int m_nAudioEncoder = 1;
    protected boolean m_bReinitCamera = false;
    private boolean m_bSystemPriority = false;
    private boolean m_bMultiCamera = false;
    private int m_nManufacturer = 0;
    private int m_nModel = 0;
    private Time m_cRiseSunCalc = new Time();
    @SuppressWarnings("FieldCanBeLocal")
    private Time m_cSetSunCalc = new Time();
    private PowerManager m_cPowerManager = null;
    private PowerManager.WakeLock m_CPULock = null;
    private List<Point> m_cArPreviewSize = null;
    private String m_strKMLHead = "";
    private String m_strVersion = "";
    private String m_strModel = "";
    protected int m_nSDK = 0;
    protected int m_nExynos = 0;
    protected boolean m_bMuteOnCall = true;
    protected boolean m_bUseGeoCoding = true;
    private OsmGeocoder m_cOsmGeoCoder = null;
    private int m_nAdressFieldCount = 3;
    protected String m_strScript = "";
    protected String m_strScriptDefault = "";
    private Object m_cRegOject = null;
    private boolean m_bUseOBDSpeed = false;

    /**
     * Timer callback: hands each tick over to the handler rather than doing the work on the timer
     * thread.
     */
    private TimerTask m_cAddSRTTimerTask = new TimerTask() {
        public void run() {
            m_cHandler.post(m_cTimerSyncTask);
        }
    };
    private OBDManager m_cOBD;

    public CameraView(CRootApp cApp) {
        m_cApp = cApp;
        m_cApp.getExternalFilesDir(null).getAbsolutePath();
        m_cOBD=new OBDManager(m_cApp, this);
        // Static, so each new instance replaces the helper shared by all users.
        m_cKKHelper = new KitKatFile(m_cApp.getContentResolver());
        AutoConfigure();
        m_nSDK = android.os.Build.VERSION.SDK_INT;
        Time cTime = new Time();
        cTime.setToNow();
        // Time.set takes second, minute, hour, day, month, year. The default night therefore runs
        // from 20:00 to 08:00 today.
        m_cStartNight.set(0, 0, 20, cTime.monthDay, cTime.month, cTime.year);
        m_cEndNight.set(0, 0, 8, cTime.monthDay, cTime.month, cTime.year);
        m_cPowerManager = (PowerManager) m_cApp.getSystemService(Context.POWER_SERVICE);

        m_cAudioManager =  (AudioManager) m_cApp.getSystemService(Context.AUDIO_SERVICE);

        // Each later match overwrites an earlier one, so the last matching test wins. The name is
        // upper-cased, so the prefix tests only match upper-case literals.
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
        m_strFocusMode=Camera.Parameters.FOCUS_MODE_INFINITY;
        if (m_nManufacturer == 2) {
            // "I9100G" contains "I9100", so it is excluded explicitly from this group.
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
            if ((m_strModel.indexOf("EVO3D") >= 0) || (m_strModel.indexOf("SENSATION") >= 0)
                    || (m_strModel.indexOf("PYRAMID") >= 0)) {
                m_bReinitCamera = true;
            }
            // Order matters because "ONE X" is a substring of "ONE XL". Testing it first would
            // give ONE XL models the wrong code. The same holds for the bare "ONE" check, which
            // must stay last.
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
        m_cDirHelper = new CFilesHelper(((long) 1) * 0x8000000);
        m_cRegOject = CFilesHelper.m_cNativeHelper.Initialize(cApp, this);
        Log.e("CameraView","Native initialized");
        // Preferences are read before the generated script is applied, so a stored script or LED
        // name takes precedence. The generated values only fill in the ones that are still empty.
        ReadPrefs();
        Log.e("CameraView","Read prefs");
            ScriptCompile cScriptCompile = new ScriptCompile();
            String[] strArRes = cScriptCompile.MakeScript(m_cApp, strManufacturer, m_strModel);
            // strArRes[0] is the generated script and strArRes[1] the LED name. An empty LED name
            // leaves the default name unchanged.
            if (strArRes[1].length() > 0)
                LEDControl.m_strDefaultLEDName = strArRes[1];
            m_strScriptDefault = strArRes[0];
            if ((m_strScript.length() == 0) || (LEDControl.m_strLEDName.length() == 0)) {
                if (m_strScript.length() == 0)
                    m_strScript = strArRes[0];
                if (LEDControl.m_strLEDName.length() == 0)
                    LEDControl.m_strLEDName = strArRes[1];
                // Set whenever a LED name is present after the fill-in, whether it was stored or
                // generated.
                if (LEDControl.m_strLEDName.length() != 0)
                    LEDControl.m_nModel = Integer.MAX_VALUE;
            }
        CFilesHelper.UpdateLocale(m_cApp, m_nLocalization);
        Log.e("CameraView","CFilesHelper.UpdateLocale(m_cApp, m_nLocalization)");
        m_cSensorManager = (SensorManager) m_cApp.getSystemService(Context.SENSOR_SERVICE);
        Log.e("CameraView","m_cSensorManager=(SensorManager)m_cApp.getSystemService(Context.SENSOR_SERVICE);");
        // Needs m_cSensorManager, so it must stay after the assignment above.
        UpdateSensorsState();
        m_cTelManager = (TelephonyManager) m_cApp.getSystemService(Context.TELEPHONY_SERVICE);
        m_cTelManager.listen(m_cPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        IntentFilter cFilter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
        // With the highest priority, this receiver is among the first to get ordered broadcasts
        // such as the camera button.
        cFilter.setPriority(Integer.MAX_VALUE);
        cFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        cFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        cFilter.addAction(Intent.ACTION_DOCK_EVENT);
        cFilter.addAction(Intent.ACTION_SEARCH_LONG_PRESS);
        cFilter.addAction(Intent.ACTION_SEARCH);
        m_cApp.registerReceiver(this, cFilter);
        InitCamera(false);
        Log.d("CameraView", "InitCamera();");
        // The location manager must be assigned before StartGPSIsNeeded, which calls it directly.
        m_cLocManager = (LocationManager) m_cApp.getSystemService(Context.LOCATION_SERVICE);
        StartGPSIsNeeded();
        StartOBDIsNeeded();
        try {
            Intent cIntent = new Intent();
            cIntent.setClass(m_cApp, RecordService.class);
            m_cApp.startService(cIntent);
        } catch (Exception e) {
            Log.e("Record service","Error = "+e.getMessage()+" "+e.toString());
        }
        // Relies on m_bSystemPriority as loaded by ReadPrefs.
        if (m_bSystemPriority)
            SetOOM();
        // Runs once per second from now on, on a daemon timer thread. The task only posts to
        // m_cHandler, so the real work runs on that handler's thread and not on the timer thread.
        m_cAddGPSDataTimer.scheduleAtFixedRate(m_cAddSRTTimerTask, 0, 1000);
        // A partial wake lock keeps the CPU running while the screen is off. It is acquired here
        // and not released in this class's shown code.
        m_CPULock = m_cPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoReg");
        m_CPULock.acquire();
        // Builds the KML prefix up to an open <name> tag. Callers append the name and the rest of
        // the document. The quotes are appended as single characters.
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
        // If the package info cannot be read, m_strVersion stays empty.
        try {
            PackageInfo cPackInfo = m_cApp.getPackageManager().getPackageInfo(m_cApp.getPackageName(), PackageManager.GET_SIGNATURES);
            m_strVersion = "Version: " + cPackInfo.versionName;
            m_strVersion = m_strVersion + ", Code: " + String.valueOf(cPackInfo.versionCode);
        } catch (Exception e1) {
        }
        Log.e("CameraView","End constructor");

    }

    public String GetOBDDevice() {
        return m_cOBD.getBTDevice();
    }

    public void SetOBDDevice(String strOBDDevice) {
        // The OBD link is restarted only when the device actually changes, ignoring case.
        if (!m_cOBD.getBTDevice().equalsIgnoreCase(strOBDDevice)) {
            m_cOBD.SetBTDevice(strOBDDevice);
            StartOBDIsNeeded();
        }
    }

    public boolean IsUseOBDSpeed() {
        return m_bUseOBDSpeed;
    }

    public void SetUseOBDSpeed(boolean bUse) {
        // A repeated value does nothing. Only switching on triggers a start attempt.
        if (m_bUseOBDSpeed != bUse) {
            m_bUseOBDSpeed = bUse;
            if (m_bUseOBDSpeed)
                StartOBDIsNeeded();
        }
    }

    /**
     * Always stops first, so a changed device or setting takes effect on restart. Work starts only
     * when OBD speed is wanted and at least one surface holder exists.
     */
    private void StartOBDIsNeeded() {
        m_cOBD.StopWork();
        if (m_bUseOBDSpeed && ((m_cMainViewHolder != null) || (m_cBackViewHolder != null))) {
            m_cOBD.StartWork();
        }
    }

    private void StartGPSIsNeeded() {
        // GPS is stopped when turned off, or when OBD supplies the speed and nothing needs
        // location data (altitude, position or geocoding). Otherwise GPS fixes are requested every
        // 1000 ms with no minimum distance.
        if ((m_bTurnOffGPS) || ((m_bUseOBDSpeed) && (!m_bAddAltitude) && (!m_bAddGPSLocation) && (!m_bUseGeoCoding))) {
            m_cLocManager.removeUpdates(this);
        }
        else {
            m_cLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    /**
     * The geocoder's value wins when one exists and is copied back into the field.
     */
    public int getAddressFieldCount() {
        if (m_cOsmGeoCoder!=null)
            m_nAdressFieldCount=m_cOsmGeoCoder.m_nMaxFieldCount;
        return m_nAdressFieldCount;
    }

    public void setAddressFieldCount(int nCount) {
        m_nAdressFieldCount = nCount;
        // Keeps the geocoder in step with the stored count.
        if (m_cOsmGeoCoder!=null)
            m_cOsmGeoCoder.m_nMaxFieldCount=m_nAdressFieldCount;
    }

    public boolean IsMultiCamera() {
        return m_bMultiCamera;
    }

    public boolean getSystemPriority() {
        return m_bSystemPriority;
    }

    public void setSystemPriority(boolean bValue) {
        m_bSystemPriority = bValue;
        if (m_bSystemPriority)
            SetOOM();
    }

    /**
     * Sets this process's oom_adj to -17 through a su command. If the current value cannot be
     * read, the write is still attempted.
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
     * Choosing AAC switches to 128000 bps at 44100 Hz. Any other encoder leaves both rates as they
     * were, including AAC values set earlier.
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
     * returns null. Otherwise the camera may be opened to query it, and on failure it is released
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
            if (bCloseCamera)
                try {
                    m_cCamera.release();
                    m_cCamera = null;
                } catch (Exception ex) {
                }
        }
        return null;
    }

    public boolean IsNightMode() {
        m_cCurTime.setToNow();
        boolean bRes = false;
        if (m_bEnableNightMode) {
            if ((m_bAutoNightMode) && (CalcRiseSetSunTime())) {
                // In sun mode, when the rise hour exceeds the set hour, the night lies inside one
                // calendar day and both conditions must hold. Otherwise it wraps midnight and
                // either one is enough. Only hours decide which case applies, and both bounds are
                // exclusive.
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
                // In manual mode a start hour later than the end hour means the window wraps past
                // midnight, so either side matching is enough. With the default 20:00 to 08:00,
                // 21:30 matches the first clause and 07:59 the second. Both bounds are inclusive
                // here.
                if (m_cStartNight.hour > m_cEndNight.hour) {
                    if (((m_cCurTime.hour > m_cStartNight.hour) || (m_cCurTime.hour == m_cStartNight.hour && m_cCurTime.minute >= m_cStartNight.minute))
                            || ((m_cCurTime.hour < m_cEndNight.hour) || (m_cCurTime.hour == m_cEndNight.hour && m_cCurTime.minute <= m_cEndNight.minute)))
                        bRes = true;
                } else {
                    // Without wrap-around, the current time must be at or after the start and at
                    // or before the end.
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
     * The value is always stored. It is applied only when a camera is open, the value is non-empty
     * and the camera reports brightness values. A non-numeric string makes Integer.valueOf throw,
     * and that is swallowed, so the camera keeps its previous settings.
     */
    public void setBrightnessNight(String strValue) {
        m_strBrightnessNight = strValue;
        if ((m_cCamera != null) && (m_strBrightnessNight.length() > 0)) {
            List<String> cArBrightness = getSupportedBrightnessValues(m_cCamera);
            int nCount = cArBrightness.size();
            try {
                if (nCount > 0) {
                    Camera.Parameters cCamParam = m_cCamera.getParameters();
                    // Prefers a typed setter when Camera.Parameters has one. Otherwise it falls
                    // back to the raw "brightness" key with the string value.
                    if (InvokeHelper.IsMethodExist(cCamParam, "setBrightness"))
                        InvokeHelper.InvokeMethodFast(cCamParam, "setBrightness", Integer.valueOf(m_strBrightnessNight));
                    else
                        cCamParam.set("brightness", m_strBrightnessNight);
                    m_cCamera.setParameters(cCamParam);
                    // While not recording, preview is restarted so the change becomes visible.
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
     * Same rules as setBrightnessNight, using the saturation values and the "saturation" key.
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
     * Same rules as setBrightnessNight, using the contrast values and the "contrast" key.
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
     * Same rules as setBrightnessNight, using the sharpness values and the "sharpness" key.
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
     * Applied without checking the supported effects. A rejected value throws inside the try and
     * is ignored.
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
     * Applied without a range check. Values the camera rejects throw inside the try and are
     * ignored.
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
}
