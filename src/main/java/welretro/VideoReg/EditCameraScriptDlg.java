/*
 * Shows a camera script for editing and reports the outcome through a listener. Default lets the
 * listener refill the text while the dialog stays open. Apply passes back the edited text and
 * closes, and any other button just closes.
 */
package welretro.VideoReg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the camera script, one key=value a line.
 */
public class EditCameraScriptDlg extends Dialog implements View.OnClickListener {
	public interface OnScriptChangedListener {
		void scriptDefault(EditCameraScriptDlg cDlg);
		void scriptChanged(String strScript);
	}

	private OnScriptChangedListener m_cListener;
	private EditText m_cEditScript;

	public EditCameraScriptDlg(Context cContext, String strScript, OnScriptChangedListener cListener)
	{
		super(cContext);
		m_cListener = cListener;
		setContentView(R.layout.editcamerascript);
		setTitle(R.string.CameraScript);
		m_cEditScript = (EditText)findViewById(R.id.editTextScript);
		findViewById(R.id.buttonDefault).setOnClickListener(this);
		findViewById(R.id.buttonApply).setOnClickListener(this);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		FillScript(strScript);
	}

	public void FillScript(String strScript)
	{
		// The script is kept with ';' between entries, and each ';' becomes a line break for
		// editing, so "a=1;b=2" shows as two lines. Apply hands back the text as edited, with its
		// line breaks.
		m_cEditScript.setText(strScript.replace(";", "\n"));
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.buttonDefault:
			// The dialog passes itself so the listener can call FillScript with its default text.
			// The dialog is not dismissed here.
			m_cListener.scriptDefault(this);
			break;
		case R.id.buttonApply:
			m_cListener.scriptChanged(m_cEditScript.getText().toString());
			dismiss();
			break;
		default:
			dismiss();
		}
	}
}
