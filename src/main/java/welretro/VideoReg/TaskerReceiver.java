/*
 * Receives broadcast intents and turns each recognized action name, compared case-insensitively,
 * into a start request for BackGroundService carrying the matching action constant. The
 * stop-record action also adds a "Show main" extra set to false. The import and export settings
 * actions copy an optional "File name" extra across. Any other action is only logged and starts
 * nothing.
 */
package welretro.VideoReg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import welretro.common.BackGroundService;

public class TaskerReceiver extends BroadcastReceiver {
 
	
	public TaskerReceiver() {
	}
 
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		// A null intent ends the call at once, so no service is started.
		if(arg1 == null) {
			return;
		}
		
		String strAction = arg1.getAction();
		
		Log.e("TaskerReceiver",strAction);
		
		// These are separate ifs rather than else-ifs, but every action string is different, so at
		// most one branch runs for a given intent.
		if(strAction.equalsIgnoreCase("welretro.VideoReg.StopRecord")) {
			try{ 
				// This case is built inline instead of through StartBackGroundService because it
				// needs the extra "Show main" flag.
				Intent cIntent = new Intent();
				cIntent.setClass(arg0, BackGroundService.class);
				cIntent.setAction(BackGroundService.ACTION_STOPRECORD);
				cIntent.putExtra("Show main", false);
				arg0.startService(cIntent);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		} 
		
		if(strAction.equalsIgnoreCase("welretro.VideoReg.StartRecord")) {
			StartBackGroundService(arg0,BackGroundService.ACTION_STARTRECORD);
		}
		
		if(strAction.equalsIgnoreCase("welretro.VideoReg.RescueVideo")) {
			StartBackGroundService(arg0,BackGroundService.ACTION_RESCUEVIDEO);
		}
		
		if(strAction.equalsIgnoreCase("welretro.VideoReg.CapturePhoto")) {
			StartBackGroundService(arg0,BackGroundService.ACTION_CAPTUREPHOTO);
		}
		
		
		if(strAction.equalsIgnoreCase("welretro.VideoReg.ShowMainWindow")) {
			StartBackGroundService(arg0,BackGroundService.ACTION_SHOWMAINWINDOW);
		}
		
		if(strAction.equalsIgnoreCase("welretro.VideoReg.HideMainWindow")) {
			StartBackGroundService(arg0,BackGroundService.ACTION_HIDEMAINWINDOW);
		}
		 
		if(strAction.equalsIgnoreCase("welretro.VideoReg.Exit")) {
			StartBackGroundService(arg0,BackGroundService.ACTION_EXITPROGRAM);
		}
		
		if(strAction.equalsIgnoreCase("welretro.VideoReg.SwitchCamera")) {
			StartBackGroundService(arg0,BackGroundService.ACTION_SWITCHCAMERA);
		}
		
		if(strAction.equalsIgnoreCase("welretro.VideoReg.GPSOn")) {
			StartBackGroundService(arg0,BackGroundService.ACTION_GPSON);
		}
		
		if(strAction.equalsIgnoreCase("welretro.VideoReg.GPSOff")) {
			StartBackGroundService(arg0,BackGroundService.ACTION_GPSOFF);
		}
		
		
		
		if(strAction.equalsIgnoreCase("welretro.VideoReg.ImportSettings")) {
			
			// The file name is optional. When the sender gives none, the service intent carries no
			// "File name" extra and the service has to handle that case.
			String strFileName = arg1.getStringExtra("File name");
			try{ 
				Intent cIntent = new Intent();
				cIntent.setClass(arg0, BackGroundService.class);
				cIntent.setAction(BackGroundService.ACTION_IMPORTSETTINGS );
				if(strFileName != null) {
					cIntent.putExtra("File name", strFileName);
				}
				arg0.startService(cIntent);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if(strAction.equalsIgnoreCase("welretro.VideoReg.ExportSettings")) {
			
			String strFileName = arg1.getStringExtra("File name");
			try{ 
				Intent cIntent = new Intent();
				cIntent.setClass(arg0, BackGroundService.class);
				cIntent.setAction(BackGroundService.ACTION_EXPORTSETTINGS);
				if(strFileName != null) {
					cIntent.putExtra("File name", strFileName);
				}
				arg0.startService(cIntent);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	
	 		
	}
	
	/**
	 * Builds an explicit intent for BackGroundService with only an action set. Any exception from
	 * startService is printed and swallowed, so a failed start never escapes from onReceive.
	 */
	private static void StartBackGroundService(Context cContext, String strAction) {
		
		try{ 
			Intent cIntent = new Intent();
			cIntent.setClass(cContext, BackGroundService.class);
			cIntent.setAction(strAction);
			cContext.startService(cIntent);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}	

}
