package testsupport;

import android.view.View;

import org.robolectric.util.ReflectionHelpers;

/** Clicks a view whose listener may be an xUtils @Event: its static quick-click guard is cleared first. */
public final class Clicks {

	public static void click(View view) {
		try {
			ReflectionHelpers.setStaticField(Class.forName("org.xutils.view.EventListenerManager$DynamicHandler"),
					"lastClickTime", 0L);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		view.performClick();
	}
}
