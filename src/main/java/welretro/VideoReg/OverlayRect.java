/*
 * Groups a boolean flag that starts true, a RectRender and a Context, and defines no methods.
 */
package welretro.VideoReg;

import android.content.Context;

public class OverlayRect {
	boolean m_bStartPoint = true;
	
	RectRender rectRender;
	
	Context mContext;
	
	private static String TAG = "yOBD.OverlayRect";
	
	public OverlayRect() {
	}
}
