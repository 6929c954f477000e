package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import java.io.File;
import welretro.common.CFilesHelper;
import welretro.common.DebugLog;
import welretro.common.InvokeHelper;
import welretro.common.KitKatFile;
import welretro.common.MpegWriter;
import welretro.common.OBDManager;

@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener,MediaRecorder.OnErrorListener,
LocationListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, Camera.PictureCallback,Camera.PreviewCallback,
OBDManager.OBDSensorListener 
 {

	public static KitKatFile m_cKKHelper=null;	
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
	public CRootApp m_cApp=null;
	private MediaRecorder m_cRecorder = null;
	protected Point m_ptSize=new Point(320,240);
	protected Point m_ptSizeFront=new Point(320,240);
	protected Point m_ptSizeNight=new Point(320,240);
	protected int m_nEncoder=1;
	private boolean m_bStarted=false;
	protected int m_nMaxDuration=60;
	
	private Time m_cCurTime=new Time();
	private long m_lSrtTime=0;
	protected boolean m_bExtCameraControl=false;
	private Camera m_cCamera=null;
	private Camera.Parameters m_cCamParam=null;	
	private String m_strAntiBanding="";
	private String m_strFocusMode="";
	private String m_strAutoExposure="";
	private int m_nFrameRates=0;
	public int m_nCurCamera=0;
	/**
	 * -9999 means no position is known yet.
	 */
	protected double m_dLatitude=-9999;
	protected double m_dLongitude=-9999;
	private CFilesHelper m_cDirHelper=null;
		
	private boolean m_bSubTitlesOnlyEnglish=false;

	protected int m_nVideoFormat=1;
	private int m_nBitRate=1000000;
	private int m_nBitRateNight=1000000;
	public boolean m_bDebugLog=false;
	private SurfaceHolder m_cBackViewHolder=null;
	private SurfaceHolder m_cMainViewHolder=null;	
	private SurfaceHolder m_cLastRecordHolder=null;
	private boolean m_bNeedAutoFocus=true; 
	/**
	 * The number of upcoming files to write to the Rescue folder instead of Temp.
	 */
	private int m_nRescueRemainCount=0;
	private String m_strFocusModeNight="";
		
	private int m_nSamplingRate=16000;	
	private int m_nAudioBitRate=23850;	
	private int m_nAudioEncoder=1;
	private int m_nStreamCount=1;
	protected boolean m_bReinitCamera=false;
	protected int m_nRecordTime=-1;
	private int m_nManufacturer=0;	
	private int m_nModel=0;
	protected boolean m_bUpSideDown=false;
	private boolean m_bLastStartedSound=false;
	private boolean m_bLastNightMode=false;
	protected int m_nSDK=0;
	private int m_nAFCount=0;
	protected int m_nExynos=0;
	protected boolean m_bOnlyIframes=false;
	private boolean m_bNeedPrepare=true;
	
	/**
	 * While this is non-null, PrepareRecorder will not prepare a new recorder.
	 */
	private MediaRecorder m_cStoppingRecorder=null;
	
	public MpegWriter m_cMPGWriter=new MpegWriter(this);
	

	private String m_strFileName="";

	public void setAutoExposure(String szValue)
	{
		m_strAutoExposure=szValue;		
		// "lower third" and "upper third" are only stored. They are never pushed to the camera
		// here.
		if(m_cCamera!=null&&!m_strAutoExposure.equals("lower third")&&!m_strAutoExposure.equals("upper third"))
		{
			try
			{
				Camera.Parameters cParam=m_cCamera.getParameters();
								
				InvokeHelper.InvokeMethodFast(cParam, "setAutoExposure", m_strAutoExposure);
				// Manufacturer 2 gets only the "metering" key; all others get three key spellings
				// at once.
				if(m_nManufacturer==2)
					cParam.set("metering",m_strAutoExposure);
				else
				{					
					cParam.set("metering-mode",m_strAutoExposure);    
				    cParam.set("meter-mode",m_strAutoExposure);
				    cParam.set("auto-exposure", m_strAutoExposure);							
				}
	            m_cCamera.setParameters(cParam);
	            // While recording, the preview is left as it is.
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
	 * m_cApp must be set. The compass letters come from the same resources in both modes.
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
	 * A new main surface replaces the back view. A running recording is stopped and restarted on
	 * it, with the camera released and the preview restarted in between.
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
	 * While recording, the camera is freed and recording is passed to the back-view activity
	 * instead of ending.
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
	 * Files go to Rescue while m_nRescueRemainCount is above zero, using up one per file, and to
	 * Temp otherwise. Returns null on any failure.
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
			
			// Time.month is 0-based, so January is written as 01.
			cBuilder.append(String.format("/%04d_%02d_%02d__%02d_%02d_%02d.", new Object[]{
					m_cCurTime.year,m_cCurTime.month+1,m_cCurTime.monthDay,
					m_cCurTime.hour,m_cCurTime.minute,m_cCurTime.second}));			

			// Only MPEG_4 gets "mp4"; every other format gets "3gp".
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
			// The main surface is preferred. If neither surface exists, this returns before
			// starting OBD and GPS.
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
	    		// Models 1 to 4 get m_cCamParam re-applied after the preview starts.
	    		if(m_nModel>=1&&m_nModel<=4)
	    			m_cCamera.setParameters(m_cCamParam);
	    		m_nAFCount=0;
	    		Log.e("CameraView","m_cCamera.startPreview();");	    		
	    		// Autofocus is skipped when the focus mode for the current day or night state is
	    		// "infinity".
	    		if(m_bNeedAutoFocus&&((IsNightMode()&&!m_strFocusModeNight.equals("infinity"))||(!IsNightMode()&&!m_strFocusMode.equals("infinity"))))
	            {
			        AutoFocusCamera();
			        Log.e("CameraView","invoked Autofocus");
	         	}
	        	
	        	// Clearing this makes the next PrepareRecorder skip PrepareCamera.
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
	 * MediaRecorder needs this order: sources, then output format, then size, bit rate and
	 * encoders, then output file, then prepare(). Moving a setter before setOutputFormat makes it
	 * throw. Returns the video source used.
	 */
	private int PrepareRecorder(String sFileName) throws Exception {		
		
		try
		{			
			MuteSound();
			m_nRecordTime=-1;
			
			// Without external camera control, the camera is released and the recorder is built
			// without setCamera. With it, the camera is opened here and handed to the recorder.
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
				// lock() is skipped when m_bReinitCamera is set.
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
				// For manufacturer 2 with Exynos 1 below SDK 14, the preview is stopped before the
				// surface is checked.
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
				// For Exynos 1 on SDK 14 or later, the preview is stopped after the surface is
				// set, before the recorder gets the camera.
				if(m_nExynos==1&&m_nSDK>=14)
				{					
					m_cCamera.stopPreview();
				}
				
	        	m_cRecorder=new MediaRecorder();
	        	try
	        	{
	        		// MediaRecorder.setCamera needs the camera unlocked first. If unlock fails,
	        		// that failure is ignored here.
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
						
		// Camera 1 always uses the front size. Other cameras choose the night or day size from
		// m_bLastNightMode.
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
		
		// A bit rate of 0 or less for the active day or night mode leaves the recorder's own
		// default.
		if((m_nBitRateNight>0&&m_bLastNightMode)||(!m_bLastNightMode&&m_nBitRate>0)) 
		{
			if(m_bLastNightMode)
				m_cRecorder.setVideoEncodingBitRate(m_nBitRateNight);
			else
				m_cRecorder.setVideoEncodingBitRate(m_nBitRate);
		}
		
		if(m_bOnlyIframes)
		{
			InvokeHelper.InvokeMethodFast(m_cRecorder,"setParameter","video-param-i-frames-interval=0");
		}
		
		m_cRecorder.setVideoEncoder(m_nEncoder);
		
		if(m_bDebugLog)
    		DebugLog.WriteDebug(m_cApp,String.format("m_cRecorder.setVideoEncoder(%d); invoked",m_nEncoder) );
		
		if(bSoundRecord)
		{
		
			// Audio bit rate, sampling rate and channel count are applied only for AAC or AMR_WB,
			// and the rates only when positive. The defaults of 16000 Hz and 23850 bps match
			// AMR-WB's highest mode.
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

		 	// A back-view surface takes priority. Otherwise m_cMainViewHolder must be non-null
		 	// here.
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
				// Below SDK 8, the output file is created empty before recording.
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
			
			// -9999 marks "no fix". The location is written only when both coordinates are known.
			if(m_dLongitude!=-9999&&m_dLatitude!=-9999){
				InvokeHelper.InvokeMethodFast(m_cRecorder,"setLocation",(float)m_dLatitude,(float)m_dLongitude);
			}
						
			// Seconds to milliseconds, e.g. 60 becomes 60000.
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
			// The camera is unlocked again just before prepare(), in case the preview calls above
			// locked it.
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
			
			 
				 
				
			 // The class is looked up by name, so on devices without it the exception is swallowed
			 // and recording goes on with AGC untouched.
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

	
}
