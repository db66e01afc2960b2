/*
 * Checks the failure path of TrackingRequest: with the stub server stopped before the call,
 * sendInviteRequest must report through the error listener and never through the success one. The
 * two listeners write into the answer array, slot 0 for a response and slot 1 for an error
 * message, and the test waits on slot 1.
 */
package com.galravio.api;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubserver.TrackingServer;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class TrackingRequestTest {

	private TrackingServer server;
	private final String[] answer = new String[2];

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private TrackingRequest.SuccessResponseListener ok() {
		return new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				answer[0] = response;
			}
		};
	}

	private TrackingRequest.ErrorResponseListener error() {
		return new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String errorMsg) {
				answer[1] = errorMsg;
			}
		};
	}

	/**
	 * Reads the arguments two at a time, key then value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<String, String> params(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void unreachableServerCallsErrorListener() {
		// Stopping the server that setUp just started leaves nothing listening where the request
		// is sent.
		server.stop();
		TrackingRequest.sendInviteRequest(null, params("Invite", "GV8001"), ok(), error());
		Waits.until(() -> answer[1] != null);
		assertEquals(null, answer[0]);
	}
}
