/*
 * Wraps the native "vroverlay" library, which records camera video with a text overlay drawn over
 * it. The constructor tries to load the library, and every public method returns early or returns
 * false when that load failed. OverlayData wraps two strings to the allowed width and draws them
 * into a reused ARGB bitmap, then passes its pixels to native code. Recording runs either through
 * a MediaRecorder or straight to a file. In the file case, a Handler timer stops the recording
 * after the requested duration and reports max-duration-reached to the listener. SetVideoParams
 * changes the wrap width and the text size that later OverlayData calls use.
 */
package welretro.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class Overlay
{	
	/**
	 * Colour-format identifiers kept as plain ints. Of all of them, only HAL_PIXEL_FORMAT_YV12 is
	 * used here, in the constructor.
	 */
	public static int OMX_COLOR_FormatUnused 				= 0x00000000;	
    public static int OMX_COLOR_FormatYUV411Planar 		= 0x00000011;	
	public static int OMX_COLOR_FormatYUV411PackedPlanar 	= 0x00000012;	
	public static int OMX_COLOR_FormatYUV420Planar 		= 0x00000013;	
	public static int OMX_COLOR_FormatYUV420PackedPlanar 	= 0x00000014;	
	public static int OMX_COLOR_FormatYUV420SemiPlanar 	= 0x00000015;
	public static int OMX_COLOR_FormatYUV422Planar 		= 0x00000016;	
	public static int OMX_COLOR_FormatYUV422PackedPlanar 	= 0x00000017;	
	public static int OMX_COLOR_FormatYUV422SemiPlanar 	= 0x00000018;	
	public static int OMX_COLOR_FormatYCbYCr 				= 0x00000019;	
	public static int OMX_COLOR_FormatYCrYCb 				= 0x0000001A;	
	public static int OMX_COLOR_FormatCbYCrY 				= 0x0000001B;	
	public static int OMX_COLOR_FormatCrYCbY 				= 0x0000001C;	
	public static int OMX_COLOR_FormatYUV444Interleaved 	= 0x0000001D;	
	public static int OMX_COLOR_FormatRawBayer8bit 		= 0x0000001E; // Bayer format - one byte per pixel	
	public static int OMX_COLOR_FormatRawBayer10bit 		= 0x0000001F; // Bayer format - byte contains most significant bits, byte contains least significant bits	
	public static int OMX_COLOR_FormatRawBayer8bitcompressed = 0x00000020; // Bayer format - used for compressed data coming from a sensor	
    public static int OMX_COLOR_FormatYUV420PackedSemiPlanar = 0x00000027;	
	public static int OMX_COLOR_FormatYUV422PackedSemiPlanar = 0x00000028;	
	
	
    public static int OMX_COLOR_FormatAndroidOpaque 		= 0x7F000789;	
	public static int OMX_TI_COLOR_FormatYUV420PackedSemiPlanar = 0x7F000100;	
	public static int OMX_QCOM_COLOR_FormatYVU420SemiPlanar = 0x7FA30C00; // Qualcomm processors	

	
	public static int HAL_PIXEL_FORMAT_YV12				= 0x32315659; // YCrCb 4:2:0 Planar	
	public static int HAL_PIXEL_FORMAT_YCbCr_422_SP 		= 0x00000010; // NV16	
	public static int HAL_PIXEL_FORMAT_YCrCb_420_SP 		= 0x00000011; // NV21	
	public static int HAL_PIXEL_FORMAT_YCbCr_422_I 		= 0x00000014; // YCbYCr	
	
	/**
	 * True only when loadLibrary returned without throwing. It guards every native call.
	 */
	private boolean		m_bOverlayWork = false;
	private Paint 		m_cPaint = new Paint();
	private Rect		m_rcBounds1	= new Rect();
	private Rect		m_rcBounds2	= new Rect();
	private Bitmap		m_cBmp = null;
	private Canvas		m_cCanvas = null;
	private int[]		m_nArPixels = null;
	/**
	 * Created when the field is initialised, so it binds to the Looper of the constructing thread.
	 * The stop timer therefore runs on that thread, and that thread must have a Looper.
	 */
	private Handler		m_cHandler = new Handler();
	private	MediaRecorder.OnInfoListener m_cListener = null;
	private FileOutputStream m_cFile = null;
	/**
	 * Serves as both the wrap width for text and the upper bound on bitmap width. SetVideoParams
	 * replaces it with the video width.
	 */
	private int			m_nMaxBmpWidth = 800; 
	/**
	 * Becomes true in the constructor only after the library loads. StartRecord(MediaRecorder)
	 * refuses to start without it.
	 */
	private boolean		m_nSMSource = false;
	
	public boolean IsSMSourceWork() { return m_nSMSource; }
	
	public Overlay()
	{
		try {
			System.loadLibrary("vroverlay");
			// If loadLibrary throws UnsatisfiedLinkError, this flag stays false and the native
			// setup below is skipped.
			m_bOverlayWork = true;
			String.valueOf(InvokeHelper.GetStaticFieldValue(android.os.Build.class, "MANUFACTURER")).toUpperCase();
    	    Build.MODEL.toLowerCase(); 
    	      
    	    m_nSMSource = true;		
			
		    // Tells the native side to use the camera video source and the YV12 texture format.
		    nSetRecordTypeAndColorFormat(MediaRecorder.VideoSource.CAMERA, HAL_PIXEL_FORMAT_YV12);
	    } catch (UnsatisfiedLinkError e) {
		/* loadLibrary can throw UnsatisfiedLinkError when loading library fails */
		     e.printStackTrace();
		}		
		
		// The paint is set up even when the library failed to load. The size of 40 holds only
		// until SetVideoParams sets 20 or 30.
		m_cPaint.setTextAlign(Paint.Align.CENTER);
		m_cPaint.setTextSize(40);
		m_cPaint.setColor(Color.rgb(0xFF,0xFF,0xFF));
		
	}
		
	public boolean IsOverlayWork() 
	{
		return m_bOverlayWork;
	}
	
	public boolean IsStarted() 
	{
		if(!m_bOverlayWork) return false;
		return nIsStarted();
	}
	
	public void SetListener(MediaRecorder.OnInfoListener cListener)
	{

		m_cListener = cListener;
	}

	// Called from the native library
	private void postEventFromNative(int nMsg, int nExt1, int nExt2) {
		
		// Native events are only logged here and are never forwarded to the listener.
		String strExt = String.format("Native callback, msg=%d, Ext1=%d, Ext2=%d", nMsg, nExt1, nExt2);
		Log.e("Overlay",strExt);
	}
		
	/**
	 * Fills nArEnds with the character offsets of each wrapped line: first 0, then each break
	 * point, then the string length, so the line count is size minus 1. Example with a
	 * 30-character row where 12 characters fit: ends become [0,12,24,30], giving 3 lines. It
	 * returns m_nMaxBmpWidth if any wrap happened, otherwise the measured width rounded. An empty
	 * string gives [0,0], one empty line of width 0.
	 */
	private int SplitText(String strRow, ArrayList<Integer> nArEnds, int nMaxWidth)
	{
		final float[] fArWidth = new float[1];
		int nW = 0; 
		int nStart = 0;
		int nSize = strRow.length();
		int nCount;
		nArEnds.add(0);
		
		// breakText counts how many characters from nStart fit in nMaxWidth. The loop keeps going
		// while the rest of the string does not fit.
		while ((nCount  = m_cPaint.breakText(strRow, nStart, nSize,true, nMaxWidth,fArWidth)) < nSize-nStart) {
			nW = m_nMaxBmpWidth;
			nStart += nCount;
			nArEnds.add(nStart);
		}
		
		if(nW == 0) nW = (int) (fArWidth[0]+0.5f);
		nArEnds.add(nSize);
		
		return nW; 
		
	}
	
	public void OverlayData(String strRow1, String strRow2)
	{
		if(!m_bOverlayWork) return ;
		final int nAlignment = 5;
		final int nMaxHeight = 240;
		ArrayList<Integer> nArEnds1 = new ArrayList<Integer>();
		int nW1 = SplitText(strRow1, nArEnds1, m_nMaxBmpWidth);
		int nFirstRowCount = nArEnds1.size() - 1;
		
		ArrayList<Integer> nArEnds2 = new ArrayList<Integer>();
		int nW2 = SplitText(strRow2, nArEnds2, m_nMaxBmpWidth);
		int nSecondRowCount = nArEnds2.size() - 1;	
		
		int nW,nH;
		m_cPaint.getTextBounds(strRow1,0,strRow1.length(), m_rcBounds1);
    	m_cPaint.getTextBounds(strRow2,0,strRow2.length(), m_rcBounds2);
		
		nW = Math.max(nW1, nW2);
		// Rounds the width up to a multiple of 8. For example, 301 becomes 304.
		if (nW % 8 > 0) nW = (nW/8 + 1) * 8; 
		// Each line is estimated at the full unwrapped string's bound height plus 5, with the
		// total capped at 240. Drawing below steps by height plus 3, so text fits inside this
		// estimate.
		nH = Math.min(nMaxHeight, (m_rcBounds1.height() + nAlignment) * nFirstRowCount + (m_rcBounds2.height() + nAlignment) * nSecondRowCount);
		int nBmpW = nW;
		int nBmpH = nH;
		
		// The cached bitmap is reused whenever it is at least as large as needed. Otherwise a new
		// one is created, capped at the maximum width and 240 high, along with a matching canvas
		// and pixel buffer.
		if(m_cBmp == null || m_cBmp.getWidth() < nW || m_cBmp.getHeight() < nH) {
			String strText = String.format("new bitmap created, width=%d, height=%d", nW, nH);
			Log.e("OverlayData", strText);
			nW = Math.min(m_nMaxBmpWidth, nW);
			nH = Math.min(nMaxHeight, nH);
			m_cBmp = Bitmap.createBitmap(nW, nH,Bitmap.Config.ARGB_8888);
			m_cCanvas = new Canvas(m_cBmp);
			m_nArPixels = new int[m_cBmp.getWidth() * m_cBmp.getHeight()];
		}else {
			nBmpW = m_cBmp.getWidth();
			nBmpH = m_cBmp.getHeight();
		}
		
		// Clears to transparent so text from the previous call does not remain.
		m_cCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		int nY = m_rcBounds1.height();
		int i;
		for(i = 0; i < nFirstRowCount; i++)
		{	
			// Draws only the characters between two wrap offsets, centred horizontally on the
			// bitmap's width.
			m_cCanvas.drawText(strRow1, nArEnds1.get(i), nArEnds1.get(i+1), nBmpW/2, nY,m_cPaint);
			nY +=(m_rcBounds1.height() + 3);
		}	
		
		for(i = 0; i < nSecondRowCount; i++)
		{	
			
			m_cCanvas.drawText(strRow2, nArEnds2.get(i), nArEnds2.get(i+1), nBmpW/2, nY, m_cPaint);
			nY +=(m_rcBounds2.height() + 3);
		}
		
		// Copies the whole bitmap, row-major, into the buffer. The width is used as the stride,
		// then passed on to native with the negated height.
		m_cBmp.getPixels(m_nArPixels, 0, m_cBmp.getWidth(), 0, 0, m_cBmp.getWidth(), m_cBmp.getHeight());
		nSetOverlayData(m_nArPixels, m_cBmp.getWidth(), -m_cBmp.getHeight());
	}
	
	public void SetCamera(Camera cCamera)
	{
		if(!m_bOverlayWork) return ;		
		// Passes the camera's current preview format on to native code, along with the camera
		// itself.
		int nFmt =cCamera.getParameters().getPreviewFormat();
		Log.e("OverlaySRT", String.format("Setting camera, format =%d", nFmt));
		nSetCamera(cCamera,nFmt);
		Log.e("OverlaySRT", "Camera setted");
	}
	
	public boolean StartRecord(MediaRecorder cRecorder) 
	{
		
		if(!m_bOverlayWork || !m_nSMSource) return false;
		Log.e("OverlaySRT", "Starting recording");
		// On native failure the camera is released and false is returned.
		if(!nStartRecorder(cRecorder)) {
			nReleaseCamera();
		}
		else{
			Log.e("OverlaySRT", "Recording started");
			return true;
		}
		
		return false;
	}
	
	public boolean StartRecord(String strFileName, SurfaceHolder cHolder, Camera cCamera, int nDurationMS)
	{		
		if(!m_bOverlayWork) return false;
		// Cancels any pending stop from an earlier recording so it cannot end this new one.
		m_cHandler.removeCallbacks(m_cStopRecRunnable);
		try{
			// Opens, and truncates, the output file. Any exception here or below makes the method
			// return false.
			m_cFile = new FileOutputStream(strFileName);	
			
			int nFmt =cCamera.getParameters().getPreviewFormat();
			Log.e("OverlaySRT", String.format("Setting camera, format =%d", nFmt));
			nSetCamera(cCamera,nFmt);
			
			if(!nStartRecord(m_cFile.getFD(), cHolder.getSurface())) {
				nReleaseCamera();
			}
			else{
				// Schedules the automatic stop once native recording has started, nDurationMS from
				// now.
				m_cHandler.postDelayed(m_cStopRecRunnable, nDurationMS);
				return true;
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	private Runnable m_cStopRecRunnable = new Runnable() {	
        @Override
        public void run() {
        	m_cHandler.removeCallbacks( m_cStopRecRunnable );
        	// Stops the recording, then notifies the listener with a null MediaRecorder, so the
        	// listener has to accept null.
        	StopRecord();
    		if(m_cListener != null)
    			m_cListener.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        }
	};
		
	public void StopRecord() 
	{
		if(!m_bOverlayWork) return ;
		Log.e("OverlaySRT", "Stopping record");
		// Removes the timer so that a manual stop does not later fire the max-duration callback.
		m_cHandler.removeCallbacks( m_cStopRecRunnable );
		nStopRecord();
		Log.e("OverlaySRT", "Recording stopped");
	}
	
	public void ReleaseCamera()
	{
		if(!m_bOverlayWork) return ;
		Log.e("OverlaySRT", "Releasing camera");
		nReleaseCamera();
		Log.e("OverlaySRT", "Camera released");
	}
	
	public boolean SetAudioParams(int nAudioCodec, int nAudioBitRate, int nAudioSampleRate) 
	{
		if(!m_bOverlayWork) return false; 
		// Returns true whenever the library is loaded, because the native call reports no result.
		nSetAudioParams(nAudioCodec, nAudioBitRate, nAudioSampleRate);
		return true;
	}
	
	public boolean SetVideoParams(int nVideoCodec, int nVideoBitRate, int nVideoFrameRate, int nVideoWidth, int nVideoHeight)
	{
		if(!m_bOverlayWork) return false;
		m_nMaxBmpWidth = nVideoWidth;
		
		// Picks text size from the video width. At 800 or less it is 20; for example, 1280 gives
		// 30. An existing bitmap that is large enough is kept even if the width changed.
		if(m_nMaxBmpWidth <= 800) m_cPaint.setTextSize(20);
		else m_cPaint.setTextSize(30);
		nSetVideoParams(nVideoCodec, nVideoBitRate,nVideoFrameRate, nVideoWidth, nVideoHeight);
		return true;
	}
		
	private native void nSetRecordTypeAndColorFormat(int nRecordType, int nTextureFormat);	
	private native boolean nIsStarted();
	private native void nSetOverlayData(int[] pixels, int stride, int indent);
	private native void nSetCamera(Camera camera, int nFormat);
	private native void nReleaseCamera();
	private native boolean nStartRecord(FileDescriptor cFileDescriptor, Surface cSurface);
	private native boolean nStartRecorder(Object recorder);
	private native void nStopRecord();
	private native void nSetAudioParams(int nAudioCodec, int nAudioBitRate, int nAudioSampleRate);
	private native void nSetVideoParams(int nVideoCodec, int nVideoBitRate, int nVideoFrameRate, int nVideoWidth, int nVideoHeight);
}
