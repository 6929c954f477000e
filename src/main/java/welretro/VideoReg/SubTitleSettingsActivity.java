/*
 * Lets the user edit the settings for the subtitle text drawn over recorded video, and holds them
 * in the application's shared CameraView. onCreate copies the stored values into the widgets and
 * registers listeners, the listeners show or hide dependent option groups and track the chosen
 * colours and Bluetooth device, and onPause writes every widget back into the CameraView only when
 * the screen is finishing. Colours are split into an opaque swatch plus a seek bar for alpha, then
 * joined again on save.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Set;

import welretro.common.CFilesHelper;

/**
 * Acts as its own listener for every widget, so each callback switches on the sender's view id to
 * tell them apart.
 */
public class SubTitleSettingsActivity
extends Activity
implements SeekBar.OnSeekBarChangeListener,
View.OnClickListener,
CompoundButton.OnCheckedChangeListener,
AdapterView.OnItemSelectedListener
{
	private EditText m_cEditTextAdditional;
	private CheckBox m_cCheckBoxAddDate;
	private CheckBox m_cCheckBoxAddGPSLocation;
	private CheckBox m_cCheckBoxAddSpeed;
	private CheckBox m_cCheckBoxOnlyEnglish;
	private CheckBox m_cCheckBoxAddAltitude;
	private CheckBox m_cCheckBoxAddGSensor;
	private SeekBar m_cTransparent;
	private SeekBar m_cTransparentBackGround;
	/**
	 * Swatches show only the opaque RGB part of each colour, and tapping one opens a colour
	 * picker.
	 */
	private ImageView m_cFontColor;
	private ImageView m_cBackGroundColor;
	/**
	 * Opaque RGB of the font colour; its alpha is kept separately in the m_cTransparent seek bar
	 * until onPause combines them.
	 */
	private int m_nColorFont=0;
	private int m_nColorBackGround=0;
	private Spinner m_cComboDateFormat;
	private CheckBox m_cCheckBox12HourTimeFormat;
	private CheckBox m_cCheckBoxRoundToInt;
	private CheckBox m_cCheckBoxAddAddress;
	private Spinner m_cComboGeoProvider;
	private Spinner m_cComboAddressFieldCount;
	private RadioButton m_cRadioButtonGPSSpeed;
	private RadioButton m_cRadioButtonOBDSpeed;
	private Spinner m_cComboOBDDevices;
	private CameraView m_cCameraView;
	/**
	 * Spinner labels built by ShowBTList, index-aligned with m_cArBTDevices so a spinner position
	 * picks the matching device.
	 */
	private ArrayList<String> m_cArDeviceStrs = new ArrayList<String>();
	private ArrayList<BluetoothDevice> m_cArBTDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Address of the chosen OBD Bluetooth device, saved to the CameraView on finish.
	 */
	private String m_strBTDevice = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.subtitlesettings);

            // The same CameraView object is read here and written in onPause, so edits persist
            // only through it.
            m_cCameraView=((CRootApp)getApplication()).getCameraView(true);

			m_cEditTextAdditional=(EditText)findViewById(R.id.EditTextAdditional);
			
			m_cCheckBoxAddDate=(CheckBox)findViewById(R.id.CheckBoxAddDate);
			m_cCheckBoxAddSpeed=(CheckBox)findViewById(R.id.CheckBoxAddSpeed);
			m_cCheckBoxAddGPSLocation=(CheckBox)findViewById(R.id.CheckBoxAddLocation);
			m_cCheckBoxAddAltitude=(CheckBox)findViewById(R.id.CheckBoxAddAltitude);
			m_cCheckBoxAddGSensor=(CheckBox)findViewById(R.id.CheckBoxAddGSensor);
			m_cCheckBoxOnlyEnglish=(CheckBox)findViewById(R.id.CheckBoxSubTitlesOnlyEnglish);
			
			m_cFontColor=(ImageView)findViewById(R.id.ImageViewFontColor);
			m_cBackGroundColor=(ImageView)findViewById(R.id.ImageViewBackGroundColor);
			m_cTransparent=(SeekBar)findViewById(R.id.SeekBarFontTransparent);		
			m_cTransparentBackGround=(SeekBar)findViewById(R.id.SeekBarBackGroundTransparent);
			m_cComboDateFormat=(Spinner)findViewById(R.id.SpinnerDateFormat);
			m_cCheckBox12HourTimeFormat=(CheckBox)findViewById(R.id.CheckBox12HourTimeFormat);
			m_cCheckBoxRoundToInt=(CheckBox)findViewById(R.id.CheckBoxRound);
			m_cCheckBoxAddAddress=(CheckBox)findViewById(R.id.CheckBoxAddAddress);
			m_cComboGeoProvider=(Spinner)findViewById(R.id.SpinnerGeoProvider);
			m_cComboAddressFieldCount=(Spinner)findViewById(R.id.SpinnerAddressFieldcount);
			m_cRadioButtonGPSSpeed=(RadioButton)findViewById(R.id.radioButtonGPS);
			m_cRadioButtonOBDSpeed=(RadioButton)findViewById(R.id.radioButtonOBD);
			m_cComboOBDDevices=(Spinner)findViewById(R.id.SpinnerOBDList);
			
			//Define to show options
			m_cCheckBoxAddDate.setOnCheckedChangeListener(this);
			m_cCheckBoxAddAddress.setOnCheckedChangeListener(this);
			m_cCheckBoxAddSpeed.setOnCheckedChangeListener(this);
			m_cRadioButtonOBDSpeed.setOnCheckedChangeListener(this);
			m_cRadioButtonGPSSpeed.setOnCheckedChangeListener(this);
			m_cComboOBDDevices.setOnItemSelectedListener(this);
			//Signal radio buttons
			ShowBTList(m_cCameraView.GetOBDDevice());
			m_cRadioButtonOBDSpeed.setChecked(m_cCameraView.IsUseOBDSpeed());
			m_cRadioButtonGPSSpeed.setChecked(!m_cCameraView.IsUseOBDSpeed());
			
			m_cCheckBox12HourTimeFormat.setChecked(m_cCameraView.m_b12Hour);
			m_cCheckBoxOnlyEnglish.setChecked(m_cCameraView.getSubTitlesOnlyEnglish());
			m_cCheckBoxAddDate.setChecked(m_cCameraView.m_bAddDate);
			m_cCheckBoxAddSpeed.setChecked(m_cCameraView.m_bAddSpeed);
			m_cCheckBoxAddGPSLocation.setChecked(m_cCameraView.m_bAddGPSLocation);
			m_cEditTextAdditional.setText(m_cCameraView.m_strAdditionalText);
			m_cCheckBoxAddGSensor.setChecked(m_cCameraView.m_bShowGSensor);
			m_cCheckBoxAddAltitude.setChecked(m_cCameraView.m_bAddAltitude);
			m_cCheckBoxRoundToInt.setChecked(m_cCameraView.m_bRoundToInt);
			m_cCheckBoxAddAddress.setChecked(m_cCameraView.m_bUseGeoCoding);
			m_cComboGeoProvider.setSelection(m_cCameraView.m_nGeoProvider);
			
			try{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Time cTime=new Time();
				// Fixed sample date whose day, month and year all differ, so each of the eight
				// entries shows a distinct field order.
				cTime.set(22, 8, 2010);
				// Entry order must match the m_nDateFormat index used elsewhere; position 0 is
				// day/month/year with slashes, 7 is year.month.day with dots.
				cAdapter.add(cTime.format("%d/%m/%Y"));
				cAdapter.add(cTime.format("%m/%d/%Y"));
				cAdapter.add(cTime.format("%Y/%d/%m"));
				cAdapter.add(cTime.format("%Y/%m/%d"));
				cAdapter.add(cTime.format("%d.%m.%Y"));
				cAdapter.add(cTime.format("%m.%d.%Y"));
				cAdapter.add(cTime.format("%Y.%d.%m"));
				cAdapter.add(cTime.format("%Y.%m.%d"));
				m_cComboDateFormat.setAdapter(cAdapter);
					
				m_cComboDateFormat.setSelection(m_cCameraView.m_nDateFormat);
			}
			catch(Exception e){e.printStackTrace();}
			try{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Entries are the counts 1 to 6, so position equals count minus one; a stored
				// count of 3 selects position 2.
				for(int n=1;n<7;n++) cAdapter.add(String.valueOf(n));
				m_cComboAddressFieldCount.setAdapter(cAdapter);
				m_cComboAddressFieldCount.setSelection(m_cCameraView.getAddressFieldCount()-1);
			}
			catch(Exception e){e.printStackTrace();}
			
			//Colors and transparency from camera
			int nColor=m_cCameraView.m_nSubTitleColor;
			int nA=Color.alpha(nColor);
			int nR=Color.red(nColor);
			int nG=Color.green(nColor);
			int nB=Color.blue(nColor);
			nColor=Color.rgb(nR, nG, nB);
			m_cTransparent.setProgress(nA);
			m_cFontColor.setBackgroundColor(nColor);
			m_nColorFont=nColor;
			
			nColor=m_cCameraView.m_nSubTitleBGColor;
			nA=Color.alpha(nColor);
			nR=Color.red(nColor);
			nG=Color.green(nColor);
			nB=Color.blue(nColor);
			nColor=Color.rgb(nR, nG, nB);
			m_cTransparentBackGround.setProgress(nA);
			m_cBackGroundColor.setBackgroundColor(nColor);
			m_nColorBackGround=nColor;
			
			// Seek bar callbacks do nothing; progress is read only when saving.
			m_cTransparent.setOnSeekBarChangeListener(this);
			m_cTransparentBackGround.setOnSeekBarChangeListener(this);
			m_cFontColor.setOnClickListener(this);
			m_cBackGroundColor.setOnClickListener(this);
		}
		catch(Exception e){}
	}
	
	@Override
	protected void onResume()
	{
       super.onResume();
       // Fetched again rather than using the field, and the app's chosen language is applied each
       // time the screen returns.
       CameraView cCameraView=((CRootApp)getApplication()).getCameraView(true);
       CFilesHelper.UpdateLocale(this, cCameraView.getLocalization());
	}

	@Override
	protected void onPause()
	{
		super.onPause();		
		// Saving happens only when the activity is closing, not when it is merely paused or
		// backgrounded, so leaving by any route that finishes it keeps the edits.
		if(isFinishing())
		{
            android.util.Log.e("VideoReg","SetOBDDevice "+m_strBTDevice);
			m_cCameraView.SetOBDDevice(m_strBTDevice);
			m_cCameraView.SetUseOBDSpeed(m_cRadioButtonOBDSpeed.isChecked());
			
			// Turns the zero-based spinner position back into a count of 1 to 6.
			m_cCameraView.setAddressFieldCount(1+m_cComboAddressFieldCount.getSelectedItemPosition());
			m_cCameraView.m_nGeoProvider=m_cComboGeoProvider.getSelectedItemPosition();
			m_cCameraView.m_bUseGeoCoding=m_cCheckBoxAddAddress.isChecked();
			m_cCameraView.m_nDateFormat=m_cComboDateFormat.getSelectedItemPosition();
			m_cCameraView.m_b12Hour=m_cCheckBox12HourTimeFormat.isChecked();
			
			m_cCameraView.m_bAddDate=m_cCheckBoxAddDate.isChecked();
			m_cCameraView.m_bAddSpeed=m_cCheckBoxAddSpeed.isChecked();
			m_cCameraView.m_bAddGPSLocation=m_cCheckBoxAddGPSLocation.isChecked();
			m_cCameraView.setSubTitlesOnlyEnglish(m_cCheckBoxOnlyEnglish.isChecked());
			m_cCameraView.m_strAdditionalText=m_cEditTextAdditional.getText().toString();
			// Recombines the seek bar progress as alpha with the picked RGB; progress 128 and pure
			// red give 0x80FF0000.
			m_cCameraView.m_nSubTitleColor=Color.argb(m_cTransparent.getProgress(), Color.red(m_nColorFont), Color.green(m_nColorFont), Color.blue(m_nColorFont));
			m_cCameraView.m_nSubTitleBGColor=Color.argb(m_cTransparentBackGround.getProgress(), Color.red(m_nColorBackGround), Color.green(m_nColorBackGround), Color.blue(m_nColorBackGround));
			m_cCameraView.m_bShowGSensor=m_cCheckBoxAddGSensor.isChecked();
			m_cCameraView.m_bAddAltitude=m_cCheckBoxAddAltitude.isChecked();
			m_cCameraView.m_bRoundToInt=m_cCheckBoxRoundToInt.isChecked();
		}
	}

	/**
	 * Empty because transparency is read from the seek bars in onPause, not tracked live.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public void onClick(View cSender)
	{
		switch(cSender.getId())
		{
			// The picker starts from the opaque swatch colour, and its callback updates both the
			// stored RGB and the swatch; the alpha stays on the seek bar.
			case R.id.ImageViewFontColor:
			{
			    RGBColorPickerDialog cDlg=new RGBColorPickerDialog(this,
			    		new RGBColorPickerDialog.OnColorChangedListener()
			    		{
			    			@Override
			    			public void colorChanged(int nColor)
			    			{
			    				m_nColorFont=nColor;
			    				m_cFontColor.setBackgroundColor(m_nColorFont);
			    			}
			    		},m_nColorFont);
			    
			    cDlg.show();
			}
			break;
			
			// Same flow as the font colour, for the background swatch.
			case R.id.ImageViewBackGroundColor:
			{
			    RGBColorPickerDialog cDlg=new RGBColorPickerDialog(this,
			    		new RGBColorPickerDialog.OnColorChangedListener()
			    		{
			    			@Override
			    			public void colorChanged(int nColor)
			    			{
			    				m_nColorBackGround=nColor;
			    				m_cBackGroundColor.setBackgroundColor(m_nColorBackGround);
			    			}
			    		},m_nColorBackGround);
			    
			    cDlg.show();
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton cButton, boolean bChecked)
	{
		// Each case reads the widget's current state rather than bChecked, so one branch serves
		// both check and uncheck.
		switch(cButton.getId())
		{
			case R.id.CheckBoxAddDate:
			{
				if(m_cCheckBoxAddDate.isChecked())
				{
					findViewById(R.id.RelativeLayoutDateFormat).setVisibility(View.VISIBLE);
					m_cCheckBox12HourTimeFormat.setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(R.id.RelativeLayoutDateFormat).setVisibility(View.GONE);
					m_cCheckBox12HourTimeFormat.setVisibility(View.GONE);
				}
			}
			break;
			
			// The OBD device group appears only when speed is shown and OBD is the chosen source;
			// hiding speed hides both groups.
			case R.id.CheckBoxAddSpeed:
			{
				if(m_cCheckBoxAddSpeed.isChecked())
				{
					findViewById(R.id.linearLayoutSpeedContainer).setVisibility(View.VISIBLE);
					if(m_cRadioButtonOBDSpeed.isChecked()) findViewById(R.id.linearLayoutOBDContainer).setVisibility(View.VISIBLE);
					else findViewById(R.id.linearLayoutOBDContainer).setVisibility(View.GONE);
				}
				else
				{
					findViewById(R.id.linearLayoutSpeedContainer).setVisibility(View.GONE);
					findViewById(R.id.linearLayoutOBDContainer).setVisibility(View.GONE);
				}
			}
			break;
			
			// Both radio buttons fire when the selection flips, and both cases just recompute the
			// OBD group's visibility.
			case R.id.radioButtonGPS:
			case R.id.radioButtonOBD:
			{
				if(m_cRadioButtonOBDSpeed.isChecked()) findViewById(R.id.linearLayoutOBDContainer).setVisibility(View.VISIBLE);
				else findViewById(R.id.linearLayoutOBDContainer).setVisibility(View.GONE);
			}
			break;
			
			// Geo provider spinner is disabled rather than hidden, while the address field count
			// row is hidden.
			case R.id.CheckBoxAddAddress:
			{
				m_cComboGeoProvider.setEnabled(m_cCheckBoxAddAddress.isChecked());
				if(m_cCheckBoxAddAddress.isChecked()) findViewById(R.id.linearLayoutAdressFieldCount).setVisibility(View.VISIBLE);
				else findViewById(R.id.linearLayoutAdressFieldCount).setVisibility(View.GONE);
			}
			break;
		}		
	}
	
	/**
	 * Lists paired Bluetooth devices in the OBD spinner and picks the one whose address matches
	 * strBTDevice, case-insensitively.
	 */
	private void ShowBTList(String strBTDevice)
	{
		try
		{
			// Keeps the saved address first, so if listing fails the previously stored device is
			// what onPause saves.
			m_strBTDevice=strBTDevice;
            android.util.Log.e("VideoReg","ShowBTList "+m_strBTDevice);
			ArrayList<String> cArDeviceStrs = new ArrayList<String>();
			ArrayList<BluetoothDevice> cArBTDevices = new ArrayList<BluetoothDevice>();
			BluetoothAdapter btAdapter=BluetoothAdapter.getDefaultAdapter();
			// Only bonded devices are offered; the user must pair the OBD adapter before it can be
			// chosen.
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
			int nSelIndex=-1;
			// If there are paired devices
			if(pairedDevices.size()>0)
			{
			    // Loop through paired devices
			    for(BluetoothDevice cDevice : pairedDevices)
			    {
			        // Add the name to the list shown in the spinner
			        cArDeviceStrs.add(cDevice.getName());
			        // Index is taken before adding, so it equals the new device's position in both
			        // lists.
			        if(cDevice.getAddress().equalsIgnoreCase(strBTDevice)) nSelIndex=cArBTDevices.size();
			        cArBTDevices.add(cDevice);
			    }
			}
			// Lists are replaced whole, keeping labels and devices aligned with the spinner
			// positions.
			m_cArDeviceStrs=cArDeviceStrs;
			m_cArBTDevices=cArBTDevices;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, m_cArDeviceStrs);
			m_cComboOBDDevices.setAdapter(adapter);
			// With a match, the address is taken from the device itself, normalising its letter
			// case.
			if(nSelIndex>=0)
			{
				BluetoothDevice cBTDevice=m_cArBTDevices.get(nSelIndex);
				m_strBTDevice=cBTDevice.getAddress();
				m_cComboOBDDevices.setSelection(nSelIndex);
				Log.e("VideoReg.SubTitle","Set BT device to "+m_strBTDevice);
			}
			else
			{
				// Without a match the first paired device becomes the choice; with no paired
				// devices get(0) throws and the catch keeps the previously stored address.
				m_cComboOBDDevices.setSelection(0);
				BluetoothDevice cBTDevice=m_cArBTDevices.get(0);
				m_strBTDevice=cBTDevice.getAddress();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		switch(parent.getId())
		{
			case R.id.SpinnerOBDList:
			{
				// Position indexes m_cArBTDevices, which lines up with the spinner's adapter; the
				// spinner also fires this after its adapter and selection are set, repeating the
				// preselected address.
				BluetoothDevice cBTDevice=m_cArBTDevices.get(position);
				m_strBTDevice=cBTDevice.getAddress();
				Log.e("VideoReg.SubTitle","Set BT device to "+m_strBTDevice);
			}
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
