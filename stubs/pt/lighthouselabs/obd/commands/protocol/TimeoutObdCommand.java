/* Stand-in for the old pt.lighthouselabs OBD library: ELM327 setup through obd-java-api. */
package pt.lighthouselabs.obd.commands.protocol;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class TimeoutObdCommand extends ObdCommand {
	public TimeoutObdCommand(int nTimeout)
	{
		super(new com.github.pires.obd.commands.protocol.TimeoutCommand(nTimeout));
	}
}
