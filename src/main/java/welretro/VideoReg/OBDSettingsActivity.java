package welretro.VideoReg;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import pt.lighthouselabs.obd.commands.ObdCommand;

/**
 * OBD Settings
 */
public class OBDSettingsActivity extends Activity 
	implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	
	
	// Bluetooth devices list control
	private Spinner m_cComboOBDDevices;
	// Connection types control
	private Spinner m_cComboOBDType;
	// OBD device addess IP
	private EditText m_cEditIP;
	private EditText m_cEditPort;
	// OBD Delay
	private EditText m_cEditDelay;
	// Detection options
	private CheckBox m_cCheckHarshBraking;
	private CheckBox m_cCheckRearImpact;

	// Sensitivity options
	private SeekBar m_cSeekHarshBraking;
	private SeekBar m_cSeekRearImpact;
	
	private TextView m_cTVHarshBraking;
	private TextView m_cTVRearImpact;
	
	// Cammera settings
	private CameraView m_cCameraView;
	// BT device list
	private  ArrayList<String> m_cArDeviceStrs = new ArrayList<>();
	/**
	 * Kept parallel to m_cArDeviceStrs: index i in both lists describes the same device, which is
	 * what lets a spinner position pick the device.
	 */
	private  ArrayList<BluetoothDevice> m_cArBTDevices = new ArrayList<>();
	// OBD device MAC
	private String m_strBTDevice = "";
	// current rearimpact
	private float m_fRearImpact;
	// current harsh braking
	private float m_fHarshBraking;
	
	// constants
	private final float m_fAddRearImpact = 1f;
	/**
	 * The lowest G each slider can show. Progress 0 means 1 G for rear impact and 0.5 G for harsh
	 * braking.
	 */
	private final float m_fAddHarshBraking = 0.5f;
	
	/**
	 * Constructor. Creates and initializes a new instance.
	 */
	public OBDSettingsActivity() {
		
	}

	/**
	 * Sets an initial user interface.
	 *
	 * @param savedInstanceState
	 *            Saved instance state, passed to the superclass.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.obdsettings);

			m_cCameraView = ((CRootApp)getApplication()).getCameraView(true);
			
			m_cComboOBDDevices = (Spinner)findViewById(R.id.spinnerBTDevice);
			
			m_cComboOBDType = (Spinner)findViewById(R.id.spinnerConnectionType);
			
			m_cEditIP = (EditText)findViewById(R.id.editTextIP);
			
			m_cEditPort = (EditText)findViewById(R.id.editTextPort);
			
			m_cEditDelay = (EditText)findViewById(R.id.editTextDelay);
			
			m_cCheckRearImpact = (CheckBox)findViewById(R.id.checkBoxRearImpact);
			m_cCheckHarshBraking = (CheckBox)findViewById(R.id.checkBoxHarshBraking);
			
			m_cSeekRearImpact = (SeekBar)findViewById(R.id.seekBarRearImpact);
			m_cSeekHarshBraking = (SeekBar)findViewById(R.id.seekBarHarshBraking);
			m_cTVRearImpact = (TextView)findViewById(R.id.textViewRearImpact);
			m_cTVHarshBraking = (TextView)findViewById(R.id.textViewHarshBraking);

			
			m_cCheckRearImpact.setOnCheckedChangeListener(this);
			m_cCheckHarshBraking.setOnCheckedChangeListener(this);
			m_cSeekRearImpact.setOnSeekBarChangeListener(this);
			m_cSeekHarshBraking.setOnSeekBarChangeListener(this);
			m_cComboOBDType.setOnItemSelectedListener(this);
			m_cComboOBDDevices.setOnItemSelectedListener(this);
			
			// Visibility is set here directly because setChecked below only calls the listener
			// when the state actually changes.
			if (m_cCameraView.m_bDetectHarshBraking)
				findViewById(R.id.linearHarshBraking).setVisibility(View.VISIBLE);
			else findViewById(R.id.linearHarshBraking).setVisibility(View.GONE);
			if (m_cCameraView.m_bDetectRearImpact)
				findViewById(R.id.linearRearImpact).setVisibility(View.VISIBLE);
			else findViewById(R.id.linearRearImpact).setVisibility(View.GONE);
	
			// abs is taken because harsh braking is stored negative (see onPause). The slider
			// works with the magnitude only.
			m_fRearImpact = Math.abs(m_cCameraView.m_fRearImpactG);
			m_fHarshBraking = Math.abs(m_cCameraView.m_fHarshBrakingG);
			
			// progress = (G - offset) * 10, clamped to 0..max. The cast truncates; for example,
			// 2.5 G gives (2.5 - 1) * 10 = 15. When progress changes, the listener registered
			// above rewrites m_fRearImpact from it, so the value becomes offset plus a 0.1 step
			// and is capped at max.
			m_cSeekRearImpact.setProgress(Math.min(m_cSeekRearImpact.getMax(), 
				(int)(Math.max(0, m_fRearImpact - m_fAddRearImpact) * 10f)));
				
			// Same mapping with a 0.5 offset: -1.2 G gives (1.2 - 0.5) * 10 = 7.
			m_cSeekHarshBraking.setProgress(Math.min(m_cSeekHarshBraking.getMax(), 
				(int)(Math.max(0, m_fHarshBraking - m_fAddHarshBraking) * 10f)));
	
			m_cCheckRearImpact.setChecked(m_cCameraView.m_bDetectRearImpact);
			m_cCheckHarshBraking.setChecked(m_cCameraView.m_bDetectHarshBraking);

			m_strBTDevice = m_cCameraView.GetOBDDevice();
		
			m_cEditIP.setText(m_cCameraView.getOBDDeviceIP());
			m_cEditPort.setText(String.valueOf(m_cCameraView.getOBDDevicePort()));
			m_cEditDelay.setText(String.valueOf(ObdCommand.m_nReadDelay));
			
			// connection type 1 is WiFi
			if (m_cCameraView.getOBDDeviceConType() != 1)
				m_cComboOBDType.setSelection(0);
			else m_cComboOBDType.setSelection(1);
		
			ShowBTList();
			
		} catch(Exception e) {	
			e.printStackTrace();
		}
	}

	/**
	 * Sets the final user settings.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        
        // Settings are written back only when the activity is finishing, not when it is merely
        // paused behind another window.
        if (!isFinishing())
        	return;
        m_cCameraView.m_bDetectHarshBraking = m_cCheckHarshBraking.isChecked(); 
        m_cCameraView.m_bDetectRearImpact = m_cCheckRearImpact.isChecked(); 
        
		// Braking is saved as a negative G (deceleration), rear impact as positive.
		m_cCameraView.m_fHarshBrakingG = -m_fHarshBraking;
		m_cCameraView.m_fRearImpactG = m_fRearImpact;

		String strIP;
		int nPort;
		
		// A failed parse returns -9999, so the check keeps the previous delay for empty or
		// non-numeric text.
		int nDelay = (int)GetLongValue(m_cEditDelay);
		if (nDelay >= 0) {
			ObdCommand.m_nReadDelay = nDelay;
		}
	
		strIP = m_cEditIP.getText().toString().trim();
		if (!IsValidIP(strIP))
			strIP = m_cCameraView.getOBDDeviceIP();
			
		nPort = (int)GetLongValue(m_cEditPort);
		// Out-of-range or unparsable (-9999) input falls back to the saved port.
		if ((nPort < 0) || (nPort > 65535))
			nPort =  m_cCameraView.getOBDDevicePort();
			
		// The spinner position is passed as the connection type, so item order must match: 1 is
		// WiFi.
		m_cCameraView.SetOBDSettings(m_cComboOBDType.getSelectedItemPosition(), m_strBTDevice, strIP, nPort);
    }
	
	/**
	 * Gets the long value from text control.
	 * 
	 * @param  cEdit       Text control.
	 * @return nValue	   Value obtained; returns -9999 if not success.
	 */
	private long GetLongValue(EditText cEdit) {
		// -9999 is the failure value, and callers treat any negative result as invalid. A comma is
		// turned into a dot, but "1,5" then becomes "1.5", which Long.valueOf rejects, so
		// fractions also give -9999.
		long nValue = -9999;
		
		try {
			
			cEdit.endBatchEdit();
			
			String strValue = cEdit.getText().toString().replace(',', '.');
				
			nValue = Long.valueOf(strValue);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nValue;
	}
	
	/**
	 * Checks is the string contains valid IP address.
	 * 
	 * @param  strIP   IP address string.
	 * @return         true if sttring contains valid IP address; otherwise false.
	 */
	public static boolean IsValidIP(String strIP) 
	{
		if ((strIP == null) || strIP.isEmpty())
			return false;
		try 
		{
			// split drops trailing empty strings, so "1.2.3.4." yields four parts and would pass
			// the loop. The endsWith check below rejects it.
			String[] arParts = strIP.split("\\."); 
			
			if (arParts.length != 4) 
				return false;

			for (String str : arParts)
			{
				// An empty part, as in "1..2.3", makes parseInt throw, which returns false.
				int i = Integer.parseInt(str);
				
				if ((i < 0) || (i > 255)) 
					return false;
			}
			
			return !strIP.endsWith(".");
			
		} catch (NumberFormatException nfe)	{
			return false;
		}
	}

	/**
	 * Gets the Bluetooth device list from the system.
	 */
	private void ShowBTList() {
		// сформируем выпадающий список сопряженных устройств
		ArrayList<String> cArDeviceStrs = new ArrayList<>();
		ArrayList<BluetoothDevice> cArBTDevices = new ArrayList<>();
		Set<BluetoothDevice> pairedDevices;
		pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		int nSel = -1;
		// put it's one to the adapter
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				cArDeviceStrs.add(device.getName() + " (" + device.getAddress() + ")");
				
				// nSel is taken before the add, so it equals the index this device gets in
				// cArBTDevices.
				if (device.getAddress().equalsIgnoreCase(m_strBTDevice))
					nSel = cArBTDevices.size();
				
				cArBTDevices.add(device);
			}
		}
		
		// Both lists are replaced together so their indexes stay aligned with the adapter built
		// from m_cArDeviceStrs.
		m_cArDeviceStrs = cArDeviceStrs;
		m_cArBTDevices = cArBTDevices;

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
				this , android.R.layout.simple_spinner_dropdown_item, m_cArDeviceStrs);
		m_cComboOBDDevices.setAdapter(spinnerArrayAdapter);
		
		// If the saved device is no longer paired, no selection is forced.
		if (nSel >= 0)
			m_cComboOBDDevices.setSelection(nSel);
	}
	
	/**
	 * Called when a spinner control item selected.
	 * 
	 * @param parent			The row control.
	 * @param view				The view within the AdapterView that was clicked.
	 * @param position			The position of the view in the adapter.
	 * @param id				The row id of the item that is selected.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		
		switch (parent.getId()) {
		case R.id.spinnerBTDevice:
			// position indexes m_cArBTDevices because the adapter was built from the parallel
			// string list.
			m_strBTDevice = m_cArBTDevices.get(position).getAddress();
			break;
		case R.id.spinnerConnectionType:
			switch (position) {
			case 1: // WiFi
				findViewById(R.id.linearBT).setVisibility(View.GONE);
				findViewById(R.id.linearWifi).setVisibility(View.VISIBLE);
				break;
			default:
				findViewById(R.id.linearBT).setVisibility(View.VISIBLE);
				findViewById(R.id.linearWifi).setVisibility(View.GONE);
				break;
			}
			break;
		}
	}

	/**
	 * Method for AdapterView.OnItemSelectedListener.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Event handler for the control state change.
	 * 
	 * @param buttonView		Control.
	 * @param isChecked			The new control state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.checkBoxHarshBraking:
			if (isChecked)
				findViewById(R.id.linearHarshBraking).setVisibility(View.VISIBLE);
			else findViewById(R.id.linearHarshBraking).setVisibility(View.GONE);
			break;
		case R.id.checkBoxRearImpact:
			if (isChecked)
				findViewById(R.id.linearRearImpact).setVisibility(View.VISIBLE);
			else findViewById(R.id.linearRearImpact).setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Event handler for the control state change.
	 * 
	 * @param seekBar           Control.
	 * @param progress			The new control state.
	 * @param fromUser			Flag for the action initiation.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Inverse of the onCreate mapping: progress 7 on braking gives 0.7 + 0.5 = 1.2, shown as
		// "(-1.2G)".
		float fVal = (float)progress * 0.1f;
		
		String strSensitivity = getResources().getString(R.string.Sensitivity);
		
		switch (seekBar.getId()) {
		case R.id.seekBarHarshBraking:
			m_fHarshBraking = fVal + m_fAddHarshBraking;
			m_cTVHarshBraking.setText(String.format("%s (-%.1fG)", strSensitivity, m_fHarshBraking));
			break;
		case R.id.seekBarRearImpact:
			m_fRearImpact = fVal + m_fAddRearImpact;
			m_cTVRearImpact.setText(String.format("%s (+%.1fG)", strSensitivity, m_fRearImpact));
			break;
		default:
			break;
		}
	}

	/**
	 * Method for OnSeekBarChangeListener.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Method for OnSeekBarChangeListener.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
