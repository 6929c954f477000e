/*
 * Plays recorded videos with their subtitle tracks in the map player and the old player. setUp
 * writes two dummy two-second videos with matching .srt files into Temp, and each test opens the
 * first through the "FileName" extra. The tests check the subtitle rows, the map center and
 * overlays, the next and previous buttons, the menu items, and that subtitle updates stop once the
 * player is destroyed. Track drawing and snapshot saving finish on other threads, so short sleep
 * loops wait for them.
 */
package welretro.VideoReg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import welretro.common.CFilesHelper;
import welretro.common.KMLHelper;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Two one-second entries with CRLF line ends. 55°30' is 55.5° and 37°15' is 37.25°; the second
	 * entry is one minute of arc further on each axis and at 40 km/h instead of 36.
	 */
	private static final String SRT = "1\r\n00:00:00,000 --> 00:00:01,000\r\nDate: 17/12/2026 10:00:00, Speed: 36.0 km/h\r\n"
			+ "N55\u00b030'0'', E37\u00b015'0'', Altitude: 150.0 m\r\n\r\n"
			+ "2\r\n00:00:01,000 --> 00:00:02,000\r\nDate: 17/12/2026 10:00:01, Speed: 40.0 km/h\r\n"
			+ "N55\u00b031'0'', E37\u00b016'0'', Altitude: 151.0 m\r\n\r\n";

	private MainWindow m_cMain;
	private File m_cFirst, m_cSecond;

	@Before
	public void setUp() throws Exception
	{
		Phone.Setup();
		m_cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		// The user's record folder has a dot in its name.
		CFilesHelper.setFolder(new File(CFilesHelper.getFolder(m_cMain), "Trip.2027").getPath());
		File cTemp = new File(CFilesHelper.getFolder(m_cMain), "Temp");
		cTemp.mkdirs();
		m_cFirst = new File(cTemp, "2026_12_17__10_00_00.mp4");
		m_cSecond = new File(cTemp, "2026_12_17__10_05_00.mp4");
		for (File cVideo : new File[] { m_cFirst, m_cSecond })
		{
			// The videos are 2048 zero bytes; only their names, subtitle files and the length
			// given to the metadata shadow matter.
			Files.write(cVideo.toPath(), new byte[2048]);
			// Each .srt sits beside its video under the same base name.
			Files.write(new File(cVideo.getPath().replace(".mp4", ".srt")).toPath(), SRT.getBytes("Windows-1251"));
			// The phone reads the video's length.
			ShadowMediaMetadataRetriever.addMetadata(cVideo.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		}
	}

	private <A extends android.app.Activity> ActivityController<A> Play(Class<A> cClass)
	{
		Intent cIntent = new Intent(m_cMain, cClass).putExtra("FileName", m_cFirst.getPath());
		ActivityController<A> cPlayer = Robolectric.buildActivity(cClass, cIntent).setup();
		// One second of looper time lets the player run its first subtitle update before the test
		// reads the rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return cPlayer;
	}

	private static String Text(android.app.Activity cActivity, int nId)
	{
		return ((TextView)cActivity.findViewById(nId)).getText().toString();
	}

	@Test
	public void playbackWithMap() throws Exception
	{
		m_cMain.getApplication();
		((CRootApp)m_cMain.getApplication()).getCameraView(false).m_bPlaybackShowMap = true;
		ActivityController<PlayActivityOsm> cController = Play(PlayActivityOsm.class);
		PlayActivityOsm cPlayer = cController.get();
		VideoView cVideo = (VideoView)cPlayer.findViewById(R.id.VideoView01);
		assertEquals(m_cFirst.getPath(), shadowOf(cVideo).getVideoPath());
		assertTrue(Text(cPlayer, R.id.TextViewSrtLine1).contains("Speed: 36.0 km/h"));

		// One second later the second subtitle shows, and the map follows the track.
		cVideo.seekTo(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(Text(cPlayer, R.id.TextViewSrtLine1).contains("Speed: 40.0 km/h"));
		IGeoPoint cCenter = ((MapView)cPlayer.findViewById(R.id.mapview)).getMapCenter();
		// getLatitudeE6 is in millionths of a degree, so dividing by 1E6 gives degrees; a
		// tolerance of 0.02 accepts both 55.5 and 55°31' (about 55.517).
		assertEquals(55.5, cCenter.getLatitudeE6() / 1E6, 0.02);
		assertEquals(37.25, cCenter.getLongitudeE6() / 1E6, 0.02);
		assertEquals(View.VISIBLE, cPlayer.findViewById(R.id.mapContainer).getVisibility());
		// The track of the video is drawn on the map.
		MapView cMap = (MapView)cPlayer.findViewById(R.id.mapview);
		// The path overlay is added from another thread, so the test polls up to 50 times, 100 ms
		// apart.
		for (int n = 0; n < 50 && !cMap.getOverlays().stream().anyMatch(cOverlay -> cOverlay instanceof PathOverlay); n++)
			Thread.sleep(100);
		assertTrue(cMap.getOverlays().stream().anyMatch(cOverlay -> cOverlay instanceof PathOverlay));

		// Next switches the view to the second video with a toast, and Prev brings back the first.
		cPlayer.findViewById(R.id.ImageButtonNext).performClick();
		assertEquals(m_cSecond.getPath(), shadowOf(cVideo).getVideoPath());
		assertEquals(cPlayer.getString(R.string.ToastNextFile), ShadowToast.getTextOfLatestToast());
		cPlayer.findViewById(R.id.ImageButtonPrev).performClick();
		assertEquals(m_cFirst.getPath(), shadowOf(cVideo).getVideoPath());
		assertEquals(cPlayer.getString(R.string.ToastPrevFile), ShadowToast.getTextOfLatestToast());

		cPlayer.findViewById(R.id.buttonCloseMap).performClick();
		assertEquals(View.GONE, cPlayer.findViewById(R.id.mapContainer).getVisibility());

		// The menu: full screen, subtitles off, and a snapshot of the frame into Snapshot.
		shadowOf(cPlayer).clickMenuItem(1);
		assertTrue((cPlayer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		shadowOf(cPlayer).clickMenuItem(4);
		assertEquals(View.INVISIBLE, cPlayer.findViewById(R.id.TextViewSrtLine1).getVisibility());
		// Frame times for MediaMetadataRetriever are in microseconds, so 1000000 is the one-second
		// position the video is sought to next.
		ShadowMediaMetadataRetriever.addFrame(m_cFirst.getPath(), 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		cVideo.seekTo(1000);
		shadowOf(cPlayer).clickMenuItem(7);
		// The snapshot is named after the video's base name plus the position in milliseconds,
		// 1000.
		File cSnapshot = new File(CFilesHelper.getFolder(cPlayer), "Snapshot/2026_12_17__10_00_00_1000.jpg");
		for (int n = 0; n < 50 && !cSnapshot.exists(); n++)
			Thread.sleep(100);
		assertTrue(cSnapshot.exists());
		// The snapshot thread closes its progress dialog on the main thread.
		Dialog cProgress = ShadowDialog.getLatestDialog();
		for (int n = 0; n < 50 && cProgress.isShowing(); n++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(cProgress.isShowing());
		// Closed, the player stops its track thread.
		cPlayer.finish();
		cController.pause().stop().destroy();
	}

	@Test
	public void playbackWithATrackFromKml() throws Exception
	{
		// The track of the first video is only in its .kml file.
		assertTrue(KMLHelper.ExportSRT2KML(m_cFirst.getPath().replace(".mp4", ".srt")));
		assertTrue(new File(m_cFirst.getPath().replace(".mp4", ".srt")).delete());
		// A frame at time 0 is registered for the first video before the player opens.
		ShadowMediaMetadataRetriever.addFrame(m_cFirst.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		((CRootApp)m_cMain.getApplication()).getCameraView(false).m_bPlaybackShowMap = true;
		ActivityController<PlayActivityOsm> cController = Play(PlayActivityOsm.class);
		PlayActivityOsm cPlayer = cController.get();
		assertEquals(m_cFirst.getPath(), shadowOf((VideoView)cPlayer.findViewById(R.id.VideoView01)).getVideoPath());

		// The preview of the video on the map is named after the video.
		ItemizedIconOverlay<?> cPreviews = null;
		// Keeps the last ItemizedIconOverlay found and polls until it holds at least one item.
		for (int n = 0; n < 50 && (cPreviews == null || cPreviews.size() == 0); n++)
		{
			Thread.sleep(100);
			for (Object cOverlay : ((MapView)cPlayer.findViewById(R.id.mapview)).getOverlays())
				if (cOverlay instanceof ItemizedIconOverlay)
					cPreviews = (ItemizedIconOverlay<?>)cOverlay;
		}
		assertEquals(m_cFirst.getPath(), ((OverlayItem)cPreviews.getItem(0)).getTitle());

		// Turned, the player is destroyed without finishing: its subtitle updates stop.
		cController.pause().stop().destroy();
		// Reads the private handler and subtitle runnable by reflection; after destroy, no post of
		// that runnable may remain pending.
		assertFalse(((Handler)ReflectionHelpers.getField(cPlayer, "m_cHandler")).hasCallbacks(ReflectionHelpers.getField(cPlayer, "m_cUpdateSrt")));
	}

	@Test
	public void oldPlayback()
	{
		ActivityController<PlayActivityOld> cController = Play(PlayActivityOld.class);
		PlayActivityOld cPlayer = cController.get();
		VideoView cVideo = (VideoView)cPlayer.findViewById(R.id.VideoView01);
		// The old player is given the path as a URI, so it is read back as the URI string.
		assertEquals(m_cFirst.getPath(), shadowOf(cVideo).getVideoURIString());
		assertTrue(Text(cPlayer, R.id.TextViewSrtLine1).contains("Speed: 36.0 km/h"));
		// The second row holds the position and altitude line of the same entry.
		assertTrue(Text(cPlayer, R.id.TextViewSrtLine2).contains("Altitude: 150.0 m"));
		cPlayer.findViewById(R.id.ImageButtonNext).performClick();
		assertEquals(m_cSecond.getPath(), shadowOf(cVideo).getVideoURIString());
		cPlayer.findViewById(R.id.ImageButtonPrev).performClick();
		assertEquals(m_cFirst.getPath(), shadowOf(cVideo).getVideoURIString());
		// Turned, the player is destroyed without finishing: its subtitle updates stop.
		cController.pause().stop().destroy();
		assertFalse(((Handler)ReflectionHelpers.getField(cPlayer, "m_cHandler")).hasCallbacks(ReflectionHelpers.getField(cPlayer, "m_cUpdateSrt")));
	}
}
