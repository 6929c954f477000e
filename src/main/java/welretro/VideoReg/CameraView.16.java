package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import welretro.common.CFilesHelper;
import welretro.common.DebugLog;
import welretro.common.KitKatFile;
import welretro.common.MpegWriter;
import welretro.common.OBDManager;

@SuppressLint("NewApi") public class CameraView extends BroadcastReceiver 
        implements  SurfaceHolder.Callback, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener, LocationListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, Camera.PictureCallback,
                    Camera.PreviewCallback, OBDManager.OBDSensorListener {
	public static KitKatFile m_cKKHelper = null;
	public CRootApp m_cApp = null;
	public int m_nCurCamera = 0;
	private int m_nSubTitlesThreadCount = 0;
	public boolean m_bDebugLog = false;
	private SurfaceHolder m_cMainViewHolder = null;
	private boolean m_bLastStartedSound = false;
    protected boolean m_bMuteOnCall = true;
	protected boolean m_bUseOverlay = false;
	private boolean m_bChangingFile = false;
    public MpegWriter m_cMPGWriter = new MpegWriter(this);
    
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
    		// A KML of 50 characters or fewer gets no closing tags; run() then skips it.
    		if (m_strKML.length() > 50)
    			m_strKML.append("\t\t</coordinates>\r\n\t</LineString></Placemark>\r\n</kml>");
    		m_strFile3GP = strFile3GP;
    		// A null list tells run() to skip moving files to the Rescue folder.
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
	    			// Subtitles use Windows-1251, while the KML and the log use the platform
	    			// default charset.
	    			byArData = m_strWrite.toString().getBytes("Windows-1251");
	    			cFile.write(byArData);
                    cFile.close();
    			}
				// A KML of 50 characters or fewer is treated as holding no points, so no .kml file
				// is written.
				if (m_strKML.length() > 50){
					// nPos stays valid after the extension swap because the base name keeps its
					// length, e.g. "/v/a.3gp" gives nPos 4, so "/v/a.srt" becomes "/v/a.kml".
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
					// Semicolon-separated entries become one line each in the .log file.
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
		    	// Files are moved from last to first.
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
            // Any ringing or off-hook state restarts recording, but only if the last start had
            // sound and no file change is in progress.
            if(nState != TelephonyManager.CALL_STATE_IDLE && m_bMuteOnCall) {
            	if (IsStarted() && m_bLastStartedSound && !m_bChangingFile){
            		StopRecord();
					final MainWindow cMainWindow = m_cApp.getMainWindow();
					// With no visible main window or no surface holder, the restart goes through
					// the back-view activity.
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
