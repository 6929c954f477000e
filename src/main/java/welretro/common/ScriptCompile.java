package welretro.common;

import android.content.Context;

import java.io.File;

/**
 * Makes the default camera script and finds the LED brightness file for this device.
 */
public class ScriptCompile {
	/** Brightness files of flash or torch LEDs, the first that exists is taken. */
	private static final String[] LED_PATHS = {
		"/sys/class/leds/flashlight/brightness",
		"/sys/class/leds/torch-light/brightness",
		"/sys/class/leds/torch-light0/brightness",
		"/sys/class/leds/led:flash_torch/brightness",
		"/sys/class/leds/spotlight/brightness",
		"/sys/class/leds/button-backlight/brightness"
	};

	/**
	 * [0] the default camera script: ';'-separated key=value camera parameters, with the
	 * %pref_width%, %pref_height%, %video_width% and %video_height% placeholders;
	 * [1] the LED brightness file, or "".
	 */
	public String[] MakeScript(Context cApp, String strManufacturer, String strModel)
	{
		String strScript = "preview-size=%pref_width%x%pref_height%;video-size=%video_width%x%video_height%";
		String strLED = "";
		for (String strPath : LED_PATHS)
		{
			if (new File(strPath).exists())
			{
				strLED = strPath;
				break;
			}
		}
		return new String[] { strScript, strLED };
	}
}
