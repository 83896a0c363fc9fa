/*
 * Tests the billing commands against Store: 60 restores, 61 buys gold, 62 buys gem and 63 asks for
 * prices. Results reach the engine as PostMessage calls: 31 for a failure, 32 for each restored
 * product, 33 for a purchase, 34 for the end of a restore and 35 for prices as JSON text. The buy
 * screen appears as an intent sender started for result, and a test answers it through
 * callOnActivityResult with data from Host.store.pay. Store work is asynchronous, so the tests
 * poll with Host.awaitCall or Start.settle instead of idling the looper once.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import standin.EngineShadow;
import standin.Start;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	@Test
	public void aPaidConsumableIsBoughtThenConsumed() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();

		Host.command(61, "gold", 0);
		int request = awaitBuyScreen(controller.get());
		// Nothing is owned until the buy screen's result is delivered.
		assertTrue(Host.store.owned().isEmpty());
		// The result goes back under the request code the activity used, with the store's payment
		// data.
		shadowOf(controller.get()).callOnActivityResult(request, Activity.RESULT_OK, Host.store.pay("gold"));

		assertEquals("PostMessage(33, \"gold\", 0)", Host.awaitCall("PostMessage(3"));
		// The consume step is asynchronous, so the loop waits until the store lists nothing as
		// owned.
		while(!Host.store.owned().isEmpty())
			Start.settle(10);
		controller.pause().stop().destroy();
	}

	@Test
	public void aCancelledPurchaseFails() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();

		Host.command(61, "gold", 0);
		// A cancelled result with no data must produce message 31 with empty text.
		shadowOf(controller.get()).callOnActivityResult(awaitBuyScreen(controller.get()), Activity.RESULT_CANCELED, null);

		assertEquals("PostMessage(31, \"\", 0)", Host.awaitCall("PostMessage(3"));
		controller.pause().stop().destroy();
	}

	@Test
	public void aPaidEntitlementStaysOwnedAndIsBoughtAtOnceAgain() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();

		Host.command(62, "gem", 0);
		int request = awaitBuyScreen(controller.get());
		shadowOf(controller.get()).callOnActivityResult(request, Activity.RESULT_OK, Host.store.pay("gem"));
		assertEquals("PostMessage(33, \"gem\", 0)", Host.awaitCall("PostMessage(3"));
		// Unlike gold, gem stays owned after its purchase.
		assertEquals(Collections.singletonList("gem"), Host.store.owned());

		// Clearing the recorded calls lets awaitCall find the second purchase message instead of
		// the first.
		EngineShadow.reset();
		Host.command(62, "gem", 0);
		assertEquals("PostMessage(33, \"gem\", 0)", Host.awaitCall("PostMessage(3"));
		// The second purchase of an owned gem is answered at once, and the last buy-screen request
		// code is unchanged.
		assertEquals(request, shadowOf(controller.get()).getLastIntentSenderRequest().requestCode);
		controller.pause().stop().destroy();
	}

	@Test
	public void restoreGivesEachOwnedProductThenTheEnd() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		Host.command(60, "", 0);
		Host.awaitCall("PostMessage(34");
		// With nothing owned, a restore sends only its end message and no 32.
		assertTrue(Host.callsStartingWith("PostMessage(32").isEmpty());

		// Paying for gem here makes it owned before the next restore.
		Host.store.pay("gem");
		EngineShadow.reset();
		Host.command(60, "", 0);
		Host.awaitCall("PostMessage(34");
		// A restore sends one 32 for each owned product, followed by a single 34.
		assertEquals(Arrays.asList("PostMessage(32, \"gem\", 0)", "PostMessage(34, \"\", 0)"), Host.callsStartingWith("PostMessage(3"));
		controller.pause().stop().destroy();
	}

	@Test
	public void pricesAskedBeforeTheStoreConnectsAreSentOnceItDoes() throws Exception
	{
		Start.prepareDevice();
		ActivityController<egActivity> controller = Robolectric.buildActivity(egActivity.class);
		// the engine asks while the activity is created, before the store's connection is delivered
		shadowOf(Looper.getMainLooper()).runPaused(() ->
		{
			controller.create();
			// Command 63 takes a JSON object whose items array lists the product ids.
			controller.get().pluginCommand(63, "{\"items\":[\"gold\",\"gem\"]}", 0);
		});
		// The sleep gives store work time to run, and no prices may be sent while the activity is
		// only created.
		Thread.sleep(50);
		assertTrue(Host.callsStartingWith("PostMessage(35").isEmpty());

		// Once the activity starts and resumes, the store connects and the held price request must
		// be answered.
		controller.start().resume().visible();
		String prices = Host.awaitCall("PostMessage(35");

		// The JSON sits between a 17-character prefix, PostMessage(35, plus the quote, and a
		// 5-character suffix, a quote plus , 0) so both are cut off before parsing.
		JSONObject sent = new JSONObject(prices.substring("PostMessage(35, \"".length(), prices.length() - "\", 0)".length()));
		assertEquals("$0.99", sent.getString("gold"));
		assertEquals("$1.99", sent.getString("gem"));
		// Only the two requested products may appear.
		assertEquals(2, sent.length());
		controller.pause().stop().destroy();
	}

	@Test
	public void withoutTheStoreBuyingFailsAndRestoreEnds() throws InterruptedException
	{
		Start.prepareDevice();
		// Making the bind action unbindable leaves the activity without a store connection.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Store.ACTION_BIND);
		ActivityController<egActivity> controller = Robolectric.buildActivity(egActivity.class).setup();

		Host.command(61, "gold", 0);
		Host.command(62, "gem", 0);
		Host.command(60, "", 0);

		// Without a store, each buy fails with 31 and the restore still ends with 34, in command
		// order.
		assertEquals(Arrays.asList("PostMessage(31, \"\", 0)", "PostMessage(31, \"\", 0)", "PostMessage(34, \"\", 0)"), Host.callsStartingWith("PostMessage(3"));
		// No buy screen may be started.
		assertNull(shadowOf(controller.get()).getLastIntentSenderRequest());
		controller.pause().stop().destroy();
	}

	/** Waits for the store's buy screen, started for result; returns its request code. */
	private static int awaitBuyScreen(egActivity activity) throws InterruptedException
	{
		ShadowActivity screens = shadowOf(activity);
		// The buy screen is started asynchronously, so this polls in settle steps of 10 until a
		// request appears.
		while(screens.getLastIntentSenderRequest() == null)
			Start.settle(10);
		return screens.getLastIntentSenderRequest().requestCode;
	}
}
