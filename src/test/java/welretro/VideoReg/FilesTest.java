/*
 * Drives the recordings browser end to end under Robolectric. setUp fills the app's folder with
 * two recording groups and a snapshot. Each test then opens the list or the gallery from the main
 * window's Play button and works it through menus, dialogs and adapters, checking the files on
 * disk. Context menus are built and tapped by hand through ContextMenu, and the main looper is
 * idled after each action so posted work lands before the asserts. Frame and conversion work runs
 * on background threads, so tests poll with short sleeps and finally check that each adapter's
 * m_cFrameThread has ended.
 */
package welretro.VideoReg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import welretro.common.CFilesHelper;
import welretro.common.KMLHelper;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	/** Two seconds of subtitles as the app writes them, with a position in each. */
	private static final String SRT = "1\r\n00:00:00,000 --> 00:00:01,000\r\nDate: 17/12/2026 10:00:00, Speed: 36.0 km/h\r\n"
			+ "N55\u00b030'0'', E37\u00b015'0'', Altitude: 150.0 m\r\n\r\n"
			+ "2\r\n00:00:01,000 --> 00:00:02,000\r\nDate: 17/12/2026 10:00:01, Speed: 36.0 km/h\r\n"
			+ "N55\u00b030'1'', E37\u00b015'1'', Altitude: 150.0 m\r\n\r\n";

	private MainWindow m_cMain;
	private String m_strFolder;
	/**
	 * Set only by OpenList, so tearDown closes the list only in tests that opened one; the gallery
	 * tests close their own controllers.
	 */
	private ActivityController<FileListActivity> m_cList;

	@Before
	public void setUp() throws Exception
	{
		Phone.Setup();
		m_cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		// Every path the tests write or check lies under this folder, the one CFilesHelper gives
		// for the main window.
		m_strFolder = CFilesHelper.getFolder(m_cMain);
		Record("Rescue", "2026_12_17__09_00_00");
		// The two Temp recordings differ by five minutes in their names, so the newest-first order
		// can be checked: 10_05_00 must come before 10_00_00.
		Record("Temp", "2026_12_17__10_00_00");
		Record("Temp", "2026_12_17__10_05_00");
		new File(m_strFolder, "Snapshot").mkdirs();
		// One byte is enough for the snapshot group to count one entry.
		Files.write(new File(m_strFolder, "Snapshot/2026_12_17__11_00_00.jpg").toPath(), new byte[] { 1 });
	}

	@After
	public void tearDown()
	{
		// The list that a test opened closes, and its frame thread stops.
		if (m_cList != null)
			m_cList.pause().stop().destroy();
	}

	/** A recording as the app leaves it: the video and its subtitles. */
	private File Record(String strGroup, String strName) throws Exception
	{
		File cDir = new File(m_strFolder, strGroup);
		cDir.mkdirs();
		// Written in Windows-1251, where the degree sign in SRT takes a single byte.
		Files.write(new File(cDir, strName + ".srt").toPath(), SRT.getBytes("Windows-1251"));
		File cVideo = new File(cDir, strName + ".mp4");
		// 2048 zero bytes give the video a size but no readable content, so no frame can be taken
		// from it and the gallery shows its error picture.
		Files.write(cVideo.toPath(), new byte[2048]);
		return cVideo;
	}

	private FileListActivity OpenList()
	{
		// Without this the Play button opens the gallery, which the gallery tests rely on; each
		// test gets a fresh application, so the setting does not carry over.
		m_cView().m_bShowAsGallery = false;
		m_cMain.findViewById(R.id.ButtonPlay).performClick();
		Intent cIntent = shadowOf(m_cMain).getNextStartedActivity();
		assertEquals(FileListActivity.class.getName(), cIntent.getComponent().getClassName());
		// Kept in m_cList so tearDown can destroy it and stop its frame thread.
		m_cList = Robolectric.buildActivity(FileListActivity.class, cIntent).setup();
		return m_cList.get();
	}

	private CameraView m_cView()
	{
		return ((CRootApp)m_cMain.getApplication()).getCameraView(false);
	}

	@SuppressWarnings("unchecked")
	private static String Path(FileListActivity cList, int nGroup, int nChild)
	{
		// Each child of the adapter is a map of row fields; its FilePath entry is the full path of
		// the video.
		return ((Map<String, Object>)cList.getExpandableListAdapter().getChild(nGroup, nChild)).get("FilePath").toString();
	}

	/** Long press on a file: the context menu, and a tap on one of its entries. */
	private static void ContextMenu(FileListActivity cList, int nGroup, int nChild, int nTitle)
	{
		// The packed child position tells the list which file the menu is for; the target view and
		// id are left null and zero.
		ContextMenu(cList, cList.getExpandableListView(), new ExpandableListView.ExpandableListContextMenuInfo(
				null, ExpandableListView.getPackedPositionForChild(nGroup, nChild), 0), nTitle);
	}

	private static void ContextMenu(Activity cActivity, View cView, android.view.ContextMenu.ContextMenuInfo cInfo, int nTitle)
	{
		// The menu is built by calling onCreateContextMenu directly, with no long press on a real
		// row, and the entry is found by its shown title; if no title matches, the AssertionError
		// below ends the test.
		ContextMenuBuilder cMenu = new ContextMenuBuilder(cActivity);
		cActivity.onCreateContextMenu(cMenu, cView, cInfo);
		for (int n = 0; n < cMenu.size(); n++)
		{
			MenuItem cItem = cMenu.getItem(n);
			if (cItem.getTitle().toString().equals(cActivity.getString(nTitle)))
			{
				cMenu.performItemAction(cItem, 0);
				// Idling runs what the action posted to the main thread, such as toasts and list
				// refreshes, before the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + cActivity.getString(nTitle));
	}

	@Test
	public void fileListGroupsAndItsMenus() throws Exception
	{
		FileListActivity cList = OpenList();
		ExpandableListAdapter cAdapter = cList.getExpandableListAdapter();
		// Four groups holding 1, 2, 0 and 1 files, matching setUp's one Rescue recording, two Temp
		// ones, an empty group and the snapshot.
		assertEquals(4, cAdapter.getGroupCount());
		assertEquals(1, cAdapter.getChildrenCount(0));
		assertEquals(2, cAdapter.getChildrenCount(1));
		assertEquals(0, cAdapter.getChildrenCount(2));
		assertEquals(1, cAdapter.getChildrenCount(3));
		// The newest file first.
		assertTrue(Path(cList, 1, 0).endsWith("2026_12_17__10_05_00.mp4"));

		// The KML goes beside the video under the same name; 37.25 is the first subtitle point's
		// longitude, E37°15'0'' as 37 + 15/60 degrees.
		String strKML = Path(cList, 1, 0).replace(".mp4", ".kml");
		ContextMenu(cList, 1, 0, R.string.ExportKML);
		assertEquals(cList.getString(R.string.ExportKMLSuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(new String(Files.readAllBytes(new File(strKML).toPath())).contains("37.25"));

		// Play hands the video on as a file address.
		ContextMenu(cList, 1, 0, R.string.ContextMenuPlay);
		assertEquals("file", shadowOf(cList).getNextStartedActivity().getData().getScheme());

		String strMoved = Path(cList, 1, 1);
		// A fixed time, different from when setUp wrote the file, lets the check below tell
		// whether the move kept it.
		new File(strMoved).setLastModified(1765962000000L);
		ContextMenu(cList, 1, 1, R.string.ContextMenuMoveToRescue);
		assertTrue(new File(m_strFolder, "Rescue/" + new File(strMoved).getName()).exists());
		// The move keeps the time of the recording.
		assertEquals(1765962000000L, new File(m_strFolder, "Rescue/" + new File(strMoved).getName()).lastModified());
		// The subtitles move with the video, and group 0 grows from one file to two.
		assertTrue(new File(m_strFolder, "Rescue/" + new File(strMoved).getName().replace(".mp4", ".srt")).exists());
		assertEquals(2, cAdapter.getChildrenCount(0));

		// The add-on that overlays subtitles is not installed: its download is offered.
		shadowOf(cList.getApplication()).checkActivities(true);
		ContextMenu(cList, 1, 0, R.string.OverlaySRT);
		assertEquals(cList.getString(R.string.AddonDownloadText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// After the move group 1 holds one file, so position 0 is the remaining Temp recording.
		String strDeleted = Path(cList, 1, 0);
		ContextMenu(cList, 1, 0, R.string.ContextMenuDelete);
		assertFalse(new File(strDeleted).exists());
		assertFalse(new File(strDeleted.replace(".mp4", ".srt")).exists());
		assertEquals(0, cAdapter.getChildrenCount(1));

		// Delete all asks first; nothing is removed until the positive button is clicked and the
		// looper idled.
		ContextMenu(cList, 0, 0, R.string.ContextMenuDeleteAll);
		AlertDialog cPrompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cList.getString(R.string.RemoveAllDlgMessage), shadowOf(cPrompt).getMessage());
		cPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, cAdapter.getChildrenCount(0));
		// The Rescue folder ends empty, subtitles included.
		assertEquals(0, new File(m_strFolder, "Rescue").list().length);

		shadowOf(cList).clickMenuItem(R.id.showasgallery);
		assertEquals(FileGridActivity.class.getName(), shadowOf(cList).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fileListRowShowsLengthAndConversionsAndEachListHasOneReceiver() throws Exception
	{
		// A 65000 ms duration for the newest Temp video; 65 seconds shown as minutes and seconds
		// is 1:05.
		ShadowMediaMetadataRetriever.addMetadata(new File(m_strFolder, "Temp/2026_12_17__10_05_00.mp4").getPath(),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		// The video was converted once.
		new File(m_strFolder, "Converted").mkdirs();
		// A file of the same name in Converted counts as one conversion, shown as the row's count
		// ending in 1.
		Files.write(new File(m_strFolder, "Converted/2026_12_17__10_05_00.mp4").toPath(), new byte[2048]);
		FileListActivity cList = OpenList();
		ExpandableListView cRows = cList.getExpandableListView();
		View cRow = null;
		// The count arrives from a background thread: the row is rebuilt up to 50 times, 100 ms
		// apart, about five seconds in all, idling the main looper each time so the result reaches
		// the adapter.
		for (int n = 0; n < 50; n++)
		{
			cRow = cList.getExpandableListAdapter().getChildView(1, 0, false, null, cRows);
			if (((TextView)cRow.findViewById(R.id.textConvertCount)).getText().toString().endsWith(" 1"))
				break;
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(((TextView)cRow.findViewById(R.id.textDuration)).getText().toString().endsWith("1:05"));
		assertTrue(((TextView)cRow.findViewById(R.id.textConvertCount)).getText().toString().endsWith(" 1"));

		// Turned, the list is built anew: the old one lets go of its receiver and stops its thread.
		Thread cOldThread = ReflectionHelpers.getField(cList.getExpandableListAdapter(), "m_cFrameThread");
		m_cList.recreate();
		// Exactly one such receiver after recreate; two would mean the old list kept its
		// registration.
		assertEquals(1, shadowOf(m_cList.get().getApplication()).getRegisteredReceivers().stream()
				.filter(cWrapper -> cWrapper.broadcastReceiver.getClass().getName().contains("FrameReceiverBroadcast")).count());
		// The join waits at most two seconds, so a thread that never stops fails the test rather
		// than hanging it.
		cOldThread.join(2000);
		assertFalse(cOldThread.isAlive());
	}

	@Test
	public void galleryTabsPlaySelectDeleteSortAndIcons() throws Exception
	{
		m_cMain.findViewById(R.id.ButtonPlay).performClick();
		Intent cIntent = shadowOf(m_cMain).getNextStartedActivity();
		// With the default setting, Play opens the gallery rather than the list.
		assertEquals(FileGridActivity.class.getName(), cIntent.getComponent().getClassName());
		ActivityController<FileGridActivity> cController = Robolectric.buildActivity(FileGridActivity.class, cIntent).setup().visible();
		FileGridActivity cGallery = cController.get();
		cGallery.getTabHost().setCurrentTab(1);
		GridView cTemp = (GridView)cGallery.findViewById(R.id.gridViewTemp);
		// The Temp grid holds setUp's two recordings and the Rescue grid its one.
		assertEquals(2, cTemp.getAdapter().getCount());
		assertEquals(1, ((GridView)cGallery.findViewById(R.id.gridViewRescue)).getAdapter().getCount());

		// A video whose frame cannot be read shows the error picture.
		cTemp.getAdapter().getView(0, null, cTemp);
		Bitmap cError = ((BitmapDrawable)cGallery.getResources().getDrawable(R.drawable.error)).getBitmap();
		ImageView cFrame = null;
		for (int n = 0; n < 50; n++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			cFrame = (ImageView)cTemp.getAdapter().getView(0, null, cTemp).findViewById(R.id.imageViewFrame);
			if (cFrame.getDrawable() != null && ((BitmapDrawable)cFrame.getDrawable()).getBitmap() != null)
				break;
		}
		assertTrue(((BitmapDrawable)cFrame.getDrawable()).getBitmap().sameAs(cError));

		// The order follows the sort setting.
		String strFirst = Title(cTemp, 0);
		// With two files, the first title moving to position 1 shows the menu item turned the
		// order round.
		shadowOf((Activity)cGallery).clickMenuItem(12);
		assertEquals(strFirst, Title(cTemp, 1));

		shadowOf(cTemp).performItemClick(0);
		Intent cPlay = shadowOf((Activity)cGallery).getNextStartedActivity();
		assertEquals(PlayActivityOsm.class.getName(), cPlay.getComponent().getClassName());
		// The played file is the one at position 0, the same one checked and deleted below, so its
		// absence shows the selection named the right file.
		String strPlayed = cPlay.getStringExtra("FileName");

		// Select mode: the first file is picked and deleted after the prompt.
		shadowOf((Activity)cGallery).clickMenuItem(10);
		cTemp.getAdapter().getView(0, null, cTemp);
		CheckBox cSelect = (CheckBox)cTemp.getAdapter().getView(0, null, cTemp).findViewById(R.id.CheckBoxSelect);
		// The check box is visible only in select mode.
		assertEquals(View.VISIBLE, cSelect.getVisibility());
		cSelect.setChecked(true);
		shadowOf((Activity)cGallery).clickMenuItem(3);
		AlertDialog cPrompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cGallery.getString(R.string.DeleteSelectedPrompt), shadowOf(cPrompt).getMessage());
		cPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(strPlayed).exists());
		assertEquals(1, cTemp.getAdapter().getCount());

		// The width is read before and after the menu item; only a smaller value is required, not
		// a set size.
		int nLarge = IconWidth(cTemp);
		shadowOf((Activity)cGallery).clickMenuItem(8);
		assertTrue(IconWidth(cTemp) < nLarge);

		shadowOf((Activity)cGallery).clickMenuItem(R.id.showaslist);
		assertEquals(FileListActivity.class.getName(), shadowOf((Activity)cGallery).getNextStartedActivity().getComponent().getClassName());
		// Closed, the gallery stops the frame thread of each of its four tabs.
		cController.pause().stop().destroy();
		// Each of the four grids, the empty one included, owns a frame thread that must end within
		// two seconds of destroy.
		for (int nId : new int[] { R.id.gridViewRescue, R.id.gridViewTemp, R.id.gridViewConverted, R.id.gridViewSnapshot })
		{
			Thread cThread = ReflectionHelpers.getField(((GridView)cGallery.findViewById(nId)).getAdapter(), "m_cFrameThread");
			cThread.join(2000);
			assertFalse(cThread.isAlive());
		}
	}

	@Test
	public void galleryFileDeletedByItsMenuTakesItsCheckAlong() throws Exception
	{
		m_cMain.findViewById(R.id.ButtonPlay).performClick();
		ActivityController<FileGridActivity> cController = Robolectric.buildActivity(FileGridActivity.class,
				shadowOf(m_cMain).getNextStartedActivity()).setup().visible();
		FileGridActivity cGallery = cController.get();
		// The second tab shows the Temp grid, which starts with two files.
		cGallery.getTabHost().setCurrentTab(1);
		GridView cTemp = (GridView)cGallery.findViewById(R.id.gridViewTemp);
		// Play hands the video on as a file address.
		ContextMenu(cGallery, cTemp, new AdapterView.AdapterContextMenuInfo(null, 0, 0), R.string.ContextMenuPlay);
		assertEquals("file", shadowOf((Activity)cGallery).getNextStartedActivity().getData().getScheme());

		// Picked in select mode, then deleted by its own menu: the file left is not picked.
		shadowOf((Activity)cGallery).clickMenuItem(10);
		((CheckBox)cTemp.getAdapter().getView(0, null, cTemp).findViewById(R.id.CheckBoxSelect)).setChecked(true);
		shadowOf((Activity)cGallery).clickMenuItem(11);
		// The context menu deletes position 0, the file that was checked.
		ContextMenu(cGallery, cTemp, new AdapterView.AdapterContextMenuInfo(null, 0, 0), R.string.ContextMenuDelete);
		assertEquals(1, cTemp.getAdapter().getCount());
		// The file that moves up into position 0 must not take over the check of the deleted one.
		assertFalse(((CheckBox)cTemp.getAdapter().getView(0, null, cTemp).findViewById(R.id.CheckBoxSelect)).isChecked());
		// finish comes before the controller is torn down, so the gallery closes as it would when
		// the user leaves it.
		cGallery.finish();
		cController.pause().stop().destroy();
	}

	@Test
	public void exportedKmlTrackReadsBackAsTheSubtitleTrack() throws Exception
	{
		// A third Temp recording with the same two-point subtitles, so this test does not depend
		// on the list.
		File cVideo = Record("Temp", "2026_12_17__12_00_00");
		String strSRT = cVideo.getPath().replace(".mp4", ".srt");
		// The export writes the .kml beside the .srt and returns true on success.
		assertTrue(KMLHelper.ExportSRT2KML(strSRT));
		java.util.Vector<android.graphics.PointF> cFromSRT = KMLHelper.GetSRTTrack(strSRT);
		java.util.Vector<android.graphics.PointF> cFromKML = KMLHelper.GetKMLTrack(cVideo.getPath().replace(".mp4", ".kml"));
		// Both seconds of the subtitles, the last one too.
		assertEquals(2, cFromSRT.size());
		assertEquals(cFromSRT.size(), cFromKML.size());
		for (int n = 0; n < cFromSRT.size(); n++)
		{
			// Points must agree to 0.0001 degrees on both axes; x holds latitude and y longitude,
			// as the values below show.
			assertEquals(cFromSRT.get(n).x, cFromKML.get(n).x, 0.0001);
			assertEquals(cFromSRT.get(n).y, cFromKML.get(n).y, 0.0001);
		}
		// 55°30'0'' is 55 + 30/60 = 55.5, and 37°15'0'' is 37 + 15/60 = 37.25.
		assertEquals(55.5, cFromSRT.get(0).x, 0.0001);
		assertEquals(37.25, cFromSRT.get(0).y, 0.0001);

		// Points on one line, apart by spaces, as other programs write them.
		File cOneLine = new File(m_strFolder, "oneline.kml");
		// KML writes each point as longitude, latitude, altitude; two space-separated triples give
		// two points.
		Files.write(cOneLine.toPath(), "<kml><Document><Placemark><LineString><coordinates>37.25,55.5,150 37.26,55.51,150</coordinates></LineString></Placemark></Document></kml>".getBytes("UTF-8"));
		assertEquals(2, KMLHelper.GetKMLTrack(cOneLine.getPath()).size());
	}

	private static int IconWidth(GridView cGrid)
	{
		// Read from the frame image's layout width on a newly built view of position 0.
		return cGrid.getAdapter().getView(0, null, cGrid).findViewById(R.id.imageViewFrame).getLayoutParams().width;
	}

	private static String Title(GridView cGrid, int nPosition)
	{
		// The title text of a view newly built for that position, so it reflects the adapter's
		// current order.
		return ((TextView)cGrid.getAdapter().getView(nPosition, null, cGrid).findViewById(R.id.textViewTitle)).getText().toString();
	}
}
