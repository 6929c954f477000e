package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import java.util.List;
import java.util.Vector;
import welretro.common.CFilesHelper;
import welretro.common.InvokeHelper;
import welretro.common.OBDManager;

/**
 * Receives broadcasts and acts as the callback target for the surface, recorder, location, sensor,
 * click, picture, preview and OBD events, so one instance holds the whole camera and recording
 * state.
 */
@SuppressLint("NewApi") public class CameraView extends BroadcastReceiver implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener,
	LocationListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, Camera.PictureCallback, 
	Camera.PreviewCallback, OBDManager.OBDSensorListener
{
	// Application
	public CRootApp m_cApp = null;
	
	/**
	 * When false, every parameter setter restarts the preview after applying new parameters.
	 */
	private boolean m_bStarted = false;

	// GPS data
	protected LocationManager m_cLocManager = null;
	
	// External camera control mode
	protected boolean m_bExtCameraControl = false;
	
	// Is ExtCameraControl enabled
	public boolean getExtCameraControl(){
		return m_bExtCameraControl;
	}
	/**
	 * Changing the control mode rebuilds the camera: the old instance must be released before
	 * InitCamera opens a new one, and PrepareCamera runs last on the fresh instance.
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
	
	// Camera
	private Camera m_cCamera = null;

	public boolean m_bTurnOffGPS = false;
	/**
	 * 0 means km/h, 1 mph, 2 knots; any other value falls back to km/h in getSpeed.
	 */
	protected int m_nMeasureUnit = 0; // Metric

	// Last GPS Speed
	private float m_fSpeed = -9999;
	/**
	 * Converts the stored m/s speed to the chosen unit. Example: 10 m/s gives 36 km/h, 22.37 mph
	 * or 19.44 knots. Any negative speed, including the -9999 "no fix" value, is returned as -9999
	 * unchanged.
	 */
	public float getSpeed(){
		float ret;
		if (m_fSpeed >= 0)
		{
			switch(m_nMeasureUnit)
			{
			case 1:
				ret = m_fSpeed*2.236936f; // MPH
				break;
			case 2:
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

	private PowerManager.WakeLock m_cWakeLock = null;
	public boolean getWakeLock()
	{
		return m_cWakeLock != null;
	}
	/**
	 * Idempotent: a second true call keeps the existing lock instead of acquiring again, and false
	 * releases only a lock this object holds. ON_AFTER_RELEASE keeps the screen lit briefly after
	 * release.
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
	
	private String m_strBrightness = "";
	private String m_strSaturation = "";
	private String m_strSharpness = "";
	private String m_strContrast = "";
	private int m_nLocalization = 0;
	private String m_strWBNight = "";
	private String m_strSceneNight = "";
	private String m_strISOValueNight = "";
	
	/**
	 * Night-mode white balance is stored even without a camera or when the camera rejects it,
	 * because exceptions are swallowed.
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

	public void setLocalization(int nLocale){
		m_nLocalization = nLocale;
		CFilesHelper.UpdateLocale(m_cApp, m_nLocalization);
	}
	
	
	/**
	 * Reads the current value from the camera only once, while the cached string is empty and the
	 * device reports a brightness range. The reflective getter is preferred; the raw "brightness"
	 * key is the fallback.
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
	 * In night mode the value is routed to the night setting and the day value is left untouched.
	 * A non-numeric string makes Integer.valueOf throw; the exception is caught, so the string is
	 * kept but the camera keeps its old setting.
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
	 * Unlike the other setters, contrast is written through every known channel at once: the
	 * reflective setter, "contrast", "wdr", and "nv-contrast" unless m_nModel is 1.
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

	private String m_strISOParamName = "";
	// Detects which ISO parameter key the camera uses, cached after the first call
	private String getISOParameterName(){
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

	private int m_nModel = 0;
	private PowerManager m_cPowerManager = null;
	private KeyguardManager.KeyguardLock m_cLock = null;
	public boolean getUnLock(){
		return (m_cLock != null);
	}
	/**
	 * disableKeyguard is called on every true call, even when the lock already exists. A false
	 * call re-enables the keyguard and drops the lock, so the next true call creates a new one.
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
	 * The GPS state is re-evaluated only once a location manager exists; before that only the flag
	 * changes.
	 */
	public void setTurnOffGPS(boolean bValue){
		m_bTurnOffGPS = bValue;
		if (m_cLocManager != null)
		{
			StartGPSIsNeeded();
		}
	}

	private SurfaceHolder m_cBackViewHolder = null;
	public synchronized SurfaceHolder getBackViewSurface(){
		return m_cBackViewHolder;
	}

	public synchronized void setBackViewSurface(SurfaceHolder cHolder){
		Log.e("CameraView","setBackViewSurface(SurfaceHolder cHolder");
		m_cBackViewHolder = cHolder;
	}

	/**
	 * Registers this object for surface lifecycle callbacks. SURFACE_TYPE_PUSH_BUFFERS is what
	 * camera preview surfaces need on older Android releases and is ignored on newer ones.
	 */
	public synchronized void setMainViewSurface(SurfaceHolder cHolder)
	{
    	Log.e("CameraView","Surface creating");
	    cHolder.addCallback(this);
	    cHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	private String m_strModel = "";
	protected int m_nExynos = 0;

	private List<String> m_cArISOValues = null;
	/**
	 * Cached after the first successful parse. Values from all four ISO keys are appended in field
	 * order, so a device reporting several keys can yield duplicates.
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
					Camera.Parameters cCamParam = m_cCamera.getParameters();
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
					// Fallback lists for devices that report no ISO values. The Exynos and model
					// lists are independent, so a device matching both gets both lists appended.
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

    private List<String> m_cArSharpnessValues = null;
	/**
	 * Builds the inclusive range of sharpness steps and caches it. Example: min 0 and max 6 give
	 * the seven entries "0" to "6". The list is stored before parsing, so a failed parse leaves an
	 * empty or partial list cached while this call returns null.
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
					Camera.Parameters cCamParam = m_cCamera.getParameters();
					int nMinValue = -9999;
					String strValue;
					int nMaxValue;
					nMaxValue = -9999;
					int nValue = -9999;
					String strParent = cCamParam.flatten();
					String[] strArFields = strParent.split(";");

					// When the reflective getter exists, the minimum is taken as 0 and only the
					// maximum and the current value are read.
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
						for (int n = 0; n < strArFields.length; n++)
						{
							// Both key orders are accepted ("max-sharpness" and "sharpness-max").
							// Matching is by prefix, so the separate "sharpness=" test below
							// cannot hit these fields.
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
										// The first parsed current value also seeds
										// m_strSharpness, so getSharpness can return it without
										// another camera query.
										if (m_strSharpness.length() == 0)
										{
											m_strSharpness = strValue;
										}
									}
								}
								// Scanning stops once min, max and the current value are all known
								// and the range is non-empty.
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

					// A range is produced only when all three values were found and max > min.
					// Otherwise the list stays empty unless a model fallback fills it.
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

					// Model fallback: 0 to 100 in steps of 10, giving 11 entries.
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
					ret = null;
				}
			}
			else
			{
				ret = null;
			}
		}
		return ret;
	}

    private List<String> m_cArBrightnessValues = null;
	/**
	 * Same parsing as sharpness, except that on error the partially filled cached list is returned
	 * instead of null.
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
					Camera.Parameters cCamParam = m_cCamera.getParameters();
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

					// The brightness fallback also covers GALAXY NEXUS: 0 to 100 in steps of 10,
					// giving 11 entries.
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
				ret = m_cArBrightnessValues;
			}
		}
		return ret;
	}
}
