/*
 * A folder browser dialog. SetFolder is the single place where the shown folder changes: it stores
 * the path, shows it, and rebuilds the list from a parent entry and the sorted subfolders. A
 * tapped row feeds its path back into SetFolder. The create button opens CreateFolderDlg, whose
 * callback makes the folder and moves into it. OK reports the shown path, and Default passes the
 * dialog to the listener, which may call SetFolder on it.
 */
package welretro.VideoReg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Browses the folders: ".." goes up, a folder goes in; OK hands the shown folder to the
 * listener and Default asks the listener for its default. With bCanCreate a new folder can be
 * made in the shown one.
 */
public class SelectFolderDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	public interface OnFolderChangedListener {
		void folderDefault(SelectFolderDialog cDlg);
		void folderChanged(String strFolder);
	}

	private OnFolderChangedListener m_cListener;
	/**
	 * This holds the folder shown at the moment. OK and folder creation both work from it.
	 */
	private String m_strFolder = "";

	public SelectFolderDialog(Context cContext, String strFolder, OnFolderChangedListener cListener, boolean bCanCreate)
	{
		super(cContext);
		m_cListener = cListener;
		setContentView(R.layout.select_folder);
		setTitle(R.string.SelectedFolder);
		((ListView)findViewById(R.id.listViewFolder)).setOnItemClickListener(this);
		findViewById(R.id.buttonDefault).setOnClickListener(this);
		findViewById(R.id.buttonOK).setOnClickListener(this);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.buttonCreate).setOnClickListener(this);
		findViewById(R.id.buttonCreate).setVisibility(bCanCreate ? View.VISIBLE : View.GONE);
		SetFolder(strFolder);
	}

	/**
	 * Shows the folder and lists its subfolders, ".." first.
	 */
	public void SetFolder(String strFolder)
	{
		m_strFolder = strFolder;
		((TextView)findViewById(R.id.textViewSelectedFolder)).setText(strFolder);
		List<Map<String, ?>> cArItems = new Vector<Map<String, ?>>();
		HashMap<String, String> cUp = new HashMap<String, String>();
		// The parent is everything before the last '/', or the root when that slash is the first
		// character or there is none. For example, "/sdcard/DCIM" gives "/sdcard", and "/sdcard"
		// gives "/".
		int nPos = strFolder.lastIndexOf('/');
		cUp.put("Name", "..");
		cUp.put("Path", nPos > 0 ? strFolder.substring(0, nPos) : "/");
		cArItems.add(cUp);
		// listFiles returns null when the path is not a readable folder. The list then holds only
		// the ".." entry.
		File[] cArEntries = new File(strFolder).listFiles();
		if (cArEntries != null)
		{
			// File sorts by path name, so subfolders appear in name order. Plain files are skipped
			// in the loop.
			Arrays.sort(cArEntries);
			for (File cEntry : cArEntries)
			{
				if (cEntry.isDirectory())
				{
					HashMap<String, String> cMap = new HashMap<String, String>();
					cMap.put("Name", cEntry.getName());
					cMap.put("Path", cEntry.getAbsolutePath());
					cArItems.add(cMap);
				}
			}
		}
		((ListView)findViewById(R.id.listViewFolder)).setAdapter(new SimpleAdapter(getContext(), cArItems, R.layout.folder_item,
				new String[] { "Name", "Path" }, new int[] { R.id.textFolderName, R.id.textFolderPath }));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Navigation uses the row's path text, not its name, so the ".." row goes to the parent
		// computed in SetFolder.
		SetFolder(((TextView)view.findViewById(R.id.textFolderPath)).getText().toString());
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.buttonDefault:
			m_cListener.folderDefault(this);
			break;
		case R.id.buttonCreate:
			new CreateFolderDlg(getContext(), new CreateFolderDlg.OnFolderCreate() {
				public void onCreateFolder(String strName)
				{
					// The new folder is placed under the folder shown when the name is confirmed.
					// mkdirs also makes any missing parents, and then the view moves to the new
					// path.
					File cFile = new File(m_strFolder, strName);
					cFile.mkdirs();
					SetFolder(cFile.getAbsolutePath());
				}
			}).show();
			break;
		case R.id.buttonOK:
			// This reports the folder that is shown, which is the last one navigated to.
			m_cListener.folderChanged(m_strFolder);
			dismiss();
			break;
		default:
			dismiss();
		}
	}
}
