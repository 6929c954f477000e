/*
 * Builds an anti-aliased blue Paint that strokes outlines 6 pixels wide; the class exposes no way
 * to read it.
 */
package welretro.VideoReg;

import android.graphics.Color;
import android.graphics.Paint;

public class RectRender {
	private Paint m_cPaint;

	public RectRender() {
		m_cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_cPaint.setStyle(Paint.Style.STROKE);
		m_cPaint.setStrokeWidth(6);
		m_cPaint.setColor(Color.BLUE);
	}
	
}
