/*
 * Stand-in for the old pt.lighthouselabs OBD library, which no registry serves: each command
 * hands on to the same command of com.github.pires obd-java-api, which speaks the ELM327
 * protocol.
 */
package pt.lighthouselabs.obd.commands;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class ObdCommand {
	/** Milliseconds to wait after sending a command before its answer is read. */
	public static int m_nReadDelay = 0;

	protected final com.github.pires.obd.commands.ObdCommand m_cCommand;

	protected ObdCommand(com.github.pires.obd.commands.ObdCommand cCommand)
	{
		m_cCommand = cCommand;
	}

	/** Sends the command and reads its answer; false when that failed. */
	public boolean run(InputStream cIn, OutputStream cOut)
	{
		try
		{
			m_cCommand.setResponseTimeDelay((long)m_nReadDelay);
			m_cCommand.run(cIn, cOut);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
