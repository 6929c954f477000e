/*
 * Shows recorded video tracks and frame thumbnails on an osmdroid map, plus a filled circle at an
 * optional centre point. AddFile queues video paths, and a background thread polls that queue
 * every 500 ms. For each new path it loads a GPS track from a neighbouring .srt or .kml file, adds
 * it as a path overlay and highlights it. It then samples frames along the route and places them
 * as tappable icons. Tapping an icon parses its snippet back into seconds and asks PlayActivityOsm
 * to play that file from there. Release stops the thread and waits for it.
 */
package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

import welretro.common.KMLHelper;

//Этот класс используется для того чтобы отображать на карте текущий трек и текущее положение (а любой другой трек при желании)

public class TrackOverlayDrawOsm implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem>
{
	/**
	 * Highlighted track: the most recently added or reused one, drawn with m_cTrackLinePaint while
	 * every other track in m_cArAllTracks gets m_cTrackAllLinePaint.
	 */
	private PathOverlay											m_cArCurTrack = null;		//текущий выделенный трек
	private HashMap<String, PathOverlay> m_cArAllTracks = new HashMap<String, PathOverlay>();		// все загруженные треки
	/**
	 * Null means no centre marker; MyItemizedIconOverlay.draw checks this on every frame.
	 */
	private GeoPoint 								m_cGeoCenter = null;		//текущий центр карты, если задан, то будет отмечен специальным значком

	private PlayActivityOsm 						m_cPlayActivity = null;
	private MapView								m_cMapView = null;

	/**
	 * The same list object is handed to MyItemizedIconOverlay's base class, so it holds the
	 * thumbnail items the overlay draws.
	 */
	private Vector<OverlayItem>								m_cOverlays = new Vector<OverlayItem>(); //список иконок, отмеченных на карте для воспроизведения
	/**
	 * Append-only queue of trimmed paths; the worker thread remembers how far it has read and only
	 * processes entries past that index.
	 */
	private Vector<String>									m_strArFileNames = new Vector<String>();

	private RetreiveFramesThread							m_cFrameThread = new RetreiveFramesThread();
	private MyItemizedIconOverlay							m_cItemizedIconOverlay = null;

	private Paint									m_cTrackLinePaint;		//  Стиль рисования  линии трека для текущего видео
	private Paint									m_cTrackAllLinePaint;	//  Стиль рисования линии трека для всех видео
	private Paint									m_cCenterPaint;			// Стиль рисования центра карты

	private int										m_nMarkerSize = 5;

	public TrackOverlayDrawOsm(PlayActivityOsm cPlayActivity, MapView cMapView)
	{
		m_cPlayActivity = cPlayActivity;
		m_cMapView = cMapView;
		// Track colours, widths and marker style are read once here, so later changes in
		// CameraView do not restyle an existing overlay.
		CameraView												cCameraView = ((CRootApp)m_cPlayActivity.getApplication()).getCameraView(true);

		m_cTrackLinePaint = new Paint();			//  Стиль рисования  линии трека для текущего видео
		m_cTrackLinePaint.setStyle(Paint.Style.STROKE);
		m_cTrackLinePaint.setColor(cCameraView.m_nSelTrackColor);
		m_cTrackLinePaint.setStrokeWidth(cCameraView.m_nSelTrackWidth);

		m_cTrackAllLinePaint = new Paint();			//  Стиль рисования  линии трека для всех видео
		m_cTrackAllLinePaint.setStyle(Paint.Style.STROKE);
		m_cTrackAllLinePaint.setColor(cCameraView.m_nTrackColor);
		m_cTrackAllLinePaint.setStrokeWidth(cCameraView.m_nTrackWidth);

		m_cCenterPaint = new Paint();			// Стиль рисования центра карты
		m_cCenterPaint.setStyle(Paint.Style.FILL);
		m_cCenterPaint.setColor(cCameraView.m_nMarkerColor);
		m_nMarkerSize = cCameraView.m_nMarkerSize;

		ResourceProxy											cProxy = new DefaultResourceProxyImpl(m_cPlayActivity);
		// Registering this object as the gesture listener routes icon taps to onItemSingleTapUp
		// and onItemLongPress.
		m_cItemizedIconOverlay = new MyItemizedIconOverlay(m_cOverlays, this, cProxy);
		m_cMapView.getOverlays().add(m_cItemizedIconOverlay);	//  добавляем Overlay в список  m_cMapView
		// The worker starts polling immediately; files can be queued with AddFile at any time
		// afterwards.
		m_cFrameThread.start();
	}

	public void SetCenter(GeoPoint cGeoCenter)
	{
		m_cGeoCenter = cGeoCenter;
		// postInvalidate is used because callers may be off the UI thread; the new centre is
		// painted on the next redraw.
		m_cMapView.postInvalidate();
	}

	public synchronized void AddFile(String strFileName)	//синхронизированно добавляем файл в список файлов
	{
		String												strName = strFileName.trim();
		// Duplicates are compared after trimming, so " a.mp4" and "a.mp4" count as one file and
		// are processed once.
		if (m_strArFileNames.indexOf(strName) < 0)
			m_strArFileNames.add(strName);
	}

	/**
	 * Called from the worker thread through MakeFile. Points whose x or y equals -9999 are treated
	 * as gaps and skipped. The others are stored in micro-degrees, x as latitude and y as
	 * longitude, so 55.75 becomes 55750000.
	 */
	private void SetTrack(Vector<PointF> cArPoints, String strFileName)	//инициализируем трек по массиву точек и делаем его текущим
	{
		if (m_cArAllTracks.get(strFileName) == null)
		{
			int												nSize = cArPoints.size();

			PathOverlay										cArAddTrack = new PathOverlay(0x00000000, m_cPlayActivity);
			for (int n = 0; n < nSize; n++)
			{
				PointF										ptGPS = cArPoints.get(n);
				if ((ptGPS.x != -9999.0f) && (ptGPS.y != -9999.0f))
					cArAddTrack.addPoint((int)(ptGPS.x*1E6f), (int)(ptGPS.y*1E6f));
			}

			// A track needs at least two valid points to form a line. Otherwise nothing is stored
			// and the previously highlighted track stays current.
			if (cArAddTrack.getNumberOfPoints() > 1)	//если в треке больше одной точки
			{
				m_cArAllTracks.put(strFileName, cArAddTrack);
				m_cArCurTrack = cArAddTrack;
				m_cMapView.getOverlays().add(m_cArCurTrack);	// добавляем массив с треком в базовый массив
			}
		}
		else
			m_cArCurTrack = m_cArAllTracks.get(strFileName);

		// Every known track is re-enabled and repainted so that exactly the current one uses the
		// highlight paint.
		Iterator<Map.Entry<String, PathOverlay>> cIterator = m_cArAllTracks.entrySet().iterator();
		while (cIterator.hasNext())
		{
			Map.Entry<String, PathOverlay>							cEntry = cIterator.next();
			PathOverlay											cPath = cEntry.getValue();
			cPath.setEnabled(true);
			if (cPath == m_cArCurTrack)
				cPath.setPaint(m_cTrackLinePaint);
			else
				cPath.setPaint(m_cTrackAllLinePaint);
		}
	}

	public void Release()
	{
		// The stop flag is only read at the top of the worker loop, so join waits until every file
		// already picked up in that pass has finished.
		m_cFrameThread.SetStop();
		try {
			m_cFrameThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongPress(final int nIndex, final OverlayItem cItem)
	{
		Log.e("VideoReg", String.format("Item %d long tap", nIndex));
		try
		{
			String strFileName = cItem.getTitle();
			String strTime = cItem.getSnippet();

			int nSeek = -1;
			// The snippet is the "m:ss" text made in AddBmpPreview, so "2:05" gives 2*60+5 = 125
			// seconds. Text without a colon is read as plain seconds. Any parse failure lands in
			// the empty catch and nothing is played.
			int nPos = strTime.indexOf(":", 0);
			if (nPos >= 0)
				nSeek = Integer.valueOf(strTime.substring(0, nPos))*60 + Integer.valueOf(strTime.substring(nPos+1));
			else
				nSeek = Integer.valueOf(strTime);

			if (nSeek >= 0)
				if (m_cPlayActivity != null)
					if (strFileName.length() > 0)
					{
						m_cPlayActivity.StartPlayFile(strFileName, nSeek);
						m_cMapView.postInvalidate();
					}
		}
		catch (Exception ex)
		{
		}
	    // Returning true marks the gesture as consumed whether or not playback started.
	    return true;
	}

	@Override
	public boolean onItemSingleTapUp(final int nIndex, final OverlayItem cItem)
	{
		// Same parsing and playback as the long press: the item title is the video path and the
		// snippet the start time.
		Log.e("VideoReg", String.format("Item %d single tap", nIndex));
		try
		{
			String strFileName = cItem.getTitle();
			String strTime = cItem.getSnippet();

			int nSeek = -1;
			int nPos = strTime.indexOf(":", 0);
			if (nPos >= 0)
				nSeek = Integer.valueOf(strTime.substring(0, nPos))*60 + Integer.valueOf(strTime.substring(nPos+1));
			else
				nSeek = Integer.valueOf(strTime);

			if (nSeek >= 0)
				if (m_cPlayActivity != null)
					if (strFileName.length() > 0)
					{
						m_cPlayActivity.StartPlayFile(strFileName, nSeek);
						m_cMapView.postInvalidate();
					}
		}
		catch (Exception ex)
		{
		}
	    return true;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////

	//наш overlay для прямых рисований
	private class MyItemizedIconOverlay extends ItemizedIconOverlay<OverlayItem>
	{
	    private Point										m_ptOut = new Point();

		public MyItemizedIconOverlay(List<OverlayItem> pList,
				ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener, ResourceProxy pResourceProxy)
		{
			super(pList, pOnItemGestureListener, pResourceProxy);
		}

        public void draw(final Canvas canvas, final MapView mapview, final boolean shadow)
        {
        	// Icons are drawn first, so the centre circle is painted on top of them. Its radius is
        	// m_nMarkerSize pixels.
        	super.draw(canvas, mapview, shadow);
        	try
        	{
		        final MapView.Projection						cProjection = mapview.getProjection();
		        if (m_cGeoCenter != null)
		        {
		        	cProjection.toPixels(m_cGeoCenter, m_ptOut);
		        	canvas.drawCircle(m_ptOut.x, m_ptOut.y, m_nMarkerSize, m_cCenterPaint);
		        }
        	}
        	catch (Exception ex)
        	{
        	}
        }

        /**
         * Reports every single tap as handled without calling the base class version of this
         * method.
         */
        public boolean onSingleTapUp(MotionEvent e, MapView m)
        {
        	return true;
        }

        public synchronized void AddItem(OverlayItem cItem)
        {
        	// The list is capped: while it holds 100 or more entries, the front entry is removed
        	// from the overlay and from the list before the new one is appended.
        	while (m_cOverlays.size() >= 100)
        	{
        		removeItem(m_cOverlays.get(0));
        		m_cOverlays.remove(0);
        	}
        	m_cOverlays.add(cItem);
        	super.addItem(cItem);
        	m_cMapView.postInvalidate();
        }
	}

	// внутренний класс, реализующий параллельное прочитывание картинок из файлов
	protected class RetreiveFramesThread extends Thread
	{
		private boolean											m_bStop = false;				// флаг остановки потока
		private Vector<PointF>											m_cArPoints = null;
		/**
		 * LL2XYZ uses m_fE as the squared-eccentricity term of an ellipsoid whose equatorial
		 * radius is m_fRZ metres, so distances come out in metres.
		 */
		private double m_fAlpha = 0.0033528036437928677;
		private double m_fE = 2.0*m_fAlpha - m_fAlpha*m_fAlpha;
		private double m_fRZ = 6378136.0;

		public RetreiveFramesThread()
		{
		}

		public synchronized void SetStop()
		{
			m_bStop = true;
		}

		@Override
		public void run()
		{
			int nLastSize = 0;
			// Each pass handles every name appended since the previous pass. Then nLastSize moves
			// to the size seen at the start of that pass, so names added meanwhile are picked up
			// next time.
			while (m_bStop == false)
			{
	           	int											nSize = m_strArFileNames.size();		//размер массива с файлами
	           	if (nSize <= nLastSize)
	           	{
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
	           		continue;
	           	}
	           	for (int n = nLastSize; n < nSize; n++)
	           	{
	           		String									strFileName = m_strArFileNames.get(n);
	           		MakeFile(strFileName);
	           	}
           		nLastSize = nSize;
			}
		}

		/**
		 * Converts latitude x and longitude y in degrees to Earth-centred X, Y, Z in metres. N is
		 * the prime-vertical radius, and height above the ellipsoid is taken as zero.
		 */
		private void LL2XYZ(PointF ptPoint, double[] dArXYZ)
		{
			double												B = Math.PI*ptPoint.x/180.0;
			double												L = Math.PI*ptPoint.y/180.0;

			double												N = m_fRZ/Math.sqrt(1- m_fE*Math.pow(Math.sin(B), 2.0));
			double												H = N;
			dArXYZ[0] = H*Math.cos(B)*Math.cos(L);
			dArXYZ[1] = H*Math.cos(B)*Math.sin(L);
			dArXYZ[2] = (1-m_fE)*N*Math.sin(B);
		}

		/**
		 * Straight-line chord distance in metres between the two points' Cartesian positions, not
		 * the distance along the surface.
		 */
		private double GetDistance(PointF ptPoint1, PointF ptPoint2)
		{
			double[] dArXYZ1 = new double[3];
			LL2XYZ(ptPoint1, dArXYZ1);
			double[] dArXYZ2 = new double[3];
			LL2XYZ(ptPoint2, dArXYZ2);

			return Math.sqrt(Math.pow(dArXYZ1[0] - dArXYZ2[0], 2.0) + Math.pow(dArXYZ1[1] - dArXYZ2[1], 2.0) + Math.pow(dArXYZ1[2] - dArXYZ2[2], 2.0));
		}

		/**
		 * Track index n is treated as second n of the video. A .srt track next to the video is
		 * tried first, and the .kml with the same base name only when that yields nothing. The
		 * first frame at a valid GPS point gets a thumbnail, then further frames are sampled along
		 * the route.
		 */
		public void MakeFile(String strFileName)
		{
			try
			{
		        MediaMetadataRetriever 							cRetreiver = new MediaMetadataRetriever();	//используем новый интерфейс для чтения кадров из видео
				cRetreiver.setDataSource(strFileName);

				int 											nPos = strFileName.lastIndexOf('.');

				if (nPos != -1)
					m_cArPoints = KMLHelper.GetSRTTrack(strFileName.substring(0, nPos) + ".srt");		//пытаемся получить трек из srt-файла
				if ((m_cArPoints == null) || (m_cArPoints.size() == 0))
				{
					String strKMLFile = strFileName.substring(0, nPos) + ".kml";				//пытаемся получить его из kml-файла
					Log.e("VideoReg", "Try to read KML track " + strKMLFile);
					m_cArPoints = KMLHelper.GetKMLTrack(strKMLFile);
				}
				if ((m_cArPoints == null) || (m_cArPoints.size() <= 0))
				{
					Log.e("VideoReg", "Track is empty");
				}
				else
				{
					Log.e("VideoReg", "Track is not empty");
					SetTrack(m_cArPoints, strFileName);
				}

				long												lDuration = 0;
		        try
		        {
		        	lDuration = Long.valueOf(cRetreiver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		        }
		        catch (Exception ex)
		        {
		        	ex.printStackTrace();
		        }

	            // Without usable duration metadata, one second per track point is assumed, e.g.
	            // 300 points gives 300 seconds.
	            if (lDuration == 0)
	            	lDuration = m_cArPoints.size() * 1000;

				int nDuration = (int) (lDuration / 1000);		// длина видео в секундах
				PointF ptStart = null;
				int n = 0;
				// Finds the first second with a valid GPS point. That second receives the first
				// thumbnail and becomes the reference for spacing.
				for (n = 0 ; n < nDuration; n++)
					if (n < m_cArPoints.size())	//если в массиве треков есть значение
					{
						PointF ptCur = m_cArPoints.get(n);
						if ((ptCur.x != -9999.0f) && (ptCur.y != -9999.0f))
						{
							ptStart = ptCur;
							break;
						}
					}
				if (ptStart == null)
				{
					cRetreiver.release();
					return;
				}
				// Цикл для получения всех кадров из видео
				Bitmap cBmp = cRetreiver.getFrameAtTime(n * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				if (cBmp != null)
					AddBmpPreview(cBmp, n, strFileName);
				// Thumbnails are spaced by distance. After a thumbnail the next candidate is 10 s
				// later. If it lies within 200 m of the last placed point, or its point is a gap,
				// n -= 19 plus the loop's += 20 advances just one second. Example: start at 3,
				// check 13; if too close, check 14, 15, … until a point at least 200 m away is
				// found, then jump 20 s.
				for (n+= 10; n < nDuration; n+= 20)
				{
					if (n < m_cArPoints.size())	//если в массиве треков есть значение
					{
						PointF ptCur = m_cArPoints.get(n);
						if ((ptCur.x != -9999.0f) && (ptCur.y != -9999.0f))
						{
							if (GetDistance(ptStart, ptCur) < 200)
							{
								n-= 19;
								continue;
							}
							ptStart = ptCur;
						}
						else
						{
							n-= 19;
							continue;
						}
					}

					cBmp = cRetreiver.getFrameAtTime(n * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					if (cBmp != null)
						AddBmpPreview(cBmp, n, strFileName);
				}
				cRetreiver.release();
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            }
		}

		@SuppressLint("NewApi")
		private void AddBmpPreview(Bitmap cBmp, int nSeek, String strFileName)
		{
			// Only seconds that have a track entry and a valid coordinate get a marker; otherwise
			// the bitmap is dropped without an item.
			if ((m_cArPoints != null) && (nSeek >= 0) && (nSeek < m_cArPoints.size()))
			{
				if (cBmp == null)
					return;
				PointF												ptGPS = m_cArPoints.get(nSeek);
				if ((ptGPS.x == -9999.0f) || (ptGPS.y == -9999.0f))
					return;

				GeoPoint											cGeoPoint = new GeoPoint((int) (ptGPS.x * 1E6f), (int) (ptGPS.y * 1E6f));

				Bitmap												cConvBmp = cBmp;

				int													nMinutes = nSeek / 60;
				int													nSeconds = nSeek - nMinutes*60;
		        // The snippet stores the time as minutes and zero-padded seconds, e.g. 125 becomes
		        // "2:05". The tap handlers parse this back.
		        String 												cSnipppet = String.format("%d:%02d", nMinutes, nSeconds);

				// Frames wider than 160 px are shrunk to a 60×45 icon and the full frame is
				// recycled; smaller bitmaps are used as they are.
				if (cBmp.getWidth() > 160)
				{
					cConvBmp = Bitmap.createScaledBitmap(cBmp, 60, 45, false);
					cBmp.recycle();
				}

				BitmapDrawable										cDrawable = new BitmapDrawable(m_cPlayActivity.getResources(), cConvBmp);
				// Alpha 196 of 255 leaves the thumbnails slightly transparent over the map.
				cDrawable.setAlpha(196);
				cDrawable.setState(new int[]{ android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected } );

				OverlayItem cItem = new OverlayItem(strFileName, cSnipppet, cGeoPoint);
				OverlayItem.setState(cDrawable, OverlayItem.ITEM_STATE_PRESSED_MASK | OverlayItem.ITEM_STATE_FOCUSED_MASK | OverlayItem.ITEM_STATE_SELECTED_MASK);
				cItem.setMarker(cDrawable);
				m_cItemizedIconOverlay.AddItem(cItem);
			}
		}
	}
}
