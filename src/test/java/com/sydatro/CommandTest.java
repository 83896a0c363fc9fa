/*
 * Tests how engine commands reach plugins. NativeBridge.executeCommand may run on any thread, but
 * each plugin's OnCommand is called later on the main looper's thread. A command that no plugin
 * takes is logged to the engine as a LogError. isCommandSupported is true only for ids that a
 * registered plugin handles, such as 70 for sharing text and 63 for prices.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.EngineShadow;

@RunWith(RobolectricTestRunner.class)
public class CommandTest
{
	@Test
	public void aCommandFromTheEngineThreadReachesEveryPluginOnTheUiThread() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		egActivity activity = controller.get();
		final List<Thread> offered = new ArrayList<>();
		// This extra plugin returns false and records the thread on which it was offered the
		// command.
		activity.registerPlugin(new BasePlugin()
		{
			@Override
			public boolean OnCommand(BaseActivity activity, int ID, String s, int param)
			{
				offered.add(Thread.currentThread());
				return false;
			}
		});
		// Removing the sign-in screen makes the chooser the next started activity.
		shadowOf(activity).getNextStartedActivity();

		Thread engine = new Thread(() -> NativeBridge.executeCommand(70, "hello", 0));
		engine.start();
		engine.join();
		// When the engine thread ends, nothing has run yet, because the command waits on the main
		// looper.
		assertNull(shadowOf(activity).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		// The extra plugin was offered the command exactly once, on the main thread.
		assertEquals(1, offered.size());
		assertEquals(Looper.getMainLooper().getThread(), offered.get(0));
		controller.pause().stop().destroy();
	}

	@Test
	public void aCommandNoPluginTakesIsLoggedAndOnlyRegisteredIdsAreSupported() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		egActivity activity = controller.get();

		// No plugin takes id 0.
		activity.pluginCommand(0, "", 0);

		assertTrue(EngineShadow.calls().contains("LogError(\"Command 0 not processed by any plugin.\")"));
		// Ids 70 and 63 belong to registered plugins, while 0 and -9999 belong to none.
		assertTrue(activity.isCommandSupported(70));
		assertTrue(activity.isCommandSupported(63));
		assertFalse(activity.isCommandSupported(0));
		assertFalse(activity.isCommandSupported(-9999));
		controller.pause().stop().destroy();
	}
}
