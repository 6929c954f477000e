/*
 * Stand-in for the car's ELM327 OBD adapter, a device: it reads the commands that the app sends
 * over the adapter's serial link, answers the AT setup commands with OK and the speed PID
 * (01 0D) with the speed it is given, or NO DATA while it has none.
 */
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Elm327 extends Thread {
	private final InputStream m_cCommands;
	private final OutputStream m_cAnswers;
	private volatile int m_nSpeed;

	/** cCommands: what the app writes; cAnswers: what the app reads. A speed below 0 is none. */
	public Elm327(InputStream cCommands, OutputStream cAnswers, int nSpeedKmh)
	{
		m_cCommands = cCommands;
		m_cAnswers = cAnswers;
		m_nSpeed = nSpeedKmh;
		setDaemon(true);
		start();
	}

	public void SetSpeed(int nSpeedKmh)
	{
		m_nSpeed = nSpeedKmh;
	}

	@Override
	public void run()
	{
		try
		{
			StringBuilder cCommand = new StringBuilder();
			int nChar;
			while ((nChar = m_cCommands.read()) != -1)
			{
				if (nChar != '\r')
				{
					cCommand.append((char)nChar);
					continue;
				}
				String strCommand = cCommand.toString().replace(" ", "").toUpperCase();
				cCommand.setLength(0);
				String strAnswer;
				if (strCommand.startsWith("AT"))
					strAnswer = "OK";
				else if (strCommand.equals("010D"))
					strAnswer = m_nSpeed < 0 ? "NO DATA" : String.format("41 0D %02X", Math.min(m_nSpeed, 255));
				else
					strAnswer = "?";
				m_cAnswers.write((strAnswer + "\r\r>").getBytes("US-ASCII"));
				m_cAnswers.flush();
			}
		}
		catch (IOException e)
		{
			// the link is closed
		}
	}
}
