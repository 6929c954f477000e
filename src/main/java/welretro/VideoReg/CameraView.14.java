package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;
import java.io.File;
import java.util.List;
import java.util.Vector;
import welretro.common.CFilesHelper;
import welretro.common.DebugLog;
import welretro.common.InvokeHelper;
import welretro.common.MpegWriter;
import welretro.common.OBDManager;
import welretro.common.PhotoSaveThread;

/**
 * One object serves as broadcast receiver, surface callback, recorder, location, sensor, click,
 * picture, preview and OBD listener, so every callback below shares the same fields.
 */
@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener,
		MediaRecorder.OnErrorListener, LocationListener, SensorEventListener, View.OnClickListener,
		View.OnLongClickListener, Camera.PictureCallback, Camera.PreviewCallback, OBDManager.OBDSensorListener {

	public CRootApp		m_cApp = null;

	protected Point	m_ptSize 			= new Point(320, 240);
	protected Point  m_ptSizeNight		= new Point(320, 240);
	private boolean	m_bStarted 			= false;

	private Time	m_cCurTime 			= new Time();
	private SensorManager	m_cSensorManager = null;

	protected LocationManager	m_cLocManager = null;

	private Camera m_cCamera 			= null;

	private String 	m_strWB    			= "";
	private String 	m_strScene 			= "";
	private String 	m_strEffect			= "";
	private String 	m_strISOValue		= "";
	private String	m_strFocusMode		= "";
	private int		m_nExposure			= 0;

	private int		m_nBitRate			= 1000*1000;
	private int		m_nBitRateNight		= 1000*1000;

	public boolean 	m_bDebugLog			= false;

	private SurfaceHolder m_cBackViewHolder = null;
	private SurfaceHolder m_cMainViewHolder = null;

	private String 	m_strBrightness		= "";
	private String 	m_strSaturation		= "";
	private String 	m_strSharpness 		= "";
	private String 	m_strContrast		= "";

	protected int	m_nSubTitleColor 	= Color.argb(255, 255, 255, 255);

	private String 	m_strBrightnessNight		= "";
	private String 	m_strSaturationNight		= "";
	private String 	m_strSharpnessNight 		= "";
	private String 	m_strContrastNight			= "";
	private String	m_strFocusModeNight			= "";
	private int		m_nExposureNight			= 0;
	private String 	m_strWBNight    			= "";
	private String 	m_strSceneNight 			= "";
	private String 	m_strEffectNight			= "";
	private String 	m_strISOValueNight			= "";

	
	protected boolean	m_bReinitCameraPhoto	= false;

	protected String	m_strSRTRow1			= "";
	protected String	m_strSRTRow2			= "";

	private Time	m_cRiseSunCalc 			= new Time();
	private Time	m_cSetSunCalc			= new Time();

	private List<Point>		m_cArPhotoRes		= null;

	protected boolean	m_bForceAF				= false;
	private boolean	m_bICSPhotoBusy			= false;

	protected boolean	m_bVideoStab			= false;

	protected int		m_nProximityAction		= 0;

	private boolean 	m_bFocusProgress 		= false;
	private long		m_lLastTimeAF			= 0;
	
	private int 		m_nAFCount 				= 0;
	private int 		m_nExposureComp			= 0;
	
	protected int 		m_nExynos				= 0;

	public MpegWriter	m_cMPGWriter			= new MpegWriter(this);

	protected String	m_strPhotoFolder		= "";
	
	private PhotoSaveThread	m_cSaveThread 		= new PhotoSaveThread(); 

	// Computes today's sunrise and sunset times from the last known location
	private boolean CalcRiseSetSunTime()
	{
        // GPS is tried first, then network. With neither location known, the stored rise and set
        // times stay unchanged and false is returned.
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
        
		// The estimates start from 06:00 and 18:00 local solar time. They are expressed as
		// fractional days, shifted by longitude in hours (longitude / 15, so 30°E gives 2 h).
		double fApproxRiseTime = fDayOfYear + (6.0 - fLongHour)/24.0f;
		double fApproxSetTime = fDayOfYear + (18.0 - fLongHour)/24.0f;
		double fSunAnomRise = dGrad2Rad*(0.9856f*fApproxRiseTime - 3.289f);
		double fSunAnomSet = dGrad2Rad*(0.9856f*fApproxSetTime - 3.289f);
		
		double fSunTrueLongRise = (dRad2Grad*fSunAnomRise) + 1.916f*Math.sin(fSunAnomRise) + 0.02f*Math.sin(2.0*fSunAnomRise) + 282.634f;
		// Bring the true longitude back into 0..360 degrees before it goes into tan and sin.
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
		
		// atan only returns -90..90 degrees, so right ascension is moved into the same 90-degree
		// quadrant as the true longitude.
		double fLQuadRise = (Math.floor( fSunTrueLongRise/90.0f))*90.0f;
		double fRAQuadRise = (Math.floor( fSunRightAscenRise/90.0f))*90.0f;
		fSunRightAscenRise = fSunRightAscenRise + (fLQuadRise - fRAQuadRise);
		
		double fLQuadSet = (Math.floor( fSunTrueLongSet/90.0f))*90.0f;
		double fRAQuadSet = (Math.floor(fSunRightAscenSet/90.0f))*90.0f;
		fSunRightAscenSet = fSunRightAscenSet + (fLQuadSet - fRAQuadSet);
		
		// Divide by 15 to turn degrees into hours.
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
		
		// Rising takes the morning side of the hour angle (360 minus acos); setting takes acos
		// directly.
		double fHRise = (360.0f - (dRad2Grad*Math.acos(fSunLocalHourSinRise))) / 15.0f;
		double fHSet = (dRad2Grad*Math.acos(fSunLocalHourSinSet)) / 15.0f;

		// The result is in UTC hours and may fall below 0 or above 24. normalize() below rolls
		// hour and minute into the right day.
		double fTRise = fHRise + fSunRightAscenRise - 0.06571*fApproxRiseTime - 6.622 - fLongHour;
        double fTSet = fHSet + fSunRightAscenSet - 0.06571*fApproxSetTime - 6.622 - fLongHour;
        
        // Casts truncate toward zero. For example, 4.5 gives 4 h 30 min, and gmtoff 10800 s adds 3
        // h, so the result is 07:30. gmtoff / 3600 drops half-hour offsets, so +5:30 adds only 5.
        int nHour = (int) fTRise;
        int nMin = (int)((fTRise - (double)nHour)*60.0f);
        int nHourAdd = (int) (m_cCurTime.gmtoff / 3600);
        nHour += nHourAdd; 
        m_cRiseSunCalc.set(0, nMin, nHour, m_cCurTime.monthDay, m_cCurTime.month, m_cCurTime.year);
        m_cRiseSunCalc.normalize(false);
        Log.e("CameraView","Sun rising time " + m_cRiseSunCalc.format("%H:%M:%S"));
        
        nHour = (int) fTSet;
        nMin = (int)((fTSet - (double)nHour)*60.0f);        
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
		// This copies the reference, not the coordinates. Afterwards both fields share one Point,
		// so changing x or y in place affects day and night alike.
		m_ptSizeNight			= m_ptSize;
		m_nBitRateNight			= m_nBitRate;
	}

	
	public void CapturePhoto(String strFolder) 
	{
		if (m_bDebugLog)
			DebugLog.WriteDebug(m_cApp, "CameraView:CapturePhoto()");
		
		// Kept for onPictureTaken, which builds the file name from it.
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

            	// The method is looked up by name because it is missing on older API levels. A
            	// null result becomes "null", which Boolean.valueOf reads as false.
            	Object oInvoke = InvokeHelper.InvokeMethodFast(cCamParam, "isVideoSnapshotSupported");
				// Evaluates as supported || (m_nExynos > 1 && !m_bVideoStab). On that path the
				// photo is taken without stopping the recording.
				if (Boolean.valueOf(String.valueOf(oInvoke)) || m_nExynos > 1 && !m_bVideoStab) {

					if (m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "ICS mode checking Video snapshot supporting true");
					
					// Only one snapshot may be pending. Further calls return without a photo while
					// m_bICSPhotoBusy is set.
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
			
			// The recording is stopped so the camera can be reconfigured for a still photo.
			// bNeedStartRecord selects the callback that starts recording again.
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
	        
			// The back surface takes priority over the main one.
			if (m_cBackViewHolder == null) {
				if (m_bDebugLog)
					DebugLog.WriteDebug(m_cApp, "Capturing photo-set MainViewHolder");
				
		        m_cCamera.setPreviewDisplay(m_cMainViewHolder);
			} else {
				if (m_bDebugLog)
					DebugLog.WriteDebug(m_cApp, "Capturing photo-set BackViewHolder");
				
				m_cCamera.setPreviewDisplay(m_cBackViewHolder);
			}
			
			// takePicture needs a running preview, so the preview is started first.
			m_cCamera.startPreview();   
			
			if (m_bForceAF) {
				if (!bNeedStartRecord) {
					if (m_bDebugLog)
						DebugLog.WriteDebug(m_cApp, "Capturing photo-autofocusing");

					// The picture is taken in the focus callback whether focusing succeeded or
					// not.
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
		}
	}

	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		
		if(m_bDebugLog)
			DebugLog.WriteDebug(m_cApp, "onPictureTaken - StartPreview");

		// Camera stops the preview after taking a picture. It is restarted here: through
		// StartPreview when idle, or directly while the MPEG writer runs.
		if (!m_bStarted)
			StartPreview();
		else
        	if (m_cMPGWriter.IsStarted())
    			camera.startPreview();
		
		try {
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "onPictureTaken - Overlay data");
			
			String strFileName = getNewFileNameJPG(m_strPhotoFolder);
			// The folder is cleared so the next capture uses the default Snapshot folder unless a
			// new one is given.
			m_strPhotoFolder = "";
			// JPEG writing and the subtitle overlay are handed to the save thread, which keeps
			// this callback short.
			m_cSaveThread.AddPhoto(data, strFileName, m_strSRTRow1, m_strSRTRow2, m_nSubTitleColor);
			
		} catch (Exception ex) {
			if (m_bDebugLog)
				DebugLog.WriteDebug(m_cApp, "Photo captured error " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	
	public List<Point> getSupportedPhotoRes(boolean bOpenCamera) {
		// The first list built is cached for good, including an empty one.
		if (m_cArPhotoRes != null)
			return m_cArPhotoRes;
		if (m_cCamera != null || bOpenCamera) {
			boolean bCloseCamera = false;
			if (m_cCamera == null) {
				bCloseCamera = true;
				InitCamera(false);
			}
			try {
				// The list is created before getParameters. If that call throws, an empty list
				// stays cached and later calls return it.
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
			// A trailing '/' is added when missing, so the file name is appended correctly.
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
			
			// Time.month is 0-based, hence +1. The name has one-second resolution, so two photos
			// taken in the same second get the same name. The result is null if anything here
			// throws.
			cBuilder.append(String.format("%04d_%02d_%02d__%02d_%02d_%02d.jpg", 
					m_cCurTime.year, m_cCurTime.month+1, m_cCurTime.monthDay, 
					m_cCurTime.hour, m_cCurTime.minute, m_cCurTime.second));
			
			strResult = cBuilder.toString();
		} catch (Exception e) {}
		
		return strResult;
	}
	
    public void PlaySound(Context cContext, int nSound) {
        UnMuteSound();
        // create returns null when the resource cannot be played. In that case nothing is started,
        // and the player releases itself once finished.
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
		// While a focus run is under 3000 ms old, frames are skipped and the one-shot callback is
		// re-armed so analysis resumes afterwards.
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
							
			// Below 90 raises compensation and above 150 lowers it, one step per frame, clamped to
			// -4..4. Autofocus is considered only at a limit and when brightness is very low (<60)
			// or very high (>200).
			if (nAllBrightness < 90) {
				m_nExposureComp ++;		
				if (m_nExposureComp >= 4) {
					if (nAllBrightness < 60) {
						// The counter limits repeated autofocus. In the dark it counts -1..-6,
						// giving six runs, then stays at -6 with no more runs until a bright frame
						// resets it.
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
						// When bright, a negative count resets to 0, so runs happen at 0..6 before
						// clamping at 6.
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
				
			// An autofocus run resets compensation to 0, which overrides the clamp above.
			if (bAF)
				m_nExposureComp = 0;
							
			Log.e("CameraView",String.format("Old EC=%d, new EC=%d, Y=%d", nOldEC, m_nExposureComp, nAllBrightness));
				
			// Parameters are written only when the value changed, avoiding a setParameters call
			// every frame.
			if (nOldEC != m_nExposureComp) {
				Camera.Parameters cParams = m_cCamera.getParameters();
				cParams.setExposureCompensation(m_nExposureComp);
				m_cCamera.setParameters(cParams);
			}
				
			if (bAF)
				AutoFocusCamera();
				
		} catch (Exception e) {
				
		}	

		// The callback is one-shot, so it is re-armed after each frame and only while started.
		try {
			if (IsStarted())
				m_cCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
				
		}	
	}
		
	public void UpdateSensorsState() {
		// Unregistering first lets this be called repeatedly without registering the same sensor
		// twice.
		m_cSensorManager.unregisterListener(this);
		List<Sensor> cArSensors = m_cSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		int n;
		for(n = 0;n<cArSensors.size();n++)
			m_cSensorManager.registerListener(this, cArSensors.get(n), SensorManager.SENSOR_DELAY_NORMAL);
		
		// Proximity sensors are registered only when a proximity action is configured.
		if (m_nProximityAction > 0) {
			cArSensors = m_cSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
			for(n = 0;n<cArSensors.size();n++)
				m_cSensorManager.registerListener(this, cArSensors.get(n), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

}
