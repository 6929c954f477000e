/* Stand-in for the old pt.lighthouselabs OBD library: ELM327 setup through obd-java-api. */
package pt.lighthouselabs.obd.commands.protocol;

import pt.lighthouselabs.obd.commands.ObdCommand;
import pt.lighthouselabs.obd.enums.ObdProtocols;

public class SelectProtocolObdCommand extends ObdCommand {
	public SelectProtocolObdCommand(ObdProtocols eProtocol)
	{
		super(new com.github.pires.obd.commands.protocol.SelectProtocolCommand(
				com.github.pires.obd.enums.ObdProtocols.valueOf(eProtocol.name())));
	}
}
