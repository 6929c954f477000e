package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import java.util.List;
import java.util.Vector;
import welretro.common.InvokeHelper;
import welretro.common.OBDManager;

/**
 * Holds the camera settings and, for each setting, a list of supported values. Each list is read
 * from the camera once and then cached. Setters apply a value to the open camera at once; in night
 * mode they forward to the matching night setter instead.
 */
@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener, LocationListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, Camera.PictureCallback, Camera.PreviewCallback, OBDManager.OBDSensorListener
{     
    private boolean m_bStarted = false;
    private Camera m_cCamera = null;
    
    private String m_strWB = "";
    private String m_strScene = "";
    private String m_strEffect = "";
    private String m_strISOValue = "";        
    private String m_strFocusMode = "";
    private String m_strAutoExposure = "";
    private int m_nFrameRates = 0;
    private int m_nExposure = 0;
	private String m_strSaturation = "";
	private String m_strContrast = "";

    private String m_strFocusModeNight = "";
    
    private int m_nManufacturer = 0;
    private int m_nModel = 0;
    
    private List<String> m_strArSupportedAB  = null;
    private List<String> m_cArAutoExposures  = null;
    private List<String> m_cArSupportedCE    = null;
    private List<String> m_cArContrastValues  = null;
    private List<String> m_cArSupportedExposure = null;      
    private List<String> m_cArFocusMode = null;
    private List<String> m_cArSaturationValues  = null;
    private List<String> m_cArScenes = null;	
    private List<String> m_cArSupportedWB = null;	        
    
    private String m_strModel = "";    
    
	protected int m_nExynos = 0;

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
	    		// The list is assigned before anything is read. If parsing throws, this empty list
	    		// stays cached and later calls return it without asking the camera again.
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

		    	Camera.Parameters cCamParam = m_cCamera.getParameters();
		    	String strParam = cCamParam.flatten();	    	
		    	String[] strArFields = strParam.split(";");
				// -9999 marks "not found". A range is built only when min, max and current value
				// are all found and max is greater than min.
				int nMinValue = -9999; 
				int nMaxValue = -9999;
				int nValue = -9999;
				// When the parameters object has getMaxContrast, min is fixed at 0. If getContrast
				// fails, nValue stays -9999 and no range is built from this source.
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
						// Both spellings of the bound key are accepted. Integer.valueOf throws on
						// a non-numeric value, which ends the whole lookup in the outer catch.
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
				    		// Checked only after the min and max keys, so "contrast=" here is the
				    		// current value. Only the first value seen is kept in m_strContrast.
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
							// Stops scanning as soon as a usable range is known.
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
		        		// Adds one entry per integer step; for example, min 0 and max 4 give
		        		// "0","1","2","3","4".
		        		for(int n = nMinValue; n <= nMaxValue; n++)
		        		{
		        			m_cArContrastValues.add(String.valueOf(n));
		        		}
		        	}
				}
	        	
	        	// This fallback runs only when no numeric range was found. If the key is absent,
	        	// the split throws and the inner catch leaves the list empty.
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
		        	// Gives 1..10, or 0..10 when the model contains GC100, but only if every
		        	// earlier source gave nothing.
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
	        	
	    		// For P970 and P920 this applies only when the list is still empty. For GALAXY
	    		// NEXUS it always replaces whatever was found. Either way the result is 0..100 in
	    		// steps of 10, which is 11 entries.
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
	    		
		    	Camera.Parameters cCamParam = m_cCamera.getParameters();
		    	String strParam = cCamParam.flatten();	    	
		    	String[] strArFields = strParam.split(";");
				// Same -9999 "not found" rule and range building as the contrast lookup.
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
				    				// Only the first saturation value seen is stored in
				    				// m_strSaturation.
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
	    	
		    	// This 0..100 step-10 list (11 entries) is used only when no range was found.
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
        
        // On any exception the empty list created above stays cached.
        return m_cArSaturationValues;

    }
	
	public List<String> getSupportedAutoExposures()
    {
        
        if (m_cArAutoExposures != null)
            return m_cArAutoExposures;

        if (m_cCamera != null)
        {	        

	    	try
	    	{
	        	Camera.Parameters cCamParam = m_cCamera.getParameters();
	    		// Any metering-area count above zero wins over every other source and yields the
	    		// fixed four entries. If the value does not parse as an int, the exception is
	    		// caught and the next source is tried.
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
	    		// If the method yields nothing usable, the flattened-string parsing below is
	    		// tried.
	    		m_cArAutoExposures = (List<String>)oValue;
	    	}
	    	catch (Exception cEx)
	    	{
	
	    	}
	
	    	try
	    	{
		    	if ((m_cArAutoExposures == null) || (m_cArAutoExposures.size() == 0))
		    	{
		    		// Manufacturer 2 skips string parsing and gets the fixed center/spot/matrix
		    		// list.
		    		if (m_nManufacturer != 2)
		    		{
				    	Camera.Parameters cCamParam = m_cCamera.getParameters();
				    	String strParam = cCamParam.flatten();
				
				    	String[] strArFields = strParam.split(";");
				    	for(int n = 0; n < strArFields.length; n++)
				    	{
				    		// Only the first matching field is used; the loop breaks even when the
				    		// field has no '='. Values in that field are comma-separated.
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
		
				    	// Hard-coded lists are used only when both string keys gave nothing. Each
				    	// list replaces the previous value.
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
        
        // Unlike the other lists, this one can remain null and is then looked up again on the next
        // call.
        return m_cArAutoExposures;

    }	    
    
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
			    // "infinity" is always offered. If the camera returns no list, indexOf throws, the
			    // result stays null, and the next call retries.
			    if (m_cArFocusMode.indexOf("infinity") == -1)
			    	m_cArFocusMode.add("infinity");
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }
		
		return m_cArFocusMode;        	
    }
        
    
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
		    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    m_cArScenes = cCamParam.getSupportedSceneModes();
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }
		
		return m_cArScenes;        	
    }    
    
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
		    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    m_cArSupportedWB = cCamParam.getSupportedWhiteBalance();
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }
		
		return m_cArSupportedWB;        	
    }    
    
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
		    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    m_cArSupportedCE = cCamParam.getSupportedColorEffects();
			} 
			catch (Exception cEx)
	        {
	        	
	        }
        }
		
		return m_cArSupportedCE;        	
    }               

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
        	// Created before reading, so a failure caches an empty list.
        	m_cArSupportedExposure = new Vector<String>();
        	
			try
	        {
		    	Camera.Parameters cCamParam = m_cCamera.getParameters();
		    	
		    	int nMinExposure = cCamParam.getMinExposureCompensation();
		    	int nMaxExposure = cCamParam.getMaxExposureCompensation();

		    	// One entry per integer step of compensation; for example, min -2 and max 2 give
		    	// five entries from "-2" to "2". If min is greater than max, the list stays empty.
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

    public void setFocusMode(String strFocusMode)
    {
    	// In night mode only the night field changes and m_strFocusMode keeps its day value.
    	if (IsNightMode())
    		setFocusModeNight(strFocusMode);
    	else
    	{
	        // The field is stored before the camera is touched. The getter therefore returns the
	        // new value even when setParameters throws and the error is swallowed.
	        m_strFocusMode = strFocusMode;
	        
	        if (m_cCamera != null)
	        {	        
		        try
		        {
			    	Camera.Parameters cCamParam = m_cCamera.getParameters();
			    	cCamParam.setFocusMode(m_strFocusMode);
			    	m_cCamera.setParameters(cCamParam);
			    	
			    	// The preview is restarted only while m_bStarted is false.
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

    public void setFocusModeNight(String strFocusMode)
    {
        // Applied to the camera at once, whether or not night mode is on.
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
    
    public void setFrameRates(int nValue)
    {
        // Only stored here; nothing is sent to the camera.
        m_nFrameRates = nValue;
    }    
    
    public int getExposure()
    {
    	return m_nExposure;
    }
    
    public void setExposure(int nValue)
    {
    	if (IsNightMode())
    		setExposureNight(nValue);
    	else
    	{
	        // Sent to the camera as exposure compensation. getSupportedExposure lists the integer
	        // steps between the camera's min and max.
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
			    	// The ISO key name comes from getISOParameterName rather than a fixed key.
			    	String strField = getISOParameterName();
			    	// The value is set as a raw string, so the camera decides whether it is
			    	// accepted.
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
	
}
