/*
 * Holds the overlay's appearance settings: speed text visibility, alignment, font, size and
 * colour, plus the overlay window's alignment, size selector and x/y shift. It moves them between
 * three forms that share the same key strings: SharedPreferences, a CRLF-separated key=value text
 * block, and a string map. ReadPrefs and WritePrefs work on preferences. ExportSettings produces
 * the text. ImportSettings reads a parsed map back through reflection, using field names.
 */
package welretro.VideoReg;

import android.content.SharedPreferences;
import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.HashMap;

public class COverlayItemSettings						
{
	/**
	 * Packed ARGB int with alpha 176, so the speed text is partly transparent by default.
	 */
	protected int m_nSpeedColor = Color.argb(176, 221, 0, 170);
	protected int m_nSpeedGravity = 1;
	protected String m_strSpeedFont = "lcd-u.ttf";
	protected int m_nSpeedFontSize = 7;
	protected boolean m_bShowSpeed = true;
    protected int m_nOverlayGravity = 1;
	/**
	 * A selector rather than the divisor itself. CRootApp maps 1..8 to divisors 2, 3, 4, 5, 6, 8,
	 * 10 and 16, so the default 6 shrinks the overlay to one eighth; other values give a 1x1
	 * window.
	 */
	protected int m_nOverlaySizeDel = 6;
	protected int m_nXShift = 0;
	protected int m_nYShift = 0;

	protected void ReadPrefs(SharedPreferences cPrefs)
	{
		m_bShowSpeed = cPrefs.getBoolean("Speed show", true);
		m_nSpeedGravity = cPrefs.getInt("Speed alignment", 1);
		m_nSpeedFontSize = cPrefs.getInt("Speed font size", 7);
		m_strSpeedFont = cPrefs.getString("Speed font name", "lcd-u.ttf");
		// Unlike the other keys, a missing colour falls back to the field's current value instead
		// of a literal.
		m_nSpeedColor = cPrefs.getInt("Speed color", m_nSpeedColor);
        m_nOverlayGravity = cPrefs.getInt("BackView alignment", 1);
        m_nOverlaySizeDel = cPrefs.getInt("BackView size", 6);
		m_nXShift = cPrefs.getInt("X shift", 0);
		m_nYShift = cPrefs.getInt("Y shift", 0);

	}
	
	protected void WritePrefs(SharedPreferences.Editor cPrefs)
	{
		cPrefs.putBoolean("Speed show", m_bShowSpeed);
		cPrefs.putInt("Speed alignment", m_nSpeedGravity);
		cPrefs.putInt("Speed font size", m_nSpeedFontSize);
		cPrefs.putString("Speed font name", m_strSpeedFont);
		cPrefs.putInt("Speed color", m_nSpeedColor);
		cPrefs.putInt("BackView alignment", m_nOverlayGravity);
		cPrefs.putInt("BackView size", m_nOverlaySizeDel);
		cPrefs.putInt("X shift", m_nXShift);
		cPrefs.putInt("Y shift", m_nYShift);

	}
	
	/**
	 * Each entry starts with CRLF, so the result begins with a line break and can be appended to
	 * another block. Booleans print as "true"/"false", which ImportSettings parses back.
	 */
	protected String ExportSettings()   // Line separated key=value settings
	{
		return "\r\nSpeed show=" + m_bShowSpeed + "\r\nSpeed alignment=" + m_nSpeedGravity + "\r\nSpeed font size=" + m_nSpeedFontSize +
				"\r\nSpeed font name=" + m_strSpeedFont + "\r\nSpeed color=" + m_nSpeedColor +
				"\r\nBackView alignment=" + m_nOverlayGravity + "\r\nBackView size=" + m_nOverlaySizeDel +
				"\r\nX shift=" + m_nXShift + "\r\nY shift=" + m_nYShift;
	}
	
	/**
	 * If strKey is present in the map, sets the field named strField on this object by reflection.
	 * Strings are assigned as is. int, boolean, long and float fields are parsed with the
	 * wrapper's valueOf, and other field types are ignored. A parse failure such as "abc" for an
	 * int, or a field name that is not found, is caught, and the field keeps its old value.
	 * Boolean.valueOf gives false for any text other than "true" in any case.
	 */
	private void SetSettingsValue(HashMap<String, String> cMap, String strKey, String strField)
	{
		try
		{
			String strValue = cMap.get(strKey);
			if(strValue != null)
			{
				Field cField = getClass().getDeclaredField(strField);
				cField.setAccessible(true);
				
				if(cField.getType() == String.class)
					cField.set(this, strValue);
				else
				{
					if(cField.getGenericType() == Integer.TYPE)
						cField.setInt(this, Integer.valueOf(strValue));
					if(cField.getGenericType() == Boolean.TYPE)
						cField.setBoolean(this, Boolean.valueOf(strValue));
					if(cField.getGenericType() == Long.TYPE)
						cField.setLong(this, Long.valueOf(strValue));				
					if(cField.getGenericType() == Float.TYPE)
						cField.setFloat(this, Float.valueOf(strValue));
					// TODO: Arrays?
				}
			}
		}
		catch(Exception e)
		{
			return;
		}
	}
	
	/**
	 * Each key is applied independently, so keys missing from the map keep their current values.
	 */
	protected void ImportSettings(HashMap<String, String> cMap)
	{
		SetSettingsValue(cMap, "Speed show", "m_bShowSpeed");
		SetSettingsValue(cMap, "Speed alignment", "m_nSpeedGravity");
		SetSettingsValue(cMap, "Speed font size", "m_nSpeedFontSize");
		SetSettingsValue(cMap, "Speed font name", "m_strSpeedFont");
		SetSettingsValue(cMap, "Speed color", "m_nSpeedColor");
		SetSettingsValue(cMap, "BackView alignment", "m_nOverlayGravity");
		SetSettingsValue(cMap, "BackView size", "m_nOverlaySizeDel");
		SetSettingsValue(cMap, "X shift", "m_nXShift");
		SetSettingsValue(cMap, "Y shift", "m_nYShift");
	}
}
