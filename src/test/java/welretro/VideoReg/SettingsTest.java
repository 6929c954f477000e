/*
 * Robolectric tests that start MainWindow, press its settings button, and build the settings list
 * from the intent that click started. Each test then drives the widgets and dialogs of one or more
 * settings screens and checks the results on the app's CameraView fields. Several tests also check
 * a CameraView built fresh after the list closes. setUp fills m_cApp and m_cSettings before every
 * test, and each screen must be closed before its values are checked. Reread closes the settings
 * list itself, so a test calls it only after its last Open.
 */
package welretro.VideoReg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import welretro.common.CFilesHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The application object of the MainWindow built in setUp, which View() and the file helpers
	 * ask for the camera view and the app folder.
	 */
	private CRootApp m_cApp;
	/**
	 * Controller of the settings list, built from the intent the settings button started so it
	 * gets that intent's extras; Reread closes it.
	 */
	private ActivityController<CSettingsActivity> m_cSettings;
	/** The CameraView that a test builds to read the preferences anew; the app does not hold it. */
	private CameraView m_cReread;

	@Before
	public void setUp()
	{
		// Runs before MainWindow is built, as in the other test classes here.
		Phone.Setup();
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		m_cApp = (CRootApp)cMain.getApplication();
		cMain.findViewById(R.id.ButtonSettings).performClick();
		// getNextStartedActivity returns the intent the click queued, and the list is built from
		// that intent, not one made by hand.
		m_cSettings = Robolectric.buildActivity(CSettingsActivity.class, shadowOf(cMain).getNextStartedActivity()).setup();
	}

	/**
	 * Asks the app for its view at each use rather than keeping one, so each assert reads whatever
	 * view the app holds at that moment.
	 */
	private CameraView View()
	{
		return m_cApp.getCameraView(false);
	}

	/** Taps the entry of the settings list and opens the screen it starts. */
	@SuppressWarnings("unchecked")
	private <A extends Activity> ActivityController<A> Open(String strKey, Class<A> cClass)
	{
		CSettingsActivity cSettings = m_cSettings.get();
		Preference cEntry = cSettings.findPreference(strKey);
		// The listener must report the click as handled; an entry with no listener throws here and
		// fails the test.
		assertTrue(cEntry.getOnPreferenceClickListener().onPreferenceClick(cEntry));
		Intent cIntent = shadowOf(cSettings).getNextStartedActivity();
		// Compares class names before setup, so a key wired to the wrong screen fails here with
		// both names shown.
		assertEquals(cClass.getName(), cIntent.getComponent().getClassName());
		return Robolectric.buildActivity(cClass, cIntent).setup();
	}

	private static void Close(ActivityController<? extends Activity> cController)
	{
		// finish and then the pause, stop and destroy steps run the screen's closing code the way
		// a real back press would.
		cController.get().finish();
		cController.pause().stop().destroy();
		// Tests read fields right after Close, so any work the screen posted to the main looper
		// while closing has to run first.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The settings list closes, which writes the preferences; a new CameraView reads them. */
	private CameraView Reread()
	{
		Close(m_cSettings);
		// Kept in m_cReread so tearDown can stop this view's timer.
		return m_cReread = new CameraView(m_cApp);
	}

	@After
	public void tearDown()
	{
		// It stops its one-second timer, as the app's own does when the app closes.
		if (m_cReread != null)
			m_cReread.ReleaseAndStop();
	}

	@Test
	public void eachEntryOpensItsScreen()
	{
		// Keys and screen classes pair up by index, so the two arrays must keep the same length
		// and order.
		String[] strArKeys = { "common", "video", "subtitles", "autostart", "speedoverlay", "nightmode", "maps", "troubleshooting" };
		Class<?>[] cArScreens = { CommonSettingsActivity.class, VideoSettingsActivity.class, SubTitleSettingsActivity.class,
				AutoStartSettingsActivity.class, SpeedOverlaySettings.class, NightModeSettingsActivity.class,
				MapSettingsActivity.class, TroubleSettingsActivity.class };
		// asSubclass throws ClassCastException if a listed class is not an Activity, which would
		// fail the test before Open runs.
		for (int n = 0; n < strArKeys.length; n++)
			Close(Open(strArKeys[n], cArScreens[n].asSubclass(Activity.class)));
	}

	@Test
	public void commonSettingsAndRecordFolder() throws Exception
	{
		ActivityController<CommonSettingsActivity> cScreen = Open("common", CommonSettingsActivity.class);
		CommonSettingsActivity cCommon = cScreen.get();
		// Before any change, the checkbox shows the value the view already holds.
		assertEquals(View().m_bWriteKMLTrack, ((CheckBox)cCommon.findViewById(R.id.CheckBoxSaveKML)).isChecked());
		((Spinner)cCommon.findViewById(R.id.SpinnerUnit)).setSelection(2);
		((Spinner)cCommon.findViewById(R.id.SpinnerAccelRescue)).setSelection(1);
		((CheckBox)cCommon.findViewById(R.id.CheckBoxSaveKML)).setChecked(true);

		// The record folder: a new folder under the present one, then OK.
		String strFolder = CFilesHelper.getFolder(cCommon);
		cCommon.findViewById(R.id.LinearLayoutRootFolder).performClick();
		// The folder chooser is the newest dialog after the click; the create button below opens a
		// second dialog on top of it.
		Dialog cDlg = ShadowDialog.getLatestDialog();
		cDlg.findViewById(R.id.buttonCreate).performClick();
		Dialog cCreate = ShadowDialog.getLatestDialog();
		((EditText)cCreate.findViewById(R.id.editTextFolder)).setText("Trip");
		cCreate.findViewById(R.id.buttonOK).performClick();
		// The chooser has moved into the new folder, so its label reads the old path plus "/Trip".
		assertEquals(strFolder + "/Trip", ((TextView)cDlg.findViewById(R.id.textViewSelectedFolder)).getText().toString());
		cDlg.findViewById(R.id.buttonOK).performClick();
		assertEquals(strFolder + "/Trip", ((TextView)cCommon.findViewById(R.id.TextViewRootFolderPath)).getText().toString());
		// Confirming the folder also makes a Rescue subfolder under it.
		assertTrue(new File(strFolder + "/Trip/Rescue").isDirectory());
		Close(cScreen);

		// Spinner position 2 becomes measure unit 2, and accel-rescue position 1 is read back as
		// 0.5 g within 0.001.
		assertEquals(2, View().m_nMeasureUnit);
		assertEquals(0.5f, View().m_fMaxG, 0.001f);
		// Reread comes last, since it closes the settings list.
		CameraView cNew = Reread();
		assertEquals(2, cNew.m_nMeasureUnit);
		assertTrue(cNew.m_bWriteKMLTrack);
	}

	@Test
	public void ledControlLightsTheLedItIsGiven() throws Exception
	{
		// Builds an LED folder under the app folder whose max_brightness holds 100, so the
		// slider's maximum must come from that file.
		File cLed = new File(CFilesHelper.getFolder(m_cApp), "leds/flash");
		cLed.mkdirs();
		Files.write(new File(cLed, "max_brightness").toPath(), "100\n".getBytes());
		File cBrightness = new File(cLed, "brightness");
		ActivityController<CommonSettingsActivity> cScreen = Open("common", CommonSettingsActivity.class);
		CommonSettingsActivity cCommon = cScreen.get();
		((CheckBox)cCommon.findViewById(R.id.CheckBoxUseLEDControl)).setChecked(true);
		assertEquals(android.view.View.VISIBLE, cCommon.findViewById(R.id.linearLayoutLEDContainer).getVisibility());
		EditText cPath = (EditText)cCommon.findViewById(R.id.editTextLEDPath);
		cPath.setText(cBrightness.getPath());
		// The Done action is what makes the screen take the typed path.
		cPath.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		SeekBar cSlider = (SeekBar)cCommon.findViewById(R.id.seekBarLEDBrightness);
		assertEquals(100, cSlider.getMax());
		// The slider lights the LED while it moves.
		cSlider.setProgress(40);
		// The file holds exactly "40" with no newline, written while the slider moves rather than
		// on close.
		assertEquals("40", new String(Files.readAllBytes(cBrightness.toPath())));
		Close(cScreen);
		assertTrue(welretro.common.LEDControl.m_bUseLEDControl);
		assertEquals(cBrightness.getPath(), welretro.common.LEDControl.m_strLEDName);
		assertEquals(40, welretro.common.LEDControl.BRIGHTNESS);
	}

	@Test
	public void videoSettingsAndCameraScript()
	{
		ActivityController<VideoSettingsActivity> cScreen = Open("video", VideoSettingsActivity.class);
		VideoSettingsActivity cVideo = cScreen.get();
		((Spinner)cVideo.findViewById(R.id.SpinnerFormat)).setSelection(1);
		cVideo.findViewById(R.id.btnEditCameraScript).performClick();
		Dialog cDlg = ShadowDialog.getLatestDialog();
		EditText cScript = (EditText)cDlg.findViewById(R.id.editTextScript);
		// The dialog shows the stored script with each ';' turned into a line break.
		assertEquals(View().m_strScript.replace(";", "\n"), cScript.getText().toString());
		cScript.setText("antibanding=50hz\nzoom=2");
		cDlg.findViewById(R.id.buttonApply).performClick();
		Close(cScreen);

		assertEquals(1, View().m_nVideoFormat);
		// Going back, the line breaks are joined with ';' again, giving "antibanding=50hz;zoom=2".
		assertEquals("antibanding=50hz;zoom=2", View().m_strScript);
		assertEquals("antibanding=50hz;zoom=2", Reread().m_strScript);
	}

	@Test
	public void subtitleSettingsAndColourPicker()
	{
		ActivityController<SubTitleSettingsActivity> cScreen = Open("subtitles", SubTitleSettingsActivity.class);
		SubTitleSettingsActivity cSub = cScreen.get();
		((CheckBox)cSub.findViewById(R.id.CheckBoxAddDate)).setChecked(false);
		((EditText)cSub.findViewById(R.id.EditTextAdditional)).setText("Car 7");
		cSub.findViewById(R.id.ImageViewFontColor).performClick();
		Dialog cPicker = ShadowDialog.getLatestDialog();
		((SeekBar)cPicker.findViewById(R.id.SeekBarRed)).setProgress(255);
		((SeekBar)cPicker.findViewById(R.id.SeekBarGreen)).setProgress(0);
		((SeekBar)cPicker.findViewById(R.id.SeekBarBlue)).setProgress(0);
		cPicker.findViewById(R.id.ButtonSelectColor).performClick();
		Close(cScreen);

		assertFalse(View().m_bAddDate);
		assertEquals("Car 7", View().m_strAdditionalText);
		// OR-ing in 0xFF000000 sets full alpha so only RGB is compared; for example 0x00FF0000 |
		// 0xFF000000 = 0xFFFF0000, which equals Color.RED.
		assertEquals(Color.RED, View().m_nSubTitleColor | 0xFF000000);
		CameraView cNew = Reread();
		assertFalse(cNew.m_bAddDate);
		assertEquals("Car 7", cNew.m_strAdditionalText);
	}

	@Test
	public void autoStartSpeedOverlayMapsAndTroubleshooting() throws Exception
	{
		ActivityController<AutoStartSettingsActivity> cAuto = Open("autostart", AutoStartSettingsActivity.class);
		((CheckBox)cAuto.get().findViewById(R.id.CheckBoxRecordOnMove)).setChecked(true);
		Close(cAuto);
		assertTrue(View().m_bStartOnMove);

		ActivityController<SpeedOverlaySettings> cSpeed = Open("speedoverlay", SpeedOverlaySettings.class);
		Spinner cFonts = (Spinner)cSpeed.get().findViewById(R.id.SpinnerFontName);
		// Scans the font list for "lcd-u.ttf" and checks only that it is present; nothing selects
		// it.
		int nLCD = -1;
		for (int n = 0; n < cFonts.getCount(); n++)
			if (cFonts.getItemAtPosition(n).toString().equals("lcd-u.ttf"))
				nLCD = n;
		assertTrue(nLCD >= 0);
		((Spinner)cSpeed.get().findViewById(R.id.SpinnerFontSize)).setSelection(2);
		Close(cSpeed);
		// Spinner position 2 is kept as font size 2 on the overlay settings.
		assertEquals(2, View().m_cOverlaySettings.m_nSpeedFontSize);

		ActivityController<MapSettingsActivity> cMaps = Open("maps", MapSettingsActivity.class);
		((CheckBox)cMaps.get().findViewById(R.id.CheckBoxOldPlay)).setChecked(true);
		((Spinner)cMaps.get().findViewById(R.id.SpinnerMapSize)).setSelection(3);
		Close(cMaps);
		assertTrue(View().m_bOldPlay);
		assertEquals(3, View().m_nMapSize);

		// With a debug log over 10000 bytes, Send mails it with the user's text.
		Files.write(new File(CFilesHelper.getFolder(m_cApp), "debug.log").toPath(), new byte[20000]);
		ActivityController<TroubleSettingsActivity> cTrouble = Open("troubleshooting", TroubleSettingsActivity.class);
		((CheckBox)cTrouble.get().findViewById(R.id.CheckBoxDebugLog)).setChecked(true);
		cTrouble.get().findViewById(R.id.buttonSend).performClick();
		Dialog cSend = ShadowDialog.getLatestDialog();
		((EditText)cSend.findViewById(R.id.editTextProblem)).setText("No sound");
		cSend.findViewById(R.id.buttonSend).performClick();
		// The started activity is a chooser, and the send intent travels inside it as
		// EXTRA_INTENT.
		Intent cChooser = shadowOf(cTrouble.get()).getNextStartedActivity();
		Intent cMail = cChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, cMail.getAction());
		assertEquals("No sound", cMail.getStringExtra(Intent.EXTRA_TEXT));
		Close(cTrouble);
		assertTrue(View().m_bDebugLog);

		// A single reread checks the values from all four screens together.
		CameraView cNew = Reread();
		assertTrue(cNew.m_bStartOnMove);
		assertEquals(2, cNew.m_cOverlaySettings.m_nSpeedFontSize);
		assertTrue(cNew.m_bOldPlay);
		assertTrue(cNew.m_bDebugLog);
	}

	@Test
	public void nightModeByHours()
	{
		ActivityController<NightModeSettingsActivity> cScreen = Open("nightmode", NightModeSettingsActivity.class);
		NightModeSettingsActivity cNight = cScreen.get();
		((CheckBox)cNight.findViewById(R.id.CheckBoxEnableNightMode)).setChecked(true);
		((CheckBox)cNight.findViewById(R.id.CheckBoxNightModeAuto)).setChecked(false);
		android.text.format.Time cNow = new android.text.format.Time();
		cNow.setToNow();
		// A window from the last hour to the next one holds now; one that ended an hour ago does not.
		TimePicker cStart = (TimePicker)cNight.findViewById(R.id.timePickerStart);
		TimePicker cStop = (TimePicker)cNight.findViewById(R.id.timePickerStop);
		// (hour + 23) % 24 is the previous hour with wrap, so at hour 0 it gives 23; at hour 23
		// the stop hour becomes 0 and the window spans midnight.
		cStart.setCurrentHour((cNow.hour + 23) % 24);
		cStart.setCurrentMinute(0);
		cStop.setCurrentHour((cNow.hour + 1) % 24);
		cStop.setCurrentMinute(59);
		Close(cScreen);
		assertTrue(View().IsNightMode());

		// Moves the window to end an hour ago: at hour 10 it runs from 8:00 to 9:00, and start
		// minute 0 stays from the picker.
		View().m_cEndNight.hour = (cNow.hour + 23) % 24;
		View().m_cEndNight.minute = 0;
		View().m_cStartNight.hour = (cNow.hour + 22) % 24;
		assertFalse(View().IsNightMode());
		// With night mode disabled, the result is false even with the end set back to hour + 1
		// (minute 0), a window that holds now.
		View().m_bEnableNightMode = false;
		View().m_cEndNight.hour = (cNow.hour + 1) % 24;
		assertFalse(View().IsNightMode());
	}

	@Test
	public void exportAndImport()
	{
		CSettingsActivity cSettings = m_cSettings.get();
		View().m_strAdditionalText = "Exported";
		View().m_nPauseToStop = 30;
		View().m_cMPGWriter.m_nAudioSource = 6;
		View().m_cMPGWriter.m_bAGCOff = true;
		// Menu.NONE is 0, so this clicks item id 3, the export, which writes settings.txt in the
		// app folder.
		shadowOf(cSettings).clickMenuItem(Menu.NONE + 3);
		File cFile = new File(CFilesHelper.getFolder(m_cApp), "settings.txt");
		assertTrue(cFile.exists());
		// The export toast ends with the file's full path.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(cFile.getPath()));

		View().m_strAdditionalText = "Changed";
		View().m_nPauseToStop = -1;
		View().m_cMPGWriter.m_nAudioSource = 1;
		View().m_cMPGWriter.m_bAGCOff = false;
		// Item id 2 imports the file, restoring the four values changed just above.
		shadowOf(cSettings).clickMenuItem(Menu.NONE + 2);
		assertEquals("Exported", View().m_strAdditionalText);
		assertEquals(30, View().m_nPauseToStop);
		assertEquals(6, View().m_cMPGWriter.m_nAudioSource);
		assertTrue(View().m_cMPGWriter.m_bAGCOff);
		assertEquals(cSettings.getString(R.string.ImportedSettings), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectFolderScreen()
	{
		File cRoot = new File(CFilesHelper.getFolder(m_cApp));
		// Built directly with no intent, and it opens on the app folder, as the title shows.
		ActivityController<SelectFolderActivity> cScreen = Robolectric.buildActivity(SelectFolderActivity.class).setup();
		SelectFolderActivity cSelect = cScreen.get();
		assertTrue(cSelect.getTitle().toString().endsWith(cRoot.getPath()));
		ListView cList = (ListView)cSelect.findViewById(R.id.listViewFolder);
		cSelect.findViewById(R.id.buttonCreate).performClick();
		Dialog cCreate = ShadowDialog.getLatestDialog();
		((EditText)cCreate.findViewById(R.id.editTextFolder)).setText("Trip");
		cCreate.findViewById(R.id.buttonOK).performClick();
		assertTrue(cSelect.getTitle().toString().endsWith(cRoot.getPath() + "/Trip"));
		// ".." goes up again.
		shadowOf(cList).populateItems();
		shadowOf(cList).performItemClick(0);
		assertTrue(cSelect.getTitle().toString().endsWith(cRoot.getPath()));
		Close(cScreen);
		// After going back up and closing, the stored folder is still the root.
		assertEquals(cRoot.getPath(), CFilesHelper.getFolder(m_cApp));
	}
}
