/*
 * A dialog that builds a send intent. The intent carries a fixed recipient, a subject made of the
 * app name and "debug.log", the user's problem text as the body, and the log file from the app
 * folder as an attachment. It is handed to a chooser so the user picks the app that sends it. Both
 * buttons close the dialog.
 */
package welretro.VideoReg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import welretro.common.CFilesHelper;

/**
 * Sends the debug log with the user's description of the problem.
 */
public class SendLogDlg extends Dialog implements View.OnClickListener {
	public SendLogDlg(Context cContext)
	{
		super(cContext);
		setContentView(R.layout.sendlog);
		setTitle(R.string.Send);
		findViewById(R.id.buttonSend).setOnClickListener(this);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonSend)
		{
			Context cContext = getContext();
			Intent cSend = new Intent(Intent.ACTION_SEND);
			cSend.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@example.com"});
			cSend.putExtra(Intent.EXTRA_SUBJECT, cContext.getString(R.string.app_name) + " debug.log");
			cSend.putExtra(Intent.EXTRA_TEXT, ((EditText)findViewById(R.id.editTextProblem)).getText().toString());
			cSend.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(CFilesHelper.getFolder(cContext) + "/debug.log")));
			cSend.setType("text/plain");
			cContext.startActivity(Intent.createChooser(cSend, cContext.getString(R.string.Send)));
		}
		dismiss();
	}
}
