/*
 * Checks that tiles on the accident, emergency and knowledge screens open the right article. open
 * clicks a tile, takes the Intent the screen started from its Robolectric shadow, builds
 * CarWikiDetailActivity from it and returns the title and the first content line joined by "|", so
 * one assertion covers both. The knowledge screen is instead built directly with title and index
 * extras.
 */
package com.galravio.personal.homepage;

import static testsupport.Clicks.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.galravio.vm_xlyk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarWikiDetailActivityTest {

	/** Opens the tile's screen; answers its title and the first line of its text. */
	private static String open(Activity from, int tile) {
		click(from.findViewById(tile));
		// getNextStartedActivity removes the intent it returns, so each open call sees only the
		// intent started by its own click.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Activity article = Robolectric.buildActivity(CarWikiDetailActivity.class, intent).setup().get();
		return ((TextView) article.findViewById(R.id.activity_base_title1_tv)).getText() + "|"
				+ ((TextView) article.findViewById(R.id.car_wiki_content_tv)).getText().toString().split("\n")[0];
	}

	@Test
	public void accidentAndEmergencyTilesOpenTheirArticles() {
		Activity accident = Robolectric.setupActivity(AccidentActivity.class);
		assertEquals("车险理赔|车险理赔流程：", open(accident, R.id.activity_accident_linear_picc));
		assertEquals("相关案例|相关案例：", open(accident, R.id.activity_accident_linear_relatedcase));
		click(accident.findViewById(R.id.activity_accident_linear_ic));
		// The ic tile starts the insurer contact screen rather than an article.
		assertEquals(ContactInsuranceActvity.class.getName(),
				shadowOf(accident).getNextStartedActivity().getComponent().getClassName());

		Activity emergency = Robolectric.setupActivity(EmergencyActivity.class);
		assertEquals("搭电|搭电启动：", open(emergency, R.id.activity_emergency_linear_electric));
		assertEquals("检查机油位|检查机油位：", open(emergency, R.id.activity_emergency_linear_inspect));

		Activity knowledge = Robolectric.buildActivity(CarKnowledgeActivity.class,
				new Intent().putExtra("title", "保养指南").putExtra("index", 0)).setup().get();
		assertTrue(((TextView) knowledge.findViewById(R.id.car_wiki_content_tv)).getText().toString().startsWith("保养指南："));
	}
}
