/*
 * Plays recorded video clips from one folder, keeping subtitle text, a map track and a thumbnail
 * strip in step with playback. onCreate takes the starting file from the Intent and lists the
 * folder's .3gp/.mp4 files in name order. PlayFile then loads the chosen clip: CalcSubTitres reads
 * the matching .srt (or else .kml) into per-second subtitle pairs and track points, and the
 * adapter starts a worker that grabs a frame every 10 seconds. A handler loop every 500 ms maps
 * the playback second to a subtitle pair, a map position and a highlighted thumbnail. Snapshot
 * threads save frames as JPEGs with the subtitles drawn on, and layout choices are read from and
 * written back to the application's shared CameraView.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

import welretro.common.CFilesHelper;
import welretro.common.DebugLog;
import welretro.common.InvokeHelper;
import welretro.common.KMLHelper;

/**
 * The activity is its own listener for clicks, touches, gallery item clicks and player events, and
 * also serves as the file filter and name comparator used when listing the folder.
 */
public class PlayActivityOsm extends Activity implements OnCompletionListener, OnClickListener, 
FilenameFilter, Comparator<File>, OnPreparedListener, OnErrorListener, OnItemClickListener, 
OnTouchListener{
	
	private VideoView m_cVideoView;
	private ImageButton m_btnPrev;
	private ImageButton m_btnNext;	
	private ImageButton m_btnSnapshot;
	private ImageButton m_btnSnapshotSeries;
	private TextView m_cTextSrtLine1;
	private TextView m_cTextSrtLine2;
	private ImageView m_cImageViewCenterMap; 
	private ImageView m_cImageViewOpenMap; 
	private ImageView m_cImageViewCloseMap; 
	
	private MapView m_cMapView;
	private MediaController m_cMediaController;
	/**
	 * Absolute paths of the playable files in the current folder, sorted by name; m_nCurIndex
	 * indexes into it.
	 */
	private Vector<String> m_strArFiles = new Vector<String>();
	private int m_nCurIndex;
	/**
	 * Flat list of subtitle lines, two per SRT block: entries 2k and 2k+1 are shown during second
	 * k of playback.
	 */
	private Vector<String> m_strArSubTitres = new Vector<String>();
	/**
	 * Cleared by onError so that onCompletion does not move on to the next file after a failure;
	 * PlayFile sets it again.
	 */
	private boolean m_bPlay = true;
	/**
	 * Starts true, but onCreate toggles it once through updateFullscreenStatus, so the window
	 * opens without fullscreen.
	 */
	private boolean m_bUseFullscreen = true;
	private boolean m_bShowSubTitles = true;;

	private Handler m_cHandler = new Handler();

	private RelativeLayout m_cVideoContainer;
	private RelativeLayout m_cMapContainer;

	/**
	 * Track points indexed by playback second, from the .srt or else the .kml next to the video; a
	 * point with -9999 in either coordinate is skipped when centering.
	 */
	private Vector<PointF> m_cArPoints = null;

	private TrackOverlayDrawOsm m_cTrackOverlay = null;

	private String m_strCurFileName = "";

	/**
	 * Menu ids; MENU_NOFULLSCREEN and MENU_FULLSCREEN both just toggle fullscreen, and only the
	 * label differs.
	 */
	private static final int MENU_FULLSCREEN = 1;
	private static final int MENU_NOFULLSCREEN = 0;
	private static final int MENU_MOVETORESCUE = 2;
	private static final int MENU_DELETE = 3;
	private static final int MENU_SHOWHIDESUBTITLES = 4;
	private static final int MENU_SHOWMAPVIDEO = 5;
	private static final int MENU_SHOWONLYVIDEO = 6;
	private static final int MENU_MAKESTANPSHOT = 7;
	
	/**
	 * Shared settings object from the application; display choices made here are written back into
	 * it.
	 */
	private CameraView m_cCameraView;
	
	/**
	 * Set when a file starts, a seek happens or the map is opened; the next updater tick centers
	 * the map once and clears it.
	 */
	boolean m_bNeedCenter = false;

	private boolean m_bEnableLog;
	
	private ImageAdapter m_cAdapter = new ImageAdapter(this);
	private Gallery m_cPreviewGallery;
	
	/**
	 * Screen density used to scale thumbnails; 160 is the baseline at which the pixel sizes in
	 * ImageAdapter apply unchanged.
	 */
	private int m_nDpi=160;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_osm);

		m_cVideoView = (VideoView)findViewById(R.id.VideoView01);
		m_btnPrev = (ImageButton)findViewById(R.id.ImageButtonPrev);
		m_btnNext = (ImageButton)findViewById(R.id.ImageButtonNext);
		m_btnSnapshot = (ImageButton)findViewById(R.id.ImageButtonSnapshot);
		m_btnSnapshotSeries = (ImageButton)findViewById(R.id.ImageButtonSnapshotSeries);
		m_cTextSrtLine1 = (TextView)findViewById(R.id.TextViewSrtLine1);
		m_cTextSrtLine2 = (TextView)findViewById(R.id.TextViewSrtLine2);
		m_cMapView = (MapView)findViewById(R.id.mapview);
		m_cVideoContainer = (RelativeLayout)findViewById(R.id.VideoViewContainer);
		m_cMapContainer = (RelativeLayout)findViewById(R.id.mapContainer);
		m_cImageViewCenterMap = (ImageView)findViewById(R.id.buttonCenterMap);
		m_cPreviewGallery = (Gallery)findViewById(R.id.previewGallery);
		m_cImageViewOpenMap = (ImageView)findViewById(R.id.buttonOpenMap);
		m_cImageViewCloseMap = (ImageView)findViewById(R.id.buttonCloseMap);
		
		m_cPreviewGallery.setAdapter(m_cAdapter);
			
		m_cPreviewGallery.setOnItemClickListener(this);
		
		m_cVideoView.setOnTouchListener(this);
		m_cPreviewGallery.setOnTouchListener(this);		
		
		// Snapshot buttons appear only when FileGridActivity.CanShowAsGallery() allows it; the
		// options menu uses the same test.
		if (!FileGridActivity.CanShowAsGallery())
		{
			m_btnSnapshot.setVisibility(View.GONE);
			m_btnSnapshotSeries.setVisibility(View.GONE);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		Display cDisplay = getWindowManager().getDefaultDisplay();
		cDisplay.getMetrics(metrics);
		// densityDpi is read by reflection; a result of zero or less falls back to 160.
		m_nDpi = InvokeHelper.GetFieldIntValue(metrics, "densityDpi");
		if (m_nDpi<=0)
			m_nDpi=160;
		

		m_cMediaController = new MediaController(this);
		m_cVideoView.setMediaController(m_cMediaController);
		
		m_cTrackOverlay = new TrackOverlayDrawOsm(this, m_cMapView);
		m_cMapView.setTileSource(TileSourceFactory.CYCLEMAP);
        m_cMapView.setBuiltInZoomControls(true);
		m_cMapView.getController().setZoom(15);
		m_cTextSrtLine1.setText("");
		m_cTextSrtLine2.setText("");

		m_btnPrev.setOnClickListener(this);
		m_btnNext.setOnClickListener(this);
		m_btnSnapshot.setOnClickListener(this);
		m_btnSnapshotSeries.setOnClickListener(this);
		
		 Drawable cDrawable = getResources().getDrawable(R.drawable.icon);
		 cDrawable.setState(new int[] {
										android.R.attr.state_pressed, 
										android.R.attr.state_focused,
										android.R.attr.state_selected		});
		 OverlayItem.setState(cDrawable, 7);

		// Toggles the initial true to false, leaving the window non-fullscreen.
		updateFullscreenStatus();

		m_cVideoView.setOnCompletionListener(this);
		m_cVideoView.setOnErrorListener(this);
		m_cVideoView.setOnClickListener(this);		
		
		m_cImageViewCenterMap.setOnClickListener(this);		

		m_cImageViewOpenMap.setOnClickListener(this);		
		m_cImageViewCloseMap.setOnClickListener(this);		

		// Settings come from the application's CameraView: with overlay on, m_bShowSubTitles is
		// cleared, recording is stopped, and the subtitle colors are copied to both text lines.
		// Any exception here is only logged.
		try
		{
			CRootApp cApp = (CRootApp)getApplication();
			m_cCameraView = cApp.getCameraView(false);
			if (m_cCameraView!=null)
			{
				if (m_cCameraView.m_bUseOverlay)
					m_bShowSubTitles = false;
				
				m_cCameraView.StopRecord();
				
				m_bEnableLog = cApp.getCameraView(false).m_bDebugLog;
				if (m_bEnableLog)
				{
					DebugLog.WriteDebug(this, "PlayActivity cApp.getBackGroundView().StopBackViewSurface() invoked");			
				}
				
				m_cTextSrtLine1.setTextColor(m_cCameraView.m_nSubTitleColor);
				m_cTextSrtLine1.setBackgroundColor(m_cCameraView.m_nSubTitleBGColor );
				m_cTextSrtLine2.setTextColor(m_cCameraView.m_nSubTitleColor);
				m_cTextSrtLine2.setBackgroundColor(m_cCameraView.m_nSubTitleBGColor );
			}
		}	
		catch (Exception ex)
		{
			DebugLog.WriteDebug(this, String.format("PlayActivity onCreate, ex=%s ", ex.getMessage()));		
		}
		// Restores the last map or video-only layout stored in the CameraView.
		if (m_cCameraView.m_bPlaybackShowMap )
			ShowVideoAndMap();
		else
			ShowVideoMain();
		
		// CalcFolder must run before PlayFile, because it fills m_strArFiles and m_nCurIndex from
		// the Intent's FileName extra, which PlayFile reads.
		UpdateGallery();
		
		CalcFolder();

		PlayFile();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			// Pausing keeps the position; exceptions from the view are ignored.
			m_cVideoView.pause();
		}
		catch (Exception ex)
		{
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if (m_cCameraView!=null)
		{
			// Reapplies, on every resume, the locale and the film-strip switch held by the
			// CameraView.
			CFilesHelper.UpdateLocale(this, m_cCameraView.getLocalization ());
			m_cPreviewGallery.setVisibility(m_cCameraView.m_bTurnOffFilmStrip?View.GONE:View.VISIBLE);
		}
	}
	
	// Create runnable for posting
	private Runnable m_cUIThreadUpdater = new Runnable() {
		// Runs on the UI thread every 500 ms. The position is truncated to whole seconds, which
		// index both subtitles and track: at 12750 ms nSeek is 12, so subtitle entries 24 and 25
		// and track point 12 are used, and thumbnail 1 (12/10) is highlighted.
		public void run() {
			int nSeek = m_cVideoView.getCurrentPosition()/1000;
			// Before the first block or past the last one, both lines are blanked.
			if ((nSeek>=0)&&(nSeek<m_strArSubTitres.size()/2))
			{
				m_cTextSrtLine1.setText(m_strArSubTitres.get(nSeek*2));
				m_cTextSrtLine2.setText(m_strArSubTitres.get(nSeek*2+1));
			}
			else
			{
				m_cTextSrtLine1.setText("");
				m_cTextSrtLine2.setText("");
			}

			if (m_cArPoints!=null)
				if ((nSeek>=0)&&(nSeek<m_cArPoints.size()))
				{
					Log.e("VideoReg", "Setting center");
					PointF ptGPS = m_cArPoints.get(nSeek);
					if ((ptGPS.x!=-9999)&&(ptGPS.y!=-9999))
					{
						// GeoPoint takes integer microdegrees, so the coordinates are scaled by
						// 1E6 (55.75 becomes 55750000); x fills the latitude slot and y the
						// longitude slot.
						GeoPoint cGeoPoint = new GeoPoint((int)(ptGPS.x*1E6F), (int)(ptGPS.y*1E6F));
						m_cTrackOverlay.SetCenter(cGeoPoint);
						
						if (m_bNeedCenter )
						{
							m_cMapView.getController().setCenter(cGeoPoint);							
							m_bNeedCenter = false;
						}
					}
					
					// If the current second has no valid point, centering falls back to the first
					// valid point of the whole track; when none exists, m_bNeedCenter stays set
					// and each tick retries.
					if (m_bNeedCenter )
					{						
						for (int n = 0; n<m_cArPoints.size(); n++)
						{
							PointF ptGPS1 = m_cArPoints.get(n);
							if ((ptGPS1.x!=-9999)&&(ptGPS1.y!=-9999))
							{
								GeoPoint cGeoPoint = new GeoPoint((int)(ptGPS1.x*1E6F), (int)(ptGPS1.y*1E6F));
								m_cMapView.getController().setCenter(cGeoPoint);
								m_bNeedCenter = false;
								break;
							}
						}
					}							
					
				}
			
			// One thumbnail covers 10 seconds, so the highlighted item is nSeek/10.
			m_cAdapter.SetCurrentItem(nSeek/10);
		}
	};

	/**
	 * Self-reposting tick: it schedules its next run 500 ms ahead before doing the update, and
	 * keeps going until removeCallbacks is called in PlayFile, StartPlayFile or onDestroy.
	 */
	private Runnable m_cUpdateSrt = new Runnable() {
		public void run() {
			// Use post handler to put this on the UI thread...
			m_cHandler.postDelayed(m_cUpdateSrt,500);
			runOnUiThread(m_cUIThreadUpdater);
		}
	};


	@Override
	protected void onDestroy()
	{
		// Stops the tick loop before releasing the overlay, so no later tick reaches it.
		m_cHandler.removeCallbacks(m_cUpdateSrt);
		m_cTrackOverlay.Release();
		super.onDestroy();
	}

	/**
	 * Toggles the flag and applies it: fullscreen adds FLAG_FULLSCREEN and clears
	 * FLAG_FORCE_NOT_FULLSCREEN, and the reverse happens otherwise. It is called from onCreate,
	 * from a click on the video and from the menu.
	 */
	private void updateFullscreenStatus()
	{
		m_bUseFullscreen = !m_bUseFullscreen;
		if(m_bUseFullscreen)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Loads m_strArFiles[m_nCurIndex]. It stops the tick loop and any playback, reloads subtitles
	 * and track, restarts thumbnail extraction, starts the video and restarts the loop. An
	 * out-of-range index or any other failure is swallowed, and the later steps are skipped.
	 */
	private void PlayFile()
	{
		// Removing first keeps a single tick loop alive when the loop is posted again below.
		m_cHandler.removeCallbacks(m_cUpdateSrt);
		m_bPlay = true;
		if (m_cVideoView.isPlaying())
			m_cVideoView.stopPlayback();

		try
		{
			String strFileName = m_strArFiles.get(m_nCurIndex);
			m_strCurFileName = strFileName;
			CalcSubTitres(strFileName);

			m_cAdapter.SetFileName(strFileName);

			m_cVideoView.setVideoPath(strFileName);

			m_cVideoView.requestFocus();
			m_cVideoView.start();

			m_cHandler.post(m_cUpdateSrt);
			m_bNeedCenter = true;
		}
		catch (Exception ex)
		{
		}

	}


	/**
	 * Advances to the next file only when this clip is not the last and no error was reported; 0
	 * is the short toast duration.
	 */
	public void onCompletion(MediaPlayer mp)
	{
		if (m_nCurIndex<m_strArFiles.size()-1)
			if (m_bPlay)
			{
				m_nCurIndex++;
				PlayFile();
				Toast.makeText(this, R.string.ToastNextFile, 0).show();
			}
	}


	/**
	 * Prev and Next move one step in the sorted folder list and change
	 * FileGridActivity.m_nLastPlayIndex in the opposite direction.
	 */
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.VideoView01:
			updateFullscreenStatus();
			break;

		case R.id.ImageButtonPrev:
			if (m_nCurIndex>0)
			{
				m_nCurIndex--;
				FileGridActivity.m_nLastPlayIndex++;
				PlayFile();
				Toast.makeText(this, R.string.ToastPrevFile, 0).show();
			}
			break;
		case R.id.ImageButtonNext:
			if (m_nCurIndex<m_strArFiles.size()-1)
			{
				m_nCurIndex++;
				FileGridActivity.m_nLastPlayIndex--;				
				PlayFile();
				Toast.makeText(this, R.string.ToastNextFile, 0).show();
			}
			break;
		case R.id.buttonCenterMap:
			Log.e("VideoReg", "Setting center on click");
			m_bNeedCenter = true;
			break;
		// Each snapshot runs on its own thread; its constructor runs here on the UI thread and
		// pauses the video and shows the progress dialog first.
		case R.id.ImageButtonSnapshot:
			{
				new SaveOneSnapshot().start();
			}
			break;
		case R.id.ImageButtonSnapshotSeries:
			{
				new SaveSeriesSnapshot().start();				
			}
			break;
		case R.id.buttonOpenMap:
			ShowVideoAndMap();
			break;
		case R.id.buttonCloseMap:
			ShowVideoMain();
			break;
		}
	}

	/**
	 * Saves the frame at the current position as a full-quality JPEG with the subtitles drawn on,
	 * then asks the system to open it. MediaMetadataRetriever is reached only through reflection,
	 * and any failure there is printed and ends the attempt.
	 */
	private class SaveOneSnapshot extends Thread
	{
		private ProgressDialog m_cProgressDlg = null;
		public SaveOneSnapshot()
		{
			m_cVideoView.pause();
			m_cProgressDlg = ProgressDialog.show(PlayActivityOsm.this, "", getResources().getString (R.string.MakingSnapshot) , true, false);
			m_cProgressDlg.show();
		}

		private Runnable m_cCloseProgress = new Runnable() {
			public void run() {
				if (m_cProgressDlg!=null)
				{
					m_cProgressDlg.dismiss();
				}				
				}
			};

			/**
			 * Runs off the UI thread; the dialog is closed through runOnUiThread at the end,
			 * including after a caught exception.
			 */
			public void run()
			{
				try
				{
					Class cMediaRetreiverClass = Class.forName("android.media.MediaMetadataRetriever");
					
					Object oMediaMetadataRetriever = cMediaRetreiverClass.newInstance();
					InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "setMode", 2);
					
					InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "setDataSource", m_strCurFileName);
				   
					int nSeekMS = m_cVideoView.getCurrentPosition();					
					// getFrameAtTime takes microseconds, hence the position in ms times 1000.
					Object oBmp = InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "getFrameAtTime", nSeekMS*1000, 3);
					if (oBmp!=null)
					{
						Bitmap cBmp = (Bitmap)oBmp;
						OverlaySRT(cBmp, nSeekMS);
						String strFileName = m_strCurFileName;
						// The name is the video's name with its extension replaced by _<ms>.jpg,
						// placed in the app folder's Snapshot subfolder: /a/b/clip.mp4 at 12345 ms
						// becomes <folder>/Snapshot/clip_12345.jpg.
						int nPos = strFileName.lastIndexOf('.');
						if (nPos!=-1)
							strFileName = strFileName.substring(0, nPos) + String.format("_%d.jpg", m_cVideoView.getCurrentPosition());

						nPos = strFileName.lastIndexOf('/');
						if (nPos!=-1)
							strFileName = CFilesHelper.getFolder(PlayActivityOsm.this) + "/Snapshot/" + strFileName.substring(nPos+1);
						
						File cFile = new File(strFileName);
						FileOutputStream cStream = new FileOutputStream (cFile);
						cBmp.compress(CompressFormat.JPEG, 100, cStream);
						
					    cStream.close();
						
						try
						{
							// Opening the image is optional; if no viewer can start, the stack
							// trace is printed and nothing else happens.
							Intent cIntent = new Intent();
							cIntent.setAction(Intent.ACTION_VIEW);
							cIntent.setDataAndType(Uri.fromFile(cFile), "image/*");
							startActivity(cIntent); 
						}
						catch (Exception ex1)
						{
							ex1.printStackTrace();
						}
						
					}
					InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "release");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				runOnUiThread(m_cCloseProgress);
			}
	}
	
	/**
	 * Saves a series around the current position: m_nSnapshotCount/2 pairs spaced m_nSnapshotDelay
	 * ms before and after it, then the central frame, which alone is opened in a viewer. With
	 * count 5, delay 1000 and position 20000 ms, the order is 19000, 21000, 18000, 22000, 20000.
	 */
	private class SaveSeriesSnapshot extends Thread
	{
		private ProgressDialog m_cProgressDlg = null;
		public SaveSeriesSnapshot()
		{
			m_cVideoView.pause();
			m_cProgressDlg = ProgressDialog.show(PlayActivityOsm.this, "", getResources().getString (R.string.MakingSnapshot) , true, false);
			m_cProgressDlg.setMax(10);
			m_cProgressDlg.show();
		}
		
		/**
		 * Written by the worker and read by m_cUpdateProgress on the UI thread to move the dialog.
		 */
		private int m_nProgress = 0;
		private Runnable m_cUpdateProgress = new Runnable() {
			public void run() {
				if (m_cProgressDlg!=null)
				{
					m_cProgressDlg.setProgress(m_nProgress);
					m_cProgressDlg.setMessage(String.format("%s %d/%d", getResources().getString (R.string.MakingSnapshot), m_nProgress+1, m_cCameraView.m_nSnapshotCount));
				}
			}
		};
	

		private Runnable m_cCloseProgress = new Runnable() {
			public void run() {
				if (m_cProgressDlg!=null)
				{
					try
					{
						m_cProgressDlg.dismiss();
					}
					catch (Exception ex)
					{						
					}
				}
				
			}
		};

		public void run()
		{
			try
			{
				Class cMediaRetreiverClass = Class.forName("android.media.MediaMetadataRetriever");
				
				Object oMediaMetadataRetriever = cMediaRetreiverClass.newInstance();
				InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "setDataSource", m_strCurFileName);
				
				int nSeekMS = m_cVideoView.getCurrentPosition();					
				int nSeekStep = m_cCameraView.m_nSnapshotDelay;
				for (int n = 0; n<m_cCameraView.m_nSnapshotCount/2; n++)
				{
					// For pair n, the earlier frame is at position - (n+1)*delay and the later one
					// at position + (n+1)*delay.
					int nSnapSeek = nSeekMS-(n+1)*nSeekStep;
					Object oBmp = InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "getFrameAtTime", nSnapSeek*1000, 3);
					if (oBmp!=null)
					{
						Bitmap cBmp = (Bitmap)oBmp;
						OverlaySRT(cBmp, nSnapSeek);
						String strFileName = m_strCurFileName;
						int nPos = strFileName.lastIndexOf('.');
						if (nPos!=-1)
							strFileName = strFileName.substring(0, nPos) + String.format("_%d.jpg", nSnapSeek);

						nPos = strFileName.lastIndexOf('/');
						if (nPos!=-1)
							strFileName = CFilesHelper.getFolder(PlayActivityOsm.this) + "/Snapshot/" + strFileName.substring(nPos+1);
						
						File cFile = new File(strFileName);
						FileOutputStream cStream = new FileOutputStream (cFile);
						cBmp.compress(CompressFormat.JPEG, 100, cStream);
					    cStream.close();
					    
						// Each bitmap is recycled once written, freeing its pixels before the next
						// frame is fetched.
						cBmp.recycle();
					}

					// Progress counts frames done: 2n after the earlier frame of a pair and 2n+1
					// after the later one.
					m_nProgress = n*2;
					runOnUiThread(m_cUpdateProgress);
					
					nSnapSeek = nSeekMS+(n+1)*nSeekStep;
					oBmp = InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "getFrameAtTime", nSnapSeek*1000, 3);
					if (oBmp!=null)
					{
						Bitmap cBmp = (Bitmap)oBmp;
						OverlaySRT(cBmp, nSnapSeek);
						String strFileName = m_strCurFileName;
						int nPos = strFileName.lastIndexOf('.');
						if (nPos!=-1)
							strFileName = strFileName.substring(0, nPos) + String.format("_%d.jpg", nSnapSeek);
						
						nPos = strFileName.lastIndexOf('/');
						if (nPos!=-1)
							strFileName = CFilesHelper.getFolder(PlayActivityOsm.this) + "/Snapshot/" + strFileName.substring(nPos+1);
						
						File cFile = new File(strFileName);
						FileOutputStream cStream = new FileOutputStream (cFile);
						cBmp.compress(CompressFormat.JPEG, 100, cStream);
					    cStream.close();
					    
						cBmp.recycle();
					}
					m_nProgress = n*2+1;
					runOnUiThread(m_cUpdateProgress);
				}
				
				Object oBmp = InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "getFrameAtTime", nSeekMS*1000, 3);
				if (oBmp!=null)
				{
					Bitmap cBmp = (Bitmap)oBmp;
					OverlaySRT(cBmp, nSeekMS);
					String strFileName = m_strCurFileName;
					int nPos = strFileName.lastIndexOf('.');
					if (nPos!=-1)
						strFileName = strFileName.substring(0, nPos) + String.format("_%d.jpg", nSeekMS);
					
					nPos = strFileName.lastIndexOf('/');
					if (nPos!=-1)
						strFileName = CFilesHelper.getFolder(PlayActivityOsm.this) + "/Snapshot/" + strFileName.substring(nPos+1);
					
					File cFile = new File(strFileName);
					FileOutputStream cStream = new FileOutputStream (cFile);
					cBmp.compress(CompressFormat.JPEG, 100, cStream);
				    cStream.close();
				    
					cBmp.recycle();
					// The central frame is written last, so progress jumps to the final index.
					m_nProgress = m_cCameraView.m_nSnapshotCount-1;
					
					runOnUiThread(m_cUpdateProgress);

					try
					{
						Intent cIntent = new Intent();
						cIntent.setAction(Intent.ACTION_VIEW);
						cIntent.setDataAndType(Uri.fromFile(cFile), "image/*");
						startActivity(cIntent); 
					}
					catch (Exception ex1)
					{
						ex1.printStackTrace();
					}
					
				}
				InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "release");					
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			runOnUiThread(m_cCloseProgress);			
		}		
	}

	/**
	 * Keeps only names whose last extension is 3gp or mp4, in any letter case; names without a dot
	 * are rejected.
	 */
	public boolean accept(File dir, String filename){
		int nPos = filename.lastIndexOf('.');
		if (nPos!=-1)
		{
			String strExt = filename.substring(nPos+1).toLowerCase();
			if (strExt.equals("3gp")||strExt.equals("mp4"))
				return true;
		}
		return false;
	}

	/**
	 * Orders files by case-sensitive name, which sets the playing order and the Prev and Next
	 * steps.
	 */
	public int compare(File file1, File file2)
	{
		return file1.getName().compareTo(file2.getName());
	}

	public void onPrepared(MediaPlayer mp)
	{
	}


	/**
	 * Returning false leaves the error unhandled, so MediaPlayer still calls the completion
	 * listener; the cleared m_bPlay stops that call from advancing.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		m_bPlay = false;
		return false;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		if (m_bUseFullscreen)
			menu.add(0, MENU_NOFULLSCREEN, 0, R.string.ContextMenuFullScreenOff);
		else
			menu.add(0, MENU_FULLSCREEN, 0, R.string.ContextMenuFullScreenOn);
		
		if (m_bShowSubTitles)
			menu.add(0, MENU_SHOWHIDESUBTITLES, 0, R.string.HideSubTitles);
		else
			menu.add(0, MENU_SHOWHIDESUBTITLES, 0, R.string.ShowSubTitles);		

		menu.add(0, MENU_MOVETORESCUE, 0, R.string.ContextMenuMoveToRescue);
		menu.add(0, MENU_DELETE, 0, R.string.ContextMenuDelete);		
		
		if (!m_cCameraView.m_bPlaybackShowMap)
			menu.add(0, MENU_SHOWMAPVIDEO, 0, R.string.ShowMapAndVideo);
		else
			menu.add(0, MENU_SHOWONLYVIDEO, 0, R.string.ShowVideo);
		
		if (FileGridActivity.CanShowAsGallery())
			menu.add(0, MENU_MAKESTANPSHOT, 0, R.string.MakeSnapshot);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_NOFULLSCREEN:
		case MENU_FULLSCREEN:
			updateFullscreenStatus();
			break;

		// The file is moved to <folder>/Rescue/. m_strArFiles still holds the old list, so the
		// loop steps back only when the current item was the last: with 3 files at index 2 it
		// becomes 1, and at index 0 it stays 0. CalcFolder then rescans and relocates the chosen
		// name; if that name was the moved file, the index keeps its value and now points at
		// whichever file took that slot. A single-file list ends at -1 and closes the activity.
		case MENU_MOVETORESCUE:
			if ((m_nCurIndex<m_strArFiles.size())&&(m_nCurIndex>=0))
			{
				String strFileName = m_strArFiles.get(m_nCurIndex);

				String strFolderTemp = CFilesHelper.getFolder(this)+"/Rescue/";

				CFilesHelper.MoveToFolderFile(this, strFolderTemp, strFileName);
				
				while (m_nCurIndex>=m_strArFiles.size()-1)
					m_nCurIndex--;
				
				if (m_nCurIndex>=0)
				{
					strFileName = m_strArFiles.get(m_nCurIndex);
					CalcFolder(strFileName);
					PlayFile();
				}
				else
					finish();
			}
			break;
		case MENU_SHOWHIDESUBTITLES:
			// Only visibility changes; the subtitle text keeps updating while it is hidden.
			m_bShowSubTitles = !m_bShowSubTitles;
			if (m_bShowSubTitles)
			{
				m_cTextSrtLine1.setVisibility(View.VISIBLE);
				m_cTextSrtLine2.setVisibility(View.VISIBLE);
			}
			else
			{
				m_cTextSrtLine1.setVisibility(View.INVISIBLE);
				m_cTextSrtLine2.setVisibility(View.INVISIBLE);
			}
			break;

		case MENU_SHOWONLYVIDEO:
			ShowVideoMain();
			break;
		case MENU_SHOWMAPVIDEO:
			ShowVideoAndMap();
			break;
			
		case MENU_MAKESTANPSHOT:
			new SaveOneSnapshot().start();
			break;

		// Same stepping and rescan as the rescue move above, with the file deleted instead of
		// moved.
		case MENU_DELETE:
			{
				String strFileName = m_strArFiles.get(m_nCurIndex);
				CFilesHelper.DeleteFile(strFileName);
				while (m_nCurIndex>=m_strArFiles.size()-1)
					m_nCurIndex--;
				
				if (m_nCurIndex>=0)
				{
					strFileName = m_strArFiles.get(m_nCurIndex);
					CalcFolder(strFileName);
					PlayFile();
				}
				else
					finish();
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Hides the map and stores the choice in the shared CameraView, which onCreate reads next
	 * time; UpdateGallery then toggles the strip.
	 */
	private void ShowVideoMain()
	{
		m_cMapContainer.setVisibility(View.GONE);
		m_cVideoContainer.setVisibility(View.VISIBLE);
		m_cCameraView.m_bPlaybackShowMap = false;
		m_cImageViewOpenMap.setVisibility(View.VISIBLE);		
		m_cImageViewCloseMap.setVisibility(View.GONE);
		
		UpdateGallery();
		
	}
	
	/**
	 * Shows the map beside the video, asks for a recenter on the next tick and stores the choice.
	 */
	private void ShowVideoAndMap()
	{
		m_cMapContainer.setVisibility(View.VISIBLE);
		m_cVideoContainer.setVisibility(View.VISIBLE);
		m_bNeedCenter = true;
		m_cCameraView.m_bPlaybackShowMap = true;
		m_cImageViewOpenMap.setVisibility(View.GONE);
		m_cImageViewCloseMap.setVisibility(View.VISIBLE);
		UpdateGallery();		
	}

	/**
	 * Loads per-second data for a video. The same base name with .srt gives both the track
	 * (through KMLHelper.GetSRTTrack) and the subtitle text, and if that track is null or empty,
	 * the .kml with the same base name is tried.
	 */
	private void CalcSubTitres(String strFileName)
	{
		m_strArSubTitres.clear();

		m_cTrackOverlay.AddFile(strFileName);
		m_cTrackOverlay.SetCenter(null);
		

		int nPos = strFileName.lastIndexOf('.');
		String strSrtName;
		if (nPos!=-1)
		{
			strSrtName = strFileName.substring(0, nPos+1) + "srt";

			m_cArPoints = KMLHelper.GetSRTTrack(strSrtName);
		
			try
			{
				RandomAccessFile cFile = new RandomAccessFile(strSrtName, "r");
				byte[] byArData = new byte[(int) cFile.length()];
				cFile.read(byArData);
				// The text is decoded as Windows-1251 and split on CRLF; the -1 limit keeps
				// trailing empty strings, which can stand in for a final blank line.
				Charset cCharset = Charset.forName("Windows-1251");
				CharBuffer cBuffer = cCharset.decode(ByteBuffer.wrap(byArData));

				String[] strArFields = cBuffer.toString().split("\r\n", -1);
				int nIndex = 0;
				try
				{
					// Each SRT block is taken as exactly five lines (number, time, two text lines
					// and a blank), and only the text lines are kept. The loop ends when reading
					// past the last field throws, which the inner catch absorbs, so a trailing
					// incomplete block is dropped. Ten fields give two blocks and four entries,
					// shown during seconds 0 and 1.
					while(true)
					{
						String strNumber = strArFields[nIndex++];
						if (strNumber==null)
							break;
						String strTime = strArFields[nIndex++];
						if (strTime==null)
							break;
						String strLine1 = strArFields[nIndex++];
						if (strLine1==null)
							break;
						String strLine2 = strArFields[nIndex++];
						if (strLine2==null)
							break;
						String strBlank = strArFields[nIndex++];
						if (strBlank==null)
							break;
						m_strArSubTitres.add(strLine1);
						m_strArSubTitres.add(strLine2);
					}
				}	
				catch (Exception ex)
				{
				}

				cFile.close();				
			}
			catch (Exception ex)
			{
			}

			if ((m_cArPoints == null)||(m_cArPoints.size()==0))
			{
				// track is empty, let's try kml
				String strKmlName = strFileName.substring(0, nPos+1) + "kml";
				Log.e("VideoReg", "Try to read KML track " + strKmlName);
				m_cArPoints = KMLHelper.GetKMLTrack(strKmlName);	
			}

			if ((m_cArPoints == null)||(m_cArPoints.size()==0))
				Log.e("VideoReg", "Track is empty");
			else
				Log.e("VideoReg", "Track is not empty");
		}
	}
	
	/**
	 * Takes the starting file from the Intent's FileName extra.
	 */
	private void CalcFolder()
	{
		Bundle extras = getIntent().getExtras();
		extras.getString("FileName");
		
		String strFileNameOrig = extras.getString("FileName");
		CalcFolder(strFileNameOrig);
	}

	/**
	 * Rebuilds m_strArFiles from the .3gp and .mp4 files in the folder of the given path, sorted
	 * by name, and points m_nCurIndex at the entry equal to that path ignoring case. If none
	 * matches, m_nCurIndex keeps its old value; if listing fails, the exception is swallowed and
	 * the list stays empty.
	 */
	private void CalcFolder(String strFileNameOrig)
	{
		try
		{
			m_strArFiles.clear();
			String strFolderName = "";
			//recalc folder
			int nPos = strFileNameOrig.lastIndexOf('/');
			if (nPos!=-1)
				strFolderName = strFileNameOrig.substring(0, nPos);

			File cDir = new File(strFolderName);
			File[] cArFiles = cDir.listFiles(this);
			Arrays.sort(cArFiles, this);

			for (File cOneFile : cArFiles)
			{
				String strFileName = cOneFile.getAbsolutePath();
				
				m_strArFiles.add(strFileName);
				if (strFileName.equalsIgnoreCase(strFileNameOrig))
					m_nCurIndex = m_strArFiles.size()-1;
			}

		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Jumps to second nSeek of strFile, reloading only when the file differs, ignoring case, from
	 * the current one. The tick loop restarts after 1 s rather than at once.
	 */
	public void StartPlayFile(String strFile, int nSeek)
	{
		m_cHandler.removeCallbacks(m_cUpdateSrt);
		if (!m_strCurFileName.equalsIgnoreCase(strFile))
		{
			m_bPlay = true;
			if (m_cVideoView.isPlaying())
				m_cVideoView.stopPlayback();
			CalcSubTitres(strFile);
			m_strCurFileName = strFile;

			m_cAdapter.SetFileName(strFile);

			m_cVideoView.setVideoPath(strFile);

			m_cVideoView.requestFocus();
			m_cVideoView.start();
		}

		m_cVideoView.seekTo(nSeek*1000);
		m_cHandler.postDelayed(m_cUpdateSrt, 1000);
		m_bNeedCenter = true;
	}

	/**
	 * Item n starts at n*10 s, matching the thumbnail spacing, so item 3 seeks to 30000 ms;
	 * playback resumes if it was paused.
	 */
	public void onItemClick(AdapterView<?> av, View v, int nPosition, long lParam3) {
		m_cVideoView.seekTo(nPosition*10000);
		if (!m_cVideoView.isPlaying())
			m_cVideoView.start();
	}
	
	/**
	 * Acts as a toggle when the map is hidden: one touch on the video shows the strip, the next
	 * hides it, and each showing schedules an automatic hide after 3 s. With the map shown, the
	 * film strip switched off, or frame retrieval missing, the strip stays hidden.
	 */
	public void UpdateGallery()
	{
		if (m_cCameraView.m_bPlaybackShowMap&&!m_cCameraView.m_bTurnOffFilmStrip )
		{
			m_cPreviewGallery.setVisibility(View.GONE);
		}
		else
		{
			if (m_cAdapter.IsRetreiveAvailable()&&!m_cCameraView.m_bTurnOffFilmStrip )
			{
				if (m_cPreviewGallery.getVisibility() != View.VISIBLE)
				{
					m_cPreviewGallery.setVisibility(View.VISIBLE);
					
					m_cHandler.postDelayed(m_cHideVideoStripe, 3000);
				}
				else
				{
					m_cPreviewGallery.setVisibility(View.GONE);
				}
			}
			else
			{
				m_cPreviewGallery.setVisibility(View.GONE);
			}
		}		
	}
	
	/**
	 * Removing its own pending posts first drops any duplicate hide still queued.
	 */
	private Runnable m_cHideVideoStripe = new Runnable() {
		public void run() {
			m_cHandler.removeCallbacks(m_cHideVideoStripe);
			m_cPreviewGallery.setVisibility(View.GONE);
		}
	};	

	/**
	 * Returning false lets the views go on handling the touch, so clicks and gallery scrolling
	 * still work. A touch on the visible strip restarts the 3-second hide timer.
	 */
	public boolean onTouch(View view, MotionEvent ev) {
		switch(view.getId())
		{
		case R.id.VideoView01:
			if (ev.getAction()==MotionEvent.ACTION_DOWN)
				UpdateGallery();
			break;
		case R.id.previewGallery:	
			if (m_cPreviewGallery.getVisibility()==View.VISIBLE)
			{
				m_cHandler.removeCallbacks(m_cHideVideoStripe);
				m_cHandler.postDelayed(m_cHideVideoStripe, 3000);
			}
		default:
			break;
		}
		return false;
	}

	/**
	 * Thumbnail strip adapter: a worker thread fills m_cArBmp and m_cArDuration (seconds) one
	 * frame at a time, each addition posts notifyDataSetChanged to the UI thread, and getCount
	 * follows m_cArBmp.
	 */
	protected class ImageAdapter extends BaseAdapter {
		/**
		 * One ImageView per position, created on demand in getView and kept for reuse; convertView
		 * is not used.
		 */
		private Vector<View> m_cArPreview = new Vector<View>(); 
		private Vector<Bitmap> m_cArBmp = new Vector<Bitmap>();
		private Vector<Integer> m_cArDuration = new Vector<Integer>();
		private Context m_cContext = null;
		private String m_strFileName;
		private Class<?> m_cMediaRetreiverClass = null;
		private RetreiveFramesThread m_cThread = null;
		
		/**
		 * Highlighted position, or -1 for none; it is set from the playback tick.
		 */
		private int m_nSelected = -1;
		
		public ImageAdapter(Context cContext)
		{
			m_cContext = cContext;
			
			try
			{
				m_cMediaRetreiverClass = Class.forName("android.media.MediaMetadataRetriever");
			}
			catch (Exception ex)
			{				
			}
		}
		
		/**
		 * Thumbnails need MediaMetadataRetriever with extractMetadata and getFrameAtTime, and each
		 * of these is checked by reflection.
		 */
		public boolean IsRetreiveAvailable()
		{
			return (m_cMediaRetreiverClass!=null)&&
			InvokeHelper.IsMethodExist(m_cMediaRetreiverClass, "extractMetadata")&&
			InvokeHelper.IsMethodExist(m_cMediaRetreiverClass, "getFrameAtTime") ;			
		}
		
		/**
		 * The refresh is posted only when the item changes, so the 500 ms tick does not redraw the
		 * strip on every run.
		 */
		public void SetCurrentItem(int nItem)
		{
			if (nItem!=m_nSelected)
			{
				m_nSelected = nItem;
				
				runOnUiThread(m_cUpdateAdapter);
			}
		}
		
		protected Runnable m_cUpdateAdapter = new Runnable() {
			public void run() {
				notifyDataSetChanged();
				
			}
		};

		
		/**
		 * Stops the previous worker through its flag. When retrieval is available, it clears the
		 * lists and starts a new worker for the file; an empty name only stops the old worker.
		 */
		public void SetFileName(String strFileName)
		{
			//clear up
			m_nSelected = -1;
			if (m_cThread!=null)
				m_cThread.SetStop();
			m_strFileName = strFileName;
			
			if (strFileName.length()!=0)
			{
				//start asynch thread for get preview pictures
				if (IsRetreiveAvailable())
				{
					m_cThread = new RetreiveFramesThread();
					
					m_cArPreview.clear();
					m_cArBmp.clear();
					m_cArDuration.clear();
					
					m_cThread.start();
				}
			}
		}
		
		protected class RetreiveFramesThread extends Thread
		{
			private boolean m_bStop = false;
			
			/**
			 * Checked after each frame, so the worker stops within one frame of this call.
			 */
			public synchronized void SetStop()
			{
				m_bStop = true;
			}
			
			public void run()
			{		
				try			
				{
					
					Object oMediaMetadataRetriever = m_cMediaRetreiverClass.newInstance();
					InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "setMode", 2);
					InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "setDataSource", m_strFileName);
					
					// Duration comes back as a string in milliseconds and is turned into whole
					// seconds. Frames are taken every 10 s from 0, so a 35 s clip yields
					// thumbnails at 0, 10, 20 and 30 s; getFrameAtTime takes microseconds.
					int nDuration = (int)(Long.valueOf(String.valueOf(
							InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "extractMetadata", 9/*MediaMetadataRetriever.METADATA_KEY_DURATION*/)))/1000);
					for (int n = 0; n<nDuration; n+=10)
					{
						Object oBmp = InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "getFrameAtTime", (long)(1000000*n));
						if (oBmp!=null)
						{
							Bitmap cBmp = (Bitmap)oBmp;
							AddBitmap(cBmp, n);
						}  
						if (m_bStop)
							break;
					}
					InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "release");
				}
				catch (Exception ex)			
				{
					ex.printStackTrace();
				}
			}
		};
		
		/**
		 * Scales each frame to 108x81 px at 160 dpi, in proportion to density (162x121 at 240
		 * dpi). It then recycles the full-size frame and records the frame's second offset. This
		 * runs on the worker thread, and the Vectors are synchronized.
		 */
		protected void AddBitmap(Bitmap cBmp, int nDuration)
		{
			Bitmap cConvBmp = Bitmap.createScaledBitmap(cBmp, m_nDpi*108/160, m_nDpi*81/160, true);
			m_cArBmp.add(cConvBmp);
			cBmp.recycle();
			m_cArDuration.add(nDuration);
			
			runOnUiThread(m_cUpdateAdapter);
			
		}
		
		public int getCount()
		{
			return m_cArBmp.size();
		}

		public Object getItem(int position) {
			return m_cArPreview.get(position);
		}

		public long getItemId(int position) {
			return position;
		}


		/**
		 * Slots are 120x90 px at 160 dpi, a little larger than the thumbnails, with CENTER_INSIDE.
		 * The tag holds the frame's second offset, and the selected slot gets an orange background
		 * while the others stay transparent.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			while (m_cArPreview.size()<=position)
			{
				ImageView imageView = new ImageView(m_cContext);
				imageView.setLayoutParams(new Gallery.LayoutParams(m_nDpi*120/160, m_nDpi*90/160));
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				m_cArPreview.add(imageView);
			}

			ImageView imageView = (ImageView)m_cArPreview.get(position);
			if (position<m_cArBmp.size())
				imageView.setImageBitmap(m_cArBmp.get(position));
			if (position<m_cArDuration.size())
				imageView.setTag(m_cArDuration.get(position));
			
			if (position==m_nSelected)
				imageView.setBackgroundColor(Color.argb(255, 255, 128, 64));
			else
				imageView.setBackgroundColor(Color.argb(0, 0, 0, 0));	
			return imageView;
		}
	};

	/**
	 * Draws the subtitle pair for the second of nSeekMS onto the bitmap in place, centered, in 16
	 * px sans-serif with the CameraView subtitle color. The second line's baseline sits 15 px
	 * above the bottom, and the first line sits above it by the second line's text height plus 20:
	 * on a 480 px frame with a 12 px line, the baselines are at 465 and 448. Seconds without a
	 * subtitle block leave the bitmap unchanged.
	 */
	private void OverlaySRT(Bitmap cBmp, int nSeekMS)
	{
		int nSecond = nSeekMS/1000;
		if ((nSecond>=0)&&(nSecond<m_strArSubTitres.size()/2))
		{
			Canvas cCanvas = new Canvas(cBmp);
			Rect rcBounds = new Rect();
			
			String strRow = m_strArSubTitres.get(nSecond*2+1);
			Paint cPaint = new Paint();
			cPaint.setTextAlign(Align.CENTER);

			cPaint.setTypeface(Typeface.SANS_SERIF);
			cPaint.setTextSize(16);
			
			CRootApp cApp = (CRootApp)getApplication();
			CameraView cCameraView = cApp.getCameraView(false);
			if (cCameraView!=null)
				cPaint.setColor(cCameraView.m_nSubTitleColor);			
			
			cPaint.getTextBounds(strRow, 0, strRow.length(), rcBounds);
			int nWidth = cBmp.getWidth();
			int nHeight = cBmp.getHeight();
			cCanvas.drawText(strRow, nWidth/2, nHeight-15, cPaint);

			String strRow1 = m_strArSubTitres.get(nSecond*2);
			cCanvas.drawText(strRow1, nWidth/2, nHeight-rcBounds.height()-20, cPaint);
		}
		
	}
	
}
