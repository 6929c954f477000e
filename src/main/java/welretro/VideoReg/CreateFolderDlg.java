/*
 * A dialog that asks for one folder name and passes it to a callback when OK is pressed and the
 * name is not blank. OK and Cancel both close it.
 */
package welretro.VideoReg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the name of a new folder.
 */
public class CreateFolderDlg extends Dialog implements View.OnClickListener {
	public interface OnFolderCreate {
		void onCreateFolder(String strName);
	}

	private OnFolderCreate m_cListener;

	public CreateFolderDlg(Context cContext, OnFolderCreate cListener)
	{
		super(cContext);
		m_cListener = cListener;
		setContentView(R.layout.create_folder);
		setTitle(R.string.FolderCreate);
		findViewById(R.id.buttonOK).setOnClickListener(this);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
	}

	public void onClick(View v)
	{
		// The name is read and trimmed whichever button was pressed. A name of only spaces counts
		// as empty, so OK then closes the dialog without calling the listener.
		String strName = ((EditText)findViewById(R.id.editTextFolder)).getText().toString().trim();
		if (v.getId() == R.id.buttonOK && strName.length() > 0)
			m_cListener.onCreateFolder(strName);
		dismiss();
	}
}
