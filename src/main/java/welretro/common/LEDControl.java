package welretro.common;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Drives a LED through its sysfs brightness file (m_strLEDName) while recording, and runs root
 * shell commands through one kept "su" process. A file that the app cannot write is written
 * through su instead.
 */
public class LEDControl {
	public static boolean m_bUseLEDControl = false;
	/** Full path of the LED brightness file, "" when none is known. */
	public static String m_strLEDName = "";
	public static String m_strDefaultLEDName = "";
	/** -1: no LED; Integer.MAX_VALUE: the brightness file at m_strLEDName. */
	public static int m_nModel = -1;
	public static int BRIGHTNESS = 255;

	private static boolean m_bLEDOn = false;
	private static Process m_cSUProcess = null;
	private static DataOutputStream m_cSUStream = null;

	/**
	 * Switches the LED on and off on each call while recording, and off when not recording.
	 */
	public static void LEDBlink(boolean bRecording)
	{
		if (!m_bUseLEDControl || m_nModel == -1)
			return;
		if (bRecording && !m_bLEDOn)
			TurnLEDOn(BRIGHTNESS, m_strLEDName);
		else
			TurnLEDOff();
	}

	public static void TurnLEDOff()
	{
		TurnLEDOff(m_strLEDName);
	}

	public static void TurnLEDOff(String strPath)
	{
		m_bLEDOn = false;
		WriteValue(strPath, 0);
	}

	public static void TurnLEDOn(int nBrightness, String strPath)
	{
		m_bLEDOn = true;
		WriteValue(strPath, nBrightness);
	}

	/**
	 * Reads max_brightness beside the brightness file; 255 when it cannot be read.
	 */
	public static int GetMaximalBrightness(String strPath)
	{
		try
		{
			File cMax = new File(new File(strPath).getParentFile(), "max_brightness");
			BufferedReader cReader = new BufferedReader(new FileReader(cMax));
			try
			{
				int nMax = Integer.parseInt(cReader.readLine().trim());
				if (nMax > 0)
					return nMax;
			}
			finally
			{
				cReader.close();
			}
		}
		catch (Exception e)
		{
		}
		return 255;
	}

	/**
	 * Lets the app write the brightness file.
	 */
	public static void MakeLEDAvailable()
	{
		if (m_strLEDName.length() > 0 && !new File(m_strLEDName).canWrite())
			MakeSUCommand("chmod 666 " + m_strLEDName);
	}

	public static synchronized void MakeSUCommand(String strCommand)
	{
		try
		{
			if (m_cSUProcess == null)
			{
				m_cSUProcess = Runtime.getRuntime().exec("su");
				m_cSUStream = new DataOutputStream(m_cSUProcess.getOutputStream());
			}
			m_cSUStream.writeBytes(strCommand.endsWith("\n") ? strCommand : strCommand + "\n");
			m_cSUStream.flush();
		}
		catch (Exception e)
		{
			CloseSU();
		}
	}

	public static synchronized void CloseSU()
	{
		try
		{
			if (m_cSUStream != null)
			{
				m_cSUStream.writeBytes("exit\n");
				m_cSUStream.flush();
			}
		}
		catch (Exception e)
		{
		}
		if (m_cSUProcess != null)
			m_cSUProcess.destroy();
		m_cSUProcess = null;
		m_cSUStream = null;
	}

	private static void WriteValue(String strPath, int nValue)
	{
		if (strPath == null || strPath.length() == 0)
			return;
		try
		{
			FileWriter cWriter = new FileWriter(strPath);
			cWriter.write(String.valueOf(nValue));
			cWriter.close();
		}
		catch (Exception e)
		{
			MakeSUCommand("echo " + nValue + " > " + strPath);
		}
	}
}
