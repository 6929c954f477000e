/*
 * Shows the auto-start and notification options held by the application's shared CameraView and
 * writes the edits back to it. onCreate copies the flags, the pause-to-stop choice and the start
 * delay into the widgets. onResume reapplies the CameraView's locale. onPause copies the widget
 * values back into the same CameraView fields, but only when the activity is finishing.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import welretro.common.CFilesHelper;

public class AutoStartSettingsActivity extends Activity
{
	private CheckBox m_cCheckBoxStartRecordOnEnterCarDock,
		m_cCheckBoxStopRecordOnLeaveCarDock,
		m_cCheckBoxStartRecordOnPowerOn,
		m_cCheckBoxBeepOnMove,
		m_cCheckBoxRecordOnMove,
		m_cCheckBoxChangeXY,
		m_cCheckBoxShowNotify,
		m_cCheckBoxShowAtBoot;
	
	private EditText m_cEditDelay;
	private Spinner m_cComboPauseToExit;
	/**
	 * Obtained from CRootApp with creation allowed, so this screen edits the same instance the
	 * application records with rather than a copy.
	 */
	private CameraView m_cCameraView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		// Any exception in the setup below is swallowed, so widgets after the failing step keep
		// their layout defaults.
		try
		{
		
		setContentView(R.layout.autostartsettings);
		m_cCameraView = ((CRootApp)getApplication()).getCameraView(true);
		
		m_cComboPauseToExit = (Spinner) findViewById(R.id.SpinnerPauseToExit);

		m_cCheckBoxStartRecordOnEnterCarDock = (CheckBox) findViewById(R.id.CheckBoxStartRecordOnEnterCarDock);
		m_cCheckBoxStopRecordOnLeaveCarDock = (CheckBox) findViewById(R.id.CheckBoxStopRecordOnLeaveCarDock);
		m_cCheckBoxStartRecordOnPowerOn = (CheckBox) findViewById(R.id.CheckBoxStartRecordOnPowerOn);
		m_cEditDelay = (EditText) findViewById(R.id.EditTextDelay);
		m_cCheckBoxBeepOnMove = (CheckBox) findViewById(R.id.CheckBoxBeepOnMove);
		m_cCheckBoxRecordOnMove = (CheckBox) findViewById(R.id.CheckBoxRecordOnMove);
		m_cCheckBoxChangeXY = (CheckBox) findViewById(R.id.CheckBoxChangeXY);
		m_cCheckBoxShowNotify = (CheckBox) findViewById(R.id.CheckBoxShowNotificationAlways);
		m_cCheckBoxShowAtBoot = (CheckBox) findViewById(R.id.CheckBoxShotNotificationAtBoot);
		
		m_cCheckBoxShowNotify.setChecked(m_cCameraView.m_bShowNotifyAlways);
		m_cCheckBoxShowAtBoot.setChecked(m_cCameraView.m_bShowNotifyAtBoot);
		m_cCheckBoxChangeXY.setChecked(m_cCameraView.m_bChangeXY);
		m_cCheckBoxBeepOnMove.setChecked(m_cCameraView.m_bBeepOnMove);
		m_cCheckBoxRecordOnMove.setChecked(m_cCameraView.m_bStartOnMove);
		m_cCheckBoxStartRecordOnPowerOn.setChecked(m_cCameraView.m_bStartOnPowerOn);
		m_cCheckBoxStopRecordOnLeaveCarDock.setChecked(m_cCameraView.m_bStopOnLeaveCarDock);
		m_cCheckBoxStartRecordOnEnterCarDock.setChecked(m_cCameraView.m_bStartOnEnterCarDock);
		
		// Maps stored seconds to spinner positions 1..6 (5, 10, 15, 20, 30, 60). Any other value,
		// including the -1 that onPause stores for position 0, selects position 0. For example, 15
		// selects position 3. This table must stay the inverse of the one in onPause.
		switch(m_cCameraView.m_nPauseToStop)
		{
			case 5:
				m_cComboPauseToExit.setSelection(1);
				break;
			case 10:
				m_cComboPauseToExit.setSelection(2);
				break;
			case 15:
				m_cComboPauseToExit.setSelection(3);
				break;
			case 20:
				m_cComboPauseToExit.setSelection(4);
				break;
			case 30:
				m_cComboPauseToExit.setSelection(5);
				break;
			case 60:
				m_cComboPauseToExit.setSelection(6);
				break;
			default: // < 0:
				m_cComboPauseToExit.setSelection(0);
				break;
		}				
		// The delay is kept in milliseconds but edited in whole seconds. Integer division
		// truncates, so 2500 ms shows as "2".
		m_cEditDelay.setText(String.valueOf(m_cCameraView.m_nAutoStartDelayMS/1000));
		} catch(Exception e) {}
	}
	
	@Override
	protected void onResume()
	{		
		super.onResume();
		CFilesHelper.UpdateLocale(this, m_cCameraView.getLocalization());
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// A configuration change or moving to the background does not write anything back; only a
		// real close does.
		if(isFinishing()) // Store settings only when the activity is closing
		{
			// A position outside 0..6 leaves m_nPauseToStop at its previous value.
			switch(m_cComboPauseToExit.getSelectedItemPosition())
			{
				case 0:
					m_cCameraView.m_nPauseToStop = -1;
					break;
				case 1:
					m_cCameraView.m_nPauseToStop = 5;
					break;
				case 2:
					m_cCameraView.m_nPauseToStop = 10;
					break;
				case 3:
					m_cCameraView.m_nPauseToStop = 15;
					break;
				case 4:
					m_cCameraView.m_nPauseToStop = 20;
					break;
				case 5:
					m_cCameraView.m_nPauseToStop = 30;
					break;
				case 6:
					m_cCameraView.m_nPauseToStop = 60;
					break;
			}
			
			m_cCameraView.m_bShowNotifyAlways = m_cCheckBoxShowNotify.isChecked();
			m_cCameraView.m_bShowNotifyAtBoot = m_cCheckBoxShowAtBoot.isChecked();
			m_cCameraView.m_bChangeXY = m_cCheckBoxChangeXY.isChecked();
			m_cCameraView.m_bStartOnEnterCarDock = m_cCheckBoxStartRecordOnEnterCarDock.isChecked();
			m_cCameraView.m_bStopOnLeaveCarDock = m_cCheckBoxStopRecordOnLeaveCarDock.isChecked();
			m_cCameraView.m_bStartOnPowerOn = m_cCheckBoxStartRecordOnPowerOn.isChecked();
			m_cCameraView.m_bBeepOnMove = m_cCheckBoxBeepOnMove.isChecked();
			m_cCameraView.m_bStartOnMove = m_cCheckBoxRecordOnMove.isChecked();
			
			try
			{		
				// Converts the typed seconds to milliseconds, so "3" becomes 3000. Empty or
				// non-numeric text lands in the catch and gives 0, and a negative result is
				// clamped to 0 just below.
				m_cCameraView.m_nAutoStartDelayMS = Integer.valueOf(m_cEditDelay.getText().toString())*1000;
			}
			catch(Exception e)
			{
				m_cCameraView.m_nAutoStartDelayMS = 0;
			}
			if(m_cCameraView.m_nAutoStartDelayMS < 0)
				m_cCameraView.m_nAutoStartDelayMS = 0;
			
		}
	}
}
