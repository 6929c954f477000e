/*
 * Listens for dock and power-connected broadcasts and, when the matching preference in "Common" is
 * on, starts a service with the car-dock entry action. A car dock event starts BackGroundService
 * directly. A power connection starts PowerOnStartService instead, which checks the accelerometer
 * before passing the start on. Errors from startService are swallowed, and when "Debug.log" is set
 * each step is written to the debug log.
 */
package welretro.VideoReg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import welretro.common.BackGroundService;
import welretro.common.DebugLog;

public class CarDockReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent!=null)
		{
			String strAction=intent.getAction();
			SharedPreferences prefs=context.getSharedPreferences("Common", Context.MODE_PRIVATE);
			boolean bDebugLog=prefs.getBoolean("Debug.log", false);
			if(strAction.equalsIgnoreCase(Intent.ACTION_DOCK_EVENT))
			{
				Bundle cExtras=intent.getExtras();
				if(cExtras!=null&&bDebugLog)
					DebugLog.WriteDebug(context, String.format("Intent.EXTRA_DOCK_STATE==%d", cExtras.getInt(Intent.EXTRA_DOCK_STATE)));
				// Only the car dock state starts anything; missing extras or any other dock state,
				// including undocking, fall through to the logging branch.
				if(cExtras!=null&&cExtras.getInt(Intent.EXTRA_DOCK_STATE)==Intent.EXTRA_DOCK_STATE_CAR)
				{
					if(prefs.getBoolean("Start on enter cardock", false))
					{
						try
						{
							Intent cIntent=new Intent();
							cIntent.setClass(context, BackGroundService.class);
							cIntent.setAction(BackGroundService.ACTION_ENTERCARDOCK);
							context.startService(cIntent);
							if(bDebugLog)
								DebugLog.WriteDebug(context, "Start service action = "+BackGroundService.ACTION_ENTERCARDOCK);
						} catch (Exception ex) {}
					}
				}else
				{
					if(bDebugLog)
						DebugLog.WriteDebug(context, "start on cardock action failed (invalid dock state)");
				}
			} else if(strAction.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED))
			{
				if(prefs.getBoolean("Start on power on", false))
				{
					try
					{
						Intent cIntent=new Intent();
						cIntent.setClass(context, PowerOnStartService.class);
						cIntent.setAction(BackGroundService.ACTION_ENTERCARDOCK);
						context.startService(cIntent);
						if(bDebugLog)
							DebugLog.WriteDebug(context, "Start service action = "+BackGroundService.ACTION_ENTERCARDOCK);
					} catch (Exception ex) {}
				}
			}
		}
	}
}
