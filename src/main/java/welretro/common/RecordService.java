/*
 * Builds and shows the app's recording status notification and keeps the service in the foreground
 * while a start or stop record command is being handled. onCreate resolves the foreground API by
 * reflection, either the startForeground/stopForeground pair or the setForeground fallback, and
 * the compat wrappers call whichever was found. Every start intent goes through handleCommand,
 * which picks between a foreground notification and a plain notification followed by stopSelf.
 * UpdateRemoteViews reads the camera state from the application object and chooses the icon, text
 * and button actions to match.
 */
package welretro.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.lang.reflect.Method;

import welretro.VideoReg.CRootApp;
import welretro.VideoReg.CameraView;
import welretro.VideoReg.MainWindow;
import welretro.VideoReg.R;

public class RecordService extends Service {
	
	public static String ACTION_STOPSERVICE = "welretro.RecordService.StopService";
	public static String ACTION_STARTRECORD = "welretro.RecordService.StartRecord";
	public static String ACTION_STOPRECORD = "welretro.RecordService.StopRecord";
	public static String ACTION_SHOWNOTIFICATION = "welretro.RecordService.ShowNotification";
	
	/**
	 * Parameter lists passed to getMethod in onCreate; they must match the Service method
	 * signatures exactly or the lookup throws.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };


	/**
	 * Filled once in onCreate. Either both start/stop methods are set and mSetForeground stays
	 * null, or both are null and mSetForeground is set.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;

	/**
	 * Argument arrays reused on every call and overwritten just before each invoke.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Any reflection failure is swallowed here, so a failed foreground switch leaves no trace in
	 * the log.
	 */
	void invokeMethod(Method method, Object[] args) {
	    try {
			method.invoke(this,args);
		} catch (Exception e) {
		}
	}

	/**
	    Wrappers that call startForeground() and stopForeground() through reflection when they are
	    available and fall back to setForeground() otherwise.
	*/
	void startForegroundCompat(int id, Notification notification)
	{
	    

		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			
			// The id becomes the notification id; UpdateRemoteViews passes R.string.app_name.
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;

	        invokeMethod(mStartForeground, mStartForegroundArgs);
			
			return;
		}
		else {
			// Reached only when startForeground was not found, so onCreate has already set
			// mSetForeground or thrown.
			mSetForegroundArgs[0] = Boolean.TRUE;
	        invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	/**
	 * The id argument is not used; stopForeground(true) also removes the foreground notification.
	 */
	void stopForegroundCompat(int id)
	{
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
	    	
			mStopForegroundArgs[0] = Boolean.TRUE;
			try
			{
				mStopForeground.invoke(this, mStopForegroundArgs);
			}
			catch (Exception e)
			{
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}
		}
		else {
			mSetForegroundArgs[0] = Boolean.FALSE;
	        invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	@Override
    public void onCreate() {
		try {
			// getMethod searches public methods, including those inherited from Service; if either
			// lookup fails, both fields are cleared below.
			mStartForeground = getClass().getMethod("startForeground",mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",mStopForegroundSignature);
			// Returning here skips the setForeground lookup, which leaves mSetForeground null.
			return;
		}
		catch (Exception e) {
			mStopForeground = null;
			mStartForeground = null;
		}
		try {
			// Reached only when the startForeground pair is unavailable; if setForeground is also
			// missing, the service cannot go foreground, so creation fails.
			mSetForeground = getClass().getMethod("setForeground",mSetForegroundSignature);
		}
		catch (Exception e) {
			//In this case the service will never start :(
			throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
		}
    }

	
	@Override
	public IBinder onBind(Intent arg0) {
		// No binding; the service is driven only by start intents.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		
		Log.e("Record service","onStart");
		
		// The intent can be null when the system restarts the service.
		if (intent!=null)
			handleCommand(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent!=null)
			handleCommand(intent);
		// START_NOT_STICKY: a killed service is not recreated unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}
	
    public void handleCommand(Intent intent)
    {
    	
    	if (intent!=null)
    	{
    	
	    	String strAction = intent.getAction();
			
			if (strAction==null)
			{
				Log.e("Record service","onStartCommand action is null");
			}
			else
			{
			
				Log.e("Record service","onStartCommand action="+strAction);
				
	    		// Actions are matched case-insensitively against the constants above.
	    		if (strAction.equalsIgnoreCase(ACTION_STOPSERVICE))
	    		{
	    			stopForegroundCompat(0);	    		
	    			stopSelf();
	    		}
		    	else
		    	{		    		
		    		// getCameraView(false) may return null; UpdateRemoteViews checks for null and
		    		// then shows the stopped state.
		    		CRootApp cApp = (CRootApp)getApplication();
		    		CameraView cCameraView = cApp.getCameraView(false);
		    		
					String strFileName = intent.getStringExtra("FileName");
		    			
		    		// Both start and stop rebuild the same foreground notification. Whether it
		    		// shows recording or stopped comes from cCameraView.IsStarted(), not from the
		    		// action.
		    		if (strAction.equalsIgnoreCase(ACTION_STARTRECORD)==true || strAction.equalsIgnoreCase(ACTION_STOPRECORD)==true)
		    		{
		    			UpdateRemoteViews(cCameraView,strFileName,false);
		    		}
		    		else
		    		{
		    			// Any other action, such as ACTION_SHOWNOTIFICATION, leaves the foreground
		    			// state, posts a plain notification and stops the service.
		    			stopForegroundCompat(0);
		    			UpdateRemoteViews(cCameraView,strFileName,true);
		    			stopSelf();
		    		}
		    	}
			}
    	}
    }

	@SuppressWarnings("deprecation")
    public void UpdateRemoteViews(CameraView cCameraView, String strFileName, boolean bOnlyNotification)
	{
    	Resources cRes = getResources();
    	RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
		String strText = cRes.getString(R.string.ToastRecordStarted); 
		// The icon and ticker set here are placeholders; both are overwritten below.
		Notification cNote = new Notification(R.drawable.camera, strText,System.currentTimeMillis());
    			    			    			
		// Recording state: the stop button, rescue and photo buttons are wired to
		// BackGroundService.
		if (cCameraView!=null && cCameraView.IsStarted()==true)
		{		
			// With Tasker enabled and FileName "a.mp4", the text becomes the started string
			// followed by " a.mp4".
			if (cCameraView!=null && cCameraView.m_bTaskerEnable==true && strFileName!=null)
			{
		       strText += " "+strFileName;
		    }
			
			if (cCameraView!=null && cCameraView.IsNightMode()==true)
			{
				cNote.icon = R.drawable.camerarecord_night;
				contentView.setImageViewResource(R.id.imageViewNote, R.drawable.camerarecord_night);
		    }
		    else
		    {
		    	cNote.icon = R.drawable.camerarecord;
		    	contentView.setImageViewResource(R.id.imageViewNote, R.drawable.camerarecord);
		    }
			
			contentView.setImageViewResource(R.id.ImageButtonRescue, R.drawable.rescue);
			contentView.setImageViewResource(R.id.ImageButtonStartStop, R.drawable.stop);
		    
			Intent stopIntent = new Intent();
			stopIntent.setAction(BackGroundService.ACTION_STOPRECORD);
			stopIntent.setClass(this, BackGroundService.class);
		    // Each PendingIntent uses request code 0 and flags 0. They still stay distinct because
		    // their actions differ, and intent matching compares actions.
		    PendingIntent pendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
		    contentView.setOnClickPendingIntent(R.id.ImageButtonStartStop, pendingIntent);
		    
		    Intent rescueIntent = new Intent();
		    rescueIntent.setAction(BackGroundService.ACTION_RESCUEVIDEO);
		    rescueIntent.setClass(this, BackGroundService.class);
		    pendingIntent = PendingIntent.getService(this, 0, rescueIntent, 0);
		    contentView.setOnClickPendingIntent(R.id.ImageButtonRescue, pendingIntent);

		    Intent photoIntent = new Intent();
		    photoIntent.setAction(BackGroundService.ACTION_CAPTUREPHOTO);
		    photoIntent.setClass(this, BackGroundService.class);
		    pendingIntent = PendingIntent.getService(this, 0, photoIntent, 0);
		    contentView.setOnClickPendingIntent(R.id.ImageButtonPhoto, pendingIntent);
		}
		else
		{
	        // Stopped state, or no camera view: the start button and a show-main-window button
	        // replace stop and rescue.
	        strText = cRes.getString(R.string.ToastRecordStopped);
	    	
	        if (cCameraView!=null && cCameraView.IsNightMode()==true)
			{
	        	cNote.icon = R.drawable.camera_night;
	        	contentView.setImageViewResource(R.id.imageViewNote, R.drawable.camera_night);
		    }
		    else
		    {
		    	cNote.icon = R.drawable.camera;
		    	contentView.setImageViewResource(R.id.imageViewNote, R.drawable.camera);
		    }
		                
		    contentView.setImageViewResource(R.id.ImageButtonRescue, R.drawable.show);
			contentView.setImageViewResource(R.id.ImageButtonStartStop, R.drawable.record);
		    
			Intent startIntent = new Intent();
			startIntent.setClass(this, BackGroundService.class);
			startIntent.setAction(BackGroundService.ACTION_STARTRECORD);
		    PendingIntent pendingIntent = PendingIntent.getService(this, 0, startIntent, 0);
		    contentView.setOnClickPendingIntent(R.id.ImageButtonStartStop, pendingIntent);
		    
		    Intent showIntent = new Intent();
		    showIntent.setAction(BackGroundService.ACTION_SHOWMAINWINDOW);
		    showIntent.setClass(this, BackGroundService.class);
		    pendingIntent = PendingIntent.getService(this, 0, showIntent, 0);
		    contentView.setOnClickPendingIntent(R.id.ImageButtonRescue, pendingIntent);
		    
		    Intent photoIntent = new Intent();
		    photoIntent.setAction(BackGroundService.ACTION_CAPTUREPHOTO);
		    photoIntent.setClass(this, BackGroundService.class);
		    pendingIntent = PendingIntent.getService(this, 0, photoIntent, 0);
		    contentView.setOnClickPendingIntent(R.id.ImageButtonPhoto, pendingIntent);
		}
		
		cNote.when = System.currentTimeMillis();	        	
		cNote.tickerText = strText;
		contentView.setTextViewText(R.id.textViewNote, strText);
		cNote.contentView = contentView;
		Intent notificationIntent = new Intent(this, MainWindow.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		// Ongoing and no-clear, so the user cannot swipe the notification away.
		cNote.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		cNote.contentIntent = contentIntent;
		try {
		    // The priority field is set by reflection. Where the field does not exist, the
		    // exception is ignored and the default priority stays.
		    cNote.getClass().getField("priority").set(cNote, Notification.PRIORITY_MAX);
		}catch (Exception ex){};
		
		if (bOnlyNotification==true)
		{
			// The photo button is hidden when the service is about to stop itself.
			contentView.setViewVisibility(R.id.ImageButtonPhoto, View.GONE);
			
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    		// Uses the same id as startForegroundCompat, so this replaces the foreground
    		// notification instead of adding a second one.
    		nm.notify(R.string.app_name, cNote);
		}
		else
		{
			contentView.setViewVisibility(R.id.ImageButtonPhoto, View.VISIBLE);	    			    
			// The photo button stays visible while the service runs in the foreground.
			startForegroundCompat(R.string.app_name,cNote);
		}
	}	
}
