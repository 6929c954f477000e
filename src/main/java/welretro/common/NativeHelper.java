package welretro.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Time;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Helpers for the recorder and the file lists: folder trimming, folder listing, preview
 * brightness and the text on snapshots. It also holds the registration check: the app is not
 * registered, so Initialize gives a registration object that shows the demo dialog and refuses
 * every key.
 */
public class NativeHelper {
	private volatile boolean m_bPhotoBusy = false;
	private File[] m_cArFolderFiles = null;
	private int m_nFolderPos = 0;
	/** Files listed per GetFolderFiles call. */
	private static final int FILES_BATCH = 32;

	/**
	 * The registration object of this (unregistered) copy: it puts the app in demo mode.
	 */
	public static class Registration {
		Registration(Object cView)
		{
			CallPrivate(cView, "ShowDemoDlg", new Class[0]);
		}

		/** No key is accepted; the registration dialog tells of the failure. */
		public void ApplyKey(String strKey, Object cDialog)
		{
			CallPrivate(cDialog, "ShowCompleteDlg", new Class[] { boolean.class }, false);
		}

		private static void CallPrivate(Object o, String strName, Class<?>[] cArTypes, Object... args)
		{
			try
			{
				Method cMethod = o.getClass().getDeclaredMethod(strName, cArTypes);
				cMethod.setAccessible(true);
				cMethod.invoke(o, args);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public Object Initialize(Context cApp, Object cView)
	{
		return new Registration(cView);
	}

	/** No key is made here. */
	@SuppressWarnings("unused")
	private Object GetRPNKey(Object cTelephonyManager)
	{
		return "";
	}

	public boolean IsPhotoBusy()
	{
		return m_bPhotoBusy;
	}

	/**
	 * Average luma (0..255) of an NV21 preview frame, whose first two thirds are the Y plane.
	 */
	public int GetBrightness(byte[] byArFrame)
	{
		int nLuma = byArFrame.length * 2 / 3;
		if (nLuma == 0)
			return 0;
		long lSum = 0;
		for (int n = 0; n < nLuma; n++)
			lSum += byArFrame[n] & 0xFF;
		return (int)(lSum / nLuma);
	}

	/**
	 * Writes the JPEG to strFileName with strRow1 at its top and strRow2 at its bottom.
	 * False when the JPEG could not be decoded or written.
	 */
	public boolean OverlayJPEGText(byte[] byArJPEG, String strFileName, String strRow1, String strRow2, int nColor)
	{
		m_bPhotoBusy = true;
		try
		{
			Bitmap cBitmap = BitmapFactory.decodeByteArray(byArJPEG, 0, byArJPEG.length);
			if (cBitmap == null)
				return false;
			cBitmap = cBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas cCanvas = new Canvas(cBitmap);
			Paint cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			cPaint.setColor(nColor);
			cPaint.setTextSize(Math.max(10, cBitmap.getHeight() / 20));
			float fMargin = cPaint.getTextSize() / 2;
			cCanvas.drawText(strRow1, fMargin, fMargin - cPaint.ascent(), cPaint);
			cCanvas.drawText(strRow2, fMargin, cBitmap.getHeight() - fMargin - cPaint.descent(), cPaint);
			FileOutputStream cOut = new FileOutputStream(strFileName);
			boolean bRes = cBitmap.compress(Bitmap.CompressFormat.JPEG, 90, cOut);
			cOut.close();
			return bRes;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			m_bPhotoBusy = false;
		}
	}

	public void AdjustFolderSize(String strFolder, long lMaxSize)
	{
		AdjustFolderSizeKK(null, strFolder, lMaxSize);
	}

	/**
	 * Deletes the oldest files of the folder until it holds no more than lMaxSize bytes,
	 * through cKKFile when it is given.
	 */
	public void AdjustFolderSizeKK(KitKatFile cKKFile, String strFolder, long lMaxSize)
	{
		File[] cArFiles = new File(strFolder).listFiles();
		if (cArFiles == null)
			return;
		long lSize = 0;
		for (File cFile : cArFiles)
			lSize += cFile.length();
		Arrays.sort(cArFiles, new Comparator<File>() {
			public int compare(File a, File b)
			{
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int n = 0; n < cArFiles.length && lSize > lMaxSize; n++)
		{
			long lLength = cArFiles[n].length();
			if (cKKFile != null ? cKKFile.delete(cArFiles[n].getPath()) : cArFiles[n].delete())
				lSize -= lLength;
		}
	}

	/**
	 * Starts listing the videos and pictures of the folder, oldest name first.
	 */
	public void OpenFolderFiles(String strFolder)
	{
		m_cArFolderFiles = new File(strFolder).listFiles(new java.io.FileFilter() {
			public boolean accept(File cFile)
			{
				String strName = cFile.getName().toLowerCase();
				return cFile.isFile() && (strName.endsWith(".3gp") || strName.endsWith(".mp4")
						|| strName.endsWith(".jpg") || strName.endsWith(".png"));
			}
		});
		if (m_cArFolderFiles != null)
			Arrays.sort(m_cArFolderFiles);
		m_nFolderPos = 0;
	}

	/**
	 * The next batch as {full paths, titles}, the titles being the file times in the strftime
	 * format strFormat; null when all are given.
	 */
	public Object[] GetFolderFiles(String strFolder, String strFormat)
	{
		if (m_cArFolderFiles == null || m_nFolderPos >= m_cArFolderFiles.length)
			return null;
		int nCount = Math.min(FILES_BATCH, m_cArFolderFiles.length - m_nFolderPos);
		String[] strArPaths = new String[nCount];
		String[] strArTitles = new String[nCount];
		Time cTime = new Time();
		for (int n = 0; n < nCount; n++)
		{
			File cFile = m_cArFolderFiles[m_nFolderPos++];
			strArPaths[n] = cFile.getAbsolutePath();
			cTime.set(cFile.lastModified());
			strArTitles[n] = cTime.format(strFormat);
		}
		return new Object[] { strArPaths, strArTitles };
	}

	public void CloseFolderFiles()
	{
		m_cArFolderFiles = null;
	}
}
