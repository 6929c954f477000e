/*
 * Starts app services in response to system broadcasts, each gated by a boolean in the private
 * "Common" preferences, all off by default. A car dock event in the car state starts
 * BackGroundService, a power connection starts PowerOnStartService, and boot completion asks
 * RecordService to show its notification. When "Debug.log" is set, dock states and start requests
 * are written through DebugLog.
 */
package welretro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import welretro.VideoReg.PowerOnStartService;

public class CarDockReceiver extends BroadcastReceiver
{
	public void onReceive (Context context, Intent intent)
	{
    	if (intent != null)
    	{
    		String strAction = intent.getAction();
    		SharedPreferences cPrefs = context.getSharedPreferences("Common",Context.MODE_PRIVATE);
    		boolean bDebugLog = cPrefs.getBoolean("Debug.log",false);
    		if (strAction.equalsIgnoreCase(Intent.ACTION_DOCK_EVENT))
    		{
    			Bundle cExtras = intent.getExtras();
    			if (cExtras != null && bDebugLog)
    			{
   			    	// The raw dock state is logged before it is checked, so non-car states are
   			    	// recorded too.
   			    	DebugLog.WriteDebug(context,String.format("Intent.EXTRA_DOCK_STATE==%d",cExtras.getInt(Intent.EXTRA_DOCK_STATE)));
    			}
    			// Missing extras or any dock state other than car only write a debug line.
    			if (cExtras != null && cExtras.getInt(Intent.EXTRA_DOCK_STATE) == Intent.EXTRA_DOCK_STATE_CAR)
    			{
    				if (cPrefs.getBoolean("Start on enter cardock",false))
    				{
    					try
    					{
	    					Intent cIntent = new Intent();
	    					cIntent.setClass(context,BackGroundService.class);
	    					cIntent.setAction(BackGroundService.ACTION_ENTERCARDOCK);
	    					context.startService(cIntent);
			    			if (bDebugLog)
			    			{
			    				DebugLog.WriteDebug(context,"Start service action = " + BackGroundService.ACTION_ENTERCARDOCK);
			    			}
    					}
    					catch (Exception ex)
    					{
    					}
    				}
    			}
    			else
    			{
    				if (bDebugLog)
    				{
    					DebugLog.WriteDebug(context,"start on cardock action failed (invalid dock state)");
    				}
    			}
    		}
    		else
    		{
    			if (strAction.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED))
    			{
    				if (cPrefs.getBoolean("Start on power on",false))
    				{
    					try
    					{
	    					Intent cIntent = new Intent();
	    					cIntent.setClass(context,PowerOnStartService.class);
	    					// PowerOnStartService receives the same enter-cardock action as the
	    					// dock path.
	    					cIntent.setAction(BackGroundService.ACTION_ENTERCARDOCK);
	    					context.startService(cIntent);
			    			if (bDebugLog)
			    			{
			    				DebugLog.WriteDebug(context,"Start service action = " + BackGroundService.ACTION_ENTERCARDOCK);
			    			}
    					}
    					catch (Exception ex)
    					{
    					}
    				}
    			}
       			// Checked separately from the power branch; one action cannot match both.
       			if (strAction.equals("android.intent.action.BOOT_COMPLETED"))
    			{
       				if (cPrefs.getBoolean("Show notification at boot", false))
    				{
	        			try
	        			{
	        				Intent cIntent = new Intent();
	    					cIntent.setClass(context, RecordService.class);
	    					cIntent.setAction(RecordService.ACTION_SHOWNOTIFICATION);
	    					context.startService(cIntent);
	        			}
	        			catch (Exception ex)
	        			{
	        				Log.e("Record service","Error = " + ex.getMessage() + " " + ex.toString());
	        			}
    				}
    			}
    		}
    	}
	}
}
