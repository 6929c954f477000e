package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import java.util.List;
import java.util.Vector;
import welretro.common.DebugLog;
import welretro.common.InvokeHelper;
import welretro.common.MpegWriter;
import welretro.common.OBDManager;

/**
 * Holds at most one open Camera in m_cCamera. InitCamera opens it, PrepareCamera configures it,
 * and ReleaseCamera frees it.
 */
@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver implements 
SurfaceHolder.Callback,  MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener, 
LocationListener, SensorEventListener
, View.OnClickListener ,View.OnLongClickListener, Camera.PictureCallback, Camera.PreviewCallback
,OBDManager.OBDSensorListener{


	
	public CRootApp m_cApp = null;
	protected Point m_ptSize=new Point(320,240);
	protected Point m_ptSizeFront=new Point(320,240);
	protected Point m_ptSizeNight=new Point(320,240);
	private Camera m_cCamera=null;
	private Camera.Parameters m_cCamParam=null;
	private String m_strWB="";
	private String m_strScene="";
	private String m_strAntiBanding="";
	private String m_strEffect="";
	private String m_strISOValue="";
	private String m_strFocusMode="";
	private String m_strAutoExposure="";
	/**
	 * 0 leaves the preview frame rate unchanged.
	 */
	private int m_nFrameRates=0;
	private int m_nExposure=0;
	public int m_nCurCamera=0;
	public boolean m_bDebugLog=false;
	private boolean m_bNeedAutoFocus=true;

	private String m_strBrightness="";
	private String m_strSaturation="";
	private String m_strSharpness="";
	private String m_strContrast="";
	private String m_strBrightnessNight="";
	private String m_strSaturationNight="";
	private String m_strSharpnessNight="";
	private String m_strContrastNight="";
	private String m_strFocusModeNight="";
	private int m_nExposureNight=0;
	private String m_strWBNight="";
	private String m_strSceneNight="";
	private String m_strEffectNight="";
	private String m_strISOValueNight="";
	private boolean m_bMultiCamera=false;
	private int m_nManufacturer=0;
	protected boolean m_bUpSideDown= false;
	private boolean m_bLastNightMode=false;
	protected Point m_ptPhotoSize=new Point(640,480);
	protected String m_strFocusModePhoto="";
	private String m_strModel="";
	private boolean m_bICSPhotoBusy=false;
	protected int m_nSDK=0;
	protected boolean m_bVideoStab=false;
	protected int m_nExynos=0;
	protected boolean m_bUseOverlay=false;
	protected boolean m_bMTK65xx=false;
	private boolean m_bNeedPrepare=true;
	public MpegWriter m_cMPGWriter =new MpegWriter(this);
	protected String m_strScript="";
	private OBDManager m_cOBD=null;
	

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
	// Falls back to Camera.open() with no index. If that also throws, the method returns and
	// m_cCamera keeps its previous value.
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
		
			
			// Only empty fields are filled from the camera, so values set before this call take
			// precedence. String.valueOf turns a missing result into "null". For ISO that becomes
			// "auto", while other fields keep "null" and PrepareCamera skips them.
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
		// Records which mode was last applied.
		m_bLastNightMode=bNightMode;
		Camera.Parameters cParams=null;
		try {
				cParams=m_cCamera.getParameters();
				if (bNightMode)
				{
					// Empty values and the literal "null" are skipped, so the camera keeps its own
					// setting for that key.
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
						// If the area cannot be created, no metering areas are set and the camera
						// keeps its previous ones.
						if (cCamArea!=null)
							cArList.add(cCamArea);
						if (cArList.size()>0)
							InvokeHelper.InvokeMethodFast(cParams, "setMeteringAreas", cArList);
					}
					else
						InvokeHelper.InvokeMethodFast((Object)cParams, "setMeteringAreas", (List)null);
					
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
		// This second pass re-reads the parameters, so the size and mode settings below still
		// apply when the first setParameters rejected a tuning value.
		try
		{
			
			cParams = m_cCamera.getParameters();
				
			Point ptSize;
			// Camera index 1 always uses m_ptSizeFront, whatever the night mode.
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
				// Sizes narrower than 320 are not used as the preferred size.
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
				
				// Setters from here on run after the script, so they override any script key with
				// the same name.
				if (bOverlay==false)
				{
					// The preferred size is used only when it is smaller than the requested size
					// in either dimension. For example, a request of 1920x1080 with a preferred
					// size of 1280x720 gives a 1280x720 preview.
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
					
					// With m_nExynos 1, a width over 800 is cut to 800x480 unless the model name
					// contains "7000".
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
					// Below SDK 15, stabilization goes through vendor keys chosen by
					// m_nManufacturer. From SDK 15 on, it goes through setVideoStabilization by
					// reflection.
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
				// This runs after the manufacturer 1 setting, so m_bMTK65xx wins when both apply.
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
					// The preview is capped at 640x480. If the requested size is smaller in either
					// dimension, it is taken whole. For example, 1280x720 gives 640x480, while
					// 800x400 gives 800x400.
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
			
			
			// Rotation applies to the JPEG, and setDisplayOrientation below applies to the
			// preview. Both follow m_bUpSideDown.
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
			// Cached parameters reflect what the camera actually accepted.
			m_cCamParam=m_cCamera.getParameters();
		}
		catch(Exception ex)
		{
			
		}
	}
	
} 	

public void ReleaseCamera()
{
	// Reset even when no camera is open.
	m_bICSPhotoBusy=false;

	if (m_cCamera != null) 
	{
		// Each step has its own try, so a failing step does not prevent release. The preview
		// callback is cleared both before and after stopPreview.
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


private boolean m_bFocusProgress=false;
private long m_lLastTimeAF=0;

/**
 * Synchronized so that the check and set of m_bFocusProgress cannot interleave between callers.
 */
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
			// Cleared once a focus request is issued, even before its callback arrives.
			m_bNeedAutoFocus=false;
		} else
		{
			Log.e("CameraView", "Autofocus canceled");
		}
	} catch (Exception ex)
	{
		
	}
				
}
   
}
