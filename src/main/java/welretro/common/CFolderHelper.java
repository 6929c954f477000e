/*
 * Picks, stores and creates the folder the app writes into. getFolder returns a cached path and
 * fills it on first use: above SDK 18, MakeDefaultFolder probes each storage root from
 * getAllExternalFolders and keeps the first root where a VideoReg or app data folder can be made;
 * otherwise the primary storage VideoReg folder is used. setFolder replaces the cached path and
 * creates it together with its fixed subfolders, optionally loosening permissions on its parent
 * directories first.
 */
package welretro.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import welretro.VideoReg.CameraView;

public class CFolderHelper
{
	/**
	 * Empty means no folder has been chosen yet; getFolder fills it lazily and setFolder
	 * overwrites it.
	 */
	private String	m_strFolder = "";

	// Flag for setting file write permission
	public boolean	m_bSetPermissions = false;

	public CFolderHelper()
	{
	}

	public String getFolder(Context cContext)
	{
		if (m_strFolder.length() == 0 && InvokeHelper.getSDKVersion() > 18)
		{
			m_strFolder = MakeDefaultFolder(cContext);
		}

		// Only reached with an empty path on SDK 18 and below, because MakeDefaultFolder starts
		// from a non-empty default and so always returns a path.
		if (m_strFolder.length() == 0)
		{
			m_strFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoReg";
		}
		return m_strFolder;
	}

	public static void CreateFolder(String strFolder)
	{
		try
		{
			File cFile = new File(strFolder);
			cFile.mkdirs();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// For paths IsKitKatWrite flags, the directory is also made through the shared CameraView
		// KitKat helper, and failures there are ignored.
		if (DebugLog.IsKitKatWrite(strFolder))
		{
	        try
	        {
 		   		CameraView.m_cKKHelper.mkdir(strFolder);
	        }
			catch (Exception ex)
			{
			}
		}
	}
	public void setFolder(String strFolder)
	{
		// When enabled, the parent directories of the new folder are changed before any folder is
		// created.
		if (m_bSetPermissions)
		{
			MakeWritePermissionsToFolder(strFolder);
		}
		m_strFolder = strFolder;
		Log.e("CFilesHelper","setFolder " + strFolder);
		CreateFolder(strFolder);
		CreateFolder(strFolder + "/Rescue");
		CreateFolder(strFolder + "/Temp");
		CreateFolder(strFolder + "/Converted");
		CreateFolder(strFolder + "/Snapshot");
	}

	private void MakeWritePermissionsToFolder(String strFolder)
	{
		int nStart = 0;
		while (true)
		{
			// The search starts one past the last slash found, so the leading slash yields no
			// empty prefix, and the final component is never changed. Example:
			// /mnt/sdcard/VideoReg/Sub gives /mnt, /mnt/sdcard and /mnt/sdcard/VideoReg, and only
			// the last of these gets chmod.
			int nPos = strFolder.indexOf('/',nStart + 1);
			if (nPos == -1 || nPos == strFolder.length() - 1) break;

			nStart = nPos;
			String strPath = strFolder.substring(0,nPos);
			if (!strPath.equalsIgnoreCase("/mnt") && !strPath.equalsIgnoreCase("/mnt/sdcard"))
			{
				Log.e("VideoReg","Setting permission to " + strPath);
				LEDControl.MakeSUCommand("chmod 777 " + strPath);
			}
		}
	}
	private ArrayList<String> getAllExternalFolders()
	{
		ArrayList<String>	strFolders = new ArrayList<String>();
		String state = Environment.getExternalStorageState();
		// SECONDARY_STORAGE, when set, is taken whole as the first candidate, ahead of the primary
		// storage.
		String strFolder = System.getenv("SECONDARY_STORAGE");
        if (strFolder != null && strFolder.length() > 0)
        {
        	strFolders.add(strFolder);
        }
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            File primaryExternalStorage = Environment.getExternalStorageDirectory();
            String strInternalSD = primaryExternalStorage.getAbsolutePath();
            String externalStorageRootDir = primaryExternalStorage.getParent();
            if (externalStorageRootDir == null)
            {
            	Log.e("VideoReg", "External Storage: " + primaryExternalStorage + "\n");
            }
            else
            {
            	// Siblings of the primary storage directory become further candidates; if the
            	// parent cannot be listed, the primary path is added instead.
            	File[] files = new File(externalStorageRootDir).listFiles();
            	if (files != null)
            	{
            		// readable, non-empty mount points next to the primary storage
            		for (File f : files)
            		{
            			File[] cArChildren = f.listFiles();
            			if (f.isDirectory() && f.canRead() && cArChildren != null && cArChildren.length > 0 && !f.getAbsolutePath().equalsIgnoreCase(strInternalSD))
            			{
            				strFolders.add(f.getAbsolutePath());
            			}
            		}
            	}
            	else
            	{
            		strFolders.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            	}
            }
        }
        // The primary storage path is always appended last, so the list is never empty and may
        // hold that path twice.
        strFolders.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		return strFolders;
	}
	public String MakeDefaultFolder(Context cContext)
	{
		String strRes = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoReg";

  		ArrayList<String> strFolders = getAllExternalFolders();

   		// Roots are tried in list order and the first one that yields an existing directory wins;
   		// if none does, the primary VideoReg default is returned.
   		for (int n=0;n<strFolders.size();n++)
   		{
	        	// VideoReg folder on this storage
			String strFolder = strFolders.get(n) + "/VideoReg";
	        CFolderHelper.CreateFolder(strFolder);
	    	File cFile = new File(strFolder);
			if (cFile.exists() && cFile.isDirectory())
			{
		        strRes = strFolder;
		        break;
			}
		
	        	// KitKat exception
	        if (InvokeHelper.getSDKVersion() > 18 )
	        {
				// Above SDK 18, the app's own data folder on the same root is tried when the
				// VideoReg folder there could not be made.
				strFolder = strFolders.get(n)+"/Android/data/"+cContext.getPackageName();
				CFolderHelper.CreateFolder(strFolder);
		    	cFile = new File(strFolder);
				if (cFile.exists() && cFile.isDirectory())
				{
					strRes = strFolder;
					break;
				}
	        	}
   			}
   		return strRes;
	}
}
