/*
 * Shows the recording settings held by the shared CameraView, obtained from the application
 * object, as checkboxes, spinners and text fields, and writes them back. onCreate reads each
 * value, turns it into a spinner position through switch tables, fills the resolution, photo-size
 * and focus-mode lists from what the camera reports, and attaches listeners. onPause copies every
 * control back onto the CameraView and its m_cMPGWriter and m_cOverlaySettings, but only when the
 * activity is finishing. The resolution and photo-size spinners are the exception: their listeners
 * write the chosen size at once. The position tables in onCreate, onPause, getBitrate and
 * getDuration must stay in step with each other and with the order of the spinner items.
 */
package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import welretro.common.CFilesHelper;

/**
 * The activity is its own listener for the checkboxes, the script button and the bit-rate and
 * duration spinners. The resolution and photo-size spinners get anonymous listeners instead.
 */
public class VideoSettingsActivity 	extends 		Activity 
									implements 		CompoundButton.OnCheckedChangeListener, 
													View.OnClickListener, 
													AdapterView.OnItemSelectedListener
{
	/**
	 * Shared settings object from CRootApp. onCreate reads its public fields and onPause assigns
	 * them directly, so there is no separate save step.
	 */
	private CameraView							m_cCameraView;
	private CheckBox							m_cCheckBoxIncludeSound;
	private Spinner								m_cComboAudioSource;
	private CheckBox							m_cCheckBoxAGCOff;
	private Spinner								m_cComboResolution;
	private Spinner								m_cComboFrontResolution;
	private Spinner								m_cComboEncoder;
	private Spinner								m_cComboDuration;
	private Spinner								m_cComboFormat;
	private Spinner								m_cComboBitRate;
	private Spinner								m_cComboFPS;
	private Spinner								m_cComboGravity;
	private Spinner								m_cComboBackViewSize;
	private Spinner								m_cComboBackAudioEncoder;
	private CheckBox							m_cCheckBoxKeepAspectRatio;
	private CheckBox							m_cCheckShowMainWindow;
	private EditText							m_cEditXShift;
	private EditText							m_cEditYShift;
	private CheckBox							m_cCheckIntelliPause;
	private Spinner								m_cComboPhotoSize;
	private CheckBox							m_cCheckForceAF;
	private Spinner								m_cComboFocusMode;
	private CheckBox							m_cCheckReinitCamera;
	private CheckBox							m_cCheckVideoStab;
	private EditText							m_cEditAudioLatency;
	private EditText							m_cEditYOffset;
	private EditText							m_cEditUVOffset;
	private CheckBox							m_cCheckChangeUV;
	private CheckBox							m_cCheckOnlyIFrames;
	private CheckBox							m_cCheckBoxExtCameraCtrl;
	private CheckBox							m_cCheckUseOverlay;
	private CheckBox							m_cCheckUseAE;
	private CheckBox							m_cCheckUseNativeCamera;
	private Spinner								m_cComboColorFormat;

	/**
	 * Sorted union of native video sizes and standard sizes. Both resolution spinners index it by
	 * position. Until the front-spinner pass in FillVideoResSpinner, a negative x marks a size the
	 * preview also supports.
	 */
	private Point[]								m_ptAllVideoRes			=	null;
	/**
	 * Photo sizes in the order the camera view reports them. The photo spinner's positions index
	 * this array.
	 */
	private Point[]								m_ptAllPhotoRes			=	null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        try
        {
        	setContentView(R.layout.videosettings);
        	m_cCameraView				=	((CRootApp)getApplication()).getCameraView(true);
        	m_cCheckBoxIncludeSound 	= 	(CheckBox)findViewById(R.id.CheckBoxUseSound);
        	m_cComboAudioSource 		= 	(Spinner)findViewById(R.id.SpinnerAudioSource);
        	m_cComboResolution 			= 	(Spinner)findViewById(R.id.SpinnerResolution);
        	m_cComboFrontResolution 	= 	(Spinner)findViewById(R.id.SpinnerFrontResolution);
        	// On a single-camera device only the front row is hidden. FillVideoResSpinner still
        	// fills the front spinner.
        	if (!m_cCameraView.IsMultiCamera())
        		findViewById(R.id.RelativeLayoutFrontCamera).setVisibility(View.GONE);
        	m_cComboEncoder 			= 	(Spinner)findViewById(R.id.SpinnerEncoder);
        	m_cComboDuration 			= 	(Spinner)findViewById(R.id.SpinnerMaxDuration);
        	m_cComboFormat 				= 	(Spinner)findViewById(R.id.SpinnerFormat);
        	m_cComboBitRate 			= 	(Spinner)findViewById(R.id.SpinnerBitRate);
        	m_cComboFPS 				= 	(Spinner)findViewById(R.id.SpinnerFPS);
        	m_cComboGravity 			= 	(Spinner)findViewById(R.id.SpinnerGravity);
        	m_cComboBackViewSize 		= 	(Spinner)findViewById(R.id.SpinnerBackViewSize);
        	m_cComboBackAudioEncoder	= 	(Spinner)findViewById(R.id.SpinnerAudioEncoder);
        	m_cCheckShowMainWindow		= 	(CheckBox) findViewById(R.id.CheckBoxShowMainWindow);
        	m_cEditXShift				= 	(EditText) findViewById(R.id.editTextXShift);
        	m_cEditYShift				= 	(EditText) findViewById(R.id.editTextYShift);
        	m_cCheckIntelliPause		= 	(CheckBox)findViewById(R.id.CheckBoxIntelliPause);
        	m_cComboPhotoSize			= 	(Spinner)findViewById(R.id.SpinnerPhotoSize);
        	m_cCheckForceAF				= 	(CheckBox)findViewById(R.id.CheckBoxForceAF);
        	m_cComboFocusMode			= 	(Spinner)findViewById(R.id.SpinnerFocusMode);
        	m_cCheckReinitCamera		= 	(CheckBox)findViewById(R.id.CheckBoxReinitCamera);
        	m_cCheckUseOverlay			= 	(CheckBox)findViewById(R.id.CheckBoxUseOverlay);
        	m_cEditAudioLatency			= 	(EditText) findViewById(R.id.editTextAudioLatency);
        	m_cEditYOffset				= 	(EditText) findViewById(R.id.editTextYOffset);
        	m_cEditUVOffset				= 	(EditText) findViewById(R.id.editTextUVOffset);
			m_cCheckBoxAGCOff			=	(CheckBox) findViewById(R.id.CheckBoxAGCOff);
			m_cCheckBoxExtCameraCtrl	=	(CheckBox) findViewById(R.id.CheckBoxExtCameraControl);
			m_cCheckBoxKeepAspectRatio	= 	(CheckBox) findViewById(R.id.CheckBoxKeepAspectRatio);
			m_cCheckVideoStab			= 	(CheckBox) findViewById(R.id.CheckBoxVideoStabilization);
			m_cCheckUseAE				= 	(CheckBox) findViewById(R.id.CheckBoxUseAE);
			m_cCheckOnlyIFrames			= 	(CheckBox) findViewById(R.id.CheckBoxOnlyIFrames);
			m_cCheckChangeUV			= 	(CheckBox) findViewById(R.id.CheckBoxChangeUV);
			m_cCheckUseNativeCamera		= 	(CheckBox) findViewById(R.id.CheckBoxUseNativeCamera);
			m_cComboColorFormat			=	(Spinner) findViewById(R.id.SpinnerColorFormat);

			
			// The script button is routed to onClick, which opens the script editor.
			findViewById(R.id.btnEditCameraScript).setOnClickListener(this);
			
        	m_cCheckBoxAGCOff.setChecked		(m_cCameraView.m_cMPGWriter.m_bAGCOff);
			m_cCheckUseNativeCamera.setChecked	(m_cCameraView.m_bUseNativeCamera);
			m_cCheckChangeUV.setChecked			(m_cCameraView.m_cMPGWriter.m_bChangeUV);
			m_cCheckOnlyIFrames.setChecked		(m_cCameraView.m_bOnlyIframes);
			m_cCheckVideoStab.setChecked		(m_cCameraView.m_bVideoStab);
        	m_cCheckForceAF.setChecked			(m_cCameraView.m_bForceAF);
        	m_cCheckBoxKeepAspectRatio.setChecked(m_cCameraView.m_bKeepAspectRatio); 
        	// The sound listener is attached before the checkbox state is restored. If restoring
        	// changes the state, onCheckedChanged runs, including the warning path for unchecking
        	// sound, and refreshes the dependent rows.
        	m_cCheckBoxIncludeSound.setOnCheckedChangeListener(this);
        	m_cCheckShowMainWindow.setChecked	(m_cCameraView.m_bShowMainWindowOnPreviewLongClick);
        	m_cCheckIntelliPause.setChecked		(m_cCameraView.m_bIntelliPause);
        	m_cCheckReinitCamera.setChecked		(m_cCameraView.m_bReinitCameraPhoto);

        	
        	m_cCheckBoxIncludeSound.setChecked(m_cCameraView.m_bSoundRecord);
        	m_cCheckBoxExtCameraCtrl.setChecked(m_cCameraView.m_bExtCameraControl);
        	// These listeners are attached before the overlay state is restored at the next steps,
        	// so that restore also refreshes the panels through onCheckedChanged.
        	m_cCheckBoxExtCameraCtrl.setOnCheckedChangeListener(this);
        	m_cCheckBoxIncludeSound.setOnCheckedChangeListener(this);
        	m_cCheckUseOverlay.setOnCheckedChangeListener(this);

        	m_cComboFormat.setSelection(m_cCameraView.m_nVideoFormat);

        	m_cCheckUseOverlay.setChecked(m_cCameraView.m_bUseOverlay);
        	m_cCheckUseAE.setChecked(m_cCameraView.m_bUseAE);
        	
        	// Position 1 means AAC and any other encoder shows as 0. onPause reverses this, saving
        	// 1 as AAC and everything else as AMR_NB, so an unlisted encoder becomes AMR_NB once
        	// saved.
        	if (m_cCameraView.getAudioEncoder() == MediaRecorder.AudioEncoder.AAC)
        		m_cComboBackAudioEncoder.setSelection(1);
        	else
        		m_cComboBackAudioEncoder.setSelection(0);
        	
        	// Filling the lists also attaches the size listeners, which write to the camera view
        	// on selection.
        	FillVideoResSpinner();
        	FillPhotoResSpinner();
        	
        	// Color-format positions: 2 is planar, 1 is semi-planar, 3 is the literal constant,
        	// and 0 covers every other value. onPause saves position 0 as -1.
        	switch (m_cCameraView.m_cMPGWriter.m_nCodecColorFormat)
        	{
	        	case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
	        		m_cComboColorFormat.setSelection(2);break;
	        	case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:	 
	        		m_cComboColorFormat.setSelection(1);break;
	        	case 2130706688:
	        		m_cComboColorFormat.setSelection(3);break;
	        	default :
	        		m_cComboColorFormat.setSelection(0); break;
        	}
        	
        	// Any encoder not listed falls to position 0, which onPause saves as H263. For
        	// example, a stored value outside these cases is shown and later saved as H263 if the
        	// user leaves it untouched.
        	switch (m_cCameraView.m_nEncoder)
        	{
        		case MediaRecorder.VideoEncoder.DEFAULT:
        			m_cComboEncoder.setSelection(5); break;
        		case MediaRecorder.VideoEncoder.H264:
        			m_cComboEncoder.setSelection(1); break;
        		case MediaRecorder.VideoEncoder.MPEG_4_SP:
        			m_cComboEncoder.setSelection(2); break;
        		case MediaRecorder.VideoEncoder.VP8:
        			m_cComboEncoder.setSelection(3); break;
        		case MediaRecorder.VideoEncoder.HEVC:
        			m_cComboEncoder.setSelection(4); break;
        		default :
        			m_cComboEncoder.setSelection(0); 
        			break;
        	}
        	
        	// The position of the default label inside a Java switch does not matter: any duration
        	// not listed, for example 45, selects position 1, which getDuration turns into 60 when
        	// saved.
        	switch (m_cCameraView.m_nMaxDuration)
        	{
        		case 30 :
        			m_cComboDuration.setSelection(0); break;
        		default :
        			m_cComboDuration.setSelection(1); break;
        		case 120 :
        			m_cComboDuration.setSelection(2); break;
        		case 180 :
        			m_cComboDuration.setSelection(3); break;
        		case 300 :
        			m_cComboDuration.setSelection(4); break;
        		case 600 :
        			m_cComboDuration.setSelection(5); break;
        		case 900 :
        			m_cComboDuration.setSelection(6); break;
        		case 1200 :
        			m_cComboDuration.setSelection(7); break;
        		case 1800 :
        			m_cComboDuration.setSelection(8); break;
        	}
        	
        	// An unlisted bit rate selects position 0. getBitrate returns 0 for that position, so
        	// saving without a change stores 0.
        	switch (m_cCameraView.getBitRate())
        	{
        		case 100000:    m_cComboBitRate.setSelection(1);	break;
        		case 250000:    m_cComboBitRate.setSelection(2);	break;
        		case 500000:    m_cComboBitRate.setSelection(3);	break;
        		case 1000000:   m_cComboBitRate.setSelection(4);	break;
        		case 2000000:   m_cComboBitRate.setSelection(5);	break;
        		case 3000000:   m_cComboBitRate.setSelection(6);	break;
        		case 5000000:   m_cComboBitRate.setSelection(7);	break;
        		case 8000000:   m_cComboBitRate.setSelection(8);	break;
        		case 10000000:	m_cComboBitRate.setSelection(9);	break;
        		case 13000000:	m_cComboBitRate.setSelection(10);	break;
        		case 15000000:	m_cComboBitRate.setSelection(11);	break;
        		case 20000000:	m_cComboBitRate.setSelection(12);	break;
        		case 30000000:	m_cComboBitRate.setSelection(13);	break;
        		case 40000000:	m_cComboBitRate.setSelection(14);	break;
        		case 50000000:	m_cComboBitRate.setSelection(15);	break;
        		case 60000000:	m_cComboBitRate.setSelection(16);	break;
        		case 80000000:	m_cComboBitRate.setSelection(17);	break;
        		case 100000000:	m_cComboBitRate.setSelection(18);	break;
        		default : m_cComboBitRate.setSelection(0); break;
        	}
        	
        	// An unlisted frame rate selects position 0, which onPause saves with
        	// setFrameRates(0).
        	switch (m_cCameraView.getFrameRates())
        	{
            	case 7:
        			m_cComboFPS.setSelection(1); break;
            	case 10:
            		m_cComboFPS.setSelection(2); break;
            	case 12:
            		m_cComboFPS.setSelection(3); break;
            	case 15:
            		m_cComboFPS.setSelection(4); break;
            	case 18:
            		m_cComboFPS.setSelection(5); break;
            	case 20:
            		m_cComboFPS.setSelection(6); break;
            	case 24:
            		m_cComboFPS.setSelection(7); break;
            	case 25:
            		m_cComboFPS.setSelection(8); break;
            	case 30:
            		m_cComboFPS.setSelection(9); break;
            	case 60:
            		m_cComboFPS.setSelection(10); break;
            	default : 
            		m_cComboFPS.setSelection(0); break;
        		
        	}

        	// Gravity and size divisor are stored as spinner positions, so they are used directly
        	// without a table.
        	m_cComboGravity.setSelection(m_cCameraView.m_cOverlaySettings.m_nOverlayGravity);
        	m_cComboBackViewSize.setSelection(m_cCameraView.m_cOverlaySettings.m_nOverlaySizeDel);
        	m_cEditXShift.setText(String.valueOf(m_cCameraView.m_cOverlaySettings.m_nXShift));
        	m_cEditYShift.setText(String.valueOf(m_cCameraView.m_cOverlaySettings.m_nYShift));

        	// The numeric values are shown as text and parsed back in onPause.
        	m_cEditAudioLatency.setText(String.valueOf(m_cCameraView.m_cMPGWriter.m_lAudioLatency));
        	m_cEditYOffset.setText(String.valueOf(m_cCameraView.m_cMPGWriter.m_nYOffset));
        	m_cEditUVOffset.setText(String.valueOf(m_cCameraView.m_cMPGWriter.m_nUVOffset));
        }
        catch (Exception e){};

        try
        {
        	// Only these two spinners use this activity's onItemSelected, which runs the file-size
        	// check.
        	m_cComboBitRate.setOnItemSelectedListener(this);
        	m_cComboDuration.setOnItemSelectedListener(this);
        }
        catch (Exception e){};
        	
        try
        {
        	// The audio source is also stored as a raw spinner position, and onPause writes the
        	// position straight back.
        	m_cComboAudioSource.setSelection(m_cCameraView.m_cMPGWriter.m_nAudioSource);
        }
        catch (Exception e){}
        
    	// Opens the default camera only so the focus modes can be queried, and releases it after.
    	// If opening fails, cCamera stays null and is still passed on.
    	Camera cCamera = null;
    	try
    	{
    		cCamera = android.hardware.Camera.open();
    	}
    	catch (Exception e) {};

        try
        {
        	List<String> cArList = m_cCameraView.getSupportedFocusMode(cCamera); 
        	// With no modes the row is hidden and the spinner gets no adapter. In onPause its
        	// selected item is then null, so the stored focus mode is kept.
        	if (cArList == null || cArList.size() == 0)
        		findViewById(R.id.RelativeLayoutFM).setVisibility(View.GONE);
        	else
        	{
        		// заполним выпадающий список
            	ArrayAdapter<String> cAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, cArList);
            	cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_cComboFocusMode.setAdapter(cAdapter);
                // установим текущий элемент, если он известен
                int nSelItem = cAdapter.getPosition(m_cCameraView.m_strFocusModePhoto);
                if (nSelItem >= 0)
                	m_cComboFocusMode.setSelection(nSelItem);
        	}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
        
    	// The camera opened above is released here so it stays free for the camera view and other
    	// users.
    	if (cCamera != null)
    	{
    		try
    		{
    			cCamera.release();
    		}
        	catch (Exception e){};
    	}

    	// Runs once so the external-camera panel matches the restored checkbox even if no change
    	// event fired.
    	UpdateFastSwitchCheckBox();
        
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The locale is reapplied from the camera view on every resume, so a language chosen
		// elsewhere takes effect when returning here.
		CameraView cCameraView = ((CRootApp)getApplication()).getCameraView(true);
		CFilesHelper.UpdateLocale(this, cCameraView.getLocalization());
	}

	
	@Override
	protected void onPause()
	{
		super.onPause();
        // Settings are saved only when the activity is finishing. A pause for any other reason,
        // including a configuration change, leaves the camera view as it was, apart from the sizes
        // the listeners have already written.
        if ( this.isFinishing())
        { 
        	try
        	{
            	// Each parse has its own try. Empty or non-numeric text keeps the previous value,
            	// and one bad field does not stop the others.
            	m_cCameraView.m_cMPGWriter.m_lAudioLatency 			= Long.valueOf(m_cEditAudioLatency.getText().toString());
            	
            }
        	catch (Exception e){}
        	try
        	{
        		m_cCameraView.m_cMPGWriter.m_nYOffset 				= Integer.valueOf(m_cEditYOffset.getText().toString());
            	
            }
        	catch (Exception e){}
        	try
        	{
        		m_cCameraView.m_cMPGWriter.m_nUVOffset 				= Integer.valueOf(m_cEditUVOffset.getText().toString());
            	
            }
        	catch (Exception e){}
        	
        	// Reverse of the onCreate color table. A position outside 0–3 leaves the value
        	// unchanged.
        	switch (m_cComboColorFormat.getSelectedItemPosition())
        	{
        		case 0 :
        			m_cCameraView.m_cMPGWriter.m_nCodecColorFormat	= -1; break;
        		case 1	:
        			m_cCameraView.m_cMPGWriter.m_nCodecColorFormat	= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; break;
        		case 2 :
        			m_cCameraView.m_cMPGWriter.m_nCodecColorFormat	= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar; break;
        		case 3	:
        			m_cCameraView.m_cMPGWriter.m_nCodecColorFormat	= 2130706688; break;
        	}
        	
        	m_cCameraView.m_cMPGWriter.m_nAudioSource			= m_cComboAudioSource.getSelectedItemPosition();
        	m_cCameraView.m_cMPGWriter.m_bAGCOff				= m_cCheckBoxAGCOff.isChecked();
        	m_cCameraView.m_bUseNativeCamera					= m_cCheckUseNativeCamera.isChecked();
        	m_cCameraView.m_cMPGWriter.m_bChangeUV				= m_cCheckChangeUV.isChecked();
        	m_cCameraView.m_bOnlyIframes						= m_cCheckOnlyIFrames.isChecked();
        	
        	m_cCameraView.m_bUseAE								= m_cCheckUseAE.isChecked();
        	
        	m_cCameraView.m_bUseOverlay							= m_cCheckUseOverlay.isChecked();
            
        	m_cCameraView.m_bReinitCameraPhoto					= m_cCheckReinitCamera.isChecked();
            m_cCameraView.m_bForceAF							= m_cCheckForceAF.isChecked();
            
            if (m_cComboBackAudioEncoder.getSelectedItemPosition() == 1)
            	m_cCameraView.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            else
            	m_cCameraView.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            
            m_cCameraView.m_bSoundRecord		 				= this.m_cCheckBoxIncludeSound.isChecked();
            // getSelectedItem is null when the focus spinner never got an adapter, which happens
            // when no modes were reported.
            if (m_cComboFocusMode.getSelectedItem() != null)
                m_cCameraView.m_strFocusModePhoto 				= m_cComboFocusMode.getSelectedItem().toString();
            // getDuration gives 60 for an unknown position, matching the default shown in
            // onCreate.
            m_cCameraView.m_nMaxDuration						= getDuration();
            
            // Reverse of the onCreate encoder table. Position 0 saves H263, which onCreate only
            // reaches through its default branch.
            switch (m_cComboEncoder.getSelectedItemPosition())
            {
            	case 0:
            		m_cCameraView.m_nEncoder					= MediaRecorder.VideoEncoder.H263;break;
            	case 1:
            		m_cCameraView.m_nEncoder					= MediaRecorder.VideoEncoder.H264;break;
            	case 2:
            		m_cCameraView.m_nEncoder					= MediaRecorder.VideoEncoder.MPEG_4_SP;break;
            	case 3:
            		m_cCameraView.m_nEncoder					= MediaRecorder.VideoEncoder.VP8;break;
            	case 4:
            		m_cCameraView.m_nEncoder					= MediaRecorder.VideoEncoder.HEVC;break;
            	case 5:
            		m_cCameraView.m_nEncoder					= MediaRecorder.VideoEncoder.DEFAULT;break;
            }
            
            // getBitrate returns 0 for position 0 or an invalid position.
            m_cCameraView.setBitRate(getBitrate());
            
            // Position 0 and any unlisted position save 0, mirroring the default in onCreate.
            switch (m_cComboFPS.getSelectedItemPosition())
            {
            case 1:
            	m_cCameraView.setFrameRates(7); break;
        	case 2:
        		m_cCameraView.setFrameRates(10); break;
        	case 3:
        		m_cCameraView.setFrameRates(12); break;
        	case 4:
        		m_cCameraView.setFrameRates(15); break;
        	case 5:
        		m_cCameraView.setFrameRates(18); break;
        	case 6:
        		m_cCameraView.setFrameRates(20); break;
        	case 7:
        		m_cCameraView.setFrameRates(24); break;
        	case 8:
        		m_cCameraView.setFrameRates(25); break;
        	case 9:
        		m_cCameraView.setFrameRates(30); break;
        	case 10:
        		m_cCameraView.setFrameRates(60); break;
        	default :
            	m_cCameraView.setFrameRates(0); break;
            }
            
            UpdateCheckBoxSound();
            UpdateOverlayParams();
            
            
            m_cCameraView.m_bVideoStab = m_cCheckVideoStab.isChecked();
            m_cCameraView.m_nVideoFormat = m_cComboFormat.getSelectedItemPosition();
            // External camera control goes through a setter, unlike the plain field assignments
            // around it.
            m_cCameraView.setExtCameraControl(m_cCheckBoxExtCameraCtrl.isChecked());
            m_cCameraView.m_cOverlaySettings.m_nOverlayGravity = m_cComboGravity.getSelectedItemPosition();
            m_cCameraView.m_cOverlaySettings.m_nOverlaySizeDel = m_cComboBackViewSize.getSelectedItemPosition();
            m_cCameraView.m_bKeepAspectRatio = m_cCheckBoxKeepAspectRatio.isChecked();
            m_cCameraView.m_bShowMainWindowOnPreviewLongClick = m_cCheckShowMainWindow.isChecked();
            m_cCameraView.m_bIntelliPause = m_cCheckIntelliPause.isChecked();
            
            // The shifts are parsed like the fields above: invalid text keeps the old shift.
            try
            {
            	m_cCameraView.m_cOverlaySettings.m_nXShift = Integer.valueOf(m_cEditXShift.getText().toString());
            }
            catch (Exception e){};
            try
            {
            	m_cCameraView.m_cOverlaySettings.m_nYShift = Integer.valueOf(m_cEditYShift.getText().toString());
            }
            catch (Exception e){};
            
        }
	}
	
	
	/**
	 * The warning appears only when m_nSDK is at least 14 and m_nExynos equals 1. The dialog does
	 * not block, so the box is already unchecked while it shows. The positive button accepts that,
	 * and the negative button re-checks the box, which re-enters onCheckedChanged and shows the
	 * audio-encoder row again.
	 */
	private void CanUncheckSoundDlg(final CompoundButton cCheckBox)
	{
		if (m_cCameraView.m_nSDK >= 14 && m_cCameraView.m_nExynos == 1)
		{
			AlertDialog.Builder cDlg = new AlertDialog.Builder(this);
			cDlg.setTitle(R.string.app_name);
			cDlg.setMessage(R.string.ExynosSoundWarning);
			cDlg.setPositiveButton(R.string.AddonDownloadYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}}); 
			cDlg.setNegativeButton(R.string.AddonDownloadNo,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cCheckBox.setChecked(true);}});
			cDlg.create().show();
		}		
	}

	
	/**
	 * Shared by the sound, external-camera and overlay checkboxes. Only unchecking sound can warn;
	 * after that all three dependent panels are refreshed whichever box changed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (!isChecked)
		{
			switch (buttonView.getId())
			{
				case R.id.CheckBoxUseSound 		: 
						CanUncheckSoundDlg(buttonView); break;
				default : break;
			}
		}
		UpdateCheckBoxSound();
		// UpdateFastSwitchCheckBox can call setChecked(false) on the overlay box. That re-enters
		// this method only if the state actually changes, so the nesting stops after one level.
		UpdateFastSwitchCheckBox();
		UpdateOverlayParams();
	}

	/**
	 * Appends the exact width and height pair only if it is absent. Orientation counts, so 320x240
	 * and 240x320 are separate entries. The list passed in is modified in place.
	 */
	private void AddVideoResIsNeeded(List<Point> ptArNative, int nWidth, int nHeight)
	{
		for (int n = 0; n < ptArNative.size(); n++)
		{
			Point ptRes = ptArNative.get(n);
			if (ptRes.x == nWidth && ptRes.y == nHeight)
				return;
		}
		ptArNative.add(new Point(nWidth, nHeight));
	}
	
	/**
	 * Builds the shared sorted size array, then fills the back and front resolution spinners from
	 * it with the same labels. Each spinner is preselected from the camera view's current size.
	 */
	@SuppressLint("DefaultLocale")
	private void FillVideoResSpinner()
	{
		List<Point> cArSizes = m_cCameraView.getSupportedPreviewSizes(false);
		// With no preview sizes the method returns early: m_ptAllVideoRes stays null and neither
		// resolution spinner gets an adapter or a listener.
		if (cArSizes == null || cArSizes.size() == 0)
			return; 

		List<Point> ptArNative = m_cCameraView.getSupportedVideoSizes(false);
		// A missing native list becomes an empty Vector so the standard sizes can still be
		// appended.
		if (ptArNative == null)
			ptArNative = new Vector<Point>();
		
		// Adds common sizes in both orientations. The list returned by the camera view is extended
		// directly.
		AddVideoResIsNeeded(ptArNative, 320, 240);
		AddVideoResIsNeeded(ptArNative, 240, 320);
		AddVideoResIsNeeded(ptArNative, 352, 288);
		AddVideoResIsNeeded(ptArNative, 288, 352);
		AddVideoResIsNeeded(ptArNative, 400, 300);
		AddVideoResIsNeeded(ptArNative, 300, 400);
		AddVideoResIsNeeded(ptArNative, 480, 320);
		AddVideoResIsNeeded(ptArNative, 320, 480);
		AddVideoResIsNeeded(ptArNative, 640, 480);
		AddVideoResIsNeeded(ptArNative, 480, 640);
		AddVideoResIsNeeded(ptArNative, 704, 576);
		AddVideoResIsNeeded(ptArNative, 720, 480);
		AddVideoResIsNeeded(ptArNative, 800, 480);
		AddVideoResIsNeeded(ptArNative, 1024, 600);
		AddVideoResIsNeeded(ptArNative, 1280, 720);
		AddVideoResIsNeeded(ptArNative, 1920, 1080);
		AddVideoResIsNeeded(ptArNative, 1920, 1088);
		AddVideoResIsNeeded(ptArNative, 2560, 1440);
		AddVideoResIsNeeded(ptArNative, 3840, 2160);

		// resolutions supported by the preview are marked with a negative width
		for (int n = 0; n < cArSizes.size(); n++)
		{
			// A copy is made so negating x does not change the preview list's own Point. Preview
			// sizes not found in the video list are simply dropped, because nIndex stays -1.
			Point ptSize = new Point(cArSizes.get(n));
			int nIndex = -1;
			for (int m = 0; m < ptArNative.size(); m++)
				if (ptArNative.get(m).x == ptSize.x && ptArNative.get(m).y == ptSize.y)
				{
					nIndex = m; break;
				}
			
			// For example, preview size 1280x720 found at index 7 replaces that entry with (-1280,
			// 720).
			ptSize.x = -ptSize.x;
			if (nIndex != -1)
				ptArNative.set(nIndex, ptSize);
 		}
		
		m_ptAllVideoRes = new Point[ptArNative.size()];
		ptArNative.toArray(m_ptAllVideoRes);
		// The comparator uses absolute values, so the marker does not affect order. It sorts by
		// width, then height: (480,640), (-640,480) and (704,576) keep that order.
		Arrays.sort(m_ptAllVideoRes,  new Comparator<Point>()
			{
			    @Override
			    public int compare(Point object1, Point object2)
			    {
			    	int nX1 = Math.abs(object1.x);
			    	int nX2 = Math.abs(object2.x);
			    	if (nX1 < nX2)
			    		return -1;
			    	if (nX1 > nX2)
			    		return 1;
			    	else
			    	{
			    		int nY1 = Math.abs(object1.y);
			    		int nY2 = Math.abs(object2.y);
			    		if (nY1 < nY2)
			    			return -1;
			    		if (nY1 > nY2)
			    			return 1;
			    	}
			        return 0;
			    }
			});
		ArrayAdapter<String> cAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item);
		cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		int nIndex = -1;
		Point ptRes = m_cCameraView.m_ptSize;
		for (int n = 0; n < m_ptAllVideoRes.length; n++)
		{
			Point ptSize = m_ptAllVideoRes[n];
			// A non-negative entry was not matched by any preview size, so its label carries the
			// not-supported warning.
			if (ptSize.x >= 0 && ptSize.y >= 0)
			{
				cAdapter.add(String.format("%d x %d %s", ptSize.x, ptSize.y, getResources().getString(R.string.WarningNotSupported)));
			}
			else
			{
				cAdapter.add(String.format("%d x %d", Math.abs(ptSize.x), Math.abs(ptSize.y)));
			}
			// The match is on absolute values against the back camera's size. If nothing matches,
			// the spinner keeps its first item.
			if (Math.abs(ptSize.x) == ptRes.x && Math.abs(ptSize.y) == ptRes.y)
				nIndex = n;
		}
		m_cComboResolution.setAdapter(cAdapter);
		if (nIndex >= 0)
			m_cComboResolution.setSelection(nIndex);
		// The chosen size is written into the camera view's Point at once rather than in onPause,
		// so it applies even if the activity is left without finishing.
		m_cComboResolution.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener(){ // слушатель выбора в списке
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) // выбор конкретного пункта
				{
					m_cCameraView.m_ptSize.x = Math.abs(m_ptAllVideoRes[arg2].x);
					m_cCameraView.m_ptSize.y = Math.abs(m_ptAllVideoRes[arg2].y);
					
				}
				public void onNothingSelected(android.widget.AdapterView<?> arg0){}
			});

		cAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item);
		cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		nIndex = -1;
		ptRes = m_cCameraView.m_ptSizeFront;
		for (int n = 0; n < m_ptAllVideoRes.length; n++)
		{
			Point ptSize = m_ptAllVideoRes[n];
			if (ptSize.x >= 0 && ptSize.y >= 0)
			{
				cAdapter.add(String.format("%d x %d %s", ptSize.x, ptSize.y, getResources().getString(R.string.WarningNotSupported)));
			}
			else
			{
				// This pass writes absolute values back into the shared array, so afterwards
				// m_ptAllVideoRes holds no negative markers. The back spinner's labels were
				// already built, and both listeners take abs, so neither is affected. The sign
				// test just above runs before this change.
				ptSize.x = Math.abs(ptSize.x); ptSize.y = Math.abs(ptSize.y);
				cAdapter.add(String.format("%d x %d", ptSize.x, ptSize.y));
			}
			if (ptSize.x == ptRes.x && ptSize.y == ptRes.y)
			{
				nIndex = n;
			}
		}
		
		m_cComboFrontResolution.setAdapter(cAdapter);
		if (nIndex >= 0)
		{
			m_cComboFrontResolution.setSelection(nIndex);
		}
		m_cComboFrontResolution.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener(){ // слушатель выбора в списке
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) // выбор конкретного пункта
				{
					// Same immediate write as the back listener, but into the front camera size.
					m_cCameraView.m_ptSizeFront.x = Math.abs(m_ptAllVideoRes[arg2].x);
					m_cCameraView.m_ptSizeFront.y = Math.abs(m_ptAllVideoRes[arg2].y);
					
				}
				public void onNothingSelected(android.widget.AdapterView<?> arg0){}
			});
	
	}
	
	/**
	 * Copies the reported photo sizes into m_ptAllPhotoRes, labels each with its megapixels and
	 * preselects the current photo size. On an empty or missing list the method returns before
	 * attaching the listener; after an exception the listener is still attached.
	 */
	@SuppressLint("DefaultLocale")
	private void FillPhotoResSpinner()
	{
		try
		{
			List<Point> cArSizes = m_cCameraView.getSupportedPhotoRes(false);
			if (cArSizes == null || cArSizes.size() == 0)
				return; 

			m_ptAllPhotoRes = new Point[cArSizes.size()];
			ArrayAdapter<String> cAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item);
			cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			int nIndex = -1;
			for (int n = 0; n < cArSizes.size(); n++)
			{
				m_ptAllPhotoRes[n] = cArSizes.get(n);
				if (m_ptAllPhotoRes[n].x == m_cCameraView.m_ptPhotoSize.x && m_ptAllPhotoRes[n].y == m_cCameraView.m_ptPhotoSize.y)
					nIndex = n;
				// Megapixels use 1024*1024 as the divisor. For example, 4000x3000 gives 12,000,000
				// / 1,048,576 ≈ 11.4 MP.
				cAdapter.add(String.format("%d x %d (%.1f MP)", m_ptAllPhotoRes[n].x, m_ptAllPhotoRes[n].y, m_ptAllPhotoRes[n].y*m_ptAllPhotoRes[n].x/(float)(1024*1024)));
			}
			m_cComboPhotoSize.setAdapter(cAdapter);
			if (nIndex >= 0)
				m_cComboPhotoSize.setSelection(nIndex);
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		m_cComboPhotoSize.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener(){ // слушатель выбора в списке
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) // выбор конкретного пункта
			{
				// The selected photo size is stored immediately, like the video resolutions.
				m_cCameraView.m_ptPhotoSize.x = Math.abs(m_ptAllPhotoRes[arg2].x);
				m_cCameraView.m_ptPhotoSize.y = Math.abs(m_ptAllPhotoRes[arg2].y);
				
			}
			public void onNothingSelected(android.widget.AdapterView<?> arg0){}
		}); 
}
	
	/**
	 * When external camera control is on, the overlay option is shown only if the writer reports
	 * CanWriteOverlay, and the AE option only for SDK 14 or higher with m_nExynos equal to 1. A
	 * hidden option is also unchecked, so onPause saves it as false. Turning external control off
	 * hides and clears both.
	 */
	private void UpdateFastSwitchCheckBox()
	{
		if (m_cCheckBoxExtCameraCtrl.isChecked())
		{
			findViewById(R.id.linearLayoutExtCamera).setVisibility(View.VISIBLE);
			if (m_cCameraView.m_cMPGWriter.CanWriteOverlay())
				m_cCheckUseOverlay.setVisibility(View.VISIBLE);
			else
			{
				m_cCheckUseOverlay.setVisibility(View.GONE);
				m_cCheckUseOverlay.setChecked(false);
			}
			if (m_cCameraView.m_nSDK >= 14 && 
					m_cCameraView.m_nExynos == 1)
				m_cCheckUseAE.setVisibility(View.VISIBLE);
			else
			{
				m_cCheckUseAE.setVisibility(View.GONE);
				m_cCheckUseAE.setChecked(false);
			}
			
		}
		else
		{
			findViewById(R.id.linearLayoutExtCamera).setVisibility(View.GONE);
			m_cCheckUseOverlay.setVisibility(View.GONE);
			m_cCheckUseOverlay.setChecked(false);
			m_cCheckUseAE.setVisibility(View.GONE);
			m_cCheckUseAE.setChecked(false);
		}
	}

	
	/**
	 * The audio-encoder row is visible only while sound recording is checked.
	 */
	private void UpdateCheckBoxSound()
	{
		if (m_cCheckBoxIncludeSound.isChecked())
			findViewById(R.id.RelativeLayoutAudioEncoder).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.RelativeLayoutAudioEncoder).setVisibility(View.GONE);
	}
	
	/**
	 * The overlay position and size controls are visible only while the overlay box is checked.
	 */
	private void UpdateOverlayParams()
	{
		if (m_cCheckUseOverlay.isChecked())
			findViewById(R.id.linearLayoutOverlay).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.linearLayoutOverlay).setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btnEditCameraScript:
			{
				// The editor opens with the current script. Its callbacks either refill it with
				// the default script or store the edited text back on the camera view.
				EditCameraScriptDlg cDlg = new EditCameraScriptDlg(this, m_cCameraView.m_strScript, new EditCameraScriptDlg.OnScriptChangedListener()
				{

					@Override
					public void scriptDefault(EditCameraScriptDlg cDlg)
					{
						cDlg.FillScript(m_cCameraView.m_strScriptDefault);
					}

					@Override
					public void scriptChanged(String strFolder)
					{
						// Line breaks become ';', and one pass of ";;" to ";" shortens runs.
						// Fields that are empty after trimming are dropped and the rest joined by
						// single ';'. For example, "a\r\n b ;\n\nc" becomes "a; b ;;c", which
						// splits to a, b, an empty field and c, and is stored as "a;b;c".
						String[] strArFields = strFolder.replace("\n", ";").replace("\r", ";").replace(";;", ";").split(";");
						StringBuilder cBuilder = new StringBuilder();
						for (int n = 0; n < strArFields.length; n++)
						{
							String strRow = strArFields[n].trim();
							if (strRow.length() > 0)
							{
								if (cBuilder.length() > 0)
									cBuilder.append(";");
								cBuilder.append(strRow);
							}
						}
						m_cCameraView.m_strScript = cBuilder.toString();
					}
				});
				cDlg.show();
			}
			break;
		}
		
	}

	/**
	 * Only the bit-rate and duration spinners report here, since the other spinners have their own
	 * listeners.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		switch (arg0.getId())
		{
			case R.id.SpinnerBitRate : 
			case R.id.SpinnerMaxDuration :
				CheckMaxFileSize(); break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
	}

	
	
	/**
	 * Estimates the size of one file from the current spinner choices and shows a warning if it
	 * exceeds 2,000,000,000 bytes.
	 */
	private void CheckMaxFileSize()
	{
		long nBitrate 		= getBitrate();
		long nDuration 		= getDuration();
		// The multiplication is done in long, so the 100,000,000 × 1800 case cannot overflow. The
		// product is taken as bits and shifted right by 3 to give bytes. For example, 10,000,000 ×
		// 1800 = 18e9 >> 3 = 2.25e9, which warns; 8,000,000 × 1800 gives 1.8e9, which does not.
		long lSize 		=	(nBitrate*nDuration) >> 3;
		
		Log.e("VideoReg", "File size " + lSize);
		if (lSize > 2000000000L)
		{
			AlertDialog.Builder cBuilder = new AlertDialog.Builder(this);
			cBuilder.setTitle(R.string.app_name);
			cBuilder.setMessage(R.string.VeryBigSize);
			cBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}}); 
			cBuilder.create().show();
		}
		
	}
	
	/**
	 * Mirror of the bit-rate table in onCreate. Position 0 and any unlisted or invalid position
	 * return 0, which also means the size check never warns.
	 */
	private int getBitrate()
	{
    	int nBitrate = 0;
    	switch (m_cComboBitRate.getSelectedItemPosition())
    	{
	    	case 1: 					nBitrate = 100000; break;
	    	case 2: 					nBitrate = 250000; break;
	    	case 3: 					nBitrate = 500000; break;
	    	case 4: 					nBitrate = 1000000; break;
	    	case 5: 					nBitrate = 2000000; break;
	    	case 6: 					nBitrate = 3000000; break;
	    	case 7: 					nBitrate = 5000000; break;
	    	case 8: 					nBitrate = 8000000; break;
	    	case 9: 					nBitrate = 10000000; break;
	    	case 10:					nBitrate = 13000000; break;
	    	case 11: 					nBitrate = 15000000; break;
	    	case 12: 					nBitrate = 20000000; break;
	    	case 13: 					nBitrate = 30000000; break;
	    	case 14: 					nBitrate = 40000000; break;
	    	case 15: 					nBitrate = 50000000; break;
	    	case 16: 					nBitrate = 60000000; break;
	    	case 17: 					nBitrate = 80000000; break;
	    	case 18: 					nBitrate = 100000000; break;
    	}
    	return nBitrate;
	}
	
	/**
	 * Mirror of the duration table in onCreate. An unlisted or invalid position returns the
	 * initial 60.
	 */
	private int getDuration()
	{
    	int nDuration = 60;
    	switch (m_cComboDuration.getSelectedItemPosition())
    	{
    		case 0 : 	nDuration = 30; break;
    		case 1 : 	nDuration = 60; break;
    		case 2 : 	nDuration = 120; break;
    		case 3 : 	nDuration = 180; break;
    		case 4 : 	nDuration = 300; break;
    		case 5 : 	nDuration = 600; break;
    		case 6 : 	nDuration = 900; break;
    		case 7 : 	nDuration = 1200; break;
    		case 8 : 	nDuration = 1800; break;
    	}
    	return nDuration;
	}
	
}
