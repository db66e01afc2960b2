/*
 * Checks the insurance screens. page opens a row of the insurer list, builds InsuranceActvity from
 * the Intent that row started, and returns the page header plus the URL its WebView last loaded.
 * The second test drives the contact list with the telephony shadow's SIM state: it opens a row's
 * dialog and presses call, once with no SIM and once with the SIM ready.
 */
package com.galravio.personal.homepage;

import static testsupport.Clicks.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.vm_xlyk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InsuranceActvityTest {

	/** Opens the insurer row's page; answers the header and the URL the WebView loads. */
	private static String page(Activity insure, int row) {
		click(insure.findViewById(row));
		// Built from the Intent the click started, so whatever the row put in it reaches the page
		// exactly as on a device.
		Activity page = Robolectric.buildActivity(InsuranceActvity.class, shadowOf(insure).getNextStartedActivity())
				.setup().get();
		return ((TextView) page.findViewById(R.id.activity_base_title1_tv)).getText() + " "
				+ shadowOf((WebView) page.findViewById(R.id.activity_insurance_web)).getLastLoadedUrl();
	}

	@Test
	public void insurerRowsLoadTheirPages() {
		Activity insure = Robolectric.setupActivity(InsureActvity.class);
		assertEquals("平安车险 http://u.pingan.com/upingan/insure/insureOfferCustomer.html?mediasource=SC03-Direct-00002",
				page(insure, R.id.activity_insuer_linear_pingan));
		assertEquals("中国人保理赔 http://www.epicc.com.cn/wap/views/policyClaim/claimPolicy.jsp",
				page(insure, R.id.activity_insuer_linear_renmin_claim));
	}

	@Test
	public void insurerIsCalledOnlyWithSim() {
		Activity contact = Robolectric.setupActivity(ContactInsuranceActvity.class);
		ListView list = contact.findViewById(R.id.activity_ci_listview);
		// The contact list has twelve rows.
		assertEquals(12, list.getAdapter().getCount());
		TelephonyManager phone = (TelephonyManager) contact.getSystemService(Context.TELEPHONY_SERVICE);

		// With the SIM absent, pressing call only shows a toast and starts nothing.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// getChildAt works because setupActivity laid out the list; row 1 is the one whose dialog
		// shows 95511.
		list.getChildAt(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("95511", ((TextView) dialog.findViewById(R.id.dialog_ci_phone)).getText().toString());
		dialog.findViewById(R.id.dialog_ci_call).performClick();
		assertEquals("手机未检测到SIM卡", ShadowToast.getTextOfLatestToast());
		// No call Intent was started, since the next-started queue is empty.
		assertNull(shadowOf(contact).getNextStartedActivity());

		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		// The row is clicked again after the SIM becomes ready, so this second dialog is a new
		// one.
		list.getChildAt(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ci_call).performClick();
		Intent call = shadowOf(contact).getNextStartedActivity();
		// ACTION_CALL with a tel: URI means the screen places the call itself instead of opening
		// the dialer.
		assertEquals(Intent.ACTION_CALL + " tel:95511", call.getAction() + " " + call.getData());
	}
}
