/*
 * Runs the main recording screen. It ties a camera preview surface and a camera controller shared
 * through the application object to start/stop, photo, playback, settings and minimize buttons, to
 * a panel of per-parameter camera controls, and to an osmdroid map plus speed, timer, subtitle and
 * satellite text. Clicks flow through one onClick that dispatches by view id, either to the camera
 * controller or to a Select...Dlg method. Each of those methods fills the single shared ListView
 * through ShowListParams and installs a click listener that applies the chosen value and calls
 * HideListParams. The public UpdateSubTitresText refreshes the overlay texts and the map center
 * from the controller and from the satellite counts that onGpsStatusChanged stores. Lifecycle
 * methods register and unregister a show/hide broadcast receiver and the GPS status listener, and
 * they release the controller and end the process when the activity finishes.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.GpsStatus.Listener;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import welretro.common.BackGroundService;
import welretro.common.CFilesHelper;
import welretro.common.DebugLog;
import welretro.common.LEDControl;
import welretro.common.NativeHelper;

/**
 * Implements the click, long-click and GPS-status listener interfaces itself, so every button in
 * the layout reports here and is told apart by view id.
 */
public class MainWindow extends Activity implements OnClickListener, OnLongClickListener, Listener
{
	/**
	 * Reflects m_bVisible, which onStart sets and onStop clears, so a caller can tell whether
	 * on-screen updates would be seen.
	 */
	public boolean IsVisible()
	{
		return m_bVisible;
	}
	
	/**
	 * Camera controller obtained from CRootApp; it holds the recording state, the user settings,
	 * the overlay settings and the location manager that the rest of this class reads, and onPause
	 * releases it only when the activity is finishing.
	 */
	private CameraView m_cCameraView;
	private ImageButton m_cBtnSwitchCamera, m_cBtnHome, m_cBtnPhoto;
	/**
	 * Parameter buttons. UpdateButtons hides each one whose camera parameter reports no supported
	 * values, and each opens its own Select...Dlg.
	 */
	private TextView m_btnWB, m_btnSM, m_btnExposure, m_btnAntiBanding, m_btnColorEffect;
	private TextView m_btnISO, m_btnAutoExposure, m_btnBrightness, m_btnContrast, m_btnSaturation, m_btnSharpness; 

	private TextView m_btnFocusMode;
	/**
	 * The single list reused by every parameter dialog. While it is visible it takes the place of
	 * m_cListCamParams, and the back key closes it before anything else.
	 */
	private ListView m_cListParams;
	private View m_cListCamParams, m_cCamParamsContainer;
	private MapView m_cMapView;
	/**
	 * Localized satellite label loaded in onCreate and used as the prefix of the fix/total
	 * satellite text.
	 */
	private String m_strSatText = "";
	/**
	 * Hidden or shown as a pair by ShowHideBroadcastReceiver when its hide or show action arrives.
	 */
	private View m_cMainButtonsContainer, m_cMainButtonsSeparator; 
	
	TextView m_cFirstSRT = null, m_cSecondSRT = null, m_cSpeedText = null, m_cSatText = null, m_cTimerText = null;
	private ImageButton m_cBtnShowHideCameraSettings;
	
	/**
	 * True between onStart and onStop. UpdateSubTitresText does nothing while it is false.
	 */
	private boolean m_bVisible;
	
	/**
	 * Time of the last unconsumed back press, used for the two-second double-press exit in
	 * onKeyDown.
	 */
	private long m_lLastBackPressTime = 0;
	/**
	 * Time of the last accepted start/stop click, used to ignore further clicks for five seconds.
	 */
	private long m_lLastStartStopClickedTime = 0;
	/**
	 * Map position last set by UpdateSubTitresText. It is null until a coordinate is known, and
	 * the overlay draws its marker only when it is non-null.
	 */
	private GeoPoint m_cGeoCenter = null;

	/**
	 * Created with the activity so that onCreate can register it and onDestroy can unregister the
	 * same instance.
	 */
	private ShowHideBroadcastReceiver m_cReceiver = new ShowHideBroadcastReceiver();
	/**
	 * Called when the activity is first created. 
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // All of the setup runs inside one try block. If any step throws, only the message is
        // logged, and every later step is skipped, including listener wiring and receiver
        // registration.
        super.onCreate(savedInstanceState);
        // restore camera view
    	try
    	{
	        // getCameraView(true) hands back the controller this activity uses. It is read first
	        // because its m_bNoTitle flag decides the window feature.
	        CRootApp cApp = (CRootApp)getApplication();
	        m_cCameraView = cApp.getCameraView(true);
	        // requestWindowFeature has to come before setContentView, so the title decision is
	        // made before the layout is inflated.
	        if (m_cCameraView.m_bNoTitle)
	            requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	        // Initialize UI
	        setContentView(R.layout.main);
	        setTitle(R.string.MainWindowTitle);
	        SurfaceView cSurfaceView;
	        cSurfaceView = (SurfaceView) findViewById(R.id.CameraView);
	        // The preview surface holder goes to the controller for drawing the preview. Taps on
	        // the surface reach onClick, which rescues the video while recording and autofocuses
	        // otherwise.
	        m_cCameraView.setMainViewSurface(cSurfaceView.getHolder());
	        cSurfaceView.setOnClickListener(this);
	        android.util.Log.d("MainWindow", "SurfacePrepared");
	        
			// The start/stop button gets both a click handler, which toggles recording with a
			// debounce, and a long-click handler, which minimizes the app and schedules a
			// background start.
			findViewById(R.id.ButtonStartStop).setOnClickListener(this);
			findViewById(R.id.ButtonStartStop).setOnLongClickListener(this);
			findViewById(R.id.ButtonSettings).setOnClickListener(this);
			findViewById(R.id.ButtonPlay).setOnClickListener(this);
	        m_cBtnSwitchCamera = (ImageButton)findViewById(R.id.ButtonCameraChange);
	        m_cBtnHome = (ImageButton)findViewById(R.id.ButtonMinimize);
	        m_cBtnPhoto = (ImageButton)findViewById(R.id.ButtonPhoto);
	        m_cBtnSwitchCamera.setOnClickListener(this);
	        m_cBtnHome.setOnClickListener(this);
	        m_cBtnPhoto.setOnClickListener(this);
	        
	        m_btnWB = (TextView)findViewById(R.id.ImageButtonWB);
	        m_btnSM = (TextView)findViewById(R.id.ImageButtonSceneMode);
	        m_btnExposure = (TextView)findViewById(R.id.ImageButtonExposure);
	        m_btnAntiBanding = (TextView)findViewById(R.id.ImageButtonAntiBanding);
	        m_btnColorEffect = (TextView)findViewById(R.id.ImageButtonCE);
	        m_btnISO = (TextView)findViewById(R.id.ImageButtonISO);
	        m_btnAutoExposure = (TextView)findViewById(R.id.ImageButtonAutoExposure);
	        m_btnFocusMode = (TextView)findViewById(R.id.ImageButtonFocus);
	        
	        m_cFirstSRT = (TextView)findViewById(R.id.TextViewFirstRow);
	        m_cSecondSRT = (TextView)findViewById(R.id.TextViewSecondRow);
	        m_cSpeedText = (TextView)findViewById(R.id.TextViewBigSpeed);
	        m_cSatText = (TextView)findViewById(R.id.TextViewSat);
	        
	        m_btnContrast = (TextView)findViewById(R.id.ImageButtonContrast);
	        m_btnBrightness = (TextView)findViewById(R.id.ImageButtonBrightness);
	        m_btnSaturation = (TextView)findViewById(R.id.ImageButtonSaturation);
	        m_btnSharpness = (TextView)findViewById(R.id.ImageButtonSharpness);
	        
	        m_cTimerText = (TextView)findViewById(R.id.TextViewTimer);
	        
	        // The map, the shared parameter list, the scroll view it replaces and the collapsible
	        // panel container are all looked up here and used by the show/hide helpers further
	        // down.
	        m_cMapView = (MapView)findViewById(R.id.mapview);
	        m_cListParams = (ListView)findViewById(R.id.ListViewParams);
	        m_cListCamParams = findViewById(R.id.ScrollViewVideo);
	        m_cCamParamsContainer = findViewById(R.id.linearCameraParameters);
	        
	        m_cBtnShowHideCameraSettings = (ImageButton)findViewById(R.id.imageButtonHideShowSettings);
	        
	        m_cMainButtonsContainer = findViewById(R.id.LinearLayoutMainButtonsInternal);
	        m_cMainButtonsSeparator = findViewById(R.id.includeVerticalSeparatorMainButtons);
	
	        // Map Tile Source
	        new XYTileSource("maps",
	                ResourceProxy.string.mapnik, 1, 21, 256, ".png",
	                "http://tile.openstreetmap.org/");
	
	        // The map uses the cycle-map tile source at zoom level 15 with built-in zoom controls;
	        // UpdateSubTitresText moves the center later.
	        m_cMapView.setTileSource(TileSourceFactory.CYCLEMAP);
	        m_cMapView.setBuiltInZoomControls(true);
	        m_cMapView.getController().setZoom(15);
	        
	        DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(MainWindow.this);
	         
	        // The overlay gets an empty item list, so it draws no items and serves only to paint
	        // the position marker in its draw override.
	        Vector<OverlayItem> overlayItemArray = new Vector<OverlayItem>();
	         
	        // The overlay constructor reads m_cCameraView.m_nMarkerColor, so it has to run after
	        // m_cCameraView is set above.
	        MyCurrentLocationOverlay anotherOverlayItemOverlay = new MyCurrentLocationOverlay(overlayItemArray, null, resourceProxy);
	        m_cMapView.getOverlays().add(anotherOverlayItemOverlay);
	
	        
	        m_btnAutoExposure.setOnClickListener(this);
	        m_btnISO.setOnClickListener(this);
	        m_btnWB.setOnClickListener(this);
	        m_btnSM.setOnClickListener(this);
	        m_btnExposure.setOnClickListener(this);
	        m_btnAntiBanding.setOnClickListener(this);
	        m_btnColorEffect.setOnClickListener(this);
	        m_cBtnShowHideCameraSettings.setOnClickListener(this);
	        m_btnFocusMode.setOnClickListener(this);
	        m_btnContrast.setOnClickListener(this);
	        m_btnBrightness.setOnClickListener(this);
	        m_btnSaturation.setOnClickListener(this);
	        m_btnSharpness.setOnClickListener(this);
	        
	        // Hides the buttons for unsupported parameters before the first display, then hands
	        // this activity to the application object.
	        UpdateButtons();
	        cApp.setMainWindow(this);
	        m_strSatText = getResources().getString(R.string.Sattelites);
	        // Restores the collapsed state of the parameter panel from the controller's saved
	        // flag, which the panel toggle in onClick writes.
	        if (!m_cCameraView.m_bShowCamSettings)
	        	HideCameraSettings();
	        
	        // One filter carries both the hide and the show action, so a single receiver handles
	        // both.
	        IntentFilter f = new IntentFilter(ShowHideBroadcastReceiver.ACTION_HIDE);
	        f.addAction(ShowHideBroadcastReceiver.ACTION_SHOW);
	        // The receiver is only registered if everything above succeeded. onDestroy unregisters
	        // it.
	        registerReceiver(m_cReceiver, f);
    	}
    	catch(Exception ex)
    	{
    		// Logs with or without the exception message, because getMessage() may be null.
    		if (ex.getMessage() != null)
    		{
    			DebugLog.WriteDebug(this, "MainWindow onCreate exception " + ex.getMessage());
    		} else
    		{
    			DebugLog.WriteDebug(this, "MainWindow onCreate exception");
    		}
    	}
    }
    
    /**
     * Adds the registration item to the options menu when true; it starts out false.
     */
    protected boolean m_bFreeVersion = false;
    
	/**
	 * Locks the orientation to landscape or reverse landscape according to the controller's
	 * upside-down flag, then applies the stored locale. Any failure is printed and the rest of the
	 * method still runs.
	 */
	protected void onResume()
	{
		super.onResume();
		android.util.Log.e("MainWindow", "onResume");
		try
		{
			if (m_cCameraView != null)
			{
				if (m_cCameraView.m_bUpSideDown)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				CFilesHelper.UpdateLocale(this, 
						m_cCameraView.getLocalization());
			}
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		// When the controller's unlock option is on, the window asks to dismiss the keyguard;
		// onPause clears the flag again.
		try
		{
			if (m_cCameraView.getUnLock())
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		} catch (Exception e1){}
        // The GPS status listener is added here and removed in onPause, so satellite counts are
        // updated only while the activity is resumed.
        if (m_cCameraView != null)
        {
        	if (m_cCameraView.m_cLocManager != null)
        	{
        		m_cCameraView.m_cLocManager.addGpsStatusListener(this);
        	}
        }
	}
	
	/**
	 * View sizes are known only after layout, so the aspect-ratio padding, speed styling and map
	 * size are applied whenever the window gains focus. Each of the two blocks below swallows its
	 * own exceptions.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus)
		{
			try
			{
				final RelativeLayout cCameraContainer = (RelativeLayout)findViewById(R.id.CameraViewFrame);
				if (m_cCameraView.m_bKeepAspectRatio)
				{
					// For a 800x480 container and a 1280x720 resolution, nNewHeight = 800*720/1280
					// = 450, which is at most 480, so 15 pixels of padding go above and below. For
					// 640x480, nNewHeight = 600 exceeds 480, so the width becomes 640*480/480 =
					// 640 and 160 pixels of right padding are added.
					int nViewWidth = cCameraContainer.getWidth(), nViewHeight = cCameraContainer.getHeight();
		        	int nNewHeight, nNewWidth;
		        	Point ptRes = m_cCameraView.m_ptSize;
	        		// Integer arithmetic. A zero ptRes.x raises ArithmeticException, which the
	        		// catch below swallows, leaving the padding as it was.
	        		nNewHeight = nViewWidth * ptRes.y / ptRes.x;
	        		if (nNewHeight <= nViewHeight)
	        		{
	        			// need add padding top and bottom
	        			nNewHeight = nViewHeight - nNewHeight;
	        			nNewHeight /= 2;
	        			cCameraContainer.setPadding(0, nNewHeight, 0, nNewHeight);
	        		} else
	        		{
	        			nNewWidth = ptRes.x * nViewHeight / ptRes.y;
		        		cCameraContainer.setPadding(0, 0, nViewWidth - nNewWidth, 0);
	        		}
				} else
				{
					cCameraContainer.setPadding(0, 0, 0, 0);
				}
				COverlayItemSettings cSettings = m_cCameraView.m_cOverlaySettings;
				if (cSettings.m_bShowSpeed)
				{
					// Values 0 to 8 map row by row onto a 3x3 grid: 0 to 2 along the top (left,
					// center, right), 3 to 5 along the middle, 6 to 8 along the bottom. Any other
					// value keeps the current gravity.
					switch (cSettings.m_nSpeedGravity)
					{
					case 0: 
						m_cSpeedText.setGravity(Gravity.LEFT | Gravity.TOP);
						break; 
					case 1: 
						m_cSpeedText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
						break; 
					case 2: 
						m_cSpeedText.setGravity(Gravity.RIGHT | Gravity.TOP);
						break; 
					case 3: 
						m_cSpeedText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						break; 
					case 4: 
						m_cSpeedText.setGravity(Gravity.CENTER);
						break; 
					case 5: 
						m_cSpeedText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						break; 
					case 6: 
						m_cSpeedText.setGravity(Gravity.LEFT | Gravity.BOTTOM);
						break;
					case 7: 
						m_cSpeedText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
						break; 
					case 8: 
						m_cSpeedText.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
						break; 
					}
					// The text size is (m_nSpeedFontSize + 3) * 10 in scaled pixels, so setting 0
					// gives 30 and setting 2 gives 50.
					m_cSpeedText.setTextSize((cSettings.m_nSpeedFontSize + 3) * 10);
					m_cSpeedText.setTextColor(cSettings.m_nSpeedColor);
					// Four built-in typeface names are matched case-insensitively; any other name
					// is loaded as assets/fonts/<name>. If that load throws, the subtitle color
					// lines below are skipped as well.
					if (cSettings.m_strSpeedFont.equalsIgnoreCase("normal"))
					{
						m_cSpeedText.setTypeface(Typeface.DEFAULT);
					} else
					if (cSettings.m_strSpeedFont.equalsIgnoreCase("sans"))
					{
						m_cSpeedText.setTypeface(Typeface.SANS_SERIF);
					} else
					if (cSettings.m_strSpeedFont.equalsIgnoreCase("serif"))
					{
						m_cSpeedText.setTypeface(Typeface.SERIF);
					} else
					if (cSettings.m_strSpeedFont.equalsIgnoreCase("monospace"))
					{
						m_cSpeedText.setTypeface(Typeface.MONOSPACE);
					} else
					{
						m_cSpeedText.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/" + cSettings.m_strSpeedFont));
					}
				} else
				{
					// With speed display off, the speed view is cleared instead of hidden.
					m_cSpeedText.setText("");
				}
				m_cFirstSRT.setTextColor(m_cCameraView.m_nSubTitleColor);
				m_cSecondSRT.setTextColor(m_cCameraView.m_nSubTitleColor);
				m_cFirstSRT.setBackgroundColor(m_cCameraView.m_nSubTitleBGColor);
				m_cSecondSRT.setBackgroundColor(m_cCameraView.m_nSubTitleBGColor);
			} catch (Exception e1)
			{
				
			}
			try
			{
				// m_nMapSize of 0 or less hides the map. Otherwise the map is a square sized from
				// the smaller container side: for 480, size 1 gives 160, size 2 gives 240, and any
				// other positive value gives 480*2/3 = 320.
				if (m_cCameraView.m_nMapSize > 0)
				{
					final RelativeLayout cCameraContainer = (RelativeLayout)findViewById(R.id.CameraViewFrame);
					int nViewWidth = cCameraContainer.getWidth(), nViewHeight = cCameraContainer.getHeight();
		        	
		        	int nMinSize = Math.min(nViewWidth, nViewHeight);
		        	
		    		ViewGroup.LayoutParams cLayPar = m_cMapView.getLayoutParams();
		    		switch (m_cCameraView.m_nMapSize)
		    		{
		    		case 2: // half of screen
		    			nMinSize /= 2;
		    			break;
		    		case 1: // third of screen
		    			nMinSize /= 3;
  		    			break;
		    		default: // use default - 2/3 of screen
		    			nMinSize *= 2; // use 2/3
		    			nMinSize /= 3;
		    			break;
		    		}
		    		cLayPar.width = nMinSize;
		    		cLayPar.height = nMinSize;
		    		m_cMapView.setLayoutParams(cLayPar);
		    		m_cMapView.setVisibility(View.VISIBLE);
				} else
				{
					m_cMapView.setVisibility(View.GONE);
				}
			} catch (Exception e1)
			{
				
			}
		}
	}
	
	/**
	 * Posts the update to the UI thread, so this can be called from threads other than the main
	 * one.
	 */
	public void UpdateStartStopBtn()
	{
		runOnUiThread(m_cUpdateBtns);
	}
	
	/**
	 * Clearing the flag here stops UpdateSubTitresText from touching views while the activity is
	 * not visible.
	 */
	protected void onStop()
	{
		super.onStop();
		m_bVisible = false;
	}
	
	/**
	 * Marks the window visible before refreshing the start/stop icon, asks the application to
	 * remove its background view, and re-evaluates which parameter buttons the camera supports.
	 */
	protected void onStart()
	{
		super.onStart();
		m_bVisible = true;
		UpdateStartStopBtn();
        CRootApp cApp = (CRootApp)getApplication();
        cApp.RemoveBackView();
        UpdateButtons();
	}

    /**
     * One shared runnable, reused by every UpdateStartStopBtn call, that refreshes the icon and
     * the panel without a toast.
     */
    private Runnable m_cUpdateBtns = new Runnable()
    {
		public void run()
		{
			UpdateStartStopButton(false);
		}
    };

	/**
	 * Handles only the back key; every other key returns false untouched. An open parameter list
	 * consumes the first back press. After that, a press shows a toast and stores its time, and a
	 * second press within 2000 ms finishes the activity. Presses at 10000 and 11500 ms exit, while
	 * a later press at 13000 ms starts the cycle again.
	 */
	public boolean onKeyDown(int nKeyCode, KeyEvent cEvent)
	{
		boolean bResult = false;
		if (nKeyCode == KeyEvent.KEYCODE_BACK)
		{
			boolean bFinish = true;
			try
			{
				if (m_cListParams.getVisibility() == View.VISIBLE)
				{
					HideListParams();
					bResult = true;
					bFinish = false;
				}
			} catch (Exception ex)
			{
				bFinish = true;
			}
			if (!bFinish)
				return true;
			long lTime = System.currentTimeMillis();
			if ((lTime - m_lLastBackPressTime) < 2000)
			{
				finish();
				bResult = false;
			} else
			{
				Toast.makeText(this, R.string.PressBack, Toast.LENGTH_SHORT).show();
				m_lLastBackPressTime = lTime;
				bResult = true;
			}
		}
		return bResult;
	}

	/**
	 * Undoes what onResume added: the keyguard flag and the GPS status listener. A null location
	 * manager only triggers the swallowed exception.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		try
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		} catch (Exception e1){}
		
		try
		{
			if (m_cCameraView != null)
				m_cCameraView.m_cLocManager.removeGpsStatusListener(this);
		} catch (Exception ex){}
		
		// Only a real finish, not a pause for another screen, updates the remote views and
		// releases the application's camera controller.
		if (isFinishing())
		{
			// stop app
			if (m_cCameraView != null)
				m_cCameraView.UpdateRemoteViews();
	        CRootApp cApp = (CRootApp)getApplication();
	        if (cApp != null)
	        	cApp.ReleaseCameraView();
		}
	}

	/**
	 * Unregistering assumes onCreate got as far as registration. On a finishing exit,
	 * LEDControl.CloseSU runs and then the whole process is killed, ending every thread and
	 * service in it.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(m_cReceiver);
		if (isFinishing())
		{
			LEDControl.CloseSU();
			android.os.Process.killProcess(android.os.Process.myPid()); 
		}
	}
	
	/**
	 * Does nothing unless visible. Otherwise it refreshes the timer, both subtitle rows, the
	 * satellite text, the speed, the start/stop state and, when the map is visible, the map
	 * center.
	 */
	public void UpdateSubTitresText()
	{
		if (m_bVisible)
		{
			if (m_cCameraView.IsStarted())
			{
				int nRT = m_cCameraView.m_nRecordTime;
				if (nRT >= 0)
				{
					// The record time is in seconds: 125 gives nM = 2 and nS = 5, shown as "2:05".
					// A negative time or a stopped recording shows "0:00".
					int nM = nRT / 60, nS = nRT - nM * 60;
					m_cTimerText.setText(String.format("%d:%02d", nM, nS));
				} else
				{
					m_cTimerText.setText("0:00");
				}
			} else
			{
				m_cTimerText.setText("0:00");
			}
			m_cFirstSRT.setText(m_cCameraView.m_strSRTRow1);
			m_cSecondSRT.setText(m_cCameraView.m_strSRTRow2);
			// Shows satellites used in the fix over satellites seen, for example "label: 4/9",
			// using the counts stored by onGpsStatusChanged.
			m_cSatText.setText(String.format("%s: %d/%d", m_strSatText, m_nSatFixCount, m_nSatCount));
			COverlayItemSettings cSettings = m_cCameraView.m_cOverlaySettings;
			if (cSettings.m_bShowSpeed)
			{
				// A negative speed means no reading and shows "--"; otherwise the speed is rounded
				// to a whole number.
				float fSpeed = m_cCameraView.getSpeed();
				if (fSpeed < 0)
					m_cSpeedText.setText("--");
				else
					m_cSpeedText.setText(String.format("%.0f", fSpeed));
			} else
			{
				m_cSpeedText.setText("");
			}
			UpdateStartStopButton(false);
			if (m_cMapView.getVisibility() == View.VISIBLE)
			{
				try
				{
					// -9999 marks an unknown coordinate
					double dLat = m_cCameraView.m_dLatitude, dLong = m_cCameraView.m_dLongitude;
					// If the controller has no coordinate, the last known GPS fix is tried, then
					// the network fix. If neither exists, the center stays where it was.
					if (dLat == -9999.0 || dLong == -9999.0)
					{
						Location cLoc = m_cCameraView.m_cLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (cLoc == null)
							cLoc = m_cCameraView.m_cLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (cLoc != null)
						{
							dLat = cLoc.getLatitude();
							dLong = cLoc.getLongitude();
						}
					}
					if (dLat != -9999.0 && dLong != -9999.0)
					{
						// GeoPoint takes integer microdegrees, so a latitude of 55.75 becomes
						// 55750000. m_cGeoCenter is also what the overlay draws.
						m_cGeoCenter = new GeoPoint((int)(dLat * 1E6), (int)(dLong * 1E6));
						m_cMapView.getController().setCenter(m_cGeoCenter);
					}
				} catch (Exception ex)
				{}
			}
		}
	}

	
	public void onClick(View v) 
	{
		// A tap on the preview surface rescues the video while recording and triggers autofocus
		// otherwise; no other button logic runs for it.
		if (v.getId() == R.id.CameraView)
		{
			if (m_cCameraView.IsStarted())
			{
				m_cCameraView.RescueVideo(false);
			} else
			{
				m_cCameraView.AutoFocusCamera();
			}
			return;
		}
		{
			switch (v.getId())
			{
			case R.id.ButtonStartStop:
				{
					long lTime = System.currentTimeMillis();
					if (lTime - m_lLastStartStopClickedTime >= 5000)
					{
						// allow the next press only 5 seconds after the last one
						m_lLastStartStopClickedTime = lTime;
						// Stopping is followed by StartPreview so the screen keeps a live picture
						// after the recorder lets go of the camera.
						if (m_cCameraView.IsStarted())
						{
							m_cCameraView.StopRecord();
							m_cCameraView.StartPreview();
							if (m_cCameraView.m_bShowNotifications)
								CFilesHelper.MakeToast(this, R.string.ToastRecordStopped, Toast.LENGTH_SHORT);
						} else
						{
							m_cCameraView.StartRecord(true);
						}
						// The icon is chosen from IsStarted() after the call, so a start that did
						// not take effect leaves the record icon showing.
						ImageView cBtn = (ImageView)findViewById(R.id.ButtonStartStop);
						if (m_cCameraView.IsStarted())
						{
							cBtn.setImageResource(R.drawable.bigstop);
						} else
						{
							cBtn.setImageResource(R.drawable.bigrecord);
						}
						UpdateButtons();
					}
					break;
				}
			case R.id.ButtonSettings:
				{
					ShowSettings();
					break;
				}
			case R.id.ButtonPlay:
				{
					PlayVideo();
					break;
				}
			case R.id.ButtonMinimize:
				{
					// Moves the task to the back without finishing, so onPause does not release
					// the camera controller.
					moveTaskToBack(true);
					break;
				}
			case R.id.ButtonCameraChange:
				{
					m_cCameraView.SwitchCamera();
					break;
				}
			case R.id.ButtonPhoto:
				{
					m_cCameraView.CapturePhoto("");
					break;
				}
			case R.id.imageButtonHideShowSettings:
				{
					// Toggles the panel according to its current visibility and stores the choice
					// in the controller, where onCreate and UpdateStartStopButton read it back.
					if (m_cCamParamsContainer.getVisibility() == View.VISIBLE)
					{
						HideCameraSettings();
						m_cCameraView.m_bShowCamSettings = false;
					} else
					{
						ShowCameraSettings();
						m_cCameraView.m_bShowCamSettings = true;
					}
					break;
				}
			case R.id.ImageButtonWB:
				{
					SelectWhiteBalanceDlg();
					break;
				}
			case R.id.ImageButtonSceneMode:
				{
					SelectSceneModeDlg();
					break;
				}
			case R.id.ImageButtonExposure:
				{
					SelectExposureDlg();
					break;
				}
			case R.id.ImageButtonAntiBanding:
				{
					SelectAntiBandingDlg();
					break;
				}
			case R.id.ImageButtonCE:
				{
					SelectColorEffectDlg();
					break;
				}
			case R.id.ImageButtonISO:
				{
					SelectISODlg();
					break;
				}
			case R.id.ImageButtonAutoExposure:
				{
					SelectAutoExposureDlg();
					break;
				}
			case R.id.ImageButtonContrast:
				{
					SelectContrastDlg();
					break;
				}
			case R.id.ImageButtonBrightness:
				{
					SelectBrightnessDlg();
					break;
				}
			case R.id.ImageButtonSaturation:
				{
					SelectSaturationDlg();
					break;
				}
			case R.id.ImageButtonSharpness:
				{
					SelectSharpnessDlg();
					break;
				}
			case R.id.ImageButtonFocus:
				{
					SelectFocusModeDlg();
					break;
				}
			}
		}
	}
	
	/**
	 * Any running recording is stopped and the preview restarted before the settings screen opens.
	 * Nothing happens when there is no camera controller.
	 */
	private void ShowSettings()
	{
		if (m_cCameraView != null)
		{
			// stop recording
			if (m_cCameraView.IsStarted())
			{
				m_cCameraView.StopRecord();
				m_cCameraView.StartPreview();
				if (m_cCameraView.m_bShowNotifications)
					CFilesHelper.MakeToast(this, R.string.ToastRecordStopped, Toast.LENGTH_SHORT);
			}
			ImageView cBtn = (ImageView)findViewById(R.id.ButtonStartStop);
			if (m_cCameraView.IsStarted())
			{
				cBtn.setImageResource(R.drawable.bigstop);
			} else
			{
				cBtn.setImageResource(R.drawable.bigrecord);
			}
			Intent cOptIntent = new Intent();
			cOptIntent.setClass(this, CSettingsActivity.class);
			startActivity(cOptIntent);
		}
	}
	
	/**
	 * Stops any recording the same way, then opens the file browser.
	 */
	private void PlayVideo()
	{
		if (m_cCameraView != null)
		{
			// stop recording
			if (m_cCameraView.IsStarted())
			{
				m_cCameraView.StopRecord();
				m_cCameraView.StartPreview();
				if (m_cCameraView.m_bShowNotifications)
					CFilesHelper.MakeToast(this, R.string.ToastRecordStopped, Toast.LENGTH_SHORT);
			}
			ImageView cBtn = (ImageView)findViewById(R.id.ButtonStartStop);
			if (m_cCameraView.IsStarted())
			{
				cBtn.setImageResource(R.drawable.bigstop);
			} else
			{
				cBtn.setImageResource(R.drawable.bigrecord);
			}
			Intent cOptIntent = new Intent();
			// The grid gallery is used only when FileGridActivity reports it can run and the user
			// enabled it; otherwise the plain file list opens.
			if (FileGridActivity.CanShowAsGallery() && m_cCameraView.m_bShowAsGallery)
				cOptIntent.setClass(this, FileGridActivity.class);
			else
				cOptIntent.setClass(this, FileListActivity.class);
			startActivity(cOptIntent);
		}
	}
	
	/**
	 * Brings this activity to the front by sending a PendingIntent built from the application
	 * context. A cancelled intent is logged and printed, not rethrown.
	 */
	public void ShowActivity()
	{
        Intent notificationIntent = new Intent(getApplicationContext(), MainWindow.class);

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 
            0, notificationIntent,  0);

        try
        {
            contentIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            DebugLog.WriteDebug(this, "PendingIntent.send exception " + e.getMessage());
        	e.printStackTrace();
        }
	}
	
	/**
	 * Sets the start/stop icon from the recording state, then decides the parameter panel. It is
	 * hidden together with the list when recording on SDK below 14, when the camera is not
	 * initialized, or when extended control is off. It is shown, and reopened if the user left it
	 * open, when the camera is initialized and extended control is on. Any exception is swallowed.
	 */
	public void UpdateStartStopButton(boolean bToast)
	{
		try
		{
			ImageView cBtn = (ImageView)findViewById(R.id.ButtonStartStop);
			if (m_cCameraView != null && cBtn != null)
			{
				if (m_cCameraView.IsStarted())
				{
					cBtn.setImageResource(R.drawable.bigstop);
				} else
				{
					cBtn.setImageResource(R.drawable.bigrecord);
				}
				if ((m_cCameraView.IsStarted() && m_cCameraView.m_nSDK < 14)
					|| !m_cCameraView.IsCameraInitialized() || !m_cCameraView.m_bExtCameraControl)
				{
					m_cBtnShowHideCameraSettings.setVisibility(View.INVISIBLE);
					HideCameraSettings();
					HideListParams();
				} else
				if (m_cCameraView.IsCameraInitialized() && m_cCameraView.m_bExtCameraControl)
				{
					m_cBtnShowHideCameraSettings.setVisibility(View.VISIBLE);
					if (m_cCameraView.m_bShowCamSettings)
						ShowCameraSettings();
				} else
				{
					m_cBtnShowHideCameraSettings.setVisibility(View.INVISIBLE);
					HideCameraSettings();
				}
				
				// The toast reports the state after the change and appears only when notifications
				// are enabled.
				if (bToast)
				{
					if (m_cCameraView.m_bShowNotifications)
					{
						if (m_cCameraView.IsStarted())
						{
							CFilesHelper.MakeToast(this, R.string.ToastRecordStarted, Toast.LENGTH_SHORT);
						} else
						{
							CFilesHelper.MakeToast(this, R.string.ToastRecordStopped, Toast.LENGTH_SHORT);
						}
					}
				}
			}
		} catch (Exception e)
		{}
	}

	/**
	 * Item ids are offsets from Menu.FIRST; onOptionsItemSelected switches on them.
	 */
	private static final int MENU_VERSION = Menu.FIRST + 1;
	private static final int MENU_EXIT = Menu.FIRST + 2;
	private static final int MENU_SPECIALTHANKS = Menu.FIRST + 3;
	private static final int MENU_REGISTRATION = Menu.FIRST + 4;
	private static final int MENU_SETTINGS = Menu.FIRST + 5;
	private static final int MENU_PLAY = Menu.FIRST + 6;
	
	
	/**
	 * Items are added in display order. The registration entry appears only when m_bFreeVersion is
	 * true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, R.string.PlayFiles);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.Settings);
		menu.add(Menu.NONE, MENU_SPECIALTHANKS, Menu.NONE, R.string.SpecialThanks);
		menu.add(Menu.NONE, MENU_VERSION, Menu.NONE, R.string.VersionDlgTitle);
		if (m_bFreeVersion)
			menu.add(Menu.NONE, MENU_REGISTRATION, Menu.NONE, R.string.AlertDemoKey);
		menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.ExitMenu);
		return true;
	}

	/**
	 * Registration opens the controller's dialog but returns false. Exit finishes the activity,
	 * which leads to the process kill in onDestroy. The remaining items return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bResult = false;
		Resources cRes = getResources();
		switch (item.getItemId())
		{
		case MENU_REGISTRATION:
			{
				if (m_cCameraView != null)
					m_cCameraView.ShowRegDialog();
				break;
			}
		case MENU_EXIT:
			bResult = true;
			finish();
			break;
		case MENU_VERSION:
			{
				try
				{
					AlertDialog.Builder cBuilder = new AlertDialog.Builder(this);
					cBuilder.setTitle(R.string.app_name);
					// Version strings default to " n/a" when the package lookup fails.
					String strMessage, strVersion = " n/a", strVersionCode = " n/a";
					try {
						PackageInfo cPackInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
						strVersion = " " + cPackInfo.versionName;
						strVersionCode = " " + String.valueOf(cPackInfo.versionCode);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					strMessage = cRes.getString(R.string.Version) + strVersion + "\r\n";
					
					strMessage += cRes.getString(R.string.VersionCode) + strVersionCode + "\r\n";
	    			// The stored key comes from the private "Registration" preferences and
	    			// defaults to an empty string.
	    			SharedPreferences cPrefs = getSharedPreferences("Registration", Context.MODE_PRIVATE);
	    			String strIMEI = m_cCameraView.getDeviceID();
	    			String strKey = cPrefs.getString("Registration key", "");
	    			try
	    			{
	    				Method cMethod;
						NativeHelper cNativeHelper = CFilesHelper.getNativeHelper();
	    				// GetRPNKey is looked up by reflection on the native helper and called
	    				// with the telephony service. When the stored key occurs in its result at
	    				// index 5 or later, the first five characters of that result are appended
	    				// as the key for older versions. Any failure leaves the key unchanged.
	    				cMethod = cNativeHelper.getClass().getDeclaredMethod("GetRPNKey", new Class[] {Object.class});
	    				cMethod.setAccessible(true);
	    				String strRegKey = cMethod.invoke(cNativeHelper, new Object[]{(Object)getSystemService(TELEPHONY_SERVICE)}).toString();
	    				if (strRegKey.indexOf(strKey) >= 5)
	    				{
	    					strKey += ", " + cRes.getString(R.string.KeyForOldVersion) + " " + strRegKey.substring(0, 5);
	    				}
	    				
	    			}
	    			catch (Exception ex)
	    			{
	    				ex.printStackTrace();
	    			}
	    			strMessage += cRes.getString(R.string.RegInfoDlgTitle) + ":\r\n";
	    			strMessage += cRes.getString(R.string.RegDlgIMEI) + ": " + strIMEI + "\r\n";
	    			strMessage += cRes.getString(R.string.RegDlgKey) + ": " + strKey;
	
					// The message lists the version, the version code, the device id and the key,
					// separated by CRLF.
					cBuilder.setMessage(strMessage);
					
					cBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					
					AlertDialog cDlg = cBuilder.create();
					cDlg.show();
				}
				catch (Exception e)
				{
					
				}
				bResult = true;
				break;
			}
		case MENU_SPECIALTHANKS:
			{
				bResult = true;
				// Joins every row of the SpecialThanks array with CRLF into one message.
				AlertDialog.Builder cBuilder = new AlertDialog.Builder(this);
				cBuilder.setTitle(R.string.SpecialThanks);
				String[] strArRows = cRes.getStringArray(R.array.SpecialThanks);
				StringBuilder cStringBuilder = new StringBuilder();
				for (String strOneRow : strArRows)
				{
					cStringBuilder.append(strOneRow);
					cStringBuilder.append("\r\n");
				}
				cBuilder.setMessage(cStringBuilder.toString());
				
				cBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				
				AlertDialog cDlg = cBuilder.create();
				cDlg.show();
 
		        // Runs after show(), once the dialog's message view exists. A failure only prints
		        // the stack trace.
		        try
		        {
		        	// make the links in the dialog message clickable
		        	TextView cTVMessage = (TextView) cDlg.findViewById(android.R.id.message);
			        Linkify.addLinks(cTVMessage, Linkify.WEB_URLS);
		        } catch (Exception ex)
		        {
		        	ex.printStackTrace();	
		        }
		        break;
			}
		case MENU_SETTINGS:
			{
				ShowSettings();
				bResult = true;
				break;
			}
		case MENU_PLAY:
			{
				PlayVideo();
				bResult = true;
				break;
			}
		}
		return bResult;
	}
	
	/**
	 * When night mode is on, the current value comes from the night setting. An empty or null list
	 * of supported values returns without showing the list. The click handler fetches the list
	 * again and range-checks the index before applying, and it closes the list even on an
	 * out-of-range index.
	 */
	private void SelectWhiteBalanceDlg()
	{
		String strWB = m_cCameraView.getWB();
		if (m_cCameraView.IsNightMode())
		{
			strWB = m_cCameraView.getWBNight();
		}
		List<String> strArWB = m_cCameraView.getSupportedWB(null);
		if (strArWB == null || strArWB.size() == 0)
			return;
		ShowListParams(strArWB, strWB);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArWB = m_cCameraView.getSupportedWB(null);
				if (item >= 0 && item < strArWB.size())
				{
					m_cCameraView.setWB(strArWB.get(item));
				}
				HideListParams();
			}
		});
	}
	
	/**
	 * Same pattern for scene mode, with a night-mode value and a re-fetched list in the click
	 * handler.
	 */
	private void SelectSceneModeDlg()
	{
		String strSM = m_cCameraView.getSceneMode();
		if (m_cCameraView.IsNightMode())
		{
			strSM = m_cCameraView.getSceneModeNight();
		}
		List<String> strArSM = m_cCameraView.getSupportedScenes(null);
		if (strArSM == null || strArSM.size() == 0)
			return;
		ShowListParams(strArSM, strSM);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArSM = m_cCameraView.getSupportedScenes(null);
				if (item >= 0 && item < strArSM.size())
					m_cCameraView.setSceneMode(strArSM.get(item));
				HideListParams();
			}
		});
	}
	
	/**
	 * Exposure is numeric, so the current value is turned into text for matching and the chosen
	 * entry is parsed back with Integer.valueOf before it is applied.
	 */
	private void SelectExposureDlg()
	{
		String strExposure = String.valueOf(m_cCameraView.getExposure());
		if (m_cCameraView.IsNightMode())
		{
			strExposure = String.valueOf(m_cCameraView.getExposureNight());
		}
		List<String> strArExposures = m_cCameraView.getSupportedExposure(null);
		if (strArExposures == null || strArExposures.size() == 0)
			return;
		ShowListParams(strArExposures, strExposure);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArExposures = m_cCameraView.getSupportedExposure(null);
				if (item >= 0 && item < strArExposures.size())
					m_cCameraView.setExposure(Integer.valueOf(strArExposures.get(item)));
				HideListParams();
			}
		});
	}
	
	/**
	 * Anti-banding has no night variant and its supported list takes no argument; otherwise it
	 * follows the same show-and-pick pattern.
	 */
	private void SelectAntiBandingDlg()
	{
		String strAB = String.valueOf(m_cCameraView.getAntiBanding());
		List<String> strArAB = m_cCameraView.getSupportedAntiBanding();
		if (strArAB == null || strArAB.size() == 0)
			return;
		ShowListParams(strArAB, strAB);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArAB = m_cCameraView.getSupportedAntiBanding();
				if (item >= 0 && item < strArAB.size())
					m_cCameraView.setAntiBanding(strArAB.get(item));
				HideListParams();
			}
		});
	}
	
	/**
	 * Color effect follows the same pattern, with a night-mode current value.
	 */
	private void SelectColorEffectDlg()
	{
		String strCE = m_cCameraView.getEffect();
		if (m_cCameraView.IsNightMode())
		{
			strCE = m_cCameraView.getEffectNight();
		}
		List<String> strArCE = m_cCameraView.getSupportedCE(null);
		if (strArCE == null || strArCE.size() == 0)
			return;
		ShowListParams(strArCE, strCE);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArCE = m_cCameraView.getSupportedCE(null);
				if (item >= 0 && item < strArCE.size())
					m_cCameraView.setEffect(strArCE.get(item));
				HideListParams();
			}
		});
	}
	
	/**
	 * ISO follows the same pattern; values are matched and applied as strings.
	 */
	private void SelectISODlg()
	{
		String strISO = m_cCameraView.getISO();
		if (m_cCameraView.IsNightMode())
		{
			strISO = m_cCameraView.getISONight();
		}
		List<String> strArISO = m_cCameraView.getSupportedISOValues(null);
		if (strArISO == null || strArISO.size() == 0)
			return;
		ShowListParams(strArISO, strISO);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArISO = m_cCameraView.getSupportedISOValues(null);
				if (item >= 0 && item < strArISO.size())
					m_cCameraView.setISO(strArISO.get(item));
				HideListParams();
			}
		});
	}
	
	/**
	 * Auto exposure has no night variant; the current value is always the day setting.
	 */
	private void SelectAutoExposureDlg()
	{
		String strAutoExposure = m_cCameraView.getAutoExposure();
		List<String> strArAutoExposure = m_cCameraView.getSupportedAutoExposures();
		if (strArAutoExposure == null || strArAutoExposure.size() == 0)
			return;
		ShowListParams(strArAutoExposure, strAutoExposure);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArAutoExposure = m_cCameraView.getSupportedAutoExposures();
				if (item >= 0 && item < strArAutoExposure.size())
					m_cCameraView.setAutoExposure(strArAutoExposure.get(item));
				HideListParams();
			}
		});
	}
	
	/**
	 * Contrast follows the same night-aware pattern; values stay strings from list to setter.
	 */
	private void SelectContrastDlg()
	{
		String strContrast = m_cCameraView.getContrast();
		if (m_cCameraView.IsNightMode())
		{
			strContrast = m_cCameraView.getContrastNight();
		}
		List<String> strArContrast = m_cCameraView.getSupportedContrastValues(null);
		if (strArContrast == null || strArContrast.size() == 0)
			return;
		ShowListParams(strArContrast, strContrast);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArContrast = m_cCameraView.getSupportedContrastValues(null);
				if (item >= 0 && item < strArContrast.size())
					m_cCameraView.setContrast(strArContrast.get(item));
				HideListParams();
			}
		});
	}
		
	/**
	 * Brightness follows the same pattern.
	 */
	private void SelectBrightnessDlg()
	{
		String strBrightness = m_cCameraView.getBrightness();
		if (m_cCameraView.IsNightMode())
		{
			strBrightness = m_cCameraView.getBrightnessNight();
		}
		List<String> strArBrightness = m_cCameraView.getSupportedBrightnessValues(null);
		if (strArBrightness == null || strArBrightness.size() == 0)
			return;
		ShowListParams(strArBrightness, strBrightness);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArBrightness = m_cCameraView.getSupportedBrightnessValues(null);
				if (item >= 0 && item < strArBrightness.size())
					m_cCameraView.setBrightness(strArBrightness.get(item));
				HideListParams();
			}
		});
	}
		
	/**
	 * Saturation follows the same pattern.
	 */
	private void SelectSaturationDlg()
	{
		String strSaturation = m_cCameraView.getSaturation();
		if (m_cCameraView.IsNightMode())
		{
			strSaturation = m_cCameraView.getSaturationNight();
		}
		List<String> strArSaturation = m_cCameraView.getSupportedSaturationValues(null);
		if (strArSaturation == null || strArSaturation.size() == 0)
			return;
		ShowListParams(strArSaturation, strSaturation);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArSaturation = m_cCameraView.getSupportedSaturationValues(null);
				if (item >= 0 && item < strArSaturation.size())
					m_cCameraView.setSaturation(strArSaturation.get(item));
				HideListParams();
			}
		});
	}
		
	/**
	 * Sharpness follows the same pattern.
	 */
	private void SelectSharpnessDlg()
	{
		String strSharpness = m_cCameraView.getSharpness();
		if (m_cCameraView.IsNightMode())
		{
			strSharpness = m_cCameraView.getSharpnessNight();
		}
		List<String> strArSharpness = m_cCameraView.getSupportedSharpnessValues(null);
		if (strArSharpness == null || strArSharpness.size() == 0)
			return;
		ShowListParams(strArSharpness, strSharpness);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArSharpness = m_cCameraView.getSupportedSharpnessValues(null);
				if (item >= 0 && item < strArSharpness.size())
					m_cCameraView.setSharpness(strArSharpness.get(item));
				HideListParams();
			}
		});
	}

	/**
	 * The focus mode may not be a String, so it is converted with String.valueOf before being
	 * matched against the supported list.
	 */
	private void SelectFocusModeDlg()
	{
		String strFocusMode = String.valueOf(m_cCameraView.getFocusMode());
		if (m_cCameraView.IsNightMode())
		{
			strFocusMode = String.valueOf(m_cCameraView.getFocusModeNight());
		}
		List<String> strArFocusModes = m_cCameraView.getSupportedFocusMode(null);
		if (strArFocusModes == null || strArFocusModes.size() == 0)
			return;
		ShowListParams(strArFocusModes, strFocusMode);
		m_cListParams.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int item, long id)
			{
				List<String> strArFocusModes = m_cCameraView.getSupportedFocusMode(null);
				if (item >= 0 && item < strArFocusModes.size())
					m_cCameraView.setFocusMode(strArFocusModes.get(item));
				HideListParams();
			}
		});
	}

	/**
	 * Each parameter button is visible exactly when its supported list is non-null and non-empty,
	 * and the switch-camera button is visible only when the camera reports several cameras. One
	 * exception stops the sequence, and buttons after it keep their previous visibility.
	 */
	public void UpdateButtons()
	{
		if (m_cCameraView != null)
		{
			try
			{
				List<String> strArCE = m_cCameraView.getSupportedCE(null);
				if (strArCE != null && strArCE.size() != 0)
					m_btnColorEffect.setVisibility(View.VISIBLE);
				else
					m_btnColorEffect.setVisibility(View.GONE);
				List<String> strArAB = m_cCameraView.getSupportedAntiBanding();
				if (strArAB != null && strArAB.size() != 0)
					m_btnAntiBanding.setVisibility(View.VISIBLE);
				else
					m_btnAntiBanding.setVisibility(View.GONE);
				List<String> strArExposures = m_cCameraView.getSupportedExposure(null);
				if (strArExposures != null && strArExposures.size() != 0)
					m_btnExposure.setVisibility(View.VISIBLE);
				else
					m_btnExposure.setVisibility(View.GONE);
				List<String> strArSM = m_cCameraView.getSupportedScenes(null);
				if (strArSM != null && strArSM.size() != 0)
					m_btnSM.setVisibility(View.VISIBLE);
				else
					m_btnSM.setVisibility(View.GONE);
				List<String> strArWB = m_cCameraView.getSupportedWB(null);
				if (strArWB != null && strArWB.size() != 0)
					m_btnWB.setVisibility(View.VISIBLE);
				else
					m_btnWB.setVisibility(View.GONE);
				List<String> strArISO = m_cCameraView.getSupportedISOValues(null);
				if (strArISO != null && strArISO.size() != 0)
					m_btnISO.setVisibility(View.VISIBLE);
				else
					m_btnISO.setVisibility(View.GONE);
				List<String> strArAutoExposure = m_cCameraView.getSupportedAutoExposures();
				if (strArAutoExposure != null && strArAutoExposure.size() != 0)
					m_btnAutoExposure.setVisibility(View.VISIBLE);
				else
					m_btnAutoExposure.setVisibility(View.GONE);
				List<String> strArBrightness = m_cCameraView.getSupportedBrightnessValues(null);
				if (strArBrightness != null && strArBrightness.size() != 0)
					m_btnBrightness.setVisibility(View.VISIBLE);
				else
					m_btnBrightness.setVisibility(View.GONE);
				List<String> strArContrast = m_cCameraView.getSupportedContrastValues(null);
				if (strArContrast != null && strArContrast.size() != 0)
					m_btnContrast.setVisibility(View.VISIBLE);
				else
					m_btnContrast.setVisibility(View.GONE);
				List<String> strArSaturation = m_cCameraView.getSupportedSaturationValues(null);
				if (strArSaturation != null && strArSaturation.size() != 0)
					m_btnSaturation.setVisibility(View.VISIBLE);
				else
					m_btnSaturation.setVisibility(View.GONE);
				List<String> strArSharpness = m_cCameraView.getSupportedSharpnessValues(null);
				if (strArSharpness != null && strArSharpness.size() != 0)
					m_btnSharpness.setVisibility(View.VISIBLE);
				else
					m_btnSharpness.setVisibility(View.GONE);
				
				if (m_cCameraView.IsMultiCamera())
					m_cBtnSwitchCamera.setVisibility(View.VISIBLE);
				else
					m_cBtnSwitchCamera.setVisibility(View.GONE);
			}
			catch (Exception ex)
			{
				
			}
		}
	}

	/**
	 * A long press on start/stop is consumed, which suppresses the click toggle. It sends the app
	 * to the background, then sets an RTC alarm for one second later that starts BackGroundService
	 * with ACTION_STARTRECORD. An RTC alarm does not wake a sleeping device.
	 */
	public boolean onLongClick(View v)
	{
		boolean bResult = false;
		switch (v.getId())
		{
		case R.id.ButtonStartStop:
			{
				bResult = true;
				moveTaskToBack(true);
				try
				{
					Intent cIntent = new Intent();
					cIntent.setClass(this, BackGroundService.class);
					cIntent.setAction(BackGroundService.ACTION_STARTRECORD);
					AlarmManager cManager = (AlarmManager)getSystemService(ALARM_SERVICE);
					cManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getService(this, 0, cIntent, 0));
				} catch (Exception ex)
                {
					ex.printStackTrace();
                }
				break;
			}
		}
		return bResult;
	}
	
	/**
	 * Written by onGpsStatusChanged and read by UpdateSubTitresText.
	 */
	private int m_nSatCount = 0, m_nSatFixCount = 0;
	
	/**
	 * strCurItem must be non-null. The match ignores case, and with duplicates the last match
	 * wins. With no match nothing is checked, and the list opens at the top.
	 */
	private void ShowListParams(List<String> strArItems, String strCurItem)
	{
		int nSelItem = -1;
		for (int n = 0; n < strArItems.size(); n++)
		{
			if (strCurItem.equalsIgnoreCase(strArItems.get(n)))
				nSelItem = n;
		}
		ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, R.layout.list_paramitem, strArItems);
		m_cListParams.setAdapter(cAdapter);
		m_cListParams.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (nSelItem >= 0)
		{
			m_cListParams.setItemChecked(nSelItem, true);
			m_cListParams.setSelection(nSelItem);
		}
		// The list takes the place of the parameter scroll view, so only one of the two is visible
		// at a time.
		m_cListCamParams.setVisibility(View.GONE);
		m_cListParams.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Restores the parameter scroll view; every list click handler and the back key reach here.
	 */
	private void HideListParams()
	{
		m_cListParams.setVisibility(View.GONE);
		m_cListCamParams.setVisibility(View.VISIBLE);
	}

	/**
	 * The toggle icon changes along with the panel, so it shows which action the next tap will
	 * take.
	 */
	private void ShowCameraSettings()
	{
		m_cCamParamsContainer.setVisibility(View.VISIBLE);
		m_cBtnShowHideCameraSettings.setImageResource(R.drawable.hide_settings);
	}

	private void HideCameraSettings()
	{
		m_cCamParamsContainer.setVisibility(View.GONE);
		m_cBtnShowHideCameraSettings.setImageResource(R.drawable.show_settings);
	}
	/**
	 * Inner class so it can change this activity's views. Both actions are checked independently
	 * and matched case-insensitively. View changes are posted to the UI thread, and a null intent
	 * is ignored.
	 */
	private class ShowHideBroadcastReceiver
        extends BroadcastReceiver
	{
        public final static String ACTION_HIDE = "welretro.VideoReg.HideMainButtons";
        public final static String ACTION_SHOW = "welretro.VideoReg.ShowMainButtons";
            
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null) 
        	{
                final String action = intent.getAction();
    			Log.e("TaskerReceiver main window", action);
	            if (action.equalsIgnoreCase(ACTION_HIDE))
        		{
	            	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							m_cMainButtonsContainer.setVisibility(View.GONE);
							m_cMainButtonsSeparator.setVisibility(View.GONE);
						}
					});
        		}
	            if (action.equalsIgnoreCase(ACTION_SHOW))
        		{
	            	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							m_cMainButtonsContainer.setVisibility(View.VISIBLE);
							m_cMainButtonsSeparator.setVisibility(View.VISIBLE);
						}
					});
        		}
        	}
		}
	}

	/**
	 * Only satellite-status events are handled. Every satellite the status reports is counted, and
	 * those used in the fix are counted separately; the totals replace the previous counts.
	 */
	public void onGpsStatusChanged(int event)
	{
		switch(event)
		{
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			GpsStatus cStatus = m_cCameraView.m_cLocManager.getGpsStatus(null);
	        Iterator<GpsSatellite> cArSats = cStatus.getSatellites().iterator();
	        int nFixCount = 0, nCount = 0;
	        while (cArSats.hasNext())
	        {
	        	GpsSatellite cSat = cArSats.next();
	        	if (cSat.usedInFix())
	        		nFixCount ++;
	        	nCount ++;
	        }
	        m_nSatCount = nCount;
	        m_nSatFixCount = nFixCount;
		}
	}
	
	/**
	 * Draws a filled circle of the controller's marker size at m_cGeoCenter on top of the base
	 * overlay. The marker color is read once, when the overlay is built in onCreate.
	 */
	private class MyCurrentLocationOverlay extends ItemizedIconOverlay<OverlayItem> 
	{
		private Point m_ptOut = new Point();
		private Paint m_cCenterPaint = new Paint();

		public MyCurrentLocationOverlay(List<OverlayItem> pList,
				org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener,
				ResourceProxy pResourceProxy)
		{
			super(pList, pOnItemGestureListener, pResourceProxy);

			m_cCenterPaint.setStyle(Paint.Style.FILL);
			m_cCenterPaint.setColor(m_cCameraView.m_nMarkerColor);
		}

		@Override
		public void draw(Canvas canvas, MapView mapview, boolean shadow) 
		{
			
			super.draw(canvas, mapview, shadow);
			try
			{
				MapView.Projection cProjection = mapview.getProjection(); 
				if (m_cGeoCenter != null)
				{
					// Converts the geographic center to screen pixels in the reused m_ptOut, so
					// each redraw creates no new Point; drawing errors are swallowed.
					cProjection.toPixels(m_cGeoCenter, m_ptOut);
					canvas.drawCircle(m_ptOut.x, m_ptOut.y, m_cCameraView.m_nMarkerSize, m_cCenterPaint);
				}
			} catch (Exception ex)
			{}
		}

		/**
		 * Returning true marks every single tap on the map as handled by this overlay.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
			return true;
		}
	}
}
