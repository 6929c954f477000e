/*
 * Shows the recorded files of four folders (Rescue, Temp, Converted, Snapshot) as thumbnail grids
 * in tabs and lets the user play, delete, move to Rescue, convert or export them. Each tab's
 * GridView gets its own VideoAdapter, which fills its lists through the native folder reader and
 * owns a background thread that pulls preview frames out of videos. Tab indexes 0 to 3 are used
 * throughout to find the adapter and to decide which actions a tab offers. The shared CameraView
 * holds the sort order and the player choice, and it is handed back to the main window when the
 * activity finishes.
 */
package welretro.VideoReg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import welretro.common.CFilesHelper;
import welretro.common.InvokeHelper;
import welretro.common.KMLHelper;

// Галерея записанных файлов по вкладкам Rescue, Temp, Converted и Snapshot
@SuppressLint("NewApi")
public class FileGridActivity extends TabActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Shared view object from the application; it carries the sort order, the player choice and
	 * the subtitle colour, and its GPS is stopped while the gallery is open.
	 */
	private CameraView m_cCameraView;

	// Layout
	private LayoutInflater m_cInflater = null; // инфлятор
	/**
	 * Date and time pattern handed to the native folder reader, which uses it to build the title
	 * under each thumbnail.
	 */
	private String m_strDateTimeFmt = "";
	/**
	 * Target size for decoded thumbnails; RefillAllList shrinks it as the total file count grows,
	 * and getView and the frame thread both read it.
	 */
	private Point m_ptMaxPicSize=new Point(80,60);// максимально предпочтительный размер для декодирования
	private boolean m_bSmallPicture=false; // режим маленьких иконок
	/**
	 * Pixel size of one grid cell, set by ChangeSize from the screen density and applied to each
	 * item view in getView.
	 */
	private Point m_ptIconSize=new Point(152,120);// Размер иконок в таблице

	/**
	 * When set, every cell shows its checkbox, a tap toggles the checkbox instead of playing the
	 * file, and the menus offer bulk actions on the checked files.
	 */
	private boolean m_bSelectMode=false; // режим выбора файлов

	private GridView m_cGridViewRescue;
	private GridView m_cGridViewTemp;
	private GridView m_cGridViewConverted;
	private GridView m_cGridViewSnapshot;

	// Позиция последнего проигранного файла, отмечается в таблице
	public static int m_nLastPlayIndex = -1;

	/**
	 * Item ids for the options and context menus; every item is added in group 0, which
	 * onPrepareOptionsMenu clears and rebuilds on each call.
	 */
	private static final int MENU_PLAY=1;
	private static final int MENU_MOVETORESCUE = 2;
	private static final int MENU_DELETE = 3;
	private static final int MENU_DELETEALL = 4;
	private static final int MENU_CONVERT = 5;
	private static final int MENU_REFRESH = 6;
	private static final int MENU_EXPORT2KML = 7;
	private static final int MENU_SMALLICONS = 8;
	private static final int MENU_LARGEICONS = 9;
	private static final int MENU_SELECTMODE = 10;
	private static final int MENU_NORMALMODE = 11;
	private static final int MENU_SORTMODE = 12;
	
	/**
	 * Returns true in every case.
	 */
	public static boolean CanShowAsGallery() {return true;}

	/**
	 * Builds the four tabs in a fixed order, so tab index 0 is Rescue, 1 is Temp, 2 is Converted
	 * and 3 is Snapshot; getAdapterAt and the per-tab menu rules depend on that order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Clears the last-played marker so that no cell is flagged when the gallery opens.
		m_nLastPlayIndex = -1;
		CRootApp cApp = (CRootApp)getApplication();
		m_cCameraView = cApp.getCameraView(true);

		// The no-title request has to come before any content is inflated into the window.
		if (m_cCameraView.m_bNoTitle){ 
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		// Отрисовка списков
		m_strDateTimeFmt=getDateTimeFormatString();
		m_cInflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		Resources cRes=getResources();
		
		TabHost cHost=getTabHost();
		// One layout holds all four grids; each tab then points at one of them by view id.
		LayoutInflater.from(this).inflate(R.layout.gridview_files, cHost.getTabContentView(), true);
		
		TabHost.TabSpec cTab=cHost.newTabSpec("Rescue");
		View cHeader=m_cInflater.inflate(R.layout.tabheader, null);
		TextView cTextHeader=(TextView)cHeader.findViewById(R.id.textViewTabHeader);
		cTextHeader.setText(cRes.getString(R.string.RescueFiles));
		cTab.setIndicator(cHeader);
		cTab.setContent(R.id.gridViewRescue);
		cHost.addTab(cTab);	
		
		cTab=cHost.newTabSpec("Temp");
		cTab.setContent(R.id.gridViewTemp);

		cHeader=m_cInflater.inflate(R.layout.tabheader, null);
		TextView cTextHeader1=(TextView)cHeader.findViewById(R.id.textViewTabHeader);
		cTextHeader1.setText(cRes.getString(R.string.TempFiles));
		cTab.setIndicator(cHeader);

		cHost.addTab(cTab);
		
		cTab=cHost.newTabSpec("Converted");
		cHeader=m_cInflater.inflate(R.layout.tabheader, null);
		TextView cTextHeader2=(TextView)cHeader.findViewById(R.id.textViewTabHeader);
		cTextHeader2.setText(cRes.getString(R.string.ConvertedFiles));
		cTab.setIndicator(cHeader);
		cTab.setContent(R.id.gridViewConverted);
		cHost.addTab(cTab);
		
		cTab=cHost.newTabSpec("Snapshot");
		cHeader=m_cInflater.inflate(R.layout.tabheader, null);
		TextView cTextHeader3=(TextView)cHeader.findViewById(R.id.textViewTabHeader);
		cTextHeader3.setText(cRes.getString(R.string.Snapshot));
		cTab.setIndicator(cHeader);
		cTab.setContent(R.id.gridViewSnapshot);
		cHost.addTab(cTab);
		
		// The grids are looked up only after the layout has been inflated; ChangeSize and
		// getAdapterAt both rely on these fields being set.
		m_cGridViewRescue=(GridView)findViewById(R.id.gridViewRescue);
		m_cGridViewTemp=(GridView)findViewById(R.id.gridViewTemp);
		m_cGridViewConverted=(GridView)findViewById(R.id.gridViewConverted);
		m_cGridViewSnapshot=(GridView)findViewById(R.id.gridViewSnapshot);
		
		// Each adapter starts its own frame thread in its constructor, so four thumbnail threads
		// run while the activity lives.
		m_cGridViewRescue.setAdapter(new VideoAdapter(this,"Rescue"));
		m_cGridViewTemp.setAdapter(new VideoAdapter(this,"Temp"));
		m_cGridViewConverted.setAdapter(new VideoAdapter(this,"Converted"));
		m_cGridViewSnapshot.setAdapter(new VideoAdapter(this,"Snapshot"));
		
		// One listener serves all grids; onItemClick finds the right adapter through the parent
		// view it is given.
		m_cGridViewRescue.setOnItemClickListener(this);
		m_cGridViewTemp.setOnItemClickListener(this);
		m_cGridViewConverted.setOnItemClickListener(this);
		m_cGridViewSnapshot.setOnItemClickListener(this);
		
		// контекстное меню для всех таблиц
		registerForContextMenu(m_cGridViewRescue);
		registerForContextMenu(m_cGridViewTemp);
		registerForContextMenu(m_cGridViewConverted);
		registerForContextMenu(m_cGridViewSnapshot);

		// по умолчанию открыта вкладка Temp
		cHost.setCurrentTab(1);

		// Sizes the cells once at start-up; the same method runs again when the icon size menu
		// item is chosen.
		ChangeSize();
	}
	
	/**
	 * Scales the cell size by the screen density: the factor is densityDpi divided by 160, so at
	 * 240 dpi large cells are 152*1.5 by 120*1.5 = 228x180 pixels and small cells are 150x112.
	 */
	private void ChangeSize()
	{
	    DisplayMetrics metrics = new DisplayMetrics();
		Display cDisplay = getWindowManager().getDefaultDisplay();
		cDisplay.getMetrics(metrics);

		
        // Reads densityDpi through the reflection helper; a result of zero or less falls back to
        // the 160 dpi default, which gives a factor of 1.
        int nDpi=InvokeHelper.GetFieldIntValue(metrics, "densityDpi");
        
        //DisplayMetrics.DENSITY_DEFAULT=160dpi
        if (nDpi<=0){
        	nDpi=DisplayMetrics.DENSITY_DEFAULT;
        }
        
        // Пересчитать коэффициенты
        float fKoef=((float)nDpi)/((float)DisplayMetrics.DENSITY_DEFAULT);
        
        int nColWidth,nRowHeight;
        if (m_bSmallPicture){
        	nColWidth=(int)(100*fKoef);
        	nRowHeight=(int)(75*fKoef);
        } else {
        	nColWidth=(int)(152*fKoef);
        	nRowHeight=(int)(120*fKoef);
        }
        
        // The new size is stored for getView, which copies it into each cell's image layout
        // parameters.
        m_ptIconSize.set(nColWidth,nRowHeight);
 	
		m_cGridViewRescue.setColumnWidth(nColWidth);
		m_cGridViewTemp.setColumnWidth(nColWidth);
		m_cGridViewConverted.setColumnWidth(nColWidth);
		m_cGridViewSnapshot.setColumnWidth(nColWidth);
		
		// Redraws every grid so that cells already on screen take the new width and height.
		NotifyAllAdapters();
	}
	
	/**
	 * Each return to the gallery stops GPS, marks the view as showing the gallery, reapplies the
	 * chosen language and rescans all four folders, so files added elsewhere appear.
	 */
	protected void onResume()
	{
		super.onResume();

		m_cCameraView.StopGPS();

		m_cCameraView.m_bShowAsGallery=true;
		
		// Установить язык
		CFilesHelper.UpdateLocale(this,m_cCameraView.getLocalization());
		
		RefillAllList();// OnResume Обновить файловый список
	}
	
	/**
	 * The work runs only when the activity is really finishing, not on a plain pause: preferences
	 * are saved, GPS starts again and the main window refreshes its buttons.
	 */
	protected void onPause()
	{
		super.onPause();

		if (isFinishing()){ 
			m_cCameraView.setExtCameraControl(m_cCameraView.getExtCameraControl());
			m_cCameraView.WritePrefs();
			m_cCameraView.StartGPS();// снова включить GPS
			
	        // Обновить состояние кнопок в MainWindow
			CRootApp cApp=(CRootApp)getApplication();
			// The main window may be absent, so the button refresh is skipped in that case;
			// otherwise it is posted to that window's UI thread.
			final MainWindow cMainWnd=cApp.getMainWindow();
			if (cMainWnd!=null){
				cMainWnd.runOnUiThread(new Runnable()
		        {
					public void run() {
						cMainWnd.UpdateButtons();// Активировать все допустимые кнопки
					}
		        });
			}
		}
    }

	/**
	 * Sets the stop flag of all four frame threads; each thread's loop exits after its current
	 * sleep or frame.
	 */
	@Override
	protected void onDestroy()
	{
		for (int n=0;n<4;n++){
			getAdapterAt(n).m_cFrameThread.SetStop();
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the menu on every display: group 0 is removed first so that items from the last
	 * call do not pile up, then the items for the current size, selection and sort state are
	 * added.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeGroup(0);

		if (!m_bSmallPicture){
			menu.add(0,MENU_SMALLICONS, 0, R.string.SmallIcons);
		} else {
			menu.add(0,MENU_LARGEICONS, 0, R.string.LargeIcons);
		}
		
		getMenuInflater().inflate(R.menu.menu_list, menu);
		
		// Move and Delete Selected appear only when the current tab has at least one checked file,
		// and Move only on the Temp tab (index 1).
		if (m_bSelectMode){ 
			menu.add(0, MENU_NORMALMODE, 0, R.string.NormalMode);
		
			int nGroup=getTabHost().getCurrentTab();
			VideoAdapter cAdapter=getAdapterAt(nGroup);
			if ((cAdapter!=null)&&(cAdapter.getSelectedFiles().size()>0)){ 
				if (nGroup==1){
					menu.add(0, MENU_MOVETORESCUE, 0, R.string.ContextMenuMoveToRescue);
				}
				menu.add(0, MENU_DELETE, 0, R.string.DeleteSelected);
			}
		} else {
			menu.add(0, MENU_SELECTMODE, 0, R.string.SelectMode);
		}
		
		// The label names the order that a tap switches to, not the order in use now.
		if (m_cCameraView.m_bSortLastFirst){
			menu.add(0, MENU_SORTMODE, 0, R.string.SortOldFirst);
		} else {
			menu.add(0, MENU_SORTMODE, 0, R.string.SortNewFirst);
		}
		
		return true;
	}
	
	/**
	 * Redraws each grid from its current lists without rescanning the folders; it is used after
	 * changes to size, selection mode or sort order.
	 */
	private void NotifyAllAdapters(){
		for (int n=0;n<4;n++){
			VideoAdapter cAdapter=getAdapterAt(n);
			if (cAdapter!=null){ 
				cAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Every branch returns true, so an id with no case is also reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		// Switches to the list view by finishing this activity and starting FileListActivity.
		case R.id.showaslist:
			{
				finish();
	        	Intent cOptIntent = new Intent();
         		cOptIntent.setClass(this, FileListActivity.class);
         		startActivity(cOptIntent);
			}
			break;
		case MENU_SMALLICONS:
			m_bSmallPicture=true;
			ChangeSize();
			break;
		case MENU_LARGEICONS:
			m_bSmallPicture=false;
			ChangeSize();
			break;		
		case MENU_SELECTMODE:
			m_bSelectMode=true;
			NotifyAllAdapters();
			break;
		case MENU_NORMALMODE:
			m_bSelectMode=false;
			NotifyAllAdapters();
			break;
		case MENU_MOVETORESCUE:
			MoveAllSelectedToRescue();
			break;
		case MENU_DELETE:
			DeleteAllSelected();
			break;
		// Flipping the flag on the shared CameraView changes the index mapping in getFileAt and
		// getView, so the grids only need to be redrawn.
		case  MENU_SORTMODE:
			m_cCameraView.m_bSortLastFirst=!m_cCameraView.m_bSortLastFirst;
			NotifyAllAdapters();
		}
		return true;
	}
	
	/**
	 * Asks for confirmation first; after OK it deletes each checked file of the current tab from
	 * disk and from the adapter, then rescans that tab.
	 */
	private void DeleteAllSelected(){
		AlertDialog.Builder cBuilder = new AlertDialog.Builder(FileGridActivity.this);

        cBuilder.setTitle(R.string.DeleteSelected);
        cBuilder.setMessage(R.string.DeleteSelectedPrompt);
        cBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The tab is read when OK is pressed, not when the dialog is built.
            	int nGroup=getTabHost().getCurrentTab();

            	try {
            		VideoAdapter cAdapter=getAdapterAt(nGroup);
            		if (cAdapter!=null){ 
           				// The selection is copied into a new vector before the loop, so removing
           				// entries from the adapter does not shift the loop's own list.
           				Vector<String> strArFiles=cAdapter.getSelectedFiles();
            			for (int n=0;n<strArFiles.size();n++){
            				String strFileName=strArFiles.get(n);
			    			CFilesHelper.DeleteFile(strFileName);
			    			cAdapter.DeleteFile(strFileName);
            			}
            		}
            	} catch (Exception e){}
            	// The rescan runs even if a delete threw partway through, so the grid matches what
            	// is left on disk.
            	RefillList(nGroup);
            }
        });
        cBuilder.setNegativeButton(R.string.RegDlgCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        cBuilder.create().show();
	}
	
	/**
	 * Moves every checked file of the current tab into the Rescue folder, then rescans both the
	 * current tab and tab 0 so the files leave one grid and show in the other.
	 */
	private void MoveAllSelectedToRescue(){
		int nGroup=getTabHost().getCurrentTab();
		
		VideoAdapter cAdapter=getAdapterAt(nGroup);
		if (cAdapter!=null){ 
			Vector<String> strArFiles=cAdapter.getSelectedFiles();
			for (int n=0;n<strArFiles.size();n++){
				String strFileName=strArFiles.get(n);
				try {
					// The target is the Rescue subfolder of the app's storage folder, with a
					// trailing slash.
					String strFolderTemp = 
						CFilesHelper.getFolder(FileGridActivity.this)+"/Rescue/";
					
			    	CFilesHelper.MoveToFolderFile(FileGridActivity.this,strFolderTemp,strFileName);
				} catch (Exception e){}
		    }
			// Each failed move is skipped on its own, so the remaining files are still moved
			// before the rescan.
			RefillList();
			RefillList(0);
		}
	}
	
	/**
	 * Builds the title pattern from the "Common" preferences: the date order comes from "Date
	 * format" and the clock style from "Time format 12 hour".
	 */
	private String getDateTimeFormatString()
	{
    	SharedPreferences cPrefs=getSharedPreferences("Common",MODE_PRIVATE);
		boolean b12Hour=cPrefs.getBoolean("Time format 12 hour", false);
		int nDateFormat=cPrefs.getInt("Date format", 0);
	    StringBuilder cBuilder=new StringBuilder();
		// The default branch also covers 0 and any unknown value, giving day/month/year with
		// slashes; values 4 to 7 repeat orders 0 to 3 with dots instead.
		switch (nDateFormat){
		default:
			cBuilder.append("%d/%m/%y");
			break;
		case 1: // ENGLISH USA
			cBuilder.append("%m/%d/%y");
			break;
		case 2:// год/день/месяц
			cBuilder.append("%y/%d/%m");
			break;
		case 3:// год/месяц/день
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
		}

		// Example: format 3 with a 12-hour clock gives "%y/%m/%d %I:%M:%S%p".
		if (b12Hour){
			cBuilder.append(" %I:%M:%S%p");
		} else {
			cBuilder.append(" %H:%M:%S");
		}
		return cBuilder.toString();
	}
	
	/**
	 * In selection mode a tap toggles the cell's checkbox, and its listener updates the adapter's
	 * checked flags; otherwise the tapped file is opened.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		if (m_bSelectMode){ // включен режим выбора
			try {
				CheckBox cCheckBox = (CheckBox)v.findViewById(R.id.CheckBoxSelect);
				cCheckBox.setChecked(!cCheckBox.isChecked());
			} catch (Exception e){}
		} else {
		    try {
		    	GridView cGridView = (GridView) parent;
		    	VideoAdapter cAdapter = (VideoAdapter) cGridView.getAdapter();
				
		    	String strFileName = cAdapter.getFileAt(position);
				
	                // The mark stores the grid position, not the file name, and getView compares
	                // it with each cell's position.
	                m_nLastPlayIndex = position;
	                
                    Intent cIntent=new Intent();
                    // Snapshots (tab 3) go to any app that views images through ACTION_VIEW;
                    // videos go to one of the two internal players, chosen by m_bOldPlay, with the
                    // path in the "FileName" extra.
                    if (getTabHost().getCurrentTab()!=3){
	                    if (m_cCameraView.m_bOldPlay){
		                    cIntent.setClass(this, PlayActivityOld.class); // стартовать вьювер	                    	
	                    } else {
		                    cIntent.setClass(this, PlayActivityOsm.class); // стартовать вьювер	                    	
	                    }
	                    // поместить информацию в интент
	                    cIntent.putExtra("FileName",strFileName);
                    } else {
                    	cIntent.setAction(android.content.Intent.ACTION_VIEW);
	  				    File cFile = new File(strFileName);
	  				    cIntent.setDataAndType(Uri.fromFile(cFile), "image/*");
                    }
                    
                    startActivity(cIntent);
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	// Обновить файловый список
	private void RefillAllList()
	{
		// Rescans all four folders and then sets the thumbnail decode size from the total file
		// count.
		int nAllFileCount=0;
		
		for (int n=0;n<4;n++){
			VideoAdapter cAdapter = getAdapterAt(n);
			if (cAdapter!=null){
				cAdapter.RefillAdapter();
				nAllFileCount+=cAdapter.getCount();
			}
		}
		
		// With no files the previous decode size is kept; the check also avoids dividing by zero.
		if (nAllFileCount>0){
			// Example: 100 files give 40000 per file; 40000/12 = 3333, whose square root is 57, so
			// the size is min(240,228) by min(180,171) = 228x171.
			int nSizePerFile=4000000/nAllFileCount;// общий бюджет на все файлы
			// Dividing by 12 and multiplying by 4 and 3 keeps a 4:3 shape; at 10 files the result
			// is 182, which is capped to 240x180.
			int nSizeXY=(int)Math.sqrt(nSizePerFile/12);
			m_ptMaxPicSize.x=Math.max(1, Math.min(240,nSizeXY*4)); 
			m_ptMaxPicSize.y=Math.max(1, Math.min(180,nSizeXY*3)); 
		}
	}

	/**
	 * Rescans only the visible tab.
	 */
	private void RefillList() { // активной вкладки
		RefillList(getTabHost().getCurrentTab());
	}
	
	/**
	 * Rescans a single folder by tab index; the adapter then posts a redraw on the UI thread.
	 */
	private void RefillList(int nGroup)
	{
		VideoAdapter cAdapter=getAdapterAt(nGroup);
		if (cAdapter!=null){ 
			cAdapter.RefillAdapter();
		}
	}
	
	/**
	 * Maps tab index 0 to 3 to its grid's adapter; any other index returns null, which is why
	 * callers check for null.
	 */
	private VideoAdapter getAdapterAt(int nGroup){ 
		GridView cGridView=null;
		switch (nGroup){
		case 0:
			cGridView=m_cGridViewRescue;
			break;
		case 1:
			cGridView=m_cGridViewTemp;
			break;
		case 2:
			cGridView=m_cGridViewConverted;
			break;
		case 3:
			cGridView=m_cGridViewSnapshot;
			break;
		}
		return (cGridView != null) ? (VideoAdapter)cGridView.getAdapter() : null;
	}
	
	/**
	 * Builds the long-press menu for the pressed cell; the file under the cell is resolved now and
	 * held by each listener, so a later change in sort order does not change the target.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo cInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int nGroup=getTabHost().getCurrentTab();
		VideoAdapter cAdapter=getAdapterAt(nGroup);
		if (cAdapter!=null){
			String strFileName = cAdapter.getFileAt(cInfo.position);
			
			// With checked files in selection mode only bulk actions are shown; otherwise the
			// per-file actions are offered.
			if (m_bSelectMode&&(cAdapter.getSelectedFiles().size()>0)){
				if (nGroup==1){
					menu.add(0, MENU_MOVETORESCUE, 0, R.string.ContextMenuMoveToRescue).setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener(){
								public boolean onMenuItemClick(MenuItem _item){
									MoveAllSelectedToRescue();
									return true;
								}	
							});
				} 
				menu.add(0, MENU_DELETE, 0, R.string.DeleteSelected).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener(){
							public boolean onMenuItemClick(MenuItem _item){
								DeleteAllSelected();
								return true;
							}	
						});
			} else {
				 // Play here hands the file to an outside viewer, unlike a plain tap, which opens
				 // the internal player.
				 menu.add(0, MENU_PLAY, 0, R.string.ContextMenuPlay).setOnMenuItemClickListener(new PlayMenuClickListener(strFileName));
				 
				 menu.add(0, MENU_REFRESH, 0, R.string.Refresh).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener(){
							public boolean onMenuItemClick(MenuItem _item){
								RefillList();
								return true;
							}	
						});
				
				 // Move to Rescue is offered only on the Temp tab, since Rescue is where it moves
				 // files.
				 if (nGroup==1){
					 menu.add(0, MENU_MOVETORESCUE, 0, R.string.ContextMenuMoveToRescue).setOnMenuItemClickListener(new MoveToRescueMenuClickListener(strFileName));
				 }
				 
				 // Subtitle overlay is offered only for Rescue and Temp (indexes 0 and 1).
				 if (nGroup<2){
					 menu.add(0, MENU_CONVERT, 0, R.string.OverlaySRT).setOnMenuItemClickListener(new ConvertMenuClickListener(strFileName));
				 }
				 
				 // Example: for "clip.mp4" the export entry is shown only when "clip.kml" does not
				 // exist next to it.
				 if (!IsKMLExist(strFileName)&&(nGroup<2)){// if kml doesn't exist - offer kml export
					 menu.add(0, MENU_EXPORT2KML, 0, R.string.ExportKML).setOnMenuItemClickListener(new ExportKMLMenuClickListener(strFileName));
				 }
				 menu.add(0, MENU_DELETE, 0, R.string.ContextMenuDelete).setOnMenuItemClickListener(new DeleteMenuClickListener(strFileName));
				 menu.add(0, MENU_DELETEALL, 0, R.string.ContextMenuDeleteAll).setOnMenuItemClickListener(new DeleteAllMenuClickListener(nGroup));
			}
		}
	}
	
	/**
	 * Offers to open the store search for the addon package; used when the overlay activity cannot
	 * be started.
	 */
	private void ShowVideoRegAddonPage(){
		AlertDialog.Builder cBuilder = new AlertDialog.Builder(FileGridActivity.this);

        cBuilder.setTitle(R.string.AddonDownloadTitle);
        cBuilder.setMessage(R.string.AddonDownloadText);
        cBuilder.setPositiveButton(R.string.AddonDownloadYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	// The market: scheme opens the store app; if none handles it, startActivity throws
            	// and the error is only printed.
            	Uri uri = Uri.parse("market://search?q=pname:welretro.VideoRegAddon");
				intent.setData(uri);
				try {
					startActivity(intent);
				} catch (Exception e){
					e.printStackTrace();
				}
            }
        });
        cBuilder.setNegativeButton(R.string.AddonDownloadNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        cBuilder.create().show();		
	}
	
	private class PlayMenuClickListener implements MenuItem.OnMenuItemClickListener
	{
		private String m_strFileName;
		
		public PlayMenuClickListener(String strFileName)
		{
			m_strFileName = strFileName;
		}

		public boolean onMenuItemClick(MenuItem menuitem)
		{
			try {
                Intent cIntent=new Intent();
                cIntent.setAction(android.content.Intent.ACTION_VIEW);
                // Videos and snapshots are both passed as a file URI.
                if (getTabHost().getCurrentTab()!=3){
					Uri cUri = Uri.fromFile(new File(m_strFileName));
					cIntent.setDataAndType(cUri, "video/*");
                } else {
  				    File cFile = new File(m_strFileName);
  				    cIntent.setDataAndType(Uri.fromFile(cFile), "image/*");
                }
                startActivity(cIntent);
			} catch (Exception ex){
				ex.printStackTrace();
			}
            return true;
		}
	}
	
    /**
     * Starts the addon's overlay screen for the chosen file, passing the path and the subtitle
     * colour as extras.
     */
    private class ConvertMenuClickListener implements MenuItem.OnMenuItemClickListener
    {
        private String m_strFileName;
        
        public ConvertMenuClickListener(String strFileName)
        {
            m_strFileName = strFileName;
        }
        
        public boolean onMenuItemClick(MenuItem menuitem)
        {
        	try {
                Intent cIntent=new Intent("android.intent.OverlaySRT", Uri.parse("file://" + m_strFileName));
                // The explicit class name targets the addon package directly, so when the addon is
                // missing startActivity throws and the catch offers the download page instead.
                cIntent.setAction("welretro.VideoRegAddon.StartOverlay");
                cIntent.setClassName("welretro.VideoRegAddon", "welretro.VideoRegAddon.MainWindow");
				cIntent.putExtra("Input file",m_strFileName);
				cIntent.putExtra("Color",
					((CRootApp)getApplication()).getCameraView(true).m_nSubTitleColor);
				startActivity(cIntent);
        	} catch (Exception e){
        		try {
	        		ShowVideoRegAddonPage();
        		} catch (Exception ex){
        			ex.printStackTrace();
        		}
        	}
            return true;
        }
    }
	
    /**
     * Exports the GPS track stored in the subtitle file next to the video as KML, and reports
     * success or failure in a toast.
     */
    private class ExportKMLMenuClickListener implements MenuItem.OnMenuItemClickListener
    {
        private String m_strFileName;
        
        public ExportKMLMenuClickListener(String strFileName)
        {
            m_strFileName = strFileName;
        }
        
        public boolean onMenuItemClick(MenuItem menuitem)
        {
			try {
				// Example: "/x/clip.mp4" becomes "/x/clip.srt"; a name with no dot does nothing
				// and shows no toast.
				int nPos=m_strFileName.lastIndexOf(".");
				if (nPos!=-1){
					String strFileName=m_strFileName.substring(0,nPos)+".srt";
					if (KMLHelper.ExportSRT2KML(strFileName)){
						Toast.makeText(FileGridActivity.this, 
							R.string.ExportKMLSuccess, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(FileGridActivity.this, 
							R.string.ExportKMLError, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e){
			}
			return true;
        }
    }
    
	/**
	 * Deletes one file from disk and then removes its entry from the current tab's adapter without
	 * a rescan.
	 */
	private class DeleteMenuClickListener implements MenuItem.OnMenuItemClickListener
	{
		private String m_strFileName;
		
		public DeleteMenuClickListener(String strFileName)
		{
			m_strFileName = strFileName;
		}

		public boolean onMenuItemClick(MenuItem menuitem)
		{
			try {
				CFilesHelper.DeleteFile(m_strFileName);
				VideoAdapter cAdapter=getAdapterAt(getTabHost().getCurrentTab());
				if (cAdapter!=null){
					cAdapter.DeleteFile(m_strFileName);
					cAdapter.notifyDataSetChanged();
				}
			} catch (Exception e){}
			return true;
		}
	}

	/**
	 * Asks for confirmation and then deletes every file of the tab it was built for, which is
	 * fixed when the menu is created.
	 */
	private class DeleteAllMenuClickListener implements MenuItem.OnMenuItemClickListener
	{
		private int m_nGroup;	
		
		public DeleteAllMenuClickListener(int nGroup)
		{
			m_nGroup = nGroup;
		}

		public boolean onMenuItemClick(MenuItem menuitem)
		{
	        AlertDialog.Builder cBuilder = new AlertDialog.Builder(FileGridActivity.this);
	        cBuilder.setTitle(R.string.ContextMenuDeleteAll);
	        cBuilder.setMessage(R.string.RemoveAllDlgMessage);
	        cBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	try {
	            		VideoAdapter cAdapter=getAdapterAt(m_nGroup);
	            		if (cAdapter!=null){ 
		            		// The loop always takes display position 0 and removes that entry, so
		            		// the count drops by one each turn until the list is empty, whichever
		            		// sort order is in use.
		            		while(cAdapter.getCount()>0){
			    				String strFileName=cAdapter.getFileAt(0);

				    			CFilesHelper.DeleteFile(strFileName);
				    			cAdapter.DeleteFile(strFileName);
		            		}
		            		cAdapter.notifyDataSetChanged();
	            		}
	            	} catch (Exception e){}
	            }
	        });
	        cBuilder.setNegativeButton(R.string.RegDlgCancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	        cBuilder.create().show();
			return true;
		}
	}

	/**
	 * Moves one file into the Rescue folder and rescans the current tab and the Rescue tab.
	 */
	private class MoveToRescueMenuClickListener implements MenuItem.OnMenuItemClickListener
	{
		private String m_strFileName;
		
		public MoveToRescueMenuClickListener(String strFileName)
		{
			m_strFileName = strFileName;
		}

		public boolean onMenuItemClick(MenuItem menuitem)
		{
			try {		
				String strFolderTemp = CFilesHelper.getFolder(FileGridActivity.this)+"/Rescue/";

		    	CFilesHelper.MoveToFolderFile(FileGridActivity.this,strFolderTemp,m_strFileName);
				RefillList();
				RefillList(0);
			} catch (Exception e){
			}
			return true;		
		}
	}

	/**
	 * Looks for a .kml file with the same base name beside the given file; returns false if the
	 * name has no dot or the check throws.
	 */
	private boolean IsKMLExist(String strFileName){
		boolean bExists=false;
		try {
			int nIndex=strFileName.lastIndexOf('.');
			if (nIndex!=-1){
				String strKmlName=strFileName.substring(0,nIndex)+".kml";
				File cFile=new File(strKmlName);
				bExists=cFile.exists();
			}
		} catch (Exception e){}
		return bExists;
	}
	
	/**
	 * Backs one grid with one folder: it keeps parallel lists of paths, titles and checked flags,
	 * caches thumbnails by path, and answers checkbox changes from its cells.
	 */
	private class VideoAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener
	{
		private String m_strFolder;

		/**
		 * The three vectors stay the same length and share one index: RefillAdapter fills them
		 * together and DeleteFile removes from all three at the same index.
		 */
		private Vector<String> m_strArFiles = new Vector<String>();
		private Vector<String> m_strArTitles = new Vector<String>();
		private Vector<Boolean> m_bArChecked = new Vector<Boolean>();
		
		/**
		 * Thumbnail cache keyed by full path; it is synchronized because the frame thread writes
		 * to it while getView reads on the UI thread.
		 */
		private Map<String, Bitmap> m_cMapBmp = Collections.synchronizedMap(new HashMap<String,Bitmap>());
		/**
		 * Frame thread owned by this adapter; getView queues video paths on it and it posts
		 * redraws once a frame is cached.
		 */
		private UpdateFrameThread m_cFrameThread=null;
			
		/**
		 * The folder is the app's storage folder plus the tab name, such as ".../Temp".
		 */
		public VideoAdapter(Context context,String strFolder)
		{
			m_strFolder = CFilesHelper.getFolder(FileGridActivity.this)+"/"+strFolder;
		
			m_cFrameThread=new UpdateFrameThread();
			m_cFrameThread.start();
		}
		
		/**
		 * Each adapter owns one frame thread, four per activity, and that thread is stopped here
		 * or when the activity is destroyed.
		 */
		protected void finalize(){
			m_cFrameThread.SetStop();
		}
		
		/**
		 * Returns the paths whose checked flag is set, in stored order, as a new vector that
		 * callers may walk while the adapter changes.
		 */
		public Vector<String> getSelectedFiles(){
			Vector<String> cArRes=new Vector<String>();
			
			for (int n=0;n<m_strArFiles.size();n++){
				if (m_bArChecked.get(n)){
					cArRes.add(m_strArFiles.get(n));
				}
			}
			
			return 	cArRes;	
		}
		
		/**
		 * Clears the lists and reads the folder again through the native helper; the open,
		 * repeated reads and close must come in that order.
		 */
		public void RefillAdapter()
		{
			// The thumbnail cache is not cleared, so paths that are still present reuse their
			// bitmaps.
			m_strArFiles.clear();
			m_strArTitles.clear();
			m_bArChecked.clear();

			File cFile=new File(m_strFolder);
        	// A folder that is missing or is not a directory leaves the grid empty; the redraw is
        	// still posted.
        	if (cFile.exists()&&cFile.isDirectory()){
    			CFilesHelper.getNativeHelper().OpenFolderFiles(m_strFolder);
    			
    			Object[] oArFiles=CFilesHelper.getNativeHelper().GetFolderFiles(m_strFolder,m_strDateTimeFmt);
    			// Each read returns one batch as a pair of arrays, names at index 0 and titles at
    			// index 1, until a null result ends the loop.
    			while (oArFiles!=null){ 
    				String[] strArFileNames=(String[])oArFiles[0];
    				String[] strArTitles=(String[])oArFiles[1];
    			
    				for (int n=0;n<strArTitles.length;n++){
						// Inserting at index 0 stores entries in reverse read order: reads A, B, C
						// are stored as C, B, A, while the flags, all false, are appended.
						m_strArFiles.add(0,strArFileNames[n]);
						m_strArTitles.add(0,strArTitles[n]);
						m_bArChecked.add(false);
    				}
    				
    				oArFiles=CFilesHelper.getNativeHelper().GetFolderFiles(m_strFolder,m_strDateTimeFmt);
    			}
    			CFilesHelper.getNativeHelper().CloseFolderFiles();
			}
        	
			// Posts the redraw to the UI thread, so a rescan requested from any thread updates the
			// grid safely.
			runOnUiThread(m_cAdapterUpdate);
		}
		
		public int getCount()
	    {
			return m_strArFiles.size();
		}
	    
		/**
		 * Items are reached through getFileAt rather than getItem, so this returns null and
		 * getItemId returns 0.
		 */
		public Object getItem(int position)
		{
			return null;
		}
	    
		public long getItemId(int position)
		{
			return 0;
		}
		
		/**
		 * Maps a grid position to a path: with m_bSortLastFirst set the stored order is shown as
		 * is, otherwise it is reversed.
		 */
		public String getFileAt(int nPos)
		{
			// Example: with 5 files and reversed order, position 0 maps to stored index 4.
			int nTruePos = nPos;
			if (!m_cCameraView.m_bSortLastFirst){ 
				nTruePos = getCount() - nPos - 1;
			}
			return m_strArFiles.get(nTruePos);
		}
		
	    /**
	     * Removes the entry for a path from all three lists at its one index, and drops its cached
	     * thumbnail.
	     */
	    public void DeleteFile(String strFileName)
	    {
	    	int nPos=m_strArFiles.indexOf(strFileName);
	    	m_strArFiles.remove(nPos);
	    	m_strArTitles.remove(nPos);
	    	m_bArChecked.remove(nPos);
	    	
	    	m_cMapBmp.remove(strFileName);
	    }
	    
	    /**
	     * Fills one cell: it reuses a recycled view when given one, syncs the checkbox, sizes the
	     * image and shows the cached thumbnail or starts loading one.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {
			// Uses the same position mapping as getFileAt, so the title, flag and thumbnail match
			// the file that a tap on this cell opens.
			int nTruePos = position;
			if (!m_cCameraView.m_bSortLastFirst){ 
				nTruePos = getCount() - position - 1;
			}
			
	    	View v;
	    	ImageView imageView;
			TextView cTextView;
			CheckBox cCheckBox;
			boolean bCheck=m_bArChecked.get(nTruePos);
			
			// A new view gets the checkbox listener once; recycled views already have it.
			if (convertView == null) {
				//ИНФЛЯТОР
				v = m_cInflater.inflate(R.layout.gridview_item, null);
				imageView = (ImageView)v.findViewById(R.id.imageViewFrame);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				cTextView=(TextView)v.findViewById(R.id.textViewTitle);
				cCheckBox=(CheckBox)v.findViewById(R.id.CheckBoxSelect);
				cCheckBox.setChecked(bCheck);
				cCheckBox.setOnCheckedChangeListener(this);
			} else {
				v = convertView;
				imageView = (ImageView)v.findViewById(R.id.imageViewFrame);
				cTextView = (TextView)v.findViewById(R.id.textViewTitle);
				cCheckBox = (CheckBox)v.findViewById(R.id.CheckBoxSelect); 
			}
			
			// The tag holds the grid position, which onCheckedChanged turns back into a stored
			// index.
			cCheckBox.setTag(position);
			// The listener is detached while a recycled checkbox is reset, so this reset does not
			// go through onCheckedChanged; only user taps update the flags.
			if (cCheckBox.isChecked()!=bCheck){
				cCheckBox.setOnCheckedChangeListener(null);
				cCheckBox.setChecked(bCheck);
				cCheckBox.setOnCheckedChangeListener(this);
			}

			// Checkboxes show only in selection mode; GONE also frees their space in the cell.
			if (m_bSelectMode){
				cCheckBox.setVisibility(View.VISIBLE);
			} else {
				cCheckBox.setVisibility(View.GONE);
			}

			// The last-played marker is drawn on the cell whose position equals the stored index.
			if (m_nLastPlayIndex==position){
				v.findViewById(R.id.imageViewLastPlay).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.imageViewLastPlay).setVisibility(View.GONE);				
			}
			
			//Для таблицы с настраиваемым размером ячеек
			ViewGroup.LayoutParams cParams=imageView.getLayoutParams();
			// The image is forced to the cell size from ChangeSize, and FIT_XY stretches the
			// bitmap to fill it.
			cParams.width=m_ptIconSize.x;
			cParams.height=m_ptIconSize.y;
			imageView.setLayoutParams(cParams);
			
			
			cTextView.setText(m_strArTitles.get(nTruePos));
			
			try	{
				String strFileName=m_strArFiles.get(nTruePos);
				
				// Only paths with no cached bitmap are loaded; an empty path is skipped.
				Bitmap cBmp=m_cMapBmp.get(strFileName);
				// Photos are decoded here on the UI thread; other files go to the frame thread,
				// and the cell stays blank until a redraw finds the frame in the cache.
				if ((strFileName.length()>0)&&(cBmp==null)){
					if ((strFileName.indexOf(".jpg")>=0)||(strFileName.indexOf(".png")>=0)){ 
						try {// уменьшенное декодирование снимка
							// The first decode reads only the image size, which the sample factor
							// needs before the real decode.
							BitmapFactory.Options options=new BitmapFactory.Options();
							options.inJustDecodeBounds=true;
							BitmapFactory.decodeFile(strFileName,options);
							// The sample factor is the smaller of the two ratios, so both sides
							// stay at least the target size: a 1920x1080 photo with a 240x180
							// target gives min(8,6) = 6 and decodes at 320x180.
							options.inSampleSize=Math.min(options.outWidth/m_ptMaxPicSize.x,
									options.outHeight/m_ptMaxPicSize.y);
							options.inJustDecodeBounds=false;
							cBmp=BitmapFactory.decodeFile(strFileName,options);

							if (cBmp!=null){
				    			m_cMapBmp.put(strFileName, cBmp);
							}
				        	} catch (Exception ex){
				        	ex.printStackTrace();
				        }
					} else {
						// Queues the video for the frame thread, which ignores paths already
						// waiting.
						m_cFrameThread.AddFile(strFileName);
					}
				}				                         
				// A null bitmap clears the recycled cell's image, so no old thumbnail stays on a
				// cell that is still loading.
				imageView.setImageBitmap(cBmp);
			} catch (Exception e)
			{
			}
			
			return v;
	    }
	    
		/**
		 * Shared redraw task, posted to the UI thread by RefillAdapter and by the frame thread
		 * after each frame.
		 */
		protected Runnable m_cAdapterUpdate = new Runnable()
        {
        	public void run()
        	{
        		notifyDataSetChanged();
        	}
        };
        
        /**
         * Stores a checkbox change: the tag's grid position is mapped to the stored index in the
         * same way as in getView; a missing or bad tag is ignored.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {
        	try {
        		// The tag is an Integer, so it is read back through its string form.
        		int nPos=Integer.valueOf(String.valueOf(buttonView.getTag()));
        		int nTruePos=nPos;
        		if (!m_cCameraView.m_bSortLastFirst){
        			nTruePos=getCount()-nPos-1;
        		}
        		m_bArChecked.set(nTruePos, isChecked);
        	} catch (Exception e){}
        }

		/**
		 * Background loader that extracts one frame from each queued video and stores a scaled
		 * copy in the adapter's cache.
		 */
		private class UpdateFrameThread extends Thread
		{
			/**
			 * Queue of paths; new paths go to the front, so the cells drawn most recently are
			 * served first.
			 */
			private Vector<String> m_strArFileNames = new Vector<String>();
			private boolean m_bStop = false;
			
			/**
			 * Adds a path only if it is not queued already, so redraws of the same cell do not
			 * queue it twice.
			 */
			public synchronized void AddFile(String strFileName)
			{
				if (m_strArFileNames.indexOf(strFileName)==-1){ 
					m_strArFileNames.add(0, strFileName);
				}
			}
			
			/**
			 * Sets the stop flag; the run loop checks it before each sleep cycle and before each
			 * file.
			 */
			public synchronized void SetStop()
			{
				m_bStop = true;
			}
			
			/**
			 * Wakes every 500 ms and empties the queue, posting a redraw after each frame so
			 * thumbnails appear one by one.
			 */
			public void run()
			{
				while (!m_bStop){
					try {
						Thread.sleep(500);
					} catch (Exception e){}
					// The head is read and then removed by value, so a path added to the front
					// meanwhile is left in the queue.
					while ((m_strArFileNames.size()>0)&&(!m_bStop)){
						String strFileName = m_strArFileNames.get(0);
						RetreiveFrame(strFileName);
						m_strArFileNames.remove(strFileName);
	        			runOnUiThread(m_cAdapterUpdate);
					}
				}
			}
			
			/**
			 * Takes a frame with MediaMetadataRetriever, scales it to the current decode size and
			 * caches it.
			 */
			private void RetreiveFrame(String strFileName)
			{
				try	{
					MediaMetadataRetriever cRetreiver = new MediaMetadataRetriever();
					cRetreiver.setDataSource(strFileName);
					Bitmap cBigBmp = cRetreiver.getFrameAtTime();
				
					Bitmap cBmp;
					// The full frame is recycled once the scaled copy exists, which frees its
					// pixel memory at once.
					if (cBigBmp != null){
						cBmp=Bitmap.createScaledBitmap(cBigBmp,
							m_ptMaxPicSize.x,m_ptMaxPicSize.y,true);
						cBigBmp.recycle();					
					} else {
						// When no frame can be taken, the error drawable's bitmap is cached
						// instead, so the file is not queued again.
						BitmapDrawable cDrawable=
							(BitmapDrawable) FileGridActivity.this.getResources().getDrawable(R.drawable.error);
		            	cBmp=cDrawable.getBitmap();							
					}
					cRetreiver.release();
	            			            	
					// If any step throws, nothing is cached, and the next getView for that cell
					// queues the file again.
					m_cMapBmp.put(strFileName, cBmp);
				} catch (Exception e)
				{
				}
			}
		}
	}
}
