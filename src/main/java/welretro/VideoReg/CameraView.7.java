package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RemoteViews;
import java.util.Locale;
import java.util.Vector;

import welretro.common.BackGroundService;
import welretro.common.MpegWriter;
import welretro.common.OBDManager;
import welretro.common.RecordService;

@SuppressLint("NewApi")
public class CameraView extends BroadcastReceiver implements  SurfaceHolder.Callback,  MediaRecorder.OnInfoListener,  MediaRecorder.OnErrorListener,  
                                                            LocationListener,   SensorEventListener,   View.OnClickListener, View.OnLongClickListener,
                                                             Camera.PictureCallback,  Camera.PreviewCallback, OBDManager.OBDSensorListener
{
	private String                m_strAlt;
	private String                m_strEL;
	private String                m_strFeet;
	private String                m_strKMPH;
	private String                m_strKnots;
	private String                m_strMPH;
	private String                m_strMeter;
	private String                m_strNA;
	private String                m_strNL;
	private String                m_strSL;
	private String                m_strSpeed;
	private String                m_strWL;
	public CRootApp               m_cApp=null;
	private boolean               m_bStarted=false;
	private long                  m_lSrtTime=0;
	private int                   m_nSrtIndex=0;
	private Camera.Parameters     m_cCamParam=null;
	
	private Vector<String>        m_strArLastFiles=new Vector<String>();
	protected int                 m_nMeasureUnit=0;
	/**
	 * -9999 marks latitude, longitude or altitude as unknown, and every reader compares against it
	 * exactly before using the value.
	 */
	protected double              m_dLatitude=-9999;
	protected double              m_dLongitude=-9999;
	private float                 m_fAltitude=-9999;
	private StringBuilder         m_cSubTitleBuilder=new StringBuilder();
	protected boolean             m_bAddDate=true;
	protected boolean             m_bAddSpeed=true;
	protected boolean             m_bAddGPSLocation=true;
	protected boolean             m_bAddAltitude=true;
	protected String    		  m_strAdditionalText="";
    public boolean                m_bDebugLog=false;
	private SurfaceHolder         m_cMainViewHolder=null;
	protected int                 m_nSubTitleColor=Color.argb(255,255,255,255);
	protected boolean             m_bShowGSensor=true;
	protected String              m_strSRTRow1="";
	protected String              m_strSRTRow2="";	
	protected boolean             m_bWriteKMLTrack=false;
	private StringBuilder         m_cKMLBuilder=new StringBuilder();
	private String                m_strKMLHead="";
	private boolean               m_bLastNightMode=false;
	private String                m_strVersion="";
	protected boolean             m_bRoundToInt=false;
	private String                m_strModel="";
	protected boolean             m_bUseOverlay=false;
	protected boolean             m_bUseGeoCoding=true;
	
	public MpegWriter             m_cMPGWriter=new MpegWriter(this);
	
	private String				  m_strFileName="";

	private Runnable m_cUpdateViewAsync=new Runnable()
    {
 	   public void run()
 	   {
	   		try
	   		{	   	   	   
	   	   	   // Exceptions are swallowed here because the main window can go away between posting
	   	   	   // this runnable and its running.
	   	   	   MainWindow cMainWindow=m_cApp.getMainWindow();
			   cMainWindow.UpdateSubTitresText();
	   		}//end try
	   		catch (Exception cExe)
	   		{		   		   
	   		}//end catch (Exception cExe)
 	   }//public void run()
	};//private Runnable m_cUpdateViewAsync	

	private void AddNewGPSSubTitre()
	{
	    if ((m_bAddDate==true)||(m_bAddSpeed==true)||(m_bAddGPSLocation==true)||(m_strAdditionalText.length()>0))
	    {
	    	// Both rows are built when at least one row-1 source (date, speed, extra text) and at
	    	// least one row-2 source are enabled; otherwise only the row that has a source is
	    	// built and the other is blanked.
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
		    	// A track point is added only when all three values are known, so a fix without
		    	// altitude adds nothing.
		    	if ((m_dLongitude!=-9999)&&(m_dLatitude!=-9999)&&(m_fAltitude!=-9999))
		    	{
			    	// The KML header goes in once per file, on the first point after the builder
			    	// was emptied, and only if a file exists to name it. The name drops the folder
			    	// and extension, so "/sdcard/rec/clip_01.mp4" becomes "clip_01".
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
			    	// KML coordinates are written longitude first, then latitude, then altitude,
			    	// one point per line.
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
	    // The subtitle view is refreshed on the UI thread only while a preview surface and the
	    // main window both exist; otherwise only the app's speed display is updated.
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
			// Degrees, minutes and seconds come from the magnitude, and the sign picks the
			// hemisphere label. For example, 55.7558 gives 55°, 45' and 20.88'', which prints as
			// 21.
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
			// Same split as the latitude: the magnitude is formatted and the sign picks the west
			// or east label.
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
	    // A negative speed means none is available, and the "not available" text is shown instead.
	    if (dSpeed>=0)
	    {
	    	String strFmt;
	    	if (m_bRoundToInt==true)
	    		strFmt="%s: %.0f %s";
	    	else
	    		strFmt="%s: %.1f %s";
	        // Unit 1 labels the value mph, 2 knots, and any other value km/h. The number from
	        // getSpeed() is printed unchanged.
	        switch (m_nMeasureUnit)
	        { 		
	        	case 2:
	        		strValue=String.format(Locale.US,strFmt,m_strSpeed,dSpeed,m_strKnots);
	        		break;
	        	case 1:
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
			// Units 1 and 2 show feet and any other value metres. For example, 100 m prints as
			// 328.1 ft.
			switch (m_nMeasureUnit)
	        { 		
				case 1:
				case 2:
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
		// Converts whole seconds to HH:MM:SS, for example 3725 gives "01:02:05". Hours do not wrap
		// at 24.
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
					// The overlay is drawn into the MPEG stream before the SRT cue is added, using
					// the same two rows.
					if (m_bUseOverlay==true)
					{
						m_cMPGWriter.OverlayData(m_strSRTRow1, m_strSRTRow2,m_nSubTitleColor);
					}//end if (m_bUseOverlay==true)
				   	// The cue number is raised before use, so the first cue is 1, as SRT requires.
				   	m_nSrtIndex++;
				   	m_cSubTitleBuilder.append(m_nSrtIndex);
				   	m_cSubTitleBuilder.append("\r\n");
				   	// Each cue spans exactly one second of the subtitle timeline, however long it
				   	// was since the previous call. Cue 1 reads "00:00:00,000 --> 00:00:01,000",
				   	// followed by both rows and a blank line.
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
		// Nothing is saved until at least one file has been recorded, and the last one names the
		// output.
		if (m_strArLastFiles.size()>0)
		{
			String strLog="";
			// Camera parameters go into the log only when debug logging is on and parameters are
			// known. If formatting fails, the log stays empty and the save still runs.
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
			// New builders replace the old ones instead of clearing them, because the save thread
			// still holds and writes the old ones; clearing them would empty the file being saved.
			m_cSubTitleBuilder=new StringBuilder();
			m_cKMLBuilder=new StringBuilder();
			m_nSrtIndex=0;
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
			// The rescue save names its output after the last rescue file and also receives the
			// whole list, unlike the plain save, which uses only the last recorded file.
			SaveSubTitresThread cSaveThread=new SaveSubTitresThread(m_cSubTitleBuilder,strArRescueFiles.get(strArRescueFiles.size()-1),strArRescueFiles,m_cKMLBuilder,strLog);
			cSaveThread.start();
			m_cSubTitleBuilder=new StringBuilder();
			m_cKMLBuilder=new StringBuilder();
			m_nSrtIndex=0;
		}//end if (strArRescueFiles.size()>0)		
	}//private void SaveSubTitles(Vector strArRescueFiles)

	public void UpdateRemoteViews() 
	{	
		try
		{
			// The record service is told the current state and file name first. A failure there is
			// only logged, so the widgets below are still updated.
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
	    // While recording, the large widget's buttons send stop and rescue. When idle, they send
	    // start and open the main window.
	    if (m_bStarted==true)
	    {
		     updateViews.setImageViewResource(R.id.ImageButtonRescue,R.drawable.rescue);
		     updateViews.setImageViewResource(R.id.ImageButtonStartStop,R.drawable.stop);
		     {
			     Intent i2 = new Intent();
		         i2.setAction(BackGroundService.ACTION_STOPRECORD);
		         i2.setClass(m_cApp,BackGroundService.class );
		         // All these PendingIntents share request code 0. They stay distinct because their
		         // actions differ, and actions take part in PendingIntent matching.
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

}//end public class CameraView
