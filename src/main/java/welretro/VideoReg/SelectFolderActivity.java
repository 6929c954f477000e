/*
 * Lets the user browse directories and choose one as the storage folder. FillFolderList records
 * the current folder in m_strFolder and lists its subdirectories, sorted by name ignoring case,
 * below a ".." entry for the parent. Clicking an entry refills the list with that entry's path.
 * The two buttons jump to a default folder or create a new one. The shown folder is saved through
 * CFilesHelper.setFolder only when the activity finishes.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import welretro.common.CFilesHelper;

public class SelectFolderActivity extends Activity implements AdapterView.OnItemClickListener, Comparator<File>, View.OnClickListener
{
	private ListView m_cLVFolders;
	private String m_strFolder="";
	
	//---------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_folder);
		m_cLVFolders=(ListView)findViewById(R.id.listViewFolder);
		m_cLVFolders.setOnItemClickListener(this);
		findViewById(R.id.buttonDefault).setOnClickListener(this);
		findViewById(R.id.buttonCreate).setOnClickListener(this);
		FillFolderList(CFilesHelper.getFolder(this));
	}
	
	//---------------------------------------------------------------------------
	private void FillFolderList(String strFolder)
	{
		Log.e("SelectFolder", "Folder to fill="+strFolder);
		m_strFolder=strFolder;
		setTitle(getResources().getString(R.string.SelectedFolder)+" "+strFolder);
		File[] cArEntries=null;
		try
		{
			File cFile=new File(strFolder);
			cArEntries=cFile.listFiles();
			// For a missing or unreadable folder listFiles returns null. The exceptions this
			// causes are caught, and the list then shows only the parent entry.
			Arrays.sort(cArEntries, this);
		} catch (Exception ex) {  ex.printStackTrace();  }
		List<Map<String, ?>> cArItems=new Vector<Map<String,?>>();
		HashMap<String, String> cMap=new HashMap<String, String>();
		String strRootFolder="/";
		// The parent is everything before the last slash: "/a/b" gives "/a", while "/a", with its
		// slash at index 0, or a path with no slash falls back to "/".
		int nPos=strFolder.lastIndexOf("/");
		if(nPos>0)
			strRootFolder=strFolder.substring(0, nPos);
		Log.e("SelectFolder", "Root folder="+strRootFolder);
		cMap.put("Name", "..");
		cMap.put("Path", strRootFolder);
		cArItems.add(cMap);
		try
		{
			for(int n=0;n<cArEntries.length;n++)
			{
				File cEntry=cArEntries[n];
				if(cEntry.isDirectory())
				{
					HashMap<String, String> cMap1=new HashMap<String, String>();
					cMap1.put("Name", cEntry.getName());
					cMap1.put("Path", cEntry.getAbsolutePath());
					cArItems.add(cMap1);
				}
			}
		} catch (Exception ex) { }
		// Each row shows the "Path" value in textFolderPath, and onItemClick reads it back from
		// that view rather than from the adapter data.
		SimpleAdapter cAdapter=new SimpleAdapter(this, cArItems, R.layout.folder_item, new String[]{"Name", "Path"}, new int[]{R.id.textFolderName, R.id.textFolderPath});
		m_cLVFolders.setAdapter(cAdapter);
	}
	
	//---------------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving only when finishing means a pause that does not end the activity leaves the
		// stored folder unchanged.
		if(isFinishing())
			CFilesHelper.setFolder(m_strFolder);
	}
	
	//---------------------------------------------------------------------------
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		TextView cTVFolder=(TextView)view.findViewById(R.id.textFolderPath);
		String strFolder=cTVFolder.getText().toString();
		FillFolderList(strFolder);
	}
	
	//---------------------------------------------------------------------------
	public int compare(File file1, File file2)
	{
		return file1.getName().compareToIgnoreCase(file2.getName());
	}
	
	//---------------------------------------------------------------------------
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.buttonDefault:
			{
				try
				{
					File cFile=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/VideoReg");
					cFile.mkdirs();
					FillFolderList(cFile.getAbsolutePath());
				} catch(Exception ex) {}
			}
			break;
			case R.id.buttonCreate:
			{
				CreateFolderDlg cDlg=new CreateFolderDlg(this, new CreateFolderDlg.OnFolderCreate()
				{
					public void onCreateFolder(String strFolder)
					{
						File cFile;
						// A trailing slash is added to m_strFolder first, so a new name "clips"
						// under "/a" gives "/a/clips"; mkdirs also creates any nested directories
						// in the typed name.
						if(m_strFolder.length()>0&&m_strFolder.charAt(m_strFolder.length()-1)!='/')
							m_strFolder+="/";
						cFile=new File(m_strFolder+strFolder);
						cFile.mkdirs();
						FillFolderList(cFile.getAbsolutePath());
					}
				});
				cDlg.show();
			}
			break;
		}
	}
}
