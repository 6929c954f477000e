/* Stand-in for the old pt.lighthouselabs OBD library: the speed PID through obd-java-api. */
package pt.lighthouselabs.obd.commands;

import com.github.pires.obd.commands.SpeedCommand;

public class SpeedObdCommand extends ObdCommand {
	public SpeedObdCommand()
	{
		super(new SpeedCommand());
	}

	/** km/h */
	public float getMetricSpeed()
	{
		return ((SpeedCommand)m_cCommand).getMetricSpeed();
	}
}
