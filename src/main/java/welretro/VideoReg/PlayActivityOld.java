/*
 * Plays, in name order, the video files in the folder of the file named by the launching intent's
 * "FileName" extra. onCreate stops recording on the application's camera view when one exists and
 * copies its subtitle colours. CalcFolder then builds the sorted list of .3gp/.mp4 paths and sets
 * the current index, and PlayFile starts the entry at that index. PlayFile also loads the matching
 * .srt into a flat list of line pairs and posts a 500 ms handler loop that shows the pair for the
 * current playback second. Completion, the prev/next buttons and the options menu move the index
 * and call PlayFile again.
 */
package welretro.VideoReg;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import welretro.common.CFilesHelper;
import welretro.common.DebugLog;

/**
 * The activity is its own FilenameFilter (accept) and Comparator (compare), which CalcFolder
 * passes to listFiles and Arrays.sort.
 */
public class PlayActivityOld extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener, FilenameFilter, Comparator<File>, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
	{
	private VideoView m_cVideoView;
	/**
	 * Absolute paths of the playable files in the folder, sorted by name; m_nCurIndex indexes into
	 * this list.
	 */
	private Vector<String> m_strArFiles = new Vector<String>();
	/**
	 * Two entries per .srt block, so the text of block k sits at positions 2k and 2k+1.
	 */
	private Vector<String> m_strArSubTitres  = new Vector<String>();
	private ImageButton m_btnNext;
	private ImageButton m_btnPrev;
	private int m_nCurIndex;
	/**
	 * Cleared by onError so onCompletion does not auto-advance after a failed file; PlayFile sets
	 * it again.
	 */
	private boolean m_bPlay = true;
	/**
	 * Starts true, but onCreate's call to updateFullscreenStatus flips it, so the activity opens
	 * with fullscreen off.
	 */
	private boolean m_bUseFullscreen = true;
	private boolean m_bShowSubTitles = true;
	private TextView m_cTextSrtLine1;
	private TextView m_cTextSrtLine2;
	private boolean m_bEnableLog;

	private final static int MENU_NOFULLSCREEN = 0;
	private final static int MENU_FULLSCREEN = 1;
	private final static int MENU_MOVETORESCUE = 2;
	private final static int MENU_DELETE = 3;
	private final static int MENU_SHOWHIDESUBTITLES = 4;

	private Handler m_cHandler=new Handler();
	private Runnable m_cUIThreadUpdater = new Runnable() 
	    {
		public void run() 
		    {
			// Blocks map to whole seconds of playback, ignoring the .srt time line: at 3500 ms
			// nSeek is 3, so entries 6 and 7 are shown.
			int nSeek = m_cVideoView.getCurrentPosition() / 1000;
			// Past the last block, or when no .srt was loaded (size 0), both lines are blanked.
			if(nSeek >= 0 && nSeek < m_strArSubTitres.size() / 2)
			    {
			    m_cTextSrtLine1.setText(m_strArSubTitres.get(nSeek * 2));
			    m_cTextSrtLine2.setText(m_strArSubTitres.get(nSeek * 2 + 1));
			    }
			else
			    {
			    m_cTextSrtLine1.setText("");
			    m_cTextSrtLine2.setText("");
			    }
		    }
	    };

	private Runnable m_cUpdateSrt = new Runnable()
	    {
		public void run()
		    {
		    // Reschedules itself first, so the chain keeps running every 500 ms even while
		    // subtitles are hidden. It stops when onDestroy runs.
		    m_cHandler.postDelayed(m_cUpdateSrt, 500);
		    if(m_bShowSubTitles)
			runOnUiThread(m_cUIThreadUpdater);
		    }
	    };
	
	@Override
    	protected void onCreate(Bundle savedInstanceState) 
    	    {
    	    super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    setContentView(R.layout.play_old);

	    m_cVideoView = (VideoView) findViewById(R.id.VideoView01);
	    m_btnPrev = (ImageButton)findViewById(R.id.ImageButtonPrev);
	    m_btnNext = (ImageButton)findViewById(R.id.ImageButtonNext);
	    m_cTextSrtLine1 = (TextView)findViewById(R.id.TextViewSrtLine1);
	    m_cTextSrtLine2 = (TextView)findViewById(R.id.TextViewSrtLine2);

	    m_cTextSrtLine1.setText("");
	    m_cTextSrtLine2.setText("");

	    m_btnPrev.setOnClickListener(this);
	    m_btnNext.setOnClickListener(this);
	    // Flips m_bUseFullscreen from its initial true and applies the non-fullscreen flags.
	    updateFullscreenStatus();
	    m_cVideoView.setOnCompletionListener(this);
	    m_cVideoView.setOnErrorListener(this);
	    m_cVideoView.setOnClickListener(this);
	    // Any exception while reading camera-view settings is only logged; playback still starts
	    // with the default subtitle setup.
	    try
		{
		CRootApp cApp = (CRootApp)getApplication();
		CameraView cCameraView = cApp.getCameraView(false);
		if(cCameraView != null)
		    {
		    if(cCameraView.m_bUseOverlay)
			m_bShowSubTitles = false;

		    cCameraView.StopRecord();
		    m_bEnableLog = cApp.getCameraView(false).m_bDebugLog;
		    if(m_bEnableLog)
			DebugLog.WriteDebug(this, "PlayActivity cApp.getBackGroundView().StopBackViewSurface() invoked");

		    m_cTextSrtLine1.setTextColor(cCameraView.m_nSubTitleColor);
		    m_cTextSrtLine1.setBackgroundColor(cCameraView.m_nSubTitleBGColor);
		    m_cTextSrtLine2.setTextColor(cCameraView.m_nSubTitleColor);
		    m_cTextSrtLine2.setBackgroundColor(cCameraView.m_nSubTitleBGColor);
		    }
		}
	    catch(Exception ex)
		{
		DebugLog.WriteDebug(this, String.format("PlayActivity onCreate, ex=%s ", ex.getMessage()));
		}

	    // Must run before PlayFile, which reads m_strArFiles at m_nCurIndex.
	    CalcFolder();
	    PlayFile();
    	    }

	protected void onResume()
	    {
	    super.onResume();
	    // re-apply the application's chosen localization
	    try
		{
		CameraView cCameraView = ((CRootApp)getApplication()).getCameraView(true);
		CFilesHelper.UpdateLocale(this, cCameraView.getLocalization());
		}
	    catch(Exception ex)
		{
		}
	    }

	@Override
	protected void onDestroy() 
	    {
	    // Ends the self-rescheduling subtitle loop so it stops touching views after the activity
	    // is gone.
	    m_cHandler.removeCallbacks(m_cUpdateSrt);
	    super.onDestroy();
	    }

	private void updateFullscreenStatus()
	    {
	    // Toggles first and then applies the flags for the new state; FULLSCREEN and
	    // FORCE_NOT_FULLSCREEN are swapped so only one of them is set.
	    m_bUseFullscreen=!m_bUseFullscreen;
	    if(m_bUseFullscreen)
		    {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    } 
	    else 
		    {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    }
	    }

	private void PlayFile()
	    {
	    m_bPlay = true;
	    if(m_cVideoView.isPlaying())
		m_cVideoView.stopPlayback();
	    String strFileName = m_strArFiles.get(m_nCurIndex);
	    // Subtitles are loaded before playback starts, so the first tick of the loop already sees
	    // the new file's lines.
	    CalcSubTitres(strFileName);
	    Log.e("PlayActivity", "Setting file " + strFileName);
	    m_cVideoView.setVideoURI(Uri.parse(strFileName));
	    m_cVideoView.setMediaController(new MediaController(this));
	    m_cVideoView.requestFocus();
	    m_cVideoView.start();
	    m_cVideoView.setOnCompletionListener(this);
	    m_cHandler.post(m_cUpdateSrt);
	    }

	public void onCompletion(MediaPlayer mp) 
		{
		// Auto-advance happens only when this is not the last file and no error occurred; after
		// the last file playback just stops.
		if (m_nCurIndex < m_strArFiles.size()-1 && m_bPlay) 
			{
			m_nCurIndex++;
			PlayFile();
			Toast.makeText(this, R.string.ToastNextFile, Toast.LENGTH_SHORT).show();
			} 
		}

	public void onClick(View v) 
		{
		switch (v.getId())
			{
			case R.id.VideoView01:
				updateFullscreenStatus();
				break;
			case R.id.ImageButtonPrev:
				if (m_nCurIndex >0) 
				    {
				    m_nCurIndex--;
				    // FileGridActivity.m_nLastPlayIndex moves opposite to m_nCurIndex: prev
				    // increments it, next decrements it.
				    FileGridActivity.m_nLastPlayIndex++;
				    PlayFile();
				    Toast.makeText(this, R.string.ToastPrevFile, Toast.LENGTH_SHORT).show();
				    }
				break;
			case R.id.ImageButtonNext:
				if (m_nCurIndex < m_strArFiles.size()-1) 
					{
					m_nCurIndex++;
					FileGridActivity.m_nLastPlayIndex--;
					PlayFile();
					Toast.makeText(this, R.string.ToastNextFile, Toast.LENGTH_SHORT).show();
					}
				break;
			}
		}

	public boolean accept(File dir, String filename) 
		{
		// The extension is the text after the last dot, compared in lower case, so "CLIP.MP4"
		// passes; names without a dot are rejected.
		int nPos = filename.lastIndexOf('.');
		if (nPos != -1) 
			{
			String strExt = filename.substring(nPos+1).toLowerCase();
			if (strExt.equals("3gp") || strExt.equals("mp4"))
				return true;
			}			
		return false;
		}

	public int compare(File object1, File object2) 
		{
		// Case-sensitive String order on the bare name, so "B.mp4" sorts before "a.mp4".
		return (object1.getName().compareTo(object2.getName()));
		}

	// reads the .srt next to the video: blocks of number, time, two text lines and a blank line
	private void CalcSubTitres(String strFileName)
	    {
	    // Cleared first, so a video without an .srt shows no lines left over from the previous
	    // file.
	    m_strArSubTitres.clear();
	    int nPos = strFileName.lastIndexOf('.');
	    if(nPos == -1) return;
	    // Swaps the extension: "/v/clip.mp4" becomes "/v/clip.srt".
	    String strSrtName = strFileName.substring(0, nPos+1) + "srt";
	    try
		{
		// A missing or unreadable .srt throws here; the outer catch ignores it and the subtitle
		// list stays empty.
		RandomAccessFile cFile = new RandomAccessFile(strSrtName, "r");
		byte byArData[];
		byArData = new byte[(int)cFile.length()];
		cFile.read(byArData);
		String strInput = Charset.forName("Windows-1251").decode(ByteBuffer.wrap(byArData)).toString();
		String strSeps="\r\n";
		// Splits only on the exact CRLF pair, and limit -1 keeps trailing empty strings; a file
		// with LF-only line ends becomes a single element, so no block is read.
		String strLines[] = strInput.split(strSeps, -1);
		int nIndex = 0;
		// split never yields null elements, so the loop ends when an index runs past the array and
		// the inner catch breaks; an incomplete last block is dropped.
		while (true)
		    {
		    try
			{
			String strNumber = strLines[nIndex++];
			if (null == strNumber)
			    break;
			String strTime = strLines[nIndex++];
			if (null == strTime)
			    break;
			String strLine1 = strLines[nIndex++];
			if (null == strLine1)
			    break;
			String strLine2 = strLines[nIndex++];
			if (null == strLine2)
			    break;
			String strBlank = strLines[nIndex++];
			if (null == strBlank)
			    break;
			m_strArSubTitres.add(strLine1);
			m_strArSubTitres.add(strLine2);
			}
		    catch(Exception ex)
			{
			break;
			}
		    }
		cFile.close();
		}
	    catch(Exception ex)
		{
		}
	    }

	private void CalcFolder()
	    {
	    Bundle extras = getIntent().getExtras();
	    extras.getString("FileName");
	    String strFileNameOrig = extras.getString("FileName");
	    CalcFolder(strFileNameOrig);
	    }

	private void CalcFolder(String strFileNameOrig)
		{
		m_strArFiles.clear();
		if (strFileNameOrig != null)
			{
			// A path without '/' leaves the folder as "".
			String strFolderName="";
			int nPos = strFileNameOrig.lastIndexOf('/');
			if(nPos != -1)
				strFolderName = strFileNameOrig.substring(0, nPos);
			File cDir = new File(strFolderName);
			File[] cArFiles = cDir.listFiles(this);
			Arrays.sort(cArFiles, this);
			for (File cOneFile : cArFiles)
				{
				String strFileName = cOneFile.getAbsolutePath();
				m_strArFiles.add(strFileName);
				// The launched file is found by a case-insensitive match of absolute paths; with
				// no match m_nCurIndex keeps its earlier value (0 on first start).
				if(strFileName.equalsIgnoreCase(strFileNameOrig))
					m_nCurIndex = m_strArFiles.size()-1;
				}
			}
		}

	@Override
	public void onPrepared(MediaPlayer mp) 
	    {
	    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	    {
	    // Returning false means the error is not handled, so MediaPlayer also calls onCompletion,
	    // and the cleared flag stops it from advancing.
	    m_bPlay = false;
	    if(m_bEnableLog)
		DebugLog.WriteDebug(this,String.format("PlayActivity.onError, what=%d, extra=%d", what, extra));
	    return false;
	    }

        @Override
        public boolean onPrepareOptionsMenu (Menu menu)
            {
	    // Rebuilt each time the menu opens, so the labels match the current fullscreen and
	    // subtitle states.
	    menu.clear();
            if(m_bUseFullscreen)
		menu.add(0, MENU_NOFULLSCREEN, 0, R.string.ContextMenuFullScreenOff);
	    else
		menu.add(0, MENU_FULLSCREEN, 0, R.string.ContextMenuFullScreenOn);
	    if(m_bShowSubTitles)
		menu.add(0, MENU_SHOWHIDESUBTITLES, 0, R.string.HideSubTitles);
	    else
		menu.add(0, MENU_SHOWHIDESUBTITLES, 0, R.string.ShowSubTitles);
            menu.add(0, MENU_MOVETORESCUE, 0, R.string.ContextMenuMoveToRescue);
            menu.add(0, MENU_DELETE, 0, R.string.ContextMenuDelete);
            return true;
            }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
            {
            boolean handled = true;
            switch(item.getItemId())
                {
                case MENU_NOFULLSCREEN:
                case MENU_FULLSCREEN:
		    updateFullscreenStatus();
                    break;
                case MENU_MOVETORESCUE:
                    {
		    String strFileName = m_strArFiles.get(m_nCurIndex);
		    // The destination is the Rescue subfolder of CFilesHelper.getFolder.
		    String strFolderTemp = CFilesHelper.getFolder(this) + "/Rescue/";
		    CFilesHelper.MoveToFolderFile(this, strFolderTemp, strFileName);
		    // Picks the file to play next from the old list. With 3 files at index 2, the index
		    // drops to 1 and that file is relisted and matched. At index 0 it stays 0: the moved
		    // path no longer matches in the new list, so index 0 now plays the former second file.
		    // With a single file the index reaches -1 and the activity finishes.
		    while(m_nCurIndex >= m_strArFiles.size()-1)
                        m_nCurIndex--;
                    if(m_nCurIndex >= 0)
                        {
                        String strFileName1 = m_strArFiles.get(m_nCurIndex);
                        CalcFolder(strFileName1);
                        PlayFile();
                        }
		    else
			finish();
                    }
                    break;
                case MENU_DELETE:
                    {
		    String strFileName = m_strArFiles.get(m_nCurIndex);
		    CFilesHelper.DeleteFile(strFileName);
                    // Same index adjustment as the move case, with the same results.
                    while(m_nCurIndex >= m_strArFiles.size()-1)
                        m_nCurIndex--;
                    if(m_nCurIndex >= 0)
                        {
                        String strFileName1 = m_strArFiles.get(m_nCurIndex);
                        CalcFolder(strFileName1);
                        PlayFile();
                        }
		    else
			finish();
                    }
                    break;
		case MENU_SHOWHIDESUBTITLES:
		    // Hiding only makes the views invisible; the loop keeps running but skips updates
		    // while the flag is false.
		    m_bShowSubTitles = !m_bShowSubTitles;
		    if(m_bShowSubTitles)
			{
			m_cTextSrtLine1.setVisibility(View.VISIBLE);
			m_cTextSrtLine2.setVisibility(View.VISIBLE);
			}
		    else
			{
			m_cTextSrtLine1.setVisibility(View.INVISIBLE);
			m_cTextSrtLine2.setVisibility(View.INVISIBLE);
			}
		    break;
                default:
                    // Unknown ids are reported as unhandled.
                    handled = false;
                    break;
                }
            return handled;
            }
	}
