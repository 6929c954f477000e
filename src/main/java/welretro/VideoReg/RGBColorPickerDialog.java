/*
 * A colour picker dialog with three seek bars for the red, green and blue channels. Every change
 * of a bar repaints the sample view. The select button sends the combined colour to the listener
 * and closes the dialog.
 */
package welretro.VideoReg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

/**
 * Picks an opaque colour with red, green and blue sliders; the sample shows the colour.
 */
public class RGBColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	public interface OnColorChangedListener {
		void colorChanged(int nColor);
	}

	private OnColorChangedListener m_cListener;
	private SeekBar m_cSeekRed, m_cSeekGreen, m_cSeekBlue;

	public RGBColorPickerDialog(Context cContext, OnColorChangedListener cListener, int nColor)
	{
		super(cContext);
		m_cListener = cListener;
		setContentView(R.layout.color_picker);
		setTitle(R.string.PickColor);
		m_cSeekRed = (SeekBar)findViewById(R.id.SeekBarRed);
		m_cSeekGreen = (SeekBar)findViewById(R.id.SeekBarGreen);
		m_cSeekBlue = (SeekBar)findViewById(R.id.SeekBarBlue);
		// Only the red, green and blue parts of nColor are used, so any alpha is dropped and
		// getColor rebuilds an opaque colour. The bars are set before this dialog becomes their
		// listener, so these calls repaint nothing, and the sample is painted once at the end of
		// the constructor.
		m_cSeekRed.setProgress(Color.red(nColor));
		m_cSeekGreen.setProgress(Color.green(nColor));
		m_cSeekBlue.setProgress(Color.blue(nColor));
		m_cSeekRed.setOnSeekBarChangeListener(this);
		m_cSeekGreen.setOnSeekBarChangeListener(this);
		m_cSeekBlue.setOnSeekBarChangeListener(this);
		findViewById(R.id.ButtonSelectColor).setOnClickListener(this);
		UpdateSample();
	}

	private int getColor()
	{
		// Color.rgb always gives full alpha. For example, progress values 255, 128 and 0 give
		// 0xFFFF8000.
		return Color.rgb(m_cSeekRed.getProgress(), m_cSeekGreen.getProgress(), m_cSeekBlue.getProgress());
	}

	private void UpdateSample()
	{
		findViewById(R.id.LinearLayoutSample).setBackgroundColor(getColor());
	}

	public void onClick(View v)
	{
		m_cListener.colorChanged(getColor());
		dismiss();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		UpdateSample();
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
