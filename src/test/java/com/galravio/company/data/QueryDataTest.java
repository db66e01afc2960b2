/*
 * Exercises the keyed rows of QueryData. An update on an existing key replaces that row and moves
 * it to the front, so writing a, b and then a again yields a's newer row before b. Tables are kept
 * apart, so deleting from User leaves the row in PersonalUser.
 */
package com.galravio.company.data;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryDataTest {

	@Test
	public void updateUpsertsNewestFirstAndDeleteRemoves() {
		QueryData data = new QueryData(RuntimeEnvironment.getApplication());
		data.update("User", "a", "{\"account\":\"a\",\"pwd\":\"1\"}");
		data.update("User", "b", "{\"account\":\"b\",\"pwd\":\"2\"}");
		data.update("User", "a", "{\"account\":\"a\",\"pwd\":\"3\"}");
		data.update("PersonalUser", "c", "{\"account\":\"c\"}");
		assertEquals(Arrays.asList("{\"account\":\"a\",\"pwd\":\"3\"}", "{\"account\":\"b\",\"pwd\":\"2\"}"),
				data.select("User"));

		data.delete("User", "a");
		assertEquals(Arrays.asList("{\"account\":\"b\",\"pwd\":\"2\"}"), data.select("User"));
		assertEquals(1, data.select("PersonalUser").size());
	}
}
