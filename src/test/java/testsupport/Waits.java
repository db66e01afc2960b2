package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Runs the main looper until a condition holds: network answers come back on it. */
public final class Waits {

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void until(Condition condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.holds()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("condition not met in time");
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
