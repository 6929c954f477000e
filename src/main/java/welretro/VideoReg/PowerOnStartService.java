/*
 * Started when power is connected. It listens to every accelerometer but acts only on the first
 * reading: it unregisters, and if the x value exceeds both y and z it starts BackGroundService
 * with the car-dock entry action. It then stops itself whatever the reading was.
 */
package welretro.VideoReg;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import java.util.List;

import welretro.common.BackGroundService;

public class PowerOnStartService extends Service implements SensorEventListener
{
	private SensorManager m_cManager=null;

	//---------------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	//---------------------------------------------------------------------------
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {  }

	//---------------------------------------------------------------------------
	@Override
	public void onStart(Intent intent, int startId)
	{
		m_cManager=(SensorManager)getSystemService(SENSOR_SERVICE);
		List<Sensor> cArSensors=m_cManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		for(int n=0;n<cArSensors.size();n++)
		{
			m_cManager.registerListener(this, cArSensors.get(n), SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		m_cManager.unregisterListener(this);
		// For example, values 9.5, 0.3 and 1.0 pass, while a device lying flat with z near 9.8
		// does not.
		if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER&&
				event.values[0]>event.values[1]&&
				event.values[0]>event.values[2])
		{
			try
			{
				Intent cIntent=new Intent();
				cIntent.setClass(this, BackGroundService.class);
				cIntent.setAction(BackGroundService.ACTION_ENTERCARDOCK);
				startService(cIntent);
			} catch(Exception ex) {}
		}
		stopSelf();
	}
}
