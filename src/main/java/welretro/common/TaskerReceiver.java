/*
 * Turns broadcast actions from an automation app into start commands for BackGroundService. It
 * does this only while the "Tasker receiver enabled" preference in the "Common" store is true, and
 * that preference defaults to true. Each recognised action is compared case-insensitively,
 * forwarded as the matching BackGroundService action and followed by abortBroadcast. Stop record
 * and the settings import/export also copy extras, and the other actions go through
 * StartBackGroundService.
 */
package welretro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class TaskerReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		if (intent!=null)
		{
			
			// A missing preference counts as enabled, so the receiver works until it is switched
			// off.
			SharedPreferences sp = context.getSharedPreferences("Common", Context.MODE_PRIVATE);
	    	if (sp.getBoolean("Tasker receiver enabled", true)==true)
	    	{
				String strAction = intent.getAction();
				
				Log.e("TaskerReceiver",strAction);

				
				// The checks are independent ifs, but the action strings all differ, so at most
				// one branch runs.
				if (strAction.equalsIgnoreCase("welretro.VideoReg.StopRecord")==true)
				{
					try
					{
						Intent cIntent = new Intent();
						cIntent.setClass(context, BackGroundService.class);
						cIntent.setAction(BackGroundService.ACTION_STOPRECORD);
						// Forwarded with "Show main" false, unlike the other commands, which carry
						// no extras.
						cIntent.putExtra("Show main", false);
						context.startService(cIntent);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
					// abortBroadcast stops an ordered broadcast from reaching lower-priority
					// receivers once this one has handled it.
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.StartRecord")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_STARTRECORD);
					
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.RescueVideo")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_RESCUEVIDEO);
					
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.CapturePhoto")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_CAPTUREPHOTO);
					
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.ShowMainWindow")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_SHOWMAINWINDOW);
					
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.HideMainWindow")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_HIDEMAINWINDOW);
					
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.Exit")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_EXITPROGRAM);
					
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.SwitchCamera")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_SWITCHCAMERA);
					
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.GPSOn")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_GPSON);
					
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.GPSOff")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_GPSOFF);
					
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.MuteAudio")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_MUTEAUDIO);
					
					abortBroadcast();
				}
				
				if (strAction.equalsIgnoreCase("welretro.VideoReg.UnmuteAudio")==true)
				{
					StartBackGroundService(context, BackGroundService.ACTION_UNMUTEAUDIO);
					
					abortBroadcast();
				}
				
				// The "File name" extra is copied only when present, so the service receives no
				// key at all rather than a null value.
				if (strAction.equalsIgnoreCase("welretro.VideoReg.ImportSettings")==true)
				{
					String strFileName = intent.getStringExtra("File name");
					
					try
					{
						Intent cIntent = new Intent();
						cIntent.setClass(context, BackGroundService.class);
						cIntent.setAction(BackGroundService.ACTION_IMPORTSETTINGS);
						
						if (strFileName!=null)
						{
							cIntent.putExtra("File name", strFileName);
						}
						
						context.startService(cIntent);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
					abortBroadcast();
				}
				
				// Same extra handling as import, with the export action.
				if (strAction.equalsIgnoreCase("welretro.VideoReg.ExportSettings")==true)
				{
					String strFileName = intent.getStringExtra("File name");
					
					try
					{
						Intent cIntent = new Intent();
						cIntent.setClass(context, BackGroundService.class);
						cIntent.setAction(BackGroundService.ACTION_EXPORTSETTINGS);
						
						if (strFileName!=null)
						{
							cIntent.putExtra("File name", strFileName);
						}
						
						context.startService(cIntent);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
					abortBroadcast();
				}
	    	}
		}
	}
	
	/**
	 * Starts BackGroundService with only an action. A failure to start is printed and otherwise
	 * ignored, so the caller still aborts the broadcast.
	 */
	private static void StartBackGroundService(Context cContext, String strAction)
	{
		try
		{
			Intent cIntent = new Intent();
			cIntent.setClass(cContext, BackGroundService.class);
			cIntent.setAction(strAction);
			cContext.startService(cIntent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
