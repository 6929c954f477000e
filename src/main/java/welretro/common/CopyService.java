/*
 * Moves files in the background as a foreground service. Each copy intent carries a source and a
 * destination path, which are queued on a single worker thread created on demand under the service
 * lock. The worker copies each file through a KitKatFile write stream and deletes the source. When
 * the queue runs dry, the worker clears itself, stops the service and leaves the foreground.
 * Foreground methods are looked up by reflection, so both startForeground and the older
 * setForeground are served.
 */
package welretro.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import welretro.VideoReg.MainWindow;
import welretro.VideoReg.R;

public class CopyService extends Service
{
	public static String	ACTION_COPYFILES = "welretro.CopyService.CopyFile";
	private Method	mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * The argument arrays are reused on every reflective call rather than allocated each time.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	private CWorkThread m_cWorkThread = null;

    private static final Class<?>[] mSetForegroundSignature = new Class[] {
        boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class};

	/**
	 * Exceptions from the reflective call are dropped, so a failed foreground change goes
	 * unreported.
	 */
	void invokeMethod(Method method, Object[] args)
	{
		try {
            method.invoke(this, args);
        } catch (Exception e) {
        }
	}
    void startForegroundCompat(int id, Notification notification)
    {
        // Uses startForeground when onCreate found it; otherwise onCreate guarantees that
        // setForeground exists, or it would have thrown.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }
    void stopForegroundCompat(int id)
    {
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (Exception e) {
                Log.w("ApiDemos", "Unable to invoke stopForeground", e);
            }
            return;
        }
        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }
    @Override
    public void onCreate()
    {
        // Both lookups share one try, so startForeground and stopForeground are either both set or
        // both null.
        try {
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (Exception e) {
            mStopForeground = mStartForeground = null;
        }
        try {
            mSetForeground = getClass().getMethod("setForeground",
                    mSetForegroundSignature);
        } catch (Exception e) {
            // Without setForeground, startForeground alone is enough.
            if (mStartForeground == null)
                throw new IllegalStateException(
                    "OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }

    public IBinder onBind(Intent intent)
    {
        return null;
    }
    public void onStart(Intent intent, int startId)
    {
    	Log.e("Record service","onStart");
        if (intent != null)
        {
        	handleCommand(intent);
        }
    }
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
        	handleCommand(intent);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }
    public void handleCommand(Intent intent)
    {
		if (intent != null)
		{
			String strAction = intent.getAction();

			if (strAction.equalsIgnoreCase(ACTION_COPYFILES))
			{
				String strInFile = intent.getStringExtra("Old file");
				String strOutFile = intent.getStringExtra("New file");

					synchronized (this)
					{
						// Only one worker exists at a time; a request that arrives while it runs
						// just adds to its queue.
						if (m_cWorkThread == null)
						{
							m_cWorkThread = new CWorkThread();
							m_cWorkThread.start();
						}
						// The new worker looks at its queue only under this lock, so it finds the file.
						m_cWorkThread.AddFile(strInFile,strOutFile);
					}
			}
            else
            if (m_cWorkThread == null)
            {
		   		// Any other action stops the service, but only when no worker is running.
		   		stopSelf();
            }
		}
    }

private class CWorkThread extends Thread
{
	private	Vector<String>	m_strArInFiles = new Vector<String>();
	private	Vector<String>	m_strArOutFiles = new Vector<String>();
	/**
	 * Each worker owns its own helper and a 512 KiB (524288 byte) buffer that is reused for every
	 * file.
	 */
	private KitKatFile	m_cKKHelper = new KitKatFile(getApplicationContext().getContentResolver());
	private byte[]			m_byArBuffer = new byte[512*1024];

	public CWorkThread()
	{

	}
	public synchronized int getCount()
	{
		return m_strArInFiles.size();
	}
	public synchronized void AddFile(String strInFile,String strOutFile)
	{
		// A source that is already queued is ignored, so its first destination wins; both vectors
		// are always changed together, which keeps them index-aligned.
		if (m_strArInFiles.indexOf(strInFile) == -1)
		{
			m_strArInFiles.add(strInFile);
			m_strArOutFiles.add(strOutFile);
		}
	}
	public void run()
	{

		while (HasFiles())
		{
			// The notification is refreshed before every file, which also keeps the service in the
			// foreground.
			UpdateNotifications();

			String strInFile = m_strArInFiles.get(0);
			String strOutFile = m_strArOutFiles.get(0);
			try
			{
				BufferedOutputStream cWriteStream = new BufferedOutputStream(m_cKKHelper.writeStream(strOutFile));
				BufferedInputStream  cReadStream  = new BufferedInputStream(new FileInputStream(strInFile));
				
				while (true)
				{
					// read fills up to the buffer size and returns -1 at end of input; only nRead
					// bytes are written.
					int nRead = cReadStream.read(m_byArBuffer);
					if (nRead == -1) break;
					cWriteStream.write(m_byArBuffer,0,nRead);
				}
				cWriteStream.close();
				cReadStream.close();
				
				// The source is deleted only after both streams have closed without error, which
				// turns the copy into a move.
				m_cKKHelper.delete(strInFile);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// The head entry is removed whether or not the copy failed, so a failing file is
			// dropped rather than retried.
			m_strArInFiles.remove(0);
			m_strArOutFiles.remove(0);
		}
		stopSelf();

    	// Uses the same id as UpdateNotifications, so the move notification is the one removed.
    	stopForegroundCompat(R.string.MoveFiles);
	}
	/**
	 * The empty queue is found and the worker let go in one step, under the lock that
	 * handleCommand holds while it adds a file, so no file joins a worker that is exiting.
	 */
	private boolean HasFiles()
	{
		synchronized (CopyService.this)
		{
			if (m_strArInFiles.size() > 0) return true;
			m_cWorkThread = null;
			return false;
		}
	}
    private void UpdateNotifications()
    {
    	Resources cRes = getResources();
    	String strText = cRes.getString(R.string.MoveFiles);
    	Notification	cNote = new Notification(R.drawable.icon,strText,
    				System.currentTimeMillis());

    	Intent notificationIntent = new Intent(CopyService.this, MainWindow.class);
    	PendingIntent contentIntent = PendingIntent.getActivity(CopyService.this, 0,
    									notificationIntent, 0);
    	// FLAG_ONLY_ALERT_ONCE keeps repeated refreshes from alerting again; tapping the
    	// notification opens MainWindow.
    	cNote.flags = Notification.FLAG_ONLY_ALERT_ONCE;
    	cNote.setLatestEventInfo(CopyService.this,
    								cRes.getString(R.string.app_name), strText, contentIntent);
    	startForegroundCompat(R.string.MoveFiles,cNote);
    }
}

}
