/*
 * Edits the map overlay settings kept on the shared CameraView. onCreate copies the track,
 * selected-track and marker colors, widths, map size and two playback flags into the widgets, and
 * splits each color into an opaque RGB field plus an alpha shown on a SeekBar. Tapping a color
 * swatch opens RGBColorPickerDialog, whose callback updates the field and redraws the swatch
 * through getBitmapForColor. onPause writes everything back, recombining alpha and RGB, but only
 * when the activity is finishing. The film strip checkbox is hidden while the old play checkbox is
 * checked.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

public class MapSettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{	
	private CameraView	m_cCameraView;
	private CheckBox	m_cCheckBoxOldPlay;
	private	CheckBox	m_cCheckBoxTurnOffFilmStrip;
	private ImageView	m_cImageColorTrack;
	private ImageView	m_cImageColorSelTrack;
	private ImageView	m_cImageColorMarker;
	private SeekBar		m_cTransparent;
	private SeekBar		m_cSelTransparent;
	private SeekBar		m_cTransparentMarker;
	private SeekBar		m_cTrackSize;
	private SeekBar		m_cSelTrackSize;
	private SeekBar		m_cMarkerSize;
	private Spinner 	m_cComboMapSize;
	
	/**
	 * After onCreate, these three fields hold only the RGB part of each color, with alpha forced
	 * to 255. The real alpha is kept on the matching transparency SeekBar until onPause merges the
	 * two again.
	 */
	private int			m_nColor		= 0;
	private int			m_nSelColor		= 0;
	private int			m_nMarkerColor	= 0;
     
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        try
    	{
	        setContentView(R.layout.map_settings);
	        m_cCameraView = ((CRootApp)getApplication()).getCameraView( true );
	        // The colors are read with their alpha still present, so that the SeekBars at 72 can
	        // take it before the fields are made opaque at 79.
	        m_nColor = m_cCameraView.m_nTrackColor;
	        m_nSelColor = m_cCameraView.m_nSelTrackColor;
	        m_nMarkerColor = m_cCameraView.m_nMarkerColor;
	        m_cCheckBoxOldPlay = (CheckBox)findViewById(R.id.CheckBoxOldPlay);
	        m_cCheckBoxTurnOffFilmStrip = (CheckBox)findViewById(R.id.CheckBoxTurnOffFilmStrip);
	        m_cImageColorTrack = (ImageView)findViewById(R.id.ImageViewColorTrack);
	        m_cImageColorSelTrack = (ImageView)findViewById(R.id.ImageViewColorCurrentTrack);
	        m_cImageColorMarker = (ImageView)findViewById(R.id.ImageViewColorMarker);
	        m_cTransparent = (SeekBar)findViewById(R.id.SeekBarTransparentTrack);
	        m_cSelTransparent = (SeekBar)findViewById(R.id.SeekBarTransparentCurrentTrack);
	        m_cTransparentMarker = (SeekBar)findViewById(R.id.SeekBarTransparentMarker);
	        m_cTrackSize = (SeekBar)findViewById(R.id.SeekBarSizeTrack);
	        m_cSelTrackSize = (SeekBar)findViewById(R.id.SeekBarSizeCurrentTrack);
	        m_cMarkerSize = (SeekBar)findViewById(R.id.SeekBarSizeMarker);
	        
	        m_cComboMapSize = (Spinner)findViewById(R.id.SpinnerMapSize);
	
	        m_cImageColorTrack.setOnClickListener( this );
	        m_cImageColorSelTrack.setOnClickListener( this );
	        m_cImageColorMarker.setOnClickListener( this );
	        
	        m_cCheckBoxOldPlay.setChecked( m_cCameraView.m_bOldPlay );	
	        m_cCheckBoxTurnOffFilmStrip.setChecked( m_cCameraView.m_bTurnOffFilmStrip );	
	    
	        // The alpha byte goes straight into the progress value. For example, a track color of
	        // 0x80FF0000 sets progress to 128.
	        m_cTransparent.setProgress( Color.alpha( m_nColor ) );
	        m_cSelTransparent.setProgress( Color.alpha( m_nSelColor ) );
	        m_cTransparentMarker.setProgress( Color.alpha( m_nMarkerColor ) );
	        m_cTrackSize.setProgress( m_cCameraView.m_nTrackWidth );
	        m_cSelTrackSize.setProgress( m_cCameraView.m_nSelTrackWidth );
	        m_cMarkerSize.setProgress( m_cCameraView.m_nMarkerSize );
	    
	        // Color.rgb always yields alpha 255, so 0x80FF0000 becomes 0xFFFF0000. The swatches
	        // and the color pickers therefore see an opaque color, whatever the saved
	        // transparency.
	        m_nColor = Color.rgb( Color.red(m_nColor), Color.green(m_nColor), Color.blue(m_nColor) );
	        m_nSelColor = Color.rgb( Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor) );
	        m_nMarkerColor = Color.rgb( Color.red(m_nMarkerColor), Color.green(m_nMarkerColor), Color.blue(m_nMarkerColor) );
	    
	        m_cImageColorTrack.setImageBitmap( getBitmapForColor( m_cImageColorTrack, m_nColor ) );
	        m_cImageColorSelTrack.setImageBitmap( getBitmapForColor( m_cImageColorSelTrack, m_nSelColor ) );
	        m_cImageColorMarker.setImageBitmap( getBitmapForColor( m_cImageColorMarker, m_nMarkerColor ) );
	        // The map size is kept as the spinner's item position, so the stored value and the
	        // list order must match.
	        m_cComboMapSize.setSelection( m_cCameraView.m_nMapSize );    
    
	        // The listener is attached only after setChecked at 69, so restoring the saved state
	        // fires no callback. UpdateTurnOffFilmStrip is then called directly to set the initial
	        // visibility.
	        m_cCheckBoxOldPlay.setOnCheckedChangeListener( this );
	        UpdateTurnOffFilmStrip();
    	}
    	catch( Exception e )
    	{
    	}
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	
    	// Values are written back only when the activity is finishing, so a pause that does not
    	// end it saves nothing.
    	if( isFinishing() )
    	{
    		// The film strip flag is saved from its checkbox even while that checkbox is hidden by
    		// the old play option.
    		m_cCameraView.m_bOldPlay = m_cCheckBoxOldPlay.isChecked();
    		m_cCameraView.m_bTurnOffFilmStrip = m_cCheckBoxTurnOffFilmStrip.isChecked();
    		// Each color is rebuilt from the SeekBar progress as alpha plus the stored RGB. For
    		// example, progress 128 with 0xFFFF0000 gives 0x80FF0000. Any alpha the picker
    		// returned is replaced here.
    		m_cCameraView.m_nTrackColor = Color.argb( m_cTransparent.getProgress(), Color.red( m_nColor ), Color.green( m_nColor ), Color.blue( m_nColor ) );
    		m_cCameraView.m_nSelTrackColor = Color.argb( m_cSelTransparent.getProgress(), Color.red( m_nSelColor ), Color.green( m_nSelColor ), Color.blue( m_nSelColor ) );
    		m_cCameraView.m_nMarkerColor = Color.argb( m_cTransparentMarker.getProgress(), Color.red( m_nMarkerColor ), Color.green( m_nMarkerColor ), Color.blue( m_nMarkerColor ) );
    		m_cCameraView.m_nTrackWidth = m_cTrackSize.getProgress();
    		m_cCameraView.m_nSelTrackWidth = m_cSelTrackSize.getProgress();
    		m_cCameraView.m_nMarkerSize = m_cMarkerSize.getProgress();
    		m_cCameraView.m_nMapSize = m_cComboMapSize.getSelectedItemPosition();
    	}
    }

	@Override
	public void onClick(View v) 
	{
		// Each case opens a picker seeded with the current opaque color. Its callback replaces
		// only the matching field and swatch; the settings are not saved until onPause.
		switch( v.getId() )
		{
			case R.id.ImageViewColorTrack:
			{
		    	RGBColorPickerDialog cDlg = new RGBColorPickerDialog( this, new RGBColorPickerDialog.OnColorChangedListener()
		    	{    		    	
				     @Override
				     public void colorChanged( int nColor ) 
				     {
				    	 m_nColor = nColor;
				    	 m_cImageColorTrack.setImageBitmap( getBitmapForColor( m_cImageColorTrack, m_nColor ) );
				     }
				 }, m_nColor );
		    	
				 cDlg.show();
				 break;
			}
			case R.id.ImageViewColorCurrentTrack:
			{
		    	RGBColorPickerDialog cDlg = new RGBColorPickerDialog( this, new RGBColorPickerDialog.OnColorChangedListener()
		    	{    		    	
				     @Override
				     public void colorChanged( int nColor ) 
				     {
				    	 m_nSelColor = nColor;
				    	 m_cImageColorSelTrack.setImageBitmap( getBitmapForColor( m_cImageColorSelTrack, m_nSelColor ) );
				     }
				 }, m_nSelColor );
		    	
				 cDlg.show();
				 break;
			}
			case R.id.ImageViewColorMarker:
			{
		    	RGBColorPickerDialog cDlg = new RGBColorPickerDialog( this, new RGBColorPickerDialog.OnColorChangedListener()
		    	{    		    	
				     @Override
				     public void colorChanged( int nColor ) 
				     {
				    	 m_nMarkerColor = nColor;
				    	 m_cImageColorMarker.setImageBitmap( getBitmapForColor( m_cImageColorMarker, m_nMarkerColor ) );
				     }
				 }, m_nMarkerColor );
		    	
				 cDlg.show();
				 break;
			}
		}
	}
	
	/**
	 * Builds a rounded rectangle filled with nColor, at least 160 by 80 pixels, and enlarged in
	 * either direction to the view's size when that is bigger.
	 */
	private Bitmap getBitmapForColor( ImageView cView, int nColor )
	{		    
		DisplayMetrics outMetrics = new DisplayMetrics ();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
	    int nWidth = 160;
	    int nHeight = 80;
	    int nWidthOrig = cView.getWidth();
	    int nHeightOrig = cView.getHeight();
	    
	    // View not laid out yet: give it a placeholder bitmap first
	    if( (nHeightOrig == 0) || (nWidthOrig == 0) )
	    {
		    Bitmap cBmp1 = Bitmap.createBitmap( nWidth, nHeight, Bitmap.Config.ARGB_8888 );
		    cView.setImageBitmap( cBmp1 );
		    cView.getWidth();
		    cView.getHeight();		    
	    }
	    
	    // If the view is 300 by 60 pixels, the bitmap is 300 by 80. If the view is still
	    // unmeasured, getWidth and getHeight stay 0, so the bitmap is 160 by 80.
	    nWidth  = Math.max( cView.getWidth(), nWidth );
	    nHeight = Math.max( cView.getHeight(), nHeight );
	    
	    // The corner radius is 10 density-independent pixels, so a density of 2.0 gives a radius
	    // of 20 pixels.
	    float fRadius = 10.0f * outMetrics.density;
	    Bitmap cBmp = Bitmap.createBitmap( nWidth, nHeight, Bitmap.Config.ARGB_8888 );
		Canvas cCanvas = new Canvas( cBmp );
		// The canvas is cleared to fully transparent so the area outside the rounded corners stays
		// see-through.
		cCanvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
		RectF rcFill = new RectF( 0, 0, cBmp.getWidth(), cBmp.getHeight() );

		Paint cPaint = new Paint();
		// The paint uses nColor's alpha as given. From onCreate this color is opaque; from the
		// picker callbacks it is whatever the dialog returns.
		cPaint.setColor( nColor );

		cCanvas.drawRoundRect( rcFill, fRadius, fRadius, cPaint );
		return cBmp;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Only the old play checkbox has this listener attached, so the film strip checkbox never
		// reaches this switch.
		switch( buttonView.getId() )
		{
			case R.id.CheckBoxOldPlay:
				UpdateTurnOffFilmStrip();
				break;
		}
	}
	
	/**
	 * View.GONE also removes the checkbox's space from the layout, rather than leaving a blank
	 * gap.
	 */
	private void UpdateTurnOffFilmStrip()
	{
		if( m_cCheckBoxOldPlay.isChecked() )
		{
			m_cCheckBoxTurnOffFilmStrip.setVisibility( View.GONE );
		}
		else
		{
			m_cCheckBoxTurnOffFilmStrip.setVisibility( View.VISIBLE );
		}
	}
}
