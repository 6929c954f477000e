/*
 * Static file utilities shared across the app: a recording is treated as a group of files with the
 * same base name and the extensions srt, kml and log, which are deleted, moved or copied alongside
 * it. The static native and folder helpers are process-wide and are reached through these methods;
 * an instance only holds a size limit and orders files by name. Failures are swallowed; moves fall
 * back to a helper and then to CopyService, copies fall back to su.
 */
package welretro.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import welretro.VideoReg.CameraView;
import welretro.VideoReg.R;

public class CFilesHelper implements Comparator<File> {
	
	/**
	 * Shared by every caller, including AdjFldSizeService, which calls its folder-trimming methods
	 * directly.
	 */
	public static NativeHelper m_cNativeHelper = new NativeHelper();
	public static CFolderHelper m_cFolderHelper = new CFolderHelper();
	
	public static NativeHelper getNativeHelper(){
		return(m_cNativeHelper);
	}
	
	public static boolean getPermissionEnable() {
		return m_cFolderHelper.m_bSetPermissions;
	}
	
	public static void setPermissionEnable(boolean bValue) {
		m_cFolderHelper.m_bSetPermissions = bValue;
	}
	
	public static String getFolder(Context cContext) {
		return m_cFolderHelper.getFolder(cContext);
	}
	
    public static void setFolder(String strFolder) {
    	m_cFolderHelper.setFolder(strFolder);
	}

	/**
	 * Byte limit handed to AdjFldSizeService; values of zero or less make that service skip
	 * trimming.
	 */
	private long m_lMaxFolderSize;
	
	public void setMaxFolderSize(long lMaxSize)
	{
		m_lMaxFolderSize = lMaxSize;
	}

	public long getMaxFolderSize()
	{
		return (m_lMaxFolderSize);
	}
	
	public CFilesHelper(long lMaxSize)
	{
		m_lMaxFolderSize = lMaxSize;
	}
	
	/**
	 * Plain String.compareTo on names, so ordering is by character code: "a10.mp4" sorts before
	 * "a9.mp4" because '1' is less than '9'.
	 */
	@Override
	public int compare(File object1, File object2) {
		String Data1 = object1.getName();
		String Data2 = object2.getName();
		return(Data1.compareTo(Data2));
	}

	
	public void AdjustFolderSize(Context cContext)
	{
		try
		{
    		Intent cIntent = new Intent(cContext, AdjFldSizeService.class);
    		String strFolder = CFilesHelper.getFolder(cContext);
	    	// Only the Temp subfolder is trimmed: a folder "F" becomes "F/Temp".
	    	strFolder += "/Temp";
    		cIntent.putExtra("Folder", strFolder);
    		cIntent.putExtra("Max size", m_lMaxFolderSize); 
    		cContext.startService(cIntent);
		}
		catch (Exception E)
		{
		}
	}

	public static void DeleteFile(String str3GPFile)
	{
		try
		{
			if (DebugLog.IsKitKatWrite(str3GPFile))
			{
				CameraView.m_cKKHelper.delete(str3GPFile);
				String strFileName = str3GPFile;
				// nPos comes from the original name, so each substring keeps the same prefix:
				// "v/a.mp4" yields "v/a.srt", "v/a.kml", "v/a.log". With no dot only the main file
				// is deleted.
				int nPos = str3GPFile.lastIndexOf('.');
				if (nPos >= 0)
				{
					strFileName = strFileName.substring(0, nPos + 1) + "srt";
					CameraView.m_cKKHelper.delete(strFileName);
					strFileName = strFileName.substring(0, nPos + 1) + "kml";
					CameraView.m_cKKHelper.delete(strFileName);
					strFileName = strFileName.substring(0, nPos + 1) + "log";
					CameraView.m_cKKHelper.delete(strFileName);
				}
			}
			else
			{
				File cFile = new File(str3GPFile);
				String strFileName = cFile.getAbsolutePath();
				cFile.delete();
				int nPos = strFileName.lastIndexOf('.');
				if (nPos >= 0)
				{
					strFileName = strFileName.substring(0, nPos + 1) + "srt";
					File cFile1 = new File(strFileName);
					cFile1.delete();
					strFileName = strFileName.substring(0, nPos + 1) + "kml";
					File cFile2 = new File(strFileName);
					cFile2.delete();
					strFileName = strFileName.substring(0, nPos + 1) + "log";
					File cFile3 = new File(strFileName);
					cFile3.delete();
				}
			}
		}
		catch (Exception E3)
		{
		}
	}
			
	
	private static void MoveOneFile(Context cContext, String strOldFile, String strNewFile)
	{
		File cFile = new File(strOldFile);
		File cFileNew = new File(strNewFile);
		// The modification time is read before renaming and written back afterwards on the new
		// path.
		long lTimeModified = cFile.lastModified();
		if (cFile.renameTo(cFileNew))
		{
			cFile = new File(strNewFile);
			cFile.setLastModified(lTimeModified);								
		}
		else
		{
			// When rename fails, the KitKat helper tries the move; if the target still does not
			// exist while the source does, the copy is handed to CopyService, which runs
			// separately, so this returns before it completes.
			CameraView.m_cKKHelper.MoveFile(strOldFile, strNewFile);
			if (!cFileNew.exists() && cFile.exists())
			{
				Intent cIntent = new Intent(cContext, CopyService.class);
				cIntent.setAction(CopyService.ACTION_COPYFILES);
				cIntent.putExtra("Old file", strOldFile);
				cIntent.putExtra("New file", strNewFile);
				cContext.startService(cIntent);
			}
		}
	}
	
	public static void MoveToFolderFile(Context cContext, String strFolderTo, String str3GPFile)
	{
		try
		{
			// Appends a trailing slash when missing; an empty folder stays empty because both
			// sides are -1.
			if (strFolderTo.lastIndexOf('/') != strFolderTo.length()-1)
				strFolderTo += '/';
			
			String strOldFolder = "";
			int nPos = str3GPFile.lastIndexOf('/');
			String strFileName = "";
			if (nPos != -1)
			{
				strOldFolder = str3GPFile.substring(0, nPos + 1);
				strFileName =  str3GPFile.substring(nPos + 1);
			}
			MoveOneFile(cContext, str3GPFile, strFolderTo + strFileName);
			
			// nPos is now an index within the bare file name, reused for each companion:
			// "/d/v.mp4" moved to "/e" gives "/e/v.mp4", then "/d/v.srt" to "/e/v.srt", and
			// likewise kml and log.
			nPos = strFileName.lastIndexOf('.');
			if (nPos >= 0)
				strFileName = strFileName.substring(0, nPos) + ".srt";
			MoveOneFile(cContext, strOldFolder + strFileName, strFolderTo + strFileName);
			
			if (nPos >= 0)
				strFileName = strFileName.substring(0, nPos) + ".kml";
			MoveOneFile(cContext, strOldFolder + strFileName, strFolderTo + strFileName);
			 
			if (nPos >= 0)
				strFileName = strFileName.substring(0, nPos) + ".log";
			MoveOneFile(cContext, strOldFolder + strFileName, strFolderTo + strFileName);
		}
		catch (Exception E3)
		{
		}
	}
	
	public static boolean CopyToFolderFile(String strFolderTo, String strFileName)
	{
		boolean bResult = false;
		try
		{
			if (strFolderTo.lastIndexOf('/') != strFolderTo.length()-1)
				strFolderTo += '/';
	
			File cFile = new File(strFileName);
			String strFolderFrom = cFile.getAbsolutePath().replace(cFile.getName(), "");
			String strNewName = strFolderTo + cFile.getName();
			try
			{
				// exec starts cp without waiting for it, so only an exception from launching
				// triggers the su retry, and a true result means the commands were started, not
				// that the copies finished.
				Runtime.getRuntime().exec(new String[] {"cp", strFileName, strNewName});
			}
			catch (Exception E)
			{
				Runtime.getRuntime().exec(new String[] {"su", "cp", strFileName, strNewName});
			}
			 
			int nPos = strFileName.lastIndexOf('.');
			try
			{
				if (nPos >= 0)
					strFileName = strFileName.substring(0, nPos) + ".srt";
				cFile = new File(strFolderFrom + strFileName);
				// strFileName is still the full source path, so getName strips the folders to form
				// the destination.
				strNewName = strFolderTo + new File(strFileName).getName();
				Runtime.getRuntime().exec(new String[] {"cp", strFileName, strNewName});
			}
			catch (Exception E)
			{
				Runtime.getRuntime().exec(new String[] {"su", "cp", strFileName, strNewName});
			}
			
			try
			{
				if (nPos >= 0)
					strFileName = strFileName.substring(0, nPos) + ".kml";
				cFile = new File(strFolderFrom + strFileName);
				strNewName = strFolderTo + new File(strFileName).getName();
				Runtime.getRuntime().exec(new String[] {"cp", strFileName, strNewName});
			}
			catch (Exception E)
			{
				Runtime.getRuntime().exec(new String[] {"su", "cp", strFileName, strNewName});
			}
			
			try
			{
				if (nPos >= 0)
					strFileName = strFileName.substring(0, nPos) + ".log";
				cFile = new File(strFolderFrom + strFileName);
				strNewName = strFolderTo + new File(strFileName).getName();
				Runtime.getRuntime().exec(new String[] {"cp", strFileName, strNewName});
			}
			catch (Exception E)
			{
				Runtime.getRuntime().exec(new String[] {"su", "cp", strFileName, strNewName});
			}
			bResult = true;
		}
		catch (Exception E2)
		{
		}
		return(bResult);
	}
	
	public static void MakeToast(Context cContext, int nTextID, int nDuration)
	{
		try
		{
			// Inflates the custom toast layout; if any step throws, a standard text toast is shown
			// instead, and a failure there is ignored.
			LayoutInflater inflater = (LayoutInflater)cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			View layout = inflater.inflate(R.layout.toast, null);
			TextView text = (TextView)layout.findViewById(R.id.text);
			text.setText(nTextID);
			Toast toast =  new Toast(cContext.getApplicationContext());
			toast.setDuration(nDuration);
			toast.setView(layout);
			toast.show();
		}
		catch (Exception E)
		{
			try
			{
				Toast.makeText(cContext.getApplicationContext(), nTextID, nDuration).show();
			}
			catch (Exception E2)
			{
			}
		}
	}
	
	public static void UpdateLocale(Context cContext, int nLocale)
	{
		// The Configuration returned here is changed in place before updateConfiguration applies
		// it.
		Resources cRes = cContext.getResources();
		Configuration cConfig = cRes.getConfiguration();
		// Codes 1 to 5 choose English, German, French, Swedish ("sv") and Russian ("ru"); any
		// other value keeps the current locale but still reapplies the configuration.
		switch (nLocale)
		{
		case 1:
			cConfig.locale =  Locale.ENGLISH;
			break;
		case 2:
			cConfig.locale =  Locale.GERMAN;
			break;
		case 3:
			cConfig.locale =  Locale.FRENCH;
			break;
		case 4:
			cConfig.locale =  new Locale("sv");
			break;
		case 5:
			cConfig.locale =  new Locale("ru");
			break;
		}
		cRes.updateConfiguration(cConfig, cRes.getDisplayMetrics());
	}
}
