/*
 * Started service that trims a folder to a size limit through the native helper, then ends its
 * process. The folder and byte limit arrive as intent extras; a limit of zero or less, or any
 * exception, skips the trim, but the process is still killed.
 */
package welretro.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AdjFldSizeService extends Service {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
    @Override
    public void onStart(Intent cIntent, int nStartId)
    {
    	Log.e("AdjFldSizeService service", "onStart");
    	if (cIntent != null)
    		handleCommand(cIntent);
    }

	@Override
	public int onStartCommand(Intent cIntent, int flags, int startId) {
    	Log.e("AdjFldSizeService service", "onStartCommand");
    	if (cIntent != null)
    		handleCommand(cIntent);
		// After a kill the system may restart the service with a null intent, which both entry
		// points guard against.
		return START_STICKY_COMPATIBILITY;
	}
    	
	public void handleCommand(Intent cIntent) {
		try
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			String strFolder = cIntent.getStringExtra("Folder");
			long lMaxSize = cIntent.getLongExtra("Max size", -1);
			if (lMaxSize > 0)
			{
		    	if (InvokeHelper.getSDKVersion() > 18)
		    	{
		    		 KitKatFile cKKFile = new KitKatFile(getContentResolver());
		    		 CFilesHelper.m_cNativeHelper.AdjustFolderSizeKK(cKKFile, strFolder, lMaxSize);
		    	}
		    	else
		    	{
		    		CFilesHelper.m_cNativeHelper.AdjustFolderSize(strFolder, lMaxSize);
		    	}
			}
		}
    	catch(Exception E)
    	{
    	}
   		stopSelf();
   		// Killing the process ends everything running in it, not just this service.
   		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
