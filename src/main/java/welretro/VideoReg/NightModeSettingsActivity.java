/*
 * Edits the night-mode camera and recording settings kept on the application's shared CameraView.
 * onCreate loads the layout, copies the enable and auto flags and the start and end times into the
 * widgets, then UpdateForm fills each spinner from the CameraView's supported-value lists and
 * preselects the stored night value. The two checkboxes show or hide the time pickers and the
 * settings block as they change. Most values are written back only in onPause when the activity is
 * finishing, but the chosen resolution is written into the CameraView as soon as it is selected.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * The activity is its own listener for both checkboxes and the copy-from-daylight button, so the
 * callbacks below tell the sources apart by view identity or id.
 */
public class NightModeSettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{

	/**
	 * Shared settings holder read when the form is filled and written when it is saved; every
	 * night value on this screen lives here.
	 */
	private CameraView m_cCameraView;
	private CheckBox m_cCheckBoxEnableNightMode;
	private CheckBox m_cCheckBoxAutoNightMode;

	private TimePicker m_cTPStartTime;
	private TimePicker m_cTPEndTime;

	private Spinner m_cComboFM;
	private Spinner m_cComboWB;
	private Spinner m_cComboSM;
	private Spinner m_cComboEffect;
	private Spinner m_cComboISO;
	private Spinner m_cComboExposure;
	private Spinner m_cComboBrightness;
	private Spinner m_cComboContrast;
	private Spinner m_cComboSaturation;
	private Spinner m_cComboSharpness;
	
	private Spinner m_cComboResolution;
	private Spinner m_cComboBitRate;

	/**
	 * Resolutions listed by the resolution spinner, sorted, with index n matching spinner position
	 * n. A negative x marks a size that is also among the preview sizes; the sign is stripped
	 * wherever the size is displayed or stored.
	 */
	private Point[] m_ptAllVideoRes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any exception in this block is swallowed and the steps after it still run, so widgets
		// not yet reached keep their layout defaults.
		try
		{
			setContentView(R.layout.nightmode);

			m_cCameraView = ((CRootApp) getApplication()).getCameraView(true);

			m_cCheckBoxEnableNightMode = (CheckBox) findViewById(R.id.CheckBoxEnableNightMode);
			m_cCheckBoxAutoNightMode = (CheckBox) findViewById(R.id.CheckBoxNightModeAuto);

			m_cTPStartTime = (TimePicker)findViewById(R.id.timePickerStart);
			m_cTPEndTime = (TimePicker)findViewById(R.id.timePickerStop);

			m_cComboFM = (Spinner) findViewById(R.id.SpinnerFocusMode);
			m_cComboWB = (Spinner) findViewById(R.id.SpinnerWhiteBalance);
			m_cComboSM = (Spinner) findViewById(R.id.SpinnerSceneMode);

			m_cComboEffect = (Spinner) findViewById(R.id.SpinnerColorEffect);
			m_cComboISO = (Spinner) findViewById(R.id.SpinnerISO);
			m_cComboExposure = (Spinner) findViewById(R.id.SpinnerExposure);
			m_cComboBrightness = (Spinner) findViewById(R.id.SpinnerBrightness);
			m_cComboContrast = (Spinner) findViewById(R.id.SpinnerContrast);
			m_cComboSaturation = (Spinner) findViewById(R.id.SpinnerSaturation);
			m_cComboSharpness = (Spinner) findViewById(R.id.SpinnerSharpness);

			m_cComboResolution = (Spinner) findViewById(R.id.SpinnerResolution);
			m_cComboBitRate = (Spinner) findViewById(R.id.SpinnerBitRate);

			findViewById(R.id.btnSameAsDaylight).setOnClickListener(this);

			m_cCheckBoxEnableNightMode.setChecked(m_cCameraView.m_bEnableNightMode);
			m_cCheckBoxAutoNightMode.setChecked(m_cCameraView.m_bAutoNightMode);

			m_cTPStartTime.setCurrentHour(m_cCameraView.m_cStartNight.hour);
			m_cTPStartTime.setCurrentMinute(m_cCameraView.m_cStartNight.minute);

			m_cTPEndTime.setCurrentHour(m_cCameraView.m_cEndNight.hour);
			m_cTPEndTime.setCurrentMinute(m_cCameraView.m_cEndNight.minute);
		}
		catch (Exception e)
		{
		}

		// The checkbox states are set above before the listeners are attached, so no change
		// callback fires for them; the two Update calls below apply the matching initial
		// visibility directly.
		UpdateForm();

		m_cCheckBoxAutoNightMode.setOnCheckedChangeListener(this);
		m_cCheckBoxEnableNightMode.setOnCheckedChangeListener(this);

		UpdateStartStopTime();
		UpdateNightModeSettings();
	}
			
	/**
	 * Refills every spinner from the CameraView: the resolution list first, then one block per
	 * camera property that builds an adapter from the supported values and selects the stored
	 * night value. A property with a null or empty list has its row hidden. Each block has its own
	 * try, so a failure in one property leaves the rest working. Called from onCreate and again
	 * after the daylight copy.
	 */
	private void UpdateForm()
	{
		FillVideoResSpinner();

		Camera cCamera = null;

		try
		{
			// If the camera cannot be opened, cCamera stays null and is still passed to the
			// getSupported calls below.
			cCamera = Camera.open();
		}
		catch (Exception e)
		{
		}

		try
		{
			List<String> cArList = m_cCameraView.getSupportedFocusMode(cCamera);
			if (cArList != null && cArList.size() != 0)
			{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cArList);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_cComboFM.setAdapter(cAdapter);
				// getPosition gives -1 when the stored value is not in the list, in which case the
				// spinner keeps the adapter's first item.
				final int nSelItem = cAdapter.getPosition(m_cCameraView.getFocusModeNight());
				if (nSelItem >= 0)
					m_cComboFM.setSelection(nSelItem);
			}
			else
				findViewById(R.id.RelativeLayoutFM).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		try
		{
			List<String> cArList = m_cCameraView.getSupportedWB(cCamera);
			if (cArList != null && cArList.size() != 0)
			{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cArList);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_cComboWB.setAdapter(cAdapter);
				final int nSelItem = cAdapter.getPosition(m_cCameraView.getWBNight());
				if (nSelItem >= 0)
					m_cComboWB.setSelection(nSelItem);
			}
			else
				findViewById(R.id.RelativeLayoutWB).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		try
		{
			List<String> cArList = m_cCameraView.getSupportedScenes(cCamera);
			if (cArList != null && cArList.size() != 0)
			{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cArList);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_cComboSM.setAdapter(cAdapter);
				final int nSelItem = cAdapter.getPosition(m_cCameraView.getSceneModeNight());
				if (nSelItem >= 0)
					m_cComboSM.setSelection(nSelItem);
			}
			else
				findViewById(R.id.RelativeLayoutSM).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		try
		{
			List<String> cArList = m_cCameraView.getSupportedCE(cCamera);
			if (cArList != null && cArList.size() != 0)
			{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cArList);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_cComboEffect.setAdapter(cAdapter);
				final int nSelItem = cAdapter.getPosition(m_cCameraView.getEffectNight());
				if (nSelItem >= 0)
					m_cComboEffect.setSelection(nSelItem);
			}
			else
				findViewById(R.id.RelativeLayoutCE).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		try
		{
			List<String> cArList = m_cCameraView.getSupportedISOValues(cCamera);
			if (cArList != null && cArList.size() != 0)
			{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cArList);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_cComboISO.setAdapter(cAdapter);
				final int nSelItem = cAdapter.getPosition(m_cCameraView.getISONight());
				if (nSelItem >= 0)
					m_cComboISO.setSelection(nSelItem);
			}
			else
				findViewById(R.id.RelativeLayoutISO).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		try
		{
			List<String> cArList = m_cCameraView.getSupportedExposure(cCamera);	
			if (cArList != null && cArList.size() != 0)
			{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cArList);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_cComboExposure.setAdapter(cAdapter);
				// Exposure and the values after it are stored as numbers, so they are turned into
				// strings to match the adapter entries; for example, a stored exposure of 0 looks
				// for "0".
				final int nSelItem = cAdapter.getPosition(String.valueOf(m_cCameraView.getExposureNight()));
				if (nSelItem >= 0)
					m_cComboExposure.setSelection(nSelItem);
			}
			else
				findViewById(R.id.RelativeLayoutExposure).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		try
		{
			List<String> cArList = m_cCameraView.getSupportedBrightnessValues(cCamera);	
			if (cArList != null && cArList.size() != 0)
			{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cArList);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_cComboBrightness.setAdapter(cAdapter);
				final int nSelItem = cAdapter.getPosition(String.valueOf(m_cCameraView.getBrightnessNight()));
				if (nSelItem >= 0)
					m_cComboBrightness.setSelection(nSelItem);
			}
			else
				findViewById(R.id.RelativeLayoutBrightness).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		try
		{
			List<String> cArList = m_cCameraView.getSupportedContrastValues(cCamera);	
			if (cArList != null && cArList.size() != 0)
			{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cArList);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_cComboContrast.setAdapter(cAdapter);
				final int nSelItem = cAdapter.getPosition(String.valueOf(m_cCameraView.getContrastNight()));
				if (nSelItem >= 0)
					m_cComboContrast.setSelection(nSelItem);
			}
			else
				findViewById(R.id.RelativeLayoutContrast).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		try
		{
			List<String> cArList = m_cCameraView.getSupportedSaturationValues(cCamera);
			if (cArList != null && cArList.size() != 0)
			{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cArList);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_cComboSaturation.setAdapter(cAdapter);
				final int nSelItem = cAdapter.getPosition(String.valueOf(m_cCameraView.getSaturationNight()));
				if (nSelItem >= 0)
					m_cComboSaturation.setSelection(nSelItem);
			}
			else
				findViewById(R.id.RelativeLayoutSaturation).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		try
		{
			List<String> cArList = m_cCameraView.getSupportedSharpnessValues(cCamera);	
			if (cArList != null && cArList.size() != 0)
			{
				ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cArList);
				cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m_cComboSharpness.setAdapter(cAdapter);
				final int nSelItem = cAdapter.getPosition(String.valueOf(m_cCameraView.getSharpnessNight()));
				if (nSelItem >= 0)
					m_cComboSharpness.setSelection(nSelItem);
			}
			else
				findViewById(R.id.RelativeLayoutSharpness).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		// The camera is released only after every property query above has used it.
		if (cCamera != null)
		{
			try
			{
				cCamera.release();
			}
			catch (Exception e)
			{
			}
		}

		// Maps the stored bit rate to a fixed spinner position; for example, 2000000 selects
		// position 5. Any rate not in the table, 0 included, selects position 0. The table must
		// stay the exact reverse of the one in onPause, or a saved rate would come back as a
		// different one.
		switch (m_cCameraView.getBitRateNight())
		{
		default:
			m_cComboBitRate.setSelection(0);
			break;
		case 100000:
			m_cComboBitRate.setSelection(1);
			break;
		case 250000:
			m_cComboBitRate.setSelection(2);
			break;
		case 500000:
			m_cComboBitRate.setSelection(3);
			break;
		case 1000000:
			m_cComboBitRate.setSelection(4);
			break;
		case 2000000:
			m_cComboBitRate.setSelection(5);
			break;
		case 3000000:
			m_cComboBitRate.setSelection(6);
			break;
		case 5000000:
			m_cComboBitRate.setSelection(7);
			break;
		case 8000000:
			m_cComboBitRate.setSelection(8);
			break;
		case 10000000:
			m_cComboBitRate.setSelection(9);
			break;
		case 13000000:
			m_cComboBitRate.setSelection(10);
			break;
		case 15000000:
			m_cComboBitRate.setSelection(11);
			break;
		case 20000000:
			m_cComboBitRate.setSelection(12);
			break;
		case 30000000:
			m_cComboBitRate.setSelection(13);
			break;
		case 40000000:
			m_cComboBitRate.setSelection(14);
			break;
		case 50000000:
			m_cComboBitRate.setSelection(15);
			break;
		case 60000000:
			m_cComboBitRate.setSelection(16);
			break;
		case 80000000:
			m_cComboBitRate.setSelection(17);
			break;
		case 100000000:
			m_cComboBitRate.setSelection(18);
			break;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Nothing is saved on a pause that does not end the activity; all settings except
		// resolution are only committed here.
		if (isFinishing() == true)
		{
			m_cCameraView.m_bEnableNightMode = m_cCheckBoxEnableNightMode.isChecked();
			m_cCameraView.m_bAutoNightMode = m_cCheckBoxAutoNightMode.isChecked();

			// Keeps today's date and the picker's hour and minute, with seconds set to zero; a
			// picker showing 22:30 stores today at 22:30:00.
			Time cTime = new Time();
			cTime.setToNow();
			cTime.set(0, m_cTPStartTime.getCurrentMinute().intValue(), m_cTPStartTime.getCurrentHour().intValue(), cTime.monthDay, cTime.month, cTime.year);
			m_cCameraView.m_cStartNight = cTime;

			cTime = new Time();
			cTime.setToNow();
			cTime.set(0, m_cTPEndTime.getCurrentMinute().intValue(), m_cTPEndTime.getCurrentHour().intValue(), cTime.monthDay, cTime.month, cTime.year);
			m_cCameraView.m_cEndNight = cTime;
			
			// A spinner whose row was hidden has no adapter and no selected item, so its setter is
			// skipped and the stored value stays as it was.
			if (m_cComboFM.getSelectedItem() != null)
				m_cCameraView.setFocusModeNight(m_cComboFM.getSelectedItem().toString());
			if (m_cComboWB.getSelectedItem() != null)
				m_cCameraView.setWBNight(m_cComboWB.getSelectedItem().toString());
			if (m_cComboSM.getSelectedItem() != null)
				m_cCameraView.setSceneModeNight(m_cComboSM.getSelectedItem().toString());
			if (m_cComboEffect.getSelectedItem() != null)
				m_cCameraView.setEffectNight(m_cComboEffect.getSelectedItem().toString());
			if (m_cComboISO.getSelectedItem() != null)
				m_cCameraView.setISONight(m_cComboISO.getSelectedItem().toString());
			// Exposure goes back to the CameraView as an Integer parsed from the entry text; the
			// other properties are passed as strings.
			if (m_cComboExposure.getSelectedItem() != null)
				m_cCameraView.setExposureNight(Integer.valueOf(m_cComboExposure.getSelectedItem().toString()));
			if (m_cComboBrightness.getSelectedItem() != null)
				m_cCameraView.setBrightnessNight(m_cComboBrightness.getSelectedItem().toString());
			if (m_cComboContrast.getSelectedItem() != null)
				m_cCameraView.setContrastNight(m_cComboContrast.getSelectedItem().toString());
			if (m_cComboSaturation.getSelectedItem() != null)
				m_cCameraView.setSaturationNight(m_cComboSaturation.getSelectedItem().toString());
			if (m_cComboSharpness.getSelectedItem() != null)
				m_cCameraView.setSharpnessNight(m_cComboSharpness.getSelectedItem().toString());
		
			// Reverse of the table in UpdateForm: position 5 stores 2000000, and position 0 or any
			// position not listed stores 0.
			switch (m_cComboBitRate.getSelectedItemPosition())
			{
				default:
					m_cCameraView.setBitRateNight(0);
					break;
				case 1:
					m_cCameraView.setBitRateNight(100000);
					break;
				case 2:
					m_cCameraView.setBitRateNight(250000);
					break;
				case 3:
					m_cCameraView.setBitRateNight(500000);
					break;
				case 4:
					m_cCameraView.setBitRateNight(1000000);
					break;
				case 5:
					m_cCameraView.setBitRateNight(2000000);
					break;
				case 6:
					m_cCameraView.setBitRateNight(3000000);
					break;
				case 7:
					m_cCameraView.setBitRateNight(5000000);
					break;
				case 8:
					m_cCameraView.setBitRateNight(8000000);
					break;
				case 9:
					m_cCameraView.setBitRateNight(10000000);
					break;
				case 10:
					m_cCameraView.setBitRateNight(13000000);
					break;
				case 11:
					m_cCameraView.setBitRateNight(15000000);
					break;
				case 12:
					m_cCameraView.setBitRateNight(20000000);
					break;
				case 13:
					m_cCameraView.setBitRateNight(30000000);
					break;
				case 14:
					m_cCameraView.setBitRateNight(40000000);
					break;
				case 15:
					m_cCameraView.setBitRateNight(50000000);
					break;
				case 16:
					m_cCameraView.setBitRateNight(60000000);
					break;
				case 17:
					m_cCameraView.setBitRateNight(80000000);
					break;
				case 18:
					m_cCameraView.setBitRateNight(100000000);
					break;
			}
		}
	}	
	
	/**
	 * Time pickers are hidden while automatic night mode is checked and shown otherwise.
	 */
	private void UpdateStartStopTime()
	{
		if (m_cCheckBoxAutoNightMode.isChecked() == true)
			findViewById(R.id.linearLayoutStartStopTime).setVisibility(View.GONE);
		else
			findViewById(R.id.linearLayoutStartStopTime).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The whole night settings block is shown only while night mode is enabled.
	 */
	private void UpdateNightModeSettings()
	{
		if (m_cCheckBoxEnableNightMode.isChecked() == true)
			findViewById(R.id.linearLayoutNightModeSettings).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.linearLayoutNightModeSettings).setVisibility(View.GONE);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Two separate checks rather than else-if, so each checkbox refreshes only its own
		// section.
		if (buttonView.equals(m_cCheckBoxAutoNightMode))
			UpdateStartStopTime();
		if (buttonView.equals(m_cCheckBoxEnableNightMode))
			UpdateNightModeSettings();
	}
	
	/**
	 * Appends width by height to the list unless an equal point is already there, found by a
	 * linear scan of the list. The list is changed in place, so the caller's list gains the entry.
	 */
	private void AddVideoResIsNeeded(List<Point> ptArNative, int nWidth, int nHeight)
	{
		for (int n = 0; n < ptArNative.size(); ++n)
		{
			Point ptRes = ptArNative.get(n);
			if (ptRes.x == nWidth && ptRes.y == nHeight)
				return;
		}

		ptArNative.add(new Point(nWidth, nHeight));
	}

	/**
	 * Builds the resolution list from the CameraView's video sizes plus fixed common sizes, marks
	 * those that are also preview sizes, sorts them, and fills the spinner. With no preview sizes
	 * it returns early, leaving the spinner and m_ptAllVideoRes untouched.
	 */
	private void FillVideoResSpinner()
	{
		final List<Point> cArSizes = m_cCameraView.getSupportedPreviewSizes(false);
		if (cArSizes == null || cArSizes.size() == 0)
			return;

		List<Point> ptArNative = m_cCameraView.getSupportedVideoSizes(false);

		// With no video sizes reported, the list starts empty and ends up holding only the fixed
		// sizes added below.
		if (ptArNative == null)
			ptArNative = new Vector<Point>();

		// Each fixed size is added in landscape and, for the smaller ones, in portrait; sizes
		// already present are skipped, so no entry appears twice.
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

		// For each preview size found in the combined list, the entry is replaced by a copy with x
		// negated. Preview sizes missing from the list are not added. For example, if 640 x 480 is
		// a preview size it becomes (-640, 480) and is shown plainly, while 400 x 300 that is not
		// a preview size stays positive and gets the not-supported label.
		for (int n = 0; n < cArSizes.size(); ++n)
		{
			// Working on a copy keeps the negation from touching the points in the CameraView's
			// preview list.
			Point ptSize = new Point(cArSizes.get(n));

			int nIndex = -1;
			for (int m = 0; m < ptArNative.size(); ++m)
			{
				if (ptArNative.get(m).x == ptSize.x && ptArNative.get(m).y == ptSize.y)
				{
					nIndex = m;
					break;
				}
			}

			ptSize.x = -ptSize.x;

			if (nIndex != -1)
				ptArNative.set(nIndex, ptSize);
		}

		m_ptAllVideoRes = new Point[ptArNative.size()];
		ptArNative.toArray(m_ptAllVideoRes);

		// Orders by absolute width, then by absolute height, so the negative marker does not
		// change the order; 480 x 640 comes before 640 x 480 because 480 is less than 640.
		Arrays.sort(m_ptAllVideoRes, new Comparator<Point>()
		{
			public int compare(Point object1, Point object2)
			{
				int nX1 = Math.abs(object1.x);
				int nX2 = Math.abs(object2.x);

				if (nX1 < nX2)
					return -1;
				else if (nX1 > nX2)
					return 1;
				else
				{
					final int nY1 = Math.abs(object1.y);
					final int nY2 = Math.abs(object2.y);

					if (nY1 < nY2)
						return -1;
					else if (nY1 > nY2)
						return 1;
				}

				return 0;
			}
		});


		ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Stays -1 when the stored night size matches no listed resolution, in which case the
		// spinner keeps its first entry.
		int nIndex = -1;

		Point ptRes = m_cCameraView.m_ptSizeNight;
		Log.e("VideoReg", String.format("Night size %d, %d", m_cCameraView.m_ptSizeNight.x, m_cCameraView.m_ptSizeNight.y));
		for (int n = 0; n < m_ptAllVideoRes.length; ++n)
		{
			Point ptSize = m_ptAllVideoRes[n];
			// Only x is ever negated, so in practice this test depends on the sign of x; a
			// non-negative x means the size was not among the preview sizes.
			if (ptSize.x >= 0 && ptSize.y >= 0)
				cAdapter.add(String.format("%d x %d %s", ptSize.x, ptSize.y, getResources().getString(R.string.WarningNotSupported)));
			else
				cAdapter.add(String.format("%d x %d", Math.abs(ptSize.x), Math.abs(ptSize.y)));

			// Compares absolute values because the stored size is always kept positive.
			if (Math.abs(ptSize.x) == ptRes.x && Math.abs(ptSize.y) == ptRes.y)
				nIndex = n;
		}

		m_cComboResolution.setAdapter(cAdapter);

		if (nIndex >= 0)
			m_cComboResolution.setSelection(nIndex);

		// The chosen size is written to m_ptSizeNight as soon as it is selected, not in onPause,
		// so it is kept even when the activity pauses without finishing. The position indexes
		// m_ptAllVideoRes because the adapter entries were added in the same order.
		m_cComboResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Math.abs strips the preview marker so only real dimensions are stored.
				m_cCameraView.m_ptSizeNight.x = Math.abs(m_ptAllVideoRes[position].x);
				m_cCameraView.m_ptSizeNight.y = Math.abs(m_ptAllVideoRes[position].y);
				Log.e("VideoReg", String.format("Night size %d, %d", m_cCameraView.m_ptSizeNight.x, m_cCameraView.m_ptSizeNight.y));
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		// After the daylight values are copied, UpdateForm rebuilds every spinner, including the
		// resolution adapter and its listener; the checkboxes and time pickers are not refreshed
		// by it.
		switch (v.getId())
		{
		case R.id.btnSameAsDaylight:
			{
				m_cCameraView.CopyDaylightMode();
				UpdateForm();
				break;
			}
		default:
			break;
		}
	}

}
