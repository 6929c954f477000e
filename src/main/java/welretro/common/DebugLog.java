/*
 * Appends timestamped lines to debug.log in the folder given by CFilesHelper.getFolder, swallowing
 * every error. On folders flagged by IsKitKatWrite, a KitKatFile append is tried first; otherwise
 * a FileWriter in append mode is used.
 */
package welretro.common;

import android.content.Context;
import android.os.Environment;
import android.text.format.Time;

import java.io.FileWriter;

public class DebugLog
{
	private static KitKatFile	m_cKKHelper = null;
	public static void WriteDebug(Context cContext,String strDebug)
	{
    	try
    	{
	    	Time cTime = new Time();
	    	cTime.setToNow();
	    	String strFolder = CFilesHelper.getFolder(cContext);
	    	String strFileName = strFolder + "/debug.log";
	    	
	    	// Time.month counts from 0, hence the 1+; the time fields are zero-padded to two
	    	// digits, the date fields are not, and each line ends with CRLF.
	    	String strMessage = String.format("%d/%d/%d %02d:%02d:%02d ",cTime.monthDay,1+cTime.month,cTime.year,cTime.hour, cTime.minute, cTime.second)+strDebug+"\r\n";
	    	if (IsKitKatWrite(strFolder) && TryKitKatWrite(cContext,strFileName,strMessage))
	    	{
	    	}
	    	else
	    	{
				FileWriter cFile = new FileWriter(strFileName, true);
				cFile.append(strMessage);
				cFile.close();
	    	}
	    	
    	}
		catch (Exception ex)
    	{
    	}		
	}
	private static boolean TryKitKatWrite(Context cContext,String strFileName,String strDebug)
	{
		try
		{
			if (m_cKKHelper == null)
			{
				// The helper is created once on first use and shared by all later calls.
				m_cKKHelper = new KitKatFile(cContext.getContentResolver());
			}
			FileWriter cFile = new FileWriter(m_cKKHelper.append(strFileName));
			cFile.append(strDebug);
			cFile.close();
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	public  static boolean IsKitKatWrite(String strFolder)
	{
		// True only above SDK 18, and only for paths outside both the app's data folder and the
		// primary storage.
		return InvokeHelper.getSDKVersion() > 18 && strFolder.indexOf("/Android/data/welretro.VideoReg")==-1 && strFolder.indexOf(Environment.getExternalStorageDirectory().getAbsolutePath())==-1;
	}
}
