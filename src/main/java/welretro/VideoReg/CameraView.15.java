package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import java.util.List;
import java.util.Vector;
import welretro.common.CFilesHelper;
import welretro.common.DebugLog;
import welretro.common.InvokeHelper;
import welretro.common.MpegWriter;
import welretro.common.OBDManager;

@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, 
												MediaRecorder.OnErrorListener, LocationListener, SensorEventListener, 
													View.OnClickListener, View.OnLongClickListener, Camera.PictureCallback, Camera.PreviewCallback, OBDManager.OBDSensorListener 

{
	//parents
	public CRootApp 		m_cApp = null;
	
	//user configurable params
	protected Point m_ptSize = new Point(320, 240);
	
	protected Point m_ptSizeNight = new Point(320, 240);
	
	protected int 	m_nEncoder = MediaRecorder.VideoEncoder.H263;
	
	protected boolean	m_bSoundRecord = true;
	
	private boolean m_bStarted = false;
	

	//recorder params
	protected int m_nMaxDuration = 60;
	
	private Camera m_cCamera = null;
	
	private int m_nFrameRates = 0;
	
	//sound turn off
	protected boolean m_bTurnOffSystemSound = true;
	
	
	//last write files rescue
	protected int m_nMaxRescueFilesCount = 2;
	private Vector<String> m_strArLastFiles = new Vector<String>();
	
	//gps & sensors
	protected boolean 	m_bUseCoordinate = false;
	/**
	 * -9999 marks a coordinate that is not known yet. Every consumer checks for it before use.
	 */
	private double m_fLastX = -9999f;
	private double m_fLastY = -9999f;
	private double m_fLastZ = -9999f;
	/**
	 * Field initialisers run in textual order, so this keeps whatever m_fAlpha holds at this
	 * point. UpdateLocation uses the result as e² in N = R / sqrt(1 - e²·sin²(lat)) and in the Z
	 * term (1 - e²)·N.
	 */
	private double m_fE  = ( 2.d * m_fAlpha ) - ( m_fAlpha * m_fAlpha );

	private double m_fRZ = 6378136d; //Earth radius
	
	protected double m_dLatitude = -9999f; //Latitude < 0 - South, > 0 - North; ELEVATION to the equator plane
	protected double m_dLongitude = -9999f; //Longitude	 < 0 - West, > 0 - East; ANGLE
	private float m_fAltitude = -9999f;
	private float m_fSpeed = -9999f;
	
	protected float m_fMaxG = 3f;
	
	private CFilesHelper m_cDirHelper = null;
	
	private int m_nBitRate = 1000000;
	private int m_nBitRateNight = 1000000;
	public boolean m_bDebugLog = false;
	
	private SurfaceHolder m_cBackViewHolder = null;
	private SurfaceHolder m_cMainViewHolder = null;
	private SurfaceHolder m_cLastRecordHolder = null;
	
	private float m_fLastG = 0;
	
	//audio encoder params
	private int m_nSamplingRate = 16000;
	private int m_nAudioBitRate = 23850;
	
	private int m_nMuteTimeOut = -1;
	protected int m_nRecordTime = -1;
	
	private int m_nErrorAttempt  = 0;
	
	
	protected boolean 	m_bUpSideDown = false;
	
	private List<Point> 	m_cArVideoSize = null;
	
	//intellipause
	protected boolean	m_bIntelliPause = false;
	private boolean		m_bCanStopIntell = false;
	private float 		m_fLastSpeed = -9999f;
	
	
	private boolean m_bLastNightMode = false;
	
	protected int m_nSDK = 0;
	
	//beep and start on move
	protected boolean m_bBeepOnMove = true;
	protected boolean m_bStartOnMove = false;
	private boolean m_bStartOnMovePermit = true;
	private boolean m_bChangingFile = false;
	
	public MpegWriter m_cMPGWriter = new MpegWriter(this);
	
	public boolean m_bShowNotifications = true;
	
	private Object m_cRegOject = null;
	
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
				
				// The main window surface is preferred, and the back view surface is used when
				// there is none.
				if (m_cMainViewHolder != null)
				{
					m_cLastRecordHolder = m_cMainViewHolder;
				}
				else
				{
					m_cLastRecordHolder = m_cBackViewHolder;	
				}
				
				// The preview must be attached to a surface and running before the writer starts
				// on this camera. The chosen holder is kept so RestartRecordOverlay can reuse it
				// for the next file.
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
					// Audio is recorded only when the user setting and IsSoundRecording() both
					// allow it. Otherwise 0 sampling rate and 0 bit rate are passed.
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
					// Only the newest m_nMaxRescueFilesCount file names are kept, and the oldest
					// is dropped from index 0. With a count of 0 the list is emptied right away.
					while (m_strArLastFiles.size() > m_nMaxRescueFilesCount)
					{
						m_strArLastFiles.remove(0);
					}
					
					UpdateRemoteViews();
					
					if (m_bTurnOffSystemSound)
					{
						// 0 starts the mute countdown. -1 means no muting is pending.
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
					
					// When there is no camera, overlay writing is unavailable or Start returns
					// false, the method falls through and returns false without the recovery done
					// in the catch block.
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
			// MediaPlayer.create returns null when the file cannot be opened. The resulting
			// exception is swallowed, so a missing sound never stops recording.
			MediaPlayer cPlayer = MediaPlayer.create(cContext, Uri.parse(strFileName));
			
			cPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{	
				@Override
				public void onCompletion(MediaPlayer arg0) 
				{
					// The player releases itself once playback ends, because no reference to it is
					// kept.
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
		
		// Old files are trimmed before the next file is opened, so the folder stays within its
		// size limit.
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
		
		// Subtitles for the file that just ended are written before the next file starts.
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
		// After the first successful query the list is cached and returned as is, even if the
		// camera changes. A camera that reports no sizes gives an empty list, not null.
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
				// The method is called by name through InvokeHelper on the Parameters object, and
				// its result is converted to Points.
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
		
		// When no camera is open and none may be opened, the cache is cleared and null is
		// returned.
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
			// 2 m/s is 7.2 km/h.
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
					// The permit is cleared after the first fast tick whether or not a start was
					// attempted. Auto-start therefore fires at most once until the permit is set
					// true again, while the beep repeats on every fast tick.
					m_bStartOnMovePermit = false;
				}
			}
		}
			
		
		if ((m_bUseCoordinate) && (m_fAltitude != -9999f) && 
				(m_dLatitude != -9999f) && (m_dLongitude != -9999f))
		{

			// Geodetic latitude, longitude and altitude are turned into earth-centred X/Y/Z
			// coordinates in metres. For example, 180 degrees becomes π radians.
			double fLatRad = Math.PI * m_dLatitude / 180.0;
			double fLongRad = Math.PI * m_dLongitude / 180.0;
			
			double fN = m_fRZ / 
					Math.sqrt(1 - m_fE * (Math.pow(Math.sin(fLatRad), 2))) ;

			double fRH = fN + m_fAltitude;
			double fCosLat = Math.cos(fLatRad);
			double fX = fRH * fCosLat * Math.cos(fLongRad);
			double fY = fRH * fCosLat * Math.sin(fLongRad);
			double fZ = ((1 - m_fE) * fN + m_fAltitude) * Math.sin(fLatRad);

			// The speed is the distance between two consecutive positions. On the first fix there
			// is no previous point, so the speed stays unknown (-9999).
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
		
		// Integer arithmetic. With m_nMaxDuration = 60, intellipause is only armed from record
		// time 45 on.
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
			// m_fLastSpeed of -9999 means there is no previous qualifying sample. The first tick
			// only stores the speed, and the stop decision needs a second one.
			if  (m_fLastSpeed >=0) //allow 1 tick with (-9999f) and 1 (rest..)
			{
				// The file is restarted when the car has nearly stopped or is speeding up again,
				// and the last G reading is under 30% of m_fMaxG (0.9 with the default 3).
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
		// Applies only from SDK 19 on. It is true when the save folder is inside neither the app's
		// own data folder nor the primary external storage path.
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
			// Stored registration info is shown when present, otherwise the device ID. The field
			// is read-only.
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
					// The key check is handed to m_cRegOject by method name, and this dialog is
					// passed along with the key.
					InvokeHelper.InvokeMethodFast(m_cRegOject, "ApplyKey", strKey, this);
				}
				break;
				
				case R.id.ButtonHelp:
				{
					Resources cRes = m_cApp.getResources();
					// The help mail carries the shown ID, the typed key and the package name, so a
					// registration problem can be matched to the device.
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
		// The OBD speed arrives in km/h and is converted to m/s, the unit UpdateLocation compares
		// against. For example, 36 km/h becomes 10 m/s.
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
}
