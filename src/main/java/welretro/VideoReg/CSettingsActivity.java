/*
 * Top-level settings screen that loads its entries from an XML resource and opens a separate
 * settings activity when one of eight keyed entries is tapped. While the screen is visible, GPS is
 * stopped on the shared camera view held by the application, and its locale is applied. When the
 * screen finishes, preferences are written back, GPS restarts, sensors are refreshed and the main
 * window, if present, updates its buttons. The options menu imports and exports settings through
 * the same camera view.
 */
package welretro.VideoReg;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import welretro.common.CFilesHelper;

public class CSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener
{	
	/**
	 * Menu ids offset from Menu.NONE; onOptionsItemSelected switches on these values.
	 */
	private final static int MENU_IMPORT = Menu.NONE+2;
	private final static int MENU_EXPORT = Menu.NONE+3;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.SettingsWindowTitle);
		
		addPreferencesFromResource(R.xml.settings);			
		
		Preference cPrefEvent;
		// findPreference returns null for a key absent from the XML, which would throw here, so
		// every key listed must exist in the settings resource.
		cPrefEvent = findPreference("common");
		cPrefEvent.setOnPreferenceClickListener(this);
		findPreference("video").setOnPreferenceClickListener(this);
		findPreference("subtitles").setOnPreferenceClickListener(this);
		findPreference("autostart").setOnPreferenceClickListener(this);
		findPreference("speedoverlay").setOnPreferenceClickListener(this);
		findPreference("nightmode").setOnPreferenceClickListener(this);
		findPreference("maps").setOnPreferenceClickListener(this);
		findPreference("troubleshooting").setOnPreferenceClickListener(this);
	}

	public boolean onPreferenceClick(Preference preference)
	{
		try
		{
			String strKey = preference.getKey();
			// The "common" and "autostart" keys match ignoring case, while the others match
			// exactly; a key matching none falls through to return false.
			if( strKey.equalsIgnoreCase("common") )
			{
				Intent cOptIntent = new Intent();
				cOptIntent.setClass(this, CommonSettingsActivity.class);
				startActivity(cOptIntent);

				return true;
			}
			
			if( strKey.equalsIgnoreCase("autostart") )
			{
				Intent cOptIntent = new Intent();
				cOptIntent.setClass(this, AutoStartSettingsActivity.class);
				startActivity(cOptIntent);

				return true;
			}			
			
			if( strKey.equals("video") )
			{
				Intent cOptIntent = new Intent();
				cOptIntent.setClass(this, VideoSettingsActivity.class);
				startActivity(cOptIntent);

				return true;
			}

			if( strKey.equals("subtitles") )
			{
				Intent cOptIntent = new Intent();
				cOptIntent.setClass(this, SubTitleSettingsActivity.class);
				startActivity(cOptIntent);
				return true;
			}

			if( strKey.equals("speedoverlay") )
			{
				Intent cOptIntent = new Intent();
				cOptIntent.setClass(this, SpeedOverlaySettings.class);
				startActivity(cOptIntent);
				return true;
			}			
			
			if( strKey.equals("troubleshooting") )
			{
				Intent cOptIntent = new Intent();
				cOptIntent.setClass(this, TroubleSettingsActivity.class);
				startActivity(cOptIntent);
				return true;
			}

			if( strKey.equals("nightmode") )
			{
				Intent cOptIntent = new Intent();
				cOptIntent.setClass(this, NightModeSettingsActivity.class);
				startActivity(cOptIntent);
				return true;
			}
			
			if( strKey.equals("maps") )
			{
				Intent cOptIntent = new Intent();
				cOptIntent.setClass(this, MapSettingsActivity.class);
				startActivity(cOptIntent);
				return true;
			}			
		}
		catch (Exception e)
		{
			// Any exception, such as a null key or a failed activity start, reports the click as
			// unhandled instead of crashing.
			return false;
		}
		
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		CameraView cCameraView = ((CRootApp)getApplication()).getCameraView(true);
	
		// GPS stays off while settings are edited; onPause restarts it only when this screen
		// finishes.
		cCameraView.StopGPS();
		CFilesHelper.UpdateLocale(this, cCameraView.getLocalization());
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	
		// True only when the activity is finishing, not when a child settings screen covers it, so
		// opening a sub-screen neither saves nor restarts GPS.
		if( isFinishing() )
		{
			CRootApp cApp = (CRootApp)getApplication();
			CameraView cCameraView = cApp.getCameraView(true);
			// Passes the current external camera control value back through its setter before the
			// preferences are written.
			cCameraView.setExtCameraControl(cCameraView.getExtCameraControl());

			cCameraView.WritePrefs();
			cCameraView.StartGPS();
			cCameraView.UpdateSensorsState();
			
			final MainWindow cMainWnd = cApp.getMainWindow();
			if( cMainWnd != null )
			{
				// UpdateButtons is posted through the main window's runOnUiThread; onPause is
				// already on the UI thread, so it may run immediately.
				cMainWnd.runOnUiThread(new Runnable(){
					public void run()
					{
						cMainWnd.UpdateButtons();
					}
				});
			}
		}
	}		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_IMPORT, 0, R.string.ImportSettings);
		menu.add(0, MENU_EXPORT, 0, R.string.ExportSettings);
		
		// Returning true makes the menu show.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Resources cRes = getResources();
		
		CRootApp cApp = (CRootApp)getApplication();
		CameraView cCameraView = cApp.getCameraView(true);

		switch (item.getItemId())
		{
			case MENU_IMPORT:
				cCameraView.ImportSettings();
			break;

			case MENU_EXPORT:
				// The toast naming the folder's settings.txt appears only when ExportSettings
				// reports success; import shows no message here.
				if( cCameraView.ExportSettings() )
				{
					String strText = String.format("%s\n%s", cRes.getText(R.string.ExportedSettings), CFilesHelper.getFolder(this)+"/settings.txt");
					Toast.makeText(this, strText, Toast.LENGTH_SHORT).show();
				}
			break;
		}

		// Returns true for every item, including ids that match neither case.
		return true;
	}
}
