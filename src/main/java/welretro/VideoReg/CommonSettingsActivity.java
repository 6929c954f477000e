/*
 * Settings screen that copies values from a shared CameraView, LEDControl statics and CFilesHelper
 * into checkboxes, spinners, a path field and a seek bar, and writes them back when the activity
 * finishes. onCreate turns stored values into spinner positions and onPause turns positions back
 * into values, so the two mappings must stay in step. Two folder dialogs choose the storage root
 * and the LED control file. The seek bar lights the LED at the chosen brightness as a preview, and
 * several handlers switch it off again using the path last stored in m_strCurLedName.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import welretro.common.CFilesHelper;
import welretro.common.InvokeHelper;
import welretro.common.LEDControl;

public class CommonSettingsActivity extends Activity implements 
	View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Settings object taken from the application; every saved value is written straight into its
	 * fields or setters.
	 */
	private CameraView m_cCameraView;
	private Spinner m_cComboMaxSize;
	private Spinner m_cComboUnits;
	private Spinner m_cComboAccelRescue;
	private Spinner m_cComboRescueCount;
	private Spinner m_cComboSnapshotCount;
	private Spinner m_cComboSnapshotDelay;
	private Spinner m_cComboKeyRescue;
	private CheckBox m_cCheckReverse;
	private CheckBox m_cCheckBoxDisableLock;
	private CheckBox m_cCheckBoxTurnOffSystemSounds;
	private CheckBox m_cCheckBoxNoTitle;
	private Spinner m_cComboRescueCountAfter;
	private Spinner m_cComboLocalization;
	private CheckBox m_cCheckSaveKML;
	private TextView m_cTVFolderPath;
	private Spinner m_cComboPreviewAction;
	private Spinner m_cComboProximityAction;
	private CheckBox m_cCheckBoxUseLedControl;
	private EditText m_cEditLEDPath;
	private SeekBar m_cSeekBrightness;
	/**
	 * File-name part of the LED path, kept when the user picks a new folder so the full path can
	 * be rebuilt as folder + "/" + name.
	 */
	private String m_strLEDName = "brightness";
	/**
	 * Path last used to measure or light the LED; each TurnLEDOff call targets this path, so it
	 * must be updated whenever a new path is used.
	 */
	private String m_strCurLedName = "";
	private CheckBox m_cCheckBoxSetPermission;
	private CheckBox m_cCheckBoxShowToast;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Any exception during setup is swallowed, leaving the screen partly filled rather than
    	// closing the activity.
    	try
    	{
    		setContentView(R.layout.commonsettings);
    		m_cCameraView = ((CRootApp)getApplication()).getCameraView(true);
        	
    		m_cComboMaxSize = (Spinner) findViewById(R.id.SpinnerMaxSize);
    		m_cComboUnits = (Spinner) findViewById(R.id.SpinnerUnit);
    		m_cCheckBoxTurnOffSystemSounds = (CheckBox)findViewById(R.id.CheckBoxTurnOffSounds);
    		m_cCheckBoxNoTitle = (CheckBox)findViewById(R.id.CheckBoxNoTitle);
    		m_cComboRescueCount = (Spinner) findViewById(R.id.SpinnerRescueCount);
    		m_cComboAccelRescue = (Spinner) findViewById(R.id.SpinnerAccelRescue);
    		m_cComboRescueCountAfter = (Spinner) findViewById(R.id.SpinnerRescueCountAfter);
    		m_cCheckBoxDisableLock = (CheckBox) findViewById(R.id.CheckBoxDisableKeyLock);
    		m_cComboLocalization = (Spinner) findViewById(R.id.SpinnerLocalization);
    		m_cComboKeyRescue = (Spinner) findViewById(R.id.SpinnerKeyRescue);
    		m_cCheckReverse = (CheckBox) findViewById(R.id.CheckBoxReverseLandscape);
    		m_cCheckSaveKML = (CheckBox)findViewById(R.id.CheckBoxSaveKML);
    		m_cTVFolderPath = (TextView)findViewById(R.id.TextViewRootFolderPath);
    		m_cComboSnapshotCount = (Spinner)findViewById(R.id.SpinnerSnapshotCount);
    		m_cComboSnapshotDelay = (Spinner)findViewById(R.id.SpinnerSnapshotDelay);
    		m_cComboPreviewAction = (Spinner)findViewById(R.id.SpinnerPreviewClickAction);    		
    		m_cComboProximityAction = (Spinner)findViewById(R.id.SpinnerProximityAction);  		
    		m_cCheckBoxUseLedControl = (CheckBox)findViewById(R.id.CheckBoxUseLEDControl);
    		m_cCheckBoxSetPermission = (CheckBox)findViewById(R.id.CheckBoxSetPermission); 
    		m_cCheckBoxShowToast = (CheckBox)findViewById(R.id.CheckBoxShowToast); 
    		m_cEditLEDPath = (EditText)findViewById(R.id.editTextLEDPath);
    		m_cSeekBrightness = (SeekBar)findViewById(R.id.seekBarLEDBrightness);
    		
    		m_cCheckBoxUseLedControl.setOnCheckedChangeListener(this);
    		findViewById(R.id.btnLEDPath).setOnClickListener(this);
    		findViewById(R.id.LinearLayoutRootFolder).setOnClickListener(this);
    		
    		m_cCheckReverse.setChecked(m_cCameraView.m_bUpSideDown);
    		m_cCheckBoxDisableLock.setChecked(m_cCameraView.getUnLock());
    		m_cTVFolderPath.setText(CFilesHelper.getFolder(this));
    		m_cCheckBoxNoTitle.setChecked(m_cCameraView.m_bNoTitle);
    		m_cCheckBoxTurnOffSystemSounds.setChecked(m_cCameraView.m_bTurnOffSystemSound);
    		m_cCheckSaveKML.setChecked(m_cCameraView.m_bWriteKMLTrack);
    		m_cCheckBoxUseLedControl.setChecked(LEDControl.m_bUseLEDControl);
    		m_cCheckBoxSetPermission.setChecked(CFilesHelper.getPermissionEnable());
    		m_cCheckBoxShowToast.setChecked(m_cCameraView.m_bShowNotifications);
    		m_cEditLEDPath.setText(LEDControl.m_strLEDName);
    		m_cEditLEDPath.setOnEditorActionListener(this);
    		// GetMaxBrightness also stores the edit text in m_strCurLedName, so the later turn-off
    		// calls act on this path.
    		m_cSeekBrightness.setMax(GetMaxBrightness());
    		m_cSeekBrightness.setProgress(Math.min(LEDControl.BRIGHTNESS,GetMaxBrightness()));
    		// The listener is attached after setProgress, so the initial value does not light the
    		// LED through onProgressChanged.
    		m_cSeekBrightness.setOnSeekBarChangeListener(this);

    		// Position is the whole part of m_fMaxG plus one: 0.5 maps to 1, 2.0 maps to 3. Values
    		// below 0.3, such as 0, move to position 0. onPause reverses this mapping.
    		m_cComboAccelRescue.setSelection((int)m_cCameraView.m_fMaxG+1);
    		if (m_cCameraView.m_fMaxG<0.3f)
    			m_cComboAccelRescue.setSelection(0);
    		// Positions are zero-based while the count starts at 1, so a count of 3 selects
    		// position 2. onPause adds the 1 back.
    		m_cComboRescueCount.setSelection(m_cCameraView.m_nMaxRescueFilesCount-1);
    		m_cComboRescueCountAfter.setSelection(m_cCameraView.m_nMaxRescueFilesCountAfter);
    		m_cComboLocalization.setSelection(m_cCameraView.getLocalization());
    		
    		
    		switch(m_cCameraView.m_nProximityAction)
    		{
    		case 1:
    			m_cComboProximityAction.setSelection(1);
    			break;
    		case 2:
    			m_cComboProximityAction.setSelection(2);
    			break;
    		default:
    			m_cComboProximityAction.setSelection(0);
    		}
    		switch(m_cCameraView.m_nPreviewClickAction)
    		{
    		case 1:
    			m_cComboPreviewAction.setSelection(1);
    			break;
    		case 2:
    			m_cComboPreviewAction.setSelection(2);
    			break;
    		default:
    			m_cComboPreviewAction.setSelection(0);
    		}
    		switch(m_cCameraView.m_nMeasureUnit)
    		{
    		case CameraView.MILES:
    			m_cComboUnits.setSelection(1);
    			break;
    		case CameraView.KNOTS:
    			m_cComboUnits.setSelection(2);
    			break;
    		default:
    			m_cComboUnits.setSelection(0);
    		}
    		// The stored limit in bytes is divided by 1 MiB before matching. For example, 28 GiB
    		// gives 28672, which is 7*4*1024, so position 14 is chosen. A value of 2048 MiB has no
    		// case and falls to the default, position 4, which onPause saves as 2048 MiB.
    		switch((int)(m_cCameraView.getMaxFolderSize()/(1024*1024)))
    		{
    		case 128:
    			m_cComboMaxSize.setSelection(0);
    			break;
    		case 256:
    			m_cComboMaxSize.setSelection(1);
    			break;
    		case 512:
    			m_cComboMaxSize.setSelection(2);
    			break;
    		case 1024:
    			m_cComboMaxSize.setSelection(3);
    			break;
    		case 3*1024:
    			m_cComboMaxSize.setSelection(5);
    			break;
    		case 4*1024:
    			m_cComboMaxSize.setSelection(6);
    			break;
    		case 6*1024:
    			m_cComboMaxSize.setSelection(7);
    			break;
    		case 8*1024:
    			m_cComboMaxSize.setSelection(8);
    			break;
    		case 10*1024:
    			m_cComboMaxSize.setSelection(9);
    			break;
    		case 12*1024:
    			m_cComboMaxSize.setSelection(10);
    			break;
    		case 16*1024:
    			m_cComboMaxSize.setSelection(11);
    			break;
    		case 20*1024:
    			m_cComboMaxSize.setSelection(12);
    			break;
    		case 3*8*1024:
    			m_cComboMaxSize.setSelection(13);
    			break;
    		case 7*4*1024:
    			m_cComboMaxSize.setSelection(14);
    			break;
    		case 8*1024*4:
    			m_cComboMaxSize.setSelection(15);
    			break;
    		case 10*1024*4:
    			m_cComboMaxSize.setSelection(16);
    			break;
    		case 12*1024*4:
    			m_cComboMaxSize.setSelection(17);
    			break;
    		case 16*1024*4:
    			m_cComboMaxSize.setSelection(18);
    			break;
    		case 32*1024*4:
    			m_cComboMaxSize.setSelection(19);
    			break;
    		case 48*1024*4:
    			m_cComboMaxSize.setSelection(20);
    			break;
    		default:	
    			m_cComboMaxSize.setSelection(4);
    			break;
    		}
    		// For 0 or any other value no selection is made, so the spinner keeps its initial
    		// position.
    		switch(m_cCameraView.m_nRescueOnKey)
    		{
    		case 1:
    			m_cComboKeyRescue.setSelection(1);
    			break;
    		case 2:
    			m_cComboKeyRescue.setSelection(2);
    			break;
    		case 0:
    		default:
    		}
    		// Counts 5 to 11 map to positions 1 to 4. Any other count, including 3, selects
    		// position 0, which onPause saves as 3.
    		switch (m_cCameraView.m_nSnapshotCount)
    		{
    		case 5:
    			m_cComboSnapshotCount.setSelection(1);
    			break;
    		case 7:
    			m_cComboSnapshotCount.setSelection(2);
    			break;
    		case 9:
    			m_cComboSnapshotCount.setSelection(3);
    			break;
    		case 11:
    			m_cComboSnapshotCount.setSelection(4);
    			break;
    		default:
    			m_cComboSnapshotCount.setSelection(0);
    		}
    		// Unlisted delays select position 3, which onPause saves as 500, so 500 needs no case
    		// of its own.
    		switch (m_cCameraView.m_nSnapshotDelay)
    		{
    		case 50:
    			m_cComboSnapshotDelay.setSelection(0);
    			break;
    		case 100:
    			m_cComboSnapshotDelay.setSelection(1);
    			break;
    		case 200:
    			m_cComboSnapshotDelay.setSelection(2);
    			break;
    		case 1000:
    			m_cComboSnapshotDelay.setSelection(4);
    			break;
    		default:
    			m_cComboSnapshotDelay.setSelection(3);
    		}
    		// The snapshot settings are hidden when the gallery view is unavailable. Their
    		// spinners are still read and saved in onPause.
    		if (!FileGridActivity.CanShowAsGallery()){
    	    	findViewById(R.id.LinearLayoutSnapshot).setVisibility(View.GONE);
    		}
    		// Sets the LED section's visibility from the checkbox's loaded state.
    		UpdateLEDPath();
    	}catch (Exception ex) {}
    	
    	if (InvokeHelper.getSDKVersion()<9)// reverse landscape needs android 2.3 and higher
    		m_cCheckReverse.setVisibility(View.GONE);
    	
    }
    
    protected void onResume()
    {
    	super.onResume();
    	// Reapplies the locale chosen in the settings object each time the screen comes to the
    	// front.
    	CFilesHelper.UpdateLocale(this, m_cCameraView.getLocalization());
    }

    
    /**
     * Leaving the screen without finishing, for example while a dialog or another app covers it,
     * keeps the edits only in the widgets.
     */
    protected void onPause()
    {
    	super.onPause();	
    	// Save parameters only when exiting
    	if (isFinishing())
    	{    		
    		// Switches off any LED left lit by the brightness preview before the settings are
    		// stored.
    		LEDControl.TurnLEDOff(m_strCurLedName);

    		m_cCameraView.m_bShowNotifications = m_cCheckBoxShowToast.isChecked();
    		CFilesHelper.setPermissionEnable(m_cCheckBoxSetPermission.isChecked());
    		LEDControl.BRIGHTNESS = m_cSeekBrightness.getProgress();
    		LEDControl.m_bUseLEDControl = m_cCheckBoxUseLedControl.isChecked();
    		m_cCameraView.m_bWriteKMLTrack = m_cCheckSaveKML.isChecked();
    		m_cCameraView.m_nPreviewClickAction = m_cComboPreviewAction.getSelectedItemPosition();
    		m_cCameraView.m_nProximityAction = m_cComboProximityAction.getSelectedItemPosition();
    		m_cCameraView.m_nRescueOnKey = m_cComboKeyRescue.getSelectedItemPosition();
    		m_cCameraView.setLocalization(m_cComboLocalization.getSelectedItemPosition());
    		// Reverses the offset applied in onCreate: position 2 becomes a count of 3.
    		m_cCameraView.m_nMaxRescueFilesCount = m_cComboRescueCount.getSelectedItemPosition()+1;
			m_cCameraView.m_nMaxRescueFilesCountAfter = m_cComboRescueCountAfter.getSelectedItemPosition();
			// Position minus one, then clamped below: position 0 gives -1, which becomes 0.
			// Position 1 gives 0.0, which becomes 0.5. Position 3 stays 2.0.
			m_cCameraView.m_fMaxG = m_cComboAccelRescue.getSelectedItemPosition() - 1.0f;
    		if (LEDControl.m_bUseLEDControl)
    		{
    			// The LED path is saved and prepared only when LED control is on. Otherwise the
    			// previous LEDControl.m_strLEDName is kept.
    			LEDControl.m_strLEDName = m_cEditLEDPath.getText().toString();
    			LEDControl.MakeLEDAvailable();
    		}
    		if (m_cCameraView.m_fMaxG<0) m_cCameraView.m_fMaxG = 0.0f;
    		else if (m_cCameraView.m_fMaxG<1.0f) m_cCameraView.m_fMaxG = 0.5f;
    		// There is no default branch, so a position outside 0 to 20 leaves the folder limit
    		// unchanged.
    		switch (m_cComboMaxSize.getSelectedItemPosition())
    		{
    		case 0:
    			m_cCameraView.setMaxFolderSize(128*1024*1024);
    			break;
    		case 1:
    			m_cCameraView.setMaxFolderSize(256*1024*1024);
    			break;
    		case 2:
    			m_cCameraView.setMaxFolderSize(512*1024*1024);
    			break;
    		case 3:
    			m_cCameraView.setMaxFolderSize(1024*1024*1024);
    			break;
    		case 4:
    			// The L suffix makes the last multiplication long. 2048*1024*1024 is 2^31, which
    			// would overflow int. Here 2048*1024 = 2097152 is an int, and multiplying by 1024L
    			// gives 2147483648 as a long.
    			m_cCameraView.setMaxFolderSize(2048*1024*1024L);
    			break;
    		case 5:
    			m_cCameraView.setMaxFolderSize(3072*1024*1024L);
    			break;
    		case 6:
    			m_cCameraView.setMaxFolderSize(4*1024*1024*1024L);
    			break;
    		case 7:
    			m_cCameraView.setMaxFolderSize(6*1024*1024*1024L);
    			break;
    		case 8:
    			m_cCameraView.setMaxFolderSize(8*1024*1024*1024L);
    			break;
    		case 9:
    			m_cCameraView.setMaxFolderSize(10*1024*1024*1024L);
    			break;
    		case 10:
    			m_cCameraView.setMaxFolderSize(12*1024*1024*1024L);
    			break;
    		case 11:
    			m_cCameraView.setMaxFolderSize(16*1024*1024*1024L);
    			break;
    		case 12:
    			m_cCameraView.setMaxFolderSize(20*1024*1024*1024L);
    			break;
    		case 13:
    			m_cCameraView.setMaxFolderSize(3*8*1024*1024*1024L);
    			break;
    		case 14:
    			m_cCameraView.setMaxFolderSize(7*4*1024*1024*1024L);
    			break;
    		case 15:
    			m_cCameraView.setMaxFolderSize(8*1024*4*1024*1024L);
    			break;
    		case 16:
    			m_cCameraView.setMaxFolderSize(10*1024*4*1024*1024L);
    			break;
    		case 17:
    			m_cCameraView.setMaxFolderSize(12*1024*4*1024*1024L);
    			break;
    		case 18:
    			m_cCameraView.setMaxFolderSize(16*1024*4*1024*1024L);
    			break;
    		case 19:
    			// The int part 32*1024*4*1024 = 134217728 still fits in an int before the long
    			// factor, which gives 137438953472 bytes (128 GiB).
    			m_cCameraView.setMaxFolderSize(32*1024*4*1024*1024L);
    			break;
    		case 20:
    			m_cCameraView.setMaxFolderSize(48*1024*4*1024*1024L);
    		}
    		// Any position other than 1 or 2 is saved as METERS.
    		switch(m_cComboUnits.getSelectedItemPosition())
    		{
    		case 1:
    			m_cCameraView.m_nMeasureUnit = CameraView.MILES;
    			break;
    		case 2:
    			m_cCameraView.m_nMeasureUnit = CameraView.KNOTS;
    			break;
    		default:
    			m_cCameraView.m_nMeasureUnit = CameraView.METERS;
    			break;
    		}
    		switch (m_cComboSnapshotCount.getSelectedItemPosition())
    		{
    		case 0:
    			m_cCameraView.m_nSnapshotCount = 3;
    			break;
    		case 1:
    			m_cCameraView.m_nSnapshotCount = 5;
    			break;
    		case 2:
    			m_cCameraView.m_nSnapshotCount = 7;
    			break;
    		case 3:
    			m_cCameraView.m_nSnapshotCount = 9;
    			break;
    		case 4:
    			m_cCameraView.m_nSnapshotCount = 11;
    			break;
    		}
    		switch (m_cComboSnapshotDelay.getSelectedItemPosition())
    		{
    		case 0:
    			m_cCameraView.m_nSnapshotDelay = 50;
    			break;
    		case 1:
    			m_cCameraView.m_nSnapshotDelay = 100;
    			break;
    		case 2:
    			m_cCameraView.m_nSnapshotDelay = 200;
    			break;
    		case 3:
    			m_cCameraView.m_nSnapshotDelay = 500;
    			break;
    		case 4:
    			m_cCameraView.m_nSnapshotDelay = 1000;
    			break;
    		}
    		
    		m_cCameraView.m_bTurnOffSystemSound = m_cCheckBoxTurnOffSystemSounds.isChecked();
    		m_cCameraView.m_bNoTitle = m_cCheckBoxNoTitle.isChecked();
    		m_cCameraView.setUnLock(m_cCheckBoxDisableLock.isChecked());
    		m_cCameraView.m_bUpSideDown = m_cCheckReverse.isChecked();
    	}
    }

	public void onClick(View v) {
		switch (v.getId())
		{
		// Splits the field at its last slash into a folder for the dialog and a file name kept in
		// m_strLEDName. For example, "/sys/class/leds/x/brightness" gives folder
		// "/sys/class/leds/x" and name "brightness". Text with no slash, or a slash only at index
		// 0, is passed whole as the folder and the old name is kept.
		case R.id.btnLEDPath:
			String strPath = m_cEditLEDPath.getText().toString();
			int nPos = strPath.lastIndexOf("/");
			if (nPos>0)
			{
				m_strLEDName = strPath.substring(nPos+1);
				strPath = strPath.substring(0, nPos);
			}
			// Turns off the preview LED before another path can be chosen, because m_strCurLedName
			// may change afterwards.
			LEDControl.TurnLEDOff(m_strCurLedName);
			SelectFolderDialog cDlg = new SelectFolderDialog(this, strPath,
					new SelectFolderDialog.OnFolderChangedListener()
					{
						// Resets the dialog to the default LED location, then recomputes the seek
						// bar maximum from the current field text and refreshes the LED section.
						public void folderDefault(SelectFolderDialog cDlg)
						{
							cDlg.SetFolder(LEDControl.m_strDefaultLEDName);
							m_cSeekBrightness.setMax(GetMaxBrightness());
							UpdateLEDPath();
						}
						public void folderChanged(String strFolder)
						{
							// Joins the chosen folder with the kept file name, then reads the new
							// maximum brightness for that file.
							m_cEditLEDPath.setText(strFolder+"/"+m_strLEDName);
							m_cSeekBrightness.setMax(GetMaxBrightness());
							UpdateLEDPath();
						}
					}, false);
			cDlg.show();
			break;
		case R.id.LinearLayoutRootFolder:
			SelectFolderDialog cDlg2 = new SelectFolderDialog(this, CFilesHelper.getFolder(this),
					new SelectFolderDialog.OnFolderChangedListener()
					{
						public void folderDefault(SelectFolderDialog cDlg)
						{
							// Creates or looks up the default storage folder. If that throws, the
							// dialog falls back to a VideoReg folder under external storage.
							try{
								String strFolder = CFilesHelper.m_cFolderHelper.MakeDefaultFolder(CommonSettingsActivity.this);
								cDlg.SetFolder(strFolder);
							}catch(Exception ex)
							{
								cDlg.SetFolder(Environment.getExternalStorageDirectory().getAbsolutePath()+"/VideoReg");
							}
						}
						public void folderChanged(String strFolder)
						{
							// The label is refreshed from CFilesHelper rather than from strFolder,
							// so it shows whatever the helper actually stored.
							CFilesHelper.setFolder(strFolder);
							m_cTVFolderPath.setText(CFilesHelper.getFolder(CommonSettingsActivity.this));
						}
					}, true);
			cDlg2.show();
			break;
		
		}
	}
	/**
	 * Besides showing or hiding the LED controls, this turns off the LED at m_strCurLedName, so
	 * toggling the checkbox or changing the path never leaves the preview lit.
	 */
	private void UpdateLEDPath()
	{
		LEDControl.TurnLEDOff(m_strCurLedName);
		if (m_cCheckBoxUseLedControl.isChecked())
			findViewById(R.id.linearLayoutLEDContainer).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.linearLayoutLEDContainer).setVisibility(View.GONE);
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId())
		{
		case R.id.CheckBoxUseLEDControl:
			UpdateLEDPath();
			break;
		}
		
	}
	
	private int GetMaxBrightness()
	{
		// Side effect: the field text becomes the current LED path used by the later turn-off
		// calls.
		m_strCurLedName = m_cEditLEDPath.getText().toString();
		return LEDControl.GetMaximalBrightness(m_strCurLedName);
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Java evaluates && before ||, so this is true for a non-null Enter key event or for
		// IME_ACTION_DONE from any event. Returning true consumes the action after the brightness
		// range is re-read.
		if (event!=null && 
				event.getKeyCode()==KeyEvent.KEYCODE_ENTER ||
				actionId==EditorInfo.IME_ACTION_DONE)
		{
			m_cSeekBrightness.setMax(GetMaxBrightness());
			return true;
		}
		return false;
	}
	
	private void ShowLED()
	{
		// Lights the LED at the field's path with the seek bar value and records that path so it
		// can be switched off later.
		m_strCurLedName = m_cEditLEDPath.getText().toString();
		LEDControl.TurnLEDOn(m_cSeekBrightness.getProgress(), m_strCurLedName);
	}

	/**
	 * Preview fires for any progress change, whether or not it comes from the user, but only while
	 * LED control is checked.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (m_cCheckBoxUseLedControl.isChecked())
			ShowLED();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Releasing the thumb ends the preview by switching the LED off.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		LEDControl.TurnLEDOff(m_strCurLedName);
		
	}

}
