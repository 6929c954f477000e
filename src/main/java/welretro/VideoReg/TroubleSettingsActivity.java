/*
 * Screen for troubleshooting options kept in the shared CameraView. onCreate copies the current
 * values into checkboxes and an edit field. onPause writes them back only when the activity is
 * finishing, so leaving it for another screen saves nothing yet. A send-log button appears only
 * when debug.log is large enough. Checking mute-on-call can raise a warning dialog that may undo
 * the check.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.io.File;

import welretro.common.CFilesHelper;

//Activity, который используется для настройки параметров устранения неполадок

public class TroubleSettingsActivity extends Activity implements View.OnClickListener, CheckBox.OnCheckedChangeListener
{
	private CameraView													m_cCameraView;

    private CheckBox													m_cCheckBoxDebugLog;
    private CheckBox													m_cCheckBoxReinitCamera;
    private CheckBox													m_cCheckBoxTurnOffGPS;
    private CheckBox													m_cCheckBoxAlternativeSpeed;
    private CheckBox													m_cCheckBoxSystemPriority;
    private CheckBox													m_cCheckBoxWakeLock;
    private CheckBox													m_cCheckBoxMuteOnCall;
    private CheckBox													m_cCheckBoxMTK65xx;
    private CheckBox													m_cCheckBoxTasker;
    private EditText													m_cEditExtraPause;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
	        // Any failure from here on is swallowed by the empty catch below. Fields not yet
	        // assigned stay null, and onPause would then fail on them.
	        setContentView(R.layout.troubleshootingsettings);

	        m_cCameraView = ((CRootApp)getApplication()).getCameraView(true);

			m_cCheckBoxDebugLog = (CheckBox)findViewById(R.id.CheckBoxDebugLog);
			m_cCheckBoxTurnOffGPS = (CheckBox)findViewById(R.id.CheckBoxTurnOffGPS);
			m_cCheckBoxAlternativeSpeed = (CheckBox)findViewById(R.id.CheckBoxAlternativeSpeed);
			m_cCheckBoxReinitCamera = (CheckBox)findViewById(R.id.CheckBoxReinitCamera);
			m_cCheckBoxSystemPriority = (CheckBox)findViewById(R.id.CheckBoxSystemPriority);
			m_cCheckBoxWakeLock = (CheckBox)findViewById(R.id.CheckBoxWakeLock);
			m_cEditExtraPause = (EditText)findViewById(R.id.EditTextExtraPause);
			m_cCheckBoxMuteOnCall = (CheckBox)findViewById(R.id.CheckBoxMuteOnCall);
			m_cCheckBoxMTK65xx = (CheckBox)findViewById(R.id.CheckBoxMTK65xx);
			m_cCheckBoxTasker = (CheckBox)findViewById(R.id.CheckBoxTaskerEnable);

			m_cCheckBoxTurnOffGPS.setChecked(m_cCameraView.getTurnOffGPS());
			m_cCheckBoxDebugLog.setChecked(m_cCameraView.m_bDebugLog);
			m_cCheckBoxAlternativeSpeed.setChecked(m_cCameraView.m_bUseCoordinate);
			m_cCheckBoxReinitCamera.setChecked(m_cCameraView.m_bReinitCamera);
			m_cCheckBoxSystemPriority.setChecked(m_cCameraView.getSystemPriority());
			m_cCheckBoxWakeLock.setChecked(m_cCameraView.getWakeLock());
			m_cCheckBoxMTK65xx.setChecked(m_cCameraView.m_bMTK65xx);
			m_cCheckBoxTasker.setChecked(m_cCameraView.m_bTaskerEnable);
			m_cEditExtraPause.setText(String.valueOf(m_cCameraView.m_nExtraPause));
			m_cCheckBoxMuteOnCall.setChecked(m_cCameraView.m_bMuteOnCall);
			// The listener is attached after the initial setChecked calls, so loading a saved "on"
			// value does not open the warning dialog.
			m_cCheckBoxMuteOnCall.setOnCheckedChangeListener(this);

			File											cFile = new File(CFilesHelper.getFolder(this) + "/debug.log");
			// The send button is only wired up when the log exists and exceeds 10000 bytes;
			// otherwise it is removed from the layout.
			if ((cFile.exists()) && (cFile.length() > 10000))
			{
				findViewById(R.id.buttonSend).setOnClickListener(this);
			}
			else
				findViewById(R.id.buttonSend).setVisibility(View.GONE);

        }
        catch (Exception ex)
        {

        }
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Values are committed only when the activity is really closing, not when it is merely
    	// paused behind another one.
    	if (isFinishing())
    	{
			m_cCameraView.m_bDebugLog = m_cCheckBoxDebugLog.isChecked();
			m_cCameraView.setTurnOffGPS(m_cCheckBoxTurnOffGPS.isChecked());
			m_cCameraView.m_bUseCoordinate = m_cCheckBoxAlternativeSpeed.isChecked();
			m_cCameraView.m_bReinitCamera = m_cCheckBoxReinitCamera.isChecked();
			m_cCameraView.setSystemPriority(m_cCheckBoxSystemPriority.isChecked());
			m_cCameraView.setWakeLock(m_cCheckBoxWakeLock.isChecked());
			m_cCameraView.m_bMuteOnCall = m_cCheckBoxMuteOnCall.isChecked();
			m_cCameraView.m_bMTK65xx = m_cCheckBoxMTK65xx.isChecked();
			m_cCameraView.m_bTaskerEnable = m_cCheckBoxTasker.isChecked();
			try
			{
				// An empty field counts as 0. Negative or non-numeric input leaves the stored
				// pause unchanged, the latter through the empty catch.
				String strValue = m_cEditExtraPause.getText().toString();
				if (strValue.trim().length() == 0)
					strValue = "0";
				int nValue = Integer.valueOf(strValue);
				if (nValue >= 0)
					m_cCameraView.m_nExtraPause = nValue;
			}
			catch (Exception ex)
			{
			}
    	}
    }

	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonSend)
		{
		    SendLogDlg cDlg = new SendLogDlg(this);
		    cDlg.show();
		}
	}

	/**
	 * The warning appears only when m_nSDK is at least 14 and m_nExynos equals 1. The negative
	 * button unchecks the box; that fires onCheckedChanged with false, which is ignored, so the
	 * dialog does not reopen.
	 */
	private void CanUncheckSoundDlg(final CompoundButton cCheckBox)
	{
		if ((m_cCameraView.m_nSDK >= 14) && (m_cCameraView.m_nExynos == 1))
		{
			AlertDialog.Builder cBuilder = new AlertDialog.Builder(this);
			cBuilder.setTitle(R.string.app_name);
			cBuilder.setMessage(R.string.ExynosSoundWarning);
			cBuilder.setPositiveButton(R.string.AddonDownloadYes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			cBuilder.setNegativeButton(R.string.AddonDownloadNo, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					cCheckBox.setChecked(false);
				}
			});
			AlertDialog alert = cBuilder.create();
			alert.show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Only the transition to checked is handled; unchecking never prompts.
		if (isChecked)
		{
			switch (buttonView.getId())
			{
				case R.id.CheckBoxMuteOnCall:
					CanUncheckSoundDlg(buttonView);
					break;
			}
		}
	}
}
