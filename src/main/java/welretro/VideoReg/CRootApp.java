/*
 * The application object owns the single CameraView and a reference to MainWindow. It can show the
 * camera preview as a small system overlay window (the back view) above other apps.
 * StartRecordFromBackViewActivity creates the overlay; when its surface appears, surfaceCreated
 * hands the holder to CameraView and starts recording. UpdateSpeed posts a UI refresh of the
 * overlay's speed and timer text. ReleaseCameraView removes the overlay, stops the camera, cancels
 * notifications and schedules a RecordService action two seconds later. It then either finishes
 * MainWindow or kills the process.
 */
package welretro.VideoReg;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import welretro.common.DebugLog;
import welretro.common.LEDControl;
import welretro.common.RecordService;

public class CRootApp extends Application implements SurfaceHolder.Callback 
{
	private CameraView m_cCameraView = null;
	private MainWindow m_cMainWindow = null;
	/**
	 * Counts onLowMemory calls; it is used only in the log message.
	 */
	private int m_nLowMemCount = 0;
	
	// For background view:
	private WindowManager m_cWM;
	private SurfaceView m_cSurfaceView;
	private SurfaceHolder m_cHolder;
	private View m_cLayout;
	private TextView m_cSpeedTextView;
	private TextView m_cTimerTextView;	
	
	public MainWindow getMainWindow()
	{
		return m_cMainWindow;
	}
	
	public void setMainWindow(MainWindow cMainWindow)
	{
		m_cMainWindow = cMainWindow;
	}
	
	/**
	 * With bCreate false this returns null when no CameraView exists yet, instead of creating one.
	 */
	public CameraView getCameraView(boolean bCreate)
	{
		if(m_cCameraView == null && bCreate)
		{
			m_cCameraView = new CameraView(this);
			Log.d("CRootApp", "CameraView initialized");
		}
		return m_cCameraView;
	}
	
	public void ReleaseCameraView()
	{
		Log.e("CRootApp", "ReleaseCameraView()!");
		
		// The flag is read before ReleaseAndStop and before the reference is dropped, because the
		// setting cannot be reached afterwards.
		boolean bShowNotify = false;
		RemoveBackView();
		
		if(m_cCameraView != null)
		{
			bShowNotify = m_cCameraView.m_bShowNotifyAlways;
			m_cCameraView.ReleaseAndStop();
			m_cCameraView = null;
		}
		
		NotificationManager cNotificationManager =
		    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		  
		// Clears every notification of this app before one of the two service actions below is
		// scheduled.
		cNotificationManager.cancelAll();
		
		if(bShowNotify)
		{
			try
		    {		    	
				Intent cIntent = new Intent();
				cIntent.setClass(this, RecordService.class);
				cIntent.setAction(RecordService.ACTION_SHOWNOTIFICATION);
				
			    // Fires the RecordService intent 2000 ms from now on the RTC clock. Both branches
			    // use request code 0 and differ only in the action.
			    PendingIntent cPendIntent = PendingIntent.getService(this, 0, cIntent, 0);
			    AlarmManager cAlrMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			    cAlrMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, cPendIntent);
		    }
		    catch(Exception ex)
		    {		    	
		    	Log.e("Record service", "Error = "+ex.getMessage()+ " " + ex.toString());
		    }
		}
		else
		{
		    // Stop the service
			try
		    {		    	
				Intent cIntent = new Intent();
				cIntent.setClass(this, RecordService.class);
				cIntent.setAction(RecordService.ACTION_STOPSERVICE);
				
			    PendingIntent cPendIntent = PendingIntent.getService(this, 0, cIntent, 0);
			    AlarmManager cAlrMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			    cAlrMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, cPendIntent);
		    }
		    catch(Exception ex)
		    {		    	
		    	Log.e("Record service", "Error = "+ex.getMessage()+ " " + ex.toString());
		    }
		}
		
		// With a main window, it is finished on its UI thread and the process stays alive. Without
		// one, LEDControl.CloseSU is called and then this process is killed.
		if(m_cMainWindow != null)
		{			
			m_cMainWindow.runOnUiThread(
				new Runnable()
				{
					public void run()
					{
						m_cMainWindow.finish();
						m_cMainWindow = null;
					}
				});	
		}
		else
		{
			LEDControl.CloseSU();
			Process.killProcess(Process.myPid());
		}
	}
	
	/**
	 * The Application context is not an activity, so the launch needs FLAG_ACTIVITY_NEW_TASK. It
	 * goes through a PendingIntent that is sent at once.
	 */
	public void ShowMainWindow()
	{
		Intent notificationIntent = new Intent(this, MainWindow.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		try
		{
			contentIntent.send();
		}
		catch(PendingIntent.CanceledException e)
		{
			DebugLog.WriteDebug(this, "PendingIntent.send exception " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public void onLowMemory()
	{
		m_nLowMemCount++;
		DebugLog.WriteDebug(this, String.format("Low Memory attempt %d! Continue recording", m_nLowMemCount));
	}
	
	/**
	 * On the first call, creating the overlay leads to surfaceCreated, which starts recording. If
	 * the overlay already exists, recording is started directly with notifications off.
	 */
	public void StartRecordFromBackViewActivity()
	{
		if(m_cCameraView == null)
			m_cCameraView = new CameraView(this);

		if(m_cWM == null)
			CreateBackView();
		else
			m_cCameraView.StartRecord(false);		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
    }

	/**
	 * Recording starts only once the overlay's surface exists, because CameraView needs the holder
	 * as its preview target.
	 */
	@Override
    public void surfaceCreated(SurfaceHolder holder) 
	{
		if(m_cCameraView == null)
			m_cCameraView = new CameraView(this);
		
		m_cCameraView.setBackViewSurface(holder);		
			
		m_cCameraView.StartRecord(m_cCameraView.m_bShowNotifications);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)	
	{
		if(m_cCameraView != null)
			m_cCameraView.setBackViewSurface(null);
	}	
	
	private void CreateBackView()
	{
		m_cWM = (WindowManager)getSystemService(Context.WINDOW_SERVICE);				
		
		LayoutInflater cInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		m_cLayout = cInflater.inflate(R.layout.backview, null);
		
		m_cSurfaceView = (SurfaceView)m_cLayout.findViewById(R.id.surfaceView1);
		m_cHolder = m_cSurfaceView.getHolder();
		m_cHolder.addCallback(this);
		m_cHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// A 1x1 window is the fallback when there is no CameraView or the size selector is out of
		// range, so a surface still exists for recording.
		int nWidth = 1, nHeight = 1;
		
		if(m_cCameraView != null)
		{
			nWidth = m_cCameraView.m_ptSize.x;
			nHeight = m_cCameraView.m_ptSize.y;
		
			int nDel;
			// Maps the size selector to a divisor. For example, a 1280x720 size with selector 6
			// gives nDel 8, so the window is 160x90.
			switch(m_cCameraView.m_cOverlaySettings.m_nOverlaySizeDel)
			{
			case 1:
				nDel = 2;
				break;
			case 2:
				nDel = 3;
				break;
			case 3:
				nDel = 4;
				break;
			case 4:
				nDel = 5;
				break;
			case 5:
				nDel = 6;
				break;
			case 6:
				nDel = 8;
				break;
			case 7:
				nDel = 10;
				break;
			case 8:
				nDel = 16;
				break;
			default:
				nDel = -1;
				break;
			}
			
			if(nDel > 0)
			{
				nWidth /= nDel;
				nHeight /= nDel;
				
				m_cSpeedTextView = (TextView)m_cLayout.findViewById(R.id.textViewSpeed);
				COverlayItemSettings cSettings = m_cCameraView.m_cOverlaySettings;
				
				// Scales the text size with the window: the default font size 7 with nDel 8 gives
				// (7+3)*30/8 = 37 after integer division.
				m_cSpeedTextView.setTextSize((cSettings.m_nSpeedFontSize+3)*30/nDel);
				m_cSpeedTextView.setTextColor(cSettings.m_nSpeedColor);			
				
				try
				{					
					// "normal", "sans", "serif" and "monospace" pick built-in typefaces; any other
					// name is loaded from assets/fonts/. If loading fails, the exception is caught
					// and the layout's typeface stays.
					if(cSettings.m_strSpeedFont.equalsIgnoreCase("normal"))
						m_cSpeedTextView.setTypeface(Typeface.DEFAULT);
					else
						if(cSettings.m_strSpeedFont.equalsIgnoreCase("sans"))
							m_cSpeedTextView.setTypeface(Typeface.SANS_SERIF);
						else
							if(cSettings.m_strSpeedFont.equalsIgnoreCase("serif"))
								m_cSpeedTextView.setTypeface(Typeface.SERIF);
							else
								if(cSettings.m_strSpeedFont.equalsIgnoreCase("monospace"))
									m_cSpeedTextView.setTypeface(Typeface.MONOSPACE);
						else
							m_cSpeedTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/" + cSettings.m_strSpeedFont));
				}			
					
				catch(Exception e) {}
				
				// Nulling the hidden view makes m_cUpdateSpeed skip it.
				if(!cSettings.m_bShowSpeed)
				{
					m_cSpeedTextView.setVisibility(View.GONE);
					m_cSpeedTextView = null;
				}
				
				m_cTimerTextView = (TextView)m_cLayout.findViewById(R.id.textViewTime);
			}
			else
			{
				nWidth = 1;
				nHeight = 1;
				
				m_cTimerTextView = null;
				m_cSpeedTextView = null;
			}			
		}		

		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.OPAQUE);		
		
		// m_cCameraView is read here without a null check, so callers must create it first, as
		// StartRecordFromBackViewActivity and the code above do. When click or long-click handling
		// is configured, the window becomes a system alert type and CameraView is registered as
		// the listener.
		if(			(m_cCameraView.m_nPreviewClickAction > 0) ||
					m_cCameraView.m_bShowMainWindowOnPreviewLongClick)
		{			
			lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;				
			if(m_cCameraView.m_nPreviewClickAction > 0)
				m_cLayout.setOnClickListener(m_cCameraView);
			if(m_cCameraView.m_bShowMainWindowOnPreviewLongClick)
				m_cLayout.setOnLongClickListener(m_cCameraView);
		} 
		
		// These flags let the overlay dismiss the keyguard and appear over the lock screen.
		if(m_cCameraView.getUnLock())
		{						
			lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		}

		lp.width = nWidth;
				
		lp.height = nHeight;
				
		// For the two window types chosen above, OR-ing in FIRST_SYSTEM_WINDOW (2000) leaves the
		// value as it is (2003|2000 = 2003, 2006|2000 = 2006), because neither type's low bits
		// overlap 2000's set bits.
		lp.type |= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW; // IMPORTANT!
		// TYPE_SYSTEM_ALERT = 2003; TYPE_SYSTEM_OVERLAY = 2006
		
		lp.x = 0;
		lp.y = 0;
		// Shifts apply only to a real preview window, so the 1x1 placeholder stays at the origin.
		if((nWidth > 1) && (nHeight > 1))
		{
			lp.x = m_cCameraView.m_cOverlaySettings.m_nXShift;
			lp.y = m_cCameraView.m_cOverlaySettings.m_nYShift;
		}
		if(m_cCameraView != null)
		{
			// Selectors 0..8 form a 3x3 grid of corners, edges and centre. Any other value leaves
			// the default gravity of the layout params.
			switch(m_cCameraView.m_cOverlaySettings.m_nOverlayGravity)
			{
			case 0: // Left Top
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				break;
			case 1: // Center Top
				lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
			case 2: // Right Top
				lp.gravity = Gravity.TOP | Gravity.RIGHT;
				break;
			case 3: // Left Middle
				lp.gravity = Gravity.CENTER_VERTICAL| Gravity.LEFT;
				break;
			case 4: // Center Middle
				lp.gravity = Gravity.CENTER;
				break;
			case 5: // Right Middle
				lp.gravity = Gravity.CENTER_VERTICAL| Gravity.RIGHT;
				break;
			case 6: // Left Bottom
				lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
				break;
			case 7: // Center bottom
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				break;
			case 8: // Right bottom
				lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				break;
			}
		}
		else
			lp.gravity = Gravity.TOP | Gravity.LEFT;
		// ReleaseCameraView should have a call to RemoveBackView();
			
		m_cWM.addView(m_cLayout, lp);		
	}
	
	/**
	 * Exceptions from removeView, such as a view that is no longer attached, are ignored. Clearing
	 * m_cWM makes the next StartRecordFromBackViewActivity build a fresh overlay. m_cTimerTextView
	 * is left set, but the updater checks m_cWM first.
	 */
	public void RemoveBackView()
	{
		try
		{
			if(m_cWM != null)
				m_cWM.removeView(m_cLayout);
		}
		catch(Exception e) {};
		
		m_cWM = null;
		m_cSpeedTextView = null;

		if(m_cCameraView != null)
			m_cCameraView.setBackViewSurface(null);
	}	
	
	/**
	 * Runs on the UI thread through View.post. A negative speed shows "--". Record time in seconds
	 * is shown as m:ss, so 125 shows "2:05".
	 */
	private Runnable m_cUpdateSpeed = new Runnable()
	{
		public void run()
		{
			try
			{
				if((m_cWM != null) && (m_cCameraView != null))
				{			
					if(m_cSpeedTextView != null)
					{
						float fSpeed = m_cCameraView.getSpeed();
						if(fSpeed >= 0)
							m_cSpeedTextView.setText(String.format("%.0f", fSpeed));
						else
							m_cSpeedTextView.setText("--");
					}
				
					if(m_cTimerTextView != null)
					{
						if(m_cCameraView.m_nRecordTime >= 0)
						{
							int nMinutes = m_cCameraView.m_nRecordTime/60;
							int nSeconds = m_cCameraView.m_nRecordTime%60;				
							m_cTimerTextView.setText(String.format("%d:%02d", nMinutes, nSeconds));
						}
						else
							m_cTimerTextView.setText("0:00");
					}
				}
			}
			catch(Exception e) {}
		}
	};	
	
	/**
	 * Removing a pending copy before posting keeps at most one refresh queued. Because the post
	 * goes through the timer view, nothing refreshes, not even the speed, when that view is null.
	 */
	public void UpdateSpeed()
	{
    	if((m_cWM != null) && (m_cTimerTextView != null))
    	{
    		m_cTimerTextView.removeCallbacks(m_cUpdateSpeed);
    		m_cTimerTextView.post(m_cUpdateSpeed);
    	}
	}
}
