/*
 * Edits the speed overlay settings held in the application camera view's m_cOverlaySettings:
 * visibility, gravity, font size, font name, colour and transparency. onCreate copies the current
 * values into the widgets and fills the font spinner with four built-in names followed by the
 * files under assets/fonts. Tapping the colour swatch opens an RGB picker. Values are written back
 * only in onDestroy, and only when the activity is finishing.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Vector;

import welretro.common.CFilesHelper;

public class SpeedOverlaySettings extends Activity implements View.OnClickListener
	{
	private Spinner m_cGravity;
	private Spinner m_cFontSize;
	private Spinner m_cFontName;
	private ImageView m_cFontColor;
	private SeekBar m_cTransparent;
	private CheckBox m_cCheckShow;
	private CameraView    	m_cCameraView;
	private Vector<String>	m_strArFonts = new Vector<String>();
	/**
	 * Holds the picked colour; SavePrefs uses only its RGB part and takes alpha from the seek bar.
	 */
	private int				m_nColorFont = 0;
	
	public void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		// Any failure during setup is swallowed, leaving the screen only partly filled.
		try
			{
			setContentView(R.layout.speedoverlay);
			m_cGravity = (Spinner)findViewById(R.id.SpinnerGravity);
			m_cFontSize = (Spinner)findViewById(R.id.SpinnerFontSize);
			m_cFontName = (Spinner)findViewById(R.id.SpinnerFontName);
			m_cFontColor = (ImageView)findViewById(R.id.ImageViewFontColor);
			m_cTransparent = (SeekBar) findViewById(R.id.SeekBarFontTransparent);
			m_cCheckShow = (CheckBox) findViewById(R.id.CheckBoxShowSpeedOverlay);
			m_cCameraView = ((CRootApp)this.getApplication()).getCameraView(true);
			COverlayItemSettings cSettings = m_cCameraView.m_cOverlaySettings;
			m_cCheckShow.setChecked(cSettings.m_bShowSpeed);
			m_nColorFont = cSettings.m_nSpeedColor;
			// The alpha byte of the stored colour drives the seek bar, e.g. 0x80FF0000 gives
			// progress 128.
			m_cTransparent.setProgress(Color.alpha(cSettings.m_nSpeedColor));
			// The swatch is drawn opaque from RGB only, so a low alpha does not hide it.
			m_cFontColor.setBackgroundColor(Color.rgb(Color.red(cSettings.m_nSpeedColor), Color.green(cSettings.m_nSpeedColor), Color.blue(cSettings.m_nSpeedColor)));
			AssetManager cAM = this.getAssets();
			try 
				{
			    String strFonts[] = cAM.list("fonts");
			    ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			    cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				int nIndex = 0;
				int nSelect = -1;
				// The built-in names come first and the adapter is filled from this same list, so
				// spinner positions equal m_strArFonts indices, which SavePrefs relies on.
				m_strArFonts.add("normal");
				m_strArFonts.add("sans");
				m_strArFonts.add("serif");
				m_strArFonts.add("monospace");
			    for(String strFont:strFonts)
			    	m_strArFonts.add(strFont);
			    for(int i=0;i < m_strArFonts.size(); i++) 
			    	{
			    	String strFont = m_strArFonts.get(i);
			    	cAdapter.add(strFont);
			    	// Case-insensitive match; with duplicate names the last match wins, and no
			    	// match leaves the spinner's default selection.
			    	if(strFont.equalsIgnoreCase(cSettings.m_strSpeedFont))
			    		nSelect = nIndex;
			    	nIndex++;
			    	}
			    m_cFontName.setAdapter(cAdapter);
			    if(nSelect >= 0)
			    	m_cFontName.setSelection(nSelect); 
				} 
			catch (IOException e) 
				{
			    e.printStackTrace();
				}
			
			// Gravity and font size are stored as spinner positions, not as values.
			m_cGravity.setSelection(cSettings.m_nSpeedGravity);
			m_cFontSize.setSelection(cSettings.m_nSpeedFontSize);
			m_cFontColor.setOnClickListener(this);
			}
		catch(Exception ex)
			{
			}
		}
	
	protected void onResume()
	    {
	    super.onResume();
	    CameraView cCameraView = ((CRootApp)getApplication()).getCameraView(true);
	    CFilesHelper.UpdateLocale(this, cCameraView.getLocalization());
	    }

    @Override
    protected void onDestroy() 
        {
        super.onDestroy();
        // Saving only on a real finish skips destroys caused by configuration changes.
        if(isFinishing())
            {
	        try
	            {
		        SavePrefs();
	            }
	    	catch(Exception ex)
	    	    {
	    	    }
            }
        }
    
	private void SavePrefs()
		{
		COverlayItemSettings cSettings = m_cCameraView.m_cOverlaySettings;
		// Rebuilds the colour with alpha from the seek bar and RGB from the picked colour:
		// progress 200 with 0xFF00FF00 gives 0xC800FF00.
		cSettings.m_nSpeedColor = Color.argb(m_cTransparent.getProgress(), Color.red(m_nColorFont), Color.green(m_nColorFont), Color.blue(m_nColorFont));
		cSettings.m_bShowSpeed = m_cCheckShow.isChecked();
		cSettings.m_nSpeedGravity = m_cGravity.getSelectedItemPosition(); 
		cSettings.m_nSpeedFontSize = m_cFontSize.getSelectedItemPosition();
		cSettings.m_strSpeedFont = m_strArFonts.get(m_cFontName.getSelectedItemPosition());
		}

	public void onClick(View v) 
		{
		switch (v.getId())
			{
			case R.id.ImageViewFontColor:
			    {
			    // The picker starts from m_nColorFont; the listener stores the new colour and
			    // repaints the swatch at once, but the settings change only in SavePrefs.
			    RGBColorPickerDialog cDlg = new RGBColorPickerDialog(this, new RGBColorPickerDialog.OnColorChangedListener() 
			    	{
			        public void colorChanged(int color) 
			            {
			            m_nColorFont = color;
			            m_cFontColor.setBackgroundColor(m_nColorFont);
			            }
			        }, m_nColorFont);
			    cDlg.show();
			    break;
			    }
			}
		}
	}
