package welretro.VideoReg;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: the phone's own tab host and tab activity, which show each tab's content,
 * in place of Robolectric's, which keep the tabs in a list and show nothing.
 */
public class DeviceTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
