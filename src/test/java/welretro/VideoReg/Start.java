package welretro.VideoReg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the phone does it: CRootApp, then the launcher activity MainWindow, on a phone
 * with a back camera; the screen is saved to target/screens/MainWindow.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * With -Drecord=true the screen is saved while recording.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Start {
	@Test
	public void start() throws Exception
	{
		Phone.Setup();
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().visible().get();
		Phone.CreateSurface((SurfaceView)cMain.findViewById(R.id.CameraView));
		if (Boolean.getBoolean("record"))
		{
			// The user presses record; the timer runs for two seconds.
			cMain.findViewById(R.id.ButtonStartStop).performClick();
			Thread.sleep(2200);
		}
		shadowOf(Looper.getMainLooper()).idle();
		View cScreen = cMain.getWindow().getDecorView();
		Bitmap cBitmap = Bitmap.createBitmap(cScreen.getWidth(), cScreen.getHeight(), Bitmap.Config.ARGB_8888);
		cScreen.draw(new Canvas(cBitmap));
		new File("target/screens").mkdirs();
		FileOutputStream cOut = new FileOutputStream("target/screens/MainWindow.png");
		cBitmap.compress(Bitmap.CompressFormat.PNG, 100, cOut);
		cOut.close();
	}
}
