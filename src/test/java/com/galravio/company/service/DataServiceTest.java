/*
 * Starts DataService against the stub tracking server and checks what its DataResult listener
 * gets. Each poll answers twice, first with state 0 and then with state 1, and both answers carry
 * the same record count.
 */
package com.galravio.company.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galravio.application.Resource;
import com.galravio.company.interfas.DataResult;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.TrackingServer;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

	@Test
	public void eachPollGivesTheRecordsThenARefresh() {
		TrackingServer server = TrackingServer.start();
		server.pointConfig();
		// The static Resource credentials are set before the service is built, so its first poll
		// already uses them.
		Resource.EVUid = "2001";
		Resource.EVToken = "SEEDTOKEN2001";
		final List<String> answers = new ArrayList<String>();
		Robolectric.buildService(DataService.class).create().get().setRespondListener(new DataResult() {
			@Override
			public void content(int state, JSONArray result) {
				answers.add(state + ":" + result.length());
			}
		});
		Waits.until(() -> answers.size() == 2);
		// Advancing the main looper by 10 s lets the next poll run, and its two answers bring the
		// count from 2 to 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Waits.until(() -> answers.size() == 4);
		// 7 vehicles, one of them never located
		assertEquals("[0:6, 1:6, 0:6, 1:6]", answers.toString());
		server.stop();
	}
}
