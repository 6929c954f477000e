package welretro.VideoReg;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * DonationActivity
 */
public class DonationActivity extends Activity {

	/**
	 * Constructor. Creates and initializes a new instance.
	 */
	public DonationActivity() {
	}

	/**
	 * Sets an initial user interface.
	 * 
	 * @param savedInstanceState
	 *            Saved instance state, passed to the superclass.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donation);
		WebView web = (WebView) findViewById(R.id.webViewDonation);
		// Shows a page bundled in the app's assets folder. The file must exist there, or the
		// WebView shows an error page.
		web.loadUrl("file:///android_asset/yandex_money.html");
	}
}
