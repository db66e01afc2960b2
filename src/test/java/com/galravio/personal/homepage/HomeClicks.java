package com.galravio.personal.homepage;

import android.view.View;

/** Clicks an xUtils @Event view: xUtils drops a click that comes within 300 ms (real time) of the last one. */
final class HomeClicks {

	static void click(View view) {
		try {
			Thread.sleep(310);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		view.performClick();
	}
}
