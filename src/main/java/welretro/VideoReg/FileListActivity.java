/*
 * Shows recorded files from four storage subfolders (Rescue, Temp, Converted, Snapshot) as an
 * expandable list, and lets the user open, move, delete, overlay subtitles on or export KML from
 * each file. getGroups and getChilds build the group titles and the per-group file lists, and the
 * adapter keeps the same child list object as m_cArChilds, so later set/remove calls on that field
 * followed by notifyDataSetChanged change what is shown. Each row's thumbnail, duration, size and
 * convert count come from four synchronized maps keyed by file path. Three sources fill them: an
 * in-process thread using MediaMetadataRetriever by reflection, an external add-on service
 * answering through broadcasts, or direct bitmap decoding for images. Every fill ends in a list
 * refresh so that getChildView reads the maps again.
 */
package welretro.VideoReg;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import welretro.common.CFilesHelper;
import welretro.common.InvokeHelper;
import welretro.common.KMLHelper;

/**
 * Acts as its own child-click listener; ExpandableListActivity routes child taps to onChildClick.
 */
public class FileListActivity extends ExpandableListActivity implements ExpandableListView.OnChildClickListener
{
	/**
	 * Both actions are registered on m_cReceiver in onCreate and stay active until onDestroy,
	 * including while the activity is paused.
	 */
	public static String ACTION_FRAMERECEIVER = "welretro.VideoReg.FrameReceiver";
	public static String ACTION_FILECONVERTED = "welretro.VideoReg.FileConverted";
	/**
	 * Cleared when a child's context menu is built. The next onChildClick then only sets it back
	 * to true instead of opening a file, and every context-menu action also sets it back to true.
	 */
	private boolean	m_bPlayFromClick;
	private CameraView				m_cCameraView;
	/**
	 * Index order 0 Rescue, 1 Temp, 2 Converted, 3 Snapshot must match getGroups, because menu
	 * rules and onChildClick test these group numbers. Assigned only inside getChilds, which must
	 * run before RefillList.
	 */
	private List<List<Map<String, Object>>>	m_cArChilds;
	/**
	 * Localized labels that are put in front of each duration, size and convert-count value.
	 * m_strDateTimeFmt is the title pattern passed to the native folder lister.
	 */
	private String							m_strDuration = "";
	private String							m_strSize = "";
	private String							m_strConverCount = "";
	private String							m_strDateTimeFmt = "";
	
	/**
	 * Caches keyed by the full file path shown in text2. They are synchronized because
	 * UpdateFrameThread writes them while the UI thread reads them in MakeImageView. A missing
	 * bitmap entry is what triggers a new fetch.
	 */
	private Map<String, Bitmap>				m_cMapBmp = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Map<String, String>				m_cMapDuration = Collections.synchronizedMap(new HashMap<String, String>());
	private Map<String, String>				m_cMapSize = Collections.synchronizedMap(new HashMap<String, String>());
	private Map<String, String>				m_cMapConvCount = Collections.synchronizedMap(new HashMap<String, String>());
	private FrameReceiverBroadcast			m_cReceiver = new FrameReceiverBroadcast();
	
	/**
	 * Used only as menu item ids; each action is handled by the listener attached to its item, not
	 * by an id switch.
	 */
	static final private int MENU_PLAY = 1;
	static final private int MENU_MOVETORESCUE = 2;
	static final private int MENU_DELETE = 3;
	static final private int MENU_DELETEALL = 4;
	static final private int MENU_CONVERT = 5;
	static final private int MENU_REFRESH = 6;
	static final private int MENU_EXPORT2KML = 7;
	
	/**
	 * Builds the title pattern from the "Common" preferences. For example, "Date format" 3 with
	 * 12-hour time gives "%y/%m/%d %I:%M:%S%p". Any value outside 1..7, including the default 0,
	 * gives "%d/%m/%y".
	 */
	private String getDateTimeFormatString()
	{
		SharedPreferences cPrefs = getSharedPreferences("Common", 0);
		boolean b12Hour = cPrefs.getBoolean("Time format 12 hour", false);
		int nDateFormat = cPrefs.getInt("Date format", 0);
		StringBuilder cBuilder = new StringBuilder();
		switch(nDateFormat)
		{
		case 1:
			cBuilder.append("%m/%d/%y");
			break;
		case 2:
			cBuilder.append("%y/%d/%m");
			break;
		case 3:
			cBuilder.append("%y/%m/%d");
			break;
		case 4:
			cBuilder.append("%d.%m.%y");
			break;
		case 5:
			cBuilder.append("%m.%d.%y");
			break;
		case 6:
			cBuilder.append("%y.%d.%m");
			break;
		case 7:
			cBuilder.append("%y.%m.%d");
			break;
		default:
			cBuilder.append("%d/%m/%y");
			break;
		};
		// The time part is appended after a space in either branch, so the pattern always contains
		// both date and time.
		if (b12Hour) cBuilder.append(" %I:%M:%S%p");
		else cBuilder.append(" %H:%M:%S");
		
		return cBuilder.toString();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    // Must be requested before setListAdapter installs the content view; the platform rejects
	    // window features requested after content is set.
	    this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		m_cCameraView = ((CRootApp)getApplication()).getCameraView(true);
		m_bPlayFromClick = true;
		
		// Read only here, so a changed date preference affects titles only after the activity is
		// created again.
		m_strDateTimeFmt = getDateTimeFormatString();
		
		ExpandableListView cExView = getExpandableListView();
		cExView.setScrollingCacheEnabled(true);
		// Long-presses on the list now reach onCreateContextMenu.
		registerForContextMenu(cExView);
		
		m_strDuration = getResources().getString(R.string.Duration);
		m_strSize = getResources().getString(R.string.FileSize);
		m_strConverCount = getResources().getString(R.string.ConvertCount);
		
		// Calling getChilds here also assigns m_cArChilds, so the field and the adapter share one
		// list. Each child row binds FileName to text1 and FilePath to text2, and MakeImageView
		// later reads the path back from text2.
		MyExpandableAdapter cAdapter = new MyExpandableAdapter(
				this,
				getGroups(), // groupData describes the first-level entries
				android.R.layout.simple_expandable_list_item_1, // Layout for first-level entries (groups)
				new String[] {"folder"}, // Key in each group maps, used to read the folder
                new int[] {android.R.id.text1}, // ID of each group's TextView
                getChilds(), // childData describes second-level entries
                R.layout.list_item, // Layout for second-level entries (children)
               new String[] {"FileName", "FilePath"}, // Keys in each child maps
                new int[] {R.id.text1, R.id.text2} // IDs of each child's TextViews
        	);
		setListAdapter(cAdapter);
		
		// Registered in onCreate and unregistered in onDestroy, so broadcasts update the caches
		// even while another activity covers this one.
		IntentFilter cFilter = new IntentFilter(ACTION_FRAMERECEIVER);
        cFilter.addAction(ACTION_FILECONVERTED);
        registerReceiver(m_cReceiver, cFilter);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Rebuilding all four groups on every resume picks up files created, moved or deleted
		// while the user was away.
		RefillList();
		
		// Stops GPS while the list is visible; the finishing branch of onPause restarts it.
		m_cCameraView.StopGPS();
		
		m_cCameraView.m_bShowAsGallery = false;
		
		CFilesHelper.UpdateLocale(this, m_cCameraView.getLocalization());
	}
	
	@Override
	protected void onPause()
	{
		// Tells the add-on frame service to stop its work when it is installed. A failure to start
		// it is only printed.
		super.onPause();
		
		//Call to stop caching with addon service (if installed)
		try
		{
			Intent cIntent = new Intent();
			cIntent.setAction("welretro.VideoRegAddon.StopRetreiveService");
			cIntent.setClassName("welretro.VideoRegAddon", "welretro.VideoRegAddon.RetreiveFrameService");
			startService(cIntent);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Runs only when the activity is leaving for good, not on a temporary pause. It saves
		// camera preferences, restarts GPS and refreshes the main window's buttons on that
		// window's own UI thread.
		if (this.isFinishing())
		{
			CRootApp cApp = (CRootApp)getApplication();
		    m_cCameraView.setExtCameraControl(m_cCameraView.getExtCameraControl());
		    
		    m_cCameraView.WritePrefs();
			m_cCameraView.StartGPS();
			
			final MainWindow cMainWnd = cApp.getMainWindow();
			if (cMainWnd != null)
			{
				cMainWnd.runOnUiThread(new Runnable()
				{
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
		boolean bResult = false;
		// Returning false shows no options menu, so the gallery switch appears only when
		// FileGridActivity allows it.
		if (FileGridActivity.CanShowAsGallery())
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_gallery, menu);
			bResult = true;
		}
		return bResult;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		// finish() before starting the grid keeps this list off the back stack and makes
		// isFinishing true in onPause, which runs the preference-saving branch.
		case R.id.showasgallery:
			//Display gallery form
	 		finish();
	 		Intent cOptIntent = new Intent();
	 		cOptIntent.setClass(this, FileGridActivity.class);
			startActivity(cOptIntent);
			break;
		}
		return true;
	}
	
	/**
	 * Replaces each group's list by index in the shared list. This depends on getChilds having
	 * added exactly four entries, otherwise set throws.
	 */
	private void RefillList()
	{
		m_cArChilds.set(0, getFiles("Rescue"));
		m_cArChilds.set(1, getFiles("Temp"));
		m_cArChilds.set(2, getFiles("Converted"));
		m_cArChilds.set(3, getFiles("Snapshot"));
		SimpleExpandableListAdapter cAdapter = (SimpleExpandableListAdapter)getExpandableListAdapter();
	    cAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy()
	{
		// The add-on stop request is sent only when finishing. Unregistering matches the
		// registerReceiver in onCreate. SetStop only raises a flag, so the frame thread exits
		// after its current sleep or file.
		super.onDestroy();
		
		if (isFinishing())
		{
			try
			{
				Intent cIntent = new Intent();
				cIntent.setAction("welretro.VideoRegAddon.StopRetreiveService");
				cIntent.setClassName("welretro.VideoRegAddon", "welretro.VideoRegAddon.RetreiveFrameService");
				startService(cIntent);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		unregisterReceiver(m_cReceiver);
		((MyExpandableAdapter)getExpandableListAdapter()).m_cFrameThread.SetStop();
	}
	
	/**
	 * Creates the group list out of the folders names
	 */
	private List<Map<String, ?>> getGroups()
	{
	    // Group order here defines the group numbers used everywhere else: 0 Rescue, 1 Temp, 2
	    // Converted, 3 Snapshot.
	    List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();
	    
	    Map<String, Object> map = new HashMap<String, Object>();
	    map.put("folder", getResources().getString(R.string.RescueFiles));
	    items.add(map);
	    
	    map = new HashMap<String, Object>();
	    map.put("folder", getResources().getString(R.string.TempFiles));
	    items.add(map);
	    
	    map = new HashMap<String, Object>();
	    map.put("folder", getResources().getString(R.string.ConvertedFiles));
	    items.add(map);
	    
	    map = new HashMap<String, Object>();
	    map.put("folder", getResources().getString(R.string.Snapshot));
	    items.add(map);
	    
	    return items;
	}
	
	/**
	 * Creates the child list
	 */
	private List<List<Map<String, Object>>> getChilds()
	{
	    // Creates a new list on each call and stores it in the field, so callers that need the
	    // adapter's list must use m_cArChilds rather than calling this again.
	    m_cArChilds = new ArrayList<List<Map<String, Object>>>();
	    
	    m_cArChilds.add(getFiles("Rescue"));
	    m_cArChilds.add(getFiles("Temp"));
	    m_cArChilds.add(getFiles("Converted"));
	    m_cArChilds.add(getFiles("Snapshot"));
	    
	    return m_cArChilds;
	}
	
	/**
	 * Creates the list with all the files in the given subfolder of the main folder
	 */
	private List<Map<String, Object>> getFiles(String strFolder)
	{
	    // Reads the folder through the native helper in batches: OpenFolderFiles, then
	    // GetFolderFiles repeatedly until it returns null, then CloseFolderFiles. A missing folder
	    // or a plain file gives an empty list.
	    List<Map<String, Object>> cArFiles = new ArrayList<Map<String, Object>>();
	    
	    String strMainFolder = CFilesHelper.getFolder(this)+"/"+strFolder;
	    
	    File cFile = new File(strMainFolder);
	    if (cFile.exists() && cFile.isDirectory())
	    {
	    	CFilesHelper.getNativeHelper().OpenFolderFiles(strMainFolder);
	    	Object[] oArNamesData = CFilesHelper.getNativeHelper().GetFolderFiles(strMainFolder, m_strDateTimeFmt);
	    	// Each batch is a two-element array of parallel arrays: [0] full paths and [1] display
	    	// titles.
	    	while(oArNamesData != null)
	    	{
	    		String[] strArFileNames = (String[])oArNamesData[0];
		    	String[] strArTitles = (String[])oArNamesData[1];
		    	for(int n=0;n<strArTitles.length;n++)
		    	{
					Map<String, Object> map = new HashMap<String, Object>();
			        map.put("FileName", strArTitles[n]);
			        map.put("FilePath", strArFileNames[n]);
			        // Each entry is inserted at the front, so the final list is the reverse of the
			        // order returned. For example, batches [a, b] then [c] give c, b, a.
			        cArFiles.add(0, map);
		    	}
		    	oArNamesData = CFilesHelper.getNativeHelper().GetFolderFiles(strMainFolder, m_strDateTimeFmt);
	    	}
	    	CFilesHelper.getNativeHelper().CloseFolderFiles();
	    }
	    return cArFiles;
	}
	
	/**
	 * A tap on a Snapshot row (group 3) opens the image in any ACTION_VIEW viewer. Other groups
	 * start the in-app player chosen by m_bOldPlay, passing the path as "FileName". Returns false
	 * only if building or starting the intent throws.
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		boolean bResult = true;
		if (!m_bPlayFromClick)
		{
			m_bPlayFromClick = true;
		}
		else
		{
			try
			{
				ExpandableListAdapter cAdapter = getExpandableListAdapter();
				Object oItem = cAdapter.getChild(groupPosition, childPosition);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)oItem;
				
				Intent cIntent = new Intent();
				// 3 is the Snapshot group from getGroups.
				if (groupPosition != 3)
				{
					if(m_cCameraView.m_bOldPlay)
					{
						cIntent.setClass(this, PlayActivityOld.class);
					}
					else
					{
						cIntent.setClass(this, PlayActivityOsm.class);
					}
					cIntent.putExtra("FileName", map.get("FilePath").toString());
				}
				else
				{
					cIntent.setAction(android.content.Intent.ACTION_VIEW);
					File cFile = new File(map.get("FilePath").toString());
					cIntent.setDataAndType(Uri.fromFile(cFile), "image/*");
				}
				startActivity(cIntent);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Builds a menu only for child rows, and each listener captures the packed position at build
	 * time. Play, Refresh, Delete and Delete all always appear. Temp adds Move to Rescue; Rescue
	 * and Temp add subtitle overlay, plus KML export when no .kml file exists yet. For example, a
	 * Converted row gets exactly those four base items.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		ExpandableListView.ExpandableListContextMenuInfo cExMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		 
		int type = ExpandableListView.getPackedPositionType(cExMenuInfo.packedPosition);
		
		if(ExpandableListView.PACKED_POSITION_TYPE_CHILD == type)
		{
			int nGroup = ExpandableListView.getPackedPositionGroup(cExMenuInfo.packedPosition);
			 
			MenuItem cCmItem;
			cCmItem = menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, R.string.ContextMenuPlay);
			cCmItem.setOnMenuItemClickListener(new PlayMenuClickListener(cExMenuInfo.packedPosition));
			
			cCmItem = menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.Refresh);
			cCmItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					FileListActivity.this.RefillList();
					return true;
				}
			});
			
			// Only Temp files can be moved into Rescue.
			if (nGroup == 1)
			{
				cCmItem = menu.add(Menu.NONE, MENU_MOVETORESCUE, Menu.NONE, R.string.ContextMenuMoveToRescue);
				cCmItem.setOnMenuItemClickListener(new MoveToRescueMenuClickListener(cExMenuInfo.packedPosition));
			}
			
			if (nGroup < 2)
			{
				cCmItem = menu.add(Menu.NONE, MENU_CONVERT, Menu.NONE, R.string.OverlaySRT);
				cCmItem.setOnMenuItemClickListener(new ConvertMenuClickListener(cExMenuInfo.packedPosition));
			}
			
			// IsKMLExist is checked first, but it looks only at the file name, so the group test
			// still limits export to groups 0 and 1.
			if (!IsKMLExist(cExMenuInfo.packedPosition) && (nGroup < 2))
			{
				cCmItem = menu.add(Menu.NONE, MENU_EXPORT2KML, Menu.NONE, R.string.ExportKML);
				cCmItem.setOnMenuItemClickListener(new ExportKMLMenuClickListener(cExMenuInfo.packedPosition));
			}
			
			cCmItem = menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.ContextMenuDelete);
			cCmItem.setOnMenuItemClickListener(new DeleteMenuClickListener(cExMenuInfo.packedPosition));
			
			cCmItem = menu.add(Menu.NONE, MENU_DELETEALL, Menu.NONE, R.string.ContextMenuDeleteAll);
			cCmItem.setOnMenuItemClickListener(new DeleteAllMenuClickListener(cExMenuInfo.packedPosition));
			
			// Makes the next onChildClick only reset the flag and not open a file.
			m_bPlayFromClick = false;
		}
	}
	
	private class PlayMenuClickListener implements MenuItem.OnMenuItemClickListener
	{
		private long m_nID;
		
		public PlayMenuClickListener(long nID)
		{
			m_nID = nID;
		}
		
		public boolean onMenuItemClick(MenuItem item)
		{
			m_bPlayFromClick = true;
			try
			{
				int nGroup = ExpandableListView.getPackedPositionGroup(m_nID);
				int nChild = ExpandableListView.getPackedPositionChild(m_nID);
				ExpandableListAdapter cAdapter = getExpandableListAdapter();
				Object oItem = cAdapter.getChild(nGroup, nChild);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)oItem;
				
				Intent cIntent = new Intent();
				cIntent.setAction(android.content.Intent.ACTION_VIEW);
				if (nGroup != 3)
				{
					cIntent.setDataAndType(Uri.fromFile(new File(map.get("FilePath").toString())), "video/*");
				}
				else
				{
					File cFile = new File(map.get("FilePath").toString());
					cIntent.setDataAndType(Uri.fromFile(cFile), "image/*");
				}
				startActivity(cIntent);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return true;
		}
	}
	
	
	/**
	 * After the move, every group is rebuilt from disk instead of removing one row, so both Temp
	 * and Rescue reflect the new location.
	 */
	private class MoveToRescueMenuClickListener implements MenuItem.OnMenuItemClickListener
	{
		private long m_nID;
		
		public MoveToRescueMenuClickListener(long nID)
		{
			m_nID = nID;
		}

		public boolean onMenuItemClick(MenuItem item)
		{
			m_bPlayFromClick = true;
			try
			{
				int nGroup = ExpandableListView.getPackedPositionGroup(m_nID);
				int nChild = ExpandableListView.getPackedPositionChild(m_nID);
				SimpleExpandableListAdapter cAdapter = (SimpleExpandableListAdapter)getExpandableListAdapter();
				Object oItem = cAdapter.getChild(nGroup, nChild);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)oItem;
				
				String strFileName = map.get("FilePath").toString();
				
				String strFolderTemp = CFilesHelper.getFolder(FileListActivity.this)+"/Rescue/";
				CFilesHelper.MoveToFolderFile(FileListActivity.this, strFolderTemp, strFileName);
				
				// Skipped when MoveToFolderFile throws, because the empty catch leaves the list
				// unchanged.
				RefillList();
			}
			catch(Exception ex)
			{
			}
			return true;
		}
	}
	
	/**
	 * Deletes the file and removes its row by the position captured when the menu was built. Any
	 * exception leaves the list as it was and shows no message.
	 */
	private class DeleteMenuClickListener implements MenuItem.OnMenuItemClickListener
	{
		private long m_nID;
		
		public DeleteMenuClickListener(long nID)
		{
			m_nID = nID;
		}

		public boolean onMenuItemClick(MenuItem item)
		{
			m_bPlayFromClick = true;
			try
			{
				int nGroup = ExpandableListView.getPackedPositionGroup(m_nID);
				int nChild = ExpandableListView.getPackedPositionChild(m_nID);
				SimpleExpandableListAdapter cAdapter = (SimpleExpandableListAdapter)getExpandableListAdapter();
				Object oItem = cAdapter.getChild(nGroup, nChild);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)oItem;
				
				String strFileName = map.get("FilePath").toString();
				
				CFilesHelper.DeleteFile(strFileName);
				
				// Because the adapter shares this list, removing from it and notifying is enough
				// to drop the row.
				m_cArChilds.get(nGroup).remove(nChild);
				
				cAdapter.notifyDataSetChanged();
			}
			catch(Exception ex)
			{
			}
			return true;
		}
	}
	
	/**
	 * Asks for confirmation, then deletes every file in the group of the pressed row. Only the
	 * group part of the stored position is used.
	 */
	private class DeleteAllMenuClickListener implements MenuItem.OnMenuItemClickListener
	{
		private long m_nID;
		
		public DeleteAllMenuClickListener(long nID)
		{
			m_nID = nID;
		}

		public boolean onMenuItemClick(MenuItem item)
		{
			m_bPlayFromClick = true;
			AlertDialog.Builder cBuilder = new AlertDialog.Builder(FileListActivity.this);
			cBuilder.setTitle(R.string.ContextMenuDeleteAll);
			cBuilder.setMessage(R.string.RemoveAllDlgMessage);
			cBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					try
					{
						int nGroup = ExpandableListView.getPackedPositionGroup(m_nID);
						SimpleExpandableListAdapter cAdapter = (SimpleExpandableListAdapter)getExpandableListAdapter();
						// Always takes child 0, because each pass removes that row from the shared
						// list and the count shrinks. An exception stops the loop, which leaves
						// the remaining rows and files and skips the refresh.
						while(cAdapter.getChildrenCount(nGroup)>0)
						{
							Object oItem = cAdapter.getChild(nGroup, 0);
							@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>)oItem;
							
							String strFileName = map.get("FilePath").toString();
							CFilesHelper.DeleteFile(strFileName);
							m_cArChilds.get(nGroup).remove(0);
						}
						cAdapter.notifyDataSetChanged();
					}
					catch(Exception ex)
					{
					}
				}
			});
			cBuilder.setNegativeButton(R.string.RegDlgCancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)	{} 
			});
			
			cBuilder.create().show();
			return true;
		}
	}
	
	/**
	 * Starts the add-on's overlay activity with the file URI, the input path and the subtitle
	 * colour. The action given to the constructor is replaced by setAction. If the launch throws,
	 * for example because no such activity is installed, the user is offered the add-on download
	 * dialog.
	 */
	private class ConvertMenuClickListener implements MenuItem.OnMenuItemClickListener
	{
		private long m_nID;

		public ConvertMenuClickListener(long nID)
		{
			m_nID = nID;
		}

		public boolean onMenuItemClick(MenuItem item)
		{
			Log.e("FileListActivity", "Overlay subtitles");
			m_bPlayFromClick = true;
			try
			{
				int nGroup = ExpandableListView.getPackedPositionGroup(m_nID);
				int nChild = ExpandableListView.getPackedPositionChild(m_nID);
				SimpleExpandableListAdapter cAdapter = (SimpleExpandableListAdapter)getExpandableListAdapter();
				Object oItem = cAdapter.getChild(nGroup, nChild);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)oItem;
				
				final String strFileName = map.get("FilePath").toString();
				try
				{
					Intent cIntent = new Intent("android.intent.OverlaySRT", Uri.parse("file://"+strFileName));
					cIntent.setAction("welretro.VideoRegAddon.StartOverlay");
					cIntent.setClassName("welretro.VideoRegAddon", "welretro.VideoRegAddon.MainWindow");
					cIntent.putExtra("Input file", strFileName);
					cIntent.putExtra("Color", ((CRootApp)getApplication()).getCameraView(true).m_nSubTitleColor);
					startActivity(cIntent);
				}
				catch(Exception ex1)
				{
					ShowVideoRegAddonPage();
				}
		    }
		    catch(Exception ex)
		    {
		    	ex.printStackTrace();
		    }
			return true;
		}
	}
	
	/**
	 * Derives the subtitle file by swapping the extension, for example /s/Temp/clip.mp4 becomes
	 * /s/Temp/clip.srt. KMLHelper then reports success or failure through a toast. A path without
	 * a dot does nothing.
	 */
	private class ExportKMLMenuClickListener implements MenuItem.OnMenuItemClickListener
	{
		private long m_nID;
		
		public ExportKMLMenuClickListener(long nID)
		{
			m_nID = nID;
		}

		public boolean onMenuItemClick(MenuItem item)
		{
			m_bPlayFromClick = true;
			try
			{
				int nGroup = ExpandableListView.getPackedPositionGroup(m_nID);
				int nChild = ExpandableListView.getPackedPositionChild(m_nID);
				SimpleExpandableListAdapter cAdapter = (SimpleExpandableListAdapter)getExpandableListAdapter();
				Object oItem = cAdapter.getChild(nGroup, nChild);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)oItem;
				
				final String strFileName = map.get("FilePath").toString();
				
				//Export KML from the SRT file that belongs to the video
				int nPos = strFileName.lastIndexOf("."); 
				if (nPos != -1)
				{
					String strSRTtoRead = strFileName.substring(0, nPos)+".srt";
					boolean bRes = KMLHelper.ExportSRT2KML(strSRTtoRead);
					if (bRes)
					{
						Toast cToast = Toast.makeText(FileListActivity.this, R.string.ExportKMLSuccess, Toast.LENGTH_SHORT);
						cToast.show();
					}
					else
					{
						Toast cToast = Toast.makeText(FileListActivity.this, R.string.ExportKMLError, Toast.LENGTH_SHORT);
						cToast.show();
					}
				}
			}
			catch(Exception ex)
			{
			}
			return true;
		}
	}
	
	/**
	 * Offers to open a store search for the add-on package. If the search cannot be started, the
	 * error is only printed.
	 */
	private void ShowVideoRegAddonPage()
	{
		AlertDialog.Builder cBuilder = new AlertDialog.Builder(FileListActivity.this);
		cBuilder.setTitle(R.string.AddonDownloadTitle);
		cBuilder.setMessage(R.string.AddonDownloadText);
		cBuilder.setPositiveButton(R.string.AddonDownloadYes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
		        Uri u = Uri.parse("market://search?q=pname:welretro.VideoRegAddon");
		        i.setData(u);
		        try
		        {
		          FileListActivity.this.startActivity(i);
		        }
		        catch (Exception e)
		        {
		          e.printStackTrace();
		        }
			}
		});
		cBuilder.setNegativeButton(R.string.AddonDownloadNo, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1) {	}
		});
		cBuilder.create().show();
	}
	
	/**
	 * Reports whether a .kml file sits next to the row's file. The whole path is lowercased first,
	 * so /A/Clip.MP4 checks /a/clip.kml. Any exception counts as "no KML", which keeps the export
	 * item in the menu.
	 */
	private boolean IsKMLExist(long packedPosition)
	{
		boolean bResult = false;
		try
		{
			int nGroup = ExpandableListView.getPackedPositionGroup(packedPosition);
			int nChild = ExpandableListView.getPackedPositionChild(packedPosition);
			SimpleExpandableListAdapter cAdapter = (SimpleExpandableListAdapter)getExpandableListAdapter();
			Object oItem = cAdapter.getChild(nGroup, nChild);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)oItem;
			
			String strFileName = map.get("FilePath").toString().toLowerCase();
			int nIndex = strFileName.lastIndexOf('.');
			if (nIndex != -1)
			{
				strFileName = strFileName.substring(0, nIndex)+".kml";
				File cFile = new File(strFileName);
				bResult = cFile.exists();
			}
		}
		catch(Exception ex)
		{
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Extends the plain adapter so each child row also shows a thumbnail, duration, size and
	 * convert count from the shared caches. It owns the worker thread that extracts video frames.
	 */
	private class MyExpandableAdapter extends SimpleExpandableListAdapter
	{
		private UpdateFrameThread m_cFrameThread = null;
		private Class<?> m_cMediaRetreiverClass = null;
		
		public MyExpandableAdapter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom,
		    int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData, int childLayout, String[] childFrom,
		    int[] childTo)
		{
		    super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
		    
		    try
		    {
		    	// Left null when the class cannot be loaded; the reflective method checks in
		    	// MakeImageView then decide which path is used.
		    	m_cMediaRetreiverClass = Class.forName("android.media.MediaMetadataRetriever");
		    }
		    catch(Exception e)
		    {
		    }
		    
		    // Started at construction; it runs until SetStop is called from onDestroy or from
		    // finalize.
		    m_cFrameThread = new UpdateFrameThread();
		    m_cFrameThread.start();
		}
		
		@Override
		protected void finalize()
		{
			m_cFrameThread.SetStop();
		}
		
		@Override
		public View getChildView (int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			// The parent binds text1 and text2 first, so MakeImageView can read the path from
			// text2.
			View cResView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			
			Log.e("MyExpandableAdapter", "childPos="+String.valueOf(childPosition));
			MakeImageView(cResView, groupPosition, childPosition);
			return cResView;
		}
		
		/**
		 * Always shows whatever is cached for the path. When no bitmap is cached, it starts a
		 * fetch: images are decoded right here, and videos are queued on the frame thread if both
		 * reflective methods exist, or requested from the add-on service otherwise. Each redraw
		 * without a bitmap requests again; AddFile ignores duplicates, but the service path sends
		 * a new request every time.
		 */
		private void MakeImageView(View cChildView, int groupPosition, int childPosition)
		{
			try
			{
				TextView cTextView = (TextView)cChildView.findViewById(R.id.text2);
				String strFileName = cTextView.getText().toString();
				
				ImageView cView = (ImageView)cChildView.findViewById(R.id.image1);
				TextView cTextViewDur = (TextView)cChildView.findViewById(R.id.textDuration);
				TextView cTextViewSize = (TextView)cChildView.findViewById(R.id.textSize);
				TextView cTextViewConvCount = (TextView)cChildView.findViewById(R.id.textConvertCount);
				String strDuration = m_cMapDuration.get(strFileName);
				String strSize = m_cMapSize.get(strFileName);
				String strConvCount = m_cMapConvCount.get(strFileName);
				Bitmap cBmp = m_cMapBmp.get(strFileName);
				// An empty path skips any fetch but still clears the views below.
				if ((strFileName.length() > 0)&&(cBmp == null))
				{
					// Case-sensitive substring match, so "a.JPG" is handled as a video.
					if ((strFileName.indexOf(".jpg")<0) && (strFileName.indexOf(".png")<0))
					{
						boolean bUseMMDR = false;
						if (InvokeHelper.IsMethodExist(m_cMediaRetreiverClass, "extractMetadata") &&
							InvokeHelper.IsMethodExist(m_cMediaRetreiverClass, "getFrameAtTime")
							)
						{
							bUseMMDR = true;
						}
						
						if (!bUseMMDR)
						{
							try
							{
								Log.e("VideoReg", "Start addon intent");
								Intent cIntent = new Intent();
								cIntent.setAction("welretro.VideoRegAddon.GetFrames");
								cIntent.setClassName("welretro.VideoRegAddon", "welretro.VideoRegAddon.RetreiveFrameService");
								String[] strArFileNames = new String[1];
								strArFileNames[0] = strFileName;
								cIntent.putExtra("FileNames", strArFileNames);
								startService(cIntent);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
						else
						{
							m_cFrameThread.AddFile(strFileName);
						}
					}
					else
					{
						try
						{
							// Two-pass decode: the first pass reads only the dimensions, and the
							// second decodes at a reduced sampling rate. For a 640x480 image,
							// min(640/80, 480/60) = 8 gives an 80x60 bitmap. Images under 80 wide
							// or 60 high give 0, which BitmapFactory treats as 1.
							BitmapFactory.Options cOpt = new BitmapFactory.Options();
							cOpt.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(strFileName, cOpt);	
							cOpt.inSampleSize = Math.min(cOpt.outWidth / 80, cOpt.outHeight / 60);
							cOpt.inJustDecodeBounds = false;
							cBmp = BitmapFactory.decodeFile(strFileName, cOpt);
							if (cBmp != null)
							{
								m_cMapBmp.put(strFileName, cBmp);
								
								File cFile = new File(strFileName);
								// Images report size in KB, while the video paths report MB.
								strSize = String.format("%s %.2f KB", m_strSize, (float)cFile.length()/1024.0f);
								m_cMapSize.put(strFileName, strSize);
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				
				// Set even when values are null, so a recycled row view does not keep the previous
				// file's thumbnail or text.
				cView.setImageBitmap(cBmp);
				cTextViewDur.setText(strDuration);
				cTextViewSize.setText(strSize);
				cTextViewConvCount.setText(strConvCount);
			}
			catch(Exception ex)
			{
				Log.e("lgCamera", "FileListActivity error in getView video "+ex.getMessage());
			}
		}
		
		/**
		 * Works through a queue of video paths in the background. AddFile puts new paths at the
		 * front, so the rows drawn most recently are handled first, and a path already queued is
		 * not added twice.
		 */
		private class UpdateFrameThread extends Thread
		{
			private Vector<String>	m_strArFileNames = new Vector<String>();
			private boolean			m_bStop = false;
			
			public synchronized void AddFile(String strFileName)
			{
				if (m_strArFileNames.indexOf(strFileName) == -1)
				{
					m_strArFileNames.add(0, strFileName);
				}
			}
			
			public synchronized void SetStop()
			{
				m_bStop = true;
			}
			
			public void run()
			{
				while(!m_bStop)
				{
					try
					{
						// Polls the queue every 500 ms instead of waiting for a signal; the stop
						// flag is checked once per poll.
						Thread.sleep(500);
					}
					catch(Exception e) {}
					
					while((m_strArFileNames.size() > 0)&&(!m_bStop))
					{
						String strFileName = m_strArFileNames.get(0);
						
						RetreiveFrame(strFileName);
						
						// Removes by value rather than index 0, because AddFile may have pushed
						// other paths to the front while this file was processed.
						m_strArFileNames.remove(strFileName);
					}
				}
			}
			
			/**
			 * Gets a frame, duration, size and convert count for one video through reflection,
			 * stores them in the caches and posts a list refresh. Any exception drops the file
			 * without a cache entry, so it is queued again the next time its row is drawn.
			 */
			private void RetreiveFrame(String strFileName)
			{
				try
				{
					Bitmap cBmp = null;
					Object oMediaMetadataRetriever = m_cMediaRetreiverClass.newInstance();
					
					// The integer arguments here and in extractMetadata are passed as they are to
					// the reflected methods.
					InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "setMode", 2);
					
					InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "setDataSource", strFileName);
					
					// Tries captureFrame first and falls back to getFrameAtTime when that yields
					// null.
					Object oBmp = InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "captureFrame");
	        		if (oBmp == null)
	        		{
		        		oBmp = InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "getFrameAtTime");
	        		}
	        		// The frame from either call is scaled the same way.
	        		if (oBmp != null)
	        		{
	        			Bitmap cBigBmp = (Bitmap)oBmp;
		        		// Thumbnails are fixed at 80x60, and the full frame is recycled at once to
		        		// free its memory.
		        		cBmp = Bitmap.createScaledBitmap(cBigBmp, 80, 60, true);
		        		cBigBmp.recycle();
	        		}
					
					// The metadata value is parsed and divided by 1000 to get the seconds used
					// below. For example, 125000 gives 125, which is formatted as "2:05".
					long lDuration = Long.valueOf(String.valueOf(InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "extractMetadata", 9))) / 1000;
					
					InvokeHelper.InvokeMethod(oMediaMetadataRetriever, "release");
					
					File cFile = new File(strFileName);
					
					int nMinutes = (int)(lDuration / 60);
					int nSeconds = (int)(lDuration - ((long)nMinutes * 60));
					
					String strDuration = String.format("%s %d:%02d", m_strDuration, nMinutes, nSeconds);
					m_cMapDuration.put(strFileName, strDuration);
					m_cMapSize.put(strFileName, String.format("%s %.2f MB", m_strSize, (float)cFile.length()/(1024.0f*1024.0f)));
					
					//Update convert count for this file
					String strMask = strFileName.toLowerCase();
					// Reduces the path to the lowercase base name, for example /s/Temp/Clip01.MP4
					// becomes clip01.
					int nIndex = strMask.lastIndexOf("/");
					if (nIndex != -1)
					{
						strMask = strMask.substring(nIndex+1);
					}
					nIndex = strMask.lastIndexOf('.');
					if (nIndex != -1)
					{
						strMask = strMask.substring(0, nIndex);
					}
					
					if (strMask.length() > 0)
					{
						String strFolder = cFile.getParent();
						// Files already inside a Converted folder get no convert count. For
						// others, the sibling folder is used, for example /s/Temp becomes
						// /s/Converted.
						nIndex = strFolder.toLowerCase().lastIndexOf("/converted");
						if (nIndex == -1)
						{
							Log.e("Folder", strFolder);
							nIndex = strFolder.lastIndexOf("/");
							if (nIndex >= 0)
							{
								strFolder = strFolder.substring(0, nIndex)+"/Converted";
							}
							
							
							File cFile1 = new File(strFolder);
							final String strFinMask = strMask;
							// Counts files whose names contain the base name; the match is
							// case-sensitive against the lowercased base name.
							File[] cArConverted = cFile1.listFiles(new FilenameFilter(){
								public boolean accept(File dir, String filename)
								{
									return filename.lastIndexOf(strFinMask) >= 0;
								}
							});
							// listFiles returns null when the folder is missing, which is counted
							// as 0 and shown as an empty string.
							int nConvertCount = (cArConverted == null) ? 0 : cArConverted.length;
							if (nConvertCount > 0)
							{
								m_cMapConvCount.put(strFileName, String.format("%s %d", m_strConverCount, nConvertCount));
							}
							else m_cMapConvCount.put(strFileName, "");
						}
						else
						{
							//this folder is converted - skip
						}
					}
					else m_cMapConvCount.put(strFileName, "");
					
					// Stored last; a null frame stores null, so the row will queue the file again
					// when next drawn.
					m_cMapBmp.put(strFileName, cBmp);
					
					// notifyDataSetChanged must run on the UI thread, so it is posted from this
					// worker.
					runOnUiThread(m_cAdapterUpdate);
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Handles two add-on broadcasts. One delivers a rendered frame with its metadata, and the
	 * other announces a newly converted file. onReceive runs on the main thread, so it can refresh
	 * the adapter directly.
	 */
	private class FrameReceiverBroadcast extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			// The frame arrives as an int array of ARGB pixels with its width and height, plus
			// duration in milliseconds, file size in bytes and convert count.
			if (intent.getAction().equals(ACTION_FRAMERECEIVER))
			{
				try
				{
					int nArData[] = intent.getIntArrayExtra("Bitmap");
					int nWidth = intent.getIntExtra("Width", 0);
					int nHeight = intent.getIntExtra("Height", 0);
					// Throws when a size is 0 or the array is too short; the empty catch then
					// drops the whole update.
					Bitmap cBmp = Bitmap.createBitmap(nArData, nWidth, nHeight, Bitmap.Config.ARGB_8888);
					
					// A missing Duration gives 0 and is shown as "0:00".
					int nDuration = intent.getIntExtra("Duration", 0) / 1000;
					int nMinutes = nDuration / 60;
					int nSeconds = nDuration - (nMinutes * 60);
					String strDuration = String.format("%s %d:%02d", m_strDuration, nMinutes, nSeconds);
					String strFileName = intent.getStringExtra("FileName");
					m_cMapDuration.put(strFileName, strDuration);
					m_cMapSize.put(strFileName, String.format("%s %.2f MB", m_strSize, (float)intent.getLongExtra("FileSize", 0)/(1024.0f*1024.0f)));
					
					// Both the default -1 and 0 clear the count text.
					int nConvertCount = intent.getIntExtra("ConvertCount", -1);
					if (nConvertCount > 0)
					{
						m_cMapConvCount.put(strFileName, String.format("%s %d", m_strConverCount, nConvertCount));
					}
					else m_cMapConvCount.put(strFileName, "");
					
					m_cMapBmp.put(strFileName, cBmp);
					SimpleExpandableListAdapter cAdapter = (SimpleExpandableListAdapter)getExpandableListAdapter();
				    cAdapter.notifyDataSetChanged();
				}
				catch(Exception ex)
				{
				}
			}
			
			// Asks the service for the new file's frame, then rebuilds only the Converted group
			// (index 2) so the file appears.
			if (intent.getAction().equals(ACTION_FILECONVERTED))
			{
				String strFileName = intent.getStringExtra("FileName");
				
				try
				{
					Intent cIntent = new Intent();
					cIntent.setAction("welretro.VideoRegAddon.GetFrames");
					cIntent.setClassName("welretro.VideoRegAddon", "welretro.VideoRegAddon.RetreiveFrameService");
					String[] strArFileNames = new String[1];
					strArFileNames[0] = strFileName;
					cIntent.putExtra("FileNames", strArFileNames);
					startService(cIntent);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				m_cArChilds.set(2, getFiles("Converted"));
				
				SimpleExpandableListAdapter cAdapter = (SimpleExpandableListAdapter)getExpandableListAdapter();
			    cAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Posted from UpdateFrameThread through runOnUiThread; it looks up the adapter when it runs,
	 * not when the field is created.
	 */
	protected Runnable m_cAdapterUpdate = new Runnable()
	{
		public void run()
		{
			SimpleExpandableListAdapter cAdapter = (SimpleExpandableListAdapter)getExpandableListAdapter();
			cAdapter.notifyDataSetChanged();
		}
	};
}
